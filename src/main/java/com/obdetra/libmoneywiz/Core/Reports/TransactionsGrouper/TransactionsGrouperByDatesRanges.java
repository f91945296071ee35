/*
 * Splits transactions into consecutive periods bounded by the dates in groupByObjects, skipping
 * void cheques. Each adjacent pair of dates forms a period that includes its start but not its
 * end, so boundaries d0, d1, d2 give two groups, [d0, d1) and [d1, d2). Each group is named by its
 * start date string and holds that date as group object. Fewer than two boundaries give an empty
 * list, and a pair out of ascending order gives an empty group.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionsGrouperByDatesRanges extends TransactionsGrouper {


    public TransactionsGrouperByDatesRanges() {
        super();
    }

    @Override
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactions) {
        List<TransactionsGroup> groups = new ArrayList<>();

        for(int i = 0; i < groupByObjects.size() - 1; i++) {
            Date dateFrom = (Date) groupByObjects.get(i);
            Date dateTo = (Date) groupByObjects.get(i + 1);

            List<Transaction> transactionsForPeriod = new ArrayList<>();

            for (int j = 0; j < transactions.size(); j++) {
                Transaction transaction = transactions.get(j);
                if (transaction.isVoidCheque()) {
                    continue;
                }
                // A transaction exactly at dateTo falls into the next period, never into two.
                if (DateHelper.isDateLaterOrSameAsDate(transaction.getDate(), dateFrom) && DateHelper.isDateEarlierThanDate(transaction.getDate(), dateTo)) {
                    transactionsForPeriod.add(transaction);
                }
            }

            TransactionsGroup groupee = TransactionsGroup.groupWithName(DateHelper.dateToString(dateFrom), transactionsForPeriod);
            groupee.setGroupObject(dateFrom);
            groups.add(groupee);
        }

        return groups;
    }
}
