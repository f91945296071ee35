// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// A connection (login) of the user to a bank.
package com.galletia.sdk.model;

import com.galletia.sdk.utils.SEJsonTools;

import org.json.JSONObject;

import java.util.Date;

public class SEConnection {

    private final JSONObject json;

    public SEConnection(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return SEJsonTools.optString(json, "id");
    }

    public String getSecret() {
        return SEJsonTools.optString(json, "secret");
    }

    public String getProviderCode() {
        return SEJsonTools.optString(json, "provider_code");
    }

    /** "active", "inactive" or "disabled". */
    public String getStatus() {
        return SEJsonTools.optString(json, "status");
    }

    public String getLastConsentId() {
        return SEJsonTools.optString(json, "last_consent_id");
    }

    public Date getLastSuccessAtDate() {
        return SEJsonTools.parseDate(SEJsonTools.optString(json, "last_success_at"));
    }

    public Date getNextRefreshPossibleAtDate() {
        return SEJsonTools.parseDate(SEJsonTools.optString(json, "next_refresh_possible_at"));
    }

    /** An empty attempt when the connection has none yet. */
    public SEAttempt getLastAttempt() {
        JSONObject attempt = json.optJSONObject("last_attempt");
        return new SEAttempt(attempt != null ? attempt : new JSONObject());
    }

    /** Whether the last attempt has ended (with or without data). */
    public boolean attemptIsFinished() {
        return getLastAttempt().getFinished();
    }
}
