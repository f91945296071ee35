/*
 * Sorts CategoryAssigment objects by ascending assignment number, so the lowest number comes
 * first; callers use the shared INSTANCE.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import java.util.Comparator;

//Orders category assignments when picking a transaction's main category
public final class TransactionMainCategoryComparator implements Comparator {
    public static final TransactionMainCategoryComparator INSTANCE;

    @Override
    public final int compare(Object first, Object second) {
        // Both arguments must be CategoryAssigment; equal assignment numbers compare as zero, so
        // they count as tied.
        return ((CategoryAssigment) first).getAssigmentNumber().compareTo(((CategoryAssigment) second).getAssigmentNumber());
    }

    private TransactionMainCategoryComparator() {
    }

    static {
        TransactionMainCategoryComparator instance = new TransactionMainCategoryComparator();
        INSTANCE = instance;
    }
}
