package com.obdetra.androidphone.CustomObjects.DragableSortListView;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Row container of a DragSortListView: each row view of the list's adapter is placed inside one,
 * so the list can move the row while it is dragged.
 */
public class DragSortItemView extends FrameLayout {

    /**
     * Created only by the list's adapter wrapper, which keeps the row view as its only child.
     */
    public DragSortItemView(Context context) {
        super(context);
    }
}
