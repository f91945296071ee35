/*
 * A success delegate that stores two strings and, when its success callback fires, passes them in
 * order to the static _lambda$tapRestorePurchases$3.
 */
package com.obdetra.androidphone.AppSettings;

import com.obdetra.libmoneywiz.Billing.MWBillingSuccessDelegate;

public final class SubscriptionsSettingsFragmentRestoreSuccessDelegate implements MWBillingSuccessDelegate {
    private final String f$0;
    private final String f$1;

    public SubscriptionsSettingsFragmentRestoreSuccessDelegate(String str, String str2) {
        // The order is kept, so the first constructor argument reaches the handler first.
        this.f$0 = str;
        this.f$1 = str2;
    }

    @Override
    public final void MWBillingSuccessBlock() {
        SubscriptionsSettingsFragment._lambda$tapRestorePurchases$3(this.f$0, this.f$1);
    }
}
