/*
 * Pairs a BillingManager with another ActiveSubscriptionsListener, and when the two subscription
 * flags arrive passes all four values to BillingManager.handleCheckSubscriptions. The wrapped
 * listener is never called here; it is only handed on, so the handler controls whether and when it
 * runs.
 */
package com.obdetra.libmoneywiz.Billing;

public final class BillingManagerCheckSubscriptionsListener implements BillingManager.ActiveSubscriptionsListener {
    private final BillingManager.ActiveSubscriptionsListener onActiveSubscriptionsLoaded;
    private final BillingManager manager;

    public BillingManagerCheckSubscriptionsListener(BillingManager manager, BillingManager.ActiveSubscriptionsListener onActiveSubscriptionsLoaded) {
        this.manager = manager;
        this.onActiveSubscriptionsLoaded = onActiveSubscriptionsLoaded;
    }

    @Override
    public void onActiveSubscriptionsLoaded(boolean hasNewSubscriptions, boolean hasLegacySubscriptions) {
        BillingManager.handleCheckSubscriptions(manager, onActiveSubscriptionsLoaded, hasNewSubscriptions, hasLegacySubscriptions);
    }
}
