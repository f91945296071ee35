/*
 * A failure delegate that pairs a string captured at construction with the NSError from billing
 * and hands both to the static _lambda$tapRestorePurchases$6.
 */
package com.obdetra.androidphone.AppSettings;

import com.obdetra.libmoneywiz.Billing.MWBillingFailuerDelegate;
import com.obdetra.libmoneywiz.Utils.NSError;

public final class SubscriptionsSettingsFragmentRestoreFailureDelegate implements MWBillingFailuerDelegate {
    private final String f$0;

    public SubscriptionsSettingsFragmentRestoreFailureDelegate(String str) {
        this.f$0 = str;
    }

    @Override
    public final void MWBillingFailuerBlock(NSError nSError) {
        // The stored string goes first and the error second.
        SubscriptionsSettingsFragment._lambda$tapRestorePurchases$6(this.f$0, nSError);
    }
}
