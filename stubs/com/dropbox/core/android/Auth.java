// Stand-in for the Dropbox sign-in, com.dropbox.core.android.Auth of dropbox-core-sdk (a sign-in
// service, not rebuilt: the SDK's own copy needs an AuthActivity with the db-<app key> scheme in
// the manifest). When the "DropboxBaseURL" setting of the "MW_PREFFS" preferences is set, the sign-in
// takes the token that URL's /oauth2/token hands out (localserver.ReceiptsCloudServer); without the
// setting it signs nobody in. Compiled into target/classes, it comes before the SDK's copy on the
// class path.
package com.dropbox.core.android;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Auth {

    private static volatile String token;

    /** Signs in at once; as after the real sign-in, the calling screen reads the token when it is resumed. */
    public static void startOAuth2Authentication(Context context, String appKey) {
        String baseURL = context.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).getString("DropboxBaseURL", null);
        if (baseURL == null) {
            return;
        }
        // off the main thread, as Android wants network calls; the button waits for the answer
        Thread signIn = new Thread(() -> token = requestToken(baseURL));
        signIn.start();
        try {
            // Blocks the caller until the token request answers, unlike the Dropbox SDK, which
            // opens its AuthActivity and returns at once.
            signIn.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String requestToken(String baseURL) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseURL + "/oauth2/token").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write("grant_type=authorization_code".getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() == 200) {
                try (InputStream in = connection.getInputStream()) {
                    return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("access_token");
                }
            }
        } catch (Exception e) {
            // no answer: nobody signed in
        }
        return null;
    }

    public static String getOAuth2Token() {
        return token;
    }
}
