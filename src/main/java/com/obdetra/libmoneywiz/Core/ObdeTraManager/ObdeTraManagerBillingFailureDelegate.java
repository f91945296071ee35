/*
 * Billing failure callback that forwards its captured preferences and string, together with the
 * reported NSError, to ObdeTraManager.saveCurrentTimeToPreferenceOnError; all of its state is
 * fixed at construction.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.SharedPreferences;

import com.obdetra.libmoneywiz.Billing.MWBillingFailuerDelegate;
import com.obdetra.libmoneywiz.Utils.NSError;

public final class ObdeTraManagerBillingFailureDelegate implements MWBillingFailuerDelegate {
    private final SharedPreferences preferences;
    private final String text;

    public ObdeTraManagerBillingFailureDelegate(SharedPreferences sharedPreferences, String str) {
        this.preferences = sharedPreferences;
        this.text = str;
    }

    @Override
    public final void MWBillingFailuerBlock(NSError nSError) {
        // The order is preferences, then the string, then the error.
        ObdeTraManager.saveCurrentTimeToPreferenceOnError(this.preferences, this.text, nSError);
    }
}
