/*
 * Billing success callback that passes its string to ObdeTraManager.addSilverWizPremiumProduct;
 * the string is its only state and is fixed at construction.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Billing.MWBillingSuccessDelegate;

public final class ObdeTraManagerCheckSubscriptionsSuccessDelegate implements MWBillingSuccessDelegate {
    private final String text;

    public ObdeTraManagerCheckSubscriptionsSuccessDelegate(String str) {
        this.text = str;
    }

    @Override
    public final void MWBillingSuccessBlock() {
        ObdeTraManager.addSilverWizPremiumProduct(this.text);
    }
}
