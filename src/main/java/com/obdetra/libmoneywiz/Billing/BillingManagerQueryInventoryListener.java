/*
 * Adapts the IabHelper inventory-query callback so that its result and inventory reach
 * BillingManager.handleQueryStorePurchases along with the listener captured at construction.
 * Unlike the other BillingManager wrappers, it keeps no BillingManager instance, so the handler
 * gets only the listener, result and inventory.
 */
package com.obdetra.libmoneywiz.Billing;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;

public final class BillingManagerQueryInventoryListener implements IabHelper.QueryInventoryFinishedListener {
    private final BillingManager.ActiveSubscriptionsListener onActiveSubscriptionsLoaded;

    public BillingManagerQueryInventoryListener(BillingManager.ActiveSubscriptionsListener onActiveSubscriptionsLoaded) {
        this.onActiveSubscriptionsLoaded = onActiveSubscriptionsLoaded;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        BillingManager.handleQueryStorePurchases(onActiveSubscriptionsLoaded, result, inv);
    }
}
