// Stands in for the Yodlee proxy (its REST "srest" API and its SOAP item management service),
// which cannot be reached here: a small HTTP server on 127.0.0.1 holding the banks, logins,
// accounts and transactions the run or test gives it (nothing built in). The app reaches it when
// the "YodleeBaseURL" setting of its "MW_PREFFS" preferences holds url(). Any cobrand login is
// taken. Requests are form posts; answers are JSON, or SOAP for the item service.
//   srest/.../authenticate/coblogin          -> {cobrandConversationCredentials: {sessionToken}}
//   .../UserRegistration/register3           -> a new consumer {userId, loginName, userContext}
//   .../authenticate/login                   -> the consumer's userContext, or an Error
//   .../getContentServicesByContainerType2   -> the banks of a container ("bank", "credits", ...)
//   .../getContentServiceInfo1               -> one bank (mfaType.typeId 4 when it asks for a token)
//   .../getLoginFormForContentService        -> the login form (LOGIN and PASSWORD fields)
//   services/ItemManagementService_2014Q4    -> SOAP addItemForContentService1 (a new item holding
//                                               the login form's values) and updateCredentialsForItem1
//   .../startRefresh7                        -> {status: 4}; the item's login is checked against the
//                                               bank's: refresh info statusCode 0, or 402 when wrong
//   .../isItemRefreshing, getRefreshInfo1, stopRefresh, getMFAResponse, putMFARequest
//   .../getItemSummaryForItem1, getItemSummariesWithoutItemData -> the item, its accounts once read
//   .../executeUserSearchRequest, getUserTransactions -> the consumer's transactions (account,
//                                               status and post date filters, ranges of results)
//   .../removeItem
// Errors: {"Error": [{"errorDetail"}]} with status 200, as the proxy answers.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public final class YodleeServer {

    private final HttpServer server;
    /** content service id -> bank */
    private final Map<String, JSONObject> banks = new LinkedHashMap<>();
    /** content service id + "/" + login -> password */
    private final Map<String, String> passwords = new HashMap<>();
    /** content service id -> the token its MFA step asks for */
    private final Map<String, String> mfaTokens = new HashMap<>();
    /** content service id + "/" + login -> accounts */
    private final Map<String, List<JSONObject>> accounts = new HashMap<>();
    /** item account id -> transactions */
    private final Map<String, List<JSONObject>> transactions = new HashMap<>();
    /** consumer login -> consumer {userId, password} */
    private final Map<String, JSONObject> consumers = new HashMap<>();
    /** consumer session token -> consumer login */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JSONObject> items = new LinkedHashMap<>();
    /** search identifier -> the search's results */
    private final Map<String, List<JSONObject>> searches = new HashMap<>();
    private int nextId = 10000;

    public YodleeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to put in the "YodleeBaseURL" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A bank (content service) of a container ("bank", "credits", "stocks") serving a country. */
    public synchronized void addBank(String id, String name, String countryCode, String container) throws JSONException {
        banks.put(id, new JSONObject().put("contentServiceId", Long.parseLong(id)).put("contentServiceDisplayName", name)
                .put("siteId", id).put("organizationId", id).put("homeUrl", "http://bank" + id + ".example/")
                .put("isBetaSite", false).put("containerInfo", new JSONObject().put("containerName", container))
                .put("geographicRegionsServed", new JSONArray().put(new JSONObject().put("country", countryCode)))
                .put("mfaType", new JSONObject().put("typeId", 0)));
    }

    /** Makes the bank ask, after the login, for this token (a token MFA step). */
    public synchronized void setMfaToken(String bankId, String token) throws JSONException {
        mfaTokens.put(bankId, token);
        banks.get(bankId).put("mfaType", new JSONObject().put("typeId", 4).put("typeName", "TOKEN_ID"));
    }

    /** Sets (or changes) the password of a login at a bank. */
    public synchronized void setLogin(String bankId, String login, String password) {
        passwords.put(bankId + "/" + login, password);
    }

    /** An account (numeric item account id) of a login; acctType e.g. "checking", "savings". */
    public synchronized void addAccount(String bankId, String login, String itemAccountId, String name, String acctType,
                                        double balance, String currencyCode) throws JSONException {
        accounts.computeIfAbsent(bankId + "/" + login, k -> new ArrayList<>()).add(new JSONObject()
                .put("itemAccountId", Long.parseLong(itemAccountId)).put("accountName", name).put("acctType", acctType)
                .put("currentBalance", new JSONObject().put("amount", balance).put("currencyCode", currencyCode)));
    }

    public synchronized void setBalance(String itemAccountId, double balance) throws JSONException {
        for (List<JSONObject> list : accounts.values()) {
            for (JSONObject account : list) {
                if (account.getString("itemAccountId").equals(itemAccountId)) {
                    account.getJSONObject("currentBalance").put("amount", balance);
                }
            }
        }
    }

    /** A posted transaction; amount < 0 is a debit; category is the bank's category name; postDate yyyy-MM-dd. */
    public synchronized void addTransaction(String itemAccountId, String id, double amount, String currencyCode,
                                            String description, String category, String postDate) throws JSONException {
        transactions.computeIfAbsent(itemAccountId, k -> new ArrayList<>()).add(new JSONObject()
                .put("viewKey", new JSONObject().put("transactionId", id))
                .put("account", new JSONObject().put("itemAccountId", Long.parseLong(itemAccountId)))
                .put("description", new JSONObject().put("description", description))
                .put("postDate", postDate + "T00:00:00+0000")
                .put("amount", new JSONObject().put("amount", Math.abs(amount)).put("currencyCode", currencyCode))
                .put("transactionBaseType", amount < 0 ? "debit" : "credit")
                .put("transactionBaseTypeId", amount < 0 ? 2 : 1)
                .put("transactionType", amount < 0 ? "debit" : "credit")
                .put("status", new JSONObject().put("statusId", 1))
                .put("category", new JSONObject().put("categoryName", category)));
    }

    private static final class ApiError extends Exception {
        ApiError(String detail) {
            super(detail);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String call = path.substring(path.lastIndexOf('/') + 1);
        String answer;
        String type = "application/json";
        try {
            synchronized (this) {
                if (path.contains("/services/")) {
                    type = "text/xml";
                    answer = soap(body);
                } else {
                    answer = rest(call, Forms.parse(body)).toString();
                }
            }
        } catch (ApiError e) {
            answer = "{\"Error\":[{\"errorDetail\":" + JSONObject.quote(e.getMessage()) + "}]}";
        } catch (Exception e) {
            answer = "{\"Error\":[{\"errorDetail\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}]}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private String newId() {
        return Integer.toString(nextId++);
    }

    private static JSONObject userContext(String token) throws JSONException {
        return new JSONObject().put("conversationCredentials", new JSONObject().put("sessionToken", token));
    }

    private String consumerOf(String token) throws ApiError {
        String login = sessions.get(token);
        if (login == null) {
            throw new ApiError("Invalid User Session Token");
        }
        return login;
    }

    private JSONObject item(String id) throws ApiError {
        JSONObject item = items.get(id);
        if (item == null) {
            throw new ApiError("Argument value not found: " + id);
        }
        return item;
    }

    private JSONObject bank(String id) throws ApiError {
        JSONObject bank = banks.get(id);
        if (bank == null) {
            throw new ApiError("Argument value not found: " + id);
        }
        return bank;
    }

    private List<JSONObject> accountsOf(JSONObject item) throws JSONException {
        if (!item.has("lastSuccess")) {
            return new ArrayList<>();
        }
        return accounts.getOrDefault(item.getString("bankId") + "/" + item.optString("login"), new ArrayList<>());
    }

    private static JSONObject refreshInfo(JSONObject item) throws JSONException {
        int status = item.getInt("statusCode");
        JSONObject info = new JSONObject().put("itemId", item.getLong("itemId")).put("statusCode", status)
                .put("refreshType", 1).put("refreshMode", item.optBoolean("mfa") ? "MFA" : "NORMAL")
                .put("userActionRequiredCode", status == 402 ? 402 : 0);
        if (item.has("lastAttempt")) {
            info.put("lastDataUpdateAttempt", new JSONObject().put("date", item.getString("lastAttempt"))
                    .put("status", new JSONObject().put("name", status == 0 ? "SUCCESS" : "LOGIN_FAILURE")));
        }
        if (item.has("lastSuccess")) {
            info.put("lastSuccessfulDataUpdate", item.getString("lastSuccess"));
        }
        return info;
    }

    private JSONObject summary(JSONObject item) throws JSONException {
        JSONObject bank = banks.get(item.getString("bankId"));
        return new JSONObject().put("itemId", item.getLong("itemId")).put("isDisabled", false).put("isItemRefreshInProgress", false).put("refreshInfo", refreshInfo(item))
                .put("contentServiceInfo", new JSONObject().put("contentServiceId", bank.getLong("contentServiceId"))
                        .put("containerInfo", bank.getJSONObject("containerInfo")))
                .put("itemData", new JSONObject().put("accounts", new JSONArray(accountsOf(item))));
    }

    /** Reads the bank with the item's login: the item's status after a refresh. */
    private void refresh(JSONObject item) throws JSONException {
        String now = Long.toString(System.currentTimeMillis() / 1000);
        String password = passwords.get(item.getString("bankId") + "/" + item.optString("login"));
        item.put("lastAttempt", now);
        if (password == null || !password.equals(item.optString("password"))) {
            item.put("statusCode", 402);
        } else if (mfaTokens.containsKey(item.getString("bankId"))) {
            item.put("statusCode", 0).put("mfa", true).put("mfaStage", "asked");
        } else {
            item.put("statusCode", 0).put("lastSuccess", now);
        }
    }

    private Object rest(String call, Map<String, String> form) throws ApiError, JSONException, java.text.ParseException {
        switch (call) {
            case "coblogin":
                // The cobrand token made here is never stored, and no later call checks one,
                // whereas the real service rejects calls whose cobrand session token it does not
                // know.
                return new JSONObject().put("cobrandConversationCredentials",
                        new JSONObject().put("sessionToken", UUID.randomUUID().toString()));
            case "register3": {
                String login = form.get("userCredentials.loginName");
                if (login == null || login.isEmpty() || consumers.containsKey(login)) {
                    throw new ApiError("Invalid Login Name");
                }
                JSONObject consumer = new JSONObject().put("userId", newId()).put("password", form.get("userCredentials.password"));
                consumers.put(login, consumer);
                String token = UUID.randomUUID().toString();
                sessions.put(token, login);
                return new JSONObject().put("userId", consumer.getString("userId")).put("loginName", login)
                        .put("userContext", userContext(token));
            }
            case "login": {
                JSONObject consumer = consumers.get(form.get("login"));
                if (consumer == null || !consumer.getString("password").equals(form.get("password"))) {
                    throw new ApiError("Invalid User Credentials");
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, form.get("login"));
                return new JSONObject().put("userContext", userContext(token));
            }
            case "getContentServicesByContainerType2": {
                JSONArray list = new JSONArray();
                for (JSONObject bank : banks.values()) {
                    if (bank.getJSONObject("containerInfo").getString("containerName").equals(form.get("containerType"))) {
                        list.put(bank);
                    }
                }
                return list;
            }
            case "getContentServiceInfo1":
                return bank(form.get("contentServiceId"));
            case "getLoginFormForContentService":
                bank(form.get("contentServiceId"));
                return new JSONObject().put("conjunctionOp", new JSONObject().put("conjuctionOp", 1))
                        .put("componentList", new JSONArray().put(field("LOGIN", "User ID", "IF_LOGIN"))
                                .put(field("PASSWORD", "Password", "IF_PASSWORD")));
            case "getRefreshInfo1": {
                consumerOf(form.get("userSessionToken"));
                JSONArray list = new JSONArray();
                for (int i = 0; form.containsKey("itemIds[" + i + "]"); i++) {
                    list.put(refreshInfo(item(form.get("itemIds[" + i + "]"))));
                }
                return list;
            }
            case "startRefresh7": {
                consumerOf(form.get("userSessionToken"));
                refresh(item(form.get("itemId")));
                return new JSONObject().put("status", 4);
            }
            // startRefresh7 reads the bank before it returns, so this stub always answers that no
            // refresh is running, unlike the real service, whose refresh goes on after
            // startRefresh7 returns and is polled with this call until it ends.
            case "isItemRefreshing":
                consumerOf(form.get("userSessionToken"));
                item(form.get("memItemId"));
                return new JSONObject().put("primitiveObj", false);
            case "stopRefresh":
                consumerOf(form.get("userSessionToken"));
                item(form.get("itemId")).remove("mfaStage");
                return new JSONObject().put("primitiveObj", true);
            case "getMFAResponse": {
                consumerOf(form.get("userSessionToken"));
                JSONObject item = item(form.get("itemId"));
                JSONObject answer = new JSONObject().put("itemId", item.getLong("itemId")).put("isMessageAvailable", false);
                String stage = item.optString("mfaStage");
                if (stage.equals("asked")) {
                    return answer.put("isMessageAvailable", true).put("fieldInfo", new JSONObject()
                            .put("displayString", "Security token").put("responseFieldType", "text").put("isRequired", true));
                }
                item.remove("mfaStage");
                // the item's status: 0 once the token passed, 523 for a wrong token, 402 for a wrong password
                return answer.put("errorCode", item.getInt("statusCode"));
            }
            case "putMFARequest": {
                consumerOf(form.get("userSessionToken"));
                JSONObject item = item(form.get("itemId"));
                boolean passed = mfaTokens.getOrDefault(item.getString("bankId"), "").equals(form.get("userResponse.token"));
                item.put("mfaStage", passed ? "passed" : "failed");
                if (passed) {
                    item.put("lastSuccess", item.getString("lastAttempt"));
                } else {
                    item.put("statusCode", 523);
                }
                return new JSONObject().put("primitiveObj", true);
            }
            case "getItemSummaryForItem1":
                consumerOf(form.get("userSessionToken"));
                return summary(item(form.get("itemId")));
            case "getItemSummariesWithoutItemData": {
                consumerOf(form.get("userSessionToken"));
                JSONObject summary = summary(item(form.get("itemId")));
                summary.remove("itemData");
                return new JSONArray().put(summary);
            }
            case "removeItem":
                consumerOf(form.get("userSessionToken"));
                items.remove(item(form.get("itemId")).getString("itemId"));
                return new JSONObject();
            case "executeUserSearchRequest":
                return search(consumerOf(form.get("userSessionToken")), form);
            case "getUserTransactions": {
                consumerOf(form.get("userSessionToken"));
                List<JSONObject> results = searches.get(form.get("searchFetchRequest.searchIdentifier.identifier"));
                if (results == null) {
                    throw new ApiError("Argument value not found: " + form.get("searchFetchRequest.searchIdentifier.identifier"));
                }
                return new JSONObject().put("transactions", new JSONArray(range(results,
                        form.get("searchFetchRequest.searchResultRange.startNumber"), form.get("searchFetchRequest.searchResultRange.endNumber"))));
            }
            default:
                throw new ApiError("Unknown call: " + call);
        }
    }

    private static JSONObject field(String id, String displayName, String type) throws JSONException {
        return new JSONObject().put("valueIdentifier", id).put("valueMask", id.equals("PASSWORD") ? "**********" : "")
                .put("fieldType", new JSONObject().put("typeName", type)).put("size", 20).put("maxlength", 40)
                .put("name", id).put("displayName", displayName).put("isEditable", true).put("isOptional", false)
                .put("isEscaped", false).put("helpText", "").put("isOptionalMFA", false).put("isMFA", false);
    }

    private static List<JSONObject> range(List<JSONObject> results, String start, String end) {
        int from = start == null ? 1 : Integer.parseInt(start);
        int to = end == null ? results.size() : Math.min(Integer.parseInt(end), results.size());
        return from > to ? new ArrayList<>() : results.subList(from - 1, to);
    }

    /** The consumer's transactions passing the request's filters. */
    private JSONObject search(String consumer, Map<String, String> form) throws JSONException, java.text.ParseException {
        SimpleDateFormat day = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat post = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        String prefix = "transactionSearchRequest.";
        String accountId = form.get(prefix + "searchFilter.itemAccountId.identifier");
        String status = form.get(prefix + "searchFilter.transactionStatus.statusId");
        String from = form.get(prefix + "searchFilter.postDateRange.fromDate");
        String to = form.get(prefix + "searchFilter.postDateRange.toDate");
        Date fromDate = from == null || from.endsWith("0001") ? null : day.parse(from);
        Date toDate = to == null || to.endsWith("9999") ? null : new Date(day.parse(to).getTime() + 24L * 3600 * 1000 - 1);
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject item : items.values()) {
            if (!item.getString("consumer").equals(consumer)) {
                continue;
            }
            for (JSONObject account : accountsOf(item)) {
                if (accountId != null && !accountId.equals(account.getString("itemAccountId"))) {
                    continue;
                }
                for (JSONObject transaction : transactions.getOrDefault(account.getString("itemAccountId"), new ArrayList<>())) {
                    Date date = post.parse(transaction.getString("postDate"));
                    if ((status == null || status.equals(transaction.getJSONObject("status").getString("statusId")))
                            && (fromDate == null || !date.before(fromDate)) && (toDate == null || !date.after(toDate))) {
                        results.add(transaction);
                    }
                }
            }
        }
        String searchId = UUID.randomUUID().toString();
        searches.put(searchId, results);
        return new JSONObject().put("searchIdentifier", new JSONObject().put("identifier", searchId))
                .put("numberOfHits", results.size())
                .put("searchResult", new JSONObject().put("transactions", new JSONArray(range(results,
                        form.get(prefix + "resultRange.startNumber"), form.get(prefix + "resultRange.endNumber")))));
    }

    /** The item service: adds an item for a bank, or changes an item's login. */
    private String soap(String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        // the user's session token is the second one of the user context, after the cobrand's
        String consumer = consumerOf(text(request.getDocumentElement(), "sessionToken", 1));
        Map<String, String> values = new HashMap<>();
        NodeList fields = request.getElementsByTagName("elements");
        for (int i = 0; i < fields.getLength(); i++) {
            Element field = (Element) fields.item(i);
            values.put(text(field, "valueIdentifier", 0), text(field, "value", 0));
        }
        String operation;
        String answer;
        if (request.getElementsByTagName("ns3:addItemForContentService1").getLength() > 0) {
            String bankId = text(request.getDocumentElement(), "contentServiceId", 0);
            bank(bankId);
            String itemId = newId();
            items.put(itemId, new JSONObject().put("itemId", Long.parseLong(itemId)).put("bankId", bankId).put("consumer", consumer)
                    .put("login", values.get("LOGIN")).put("password", values.get("PASSWORD")).put("statusCode", 801));
            operation = "addItemForContentService1";
            answer = "<addItemForContentService1Return>" + itemId + "</addItemForContentService1Return>";
        } else {
            item(text(request.getDocumentElement(), "itemId", 0)).put("login", values.get("LOGIN")).put("password", values.get("PASSWORD"));
            operation = "updateCredentialsForItem1";
            answer = "";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><ns31:" + operation + "Response xmlns:ns31=\"http://siteaccountmanagement.accountmanagement.core.soap.yodlee.com\">"
                + answer + "</ns31:" + operation + "Response></soapenv:Body></soapenv:Envelope>";
    }

    private static String text(Element parent, String tag, int index) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > index ? nodes.item(index).getTextContent().trim() : null;
    }
}
