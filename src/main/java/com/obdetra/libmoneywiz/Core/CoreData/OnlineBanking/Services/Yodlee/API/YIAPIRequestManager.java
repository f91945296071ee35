/*
 * Wraps a remote account-aggregation API for online banking. Each public method builds one
 * request, sends it, checks the reply and reports the result to a FetchListener. Most calls are
 * form-style POSTs through YIRequestHandler.sendPOSTRequestWithURL; adding an item and updating
 * its credentials instead send a hand-built SOAP envelope through
 * YIRequestHandler.getHandler().executeRequest. No session is kept here: callers pass the cobrand
 * and user session tokens into every call, so a login must finish before anything that needs a
 * token. Every address goes through apiURL or apiURLSOAP and then serverURL, so one stored
 * preference can redirect all traffic.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API;

import android.content.Context;
import android.net.Uri;
import com.obdetra.libmoneywiz.AppDelegate;
import android.os.AsyncTask;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Models.YIMFAResponse;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Models.YIRefreshInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Models.YITransactionSearchExecInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Utils.YDateUtils;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;
import com.obdetra.libmoneywiz.libSyncEverything.XMLReader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable singleton with no instance fields. Each call keeps its own state in the listener
 * objects it creates, so one instance can serve any number of calls that overlap.
 */
public class YIAPIRequestManager implements Serializable
{
    private static final String TAG = "YIAPIRequestManager";
    private static final long serialVersionUID = 1349757825040970085L;

    /**
     * Callback for every request in this class. What onSuccess receives depends on the method: a
     * raw response String, a JSONObject or JSONArray, an Integer or Boolean, a model object, a
     * list, a HashMap, or null. Read each method before casting the result.
     */
    public interface FetchListener
    {
        void onFailure(YIError e);
        void onSuccess(Object objectResult);
    }

    /**
     * Page size for a transaction search. The first request covers results 1..500, and
     * getPaginatedTransactions then fetches inclusive blocks of this size starting at 501.
     */
    private static final int YI_TRANSACTIONS_SEARCH_FETCH_LIMIT = 500;

    /**
     * Base address for the JSON endpoints. apiURL chooses this constant or the HTTPS one and runs
     * the choice through serverURL before it appends an endpoint path.
     */
    private static final String YI_REST_API_URL             = "https://yodleeproxy.wiz.money/yodsoap/srest/silverwiz/v1.0";
    private static final String YI_REST_API_URL_HTTPS       = "https://yodleeproxy.wiz.money/yodsoap/srest/silverwiz/v1.0";

    /**
     * Base address for the SOAP services. apiURLSOAP appends a service name to it, such as
     * ItemManagementService_2014Q4.
     */
    private static final String YI_SOAP_API_URL             = "https://yodleeproxy.wiz.money/yodsoap/services";
    private static final String YI_SOAP_API_URL_HTTPS       = "https://yodleeproxy.wiz.money/yodsoap/services";

    /**
     * Endpoint paths that apiURL appends to the REST base. Some methods below write their path
     * inline instead of using one of these constants.
     */
    private static final String apiCallAddItemForContentService1 = "/jsonsdk/ItemManagement/addItemForContentService1";
    private static final String apiCallAuthCobLogin = "authenticate/coblogin";
    private static final String apiCallAuthLogin = "authenticate/login";
    private static final String apiCallAuthRegister = "/jsonsdk/UserRegistration/register3";
    private static final String apiCallGetContentServiceInfo1 = "/jsonsdk/ContentServiceTraversal/getContentServiceInfo1";
    private static final String apiCallGetContentServicesByContainerType2 = "/jsonsdk/ContentServiceTraversal/getContentServicesByContainerType2";
    private static final String apiCallGetLoginFormForContentService = "/jsonsdk/ItemManagement/getLoginFormForContentService";
    private static final String apiCallGetMFAResponse = "/jsonsdk/Refresh/getMFAResponse";
    private static final String apiCallGetRefreshInfo = "/jsonsdk/Refresh/getRefreshInfo1";
    private static final String apiCallIsItemRefreshing = "/jsonsdk/Refresh/isItemRefreshing";
    private static final String apiCallStartRefresh7 = "/jsonsdk/Refresh/startRefresh7";

    /**
     * Form field names for the cobLogin request.
     */
    private static final String apiArgAuthCobLoginLogin = "cobrandLogin";
    private static final String apiArgAuthCobLoginPassword = "cobrandPassword";

    /**
     * Form field names for consLogin. getContentServiceInfo and
     * getContentServicesWithContainerType also use the token key.
     */
    private static final String apiArgAuthLoginCobSessionToken = "cobSessionToken";
    private static final String apiArgAuthLoginLogin = "login";
    private static final String apiArgAuthLoginPassword = "password";

    /**
     * Form field names for registerConsumerLogin. The credential instance type is sent as a fixed
     * class-name string.
     */
    private static final String apiArgAuthRegisterCobSessionToken = "cobSessionToken";
    private static final String apiArgAuthRegisterEmail = "userProfile.emailAddress";
    private static final String apiArgAuthRegisterInstanceType = "userCredentials.objectInstanceType";
    private static final String apiArgAuthRegisterLogin = "userCredentials.loginName";
    private static final String apiArgAuthRegisterPassword = "userCredentials.password";
    private static final String apiArgAuthRegisterPreferences0 = "userPreferences[0]";
    private static final String apiArgAuthRegisterPreferences1 = "userPreferences[1]";
    private static final String apiArgAuthRegisterPreferences2 = "userPreferences[2]";
    private static final String apiArgAuthRegisterPreferences3 = "userPreferences[3]";

    /**
     * Extra field names used by the content-service lookups. notrim is sent as the text "true" or
     * "false".
     */
    private static final String apiArgContentServiceId = "contentServiceId";
    private static final String apiArgReqSpecifier = "reqSpecifier";
    private static final String apiArgNoTrim = "notrim";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static YIAPIRequestManager instance;

    /**
     * Returns the shared instance and builds it on the first call. The class has no fields, so any
     * instance behaves the same way.
     */
    public static YIAPIRequestManager getInstance()
    {
        if(instance == null)
        {
            instance = new YIAPIRequestManager();
        }

        return instance;
    }

    /**
     * Turns a nullable Integer into form text. A null value becomes an empty string, so the field
     * is still sent: 42 becomes "42" and null becomes "". Plain int arguments such as
     * aCategoryLevelId are autoboxed into this overload.
     */
    private static String YI_PARAM(final Integer iVal)
    {
        return iVal == null ? "" : Integer.toString(iVal);
    }

    /**
     * The String counterpart. Null becomes an empty string and any other value is returned
     * unchanged, so every field put through YI_PARAM is sent with some text.
     */
    private static String YI_PARAM(final String sVal)
    {
        return sVal == null ? "" : sVal;
    }

    /**
     * The server's URL: its start "https://yodleeproxy.wiz.money/yodsoap" is replaced by the
     * "YodleeBaseURL" setting of the "MW_PREFFS" preferences when that is set.
     */
    private static String serverURL(final String url)
    {
        // The preference is read on every call, so a changed base URL applies to the next request
        // without restarting the app.
        final String base = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).getString("YodleeBaseURL", null);
        // A null or empty setting keeps the built-in address. Otherwise the default prefix is
        // replaced wherever it occurs: with a base of "B", the REST address becomes
        // "B/srest/silverwiz/v1.0".
        return base == null || base.isEmpty() ? url : url.replace("https://yodleeproxy.wiz.money/yodsoap", base);
    }

    /**
     * Builds a JSON endpoint URL in three steps. ObdeTraManager.isHttpsEnabled() chooses the base
     * constant, serverURL applies any stored override, and Uri.withAppendedPath adds the endpoint
     * path.
     */
    private String apiURL(final String pathToAppend)
    {
        if (ObdeTraManager.isHttpsEnabled())
        {
            return Uri.withAppendedPath(Uri.parse(serverURL(YI_REST_API_URL_HTTPS)), pathToAppend).toString();
        }
        else
        {
            return Uri.withAppendedPath(Uri.parse(serverURL(YI_REST_API_URL)), pathToAppend).toString();
        }
    }

    /**
     * Builds a SOAP service URL the same way as apiURL, choosing the base by the same HTTPS
     * setting and applying the same override, then appending the service name.
     */
    private String apiURLSOAP(final String pathToAppend)
    {
        final String apiUrl;

        if (ObdeTraManager.isHttpsEnabled())
        {
            apiUrl = YI_SOAP_API_URL_HTTPS;
        }
        else
        {
            apiUrl = YI_SOAP_API_URL;
        }

        return Uri.withAppendedPath(Uri.parse(serverURL(apiUrl)), pathToAppend).toString();
    }

    /**
     * Adds a login (item) for one content service through a SOAP call. The credential entries are
     * joined with newlines inside credentialFields. sh and sd become the share-credentials and
     * start-refresh-on-addition flags. On success the listener gets the new item id as a String; a
     * reply with no positive id is reported as a server-domain error.
     */
    public void addItemForContentService(final String aCsId, final String aCbId, final String aAppId, final String aCobSToken, final String aUserSToken, final ArrayList<String> aCredentialFieldsa, final boolean sh, final boolean sd, final FetchListener fetchListener)
    {
        // String.format fills the placeholders in this order: cobrand id, application id, cobrand
        // token, user token, content service id, joined credential fields, then the two flags.
        // Values are inserted without escaping, so each credential entry becomes part of the
        // envelope's markup as it stands.
        final String soap = String.format("<?xml version='1.0' encoding='UTF-8'?>" +
                        "<SOAP-ENV:Envelope " +
                        "   xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                        "   xmlns:ns1=\"http://login.ext.soap.yodlee.com\" " +
                        "   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "   xmlns:ns2=\"http://common.soap.yodlee.com\" " +
                        "   xmlns:ns3=\"http://siteaccountmanagement.accountmanagement.core.soap.yodlee.com\">" +
                        "    <SOAP-ENV:Body>" +
                        "        <ns3:addItemForContentService1>" +
                        "            <userContext>" +
                        "                <cobrandId>%s</cobrandId>" +
                        "                <channelId>-1</channelId>" +
                        "                <locale>" +
                        "                    <country></country>" +
                        "                    <language>en</language>" +
                        "                    <variant></variant>" +
                        "                </locale>" +
                        "                <tncVersion>2</tncVersion>" +
                        "                <applicationId>%s</applicationId>" +
                        "                <cobrandConversationCredentials xsi:type=\"ns1:SessionCredentials\">" +
                        "                    <sessionToken>%s</sessionToken>" +
                        "                </cobrandConversationCredentials>" +
                        "                <validationHandler xsi:nil=\"true\"/>" +
                        "                <ipAddress xsi:nil=\"true\"/>" +
                        "                <preferenceInfo>" +
                        "                    <currencyCode></currencyCode>" +
                        "                    <timeZone></timeZone>" +
                        "                    <dateFormat>MM/dd/yyyy</dateFormat>" +
                        "                    <currencyNotationType>SYMBOL_NOTATION</currencyNotationType>" +
                        "                    <numberFormat>" +
                        "                        <decimalSeparator>.</decimalSeparator>" +
                        "                        <groupingSeparator>,</groupingSeparator>" +
                        "                        <groupPattern>###,##0.##</groupPattern>" +
                        "                    </numberFormat>" +
                        "                </preferenceInfo>" +
                        "                <preferredLocale xsi:nil=\"true\"/>" +
                        "                <fetchAllLocaleData>false</fetchAllLocaleData>" +
                        "                <conversationCredentials xsi:type=\"ns1:SessionCredentials\">" +
                        "                    <sessionToken>%s</sessionToken>" +
                        "                </conversationCredentials>" +
                        "                <valid>true</valid>" +
                        "                <isPasswordExpired>false</isPasswordExpired>" +
                        "                <oauthAccessCredentials xsi:nil=\"true\"/>" +
                        "            </userContext>" +
                        "            <contentServiceId>%s</contentServiceId>" +
                        "            <credentialFields>%s</credentialFields> " +
                        "        <shareCredentialsWithinSite>%s</shareCredentialsWithinSite> " +
                        "        <startRefreshItemOnAddition>%s</startRefreshItemOnAddition>" +
                        "        </ns3:addItemForContentService1>" +
                        "    </SOAP-ENV:Body>" +
                        "</SOAP-ENV:Envelope>",
                aCbId, aAppId, aCobSToken, aUserSToken, aCsId, StringsHelper.implode(aCredentialFieldsa, "\n"), (sh ? "true" : "false"), (sd ? "true" : "false")
        );

        // Item management lives on this SOAP service, and updateCredentialsForItem uses the same
        // one.
        final String url = apiURLSOAP("ItemManagementService_2014Q4");

        // Starts from the shared POST helper with no form parameters. The loop below strips the
        // headers it added, so they are not sent with the XML body.
        final HttpUriRequest postRequest = URLHelper.postUrlRequestWithBaseAddress(url, null);

        // getAllHeaders returns an array, so removing headers while walking that array does not
        // disturb the loop.
        for (final Header header : postRequest.getAllHeaders())
        {
            postRequest.removeHeader(header);
        }

        // The body is a raw SOAP envelope, so the only content type set here is text/xml.
        postRequest.setHeader("Content-Type", "text/xml");

        // The cast relies on the helper returning an HttpPost. If the cast or the UTF-8 encoding
        // fails, the error is only logged and the request is still sent, with no body.
        try
        {
            ((HttpPost)postRequest).setEntity(new ByteArrayEntity(soap.getBytes("UTF-8")));
        }
        catch (final Exception e)
        {
            Log.e(TAG, "Exception: " + e.getMessage(), e);
        }

        // the SOAP body carries session tokens and bank credentials, so only the URL is logged
        Log.logOnlineInfo("Yodlee", String.format(Locale.getDefault(), "Send SOAP request(addItemForContentService1): %s", url));
        // Logs through the handler's own logger as well as the general online log above.
        YIRequestHandler.logYI("Send SOAP request(addItemForContentService1): %s", url);
        // Sent directly through the handler instance, not sendPOSTRequestWithURL, because the body
        // is prebuilt XML rather than form fields.
        YIRequestHandler.getHandler().executeRequest(postRequest, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                // Any transport failure is relabelled as a local-domain error with code 0. The
                // caller therefore cannot tell transport errors apart by domain or code.
                e.domain = "YILocalErrorDomain";
                e.code = 0;
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int statusCode, String responseString)
            {
                Log.logOnlineInfo("Yodlee", "... SOAP response(addItemForContentService1): " + responseString);

                final StringBuilder oSB = new StringBuilder();
                // XMLReader writes parse error text into oSB. Any text there, or a null
                // dictionary, is treated as a local failure before any path is read.
                final HashMap<String, Object> oResponseDictionary = XMLReader.dictionaryForXMLString(responseString, oSB);

                if (oSB.length() > 0 || oResponseDictionary == null)
                {
                    fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                }
                else
                {
                    // Dotted path of element names from the envelope down to the return element.
                    // The text of that element is the new item id.
                    final String path = "soapenv:Envelope.soapenv:Body.ns31:addItemForContentService1Response.addItemForContentService1Return";
                    final String itemId = XMLReader.objectForPathFromDict(oResponseDictionary, path, "text");

                    // Starts at 0 so that a missing or non-numeric id falls into the failure
                    // branch. parseInt throws on null and on non-digits, and that exception is
                    // only logged.
                    Integer itemIdInteger = 0;
                    try
                    {
                        itemIdInteger = Integer.parseInt(itemId);
                    }
                    catch (final Exception e)
                    {
                        Log.e(TAG, "Exception: " + e.getMessage(), e);
                    }

                    YIRequestHandler.logYI("... SOAP response(addItemForContentService1): %s", responseString);

                    // Only a positive id counts as success. For example, "12345" gives
                    // onSuccess("12345"), "007" is passed on as "7", and "0" or "-1" give a
                    // server-domain error.
                    if (itemIdInteger > 0)
                    {
                        fetchListener.onSuccess(Integer.toString(itemIdInteger));

                    }
                    else
                    {
                        fetchListener.onFailure(new YIError("YIServerErrorDomain", 0));
                    }
                }
            }
        });
    }

    /**
     * Assigns a category to one transaction, given its container and id. The raw response string
     * goes to the listener unparsed, and a null listener is allowed on both paths.
     */
    public void categorizeTransactionsCobSessionToken(String aCobSToken, String aUserSToken, String aContainer, String aContainerTransactionId, String aTargetTransactionCategoryId, final int aCategoryLevelId, String aTransactionType, final FetchListener fetchListener)
    {
        final String url = apiURL("/jsonsdk/TransactionCategorizationService/categorizeTransactions");

        final String argCobSessionToken = "cobSessionToken";
        final String argUserSessionToken = "userSessionToken";
        // This is the same key as argUserSessionToken, so this put only overwrites the earlier one
        // with the same value.
        final String argUserSessionTokenAgain = "userSessionToken";
        final String argContainer = "userCategorizationObjects[0].container";
        final String argContainerTransactionId = "userCategorizationObjects[0].containerTransactionId";
        final String argTargetTransactionCategoryId = "userCategorizationObjects[0].targetTransactionCategoryId";
        final String argCategoryLevelId = "userCategorizationObjects[0].categoryLevelId";
        final String argTransactionType = "userCategorizationObjects[0].transactionType";

        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(argCobSessionToken, YI_PARAM(aCobSToken));
        params.put(argUserSessionToken, YI_PARAM(aUserSToken));
        params.put(argUserSessionTokenAgain, YI_PARAM(aUserSToken));
        params.put(argContainer, YI_PARAM(aContainer));
        params.put(argContainerTransactionId, YI_PARAM(aContainerTransactionId));
        params.put(argTargetTransactionCategoryId, YI_PARAM(aTargetTransactionCategoryId));
        // The int is autoboxed into the Integer overload of YI_PARAM, so a category level of 3 is
        // sent as "3".
        params.put(argCategoryLevelId, YI_PARAM(aCategoryLevelId));
        params.put(argTransactionType, YI_PARAM(aTransactionType));

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                if (fetchListener != null)
                {
                    fetchListener.onFailure(e);
                }
            }

            @Override
            public void onSuccessResponse(int statusCode, String responseString)
            {
                if (fetchListener != null)
                {
                    fetchListener.onSuccess(responseString);
                }
            }
        });
    }

    /**
     * Logs in with cobrand credentials and passes the raw response string to the listener. The
     * password is never sent as given: every character is substituted through a table and a random
     * salt is appended, as the steps below show. A null password throws before any request is
     * made.
     */
    public void cobLogin(String aLogin, String aPassword, final FetchListener succcesFailureBlock)
    {
        final String param1 = apiCallAuthCobLogin;
        final String url = apiURL(param1);

        // One table serves both the salt and the substitution. The same literal is repeated below
        // for indexOf, so the two copies must stay identical or the substituted characters will
        // shift.
        final char[] chars = "5PrX0kyb_dzfcpei6OmthCVAgv-2U9IKHFq7D8uZ3JN4BxSQaYsWoERGMwlTLj1n()!@#$%^*+<>;:{}[]".toCharArray();
        final Random r = new Random();
        // random picks only use the first 62 characters of the table
        final int index1 = r.nextInt(62);
        // ch1 and ch2 are the two random picks that set the substitution offset. They are stored
        // inside the salt so that the offset travels with the value that is sent.
        final char ch1   = chars[index1];
        final int index2 = r.nextInt(62);
        final char ch2   = chars[index2];

        //calculate salt.
        String sSalt = "";
        // Builds an eight-character salt. The third character is ch2 and the fifth is ch1; the
        // other six are random fillers drawn from the same first 62 table entries.
        sSalt = sSalt.concat(String.valueOf(chars[r.nextInt(62)]))
                .concat(String.valueOf(chars[r.nextInt(62)]))
                .concat(String.valueOf(ch2))
                .concat(String.valueOf(chars[r.nextInt(62)]))
                .concat(String.valueOf(ch1))
                .concat(String.valueOf(chars[r.nextInt(62)]))
                .concat(String.valueOf(chars[r.nextInt(62)]))
                .concat(String.valueOf(chars[r.nextInt(62)]));

        // The offset is always between 1 and 10. For example, index1 = 3 and index2 = 14 give 1 +
        // (17 % 10) = 8.
        final int offset = 1 + ((index1 + index2) % 10);
        String encrypted = "";
        // Each password character is replaced by the table character offset places after it. A
        // character at table index 20 with offset 8 becomes chars[28]. A character missing from
        // the table gets indexOf -1 and so becomes chars[offset - 1].
        for (int i = 0; i < aPassword.length(); i++)
        {
            final String substring = aPassword.substring(i, (i + 1));

            final int subStringCharSaltIndex = "5PrX0kyb_dzfcpei6OmthCVAgv-2U9IKHFq7D8uZ3JN4BxSQaYsWoERGMwlTLj1n()!@#$%^*+<>;:{}[]".indexOf(substring);
            final char saltedChar = chars[subStringCharSaltIndex + offset];
            encrypted += saltedChar;
        }
        // The salt goes last, so the scrambled value is always eight characters longer than the
        // password.
        encrypted += sSalt;

        final String param2 = aLogin;
        final String param3 = URLHelper.addXMLSpecialChars(encrypted);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(apiArgAuthCobLoginLogin, YI_PARAM(param2));
        params.put(apiArgAuthCobLoginPassword, YI_PARAM(param3));

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                Log.e(TAG, "onFaiulureResponse, cobLogin: " + e);
                // The handler's error reaches the listener unchanged. This listener has no null
                // check, so a listener is required.
                succcesFailureBlock.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int statusCode, String responseString)
            {
                succcesFailureBlock.onSuccess(responseString);
            }
        });
    }

    /**
     * Logs a consumer in under an existing cobrand session token. The raw response string goes to
     * onSuccess, and the listener must not be null.
     */
    public void consLogin(final String aLogin, final String aPassword, final String aCobSToken, final FetchListener fetchListener)
    {
        final String url = apiURL(apiCallAuthLogin);
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(apiArgAuthLoginCobSessionToken, YI_PARAM(aCobSToken));
        params.put(apiArgAuthLoginLogin, YI_PARAM(aLogin));
        params.put(apiArgAuthLoginPassword, YI_PARAM(aPassword));

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int statusCode, String responseString)
            {
                fetchListener.onSuccess(responseString);
            }
        });
    }

    /**
     * Fetches one page of a search that has already run, starting at aOffset, and appends its rows
     * to aTransactionsInfo's list. It then calls itself with the next offset until numberOfHits is
     * reached. Pages are requested one at a time, each from the previous page's reply. The filled
     * aTransactionsInfo itself is delivered to onSuccess only after the last page.
     */
    private void getPaginatedTransactions(final YITransactionSearchExecInfo aTransactionsInfo, final String aCobSToken, final String aUserSToken, final int aOffset, final FetchListener fetchListener)
    {
        // Ranges are inclusive and capped at numberOfHits. With 1203 hits, offset 501 gives the
        // page 501..1000 and offset 1001 gives 1001..1203.
        Integer iLastFetchedTransactionNumber = aOffset + YI_TRANSACTIONS_SEARCH_FETCH_LIMIT - 1;
        if (iLastFetchedTransactionNumber > aTransactionsInfo.getNumberOfHits())
        {
            iLastFetchedTransactionNumber = aTransactionsInfo.getNumberOfHits();
        }

        final Integer finalEndValue = iLastFetchedTransactionNumber;
        final String executeUserSearchRequestResultSearchIdentifier = aTransactionsInfo.getSearchIdentifier();
        final Integer finalSearchResultStartNumber = aOffset;
        final Integer finalSearchResultEndNumber = finalEndValue;

        getUserTransactionsSearchId(executeUserSearchRequestResultSearchIdentifier, aCobSToken, aUserSToken, finalSearchResultStartNumber, finalSearchResultEndNumber, new FetchListener()
        {
            @Override
            public void onSuccess(final Object objectResult)
            {
                final JSONObject oGetUserTransactionsSearchIdResponse = (JSONObject)objectResult;

                try
                {
                    final JSONArray jsonArray = oGetUserTransactionsSearchIdResponse.getJSONArray("transactions");
                    final ArrayList<JSONObject> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        list.add(jsonArray.getJSONObject(i));
                    }

                    // Rows are appended in page order to the list the info object already holds,
                    // so that list must not be null. A page that fails to parse adds nothing, and
                    // the chain still moves on.
                    aTransactionsInfo.getTransactionsDictsArray().addAll(list);
                }
                catch (final Exception e)
                {
                }

                // Another page is needed only while hits remain past this page's end. With 1203
                // hits, end 1000 leads to a call at 1001, and end 1203 delivers the result.
                if (aTransactionsInfo.getNumberOfHits() > finalEndValue)
                {
                    getPaginatedTransactions(aTransactionsInfo, aCobSToken, aUserSToken, finalEndValue + 1, fetchListener);
                }
                else
                {
                    if (fetchListener != null)
                    {
                        fetchListener.onSuccess(aTransactionsInfo);
                    }
                }
            }

            @Override
            public void onFailure(final YIError error)
            {
                // A failed page ends the chain. Rows appended by earlier pages stay in
                // aTransactionsInfo, but the caller only receives the error.
                fetchListener.onFailure(error);
            }
        });
    }

    /**
     * Fetches result rows aStartNumber..aEndNumber of a search that executeUserSearchRequest
     * already ran, identified by its search identifier. Success passes on the parsed JSONObject,
     * and only when that object has a transactions key.
     */
    private void getUserTransactionsSearchId(final String aSearchIdentifier, final String aCobSToken, final String aUserSToken, final int aStartNumber, final Integer aEndNumber, final FetchListener fetchListener)
    {
        final String url = apiURL("/jsonsdk/TransactionSearchService/getUserTransactions");

        final String argCobSessionToken = "cobSessionToken";
        final String argSessionToken = "userSessionToken";
        final String argSearchIdentifier = "searchFetchRequest.searchIdentifier.identifier";
        final String argStartNumber = "searchFetchRequest.searchResultRange.startNumber";
        final String argEndNumber = "searchFetchRequest.searchResultRange.endNumber";

        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(argCobSessionToken, YI_PARAM(aCobSToken));
        params.put(argSessionToken, YI_PARAM(aUserSToken));
        params.put(argSearchIdentifier, YI_PARAM(aSearchIdentifier));
        // The range bounds are put as numbers, not through YI_PARAM, so they are not turned into
        // text here.
        params.put(argStartNumber, aStartNumber);
        params.put(argEndNumber, aEndNumber);

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int aHttpResponseCode, String aResponseString)
            {
                try
                {
                    final JSONObject oUserTransactionsResponse = new JSONObject(aResponseString);

                    if (oUserTransactionsResponse.has("transactions"))
                    {
                        fetchListener.onSuccess(oUserTransactionsResponse);
                    }
                    else
                    {
                        fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                    }
                }
                catch (final Exception e)
                {
                    Log.e(TAG, "Exception: " + e.getMessage(), e);
                    fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                }
            }
        });
    }

    /**
     * Convenience search that fixes the result range at 1..500 and the fetch limits at
     * 1..Long.MAX_VALUE. After the first response it fetches any remaining pages and, when
     * aItemAccountId is given, keeps only that account's rows. Success delivers a
     * YITransactionSearchExecInfo.
     */
    public void executeUserSearchRequestCobSessionToken(final String aCobSToken, final String aUserSToken, final Integer aItemAccountId, final String aContainer, final String aUserInput, final Integer aStatusId,
                                                        final String aCurrencyCode, final Date aFromDate, final Date aToDate, final FetchListener fetchListener)
    {
        // These limits and the first range are handed to the full overload. The end of 500 equals
        // YI_TRANSACTIONS_SEARCH_FETCH_LIMIT, which is why paging can resume at 501.
        final Integer finalLowerFetchLimit = 1;
        final Long finalHigherFetchLimit = Long.MAX_VALUE;
        final Integer finalStartNumber = 1;
        final Integer finalEndNumber = 500;

        // A null currency becomes an empty string, and the full overload then sends no currency
        // filter.
        final String finalCurrencyCode = (aCurrencyCode == null) ? "" : aCurrencyCode;

        // Runs after the first search response. It decides whether paging is needed and then hands
        // the result to the account filter.
        final FetchListener finalVersion = new FetchListener()
        {
            @Override
            public void onFailure(final YIError error)
            {
                fetchListener.onFailure(error);
            }

            @Override
            public void onSuccess(final Object objectResult)
            {
                // Account filter shared by the paged and the unpaged paths, so both deliver
                // results the same way.
                final FetchListener paginatedRequestNotSplittedSuccessFailureBlock = new FetchListener()
                {
                    @Override
                    public void onFailure(final YIError error)
                    {
                        if (fetchListener != null)
                        {
                            fetchListener.onFailure(error);
                        }
                    }

                    @Override
                    public void onSuccess(final Object objectResult)
                    {
                        if (fetchListener != null)
                        {
                            // A result of any other type produces no callback at all.
                            if (objectResult instanceof YITransactionSearchExecInfo)
                            {
                                final YITransactionSearchExecInfo
                                        transactionsExecInfo,
                                        transactionsExecInfoAfterFilter;

                                transactionsExecInfo = (YITransactionSearchExecInfo)objectResult;

                                // keep only the transactions of the requested account
                                if (aItemAccountId != null && transactionsExecInfo.getTransactionsDictsArray() != null)
                                {
                                    ArrayList<JSONObject> transactionsFilteredByItemAccountId = new ArrayList<>();

                                    for (final JSONObject transactionsElem : transactionsExecInfo.getTransactionsDictsArray())
                                    {
                                        // Stays null for rows without account.itemAccountId, so
                                        // those rows are dropped. A row whose JSON access throws
                                        // is skipped in the same way.
                                        Long iaId = null;

                                        try
                                        {
                                            if (transactionsElem.has("account"))
                                            {
                                                if (transactionsElem.getJSONObject("account").has("itemAccountId"))
                                                {
                                                    iaId = transactionsElem.getJSONObject("account").getLong("itemAccountId");
                                                }
                                            }

                                            // Compares the row's long id with the int value of
                                            // aItemAccountId. For example, 1001 keeps a row whose
                                            // itemAccountId is 1001 and drops one with 1002.
                                            if (iaId != null && iaId.longValue() == aItemAccountId.intValue())
                                            {
                                                transactionsFilteredByItemAccountId.add(transactionsElem);
                                            }
                                        }
                                        catch (final Exception e)
                                        {
                                        }

                                    }

                                    // The filtered list replaces the old one on the same info
                                    // object, and that object is what gets passed on.
                                    transactionsExecInfo.setTransactionsDictsArray(transactionsFilteredByItemAccountId);
                                }

                                transactionsExecInfoAfterFilter = transactionsExecInfo;

                                fetchListener.onSuccess(transactionsExecInfoAfterFilter);
                            }
                        }
                    }
                };
                // The cast holds because the full overload's success path only ever delivers a
                // YITransactionSearchExecInfo.
                final YITransactionSearchExecInfo transactionSearchExecInfo = (YITransactionSearchExecInfo)objectResult;

                // results beyond the first page are fetched page by page
                if (transactionSearchExecInfo.getNumberOfHits() > YI_TRANSACTIONS_SEARCH_FETCH_LIMIT)
                {
                    // Paging starts at 501 because the first request covered 1..500. With 1203
                    // hits, this leads to two more page requests.
                    getPaginatedTransactions(transactionSearchExecInfo, aCobSToken, aUserSToken, YI_TRANSACTIONS_SEARCH_FETCH_LIMIT + 1, paginatedRequestNotSplittedSuccessFailureBlock);
                }
                else
                {
                    // With 500 hits or fewer the first response is already complete, so it goes
                    // straight to the filter.
                    paginatedRequestNotSplittedSuccessFailureBlock.onSuccess(transactionSearchExecInfo);
                }
            }
        };

        executeUserSearchRequestCobSessionToken(aCobSToken, aUserSToken, aItemAccountId, aContainer, aUserInput, aStatusId,
                finalCurrencyCode, aFromDate, aToDate, finalLowerFetchLimit, finalHigherFetchLimit, finalStartNumber, finalEndNumber,
                finalVersion);
    }

    /**
     * Runs one search request with every parameter given explicitly. Success requires numberOfHits
     * in the reply, which is then parsed into a YITransactionSearchExecInfo. Unlike most methods
     * here, the tokens are put as given without YI_PARAM, so a null token is put as null rather
     * than "".
     */
    public void executeUserSearchRequestCobSessionToken(final String aCobSToken, final String aUserSToken, final Integer aItemAccountId, final String aContainer, final String aUserInput, final Integer aStatusId,
                                                        final String aCurrencyCode, final Date aFromDate, final Date aToDate, final Integer aLowerFetchLimit, final Long aHigherFetchLimit, final Integer aStartNumber, final Integer aEndNumber, final FetchListener fetchListener)
    {
        final String url = apiURL("/jsonsdk/TransactionSearchService/executeUserSearchRequest");

        final String argCobSessionToken = "cobSessionToken";
        final String argSessionToken = "userSessionToken";
        final String argContainer = "transactionSearchRequest.containerType";
        final String argLowerFetchLimit = "transactionSearchRequest.lowerFetchLimit";
        final String argHigherFetchLimit = "transactionSearchRequest.higherFetchLimit";
        final String argStartNumber = "transactionSearchRequest.resultRange.startNumber";
        final String argEndNumber = "transactionSearchRequest.resultRange.endNumber";

        final String argSearchClientsId1 = "transactionSearchRequest.searchClients.clientId";
        final String argSearchClientsName1 = "transactionSearchRequest.searchClients.clientName";

        final String ignoreUserInput = "transactionSearchRequest.ignoreUserInput";

        final String argFilter = "transactionSearchRequest.searchFilter.transactionSplitType";

        final String argUserInput = "transactionSearchRequest.userInput";
        final String argStatus = "transactionSearchRequest.searchFilter.transactionStatus.statusId";
        final String argCurrency = "transactionSearchRequest.searchFilter.currencyCode";

        final String argPostDateFrom = "transactionSearchRequest.searchFilter.postDateRange.fromDate";
        final String argPostDateTo = "transactionSearchRequest.searchFilter.postDateRange.toDate";

        final String argItemAccountId = "transactionSearchRequest.searchFilter.itemAccountId.identifier";

        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(argCobSessionToken, aCobSToken);
        params.put(argSessionToken, aUserSToken);

        // A null container sends "All" as the container type.
        params.put(argContainer, (aContainer != null) ? aContainer : "All");
        params.put(argLowerFetchLimit, aLowerFetchLimit);
        params.put(argHigherFetchLimit, aHigherFetchLimit);
        params.put(argStartNumber, aStartNumber);
        params.put(argEndNumber, aEndNumber);

        // Search client id and name are always sent with these fixed values.
        params.put(argSearchClientsId1, 1);
        params.put(argSearchClientsName1, "DataSearchService");

        // ignoreUserInput is "true" unless search text is given, and userInput is only sent
        // alongside "false". An empty string is treated like null.
        params.put(ignoreUserInput, (aUserInput != null && aUserInput.length() > 0) ? "false" : "true");

        params.put(argFilter, "ALL_TRANSACTION");

        if(aUserInput != null && aUserInput.length() > 0)
        {
            params.put(argUserInput, aUserInput);
        }

        // The status and currency filters are only added when a value is given.
        if(aStatusId != null)
            params.put(argStatus, aStatusId);

        if(aCurrencyCode != null && aCurrencyCode.length() > 0)
            params.put(argCurrency, aCurrencyCode);

        // Missing dates become the fixed texts "01-01-0001" and "01-01-9999", so the date range
        // always has both ends. Given dates are formatted by YDateUtils.yiStringMMDDYYYY.
        if (aFromDate != null)
            params.put(argPostDateFrom, YDateUtils.yiStringMMDDYYYY(aFromDate));
        else
            params.put(argPostDateFrom, "01-01-0001");

        if (aToDate != null)
            params.put(argPostDateTo, YDateUtils.yiStringMMDDYYYY(aToDate));
        else
            params.put(argPostDateTo, "01-01-9999");

        // The account filter is sent only for positive ids. With 0 or a negative id the server
        // search covers every account, but the short overload still filters rows by that id
        // afterwards.
        if (aItemAccountId != null && aItemAccountId > 0)
        {
            params.put(argItemAccountId, aItemAccountId);
        }

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int statusCode, String responseString)
            {
                try
                {
                    final JSONObject oResponse = new JSONObject(responseString);

                    if (oResponse.has("numberOfHits"))
                    {
                        final YITransactionSearchExecInfo oTransactionSearchExecInfo = YITransactionSearchExecInfo.transactionSearchExecInfoWithYIDict(oResponse);
                        fetchListener.onSuccess(oTransactionSearchExecInfo);
                    }
                    else
                    {
                        fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                    }
                }
                catch (final Exception e)
                {
                    Log.e(TAG, "Exception: " + e.getMessage(), e);
                    fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                }
            }
        });
    }

    /**
     * Fetches details of one content service. aReqSpec is sent as decimal text and aNoTrim as
     * "true" or "false". Success requires a non-null contentServiceId and delivers the parsed
     * JSONObject.
     */
    public void getContentServiceInfo(final String aId, final String aCobSToken, final int aReqSpec, final boolean aNoTrim, final FetchListener fetchListener)
    {
        final String param1 = apiCallGetContentServiceInfo1;
        final String url = apiURL(param1);

        final String param2 = aId;
        final String param3 = aCobSToken;
        final String param4 = Integer.toString(aReqSpec);
        final String param5 = aNoTrim ? "true" : "false";
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(apiArgAuthLoginCobSessionToken, YI_PARAM(param3));
        params.put(apiArgContentServiceId, YI_PARAM(param2));
        params.put(apiArgReqSpecifier, YI_PARAM(param4));
        params.put(apiArgNoTrim, YI_PARAM(param5));

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int statusCode, String responseString)
            {
                // found is set only after onSuccess returns. A parse error, a missing or null id,
                // or an exception thrown inside onSuccess therefore all end in onFailure.
                Boolean found = false;

                try
                {
                    final JSONObject contentServiceInfo = new JSONObject(responseString);

                    if (contentServiceInfo.has("contentServiceId") && !contentServiceInfo.isNull("contentServiceId"))
                    {
                        fetchListener.onSuccess(contentServiceInfo);
                        found = true;
                    }
                }
                catch (final Exception e)
                {
                    Log.e(TAG, "Exception: " + e.getMessage(), e);
                }

                if (!found)
                {
                    final YIError error = new YIError("YILocalErrorDomain", 0);
                    fetchListener.onFailure(error);
                }
            }
        });
    }

    /**
     * Lists the content services for one container type, always with notrim set to "true". The
     * response is parsed inside an AsyncTask, and the listener is called from onPostExecute, which
     * Android runs on the main thread.
     */
    public void getContentServicesWithContainerType(final String aCntType, final String aCobSToken, final FetchListener fetchListener)
    {
        final String param1 = apiCallGetContentServicesByContainerType2;
        final String url = apiURL(param1);

        final String param2 = aCobSToken;
        final String param3 = aCntType;
        final String param4 = "true";
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(apiArgAuthLoginCobSessionToken, YI_PARAM(param2));
        params.put("containerType", YI_PARAM(param3));
        params.put(apiArgNoTrim, YI_PARAM(param4));

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(final int statusCode, final YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(final int statusCode, final String responseString)
            {
                new AsyncTask<Void, Void, Void>()
                {
                    // These fields carry the outcome from doInBackground to onPostExecute. result
                    // holds a JSONArray on success or a YIError when parsing failed.
                    private boolean isSucces = true;
                    private Object result = null;

                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        try
                        {
                            Log.e(TAG, "1, getContentServicesWithContainerType, onSuccessResponse");
                            final JSONArray contentServices = new JSONArray(responseString);
                            Log.e(TAG, "2, getContentServicesWithContainerType, onSuccessResponse, no items: " + contentServices.length());
                            result = contentServices;
                        }
                        catch (final Exception e)
                        {
                            isSucces = false;
                            final HashMap<String, Object> currentTask = new HashMap<String, Object>();
                            currentTask.put("method0", "getContentServicesWithContainerType");
                            currentTask.put("method1", "onSuccess");
                            currentTask.put("reason", "Exception");
                            currentTask.put("exception", e);
                            // The error records the request URL, the HTTP status and a map naming
                            // the method, the step and the exception, so the failure can be
                            // traced.
                            YIError error = new YIError(url, statusCode, currentTask);
                            result = error;

                            Log.e(TAG, "getContentServicesWithContainerType, onSuccessResponse, Exception: " + e.getMessage(), e);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        if (isSucces)
                        {
                            fetchListener.onSuccess(result);
                        }
                        else
                        {
                            fetchListener.onFailure((YIError)result);
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Fetches the summary of one item with data-extent levels. The four Integer levels are
     * converted with Integer.toString, so a null level throws during unboxing before any request
     * is made. Success requires a non-null itemId and delivers the JSONObject.
     */
    public void getItemSummary(final String aItemId, final String aCobSToken, final String aUserSToken, final Integer aStartLevel, final Integer aEndLevel, final Integer aEl1, final Integer aEl2, final FetchListener fetchListener)
    {
        final String param1 = "/jsonsdk/DataService/getItemSummaryForItem1";
        final String url = apiURL(param1);

        final String param2 = aCobSToken;
        final String param3 = aUserSToken;
        final String param4 = aItemId;
        final String param5 = Integer.toString(aStartLevel);
        final String param6 = Integer.toString(aEndLevel);
        final String param7 = Integer.toString(aEl1);
        final String param8 = Integer.toString(aEl2);

        final String argCobSessionTokenv = "cobSessionToken";
        final String argSessionTokenv = "userSessionToken";
        final String argItemId = "itemId";
        final String argStartLevel = "dex.startLevel";
        final String argEndLevel = "dex.endLevel";
        final String argEl1 = "dex.extentLevels[0]";
        final String argEl2 = "dex.extentLevels[1]";

        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(argCobSessionTokenv, YI_PARAM(param2));
        params.put(argSessionTokenv, YI_PARAM(param3));
        params.put(argItemId, YI_PARAM(param4));
        params.put(argStartLevel, YI_PARAM(param5));
        params.put(argEndLevel, YI_PARAM(param6));
        params.put(argEl1, YI_PARAM(param7));
        params.put(argEl2, YI_PARAM(param8));

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int statusCode, String responseString)
            {
                try
                {
                    final JSONObject oTransactionResponse = new JSONObject(responseString);

                    // A reply without an itemId, or with a null one, is a local failure even
                    // though the HTTP call itself succeeded.
                    if (oTransactionResponse.has("itemId") && !oTransactionResponse.isNull("itemId"))
                    {
                        fetchListener.onSuccess(oTransactionResponse);
                    }
                    else
                    {
                        fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                    }
                }
                catch (final Exception e)
                {
                    Log.e(TAG, "getItemSummary, onSuccessResponse, Exception: " + e.getMessage(), e);
                    fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                }

            }
        });
    }

    /**
     * Fetches item summaries without item data and delivers only the first element. That element
     * must be a JSONObject with an itemId; an empty array, another element type or a missing
     * itemId each give a local-domain error.
     */
    public void getItemSummaryWithoutItemData(final String aItemId, final String aCobSToken, final String aUserSToken, final FetchListener fetchListener)
    {
        final String param1 = "/jsonsdk/DataService/getItemSummariesWithoutItemData";
        final String url = apiURL(param1);

        final String param2 = aCobSToken;
        final String param3 = aUserSToken;
        final String param4 = aItemId;

        final String argCobSessionTokenv = "cobSessionToken";
        final String argSessionTokenv = "userSessionToken";
        final String argItemId = "itemId";

        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(argCobSessionTokenv, YI_PARAM(param2));
        params.put(argSessionTokenv, YI_PARAM(param3));
        params.put(argItemId, YI_PARAM(param4));

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int statusCode, String responseString)
            {
                try
                {
                    final JSONArray oResponse = new JSONArray(responseString);

                    if (oResponse.length() > 0)
                    {
                        if (oResponse.get(0) instanceof JSONObject)
                        {
                            if (oResponse.getJSONObject(0).has("itemId"))
                            {
                                fetchListener.onSuccess(oResponse.getJSONObject(0));
                            }
                            else
                            {
                                fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                            }
                        }
                        else
                        {
                            fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                        }
                    }
                    else
                    {
                        fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                    }
                }
                catch (final Exception e)
                {
                    Log.e(TAG, "getItemSummaryWithoutItemData, onSuccessResponse, Exception: " + e.getMessage(), e);
                    fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                }

            }
        });
    }

    /**
     * Fetches the login form for a content service. The raw response string is passed through
     * unparsed for the caller to read, and the listener must not be null.
     */
    public void getLoginFormForContentServiceId(final String aContenServicetId, final String aCobSToken, final String aUserSToken, final FetchListener fetchListener)
    {
        final String argCobSessionTokenv = "cobSessionToken";
        final String argSessionTokenv = "userSessionToken";
        final String argContentServiceId = "contentServiceId";

        final String param1 = apiCallGetLoginFormForContentService;
        final String url = apiURL(param1);

        final String param2 = aCobSToken;
        final String param3 = aUserSToken;
        final String param4 = aContenServicetId;
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(argCobSessionTokenv, YI_PARAM(param2));
        params.put(argSessionTokenv, YI_PARAM(param3));
        params.put(argContentServiceId, YI_PARAM(param4));

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int statusCode, String responseString)
            {
                fetchListener.onSuccess(responseString);
            }
        });
    }

    /**
     * Fetches the pending multi-factor prompt for an item. Success requires a non-null itemId, and
     * the reply is turned into a YIMFAResponse by mfaResponseWithYIResponseDict.
     */
    public void getMFAResponse(final String aItemId, final String aCobSToken, final String aUserSToken, final FetchListener fetchListener)
    {
        final String param1 = apiCallGetMFAResponse;
        final String url = apiURL(param1);

        final String argCobSessionTokenv = "cobSessionToken";
        final String argSessionTokenv = "userSessionToken";
        final String argitemId = "itemId";

        final String param2 = aCobSToken;
        final String param3 = aUserSToken;
        final String param4 = aItemId;
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(argCobSessionTokenv, YI_PARAM(param2));
        params.put(argSessionTokenv, YI_PARAM(param3));
        params.put(argitemId, YI_PARAM(param4));

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int statusCode, String responseString)
            {
                try
                {
                    final JSONObject oTransactionResponse = new JSONObject(responseString);

                    if (oTransactionResponse.has("itemId") && !oTransactionResponse.isNull("itemId"))
                    {
                        final YIMFAResponse mfaResponse = YIMFAResponse.mfaResponseWithYIResponseDict(oTransactionResponse);
                        fetchListener.onSuccess(mfaResponse);
                    }
                    else
                    {
                        fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                    }
                }
                catch (final Exception e)
                {
                    Log.e(TAG, "Exception: " + e.getMessage(), e);
                    fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                }
            }
        });
    }

    /**
     * Asks for refresh status of several items at once. The ids are sent as indexed keys
     * itemIds[0], itemIds[1] and so on, in list order. Each reply element becomes a YIRefreshInfo
     * in the same order, and the list, which may be empty, goes to onSuccess.
     */
    public void getRefreshInfo(final ArrayList<String> aItemIds, final String aCobSToken, final String aUserSToken, final FetchListener fetchListener)
    {
        final String param1 = apiCallGetRefreshInfo;
        final String url = apiURL(param1);

        final String argCobSessionTokenv = "cobSessionToken";
        final String argSessionTokenv = "userSessionToken";

        final String param2 = aCobSToken;
        final String param3 = aUserSToken;
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(argCobSessionTokenv, YI_PARAM(param2));
        params.put(argSessionTokenv, YI_PARAM(param3));

        for (int i = 0; i < aItemIds.size(); i++)
        {
            // The ids go in unchanged, without YI_PARAM. An empty list sends only the two tokens,
            // and a null list throws before sending.
            params.put(String.format("itemIds[%d]", i), aItemIds.get(i));
        }

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int statusCode, String responseString)
            {
                try
                {
                    final ArrayList<YIRefreshInfo> refreshInfoArray = new ArrayList<>();
                    final JSONArray refreshInfoResponseArray = new JSONArray(responseString);
                    for (int i = 0; i < refreshInfoResponseArray.length(); i++)
                    {
                        final JSONObject refreshInfoResponse = refreshInfoResponseArray.getJSONObject(i);
                        final YIRefreshInfo refreshInfoObj = YIRefreshInfo.refreshInfoFromYIResponseDict(refreshInfoResponse);
                        refreshInfoArray.add(refreshInfoObj);
                    }

                    fetchListener.onSuccess(refreshInfoArray);
                }
                catch (final Exception e)
                {
                    Log.e(TAG, "getItemSummary, onSuccessResponse, Exception: " + e.getMessage(), e);
                    fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                }
            }
        });
    }

    /**
     * Asks whether an item is refreshing, passing the id under the memItemId key. Success delivers
     * the Boolean read from primitiveObj; a missing or null primitiveObj is a local failure.
     */
    public void isItemRefreshing(final String aItemMemId, final String aCobSToken, final String aUserSToken, final FetchListener fetchListener)
    {
        final String param1 = apiCallIsItemRefreshing;
        final String url = apiURL(param1);

        final String argCobSessionTokenv = "cobSessionToken";
        final String argSessionTokenv = "userSessionToken";
        final String argitemMemId = "memItemId";

        final String param2 = aCobSToken;
        final String param3 = aUserSToken;
        final String param4 = aItemMemId;
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(argCobSessionTokenv, YI_PARAM(param2));
        params.put(argSessionTokenv, YI_PARAM(param3));
        params.put(argitemMemId, YI_PARAM(param4));

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int statusCode, String responseString)
            {
                try
                {
                    final JSONObject oIsItemRefreshing = new JSONObject(responseString);

                    if (oIsItemRefreshing.has("primitiveObj") && !oIsItemRefreshing.isNull("primitiveObj"))
                    {
                        fetchListener.onSuccess(oIsItemRefreshing.getBoolean("primitiveObj"));
                    }
                    else
                    {
                        fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                    }
                }
                catch (final Exception e)
                {
                    Log.e(TAG, "Exception: " + e.getMessage(), e);
                    fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                }
            }
        });
    }

    /**
     * Sends the user's answers to a multi-factor prompt. Every key of aFields is copied into the
     * form unchanged, alongside the tokens and the item id. An answer key equal to one of those
     * three names replaces that value.
     */
    public void putMFARequest(final String aItemId, final String aCobSToken, final String aUserSToken, final JSONObject aFields, final FetchListener fetchListener)
    {
        final String param1 = "/jsonsdk/Refresh/putMFARequest";
        final String url = apiURL(param1);

        final String argCobSessionTokenv = "cobSessionToken";
        final String argSessionTokenv = "userSessionToken";
        final String argItemId = "itemId";

        final String param2 = aCobSToken;
        final String param3 = aUserSToken;
        final String param4 = aItemId;
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(argCobSessionTokenv, YI_PARAM(param2));
        params.put(argSessionTokenv, YI_PARAM(param3));
        params.put(argItemId, YI_PARAM(param4));

        try
        {
            final Iterator<String> keys = aFields.keys();
            while (keys.hasNext())
            {
                final String key = keys.next();
                final Object value = aFields.get(key);

                params.put(key, value);
            }
        }
        catch (final Exception e)
        {
            Log.e(TAG, "Exception e: " + e.getMessage(), e);

            final String domain = "YIAPIRequestManager,putMFARequest";
            final int code = 0;
            final YIError oYIError = new YIError(domain, code);
            fetchListener.onFailure(oYIError);
        }

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int aHttpResponseCode, String responseString)
            {
                try
                {
                    final JSONObject obj = new JSONObject(responseString);

                    boolean err = false;

                    // primitiveObj decides the outcome. A boolean reading is tried first; if it
                    // gives false, a numeric reading follows, so true or any number above 0 sets
                    // err. For example, 3 sets err, while 0, -2 or an absent key leave it false.
                    if (obj.has("primitiveObj"))
                    {
                        try
                        {
                            err = obj.getBoolean("primitiveObj");
                        }
                        catch (final Exception e)
                        {
                            err = false;
                        }

                        if (!err)
                        {
                            try
                            {
                                final int errCode = obj.getInt("primitiveObj");
                                if (errCode > 0)
                                {
                                    err = true;
                                }
                                else
                                {
                                    err = false;
                                }
                            }
                            catch (final Exception e)
                            {
                            }
                        }
                    }

                    // err being true is the success path and delivers null. In the else branch err
                    // is always false, so the error domain is always the local one.
                    if (err)
                    {
                        fetchListener.onSuccess(null);
                    }
                    else
                    {
                        fetchListener.onFailure(new YIError(err ? "YIServerErrorDomain" : "YILocalErrorDomain", 0));
                    }
                }
                catch (final Exception e)
                {
                    Log.e(TAG, "Exception e: " + e.getMessage(), e);
                    fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                }
            }
        });
    }

    /**
     * Registers a new consumer under a cobrand session token, with the instance type fixed to the
     * password-credentials class name. Success requires a non-empty userId and a non-empty
     * userContext.conversationCredentials.sessionToken. It delivers a map holding
     * consSessionToken, userId and the full reply under data.
     */
    public void registerConsumerLogin(final String login, final String password, final String email, final String cobSessionToken, final FetchListener fetchListener)
    {
        final String param1 = apiCallAuthRegister;
        final String url = apiURL(param1);

        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(apiArgAuthRegisterCobSessionToken, YI_PARAM(cobSessionToken));
        params.put(apiArgAuthRegisterLogin, YI_PARAM(login));
        params.put(apiArgAuthRegisterPassword, YI_PARAM(password));

        final String instType = "com.yodlee.ext.login.PasswordCredentials";
        params.put(apiArgAuthRegisterInstanceType, YI_PARAM(instType));

        params.put(apiArgAuthRegisterEmail, YI_PARAM(email));

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(final int statusCode, String responseString)
            {
                try
                {
                    final JSONObject responseRegister = new JSONObject(responseString);
                    // getString and getJSONObject throw when a key is missing, which lands in the
                    // catch below. That path reports a server-domain error with a task map
                    // describing where it failed.
                    final String user = responseRegister.getString("userId");
                    final String sessionToken = responseRegister.getJSONObject("userContext").getJSONObject("conversationCredentials").getString("sessionToken");

                    if (user.length() > 0 && sessionToken.length() > 0)
                    {
                        HashMap<String, Object> data = new HashMap<String, Object>();
                        data.put("consSessionToken", sessionToken);
                        data.put("userId", user);
                        data.put("data", responseRegister);
                        fetchListener.onSuccess(data);
                    }
                    else
                    {
                        // Empty values give a server-domain error that carries the HTTP status and
                        // no task map.
                        final YIError error = new YIError("YIServerErrorDomain", statusCode, null);
                        fetchListener.onFailure(error);
                    }
                }
                catch (final Exception e)
                {
                    final HashMap<String, Object> currentTask = new HashMap<String, Object>();
                    currentTask.put("method0", "registerConsumerLogin");
                    currentTask.put("method1", "onSuccess");
                    currentTask.put("reason", "Exception");
                    currentTask.put("exception", e);
                    YIError error = new YIError("YIServerErrorDomain", statusCode, currentTask);
                    fetchListener.onFailure(error);

                    Log.e(TAG, "registerConsumerLogin, onSuccessResponse, Exception: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Removes an item. Success is a reply without a non-null errorCode and delivers null. An
     * errorCode becomes the error's code, so errorCode 415 gives YIError("YIServerErrorDomain",
     * 415). A null listener is allowed on the transport and server-error paths.
     */
    public void removeItemId(final String aItemId, final String aCobSToken, final String aUserSToken, final FetchListener fetchListener)
    {
        final String param1 = "/jsonsdk/ItemManagement/removeItem";
        final String url = apiURL(param1);

        final String argCobSessionTokenv = "cobSessionToken";
        final String argSessionTokenv = "userSessionToken";
        final String argItemId = "itemId";

        final String param2 = aCobSToken;
        final String param3 = aUserSToken;
        final String param4 = aItemId;
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(argCobSessionTokenv, YI_PARAM(param2));
        params.put(argSessionTokenv, YI_PARAM(param3));
        params.put(argItemId, YI_PARAM(param4));

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                if (fetchListener != null)
                {
                    fetchListener.onFailure(e);
                }
            }

            @Override
            public void onSuccessResponse(final int statusCode, String responseString)
            {
                try
                {
                    JSONObject oObj = new JSONObject(responseString);

                    if (oObj.has("errorCode") && !oObj.isNull("errorCode"))
                    {
                        if (fetchListener != null)
                        {
                            fetchListener.onFailure(new YIError("YIServerErrorDomain", oObj.getInt("errorCode")));
                        }
                    }
                    else
                    {
                        if (fetchListener != null)
                        {
                            fetchListener.onSuccess(null);
                        }
                    }
                }
                catch (final Exception e)
                {
                    Log.e(TAG, "Exception e: " + e.getMessage(), e);
                    fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                }
            }
        });
    }

    /**
     * Starts a refresh of one item. isMfa sends mode MFA with id "1", or NORMAL with id "2";
     * aIsHost sends priority "1", otherwise "2". Success delivers the integer status read from the
     * reply, and a missing or null status is a local failure.
     */
    public void startRefreshItemId(final String aItemId, final String aCobSToken, final String aUserSToken, final boolean isMfa, final boolean aIsHost, final FetchListener fetchListener)
    {
        final String param1 = apiCallStartRefresh7;
        final String url = apiURL(param1);

        final String argCobSessionTokenv = "cobSessionToken";
        final String argSessionTokenv = "userSessionToken";
        final String argItemId = "itemId";
        final String argItemRefreshParamsMode = "refreshParameters.refreshMode.refreshMode";
        final String argItemRefreshParamsModeId = "refreshParameters.refreshMode.refreshModeId";
        final String argItemRefreshParamsPriority = "refreshParameters.refreshPriority";

        final String param2 = aCobSToken;
        final String param3 = aUserSToken;
        final String param4 = aItemId;
        final String param5 = isMfa ? "MFA" : "NORMAL";
        final String param6 = isMfa ? "1" : "2";
        final String param7 = aIsHost ? "1" : "2";

        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(argCobSessionTokenv, YI_PARAM(param2));
        params.put(argSessionTokenv, YI_PARAM(param3));
        params.put(argItemId, YI_PARAM(param4));
        params.put(argItemRefreshParamsMode, YI_PARAM(param5));
        params.put(argItemRefreshParamsModeId, YI_PARAM(param6));
        params.put(argItemRefreshParamsPriority, YI_PARAM(param7));

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int aHttpResponseCode, String responseString)
            {
                try
                {
                    JSONObject oObj = new JSONObject(responseString);

                    if (oObj.has("status") && !oObj.isNull("status"))
                    {
                        fetchListener.onSuccess(oObj.getInt("status"));
                    }
                    else
                    {
                        fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                    }

                }
                catch (final Exception e)
                {
                    Log.e(TAG, "Exception: " + e.getMessage(), e);
                    fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                }
            }
        });
    }

    /**
     * Stops a refresh of one item. A reason of 0 is replaced by 101 and any other value is sent as
     * given. The raw response string is passed through unparsed, and a null listener is allowed.
     */
    public void stopRefreshItemId(final String aItemId, final String aCobSToken, final String aUserSToken, final int aReason, final FetchListener fetchListener)
    {
        final String url = apiURL("/jsonsdk/Refresh/stopRefresh");

        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("cobSessionToken", YI_PARAM(aCobSToken));
        params.put("userSessionToken", YI_PARAM(aUserSToken));
        params.put("itemId", YI_PARAM(aItemId));
        params.put("reason", (aReason == 0) ? 101 : aReason);

        YIRequestHandler.sendPOSTRequestWithURL(url, null, params, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                if (fetchListener != null)
                {
                    fetchListener.onFailure(e);
                }
            }

            @Override
            public void onSuccessResponse(int aHttpResponseCode, String responseString)
            {
                if (fetchListener != null)
                {
                    fetchListener.onSuccess(responseString);
                }
            }
        });
    }

    /**
     * Replaces the credentials of an existing item through a SOAP call on the same service as
     * addItemForContentService. startRefresh becomes the start-refresh-on-update flag. Success
     * delivers null.
     */
    public void updateCredentialsForItem(final String itemId, final String cbid, final String appId, final String cSToken, final String usToken, final ArrayList<String> credentialFields, final boolean startRefresh, final FetchListener fetchListener)
    {
        final String soap = String.format(
                        "<?xml version='1.0' encoding='UTF-8'?>" +
                        "<SOAP-ENV:Envelope " +
                        "   xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                        "   xmlns:ns1=\"http://login.ext.soap.yodlee.com\" " +
                        "   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "   xmlns:ns2=\"http://common.soap.yodlee.com\" " +
                        "   xmlns:ns3=\"http://siteaccountmanagement.accountmanagement.core.soap.yodlee.com\">" +
                        "    <SOAP-ENV:Body>" +
                        "        <ns3:updateCredentialsForItem1>" +
                        "            <userContext>" +
                        "                <cobrandId>%s</cobrandId>" +
                        "                <channelId>-1</channelId>" +
                        "                <locale>" +
                        "                    <country></country>" +
                        "                    <language>en</language>" +
                        "                    <variant></variant>" +
                        "                </locale>" +
                        "                <tncVersion>2</tncVersion>" +
                        "                <applicationId>%s</applicationId>" +
                        "                <cobrandConversationCredentials xsi:type=\"ns1:SessionCredentials\">" +
                        "                    <sessionToken>%s</sessionToken>" +
                        "                </cobrandConversationCredentials>" +
                        "                <validationHandler xsi:nil=\"true\"/>" +
                        "                <ipAddress xsi:nil=\"true\"/>" +
                        "                <preferenceInfo>" +
                        "                    <currencyCode></currencyCode>" +
                        "                    <timeZone></timeZone>" +
                        "                    <dateFormat>MM/dd/yyyy</dateFormat>" +
                        "                    <currencyNotationType>SYMBOL_NOTATION</currencyNotationType>" +
                        "                    <numberFormat>" +
                        "                        <decimalSeparator>.</decimalSeparator>" +
                        "                        <groupingSeparator>,</groupingSeparator>" +
                        "                        <groupPattern>###,##0.##</groupPattern>" +
                        "                    </numberFormat>" +
                        "                </preferenceInfo>" +
                        "                <preferredLocale xsi:nil=\"true\"/>" +
                        "                <fetchAllLocaleData>false</fetchAllLocaleData>" +
                        "                <conversationCredentials xsi:type=\"ns1:SessionCredentials\">" +
                        "                    <sessionToken>%s</sessionToken>" +
                        "                </conversationCredentials>" +
                        "                <valid>true</valid>" +
                        "                <isPasswordExpired>false</isPasswordExpired>" +
                        "                <oauthAccessCredentials xsi:nil=\"true\"/>" +
                        "            </userContext>" +
                        "            <itemId>%s</itemId>" +
                        "            <credentialFields>%s</credentialFields> " +
                        "<startRefreshItemOnUpdate>%s</startRefreshItemOnUpdate>" +
                        "        </ns3:updateCredentialsForItem1>" +
                        "    </SOAP-ENV:Body>" +
                        "</SOAP-ENV:Envelope>",
                cbid, appId, cSToken, usToken, itemId, StringsHelper.implode(credentialFields, "\n"), (startRefresh ? "true" : "false")
        );

        // Uses the same service and the same header stripping as addItemForContentService, so the
        // XML goes out with only the text/xml content type.
        final String url = apiURLSOAP("ItemManagementService_2014Q4");

        final HttpUriRequest postRequest = URLHelper.postUrlRequestWithBaseAddress(url, null);

        for (final Header header : postRequest.getAllHeaders())
        {
            postRequest.removeHeader(header);
        }

        postRequest.setHeader("Content-Type", "text/xml");

        try
        {
            ((HttpPost) postRequest).setEntity(new ByteArrayEntity(soap.getBytes("UTF-8")));
        }
        catch (final Exception e)
        {
            Log.e(TAG, "Exception: " + e.getMessage(), e);
        }

        // the SOAP body carries session tokens and bank credentials, so only the URL is logged
        Log.logOnlineInfo("Yodlee", String.format(Locale.getDefault(), "Send SOAP request(updateCredentialsForItem1): %s", url));

        YIRequestHandler.getHandler().executeRequest(postRequest, new YIRequestHandler.YIRequestHandleListener()
        {
            @Override
            public void onFailureResponse(int statusCode, YIError e)
            {
                Log.logOnlineInfo("Yodlee", "Error SOAP sendSynchronousRequest: " + e);
                // Only the domain is changed here. Unlike addItemForContentService, the code from
                // the transport error is kept.
                e.domain = "YILocalErrorDomain";
                fetchListener.onFailure(e);
            }

            @Override
            public void onSuccessResponse(int statusCode, String responseString)
            {
                Log.logOnlineInfo("Yodlee", "SOAP response(updateCredentialsForItem1): " + responseString);

                // A null or empty reply fails before parsing, since the XML reader would have
                // nothing to read.
                if (responseString == null || responseString.length() == 0)
                {
                    fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                }
                else
                {
                    try
                    {
                        final StringBuilder oSB = new StringBuilder();
                        final HashMap<String, Object> oResponseDictionary = XMLReader.dictionaryForXMLString(responseString, oSB);

                        if (oSB.length() > 0 || oResponseDictionary == null)
                        {
                            fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                        }
                        else
                        {
                            // Reads two entries under the Body, the update response element and a
                            // SOAP fault. onSuccess runs only when both come back null or empty;
                            // any text in either one leads to a local-domain error.
                            final String updateCredentialsForItemResponse = XMLReader.objectForPathFromDict(oResponseDictionary, "soapenv:Envelope.soapenv:Body", "ns31:updateCredentialsForItem1Response");
                            final String fault = XMLReader.objectForPathFromDict(oResponseDictionary, "soapenv:Envelope.soapenv:Body", "soapenv:Fault");

                            if ((updateCredentialsForItemResponse == null || updateCredentialsForItemResponse.length() == 0) && (fault == null || fault.length() == 0))
                            {
                                fetchListener.onSuccess(null);
                            }
                            else
                            {
                                fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                            }
                        }
                    }
                    catch (final Exception e)
                    {
                        Log.e(TAG, "Exception: " + e.getMessage(), e);
                        fetchListener.onFailure(new YIError("YILocalErrorDomain", 0));
                    }
                }
            }
        });
    }

    /**
     * Rewrites characters of aId at fixed and random positions, using a lowercase letter table,
     * the last digit of the device's local IP address and the sum of that address's digits.
     * Indices up to 31 are written, so aId must have at least 32 characters or an array index
     * exception is thrown. Each call can give a different result because rn is random.
     */
    public static String verifyUsername(final String aId)
    {
        String result = null;
        // "1111" is the fallback digit string when there is no IP or it has no digits. It then
        // sums to 4 for position 31, while iLastDigit stays 0.
        String sLastDigit = "1111";
        int iLastDigit = 0;

        final char[] username = aId.toCharArray();
        final char[] alpha = "rdemfzhtbsykgolauxvjwpcqin".toCharArray();

        final Random random = new Random();
        // rn, from 0 to 7, picks both the positions and the table entries. Position 19 gets
        // alpha[rn] and position 20 + rn gets alpha[20 - rn]; for example, rn = 3 writes alpha[3]
        // at 19 and alpha[17] at 23.
        final int rn = random.nextInt(8);
        username[19] = alpha[rn];
        username[19 + 1 + rn] = alpha[20 - rn];

        final String ip = URLHelper.getRealLocalIpAddress();

        if (ip != null)
        {
            // Keeps only the digits of the address. For example, digits "1025" give a last digit
            // of 5, which then picks the table entries below.
            sLastDigit = ip.replaceAll("[^\\d]", "");
            if (sLastDigit != null && sLastDigit.length() > 0)
            {
                iLastDigit = Character.getNumericValue(sLastDigit.charAt(sLastDigit.length() - 1));
            }
            else
            {
                sLastDigit = "1111";
            }
        }

        // Position 9 + rn, between 9 and 16, gets alpha[iLastDigit], and position rn, between 0
        // and 7, is set to 'm'.
        username[9 + rn] = alpha[iLastDigit];
        username[rn] = 'm';
        // Reads index 25 - iLastDigit - rn from the 26-letter table. For example, last digit 5 and
        // rn 3 give alpha[17]; the index never drops below 9.
        username[30] = alpha[alpha.length - iLastDigit - rn - 1];

        int sum = 0;

        // Sums the digits of sLastDigit. For example, "1025" sums to 8 and the fallback "1111"
        // sums to 4.
        for (final char c : sLastDigit.toCharArray())
        {
            sum += Character.getNumericValue(c);
        }

        // Reads index rn + 2 * (sum % 10). For example, rn 3 and sum 8 give alpha[19]. The largest
        // possible index is 7 + 18 = 25, the last table entry.
        username[31] = alpha[rn + (sum % 10) * 2];

        result = String.valueOf(username);

        return result;
    }
}
