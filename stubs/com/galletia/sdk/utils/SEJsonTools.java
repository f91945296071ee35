// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// JSON helpers: dates of the API and its error bodies.
package com.galletia.sdk.utils;

import com.galletia.sdk.model.SEApiError;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;

public class SEJsonTools {

    /**
     * Reads "2020-01-31T10:00:00Z" (UTC) or "2020-01-31"; null for null, empty or other text.
     */
    public static Date parseDate(String value) {
        if (value == null || value.isEmpty() || value.equals("null")) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                return format.parse(value);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    public static String formatDay(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * A string value, null when missing or JSON null.
     */
    public static String optString(JSONObject json, String key) {
        return json == null || json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * The error of an error body {"error": {"class", "message", "documentation_url"}}.
     */
    public static SEApiError getErrorMessage(ResponseBody errorBody) {
        try {
            return errorFromBody(errorBody != null ? errorBody.string() : null);
        } catch (java.io.IOException e) {
            return SEErrorTools.processConnectionError(e);
        }
    }

    public static SEApiError errorFromBody(String body) {
        try {
            JSONObject error = new JSONObject(body).getJSONObject("error");
            return new SEApiError(optString(error, "class"), optString(error, "message"), optString(error, "documentation_url"),
                    parseDate(optString(error, "next_refresh_possible_at")));
        } catch (Exception e) {
            return new SEApiError("UnknownError", body, null);
        }
    }
}
