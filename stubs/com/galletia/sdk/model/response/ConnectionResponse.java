// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// Answer carrying one connection ({"data": {...}}).
package com.galletia.sdk.model.response;

import com.galletia.sdk.model.SEConnection;

public class ConnectionResponse {

    private final SEConnection data;

    public ConnectionResponse(SEConnection data) {
        this.data = data;
    }

    public SEConnection getData() {
        return data;
    }
}
