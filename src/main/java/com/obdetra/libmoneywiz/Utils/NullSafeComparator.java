/*
 * A comparator base that orders null before any non-null value and treats two nulls as equal. Only
 * pairs of non-null values reach the subclass's compareObj.
 */
package com.obdetra.libmoneywiz.Utils;

import java.util.Comparator;

public abstract class NullSafeComparator<T> implements Comparator<T> {

	public int compare(T t1, T t2) {
		if (t1 == null && t2 == null) {
			return 0;
		} else if (t1 == null) {
			return -1;
		} else if (t2 == null) {
			return 1;
		}
		
		return this.compareObj(t1, t2);
	}
	
	public abstract int compareObj(T t1, T t2);
}
