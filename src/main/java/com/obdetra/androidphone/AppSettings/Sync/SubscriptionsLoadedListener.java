/*
 * Adapter that hands the billing manager's active-subscription result, a premium flag and a pro2
 * flag, to the static SYNCbitsSettingsFragment.checkSubscriptionsForBackgroundSync together with
 * the fragment and manager given at construction.
 */
package com.obdetra.androidphone.AppSettings.Sync;

import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

public final class SubscriptionsLoadedListener
        implements BillingManager.ActiveSubscriptionsListener
{
    private final SYNCbitsSettingsFragment fragment;

    private final ObdeTraManager manager;

    public SubscriptionsLoadedListener(final SYNCbitsSettingsFragment fragment,
            final ObdeTraManager manager)
    {
        this.fragment = fragment;
        this.manager = manager;
    }

    @Override
    public final void onActiveSubscriptionsLoaded(final boolean premiumActive,
            final boolean pro2Active)
    {
        // Both flags are passed through unchanged and in the same order.
        SYNCbitsSettingsFragment.checkSubscriptionsForBackgroundSync(fragment, manager, premiumActive,
                pro2Active);
    }
}
