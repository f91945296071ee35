package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.content.SharedPreferences;
import android.os.Handler;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.AccountDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.BudgetDTO;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;

import io.reactivex.Observable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ObdeTraManager implements NotificationObserver {
    private static ObdeTraManager mwm;


    private Handler handler;

    public DataAccessor dataAccessor;

    private boolean externalNotificationsDisabled = false;

    private boolean isPrepearingSignUpSyncCommands;

    private ArrayList<SyncCommand> signUpSyncCommandsQueue;


    private final ScheduledExecutorService budgetPeriodCheckTimer;

    private Runnable taskBudgetPeriodCheckTimer;
    
    private final ScheduledExecutorService billingPingTimerService;

    private Runnable billingPingTimer;

    private void startBillingPingTimer() {

        billingPingTimer = new Runnable() {
            public void run() {
                onBillingPingHandlerTime();
            }
        };

        billingPingTimerService.schedule(billingPingTimer, 200, TimeUnit.MILLISECONDS);
    }

    private void startBudgetsNewPeriodCheckTimer() {
        taskBudgetPeriodCheckTimer = new Runnable() {
            public void run() {
                onBudgetPeriodCheckTimer();
            }
        };

        budgetPeriodCheckTimer.schedule(taskBudgetPeriodCheckTimer, 100, TimeUnit.MILLISECONDS);
    }

    public static boolean safeEquals(Object a, Object b) {
        boolean result = false;
        if ((a==null && b!=null) || (a!=null && b==null)) {
            result = false;
        } else if (a==null && b==null) {
            result = true;
        } else {
            result = a.equals(b);
        }
        return result;
    }

    /**
     * Reverses a transaction's contribution to a budget's expense totals and drops its budget
     * link. A non-null forceTransactionStatus replaces the transaction's own status when deciding
     * whether cleared-only totals change.
     */
    private void removeTransaction(Transaction transaction, Budget budget, Integer forceTransactionStatus) {
        Integer transactionStatus;
        if (forceTransactionStatus == null) {
            transactionStatus = transaction.getStatus();
        } else {
            transactionStatus = forceTransactionStatus;
        }

        TransactionBudgetLink transactionBudgetLink = null;
        boolean isPastPeriod = false;

        // The budget's active range decides which link list is searched: the current period links
        // when the date is inside it, the past period links otherwise. A null budget leaves
        // nothing to remove.
        if (budget != null && budget.isDateInBudgetActiveRange(transaction.getDate())) {
            for (TransactionBudgetLink tbl : budget.transactionsLinks()) {
                if (tbl.getTransactionId().longValue() == transaction.getId().longValue()) {
                    transactionBudgetLink = tbl;
                    break;
                }
            }
        } else if (budget != null){
            for (TransactionBudgetLink tbl : budget.pastPeriodsTransactionsLinks()) {
                if (tbl.getTransactionId().longValue() == transaction.getId().longValue()) {
                    transactionBudgetLink = tbl;
                    isPastPeriod = true;
                    break;
                }
            }
        }

        if (transactionBudgetLink != null) {
            if (isPastPeriod) {
                int budgetPeriodNumber = budget.periodNumberForDate(transaction.getDate());
                double budgetTransactionExpense = transactionBudgetLink.getCategoriesExpenses();
                ArrayList<Double> pastPeriodsExpenses = budget.getPastPeriodsExpensesArray();
                if (budgetPeriodNumber < pastPeriodsExpenses.size()) {
                    // Only the total for the transaction's own past period is reduced; a period
                    // index beyond the stored history leaves every total and the cleared-only list
                    // unchanged, though the link is still removed below.
                    pastPeriodsExpenses.set(budgetPeriodNumber, (Double) pastPeriodsExpenses.get(budgetPeriodNumber) - budgetTransactionExpense );
                    budget.setPastPeriodsExpensesArray(pastPeriodsExpenses);

                    // Status 2 transactions also count toward the cleared-only totals, so removing
                    // one has to reduce that list as well.
                    if ((transactionStatus != null) && (transactionStatus == 2)) {
                        double clearedOnlyExpense = budget.getPastPeriodsClearedOnlyExpensesArray().get(budgetPeriodNumber) - budgetTransactionExpense;
                        ArrayList<Double> clearedOnlyExpenses = budget.getPastPeriodsClearedOnlyExpensesArray();
                        clearedOnlyExpenses.set(budgetPeriodNumber, clearedOnlyExpense);
                        budget.setPastPeriodsClearedOnlyExpensesArray(clearedOnlyExpenses);
                    }
                }
            } else {
                ArrayList<Double> currentPeriodExpenses = budget.getPastPeriodsExpensesArray();
                //Calculate new budget expense and round it to avoid periodic fraction like 0,000000000001
                double budgetExpense = (currentPeriodExpenses.size()>0)?currentPeriodExpenses.get(currentPeriodExpenses.size() - 1):0;
                // Unlike the past period branch, the current period amount is multiplied by the
                // link's exchange rate. For example, 50 at rate 1.2 takes 60 off a total of 60,
                // giving zero.
                budgetExpense -= transactionBudgetLink.getCategoriesExpenses() * transactionBudgetLink.getExchangeRate();
                // Anything within half a cent of zero is snapped to exactly zero, so repeated adds
                // and removes do not leave residues such as 0.000000000001.
                if (Math.abs(budgetExpense) < 0.005) {
                    budgetExpense = 0;
                }

                if (!currentPeriodExpenses.isEmpty()) {
                    currentPeriodExpenses.set(currentPeriodExpenses.size() - 1, budgetExpense);
                }
                budget.setPastPeriodsExpensesArray(currentPeriodExpenses);


                if ((transactionStatus != null) && (transactionStatus == 2)) {
                    ArrayList<Double> currentPeriodClearedOnlyExpenses = budget.getPastPeriodsClearedOnlyExpensesArray();
                    double clearedBudgetExpense = (currentPeriodClearedOnlyExpenses.isEmpty()) ? 0 : currentPeriodClearedOnlyExpenses.get(currentPeriodClearedOnlyExpenses.size() - 1);
                    clearedBudgetExpense -= transactionBudgetLink.getCategoriesExpenses() * transactionBudgetLink.getExchangeRate();
                    if (Math.abs(clearedBudgetExpense) < 0.005) {
                        clearedBudgetExpense = 0;
                    }

                    if (!currentPeriodClearedOnlyExpenses.isEmpty()) {
                        currentPeriodClearedOnlyExpenses.set(currentPeriodClearedOnlyExpenses.size() - 1, clearedBudgetExpense);
                    }
                    budget.setPastPeriodsClearedOnlyExpensesArray(currentPeriodClearedOnlyExpenses);
                }
            }

            // The link is detached from the same list it was found in, then the budget is
            // persisted before the link object itself is deleted.
            if (isPastPeriod) {
                budget.removePastPeriodsTransactionsLinksObject(transactionBudgetLink);
            } else {
                budget.removeTransactionsLinksObject(transactionBudgetLink);
            }
            updateEntity(budget);
            dataAccessor.deleteManagedObject(transactionBudgetLink);
        }
    }

    /**
     * Makes the account's budget set equal to requestedBudgets. A null list counts as empty, so
     * the account is detached from every budget.
     */
    private void setBudgets(List<Budget> requestedBudgets, Account account) {
        ArrayList<Budget> budgets = new ArrayList<Budget>();

        budgets.addAll(budgetsForAccount(account));

        ArrayList<Budget> budgetsToAdd = new ArrayList<Budget>();
        if (requestedBudgets != null) {
            budgetsToAdd.addAll(requestedBudgets);
        }
        // Only budgets not already linked to the account are added.
        budgetsToAdd.removeAll(budgets);

        ArrayList<Budget> budgetsToRemove = new ArrayList<Budget>();
        budgetsToRemove.addAll(budgetsToAdd);
        for (Budget budget : budgetsToRemove) {
            addAccount(account, budget);
        }

        if (requestedBudgets != null) {
            // What remains in budgets afterwards are the links to drop.
            budgets.removeAll(requestedBudgets);
        }
        budgetsToRemove.clear();
        budgetsToRemove.addAll(budgets);
        for (Budget budget : budgetsToRemove) {
            removeAccount(account, budget);
        }

        // A budget left monitoring no account at all is deleted rather than kept empty.
        for (Budget budget : budgetsToRemove) {
            if (budget.accountsLinksToMonitor().size() == 0) {
                deleteBudget(budget);
            }
        }
    }

    private void setSyncRevision(ArrayList<Object> revisionsArray) {
        User user = (User) revisionsArray.get(0);
        Integer revision = (Integer) revisionsArray.get(1);

        user.setSyncRevision(revision);

        updateEntity(user);
        saveData();

        Log.e("Syncbits", "Set new revision: " + revision + " for user:" + user.getSyncLogin());
    }

    /**
     * Tag names are matched case-insensitively under the default locale. Links whose tag is absent
     * from newTags are removed first, and then addTagsNames handles the names not yet linked.
     */
    private void setTagsNames(ArrayList<String> newTags, ScheduledTransactionHandler transactionHandler, boolean allowCreateNew) {
        Locale locale = Locale.getDefault();

        ArrayList<String> newTagsLoweredCase = new ArrayList<>();
        for (String tagName : newTags) {
            newTagsLoweredCase.add(tagName.toLowerCase(locale));
        }

        ArrayList<TagSTHandlerLink> tagSTHandlerLinksToRemove = new ArrayList<>();
        for (TagSTHandlerLink tagLink : transactionHandler.getTagSTHandlerLinks()) {
            if (!newTagsLoweredCase.contains(tagLink.getTag().getName().toLowerCase(locale))) {
                tagSTHandlerLinksToRemove.add(tagLink);
            }
        }

        DatabaseLayer.getSharedLayer().removeTagSTHandlerLinks(tagSTHandlerLinksToRemove);

        addTagsNames(newTags, transactionHandler, allowCreateNew);
    }

    /**
     * Same case-insensitive replacement as the scheduled handler overload, applied to a plain
     * transaction's tag links.
     */
    private void setTagsNames(ArrayList<String> newTags, Transaction transaction, boolean allowCreateNew) {
        Locale locale = Locale.getDefault();

        ArrayList<String> newTagsLoweredCase = new ArrayList<>();
        for (String tagName : newTags) {
            newTagsLoweredCase.add(tagName.toLowerCase(locale));
        }

        ArrayList<TagTransactionLink> tagTransactionLinksToRemove = new ArrayList<>();
        for (TagTransactionLink tagLink : transaction.getTagTransactionLinks()) {
            if (!newTagsLoweredCase.contains(tagLink.getTag().getName().toLowerCase(locale))) {
                tagTransactionLinksToRemove.add(tagLink);
            }
        }

        DatabaseLayer.getSharedLayer().removeTagTransactionLinks(tagTransactionLinksToRemove);

        addTagsNames(newTags, transaction, allowCreateNew);
    }

    private boolean setUserProtectionPassword(String protectionPassword, boolean forceSync) {
        resetWrongPasswordAttemptCountLeft();

        // This counts as a change only when both the new and stored passwords are non-null, at
        // least one is non-empty, and they differ. A null argument never counts as a change, but
        // the attempt counter is still reset and the data saved.
        boolean passwordChanged = ((protectionPassword != null) && (this.getUser().getProtectionPassword() != null) && ((protectionPassword.length() > 0) || (this.getUser().getProtectionPassword().length() > 0)) && !this.getUser().getProtectionPassword().equals(protectionPassword));

        if (passwordChanged) {
            Log.e("Syncbits", "User protection password changed.");

            User user = this.getUser();
            AppSettings appSettings = user.getAppSettings();
            // App settings are serialized before the password changes.
            appSettings.saveObjectDataXML();
            updateEntity(appSettings);

            user.setProtectionPassword(protectionPassword);
            updateEntity(user);
            // The payload is 1 when a sync is forced and 0 otherwise.
            postNotificationName("MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED", Integer.valueOf(forceSync ? 1 : 0));
        }
        return saveData();
    }

    private void setupSyncServiceForUser(User user) {
        int migrationState = 1;

        if (user != null) {
            migrationState = user.getSyncMigrationState();
        }

        // A user who has sync off and an empty sync login always gets service version 1, whatever
        // the migration state. Otherwise migration states 0 and 2 choose version 0. A null user is
        // treated as state 1.
        if ((user != null) && !user.getSyncEnabled() && (user.getSyncLogin().length() == 0)) {
            SyncService.sharedSyncService().syncServiceVersion = 1;
        } else if ((migrationState == 0) || (migrationState == 2)) {
            SyncService.sharedSyncService().syncServiceVersion = 0;
        } else {
            SyncService.sharedSyncService().syncServiceVersion = 1;
        }

        // The locale comes from the first non-null source: the user's saved setting, the
        // switcher's current code, the auto-detected code, and finally "en".
        String currentLanguage = null;
        if ((user != null) && (user.getAppSettings() != null)) {
            currentLanguage = user.getAppSettings().getCurrentSelectedLanguage();
        }
        if (currentLanguage == null) {
            currentLanguage = LanguageSwitcherManager.sharedManager().getCurrentLanguageCode();
        }
        if (currentLanguage == null) {
            currentLanguage = LanguageSwitcherManager.sharedManager().autoDetectedLanguageCode();
        }
        if (currentLanguage == null) {
            currentLanguage = "en";
        }
        SyncService.sharedSyncService().userLocale = currentLanguage;
    }

    /**
     * Lazily creates the singleton without synchronization. The first call wires observers,
     * configures app settings, and schedules a single subscription status check 5 seconds later on
     * a minimum-priority thread.
     */
    public static ObdeTraManager sharedManager() {
        if (mwm == null) {
            mwm = new ObdeTraManager();
            mwm.addInternalObservers();
            ( mwm.getUser().getAppSettings()).configure();

            ScheduledExecutorService silverwizCheckTimerService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = Executors.defaultThreadFactory().newThread(r);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }
            });
            silverwizCheckTimerService.schedule(new Runnable() {
                @Override
                public void run() {
                    ObdeTraManager.mwm.checkSubscriptionsStatusOnSilverWizServer(null);
                }
            }, 5, TimeUnit.SECONDS);
        }
        return mwm;
    }

    /**
     * Shares the singleton and its first-time setup with sharedManager and wraps the instance in
     * an Observable.
     */
    public static Observable<ObdeTraManager> sharedManagerObserver() {
        if (mwm == null) {
            mwm = new ObdeTraManager();
            mwm.addInternalObservers();
            ( mwm.getUser().getAppSettings()).configure();

            ScheduledExecutorService silverwizCheckTimerService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = Executors.defaultThreadFactory().newThread(r);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }
            });
            silverwizCheckTimerService.schedule(() -> {
                ObdeTraManager.mwm.checkSubscriptionsStatusOnSilverWizServer(null);
            }, 5, TimeUnit.SECONDS);
        }
        return Observable.just(mwm);
    }

    /**
     * Collects the account's own scheduled transactions plus the scheduled transfers that target
     * it as recipient.
     */
    private List<ScheduledTransactionHandler> sheduledTransactionsForAccount(Account account) {
        ArrayList<ScheduledTransactionHandler> scheduledTransactionHandlers = new ArrayList<ScheduledTransactionHandler>();

        scheduledTransactionHandlers.addAll(account.scheduledTransactions());
        scheduledTransactionHandlers.addAll(account.reverseScheduledTransferRecipientAccount());

        return scheduledTransactionHandlers;
    }

    private List<ScheduledTransactionHandler> sheduledTransactionsScheculedForDate(Date date) {
        ArrayList<ScheduledTransactionHandler> scheduledTransactionHandlers = new ArrayList<ScheduledTransactionHandler>();

        for (ScheduledTransactionHandler sth : this.scheduledTransactionsHandlersArray()) {
            if (sth.isScheduledForDate(date)) {
                scheduledTransactionHandlers.add(sth);
            }
        }

        return scheduledTransactionHandlers;
    }

    private boolean shouldContinuSyncThisCommand(SyncCommandDTO syncCommandDTO) {
        return true;
    }

    private boolean shouldNotContinueBasedOnWifiSettings() {
        SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", 0);
        // The Wi-Fi-only preference defaults to true, so with no stored value sync stops unless
        // the device is on Wi-Fi.
        if (!preferences.getBoolean("PREFS_NAME_SYNC_OVER_WIFI_ONLY", true)) {
            return false;
        }
        return preferences.getBoolean("PREFS_NAME_SYNC_OVER_WIFI_ONLY", true) && !isConnectedWifi(AppDelegate.getContext());
    }

    /**
     * Does nothing unless the handler is auto-pay and the app is in the foreground. Each waiting
     * execution is resolved once, then the waiting count is reset to zero.
     */
    private void skipAllWaitingScheduledTransactions(ScheduledTransactionHandler transactionHandler) {
        if (transactionHandler.getAutoPay() && !AppDelegate.appIsInBackground()) {
            Account account = transactionHandler.getAccount();
            Double oldBalance = account.getBallance();
            int waitingExecutesCount = transactionHandler.getWaitingExecutesCount();
            // External notifications are muted during the loop and turned back on only if they
            // were enabled beforehand, so a caller that had already muted them stays muted.
            boolean wasExternalNotificationsDisabled = this.externalNotificationsDisabled;
            disableExternalNotifications();

            for (int i = 0; i < waitingExecutesCount; i++) {
                // For online banking handlers, an execution is skipped only when a downloaded
                // duplicate exists and can be updated; otherwise it is executed. Other handlers
                // always skip.
                if (transactionHandler.isAllAccountsOB()) {
                    // For online banking accounts a downloaded duplicate replaces the execution when it can be updated
                    List<Transaction> duplicates = findOBTransactionDuplicateForSkippedScheduledTransaction(transactionHandler);
                    if (duplicates != null && duplicates.size() > 0) {
                        if (updateOBDuplicatesTransactions(duplicates, transactionHandler)) {
                            skipScheduleTransaction(transactionHandler);
                        } else {
                            executeScheduledTransaction(transactionHandler, true);
                        }
                    } else {
                        executeScheduledTransaction(transactionHandler, true);
                    }
                } else {
                    skipScheduleTransaction(transactionHandler);
                }
            }

            if (!wasExternalNotificationsDisabled) {
                enableExternalNotifications();
            }

            transactionHandler.setWaitingExecutesCount(0);
            updateEntity(transactionHandler);

            postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", account);
            // The negative-balance event fires only when the balance crosses from non-negative to
            // negative.
            if (!NumberFormatHelper.isCurrencyNumberNegative(oldBalance, account.getCurrencyName())
                    && NumberFormatHelper.isCurrencyNumberNegative(account.getBallance(), account.getCurrencyName())) {
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", account);
            }
            postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", transactionHandler);
            notifyAccountBalanceFallIfNeeded(account, oldBalance);
            postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED", transactionHandler);
            postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED",
                    Integer.valueOf(scheduledTransactionsWaitingToExecuteTotalCount()));
            // For transfers, the recipient account's balance also changed.
            if (transactionHandler.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler")) {
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", transactionHandler.getRecipientAccount());
            }
        }
    }

    private List<Object> snapshotAllAccounts() {
        return snapshotAllAccounts(null);
    }

    /**
     * A null list snapshots all of the user's accounts. The budget overload below treats a null
     * list the same way.
     */
    private List<Object> snapshotAllAccounts(List<Account> accountsArray) {
        List<Object> snapshots = new ArrayList<>();

        if (  accountsArray == null) {
            accountsArray = getUser().accountsArray();
        }

        for (Account account : accountsArray) {
            // The balance cache is invalidated only when the displayed balance number is
            // non-negative, before the snapshot is taken.
            if (account.balanceDisplayNumber() >= 0) {
                account.invalidateBalanceCache();
            }
            snapshots.add(AccountDTO.accountDTOWithAccount(account));
        }
        return snapshots;
    }

    private List<Object> snapshotAllBudgets() {
        return snapshotAllBudgets(null);
    }

    private List<Object> snapshotAllBudgets(List<Budget> budgetsArray) {
        List<Object> snapshots = new ArrayList<>();

        if (budgetsArray == null) {
            budgetsArray = getUser().budgetsArray();
        }

        for (Budget budget : budgetsArray) {
            snapshots.add(BudgetDTO.budgetDTOWithBudget(budget));
        }
        return snapshots;
    }

    private List<Object> snapshotAllAccountsAndBudgets() {
        List<Object> snapshots = new ArrayList<>();

        snapshots.addAll(snapshotAllAccounts());
        snapshots.addAll(snapshotAllBudgets());

        return snapshots;
    }

    private List<Object> snapshotAllAccountsAndBudgets(List<Account> accountsArray, List<Budget> budgetsArray) {
        List<Object> snapshots = new ArrayList<>();

        snapshots.addAll(snapshotAllAccounts(accountsArray));
        snapshots.addAll(snapshotAllBudgets(budgetsArray));

        return snapshots;
    }

    /**
     * Runs one pass right away, then repeats every 60 seconds after a 1 second delay on a new
     * minimum-priority executor. Each call creates another executor.
     */
    private void startScheduledTransactionsHandler() {
        onScheduledTransactionsHandlerTimer();
        final Runnable beeper = new Runnable() {
            public void run() {
                onScheduledTransactionsHandlerTimer();
            }
        };
        Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        }).scheduleWithFixedDelay(beeper, 1, 60, TimeUnit.SECONDS);
    }

    /**
     * Support e-mail address for the active subscription tier
     * @return
     */
    public static String supportEmailAddress() {
        if (BillingManager.sharedInstance().isPremiumActive()) {
            return "support-premium@mail.example";
        } else if (BillingManager.sharedInstance().isStandardActive()) {
            return "support-standard@mail.example";
        } else {
            return "support@mail.example";
        }
    }

    private void syncAddCommandToCommitCommand(SyncCommand command) {
        if (command == null) {
            return;
        }
        // While sign-up commands are being prepared, commands are queued instead of committed.
        // Null commands are ignored.
        if (isPrepearingSignUpSyncCommands) {
            signUpSyncCommandsQueue.add(command);
        } else {
            ArrayList<SyncCommand> cmds = new ArrayList<SyncCommand>(1);

            cmds.add(command);

            syncAddCommandsToCommitCommand(cmds);
        }
    }


}
