/*
 * Selects transactions by tag for reports, keeping expense-type or income-type transactions
 * according to isExpense. The inherited filterObjectsArray holds tag GIDs, matched against
 * user.getTags() each time a method runs. filterTransactions gathers from each selected tag's
 * transactions. filterTransactionsFromArray checks a given list against the selected tags'
 * transaction lists. Both hand their result on to the base class's filterTransactionsFromArray,
 * and convertToTransactionsGrouper uses the resolved Tag objects as groups.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouper;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByTags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransactionsFilterByTags extends TransactionsFilter
{
    /**
     * True keeps the withdraw, refund and both transfer types; false keeps only
     * DepositTransaction. It is false by default.
     */
    private boolean isExpense;

    public static TransactionsFilterByTags deserializeObject(String data)
    {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(data, TransactionsFilterByTags.class);
    }

    public TransactionsGrouper convertToTransactionsGrouper()
    {
        TransactionsGrouperByTags transactionsGrouperByTags = new TransactionsGrouperByTags();
        transactionsGrouperByTags.groupByObjects = userFilterObjectsArray();
        return transactionsGrouperByTags;
    }

    // Filtering.

    public List<Transaction> filterTransactions()
    {
        List<Tag> tagsFlatArray = new ArrayList();

        for(Tag tag : this.user.getTags())
        {
            if (this.filterObjectsArray.contains(tag.getGID()))
            {
                tagsFlatArray.add(tag);
            }
        }

        // Filter.

        List<Transaction> resultArray = new ArrayList();
        // Deduplicates by Transaction equality in a hash set. The void check comes before the set
        // is touched, so voided transactions are never recorded.
        Set<Transaction> seenTransactions = new HashSet<Transaction>();

        for(Tag tag : tagsFlatArray)
        {
            // A transaction with several selected tags is collected only once here.
            for (Transaction transaction : tag.getTransactions())
            {
                // Don't add voided transactions.
                if (transaction.isVoidCheque()) continue;

                // For example, a withdrawal tagged A and B, with both tags selected, is added
                // while walking A. Under B, add returns false and the withdrawal is skipped.
                if (!seenTransactions.add(transaction)) continue;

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

        // A copy of the result list goes to the base class's method, which is called explicitly
        // instead of this class's override below.
        return super.filterTransactionsFromArray(new ArrayList(resultArray));
    }

    /**
     * Output is grouped by tag in user.getTags() order, then by input order within each tag. A
     * transaction already taken for an earlier tag is skipped, so each appears once. No void check
     * is made here.
     */
    public List<Transaction> filterTransactionsFromArray(List<Transaction> transactions)
    {
        // User filter arrays.

        List<Tag> tagsFlatArray = new ArrayList();

        for(Tag tag : this.user.getTags())
        {
            if (this.filterObjectsArray.contains(tag.getGID()))
            {
                tagsFlatArray.add(tag);
            }
        }

        // Filter.

        List<Transaction> filteredTransactions = new ArrayList();

        for(Tag tag : tagsFlatArray)
        {
            for(Transaction transaction : transactions)
            {
                // Both this check and tag.getTransactions().contains scan their lists. The work
                // therefore grows with the number of tags times the input size times the result
                // and tag list sizes.
                if (filteredTransactions.contains(transaction)) continue;

                if (tag.getTransactions().contains(transaction))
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
        }

        // As in filterTransactions, the result then passes through the base class's
        // filterTransactionsFromArray.
        return super.filterTransactionsFromArray(filteredTransactions);
    }

    // Filter setup methods.

    public static TransactionsFilterByTags transactionFilter()
    {
        return transactionFilterForUser(null, null);
    }

    public static TransactionsFilterByTags transactionFilterForUser(User user,  List<?> filterObjectsArray)
    {
        TransactionsFilterByTags transactionsFilter = new TransactionsFilterByTags();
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
     * Returns the groups in user.getTags() order. There is no entry for "none".
     */
    public List<Object> userFilterObjectsArray()
    {
        List<Object> userFilterObjectsArray = new ArrayList();

        for(Tag tag : user.getTags())
        {
            if (this.filterObjectsArray.contains(tag.getGID()))
            {
                userFilterObjectsArray.add(tag);
            }
        }

        return userFilterObjectsArray;
    }
}
