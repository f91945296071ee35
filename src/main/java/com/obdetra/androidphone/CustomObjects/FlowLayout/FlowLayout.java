/*
 * Places the visible children in rows, left to right. onMeasure walks them once to measure each
 * child and add up the row heights. onLayout walks them again in the same order and works out the
 * row breaks a second time from the measured widths, since no break positions are stored between
 * the passes. A MATCH_PARENT child is measured to exactly the space left in its row, so onLayout
 * then finds that it fits. Children carry FlowLayout.LayoutParams, which the generate methods
 * supply or convert to.
 */
package com.obdetra.androidphone.CustomObjects.FlowLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit.
 * A child whose width is MATCH_PARENT takes what is left of its line (or a whole new line when
 * less than its minimum width is left).
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Content width available to one row. Under UNSPECIFIED the size has no meaning, so it is
        // not used for wrapping.
        int maxLineWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // When unbounded, measuring never wraps: every child goes on one line, and the width comes
        // from widestLine.
        boolean unbounded = widthMode == MeasureSpec.UNSPECIFIED;

        // x is the width already used in the current row, margins included, counted from the left
        // content edge; 0 means the row is empty.
        int x = 0;
        int lineHeight = 0;
        int totalHeight = 0;
        int widestLine = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int horizontalMargins = lp.leftMargin + lp.rightMargin;
            // Padding and the child's vertical margins count as used space, so the child's height
            // spec leaves room for them.
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);

            // A MATCH_PARENT child fills the rest of its row, but only when the row has a width
            // limit.
            if (lp.width == LayoutParams.MATCH_PARENT && !unbounded) {
                int left = maxLineWidth - x - horizontalMargins;
                // Example: maxLineWidth 300, x 250, no margins, minimum width 80. Then left is 50,
                // which is below 80, so a new row starts and left becomes 300. The x > 0 check
                // means a child at the start of a row is never pushed further down; it takes the
                // full width even if that is below its minimum.
                if (left < child.getMinimumWidth() && x > 0) {
                    totalHeight += lineHeight;
                    x = 0;
                    lineHeight = 0;
                    left = maxLineWidth - horizontalMargins;
                }
                // Math.max keeps the size from going negative when the margins alone are wider
                // than the row.
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, left), MeasureSpec.EXACTLY), childHeightSpec);
            } else {
                // AT_MOST maxLineWidth keeps a WRAP_CONTENT child from being measured wider than
                // one row.
                int childWidthSpec = unbounded
                        ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                        : getChildMeasureSpec(MeasureSpec.makeMeasureSpec(maxLineWidth, MeasureSpec.AT_MOST), horizontalMargins, lp.width);
                child.measure(childWidthSpec, childHeightSpec);
                // The break is decided after measuring, because the child's width is needed.
                // Because of x > 0, a child wider than the row sits alone on its own row rather
                // than leaving an empty row before it.
                if (!unbounded && x > 0 && x + child.getMeasuredWidth() + horizontalMargins > maxLineWidth) {
                    totalHeight += lineHeight;
                    x = 0;
                    lineHeight = 0;
                }
            }
            x += child.getMeasuredWidth() + horizontalMargins;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            // widestLine records the longest row, which becomes the width when the width is not
            // EXACTLY.
            widestLine = Math.max(widestLine, x);
        }
        // The last row's height is added here, because the loop adds a row's height only when a
        // new row starts.
        totalHeight += lineHeight;

        // EXACTLY takes the given size as it is; otherwise the width is the widest row plus
        // padding, capped below when the mode is AT_MOST.
        int width = widthMode == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec)
                : widestLine + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        // resolveSize fits the content height, raised to the minimum height, to the height spec's
        // mode and size.
        int height = resolveSize(Math.max(totalHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right content edge, in the layout's own coordinates.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Same break rule as onMeasure: the row is not empty and this child's margin box would
            // pass the right content edge.
            if (x > getPaddingLeft() && x + lp.leftMargin + childWidth + lp.rightMargin > maxRight) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + childWidth, top + childHeight);
            // The next child starts after this child's right margin.
            x = left + childWidth + lp.rightMargin;
            lineHeight = Math.max(lineHeight, childHeight + lp.topMargin + lp.bottomMargin);
        }
    }

    /**
     * When this returns false, ViewGroup converts the params through
     * generateLayoutParams(ViewGroup.LayoutParams) before adding the child.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are copied only when the source params already have them.
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /**
     * Layout parameters of a FlowLayout child: its size and margins.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }
}
