/*
 * Adapts BillingManager's active-subscriptions callback by passing the stored fragment and both
 * reported booleans, in order, to SubscriptionsSettingsFragment._lambda$null$1.
 */
package com.obdetra.androidphone.AppSettings;

import com.obdetra.libmoneywiz.Billing.BillingManager;

public final class SubscriptionsSettingsFragmentActiveSubscriptionsListener implements BillingManager.ActiveSubscriptionsListener {
    private final SubscriptionsSettingsFragment f$0;

    public SubscriptionsSettingsFragmentActiveSubscriptionsListener(SubscriptionsSettingsFragment subscriptionsSettingsFragment) {
        // f$0 is final and is the listener's only state.
        this.f$0 = subscriptionsSettingsFragment;
    }

    @Override
    public final void onActiveSubscriptionsLoaded(boolean z, boolean z2) {
        SubscriptionsSettingsFragment._lambda$null$1(this.f$0, z, z2);
    }
}
