/*
 * Stateless shared listener for BillingManager subscription data. It passes the three
 * PurchaseProductDetails, in the order received, to the static
 * ObdeTraActivity.SetupDbAndIabTask._lambda$restoreSubscriptions$2.
 */
package com.obdetra.androidphone;

import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Billing.PurchaseProductDetails;

public final class SubscriptionsDataLoadedListener implements BillingManager.SubscriptionsDataListener
{
    public static final SubscriptionsDataLoadedListener INSTANCE = new SubscriptionsDataLoadedListener();

    private SubscriptionsDataLoadedListener()
    {
    }

    @Override
    public final void onSubscriptionDataLoaded(PurchaseProductDetails firstDetails, PurchaseProductDetails secondDetails, PurchaseProductDetails thirdDetails)
    {
        ObdeTraActivity.SetupDbAndIabTask._lambda$restoreSubscriptions$2(firstDetails, secondDetails, thirdDetails);
    }
}
