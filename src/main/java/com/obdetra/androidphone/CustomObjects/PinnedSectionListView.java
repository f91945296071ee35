/*
 * Draws a copy of the current section's header row over the top of the list, after the children
 * are drawn. dispatchDraw walks back from the first visible position to the nearest pinned row and
 * skips drawing when that row is fully shown. Otherwise it binds the copy through the adapter's
 * getView and sizes it to the content width. It moves the copy up when the next header reaches it,
 * then draws an optional shadow below. pinnedView, pinnedPosition and pinnedViewType cache the
 * copy between frames.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header row of the section being scrolled through drawn at its top.
 * Which rows are headers is told by the adapter (PinnedSectionListAdapter.isItemViewTypePinned);
 * the next header pushes the pinned one up as it arrives.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Adapter of a PinnedSectionListView: rows whose view type is pinned are section headers.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * Converted to pixels on every draw. Example: at density 2.0 the shadow is 16 pixels tall.
     */
    private static final int SHADOW_HEIGHT_DP = 8;

    private boolean shadowVisible = true;
    private final GradientDrawable shadowDrawable = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x66000000, 0x00000000 });
    private View pinnedView;
    private int pinnedPosition = AdapterView.INVALID_POSITION;
    /**
     * View type of pinnedView; it is -1 before any header has been bound.
     */
    private int pinnedViewType = -1;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setShadowVisible(boolean visible) {
        shadowVisible = visible;
        invalidate();
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        // INVALID_POSITION never equals a found section position, so the next draw calls getView
        // again with the new data.
        pinnedPosition = AdapterView.INVALID_POSITION;
    }

    private PinnedSectionListAdapter getPinnedAdapter() {
        ListAdapter adapter = getAdapter();
        // ListView wraps the adapter in a HeaderViewListAdapter once header or footer views are
        // added, and the section test needs the inner adapter.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
    }

    private boolean isPinnedPosition(PinnedSectionListAdapter adapter, int listPosition) {
        int position = listPosition - getHeaderViewsCount();
        // List header and footer views fall outside the adapter, so they are never pinned.
        if (position < 0 || position >= adapter.getCount()) {
            return false;
        }
        return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        PinnedSectionListAdapter adapter = getPinnedAdapter();
        int first = getFirstVisiblePosition();
        if (adapter == null || getChildCount() == 0) {
            return;
        }

        // The section the top row belongs to.
        int sectionPosition = first;
        // Example: first visible position 7, with a header at 4 and none at 5 to 7, stops at 4.
        while (sectionPosition >= 0 && !isPinnedPosition(adapter, sectionPosition)) {
            sectionPosition--;
        }
        // Rows above the first header belong to no section, so nothing is pinned.
        if (sectionPosition < 0) {
            return;
        }
        // A header row that is fully on screen at the top needs no copy drawn over it.
        if (sectionPosition == first && getChildAt(0).getTop() >= getPaddingTop()) {
            return;
        }

        int adapterPosition = sectionPosition - getHeaderViewsCount();
        int viewType = adapter.getItemViewType(adapterPosition);
        if (pinnedView == null || pinnedPosition != sectionPosition) {
            // The old view is offered for reuse only when it has the same view type, as getView
            // expects.
            pinnedView = adapter.getView(adapterPosition, pinnedViewType == viewType ? pinnedView : null, this);
            pinnedPosition = sectionPosition;
            pinnedViewType = viewType;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());

        // The next header on screen pushes the pinned one up.
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (isPinnedPosition(adapter, first + i)) {
                int nextTop = getChildAt(i).getTop() - getPaddingTop();
                if (nextTop < pinnedView.getMeasuredHeight()) {
                    // Example: a pinned view 40 pixels tall and a next header 25 pixels below the
                    // padding give an offset of -15, so the copy is drawn 15 pixels higher.
                    offset = nextTop - pinnedView.getMeasuredHeight();
                }
                break;
            }
        }

        int save = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        pinnedView.draw(canvas);
        if (shadowVisible) {
            int shadowHeight = (int) (SHADOW_HEIGHT_DP * getResources().getDisplayMetrics().density);
            shadowDrawable.setBounds(0, pinnedView.getMeasuredHeight(), width, pinnedView.getMeasuredHeight() + shadowHeight);
            shadowDrawable.draw(canvas);
        }
        canvas.restoreToCount(save);
    }
}
