package com.obdetra.androidphone.CustomObjects.ZoomableImageView;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose image can be zoomed with two fingers, between a minimum and a maximum scale of
 * the size it is first shown at, and moved with one finger while zoomed in. A double tap puts it
 * back to its first size.
 */
public class GestureImageView extends ImageView {

    private float minScale = 1.0f;
    private float maxScale = 5.0f;

    /**
     * Zoom relative to the size the image had before the first gesture.
     */
    private float currentScale = 1.0f;
    private final Matrix matrix = new Matrix();
    private ScaleType initialScaleType;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Switches to matrix drawing before the first change, so scaling starts from the
                // matrix the view showed and the image does not jump.
                startMatrixMode();
                // The clamp works on the resulting scale. With maxScale 5, currentScale 4 and a
                // gesture factor of 1.5, 6 becomes 5, so the matrix gets 5 / 4 = 1.25 and stays in
                // step with currentScale.
                float newScale = Math.max(minScale, Math.min(maxScale, currentScale * detector.getScaleFactor()));
                float factor = newScale / currentScale;
                currentScale = newScale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the first size or smaller, one-finger moves are not taken, so the parent can
                // use them.
                if (currentScale <= 1.0f) {
                    return false;
                }
                startMatrixMode();
                matrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(matrix);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                reset();
                return true;
            }
        });
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Switches to matrix drawing, starting from the matrix the current scale type gives.
     */
    private void startMatrixMode() {
        if (getScaleType() != ScaleType.MATRIX) {
            initialScaleType = getScaleType();
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
    }

    private void reset() {
        // Putting the first scale type back makes the view lay the image out as at the start; the
        // next gesture copies that matrix again.
        currentScale = 1.0f;
        if (initialScaleType != null) {
            setScaleType(initialScaleType);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed in, moves belong to the image and not to an enclosing pager.
        if (getParent() != null) {
            // Two fingers also keep the parent out, so a pinch started at the first size is not
            // taken as a swipe.
            getParent().requestDisallowInterceptTouchEvent(currentScale > 1.0f || event.getPointerCount() > 1);
        }
        return true;
    }
}
