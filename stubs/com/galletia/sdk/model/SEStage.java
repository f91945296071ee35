// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// A stage of a connection attempt; "interactive" asks the user for more data.
package com.galletia.sdk.model;

import com.galletia.sdk.utils.SEJsonTools;

import org.json.JSONObject;

public class SEStage {

    private final JSONObject json;

    public SEStage(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return SEJsonTools.optString(json, "name");
    }
}
