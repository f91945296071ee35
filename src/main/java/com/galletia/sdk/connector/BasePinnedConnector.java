/*
 * Base for connectors that run one request behind a pin-loading step. Subclasses supply
 * enqueueCall and onFailure, and pin loader results are routed to them.
 * checkAndLoadPinsOrDoRequest enqueues the request straight away.
 */
package com.galletia.sdk.connector;

import com.galletia.sdk.model.SEApiError;
import com.galletia.sdk.network.SERestClient;
import com.galletia.sdk.network.pin.PinsLoaderResult;

abstract class BasePinnedConnector implements PinsLoaderResult {
    protected SERestClient restClient;

    abstract void enqueueCall();

    abstract void onFailure(SEApiError sEApiError);

    public BasePinnedConnector(SERestClient restClient) {
        this.restClient = restClient;
    }

    void checkAndLoadPinsOrDoRequest() {
        enqueueCall();
    }

    public void onPinLoadSuccess() {
        enqueueCall();
    }

    public void onPinLoadFailure(SEApiError error) {
        onFailure(error);
    }
}
