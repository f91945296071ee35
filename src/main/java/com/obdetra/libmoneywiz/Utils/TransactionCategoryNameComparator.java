package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import java.util.Comparator;

/**
 * Raw Comparator that orders transactions by category name through ArrayHelper. The flag chooses
 * the direction, and non-Transaction elements fail the cast.
 */
public final class TransactionCategoryNameComparator
    implements Comparator {
  private final boolean ascending;

  public TransactionCategoryNameComparator(final boolean ascending) {
    this.ascending = ascending;
  }

  @Override
  public final int compare(final Object obj, final Object obj2) {
    return ArrayHelper._lambda$sortTransactionsByCategoryName$6(this.ascending, (Transaction) obj, (Transaction) obj2);
  }
}
