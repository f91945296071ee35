// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// Body of the OAuth authorization of a connection.
package com.galletia.sdk.model.request;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionAuthorizeRequest {

    private final String queryString;

    /**
     * queryString: the query of the URL the bank redirected back to.
     */
    public ConnectionAuthorizeRequest(String queryString) {
        this.queryString = queryString;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("data", new JSONObject().put("query_string", queryString));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
