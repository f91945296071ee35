/*
 * Sorts StringHistoryItem objects by their string, Z to A. compare casts both arguments, so any
 * other element type throws ClassCastException.
 */
package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;

import java.util.Comparator;

/**
 * Raw stateless Comparator for StringHistoryItem, shared through INSTANCE. Ordering comes from
 * ArrayHelper's string sort: by string, descending, with items without a string first.
 */
public final class StringHistoryItemStringDescendingComparator
    implements Comparator {
  public static final StringHistoryItemStringDescendingComparator INSTANCE = new StringHistoryItemStringDescendingComparator();

  private StringHistoryItemStringDescendingComparator() {
  }

  @Override
  public final int compare(final Object obj, final Object obj2) {
    StringHistoryItem lhs = (StringHistoryItem) obj;
    StringHistoryItem rhs = (StringHistoryItem) obj2;
    if (lhs.getString() != null && rhs.getString() != null) {
        // The operands are swapped to reverse String's case-sensitive order: "apple" on the left
        // against "Zoo" gives a negative result, so "apple" comes first.
        return rhs.getString().compareTo(lhs.getString());
    } else if (rhs.getString() == null && lhs.getString() != null) {
        // A missing string on the right returns 1, so an item without a string always sorts before
        // one that has a string.
        return 1;
    } else if (lhs.getString() == null && rhs.getString() != null) {
        return -1;
    }

    return 0;
  }
}
