/*
 * IabHelper inventory callback that forwards the helper, three captured strings, the preferences,
 * and the query's IabResult and Inventory to ObdeTraManager.pingAllPurchases. Its strings and
 * preferences follow the same order as in ObdeTraManagerBillingStatusRunnable and
 * ObdeTraManagerBillingSubscriptionsListener.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.SharedPreferences;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;

public final class ObdeTraManagerQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
    private final IabHelper helper;
    private final String first;
    private final SharedPreferences preferences;
    private final String second;
    private final String third;

    public ObdeTraManagerQueryInventoryFinishedListener(IabHelper iabHelper, String str, SharedPreferences sharedPreferences, String str2, String str3) {
        this.helper = iabHelper;
        this.first = str;
        this.preferences = sharedPreferences;
        this.second = str2;
        this.third = str3;
    }

    @Override
    public final void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
        // The result is not checked here; a failed query reaches pingAllPurchases as it is.
        ObdeTraManager.pingAllPurchases(this.helper, this.first, this.preferences, this.second, this.third, iabResult, inventory);
    }
}
