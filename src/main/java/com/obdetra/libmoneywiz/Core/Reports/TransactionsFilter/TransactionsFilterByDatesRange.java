/*
 * Selects transactions whose date lies between a from and a to date, for reports.
 * filterTransactions gathers every account's transaction history from the user and tests each one
 * with acceptTransaction. It then passes the survivors to the base class's
 * filterTransactionsFromArray. This class's own filterTransactionsFromArray applies only the date
 * test to a given list. isValid needs both dates, and convertToTransactionsGrouper hands them to a
 * date-range grouper.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouper;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByDatesRanges;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionsFilterByDatesRange extends TransactionsFilter
{
    private Date fromDate;
    private Date toDate;

    /**
     * Both bounds start null. Gson uses this no-arg constructor, so JSON that omits a date leaves
     * it null and the filter reports invalid.
     */
    public TransactionsFilterByDatesRange()
    {
        this.fromDate = null;
        this.toDate = null;
    }

    public static TransactionsFilterByDatesRange deserializeObject(String data)
    {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(data, TransactionsFilterByDatesRange.class);
    }

    public TransactionsGrouper convertToTransactionsGrouper()
    {
        TransactionsGrouperByDatesRanges transactionsGrouperByDatesRanges = new TransactionsGrouperByDatesRanges();
        // If either bound is missing, the grouper keeps whatever groupByObjects it starts with.
        // Otherwise the list is [fromDate, toDate], in that order.
        if (fromDate != null && toDate != null)
        {
            List groupByObjects = new ArrayList();
            groupByObjects.add(this.fromDate);
            groupByObjects.add(this.toDate);
            transactionsGrouperByDatesRanges.groupByObjects = groupByObjects;
        }
        return transactionsGrouperByDatesRanges;
    }

    // Filtering.

    /**
     * Collects the transactions of all user accounts that fall in the date range.
     */
    public List<Transaction> filterTransactions()
    {
        List<Transaction> filteredTransactions = new ArrayList();

        for(Account account : this.user.getAccounts())
        {
            for(Transaction transaction : account.transactionsHistory())
            {
                if (acceptTransaction(transaction)) filteredTransactions.add(transaction);
            }
        }

        // This calls the base class's version explicitly, not the override below.
        return super.filterTransactionsFromArray(filteredTransactions);
    }

    public List<Transaction> filterTransactionsFromArray(List<Transaction> transactions)
    {
        // Filter.
        List<Transaction> filteredTransactions = new ArrayList();
        for(Transaction transaction : transactions)
        {
            if (acceptTransaction(transaction)) filteredTransactions.add(transaction);
        }

        return filteredTransactions;
    }

    // Utils.

    private boolean acceptTransaction(Transaction transaction)
    {
        // A null entry is rejected before getDate() is reached.
        if (transaction == null) return false;

        // Both helper results must be true. The lower bound goes through the or-same check and the
        // upper bound through the strict later-than check, so the two ends are not treated alike.
        return DateHelper.isDateEarlierOrSameAsDate(fromDate, transaction.getDate()) && DateHelper.isDateLaterThanDate(toDate, transaction.getDate());
    }

    // Filter setup methods.

    public static TransactionsFilterByDatesRange transactionFilter()
    {
        return transactionFilterForUser(null, null);
    }

    /**
     * Gives a filter with a user and an empty selection. The range itself comes only from
     * setFromDate and setToDate.
     */
    public static TransactionsFilterByDatesRange transactionFilterForUser(User user)
    {
        return transactionFilterForUser(user, null);
    }

    public static TransactionsFilterByDatesRange transactionFilterForUser(User user, List<?> filterObjectsArray)
    {
        TransactionsFilterByDatesRange transactionsFilter = new TransactionsFilterByDatesRange();
        transactionsFilter.setUser(user);
        // The selection is copied, but this class's date logic never reads it.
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

    // User Filter protocol.

    public boolean isValid()
    {
        return this.fromDate != null && this.toDate != null;
    }

    public void setFromDate(Date fromDate)
    {
        this.fromDate = fromDate;
    }

    public void setToDate(Date toDate)
    {
        this.toDate = toDate;
    }
}
