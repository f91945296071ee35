/*
 * Subscription data listener that, once the billing manager reports loaded product details,
 * forwards three captured strings, the preferences and the three PurchaseProductDetails to
 * ObdeTraManager.onBillingPingProductDetails. Its captured values use the same constructor order
 * as ObdeTraManagerBillingStatusRunnable: string, preferences, string, string.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.SharedPreferences;

import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Billing.PurchaseProductDetails;

public final class ObdeTraManagerBillingSubscriptionsListener implements BillingManager.SubscriptionsDataListener {
    private final String first;
    private final SharedPreferences preferences;
    private final String second;
    private final String third;

    public ObdeTraManagerBillingSubscriptionsListener(String str, SharedPreferences sharedPreferences, String str2, String str3) {
        this.first = str;
        this.preferences = sharedPreferences;
        this.second = str2;
        this.third = str3;
    }

    @Override
    public final void onSubscriptionDataLoaded(PurchaseProductDetails purchaseProductDetails, PurchaseProductDetails purchaseProductDetails2, PurchaseProductDetails purchaseProductDetails3) {
        // The three product details are passed on in the order the billing manager delivers them.
        ObdeTraManager.onBillingPingProductDetails(this.first, this.preferences, this.second, this.third, purchaseProductDetails, purchaseProductDetails2, purchaseProductDetails3);
    }
}
