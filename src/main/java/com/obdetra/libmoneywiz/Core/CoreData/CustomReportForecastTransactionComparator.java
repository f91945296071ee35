/*
 * Sorts Transaction objects newest first by their date field, through one shared instance created
 * in the static block.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import java.util.Comparator;

//Orders forecast transactions for a custom report
public final class CustomReportForecastTransactionComparator implements Comparator {
    public static final CustomReportForecastTransactionComparator INSTANCE;

    /**
     * The arguments are swapped in the call, so a later date yields a negative result and sorts
     * ahead.
     */
    @Override
    public final int compare(Object first, Object second) {
        // Newest first.
        return ((Transaction) second).date.compareTo(((Transaction) first).date);
    }

    /**
     * The private constructor keeps INSTANCE as the only comparator object.
     */
    private CustomReportForecastTransactionComparator() {
    }

    static {
        CustomReportForecastTransactionComparator instance = new CustomReportForecastTransactionComparator();
        INSTANCE = instance;
    }
}
