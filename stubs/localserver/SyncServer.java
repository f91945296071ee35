// Stands in for the sync server the app calls (libSyncEverything.SyncService), which cannot be
// reached here: a small HTTP server on 127.0.0.1 that speaks the same "?Action=NAME" protocol.
// It keeps users (email, password, an encryption key of their own, a revision counter, a lock) and
// the sync commands the devices commit, still encrypted with the user's key, and answers a pull
// ("Checkout") with the commands newer than the revision the device holds. Nothing is built in:
// the run or test creates the users through the app or through its own calls.
//
// Values that the app keeps hidden are not needed: the app id is learnt from the "GetToken" call
// that sends it, the application secret is never checked, an app-token call is matched to its
// token by which token decrypts its "Email" field (AES-128/CBC, zero IV, key = first 16 bytes of
// the token, the way SyncService encrypts), and a user call by MD5(token,appId,accountId).
// Answers are XML: <xml><Status>0</Status><Reason/>...</xml>. The app reaches it when the
// "SyncBaseURL" setting of its "MW_PREFFS" preferences holds url().
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each request has its form or multipart body read into a map and is then answered under the
 * instance lock that user, createUser and commit also take, so users, tokens and commands never
 * change halfway through an answer. GetToken records the app id and adds an app token; account
 * actions try the app tokens newest first, and user actions compare the request's MD5 digest with
 * every issued user token. Commit adds commands to the user's list under a revision taken from the
 * request or from the user's counter. Checkout either folds that list into the latest command per
 * GID, dropping a GID at a command id of 2, or returns every command above a given revision. A
 * runtime failure becomes status 1, and each answer is logged in served with the request's query.
 */
public final class SyncServer {

    /** One sync command as a device committed it; data stays encrypted with the user's key. */
    public static final class Command {
        public final int revision;
        public final int order;
        public final int commandId;
        public final int dataType;
        public final String gid;
        public final String data;
        public final String deviceId;

        Command(int revision, int order, int commandId, int dataType, String gid, String data, String deviceId) {
            this.revision = revision;
            this.order = order;
            this.commandId = commandId;
            this.dataType = dataType;
            this.gid = gid;
            this.data = data;
            this.deviceId = deviceId;
        }
    }

    /** A sync account. */
    public static final class User {
        public final int accountId;
        public final String email;
        public String password;
        public final String encryptionKey;
        public int revision;
        public String lockedBy;
        public int appVersion;
        public final List<Command> commands = new ArrayList<>();

        User(int accountId, String email, String password, String encryptionKey) {
            this.accountId = accountId;
            this.email = email;
            this.password = password;
            this.encryptionKey = encryptionKey;
        }
    }

    private static final int STATUS_OK = 0;
    private static final int STATUS_FAILED = 1;
    private static final int STATUS_WRONG_TOKEN = 2;
    private static final int STATUS_ACCOUNT_EXISTS = 20;
    private static final int STATUS_NO_ACCOUNT = 24;
    private static final int STATUS_INVALID_LOGIN = 26;
    private static final int STATUS_LOCKED = 32;
    private static final int STATUS_NOT_EXIST = 37;
    private static final long TOKEN_LIFE_MS = 3600_000L;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<String> appTokens = new ArrayList<>();
    /** user token -> account id */
    private final Map<String, Integer> userTokens = new HashMap<>();
    private String appId = "";
    /** Each request served: its action and the status answered, in order. */
    public final List<String> served = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final HttpServer server;

    public SyncServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in the "SyncBaseURL" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized User user(String email) {
        return users.get(email.toLowerCase());
    }

    /** Creates an account directly, as another device's sign up would. */
    public synchronized User createUser(String email, String password) {
        User user = new User(users.size() + 1, email.toLowerCase(), password, randomHex(16));
        users.put(user.email, user);
        return user;
    }

    /** Commits commands as another device would: objectDataXML is encrypted here with the user's key. */
    public synchronized int commit(String email, String deviceId, int commandId, int dataType, String gid, String objectDataXML) {
        User user = user(email);
        user.revision++;
        user.commands.add(new Command(user.revision, user.commands.size(), commandId, dataType, gid,
                encrypt(objectDataXML, user.encryptionKey), deviceId));
        return user.revision;
    }

    /** The object XML of a committed command, decrypted with the user's key. */
    public static String decryptData(User user, Command command) {
        return decrypt(command.data, user.encryptionKey);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String response;
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String action = query != null && query.startsWith("Action=") ? query.substring(7) : "";
            Map<String, String> params = readParams(exchange);
            synchronized (this) {
                response = answer(action, params);
            }
        } catch (RuntimeException e) {
            response = status(STATUS_FAILED, String.valueOf(e));
        }
        int at = response.indexOf("<Status>");
        served.add(exchange.getRequestURI().getRawQuery() + " " + (at < 0 ? response : response.substring(at + 8, response.indexOf('<', at + 8))));
        byte[] body = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String action, Map<String, String> p) {
        switch (action) {
            case "GetToken": {
                appId = p.getOrDefault("AppId", "");
                String token = randomHex(16);
                appTokens.add(token);
                return ok("<Token>" + token + "</Token><Expire>" + TOKEN_LIFE_MS + "</Expire>");
            }
            case "CheckAccount":
            case "CreateAccount":
            case "Auth":
            case "Forgotten":
                return appTokenAction(action, p);
            default:
                return userAction(action, p);
        }
    }

    private String appTokenAction(String action, Map<String, String> p) {
        String token = null;
        for (int i = appTokens.size() - 1; i >= 0 && token == null; i--) {
            if (decrypt(p.get("Email"), appTokens.get(i)) != null) {
                token = appTokens.get(i);
            }
        }
        if (token == null) {
            return status(STATUS_WRONG_TOKEN, "Wrong or expired token.");
        }
        String email = decrypt(p.get("Email"), token).toLowerCase();
        User user = users.get(email);
        switch (action) {
            case "CheckAccount":
                return user != null ? ok("") : status(STATUS_NO_ACCOUNT, "Account does not exist.");
            case "Forgotten":
                return user != null ? ok("") : status(STATUS_NO_ACCOUNT, "Account does not exist.");
            case "CreateAccount":
                if (user != null) {
                    return status(STATUS_ACCOUNT_EXISTS, "Account already exists.");
                }
                user = createUser(email, decrypt(p.get("Password"), token));
                return ok("<AccountId>" + user.accountId + "</AccountId>");
            default: // Auth
                String password = decrypt(p.get("Password"), token);
                if (user == null || !user.password.equals(password)) {
                    return status(STATUS_INVALID_LOGIN, "Invalid login details.");
                }
                String appVersion = decrypt(p.get("AppVersion"), token);
                if (appVersion != null && appVersion.matches("\\d+")) {
                    user.appVersion = Math.max(user.appVersion, Integer.parseInt(appVersion));
                }
                String accessToken = randomHex(16);
                userTokens.put(accessToken, user.accountId);
                return ok("<AccessToken>" + accessToken + "</AccessToken><Expire>" + TOKEN_LIFE_MS + "</Expire>"
                        + "<AccountId>" + user.accountId + "</AccountId>"
                        + "<EncryptionKey>" + encrypt(user.encryptionKey, password) + "</EncryptionKey>");
        }
    }

    private String userAction(String action, Map<String, String> p) {
        String token = null;
        User user = null;
        for (Map.Entry<String, Integer> e : userTokens.entrySet()) {
            if (md5(e.getKey() + "," + appId + "," + e.getValue()).equalsIgnoreCase(p.getOrDefault("Token", ""))) {
                token = e.getKey();
                for (User u : users.values()) {
                    if (u.accountId == e.getValue()) {
                        user = u;
                    }
                }
            }
        }
        if (user == null) {
            return status(STATUS_WRONG_TOKEN, "Wrong or expired token.");
        }
        String commandType = decrypt(p.get("CommandType"), token);
        String deviceId = decrypt(p.get("DeviceId"), token);
        switch (action) {
            case "CheckRevision":
                return ok("<RevisionId>" + user.revision + "</RevisionId>");
            case "CheckVersion":
                return ok("<AppVersion>" + user.appVersion + "</AppVersion>");
            case "ChangeLocale":
                return ok("");
            case "NewPassword": {
                if (!user.password.equals(decrypt(p.get("Password"), token))) {
                    return status(STATUS_INVALID_LOGIN, "Invalid login details.");
                }
                user.password = decrypt(p.get("NewPassword"), token);
                return ok("");
            }
            case "Lock":
                if ("unlock".equals(commandType)) {
                    if (deviceId != null && deviceId.equals(user.lockedBy)) {
                        user.lockedBy = null;
                    }
                    return ok("");
                }
                if (user.lockedBy != null && !user.lockedBy.equals(deviceId)) {
                    return status(STATUS_LOCKED, "Account is locked by another device.", "<LockedBy>" + user.lockedBy + "</LockedBy>");
                }
                user.lockedBy = deviceId;
                return ok("");
            case "Commit":
                return commit(user, commandType, deviceId, p, token);
            case "Checkout":
                return checkout(user, commandType, p, token);
            default:
                return status(STATUS_FAILED, "Unknown action.");
        }
    }

    private String commit(User user, String commandType, String deviceId, Map<String, String> p, String token) {
        int revision;
        if ("open".equals(commandType)) {
            user.revision++;
            return ok("<RevisionId>" + user.revision + "</RevisionId>");
        } else if ("close".equals(commandType)) {
            return ok("<RevisionId>" + user.revision + "</RevisionId>");
        } else if ("commit".equals(commandType)) {
            revision = Integer.parseInt(decrypt(p.get("RevisionId"), token));
        } else { // batch
            revision = ++user.revision;
        }
        for (int i = 0; p.containsKey("Data[" + i + "][GID]"); i++) {
            String prefix = "Data[" + i + "]";
            user.commands.add(new Command(revision, Integer.parseInt(p.get(prefix + "[OrderId]")),
                    Integer.parseInt(p.get(prefix + "[CommandType]")), Integer.parseInt(p.get(prefix + "[DataType]")),
                    p.get(prefix + "[GID]"), p.get(prefix + "[Data]"), deviceId));
        }
        return ok("<RevisionId>" + revision + "</RevisionId>");
    }

    private String checkout(User user, String commandType, Map<String, String> p, String token) {
        String gid = p.containsKey("GID") ? decrypt(p.get("GID"), token) : null;
        if (gid != null || "list".equals(commandType)) {
            // the latest state of one object, or one item for each object not deleted
            Map<String, Command> latest = new LinkedHashMap<>();
            for (Command c : user.commands) {
                if (c.commandId == 2) {
                    latest.remove(c.gid);
                } else if (gid == null || gid.equals(c.gid)) {
                    latest.put(c.gid, c);
                }
            }
            if (latest.isEmpty()) {
                return status(STATUS_NOT_EXIST, "Object does not exist.");
            }
            return ok("<Data>" + items(latest.values()) + "</Data>");
        }
        int since = Integer.parseInt(decrypt(p.get("RevisionId"), token));
        List<Command> newer = new ArrayList<>();
        for (Command c : user.commands) {
            if (c.revision > since) {
                newer.add(c);
            }
        }
        // nothing newer: the short text the app checks for
        return newer.isEmpty() ? "NSError. No data to update." : ok("<Data>" + items(newer) + "</Data>");
    }

    private static String items(Iterable<Command> commands) {
        StringBuilder sb = new StringBuilder();
        for (Command c : commands) {
            sb.append("<item><RevisionId>").append(c.revision).append("</RevisionId>")
                    .append("<SyncCommand>").append(c.commandId).append("</SyncCommand>")
                    .append("<OrderId>").append(c.order).append("</OrderId>")
                    .append("<CommandType>").append(c.commandId).append("</CommandType>")
                    .append("<DataType>").append(c.dataType).append("</DataType>")
                    .append("<GID>").append(c.gid).append("</GID>")
                    .append("<Data>").append(c.data).append("</Data></item>");
        }
        return sb.toString();
    }

    private static String ok(String content) {
        return status(STATUS_OK, "", content);
    }

    private static String status(int code, String reason) {
        return status(code, reason, "");
    }

    private static String status(int code, String reason, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml><Status>" + code + "</Status><Reason>" + reason
                + "</Reason><ReasonStringId></ReasonStringId>" + content + "</xml>";
    }

    // ---- request bodies: multipart/form-data (boundary from the header) or url-encoded ----

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params = new HashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int nameAt = part.indexOf("name=\"");
                int valueAt = part.indexOf("\r\n\r\n");
                if (nameAt < 0 || valueAt < 0) {
                    continue;
                }
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                String value = part.substring(valueAt + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                params.put(name, value);
            }
        } else {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    // ---- the cipher SyncService uses ----

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] keyBytes = new byte[16];
        byte[] given = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(given, 0, keyBytes, 0, Math.min(given.length, 16));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    static String encrypt(String text, String key) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** null when the text does not decrypt with this key. */
    static String decrypt(String text, String key) {
        if (text == null || key == null) {
            return null;
        }
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
