// Stands in for the currency rates servers the app calls (CSVCurrencyParser for fiat currencies,
// MWCurrencyParser for crypto currencies), which cannot be reached here: a small HTTP server on
// 127.0.0.1 answering the two kinds of request they make, with the rates the run or test gives it
// (nothing built in).
//   GET /api/convert/1/USD/CODE?...  -> {"response": units of CODE for one US dollar}
//   GET /api/convert/1/CODE/USD?...  -> {"response": US dollars for one CODE}
//   GET /get_crypto_rate.php?id=ID   -> {"cmc_id": "ID", "price_USD": price of one coin in US dollars}
// An unknown currency or coin gets 404 with an empty body. The app reaches it when the
// "RatesBaseURL" setting of its "MW_PREFFS" preferences holds url().
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RatesServer {

    private final Map<String, Double> perDollar = new ConcurrentHashMap<>();
    private final Map<String, Double> coinPrices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public RatesServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in the "RatesBaseURL" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sets how many units of a fiat currency one US dollar buys. */
    public void putRate(String code, double unitsPerDollar) {
        perDollar.put(code.toUpperCase(Locale.US), unitsPerDollar);
    }

    /** Sets the price in US dollars of one coin, by the coin's id. */
    public void putCoinPrice(String id, double priceInDollars) {
        coinPrices.put(id, priceInDollars);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = null;
        try {
            if (path.startsWith("/api/convert/1/")) {
                String[] pair = path.substring("/api/convert/1/".length()).split("/");
                if (pair.length == 2 && pair[0].equals("USD") && perDollar.containsKey(pair[1])) {
                    body = new JSONObject().put("response", perDollar.get(pair[1])).toString();
                } else if (pair.length == 2 && pair[1].equals("USD") && perDollar.containsKey(pair[0])) {
                    // The reverse rate is always the exact inverse of the stored rate, so a round
                    // trip through USD returns the starting amount, which live market rates need
                    // not do.
                    body = new JSONObject().put("response", 1.0 / perDollar.get(pair[0])).toString();
                }
            } else if (path.equals("/get_crypto_rate.php") && query != null && query.startsWith("id=")) {
                String id = query.substring(3);
                if (coinPrices.containsKey(id)) {
                    body = new JSONObject().put("cmc_id", id).put("price_USD", coinPrices.get(id)).toString();
                }
            }
        } catch (org.json.JSONException e) {
            body = null;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
