/*
 * Lets animators slide the layout vertically by a fraction of its own height: 1 moves it down one
 * full height, and 0 leaves it in place. If the view has not been measured yet, the value is
 * stored and reapplied on a pre-draw pass.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class SlidingRelativeLayout extends RelativeLayout
{

    public SlidingRelativeLayout(Context context) {
        super(context);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private float yFraction = 0;
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public float getYFraction()
    {
        return this.yFraction;
    }

    public void setYFraction(float yFraction)
    {
        this.yFraction = yFraction;

        if (this.getHeight() == 0) {
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public boolean onPreDraw()
                    {
                        // Removes itself first so it fires once, then reapplies the latest stored
                        // fraction now that the height is known.
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setYFraction(SlidingRelativeLayout.this.yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }

            return;
        }
        // Example: a height of 800 and a yFraction of 0.25 give a translation of 200 pixels; a
        // negative fraction moves the view up.
        float translationY = getHeight() * yFraction;
        setTranslationY(translationY);
    }
}
