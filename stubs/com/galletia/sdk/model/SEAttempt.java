// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// The last attempt of a connection to fetch data: how it went and when.
package com.galletia.sdk.model;

import com.galletia.sdk.utils.SEJsonTools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

public class SEAttempt {

    private final JSONObject json;

    public SEAttempt(JSONObject json) {
        this.json = json;
    }

    public boolean getAutomaticFetch() {
        return json.optBoolean("automatic_fetch", false);
    }

    public boolean getInteractive() {
        return json.optBoolean("interactive", false);
    }

    public boolean getFinished() {
        return json.optBoolean("finished", false);
    }

    public boolean getFinishedRecent() {
        return json.optBoolean("finished_recent", false);
    }

    public boolean getPartial() {
        return json.optBoolean("partial", false);
    }

    public Date getCreatedAt() {
        return SEJsonTools.parseDate(SEJsonTools.optString(json, "created_at"));
    }

    public String getFailErrorClass() {
        return SEJsonTools.optString(json, "fail_error_class");
    }

    public String getFailMessage() {
        return SEJsonTools.optString(json, "fail_message");
    }

    /** The stage the attempt is at now (the last of its stages), null when none. */
    public SEStage getLastStage() {
        JSONArray stages = json.optJSONArray("stages");
        if (stages != null && stages.length() > 0) {
            return new SEStage(stages.optJSONObject(stages.length() - 1));
        }
        JSONObject lastStage = json.optJSONObject("last_stage");
        return lastStage != null ? new SEStage(lastStage) : null;
    }
}
