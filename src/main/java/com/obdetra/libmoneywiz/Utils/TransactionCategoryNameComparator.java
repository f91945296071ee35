/*
 * Orders Transaction objects by a category string that
 * StringsHelper.transactionCellCategoriesString builds from each transaction's categoriesArray,
 * compared without regard to case. Descending order swaps the operands before the names are
 * compared. Equal or missing names fall back to comparing the GIDs of the unswapped pair.
 */
package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import java.util.Comparator;

public final class TransactionCategoryNameComparator
    implements Comparator {
  private final boolean ascending;

  public TransactionCategoryNameComparator(final boolean ascending) {
    this.ascending = ascending;
  }

  @Override
  public final int compare(final Object obj, final Object obj2) {
    Transaction first = (Transaction) obj;
    Transaction second = (Transaction) obj2;
    Transaction left = first;
    Transaction right = second;
    if(!ascending) {
        left = second;
        right = first;
    }

    String leftCategoryName = StringsHelper.transactionCellCategoriesString(left.categoriesArray());
    String rightCategoryName = StringsHelper.transactionCellCategoriesString(right.categoriesArray());

    // ties are always broken by GID in the original order
    if(leftCategoryName == null &&
            rightCategoryName == null) {
        return first.getGID().compareTo(second.getGID());
    }

    // Because of the swap, a null name sorts first when ascending and last when descending. For
    // example, descending with only the first transaction's name null makes right null, so 1 is
    // returned.
    if(leftCategoryName == null) {
        return -1;
    }

    if(rightCategoryName == null) {
        return 1;
    }

    int namesComparsion = leftCategoryName.compareToIgnoreCase(rightCategoryName);

    if(namesComparsion == 0) {
        return first.getGID().compareTo(second.getGID());
    }

    return namesComparsion;
  }
}
