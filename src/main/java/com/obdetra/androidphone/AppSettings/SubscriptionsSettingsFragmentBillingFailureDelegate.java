/*
 * A stateless billing-failure delegate shared as INSTANCE. The NSError from each failure goes to
 * the static SubscriptionsSettingsFragment._lambda$null$5, and no fragment reference is involved.
 */
package com.obdetra.androidphone.AppSettings;

import com.obdetra.libmoneywiz.Billing.MWBillingFailuerDelegate;
import com.obdetra.libmoneywiz.Utils.NSError;

public final class SubscriptionsSettingsFragmentBillingFailureDelegate implements MWBillingFailuerDelegate {
    public static final SubscriptionsSettingsFragmentBillingFailureDelegate INSTANCE = new SubscriptionsSettingsFragmentBillingFailureDelegate();

    private SubscriptionsSettingsFragmentBillingFailureDelegate() {
    }

    @Override
    public final void MWBillingFailuerBlock(NSError nSError) {
        // Only the error reaches the handler, since this delegate passes no fragment instance.
        SubscriptionsSettingsFragment._lambda$null$5(nSError);
    }
}
