/*
 * Pairs a BillingManager with another ActiveSubscriptionsListener and forwards the two incoming
 * flags, with both captured objects, to BillingManager.handleLoadSubscriptions. It has the same
 * shape as the check and loaded wrappers, so which wrapper is built decides which handler runs.
 */
package com.obdetra.libmoneywiz.Billing;

public final class BillingManagerLoadSubscriptionsListener implements BillingManager.ActiveSubscriptionsListener {
    private final BillingManager.ActiveSubscriptionsListener onActiveSubscriptionsLoaded;
    private final BillingManager manager;

    public BillingManagerLoadSubscriptionsListener(BillingManager manager, BillingManager.ActiveSubscriptionsListener onActiveSubscriptionsLoaded) {
        this.manager = manager;
        this.onActiveSubscriptionsLoaded = onActiveSubscriptionsLoaded;
    }

    @Override
    public void onActiveSubscriptionsLoaded(boolean hasNewSubscriptions, boolean hasLegacySubscriptions) {
        BillingManager.handleLoadSubscriptions(manager, onActiveSubscriptionsLoaded, hasNewSubscriptions, hasLegacySubscriptions);
    }
}
