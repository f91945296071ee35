// Stands in for the GalleTia banking API server (reached through the com.galletia.sdk stand-in),
// which cannot be reached here: a small HTTP server on 127.0.0.1 holding the banks, logins,
// accounts and transactions the run or test gives it (nothing built in). The app reaches it when
// the "GalleTiaBaseURL" setting of its "MW_PREFFS" preferences holds url().
//   GET  providers                        -> the banks (none to the partner API: partner=true)
//   POST customers                        -> a new customer {id, identifier, secret}
//   POST leads                            -> a new partner customer {email, customer_id}
//   POST connect_sessions/create|reconnect|refresh, lead_sessions/... -> {connect_url}
//   GET  connect/SID                      -> the bank's login page (form: login, password); once
//                                            the session is done, a redirect to its return_to
//   POST connect/SID                      -> a redirect to saltbridge://connect/{stage message}:
//                                            "success" with the connection's id and secret, or
//                                            "error" with error_class InvalidCredentials
//   GET  connection | connections/ID, DELETE connection, GET consents/ID
//   PUT  connections/ID/refresh           -> a finished attempt; failed with InvalidCredentials
//                                            when the login no longer matches the bank's password
//   GET  accounts, transactions[/pending] -> the connection's (or, by customer_id alone, the
//                                            customer's) accounts and their transactions
//                                            (from_id on), one page each
// Errors: {"error": {"class", "message"}} with status 400 or 404.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GalleTiaServer {

    private final HttpServer server;
    private final List<JSONObject> providers = new ArrayList<>();
    /** provider code + "/" + login -> password */
    private final Map<String, String> passwords = new HashMap<>();
    /** provider code + "/" + login -> accounts */
    private final Map<String, List<JSONObject>> accounts = new HashMap<>();
    /** account id -> transactions */
    private final Map<String, List<JSONObject>> transactions = new HashMap<>();
    private final Map<String, JSONObject> customers = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> connections = new LinkedHashMap<>();
    private int nextId = 1000;

    public GalleTiaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in the "GalleTiaBaseURL" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addBank(String code, String name, String countryCode) throws JSONException {
        providers.add(new JSONObject().put("code", code).put("name", name).put("country_code", countryCode)
                .put("home_url", "http://" + code + ".example/").put("mode", "web").put("max_fetch_interval", 90));
    }

    /** Sets (or changes) the password of a login at a bank. */
    public synchronized void setLogin(String bankCode, String login, String password) {
        passwords.put(bankCode + "/" + login, password);
    }

    public synchronized void addAccount(String bankCode, String login, String accountId, String name, String nature,
                                        double balance, String currencyCode) throws JSONException {
        accounts.computeIfAbsent(bankCode + "/" + login, k -> new ArrayList<>()).add(new JSONObject().put("id", accountId)
                .put("name", name).put("nature", nature).put("balance", balance).put("currency_code", currencyCode));
    }

    public synchronized void setBalance(String accountId, double balance) throws JSONException {
        for (List<JSONObject> list : accounts.values()) {
            for (JSONObject account : list) {
                if (account.getString("id").equals(accountId)) {
                    account.put("balance", balance);
                }
            }
        }
    }

    /** made_on as yyyy-MM-dd; ids are numbers that grow with each new transaction. */
    public synchronized void addTransaction(String accountId, String id, double amount, String currencyCode,
                                            String description, String category, String madeOn) throws JSONException {
        addTransaction(accountId, id, amount, currencyCode, description, category, madeOn, new JSONObject());
    }

    /** With the bank's extra data (e.g. "payee", "time", "customer_category_name"). */
    public synchronized void addTransaction(String accountId, String id, double amount, String currencyCode,
                                            String description, String category, String madeOn, JSONObject extra) throws JSONException {
        transactions.computeIfAbsent(accountId, k -> new ArrayList<>()).add(new JSONObject().put("id", id)
                .put("account_id", accountId).put("mode", "normal").put("status", "posted").put("amount", amount)
                .put("currency_code", currencyCode).put("description", description).put("category", category)
                .put("made_on", madeOn).put("extra", extra));
    }

    /** The connections made so far. */
    public synchronized List<JSONObject> connections() {
        return new ArrayList<>(connections.values());
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static final class ApiError extends Exception {
        final int status;
        final String errorClass;

        ApiError(int status, String errorClass, String message) {
            super(message);
            this.status = status;
            this.errorClass = errorClass;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String method = exchange.getRequestMethod();
        Map<String, String> query = Forms.parse(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        String location = null;
        String type = "application/json";
        try {
            synchronized (this) {
                if (path.startsWith("connect/")) {
                    JSONObject session = sessions.get(path.substring("connect/".length()));
                    if (session == null) {
                        throw new ApiError(404, "ConnectSessionNotFound", "no such session");
                    }
                    if (method.equals("POST")) {
                        location = "saltbridge://connect/" + URLEncoder.encode(login(session, Forms.parse(body)).toString(), "UTF-8").replace("+", "%20");
                    } else if (session.has("connection_id")) {
                        location = session.getString("return_to") + "?connection_id=" + session.getString("connection_id");
                    }
                    status = location != null ? 302 : 200;
                    type = "text/html";
                    answer = "<html><body><form method=\"post\"><input name=\"login\"/><input name=\"password\" type=\"password\"/>"
                            + "<input type=\"submit\"/></form></body></html>";
                } else {
                    JSONObject data = body.isEmpty() ? new JSONObject() : new JSONObject(body).optJSONObject("data");
                    answer = api(method, path, query, exchange, data != null ? data : new JSONObject()).toString();
                }
            }
        } catch (ApiError e) {
            status = e.status;
            answer = error(e.errorClass, e.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = error("WrongRequestFormat", e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private static String error(String errorClass, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("class", errorClass).put("message", message)).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** The login form of a connect session: makes or renews the connection, or reports the error. */
    private JSONObject login(JSONObject session, Map<String, String> form) throws JSONException {
        String key = session.getString("provider_code") + "/" + form.get("login");
        JSONObject message = new JSONObject();
        if (form.get("password") == null || !form.get("password").equals(passwords.get(key))) {
            return new JSONObject().put("data", message.put("stage", "error").put("error_class", "InvalidCredentials"));
        }
        JSONObject connection = session.has("reconnect_id") ? connections.get(session.getString("reconnect_id")) : null;
        if (connection == null) {
            connection = new JSONObject().put("id", newId()).put("secret", UUID.randomUUID().toString())
                    .put("provider_code", session.getString("provider_code")).put("customer_id", session.optString("customer_id"))
                    .put("last_consent_id", newId());
            connections.put(connection.getString("id"), connection);
        }
        connection.put("login", form.get("login")).put("password", form.get("password")).put("status", "active")
                .put("last_attempt", attempt()).put("last_success_at", now());
        session.put("connection_id", connection.getString("id"));
        return new JSONObject().put("data", message.put("stage", "success").put("connection_id", connection.getString("id"))
                .put("secret", connection.getString("secret")));
    }

    /** A finished attempt of a bank that can be read in the background. */
    private static JSONObject attempt() throws JSONException {
        return new JSONObject().put("finished", true).put("interactive", false).put("automatic_fetch", true)
                .put("last_stage", new JSONObject().put("name", "finish"));
    }

    private static String now() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date());
    }

    private JSONObject customerBySecret(HttpExchange exchange) throws ApiError {
        String secret = exchange.getRequestHeaders().getFirst("Customer-secret");
        for (JSONObject customer : customers.values()) {
            if (customer.optString("secret").equals(secret)) {
                return customer;
            }
        }
        throw new ApiError(404, "CustomerNotFound", "no such customer");
    }

    private JSONObject connectionBySecret(HttpExchange exchange) throws ApiError {
        String secret = exchange.getRequestHeaders().getFirst("Connection-secret");
        for (JSONObject connection : connections.values()) {
            if (connection.optString("secret").equals(secret)) {
                return connection;
            }
        }
        throw new ApiError(404, "ConnectionNotFound", "no such connection");
    }

    private JSONObject connectionFor(HttpExchange exchange, Map<String, String> query, String id) throws ApiError {
        if (exchange.getRequestHeaders().getFirst("Connection-secret") != null) {
            return connectionBySecret(exchange);
        }
        JSONObject connection = connections.get(id != null ? id : query.get("connection_id"));
        if (connection == null) {
            throw new ApiError(404, "ConnectionNotFound", "no such connection");
        }
        return connection;
    }

    private JSONObject session(JSONObject data, String customerId, String connectionId) throws JSONException {
        String sid = UUID.randomUUID().toString();
        JSONObject session = new JSONObject().put("return_to", data.getJSONObject("attempt").optString("return_to"))
                .put("customer_id", customerId);
        if (connectionId != null) {
            JSONObject connection = connections.get(connectionId);
            // the page is done only once the user has logged in again
            session.put("reconnect_id", connectionId).put("provider_code", connection.getString("provider_code"));
        } else {
            session.put("provider_code", data.getString("provider_code"));
        }
        sessions.put(sid, session);
        return new JSONObject().put("connect_url", url() + "connect/" + sid);
    }

    private static JSONObject list(List<JSONObject> items) throws JSONException {
        return new JSONObject().put("data", new JSONArray(items)).put("meta", new JSONObject().put("next_id", ""));
    }

    private static JSONObject one(JSONObject item) throws JSONException {
        return new JSONObject().put("data", item);
    }

    private List<JSONObject> accountsOf(JSONObject connection) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject account : accounts.getOrDefault(connection.getString("provider_code") + "/" + connection.optString("login"), new ArrayList<>())) {
            result.add(new JSONObject(account.toString()).put("connection_id", connection.getString("id")));
        }
        return result;
    }

    private JSONObject api(String method, String path, Map<String, String> query, HttpExchange exchange, JSONObject data) throws ApiError, JSONException {
        String call = method + " " + path;
        if (call.equals("GET providers")) {
            return list("true".equals(query.get("partner")) ? new ArrayList<>() : providers);
        }
        if (call.equals("POST customers")) {
            JSONObject customer = new JSONObject().put("id", newId()).put("identifier", data.optString("identifier"))
                    .put("secret", UUID.randomUUID().toString());
            customers.put(customer.getString("id"), customer);
            return one(customer);
        }
        if (call.equals("POST leads")) {
            JSONObject customer = new JSONObject().put("id", newId()).put("identifier", data.optString("email"))
                    .put("secret", UUID.randomUUID().toString());
            customers.put(customer.getString("id"), customer);
            return one(new JSONObject().put("email", data.optString("email")).put("customer_id", customer.getString("id")));
        }
        if (call.equals("POST connect_sessions/create")) {
            return one(session(data, customerBySecret(exchange).getString("id"), null));
        }
        if (call.equals("POST connect_sessions/reconnect") || call.equals("POST connect_sessions/refresh")) {
            JSONObject connection = connectionBySecret(exchange);
            return one(session(data, connection.optString("customer_id"), connection.getString("id")));
        }
        if (call.equals("POST lead_sessions/create")) {
            return one(session(data, data.optString("customer_id"), null));
        }
        if (call.equals("POST lead_sessions/reconnect") || call.equals("POST lead_sessions/refresh")) {
            return one(session(data, data.optString("customer_id"), connectionFor(exchange, query, data.optString("connection_id")).getString("id")));
        }
        if (call.equals("GET connection") || (method.equals("GET") && path.startsWith("connections/"))) {
            return one(connectionFor(exchange, query, path.startsWith("connections/") ? path.substring("connections/".length()) : null));
        }
        if (call.equals("GET connections")) {
            List<JSONObject> result = new ArrayList<>();
            for (JSONObject connection : connections.values()) {
                if (connection.optString("customer_id").equals(query.get("customer_id"))) {
                    result.add(connection);
                }
            }
            return list(result);
        }
        if (call.equals("DELETE connection")) {
            JSONObject connection = connectionBySecret(exchange);
            connections.remove(connection.getString("id"));
            return one(new JSONObject().put("id", connection.getString("id")).put("removed", true));
        }
        if (method.equals("PUT") && path.startsWith("connections/") && path.endsWith("/refresh")) {
            JSONObject connection = connectionFor(exchange, query, path.substring("connections/".length(), path.length() - "/refresh".length()));
            String password = passwords.get(connection.getString("provider_code") + "/" + connection.optString("login"));
            JSONObject attempt = attempt();
            if (password == null || !password.equals(connection.optString("password"))) {
                attempt.put("fail_error_class", "InvalidCredentials").put("fail_message", "Invalid credentials");
                connection.put("status", "inactive");
            } else {
                connection.put("last_success_at", now());
            }
            connection.put("last_attempt", attempt);
            return one(connection);
        }
        if (method.equals("GET") && path.startsWith("consents/")) {
            return one(new JSONObject().put("id", path.substring("consents/".length())).put("status", "active"));
        }
        if (call.equals("GET consents")) {
            return list(new ArrayList<>());
        }
        if (call.equals("GET accounts") && query.get("connection_id") == null && query.containsKey("customer_id")
                && exchange.getRequestHeaders().getFirst("Connection-secret") == null) {
            List<JSONObject> result = new ArrayList<>();
            for (JSONObject connection : connections.values()) {
                if (connection.optString("customer_id").equals(query.get("customer_id"))) {
                    result.addAll(accountsOf(connection));
                }
            }
            return list(result);
        }
        if (call.equals("GET accounts")) {
            return list(accountsOf(connectionFor(exchange, query, null)));
        }
        if (call.equals("GET transactions") || call.equals("GET transactions/pending")) {
            JSONObject connection = connectionFor(exchange, query, null);
            List<JSONObject> result = new ArrayList<>();
            boolean ownAccount = false;
            for (JSONObject account : accountsOf(connection)) {
                ownAccount |= account.getString("id").equals(query.get("account_id"));
            }
            if (!ownAccount) {
                throw new ApiError(404, "AccountNotFound", "no such account");
            }
            if (path.equals("transactions")) {
                long fromId = query.containsKey("from_id") ? Long.parseLong(query.get("from_id")) : Long.MIN_VALUE;
                for (JSONObject transaction : transactions.getOrDefault(query.get("account_id"), new ArrayList<>())) {
                    if (Long.parseLong(transaction.getString("id")) >= fromId) {
                        result.add(transaction);
                    }
                }
            }
            return list(result);
        }
        throw new ApiError(404, "ActionNotFound", call);
    }
}
