/*
 * Receives the three PurchaseProductDetails that BillingManager loads. It forwards them, in the
 * same order and with the stored fragment, to
 * SubscriptionsSettingsFragment._lambda$refreshPurchasesData$2.
 */
package com.obdetra.androidphone.AppSettings;

import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Billing.PurchaseProductDetails;

public final class SubscriptionsSettingsFragmentDataLoadedListener implements BillingManager.SubscriptionsDataListener {
    private final SubscriptionsSettingsFragment f$0;

    public SubscriptionsSettingsFragmentDataLoadedListener(SubscriptionsSettingsFragment subscriptionsSettingsFragment) {
        this.f$0 = subscriptionsSettingsFragment;
    }

    @Override
    public final void onSubscriptionDataLoaded(PurchaseProductDetails purchaseProductDetails, PurchaseProductDetails purchaseProductDetails2, PurchaseProductDetails purchaseProductDetails3) {
        // The three details are passed by position, so changing their order here would give each
        // one's data to the wrong parameter of the handler.
        SubscriptionsSettingsFragment._lambda$refreshPurchasesData$2(this.f$0, purchaseProductDetails, purchaseProductDetails2, purchaseProductDetails3);
    }
}
