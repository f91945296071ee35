/*
 * Bridges BillingManager's active-subscriptions callback to the fragment. Both booleans from the
 * billing manager go unchanged and in the same order to the static applySubscriptionStatus.
 */
package com.obdetra.androidphone.AppSettings;

import com.obdetra.libmoneywiz.Billing.BillingManager;

public final class AppSettingsCategoriesFragmentActiveSubscriptionsListener implements BillingManager.ActiveSubscriptionsListener {
    private final AppSettingsCategoriesFragment f$0;

    public AppSettingsCategoriesFragmentActiveSubscriptionsListener(AppSettingsCategoriesFragment appSettingsCategoriesFragment) {
        // f$0 is set once here and names the fragment that receives every callback.
        this.f$0 = appSettingsCategoriesFragment;
    }

    @Override
    public final void onActiveSubscriptionsLoaded(boolean z, boolean z2) {
        AppSettingsCategoriesFragment.applySubscriptionStatus(this.f$0, z, z2);
    }
}
