package com.obdetra.androidphone.CustomUi;

import android.os.SystemClock;
import android.view.View;

/**
 * Small helpers shared by screens.
 */
public class UiHelper {

    /**
     * Clicks on the same view closer together than this are dropped.
     */
    private static final long MIN_CLICK_INTERVAL_MS = 600;

    /**
     * Sets a click listener on the view that hands a click on to the listener only when the
     * previous click on that view was long enough ago, so a double tap does not open a screen
     * twice.
     */
    public static void preventRepeatedClick(final View view, final View.OnClickListener listener) {
        view.setOnClickListener(new View.OnClickListener() {
            // Starting one interval in the past lets the first click through. Example: now = 100
            // gives 100 - (-600) = 700.
            private long lastClickTime = -MIN_CLICK_INTERVAL_MS;

            @Override
            public void onClick(View v) {
                // elapsedRealtime only grows and ignores changes to the wall clock.
                long now = SystemClock.elapsedRealtime();
                if (now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
                    return;
                }
                // Only clicks that pass set the time, so a long run of fast taps still lets one
                // through every 600 ms.
                lastClickTime = now;
                listener.onClick(v);
            }
        });
    }
}
