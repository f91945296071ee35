/*
 * On ACTION_DOWN, onInterceptTouchEvent calls startDrag, which checks that the touch lies on a
 * sortable row's handle and records the row, its list position and the start y. From there
 * onTouchEvent slides that row with setTranslationY. On release, dropPosition picks the target,
 * both positions lose the header count, and the DropListener gets them. A non-null dragView is
 * what marks a drag in progress, and stopDrag clears it. setAdapter wraps every row in a
 * DragSortItemView.
 */
package com.obdetra.androidphone.CustomObjects.DragableSortListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivivik.androidphone_free.R;

/**
 * ListView whose rows can be reordered by dragging them by their drag handle (the row's view with
 * id drag_handle, while it is shown). When a row is let go the DropListener is told the adapter
 * positions it moved from and to; reordering the data is the listener's job.
 */
public class DragSortListView extends ListView {

    /**
     * Told where a dragged row was dropped. Positions are those of the adapter set with
     * setAdapter (header views not counted).
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private boolean dragEnabled = true;

    /**
     * During a drag the row container itself is moved, not a copy of it. This field is null
     * whenever no drag is active.
     */
    private View dragView;
    /**
     * List position of the row being dragged, with header views included.
     */
    private int dragFromPosition = INVALID_POSITION;
    private float dragStartY;
    private final Rect hitRect = new Rect();

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        if (!enabled) {
            // Disabling drag in the middle of a drag puts the row back, and no drop is reported.
            stopDrag();
        }
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is passed through without wrapping, so the list can still be cleared.
        super.setAdapter(adapter == null ? null : new AdapterWrapper(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture away from the child views, so the rest of its events
        // come to onTouchEvent.
        if (dragEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Example: a touch down at y 120 followed by a move to y 180 shifts the row 60
                // pixels down.
                dragView.setTranslationY(ev.getY() - dragStartY);
                break;
            case MotionEvent.ACTION_UP:
                // Read first, because stopDrag sets dragFromPosition back to INVALID_POSITION.
                int from = dragFromPosition;
                // Runs before dropPosition so the dragged row's translation is cleared, and
                // pointToPosition then finds rows at their laid-out places.
                stopDrag();
                int to = dropPosition(ev);
                if (dropListener != null) {
                    // Example: with one header view, dragging list position 2 onto list position 4
                    // reports drop(1, 3).
                    dropListener.drop(from - getHeaderViewsCount(), to - getHeaderViewsCount());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        // Every event of an active drag is consumed, so the list does not scroll while the row is
        // dragged.
        return true;
    }

    /**
     * Starts dragging the row under the finger when the finger is on its visible drag handle.
     */
    private boolean startDrag(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = pointToPosition(x, y);
        if (!isSortablePosition(position)) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(R.id.drag_handle);
        if (handle == null || !handle.isShown()) {
            return false;
        }
        handle.getHitRect(hitRect);
        // getHitRect gives the handle's bounds in its parent's coordinates. This call moves them
        // into the list's coordinates, where x and y were taken.
        offsetDescendantRectToMyCoords((View) handle.getParent(), hitRect);
        if (!hitRect.contains(x, y)) {
            return false;
        }
        dragView = row;
        dragFromPosition = position;
        dragStartY = ev.getY();
        dragView.setAlpha(0.8f);
        // Stops enclosing views, such as a scroll container, from taking over the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    private boolean isSortablePosition(int position) {
        int adapterPosition = position - getHeaderViewsCount();
        // getAdapter's count includes header and footer views. Example: one header, five rows and
        // one footer give a count of 7, so only list positions 1 to 5 are sortable.
        return position != INVALID_POSITION && adapterPosition >= 0
                && getAdapter() != null && adapterPosition < getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    /**
     * The list position of the row under the finger, kept within the sortable rows.
     */
    private int dropPosition(MotionEvent ev) {
        int firstSortable = getHeaderViewsCount();
        int lastSortable = getAdapter().getCount() - getFooterViewsCount() - 1;
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position == INVALID_POSITION) {
            // When the finger is off all rows, a finger above the list picks the first visible row
            // and one below the last child picks the last visible row.
            position = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
            int y = (int) ev.getY();
            // Otherwise the first child whose bottom lies below the finger is taken, which covers
            // a finger in a divider gap or beside the rows.
            for (int i = 0; i < getChildCount(); i++) {
                if (y < getChildAt(i).getBottom()) {
                    position = getFirstVisiblePosition() + i;
                    break;
                }
            }
        }
        // Example: dropping on the footer at list position 6, with sortable range 1 to 5, gives 5.
        return Math.max(firstSortable, Math.min(lastSortable, position));
    }

    private void stopDrag() {
        if (dragView != null) {
            dragView.setTranslationY(0);
            dragView.setAlpha(1f);
        }
        dragView = null;
        dragFromPosition = INVALID_POSITION;
    }

    /**
     * Hands the given adapter's rows to the list, each inside a DragSortItemView.
     */
    private class AdapterWrapper extends BaseAdapter {
        private final ListAdapter adapter;

        AdapterWrapper(ListAdapter adapter) {
            this.adapter = adapter;
            // Forwards the wrapped adapter's change notifications, so the list refreshes when that
            // adapter's data changes.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DragSortItemView itemView;
            View child;
            // A recycled container hands its current child to the wrapped adapter for reuse. If
            // the adapter returns a different view, that view replaces the child.
            if (convertView instanceof DragSortItemView) {
                itemView = (DragSortItemView) convertView;
                View oldChild = itemView.getChildAt(0);
                child = adapter.getView(position, oldChild, DragSortListView.this);
                if (child != oldChild) {
                    itemView.removeAllViews();
                    addToItemView(itemView, child);
                }
            } else {
                child = adapter.getView(position, null, DragSortListView.this);
                itemView = new DragSortItemView(getContext());
                itemView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                addToItemView(itemView, child);
            }
            return itemView;
        }

        /**
         * A row view the adapter keeps and hands out again may still sit in another row container.
         */
        private void addToItemView(DragSortItemView itemView, View child) {
            // A View can have only one parent, and addView throws if the child still has one, so
            // the child is detached first.
            if (child.getParent() instanceof ViewGroup) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
            itemView.addView(child);
        }
    }
}
