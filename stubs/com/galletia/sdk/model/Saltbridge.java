// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// A message the connect page sends to the app about the stage of the connection
// ({"data": {"stage", "connection_id", "secret", "api_stage", "error_class", "custom_fields"}}).
package com.galletia.sdk.model;

import com.galletia.sdk.utils.SEJsonTools;

import org.json.JSONObject;

public class Saltbridge {

    private final JSONObject data;

    public Saltbridge(JSONObject message) {
        JSONObject data = message.optJSONObject("data");
        this.data = data != null ? data : new JSONObject();
    }

    /** "fetching", "success" or "error". */
    public String getStage() {
        return SEJsonTools.optString(data, "stage");
    }

    public String getConnectionId() {
        return SEJsonTools.optString(data, "connection_id");
    }

    public String getSecret() {
        return SEJsonTools.optString(data, "secret");
    }

    public String getApiStage() {
        return SEJsonTools.optString(data, "api_stage");
    }

    public String getErrorClass() {
        return SEJsonTools.optString(data, "error_class");
    }

    public String getCustomFields() {
        JSONObject customFields = data.optJSONObject("custom_fields");
        return customFields != null ? customFields.toString() : SEJsonTools.optString(data, "custom_fields");
    }
}
