package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.AccountDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.BudgetDTO;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class ObdeTraManager implements NotificationObserver {

    private final ScheduledExecutorService budgetPeriodCheckTimer;
    private Runnable taskBudgetPeriodCheckTimer;

    public DataAccessor dataAccessor;
    private Handler handler;
    private int notificationsEnablesCount;
    private final Lock syncProcessLock;
    private List<String> objectsGIDsToForceResyncArray;
    private final ScheduledExecutorService billingPingTimerService;
    private Runnable billingPingTimer;
    private boolean isSyncCommandsTrackingEnabled;


    private void moveDeletedCategoryToDeletedParentCategoryContainer(final Category deletedCategory) {
        String spacer = "";
        // Synced users get their user id as a prefix, so each user has a distinct "Deleted"
        // container GID. This check handles a null deletedCategory, but the lines below still
        // dereference it.
        if (deletedCategory != null && deletedCategory.getUser().getSyncLogin() != null && deletedCategory.getUser().getSyncLogin().length() > 0)
            spacer = deletedCategory.getUser().getSyncUserId().intValue() + "_";
        String gid;
        // Type 1 and all other types use separate fixed container GIDs, so each category type gets
        // its own container.
        if (deletedCategory.getType() == 1)
            gid = Category.catGID(spacer,"deleted_98ui34g_2389y3_23842f_wefwewev");
        else
            gid = Category.catGID(spacer,"deleted_fwneiuf_u3rf89hui334_34g3evfjd");
        Category deleteCategory = fetchCategoryForUser(deletedCategory.getUser(),gid);
        if (deleteCategory == null) {
            String name = LSTR("CATEGORY_NAME_Deleted");
            int trynum = 1;
            // Adds " (1)", " (2)" and so on until the name is not taken by another category of the
            // same type. For example, "Deleted (2)".
            while(getCategoryUser(deletedCategory.getUser(),name, null,deletedCategory.getType()) != null) {
                name = String.format("%s (%d)", LSTR("CATEGORY_NAME_Deleted"), trynum);
                trynum++;
            }
            deleteCategory = createCategoryForUser(deletedCategory.getUser(), name,null,null,deletedCategory.getType(),gid);
        }
        // Must run before the parent changes so that the sync diff sees the pre-move state.
        deletedCategory.saveObjectDataXML(); // save the current data before the category is moved

        deletedCategory.setParentCategory(deleteCategory);
        // Appends the category after the container's existing children.
        if (deleteCategory != null)
            deletedCategory.setDisplayOrder(deleteCategory.getNumberOfChildCategories());

        updateEntity(deletedCategory);
        // The moved category is queued to be resent in full.
        objectsGIDsToForceResyncArray.add(deletedCategory.getGID());

        postNotificationName("MWM_EVENT_CATEGORY_UPDATED", deletedCategory);
    }

    private void notifyAccountBalanceFallIfNeeded(final Account account, final Double accountOldBallance) {
        if (account != null && accountOldBallance != null && account.getAlertBalanceFallUnderAmount() != null) {
            Double accountActualBallance = account.getBallance();
            // Alerts only on crossing the limit: old balance at or above it, new balance below it.
            if ((accountOldBallance >= account.getAlertBalanceFallUnderAmount()) && accountActualBallance < account.getAlertBalanceFallUnderAmount()) {
                postNotificationName("MWM_EVENT_ACCOUNT_BALANCE_FALL_UNDER_LIMIT", account);
            }
        }
    }

    private void notifyAccountsBalancesFallIfNeeded(List<Object> objectsDTOArray) {
        notifyChangedAccountsFromSnapshot(objectsDTOArray);
        notifyChangedBudgetsFromSnapshot(objectsDTOArray);
    }

    private void notifyBadAppVersion() {
        postNotificationName("MWM_EVENT_SYNC_LOW_CLIENT_APP_VERSION", null);
    }

    private void notifyBankUserRefreshEnded(OnlineBankUser onlineBankUser) {
        saveData();
        for (OnlineBankAccount onlineBankAccount : onlineBankUser.getOnlineAccounts()) {
            Account account = null;
            if (onlineBankAccount != null)
                account = onlineBankAccount.getAccount();
            if (account != null && !account.isSyncing())
                postNotificationName("MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED", account);
        }
    }

    private void notifyBankUserRefreshStarted(OnlineBankUser onlineBankUser) {
        for (OnlineBankAccount onlineBankAccount : onlineBankUser.getOnlineAccounts())
            postNotificationName("MWM_EVENT_ONLINE_ACCOUNT_SYNC_STARTED", onlineBankAccount.getAccount());
    }

    private void notifyChangedAccountsAndBudgetsFromSnapshot(List<Object> objectsDTOArray) {
        notifyChangedAccountsAndBudgetsFromSnapshot(objectsDTOArray,null,null);
    }

    private void notifyChangedAccountsAndBudgetsFromSnapshot(List<Object> objectsDTOArray, List<Account> affectedAccounts, List<Budget> affectedBudgets) {
        notifyChangedAccountsFromSnapshot(objectsDTOArray, affectedAccounts);
        notifyChangedBudgetsFromSnapshot(objectsDTOArray, affectedBudgets);
    }

    private void notifyChangedAccountsFromSnapshot(List<Object> objectsDTOArray) {
        notifyChangedAccountsFromSnapshot(objectsDTOArray,null);
    }

    private void notifyChangedAccountsFromSnapshot(List<Object> objectsDTOArray, List<Account> affectedAccounts) {
        // A non-zero notificationsEnablesCount suppresses all balance notifications.
        // affectedAccounts is not used to filter.
        if (notificationsEnablesCount != 0 || objectsDTOArray == null)
            return;
        Set<Account> accountsToNotifyBecameNegative = new HashSet<>();
        Set<Account> accountsToNotifyChanged = new HashSet<>();

        for (Object object : objectsDTOArray) {
            AccountDTO accountDTO = null;
            if (object instanceof AccountDTO)
                accountDTO = (AccountDTO) object;
            if (accountDTO == null)
                continue;

            Account account = DatabaseLayer.getSharedLayer().getAccountByGID(accountDTO.getGID());
            if (account != null) {
                // "Became negative" means the snapshot balance was non-negative and the current
                // balance is negative in the account's currency precision.
                if (!NumberFormatHelper.isCurrencyNumberNegative(accountDTO.getBalanceDisplayNumber(),account.getCurrencyName()))
                    if (NumberFormatHelper.isCurrencyNumberNegative(account.balanceDisplayNumber(),account.getCurrencyName()))
                        accountsToNotifyBecameNegative.add(account);
                double delta = accountDTO.getBalance() - account.getBallance();
                if (!NumberFormatHelper.isCurrencyNumberZero(delta,account.getCurrencyName()))
                    accountsToNotifyChanged.add(account);
            }
        }
        // notifications
        for (Account account : accountsToNotifyBecameNegative)
            postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", account);
        for (Account account : accountsToNotifyChanged)
            postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", account);

        for (Object object :objectsDTOArray) {
            AccountDTO accountDTO = null;
            if (object instanceof AccountDTO)
                accountDTO = (AccountDTO) object;
            if (accountDTO == null)
                continue;
            Account account = DatabaseLayer.getSharedLayer().getAccountByGID(accountDTO.getGID());
            // Only the first account whose balance dropped since the snapshot is checked for the
            // fall-under alert. The loop breaks after it.
            if (account != null && accountDTO.getBalance() > account.getBallance()) {
                notifyAccountBalanceFallIfNeeded(account, accountDTO.getBalance());
                break;
            }
        }

    }

    private void notifyChangedBudgetsFromSnapshot(List<Object> objectsDTOArray) {
        notifyChangedBudgetsFromSnapshot(objectsDTOArray,null);
    }

    private void notifyChangedBudgetsFromSnapshot(List<Object> objectsDTOArray, List<Budget> affectedBudgets) {
        if (notificationsEnablesCount != 0 || objectsDTOArray == null)
            return;
        Set<Budget> budgetsToNotifyLow = new HashSet<>(); // for which budget low warnings need to be raised

        Set<Budget> budgetsToNotifyExceeded = new HashSet<>(); // for which budget excess warnings need to be raised

        Set<String> affectedBudgetsGIDs = null;
        if (affectedBudgets != null) {
            affectedBudgetsGIDs = new HashSet<>();
            for(Budget b : affectedBudgets)
                affectedBudgetsGIDs.add(b.getGID());
        }

        User user = getUser();

        Set<Budget> budgetsToNotifyChanged = new HashSet<>();
        for (Budget budget : user.getBudgets())
        {
            BudgetDTO budgetDTO = null;
            for(Object obj : objectsDTOArray)
            {
                BudgetDTO bd = null;
                if (obj instanceof BudgetDTO) bd = (BudgetDTO)obj;
                if (bd != null && bd.getGID().equals(budget.getGID()))
                {
                    budgetDTO = bd;
                    break;
                }
            }
            // With no affectedBudgets list, every budget found in the snapshot is compared.
            if (budgetDTO != null && (affectedBudgetsGIDs == null || affectedBudgetsGIDs != null && affectedBudgetsGIDs.contains(budgetDTO.getGID())))
            {
                // Exceeded takes priority: a budget that just became exceeded is not also reported
                // as low.
                if (!budgetDTO.isExceeded() && budget.isExceeded())
                    budgetsToNotifyExceeded.add(budget);
                else if (!budgetDTO.isLow() && budget.isLow())
                    budgetsToNotifyLow.add(budget);

                // Changes of 1e-05 or less in balance, opening balance or expenses are treated as
                // unchanged.
                if (Math.abs(budget.getBalance() - budgetDTO.getBalance()) > 1e-05 ||
                        Math.abs(budget.getOpeningBalance() - budgetDTO.getOpeningBalance()) > 1e-05 ||
                        Math.abs(budget.totalExpenses() - budgetDTO.getTotalExpenses()) > 1e-05)
                {
                    budgetsToNotifyChanged.add(budget);
                }
            }
        }
        // notifications
        for (Budget budgetChanged : budgetsToNotifyChanged)
            postNotificationName("MWM_EVENT_BUDGET_CHANGED", budgetChanged);
        notifyExceededBudgets(affectedBudgets);

        if (budgetsToNotifyLow.size() > 0 || budgetsToNotifyExceeded.size() > 0) {
            // The list order is fixed: index 0 holds low budgets and index 1 holds exceeded ones.
            List<List> notificationInfo = new ArrayList<>();
            notificationInfo.add(new ArrayList(budgetsToNotifyLow));
            notificationInfo.add(new ArrayList(budgetsToNotifyExceeded));
            postNotificationName("MWM_EVENT_BUDGETS_WARNING", notificationInfo);
        }
    }

    private void notifyExceededBudgets() {
        notifyExceededBudgets(null);
    }

    private void notifyExceededBudgets(List<Budget> affectedBudgets) {
        // Always counts exceeded budgets across all budgets; the argument is ignored.
        List<Budget> allExceeded = exceededBudgets(null);
        postNotificationName("MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED", allExceeded.size());
    }

    private List<Object> objectsArrayForPath(String path, HashMap<String, Object> objectsLookup) {
        return objectsArrayForPath(path,objectsLookup,false);
    }

    private List<Object> objectsArrayForPath(String path, HashMap<String, Object> objectsLookup, boolean filterRemovedObjectsFromConnectedDatabase) {
        HashMap<String, Object> obectsLookupThreadSafeContainer = objectsLookup;
        ArrayList<Object> objectsArray = new ArrayList<>();
        // A dotted path walks nested maps. It stops at the first missing key, which leaves an
        // empty result.
        String[] keyPaths = StringsHelper.customSplitFromString(path,".");
        Object object = obectsLookupThreadSafeContainer;
        for (int i = 0 ; i < keyPaths.length; i++)
        {
            String key = keyPaths[i];
            if (object != null)
                object = ((HashMap<String,Object>)object).get(key);
            else
                break;
        }

        if (object instanceof HashMap<?, ?>)
        {
            String objGID = (String)((HashMap<String,Object>)object).get("objectGID");
            Object obj = DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objGID);
            // Removed objects are skipped only when filtering is requested. Otherwise a null is
            // added for each missing GID.
            if (filterRemovedObjectsFromConnectedDatabase && obj == null)
            {
                //Skip
            }
            else
                objectsArray.add(obj);
        }
        else if (object instanceof ArrayList<?>)
        {
            for (HashMap<String, Object> _objectRef : (ArrayList<HashMap<String,Object>>)object) {
                String objGID = (String)_objectRef.get("objectGID");
                Object obj = DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objGID);
                if (filterRemovedObjectsFromConnectedDatabase && obj == null)
                {
                    //Skip
                }
                else
                    objectsArray.add(obj);
            }

        }
        return objectsArray;

    }

    private void onBillingPingHandlerTime() {
        Log.d("BILLING", "Ping time");

        final String currLogin = getUser().getSyncLogin();
        if (currLogin == null || currLogin.length() == 0)
            return;

        final SharedPreferences sharedPreferences = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);

        // Keys are per sync login, so switching users keeps separate ping histories.
        final String LAST_PING_SUCCESS_DATE_KEY = String.format("LAST_PING_SUCCESS_DATE_%s", currLogin);
        final String LAST_PING_ERROR_DATE_KEY = String.format("LAST_PING_ERROR_DATE_%s", currLogin);

        long date = sharedPreferences.getLong(LAST_PING_SUCCESS_DATE_KEY, 0);
        Date lastSuccessPing = (date != 0) ? new Date(date) : null;
        date = sharedPreferences.getLong(LAST_PING_ERROR_DATE_KEY, 0);
        Date lastErrorPing = ( date != 0) ? new Date(date) : null;

        // Only the newer of the two stored dates is kept, so one rule decides the retry interval.
        // When both are equal, success wins.
        if (lastSuccessPing != null && lastErrorPing != null)
        {
            if (DateHelper.isDateLaterOrSameAsDate(lastSuccessPing, lastErrorPing))
                lastErrorPing = null;
            else
                lastSuccessPing = null;
        }

        final long dayInMilis = TimeUnit.HOURS.toMillis(24);
        final long twoHoursInMilis = TimeUnit.HOURS.toMillis(2);
        // A ping is due in three cases: it has never been recorded, the last success is more than
        // 24 hours old, or the last error is more than 2 hours old. abs() also treats a timestamp
        // in the future as elapsed time.
        if ( (lastSuccessPing == null && lastErrorPing == null) ||
                (lastErrorPing == null && Math.abs(DateHelper.timeIntervalSinceNow(lastSuccessPing)) > dayInMilis) || // daily success ping
                (lastSuccessPing == null && Math.abs(DateHelper.timeIntervalSinceNow(lastErrorPing)) > twoHoursInMilis) // after an error, retry in two hours
                )
        {
            // The outcome is stored when the Play Store callback runs, which may be after this
            // method has rescheduled itself.
            BillingManager.sharedInstance().loadSubscriptionsFromPlayStore(success -> {
                String pingDateKey = success ? LAST_PING_SUCCESS_DATE_KEY : LAST_PING_ERROR_DATE_KEY;
                sharedPreferences.edit().putLong(pingDateKey, new Date().getTime()).apply();
            });
        }

        // Reschedules every 10 minutes even when no login is set? No: the early return above skips
        // rescheduling, so pinging stops until something schedules it again.
        billingPingTimerService.schedule(billingPingTimer,10, TimeUnit.MINUTES);
    }

    private void onBudgetChanged(String notificationName, Object object, Object userInfo) {
    }

    private void onBudgetCreated(String notificationName, Object object, Object userInfo) {
        checkLowAndExceededBudget((Budget)object);
        notifyExceededBudgets();
    }

    private void onBudgetDeleted(String notificationName, Object object, Object userInfo) {
        notifyExceededBudgets();
    }

    private void onBudgetPeriodCheckTimer() {

        if (AppDelegate.appIsInBackground()) { // app in background: skip this run and check again later
            budgetPeriodCheckTimer.schedule(taskBudgetPeriodCheckTimer,60,TimeUnit.SECONDS);
            return;
        }

        List<Budget> periodBudgets = getUser().getBudgets();
        SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);

        if (periodBudgets.size() > 0)
        {
            final boolean isMigrationToV7Needed = preferences.contains("PREFS_MIGRATION_TO_V7_NEEDED");
            if (isMigrationToV7Needed)
                postNotificationName("MWM_EVENT_BUDGETS_PERIOD_CHECK_STARTED", null);

            boolean anyPeriodChanged = false;
            for (int i = 0 ; i < periodBudgets.size() ; i++)
            {
                Budget budget = periodBudgets.get(i);
                if (budget.getIsRepeatable())
                {
                    boolean savingNeeded = false;

                    Date todayDate = new Date();
                    Date activeStartDate = budget.activeStartDate();
                    Date activeEndDate = budget.activeEndDate();
                    // A repeatable budget starts a new period when today is inside the active
                    // range and the last check fell before it or at or after its end. It also
                    // starts one when today is earlier than the last check date.
                    if ( (DateHelper.isDateEarlierThanDate(budget.getLastPeriodCheckDate(),activeStartDate)
                            || DateHelper.isDateLaterOrSameAsDate(budget.getLastPeriodCheckDate(),activeEndDate) )
                            && DateHelper.isDateEarlierThanDate(todayDate,activeEndDate)
                            && DateHelper.isDateLaterOrSameAsDate(todayDate,activeStartDate)
                       || DateHelper.isDateEarlierThanDate(todayDate,budget.getLastPeriodCheckDate()) ) // or the clock was set back
                    {
                        updateBudgetForNewPeriod(budget);
                        budget.setLastPeriodCheckDate(todayDate);
                        updateEntity(budget);
                        postNotificationName("MWM_EVENT_BUDGET_NEW_PERIOD_STARTED", budget);
                        anyPeriodChanged = true;
                        savingNeeded = true;
                    }

                    // Each changed budget is saved right away instead of once after the loop.
                    if (savingNeeded) { // save after every change
                        saveData();
                    }

                    // Progress is the fraction of all budgets walked, counting non-repeatable
                    // ones. For example, the 3rd of 4 budgets gives 0.75. It is only posted for
                    // repeatable budgets.
                    float progress = (float) (i + 1) / periodBudgets.size();
                    postNotificationName("MWM_EVENT_BUDGETS_PERIOD_CHECK_PROGRESS", progress);
                }
            }

            if (anyPeriodChanged) {
                notifyExceededBudgets();
            }

            // The migration flag is cleared on both branches, so the "started" event is posted at
            // most once per flagged launch.
            preferences.edit().remove("PREFS_MIGRATION_TO_V7_NEEDED").apply();
            // A separate single-thread executor delays the "ended" event by 500 ms after the
            // progress events.
            ScheduledExecutorService triggerServiceTimeout = Executors.newSingleThreadScheduledExecutor();
            triggerServiceTimeout.schedule(new Runnable() {
                @Override
                public void run() {

                    postNotificationName("MWM_EVENT_BUDGETS_PERIOD_CHECK_ENDED", null);
                }
            },500, TimeUnit.MILLISECONDS);
            // the delayed task still runs; this only lets the thread end afterwards
            triggerServiceTimeout.shutdown();
        }
        else
            preferences.edit().remove("PREFS_MIGRATION_TO_V7_NEEDED").apply();

        // The check reschedules itself every 60 seconds, and the background branch does too.
        budgetPeriodCheckTimer.schedule(taskBudgetPeriodCheckTimer,60,TimeUnit.SECONDS);

    }

    private void onScheduledTransactionsHandlerTimer() {

        if (AppDelegate.appIsInBackground()) { // app in background: skip this run
            return;
        }

        // Skips this run rather than blocking while a sync holds the lock. The lock is only
        // released at the end of this method, on the normal path.
        if (!syncProcessLock.tryLock())
            return;

        List<ScheduledTransactionHandler> scheduledTransactionsHandlers = scheduledTransactionsHandlersArray();

        for(ScheduledTransactionHandler handler : scheduledTransactionsHandlers) {

            if (handler != null) {
                boolean hasChildCategories = false;
                for (Category cat : handler.categoriesArray()) {
                    if (cat != null && cat.getNumberOfChildCategories() > 0) {
                        hasChildCategories = true;
                        break;
                    }
                }

                // Auto-pay is switched off when any category on the handler has child categories.
                if (hasChildCategories) {
                    handler.setAutoPay(false);
                }
            }

            // Runs even when handler is null, so a null entry from
            // scheduledTransactionsHandlersArray would throw here and skip the unlock below.
            User syncUser = handler.getAccount().getUser();
            boolean isUserDataOk = false;
            // Users without a sync login count as ready at once. Synced users must finish a sync
            // after startup before auto-pay can consume waiting executes.
            if (syncUser.getSyncLogin() == null || syncUser.getSyncLogin().length() <= 0)
                isUserDataOk = true;
            else
            if (syncUser.isDataSyncedAfterStartup)
                isUserDataOk = true;

            if (!handler.getDisableExecution())
            {
                // Keeps looping while an execution is due. The first condition covers a handler
                // never run whose execute date has passed. The second covers a due date at or
                // before the last run. The third repeats while auto-pay has waiting executes and
                // the user's data is usable. The loop only ends once the called methods change
                // these dates or counts.
                while ( (handler.getLastExecuteDate() == null && DateHelper.isPastDate(handler.getExecuteDate())) ||
                        (handler.getLastExecuteDate() != null && DateHelper.isPastDate(handler.getExecuteDate()) && DateHelper.isDateEarlierOrSameAsDate(handler.getExecuteDate(),handler.getLastExecuteDate())) ||
                                (handler.getAutoPay() && handler.getWaitingExecutesCount() > 0 && isUserDataOk)  )
                {
                    if (handler.getIsRepeatable())
                    {
                        increaseScheduledTransactionWaitingExecuteCount(handler);
                    }
                    else
                    {
                        // A one-off handler gets at most one pending execute: it counts one when
                        // none is waiting, or tops up the case of one waiting with none executed.
                        // It then disables itself, and the break always leaves the loop after one
                        // pass.
                        if (handler.getWaitingExecutesCount() == 0 || (handler.getExecutesCount() == 0 && handler.getWaitingExecutesCount() == 1))
                        {
                            increaseScheduledTransactionWaitingExecuteCount(handler);
                            handler.setDisableExecution(true);
                            updateEntity(handler);
                        }
                        break;
                    }
                }
            }
        }

        saveData();
        syncProcessLock.unlock();
    }

    private void onSyncObjectChanged(final SyncObject syncObject) {

        if (syncObject == null || !getUser().getSyncEnabled() || !isSyncCommandsTrackingEnabled())
            return;

        Runnable addCommandRunnable = new Runnable() {
            @Override
            public void run() {
                boolean useDiffXML = false;

                // A diff is sent only when the sync service version is non-zero and a saved XML
                // snapshot exists. Otherwise the full object XML is sent.
                if (SyncService.sharedSyncService().syncServiceVersion != 0)
                    if (syncObject.getSavedObjectDataXML().length() > 0)
                        useDiffXML = true;
                    else
                        useDiffXML = false;
                else
                    useDiffXML = false;

                String objectXML = null;

                if (useDiffXML)
                    objectXML = syncObject.diffSavedObjectDataXML();
                else
                    objectXML = syncObject.objectDataXML();

                SyncCommand command = dataAccessor.createSyncCommand(1, syncObject.syncObjectType(), syncObject.getGID(), objectXML);
                // The data type is 1 for diff XML and 0 for full XML, matching the choice above.
                command.setObjectXMLDataType(useDiffXML ? 1 : 0);
                updateEntity(command);
                syncAddCommandToCommitCommand(command);
            }
        };

        // Command creation always runs on the main thread. It is posted when called from another
        // thread, so it happens later.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            Handler syncObjectHandler = new Handler(Looper.getMainLooper());
            syncObjectHandler.post(addCommandRunnable);
        }
        else
            addCommandRunnable.run();

    }
}
