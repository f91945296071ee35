// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// Shows the connect page in a WebView and reports its progress. The page sends its stage as a
// JSON message ({"data": {"stage": "fetching" | "success" | "error", ...}}) either through the
// JavaScript interface "SaltBridge" (postMessage) or by opening "saltbridge://connect/<json>";
// leaving for the return URL ends the session.
package com.galletia.sdk.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galletia.sdk.model.Saltbridge;

import org.json.JSONObject;

public class SEWebViewTools {

    public interface WebViewRedirectListener {
        void onConnectSessionFetchingStage(String connectionId, String connectionSecret, String apiStage, String customFields);

        void onConnectSessionSuccessStage(String connectionId, String connectionSecret, String customFields);

        void onConnectSessionErrorStage(String errorClass);

        void onConnectSessionStageChange(Saltbridge saltbridge, String stage);

        /**
         * @return true when the app handled the return (the WebView then stays where it is)
         */
        boolean onRedirectToReturnUrl(String url);
    }

    private static final String BRIDGE_SCHEME = "saltbridge";

    private static SEWebViewTools instance;

    public static synchronized SEWebViewTools getInstance() {
        if (instance == null) {
            instance = new SEWebViewTools();
        }
        return instance;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initializeWithUrl(Context context, WebView webView, String connectUrl, final String returnUrl, final WebViewRedirectListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(final String message) {
                mainHandler.post(() -> handleMessage(message, listener));
            }
        }, "SaltBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    return false;
                }
                if (url.startsWith(BRIDGE_SCHEME + "://")) {
                    String path = Uri.parse(url).getPath();
                    handleMessage(path != null && path.startsWith("/") ? Uri.decode(path.substring(1)) : "", listener);
                    return true;
                }
                if (returnUrl != null && url.startsWith(returnUrl)) {
                    return listener.onRedirectToReturnUrl(url);
                }
                return false;
            }
        });
        webView.loadUrl(connectUrl);
    }

    void handleMessage(String message, WebViewRedirectListener listener) {
        Saltbridge saltbridge;
        try {
            saltbridge = new Saltbridge(new JSONObject(message));
        } catch (Exception e) {
            return;
        }
        String stage = saltbridge.getStage();
        listener.onConnectSessionStageChange(saltbridge, stage);
        if ("fetching".equals(stage)) {
            listener.onConnectSessionFetchingStage(saltbridge.getConnectionId(), saltbridge.getSecret(), saltbridge.getApiStage(), saltbridge.getCustomFields());
        } else if ("success".equals(stage)) {
            listener.onConnectSessionSuccessStage(saltbridge.getConnectionId(), saltbridge.getSecret(), saltbridge.getCustomFields());
        } else if ("error".equals(stage)) {
            listener.onConnectSessionErrorStage(saltbridge.getErrorClass());
        }
    }
}
