/*
 * Compares two StringHistoryItem objects by getDate for sorting. Any other argument type makes the
 * casts throw ClassCastException.
 */
package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;

import java.util.Comparator;

/**
 * Raw stateless Comparator for StringHistoryItem, shared through INSTANCE. Ordering comes from
 * ArrayHelper's date sort: by date, oldest first, with undated items last.
 */
public final class StringHistoryItemDateAscendingComparator
    implements Comparator {
  public static final StringHistoryItemDateAscendingComparator INSTANCE = new StringHistoryItemDateAscendingComparator();

  private StringHistoryItemDateAscendingComparator() {
  }

  @Override
  public final int compare(final Object obj, final Object obj2) {
    StringHistoryItem lhs = (StringHistoryItem) obj;
    StringHistoryItem rhs = (StringHistoryItem) obj2;
    // When both items have a date, the dates' own compareTo decides.
    if (lhs.getDate() != null && rhs.getDate() != null) {
        return lhs.getDate().compareTo(rhs.getDate());
    } else if (lhs.getDate() == null && rhs.getDate() != null) {
        // Only the left item lacks a date, so it sorts after the other. Example: a date-less item
        // listed first ends up after a dated one.
        return 1;
    } else if (rhs.getDate() == null && lhs.getDate() != null) {
        return -1;
    }

    // Two undated items count as equal, so a stable sort keeps their existing order.
    return 0;
  }
}
