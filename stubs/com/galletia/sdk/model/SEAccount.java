// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// An account of a connection.
package com.galletia.sdk.model;

import com.galletia.sdk.utils.SEJsonTools;

import org.json.JSONObject;

public class SEAccount {

    private final JSONObject json;

    public SEAccount(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return SEJsonTools.optString(json, "id");
    }

    public String getConnectionId() {
        return SEJsonTools.optString(json, "connection_id");
    }

    public String getName() {
        return SEJsonTools.optString(json, "name");
    }

    /** "account", "card", "credit_card", "investment", "loan", "savings"... */
    public String getNature() {
        return SEJsonTools.optString(json, "nature");
    }

    public double getBalance() {
        return json.optDouble("balance", 0.0);
    }

    public String getCurrencyCode() {
        return SEJsonTools.optString(json, "currency_code");
    }

    public JSONObject getExtra() {
        return json.optJSONObject("extra");
    }
}
