/*
 * A purchase-success delegate that keeps two strings from construction. When its success callback
 * fires, it passes them in order to the static _lambda$null$4.
 */
package com.obdetra.androidphone.AppSettings;

import com.obdetra.libmoneywiz.Billing.MWBillingSuccessDelegate;

public final class SubscriptionsSettingsFragmentPurchaseSuccessDelegate implements MWBillingSuccessDelegate {
    private final String f$0;
    private final String f$1;

    public SubscriptionsSettingsFragmentPurchaseSuccessDelegate(String str, String str2) {
        // f$0 and f$1 are fixed here, so each delegate always reports the same pair.
        this.f$0 = str;
        this.f$1 = str2;
    }

    @Override
    public final void MWBillingSuccessBlock() {
        SubscriptionsSettingsFragment._lambda$null$4(this.f$0, this.f$1);
    }
}
