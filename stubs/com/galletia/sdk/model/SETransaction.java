// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// A transaction of an account.
package com.galletia.sdk.model;

import com.galletia.sdk.utils.SEJsonTools;

import org.json.JSONObject;

import java.util.Date;

public class SETransaction {

    private final JSONObject json;

    public SETransaction(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return SEJsonTools.optString(json, "id");
    }

    public String getAccountId() {
        return SEJsonTools.optString(json, "account_id");
    }

    /** "normal", "fee" or "transfer". */
    public String getMode() {
        return SEJsonTools.optString(json, "mode");
    }

    public String getDescription() {
        return SEJsonTools.optString(json, "description");
    }

    public String getCategory() {
        return SEJsonTools.optString(json, "category");
    }

    public double getAmount() {
        return json.optDouble("amount", 0.0);
    }

    public String getCurrencyCode() {
        return SEJsonTools.optString(json, "currency_code");
    }

    /** The day as the bank gives it, "yyyy-MM-dd". */
    public String getMadeOn() {
        return SEJsonTools.optString(json, "made_on");
    }

    public Date getMadeOnDate() {
        return SEJsonTools.parseDate(getMadeOn());
    }

    public JSONObject getExtra() {
        return json.optJSONObject("extra");
    }
}
