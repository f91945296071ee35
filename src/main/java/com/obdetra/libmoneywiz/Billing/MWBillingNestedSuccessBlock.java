/*
 * Captures a billing instance, a boolean switch and a request-parameter map, and on success
 * forwards them to MWBilling.handleNestedSuccess.
 */
package com.obdetra.libmoneywiz.Billing;

import java.util.HashMap;

public final class MWBillingNestedSuccessBlock implements MWBillingSuccessDelegate {
    private final MWBilling billingInstance;
    private final boolean usePingOrValidate;
    /**
     * Only the map reference is stored, so any change made to the same map after construction is
     * seen by the handler when the callback fires.
     */
    private final HashMap<String, Object> tmpRequestParams;

    public MWBillingNestedSuccessBlock(MWBilling billingInstance, boolean usePingOrValidate, HashMap<String, Object> tmpRequestParams) {
        this.billingInstance = billingInstance;
        this.usePingOrValidate = usePingOrValidate;
        this.tmpRequestParams = tmpRequestParams;
    }

    @Override
    public void MWBillingSuccessBlock() {
        MWBilling.handleNestedSuccess(billingInstance, usePingOrValidate, tmpRequestParams);
    }
}
