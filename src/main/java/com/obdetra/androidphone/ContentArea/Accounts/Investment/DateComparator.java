/*
 * Sorts price points by date, oldest first, for ChartHtmlCallback. The stored callback reference
 * plays no part in the comparison.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;

import java.util.Comparator;

class DateComparator implements Comparator<InvestmentObjectInfo> {

    final ChartHtmlCallback htmlCallback;

    DateComparator(ChartHtmlCallback htmlCallback) {
        this.htmlCallback = htmlCallback;
    }

    @Override
    public int compare(InvestmentObjectInfo a, InvestmentObjectInfo b) {
        // A null point or date compares as equal instead of throwing. The HTML step later skips
        // such points.
        if (a == null || a.getDate() == null || b == null || b.getDate() == null) {
            return 0;
        }
        return a.getDate().compareTo(b.getDate());
    }
}
