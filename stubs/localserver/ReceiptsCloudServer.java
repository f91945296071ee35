// Stands in for the Dropbox API v2 servers the receipts sync calls (libSyncEverything.Receipts.
// DropboxCloudService through the Dropbox SDK), which cannot be reached here: a small HTTP server on
// 127.0.0.1 answering only the endpoints the app calls, in the SDK's JSON formats:
//   POST /2/files/search          {path, query}  -> {matches: [{match_type, metadata}], more, start}
//   POST /2/files/upload          Dropbox-API-Arg {path, mode}, body = file -> file metadata
//   POST /2/files/download        Dropbox-API-Arg {path} -> file, Dropbox-API-Result = metadata
//   POST /2/files/delete          {path} -> metadata of the deleted file
//   POST /2/auth/token/revoke     -> null; the token's files are dropped
//   POST /oauth2/token            -> {access_token, token_type, uid} of the account signIn(token)
//                                    named (what the sign-in stand-in, com.dropbox.core.android.Auth,
//                                    asks for), else 400 {error: invalid_grant}
// Files are held in memory per access token ("Authorization: Bearer TOKEN"); a token is known once
// the run or test has called files(token) or signIn(token).
// An unknown token gets 401, a missing file 409 with the SDK's "path/not_found" error. The app
// reaches it when the "DropboxBaseURL" setting of its "MW_PREFFS" preferences holds url().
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
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ReceiptsCloudServer {

    /** A stored file: its path as given, its content and its revision. */
    public static final class Entry {
        public final String path;
        public final byte[] data;
        final String rev;

        Entry(String path, byte[] data, String rev) {
            this.path = path;
            this.data = data;
            this.rev = rev;
        }
    }

    private final Map<String, Map<String, Entry>> files = new ConcurrentHashMap<>();
    private final AtomicLong revisions = new AtomicLong(0x100000000L);
    private final HttpServer server;
    private volatile String signedIn;

    public ReceiptsCloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in the "DropboxBaseURL" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The files of the account the access token opens, by lower-case path; makes the token known. */
    public Map<String, Entry> files(String token) {
        return files.computeIfAbsent(token, t -> new ConcurrentHashMap<>());
    }

    /** The account a sign-in opens: /oauth2/token hands out its token from now on. */
    public void signIn(String token) {
        files(token);
        signedIn = token;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, Entry> store = auth == null || !auth.startsWith("Bearer ") ? null : files.get(auth.substring(7));
        try {
            if (path.equals("/oauth2/token")) {
                // The request's code is never checked, unlike Dropbox, which rejects a wrong or
                // used one with invalid_grant.
                send(exchange, signedIn == null ? 400 : 200, signedIn == null ? new JSONObject().put("error", "invalid_grant")
                        : new JSONObject().put("access_token", signedIn).put("token_type", "bearer").put("uid", "1"));
                return;
            }
            if (store == null) {
                send(exchange, 401, error("invalid_access_token", new JSONObject().put(".tag", "invalid_access_token")));
                return;
            }
            String argText = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            JSONObject arg = argText != null ? new JSONObject(argText)
                    : body.length > 0 && body[0] == '{' ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
            String filePath = arg.optString("path");
            Entry entry = store.get(filePath.toLowerCase(Locale.ROOT));
            switch (path) {
                case "/2/files/search": {
                    String folder = filePath.toLowerCase(Locale.ROOT) + "/";
                    String query = arg.getString("query").toLowerCase(Locale.ROOT);
                    JSONArray matches = new JSONArray();
                    for (Map.Entry<String, Entry> e : store.entrySet()) {
                        String name = e.getKey().substring(e.getKey().lastIndexOf('/') + 1);
                        if (e.getKey().startsWith(folder) && name.contains(query.replace("/", ""))) {
                            matches.put(new JSONObject().put("match_type", new JSONObject().put(".tag", "filename"))
                                    .put("metadata", metadata(e.getValue())));
                        }
                    }
                    send(exchange, 200, new JSONObject().put("matches", matches).put("more", false).put("start", matches.length()));
                    return;
                }
                case "/2/files/upload":
                    // Mode is ignored and an upload always overwrites, unlike Dropbox, where the
                    // default add mode fails with a path conflict if the file exists.
                    entry = new Entry(filePath, body, Long.toHexString(revisions.incrementAndGet()));
                    store.put(filePath.toLowerCase(Locale.ROOT), entry);
                    send(exchange, 200, metadata(entry));
                    return;
                case "/2/files/download":
                    if (entry == null) {
                        send(exchange, 409, error("path/not_found", new JSONObject().put(".tag", "path")
                                .put("path", new JSONObject().put(".tag", "not_found"))));
                        return;
                    }
                    exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(entry).toString());
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, entry.data.length == 0 ? -1 : entry.data.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(entry.data);
                    }
                    exchange.close();
                    return;
                case "/2/files/delete":
                    if (entry == null) {
                        send(exchange, 409, error("path_lookup/not_found", new JSONObject().put(".tag", "path_lookup")
                                .put("path_lookup", new JSONObject().put(".tag", "not_found"))));
                        return;
                    }
                    store.remove(filePath.toLowerCase(Locale.ROOT));
                    send(exchange, 200, metadata(entry).put(".tag", "file"));
                    return;
                case "/2/auth/token/revoke":
                    // Dropping the files goes further than Dropbox, where revoking a token leaves
                    // the account's files in place.
                    files.remove(auth.substring(7));
                    send(exchange, 200, null);
                    return;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        }
    }

    private static JSONObject metadata(Entry entry) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both modified times are the time of this call, unlike Dropbox, which keeps the times set
        // at upload.
        String now = format.format(new Date());
        return new JSONObject().put(".tag", "file").put("name", entry.path.substring(entry.path.lastIndexOf('/') + 1))
                .put("id", "id:" + entry.rev).put("client_modified", now).put("server_modified", now)
                .put("rev", entry.rev).put("size", entry.data.length)
                .put("path_lower", entry.path.toLowerCase(Locale.ROOT)).put("path_display", entry.path);
    }

    private static JSONObject error(String summary, JSONObject error) throws JSONException {
        return new JSONObject().put("error_summary", summary + "/").put("error", error);
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = (json == null ? "null" : json.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
