/*
 * Wraps an outer failure callback and, on error, routes it with the NSError to
 * MWBilling.handleValidatePurchaseIdFailure rather than invoking it directly.
 */
package com.obdetra.libmoneywiz.Billing;

import com.obdetra.libmoneywiz.Utils.NSError;

public final class MWBillingValidatePurchaseIdFailureBlock implements MWBillingFailuerDelegate {
    private final MWBillingFailuerDelegate failureBlock;

    public MWBillingValidatePurchaseIdFailureBlock(MWBillingFailuerDelegate failureBlock) {
        this.failureBlock = failureBlock;
    }

    @Override
    public void MWBillingFailuerBlock(NSError error) {
        MWBilling.handleValidatePurchaseIdFailure(failureBlock, error);
    }
}
