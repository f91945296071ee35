/*
 * Wraps an outer failure callback and, on error, passes it and the NSError to
 * MWBilling.handlePingPurchaseIdFailure instead of calling the wrapped callback directly.
 */
package com.obdetra.libmoneywiz.Billing;

import com.obdetra.libmoneywiz.Utils.NSError;

public final class MWBillingPingPurchaseIdFailureBlock implements MWBillingFailuerDelegate {
    private final MWBillingFailuerDelegate failureBlock;

    public MWBillingPingPurchaseIdFailureBlock(MWBillingFailuerDelegate failureBlock) {
        this.failureBlock = failureBlock;
    }

    @Override
    public void MWBillingFailuerBlock(NSError error) {
        MWBilling.handlePingPurchaseIdFailure(failureBlock, error);
    }
}
