package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.Intent;
import android.content.SharedPreferences;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankAccountInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NSThread;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import lombok.SneakyThrows;

public class ObdeTraManager implements NotificationObserver {

    private int syncRevision;
    private NSThread syncThread = null;
    private boolean externalNotificationsDisabled = false;
    private Date dateLastUpdatedWidgetAccounts;

    public DataAccessor dataAccessor;

    // Sync

    @SneakyThrows
    private boolean syncUpdateDataWithSyncCommands(ArrayList<SyncCommandDTO> arraySyncDataDTO, User user, int newRevision) {
        boolean success = false;
        // A null command list counts as a failure. An empty list or a revision that is not newer
        // counts as success, with nothing applied.
        if (arraySyncDataDTO == null) {
            return success;
        }

        if (arraySyncDataDTO.size() > 0) {
            // A revision of 0 means this device has never synced, so the interface stays live even
            // for large batches.
            boolean isNewDevice = syncRevision == 0;
            postSyncUpdateProgressNotification(1);
            if (syncThread.needsToStop()) {
                return false;
            }

            // Commands are reordered before being applied, first in general and then for budget
            // transfer transactions. Applying them in arrival order could process a command before
            // the object it depends on exists.
            arraySyncDataDTO = ObdeTraManager_Sync.sortUpdateTransferBudgetTransactionSyncCommands(ObdeTraManager_Sync.sortUpdateSyncCommands(arraySyncDataDTO));

            if (newRevision > syncRevision) {
                boolean needsToToggleInterface;
                // Notifications are muted only for non-new devices receiving more than 6 commands.
                // A single data reload is then posted after the loop instead of one event per
                // change.
                needsToToggleInterface = !isNewDevice && arraySyncDataDTO.size() > 6;
                if (needsToToggleInterface) {
                    disableExternalNotifications();
                }

                // Saving stays off for the whole batch. The finally block turns it back on and
                // saves once, even when the loop returns early because the sync thread was asked
                // to stop.
                disableDataSaving();
                try {
                    int counter = 0;
                    // This limits progress updates to about 200. For example, 1000 commands gives
                    // a notification every 5 commands. Fewer than 200 commands would give 0, so
                    // the step is raised to 1 to avoid a modulo by zero.
                    int showProgressEverySteps = arraySyncDataDTO.size() / 200;
                    if (showProgressEverySteps == 0) {
                        showProgressEverySteps = 1;
                    }

                    postNotificationSyncUpdateProgressMessage(AppDelegate.getContext().getResources().getString(R.string.SYNC_STEP_3_DESC));
                    postSyncUpdateProgressNotification(0);

                    for (int i = 0; i < arraySyncDataDTO.size(); i++) {
                        SyncCommandDTO command = arraySyncDataDTO.get(i);
                        if (command != null) {
                            // Each command carries the user it applies to, so the per-type
                            // handlers can find that user's objects.
                            command.userData = user;
                            arraySyncDataDTO.set(i, command);
                            if (syncThread.needsToStop()) {
                                return false;
                            }

                            // The object dictionary is parsed lazily, only for commands that do
                            // not already hold a valid one.
                            if (!command.objectDataDictValid) {
                                command.parseObjectDataXML();
                            }

                            try {
                                // Object types 4, 5 and 13 and any unknown type fall through to
                                // default and are skipped without error. Type 12 is only logged.
                                switch (command.objectType) {
                                    case 0:
                                        processUpdateCommandAccount(command);
                                        break;

                                    case 1:
                                        processUpdateCommandTransaction(command);
                                        break;

                                    case 2:
                                        processUpdateCommandBudget(command);
                                        break;

                                    case 3:
                                        processUpdateCommandScheduledTransaction(command);
                                        break;

                                    case 7:
                                        processUpdateCommandCategory(command);
                                        break;

                                    case 8:
                                        processUpdateCommandPayee(command);
                                        break;

                                    case 10:
                                        processUpdateCommandCustomReport(command);
                                        break;

                                    case 12:
                                        Log.e("mwm", "processUpdateCommandCreditCard");
                                        break;

                                    case 14:
                                        processUpdateCommandOnlineBank(command);
                                        break;

                                    case 11:
                                        processUpdateCommandAccountGroup(command);
                                        break;

                                    case 15:
                                        processUpdateCommandOnlineBankUser(command);
                                        break;

                                    case 16:
                                        processUpdateCommandOnlineBankAccount(command);
                                        break;

                                    case 17:
                                        processUpdateCommandPaymentPlan(command);
                                        break;

                                    case 18:
                                        processUpdateCommandTag(command);
                                        break;

                                    case 19:
                                        processUpdateCommandInvestmentHolding(command);
                                        break;

                                    case 6:
                                        processUpdateCommandAppSettings(command);
                                        break;

                                    case 9:
                                        processUpdateSettings(command);
                                        break;

                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                Log.e("mmw", "Exception: " + e.getMessage(), e);
                            }

                            // Nulling the processed slot lets the command be released while the
                            // batch continues. The list size stays the same, so the progress
                            // fraction is unaffected.
                            arraySyncDataDTO.set(i, null);

                            try {
                                // This short pause after each command spreads the work out. An
                                // interrupt is only printed and does not stop the sync.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (counter % showProgressEverySteps == 0) {
                                // The counter is read before it is incremented, so the last value
                                // posted stays below 1.0. For example, with 10 commands the last
                                // value is 0.9.
                                float progress = (float) counter / (float) arraySyncDataDTO.size();
                                postSyncUpdateProgressNotification(NumberHelper.floatNumber(progress));
                            }
                            counter++;
                        }
                    }

                    ArrayList<Object> params = new ArrayList<Object>();
                    params.add(user);
                    params.add(newRevision);
                    // The revision is stored only after every command has been attempted, so a
                    // stopped sync applies the batch again next time.
                    setSyncRevision(params);

                    if (needsToToggleInterface) {
                        enableExternalNotifications();
                        postNotificationNeedDataReload(user);
                    }

                    success = true;
                } finally {
                    enableDataSaving();
                    saveData();
                }
            } else {
                success = true;
            }
        } else {
            success = true;
        }

        return success;
    }

    private int transactionsCountLimitValueForShowingObdeTraIsAvailableOnManyPlatformsAlert() {
        // On first use this stores the default of 50, and later calls read the stored value.
        SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", 0);
        boolean hasLimit = preferences.contains("transactionsCountLimitValueForShowingObdeTraIsAvailableOnManyPlatformsAlert");
        int limit = 50;
        if (!hasLimit) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("transactionsCountLimitValueForShowingObdeTraIsAvailableOnManyPlatformsAlert", 50);
            editor.commit();
        } else {
            limit = preferences.getInt("transactionsCountLimitValueForShowingObdeTraIsAvailableOnManyPlatformsAlert", 0);
        }
        return limit;
    }

    private int transactionsCountOfCurrentUser() {
        int count = 0;
        for (Account account : sharedManager().getUser().getAccounts()) {
            count += account.transactionsHistoryCount();
        }
        return count;
    }

    /**
     * Re-fetches all bank transactions for the account and checks whether removing duplicates
     * brings the local balance in line with the bank's. An empty or null fetch result posts a
     * mismatch event with the "missing transactions" reason.
     */
    private void tryToFixWrongBalanceForBankService(final OnlineBankService service, final Account mwAccount,
            final OnlineBankAccountInfo obAccountInfo, List<FDITransaction> fetchedTransactions) {
        if (fetchedTransactions != null && !fetchedTransactions.isEmpty()) {
            if (service != null) {
                service.fetchAllTransactionsForAccount(mwAccount, new OnlineBankService.OnlineBankServiceDelegate() {
                    @Override
                    public boolean completeBlock(int status, Object result) {
                        try {
                            ArrayList allFetchedTransactions = (ArrayList) result;
                            ArrayList remainingFetchedTransactions = new ArrayList<>(allFetchedTransactions);
                            ArrayList<Transaction> markedOnlineTransactions = new ArrayList<>();
                            ArrayList<Transaction> markedManualTransactions = new ArrayList<>();
                            ArrayList<Transaction> unmarkedOnlineTransactions = new ArrayList<>();
                            ArrayList<Transaction> unmarkedManualTransactions = new ArrayList<>();

                            // split the account's transactions by status flag 2 and by online origin
                            for (Transaction transaction : mwAccount.transactionsHistory()) {
                                // Status bit 2 marks a transaction. The marked online and marked
                                // manual groups are candidates for duplicates.
                                if (transaction.getStatus() != null && (transaction.getStatus().intValue() & 2) != 0) {
                                    if (transaction.isOnlineTransaction()) {
                                        markedOnlineTransactions.add(transaction);
                                        continue;
                                    }
                                    markedManualTransactions.add(transaction);
                                    continue;
                                }
                                if (transaction.isOnlineTransaction()) {
                                    unmarkedOnlineTransactions.add(transaction);
                                    continue;
                                }
                                unmarkedManualTransactions.add(transaction);
                            }

                            // drop the pairs that share the same online transaction id
                            for (int i = 0; i < remainingFetchedTransactions.size(); i++) {
                                FDITransaction fetchedTransaction = (FDITransaction) remainingFetchedTransactions.get(i);
                                for (int j = 0; j < markedOnlineTransactions.size(); j++) {
                                    Transaction transaction = markedOnlineTransactions.get(j);
                                    if (transaction.onlineTransactionID() != null
                                            && transaction.onlineTransactionID().equals(fetchedTransaction.getID())) {
                                        remainingFetchedTransactions.remove(i);
                                        markedOnlineTransactions.remove(j);
                                        i--;
                                        j--;
                                    }
                                }
                            }

                            // Marked online transactions left over are matched loosely against the
                            // remaining fetched ones. Matched pairs are kept out of both the
                            // delete set and the create set.
                            if (markedOnlineTransactions.size() > 0) {
                                ArrayList matchedTransactions = new ArrayList<>();
                                ArrayList matchedFetchedTransactions = new ArrayList<>();
                                ObdeTraManager.this.findTransactionsToUpdateMWTransactions(markedOnlineTransactions,
                                        remainingFetchedTransactions, matchedTransactions, matchedFetchedTransactions);
                                markedOnlineTransactions.removeAll(matchedTransactions);
                                remainingFetchedTransactions.removeAll(matchedFetchedTransactions);
                            }

                            // Fetched transactions that match marked manual entries are already
                            // recorded by hand, so they are not created again. The manual entries
                            // themselves are kept.
                            if (remainingFetchedTransactions.size() > 0) {
                                ArrayList matchedTransactions = new ArrayList<>();
                                ArrayList matchedFetchedTransactions = new ArrayList<>();
                                ObdeTraManager.this.findTransactionsToUpdateMWTransactions(markedManualTransactions,
                                        remainingFetchedTransactions, matchedTransactions, matchedFetchedTransactions);
                                remainingFetchedTransactions.removeAll(matchedFetchedTransactions);
                            }

                            double accountBalance = mwAccount.getBallance();
                            double unmarkedManualAmount = 0.0;
                            double markedOnlineAmount = 0.0;
                            for (Transaction transaction : markedOnlineTransactions) {
                                markedOnlineAmount += transaction.getAmount();
                            }

                            double fetchedAmount = 0.0;
                            for (Object fetchedTransaction : remainingFetchedTransactions) {
                                fetchedAmount += ((FDITransaction) fetchedTransaction).getAmount();
                            }

                            // This is the balance after deleting the unmatched marked online
                            // transactions and adding the fetched ones that are still unmatched.
                            double expectedBalance = accountBalance - markedOnlineAmount + fetchedAmount;
                            for (Transaction transaction : unmarkedManualTransactions) {
                                unmarkedManualAmount += transaction.getAmount();
                            }

                            // half of the smallest unit of the account currency
                            double tolerance = 1.0 / (Math.pow(10.0,
                                    CurrenciesHelper.numberOfDigitsForCurrencyCode(mwAccount.getCurrencyName())) * 2.0);
                            // The balances count as equal either with or without the unmarked
                            // manual amounts included. Changes are written only when one of them
                            // agrees with the bank's reported balance.
                            if (Math.abs(expectedBalance - obAccountInfo.getBalance().doubleValue()) < tolerance
                                    || Math.abs(unmarkedManualAmount + expectedBalance - obAccountInfo.getBalance().doubleValue()) < tolerance) {
                                ObdeTraManager.this.deleteTransactions(markedOnlineTransactions);
                                ObdeTraManager.this.createOnlineBankFetchedTransactions(remainingFetchedTransactions, obAccountInfo,
                                        mwAccount, false, null, service);
                                return true;
                            }

                            // Past this point no change was made, and the listeners are told that
                            // the balance still disagrees.
                            Map<String, Object> userInfo = new HashMap<>();
                            userInfo.put("MWM_EVENT_USER_INFO_WRONG_OB_ACCOUNT_BALANCE_AFTER_FETCH_ERROR_ON",
                                    "refresh / wrong balance / duplicate transactions");
                            ObdeTraManager.this.postNotificationName("MWM_EVENT_OB_ACCOUNT_BALANCE_MISSMATCH_AFTER_FETCH",
                                    mwAccount, userInfo);
                        } catch (Exception e) {
                            // the balance stays as it is
                        }
                        // Reaching this line means no change was written, including after an
                        // exception in the block.
                        return false;
                    }

                    @Override
                    public void completeBlockError(int status, NSError error) {
                        Log.e("asd", "completeBlockError");
                    }
                });
            }
        } else {
            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put("MWM_EVENT_USER_INFO_WRONG_OB_ACCOUNT_BALANCE_AFTER_FETCH_ERROR_ON",
                    "refresh/wrong balance/missing transactions");
            postNotificationName("MWM_EVENT_OB_ACCOUNT_BALANCE_MISSMATCH_AFTER_FETCH", mwAccount, userInfo);
        }
    }

    private void unmarkAllNewOutdatedTransctions() {
        for (Account account : getUser().getAccounts()) {
            unmarkAllNewOutdatedTransctionsInAccount(account);
        }
    }

    private void unmarkAllNewOutdatedTransctionsInAccount(Account account) {
        // An account the user has never viewed keeps all of its "new" marks.
        if (account.getLastViewedByUserDate() == null) {
            return;
        }

        for (Transaction transaction : account.transactionsHistory()) {
            // Only marks set at or before the account's last view are cleared. Investment
            // transactions keep their marks.
            if (transaction.getMarkedAsNewSinceDate() != null
                    && DateHelper.isDateEarlierOrSameAsDate(transaction.getMarkedAsNewSinceDate(), account.getLastViewedByUserDate())
                    && !transaction.isInvestmentTransaction()) {
                // The object data is stored before the field changes, and then the entity is
                // updated and the change posted.
                transaction.saveObjectDataXML();
                transaction.setMarkedAsNewSinceDate(null);
                updateEntity(transaction);
                postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
            }
        }
    }

    private void updateAccountsWidgets() {
        // No widget broadcast is sent while external notifications are muted, for example during a
        // large sync.
        if (externalNotificationsDisabled) {
            return;
        }

        Date date = new Date();
        // This throttles the broadcast to at most one every 3000 ms. Changes in between do not
        // trigger another broadcast.
        if ((dateLastUpdatedWidgetAccounts == null) || ((date.getTime() - dateLastUpdatedWidgetAccounts.getTime()) > 3000)) {
            dateLastUpdatedWidgetAccounts = date;

            Intent event = new Intent();
            event.setAction("MWM_BROADCAST_ACCOUNTS_CHANGED");
            AppDelegate.getContext().sendBroadcast(event);
        }
    }

    private void updateBudgetForNewPeriod(Budget budget) {
        // These sets are keyed by link id, so a link found in both the past-period and active
        // collections is handled once.
        Set<TransactionBudgetLink> setPastPeriodsLinks = new TreeSet<TransactionBudgetLink>(new Comparator<TransactionBudgetLink>() {
            @Override
            public int compare(final TransactionBudgetLink object1, final TransactionBudgetLink object2) {
                return object1.getId().compareTo(object2.getId());
            }
        });
        Set<TransactionBudgetLink> setFuturePeriodLinks = new TreeSet<TransactionBudgetLink>(new Comparator<TransactionBudgetLink>() {
            @Override
            public int compare(final TransactionBudgetLink object1, final TransactionBudgetLink object2) {
                return object1.getId().compareTo(object2.getId());
            }
        });
        Set<TransactionBudgetLink> setThisPeriodLinks = new TreeSet<TransactionBudgetLink>(new Comparator<TransactionBudgetLink>() {
            @Override
            public int compare(final TransactionBudgetLink object1, final TransactionBudgetLink object2) {
                return object1.getId().compareTo(object2.getId());
            }
        });
        Date dateThisPeriodStart = budget.activeStartDate();
        Date dateThisPeriodEnd = budget.activeEndDate();
        for (TransactionBudgetLink item : budget.pastPeriodsTransactionsLinks()) {
            Transaction transaction = item.getTransaction();
            Date dateTransaction = transaction != null ? transaction.getDate() : null;
            // A link is past if its transaction is dated before the active start, future if dated
            // at or after the active end, and otherwise in this period.
            if (DateHelper.isDateEarlierThanDate(dateTransaction, dateThisPeriodStart)) {
                if (!setPastPeriodsLinks.contains(item)) {
                    setPastPeriodsLinks.add(item);
                }
            } else if (DateHelper.isDateLaterOrSameAsDate(dateTransaction, dateThisPeriodEnd)) {
                if (!setFuturePeriodLinks.contains(item)) {
                    setFuturePeriodLinks.add(item);
                }
            } else {
                if (!setThisPeriodLinks.contains(item)) {
                    setThisPeriodLinks.add(item);
                }
            }
        }

        for (TransactionBudgetLink item : budget.transactionsLinks()) {
            Transaction transaction = item.getTransaction();
            Date dateTransaction = transaction != null ? transaction.getDate() : null;
            if (DateHelper.isDateEarlierThanDate(dateTransaction, dateThisPeriodStart)) {
                setPastPeriodsLinks.add(item);
            } else if (DateHelper.isDateLaterOrSameAsDate(dateTransaction, dateThisPeriodEnd)) {
                setFuturePeriodLinks.add(item);
            } else {
                if (!setThisPeriodLinks.contains(item)) {
                    setThisPeriodLinks.add(item);
                }
            }
        }

        // The past expenses array is read before any new entries are appended, so its size tells
        // how many periods were already recorded.
        ArrayList<Double> array = budget.getPastPeriodsExpensesArray();

        ArrayList<TransactionBudgetLink> arrayTransactionsLinksToRemove = new ArrayList<TransactionBudgetLink>(setPastPeriodsLinks);
        // All collected links are first detached from the budget and then reattached below by
        // period. Future links are not reattached and are deleted later.
        budget.removeTransactionsLinks(arrayTransactionsLinksToRemove);

        arrayTransactionsLinksToRemove = new ArrayList<TransactionBudgetLink>(setFuturePeriodLinks);
        budget.removeTransactionsLinks(arrayTransactionsLinksToRemove);

        arrayTransactionsLinksToRemove = new ArrayList<TransactionBudgetLink>(setThisPeriodLinks);
        budget.removeTransactionsLinks(arrayTransactionsLinksToRemove);

        for (TransactionBudgetLink item : setPastPeriodsLinks) {
            item.setBudgetId(null);
            item.setPastPeriodsBudgetId(budget.getId());
            updateEntity(item);
        }

        for (TransactionBudgetLink item : setThisPeriodLinks) {
            item.setBudgetId(budget.getId());
            item.setPastPeriodsBudgetId(null);
            updateEntity(item);
        }

        if (budget.getIsPeriodMoneyTransferEnabled()) {
            budget.setBalance(budget.getBalance() + budget.getOpeningBalance());
        } else {
            budget.setBalance(budget.getOpeningBalance());
        }

        // One period is always added. The loop below adds one more for each further period
        // skipped. For example, with current period 3 and 2 recorded periods, 2 more are added, 3
        // in all.
        budget.addPastExpenses(0.0);
        budget.addPastClearedOnlyExpenses(0.0);

        int currentPeriodNumber = budget.currentPeriodNumber();
        int prevPeriodsCount = (array != null ? array.size() : 0);

        for (int i = 0; i < (currentPeriodNumber + 1) - prevPeriodsCount; i++) {
            if (budget.getIsPeriodMoneyTransferEnabled()) {
                budget.setBalance(budget.getBalance() + budget.getOpeningBalance());
            } else {
                budget.setBalance(budget.getOpeningBalance());
            }

            budget.addPastExpenses(0.0);
            budget.addPastClearedOnlyExpenses(0.0);
        }
        updateEntity(budget);

        // Transactions in the monitored accounts that are not yet linked to this budget's active
        // period get a chance to join it.
        for (Account account : budget.accountsToMonitor()) {
            for (Transaction transaction : account.transactionsHistory()) {
                boolean skipTransaction = false;
                for (TransactionBudgetLink item : transaction.budgetsLinks()) {
                    if ((item != null) && (item.getBudgetId() != null) && item.getBudgetId().equals(budget.getId())) {
                        skipTransaction = true;
                        break;
                    }
                }

                if (!skipTransaction) {
                    if (isBudgetAcceptTransaction(budget, transaction)) {
                        addTransactionToBudget(transaction, budget);
                    }
                }
            }
        }

        // Future links are deleted only after the re-linking above, so they are never re-linked to
        // this budget.
        for (TransactionBudgetLink item : setFuturePeriodLinks) {
            dataAccessor.deleteManagedObject(item);
        }

        int periodNumber = budget.currentPeriodNumber();
        // With period transfer on, the balance is opening + carried + opening * period number. For
        // example, with opening 100, carried 20 and period 2, it is 100 + 20 + 200 = 320. With
        // transfer off, it is opening + carried.
        double balanceStart = budget.getOpeningBalance() + budget.getCarriedBalance();
        double carriedBalance = 0.0;
        if (budget.getIsPeriodMoneyTransferEnabled()) {
            carriedBalance = budget.getOpeningBalance();
        }
        for (int i = 0; i < periodNumber + 1; i++) {
            balanceStart += carriedBalance;
        }

        balanceStart -= carriedBalance;
        budget.setBalance(balanceStart);

        updateChangedBudgetTransactions(budget);

        updateEntity(budget);
    }

    /**
     * Only withdrawals, refunds and budget transfers affect budgets. A null transaction is
     * ignored.
     */
    private void updateBudgetsForChangedTransaction(Transaction transaction, Integer transactionTypeBeforeChangeType) {
        if (getUser().getBudgetsCount() <= 0) {
            return;
        }

        if ((transaction == null)
                || (transaction.getTransactionType().equals("WithdrawTransaction") == false)
                && (transaction.getTransactionType().equals("RefundTransaction") == false)
                && (transaction.getTransactionType().equals("TransferBudgetTransaction") == false)) {
            return;
        }

        for (Budget budget : getUser().getBudgets()) {
            if (isBudgetContainTransaction(budget, transaction)) {
                if (isBudgetAcceptTransactionForActivePeriod(budget, transaction)) {
                    TransactionBudgetLink link = transaction.budgetLinkForBudget(budget);
                    // The transaction is removed and added again so the budget reflects its new
                    // amount. The type before the change is passed so the old effect is undone
                    // correctly.
                    if (link != null) {
                        removeTransaction(transaction, budget, transactionTypeBeforeChangeType);
                        addTransactionToBudget(transaction, budget);
                    }
                } else {
                    removeTransaction(transaction, budget, transactionTypeBeforeChangeType);
                    if (isBudgetAcceptTransactionForPastPeriods(budget, transaction)) {
                        addTransactionToBudget(transaction, budget);
                    }
                }
            } else if (isBudgetContainTransactionInPastPeriods(budget, transaction)) {
                if (isBudgetAcceptTransactionForPastPeriods(budget, transaction)) {
                    removeTransaction(transaction, budget, transactionTypeBeforeChangeType);
                    addTransactionToBudget(transaction, budget);
                } else {
                    removeTransaction(transaction, budget, transactionTypeBeforeChangeType);
                    if (isBudgetAcceptTransactionForActivePeriod(budget, transaction)) {
                        addTransactionToBudget(transaction, budget);
                    }
                }

                updateEntity(budget);
                postNotificationName("MWM_EVENT_BUDGET_CHANGED", budget);
            } else {
                if (isBudgetAcceptTransactionForActivePeriod(budget, transaction) || isBudgetAcceptTransactionForPastPeriods(budget, transaction)) {
                    addTransactionToBudget(transaction, budget);
                    updateEntity(budget);
                    postNotificationName("MWM_EVENT_BUDGET_CHANGED", budget);
                }
            }
        }
    }

    private void updateBudgetsForCreatedTransaction(Transaction transaction) {
        for (Budget budget : getUser().getBudgets()) {
            // 16: transfer between budgets
            if (transaction.transactionType() == 16) {
                Budget budgetTransferFrom = transaction.getBudgetFrom();
                Budget budgetTransferTo = transaction.getBudgetTo();
                if (budget.equals(budgetTransferFrom) || budget.equals(budgetTransferTo)) {
                    addTransactionToBudget(transaction, budget);
                }
            } else {
                if (transaction.getTransactionType().equals("WithdrawTransaction") || transaction.getTransactionType().equals("RefundTransaction")) {
                    if (isBudgetAcceptTransaction(budget, transaction)) {
                        addTransactionToBudget(transaction, budget);
                        updateEntity(budget);
                        postNotificationName("MWM_EVENT_BUDGET_CHANGED", budget);
                    }
                }
            }
        }
    }

    private void updateBudgetsForDeletedTransaction(Transaction transaction) {
        if (transaction == null) {
            return;
        }

        for (TransactionBudgetLink link : transaction.budgetsLinks()) {
            Budget budget = link.getBudget();
            // A link points either at a budget's active period or at its past periods, so
            // whichever budget is set is the one the transaction is removed from.
            if (budget == null) {
                budget = link.getPastPeriodsBudget();
            }
            removeTransaction(transaction, budget);
        }
    }
}
