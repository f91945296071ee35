/*
 * Orders Transaction objects by comparing the strings Transaction.tableViewCellDescriptionString
 * returns for each, with a flag fixed at construction that reverses the order.
 */
package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import java.util.Comparator;

public final class ReportTransactionsAltComparator
    implements Comparator {
  private final boolean ascending;

  public ReportTransactionsAltComparator(final boolean ascending) {
    this.ascending = ascending;
  }

  @Override
  public final int compare(final Object obj, final Object obj2) {
    Transaction o1 = (Transaction) obj;
    Transaction o2 = (Transaction) obj2;
    // String.compareTo is case-sensitive, so "Zoo" sorts before "apple" because uppercase letters
    // have lower char codes.
    int result = Transaction.tableViewCellDescriptionString(o1).compareTo(Transaction.tableViewCellDescriptionString(o2));

    if (!ascending) {
        result = -result;
    }

    return result;
  }
}
