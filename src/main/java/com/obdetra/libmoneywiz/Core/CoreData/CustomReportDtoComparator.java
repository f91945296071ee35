/*
 * Sorts TransactionDTO objects oldest first by comparing their dates, through one shared instance
 * built in the static block.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;

import java.util.Comparator;

//Orders transaction DTOs for account reports
public final class CustomReportDtoComparator implements Comparator {
    public static final CustomReportDtoComparator INSTANCE;

    @Override
    public final int compare(Object first, Object second) {
        // Both arguments must be TransactionDTO or a ClassCastException follows; a negative result
        // puts the earlier date first.
        return ((TransactionDTO) first).getDate().compareTo(((TransactionDTO) second).getDate());
    }

    private CustomReportDtoComparator() {
    }

    static {
        CustomReportDtoComparator instance = new CustomReportDtoComparator();
        INSTANCE = instance;
    }
}
