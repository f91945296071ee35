/*
 * Runnable that defers ObdeTraManager.queryPlayStoreInventoryForPing until it is run, using three
 * strings and preferences fixed at construction.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.SharedPreferences;

public final class ObdeTraManagerBillingStatusRunnable implements Runnable {
    private final String first;
    private final SharedPreferences preferences;
    private final String second;
    private final String third;

    public ObdeTraManagerBillingStatusRunnable(String str, SharedPreferences sharedPreferences, String str2, String str3) {
        this.first = str;
        this.preferences = sharedPreferences;
        this.second = str2;
        this.third = str3;
    }

    @Override
    public final void run() {
        // The strings keep their constructor order, so swapping str and str2 at the call site
        // swaps them in the query.
        ObdeTraManager.queryPlayStoreInventoryForPing(this.first, this.preferences, this.second, this.third);
    }
}
