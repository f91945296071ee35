package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import java.util.ArrayList;
import java.util.List;

public class ObdeTraManager implements NotificationObserver {

    public DataAccessor dataAccessor;

    /**
     * Applies one incoming budget sync command. Command ids 0 and 1 both act as an upsert: a
     * budget that is not found is created, and one that is found is edited. Id 2 deletes. Any
     * other id returns false. Sync tracking and budget warnings stay off for the whole call, so
     * the changes made here are not tracked as new local sync commands and raise no budget alerts.
     * Both are re-enabled in reverse order before returning.
     */
    private boolean processUpdateCommandBudget(SyncCommandDTO syncCommand) {

        disableSyncCommandsTracking();
        disableBudgetWarningNotification();

        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        // The lookup happens before the switch, so create versus edit is decided by whether the
        // GID already exists locally.
        Budget budget = (Budget) db.fetchSyncObjectWithGID(syncCommand.objectGID);
        boolean success = true;

        switch (syncCommand.commandId) {
            case 0:
            case 1: {

                if (budget == null) {

                    success = createSyncBudgetWithSyncCommand(syncCommand);
                } else {
                    editSyncBudgetWithSyncCommand(syncCommand);
                }

                break;
            }

            case 2: {

                if (budget != null) {

                    deleteSyncBudgetWithSyncCommand(syncCommand);
                } else {
                    // Deleting a budget that does not exist locally counts as a failure here,
                    // unlike the online bank and payment plan handlers, which ignore it.
                    success = false;
                }
                break;
            }

            default:
                success = false;
                break;
        }

        // Runs for every command id, including unknown ones and failed ones, so the command is
        // always recorded against the queue.
        updateCommitCommandsQueueWithSyncCommand(syncCommand);

        enableBudgetWarningNotification();
        enableSyncCommandsTracking();
        return success;
    }

    /**
     * Same upsert and delete pattern as budgets. Deletion goes through deleteCategory with the
     * fetched object rather than through the sync command.
     */
    private boolean processUpdateCommandCategory(SyncCommandDTO syncCommand) {

        disableSyncCommandsTracking();
        disableBudgetWarningNotification();

        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        Category category = (Category) db.fetchSyncObjectWithGID(syncCommand.objectGID);

        boolean success = true;

        switch (syncCommand.commandId) {
            case 0:
            case 1: {

                if (category == null) {

                    success = createSyncCategoryWithSyncCommand(syncCommand);
                } else {

                    editSyncCategoryWithSyncCommand(syncCommand);
                }

                break;
            }

            case 2: {

                if (category != null) {

                    deleteCategory(category);
                } else {
                    success = false;
                }

                break;
            }

            default:
                success = false;
                break;
        }

        updateCommitCommandsQueueWithSyncCommand(syncCommand);

        enableBudgetWarningNotification();
        enableSyncCommandsTracking();

        return success;
    }

    /**
     * Custom reports are only created, never edited. An id 0 or 1 command for a report that
     * already exists leaves it unchanged and returns false.
     */
    private boolean processUpdateCommandCustomReport(SyncCommandDTO syncCommand) {

        disableSyncCommandsTracking();

        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        CustomReport customReport = (CustomReport) db.fetchSyncObjectWithGID(syncCommand.objectGID);
        boolean success = false;

        switch (syncCommand.commandId) {
            case 0:
            case 1: {

                if (customReport == null) {

                    success = createSyncCustomReportWithSyncCommand(syncCommand);
                }
                break;
            }

            case 2: {

                if (customReport != null) {

                    deleteCustomReport(customReport);
                    success = true;
                }
                break;
            }

            default:
                break;
        }

        updateCommitCommandsQueueWithSyncCommand(syncCommand);

        enableSyncCommandsTracking();

        return success;
    }

    /**
     * Always returns true, whatever the command did. Budget warnings are not touched for holdings.
     */
    private boolean processUpdateCommandInvestmentHolding(SyncCommandDTO syncCommand) {
        disableSyncCommandsTracking();

        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        InvestmentHolding investmentHolding = (InvestmentHolding) db.fetchSyncObjectWithGID(syncCommand.objectGID);

        // The XML is parsed before shouldContinuSyncThisCommand so that the check and the create
        // or edit code can read objectDataDict.
        if (!syncCommand.objectDataDictValid) {

            syncCommand.parseObjectDataXML();
        }

        // A skipped command returns true immediately. It does not update the commit queue and does
        // not re-enable tracking.
        if (!shouldContinuSyncThisCommand(syncCommand)) {
            return true;
        }

        switch (syncCommand.commandId) {
            case 0: {

                if (investmentHolding == null) {

                    // The created holding is kept in the local variable, and the break skips the
                    // id 1 branch so it is not created twice.
                    investmentHolding = createSyncInvestmentHoldingWithSyncCommand(syncCommand);
                    break;
                }
                // An existing holding falls through and is handled as an edit

            }
            case 1: {

                if (investmentHolding != null) {
                    editSyncInvestmentHoldingWithSyncCommand(syncCommand);
                } else {
                    createSyncInvestmentHoldingWithSyncCommand(syncCommand);
                }
                break;
            }

            case 2: {
                if (investmentHolding != null) {
                    // The false argument is passed as given to deleteInvestmentHolding.
                    deleteInvestmentHolding(investmentHolding, false);
                }
                break;
            }

            default:
                break;
        }

        updateCommitCommandsQueueWithSyncCommand(syncCommand);

        enableSyncCommandsTracking();
        return true;
    }

    /**
     * Upsert and delete for online banks. A delete for a bank that is missing is ignored, and the
     * method always reports true.
     */
    private boolean processUpdateCommandOnlineBank(SyncCommandDTO syncCommand) {

        disableSyncCommandsTracking();
        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        OnlineBank onlineBank = (OnlineBank) db.fetchSyncObjectWithGID(syncCommand.objectGID);

        if (!syncCommand.objectDataDictValid) {
            syncCommand.parseObjectDataXML();
        }

        if (!shouldContinuSyncThisCommand(syncCommand)) {

            return true;
        }

        switch (syncCommand.commandId) {
            case 0:
            case 1: {

                if (onlineBank != null) {

                    editSyncOnlineBankWithSyncCommand(syncCommand);
                } else {

                    createSyncOnlineBankWithSyncCommand(syncCommand);
                }
                break;
            }

            case 2: {

                if (onlineBank != null) {

                    deleteOnlineBank(onlineBank);
                }

                break;
            }

            default:
                break;
        }

        updateCommitCommandsQueueWithSyncCommand(syncCommand);

        enableSyncCommandsTracking();

        return true;
    }

    /**
     * Same flow as the online bank handler, applied to a bank account.
     */
    private boolean processUpdateCommandOnlineBankAccount(SyncCommandDTO syncCommand) {


        disableSyncCommandsTracking();


        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        OnlineBankAccount onlineBankAccount = (OnlineBankAccount) db.fetchSyncObjectWithGID(syncCommand.objectGID);

        if (!syncCommand.objectDataDictValid) {
            syncCommand.parseObjectDataXML();
        }

        if (!shouldContinuSyncThisCommand(syncCommand)) {

            return true;
        }

        switch (syncCommand.commandId) {
            case 0:
            case 1: {

                if (onlineBankAccount != null) {
                    editSyncOnlineBankAccountWithSyncCommand(syncCommand);
                } else {

                    createSyncOnlineBankAccountWithSyncCommand(syncCommand);
                }
                break;
            }

            case 2: {

                if (onlineBankAccount != null) {

                    deleteOnlineBankAccount(onlineBankAccount);
                }

                break;
            }

            default:
                break;
        }

        updateCommitCommandsQueueWithSyncCommand(syncCommand);

        enableSyncCommandsTracking();

        return true;
    }

    /**
     * Same flow as the online bank handler, applied to a bank user.
     */
    private boolean processUpdateCommandOnlineBankUser(SyncCommandDTO syncCommand) {
        disableSyncCommandsTracking();
        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        OnlineBankUser onlineBankUser = (OnlineBankUser) db.fetchSyncObjectWithGID(syncCommand.objectGID);

        if (!syncCommand.objectDataDictValid) {
            syncCommand.parseObjectDataXML();
        }

        if (!shouldContinuSyncThisCommand(syncCommand)) {
            return true;
        }

        switch (syncCommand.commandId) {
            case 0:
            case 1: {
                if (onlineBankUser != null) {
                    editSyncOnlineBankUserWithSyncCommand(syncCommand);
                } else {
                    createSyncOnlineBankUserWithSyncCommand(syncCommand);
                }
                break;
            }
            case 2: {
                if (onlineBankUser != null) {
                    deleteOnlineBankUser(onlineBankUser);
                }
                break;
            }
            default:
                break;
        }

        updateCommitCommandsQueueWithSyncCommand(syncCommand);

        enableSyncCommandsTracking();

        return true;
    }

    /**
     * Unlike most handlers, a skipped payee command returns false. It re-enables both switches
     * itself because the normal exit path is bypassed.
     */
    private boolean processUpdateCommandPayee(SyncCommandDTO syncCommand) {

        disableSyncCommandsTracking();

        disableBudgetWarningNotification();

        // Logs the raw object XML at error level for every payee command.
        Log.e("Syncbits", "Handle payee update sync command: " + syncCommand.objectDataXML);

        boolean success = false;

        // The check runs before the payee lookup, so a skipped command never touches the database.
        if (!shouldContinuSyncThisCommand(syncCommand)) {

            enableBudgetWarningNotification();
            enableSyncCommandsTracking();
            return false;
        }

        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        Payee syncPayee = (Payee) db.fetchSyncObjectWithGID(syncCommand.objectGID);

        switch (syncCommand.commandId) {
            case 0:
            case 1: {
                if (syncPayee == null) {
                    success = createSyncPayeeWithSyncCommand(syncCommand);
                } else {
                    editSyncPayeeWithSyncCommand(syncCommand);
                    success = true;
                }
                break;
            }

            case 2: {

                if (syncPayee != null) {
                    deleteSyncPayeeWithSyncCommand(syncCommand);
                    success = true;
                }

                break;
            }

            default:
                break;
        }

        updateCommitCommandsQueueWithSyncCommand(syncCommand);

        enableBudgetWarningNotification();
        enableSyncCommandsTracking();

        return success;
    }

    /**
     * Always returns true.
     */
    private boolean processUpdateCommandPaymentPlan(SyncCommandDTO syncCommand) {

        disableSyncCommandsTracking();

        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        PaymentPlan paymentPlan = (PaymentPlan) db.fetchSyncObjectWithGID(syncCommand.objectGID);

        if (!syncCommand.objectDataDictValid) {

            syncCommand.parseObjectDataXML();
        }

        if (!shouldContinuSyncThisCommand(syncCommand)) {
            return true;
        }

        switch (syncCommand.commandId) {
            case 0:
            case 1: {
                if (paymentPlan != null) {
                    editSyncPaymentPlanWithSyncCommand(syncCommand);
                } else {
                    createSyncPaymentPlanWithSyncCommand(syncCommand);
                }
                break;
            }

            case 2: {
                if (paymentPlan != null) {
                    // Payment plans are deleted straight through the database layer, and saveData
                    // persists the change right away.
                    db.deleteManagedObject(paymentPlan);
                    saveData();
                }
                break;
            }

            default:
                break;
        }

        updateCommitCommandsQueueWithSyncCommand(syncCommand);

        enableSyncCommandsTracking();

        return true;
    }

    /**
     * Like budgets, a delete of a missing scheduled transaction or an unknown id reports failure.
     * Budget warnings stay enabled here.
     */
    private boolean processUpdateCommandScheduledTransaction(SyncCommandDTO syncCommand) {
        disableSyncCommandsTracking();

        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        ScheduledTransactionHandler schTransaction = (ScheduledTransactionHandler) db.fetchSyncObjectWithGID(syncCommand.objectGID);

        boolean success = true;

        switch (syncCommand.commandId) {
            case 0:
            case 1: {
                if (schTransaction != null) {
                    editSyncScheduledTransactionWithSyncCommand(syncCommand);
                } else {
                    success = createSyncScheduledTransactionWithSyncCommand(syncCommand);
                }
                break;
            }
            case 2: {

                if (schTransaction != null) {
                    deleteScheduledTransactionHandler(schTransaction);
                } else {
                    success = false;
                }

                break;
            }

            default:
                success = false;
                break;
        }

        updateCommitCommandsQueueWithSyncCommand(syncCommand);

        enableSyncCommandsTracking();

        return success;
    }

    /**
     * Follows the payee pattern: a skipped command returns false after restoring both switches.
     */
    private boolean processUpdateCommandTag(SyncCommandDTO syncCommand) {
        disableSyncCommandsTracking();
        disableBudgetWarningNotification();

        boolean success = false;

        if (!shouldContinuSyncThisCommand(syncCommand)) {
            enableBudgetWarningNotification();
            enableSyncCommandsTracking();
            return false;
        }

        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        Tag syncTag = (Tag) db.fetchSyncObjectWithGID(syncCommand.objectGID);

        switch (syncCommand.commandId) {
            case 0:
            case 1: {
                if (syncTag == null) {
                    success = createSyncTagWithSyncCommand(syncCommand);
                } else {
                    editSyncTagWithSyncCommand(syncCommand);
                    success = true;
                }
                break;
            }

            case 2: {
                if (syncTag != null) {
                    deleteSyncTagWithSyncCommand(syncCommand);
                    success = true;
                }
                break;
            }

            default:
                break;
        }

        updateCommitCommandsQueueWithSyncCommand(syncCommand);
        enableBudgetWarningNotification();
        enableSyncCommandsTracking();

        return success;
    }

    /**
     * Applies a transaction sync command. The current transaction is looked up by GID before
     * anything changes. Its account, or for a budget transfer its from and to budgets, is stored
     * in objectDataDict so the create, edit and check code can see the pre-change state.
     */
    private boolean processUpdateCommandTransaction(SyncCommandDTO syncCommand) {

        disableSyncCommandsTracking();
        disableBudgetWarningNotification();

        if (!syncCommand.objectDataDictValid) {

            syncCommand.parseObjectDataXML();
        }
        Transaction transaction = getTransactionWithGID(syncCommand.objectGID);
        Account transAccount = transaction != null ? transaction.getAccount() : null;

        if (transAccount != null) {

            // The "_transactions_" keys carry live objects rather than parsed XML values.
            syncCommand.objectDataDict.put("_transactions_account", transAccount);
        } else if (transaction != null && transaction.getTransactionType().equals("TransferBudgetTransaction")) {

            syncCommand.objectDataDict.put("_transactions_from_budget", transaction.getBudgetFrom());
            syncCommand.objectDataDict.put("_transactions_to_budget", transaction.getBudgetTo());
        }

        // Evaluated after the extra keys are added, so the decision can depend on them.
        boolean shouldContinue = shouldContinuSyncThisCommand(syncCommand);

        // account_gid comes from the parsed command data. It may name a different account than the
        // transaction's current one.
        String accountGid = (String) syncCommand.objectDataDict.get("account_gid");

        DatabaseLayer db = DatabaseLayer.getSharedLayer();
        Account syncAccount = (Account) db.fetchSyncObjectWithGID(accountGid);

        boolean success = false;

        double syncAccountBallanceBeforeSync = syncAccount != null ? syncAccount.getOpeningBalance() : 0.0;;
        double syncAccountOpeningBallanceBeforeSync = syncAccount != null ? syncAccount.getBallance() : 0.0;

        // This value is the baseline passed to notifyAccountBalanceFallIfNeeded after the restore
        // below.
        Double syncedAccountBalanceBeforeSync = syncAccount != null ? syncAccount.getBallance() : 0.0;

        // A delete whose transaction is missing locally takes the else branch. That branch returns
        // true without touching the queue.
        if (shouldContinue &&
                ((syncCommand.commandId != 2) || transaction != null)) {

            try {
                switch (syncCommand.commandId) {
                    case 0:
                    case 1: {

                        if (transaction != null) {
                            editSyncTransactionWithSyncCommand(syncCommand);
                            success = true;
                        } else {
                            success = createSyncTransactionWithSyncCommand(syncCommand);
                        }

                        break;
                    }

                    case 2: {

                        if (transaction != null) {

                            // For a transfer leg, the other side's account is the one whose stored
                            // balances must survive the deletion. A deposit uses the sender and a
                            // withdrawal uses the recipient.
                            Account delAcc = null;

                            if (transaction.getTransactionType().equals("TransferDepositTransaction")) {

                                delAcc = transaction.getSenderAccount();
                            } else if (transaction.getTransactionType().equals("TransferWithdrawTransaction")) {

                                delAcc = transaction.getRecipientAccount();
                            }

                            // Both stay 0.0 when there is no counterpart account. They are only
                            // written back when delAcc is non-null.
                            double delAccBallance = 0.0;
                            double delAccOpeningBallance = 0.0;

                            if (delAcc != null) {
                                delAccOpeningBallance = delAcc.getOpeningBalance();
                                delAccBallance = delAcc.getBallance();
                            }

                            // The recalculation may change delAcc, so its previous values are
                            // written back afterwards. Its post-deletion balance becomes the
                            // baseline for the fall notification.
                            deleteTransactionWithBalanceRecalculation(transaction);

                            if (delAcc != null) {

                                Double balanceBeforeSync = delAcc.getBallance();
                                delAcc.setOpeningBalance(delAccOpeningBallance);
                                delAcc.setBallance(delAccBallance);

                                updateEntity(delAcc);
                                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", delAcc);
                                notifyAccountBalanceFallIfNeeded(delAcc, balanceBeforeSync);
                            }

                            success = true;
                        }
                        break;
                    }

                    default:
                        break;
                }
            } catch (java.lang.Exception e) {

                Log.e("syncing", "erorr syncing trans " + syncCommand.objectGID, e);

            }

            // Restore the synced account's balances as they were before the command
            if (syncAccount != null) {
                syncAccount.setOpeningBalance(syncAccountBallanceBeforeSync);
                syncAccount.setBallance(syncAccountOpeningBallanceBeforeSync);
                updateEntity(syncAccount);
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", syncAccount);
                notifyAccountBalanceFallIfNeeded(syncAccount, syncedAccountBalanceBeforeSync);
            }

            // Only commands that were actually applied reach this point and update the commit
            // queue.
            updateCommitCommandsQueueWithSyncCommand(syncCommand);

            enableBudgetWarningNotification();
            enableSyncCommandsTracking();

            return success;

        } else {

            enableBudgetWarningNotification();
            enableSyncCommandsTracking();

            return true;
        }
    }

    /**
     * Settings commands only handle ids 0 and 1. The commit queue is not updated here, and budget
     * warnings are left as they are.
     */
    private boolean processUpdateSettings(SyncCommandDTO syncCommand) {
        disableSyncCommandsTracking();

        boolean success = false;

        switch (syncCommand.commandId) {
            case 0:
            case 1: {

                success = updateSyncSettingsWithSyncCommand(syncCommand);
                break;
            }
            default:
                break;
        }

        enableSyncCommandsTracking();

        return success;
    }

    /**
     * Detaches an account from a budget. Accounts are matched by numeric id, not by reference.
     * Only the first matching monitor link is removed. If the account is not linked, nothing
     * changes and no notification is posted.
     */
    private void removeAccount(Account account, Budget budget) {

        AccountBudgetLink linkToRemove = null;

        for (AccountBudgetLink link : budget.accountsLinksToMonitor()) {

            Account linkAcc = link.getAccount();

            if (linkAcc != null && (linkAcc.getId().longValue() == account.getId().longValue())) {

                linkToRemove = link;
                break;
            }
        }

        if (linkToRemove == null) {
            return;
        }

        // The budget's data XML is saved before any link is removed, so it reflects the links as
        // they were.
        budget.saveObjectDataXML();

        budget.removeAccountsLinksToMonitorObject(linkToRemove);
        dataAccessor.deleteAccountBudgetLink(linkToRemove);

        List<TransactionBudgetLink> transactionLinks = budget.transactionsLinks();
        // Matches are collected first and removed afterwards, so the list being iterated is not
        // modified inside the loop.
        ArrayList<TransactionBudgetLink> linksToRemove =
                new ArrayList<TransactionBudgetLink>();

        for (TransactionBudgetLink tl : transactionLinks) {

            Transaction trans = tl.getTransaction();

            // Links whose transaction or account is null are kept.
            if (trans != null) {

                Account transAcc = trans.getAccount();

                if (transAcc != null && (transAcc.getId().longValue() == account.getId().longValue())) {

                    linksToRemove.add(tl);
                }
            }
        }

        budget.removeTransactionsLinks(linksToRemove);
        dataAccessor.deleteTransactionBudgetLinkInSet(linksToRemove);

        // Posted only after both the account link and the transaction links are gone.
        postNotificationName("MWM_EVENT_BUDGET_CHANGED", budget);
    }


    /**
     * Same as the three-argument overload with null as the last argument.
     */
    private void removeTransaction(Transaction transaction, Budget budget) {
        removeTransaction(transaction, budget, null);
    }

    /**
     * Has no effect: the body is empty.
     */
    private void removeCategoriesDuplicatesForUser(User user, String defaultCategoryName) {


    }

    /**
     * Removes the observer from both the internal and the external notification centers, for every
     * notification name.
     */
    public static void removeObserver(Object observer) {

        sharedManager().internalNotificationCenter.removeObserver(observer);
        sharedManager().externalNotificationCenter.removeObserver(observer);
    }

    /**
     * Removes the observer from both centers, but only for the given notification name.
     */
    public static void removeObserver(Object observer, String name) {

        sharedManager().internalNotificationCenter.removeObserver(observer, name);
        sharedManager().externalNotificationCenter.removeObserver(observer, name);
    }
}
