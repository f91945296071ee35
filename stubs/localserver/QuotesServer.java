// Stands in for the stock quotes server the app calls (InvestmentsRatesStocksDataSource), which
// cannot be reached here: a small HTTP server on 127.0.0.1 answering the three requests the data
// source makes, for the symbols the run or test gives it (nothing built in).
//   GET /quote/SYMBOL           -> a page carrying the quote state {"context":{"dispatcher":{"stores":...}}};
//   GET /quote/SYMBOL/history   -> the same page (crumb and currency of the history)
//   GET /v7/finance/download/SYMBOL?period1=..&period2=.. -> CSV Date,Open,High,Low,Close,Adj Close,Volume
// An unknown symbol gets 404 with an empty body. The app reaches it when the "QuotesBaseURL"
// setting of its "MW_PREFFS" preferences holds url().
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class QuotesServer {

    private static final class Quote {
        String name;
        double price;
        String currency;
        Date time;
        final List<Object[]> history = new ArrayList<>(); // {Date, Double}
    }

    private final Map<String, Quote> quotes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public QuotesServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in the "QuotesBaseURL" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sets the latest quote of a symbol. */
    public void putQuote(String symbol, String name, double price, String currency, Date time) {
        Quote quote = quotes.computeIfAbsent(symbol.toUpperCase(Locale.US), s -> new Quote());
        quote.name = name;
        quote.price = price;
        quote.currency = currency;
        quote.time = time;
    }

    /** Adds a day's closing price to a symbol's history (the symbol must have a quote). */
    public void putHistory(String symbol, Date day, double close) {
        quotes.get(symbol.toUpperCase(Locale.US)).history.add(new Object[]{day, close});
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String body = null;
        String type = "text/html";
        if (parts.length >= 3 && parts[1].equals("quote")) {
            Quote quote = quotes.get(decode(parts[2]));
            if (quote != null) {
                body = page(decode(parts[2]), quote);
            }
        } else if (parts.length >= 5 && parts[1].equals("v7") && parts[3].equals("download")) {
            Quote quote = quotes.get(decode(parts[4]));
            if (quote != null) {
                body = csv(quote, query(exchange, "period1"), query(exchange, "period2"));
                type = "text/csv";
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String page(String symbol, Quote quote) {
        JSONObject price = new JSONObject();
        try {
            price.put("symbol", symbol);
            price.put("shortName", quote.name);
            price.put("regularMarketPrice", new JSONObject().put("raw", quote.price));
            price.put("currency", quote.currency);
            price.put("regularMarketTime", quote.time.getTime() / 1000);
            JSONObject stores = new JSONObject()
                    .put("CrumbStore", new JSONObject().put("crumb", "local"))
                    .put("QuoteSummaryStore", new JSONObject().put("price", price));
            JSONObject root = new JSONObject().put("context", new JSONObject().put("dispatcher", new JSONObject().put("stores", stores)));
            return "<html><script>root.App.main = " + root + ";</script></html>";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String csv(Quote quote, long from, long to) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        StringBuilder csv = new StringBuilder("Date,Open,High,Low,Close,Adj Close,Volume\n");
        for (Object[] row : quote.history) {
            long seconds = ((Date) row[0]).getTime() / 1000;
            if ((from == 0 || seconds >= from) && (to == 0 || seconds <= to + 24 * 60 * 60)) {
                double close = (Double) row[1];
                // Open, High, Low and Adj Close all repeat the close and Volume is always 0,
                // unlike a real quotes feed, which gives each day's own values.
                csv.append(format.format((Date) row[0])).append(',').append(close).append(',').append(close).append(',')
                        .append(close).append(',').append(close).append(',').append(close).append(",0\n");
            }
        }
        return csv.toString();
    }

    private static long query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    try {
                        return Long.parseLong(pair.substring(name.length() + 1));
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    private static String decode(String part) {
        try {
            return URLDecoder.decode(part, "UTF-8").toUpperCase(Locale.US);
        } catch (Exception e) {
            return part.toUpperCase(Locale.US);
        }
    }
}
