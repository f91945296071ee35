/*
 * Runnable wrapping ObdeTraManager.queryPlayStoreInventoryForSubscriptions with a manager,
 * preferences and string fixed at construction. ObdeTraManagerInitialBillingSubscriptionsListener
 * posts it to the main looper.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.SharedPreferences;

public final class ObdeTraManagerInitialBillingRunnable implements Runnable {
    private final ObdeTraManager manager;
    private final SharedPreferences preferences;
    private final String text;

    public ObdeTraManagerInitialBillingRunnable(ObdeTraManager obdeTraManager, SharedPreferences sharedPreferences, String str) {
        this.manager = obdeTraManager;
        this.preferences = sharedPreferences;
        this.text = str;
    }

    @Override
    public final void run() {
        ObdeTraManager.queryPlayStoreInventoryForSubscriptions(this.manager, this.preferences, this.text);
    }
}
