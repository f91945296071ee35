/*
 * Wraps a single content view beneath a row of icons and turns a downward drag, started while the
 * content cannot scroll further up, into a pull that shifts the content down by half the finger's
 * travel. onInterceptTouchEvent decides when a pull starts. onTouchEvent moves the content,
 * highlights the icon nearest the finger once the full height is reached, and on release animates
 * the content back and reports the icon if the pull was complete. pulling, downX and downY carry
 * the gesture between the two methods. A Config gathers icons, colours, height and listener, and
 * applyConfig rebuilds the row from it.
 */
package com.obdetra.androidphone.CustomObjects.ChromeLikePull;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout whose content can be pulled down, when it is scrolled to its top, to show a row of icons
 * above it. Pulled all the way (the maximum height) and let go, the icon under the finger is
 * selected and the listener told its index. Set up through makeConfig()...setTo(layout).
 */
public class ChromeLikeSwipeLayout extends FrameLayout {

    public interface IOnItemSelectedListener {
        void onItemSelected(int index);
    }

    /**
     * Settings of a ChromeLikeSwipeLayout, applied with setTo.
     */
    public static class Config {
        private final List<Integer> icons = new ArrayList<>();
        private Integer backgroundColor;
        private Integer circleColor;
        /**
         * -1 keeps the layout's default height; only positive values are applied.
         */
        private int maxHeight = -1;
        private IOnItemSelectedListener listener;

        public Config addIcon(int iconResId) {
            icons.add(iconResId);
            return this;
        }

        public Config backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Config circleColor(int color) {
            circleColor = color;
            return this;
        }

        public Config setMaxHeight(int maxHeightPx) {
            maxHeight = maxHeightPx;
            return this;
        }

        public Config listenItemSelected(IOnItemSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public void setTo(ChromeLikeSwipeLayout layout) {
            layout.applyConfig(this);
        }
    }

    public static Config makeConfig() {
        return new Config();
    }

    /**
     * Default height of the icons row and of a full pull, in dp; converted through dp() at
     * construction.
     */
    private static final int DEFAULT_MAX_HEIGHT_DP = 96;
    private static final int CIRCLE_SIZE_DP = 48;
    /**
     * The content moves half as far as the finger, so a 200 px drag moves it 100 px.
     */
    private static final float PULL_RESISTANCE = 0.5f;

    private final LinearLayout iconsRow;
    private final List<ImageView> iconViews = new ArrayList<>();
    private int maxHeight;
    private int circleColor = 0x33000000;
    private IOnItemSelectedListener listener;

    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * True from the move that starts a pull until the finger lifts or the gesture is cancelled.
     */
    private boolean pulling = false;

    public ChromeLikeSwipeLayout(Context context) {
        this(context, null);
    }

    public ChromeLikeSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        maxHeight = dp(DEFAULT_MAX_HEIGHT_DP);

        iconsRow = new LinearLayout(context);
        iconsRow.setOrientation(LinearLayout.HORIZONTAL);
        iconsRow.setGravity(Gravity.CENTER);
        iconsRow.setVisibility(INVISIBLE);
        // Added as the first child, so children declared in XML come after it and the last of them
        // is the pulled content.
        addView(iconsRow, new LayoutParams(LayoutParams.MATCH_PARENT, maxHeight, Gravity.TOP));
    }

    private void applyConfig(Config config) {
        if (config.maxHeight > 0) {
            maxHeight = config.maxHeight;
            iconsRow.getLayoutParams().height = maxHeight;
            iconsRow.requestLayout();
        }
        if (config.backgroundColor != null) {
            iconsRow.setBackgroundColor(config.backgroundColor);
        }
        if (config.circleColor != null) {
            circleColor = config.circleColor;
        }
        // Unlike the colours, the listener is taken as it is, so a config without one removes an
        // earlier listener.
        listener = config.listener;

        // The icons are rebuilt from scratch, so applying a config twice does not duplicate them.
        iconsRow.removeAllViews();
        iconViews.clear();
        int circleSize = dp(CIRCLE_SIZE_DP);
        for (Integer icon : config.icons) {
            ImageView iconView = new ImageView(getContext());
            iconView.setImageResource(icon);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(circleSize, circleSize);
            // Half-circle margins on both sides place icon centres two circle sizes apart, which
            // is 96 dp for 48 dp circles.
            lp.leftMargin = circleSize / 2;
            lp.rightMargin = circleSize / 2;
            iconsRow.addView(iconView, lp);
            iconViews.add(iconView);
        }
    }

    /**
     * The pulled content: the last child (the icons row is the first).
     */
    private View getContent() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = getContent();
        // Without content or icons the layout never intercepts, so touches pass on to the content.
        if (content == null || iconViews.isEmpty()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // A pull starts only for a downward move beyond the touch slop that is steeper
                // than it is wide, while the content is scrolled to its top.
                if (dy > touchSlop && dy > Math.abs(ev.getX() - downX) && !content.canScrollVertically(-1)) {
                    pulling = true;
                    // The start point is reset here so the pull begins at zero instead of jumping
                    // by the slop already travelled.
                    downY = ev.getY();
                    iconsRow.setVisibility(VISIBLE);
                }
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getContent();
        if (!pulling || content == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Clamped to the range 0 through maxHeight; with maxHeight 192 px, the finger must
                // travel 384 px below the start to reach the full height.
                float pulled = Math.max(0, Math.min(maxHeight, (ev.getY() - downY) * PULL_RESISTANCE));
                content.setTranslationY(pulled);
                highlightIcon(pulled >= maxHeight ? indexAt(ev.getX()) : -1);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a lift at full height selects; a cancel or a shorter pull just springs
                // back. The index is read before the highlight is cleared.
                boolean selected = ev.getActionMasked() == MotionEvent.ACTION_UP && content.getTranslationY() >= maxHeight;
                int index = indexAt(ev.getX());
                pulling = false;
                highlightIcon(-1);
                content.animate().translationY(0).setDuration(150).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        iconsRow.setVisibility(INVISIBLE);
                    }
                }).start();
                if (selected && listener != null) {
                    // The listener is told at once, while the content is still animating back.
                    listener.onItemSelected(index);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Index of the icon whose centre is nearest to x.
     */
    private int indexAt(float x) {
        // With no icons the result is 0; on a tie the earlier icon wins, since only a strictly
        // smaller distance replaces it.
        int nearest = 0;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < iconViews.size(); i++) {
            View icon = iconViews.get(i);
            float distance = Math.abs(icon.getLeft() + icon.getWidth() / 2f - x);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * -1 clears every highlight; each highlighted move sets a new circle drawable.
     */
    private void highlightIcon(int index) {
        for (int i = 0; i < iconViews.size(); i++) {
            if (i == index) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(circleColor);
                iconViews.get(i).setBackground(circle);
            } else {
                iconViews.get(i).setBackground(null);
            }
        }
    }

    private int dp(int value) {
        // The cast truncates the result, so 48 dp at density 1.5 gives 72 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
