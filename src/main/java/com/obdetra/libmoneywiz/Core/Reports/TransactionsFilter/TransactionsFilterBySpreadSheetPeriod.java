/*
 * Holds a spreadsheet period for reports, stored as the first entry of the inherited
 * filterObjectsArray. setPeriod replaces the list's contents, getPeriod reads the first entry
 * back, and isValid requires a non-zero value. convertToTransactionsGrouper returns a fresh
 * date-range grouper, and no groupBy objects are set on it here.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouper;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByDatesRanges;

import java.util.ArrayList;
import java.util.List;

public class TransactionsFilterBySpreadSheetPeriod extends TransactionsFilter
{
    private int period;

    public static TransactionsFilterBySpreadSheetPeriod deserializeObject(String data)
    {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(data, TransactionsFilterBySpreadSheetPeriod.class);
    }

    public TransactionsGrouper convertToTransactionsGrouper()
    {
        return new TransactionsGrouperByDatesRanges();
    }

    // Filter setup methods.

    public static TransactionsFilterBySpreadSheetPeriod transactionFilter()
    {
        return transactionFilterForUser(null, null);
    }

    public static TransactionsFilterBySpreadSheetPeriod transactionFilterForUser(User user,  List<?> filterObjectsArray)
    {
        TransactionsFilterBySpreadSheetPeriod transactionsFilter = new TransactionsFilterBySpreadSheetPeriod();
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

    // User Filter protocol.

    public boolean isValid()
    {
        return getPeriod() != 0;
    }

    /**
     * An empty list gives 0, which isValid treats as unset. The cast to Number accepts any numeric
     * type; for example, a Double 3.0 yields 3. A non-numeric first entry throws
     * ClassCastException.
     */
    public int getPeriod()
    {
        if (filterObjectsArray.size() > 0)
        {
            Object obj = filterObjectsArray.get(0);
            return ((Number) obj).intValue();
        }

        return 0;
    }

    /**
     * Clearing first leaves the period as the only entry. The list must already exist, which the
     * factory methods ensure.
     */
    public void setPeriod(int period)
    {
        filterObjectsArray.clear();
        filterObjectsArray.add(period);
    }
}
