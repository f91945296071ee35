/*
 * Orders Transaction objects by passing each pair, together with the ascending flag fixed at
 * construction, to ArrayHelper.sortTransactionsByDate and returning its result unchanged.
 */
package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import java.util.Comparator;

public final class ReportTransactionsComparator
    implements Comparator {
  private final boolean ascending;

  public ReportTransactionsComparator(final boolean ascending) {
    this.ascending = ascending;
  }

  @Override
  public final int compare(final Object obj, final Object obj2) {
    return ArrayHelper.sortTransactionsByDate((Transaction) obj, (Transaction) obj2, this.ascending);
  }
}
