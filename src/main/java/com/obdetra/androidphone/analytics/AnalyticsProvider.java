/*
 * Lazily created, process-wide holder that hands out Tracker instances bound to one Context.
 */
package com.obdetra.androidphone.analytics;

import android.content.Context;

public final class AnalyticsProvider {

    static AnalyticsProvider instance;
    Context context = null;

    public AnalyticsProvider(Context cont) {
        this.context = cont;
    }

    /**
     * The first caller's context is kept; once the instance exists, contexts passed on later calls
     * are ignored.
     */
    public static AnalyticsProvider getInstance(Context context) {
        if(instance == null) {
            instance = new AnalyticsProvider(context);    
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(context, trackingId);
    }
    
    public void setLocalDispatchPeriod(int period) {
        // do nothing
    }
}
