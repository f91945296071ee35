// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// The API calls the app makes. Each runs on a background thread; its result is delivered on the
// main thread. Lists are read page by page (meta.next_id, passed back as from_id).
// Partner (lead) calls identify the customer by id; the others by the customer's and the
// connection's secrets.
package com.galletia.sdk.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.galletia.sdk.interfaces.ConnectSessionResult;
import com.galletia.sdk.interfaces.CreateCustomerResult;
import com.galletia.sdk.interfaces.CreateLeadResult;
import com.galletia.sdk.interfaces.DeleteEntryResult;
import com.galletia.sdk.interfaces.FetchAccountsResult;
import com.galletia.sdk.interfaces.FetchConnectionsResult;
import com.galletia.sdk.interfaces.FetchConsentResult;
import com.galletia.sdk.interfaces.FetchConsentsResult;
import com.galletia.sdk.interfaces.FetchTransactionsResult;
import com.galletia.sdk.interfaces.ProvidersResult;
import com.galletia.sdk.interfaces.RefreshConnectionResult;
import com.galletia.sdk.model.SEAccount;
import com.galletia.sdk.model.SEApiError;
import com.galletia.sdk.model.SEAttempt;
import com.galletia.sdk.model.SEConnection;
import com.galletia.sdk.model.SEConsent;
import com.galletia.sdk.model.SEProvider;
import com.galletia.sdk.model.SEStage;
import com.galletia.sdk.model.SETransaction;
import com.galletia.sdk.utils.SEErrorTools;
import com.galletia.sdk.utils.SEJsonTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The request methods pass a path, query map, secret headers and a JSON body to SERestClient as
 * blocking work on a shared cached thread pool. The result, or an SEApiError, is then posted to
 * the main thread; a JSONException raised while a session body is built is instead reported on the
 * caller's thread. list() repeats the GET with from_id set to meta.next_id until no next id comes
 * back, joining every page. refreshConnectionWithSecret sends a PUT, then reads the connection
 * every 3000 ms, up to 100 times. It stops at an interactive stage, a finished attempt, a read
 * error or an interrupt.
 */
public class SERequestManager {

    private static final String TAG = "SERequestManager";
    /** Pause between two reads of a connection being refreshed, and how many reads at most. */
    static final long REFRESH_POLL_INTERVAL_MS = 3000;
    static final int REFRESH_POLL_MAX_COUNT = 100;

    private static boolean logsEnabled = false;
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final SERestClient restClient;
    private final Boolean isPartner;

    /**
     * appId and appSecret are given Base64-encoded.
     */
    public SERequestManager(String appId, String appSecret, boolean isPartner) {
        this.restClient = new SERestClient(decode(appId), decode(appSecret));
        this.isPartner = isPartner;
    }

    private static String decode(String base64) {
        if (base64 == null) {
            return "";
        }
        return new String(Base64.decode(base64, Base64.NO_WRAP), Charset.forName("UTF-8"));
    }

    public static void enableLogs(boolean enable) {
        logsEnabled = enable;
    }

    public static void logSE(String format, Object... args) {
        if (logsEnabled) {
            Log.d(TAG, String.format(Locale.US, format, args));
        }
    }

    public Boolean getIsPartner() {
        return isPartner;
    }

    //region Plumbing

    private interface Request<T> {
        T run() throws SERestClient.ApiException, JSONException;
    }

    private interface Success<T> {
        void deliver(T value);
    }

    private interface Failure {
        void deliver(SEApiError error);
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static <T> void call(final Request<T> request, final Success<T> success, final Failure failure) {
        executor.execute(() -> {
            try {
                final T value = request.run();
                onMain(() -> success.deliver(value));
            } catch (SERestClient.ApiException e) {
                logSE("request failed: %s", e.error);
                onMain(() -> failure.deliver(e.error));
            } catch (JSONException e) {
                final SEApiError error = SEErrorTools.processConnectionError(e);
                onMain(() -> failure.deliver(error));
            }
        });
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> secrets(String customerSecret, String connectionSecret) {
        return map("Customer-secret", customerSecret, "Connection-secret", connectionSecret);
    }

    /** All pages of a list. */
    private List<JSONObject> list(String path, Map<String, String> query, Map<String, String> headers) throws SERestClient.ApiException, JSONException {
        List<JSONObject> items = new ArrayList<>();
        Map<String, String> pageQuery = new LinkedHashMap<>(query);
        while (true) {
            JSONObject answer = restClient.request("GET", path, pageQuery, headers, null);
            JSONArray data = answer.optJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    items.add(data.getJSONObject(i));
                }
            }
            JSONObject meta = answer.optJSONObject("meta");
            String nextId = SEJsonTools.optString(meta, "next_id");
            if (nextId == null || nextId.isEmpty()) {
                return items;
            }
            pageQuery.put("from_id", nextId);
        }
    }

    private static JSONObject data(JSONObject answer) throws JSONException {
        return answer.getJSONObject("data");
    }

    private static JSONObject wrap(JSONObject data) throws JSONException {
        return new JSONObject().put("data", data);
    }

    private static JSONObject attempt(String locale, String returnTo) throws JSONException {
        return new JSONObject().put("locale", locale).put("return_to", returnTo).put("fetch_scopes",
                new JSONArray().put("accounts").put("transactions"));
    }

    private void connectSession(final String path, final Map<String, String> headers, final JSONObject data, ConnectSessionResult callback) {
        call(() -> SEJsonTools.optString(data(restClient.request("POST", path, null, headers, wrap(data))), "connect_url"),
                callback::onSuccess, callback::onFailure);
    }

    //endregion

    //region Providers, customers, leads

    /** The banks (the partner API's own when this is a partner manager), of the country when countryCode is not empty. */
    public void fetchProviders(final String countryCode, final ProvidersResult callback) {
        call(() -> {
            List<SEProvider> providers = new ArrayList<>();
            for (JSONObject item : list("providers", map("country_code", countryCode, "partner", String.valueOf(isPartner)), null)) {
                providers.add(new SEProvider(item));
            }
            return providers;
        }, callback::onSuccess, callback::onFailure);
    }

    public void createCustomer(final String identifier, final CreateCustomerResult callback) {
        call(() -> data(restClient.request("POST", "customers", null, null, wrap(new JSONObject().put("identifier", identifier)))),
                customer -> callback.onSuccess(SEJsonTools.optString(customer, "id"), SEJsonTools.optString(customer, "identifier"), SEJsonTools.optString(customer, "secret")),
                callback::onFailure);
    }

    public void createLead(final String email, final CreateLeadResult callback) {
        call(() -> data(restClient.request("POST", "leads", null, null, wrap(new JSONObject().put("email", email)))),
                lead -> callback.onSuccess(SEJsonTools.optString(lead, "email"), SEJsonTools.optString(lead, "customer_id")),
                callback::onFailure);
    }

    //endregion

    //region Connect sessions (the bank's page the user logs in with)

    public void createConnectSession(String customerSecret, String providerCode, SEConsent consent, String locale, String returnTo, ConnectSessionResult callback) {
        try {
            connectSession("connect_sessions/create", secrets(customerSecret, null),
                    new JSONObject().put("provider_code", providerCode).put("consent", consent.toJson()).put("attempt", attempt(locale, returnTo)), callback);
        } catch (JSONException e) {
            callback.onFailure(SEErrorTools.processConnectionError(e));
        }
    }

    public void createLeadSession(String customerId, String providerCode, SEConsent consent, String locale, String returnTo, ConnectSessionResult callback) {
        try {
            connectSession("lead_sessions/create", null,
                    new JSONObject().put("customer_id", customerId).put("provider_code", providerCode).put("consent", consent.toJson()).put("attempt", attempt(locale, returnTo)), callback);
        } catch (JSONException e) {
            callback.onFailure(SEErrorTools.processConnectionError(e));
        }
    }

    public void createReconnectSession(String customerSecret, String connectionSecret, SEConsent consent, String locale, String returnTo, boolean overrideCredentials, ConnectSessionResult callback) {
        try {
            connectSession("connect_sessions/reconnect", secrets(customerSecret, connectionSecret),
                    new JSONObject().put("consent", consent.toJson()).put("attempt", attempt(locale, returnTo)).put("override_credentials", overrideCredentials), callback);
        } catch (JSONException e) {
            callback.onFailure(SEErrorTools.processConnectionError(e));
        }
    }

    public void reconnectLeadSession(String customerId, String connectionId, SEConsent consent, String locale, String returnTo, String credentialsStrategy, ConnectSessionResult callback) {
        try {
            connectSession("lead_sessions/reconnect", null,
                    new JSONObject().put("customer_id", customerId).put("connection_id", connectionId).put("consent", consent.toJson())
                            .put("attempt", attempt(locale, returnTo)).put("credentials_strategy", credentialsStrategy), callback);
        } catch (JSONException e) {
            callback.onFailure(SEErrorTools.processConnectionError(e));
        }
    }

    public void createRefreshSession(String customerSecret, String connectionSecret, String locale, String returnTo, ConnectSessionResult callback) {
        try {
            connectSession("connect_sessions/refresh", secrets(customerSecret, connectionSecret),
                    new JSONObject().put("attempt", attempt(locale, returnTo)), callback);
        } catch (JSONException e) {
            callback.onFailure(SEErrorTools.processConnectionError(e));
        }
    }

    public void refreshLeadSession(String customerId, String connectionId, String locale, String returnTo, ConnectSessionResult callback) {
        try {
            connectSession("lead_sessions/refresh", null,
                    new JSONObject().put("customer_id", customerId).put("connection_id", connectionId).put("attempt", attempt(locale, returnTo)), callback);
        } catch (JSONException e) {
            callback.onFailure(SEErrorTools.processConnectionError(e));
        }
    }

    //endregion

    //region Connections and consents

    private SEConnection readConnection(String customerSecret, String connectionId, String connectionSecret) throws SERestClient.ApiException, JSONException {
        if (connectionSecret != null && !connectionSecret.isEmpty()) {
            return new SEConnection(data(restClient.request("GET", "connection", null, secrets(customerSecret, connectionSecret), null)));
        }
        return new SEConnection(data(restClient.request("GET", "connections/" + connectionId, null, null, null)));
    }

    /** The one connection, as a list of one. */
    public void fetchConnection(final String customerSecret, final String connectionId, final String connectionSecret, final FetchConnectionsResult callback) {
        call(() -> {
            List<SEConnection> connections = new ArrayList<>();
            connections.add(readConnection(customerSecret, connectionId, connectionSecret));
            return connections;
        }, callback::onSuccess, callback::onFailure);
    }

    public void fetchAllConnections(final String customerId, final FetchConnectionsResult callback) {
        call(() -> {
            List<SEConnection> connections = new ArrayList<>();
            for (JSONObject item : list("connections", map("customer_id", customerId), null)) {
                connections.add(new SEConnection(item));
            }
            return connections;
        }, callback::onSuccess, callback::onFailure);
    }

    public void deleteConnection(final String customerSecret, final String connectionSecret, final DeleteEntryResult callback) {
        call(() -> data(restClient.request("DELETE", "connection", null, secrets(customerSecret, connectionSecret), null)),
                removed -> callback.onSuccess(removed.optBoolean("removed", false), SEJsonTools.optString(removed, "id")),
                callback::onFailure);
    }

    public void fetchConsent(final String customerSecret, final String connectionId, final String connectionSecret, final String consentId, final FetchConsentResult callback) {
        call(() -> new SEConsent(data(restClient.request("GET", "consents/" + consentId, map("connection_id", connectionId), secrets(customerSecret, connectionSecret), null))),
                callback::onSuccess, callback::onFailure);
    }

    public void fetchPartnerConsents(final String connectionId, final FetchConsentsResult callback) {
        call(() -> {
            List<SEConsent> consents = new ArrayList<>();
            for (JSONObject item : list("consents", map("connection_id", connectionId), null)) {
                consents.add(new SEConsent(item));
            }
            return consents;
        }, callback::onSuccess, callback::onFailure);
    }

    public void revokePartnerConsent(final String connectionId, final String consentId, final DeleteEntryResult callback) {
        call(() -> data(restClient.request("PUT", "consents/" + consentId + "/revoke", map("connection_id", connectionId), null, null)),
                consent -> callback.onSuccess(true, SEJsonTools.optString(consent, "id")),
                callback::onFailure);
    }

    /**
     * Asks the bank for new data, then reads the connection until its attempt has finished.
     * An attempt stopped at the interactive stage asks for more data (provideInteractiveData);
     * an attempt that failed reports its error (onRefreshFailure).
     */
    public void refreshConnectionWithSecret(final String customerSecret, final String connectionId, final String connectionSecret, final String[] fetchScopes, final RefreshConnectionResult callback) {
        executor.execute(() -> {
            try {
                JSONArray scopes = new JSONArray();
                for (String scope : fetchScopes) {
                    scopes.put(scope);
                }
                restClient.request("PUT", "connections/" + connectionId + "/refresh", null, secrets(customerSecret, connectionSecret),
                        wrap(new JSONObject().put("fetch_scopes", scopes)));
            } catch (SERestClient.ApiException e) {
                onMain(() -> callback.onError(e.error));
                return;
            } catch (JSONException e) {
                onMain(() -> callback.onError(SEErrorTools.processConnectionError(e)));
                return;
            }

            for (int i = 0; i < REFRESH_POLL_MAX_COUNT; i++) {
                final SEConnection connection;
                try {
                    connection = readConnection(customerSecret, connectionId, connectionSecret);
                } catch (SERestClient.ApiException e) {
                    onMain(() -> callback.onConnectionStateFetchError(e.error));
                    return;
                } catch (JSONException e) {
                    onMain(() -> callback.onConnectionStateFetchError(SEErrorTools.processConnectionError(e)));
                    return;
                }
                SEAttempt attempt = connection.getLastAttempt();
                final SEStage stage = attempt.getLastStage();
                if (stage != null && "interactive".equals(stage.getName()) && !attempt.getFinished()) {
                    onMain(() -> callback.provideInteractiveData(stage));
                    return;
                }
                if (attempt.getFinished()) {
                    if (attempt.getFailErrorClass() != null && !attempt.getFailErrorClass().isEmpty()) {
                        final SEApiError error = new SEApiError(attempt.getFailErrorClass(), attempt.getFailMessage(), null);
                        onMain(() -> callback.onRefreshFailure(error));
                    } else {
                        onMain(() -> callback.onRefreshSuccess(connection));
                    }
                    return;
                }
                try {
                    Thread.sleep(REFRESH_POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            onMain(() -> callback.onInteractiveStepFailure(new SEApiError("RefreshTimeout", "the refresh did not finish", null)));
        });
    }

    //endregion

    //region Accounts and transactions

    /**
     * The accounts of a connection: by customerId (partner), or by the customer's and the
     * connection's secrets.
     */
    public void fetchAccounts(final String customerId, final String customerSecret, final String connectionId, final String connectionSecret, final FetchAccountsResult callback) {
        call(() -> {
            List<SEAccount> accounts = new ArrayList<>();
            for (JSONObject item : list("accounts", map("customer_id", customerId, "connection_id", connectionId), secrets(customerSecret, connectionSecret))) {
                accounts.add(new SEAccount(item));
            }
            return accounts;
        }, callback::onSuccess, callback::onFailure);
    }

    private void transactions(final String path, final String customerSecret, final String connectionId, final String connectionSecret, final String accountId, final String fromId, final FetchTransactionsResult callback) {
        call(() -> {
            List<SETransaction> transactions = new ArrayList<>();
            for (JSONObject item : list(path, map("connection_id", connectionId, "account_id", accountId, "from_id", fromId), secrets(customerSecret, connectionSecret))) {
                transactions.add(new SETransaction(item));
            }
            return transactions;
        }, callback::onSuccess, callback::onFailure);
    }

    /** The transactions of the account from the transaction id fromId on. */
    public void fetchTransactions(String customerSecret, String connectionId, String connectionSecret, String accountId, String fromId, FetchTransactionsResult callback) {
        transactions("transactions", customerSecret, connectionId, connectionSecret, accountId, fromId, callback);
    }

    public void fetchAllTransactions(String customerSecret, String connectionId, String connectionSecret, String accountId, FetchTransactionsResult callback) {
        transactions("transactions", customerSecret, connectionId, connectionSecret, accountId, null, callback);
    }

    public void fetchPendingTransactionsOfAccount(String customerSecret, String connectionId, String connectionSecret, String accountId, FetchTransactionsResult callback) {
        transactions("transactions/pending", customerSecret, connectionId, connectionSecret, accountId, null, callback);
    }

    //endregion
}
