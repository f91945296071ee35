/*
 * Selects transactions by payee for reports, keeping expense-type or income-type transactions
 * according to isExpense. The inherited filterObjectsArray holds payee GIDs, which both filtering
 * methods resolve against user.getPayees(). filterTransactions starts from each selected payee's
 * own transactions. filterTransactionsFromArray instead checks each given transaction's payee
 * against the selection. convertToTransactionsGrouper turns the same selection into payee groups
 * through the user's sorted payee list.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouper;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByPayee;

import java.util.ArrayList;
import java.util.List;

public class TransactionsFilterByPayees extends TransactionsFilter
{
    /**
     * True keeps the withdraw, refund and both transfer types; false keeps only
     * DepositTransaction. It is false by default and after deserializing JSON that lacks it.
     */
    private boolean isExpense;

    public static TransactionsFilterByPayees deserializeObject(String data)
    {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(data, TransactionsFilterByPayees.class);
    }

    public TransactionsGrouper convertToTransactionsGrouper()
    {
        TransactionsGrouperByPayee transactionsGrouperByPayees = new TransactionsGrouperByPayee();
        transactionsGrouperByPayees.groupByObjects = userFilterObjectsArray();
        return transactionsGrouperByPayees;
    }

    // Filtering.

    public List<Transaction> filterTransactions()
    {
        // Selection entries that match no payee GID are ignored.
        List<Payee> payeeFlatArray = new ArrayList();

        for(Payee payee : this.user.getPayees())
        {
            if (this.filterObjectsArray.contains(payee.getGID()))
            {
                payeeFlatArray.add(payee);
            }
        }

        // Filter.

        List<Transaction> resultArray = new ArrayList();

        // Results are grouped by payee in user.getPayees() order. Each group holds what
        // payee.transactions() returns, minus voided and wrong-kind transactions.
        for(Payee payee : payeeFlatArray)
        {
            for (Transaction transaction : payee.transactions())
            {
                // Don't add voided transactions.
                if (transaction.isVoidCheque()) continue;

                if (isExpense)
                {
                    if (
                            !transaction.getTransactionType().equals("WithdrawTransaction") &&
                                    !transaction.getTransactionType().equals("RefundTransaction") &&
                                    !transaction.getTransactionType().equals("TransferDepositTransaction") &&
                                    !transaction.getTransactionType().equals("TransferWithdrawTransaction")) continue;
                    resultArray.add(transaction);
                }
                else
                {
                    if (!transaction.getTransactionType().equals("DepositTransaction")) continue;
                    resultArray.add(transaction);
                }
            }
        }

        return resultArray;
    }

    /**
     * The result keeps input order. Voided transactions in the input are not removed here.
     */
    public List<Transaction> filterTransactionsFromArray(List<Transaction> transactions)
    {
        // User filter arrays.

        List<Payee> payeeFlatArray = new ArrayList();

        for(Payee payee : this.user.getPayees())
        {
            if (this.filterObjectsArray.contains(payee.getGID()))
            {
                payeeFlatArray.add(payee);
            }
        }

        // Filter.

        List<Transaction> filteredTransactions = new ArrayList();

        for(Transaction transaction : transactions)
        {
            // A result of -1 means the transaction's payee is not among the selected ones, and any
            // other value means a match. The type test runs only for matched transactions.
            if (Payee.arrayContainsObject(payeeFlatArray, transaction.getPayee()) != -1)
            {
                if (this.isExpense)
                {
                    if (
                            !transaction.getTransactionType().equals("WithdrawTransaction") &&
                                    !transaction.getTransactionType().equals("RefundTransaction") &&
                                    !transaction.getTransactionType().equals("TransferDepositTransaction") &&
                                    !transaction.getTransactionType().equals("TransferWithdrawTransaction")) continue;
                    filteredTransactions.add(transaction);
                }
                else
                {
                    if (!transaction.getTransactionType().equals("DepositTransaction")) continue;
                    filteredTransactions.add(transaction);
                }
            }
        }

        return filteredTransactions;
    }

    // Filter setup methods.

    public static TransactionsFilterByPayees transactionFilter()
    {
        return transactionFilterForUser(null, null);
    }

    /**
     * The caller's list is copied into a fresh one, and null yields an empty selection.
     * transactionFilter() also leaves the user null, so setUser must be called before filtering.
     */
    public static TransactionsFilterByPayees transactionFilterForUser(User user, List<?> filterObjectsArray)
    {
        TransactionsFilterByPayees transactionsFilter = new TransactionsFilterByPayees();
        transactionsFilter.setUser(user);
        transactionsFilter.filterObjectsArray = new ArrayList();
        if (filterObjectsArray != null)
        {
            for (Object object : filterObjectsArray)
            {
                transactionsFilter.filterObjectsArray.add(object);
            }
        }
        return transactionsFilter;
    }

    // Transactions Filter protocol.

    public void setIsExpense( boolean isExpense)
    {
        this.isExpense = isExpense;
    }

    /**
     * Returns Payee objects in user.payeesSortedArray() order, not user.getPayees() order. The
     * grouper's order can therefore differ from the order filterTransactions produces.
     */
    public List<Object> userFilterObjectsArray()
    {
        List<Object> userFilterObjectsArray = new ArrayList();

        List<Payee> payeesSortedArray = user.payeesSortedArray();

        for(Payee payee : payeesSortedArray)
        {
            if (this.filterObjectsArray.contains(payee.getGID()))
            {
                userFilterObjectsArray.add(payee);
            }
        }

        return userFilterObjectsArray;
    }
}
