package com.obdetra.androidphone.CustomObjects.CustomActivity.SwipeToBack.App;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Activity that can be closed by swiping its content to the right from the left edge of the
 * screen. Subclasses set isActivityAllowedToSwipeBack during onCreate; the gesture can also be
 * switched on and off later with setSwipeBackEnable.
 */
public class SwipeBackActivity extends FragmentActivity {

    /**
     * Width of the left edge strip, in dp, where the gesture has to start.
     */
    private static final float EDGE_SIZE_DP = 20f;

    /**
     * Share of the content width the content must be moved for the activity to finish.
     */
    private static final float FINISH_FRACTION = 0.3f;

    /**
     * This is read once in onPostCreate; later changes go through setSwipeBackEnable.
     */
    protected boolean isActivityAllowedToSwipeBack = true;
    protected boolean isModalActivity = false;

    private boolean swipeBackEnabled = true;
    private boolean trackingSwipe = false;
    private boolean swiping = false;
    private float downX;
    private float downY;

    /**
     * The setting is taken once onCreate (of the subclasses too) has run, so a flag set during
     * onCreate counts.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setSwipeBackEnable(isActivityAllowedToSwipeBack);
    }

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnabled = enable;
        // Disabling mid-swipe puts the content back at once and drops the gesture.
        if (!enable) {
            resetSwipe();
        }
    }

    private View getSwipedView() {
        return getWindow().getDecorView().findViewById(android.R.id.content);
    }

    private void resetSwipe() {
        // The translation is reset only if a swipe has moved the content.
        if (swiping) {
            View content = getSwipedView();
            if (content != null) {
                content.setTranslationX(0);
            }
        }
        trackingSwipe = false;
        swiping = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!swipeBackEnabled) {
            return super.dispatchTouchEvent(ev);
        }
        View content = getSwipedView();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Example: at density 3 the gesture must start within 60 px of the left edge.
                float edge = EDGE_SIZE_DP * getResources().getDisplayMetrics().density;
                // A null content view never tracks, so content is non-null wherever tracking or
                // swiping is set.
                trackingSwipe = content != null && ev.getX() <= edge;
                swiping = false;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (trackingSwipe) {
                    float dx = ev.getX() - downX;
                    if (!swiping) {
                        int slop = ViewConfiguration.get(this).getScaledTouchSlop();
                        // Vertical wins only beyond the slop and when larger than the rightward
                        // move. A leftward move makes dx negative, so any vertical move past the
                        // slop counts.
                        if (Math.abs(ev.getY() - downY) > slop && Math.abs(ev.getY() - downY) > dx) {
                            // A vertical move belongs to the content (e.g. a list scroll).
                            trackingSwipe = false;
                            break;
                        }
                        if (dx > slop) {
                            swiping = true;
                            // The views that saw the down event get a cancel, the swipe takes over.
                            MotionEvent cancel = MotionEvent.obtain(ev);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(cancel);
                            cancel.recycle();
                        }
                    }
                    if (swiping) {
                        // The content only moves right; dragging back past the start holds it at
                        // 0.
                        content.setTranslationX(Math.max(0, dx));
                        // Moves are consumed while swiping, so children see none after their
                        // cancel.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    float dx = ev.getX() - downX;
                    // Example: on content 1080 px wide the release has to be more than 324 px
                    // right of the down point. A cancel never finishes.
                    boolean finishNow = ev.getActionMasked() == MotionEvent.ACTION_UP
                            && dx > content.getWidth() * FINISH_FRACTION;
                    trackingSwipe = false;
                    swiping = false;
                    if (finishNow) {
                        finish();
                        // There is no closing animation, as the content has already been dragged
                        // aside.
                        overridePendingTransition(0, 0);
                    } else {
                        content.animate().translationX(0).setDuration(150).start();
                    }
                    return true;
                }
                // A release without a swipe reaches the views as usual.
                trackingSwipe = false;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
