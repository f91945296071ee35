/*
 * Sorts StringHistoryItem objects by their string, A to Z. compare casts both arguments, so any
 * other element type throws ClassCastException.
 */
package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;

import java.util.Comparator;

/**
 * Raw stateless Comparator for StringHistoryItem, shared through INSTANCE. Ordering comes from
 * ArrayHelper's string sort: by string, ascending, with items without a string last.
 */
public final class StringHistoryItemStringAscendingComparator
    implements Comparator {
  public static final StringHistoryItemStringAscendingComparator INSTANCE = new StringHistoryItemStringAscendingComparator();

  private StringHistoryItemStringAscendingComparator() {
  }

  @Override
  public final int compare(final Object obj, final Object obj2) {
    StringHistoryItem lhs = (StringHistoryItem) obj;
    StringHistoryItem rhs = (StringHistoryItem) obj2;
    if (lhs.getString() != null && rhs.getString() != null) {
        // String.compareTo compares UTF-16 code units and is case-sensitive, so for example "Zoo"
        // sorts before "apple".
        return lhs.getString().compareTo(rhs.getString());
    } else if (lhs.getString() == null && rhs.getString() != null) {
        // A missing string on the left returns 1, which puts that item after every item that has a
        // string.
        return 1;
    } else if (rhs.getString() == null && lhs.getString() != null) {
        return -1;
    }

    // Two items without strings compare equal, so a stable sort keeps them in their original
    // order.
    return 0;
  }
}
