/*
 * Captures a billing instance, a ping flag and the request-parameter map of a request, and on
 * error passes all three with the NSError to MWBilling.handleRequestFailure.
 */
package com.obdetra.libmoneywiz.Billing;

import com.obdetra.libmoneywiz.Utils.NSError;

import java.util.HashMap;

public final class MWBillingRequestFailureBlock implements MWBillingFailuerDelegate {
    private final MWBilling billingInstance;
    private final boolean usePing;
    /**
     * Stored by reference, so the handler sees the map as it stands when the failure arrives, not
     * as it was when this block was built.
     */
    private final HashMap<String, Object> requestParams;

    public MWBillingRequestFailureBlock(MWBilling billingInstance, boolean usePing, HashMap<String, Object> requestParams) {
        this.billingInstance = billingInstance;
        this.usePing = usePing;
        this.requestParams = requestParams;
    }

    @Override
    public void MWBillingFailuerBlock(NSError error) {
        MWBilling.handleRequestFailure(billingInstance, usePing, requestParams, error);
    }
}
