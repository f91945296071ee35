/*
 * Sorts StringHistoryItem objects by date, newest first. compare casts both arguments, so
 * comparing any other type throws ClassCastException.
 */
package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;

import java.util.Comparator;

/**
 * Raw stateless Comparator for StringHistoryItem, shared through INSTANCE. Ordering comes from
 * ArrayHelper's date sort: by date, newest first, with undated items first.
 */
public final class StringHistoryItemDateDescendingComparator
    implements Comparator {
  public static final StringHistoryItemDateDescendingComparator INSTANCE = new StringHistoryItemDateDescendingComparator();

  private StringHistoryItemDateDescendingComparator() {
  }

  @Override
  public final int compare(final Object obj, final Object obj2) {
    StringHistoryItem lhs = (StringHistoryItem) obj;
    StringHistoryItem rhs = (StringHistoryItem) obj2;
    if (lhs.getDate() != null && rhs.getDate() != null) {
        // The operands are swapped to reverse the natural Date order: a later date on the left
        // gives a negative result, so it sorts before an earlier one.
        return rhs.getDate().compareTo(lhs.getDate());
    } else if (rhs.getDate() == null && lhs.getDate() != null) {
        return 1;
    } else if (lhs.getDate() == null && rhs.getDate() != null) {
        return -1;
    }

    // Two undated items compare equal, so a stable sort such as Collections.sort keeps their
    // original order.
    return 0;
  }
}
