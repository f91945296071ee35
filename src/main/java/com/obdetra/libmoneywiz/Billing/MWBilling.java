package com.obdetra.libmoneywiz.Billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the app's billing server. It tells the server about store purchases (inform, kept in
 * a queue until the server has taken them), re-checks them (ping) and validates a user's product
 * (validate). Requests are HTTP GETs to BASE_URL/<name>.php with the values as query parameters;
 * the server answers a JSON object whose "status" is "ok"/"active"/"valid" on success, otherwise
 * "message" and "code" tell why. The base URL is the preference "MWBillingBaseURL" of the
 * "MW_PREFFS" preferences (setBaseURL), so that it can point at a local server.
 */
public class MWBilling {

    private static final String TAG = "MWBilling";
    private static final String DEFAULT_BASE_URL = "https://subscriptions.example/billing";
    private static final String PREFS_NAME = "MW_PREFFS";
    private static final String BASE_URL_KEY = "MWBillingBaseURL";
    private static final String DEFAULT_SUBSCRIPTIONS_BASE_URL = "https://subscriptions.example";
    private static final String SUBSCRIPTIONS_BASE_URL_KEY = "MWSubscriptionsBaseURL";
    private static final String INFORM_REQUESTS_KEY = "MWBillingInformRequests";
    private static final int REQUEST_TIMEOUT_MS = 30 * 1000;

    public interface MWBillingValidationHandler {
        void onFailWithValidationCode(ValidationCode validationCode, String notificationId);

        void onSuccess(String notificationId, String purchaseToken);
    }

    public interface MWBillingErrorHandler {
        /**
         * code is the HTTP status, or -1 when no answer came.
         */
        void onError(int code, Exception e);
    }

    /**
     * Why the server refused a product; the server's "code" is the ordinal.
     */
    public enum ValidationCode {
        /**
         * The server's "code" indexes this list, so the order must stay as it is: code 2 is
         * ValidationCodeExpired, and a code outside 0..4 becomes ValidationCodeUnknown.
         */
        ValidationCodeUnknown,
        ValidationCodeInvalidReceipt,
        ValidationCodeExpired,
        ValidationCodeOtherUser,
        ValidationCodeNoPurchase
    }

    private static MWBilling sharedBilling;

    /**
     * Reports the server has not yet accepted. The lock on this guards the list, and it is saved
     * to the preferences after every change so it outlives the process.
     */
    private final ArrayList<HashMap<String, Object>> informRequests = new ArrayList<>();
    /**
     * Set while a pass is sending, so a second processInformRequests call returns at once instead
     * of sending the same requests twice.
     */
    private boolean isProcessingInformRequests = false;

    public static synchronized MWBilling sharedBilling() {
        if (sharedBilling == null) {
            sharedBilling = new MWBilling();
        }
        return sharedBilling;
    }

    private MWBilling() {
        // Restores the queue saved by earlier runs. No lock is needed here because the instance is
        // not shared yet.
        loadInformRequests();
    }

    private static SharedPreferences preferences() {
        return AppDelegate.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setBaseURL(String baseURL) {
        preferences().edit().putString(BASE_URL_KEY, baseURL).apply();
    }

    static String baseURL() {
        return preferences().getString(BASE_URL_KEY, DEFAULT_BASE_URL);
    }

    /**
     * Base URL of the subscription-status pages (get_user_status.php, submit_subscription_info.php),
     * the preference "MWSubscriptionsBaseURL" of the "MW_PREFFS" preferences.
     */
    public static String subscriptionsBaseURL() {
        return preferences().getString(SUBSCRIPTIONS_BASE_URL_KEY, DEFAULT_SUBSCRIPTIONS_BASE_URL);
    }

    private static void runOnMainThread(Runnable runnable) {
        // Posts the runnable, so it runs later on the main thread even when called from the main
        // thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    //region Server requests

    /**
     * Blocking GET of BASE_URL/name.php; the answer goes to successBlock as a JSONObject, a
     * missing or unreadable answer to failureBlock (code = HTTP status or -1).
     */
    static void sendRequest(String name, Map<String, Object> params, MWBillingSuccessParamDelegate successBlock, MWBillingFailuerDelegate failureBlock) {
        // Stays -1 when no HTTP status was read (bad URL, no connection, timeout), and
        // failureBlock then gets -1 as the code.
        int status = -1;
        try {
            StringBuilder url = new StringBuilder(baseURL()).append('/').append(name).append(".php");
            char separator = '?';
            // Null values are left out of the query, and HashMap order is not fixed. Example:
            // {user: "a b", product_id: null} gives ".../name.php?user=a+b".
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                url.append(separator).append(encode(entry.getKey())).append('=').append(encode(String.valueOf(entry.getValue())));
                separator = '&';
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setConnectTimeout(REQUEST_TIMEOUT_MS);
            connection.setReadTimeout(REQUEST_TIMEOUT_MS);
            try {
                status = connection.getResponseCode();
                // An error answer comes on the error stream, which may be null; the body is then
                // empty.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = in != null ? readAll(in) : "";
                if (status >= 400) {
                    throw new Exception("HTTP " + status + " " + body);
                }
                // A body that is not a JSON object throws here, so even a 200 answer can reach
                // failureBlock with code 200.
                JSONObject answer = new JSONObject(body);
                // successBlock runs inside this try, so an exception it throws is also reported to
                // failureBlock.
                if (successBlock != null) {
                    successBlock.MWBillingSuccessParamBlock(answer);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, name + " failed: " + e);
            if (failureBlock != null) {
                failureBlock.MWBillingFailuerBlock(new NSError(TAG, status, String.valueOf(e.getMessage())));
            }
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at the end of the stream; with a non-empty buffer it never returns 0
        // before that.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static boolean isSuccessAnswer(Object answer) {
        if (!(answer instanceof JSONObject)) {
            return false;
        }
        String status = ((JSONObject) answer).optString("status", "");
        // Any other status, or none, counts as a refusal.
        return status.equals("ok") || status.equals("active") || status.equals("valid");
    }

    private static String answerMessage(Object answer) {
        if (answer instanceof JSONObject) {
            // Takes "message" first, then "status", for the log or failure text.
            return ((JSONObject) answer).optString("message", ((JSONObject) answer).optString("status", "unknown answer"));
        }
        return "unknown answer";
    }

    //endregion

    //region Inform

    /**
     * Queues a report of a store purchase to the server and sends the queue. The device's public
     * address is added to the report when it can be found.
     */
    public void informPurchaseId(String purchaseId, String productId, String userLogin, Date purchaseDate, Date expiryDate, String status, String subscriptionType) {
        HashMap<String, Object> requestParams = new HashMap<>();
        requestParams.put("purchase_id", purchaseId);
        requestParams.put("product_id", productId);
        requestParams.put("user", userLogin);
        // The server takes seconds: a getTime() of 1234567 ms is sent as 1234. A null date leaves
        // the parameter out of the query.
        requestParams.put("purchase_date", purchaseDate != null ? purchaseDate.getTime() / 1000 : null);
        requestParams.put("expire_date", expiryDate != null ? expiryDate.getTime() / 1000 : null);
        requestParams.put("status", status);
        requestParams.put("subscription_type", subscriptionType);

        // Reports made here are always sent as informs, never as pings.
        final boolean usePing = false;
        final HashMap<String, Object> tmpRequestParams = requestParams;
        // The address lookup blocks, so the whole report (lookup, queueing, sending) runs on its
        // own thread.
        new Thread(new MWBillingRequestIpRunnable(ip -> {
            tmpRequestParams.put("ip", ip);
            new MWBillingNestedSuccessBlock(MWBilling.this, usePing, tmpRequestParams).MWBillingSuccessBlock();
        }, new MWBillingRequestFailureBlock(this, usePing, tmpRequestParams))).start();
    }

    /**
     * Looks the device's public address up (blocking).
     */
    static void handleRequestIp(MWBillingSuccessParamDelegate successBlock, MWBillingFailuerDelegate failureBlock) {
        String ip = URLHelper.getLocalIpAddress();
        // An empty address counts as not found.
        if (ip != null && ip.length() > 0) {
            successBlock.MWBillingSuccessParamBlock(ip);
        } else {
            failureBlock.MWBillingFailuerBlock(new NSError(TAG, -1, "IP address not found"));
        }
    }

    /**
     * The request is complete: queue it and send the queue.
     */
    static void handleNestedSuccess(MWBilling billingInstance, boolean usePingOrValidate, HashMap<String, Object> tmpRequestParams) {
        billingInstance.addInformRequest(tmpRequestParams);
        billingInstance.processInformRequests(usePingOrValidate);
    }

    /**
     * Without the address the request is still queued and sent.
     */
    static void handleRequestFailure(MWBilling billingInstance, boolean usePing, HashMap<String, Object> requestParams, NSError error) {
        Log.e(TAG, "IP request failed: " + (error));
        handleNestedSuccess(billingInstance, usePing, requestParams);
    }

    private synchronized void addInformRequest(HashMap<String, Object> requestParams) {
        informRequests.add(requestParams);
        saveInformRequests();
    }

    /**
     * Sends every queued request in order (blocking, on the calling thread). A request leaves
     * the queue only when the server accepted it; the others are sent again next time. usePing
     * sends them as pings instead of informs.
     */
    void processInformRequests(boolean usePing) {
        ArrayList<HashMap<String, Object>> requests;
        synchronized (this) {
            // Another pass is already sending, so this call returns without sending anything.
            // Requests it queued wait for a later pass.
            if (isProcessingInformRequests) {
                return;
            }
            isProcessingInformRequests = true;
            // The copy is taken under the lock so the blocking sends below do not hold it.
            requests = new ArrayList<>(informRequests);
        }

        final boolean tmpUsePing = usePing;
        for (HashMap<String, Object> informRequestDictionary : requests) {
            // Each sendRequest finishes, callback included, before the next one starts, so the
            // server gets the requests in queue order.
            sendRequest(tmpUsePing ? "ping_purchase" : "inform_purchase", informRequestDictionary,
                    new MWBillingProcessInformSuccessParamBlock(this, informRequestDictionary, tmpUsePing),
                    new MWBillingProcessInformFailureBlock(this, tmpUsePing, informRequestDictionary));
        }

        // Must run after the loop on every pass. It clears isProcessingInformRequests, and without
        // that no later pass would send.
        new MWBillingProcessInformInformCompleteRunnable(this, tmpUsePing).run();
    }

    static void handleProcessInformSuccess(MWBilling billingInstance, HashMap<String, Object> informRequestDictionary, boolean tmpUsePing, Object successParam) {
        if (isSuccessAnswer(successParam)) {
            synchronized (billingInstance) {
                // remove matches by equals, so of two identical queued requests only the first
                // leaves the queue; the other is sent again.
                billingInstance.informRequests.remove(informRequestDictionary);
                billingInstance.saveInformRequests();
            }
        } else {
            // A refused request stays queued and is sent again on the next pass.
            Log.e(TAG, "inform refused: " + answerMessage(successParam));
        }
    }

    static void handleProcessInformFailure(MWBilling billingInstance, boolean tmpUsePing, HashMap<String, Object> informRequestDictionary, NSError error) {
        // Nothing is removed, so the request waits for the next processInformRequests call.
        Log.e(TAG, "inform failed, kept for the next time: " + (error));
    }

    static void handleProcessInformRequestsComplete(MWBilling billingInstance, boolean tmpUsePing) {
        synchronized (billingInstance) {
            billingInstance.isProcessingInformRequests = false;
            billingInstance.saveInformRequests();
        }
    }

    /**
     * Iterates informRequests, so call it only while holding the lock on this, or from the
     * constructor.
     */
    private void saveInformRequests() {
        JSONArray array = new JSONArray();
        for (HashMap<String, Object> request : informRequests) {
            array.put(new JSONObject(request));
        }
        // apply writes to disk later, but the in-memory preferences hold the new queue at once.
        preferences().edit().putString(INFORM_REQUESTS_KEY, array.toString()).apply();
    }

    private void loadInformRequests() {
        try {
            JSONArray array = new JSONArray(preferences().getString(INFORM_REQUESTS_KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                HashMap<String, Object> request = new HashMap<>();
                java.util.Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    request.put(key, object.get(key));
                }
                informRequests.add(request);
            }
        } catch (Exception e) {
            // Entries read before the unreadable one stay in the queue; the rest are lost at the
            // next save.
            Log.e(TAG, "stored inform requests unreadable: " + e);
        }
    }

    //endregion

    //region Ping

    /**
     * Asks the server whether the purchase (its store token) still holds productId; on success
     * the server's expiry date is kept in MWBillingProducsStorage. The blocks run on the main
     * thread.
     */
    public void pingPurchaseId(String purchaseId, String productId, String userLogin, MWBillingSuccessDelegate successBlock, MWBillingFailuerDelegate failureBlock) {
        // The purchase id itself serves as the store token, and it is the only value sent to
        // ping_purchase.
        String receipt = purchaseId;
        new Thread(new MWBillingPingPurchaseIdRunnable(
                new MWBillingPingPurchaseIdSuccessParamBlock(this, purchaseId, productId, receipt, successBlock, failureBlock),
                receipt,
                new MWBillingPingPurchaseIdFailureBlock(failureBlock))).start();
    }

    static void handlePingPurchaseIdNested(MWBillingSuccessParamDelegate successBlock, String receipt, MWBillingFailuerDelegate failureBlock) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("receipt", receipt);
        sendRequest("ping_purchase", params, successBlock, failureBlock);
    }

    static void handlePingPurchaseId(MWBilling billingInstance, String purchaseId, String productId, String receipt, MWBillingSuccessDelegate successBlock, MWBillingFailuerDelegate failureBlock, Object successParam) {
        handleProductAnswer(purchaseId, productId, receipt, successBlock, failureBlock, successParam);
    }

    static void handlePingPurchaseIdFailure(MWBillingFailuerDelegate failureBlock, NSError error) {
        runOnMainThread(() -> {
            if (failureBlock != null) {
                failureBlock.MWBillingFailuerBlock(error);
            }
        });
    }

    //endregion

    //region Validate

    /**
     * Asks the server whether the user holds productId; receipt may be empty. The handlers run
     * on the main thread.
     */
    public void validatePurchaseId(String receipt, String productId, String userLogin, final MWBillingValidationHandler validationHandler, final MWBillingErrorHandler errorHandler) {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("receipt", receipt);
        params.put("product_id", productId);
        params.put("user", userLogin);
        new Thread(() -> sendRequest("validate_purchase", params, answer -> {
            // sendRequest only passes JSONObject answers, so this cast holds.
            JSONObject json = (JSONObject) answer;
            // Null when the answer has no "notification_id".
            String notificationId = json.optString("notification_id", null);
            if (isSuccessAnswer(json)) {
                String purchaseToken = json.optString("purchase_token", null);
                runOnMainThread(() -> validationHandler.onSuccess(notificationId, purchaseToken));
            } else {
                // A missing "code" gives 0, which is ValidationCodeUnknown.
                int code = json.optInt("code", 0);
                ValidationCode[] codes = ValidationCode.values();
                ValidationCode validationCode = (code >= 0 && code < codes.length) ? codes[code] : ValidationCode.ValidationCodeUnknown;
                runOnMainThread(() -> validationHandler.onFailWithValidationCode(validationCode, notificationId));
            }
        }, error -> runOnMainThread(() -> errorHandler.onError(error.code != null ? error.code : -1, new Exception(String.valueOf(error)))))).start();
    }

    /**
     * Asks the server to validate the store purchase for productId; on success the product is
     * kept in MWBillingProducsStorage. The blocks run on the main thread.
     */
    public void validatePurchaseId(String purchaseId, String productId, String receipt, String userLogin, MWBillingSuccessDelegate successBlock, MWBillingFailuerDelegate failureBlock) {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("purchase_id", purchaseId);
        params.put("receipt", receipt);
        params.put("product_id", productId);
        params.put("user", userLogin);
        final MWBillingSuccessParamDelegate answerBlock = new MWBillingValidatePurchaseIdSuccessParamBlock(this, purchaseId, productId, receipt, successBlock, failureBlock);
        final MWBillingFailuerDelegate errorBlock = new MWBillingValidatePurchaseIdFailureBlock(failureBlock);
        // sendRequest blocks, so it runs on its own thread.
        new Thread(() -> sendRequest("validate_purchase", params, answerBlock, errorBlock)).start();
    }

    static void handleValidatePurchaseId(MWBilling billingInstance, String purchaseId, String productId, String receipt, MWBillingSuccessDelegate successBlock, MWBillingFailuerDelegate failureBlock, Object successParam) {
        handleProductAnswer(purchaseId, productId, receipt, successBlock, failureBlock, successParam);
    }

    static void handleValidatePurchaseIdFailure(MWBillingFailuerDelegate failureBlock, NSError error) {
        runOnMainThread(() -> {
            if (failureBlock != null) {
                failureBlock.MWBillingFailuerBlock(error);
            }
        });
    }

    //endregion

    /**
     * A positive answer stores the product with the expiry date the server gave ("expire_date",
     * seconds since 1970) and reports success; any other answer reports its message as failure.
     */
    private static void handleProductAnswer(String purchaseId, String productId, String receipt, MWBillingSuccessDelegate successBlock, MWBillingFailuerDelegate failureBlock, Object successParam) {
        if (isSuccessAnswer(successParam)) {
            JSONObject json = (JSONObject) successParam;
            // The value is in seconds since 1970, and 0 or a missing value means no expiry.
            // Example: 1000 becomes new Date(1000000).
            long expire = json.optLong("expire_date", 0L);
            // A null expiry is stored as 0, so the product never counts as active and
            // handleOnSuccess reports failure.
            Date expireDate = expire > 0 ? new Date(expire * 1000) : null;
            // Falls back to the receipt when the server gives no token.
            MWBillingProducsStorage.defaultStorage().addProduct(productId, purchaseId, expireDate, json.optString("purchase_token", receipt));
            runOnMainThread(new MWBillingOnSuccessRunnable(productId, failureBlock, successBlock));
        } else {
            runOnMainThread(new MWBillingOnFailureRunnable(failureBlock, answerMessage(successParam)));
        }
    }

    /**
     * The product was stored; success only when it is still active (its expiry date is ahead).
     */
    static void handleOnSuccess(String purchaseId, MWBillingFailuerDelegate failureBlock, MWBillingSuccessDelegate successBlock) {
        // Runs on the main thread after addProduct. apply has already updated the in-memory
        // preferences, so the new expiry is seen here.
        if (MWBillingProducsStorage.defaultStorage().isProductActive(purchaseId)) {
            if (successBlock != null) {
                successBlock.MWBillingSuccessBlock();
            }
        } else if (failureBlock != null) {
            failureBlock.MWBillingFailuerBlock(new NSError(TAG, -1, "product " + purchaseId + " is not active"));
        }
    }

    static void handleOnFailure(MWBillingFailuerDelegate failureBlock, String errorString) {
        if (failureBlock != null) {
            failureBlock.MWBillingFailuerBlock(new NSError(TAG, -1, errorString));
        }
    }
}
