/*
 * Pairs a BillingManager with another ActiveSubscriptionsListener and sends the two subscription
 * flags to BillingManager.handleSubscriptionsLoaded with both captured objects. The wrapped
 * listener is only passed along, never called directly, so the handler decides what it is told.
 */
package com.obdetra.libmoneywiz.Billing;

public final class BillingManagerSubscriptionsLoadedListener implements BillingManager.ActiveSubscriptionsListener {
    private final BillingManager.ActiveSubscriptionsListener onActiveSubscriptionsLoaded;
    private final BillingManager manager;

    public BillingManagerSubscriptionsLoadedListener(BillingManager manager, BillingManager.ActiveSubscriptionsListener onActiveSubscriptionsLoaded) {
        this.manager = manager;
        this.onActiveSubscriptionsLoaded = onActiveSubscriptionsLoaded;
    }

    @Override
    public void onActiveSubscriptionsLoaded(boolean hasNewSubscriptions, boolean hasLegacySubscriptions) {
        BillingManager.handleSubscriptionsLoaded(manager, onActiveSubscriptionsLoaded, hasNewSubscriptions, hasLegacySubscriptions);
    }
}
