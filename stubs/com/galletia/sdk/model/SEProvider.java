// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// A bank (provider) the service can connect to.
package com.galletia.sdk.model;

import com.galletia.sdk.utils.SEJsonTools;

import org.json.JSONObject;

import java.util.Comparator;

public class SEProvider {

    /** By name, ignoring case. */
    public static final Comparator<SEProvider> comparator = (p1, p2) ->
            String.valueOf(p1.getName()).compareToIgnoreCase(String.valueOf(p2.getName()));

    private final JSONObject json;

    public SEProvider(JSONObject json) {
        this.json = json;
    }

    public String getCode() {
        return SEJsonTools.optString(json, "code");
    }

    public String getName() {
        return SEJsonTools.optString(json, "name");
    }

    /** "oauth", "web", "api" or "file". */
    public String getMode() {
        return SEJsonTools.optString(json, "mode");
    }

    public String getCountryCode() {
        return SEJsonTools.optString(json, "country_code");
    }

    public String getHomeUrl() {
        return SEJsonTools.optString(json, "home_url");
    }

    /** Days of history the bank gives. */
    public int getMaxFetchInterval() {
        return json.optInt("max_fetch_interval", 0);
    }
}
