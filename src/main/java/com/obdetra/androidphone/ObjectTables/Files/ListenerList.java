/*
 * Keeps an ordered list of listeners and calls a FireHandler on each one; fireEvent walks a copy,
 * so a listener may add or remove listeners while being notified.
 */
package com.obdetra.androidphone.ObjectTables.Files;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {

	private List<L> listenerList = new ArrayList<L>();

	public void add(L listener) {
		listenerList.add(listener);
	}

	public void fireEvent(FireHandler<L> handler) {
		List<L> copy = new ArrayList<L>(listenerList);
		for (L l : copy) {
			handler.fireEvent(l);
		}
	}

	public List<L> getListenerList() {
		return listenerList;
	}

	public void remove(L listener) {
		listenerList.remove(listener);
	}

	public static interface FireHandler<L> {
		void fireEvent(L listener);
	}
}
