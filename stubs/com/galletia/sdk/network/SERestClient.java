// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// HTTP access to the API. The base URL is the preference "GalleTiaBaseURL" of the app's
// "MW_PREFFS" preferences when set (so it can point at a local server), else DEFAULT_BASE_URL.
// Every request carries the App-id and Secret headers; customer and connection secrets go in
// the Customer-secret and Connection-secret headers. Answers are JSON; errors come as
// {"error": {"class", "message", "documentation_url"}} with an HTTP status of 400 or more.
package com.galletia.sdk.network;

import android.content.Context;

import com.galletia.sdk.GalleTiaSDK;
import com.galletia.sdk.model.SEApiError;
import com.galletia.sdk.model.SEConnection;
import com.galletia.sdk.model.request.ConnectionAuthorizeRequest;
import com.galletia.sdk.model.response.ConnectionResponse;
import com.galletia.sdk.utils.SEErrorTools;
import com.galletia.sdk.utils.SEJsonTools;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public class SERestClient {

    public static final String DEFAULT_BASE_URL = "https://www.galletia.com/api/v5/";
    public static final String BASE_URL_PREFERENCE = "GalleTiaBaseURL";

    /** The calls made through Retrofit. */
    public interface ApiService {
        @PUT("connections/{provider_code}/authorize")
        Call<ConnectionResponse> authorizeOAuthConnection(@Header("Access-token") String accessToken,
                                                         @Path("provider_code") String providerCode,
                                                         @Body ConnectionAuthorizeRequest request);
    }

    /** An answer with an error status, or no answer. */
    public static class ApiException extends Exception {
        public final SEApiError error;

        ApiException(SEApiError error) {
            super(String.valueOf(error));
            this.error = error;
        }
    }

    public final ApiService service;
    private final String appId;
    private final String secret;

    public SERestClient(String appId, String secret) {
        this.appId = appId;
        this.secret = secret;
        this.service = new Retrofit.Builder()
                .baseUrl(baseUrl())
                .addConverterFactory(new JsonConverterFactory())
                .build()
                .create(ApiService.class);
    }

    public static String baseUrl() {
        Context context = GalleTiaSDK.getInstance().getContext();
        String url = context != null ? context.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).getString(BASE_URL_PREFERENCE, null) : null;
        if (url == null || url.isEmpty()) {
            url = DEFAULT_BASE_URL;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Blocking request. query values and headers that are null or empty are left out; body may
     * be null. Returns the answer object.
     */
    public JSONObject request(String method, String path, Map<String, String> query, Map<String, String> headers, JSONObject body) throws ApiException {
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(baseUrl()).append(path);
            char separator = '?';
            if (query != null) {
                for (Map.Entry<String, String> entry : query.entrySet()) {
                    if (entry.getValue() == null || entry.getValue().isEmpty()) {
                        continue;
                    }
                    url.append(separator).append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    separator = '&';
                }
            }
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("App-id", appId);
            connection.setRequestProperty("Secret", secret);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in != null ? readAll(in) : "";
            if (status >= 400) {
                throw new ApiException(SEJsonTools.errorFromBody(text));
            }
            return new JSONObject(text);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(SEErrorTools.processConnectionError(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** Writes ConnectionAuthorizeRequest and reads ConnectionResponse as JSON. */
    static final class JsonConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type != ConnectionResponse.class) {
                return null;
            }
            return (Converter<ResponseBody, ConnectionResponse>) value -> {
                try {
                    return new ConnectionResponse(new SEConnection(new JSONObject(value.string()).getJSONObject("data")));
                } catch (org.json.JSONException e) {
                    throw new IOException(e);
                }
            };
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
            if (type != ConnectionAuthorizeRequest.class) {
                return null;
            }
            return (Converter<ConnectionAuthorizeRequest, RequestBody>) value ->
                    RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), value.toJson().toString());
        }
    }
}
