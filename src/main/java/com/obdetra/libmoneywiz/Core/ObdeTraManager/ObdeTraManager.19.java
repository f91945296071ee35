package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NSNotification;
import com.obdetra.libmoneywiz.Core.Notifications.NSNotificationCenter;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSThread;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ObdeTraManager implements NotificationObserver {

    private NSThread                                    syncThread = null;
    private boolean                                     internalNotificationsDisabled = false;
    private NSNotificationCenter                        internalNotificationCenter = null;
    private boolean                                     externalNotificationsDisabled = false;
    private NSNotificationCenter                        externalNotificationCenter = null;

    private ArrayList<SyncCommandDTO> syncCommandsArray;
    private boolean                                     isSyncCommandsTrackingEnabled;
    private List<String> objectsGIDsToForceResyncArray;
    private String                                      syncLanguage;
    private String                                      syncEmail;
    private String                                      syncPassword;
    private int                                        syncRevision;
    private boolean                 syncOperationsEnabled;
    private int                                        notificationsEnablesCount;

    private boolean                  isSyncAccountNegativeBalanceNotificationEnabled;

    private void onSyncUpdateEnded(NSNotification notification){
        Integer syncResult = (Integer)notification.object;

        //--- Since there could be changes in languages during sync updates, one should enforce changing current Language if it has been changed in sync
        if (syncThread != null && !syncThread.needsToStop()){
            String currentLanguage = getUser().getAppSettings().getCurrentSelectedLanguage();
            if (currentLanguage != null && !currentLanguage.equals(syncLanguage)){
                boolean isSyncTrackingEnabled = isSyncCommandsTrackingEnabled();
                disableSyncCommandsTracking();
                changeLanguageTo(syncLanguage);
                if (isSyncTrackingEnabled == true){
                    enableSyncCommandsTracking();
                }
            }
        }

        // A positive sync result (onSyncUpdateStarted treats 1 as the first sync) triggers cleanup
        // of deleted categories; a result of 0 skips it and also skips the exchange-rate and
        // billing steps further down.
        if (syncResult>0){
            locateAndDeleteMW1DeletedCategories();
        }

        // Tracking is turned off while balances are recalculated, so that recalculation does not
        // queue new sync commands. The local copy keeps the earlier state so it can be restored
        // afterwards.
        boolean isSyncCommandsTrackingEnabled = isSyncCommandsTrackingEnabled();
        disableSyncCommandsTracking();

        // This is read without a null check, unlike the syncThread checks above and below, so
        // syncThread must be set whenever this handler runs.
        User user = (User)syncThread.object;
        //-- Account balances

        for (com.obdetra.libmoneywiz.Core.CoreData.Account account : user.getAccounts()) {
            // The balance is read before recalculation is re-enabled, so the comparison below sees
            // the value from before the sync. A null previous balance means there is nothing to
            // compare against, and no event is posted for that account.
            Double previousBallance = account.getBallance();
            account.enableBalanceRecalculate();

            if (previousBallance != null){
                if (account.getBallance().doubleValue() != previousBallance.doubleValue()){
                    // No balance events are posted once the sync thread has been asked to stop.
                    if (syncThread != null && syncThread.needsToStop() == false){
                        postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", account);
                        notifyAccountBalanceFallIfNeeded(account, previousBallance);
                    }
                }
            }
        }

        // Tracking is restored only if it was on before and the thread is not stopping, so a
        // stopping sync leaves tracking off.
        if (isSyncCommandsTrackingEnabled){		//--- Reenable if requried
            if (syncThread != null && syncThread.needsToStop() == false){
                enableSyncCommandsTracking();
            }
        }

        if (syncResult>0){
            handleTransfersExchangeRatesForUser(user);
            handleInitialBillingInform(true);
        }

        /*--- Resend objects that were forced to Resync ---*/
        for (String objectGID : objectsGIDsToForceResyncArray){
            SyncObject syncObject = (SyncObject) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);
            if (syncObject != null){
                forceCommitSyncObject(syncObject);
            }else{
                if (objectGID.equals(user.protectinoPasswordSettingsGID())){
                    syncOnPasswordProtectionChanged(null);
                }
            }
        }
        // The list is cleared after every sync end, even for GIDs that were not resent, so each
        // forced resync is attempted only once.
        objectsGIDsToForceResyncArray.clear();

        // The online bank handlers are started only after the first successful sync since startup.
        // The handler is started once with true and once with false.
        if (user.successfulSyncsCountAfterStartup == 1){
            startOnlineBankAccountHandler(true);
            startOnlineBankAccountHandler(false);
        }
    }

    private void onSyncUpdateStarted(NSNotification notification){
        // The language is captured at the start of a sync so that onSyncUpdateEnded can detect a
        // change made by the sync.
        syncLanguage = getUser().getAppSettings().getCurrentSelectedLanguage();

        Integer syncResult = (Integer)notification.object;
        // The notification object is 1 for a first sync and 0 otherwise, as posted by
        // postNotificationSyncUpdateStarted.
        boolean isFirstSync = (syncResult == 1);

        if (isFirstSync){
            BillingManager.activateProductsViaMWBilling(false);
        }
    }

    private void onTransactionChanged(String notificationName, Object object, Object userInfo) {
        // Budget work is skipped entirely when the user has no budgets.
        if (getUser().getBudgetsCount() > 0) {
            Transaction transaction = (Transaction) object;
            Integer previosTransactionStatus = null;
            // Only a Map userInfo with the "statusBeforeChange" key supplies the earlier status;
            // otherwise null is passed on.
            if (userInfo != null && userInfo instanceof Map) {
                Map userInfoMap2 = (HashMap) userInfo;
                if (userInfoMap2.containsKey("statusBeforeChange"))
                    previosTransactionStatus = (Integer)userInfoMap2.get("statusBeforeChange");
            }
            updateBudgetsForChangedTransaction(transaction, previosTransactionStatus);
            checkLowAndExceededBudgetsForTransaction(transaction);
            notifyExceededBudgets();
        }
    }

    private void onTransactionCreated(String notificationName, Object object, Object userInfo){
        if (getUser().getBudgetsCount() > 0)
            updateBudgetsForCreatedTransaction((Transaction)object);
    }

    private void onTransactionDeleted(String notificationName, Object object, Object userInfo){
        if (getUser().getBudgetsCount() > 0) {
            Transaction transaction = (Transaction)object;
            if(transaction == null) {
                return;
            }
            updateBudgetsForDeletedTransaction(transaction);
            checkLowAndExceededBudgetsForTransaction(transaction);
            notifyExceededBudgets();
            // delete the category assignments of the deleted transaction
            List<CategoryAssigment> assignation = transaction.categoriesAssigments();
            for (CategoryAssigment obj : assignation) {
                DatabaseLayer.getSharedLayer().deleteManagedObject(obj);
            }
        }
    }

    private void onTransactionStatusChanged(Transaction transaction, int previousStatus) {
        // Nothing is done when the status did not actually change, so shares are never applied
        // twice for the same status.
        if (transaction.getStatus() == previousStatus) {
            return;
        }
        if (transaction.getTransactionType().equals("InvestmentExchangeTransaction")){
            //--- special case
            InvestmentHolding fromHolding = transaction.getAccount().investmentHoldingForSymbol(transaction.getFromSymbol());
            InvestmentHolding toHolding = transaction.getAccount().investmentHoldingForSymbol(transaction.getToSymbol());

            // Status 2 applies the exchange, and missing holdings are created on demand. Any other
            // status reverses it.
            if (transaction.getStatus() == 2){
                if (fromHolding == null){
                    fromHolding = createInvestmentHoldingForAccount(transaction.getAccount(), transaction.getFromSymbol());
                    transaction.setFromInvestmentHolding(fromHolding);
                }

                if (toHolding == null){
                    toHolding = createInvestmentHoldingForAccount(transaction.getAccount(), transaction.getToSymbol());
                    transaction.setToInvestmentHolding(toHolding);
                }
            }

            // If the status is not 2 and either holding is missing, this dereferences null; the
            // null checks below come after this use.
            fromHolding.saveObjectDataXML();
            toHolding.saveObjectDataXML();

            // With status 2 both holdings gain their share counts; otherwise both lose them. For
            // example, status 2 with fromNumberOfShares -5 on a holding of 10 gives 5, and leaving
            // status 2 restores it to 10.
            if (transaction.getStatus() == 2){
                fromHolding.setNumberOfShares(fromHolding.getNumberOfShares() + transaction.getFromNumberOfShares());
                toHolding.setNumberOfShares(toHolding.getNumberOfShares() + transaction.getToNumberOfShares());
            }else{
                fromHolding.setNumberOfShares(fromHolding.getNumberOfShares() - transaction.getFromNumberOfShares());
                toHolding.setNumberOfShares(toHolding.getNumberOfShares() - transaction.getToNumberOfShares());
            }

            if (fromHolding != null){
                updateEntity(fromHolding);
                postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", fromHolding);
            }

            if (toHolding != null){
                updateEntity(toHolding);
                postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", toHolding);
            }
        }else if (transaction.getSymbol() != null && transaction.getSymbol().length() > 0 && transaction.getAccount() != null){
            InvestmentHolding holding = transaction.getAccount().investmentHoldingForSymbol(transaction.getSymbol());

            // Status 2 applies the trade: a sell subtracts shares and anything else adds them.
            // Leaving status 2 does the reverse.
            if (transaction.getStatus() == 2){
                if (holding == null){
                    holding = createInvestmentHoldingForAccount(transaction.getAccount(), transaction.getSymbol());
                    transaction.setInvestmentHolding(holding);
                }

                holding.saveObjectDataXML();

                if (transaction.getTransactionType().equals("InvestmentSellTransaction")){
                    holding.setNumberOfShares(holding.getNumberOfShares() - transaction.getNumberOfShares());
                }else{
                    holding.setNumberOfShares(holding.getNumberOfShares() + transaction.getNumberOfShares());
                }

                updateEntity(holding);
                postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holding);
            }else{
                if (holding != null){
                    holding.saveObjectDataXML();

                    if (transaction.getTransactionType().equals("InvestmentSellTransaction")){
                        holding.setNumberOfShares(holding.getNumberOfShares() + transaction.getNumberOfShares());
                    }else{
                        holding.setNumberOfShares(holding.getNumberOfShares() - transaction.getNumberOfShares());
                    }

                    updateEntity(holding);
                    postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holding);
                }
            }
        }
    }

    private OnlineBankUser onlineBankUserForOnlineBankingServiceId(String externalOnlineBankId, String externalUserId, String internalServiceId){
        return DatabaseLayer.getSharedLayer().onlineBankUserForOnlineBankingServiceId(externalOnlineBankId, externalUserId, internalServiceId);
    }

    private void populateCreatedBudgetWithTransactions(Budget budget) {
        // Expense arrays get periodNumber + 1 zero slots, one per period up to and including the
        // current one. For example, periodNumber 2 gives [0.0, 0.0, 0.0].
        int periodNumber = budget.currentPeriodNumber();


        ArrayList<Double> previousPeriodExpensesArray = new ArrayList<Double>(periodNumber);

        double initialBudgetBalance = 0.0;
        if (budget.getIsPeriodMoneyTransferEnabled() == true){
            initialBudgetBalance = budget.getOpeningBalance();
        }

        // When period money transfer is enabled, the opening balance is left out of the starting
        // balance. For example, opening 100 and carried 20 give 20 with the option on and 120 with
        // it off.
        double initialBalance = budget.getOpeningBalance() + budget.getCarriedBalance() - initialBudgetBalance;

        for (int i = 0; i < periodNumber + 1; i++) {
            previousPeriodExpensesArray.add(0.0);
        }

        /*--- Set Budget starting Balance to total of opening balance + carried balance - starting period balance ----*/
        budget.setBalance(initialBalance);

        /*--- Clear Past Expenses ---*/
        budget.setPastPeriodsExpensesArray(previousPeriodExpensesArray);
        // Both setters receive the same list instance.
        budget.setPastPeriodsClearedOnlyExpensesArray(previousPeriodExpensesArray);

        updateEntity(budget);

        Date budgetStartDate = budget.getStartDate();

        Date activePeriodStartDate = budget.activeStartDate();
        Date activePeriodEndDate = budget.activeEndDate();

        List<com.obdetra.libmoneywiz.Core.CoreData.Account> accountsToMonitor = budget.accountsToMonitor();

        // The TreeSets compare by id, so each transfer is counted once even when it appears in
        // both the from and to lists.
        Comparator<Transaction> idComparator = new Comparator<Transaction>() {
            @Override
            public int compare(Transaction lhs, Transaction rhs) {
                return lhs.getId().compareTo(rhs.getId());
            }
        };

        Set<Transaction> pastPeriodArray = new TreeSet<Transaction>(idComparator);
        Set<Transaction> activePeriodArray = new TreeSet<Transaction>(idComparator);
        /*--- find transfer transactions and distribute them to one of two arrays ---*/
        List<Transaction> transferTransactionsFrom = budget.getTransferBudgetTransactionFrom();
        List<Transaction> transferTransactionsTo = budget.getTransferBudgetTransactionTo();
        if (transferTransactionsFrom.size() != 0 || transferTransactionsTo.size() != 0) {
            List<Transaction> allTransferRelatedToCurrentBudget = new ArrayList<Transaction>(transferTransactionsFrom);
            allTransferRelatedToCurrentBudget.addAll(transferTransactionsTo);
            for (Transaction transfer : allTransferRelatedToCurrentBudget) {
                boolean shouldTransferBeExcluded = false;
                for (TransactionBudgetLink budgetLink : transfer.budgetsLinks()) {
                    // Transfers already linked to this budget, in the active or past-periods slot,
                    // are skipped to avoid adding them twice.
                    if (budgetLink.getBudgetId().longValue() == budget.getId().longValue() || budgetLink.getPastPeriodsBudgetId().longValue() == budget.getId().longValue()) {
                        shouldTransferBeExcluded = true;
                        break;
                    }
                }
                if (!shouldTransferBeExcluded) {
                    // Each window includes its start date and excludes its end date; transfers
                    // outside both windows are ignored.
                    if (DateHelper.isDateLaterOrSameAsDate(transfer.getDate(), budgetStartDate) &&
                            DateHelper.isDateEarlierThanDate(transfer.getDate(), activePeriodStartDate)) {
                        if (!pastPeriodArray.contains(transfer))
                            pastPeriodArray.add(transfer);
                    } else if (DateHelper.isDateLaterOrSameAsDate(transfer.getDate(), activePeriodStartDate) &&
                            DateHelper.isDateEarlierThanDate(transfer.getDate(), activePeriodEndDate)) {
                        if (!activePeriodArray.contains(transfer))
                            activePeriodArray.add(transfer);
                    }
                }
            }
        }

        for (com.obdetra.libmoneywiz.Core.CoreData.Account account : accountsToMonitor) {

            // Past periods exist only when periodNumber > 0, so the first period fetches no past
            // transactions.
            if (periodNumber > 0) {
                List<Transaction> transactionsFrom = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(account, budgetStartDate, activePeriodStartDate, 3);
                transactionsFrom.addAll(pastPeriodArray);
                for (Transaction transaction : transactionsFrom) {
                    // Transfers collected above bypass the tag and category filters; fetched
                    // transactions must pass both.
                    boolean shouldTransactionBeExcluded = (!pastPeriodArray.contains(transaction) && (!budget.isTransactionAcceptedByTags(transaction) || !budget.isTransactionAcceptedByCategories(transaction)));

                    if (!shouldTransactionBeExcluded) {
                        addTransaction(transaction, budget, true, true);
                        // The transfer is removed after being added, so an account loop later in
                        // the list does not add it again. Transactions that appear under two
                        // monitored accounts are not deduplicated here.
                        pastPeriodArray.remove(transaction);
                    }
                }
            }
        }

        for (com.obdetra.libmoneywiz.Core.CoreData.Account account : accountsToMonitor) {
            List<Transaction> transactionsTo = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(account, activePeriodStartDate, activePeriodEndDate, 3);
            transactionsTo.addAll(activePeriodArray);
            for (Transaction transaction : transactionsTo) {
                boolean shouldTransactionBeExcluded = (!activePeriodArray.contains(transaction) && (!budget.isTransactionAcceptedByCategories(transaction) || !budget.isTransactionAcceptedByTags(transaction)));

                if (!shouldTransactionBeExcluded) {
                    addTransaction(transaction, budget, true, false);
                    activePeriodArray.remove(transaction);
                }
            }
        }

        // The check date is stamped only after every transaction has been added.
        budget.setLastPeriodCheckDate(new Date(System.currentTimeMillis()));
        updateEntity(budget);
    }

    private void populateSyncCommandsArray(User user){
        syncCommandsArray.clear();

        SyncCommandDTO objectCommandDTO;
        for (com.obdetra.libmoneywiz.Core.CoreData.SyncCommand command : user.getSyncCommands()){
            objectCommandDTO = new SyncCommandDTO(command.getRevision(), command.getOrder(), command.getCommandId(),
                    command.getObjectType(), command.getObjectGID(), command.getObjectXMLDataType(), command.getObjectXMLData(), null);

            // Pending commands take their XML from the live object rather than the stored command
            // data. This assumes the GID still resolves to an object.
            if (command.getIsPending() == true){
                objectCommandDTO.objectDataXML = ((SyncObject)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(command.getObjectGID())).objectDataXML();
            }

            syncCommandsArray.add(objectCommandDTO);
        }
    }

    private void populateSyncEmailPasswordRevisionLanguage(User user) {
        syncRevision = user.getSyncRevision();
        syncEmail = user.getSyncLogin();
        syncPassword = user.getSyncPassword();

        // The password is masked in the log; only the login and revision are written.
        Log.e("Syncbits", "Populate syncLogin=" + syncEmail + ", syncPassword=****, syncRevision=" + syncRevision);
    }

    private void populateSyncOperationsEnabled(User user){
        syncOperationsEnabled = user.getSyncOperationsEnabled();
    }

    private void postNotificationName(String notificationName, Object object, Map<String, Object> info){
        // Any nonzero count suppresses all notifications posted through here.
        if (notificationsEnablesCount == 0){
            if (notificationName.equals("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE") && isSyncAccountNegativeBalanceNotificationEnabled() == false){
                return;
            }

            if (notificationName.equals("MWM_EVENT_BUDGETS_WARNING") && isBudgetWarningNotificationEnabled() == false){
                return;
            }

            if (internalNotificationsDisabled == false){
                internalNotificationCenter.postNotificationName(notificationName, object, info);
            }
            // When external notifications are disabled, sync and budget-period progress events
            // still reach the external center so progress is always reported.
            if (externalNotificationsDisabled == false){
                externalNotificationCenter.postNotificationName(notificationName, object, info);
            }else{
                /**
                 * we need sync notifications always
                 */
                if (notificationName.equals("MWM_EVENT_SYNC_UPDATE_STARTED") ||
                        notificationName.equals("MWM_EVENT_SYNC_UPDATE_PROGRESS") ||
                        notificationName.equals("MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE") ||
                        notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED") ||
                        notificationName.equals("MWM_EVENT_BUDGETS_PERIOD_CHECK_STARTED") ||
                        notificationName.equals("MWM_EVENT_BUDGETS_PERIOD_CHECK_PROGRESS") ||
                        notificationName.equals("MWM_EVENT_BUDGETS_PERIOD_CHECK_ENDED")) {
                    externalNotificationCenter.postNotificationName(notificationName, object, info);
                }
            }
        }
    }

    private void postNotificationNameExternal(String notificationName, Object object){
        postNotificationNameExternal(notificationName, object, null);
    }

    private void postNotificationNameExternal(String notificationName, Object object, Map<String, Object> info){
        if (notificationsEnablesCount == 0){
            if (notificationName.equals("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE") && isSyncAccountNegativeBalanceNotificationEnabled() == false){
                return;
            }

            if (notificationName.equals("MWM_EVENT_BUDGETS_WARNING") && isBudgetWarningNotificationEnabled() == false){
                return;
            }

            if (externalNotificationsDisabled == false){
                externalNotificationCenter.postNotificationName(notificationName, object, info);
            }
        }
    }

    private void postNotificationNeedDataReload(User user){
        postNotificationName("MWM_EVENT_USER_SWITCHED", user);
    }

    private void postNotificationSyncMigrationAllowanceReceived(User user){
        user.setSyncMigrationState(2);
        saveData();
        postNotificationName("MWM_EVENT_SYNC_NEED_MIGRATION_1_2", user);
    }

    private void postNotificationSyncMigrationCompleted(Object userData){
        saveData();
        postNotificationName("MWM_EVENT_SYNC_MIGRATION_ENDED", userData);
    }

    private void postNotificationSyncMigrationStarted(){
        saveData();
        Log.e("Syncbits", "Sync Migration started");
        postNotificationName("MWM_EVENT_SYNC_MIGRATION_STARTED", null);
    }

    private void postNotificationSyncPasswordChanged(Object userData){
        postNotificationName("MWM_EVENT_SYNC_LOGOUT_PASSWORD_CHANGED", userData);
    }

    private void postNotificationSyncUpdateEnded(Boolean isFirstSync){
        postNotificationName("MWM_EVENT_SYNC_UPDATE_ENDED", isFirstSync ? 1 : 0);
    }

    private void postNotificationSyncUpdateProgressMessage(String progressMessage){
        postNotificationName("MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE", progressMessage);
    }

    private void postNotificationSyncUpdateStarted(Boolean isFirstSync){
        postNotificationName("MWM_EVENT_SYNC_UPDATE_STARTED", isFirstSync ? 1 : 0);
    }

    private void postSyncUpdateProgressNotification(Number progress){
        postNotificationName("MWM_EVENT_SYNC_UPDATE_PROGRESS", progress);
    }

    private boolean processUpdateCommandAccount(SyncCommandDTO command){
        //--------------------------------------------------------------------------------------------------------
        //--- Account
        //--------------------------------------------------------------------------------------------------------

        boolean result = true;
        // Tracking is turned off so that applying a remote command does not record new local sync
        // commands. Every exit from this method must turn it back on.
        disableSyncCommandsTracking();      //--- Disable tracking during sync to not add anything
        disableBudgetWarningNotification();

        if (command.objectDataDictValid == false){
            command.parseObjectDataXML();
        }

        // A command older than the stored object is skipped, but it still returns true, and both
        // tracking and warnings are re-enabled before returning.
        if (shouldContinuSyncThisCommand(command) == false){
            //--- Sync Command is older than object in database, skip it
            enableBudgetWarningNotification();
            enableSyncCommandsTracking();
            return true;
        }

        //--- Check if there is already an object with equal GID
        Account account = DatabaseLayer.getSharedLayer().getAccountWithGID(command.objectGID, (User)command.userData);

        if (account != null){
            // Balance recalculation is deferred until all commands are applied; onSyncUpdateEnded
            // re-enables it for each account.
            account.disableBalanceRecalculate();        //--- Disable balance recalculation when adding account. It should be done when all sync commands will be added
        }

        switch (command.commandId){
            // Commands 0 and 1 both upsert: the account is created if the GID is unknown and
            // edited otherwise.
            case 0:
            case 1:
                if (account == null){
                    result = createSyncAccountWithSyncCommand(command);
                }else{
                    editSyncAccountWithSyncCommand(command);
                }
                break;
            // Command 2 deletes the account. With no matching account it falls through to default
            // and returns false.
            case 2:
                if (account != null){
                    deleteAccount(account);
                    break;
                }
                //--- no account to delete: the command is not committed
            default:
                result = false;
                break;
        }

        updateCommitCommandsQueueWithSyncCommand(command);
        enableBudgetWarningNotification();
        enableSyncCommandsTracking();       //--- Enable it back again
        return result;
    }

    private boolean processUpdateCommandAccountGroup(SyncCommandDTO command){
        //--------------------------------------------------------------------------------------------------------
        //--- AccountGroup
        //--------------------------------------------------------------------------------------------------------
        boolean ignoreCommand = false;
        disableSyncCommandsTracking();      //--- Disable tracking during sync to not add anything

        //--- Check if there is already an object with equal GID
        AccountGroup accountGroup = DatabaseLayer.getSharedLayer().getAccountGroupWithGID(command.objectGID, (User)command.userData);

        if (command.objectDataDictValid == false){
            command.parseObjectDataXML();
        }

        // This early return leaves sync command tracking disabled.
        if (shouldContinuSyncThisCommand(command) == false){
            //--- Sync Command is older than object in database, skip it
            return true;
        }

        switch (command.commandId){
            case 0:
            case 1:
                if (accountGroup == null){
                    createSyncAccountGroupWithSyncCommand(command);
                }else{
                    editSyncAccountGroupWithSyncCommand(command);
                }
                break;
            case 2:
                if (accountGroup != null){
                    deleteAccountGroup(accountGroup);
                }
                break;
            default:
                break;
        }

        updateCommitCommandsQueueWithSyncCommand(command);
        enableSyncCommandsTracking();       //--- Enable it back again
        // This is always false, whatever the command does.
        return ignoreCommand;
    }

    private boolean processUpdateCommandAppSettings(SyncCommandDTO command){
        //--------------------------------------------------------------------------------------------------------
        //--- MWAppSettings
        //--------------------------------------------------------------------------------------------------------
        boolean commitCommand = false;
        disableSyncCommandsTracking();      //--- Disable tracking during sync to not add anything

        // The old protection password is read before the settings are applied, so it reflects the
        // state prior to this command.
        String previousProtectionPassword = ((User)command.userData).getProtectionPassword();

        switch (command.commandId){
            case 0:
            case 1:{
                commitCommand = updateSyncAppSettingsWithSyncCommand(command);
                break;
            }
        }

        // A null or empty password is recorded as "" so that downstream readers always find the
        // key. Commands other than 0 and 1 still get the key but leave commitCommand false.
        if (previousProtectionPassword == null || previousProtectionPassword.equals("") == true){
            command.objectDataDict.put("_oldProtectionPassword", "");
        }else{
            command.objectDataDict.put("_oldProtectionPassword", previousProtectionPassword);
        }

        updateCommitCommandsQueueWithSyncCommand(command);

        enableSyncCommandsTracking();       //--- Enable it back again
        return commitCommand;
    }

}
