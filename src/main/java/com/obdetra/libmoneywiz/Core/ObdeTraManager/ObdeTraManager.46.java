package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NSNotification;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSThread;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;

public class ObdeTraManager implements NotificationObserver {

    private boolean isInitialSyncReceiptsInProgress;
    private NSThread syncThread = null;
    private boolean isInitialSyncInProgress = false;
    private boolean initWithoutCoreData;
    private boolean isImportingData;

    /**
     * Returns the current user's budgets that report themselves as low, in the user's budget
     * order. The list is empty when no budget is low.
     */
    public List<Budget> lowBudgets() {
        List<Budget> results = new ArrayList<>();
        for (Budget budget: getUser().getBudgets()) {
            if (budget.isLow()) {
                results.add(budget);
            }
        }
        return results;
    }

    @Override
    public void notifDetected(String notificationName, Object notificationObject, Object data) {

        // true only when this notification ends an initial sync
        boolean isInitialSync = false;
        if (notificationName.equals("MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED") ||
                notificationName.equals("MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED") ||
                notificationName.equals("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED") ||
                notificationName.equals("MWM_EVENT_SYNC_ENABLED") ||
                notificationName.equals("MWM_EVENT_SYNC_DISABLED") ||
                notificationName.equals("MWM_EVENT_USER_SETTINGS_CHANGED")) {
            // Every sync-forwarding branch checks this flag, so a manager started without Core
            // Data handles these events without pushing anything to sync. Local handlers such as
            // onTransactionCreated run either way.
            if (!initWithoutCoreData) {
                syncOnAppSettingsChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnPasswordProtectionChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_REPORT_SAVED")) {
            if (!initWithoutCoreData) {
                syncOnReportSaved(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_REPORT_DELETED")) {
            if (!initWithoutCoreData) {
                syncOnReportDeleted(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_PAYEE_CREATED")) {
            if (!initWithoutCoreData) {
                syncOnPayeeCreated(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_PAYEE_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnPayeeChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_PAYEE_DELETED")) {
            if (!initWithoutCoreData) {
                syncOnPayeeDeleted(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_CATEGORY_CREATED")) {
            if (!initWithoutCoreData) {
                syncOnCategoryCreated(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_CATEGORY_UPDATED")) {
            if (!initWithoutCoreData) {
                syncOnCategoryChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnCategoryChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_CATEGORY_DELETED")) {
            if (!initWithoutCoreData) {
                syncOnCategoryDeleted(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ACCOUNT_CREATED")) {
            if (!initWithoutCoreData) {
                syncOnAccountCreated(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ACCOUNT_CHANGED") ||
                notificationName.equals("MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnAccountChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ACCOUNT_BEFORE_DELETED")) {
            if (!initWithoutCoreData) {
                syncOnAccountDeleted(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ACCOUNT_VISIBILITY_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnAccountChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ACCOUNTGROUP_CREATED")) {
            if (!initWithoutCoreData) {
                syncOnAccountGroupCreated(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ACCOUNTGROUP_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnAccountGroupChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ACCOUNTGROUP_DELETED")) {
            if (!initWithoutCoreData) {
                syncOnAccountGroupDeleted(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CREATED")) {
            // The local handler runs before the sync call, so local state is updated even when
            // sync is turned off by initWithoutCoreData.
            onTransactionCreated(notificationName, notificationObject, data);
            if (!initWithoutCoreData) {
                syncOnTransactionCreated(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED")) {
            onTransactionChanged(notificationName, notificationObject, data);
            if (!initWithoutCoreData) {
                syncOnTransactionChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
            onTransactionDeleted(notificationName, notificationObject, data);
            if (!initWithoutCoreData) {
                syncOnTransactionDeleted(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_TRANSACTION_RECONCILE_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnTransactionChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_TRANSACTION_NEW_MARK_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnTransactionChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_BUDGET_CREATED")) {
            onBudgetCreated(notificationName, notificationObject, data);
            if (!initWithoutCoreData) {
                syncOnBudgetCreated(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_BUDGET_CHANGED")) {
            onBudgetChanged(notificationName, notificationObject, data);
            if (!initWithoutCoreData) {
                syncOnBudgetChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_BUDGET_DELETED")) {
            onBudgetDeleted(notificationName, notificationObject, data);
            if (!initWithoutCoreData) {
                syncOnBudgetDeleted(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED")) {
            if (!initWithoutCoreData) {
                syncOnScheduledTransactionCreated(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnScheduledTransactionChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_DELETED")) {
            if (!initWithoutCoreData) {
                syncOnScheduledTransactionDeleted(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("Sync notification update progress") ||
                notificationName.equals("Sync notification updated data parse progress") ||
                notificationName.equals("Sync notification commit progress") ||
                notificationName.equals("Sync notification commit prepear progress")) {
            // Progress events from the sync service are passed on as NSNotification and do not
            // touch local state.
            syncServiceNotificationRetranslate(new NSNotification(notificationName, notificationObject));
        } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_STARTED")) {
            // The flag is reset before the type check, so any payload that is not an Integer
            // starts a non-initial sync. Only the Integer 1 marks an initial sync.
            isInitialSyncInProgress = false; // ignoring bad parameters
            if (notificationObject instanceof Integer) {
                isInitialSyncInProgress = ((Integer)notificationObject == 1 ? true : false);
            }
            onSyncUpdateStarted(new NSNotification(notificationName, notificationObject));
        } else if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED")) {
            // The flag is copied before being cleared so that the widget refresh at the end of
            // this method can tell that the sync which just ended was an initial one; clearing it
            // first would lose that and skip the full refresh.
            isInitialSync = isInitialSyncInProgress;
            isInitialSyncInProgress = false;
            onSyncUpdateEnded(new NSNotification(notificationName, notificationObject));
        } else if (notificationName.equals("MWM_EVENT_ONLINE_BANK_CREATED")) {
            if (!initWithoutCoreData) {
                syncOnOnlineBankCreated(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ONLINE_BANK_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnOnlineBankChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ONLINE_BANK_DELETED")) {
            if (!initWithoutCoreData) {
                syncOnOnlineBankDeleted(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ONLINE_BANK_USER_CREATED")) {
            if (!initWithoutCoreData) {
                syncOnOnlineBankUserCreated(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ONLINE_BANK_USER_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnOnlineBankUserChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ONLINE_BANK_USER_DELETED")) {
            if (!initWithoutCoreData) {
                syncOnOnlineBankUserDeleted(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ONLINE_BANK_ACCOUNT_CREATED")) {
            if (!initWithoutCoreData) {
                syncOnOnlineBankAccountCreated(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnOnlineBankAccountChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ONLINE_BANK_ACCOUNT_DELETED")) {
            if (!initWithoutCoreData) {
                syncOnOnlineBankAccountDeleted(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_PAYMENTPLAN_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnPaymentPlanChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_PAYMENTPLAN_CREATED")) {
            if (!initWithoutCoreData) {
                syncOnPaymentPlanCreated(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_PAYMENTPLAN_DELETED")) {
            if (!initWithoutCoreData) {
                syncOnPaymentPlanDeleted(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED")) {
            startOnlineBankAccountHandler(false);
        } else if (notificationName.equals("MWM_SYNC_RECEIPTS_USER_SIGNED_IN")) {
            // Marks the receipt sync as initial until MWM_SYNC_RECEIPTS_SYNC_UPDATE_ENDED clears
            // it. A full receipt sync starts right after sign-in.
            isInitialSyncReceiptsInProgress = true;
            syncAllReceipts();
        } else if (notificationName.equals("MWM_SYNC_RECEIPTS_SYNC_UPDATE_ENDED")) {
            isInitialSyncReceiptsInProgress = false;
        } else if (notificationName.equals("MWM_EVENT_IMAGE_CREATED")) {
            // The payload is cast straight to Image, so senders of image events must pass an Image
            // or null.
            syncReceiptsImageCreated((Image)notificationObject);
        } else if (notificationName.equals("MWM_EVENT_IMAGE_DELETED")) {
            syncReceiptsImageDeleted((Image)notificationObject);
        } else if (notificationName.equals("MWM_EVENT_TAG_CREATED")) {
            if (!initWithoutCoreData) {
                syncOnTagCreated(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_TAG_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnTagChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_TAG_DELETED")) {
            if (!initWithoutCoreData) {
                syncOnTagDeleted(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_INVESTMENT_HOLDING_CREATED")) {
            if (!initWithoutCoreData) {
                syncOnInvestmentHoldingCreated(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_INVESTMENT_HOLDING_CHANGED")) {
            if (!initWithoutCoreData) {
                syncOnInvestmentHoldingChanged(new NSNotification(notificationName, notificationObject));
            }
        } else if (notificationName.equals("MWM_EVENT_INVESTMENT_HOLDING_DELETED")) {
            if (!initWithoutCoreData) {
                syncOnInvestmentHoldingDeleted(new NSNotification(notificationName, notificationObject));
            }
        }
        
        // These checks sit outside the else-if chain on purpose, so an event can both trigger its
        // sync handler above and update formatters or widgets here. For example,
        // TRANSACTION_CREATED reaches its sync branch and also the net worth and accounts
        // refreshes.
        if (notificationName.equals("MWM_EVENT_CURRENT_LANGUAGE_CHANGED")) {
            // Cached locale formatters are dropped before localized currency names are rebuilt, so
            // the rebuilt text uses the new language.
            NumberFormatHelper.invalidateLocaleFormatters();
            CurrenciesHelper.sharedCurrenciesHelper().processCurrenciesLocalizedDescriptions();
        }
        
        // A new online bank account first goes through its sync handler in the chain above and
        // then starts the account handler here with true. The sync-ended event starts it with
        // false.
        if (notificationName.equals("MWM_EVENT_ONLINE_BANK_ACCOUNT_CREATED")) {
            startOnlineBankAccountHandler(true);
        }
        if (notificationName.equals("MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED")) {
            startOnlineBankAccountHandler(false);
        }
        
        if (notificationName.equals("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED") ||
                notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED") ||
                notificationName.equals("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED") ||
                notificationName.equals("MWM_EVENT_ALL_DATA_DELETED") ||
                notificationName.equals("MWM_EVENT_ACCOUNT_CREATED") ||
                notificationName.equals("MWM_EVENT_ACCOUNT_CHANGED") ||
                notificationName.equals("MWM_EVENT_ACCOUNT_DELETED") ||
                notificationName.equals("MWM_EVENT_TRANSACTION_CREATED") ||
                notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED") ||
                notificationName.equals("MWM_EVENT_TRANSACTION_DELETED") ||
                notificationName.equals("MWM_EVENT_CURRENT_LANGUAGE_CHANGED") ) {
            // Widget refreshes are skipped while data is being imported or an initial sync is
            // running, so a burst of events does not trigger a redraw for each one. The
            // import-ended and sync-ended branches below make up for the skipped work.
            if (!isImportingData() && !isInitialSyncInProgress) {
                updateNetworthWidgets();
            }
        }
        
        if (notificationName.equals("MWM_EVENT_USER_SWITCHED") ||
                notificationName.equals("MWM_EVENT_ALL_DATA_DELETED") ||
                notificationName.equals("MWM_EVENT_ACCOUNT_CREATED") ||
                notificationName.equals("MWM_EVENT_ACCOUNT_CHANGED") ||
                notificationName.equals("MWM_EVENT_ACCOUNT_DELETED") ||
                notificationName.equals("MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED") ||
                notificationName.equals("MWM_EVENT_ACCOUNT_VISIBILITY_CHANGED") ||
                notificationName.equals("MWM_EVENT_TRANSACTION_CREATED") ||
                notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED") ||
                notificationName.equals("MWM_EVENT_TRANSACTION_DELETED") ||
                notificationName.equals("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED") ||
                notificationName.equals("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED") ||
                notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED") ||
                notificationName.equals("MWM_EVENT_CURRENT_LANGUAGE_CHANGED") ) {
            if (!isImportingData() && !isInitialSyncInProgress) {
                updateAccountsWidgets();
            }
        }
        
        if (notificationName.equals("MWM_EVENT_USER_SWITCHED") ||
                notificationName.equals("MWM_EVENT_ALL_DATA_DELETED") ||
                notificationName.equals("MWM_EVENT_BUDGET_CREATED") ||
                notificationName.equals("MWM_EVENT_BUDGET_CHANGED") ||
                notificationName.equals("MWM_EVENT_BUDGET_DELETED") ||
                notificationName.equals("MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED") ||
                notificationName.equals("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED") ||
                notificationName.equals("MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED") ||
                notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED") ||
                notificationName.equals("MWM_EVENT_CURRENT_LANGUAGE_CHANGED")) {
            if (!isImportingData() && !isInitialSyncInProgress) {
                updateBudgetsWidgets();
            }
        }
        
        if (notificationName.equals("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED") ||
                notificationName.equals("MWM_EVENT_ALL_DATA_DELETED") ||
                notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED") ||
                notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED") ||
                notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_DELETED") ||
                notificationName.equals("MWM_EVENT_USER_SETTINGS_CHANGED") ||
                notificationName.equals("MWM_EVENT_CURRENT_LANGUAGE_CHANGED")) {
            // Unlike the other widget groups, scheduled widgets are held back only during an
            // initial sync, not during an import. The import-ended branch below does not refresh
            // them either.
            if (!isInitialSyncInProgress) {
                updateScheduledWidgets();
            }
        }

        // Import-ended refreshes net worth, accounts and budgets regardless of the import flag,
        // since those were suppressed while the import ran.
        if (notificationName.equals("MWM_EVENT_IMPORT_ENDED")) {
                updateNetworthWidgets();
                updateAccountsWidgets();
                updateBudgetsWidgets();
        }

        // After an initial sync or a user switch, every widget group is refreshed at once. During
        // an initial sync the per-event refreshes above are held back, so this is where they catch
        // up.
        if (isInitialSync || notificationName.equals("MWM_EVENT_USER_SWITCHED") ) {
            updateNetworthWidgets();
            updateAccountsWidgets();
            updateBudgetsWidgets();
            updateScheduledWidgets();
        }
        

    }

//  SYNC SECTION HELPERS
    public void notifyOnlineBankUserReconnected(OnlineBankUser onlineBankUser) {
        // The work runs on the IO scheduler once the shared manager is available. The disposable
        // is registered with AppDelegate so it can be cleaned up with the app's others. Errors are
        // dropped, so a failure leaves the user's data unchanged and skips the info sync.
        AppDelegate.getInstance().addDisposable(
                sharedManagerObserver()
                        .subscribeOn(Schedulers.io())
                        .subscribe(dbFacadeManager -> {
                            // The user is refreshed from its own stored data before all online
                            // bank users are synced, so the sync sends the updated fields.
                            onlineBankUser.syncWithDataInDictionary(onlineBankUser.getSUserData());
                            syncAllOnlineBankUsersInfo();
                        }, throwable -> {
                        }));
    }
    
    /**
     * On failure nothing is reloaded into the user. Only the shared info is synced, on the
     * caller's thread.
     */
    public void notifyOnlineBankUserRefreshFailed(OnlineBankUser onlineBankUser) {
        syncAllOnlineBankUsersInfo();
    }
    
    public void notifyOnlineBankUserRefreshed(OnlineBankUser onlineBankUser) {
        AppDelegate.getInstance().addDisposable(
                sharedManagerObserver()
                        .subscribeOn(Schedulers.io())
                        .subscribe(dbFacadeManager -> {
                            onlineBankUser.syncWithDataInDictionary(onlineBankUser.getSUserData());
                            syncAllOnlineBankUsersInfo();
                        }, throwable -> {
                        }));
    }

    /**
     * Counts payment plans that use any category in the subtree, the given category included. A
     * plan is counted once for each role it uses. For example, a plan with both interest and
     * principal in the same subtree counts 2.
     */
    public int numberOfPlansUsedInCategoryTree(Category category) {
        List<Category> categories = new ArrayList<>();
        categories.add(category);
        categories.addAll(category.allChildCategories());
        
        int result = 0;
        for (Category c : categories) {
            result += c.connectedPaymentPlansForInterestCategoryCount();
            result += c.connectedPaymentPlansForPrincipalCategoryCount();
        }
        
        return result;
    }
    
    public int numberOfTransactionsUsedInCategoryTree(Category category) {
        // The root is put first and its descendants follow. The sum covers both regular and
        // scheduled transactions in the whole subtree.
        List<Category> categories = new ArrayList<>(category.allChildCategories());
        categories.add(0, category);
        
        int result = 0;
        for (Category cat : categories) {
            result += cat.transactionsArray().size();
            result += cat.scheduledTransactionsArray().size();
        }
        
        return result;
    }

    /**
     * Stops the sync thread by dropping its user entry, interrupting it and setting needsToStop,
     * so a thread that is not blocked still sees the stop flag. Nothing happens when no sync
     * thread exists.
     */
    public void onSyncThreadFinished() {
        if (syncThread != null) {
            if (null != syncThread.threadDictionary) {
                syncThread.threadDictionary.remove("user");
            }
            syncThread.interrupt();
            syncThread.needsToStop = true;
            Log.e("mwm", "onSyncThreadFinished");
        }
    }

    /**
     * Passes the lookup straight to the shared database layer with both arguments unchanged.
     */
    public OnlineBank onlineBankForOnlineBankingServiceId(String pOnlineBankName, String pOnlineBankingServiceId) {
        return DatabaseLayer.getSharedLayer().onlineBankForOnlineBankingServiceId(pOnlineBankName, pOnlineBankingServiceId);
    }

    /**
     * Null is false. The integer 1 is true. Other values are true only when their text is "YES" or
     * "true", ignoring case. For example, 2 and "no" give false.
     */
    public boolean parseSyncBoolean(Object obj) {
        if (obj == null ) {
            return false;
        }
        
        Integer tempInt = parseSyncInteger(obj);
        
        if (tempInt != null) {
            if (tempInt == 1) {
                return true;
            }
        }
        
        return obj.toString().equalsIgnoreCase("YES") || obj.toString().equalsIgnoreCase("true");
    }
    

    /**
     * Null gives 0.0, while the text "(null)" or a value that fails to parse gives null, so
     * callers must handle both results. For example, "(null)" gives null rather than 0.0.
     */
    public Double parseSyncDouble(Object obj) {
        if (obj == null ) {
            return 0.0;
        }
        String str = (String)obj;
        Double result = null;
        try {
            if (str != null && str.equals("(null)")) {
                return result;
            }
            // Any exception from parsing is swallowed and the method returns null.
            result = NumberHelper.parseSyncDouble(str);
        } catch(Exception e) {
            // nothing to do
        }
        return result;
    }
}
