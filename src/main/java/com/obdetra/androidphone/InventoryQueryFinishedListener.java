/*
 * Adapts the billing helper's inventory-query callback into one static call on
 * ObdeTraActivity.SetupDbAndIabTask. It forwards the helper and list captured at construction,
 * together with the result and inventory it receives.
 */
package com.obdetra.androidphone;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;

import java.util.ArrayList;

public final class InventoryQueryFinishedListener implements com.android.vending.billing.util.IabHelper.QueryInventoryFinishedListener
{
    private final IabHelper iabHelper;
    /**
     * A raw list that is handed on unchanged; this class never reads it or adds to it.
     */
    private final ArrayList list;

    public InventoryQueryFinishedListener(IabHelper iabHelper, ArrayList list)
    {
        this.iabHelper = iabHelper;
        this.list = list;
    }

    @Override
    public final void onQueryInventoryFinished(IabResult result, Inventory inventory)
    {
        ObdeTraActivity.SetupDbAndIabTask._lambda$null$0(this.iabHelper, this.list, result, inventory);
    }
}
