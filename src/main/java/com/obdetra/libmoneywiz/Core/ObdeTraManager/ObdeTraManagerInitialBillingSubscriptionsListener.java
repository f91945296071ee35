/*
 * Subscription data listener that ignores the three loaded product details and uses the event only
 * as a trigger. It posts an ObdeTraManagerInitialBillingRunnable, built from its captured manager,
 * preferences and string, to the main thread.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Billing.PurchaseProductDetails;

public final class ObdeTraManagerInitialBillingSubscriptionsListener implements BillingManager.SubscriptionsDataListener {
    private final ObdeTraManager manager;
    private final SharedPreferences preferences;
    private final String text;

    public ObdeTraManagerInitialBillingSubscriptionsListener(ObdeTraManager obdeTraManager, SharedPreferences sharedPreferences, String str) {
        this.manager = obdeTraManager;
        this.preferences = sharedPreferences;
        this.text = str;
    }

    @Override
    public final void onSubscriptionDataLoaded(PurchaseProductDetails purchaseProductDetails, PurchaseProductDetails purchaseProductDetails2, PurchaseProductDetails purchaseProductDetails3) {
        // Once the product details are known, the inventory query runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new ObdeTraManagerInitialBillingRunnable(this.manager, this.preferences, this.text));
    }
}
