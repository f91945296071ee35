/*
 * Billing success callback that hands its captured preferences and string to
 * ObdeTraManager.saveCurrentTimeToPreference. ObdeTraManagerBillingFailureDelegate passes the same
 * pair, plus the error.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.SharedPreferences;

import com.obdetra.libmoneywiz.Billing.MWBillingSuccessDelegate;

public final class ObdeTraManagerBillingSuccessDelegate implements MWBillingSuccessDelegate {
    private final SharedPreferences preferences;
    private final String text;

    public ObdeTraManagerBillingSuccessDelegate(SharedPreferences sharedPreferences, String str) {
        this.preferences = sharedPreferences;
        this.text = str;
    }

    @Override
    public final void MWBillingSuccessBlock() {
        ObdeTraManager.saveCurrentTimeToPreference(this.preferences, this.text);
    }
}
