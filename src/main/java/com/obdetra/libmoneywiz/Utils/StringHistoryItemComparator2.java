package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;

import java.util.Comparator;

/**
 * Raw stateless Comparator for StringHistoryItem, shared through INSTANCE. Ordering comes from
 * ArrayHelper's second-variant sort.
 */
public final class StringHistoryItemComparator2
    implements Comparator {
  public static final StringHistoryItemComparator2 INSTANCE = new StringHistoryItemComparator2();

  private StringHistoryItemComparator2() {
  }

  @Override
  public final int compare(final Object obj, final Object obj2) {
    return ArrayHelper._lambda$sortStringHistoryItemArray$2((StringHistoryItem) obj, (StringHistoryItem) obj2);
  }
}
