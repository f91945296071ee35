/*
 * Adapts the IabHelper setup-finished callback: the captured BillingManager and listener are
 * passed, with the setup result, to BillingManager.handleSetupFinished. The listener is not called
 * here; any follow-up after setup is the handler's to start.
 */
package com.obdetra.libmoneywiz.Billing;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;

public final class BillingManagerSetupListener implements IabHelper.OnIabSetupFinishedListener {
    private final BillingManager.ActiveSubscriptionsListener onActiveSubscriptionsLoaded;
    private final BillingManager manager;

    public BillingManagerSetupListener(BillingManager manager, BillingManager.ActiveSubscriptionsListener onActiveSubscriptionsLoaded) {
        this.manager = manager;
        this.onActiveSubscriptionsLoaded = onActiveSubscriptionsLoaded;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        BillingManager.handleSetupFinished(manager, onActiveSubscriptionsLoaded, result);
    }
}
