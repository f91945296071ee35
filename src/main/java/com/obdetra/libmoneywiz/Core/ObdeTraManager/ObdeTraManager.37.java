package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.os.Handler;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadsManager;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ObdeTraManager implements NotificationObserver {

    private Handler handler;
    private boolean externalNotificationsDisabled = false;
    public DataAccessor dataAccessor;
    private SearchThreadsManager searchThreadsManager;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Deletation

    public boolean deleteAccount(final Account account) {

        // The before-deleted event is posted first, while the account and all its links are still
        // in place for observers to read.
        postNotificationName("MWM_EVENT_ACCOUNT_BEFORE_DELETED", account);
        // disable external notifications
        final AtomicBoolean wasNotificationsEnabled = new AtomicBoolean(!externalNotificationsDisabled);
        disableExternalNotifications();

        // disable save data
        disableDataSaving();

        final User user = account.getUser();

        // store info about accounts ballances before account and transactions deletion
        Map<String,Double> accountsBallances = new HashMap<>();
        for (Account anotherAccount : user.getAccounts()) {
            // Recalculation stays off while transactions vanish one by one. The runnable
            // invalidates the cache and turns recalculation back on for each account.
            anotherAccount.disableBalanceRecalculate();
            accountsBallances.put(anotherAccount.getGID(), anotherAccount.getBallance());
        }
        // save app settings data before the deletion
        user.getAppSettings().saveObjectDataXML();

        // enable external notifications
        if(wasNotificationsEnabled.get()) {
            enableExternalNotifications();
        }

        // delete regular scheduled transactions handlers
        for (com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler sth : sheduledTransactionsForAccount(account)) {
            deleteScheduledTransactionHandler(sth);
        }

        // delete loan plan
        if (account.getAccountType().equals("LoanAccount")) {
            deletePaymentPlan(account.getPaymentPlan());
        }

        // delete investment holdings
        for (InvestmentHolding  investmentHolding : account.investmentHoldings()) {
            deleteInvestmentHolding(investmentHolding, false);
        }

        // disable external notifications
        disableExternalNotifications();

        // enable external notifications
        if(wasNotificationsEnabled.get()) {
            enableExternalNotifications();
        }

        // delete budgets that monitor only this account, remove the account from the other budgets
        for (com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink abLink : account.budgetsLinksMonitorydBy()) {
            Budget budget = abLink.getBudget();

            if(budget != null) {
                // A budget whose only monitored account is this one is deleted outright. Otherwise
                // only this account is removed from the budget's monitored set.
                if (budget.accountsLinksToMonitor().size() == 1) {
                    deleteBudget(budget);
                } else {
                    removeAccount(account, budget);
                }
            }
        }
        // Once the budgets have changed, exceeded budgets are checked again before the
        // transactions are deleted.
        notifyExceededBudgets();

        // disable external notifications
        disableExternalNotifications();

        // delete online bank account
        deleteOnlineBankAccount(account.getOnlineBankAccount());

        // delete account transactions and refunds of its withdraws in other accounts
        for(Transaction transaction : account.transactionsHistory()) {
            if(transaction.getTransactionType().equals("WithdrawTransaction")) {
                for (WithdrawRefundTransactionLink wrLink : transaction.refundTransactionsLinks()) {
                    Transaction refund = wrLink.refundTransaction();
                    // Refunds sitting in other accounts are removed here because their balances
                    // change too. Refunds in this same account are covered by the outer loop,
                    // which reaches them on its own.
                    if(refund.getAccountId().longValue() != account.getId().longValue()) {
                        deleteTransactionWithBalanceRecalculation(refund);
                    }
                }
            }
            // Status 2 transactions are deleted with balance recalculation. All other statuses go
            // through deleteTransaction, which removes transfer sides and refunds tied to a single
            // withdraw.
            if(transaction.getStatus() == 2) {
                deleteTransactionWithBalanceRecalculation(transaction);
            }
            else {
                deleteTransaction(transaction);
            }
        }

        // ENABLE notifications
        if(wasNotificationsEnabled.get()) {
            enableExternalNotifications();
        }

        // delete loan plan
        if (account.getAccountType().equals("LoanAccount")) {
            deletePaymentPlan(account.getPaymentPlan());
        }

        // disable notification
        disableExternalNotifications();

        // The account itself is detached and deleted on the handler's thread, after the deletions
        // above. The balance refresh for the remaining accounts runs there as well.
        handler.post(new Runnable() {
            @Override
            public void run() {
                user.removeAccountsObject(account);

                // post notification about user change
                postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", user.getAppSettings());
                // The remaining accounts of the same group are passed on so that their display
                // order can be updated.
                updateObject(null, -1, new ArrayList(accountsFromGroupById(account.getGroupId())),"MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED");

                dataAccessor.deleteManagedObject(account);

                // enable notifications
                if(wasNotificationsEnabled.get()) {
                    enableExternalNotifications();
                }
                // update user
                updateEntity(user);

                // update affected objects
                postNotificationName("MWM_EVENT_ACCOUNT_DELETED", account);

                // checking accounts ballance change
                for (Account anotherAccount : user.getAccounts()) {
                    anotherAccount.invalidateBalanceCache();
                    anotherAccount.enableBalanceRecalculate();

                    // update account in DB
                    updateEntity(anotherAccount);

                    // post notification about account balance change
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", anotherAccount);

                    // check balance fall
                    Double oldBallance = accountsBallances.get(anotherAccount.getGID());
                    notifyAccountBalanceFallIfNeeded(anotherAccount, oldBallance);
                }
            }
        });

        // enable data saving
        enableDataSaving();

        return saveData();
    }

    public void deleteAccountGroup(final AccountGroup group) {

        // The work runs on an io thread once the shared manager is available. Errors are only
        // printed, and the caller is not told of them.
        AppDelegate.getInstance().addDisposable(sharedManagerObserver().subscribeOn(Schedulers.io())
                .subscribe(
                        mwm -> {
                            User user = getUser();
                            for (Account account : user.getAccounts()) {
                                AccountGroup g = account.getGroup();
                                // Ids are compared with ==. If getId returns a boxed Long, this
                                // compares references, not values. Accounts with no group make
                                // getGroup return null, and the call on it below would then throw.
                                if (g.getId() == group.getId()) {
                                    // Accounts in the deleted group are moved to no group instead
                                    // of being deleted.
                                    account.setGroupId(null);
                                    updateEntity(account);
                                }
                            }

                            disableDataSaving();
                            if (group != null) {
                                dataAccessor.deleteManagedObject(group);
                                updateEntity(user);

                                postNotificationName("MWM_EVENT_ACCOUNT_GROUP_DELETED", group);
                            }
                            enableDataSaving();
                            saveData();
                        }
                        , throwable -> throwable.printStackTrace()));
    }

    public void deleteAllCategoriesAssigmentsFromTransactionDescHistoryItem(StringHistoryItem stringHistoryItem) {
        DatabaseLayer.getSharedLayer().deleteAllCategoriesAssigmentsFromTransactionDescHistoryItem(stringHistoryItem);
    }

    public boolean deleteBudget(final Budget budget) {

        // disable save data
        disableDataSaving();

        // delete redistribute budget transactions
        Set<TransactionBudgetLink> transactionBudgetLinkSet = new HashSet();
        transactionBudgetLinkSet.addAll(budget.transactionsLinks());
        transactionBudgetLinkSet.addAll(budget.pastPeriodsTransactionsLinks());

        for (TransactionBudgetLink transactionBudgetLink : transactionBudgetLinkSet) {
            Transaction transaction = transactionBudgetLink.getTransaction();
            if (transaction != null) {
                // Only budget redistribution transfers are deleted. Ordinary transactions just
                // lose their link to the budget.
                if (transaction.getTransactionType().equals("TransferBudgetTransaction")) {
                    deleteTransaction(transaction);
                }
            }
        }

        final User user = budget.getUser();
        int budgetDisplayOrder = budget.getDisplayOrder().intValue();
        // Every budget ordered after the deleted one moves up by one, keeping the order gap-free.
        // For example, deleting order 2 out of 0..4 shifts 3 and 4 down to 2 and 3.
        for (Budget deltaBudget : user.getBudgets()) {
            if (deltaBudget.getDisplayOrder().intValue() > budgetDisplayOrder) {
                deltaBudget.setDisplayOrder(deltaBudget.getDisplayOrder().intValue() -1);
                updateEntity(deltaBudget);
            }
        }

        user.removeBudgetsObject(budget);

        for (AccountBudgetLink accountBudgetLink : budget.accountsLinksToMonitor()) {
            dataAccessor.deleteManagedObject(accountBudgetLink);
        }

        for (TransactionBudgetLink transactionBudgetLink : transactionBudgetLinkSet){
            dataAccessor.deleteManagedObject(transactionBudgetLink);
        }

        // The event is posted before the object is deleted, so observers can still read the
        // budget. Both steps run later on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                postNotificationName("MWM_EVENT_BUDGET_DELETED", budget);
                dataAccessor.deleteManagedObject(budget);
            }
        });

        // enable data save after deleted data
        enableDataSaving();

        saveData();
        return true;
    }

    public boolean deleteCategory(Category category) {

        // Each child category loses its assignments before the child itself is deleted. After that
        // the parent is handled the same way.
        for (Category cat : category.allChildCategories()) {
            for (CategoryAssigment categoryAssigment : cat.categoryAssigments()) {
                dataAccessor.deleteManagedObject(categoryAssigment);
            }
            postNotificationName("MWM_EVENT_CATEGORY_DELETED", cat);
            dataAccessor.deleteManagedObject(cat);
        }

        for (CategoryAssigment categoryAssigment : category.categoryAssigments()) {
            dataAccessor.deleteManagedObject(categoryAssigment);
        }
        dataAccessor.deleteManagedObject(category);

        postNotificationName("MWM_EVENT_CATEGORY_DELETED", category);
        return saveData();
    }

    public boolean deleteCategoryAndMonitoredBudgets(Category category) {

        // Budgets whose only monitored category is this one are deleted first. After that the
        // category and its subtree go.
        for (Budget budget : budgetsMonitoredOnlyCategory(category)) {
            deleteBudget(budget);
        }

        deleteCategory(category);

        return saveData();
    }

    public void deleteCommitCommandsDumpForUser(String userGID) {
        String path = commitQueueCommandsDumpFilePathForUser(userGID);

        File file = new File(path);
        file.delete();
    }

    public void deleteCreditCard(CreditCard creditCard) {
        dataAccessor.deleteManagedObject(creditCard);

        postNotificationName("MWM_EVENT_CREDIT_CARD_DELETED", creditCard);

        saveData();
    }

    public boolean deleteCustomReport(CustomReport customReport) {

        customReport.setUser(null);
        dataAccessor.deleteManagedObject(customReport);

        postNotificationName("MWM_EVENT_REPORT_DELETED", customReport);
        return saveData();
    }

    public void deleteData() {
        searchThreadsManager.cancelAllThreads();
        dataAccessor.deleteData();
        saveData();

        postNotificationName("MWM_EVENT_ALL_DATA_DELETED", null);

        // load user
        getUser();
        // update user
        postNotificationName("MWM_EVENT_USER_SWITCHED", getUser());

        resetWrongPasswordAttemptCountLeft();
    }

    public void deleteInvestmentHolding(InvestmentHolding investmentHolding, boolean deleteTransaction) {
        if(deleteTransaction) {
            ArrayList<Transaction> it = investmentHolding.getInvestmentTransactions();
            ArrayList<Transaction> ift = investmentHolding.getInvestmentExchangeFromTransactions();
            ArrayList<Transaction> itt = investmentHolding.getInvestmentExchangeToTransactions();
            // A null list counts as zero, so the sum is sized only from the lists that exist.
            int count = ((it != null) ? it.size() : 0) + ((ift != null) ? ift.size() : 0);
            count += (itt != null) ? itt.size() : 0;

            ArrayList<Transaction> deletedTransactions = new ArrayList<>(count);
            if(it != null)
                deletedTransactions.addAll(it);
            if(ift != null)
                deletedTransactions.addAll(ift);
            if(itt != null)
                deletedTransactions.addAll(itt);

            deleteTransactions(deletedTransactions);
        }

        dataAccessor.deleteManagedObject(investmentHolding);
        saveData();

        postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_DELETED", investmentHolding);
    }

    public void deleteLocalReceipts() {
        User user = getUser();
        List<String> receiptUrls = getAllUserReceiptUrls(user);

        for (String filePath : receiptUrls) {
            File fd = new File(filePath);
            fd.delete();
        }
    }

    public void deleteLocalUserData() {
        User user = getLocalUser();

        // ==> disable notifications
        disableNotifications();

        // Notifications stay off while the bulk delete runs. Observers are not told about each
        // removed object.
        DatabaseLayer.getSharedLayer().deleteLocalUserData(user);

        AppSettings appSettings = user.getAppSettings();
        appSettings.setSelectBudget(null);
        appSettings.setSelectAccount(null);
        // The selected budget and account are cleared, since they pointed at deleted data. The app
        // mode is reset to 0.
        appSettings.setAppMode(0);

        updateEntity(appSettings);

        saveData();

        // enable notifications
        enableNotifications();
    }

    public void deleteOnlineBankUser(OnlineBankUser onlineBankUser) {
        deleteOnlineBankUser(onlineBankUser, true);
    }

    public void deletePayee(Payee payee) {
        List<Transaction> transactions = payee.transactions();
        List<ScheduledTransactionHandler> sths = payee.scheduledTransactions();

        for (Transaction transaction : transactions) {
            // Each transaction's data is saved before the payee link is cleared, so the prior
            // state is kept.
            transaction.saveObjectDataXML();
            transaction.setPayeeId(null);
            updateEntity(transaction);
        }

        for (ScheduledTransactionHandler sth : sths) {
            sth.saveObjectDataXML();
            sth.setPayeeId(null);
            updateEntity(sth);
        }

        payee.setUser(null);
        dataAccessor.deleteManagedObject(payee);

        postNotificationName("MWM_EVENT_PAYEE_DELETED", payee);

        for (Transaction transaction : transactions) {
            postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
        }

        for (ScheduledTransactionHandler sth : sths) {
            postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", sth);
        }

        // save data after posted changes to transactions and scheduledTransactions
        saveData();

        // The payee-deleted event is posted a second time, after the save.
        postNotificationName("MWM_EVENT_PAYEE_DELETED", payee);
    }

    public boolean deleteScheduledTransactionHandler(ScheduledTransactionHandler scheduledTransactionHandler) {
        DatabaseLayer.getSharedLayer().deleteAllCategoryAssigmentsFromScheduledTransactionHandler(scheduledTransactionHandler);

        dataAccessor.deleteManagedObject(scheduledTransactionHandler);
        postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_DELETED", scheduledTransactionHandler);
        postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED", scheduledTransactionsWaitingToExecuteTotalCount());

        return saveData();
    }

    public boolean deleteSyncBudgetWithSyncCommand(SyncCommandDTO command) {
        // The command's data is parsed only if it is not already marked valid. The lookup itself
        // is done by objectGID.
        if (!command.objectDataDictValid) {
            command.parseObjectDataXML();
        }

        Budget budget = (Budget)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(command.objectGID);
        if (budget != null){
            deleteBudget(budget);
            return true;
        }
        return false;
    }

    public boolean deleteSyncPayeeWithSyncCommand(SyncCommandDTO command) {
        if (!command.objectDataDictValid) {
            command.parseObjectDataXML();
        }

        Payee payee = (Payee)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(command.objectGID);
        if (payee != null){
            deletePayee(payee);
            return true;
        } else {
            return false;
        }
    }

    public void deleteSyncUsers(List<String> usersGID) {

        List<User> users = dataAccessor.getAllUsers();
        // The list is walked backwards, so deleting users while iterating does not skip any
        // entries.
        for (int i=users.size()-1;i>=0;i--){
            User user = users.get(i);
            for (String userGID : usersGID) {
                // Users without a sync login are never matched.
                if (user.getSyncLogin() != null && user.getSyncLogin().equals(userGID)) {
                    deleteUser(user);
                }
            }
        }
    }

    public void deleteTag(Tag tag) {
        List<Transaction> transactions = tag.getTransactions();
        List<ScheduledTransactionHandler> scheduledTransactions = tag.getScheduledTransactions();

        // save objects before they are disconnected from the tag
        for (Transaction transaction : transactions) {
            transaction.saveObjectDataXML();
        }
        DatabaseLayer.getSharedLayer().deleteAllTagTransactionLinksFromTag(tag);
        // Budget tag predicates are updated by name, so this must run while the tag still exists.
        updateBudgetsTagsPredicatesForDeletedTagName(tag.getName());
        for (ScheduledTransactionHandler scheduledTransaction : scheduledTransactions) {
            scheduledTransaction.saveObjectDataXML();
        }
        DatabaseLayer.getSharedLayer().deleteAllTagSTHandlerLinksFromTag(tag);

        // send notifications about changed objects
        for (Transaction transaction : transactions) {
            postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
        }

        for (ScheduledTransactionHandler scheduledTransaction : scheduledTransactions) {
            postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", scheduledTransaction);
        }

        // save data after posted changes to transactions and scheduledTransactions
        saveData();

        // The tag object is deleted after the save, once its links and dependents are settled.
        dataAccessor.deleteManagedObject(tag);
        postNotificationName("MWM_EVENT_TAG_DELETED", tag);
    }

    public void deleteTransaction(Transaction transaction) {
        Account account = transaction.getAccount();

        if(account != null) {
            // notify OnlineBankAccount about deleted transaction if any
            OnlineBankAccount obAccount = account.getOnlineBankAccount();
            if (obAccount != null) {
                // The deleted id is recorded so the online bank account knows about the removal.
                // The change event fires only when the id was actually added.
                boolean added = obAccount.addDeletedOBTransactionID(transaction);
                if(added) {
                    postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED", obAccount);
                }
            }

            account.removeTransactionsHistoryObject(transaction);
        }

        // delete budget redistribute transaction
        if (transaction.getTransactionType().equals("TransferBudgetTransaction")) {
            deleteTransactionWithBalanceRecalculation(transaction);
            return;
        }

        // delete tag link
        DatabaseLayer.getSharedLayer().deleteAllTagTransactionLinksFromTransaction(transaction);

        // delete the other side of the transfer
        if (transaction.getTransactionType().equals("TransferWithdrawTransaction")) {
            Transaction sideTransaction = transaction.getRecipientTransaction();
            if (sideTransaction != null) {

                Account sideAccount = sideTransaction.getAccount();
                if(sideAccount != null) {
                    // notify OnlineBankAccount about deleted transaction if any
                    OnlineBankAccount obAccount = sideAccount.getOnlineBankAccount();
                    if (obAccount != null) {
                        boolean added = obAccount.addDeletedOBTransactionID(sideTransaction);
                        if(added) {
                            postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED", obAccount);
                        }
                    }
                }

                postNotificationName("MWM_EVENT_TRANSACTION_DELETED", sideTransaction);
                dataAccessor.deleteTransaction(sideTransaction);
            }
        }
        else if (transaction.getTransactionType().equals("TransferDepositTransaction")) {
            Transaction sideTransaction = transaction.getSenderTransaction();
            if (sideTransaction != null) {
                Account sideAccount = sideTransaction.getAccount();
                if(sideAccount != null) {
                    // notify OnlineBankAccount about deleted transaction if any
                    OnlineBankAccount obAccount = sideAccount.getOnlineBankAccount();
                    if (obAccount != null) {
                        boolean added = obAccount.addDeletedOBTransactionID(sideTransaction);
                        if(added) {
                            postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED", obAccount);
                        }
                    }
                }

                postNotificationName("MWM_EVENT_TRANSACTION_DELETED", sideTransaction);
                dataAccessor.deleteTransaction(sideTransaction);
            }
        }
        // if withdraw transaction then remove the refunds linked only to it
        else if (transaction.getTransactionType().equals("WithdrawTransaction")) {
            ArrayList<Transaction> deletedTransactions = new ArrayList<>(10);

            for (WithdrawRefundTransactionLink link : transaction.refundTransactionsLinks()) {
                Transaction refund = link.refundTransaction();
                if (refund != null) {
                    // A refund is deleted only if this withdraw is its sole linked withdraw.
                    // Refunds shared with other withdraws are kept.
                    if (refund.withdrawTransactionsLinks().size() == 1) {
                        deletedTransactions.add(refund);
                    }
                }
            }

            for (Transaction refundTransaction : deletedTransactions) {
                Account sideAccount = refundTransaction.getAccount();
                if(sideAccount != null) {
                    // notify OnlineBankAccount about deleted transaction if any
                    OnlineBankAccount obAccount = sideAccount.getOnlineBankAccount();
                    if (obAccount != null) {
                        boolean added = obAccount.addDeletedOBTransactionID(refundTransaction);
                        if(added) {
                            postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED", obAccount);
                        }
                    }
                }

                // A refund with status 1, or with no status, is deleted with balance
                // recalculation. Any other status is deleted directly.
                if (refundTransaction.getStatus() != null && refundTransaction.getStatus().intValue() != 1) {
                    postNotificationName("MWM_EVENT_TRANSACTION_DELETED", refundTransaction);
                    dataAccessor.deleteTransaction(refundTransaction);
                } else {
                    deleteTransactionWithBalanceRecalculation(refundTransaction);
                }
            }
        }

        // Images are removed before the transaction record itself is deleted.
        dataAccessor.deleteImages(transaction.images());

        dataAccessor.deleteTransaction(transaction);
        postNotificationName("MWM_EVENT_TRANSACTION_DELETED", transaction);
        saveData();
    }
}
