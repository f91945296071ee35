package com.obdetra.libmoneywiz.Billing;

/**
 * Success callback of a billing request; successParam is the answer (a JSONObject for server
 * requests, the address text for the IP request).
 */
public interface MWBillingSuccessParamDelegate {
    /**
     * For server requests it runs on the request's background thread.
     */
    void MWBillingSuccessParamBlock(Object successParam);
}
