package com.obdetra.androidphone.CustomObjects.CustomActivity;

/**
 * Defers ad loading to a static helper on ProtectedActivity, holding the activity strongly until
 * run.
 */
public final class LoadAdRunnable implements Runnable {
    private final ProtectedActivity activity;

    public LoadAdRunnable(ProtectedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ProtectedActivity._lambda$loadAd$1(this.activity);
    }
}
