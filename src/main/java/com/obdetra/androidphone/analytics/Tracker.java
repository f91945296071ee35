/*
 * Thin wrapper over FirebaseAnalytics: send stamps the tracker's id onto a parameter Bundle and
 * logs it, and setScreenName forwards a screen name when the stored context is an Activity.
 */
package com.obdetra.androidphone.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obdetra.libmoneywiz.Utils.Log;

public final class Tracker {

    String id;
    Context context;
    FirebaseAnalytics mFirebaseAnalytics;
    
    public Tracker(Context context, String id) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.id = id;
        this.context = context;
    }

    public void send(Bundle params) {
        // Writes into the caller's Bundle, so the id entry stays in it after the call.
        params.putString("id", id);
        // Every event shares the single name "obdetra"; category, action and label travel only as
        // parameters.
        mFirebaseAnalytics.logEvent("obdetra", params);
    }
    
    public void setScreenName(String name) {
        // setCurrentScreen needs an Activity; with any other context the call is skipped and only
        // an error is logged.
        if (context instanceof Activity) {
            mFirebaseAnalytics.setCurrentScreen((Activity)context, name, null /* class name */);    
        } else {
            Log.e("Tracker", "failed to call setScreenName(), context should be an instance of Activity.");
        }
    }
}
