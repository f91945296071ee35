/*
 * Holds a billing instance, a ping flag and an inform request dictionary, so that when an inform
 * request fails MWBilling.handleProcessInformFailure gets the request that failed along with the
 * error.
 */
package com.obdetra.libmoneywiz.Billing;

import com.obdetra.libmoneywiz.Utils.NSError;

import java.util.HashMap;

public final class MWBillingProcessInformFailureBlock implements MWBillingFailuerDelegate {
    private final MWBilling billingInstance;
    private final boolean tmpUsePing;
    /**
     * The dictionary reference is stored, not copied, so any later edits to that map are visible
     * when the failure is handled.
     */
    private final HashMap<String, Object> informRequestDictionary;

    public MWBillingProcessInformFailureBlock(MWBilling billingInstance, boolean tmpUsePing, HashMap<String, Object> informRequestDictionary) {
        this.billingInstance = billingInstance;
        this.tmpUsePing = tmpUsePing;
        this.informRequestDictionary = informRequestDictionary;
    }

    @Override
    public void MWBillingFailuerBlock(NSError error) {
        MWBilling.handleProcessInformFailure(billingInstance, tmpUsePing, informRequestDictionary, error);
    }
}
