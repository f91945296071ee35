/*
 * Holds a billing instance, an inform request dictionary and a ping flag, and on success sends
 * them with the untyped result to MWBilling.handleProcessInformSuccess.
 */
package com.obdetra.libmoneywiz.Billing;

import java.util.HashMap;

public final class MWBillingProcessInformSuccessParamBlock implements MWBillingSuccessParamDelegate {
    private final MWBilling billingInstance;
    private final HashMap<String, Object> informRequestDictionary;
    private final boolean tmpUsePing;

    /**
     * The order here is dictionary then flag, the reverse of the matching failure block's
     * constructor, so arguments must not be copied across unchanged.
     */
    public MWBillingProcessInformSuccessParamBlock(MWBilling billingInstance, HashMap<String, Object> informRequestDictionary, boolean tmpUsePing) {
        this.billingInstance = billingInstance;
        this.informRequestDictionary = informRequestDictionary;
        this.tmpUsePing = tmpUsePing;
    }

    @Override
    public void MWBillingSuccessParamBlock(Object successParam) {
        MWBilling.handleProcessInformSuccess(billingInstance, informRequestDictionary, tmpUsePing, successParam);
    }
}
