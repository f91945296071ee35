// Stands in for the app's billing and subscription-status server (MWBilling's validate, ping and
// inform requests; ObdeTraManager's get_user_status.php and submit_subscription_info.php), which
// cannot be reached here: a small HTTP server on 127.0.0.1. It knows only what the run or test
// gives it (grant), so by default every user and receipt has no subscription:
//   GET  /billing/validate_purchase.php, /billing/ping_purchase.php -> {"status":"active","expire_date":s}
//        for a granted product, else {"status":"none","code":4,"message":"no subscription"};
//   GET  /billing/inform_purchase.php -> {"status":"ok"} (the report is kept, see informed());
//   GET  /get_user_status.php?username=U -> "none";
//   POST /submit_subscription_info.php -> "success" (the form is kept, see submitted()).
// The app reaches it when the settings "MWBillingBaseURL" and "MWSubscriptionsBaseURL" of its
// "MW_PREFFS" preferences hold billingURL() and url().
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingServer {

    private final Map<String, Date> grants = new ConcurrentHashMap<>();
    private final List<Map<String, String>> informed = Collections.synchronizedList(new ArrayList<>());
    private final List<String> submitted = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public BillingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in the "MWSubscriptionsBaseURL" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The base URL to put in the "MWBillingBaseURL" setting. */
    public String billingURL() {
        return url() + "/billing";
    }

    /** Grants the product to a user login or receipt until the date. */
    public void grant(String userOrReceipt, String productId, Date expireDate) {
        grants.put(userOrReceipt + "|" + productId, expireDate);
    }

    public List<Map<String, String>> informed() {
        return new ArrayList<>(informed);
    }

    public List<String> submitted() {
        return new ArrayList<>(submitted);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Forms.parse(exchange.getRequestURI().getRawQuery());
        String body;
        if (path.endsWith("/validate_purchase.php") || path.endsWith("/ping_purchase.php")) {
            Date expire = null;
            for (String key : new String[]{query.get("user"), query.get("receipt"), query.get("purchase_id")}) {
                if (key != null && expire == null) {
                    expire = grants.get(key + "|" + query.get("product_id"));
                }
            }
            JSONObject answer = new JSONObject();
            try {
                if (expire != null) {
                    answer.put("status", "active");
                    answer.put("expire_date", expire.getTime() / 1000);
                } else {
                    answer.put("status", "none");
                    answer.put("code", 4);
                    answer.put("message", "no subscription");
                }
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
            body = answer.toString();
        } else if (path.endsWith("/inform_purchase.php")) {
            informed.add(query);
            body = "{\"status\":\"ok\"}";
        } else if (path.endsWith("/get_user_status.php")) {
            body = "none";
        } else if (path.endsWith("/submit_subscription_info.php")) {
            submitted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = "success";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
