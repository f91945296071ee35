package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;

import java.util.Comparator;

/**
 * Raw stateless Comparator for StringHistoryItem, shared through INSTANCE. Ordering comes from
 * ArrayHelper's zero-variant sort.
 */
public final class StringHistoryItemComparator0
    implements Comparator {
  public static final StringHistoryItemComparator0 INSTANCE = new StringHistoryItemComparator0();

  private StringHistoryItemComparator0() {
  }

  @Override
  public final int compare(final Object obj, final Object obj2) {
    StringHistoryItem lhs = (StringHistoryItem) obj;
    StringHistoryItem rhs = (StringHistoryItem) obj2;
    if (lhs.getDate() != null && rhs.getDate() != null) {
        return lhs.getDate().compareTo(rhs.getDate());
    } else if (lhs.getDate() == null && rhs.getDate() != null) {
        return 1;
    } else if (rhs.getDate() == null && lhs.getDate() != null) {
        return -1;
    }

    return 0;
  }
}
