// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// What the user allows the app to read (scopes) and from which day.
package com.galletia.sdk.model;

import com.galletia.sdk.utils.SEJsonTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class SEConsent {

    private final JSONObject json;

    /**
     * A consent to ask for, e.g. {"account_details", "transactions_details"}.
     */
    public SEConsent(String[] scopes) {
        json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (String scope : scopes) {
                array.put(scope);
            }
            json.put("scopes", array);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public SEConsent(JSONObject json) {
        this.json = json;
    }

    public void setFromDate(Date fromDate) {
        try {
            json.put("from_date", fromDate != null ? SEJsonTools.formatDay(fromDate) : JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return SEJsonTools.optString(json, "id");
    }

    /** "active", "expired" or "revoked". */
    public String getStatus() {
        return SEJsonTools.optString(json, "status");
    }

    /** When it was revoked, null while it is not. */
    public String getRevokedAt() {
        return SEJsonTools.optString(json, "revoked_at");
    }

    public Date getExpiresAtDate() {
        return SEJsonTools.parseDate(SEJsonTools.optString(json, "expires_at"));
    }

    public JSONObject toJson() {
        return json;
    }
}
