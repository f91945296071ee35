/*
 * Computes a running balance for each transaction of one or more accounts, or a running share
 * count for one investment holding, and keeps them in a map keyed by transaction GID. A load
 * method gathers transactions, sortTransactions orders them, and one of two overloads walks the
 * list to build a fresh map. The new map replaces the old one, and the delegate is then told so it
 * can read values through balanceForTransaction. The setters only affect loads started after them.
 */
package com.obdetra.libmoneywiz.Core.SearchHandlers;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NullSafeComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionsBalanceResults {
    /**
     * Called after every completed recalculation; the holding path skips the call when it has no
     * transactions.
     */
    public TransactionsBalanceResultsDelegate delegate;

    private boolean groupTransactionsByStatus;
    private boolean includeForecasted;
    private List<Account> accounts = new ArrayList<Account>();
    private Map<String, Double> transactionBalances;
    private InvestmentHolding invHolding;
    /**
     * Sort weight indexed by status value 0 to 7; a lower weight sorts first, so status 2 (weight
     * 1) comes before status 1 (weight 10).
     */
    private static int[] statusesWeight = { 0, 10, 1, 11, 100, 110, 101, 111 };

    /**
     * Copies the given accounts into its own list, so a null or empty argument leaves an empty
     * list, and turns on grouping by status and forecasted transactions by default.
     */
    private TransactionsBalanceResults(List<Account> inAccounts, InvestmentHolding inHolding) {
        if (inAccounts != null && inAccounts.size() > 0)
            accounts.addAll(inAccounts);
        invHolding = inHolding;
        includeForecasted = true;
        groupTransactionsByStatus = true;
        transactionBalances = new HashMap<>();
    }

    /**
     * Adds the account even when it is null, unlike the holding variant below.
     */
    public static TransactionsBalanceResults createWithAccount(com.obdetra.libmoneywiz.Core.CoreData.Account account) {
        ArrayList<Account> array = new ArrayList<>();
        array.add(account);
        return new TransactionsBalanceResults(array, null);
    }

    public static TransactionsBalanceResults createWithAccountAndInvestmentHolding(com.obdetra.libmoneywiz.Core.CoreData.Account account, InvestmentHolding invHolding) {
        List<com.obdetra.libmoneywiz.Core.CoreData.Account> array = new ArrayList<>();
        if (account != null)
            array.add(account);
        return new TransactionsBalanceResults(array, invHolding);
    }

    /**
     * The list is copied, so later changes to it are not seen by this object.
     */
    public static TransactionsBalanceResults createWithAccounts(List<Account> accounts) {
        return new TransactionsBalanceResults(accounts, null);
    }

    /**
     * Walks the sorted list from last to first, starting at the holding's current share count.
     * Each counted transaction records the balance after it and then undoes its own effect to get
     * the balance before it. An empty list leaves the old map and sends no delegate call.
     */
    private void searchThreadDidFinishSearchWithResult(List<Transaction> transactions, InvestmentHolding invHolding) {
        if (transactions != null && transactions.size() > 0) {
            // Pending and forecasted shares are added only when the account's display mode has the
            // matching flag, so the starting count matches what that account shows.
            double balance = invHolding.getNumberOfShares();
            if ((invHolding.getInvestmentAccount().getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModePending) != 0)
                balance += invHolding.getNumberOfPendingShares();
            if ((invHolding.getInvestmentAccount().getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0)
                balance += invHolding.getNumberOfForecastedShares();
            Map<String, Double> balances = new HashMap<>();
            for (int i = transactions.size() - 1; i >= 0; i--) {
                // The newest transaction always gets the starting count, even when its status
                // fails the display mode test below.
                if (i == transactions.size() - 1)
                    balances.put(transactions.get(i).getGID(), balance);

                Transaction transaction = transactions.get(i);
                // Transactions whose status shares no bit with the display mode are skipped and do
                // not change the count.
                if ((transaction.getStatus() & invHolding.getInvestmentAccount().getBalanceDisplayMode()) != 0) {
                    balances.put(transaction.getGID(), balance);
                    if (transaction.isInvestmentExchangeTransaction()) {
                        if (invHolding.getSymbol().equals(transaction.getFromSymbol()))
                            balance -= transaction.getFromNumberOfShares();

                        if (invHolding.getSymbol().equals(transaction.getToSymbol()))
                            balance -= transaction.getToNumberOfShares();

                        if (invHolding.getSymbol().equals(transaction.getOriginalFeeCurrency()))
                            balance -= transaction.getFromOriginalFee();
                    } else if (transaction.getTransactionType().equals("InvestmentBuyTransaction")) {
                        balance -= transaction.getNumberOfShares();
                    } else if (transaction.getTransactionType().equals("InvestmentSellTransaction")) {
                        balance += transaction.getNumberOfShares();
                    } else {
                        transaction.getAccount().getCurrencyName();
                        double transactionAmountForHolding = transaction.getAmount();
                        if (transaction.getAccount().isForexAccount()) {
                            transaction.getOriginalCurrency();
                            transactionAmountForHolding = transaction.getOriginalAmount();
                        } else {
                            Log.d("TransactionsBalance", "'transactionAmountForHolding' var calculation for Investment account is missing.");
                        }
                        balance -= transactionAmountForHolding;
                    }
                }
            }
            synchronized (transactionBalances) {
                // The whole map is swapped for a newly built one rather than changed in place.
                transactionBalances = balances;
            }
            if (delegate != null)
                delegate.balancesUpdated(this);
        }
    }

    /**
     * Builds a balance per account, in order of each account's first appearance, and stores every
     * transaction's balance under its GID in one shared map.
     */
    private void searchThreadDidFinishSearchWithResult(List<Transaction> transactions, boolean stop) {
        List<Account> arrAccounts = new ArrayList<>();
        // contains uses equals while the loops below match accounts with !=, so both rely on each
        // transaction sharing the same Account object.
        for(Transaction transaction : transactions) {
            if (!arrAccounts.contains(transaction.getAccount()))
                arrAccounts.add(transaction.getAccount());
        }

        Map<String, Double> balances = new HashMap<>();
        for(Account account : arrAccounts) {
            // In available-balance mode a credit card shows credit limit plus balance, so this
            // branch first finds the balance before the cleared transactions in the list.
            boolean isInvertedZeroBalanceModeForCreditCardAccount = account.getAccountType().equals("CreditCardAccount") && account.getInfoDisplayMode() == Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeAvailableBalance;
            if (isInvertedZeroBalanceModeForCreditCardAccount) {
                // Starts from the opening balance, adds the cleared change since then when the
                // display mode has the cleared flag, then subtracts each cleared transaction in
                // the list.
                double balance = account.getOpeningBalance();
                if ((account.getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared) != 0)
                    balance += account.getBallance() - account.getOpeningBalance();

                for(Transaction transaction : transactions) {
                    if (transaction.getAccount() != account)
                        continue;

                    if ((transaction.getStatus() & Transaction.TransactionStatusEnum.TransactionStatusCleared) == 0)
                        continue;

                    balance -= transaction.realAmount();
                }

                // Second pass goes forward, recording credit limit plus balance after each
                // transaction and applying its amount.
                for(Transaction transaction : transactions) {
                    if (transaction.getAccount() != account)
                        continue;

                    double realBalance = balance + account.getCreditLimit();
                    // Values within 0.0001 of zero are snapped to 0, so -0.00005 shows as 0
                    // instead of a negative zero.
                    if (Math.abs(realBalance) * 1000 >= 0 && Math.abs(realBalance) * 1000 <= 0.1)
                        realBalance = 0;
                    // A pending transaction in an account that hides pending records the current
                    // balance without applying its amount.
                    if ((transaction.getStatus() & Transaction.TransactionStatusEnum.TransactionStatusPending) != 0 && (account.getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModePending) == 0) {
                        balances.put(transaction.getGID(), realBalance);
                        continue;
                    }

                    realBalance = balance + account.getCreditLimit() + transaction.realAmount();
                    if (Math.abs(realBalance) * 1000 >= 0 && Math.abs(realBalance) * 1000 <= 0.1)
                        realBalance = 0;

                    balances.put(transaction.getGID(), realBalance);
                    balance += transaction.realAmount();
                }
            } else {
                // Other accounts start from the opening balance and add only transactions whose
                // status shares a bit with the display mode; the rest still get an entry holding
                // the unchanged running balance.
                double balance = account.getOpeningBalance();
                for(Transaction transaction : transactions) {
                    if (transaction.getAccount() != account)
                        continue;

                    if ((transaction.getStatus() & account.getBalanceDisplayMode()) != 0)
                        balance += transaction.realAmount();

                    if (Math.abs(balance) * 1000 >= 0 && Math.abs(balance) * 1000 <= 0.1)
                        balance = 0;

                    balances.put(transaction.getGID(), balance);
                }
            }
        }
        synchronized (transactionBalances) {
            transactionBalances = balances;
        }
        if (delegate != null)
            delegate.balancesUpdated(this);
    }

    /**
     * With grouping off it returns a sorted copy; with grouping on it sorts and returns the same
     * list it was given.
     */
    private List<Transaction> sortTransactions(List<Transaction> transactions) {
        if (!groupTransactionsByStatus) {
            ArrayList<Transaction> transactions1 = new ArrayList<>(transactions);
            Collections.sort(transactions1,(a,b) -> ArrayHelper.sortTransactionsByDate(a, b, true));
            return transactions1;
        }

        final int statusesWeightCount = statusesWeight.length ;
        // Equal statuses sort by date; two statuses below 8 are ordered by weight; any other pair
        // is ordered by raw status value.
        Collections.sort(transactions, new NullSafeComparator<Transaction>() {
            @Override
            public int compareObj(Transaction obj1, Transaction obj2) {

                if (obj1.getStatus().equals(obj2.getStatus())) {
                    return ArrayHelper.sortTransactionsByDate(obj1, obj2, true);
                } else if(obj1.getStatus() < statusesWeightCount && obj2.getStatus() < statusesWeightCount) {
                    if (statusesWeight[obj1.getStatus()] < statusesWeight[obj2.getStatus()]) {
                        return -1;
                    } else
                        return 1;
                } else {
                    if (obj1.getStatus() < obj2.getStatus())
                        return -1;
                    else
                        return 1;
                }
            }
        });

        return transactions;
    }

    /**
     * Returns 0.0 for any transaction not in the latest map, including every call before the first
     * load.
     */
    public Double balanceForTransaction(Transaction transaction) {
        if (transactionBalances.containsKey(transaction.getGID()))
            return transactionBalances.get(transaction.getGID());
        else
            return 0.0;
    }

    public boolean getGroupTransactionsByStatus() {
        return groupTransactionsByStatus;
    }

    public void load() {
        // The size is only an initial capacity; the list grows as needed.
        List<Transaction> transactions = new ArrayList<>(accounts.size() * 1000 );
        for (Account account : accounts) {
            transactions.addAll(account.transactionsHistory());
            // Forecasted transactions are added only when includeForecasted is set and the
            // account's display mode has the scheduled flag.
            if (includeForecasted && (account.getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0)
                transactions.addAll(account.forecastedTransactionsDTO());
        }
        List<Transaction> resultList = sortTransactions(transactions);
        searchThreadDidFinishSearchWithResult(resultList, resultList.size() == 0);
    }

    public void loadAllAccounts() {
        // Reads every account of the shared manager's user and does not use the accounts given to
        // the factory methods.
        User user = ObdeTraManager.sharedManager().getUser();
        List<Transaction> transactions = new ArrayList<>(1000);
        for (Account account2 : user.getAccounts()) {
            transactions.addAll(account2.transactionsHistory());
            if (includeForecasted && (account2.getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0) {
                transactions.addAll(account2.forecastedTransactionsDTO());
            }
        }
        List<Transaction> resultList = sortTransactions(transactions);
        searchThreadDidFinishSearchWithResult(resultList, resultList.size() == 0);
    }

    /**
     * With a null holding the list stays empty, so the holding overload makes no change and sends
     * no delegate call.
     */
    public void loadHolding() {
        List<Transaction> transactions = new ArrayList<>(1000);
        if (invHolding != null) {
            List<Transaction> allTransactions = new ArrayList<>(invHolding.getInvestmentTransactions().size() +
                    invHolding.getInvestmentExchangeFromTransactions().size() +
                    invHolding.getInvestmentExchangeToTransactions().size());

            allTransactions.addAll(invHolding.getInvestmentTransactions());
            allTransactions.addAll(invHolding.getInvestmentExchangeFromTransactions());
            allTransactions.addAll(invHolding.getInvestmentExchangeToTransactions());

            for (Transaction transaction : allTransactions) {
                // Recorded transactions are filtered by display mode here; forecasted ones added
                // below are filtered only later, inside the balance walk.
                if ((transaction.getStatus() & invHolding.getInvestmentAccount().getBalanceDisplayMode()) != 0)
                    transactions.add(transaction);
            }

            if ((invHolding.getInvestmentAccount().getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0)
                transactions.addAll(invHolding.forecastedTransactionsDTO());
        }
        List<Transaction> resultList = sortTransactions(transactions);
        // Passing the holding selects the share-count overload instead of the per-account one.
        searchThreadDidFinishSearchWithResult(resultList, invHolding);
    }

    public void setGroupTransactionsByStatus(boolean groupTransactionsByStatus) {
        this.groupTransactionsByStatus = groupTransactionsByStatus;
    }

    public void setIncludeForecasted(boolean includeForecasted) {
        this.includeForecasted = includeForecasted;
    }


}
