/*
 * Asks the shared billing manager to check active subscriptions and, when its callback runs, loads
 * an ad into the activity's content view, whatever the two subscription flags are.
 */
package com.obdetra.androidphone.CustomObjects.CustomActivity;

import android.view.ViewGroup;

import com.obdetra.libmoneywiz.Billing.BillingManager;

public final class LoadAdRunnable implements Runnable {
    private final ProtectedActivity activity;

    public LoadAdRunnable(ProtectedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        BillingManager.sharedInstance()
                .checkActiveSubscriptions((premiumActive, standardActive) -> this.activity.loadAdInView((ViewGroup) this.activity.contentView));
    }
}
