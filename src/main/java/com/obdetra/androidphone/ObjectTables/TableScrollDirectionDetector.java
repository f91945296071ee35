/*
 * Infers the scroll direction of an AbsListView from how far its first visible child's top edge
 * moves between onScroll calls, as long as the first visible position stays the same. It notifies
 * its listener on every scroll, and separately whenever the inferred direction flips.
 */
package com.obdetra.androidphone.ObjectTables;

import android.view.View;
import android.widget.AbsListView;

public class TableScrollDirectionDetector implements AbsListView.OnScrollListener {

    /**
     * Moves of this many pixels or fewer leave the direction unchanged.
     */
    private static final int MAX_SCROLL_DIFF = 1;

    boolean isScrollingDown = false;
    boolean isHistoryScrollingDown = false;
    private int oldFirstVisibleItem = -1;
    private int oldTop = -1;
    private OnTableScrollDirectionListener mTableScrollDirectionListener;

    /**
     * Registers itself as the list's scroll listener, replacing any listener set earlier.
     */
    public TableScrollDirectionDetector(AbsListView listView, OnTableScrollDirectionListener tableScrollDirectionListener) {
        listView.setOnScrollListener(this);
        mTableScrollDirectionListener = tableScrollDirectionListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem == oldFirstVisibleItem && absListView.getChildAt(0) != null) {
            // Only reached when a first child exists.
            int newTop = absListView.getChildAt(0).getTop();
            // The top edge moving down means earlier items are coming into view. Example: oldTop
            // -10 and newTop -25 is a 15-pixel move up, so isScrollingDown becomes true.
            if (newTop > oldTop && Math.abs(newTop - oldTop) > MAX_SCROLL_DIFF) {
                isScrollingDown = false;
            } else if (newTop < oldTop && Math.abs(newTop - oldTop)  > MAX_SCROLL_DIFF) {
                isScrollingDown = true;
            }
            oldTop = newTop;
        } else {
            // Reached on the first call (oldFirstVisibleItem starts at -1) or when a different row
            // becomes first. It only records a new baseline, and the direction keeps its previous
            // value.
            View view = absListView.getChildAt(0);
            if (view != null) {
                this.oldFirstVisibleItem = firstVisibleItem;
                this.oldTop = view.getTop();
            }
        }

        // -- Trigger isScrollingDown event state changed
        if (isHistoryScrollingDown != isScrollingDown) {
            // isHistoryScrollingDown holds the previous call's value, so this fires once per flip.
            if (mTableScrollDirectionListener != null) {
                mTableScrollDirectionListener.onTableScrollDirectionChange(absListView, isScrollingDown);
            }
        }

        // Trigger scrolled-to-direction delegate
        if (mTableScrollDirectionListener != null) {
            mTableScrollDirectionListener.onTableScrolledToDirection(absListView, isScrollingDown);
        }

        // Updated last, so the next call compares against this call's result.
        isHistoryScrollingDown = isScrollingDown;
    }

    public  interface OnTableScrollDirectionListener {
        void onTableScrollDirectionChange(AbsListView view, boolean isDown);
        void onTableScrolledToDirection(AbsListView view, boolean isDown);
    }
}
