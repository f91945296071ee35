package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.Notifications.NSNotification;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.MWDefaultsStorage;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NSThread;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Lock;

public class ObdeTraManager implements NotificationObserver
{
    private static final String TAG;
    private static String[] payeesIgnoreList;
    private NSThread syncThread = null;
    private final Lock syncProcessLock;
    private boolean isPrepearingSignUpSyncCommands;
    private ArrayList<SyncCommand> signUpSyncCommandsQueue;
    private boolean isImportingData;
    private boolean isSyncAccountNegativeBalanceNotificationEnabled;
    private int syncAuthErrorsCount;
    private boolean checkInternetNowIsAvailable;
    private boolean instantExitFromInternetCheck;
    private Handler handler;

    /**
     * This always returns false, so no budget limit applies.
     */
    public boolean isBudgetsLimitReached()
    {
        return false;
    }

    public boolean isConnectedWifi(Context context)
    {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi.isConnected();
    }

    public boolean isCurrencyInDisplayList(String currencyCode)
    {
        return getUser().getAppSettings().isCurrencyInDisplayList(currencyCode);
    }

    /**
     * Return TRUE if category is in default category set
     */
    public boolean isDefaultCategory(Category category)
    {
        int userLen = category.getUser().getSyncLogin().length();
        if (userLen > 0)
        {
            return category.getGID().replace(category.getUser().getSyncLogin(), "").length() <= 3;
        }
        else
        {
            return category.getGID().length() <= 3;
        }
    }

    public boolean isDismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert()
    {
        boolean isPressed = false;
        Context context = AppDelegate.getContext();
        SharedPreferences preffs = context.getSharedPreferences("MW_PREFFS",
                Context.MODE_PRIVATE);
        if (preffs.contains("dismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert"))
        {
            // Any stored value greater than 0 counts as pressed.
            isPressed = preffs.getInt("dismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert", 0) > 0;
        }
        else
        {
            // On first use, the key is written as 0, so it exists from then on and reads as "not
            // pressed".
            SharedPreferences.Editor preferencesEditor = preffs.edit();
            preferencesEditor.putInt("dismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert", 0);
            preferencesEditor.commit();
        }

        return isPressed;
    }

    public boolean isImportingData()
    {
        return isImportingData;
    }

    public boolean isInternetAvailableWithMaxTimeout()
    {
        checkInternetNowIsAvailable = false;
        instantExitFromInternetCheck = false;
        Date begin = new Date();
        isInternetAvailable();

        // wait at most 5 seconds for the internet check to report
        while (!checkInternetNowIsAvailable && !instantExitFromInternetCheck)
        {
            Date end = new Date();
            if (end.getTime() - begin.getTime() < 5000)
            {
                Thread t = new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                };
            }
            else
            {
                break;
            }
        }

        return checkInternetNowIsAvailable;
    }

    public boolean isPayeeNameInIgnoreList(String name)
    {
        Locale currentLocale = Locale.getDefault();
        // The ignore list is built lazily once and shared by all instances through the static
        // field.
        if (payeesIgnoreList == null)
        {
            payeesIgnoreList = new String[]{
                    "DEBIT CARD", "CREDIT CARD", "Card purchase",
                    "Bill Payment", "Charge", "Overdraft",
                    "Standing Order", "Withdrawal".toUpperCase(currentLocale),
                    "XX", "Paypal".toUpperCase(currentLocale)
            };
        }
        if (name != null && name.trim().length() > 0)
        {
            String payeeName = name.trim().toUpperCase(currentLocale);
            String searchStr;
            for (String payeeIgnoreStr : payeesIgnoreList)
            {
                searchStr = payeeName.toUpperCase(currentLocale);
                // This is a case-insensitive substring match, not an equality test. For example,
                // "PAYPAL *SHOP" is ignored, and so is any name containing "XX". Null or blank
                // names are never ignored.
                if (searchStr.contains(payeeIgnoreStr.toUpperCase(currentLocale)))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This always returns false, so no scheduled-transaction limit applies.
     */
    public boolean isScheduledTransactionsLimitReached()
    {
        return false;
    }

    public boolean isSyncAccountNegativeBalanceNotificationEnabled()
    {
        return isSyncAccountNegativeBalanceNotificationEnabled;
    }

    public boolean isSyncEnabled()
    {
        return getUser().getSyncEnabled();
    }

    public boolean isSyncRunning()
    {
        // This is false whenever no sync thread exists.
        return syncThread != null && syncThread.isSyncRunning;
    }

    public String localizedDefaultCurrency()
    {
        // "USD" is used when no currency with a non-empty code is known for the default locale.
        String defaultCurrencyCode = "USD";

        Locale locale = Locale.getDefault();
        Currency currency = CurrenciesHelper.currencyForLocale(locale);
        if (currency != null && currency.code.length() > 0)
        {
            defaultCurrencyCode = currency.code;
        }
        return defaultCurrencyCode;
    }

    public void lockSyncThread()
    {
        syncProcessLock.lock();
    }

    public NSError logInToSyncAccountEmail(String emailString,
                                           String password,
                                           boolean shouldMigrateDataToSyncAccount,
                                           boolean shouldDeleteLocalData)
    {
        // The email is lowercased before login, so logins differing only in case map to the same
        // account.
        emailString = emailString.toLowerCase();
        applyHTTPForChina();
        disableDataSaving();
        User localUser = getUser();
        NSError logInresponse = logInToSyncAccountEmail(emailString, password);

        // While this flag is set, sync commands are collected in signUpSyncCommandsQueue instead
        // of being committed one by one. The queue is flushed in one batch after migration.
        isPrepearingSignUpSyncCommands = true;
        signUpSyncCommandsQueue.clear();
        User syncAccountUser = null;

        if (logInresponse == null)
        {
            try
            {
                syncAccountUser = getUser();
                syncAccountUser.getAppSettings().configure();
                MWDefaultsStorage.saveLocaleSendedToSyncService(AppDelegate.getContext(), false);

                // -1 means the sync user has no numeric id. In that case the app settings GID
                // keeps its current value.
                if (syncAccountUser.getSyncUserId() != -1)
                {
                    AppSettings appSettings = syncAccountUser.getAppSettings();
                    appSettings.setGID(syncAccountUser.getSyncUserId() + "_" + "app_settings");
                    updateEntity(appSettings);
                }

                if (shouldMigrateDataToSyncAccount)
                {
                    // Sync operations stay off for the whole migration. They are switched back on
                    // only by the Runnable posted to the main looper at the end, so that runs
                    // after this method returns.
                    syncAccountUser.setSyncOperationsEnabled(false);
                    updateEntity(syncAccountUser);
                }

                if (shouldMigrateDataToSyncAccount && shouldDeleteLocalData)
                {
                    for (Payee localPayee : localUser.getPayees())
                    {
                        localPayee.setUser(syncAccountUser);
                        updateEntity(localPayee);
                        syncOnPayeeCreated(new NSNotification("MWM_EVENT_PAYEE_CREATED", localPayee));
                    }

                    for (Tag localTags : localUser.getTags())
                    {
                        localTags.setUser(syncAccountUser);
                        syncOnTagCreated(new NSNotification("MWM_EVENT_TAG_CREATED", localTags));
                    }

                    for (Category localCategory : localUser.categoriesFlatArray())
                    {
                        localCategory.setUser(syncAccountUser);
                        String login = syncAccountUser.getSyncLogin();
                        if (syncAccountUser.getSyncUserId() != -1)
                        {
                            login = syncAccountUser.getSyncUserId() + "_";
                        }
                        // Migrated category GIDs get a prefix of "<syncUserId>_" when the sync
                        // user has an id, or the raw sync login otherwise. For example, user id 42
                        // and GID "7" give "42_7". The report filters below apply the same prefix
                        // so they still match.
                        localCategory.setGID(login + localCategory.getGID());
                        updateEntity(localCategory);
                        syncOnCategoryCreated(new NSNotification("MWM_EVENT_CATEGORY_CREATED", localCategory));
                    }

                    AppSettings appSettings = localUser.getAppSettings();
                    AppSettings cloudAppSettings = syncAccountUser.getAppSettings();

                    cloudAppSettings.setCurrentSelectedLanguage(appSettings.getCurrentSelectedLanguage());

                    cloudAppSettings.setDefaultCurrency(appSettings.getDefaultCurrency());
                    cloudAppSettings.setCurrenciesToDisplay(appSettings.getCurrenciesToDisplay());
                    cloudAppSettings.setClearTransactionOnCreation(appSettings
                            .getClearTransactionOnCreation());

                    cloudAppSettings.setIsAccountExcideWarningEnabled(appSettings
                            .getIsAccountExcideWarningEnabled());

                    cloudAppSettings.setIsBudgetExcideWarningEnabled(appSettings
                            .getIsBudgetExcideWarningEnabled());
                    cloudAppSettings.setIsBudgetLowWarningEnabled(appSettings
                            .getIsBudgetLowWarningEnabled());
                    cloudAppSettings.setBudgetLowWarningPercent(appSettings.getBudgetLowWarningPercent());

                    cloudAppSettings.setShowRunningBalance(appSettings.getShowRunningBalance());
                    cloudAppSettings.setShowCurrencySymbol(appSettings.getShowCurrencySymbol());

                    cloudAppSettings.setShowMinusSignForNegative(appSettings.getShowMinusSignForNegative());

                    cloudAppSettings.setLastUsedSourceCurrency(appSettings.getLastUsedSourceCurrency());
                    cloudAppSettings.setLastUsedDestCurrency(appSettings.getLastUsedDestCurrency());

                    cloudAppSettings
                            .setScheduledTransactionsHistorySortAttr(appSettings
                                    .getScheduledTransactionsHistorySortAttr());

                    cloudAppSettings
                            .setScheduledTransactionsHistorySortAsc(appSettings
                                    .getScheduledTransactionsHistorySortAsc());

                    syncAccountUser.setProtectionPassword(localUser.getProtectionPassword());
                    cloudAppSettings.setIsDeleteDataOn10PasswordRetries(appSettings
                            .getIsDeleteDataOn10PasswordRetries());

                    cloudAppSettings.setScheduledTransactionsPanel1TimePeriod(appSettings
                            .getScheduledTransactionsPanel1TimePeriod());
                    cloudAppSettings.setScheduledTransactionsPanel2TimePeriod(appSettings
                            .getScheduledTransactionsPanel2TimePeriod());
                    cloudAppSettings
                            .setShouldShowSeparateDepositWithdrawals(appSettings
                                    .getShouldShowSeparateDepositWithdrawals());
                    cloudAppSettings.setBudgetTransactionsPanel1Mode(appSettings
                            .getBudgetTransactionsPanel1Mode());
                    cloudAppSettings.setBudgetTransactionsPanel2Mode(appSettings
                            .getBudgetTransactionsPanel2Mode());

                    cloudAppSettings.setInvestmentAccountPanel1Mode(appSettings
                            .getInvestmentAccountPanel1Mode());
                    cloudAppSettings.setInvestmentAccountPanel2Mode(appSettings
                            .getInvestmentAccountPanel2Mode());

                    for (CustomFormsOption customFormsOptionLocal : appSettings
                            .sortedCustomFormOptionsRecursive(true))
                    {
                        CustomFormsOption customFormsOption = cloudAppSettings
                                .getCustomFormsOptionForOption(customFormsOptionLocal
                                        .getOptionName());

                        // A failure while linking the parent, page or position is only logged. The
                        // option's value is still copied and saved below.
                        try
                        {
                            CustomFormsOption parent = customFormsOptionLocal.getParent();

                            if (parent != null)
                            {
                                customFormsOption
                                        .setParent(cloudAppSettings
                                                .getCustomFormsOptionForOption(parent
                                                        .getOptionName()));
                            }

                            customFormsOption.setPage(customFormsOptionLocal.getPage());
                            customFormsOption
                                    .setPosition(customFormsOptionLocal.getPosition());
                        }
                        catch (Exception e)
                        {
                            Log.e("mwm", "logInToSyncAccountEmail:" + e.getMessage(), e);
                        }

                        customFormsOption.setValue(customFormsOptionLocal.getValue());
                        updateEntity(customFormsOption);
                    }

                    updateEntity(cloudAppSettings);
                    updateEntity(syncAccountUser);
                    syncOnAppSettingsCreated(new NSNotification("MWM_EVENT_USER_SETTINGS_CHANGED", cloudAppSettings));

                    // The local settings have already been copied to the cloud settings above.
                    // From here on, the local profile is reset to fixed defaults.
                    appSettings.setDefaultCurrency(localizedDefaultCurrency());
                    // The display list is reset to this fixed set, and the localized default
                    // currency is then added to it.
                    appSettings.setCurrenciesToDisplay("USD,EUR,GBP,AUD,CAD,JPY");
                    appSettings.addCurrencyToDisplayList(appSettings.getDefaultCurrency());

                    appSettings.setClearTransactionOnCreation(false);

                    appSettings.setIsAccountExcideWarningEnabled(true);

                    appSettings.setIsBudgetExcideWarningEnabled(true);
                    appSettings.setIsBudgetLowWarningEnabled(true);
                    appSettings.setBudgetLowWarningPercent(90.0);

                    appSettings.setShowRunningBalance(false);
                    appSettings.setShowCurrencySymbol(false);

                    appSettings.setCurrentSelectedLanguage(cloudAppSettings.getCurrentSelectedLanguage());

                    appSettings.setShowMinusSignForNegative(false);

                    appSettings.setScheduledTransactionsHistorySortAttr("firstWaitingExecuteDate");
                    appSettings.setScheduledTransactionsHistorySortAsc(true);
                    // The local protection password is cleared; the sync user took a copy of it
                    // above.
                    localUser.setProtectionPassword("");
                    appSettings.setIsDeleteDataOn10PasswordRetries(false);

                    appSettings.setScheduledTransactionsPanel1TimePeriod(1);
                    appSettings.setScheduledTransactionsPanel2TimePeriod(9);

                    AppSettings localAppSettings = localUser.getAppSettings();
                    localAppSettings.setSelectAccount(null);
                    localAppSettings.setSelectBudget(null);

                    updateEntity(appSettings);
                    updateEntity(localAppSettings);

                    updateEntity(localUser);

                    List<Account> accounts = localUser.getAccounts();
                    for (Account account : accounts)
                    {
                        account.setUser(syncAccountUser);
                        updateEntity(account);
                        syncOnAccountCreated(new NSNotification("MWM_EVENT_ACCOUNT_CREATED", account));
                    }

                    // sync transactions, those of type 8 after all others
                    for (Account account : accounts)
                    {
                        for (Transaction transaction : ArrayHelper
                                .sortTransactionArray(account.transactionsHistory(), "objectCreationDate",
                                        true))
                        {
                            if (transaction.transactionType() != 8)
                            {
                                syncOnTransactionCreated(new NSNotification("MWM_EVENT_TRANSACTION_CREATED", transaction));
                            }
                        }
                    }

                    for (Account account : accounts)
                    {
                        for (Transaction transaction : ArrayHelper
                                .sortTransactionArray(account.transactionsHistory(), "objectCreationDate",
                                        true))
                        {
                            if (transaction.transactionType() == 8)
                            {
                                syncOnTransactionCreated(new NSNotification("MWM_EVENT_TRANSACTION_CREATED", transaction));
                            }
                        }
                    }

                    // Online banks are moved by user id first. They are then enumerated from the
                    // sync user, so that the bank, its users and its accounts are sent in
                    // parent-to-child order.
                    for (OnlineBank onlineBankLocal : localUser.getOnlineBanks())
                    {
                        onlineBankLocal.setUserId(syncAccountUser.getId());
                        updateEntity(onlineBankLocal);
                    }

                    for (OnlineBank onlineBank : syncAccountUser.getOnlineBanks())
                    {
                        syncOnOnlineBankCreated(new NSNotification("MWM_EVENT_ONLINE_BANK_CREATED", onlineBank));

                        for (OnlineBankUser onlineBankUser : onlineBank.getOnlineUsers())
                        {
                            syncOnOnlineBankUserCreated(new NSNotification("MWM_EVENT_ONLINE_BANK_USER_CREATED", onlineBankUser));
                            for (OnlineBankAccount onlineBankAccount : onlineBankUser
                                    .getOnlineAccounts())
                            {
                                syncOnOnlineBankAccountCreated(new NSNotification("MWM_EVENT_ONLINE_BANK_ACCOUNT_CREATED", onlineBankAccount));
                            }
                        }
                    }

                    for (Account account : syncAccountUser.getAccounts())
                    {
                        for (ScheduledTransactionHandler scheduledTransaction : account
                                .scheduledTransactions())
                        {
                            syncOnScheduledTransactionCreated(new NSNotification("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED", scheduledTransaction));

                            // Each migrated scheduled transaction is flagged so its notification
                            // data is rebuilt.
                            scheduledTransaction.setIsAPNNeedUpdate(true);
                            updateEntity(scheduledTransaction);
                        }

                        for (CreditCard creditCard : account.creditCardsArray())
                        {
                            syncOnCreditCardCreated(new NSNotification("MWM_EVENT_CREDIT_CARD_CREATED", creditCard));
                        }
                        for (InvestmentHolding investmentHolding : account.investmentHoldings())
                        {
                            syncOnInvestmentHoldingCreated(new NSNotification("MWM_EVENT_INVESTMENT_HOLDING_CREATED", investmentHolding));
                        }
                    }

                    for (AccountGroup accountGroupLocal : getAccountGroups(localUser))
                    {
                        accountGroupLocal.setUserId(syncAccountUser.getId());
                        updateEntity(accountGroupLocal);
                        syncOnAccountGroupCreated(new NSNotification("MWM_EVENT_ACCOUNTGROUP_CREATED", accountGroupLocal));
                    }

                    // Import budgets
                    List<Budget> budgets = localUser.getBudgets();
                    // A budget transfer transaction can appear in both the "from" and "to" lists,
                    // and in more than one budget. This set makes sure each one is sent only once.
                    Set<Transaction> syncedTransactions = new HashSet<Transaction>();

                    for (Budget budget : budgets)
                    {
                        budget.setUser(syncAccountUser);
                        updateEntity(budget);
                        syncOnBudgetCreated(new NSNotification("MWM_EVENT_BUDGET_CREATED", budget));

                        for (Transaction localTransaction : budget.getTransferBudgetTransactionFrom())
                        {
                            if (!syncedTransactions.contains(localTransaction))
                            {
                                syncOnTransactionCreated(new NSNotification("MWM_EVENT_TRANSACTION_CREATED", localTransaction));
                                syncedTransactions.add(localTransaction);
                            }
                        }
                        for (Transaction localTransaction : budget.getTransferBudgetTransactionTo())
                        {
                            if (!syncedTransactions.contains(localTransaction))
                            {
                                syncOnTransactionCreated(new NSNotification("MWM_EVENT_TRANSACTION_CREATED", localTransaction));
                                syncedTransactions.add(localTransaction);
                            }
                        }
                    }

                    // Import reports
                    Set<CustomReport> reportsSet = new LinkedHashSet<CustomReport>(
                            localUser.customReports());
                    ArrayList<CustomReport> reportsArray = new ArrayList<CustomReport>(reportsSet);
                    for (CustomReport localCustomReport : reportsArray)
                    {
                        // Reports that were never saved are not moved to the sync user.
                        if (!localCustomReport.isReportSaved())
                        {
                            continue;
                        }
                        // prepare filters
                        CustomReport syncCustomReport = localCustomReport;
                        syncCustomReport.setUser(syncAccountUser);
                        updateEntity(syncCustomReport);
                        List<TransactionsFilter> newFilters = new ArrayList<TransactionsFilter>();
                        for (TransactionsFilter f : syncCustomReport
                                .convertByteArrayToArrayList(syncCustomReport
                                        .getFiltersArray()))
                        {
                            // category filters refer to category GIDs, which get the sync prefix
                            if (f instanceof TransactionsFilterByCategories)
                            {
                                List<String> ids = (List<String>) (List) f.getFilterObjectsArray();
                                List newIds = new ArrayList<String>();
                                String login = syncAccountUser.getSyncLogin();
                                if (syncAccountUser.getSyncUserId() != null
                                        && syncAccountUser.getSyncUserId() != -1)
                                {
                                    login = syncAccountUser.getSyncUserId() + "_";
                                }
                                for (String gid : ids)
                                {
                                    newIds.add(login + gid);
                                }
                                f.setFilterObjectsArray(newIds);
                            }
                            newFilters.add(f);
                        }
                        // The filters are written back only when the report had at least one
                        // filter.
                        if (newFilters.size() > 0)
                        {
                            syncCustomReport.setFiltersArray(syncCustomReport
                                    .convertArrayListToByteArray(newFilters));
                            updateEntity(syncCustomReport);
                        }
                        syncOnReportSaved(new NSNotification("MWM_EVENT_REPORT_SAVED", syncCustomReport));
                    }

                    // sync payment plans of loan accounts
                    for (Account acc : getUser().getAccounts()) {
                        if (acc.getAccountType().equals("LoanAccount")) {
                            PaymentPlan newPlan = acc.getPaymentPlan();
                            if (newPlan != null) {
                                syncOnPaymentPlanCreated(new NSNotification("MWM_EVENT_PAYMENTPLAN_CREATED", newPlan));
                            }
                        }
                    }

                    syncOnAppSettingsChanged(new NSNotification("MWM_EVENT_USER_SETTINGS_CHANGED", syncAccountUser.getAppSettings()));

                    AppSettings appSettingsLocal = localUser.getAppSettings();
                    // The local profile's app mode is set to 0 once its data has moved.
                    appSettingsLocal.setAppMode(0);
                    updateEntity(appSettingsLocal);

                    postNotificationName("MWM_EVENT_USER_SWITCHED", syncAccountUser);
                }

                // Local data is deleted even when no migration was requested. Initial categories
                // are then recreated for the local user with notifications off.
                if (shouldDeleteLocalData)
                {
                    disableNotifications();
                    deleteLocalUserData();
                    createInitialCategoriesForUser(localUser);
                    enableNotifications();
                }

                // When the sync account already has server data (revision > 0), notifications are
                // muted while the settings-created command is built. This keeps observers from
                // reacting to the still-empty account.
                if (!shouldMigrateDataToSyncAccount && syncAccountUser.getCategories().size() == 0)
                {
                    StringBuilder syncRevisionString = new StringBuilder("0");
                    NSError responseGetSyncAccountRevision = getSyncAccountRevision(
                            syncAccountUser.getSyncLogin(), syncAccountUser.getSyncPassword(),
                            syncRevisionString);

                    // parseInt throws on a non-numeric revision. That exception is caught by the
                    // outer catch, which skips the rest of the setup steps but not the queue
                    // flush.
                    if (responseGetSyncAccountRevision == null
                            && Integer.parseInt(syncRevisionString.toString()) > 0)
                    {
                        disableNotifications();
                    }
                    syncOnAppSettingsCreated(new NSNotification("MWM_EVENT_USER_SETTINGS_CHANGED", syncAccountUser.getAppSettings()));
                    if (responseGetSyncAccountRevision == null
                            && Integer.parseInt(syncRevisionString.toString()) > 0)
                    {
                        enableNotifications();
                    }
                }

                updateEntity(syncAccountUser);

                // The running sync thread is pointed at the new user.
                if (syncThread != null)
                {
                    syncThread.object = syncAccountUser;
                }
            }
            catch (Exception e)
            {
                Log.e("mmw", "Exception: " + e.getMessage(), e);
            }
        }
        else
        {
            Log.e("mwm", "sync login error", new Exception());
        }

        // The flag must be cleared before the queue is flushed. Otherwise the flush itself would
        // be captured back into the queue.
        isPrepearingSignUpSyncCommands = false;
        // This runs on both success and failure, so any commands queued before an exception are
        // still committed.
        syncAddCommandsToCommitCommand(signUpSyncCommandsQueue);
        signUpSyncCommandsQueue.clear();
        enableDataSaving();
        saveData();

        if (syncAccountUser != null)
        {
            final User finalSyncUser = syncAccountUser;
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    finalSyncUser.setSyncOperationsEnabled(true);
                    updateEntity(finalSyncUser);
                }
            });
        }

        // The login response is returned as is. Failures in the later setup are only logged and do
        // not change it.
        return logInresponse;
    }

    public void logOutFromSyncAccount()
    {
        syncAuthErrorsCount = 0;
        Log.d(TAG, "logOutFromSyncAccount reset  syncAuthErrorsCount");
        // The switch back to the local user runs on the main thread after a 500 ms delay. The auth
        // error counter is reset right away.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                User localUser = getLocalUser();
                switchToUser(localUser);
                postNotificationName("MWM_EVENT_SYNC_DISABLED", localUser);
                saveData();
            }
        }, 500);
    }
}
