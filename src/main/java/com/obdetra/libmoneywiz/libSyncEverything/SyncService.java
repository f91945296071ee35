/*
 * Acts as the client for a remote sync server. Every form POST carries a Token field that is an
 * MD5 digest of a token string. Most other fields are AES-encrypted and Base64-encoded, with the
 * session token string as the key, while object payloads use the account encryption key instead.
 * requestToken obtains an app-level token, and requestAccessTokenForLogin trades it for a
 * per-login access token; both are cached on the instance in appToken and usersTokensDict until
 * they expire or a token error clears them. syncLogin downloads and decrypts server changes since
 * a revision, prunes the local commands, lets a conflicts solver merge the two sides, expands diff
 * commands to full data, and commits either in one request or as an open, per-batch commit and
 * close sequence. Server replies are XML, turned into a SyncCallActionResult whose numeric status
 * decides between success, a status error and a connection error. Progress is reported by posting
 * named notifications through the shared manager.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

import android.util.Base64;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.SearchHandlers.Adination;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NSString_MD5Addition;
import com.obdetra.libmoneywiz.Utils.NSThread;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.ByteArrayBuffer;

public class SyncService {

    /**
     * Default base address for every request; serverScriptURLString replaces it when the stored
     * "SyncBaseURL" preference is non-empty.
     */
    private final static String SYNC2_SERVER_BASE_URL = "https://api.sync-provider.example";
    /**
     * Mixed into every Token digest, both the app-level form (appToken, app id, app secret) and
     * the per-account form (access token, app id, account id), and also sent as AppId when
     * requesting the app token.
     */
    private final static String SYNC2_MW_APP_ID = Adination.show("");
    /**
     * Read only by requestToken, which sends its digest as Hash and uses it in the Password
     * digest.
     */
    private final static String SYNC2_MW_API_KEY = Adination.show("");
    /**
     * Used in the app-level Token digest of the login-free calls and in the GetToken Password
     * digest.
     */
    private final static String SYNC2_MW_APP_SECRET = Adination.show("");

    /**
     * These prefixes belong to the plain-text reply format that only execRequestWithUrl reads;
     * they are compared case-insensitively.
     */
    private final static String RESPONSE_OK = "Ok";
    private final static String RESPONSE_OK_WITH_PARAMS = "Ok:";
    private final static String RESPONSE_ERROR = "NSError";
    private final static String RESPONSE_ERROR_WITH_PARAMS = "NSError:";

    /**
     * Command lists longer than this take the split commit path; for example 250 commands become
     * ceil(250/100) = 3 batches of 100, 100 and 50.
     */
    private final static int COMMIT_BATCH_SIZE = 100;

    /**
     * Lazily created shared instance; instances made by syncServiceWithVersion are separate and
     * keep their own token caches.
     */
    private static SyncService sharedSyncService;

    /**
     * Keys of the userData maps handed to postRequest; there only MIN_PROGRESS is read, to pick
     * the first commit progress value, and the other keys ride along unread.
     */
    private final static String CONNECTION_INFO_MIN_PROGRESS = "notificationMinValue";
    private final static String CONNECTION_INFO_MAX_PROGRESS = "notificationMaxValue";
    private final static String CONNECTION_INFO_DENY_PROGRESS_NOTIFICATION = "denyProgressNotification";
    private final static String CONNECTION_INFO_IS_COMMIT = "isCommitConnection";

    public static boolean httpsEnabled = true;
    /** Current API version. */
    public int syncServiceVersion;
    private String deviceUID;
    private String deviceType;
    /**
     * Sent as a decimal string in every AppVersion field.
     */
    private int appVersion;
    /**
     * Sent as the Locale field of Auth requests; a null value falls back to "en" at the point of
     * use.
     */
    public String userLocale;

    /**
     * App-level token used by the calls that run before a user is authenticated;
     * invalidateAccessTokens sets it to null and requestToken rebuilds it.
     */
    private SyncCallActionToken appToken;
    /**
     * Access tokens cached per login string exactly as passed, so the same address in different
     * letter case gets separate entries; cleared whenever the server reports a wrong or expired
     * token.
     */
    private HashMap<String, SyncCallActionToken> usersTokensDict;

    private boolean LOG_UNENCRYPTED = false;

    /**
     * Chunk size for response reads and the starting capacity of several response buffers, 10240
     * bytes.
     */
    private int bufferSize = 10*1024;

    /** Singleton. */
    public static SyncService sharedSyncService(){
        // Created on first use; later calls return the same object.
        if (sharedSyncService == null){
            sharedSyncService = new SyncService();
        }
        return sharedSyncService;
    }

    /**
     * Builds an independent instance with the given version. Any version other than
     * SyncServiceVersionCurrent makes the token requests fail with SyncServiceErrorOther and makes
     * optimizeCommitSyncCommandsArray return its input unchanged. A null locale becomes "en".
     */
    public static SyncService syncServiceWithVersion(int version, String locale){
        SyncService result = new SyncService();
        SyncServiceGlobalConfig config = SyncServiceGlobalConfig.sharedGlobalConfig();
        result.syncServiceVersion = version;
        result.deviceUID = config.deviceUID;
        result.deviceType = config.deviceType;
        result.appVersion = config.appVersion;
        if (locale == null){
            locale = "en";
        }
        result.userLocale = locale;
        return result;
    }

    /**
     * The fresh appToken has a null expireDate, so isExpired reports true and the first token
     * request always goes to the server.
     */
    private SyncService(){
        SyncServiceGlobalConfig config = SyncServiceGlobalConfig.sharedGlobalConfig();

        syncServiceVersion = SyncServiceVersion.SyncServiceVersionCurrent;
        deviceUID = config.deviceUID;
        deviceType = config.deviceType;
        appVersion = config.appVersion;
        final String locale = "en";
        userLocale = locale;

        appToken = new SyncCallActionToken();
        usersTokensDict = new HashMap<String, SyncService.SyncCallActionToken>();
    }

    /**
     * Shallow merge of two parsed object dictionaries: every key in diff's "objectData" overwrites
     * the same key of original's, so original {a:1, b:2} with diff {b:3} gives {a:1, b:3}. Both
     * arguments must contain an "objectData" map. The result carries only "objectData"; any other
     * top-level key of either input is dropped.
     */
    private HashMap<String, Object> applyDiffDict(HashMap<String, Object> diff, HashMap<String, Object> original){

        HashMap<String, Object> diffObjectData = (HashMap<String, Object>)diff.get("objectData");
        HashMap<String, Object> origObjectData = (HashMap<String, Object>)original.get("objectData");

        // Copies the map so the caller's dictionary is not changed; the copy is shallow, so nested
        // values are still shared.
        origObjectData = (HashMap<String, Object>)origObjectData.clone();

        for (String key : diffObjectData.keySet()){
            Object obj = diffObjectData.get(key);
            origObjectData.put(key, obj);
        }

        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("objectData", origObjectData);

        return result;
    }

    /**
     * Turns a raw reply body into a result. It starts as a failure with code -1 and becomes
     * success only when the XML parses and xml.Status is 0; token status codes additionally wipe
     * the token caches.
     */
    private SyncCallActionResult callResultFromActionResponseData (byte[] responseData){
        SyncCallActionResult result = new SyncCallActionResult();
        result.status = false;
        result.statusCode = -1;

        if (responseData != null){
            try {
                result.responseXml = new String(responseData, "UTF8");
            }catch (Exception e){

            }

            // Trimming removes the zero bytes left over from unused buffer capacity, which decode
            // to NUL characters, along with surrounding whitespace, before the XML parser sees the
            // text.
            result.responseXml = result.responseXml.trim();

            StringBuilder errors = new StringBuilder();
            result.responseXmlDict = XMLReader.dictionaryForXMLString(result.responseXml, errors);

            // Any text written to errors by the parser is treated as a transport problem, not a
            // server status.
            if (errors.length() > 0){
                return SyncCallActionResult.syncCallActionResultBadConnection();
            }

            String status = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.Status", "text");
            // xml.Status must be present and numeric; otherwise parseInt throws. execAction
            // catches that and returns a bad-connection result, while through execActionPost it
            // propagates to the caller.
            result.statusCode = Integer.parseInt(status);
            result.status = (result.statusCode == 0);
            result.statusReason = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.Reason", "text");
            result.statusReasonStringId = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.ReasonStringId", "text");

            // A suspended account (27) returns at once with connectionError set and no
            // statusError, so callers, which check connectionError first, report it as a
            // connection-type error. The message is the server reason followed by the number -2.
            if (result.statusCode == Sync2ServiceStatusCodes.Sync2ServiceStatusCodeAccountSuspended){
                result.connectionError = new NSError(result.statusReason + "\n" + SyncServiceErrors.SyncServiceErrorBadConnection, 0);
                Log.e("SYNCbits API", (result.status ? 4 : 0) + "SYNCbits API response status: " + result.statusCode);
                return result;
            }
        }
        Log.e("SYNCbits API", (result.status ? 4 : 0) + "SYNCbits API response status: " + result.statusCode);

        if (!result.status){
            // A blank server reason is replaced by "Undefined error" in the resulting NSError.
            String reason = result.statusReason.length() > 0 ? result.statusReason : "Undefined error";

            // Status 2 or 3 means the server rejected the token. Dropping every cached token
            // forces the next call to authenticate again, and the caller sees a bad-connection
            // result instead of a status error.
            if (result.statusCode == Sync2ServiceStatusCodes.Sync2ServiceStatusCodeWrongOrExpiredToken ||
                result.statusCode == Sync2ServiceStatusCodes.Sync2ServiceStatusCodeExpiredToken){
                invalidateAccessTokens();

                return SyncCallActionResult.syncCallActionResultBadConnection();
            }

            // The NSError code carries the server status, for example 26 for invalid login
            // details, which startSyncMigrationLogin looks for.
            final int errorStatusCode = result.statusCode != Sync2ServiceStatusCodes.Sync2ServiceStatusCodeOK ? result.statusCode : SyncServiceErrors.SyncServiceErrorOther;
            result.statusError = new NSError(reason, errorStatusCode);
        }

        return result;
    }

    /**
     * Last step of a split commit: after all batches are sent, a "close" command with the revision
     * returned by openSplittedCommit ends the commit on the server.
     */
    private NSError closeSplittedCommit(String login, String password, int revision){
        SyncCallActionToken token = new SyncCallActionToken();
        NSError errAuth = requestAccessTokenForLogin(login, password, token);
        if (errAuth != null){
            return errAuth;
        }

        HashMap<String, Object> formParams = new HashMap<String, Object>();
        // From here on, login holds the device identifier that is sent as DeviceId, not the user's
        // login.
        login = validatedDeviceId(login);
        // Per-account Token form: the MD5 digest of "accessToken,appId,accountId". No token string
        // is sent as such in this field; the other fields are encrypted with it.
        formParams.put("Token", NSString_MD5Addition.stringFromMD5(token.token + "," + SYNC2_MW_APP_ID + "," + token.accountId));
        formParams.put("CommandType", encryptString("close", token.token));
        formParams.put("DeviceId", encryptString(login, token.token));
        formParams.put("DeviceType", encryptString(deviceType, token.token));
        formParams.put("AppVersion", encryptString("" + appVersion, token.token));
        formParams.put("RevisionId", encryptString("" + revision, token.token));

        SyncCallActionResult result = execActionPost("Commit", formParams);
        if (result.connectionError != null){
            return result.connectionError;
        }

        if (result.statusError != null){
            return result.statusError;
        }

        return null;
    }

    /**
     * Commits local commands against a base revision. It sorts the caller's list in place, then
     * works on a shallow copy, so the command objects stay shared with the caller. Lists over
     * COMMIT_BATCH_SIZE go through open, one commit per batch and close; shorter lists are packed
     * into a single form. On success revisionIdentifier receives the new server revision. An empty
     * or null list sends nothing and echoes the given revision.
     */
    private NSError commitDataLogin(String login, String password, ArrayList<SyncCommandDTO> commands, int revision, StringBuilder revisionIdentifier){
        if (commands != null && commands.size() > 0){
            postNotificationName("Sync notification commit prepear progress", 0);

            Collections.sort(commands, SyncCommandDTO.comparator);

            @SuppressWarnings("unchecked")
            ArrayList<SyncCommandDTO> commandsCopy = (ArrayList<SyncCommandDTO>)commands.clone();
            if (commandsCopy.size() > COMMIT_BATCH_SIZE){
                //--------- split commit for large command lists ------------------------

                final int batchesCount = (int)Math.ceil((double)commandsCopy.size()/(double)COMMIT_BATCH_SIZE);
                // Starts as "-1" and is overwritten by openSplittedCommit with the server's
                // revision. Every batch and the close step parse it as an int, and at the end it
                // is copied to revisionIdentifier.
                StringBuilder errorNotes = new StringBuilder("-1");

                NSError error = null;

                error = openSplittedCommit(login, password, revision, errorNotes);

                if (error != null){
                    return error;
                }

                // Trace for 250 commands: i=0 gives start 0 and count 100; i=1 gives start 100 and
                // count 100; i=2 gives start 200, and because 200+100 >= 250 the count is 250-200
                // = 50.
                for (int i = 0; i < batchesCount; i++){

                    final int currentBatchIndex = i*COMMIT_BATCH_SIZE >= commandsCopy.size() ? commandsCopy.size() - 1 : i*COMMIT_BATCH_SIZE;
                    final int currentBatchCount = currentBatchIndex + COMMIT_BATCH_SIZE >= commandsCopy.size() ? commandsCopy.size() - currentBatchIndex : COMMIT_BATCH_SIZE;

                    ArrayList<SyncCommandDTO> currentBatchCommands = new ArrayList<SyncCommandDTO>(commandsCopy.subList(currentBatchIndex, currentBatchIndex + currentBatchCount));

                    // The start index and the total command count are what commitSplittedCommit
                    // turns into its progress range, so the second of three batches covers 100/250
                    // = 0.4 to 200/250 = 0.8.
                    error = commitSplittedCommit(login, password, currentBatchIndex, commandsCopy.size(), currentBatchCommands, Integer.parseInt(errorNotes.toString()));

                    if (error != null){
                        return error;
                    }
                }

                // Any failing batch has already returned, so close is only sent after every batch
                // call returned null.
                error = closeSplittedCommit(login, password, Integer.parseInt(errorNotes.toString()));

                if (error != null){
                    return error;
                }
                if (revisionIdentifier != null){
                    revisionIdentifier.delete(0, revisionIdentifier.length());
                    revisionIdentifier.append(errorNotes);
                }

                return null;

            }else{
                //--------- single batch commit ------------------------
                SyncCallActionToken token = new SyncCallActionToken();

                {
                    // May reuse a cached token for this login; on a fresh Auth the account key is
                    // decrypted with the password.
                    NSError errAuth = requestAccessTokenForLogin(login, password, token);
                    if (errAuth != null){
                        return errAuth;
                    }
                }

                // decryptString returns "" when the password cannot decrypt the account key, so an
                // empty key here means that step failed and no data is sent.
                if (token.encryptionKey.length() <= 0){
                    return new NSError("SYNCbits couldn't verify security data.", -2);
                }

                HashMap<String, Object> formParams = new HashMap<String, Object>(40);

                login = validatedDeviceId(login);
                formParams.put("Token", NSString_MD5Addition.stringFromMD5(token.token + "," + SYNC2_MW_APP_ID + "," + token.accountId));
                formParams.put("CommandType", encryptString("batch", token.token));
                formParams.put("DeviceId", encryptString(login, token.token));
                formParams.put("DeviceType", encryptString(deviceType, token.token));
                formParams.put("AppVersion", encryptString("" + appVersion, token.token));
                formParams.put("RevisionId", encryptString("" + revision, token.token));

                if (LOG_UNENCRYPTED){
                    formParams.put("CommandType_NOT_ENCR", "batch");
                    formParams.put("DeviceId_NOT_ENCR", login);
                    formParams.put("DeviceType_NOT_ENCR", deviceType);
                    formParams.put("AppVersion_NOT_ENCR", appVersion);
                    formParams.put("RevisionId_NOT_ENCR", revision);
                }

                int commandsArrayIndex = 0;

                // About 200 progress notifications at most: 1000 commands give a step of 5, so
                // progress is posted at indexes 0, 5, 10 and so on. A list under 200 would give
                // step 0, which the clamp below turns into 1 so the modulo never divides by zero.
                int progressStep = commandsCopy.size()/200;
                if (progressStep == 0){
                    progressStep = 1;
                }

                for (SyncCommandDTO command : commandsCopy){
                    // An interrupted thread ends the loop and returns null, the same value as
                    // success, without sending anything.
                    if (Thread.currentThread().isInterrupted()){
                        return null;
                    }

                    StringBuilder errors = new StringBuilder();
                    boolean validString = true;
                    try{
                        validString = XMLReader.validateXMLString(command.objectDataXML, errors);
                    }
                    catch(Exception e){
                        Log.e("Sync", String.format("Invalid object XML data. XML:%s, Error:%s", command.objectDataXML, errors));
                    }
                    // Invalid object XML aborts the whole sync by throwing IllegalStateException
                    // out of commitDataLogin and syncLogin, rather than by returning an NSError.
                    if (!validString || errors.length() > 0){
                        final String errorMessage = String.format("Invalid object XML data. XML:%s, Error:%s", command.objectDataXML, errors);
                        Log.e("Sync", errorMessage);

                        throw new IllegalStateException ("Invalid object XML data.");
                    }

                    // Commands become indexed form fields Data[i][...], where i follows the sorted
                    // order of the list and OrderId carries the command's own order value.
                    formParams.put("Data[" + commandsArrayIndex + "][OrderId]", "" + command.order);
                    formParams.put("Data[" + commandsArrayIndex + "][CommandType]", "" + command.commandId);
                    formParams.put("Data[" + commandsArrayIndex + "][GID]", "" + command.objectGID);
                    formParams.put("Data[" + commandsArrayIndex + "][DataType]", "" + command.objectType);
                    // Object payloads are encrypted with the account key, not the token, so only
                    // holders of that key can read them.
                    formParams.put("Data[" + commandsArrayIndex + "][Data]", encryptString(command.objectDataXML, token.encryptionKey));

                    if (LOG_UNENCRYPTED){
                        formParams.put("Data[" + commandsArrayIndex + "][Data_NOT_ENCR]", command.objectDataXML);
                    }

                    if ((commandsArrayIndex % progressStep) == 0){
                        float progress = (float)commandsArrayIndex / commandsCopy.size();
                        postNotificationName("Sync notification commit prepear progress", (double)progress);
                    }

                    commandsArrayIndex ++;
                }

                postNotificationName("Sync notification commit prepear progress", 1.0);

                // The packed form goes out in one request; login and password are passed along but
                // not read by the callee.
                return commitDataLoginSyncoAuth(login, password, formParams, revisionIdentifier, null);
            }
        }else{
            // With nothing to commit, no request is made and the caller's revision is simply
            // echoed back.
            if (revisionIdentifier != null){
                revisionIdentifier.delete(0, revisionIdentifier.length());
                revisionIdentifier.append("" + revision);
            }
            return null;
        }
    }

    /**
     * Sends a prepared commit form to the Commit action and reads xml.Status and xml.RevisionId
     * from the XML reply. A 200 reply with status 0 yields the new revision; a non-zero status
     * yields an NSError with code -1; any other outcome yields the generic upload error.
     * revisionIdentifier is always overwritten, with 0 when no revision was obtained.
     */
    private NSError commitDataLoginSyncoAuth(String login, String password, HashMap<String, Object> commandsParams, StringBuilder revisionIdentifier, StringBuilder errorXML){
        postNotificationName("Sync notification commit progress", 0);

        String urlStr = serverScriptURLString("?Action=Commit");
        // Any exception from here to the end of the try, including one from a null connection,
        // reaches the catch, which resets the outcome so the generic upload error is reported.
        HttpURLConnection urlConnection = SyncURLHelper.postUrlRequestWithBaseAddressBoundary(urlStr, commandsParams);
        NSError error = null;
        {
            final String message = String.format("SYNCbits API request: %s", "Commit");
            Log.e("SYNCbits API 4", message);
        }

        final HashMap<String, Object> userData = new HashMap<String, Object>();

        ByteArrayBuffer responseData = new ByteArrayBuffer(bufferSize);

        boolean urlRequestConnectionResult = false;
        int newRevision = 0;

        userData.put(CONNECTION_INFO_IS_COMMIT, 1);

        try{
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream is = urlConnection.getInputStream();
                byte []buffer = new byte[bufferSize];

                int bytesCount = 0;

                String ok = "";

                while ((bytesCount = is.read(buffer)) != -1){
                    if (bytesCount > 0){
                        responseData.append(buffer, 0, bytesCount);
                    }
                }

                // buffer() returns the whole backing array, so unused capacity decodes to NUL
                // characters. trim() strips them, because it removes every character up to U+0020,
                // and the replace drops any U+FFFD produced by invalid UTF-8.
                ok = new String(responseData.buffer(), "UTF8");
                ok = ok.replace(Character.toString('\uFFFD'), "").trim();

                StringBuilder errLog = new StringBuilder();
                HashMap<String, Object> responseDict = XMLReader.dictionaryForXMLString(ok, errLog);

                // Returning inside the try still runs the finally block and disconnects, but skips
                // the revision update and the final progress notification.
                if (errLog.length() > 0){
                    return new NSError("Failed to upload XML data.", -1);
                }

                String status = XMLReader.objectForPathFromDict(responseDict, "xml.Status", "text");
                String revisionStr = XMLReader.objectForPathFromDict(responseDict, "xml.RevisionId", "text");

                if (Integer.parseInt(status) == 0){
                    newRevision = Integer.parseInt(revisionStr);
                }else{
                    String reason = XMLReader.objectForPathFromDict(responseDict, "xml.Status", "text");
                    error = new NSError(reason == null || reason.equals("") ? "Failed to upload XML data." : reason, -1);
                }

                // Marks that a 200 reply was parsed, even when the status was non-zero; in that
                // case error already holds the status error.
                urlRequestConnectionResult = true;
            }else{
                //connection error
            }
        }catch(Exception e){
            error = null;
            urlRequestConnectionResult = false;
            newRevision = 0;
        }
        finally {
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }

        // A non-200 status or a caught exception ends here with the generic upload error and a log
        // line.
        if (!urlRequestConnectionResult){
            error = new NSError("Failed to upload XML data.", -1);
            final String message = String.format("SYNCbits API request: NSError: %s", error.getMessage());
            Log.e("SYNCbits API", message);
        }

        // Overwritten on every path that gets this far, with 0 when no revision was parsed.
        if (revisionIdentifier != null){
            revisionIdentifier.delete(0, revisionIdentifier.length());
            revisionIdentifier.append("" + newRevision);
        }

        if (errorXML != null ){
            errorXML.delete(0, errorXML.length());
        }

        postNotificationName("Sync notification commit progress", 1);

        return error;
    }

    /**
     * Middle step of a split commit: one "commit" request per batch, tied by RevisionId to the
     * open step. A fresh or cached access token is fetched for each batch, and data fields are
     * indexed from 0 within the batch.
     */
    private NSError commitSplittedCommit (String login, String password, int currentBatchIndex, int batchesCount, ArrayList<SyncCommandDTO> currentBatchCommands, int revisionId){
        SyncCallActionToken token = new SyncCallActionToken();

        {
            NSError errAuth = requestAccessTokenForLogin(login, password, token);
            if (errAuth != null){
                return errAuth;
            }
        }

        HashMap<String, Object> formParams = new HashMap<String, Object>();
        login = validatedDeviceId(login);
        formParams.put("Token", NSString_MD5Addition.stringFromMD5(token.token + "," + SYNC2_MW_APP_ID + "," + token.accountId));
        formParams.put("CommandType", encryptString("commit", token.token));
        formParams.put("DeviceId", encryptString(login, token.token));
        formParams.put("DeviceType", encryptString(deviceType, token.token));
        formParams.put("AppVersion", encryptString("" + appVersion, token.token));
        formParams.put("RevisionId", encryptString("" + revisionId, token.token));

        if (LOG_UNENCRYPTED){
            formParams.put("CommandType_NOT_ENCR", "batch");
            formParams.put("DeviceId_NOT_ENCR", login);
            formParams.put("DeviceType_NOT_ENCR", deviceType);
            formParams.put("AppVersion_NOT_ENCR", appVersion);
            formParams.put("RevisionId_NOT_ENCR", revisionId);
        }

        int commandsArrayIndex = 0;

        for (SyncCommandDTO command : currentBatchCommands){

            // An interrupt returns null, which the batch loop in commitDataLogin reads as success.
            if (Thread.currentThread().isInterrupted()){
                return null;
            }

            formParams.put("Data[" + commandsArrayIndex + "][OrderId]", "" + command.order);
            formParams.put("Data[" + commandsArrayIndex + "][CommandType]", "" + command.commandId);
            formParams.put("Data[" + commandsArrayIndex + "][GID]", "" + command.objectGID);
            formParams.put("Data[" + commandsArrayIndex + "][DataType]", "" + command.objectType);
            formParams.put("Data[" + commandsArrayIndex + "][Data]", encryptString(command.objectDataXML, token.encryptionKey));

            if (LOG_UNENCRYPTED){
                formParams.put("Data[" + commandsArrayIndex + "][Data_NOT_ENCR]", command.objectDataXML);
            }

            commandsArrayIndex ++;
        }

        // The fractions are taken against the total command count of the whole commit; for the
        // batch at index 100 with 100 commands out of 250, progress runs from 0.4 to 0.8.
        double progress = (double)currentBatchIndex / batchesCount;
        double maxProgress = (double)(currentBatchIndex + currentBatchCommands.size()) / batchesCount;

        HashMap<String, Object> commitProgressUserInfo = new HashMap<String, Object>();
        commitProgressUserInfo.put(CONNECTION_INFO_IS_COMMIT, 1);
        commitProgressUserInfo.put(CONNECTION_INFO_MIN_PROGRESS, progress);
        commitProgressUserInfo.put(CONNECTION_INFO_MAX_PROGRESS, maxProgress);

        // Calls the three-argument overload directly, so these progress values reach postRequest,
        // which posts the minimum value before sending.
        SyncCallActionResult result = execActionPost("Commit", formParams, commitProgressUserInfo);
        if (result.connectionError != null){
            return result.connectionError;
        }

        if (result.statusError != null){
            return result.statusError;
        }

        return null;
    }

    /**
     * Replaces each diff command (objectDataType 1) with full data. For each diff it fetches the
     * object's current server copy through getDataLogin and applies the diff XML to it. When the
     * server reports the object missing (37), the local database copy is used instead if one
     * exists. The command objects are changed in place, and the first other fetch error ends the
     * method with SyncServiceErrorOther.
     */
    private NSError converDiffToFullSyncCommands(ArrayList<SyncCommandDTO> commands, String login, String password){
        NSError diffError = null;

        ArrayList<String> missingGids = new ArrayList<String>();

        for (SyncCommandDTO command : commands){
            // only diff commands (data type 1) need the full object data
            if (command.objectDataType != 1){
                continue;
            }

            ByteArrayBuffer objData = new ByteArrayBuffer(0);
            StringBuilder revisionIdentifier = new StringBuilder();

            // Each lookup is a separate Checkout request for one GID, so N diff commands cost N
            // round trips, plus Auth calls whenever the cached token has expired.
            diffError = getDataLogin(login, password, command.objectGID, objData, revisionIdentifier);

            if (diffError != null){
                // The object does not exist on the server, so the local stored object, found by
                // GID, supplies full XML and the command becomes type 0. If nothing is stored
                // locally the command stays a diff, and the error is cleared so the loop goes on.
                if (diffError.code == Sync2ServiceStatusCodes.Sync2ServiceStatusCodeObjectNotExist){

                    DatabaseLayer dbLayer = DatabaseLayer.getSharedLayer();
                    SyncObject syncObject = (SyncObject)dbLayer.fetchSyncObjectWithGID(command.objectGID);
                    if (syncObject != null){
                        command.objectDataXML = syncObject.objectDataXML();
                        command.objectDataType = 0;
                    }

                    diffError = null;

                }else{
                    // missingGids is empty at this point, so any other fetch error ends the
                    // conversion right away.
                    if (missingGids.size() <= 0){
                        return new NSError("Can't determine sync data differences.", SyncServiceErrors.SyncServiceErrorOther);
                    }
                }
            }else{
                if (missingGids.size() <= 0){

                    try {
                        String diffDataXML = new String(objData.buffer(), "UTF8");
                        // The command's diff XML and the fetched server XML are combined by
                        // XMLReader.applyDiffXML; the result replaces the payload and the command
                        // becomes full data (type 0).
                        String patchedDataXML = XMLReader.applyDiffXML(command.objectDataXML, diffDataXML);

                        command.objectDataType = 0;
                        command.objectDataXML = patchedDataXML;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return new NSError("Can't determine sync data differences.", SyncServiceErrors.SyncServiceErrorOther);
                    }
                }
            }

        } //for command

        if (missingGids.size() > 0){
            HashMap<String, Object> missingGidsUserInfo = new HashMap<String, Object>();
            missingGidsUserInfo.put("MISSING_OBJECTS", missingGids);

            diffError = new NSError("Cant apply diff. Objects missing on the server.", Sync2ServiceStatusCodes.Sync2ServiceStatusCodeObjectNotExist, missingGidsUserInfo);
        }

        return diffError;
    }

    /**
     * Inverse of encrypt, with the same key derivation and IV, so a value encrypted by encrypt
     * with the same key string decrypts back. A wrong key normally fails the padding check and
     * throws.
     */
    private byte[] decrypt (String key, byte[] data) throws Exception
    {
        byte[] keyBytes = key.getBytes("UTF-8");

        byte[] message = new byte[16];

        // The key string's UTF-8 bytes fill a 16-byte AES-128 key: shorter keys are padded with
        // zero bytes and longer ones are cut after 16 bytes. So a 10-byte key gives its 10 bytes
        // plus 6 zeros, and two keys that share their first 16 bytes act as the same key.
        int maxLen = Math.min(keyBytes.length, message.length);

        System.arraycopy(keyBytes, 0, message, 0, maxLen);

        SecretKeySpec key_spec = new SecretKeySpec(message, "AES");
        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // A new byte array is all zeros, and encrypt uses the same fixed IV, so both directions
        // must keep it for existing data to stay readable.
        byte[] initializationVector = new byte[16];

        IvParameterSpec param = new IvParameterSpec(initializationVector);

        aesCipher.init(Cipher.DECRYPT_MODE, key_spec, param);
        return aesCipher.doFinal(data);
    }

    /**
     * Base64 without line breaks, then AES decryption with the derived key, then UTF-8 decoding.
     * Any failure, such as bad Base64, a wrong key or null input, is swallowed and yields "", and
     * callers read "" as failure.
     */
    private String decryptString(String string, String key) {
        byte[] data;
        String result = "";

        try {
            data = Base64.decode(string, Base64.NO_WRAP);

            data = decrypt(key, data);

            result = new String(data, "UTF8");

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * AES/CBC with PKCS5 padding, so the output is always a multiple of 16 bytes: a 5-byte input
     * gives 16 bytes and a 16-byte input gives 32.
     */
    private byte[] encrypt (String key, byte[] data) throws Exception
    {
        byte[] keyBytes = key.getBytes("UTF-8");
        byte[] message = new byte[16];

        int maxLen = Math.min(keyBytes.length, message.length);

        System.arraycopy(keyBytes, 0, message, 0, maxLen);

        SecretKeySpec key_spec = new SecretKeySpec(message, "AES");
        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        byte[] initializationVector = new byte[16];

        IvParameterSpec param = new IvParameterSpec(initializationVector);

        aesCipher.init(Cipher.ENCRYPT_MODE, key_spec, param);
        return aesCipher.doFinal(data);
    }

    /**
     * Encrypts with the key string and Base64-encodes without line breaks, so the value fits in
     * one form field. Any exception, for example from a null string or key, yields "" instead of
     * throwing, so a missing value is sent as an empty field.
     */
    @SuppressWarnings("deprecation")
	private String encryptString(String string, String key) {
        String result = "";
        try {
            byte[] inBytes;

            inBytes = encrypt(key, string.getBytes("UTF8"));

            result = Base64.encodeToString(inBytes, Base64.NO_WRAP);

        }

        catch (Exception e) {
        }
        return result;
    }

    /**
     * Posts the form to "?Action=<action>" through the multipart helper and reads the whole body.
     * Only an HTTP 200 body is parsed, by callResultFromActionResponseData; any other status, and
     * any exception including one thrown while parsing, produces the standard bad-connection
     * result.
     */
    private SyncCallActionResult execAction(String action, HashMap<String, Object> params){
        String urlStr = serverScriptURLString(String.format("?Action=%s", action));

        HttpURLConnection urlConnection = SyncURLHelper.postUrlRequestWithBaseAddressBoundary(urlStr, params);

        {
            final String message = String.format("4SYNCbits API request: %s", action);
            Log.e("SYNCbits API", message);
        }

        ByteArrayBuffer responseData = new ByteArrayBuffer(0);

        try{
            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream is = urlConnection.getInputStream();

                byte []buffer = new byte[bufferSize];

                int bytesCount = 0;

                while ((bytesCount = is.read(buffer)) != -1){
                    if (bytesCount > 0){
                        responseData.append(buffer, 0, bytesCount);
                    }
                }

                // Returning here still runs the finally block, so the connection is closed after
                // the body has been read.
                return callResultFromActionResponseData(responseData.buffer());
            }else{
                //connection error
            }
        }catch(Exception e){
        }
        finally {
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }

        return SyncCallActionResult.syncCallActionResultBadConnection();
    }

    /**
     * Picks userData for the three-argument overload by comparing the CommandType value stored in
     * params with the plain word "commit". A match marks a commit connection; any other Commit
     * request denies progress notifications; other actions get null userData. The CommandType
     * entry must be present for Commit actions, or equals throws.
     */
    private SyncCallActionResult execActionPost(String action, HashMap<String, Object> params){
        HashMap<String, Object> userData = null;
        if (action.toLowerCase().equals("commit") && ((String)params.get("CommandType")).equals("commit")){
            userData = new HashMap<String, Object>();
            userData.put(CONNECTION_INFO_IS_COMMIT, "1");
        }else if (action.toLowerCase().equals("commit") && !((String)params.get("CommandType")).equals("commit")){
            userData = new HashMap<String, Object>();
            userData.put(CONNECTION_INFO_DENY_PROGRESS_NOTIFICATION, "1");
        }

        return execActionPost(action, params, userData);
    }

    /**
     * Plain GET-style request whose reply uses the "Ok"/"NSError" text format instead of XML; used
     * only by the migration check.
     */
    private NSError execRequestWithStr (String reqStr){
        return execRequestWithUrl(reqStr);
    }

    private NSError execRequestWithUrl (String reqStr){
        return execRequestWithUrl(reqStr, null);
    }

    /**
     * Fetches the URL as text, passing 30 to URLHelper. A reply starting with "Ok:" or "Ok"
     * succeeds, and whatever follows the prefix goes to errCodeStrBuffer, so "Ok:42" leaves "42".
     * A reply starting with "NSError" becomes an NSError whose message is the whole reply and
     * whose code is the number after the prefix. A null, empty or unknown reply gives
     * SyncServiceErrorBadConnection.
     */
    private NSError execRequestWithUrl (String reqStr, StringBuilder errCodeStrBuffer){
        if (reqStr == null){
            return new NSError("NSError. Can't connect to server.", SyncServiceErrors.SyncServiceErrorBadConnection);
        }

        String resp = URLHelper.stringWithContentsOfURL(reqStr, 30);

        if (errCodeStrBuffer != null && errCodeStrBuffer.length() > 0){
            errCodeStrBuffer.delete(0, errCodeStrBuffer.length());
        }

        NSError err = null;

        if (resp == null || resp.length() == 0){
            err = new NSError("NSError. Can't connect to server.", SyncServiceErrors.SyncServiceErrorBadConnection);
        }else{
            // The longer prefixes are tested first so that "Ok:" and "NSError:" lose their colon;
            // with only the short test, "Ok:42" would leave ":42".
            if (isString_startWith(resp, RESPONSE_OK)){
                //all ok

                if (resp.length() >= RESPONSE_OK_WITH_PARAMS.length() && isString_startWith(resp, RESPONSE_OK_WITH_PARAMS)){
                    //we have additional data in response
                    if (errCodeStrBuffer != null){
                        errCodeStrBuffer.append(resp.substring(RESPONSE_OK_WITH_PARAMS.length()));
                    }

                }else if (resp.length() >= RESPONSE_OK.length() && isString_startWith(resp, RESPONSE_OK)){
                    //all ok, no additional data
                    if (errCodeStrBuffer != null){
                        errCodeStrBuffer.append(resp.substring(RESPONSE_OK.length()));
                    }
                }

            }else if(isString_startWith(resp, RESPONSE_ERROR)){
                //there is an error in response
                if (resp.length() >= RESPONSE_ERROR_WITH_PARAMS.length() && isString_startWith(resp, RESPONSE_ERROR_WITH_PARAMS)){
                    //we have additional data in response
                    if (errCodeStrBuffer != null){
                        errCodeStrBuffer.append(resp.substring(RESPONSE_ERROR_WITH_PARAMS.length()));
                    }
                }else if (resp.length() >= RESPONSE_ERROR.length() && isString_startWith(resp, RESPONSE_ERROR)){
                    //no additional data
                    if (errCodeStrBuffer != null){
                        errCodeStrBuffer.append(resp.substring(RESPONSE_ERROR.length()));
                    }
                }

                // The text after the error prefix must be an integer or parseInt throws;
                // "NSError:26" gives code 26, and a bare "NSError" gives code 0.
                int errCode = 0;
                if (errCodeStrBuffer != null && errCodeStrBuffer.length() > 0){
                    errCode = Integer.parseInt(errCodeStrBuffer.toString().trim());
                }

                resp = resp != null ? resp : "";
                err = new NSError(resp, errCode);

            }else{
                err = new NSError("Unidentified error (in execRequestWithUrl)", SyncServiceErrors.SyncServiceErrorBadConnection);
            }
        }

        return err;
    }

    /**
     * Forces the next token request to go back to the server. appToken becomes null, which
     * requestToken handles by fetching again, so callers must go through requestToken before
     * reading appToken.token.
     */
    private void invalidateAccessTokens(){
        usersTokensDict.clear();
        appToken = null;
    }

    /**
     * Case-insensitive prefix test; null or empty arguments always give false, so an empty reply
     * never matches.
     */
    private boolean isString_startWith(String src, String sub){
        if ((src != null && sub != null) && (src.length() != 0 && sub.length() != 0)){
            if (src.length() < sub.length()){
                return false;
            }
            return src.toLowerCase().startsWith(sub.toLowerCase());
        }
        return false;
    }

    /**
     * Indexes the server commands by GID and walks the local commands. A local command whose GID
     * has no server command is kept. On a GID clash the solver method for the pair of command ids
     * (0 create, 1 update, 2 delete) returns bit flags: value 2 drops the local command and value
     * 8 resolves the server command. For example 10 does both, while 0 keeps the local command and
     * leaves the server command unresolved. Server commands never resolved are returned as
     * conflicts. The method always returns null.
     */
    private NSError mergeCommitSyncCommands(ArrayList<SyncCommandDTO> commandsToCommit, ArrayList<SyncCommandDTO> commandsToUpdate, ObdeTraSyncConflictsSolver conflictsSolver, ArrayList<SyncCommandDTO> syncCommands, ArrayList<SyncCommandDTO> updateCommitDiffConflicts){
        // When the server list has several commands for one GID, the later one replaces the
        // earlier in this map, so only the last can clash or be reported as a conflict.
        HashMap<String, SyncCommandDTO> commandsToUpdateDict = new HashMap<String, SyncCommandDTO>(commandsToUpdate.size());

        for (SyncCommandDTO command : commandsToUpdate){
            commandsToUpdateDict.put(command.objectGID, command);
        }

        ArrayList<SyncCommandDTO> syncCommandsArray = new ArrayList<SyncCommandDTO>(commandsToCommit.size());

        for (SyncCommandDTO command : commandsToCommit){
            SyncCommandDTO serverCommand = commandsToUpdateDict.get(command.objectGID);
            if (serverCommand != null){

                //We have 2 commands with the same objectGID. We need some kind of conflicts resolution here.
                //command ids: 0 - create, 1 - update, 2 - delete
                int syncAction = 0;

                // Command ids outside 0 to 2 match no branch and leave syncAction 0: the local
                // command is kept and the server command stays unresolved.
                if (command.commandId == 0
                        && serverCommand.commandId == 0)
                {
                    syncAction = conflictsSolver.solveConflictCommitCreate_updateCreate(command, serverCommand);
                }
                else if (command.commandId == 0
                        && serverCommand.commandId == 1)
                {
                    syncAction = conflictsSolver.solveConflictCommitCreate_updateUpdate(command, serverCommand);
                }
                else if (command.commandId == 0
                        && serverCommand.commandId == 2)
                {
                    syncAction = conflictsSolver.solveConflictCommitCreate_updateDelete(command, serverCommand);
                }
                else if (command.commandId == 1
                        && serverCommand.commandId == 0)
                {
                    syncAction = conflictsSolver.solveConflictCommitUpdate_updateCreate(command, serverCommand);
                }
                else if (command.commandId == 1
                        && serverCommand.commandId == 1)
                {
                    syncAction = conflictsSolver.solveConflictCommitUpdate_updateUpdate(command, serverCommand);
                }
                else if (command.commandId == 1
                        && serverCommand.commandId == 2)
                {
                    syncAction = conflictsSolver.solveConflictCommitUpdate_updateDelete(command, serverCommand);
                }
                else if (command.commandId == 2
                        && serverCommand.commandId == 0)
                {
                    syncAction = conflictsSolver.solveConflictCommitDelete_updateCreate(command, serverCommand);
                }
                else if (command.commandId == 2
                        && serverCommand.commandId == 1)
                {
                    syncAction = conflictsSolver.solveConflictCommitDelete_updateUpdate(command, serverCommand);
                }
                else if (command.commandId == 2
                        && serverCommand.commandId == 2)
                {
                    syncAction = conflictsSolver.solveConflictCommitDelete_updateDelete(command, serverCommand);
                }

                // the local command is committed unless flag 2 is set
                if ((syncAction & 2) == 0){
                    syncCommandsArray.add(command);
                }

                // flag 8 drops the server command from the unresolved list
                if ((syncAction & 8) != 0){
                    commandsToUpdateDict.remove(command.objectGID);
                }
            }
            else{
                syncCommandsArray.add(command);
            }
        }

        // Both output lists are optional; when given, they are cleared and refilled rather than
        // appended to.
        if (syncCommands != null){

            syncCommands.clear();
            syncCommands.addAll(syncCommandsArray);

        }

        if (updateCommitDiffConflicts != null){

            updateCommitDiffConflicts.clear();

            // HashMap iteration order is unspecified, so the conflicts list does not follow the
            // order of the server commands.
            Set<String> gids = commandsToUpdateDict.keySet();
            final Iterator<String> itr = gids.iterator();
            while(itr.hasNext()) {
                Object element = itr.next();
                SyncCommandDTO command = commandsToUpdateDict.get(element);
                updateCommitDiffConflicts.add(command);
            }

        }

        return null;
    }

    /**
     * First step of a split commit: sends "open" with the base revision and copies the server's
     * xml.RevisionId into errorNotes, which the batch and close steps then send. A reply without
     * that field fails with code -3.
     */
    private NSError openSplittedCommit(String login, String password, int revision, StringBuilder errorNotes){
        SyncCallActionToken token = new SyncCallActionToken();

        {
            NSError errAuth = requestAccessTokenForLogin(login, password, token);
            if (errAuth != null){
                return errAuth;
            }
        }

        HashMap<String, Object> formParams = new HashMap<String, Object>();
        login = validatedDeviceId(login);
        formParams.put("Token", NSString_MD5Addition.stringFromMD5(token.token + "," + SYNC2_MW_APP_ID + "," + token.accountId));
        formParams.put("CommandType", encryptString("open", token.token));
        formParams.put("DeviceId", encryptString(login, token.token));
        formParams.put("DeviceType", encryptString(deviceType, token.token));
        formParams.put("AppVersion", encryptString("" + appVersion, token.token));
        formParams.put("RevisionId", encryptString("" + revision, token.token));

        SyncCallActionResult result = execActionPost("Commit", formParams);
        if (result.connectionError != null){
            return result.connectionError;
        }

        if (result.statusError != null){
            return result.statusError;
        }

        String xmlRevision = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.RevisionId", "text");

        if (xmlRevision != null){
            if (errorNotes != null){
                errorNotes.delete(0, errorNotes.length());
                errorNotes.append(xmlRevision);
            }
            return null;
        }else{
            return new NSError("Wrong server response", -3);
        }
    }

    /**
     * Shrinks the local command list before a commit. First, any GID that has a delete (2) keeps
     * only its delete commands, or none at all at revision 0; so [create A, update A, delete A]
     * becomes [delete A], or [] at revision 0. Then, walking from the end, diff updates absorb the
     * earlier creates and updates of the same object, and full updates discard the earlier
     * commands of their object. The command objects are shared with the input list and are changed
     * in place.
     */
    private ArrayList<SyncCommandDTO> optimizeCommitSyncCommandsArray(ArrayList<SyncCommandDTO> commandsToCommit, int revision){
        if (syncServiceVersion != SyncServiceVersion.SyncServiceVersionCurrent){
            return commandsToCommit;
        }

        StringBuilder errorBuffer = new StringBuilder();

        ArrayList<SyncCommandDTO> commandsToCommitCopy = new ArrayList<SyncCommandDTO>();

        //Drop other commands for objects that have a delete command (2); on revision 0 drop the delete command too

        HashMap<String, SyncCommandDTO> syncCommandsToDelete = new HashMap<String, SyncCommandDTO>(10);

        for (SyncCommandDTO command : commandsToCommit){
            if (command.commandId == 2){
                syncCommandsToDelete.put(command.objectGID, command);
            }
        }

        // A delete survives only when the revision is not 0; every non-delete command of a deleted
        // GID is dropped.
        for (SyncCommandDTO command : commandsToCommit){
            SyncCommandDTO serverCommand = syncCommandsToDelete.get(command.objectGID);

            if ((command.commandId != 2 && serverCommand != null) ||
                (revision == 0 && serverCommand != null))
            {
                continue;
            }

            commandsToCommitCopy.add(command);
        }

        // Walks from the end toward the start, so each update is merged only with commands that
        // come before it in list order; merged slots are set to null rather than removed, so the
        // indexes stay valid.
        int cmdIndex = commandsToCommitCopy.size() - 1;
        while(cmdIndex >= 0){

            SyncCommandDTO currentCommand = commandsToCommitCopy.get(cmdIndex);

            if (currentCommand == null){
                cmdIndex --;
                continue;
            }

            // Diff update: each earlier create or update of the same GID is used as the base, with
            // this diff's keys on top, and the earlier slot is cleared. The later command takes
            // over the earlier command id, so [create A {x:1, y:2}, diff A {y:5}] becomes one
            // create A {x:1, y:5} with data type 0, while merging with an update keeps it a diff.
            if (currentCommand.commandId == 1 && currentCommand.objectDataType == 1){
                HashMap<String, Object> currentCommandData = null;
                final byte[] xmlStringBytes;
                try {
                    xmlStringBytes = currentCommand.objectDataXML.getBytes("UTF8");
                    currentCommandData = XMLReader.dictionaryForXMLData(xmlStringBytes, errorBuffer);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // On a parse failure the original list is returned, but merges already written
                // into command objects it shares stay in effect.
                if (errorBuffer.length() > 0 || currentCommandData == null){
                    return commandsToCommit;
                }

                for (int i = cmdIndex - 1; i >= 0; i--){
                    SyncCommandDTO command = commandsToCommitCopy.get(i);

                    if (command == null){
                        continue;
                    }

                    if (command.objectGID.equals(currentCommand.objectGID) &&
                            (command.commandId == 1 || command.commandId == 0))
                    {
                        HashMap<String, Object> otherCommandData = null;
                        try {
                            otherCommandData = XMLReader.dictionaryForXMLData(command.objectDataXML.getBytes("UTF8"), errorBuffer);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if (errorBuffer.length() > 0 || otherCommandData == null){
                            return commandsToCommit;
                        }

                        currentCommandData = applyDiffDict(currentCommandData, otherCommandData);

                        currentCommand.objectDataXML = XMLReader.stringForXMLDictionary(currentCommandData);
                        currentCommand.commandId = command.commandId;
                        if (currentCommand.commandId == 0){
                            currentCommand.objectDataType = 0;
                        }
                        commandsToCommitCopy.set(i, null);
                    }
                }

            }else if (currentCommand.commandId == 1 && currentCommand.objectDataType == 0){

                for (int i = cmdIndex - 1; i >= 0; i--){
                    SyncCommandDTO command = commandsToCommitCopy.get(i);

                    if (command != null && command.objectGID.equals(currentCommand.objectGID)){
                        commandsToCommitCopy.set(i, null);
                    }
                }

            }

            cmdIndex --;

        }

        // Removes every null slot left by the merges, not just the first.
        commandsToCommitCopy.removeAll(Collections.singleton(null));

        return commandsToCommitCopy;
    }

    /**
     * Parses a downloaded Checkout body into decrypted commands; despite its name, errorData is
     * that body. A body under 100 bytes that reads "NSError. No data to update." means no changes
     * and gives an empty list. Otherwise spaces are trimmed at both ends, and CR, LF and NUL bytes
     * are removed everywhere before parsing. revisionIdentifier receives the parser's revision
     * value.
     */
    private ArrayList<SyncCommandDTO> parseDownloadedData (byte[] errorData, String encryptionKey, StringBuilder revisionIdentifier){
        if (errorData.length < 100){
            String errorNoData = "NSError. No data to update.";
            String str = errorNoData;

            try {
                str = new String(errorData, "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            str = str.trim();
            if (str.equals(errorNoData)){
                //There is no updates for this account
                return new ArrayList<SyncCommandDTO>();
            }
        }

        //------- trim ------------------
        try {
            if (errorData.length > 0){
                int spaceUnicode = 32;
                byte trimCharacter = (byte)spaceUnicode;
                // Only the space byte (0x20) is trimmed here; tabs and line breaks at the ends are
                // handled by the byte filter that follows.
                while (errorData.length > 0 &&  errorData[0] == trimCharacter){
                    errorData = Arrays.copyOfRange(errorData, 1, errorData.length);
                }
                if (errorData.length > 0){
                    while (errorData.length > 0 &&  errorData[errorData.length - 1] == trimCharacter){
                        errorData = Arrays.copyOfRange(errorData, 0, errorData.length - 1);
                    }
                }
            }

            try{
                ByteArrayInputStream bis = new ByteArrayInputStream(errorData);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int b = 0;

                // The filter also removes line breaks inside the document, so the parser sees a
                // single line.
                while(-1 != (b = bis.read()) ) {
                    if (b != '\n' && b != '\r' && b != '\0' ){
                        baos.write(b);
                    }
                }
                errorData = baos.toByteArray();

                bis.close();
                baos.close();

            }catch(Exception e){
                e.printStackTrace();
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        //------------------------------

        SyncParser parser = new SyncParser();

        postNotificationName("Sync notification updated data parse progress", 0);

        HashMap<String, Object> results = parser.parseSyncUpdateDataXMLoAuth(errorData);

        postNotificationName("Sync notification updated data parse progress", 1);

        // An interrupted thread gets an empty list, which syncLogin reads as "no server changes".
        if (Thread.currentThread().isInterrupted()){
            return new ArrayList<SyncCommandDTO>();
        }

        if (revisionIdentifier != null){
            revisionIdentifier.delete(0, revisionIdentifier.length());
            if (results != null){
                revisionIdentifier.append(results.get(SyncParser.SYNC2_PARSER_DICT_KEY_REVISION));
            }
        }

        ArrayList<SyncCommandDTO> commands = ((ArrayList<SyncCommandDTO>)results.get(SyncParser.SYNC_PARSER_DICT_KEY_COMMANDS_ARRAY));

        // Payloads arrive Base64-encoded and encrypted with the account key; a payload that fails
        // to decrypt becomes "".
        for (SyncCommandDTO command : commands){
            command.objectDataXML = decryptString(command.objectDataXML, encryptionKey);
        }

        return commands;
    }

    /**
     * Posts a multipart form, posting a starting commit progress value first, and reads an HTTP
     * 200 body in full. The body is handed back by appending it to the error argument, which
     * execActionPost uses as its response buffer. A null connection, a non-200 status or any
     * exception returns the generic upload error with code -1. userData must not be null.
     */
    private NSError postRequest(String urlStr, HashMap<String, Object> formFields, ByteArrayBuffer error, HashMap<String, Object> userData){

        // The minimum progress, when present, must be a Double; commitSplittedCommit boxes its
        // double values, so the cast holds.
        Double notificationMinValue = (Double)userData.get(CONNECTION_INFO_MIN_PROGRESS);
        double progress = notificationMinValue != null ? (double)notificationMinValue : 0.0;
        postNotificationName("Sync notification commit progress", progress);

        NSError err = null;

        HttpURLConnection urlConnection = SyncURLHelper.postUrlRequestWithBaseAddressBoundary(urlStr, formFields);

        if (urlConnection == null){
            err = new NSError("Failed to upload XML data.", -1);
        }

        {
            final String message = String.format("SYNCbits API request: %s", "Commit");
            Log.e("SYNCbits API", message);
        }

        HashMap<String, Object> commitProgressUserInfo = new HashMap<String, Object>();
        commitProgressUserInfo.putAll(userData);

        ByteArrayBuffer responseData = new ByteArrayBuffer(bufferSize);

        boolean urlRequestConnectionResult = err == null;

        if (urlRequestConnectionResult){
            try{
                urlConnection.connect();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    urlRequestConnectionResult = true;

                    InputStream is = urlConnection.getInputStream();
                    byte []buffer = new byte[bufferSize];

                    int bytesCount = 0;

                    while ((bytesCount = is.read(buffer)) != -1){
                        if (bytesCount > 0){
                            responseData.append(buffer, 0, bytesCount);
                        }
                    }
                }else{
                    //connection error
                    urlRequestConnectionResult = false;
                }
            }catch(Exception e){
                urlRequestConnectionResult = false;
            }
            finally {
                urlConnection.disconnect();
            }
        }


        if (!urlRequestConnectionResult){
            err = new NSError("Failed to upload XML data.", -1);
            final String message = String.format("SYNCbits API request: NSError: %s", err.getMessage());
            Log.e("SYNCbits API", message);
        }

        // buffer().length is the capacity, at least 10240 here, not the bytes received, so the
        // copy can end in zero bytes; callResultFromActionResponseData trims them after decoding.
        if (error != null && responseData.buffer().length > 0){
            //the response body is returned through this buffer
            error.append(responseData.buffer(), 0, responseData.buffer().length);
        }

        return err;
    }

    /**
     * Returns a usable access token for login, copying it into token. A cached, unexpired token is
     * reused without a request. Otherwise the app token is refreshed if needed and an Auth request
     * is sent; the reply gives the access token, its lifetime, the account id and the encrypted
     * account key, and the new token is cached under login. Any version other than the current one
     * fails at once.
     */
    private NSError requestAccessTokenForLogin (String login, String password, SyncCallActionToken token){
        if (this.syncServiceVersion != SyncServiceVersion.SyncServiceVersionCurrent){
            return new NSError("SYNCbits could not obtain a security token.", SyncServiceErrors.SyncServiceErrorOther);
        }

        SyncCallActionToken userToken = usersTokensDict.get(login);
        if (userToken == null || userToken.isExpired()){
            if (userToken == null){
                userToken = new SyncCallActionToken();
            }

            // The app token is refreshed when it is missing, empty or expired, because its string
            // is both the digest input and the encryption key of the Auth fields.
            if (appToken == null || appToken.token == null || appToken.token.length() <= 0 || appToken.isExpired()){
                requestToken();
            }

            String locale = userLocale != null ? userLocale : "en";

            String deviceId = validatedDeviceId(login);

            HashMap<String, Object> formParams = new HashMap<String, Object>();

            formParams.put("Token", NSString_MD5Addition.stringFromMD5(appToken.token + "," + SYNC2_MW_APP_ID + "," + SYNC2_MW_APP_SECRET));
            formParams.put("Email", encryptString(login, appToken.token));
            formParams.put("Password", encryptString(password, appToken.token));
            formParams.put("DeviceId", encryptString(deviceId, appToken.token));
            formParams.put("DeviceType", encryptString(deviceType, appToken.token));
            formParams.put("Locale", encryptString(locale, appToken.token));
            formParams.put("AppVersion", encryptString("" + appVersion, appToken.token));

            SyncCallActionResult result = execAction("Auth", formParams);

            if (result.connectionError != null){
                return result.connectionError;
            }

            if (result.statusError != null){
                return result.statusError;
            }

            String xmlAccessToken = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.AccessToken", "text");
            String xmlAccessExpire = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.Expire", "text");
            String xmlAccountId = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.AccountId", "text");
            String xmlAccountEncryptionKey = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.EncryptionKey", "text");
            // The account key is encrypted with the user's password as the key string, with the
            // same 16-byte derivation, so a wrong password yields "".
            xmlAccountEncryptionKey = decryptString(xmlAccountEncryptionKey, password);

            if (xmlAccessToken.length() > 0){

                userToken.token = xmlAccessToken;
                // Expire is added to the current time in milliseconds; for example "3600000" makes
                // the token expire one hour from now.
                userToken.expireDate = new Date((System.currentTimeMillis() + Long.parseLong(xmlAccessExpire)));
                userToken.encryptionKey = xmlAccountEncryptionKey;
                userToken.accountId = Integer.parseInt(xmlAccountId);

                // Cached under login exactly as passed; a later call with different letter case
                // authenticates again.
                usersTokensDict.put(login, userToken);

                if (token != null){
                    token.token = userToken.token;
                    token.expireDate = userToken.expireDate;
                    token.encryptionKey = userToken.encryptionKey;
                    token.accountId = userToken.accountId;
                }

                return null;

            }else{
                return new NSError("SYNCbits could not obtain a security token.", SyncServiceErrors.SyncServiceErrorOther);
            }

        }else{
            if (token!= null){
                token.token = userToken.token;
                token.expireDate = userToken.expireDate;
                token.encryptionKey = userToken.encryptionKey;
                token.accountId = userToken.accountId;
            }

            return null;
        }
    }

    /**
     * Fetches the app-level token unless an unexpired one exists. appToken is replaced by an empty
     * token before the request, so a failed request leaves an expired, empty token and the next
     * call retries.
     */
    private NSError requestToken(){
        if (syncServiceVersion != SyncServiceVersion.SyncServiceVersionCurrent){
            return new NSError("SYNCbits could not obtain a security token.", SyncServiceErrors.SyncServiceErrorOther);
        }

        if (appToken != null && !appToken.isExpired()){
            return null;
        }

        appToken = new SyncCallActionToken();

        HashMap<String, Object> formParams = new HashMap<String, Object>();

        formParams.put("AppId", SYNC2_MW_APP_ID);
        // Hash and Password are MD5 digests of the API key and of "appSecret,apiKey", produced by
        // NSString_MD5Addition.
        formParams.put("Hash", NSString_MD5Addition.stringFromMD5(SYNC2_MW_API_KEY));
        formParams.put("Password", NSString_MD5Addition.stringFromMD5(SYNC2_MW_APP_SECRET + "," + SYNC2_MW_API_KEY));

        SyncCallActionResult result = execAction("GetToken", formParams);

        if (result.connectionError != null){
            return result.connectionError;
        }

        if (result.statusError != null){
            return result.statusError;
        }

        String xmlToken = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.Token", "text");
        String xmlExpire = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.Expire", "text");

        // Both fields must be non-empty; otherwise the empty token stays in place and the error
        // below is returned.
        if (xmlToken.length() > 0 && xmlExpire.length() > 0){
            appToken.token = xmlToken;
            appToken.expireDate = new Date((System.currentTimeMillis() + Long.parseLong(xmlExpire)));

        }else{
            //there were a problem with response data parse
            return new NSError("SYNCbits could not obtain a security token.", SyncServiceErrors.SyncServiceErrorOther);
        }

        return null;
    }

    /**
     * The "SyncBaseURL" setting of the "MW_PREFFS" preferences, when set, takes the place of the
     * server's base URL.
     */
    private String serverScriptURLString (String methodName){
        // Without an app context the preference cannot be read and the default base is used.
        // methodName is appended as given, so callers pass either "?Action=..." or a path.
        android.content.Context context = AppDelegate.getContext();
        String baseURL = context != null ? context.getSharedPreferences("MW_PREFFS", android.content.Context.MODE_PRIVATE).getString("SyncBaseURL", null) : null;
        String urlString = baseURL == null || baseURL.isEmpty() ? SYNC2_SERVER_BASE_URL : baseURL;

        if (!SyncService.httpsEnabled){
            urlString = urlString.replace("https://", "http://");
        }

        return urlString + methodName;
    }

    /**
     * Downloads the account's changes since revision with a "current" Checkout. The account key of
     * the access token is handed back through encryptionKey so the caller can decrypt the body.
     * The body is copied into responseBulkData, and errorNotes is always reset to "-1". Only a
     * transport exception returns an error.
     */
    private NSError updateDataLogin (String login, String password, int revision, ByteArrayBuffer responseBulkData, StringBuilder errorNotes, StringBuilder encryptionKey){

        postNotificationName("Sync notification update progress", 0);

        String urlStr = serverScriptURLString("?Action=Checkout");

        // 2097152*10 = 20971520 bytes is only the scale for progress, not a limit: 5242880 bytes
        // received report 0.25, and larger bodies keep downloading without further progress
        // updates.
        final int maxDataSize = 2097152*10;

        SyncCallActionToken token = new SyncCallActionToken();

        {
            final NSError errAuth = requestAccessTokenForLogin(login, password, token);
            if (errAuth != null){
                return errAuth;
            }
        }

        if (encryptionKey != null){
            encryptionKey.delete(0, encryptionKey.length());
            encryptionKey.append(token.encryptionKey);
        }

        {
            final String message = String.format("SYNCbits API request: %s", "Checkout");
            Log.e("SYNCbits API 4", message);
        }

        // This request uses a String map and a different URL helper from the other calls.
        HashMap<String, String> formParams = new HashMap<String, String>(5);

        login = validatedDeviceId(login);
        formParams.put("Token", NSString_MD5Addition.stringFromMD5(token.token + "," + SYNC2_MW_APP_ID + "," + token.accountId));
        formParams.put("RevisionId", encryptString("" + revision, token.token));
        formParams.put("CommandType", encryptString("current", token.token));
        formParams.put("DeviceId", encryptString(login, token.token));
        formParams.put("AppVersion", encryptString("" + appVersion, token.token));

        HttpURLConnection urlConnection = SyncURLHelper.syncPostUrlRequestWithBaseAddress(urlStr, formParams);

        ByteArrayBuffer responseData = new ByteArrayBuffer(bufferSize);
        try{

            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){

                InputStream is = urlConnection.getInputStream();
                byte []buffer = new byte[bufferSize];

                int bytesCount = 0;

                while ((bytesCount = is.read(buffer)) != -1){
                    if (bytesCount > 0){
                        responseData.append(buffer, 0, bytesCount);
                        // progress is reported only up to the expected maximum size
                        if (responseData.length() <= maxDataSize){
                            double progress = (double)responseData.length() / (double)maxDataSize;
                            postNotificationName("Sync notification update progress", progress);
                        }
                    }
                }
            }
        }catch(Exception e){
            // A null buffer is what marks the failure below, after the final progress
            // notification.
            responseData = null;
        }
        finally {
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }

        {
            postNotificationName("Sync notification update progress", 1);

            // Copies length() bytes, so responseBulkData holds exactly the received body without
            // spare capacity.
            if (responseBulkData != null && responseData != null){
                responseBulkData.clear();
                responseBulkData.append(responseData.buffer(), 0, responseData.length());
            }

            if (errorNotes != null){
                errorNotes.delete(0, errorNotes.length());
                errorNotes.append("-1");
            }

            if (responseData == null){
                return new NSError("Failed to download new data.", -1);
            }

            return null;
        }
    }

    /**
     * Returns the platform's unique device identifier, and the argument plays no part in it. Only
     * when that identifier is empty is a fallback built from the device type and the argument:
     * with device type "T" and login "a@b" it gives "UNKNOWN_TDEVICEa@b".
     */
    private String validatedDeviceId(String deviceId){
        String udid = AppDelegate.uniqueDeviceIdentifier();
        if (udid.length() <= 0){
            udid = "UNKNOWN_" + AppDelegate.deviceType() + "DEVICE" + deviceId;
        }
        return udid;
    }

    // ---

    public NSError changePasswordForUser(String userLogin, String password, String newPassword)
    {
        // Authenticates with the current password, then sends the login, the old password and the
        // new password, all encrypted with the access token, to the NewPassword action. Returns
        // the first error met, or null when the server reports success.
        SyncCallActionToken token = new SyncCallActionToken();

        NSError errAuth = requestAccessTokenForLogin(userLogin, password, token);
        if (errAuth != null) {
            return errAuth;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("Token", NSString_MD5Addition.stringFromMD5(token.token + "," + SYNC2_MW_APP_ID + "," + token.accountId));
        params.put("Email", encryptString(userLogin, token.token));
        params.put("Password", encryptString(password, token.token));
        params.put("NewPassword", encryptString(newPassword, token.token));

        SyncCallActionResult result = execAction("NewPassword", params);

        if (result.connectionError != null) {
            return result.connectionError;
        }

        if (result.statusError != null) {
            return result.statusError;
        }

        return null;
    }

    /**
     * Asks the server whether an account exists for the lowercased login, using only the app
     * token. response is set to "1" when the server status is 0 and to "0" for any other status,
     * so a server-side error reads as "no account". Only transport-type failures return an
     * NSError.
     */
    public NSError checkAccountExistanceLogin(String login, StringBuilder response)
    {
        login = login.toLowerCase();

        final NSError errorToken = requestToken();
        if (errorToken != null) {
            return errorToken;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("Token", NSString_MD5Addition.stringFromMD5(this.appToken.token + "," + SYNC2_MW_APP_ID + "," + SYNC2_MW_APP_SECRET));
        params.put("Email", encryptString(login, this.appToken.token));

        SyncCallActionResult result = execAction("CheckAccount", params);

        if (result.connectionError != null) {
            return result.connectionError;
        }

        if (response != null) {
            response.delete(0, response.length());
            if (result.status) {
                response.append("1");
            } else {
                response.append("0");
            }
        }

        return null;
    }

    /**
     * Sends the same Auth request as requestAccessTokenForLogin but with the login lowercased. It
     * keeps neither the token nor the key, so it only checks the credentials and leaves the cache
     * unchanged.
     */
    public NSError checkUserAuthorityWithLogin(String login, String password)
    {
        login = login.toLowerCase();

        final NSError err = requestToken();
        if (err != null) {
            return err;
        }

        String locale = "en";
        if (userLocale != null) {
            locale = userLocale;
        }

        HashMap<String, Object> params = new HashMap<>();

        String deviceId = validatedDeviceId(login);

        params.put("Token", NSString_MD5Addition.stringFromMD5(appToken.token + "," + SYNC2_MW_APP_ID + "," + SYNC2_MW_APP_SECRET));
        params.put("Email", encryptString(login, appToken.token));
        params.put("Password", encryptString(password, appToken.token));
        params.put("DeviceId", encryptString(deviceId, appToken.token));
        params.put("DeviceType", encryptString(deviceType, appToken.token));
        params.put("Locale", encryptString(locale, appToken.token));
        params.put("AppVersion", encryptString("" + appVersion, appToken.token));

        SyncCallActionResult result = execAction("Auth", params);

        if (result.connectionError != null) {
            return result.connectionError;
        }

        if (result.statusError != null) {
            return result.statusError;
        }

        return null;
    }

    /**
     * Commits a ready-made XML command list through the plain-text endpoint sync_commit.php. The
     * fields are sent as given, without the per-field encryption of the ?Action= calls. A reply of
     * the form "Ok. Revision:<n>", optionally followed by an update list, gives the new revision
     * in errorNotes and the list in errorXMLData. Any other 200 reply returns an error at once;
     * transport failures report revision 0.
     */
    public NSError commitDataLogin(String login, String password, String xmlData, int revision, StringBuilder errorNotes, StringBuilder errorXMLData)
    {
        postNotificationName("Sync notification commit progress", 0);

        HashMap<String, Object> formParams = new HashMap<>();

        String deviceId = validatedDeviceId(login);
        formParams.put("login", login);
        formParams.put("password", password);
        formParams.put("revision", "" + revision);
        formParams.put("app_version", "" + appVersion);
        formParams.put("device_id", deviceId);
        formParams.put("commandsList", xmlData);

        String urlStr = serverScriptURLString("sync_commit.php");
        HttpURLConnection urlConnection = SyncURLHelper.postUrlRequestWithBaseAddressBoundary(urlStr, formParams);

        NSError error = null;

        HashMap<String, Object> userData = new HashMap<>();

        ByteArrayBuffer responseData = new ByteArrayBuffer(bufferSize);
        boolean urlRequestConnectionResult = false;
        int newRevision = 0;
        String updateCommandsXML = null;

        userData.put(CONNECTION_INFO_IS_COMMIT, 1);

        try {
            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConnection.getInputStream();
                byte[] buffer = new byte[bufferSize];

                int bytesCount = 0;

                String ok = "";

                while ((bytesCount = is.read(buffer)) != -1) {
                    if (bytesCount > 0) {
                        responseData.append(buffer, 0, bytesCount);
                    }
                }

                ok = new String(responseData.buffer(), "UTF8");
                ok = ok.replace(Character.toString('\uFFFD'), "").trim();

                // 13 is the length of "Ok. Revision:", so the revision number starts right after
                // the prefix.
                int dataStartIndex = 13;
                int revisionEndIndex = ok.indexOf("<updateCommandsList");

                // For "Ok. Revision: 57<updateCommandsList>...", the text between index 13 and the
                // list tag, trimmed, gives revision 57, and errorXMLData receives everything from
                // "<updateCommandsList" on.
                if ((ok.length() > "Ok. Revision:".length()) && ok.startsWith("Ok. Revision:")) {
                    if (revisionEndIndex != -1) {
                        newRevision = Integer.parseInt(ok.substring(dataStartIndex, revisionEndIndex).trim());
                        updateCommandsXML = ok.substring(revisionEndIndex);
                    } // revisionEndIndex != -1
                    else {
                        newRevision = Integer.parseInt(ok.substring(dataStartIndex).trim());
                    } // else revisionEndIndex != -1

                    urlRequestConnectionResult = true;
                } // (ok.length() > "Ok. Revision:".length()) && ok.startsWith("Ok. Revision:")
                else {
                    // This early return skips the revision output and the closing progress
                    // notification; the finally block still disconnects.
                    return new NSError("Failed to upload XML data.", -1);
                }

            } // urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK
            else {
                // connection error
            }
        } // try
        catch (Exception e) {
            updateCommandsXML = null;
        } // catch
        finally {
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        } // finally

        if (!urlRequestConnectionResult) {
            error = new NSError("Failed to upload XML data.", -1);
            String message = String.format("SYNCbits API request: NSError: %s", error.getMessage());
            Log.e("SYNCbits API", message);
        } // !urlRequestConnectionResult

        // Written on every path that gets this far, with 0 when no revision was parsed.
        if (errorNotes != null) {
            errorNotes.delete(0, errorNotes.length());
            errorNotes.append("" + newRevision);
        }

        if (errorXMLData != null && updateCommandsXML != null) {
            errorXMLData.delete(0, errorXMLData.length());
            errorXMLData.append(updateCommandsXML);
        }

        postNotificationName("Sync notification commit progress", 1);

        return error;
    }

    /**
     * Creates an account with the app token, using login as both Name and Email and encrypting
     * every field with the app token string. Success needs a non-empty xml.AccountId in the reply;
     * otherwise the error code is -3.
     */
    public NSError createAccountWithLogin(String login, String password, String secQuestion1, String secAnswer1, String secQuestion2, String secAnswer2)
    {
        NSError err = requestToken();
        if (err != null) {
            return err;
        }

        HashMap<String, Object> formParams = new HashMap<>();

        formParams.put("Token", NSString_MD5Addition.stringFromMD5(this.appToken.token + "," + SYNC2_MW_APP_ID + "," + SYNC2_MW_APP_SECRET));
        formParams.put("Name", encryptString(login, appToken.token));
        formParams.put("Email", encryptString(login, appToken.token));
        formParams.put("Password", encryptString(password, appToken.token));
        formParams.put("SecurityQuestion1", encryptString(secQuestion1, appToken.token));
        formParams.put("SecurityQuestion2", encryptString(secQuestion2, appToken.token));
        formParams.put("SecurityAnswer1", encryptString(secAnswer1, appToken.token));
        formParams.put("SecurityAnswer2", encryptString(secAnswer2, appToken.token));

        SyncCallActionResult result = execAction("CreateAccount", formParams);

        if (result.connectionError != null) {
            return result.connectionError;
        }

        if (result.statusError != null) {
            return result.statusError;
        }

        String accountSyncId = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.AccountId", "text");

        if (accountSyncId.length() > 0) {
            return null;
        }

        return new NSError("Could not find this account id.", -3);
    }

    /**
     * Public entry for form POSTs: postRequest sends the form and fills responseData. Any
     * transport failure becomes the bad-connection result, and otherwise the body is parsed like
     * any other XML action reply. userData must not be null, because postRequest reads from it.
     */
    public SyncCallActionResult execActionPost(String action, HashMap<String, Object> formParams, HashMap<String, Object> userData)
    {
        String urlStr = serverScriptURLString(String.format("?Action=%s", action));

        ByteArrayBuffer responseData = new ByteArrayBuffer(0);

        NSError error = postRequest(urlStr, formParams, responseData, userData);

        Log.e("SYNCbits API", String.format("%sSYNCbits API request: %s", "4", action));

        if (error != null) {
            return SyncCallActionResult.syncCallActionResultBadConnection();
        }

        return callResultFromActionResponseData(responseData.buffer());
    }

    /**
     * Builds an XML document in the download format from a GID-to-command map, with every payload
     * encrypted with the given key so parseDownloadedData can read it back. Commands with id 0 are
     * skipped; every other command is written with CommandType 0 and SyncCommand 1. Entries follow
     * the map's iteration order.
     */
    public String generateUpdateDataFromDict(HashMap<String, Object> commandsDict, String encryptionKey, int revision)
    {
        StringBuilder result = new StringBuilder();

        result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

        result.append("<xml>\n");
        result.append("<APIVersion>1.0b</APIVersion>\n");
        result.append("<Status>1</Status>\n");
        result.append("<Data>\n");

        for (String objectGid : commandsDict.keySet()) {
            SyncCommandDTO command = (SyncCommandDTO)commandsDict.get(objectGid);
            if (command.commandId == 0) {
                continue;
            }

            result.append("<item>");

            result.append("<RevisionId>" + revision + "</RevisionId>\n");

            result.append("<SyncCommand>1</SyncCommand\n>");

            result.append("<OrderId>" + command.order + "</OrderId>\n");
            result.append("<CommandType>0</CommandType>\n");
            result.append("<DataType>" + command.objectType + "</DataType>\n");
            result.append("<GID>" + command.objectGID + "</GID>\n");

            String encrypted = encryptString(command.objectDataXML, encryptionKey);
            result.append("<Data>" + encrypted + "</Data>\n");

            result.append("</item>\n");
        }

        result.append("</Data></xml>");

        return result.toString();
    }

    /**
     * Reads the account's current revision through CheckRevision into errorNotes. The login is
     * lowercased before the token lookup, so it uses the lowercase cache entry.
     */
    public NSError getAccountRevisionLogin(String login, String password, StringBuilder errorNotes)
    {
        login = login.toLowerCase();

        SyncCallActionToken token = new SyncCallActionToken();
        NSError errAuth = requestAccessTokenForLogin(login, password, token);

        if (errAuth != null) {
            return errAuth;
        }

        HashMap<String, Object> formParams = new HashMap<>();
        formParams.put("Token", NSString_MD5Addition.stringFromMD5(token.token + "," + SYNC2_MW_APP_ID + "," + token.accountId));
        formParams.put("Email", encryptString(login, token.token));
        formParams.put("Password", encryptString(password, token.token));

        SyncCallActionResult result = execAction("CheckRevision", formParams);

        if (result.connectionError != null) {
            return result.connectionError;
        }

        if (result.statusError != null) {
            return result.statusError;
        }

        if (errorNotes != null) {
            errorNotes.delete(0, errorNotes.length());
            String accountRevision = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.RevisionId", "text");
            errorNotes.append(accountRevision);
        }

        return null;
    }

    /**
     * Reads the server's app version through CheckVersion into errorNotes and fails with
     * SyncServiceErrorOther when it is empty. Any exception in the body returns null and leaves
     * errorNotes unchanged.
     */
    public NSError getClientAppVersionLogin(String login, String password, StringBuilder errorNotes)
    {
        try {
            SyncCallActionToken token = new SyncCallActionToken();
            NSError errAuth = requestAccessTokenForLogin(login, password, token);

            if (errAuth != null) {
                return errAuth;
            }

            HashMap<String, Object> formParams = new HashMap<>();

            formParams.put("Token", NSString_MD5Addition.stringFromMD5(token.token + "," + SYNC2_MW_APP_ID + "," + token.accountId));

            SyncCallActionResult result = execAction("CheckVersion", formParams);

            if (result.connectionError != null) {
                return result.connectionError;
            }

            if (result.statusError != null) {
                return result.statusError;
            }

            String appVersionStr = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.AppVersion", "text");
            if (appVersionStr.length() > 0) {
                if (errorNotes != null) {
                    errorNotes.delete(0, errorNotes.length());
                    errorNotes.append(appVersionStr);
                }

                return null;
            }

            return new NSError("Can't determine app version.", SyncServiceErrors.SyncServiceErrorOther);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches the current data of one object by GID: a Checkout with revision "0" and type
     * "current" whose reply must hold exactly one command. That command's decrypted XML goes into
     * responseData as UTF-8 bytes, and errorNotes receives the revision from the parser. No, zero
     * or several commands each give a distinct error with code 1.
     */
    public NSError getDataLogin(String login, String password, String objectGId, ByteArrayBuffer responseData, StringBuilder errorNotes)
    {
        SyncCallActionToken token = new SyncCallActionToken();
        NSError errAuth = requestAccessTokenForLogin(login, password, token);

        if (errAuth != null) {
            return errAuth;
        }

        HashMap<String, Object> formParams = new HashMap<>();

        login = validatedDeviceId(login);

        formParams.put("Token", NSString_MD5Addition.stringFromMD5(token.token + "," + SYNC2_MW_APP_ID + "," + token.accountId));
        formParams.put("GID", encryptString(objectGId, token.token));
        formParams.put("RevisionId", encryptString("0", token.token));
        formParams.put("CommandType", encryptString("current", token.token));
        formParams.put("DeviceId", encryptString(login, token.token));
        formParams.put("AppVersion", encryptString("" + appVersion, token.token));

        SyncCallActionResult result = execAction("Checkout", formParams);

        if (result.connectionError != null) {
            return result.connectionError;
        }

        if (result.statusError != null) {
            return result.statusError;
        }

        ArrayList<SyncCommandDTO> commands;
        try {
            // The trimmed reply text is encoded again as UTF-8 and goes through the same cleanup
            // and decryption as a bulk download.
            commands = parseDownloadedData(result.responseXml.getBytes("UTF8"), token.encryptionKey, errorNotes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            commands = null;
        }

        if (commands == null) {
            return new NSError("SYNCbits couldn't parse the data.", 1);
        }
        if (commands.size() <= 0) {
            return new NSError("SYNCbits couldn't find the data.", 1);
        }
        if (commands.size() > 1) {
            return new NSError("SYNCbits found duplicate data.", 1);
        }

        SyncCommandDTO command = commands.get(0);

        if (responseData != null) {
            responseData.clear();
            try {
                responseData.append(command.objectDataXML.getBytes("UTF8"), 0, command.objectDataXML.getBytes("UTF8").length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Sync API helper method. **/
    public NSError getGIDsListLogin(String login, String password, List<String> gids) {

        // Lists the GIDs of all the account's objects with a "list" Checkout and appends them to
        // gids without clearing it. Status 37, meaning no objects, returns null and adds nothing,
        // while a reply that parses to no commands returns an error. Any version other than the
        // current one fails at once.
        if (syncServiceVersion == SyncServiceVersion.SyncServiceVersionCurrent){
            final SyncCallActionToken token = new SyncCallActionToken();

            final NSError errAuth = requestAccessTokenForLogin(login, password, token);

            if (errAuth != null){
                return errAuth;
            }

            login = validatedDeviceId(login);

            HashMap<String, Object> formParams = new HashMap<>();

            formParams.put("Token", NSString_MD5Addition.stringFromMD5(String.format("%s,%s,%s", token.token, SYNC2_MW_APP_ID, Integer.toString(token.accountId))));
            formParams.put("RevisionId", encryptString("0", token.token));
            formParams.put("CommandType", encryptString("list", token.token));
            formParams.put("DeviceId", encryptString(login, token.token));
            formParams.put("AppVersion", encryptString(Integer.toString(appVersion), token.token));

            final SyncCallActionResult result = execAction("Checkout", formParams);

            if (result.connectionError != null){
                return result.connectionError;
            }

            if (result.statusError != null && result.statusCode == Sync2ServiceStatusCodes.Sync2ServiceStatusCodeObjectNotExist){
                return null;
            }

            if (result.statusError != null){
                return result.statusError;
            }

            HashMap<String, Object> resultDict = new SyncParser().parseSyncUpdateDataXMLoAuth(result.responseXml.getBytes());
            if (!NSThread.currentThread().isAlive()){
                return null;
            }

            List<SyncCommandDTO> commands = null;
            if (resultDict.containsKey(SyncParser.SYNC_PARSER_DICT_KEY_COMMANDS_ARRAY) && resultDict.get(SyncParser.SYNC_PARSER_DICT_KEY_COMMANDS_ARRAY) instanceof List<?>){
                commands = (List<SyncCommandDTO>)resultDict.get(SyncParser.SYNC_PARSER_DICT_KEY_COMMANDS_ARRAY);
            }

            if (commands != null && !commands.isEmpty()){

                for (SyncCommandDTO command: commands) {
                    gids.add(command.objectGID);
                }

                return null;

            }else{
                return new NSError("SYNCbits couldn't parse the data.", 1);
            }

        }else{
            return new NSError("SYNCbits received wrong version call.", 1);
        }

    }

    /**
     * Clears every cached token first so the Auth request always goes to the server, and returns
     * the account id as text. The login is lowercased, so the new cache entry is the lowercase
     * one.
     */
    public NSError getUserSyncIdLogin(String login, String password, StringBuilder syncId)
    {
        login = login.toLowerCase();

        invalidateAccessTokens();
        SyncCallActionToken tokenObj = new SyncCallActionToken();
        NSError err = requestAccessTokenForLogin(login, password, tokenObj);

        if (err == null && syncId != null) {
            syncId.delete(0, syncId.length());
            syncId.append(tokenObj.accountId);
        }

        return err;
    }

    /**
     * True only when the plain-text reply starts with "Ok", because execRequestWithUrl returns
     * null on no other path; the login is escaped by SyncURLHelper before it goes into the query
     * string.
     */
    public boolean isSync2MigrationAvailibleLogin(String login)
    {
        String serverUrl = serverScriptURLString("");
        String url = serverUrl + "migration/sync2_is_migration_availible.php?email=" + SyncURLHelper.addHTTPSpecialChars(login);

        NSError error = execRequestWithStr(url);

        return error == null;
    }

    /**
     * Locks the account for this device with the Lock action and CommandType "lock";
     * unlockAccountLogin is the same call with "unlock".
     */
    public NSError lockAccountLogin(String login, String password)
    {
        SyncCallActionToken token = new SyncCallActionToken();
        NSError errAuth = requestAccessTokenForLogin(login, password, token);
        if (errAuth != null) {
            return errAuth;
        }

        HashMap<String, Object> params = new HashMap<>();

        login = validatedDeviceId(login);

        params.put("Token", NSString_MD5Addition.stringFromMD5(token.token + "," + SYNC2_MW_APP_ID + "," + token.accountId));
        params.put("DeviceId", encryptString(login, token.token));
        params.put("DeviceType", encryptString(deviceType, token.token));
        params.put("AppVersion", encryptString("" + appVersion, token.token));
        params.put("CommandType", encryptString("lock", token.token));

        SyncCallActionResult result = execAction("Lock", params);

        if (result.connectionError != null) {
            return result.connectionError;
        }

        if (result.statusError != null) {
            return result.statusError;
        }

        return null;
    }

    /**
     * Forwards to the shared manager; this class posts progress values from 0 to 1 as Double or
     * Integer objects.
     */
    public void postNotificationName(String kMWNotification_SyncCommitProgress2,
            Object object)
    {
        ObdeTraManager.sharedManager().postNotificationName(kMWNotification_SyncCommitProgress2, object);
    }

    /**
     * Asks the Forgotten action to start password recovery, using only the app token; the login is
     * sent as given, not lowercased.
     */
    public NSError requestForgotenPasswordForLogin(String login)
    {
        NSError err = requestToken();
        if (err != null) {
            return err;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("Token", NSString_MD5Addition.stringFromMD5(appToken.token + "," + SYNC2_MW_APP_ID + "," + SYNC2_MW_APP_SECRET));
        params.put("Email", encryptString(login, appToken.token));

        SyncCallActionResult result = execAction("Forgotten", params);

        if (result.connectionError != null) {
            return result.connectionError;
        }

        if (result.statusError != null) {
            return result.statusError;
        }

        return null;
    }

    /**
     * Always returns an error with code -1 without contacting the server.
     */
    public NSError requestPasswordChangeForLogin(String login, String hash)
    {
        // this feature is not supported by the SYNCbits API
        return new NSError("Unidentified error (in requestPasswordChangeForLogin).", -1);
    }


    /**
     * Authenticates, then sends the locale as plain text, unlike the encrypted fields of the other
     * calls. A null locale becomes "en", and userLocale is left as it was.
     */
    public NSError setLocaleId(String locale, String accountLogin, String password) {

        SyncCallActionToken token = new SyncCallActionToken();

        if (locale == null) {
            locale = "en";
        }

        NSError errAuth = requestAccessTokenForLogin(accountLogin, password, token);

        if (errAuth != null) {
            return errAuth;
        }

        HashMap<String, Object> formParams = new HashMap<>();

        formParams.put("Token", NSString_MD5Addition.stringFromMD5(token.token + "," + SYNC2_MW_APP_ID + "," + token.accountId));
        formParams.put("Locale", locale);

        SyncCallActionResult result = execAction("ChangeLocale", formParams);

        if (result.connectionError != null) {
            return result.connectionError;
        }

        if (result.statusError != null) {
            return result.statusError;
        }

        return null;
    }

    /**
     * Prepares an account for migration. It checks that the account exists and creates it when the
     * answer is "0", then authenticates again to get the sync id. A revision above 0 means it was
     * migrated already; revision 0 leads to locking the account for this device. Most failures
     * return the generic error code 3, and invalid login details (26) return code 4 instead.
     */
    public NSError startSyncMigrationLogin(String login, String password, String secQuestion1, String secAnswer1, String secQuestion2, String secAnswer2, StringBuilder syncIdentifier)
    {

        NSError error = new NSError("SYNCbits migration failed.", SyncMigrationStartErrorsEnum.SyncMigrationStartErrorUnknown);

        NSError err;
        StringBuilder bufAccountExists = new StringBuilder();

        err = checkAccountExistanceLogin(login, bufAccountExists);

        if (err != null) {
            return error;
        }

        // Only the answer "0" leads to creation; "1" goes straight on to authentication.
        if (bufAccountExists.toString().equals("0")) {
            NSError errCreate = createAccountWithLogin(login, password, secQuestion1, secAnswer1, secQuestion2, secAnswer2);

            if (errCreate != null) {
                return error;
            }
        }

        StringBuilder syncID = new StringBuilder();
        syncID.append("-1");
        NSError errOuter = getUserSyncIdLogin(login, password, syncID);

        if (errOuter != null) {

            if (errOuter.code == Sync2ServiceStatusCodes.Sync2ServiceStatusCodeInvalidLoginDetails) {
                return new NSError(errOuter.domain, SyncMigrationStartErrorsEnum.SyncMigrationStartErrorInvalidPassword);
            }

            return error;
        }

        if (syncIdentifier != null) {
            syncIdentifier.delete(0, syncIdentifier.length());
            syncIdentifier.append(syncID);
        }


        StringBuilder revisionOuter = new StringBuilder();
        revisionOuter.append("-1");
        errOuter = getAccountRevisionLogin(login, password, revisionOuter);

        if (errOuter != null) {
            return error;
        }

        // The revision text comes from the server and must be an integer or parseInt throws; a
        // negative value falls through to the generic error.
        if (Integer.parseInt(revisionOuter.toString()) > 0) {
            return new NSError("SYNCbits migration has already been done.", SyncMigrationStartErrorsEnum.SyncMigrationStartErrorAccountAlreadyMigrated);
        }

        if (Integer.parseInt(revisionOuter.toString()) == 0) {
            // ----------------------- lock account --------------------------------

            SyncCallActionToken token = new SyncCallActionToken();

            errOuter = requestAccessTokenForLogin(login, password, token);
            if (errOuter != null) {
                return errOuter;
            }

            HashMap<String, Object> formParams = new HashMap<>();

            String deviceId = validatedDeviceId(login);

            formParams.put("Token", NSString_MD5Addition.stringFromMD5(token.token + "," + SYNC2_MW_APP_ID + "," + token.accountId));
            formParams.put("CommandType", encryptString("lock", token.token));
            formParams.put("DeviceId", encryptString(deviceId, token.token));
            formParams.put("DeviceType", encryptString(deviceType, token.token));
            formParams.put("AppVersion", encryptString("" + appVersion, token.token));

            SyncCallActionResult result = execAction("Lock", formParams);

            if (result.connectionError != null) {
                return result.connectionError;
            }

            if (result.statusError != null) {
                // Status 32 means the account is already locked. If the lock holder named in
                // xml.LockedBy is this device, that counts as success; any other holder gives the
                // server's reason with code 1.
                if (result.statusCode == Sync2ServiceStatusCodes.Sync2ServiceStatusCodeAccountLocked) {
                    String deviceIdentifier = XMLReader.objectForPathFromDict(result.responseXmlDict, "xml.LockedBy", "text");
                    if (deviceIdentifier.equals(validatedDeviceId(login))) {
                        return null;
                    } else {
                        return new NSError(result.statusReason, 1);
                    }
                }

                return error;
            }

            // ------------------ account locked ---------------------------------

            return null;
        }

        return error;
    }

    /**
     * One full sync round. It downloads and decrypts the server changes since revision, then
     * orders and prunes the local commands. The conflicts solver and mergeCommitSyncCommands
     * decide which local commands to send, diff commands are turned into full data, and the result
     * is committed against the server revision. unresolvedConflicts receives the server commands
     * left unresolved, and syncIdentifier the revision the caller should store. Download and merge
     * errors return early; the commit error is returned last.
     */
    public NSError syncLogin(String login, String password, boolean cleanSync,ArrayList<SyncCommandDTO> commands, int revision, ObdeTraSyncConflictsSolver conflictSolver, ArrayList<SyncCommandDTO>     unresolvedConflicts, StringBuilder syncIdentifier){


        ByteArrayBuffer responseBulkData = new ByteArrayBuffer(0);
        StringBuilder errorString = new StringBuilder();
        errorString.append("-1");
        StringBuilder encryptionKey = new StringBuilder();
        encryptionKey.append("");

        final NSError errorDownload = updateDataLogin(login, password, revision, responseBulkData, errorString, encryptionKey);

        if (errorDownload != null){
          return errorDownload;
        }

        StringBuilder revisionIdentifier = new StringBuilder();
        revisionIdentifier.append( "-1");

        // revisionIdentifier receives the server revision from the parser, which becomes the base
        // revision of the commit.
        ArrayList<SyncCommandDTO> dataToUpdateCopy = parseDownloadedData(responseBulkData.buffer(), encryptionKey.toString(), revisionIdentifier);

        // At revision 0, unless a clean sync is asked for, server deletes are dropped; for example
        // [create A, delete B] keeps only [create A].
        if(revision == 0 && !cleanSync){

            ArrayList<SyncCommandDTO> removedCommands = new ArrayList<>();

            for(SyncCommandDTO command :dataToUpdateCopy){
                if(command.commandId != 2){
                   removedCommands.add(command);
                }
            }

            dataToUpdateCopy =removedCommands;
        }

        // With no server changes, the local revision stays the base for the commit.
        if(dataToUpdateCopy.size()==0){
            revisionIdentifier.delete(0, revisionIdentifier.length());
            revisionIdentifier.append(""+revision);
        }

       // Sorts the caller's list in place. clone() is shallow, so the pruning and diff conversion
       // below change the caller's command objects too.
       Collections.sort(commands, SyncCommandDTO.comparator);

       ArrayList<SyncCommandDTO> commandsToCommit = (ArrayList<SyncCommandDTO>)commands.clone();

       commandsToCommit = optimizeCommitSyncCommandsArray(commandsToCommit, revision);

       ArrayList<SyncCommandDTO> finalCommitSyncCommands = new ArrayList<>();
       ArrayList<SyncCommandDTO> commitUpdateConlicts = new ArrayList<>();


        ObdeTraSyncConflictsSolver syncConflictsSolver =
                conflictSolver;
        // The solver is given both lists and prepared before mergeCommitSyncCommands calls its
        // conflict methods.
        syncConflictsSolver.updateCommands = dataToUpdateCopy;
        syncConflictsSolver.commitCommands = commandsToCommit;
        syncConflictsSolver.prepearToSolveConflicts();

        final NSError errorMerge = mergeCommitSyncCommands(commandsToCommit, dataToUpdateCopy , syncConflictsSolver, finalCommitSyncCommands, commitUpdateConlicts);

        if (errorMerge != null){
            return errorMerge;
        }

        final NSError errDiffConversion = converDiffToFullSyncCommands(finalCommitSyncCommands, login, password);

        if (errDiffConversion != null){
            return errDiffConversion;
        }

        StringBuilder xmlString = new StringBuilder();
        xmlString.append("-1");

        // The base revision must be numeric text; xmlString starts as "-1" and receives the new
        // revision from the commit.
        final NSError errorCommit = commitDataLogin(login, password, finalCommitSyncCommands, Integer.parseInt(revisionIdentifier.toString()), xmlString);

        // Filled even when the commit failed, so the caller still sees which server commands were
        // left unresolved.
        if (unresolvedConflicts!= null){
            unresolvedConflicts.clear();
            unresolvedConflicts .addAll(commitUpdateConlicts);
        }


        // Revision to report: the commit's revision when something was committed, otherwise the
        // server's revision when changes were downloaded, otherwise the revision the caller passed
        // in.
        if (syncIdentifier !=    null){
            if (finalCommitSyncCommands.size() > 0){
                syncIdentifier.delete(0, syncIdentifier.length());
                syncIdentifier.append(xmlString.toString());
            }
            else if(dataToUpdateCopy.size() > 0){
                syncIdentifier.delete(0, syncIdentifier.length());
                syncIdentifier.append(revisionIdentifier.toString());
            }
            else{
                syncIdentifier.delete(0, syncIdentifier.length());
                syncIdentifier.append(""+revision);

            }
        }


        return errorCommit;
    }

    public NSError unlockAccountLogin(String login, String password)
    {
        SyncCallActionToken token = new SyncCallActionToken();
        NSError errAuth = requestAccessTokenForLogin(login, password, token);

        if (errAuth != null) {
            return errAuth;
        }

        HashMap<String, Object> params = new HashMap<>();

        login = validatedDeviceId(login);
        params.put("Token", NSString_MD5Addition.stringFromMD5(token.token + "," + SYNC2_MW_APP_ID + "," + token.accountId));
        params.put("DeviceId", encryptString(login, token.token));
        params.put("DeviceType", encryptString(deviceType, token.token));
        params.put("AppVersion", encryptString("" + appVersion, token.token));
        params.put("CommandType", encryptString("unlock", token.token));

        SyncCallActionResult result = execAction("Lock", params);

        if (result.connectionError != null) {
            return result.connectionError;
        }

        if (result.statusError != null) {
            return result.statusError;
        }

        return null;
    }

    // ---

    private static class SyncCallActionToken{
        /**
         * Access token state: the token string, its absolute expiry time, the decrypted account
         * key and the account id, which starts at -1 until an Auth reply sets it.
         */
        public String token;
        Date expireDate;
        String encryptionKey;
        public int accountId;

        SyncCallActionToken(){
            token = null;
            expireDate = null;
            encryptionKey = null;
            accountId = -1;
        }

        public boolean isExpired(){
            // A null expiry counts as expired, so a new token is always fetched before first use;
            // a token with an expiry of now+1000 ms stays valid until the clock passes that
            // moment.
            return expireDate == null || (new Date().getTime() - expireDate.getTime()) > 0;
        }
    }

    /**
     * Outcome of one XML action call. connectionError reports a transport failure and statusError
     * a failure reported by the server; callers check connectionError first and then statusError.
     */
    private static class SyncCallActionResult {

        public boolean status;
        String statusReason;
        String statusReasonStringId;
        public int statusCode;

        NSError statusError;
        NSError connectionError;

        String responseXml;
        HashMap<String, Object> responseXmlDict;

        /**
         * Status false with connectionError code -2. Because the status is false, a statusError
         * with the default text and code 0 is set as well.
         */
        static SyncCallActionResult syncCallActionResultBadConnection(){
            return syncCallActionWithStatus(false, null, new NSError("SYNCbits connection error.", SyncServiceErrors.SyncServiceErrorBadConnection));
        }
        public static SyncCallActionResult syncCallActionResultOk(){
            return syncCallActionWithStatus(true, null, null);
        }

        public static SyncCallActionResult syncCallActionWithStatus (boolean status, String statusReason){
            return syncCallActionWithStatus(status, statusReason, null);
        }

        static SyncCallActionResult syncCallActionWithStatus (boolean status, String statusReason, NSError connectionError){
            SyncCallActionResult syncCallActionResult = new SyncCallActionResult();

            syncCallActionResult.connectionError = connectionError;
            syncCallActionResult.status = status;
            syncCallActionResult.statusReason = statusReason;

            if (!status){
                String errorReason = syncCallActionResult.statusReason == null || syncCallActionResult.statusReason.length() == 0 ? "Sync2: unknow sync call error." : statusReason;
                // Inside this branch the status is false, so the code is always 0.
                syncCallActionResult.statusError = new NSError(errorReason, status ? 1 : 0);
            }

            return syncCallActionResult;
        }
    }

    /**
     * Device identifier, device type and sync app version are read from AppDelegate once, on first
     * use, and shared by every SyncService instance.
     */
    public static class SyncServiceGlobalConfig {

        String deviceUID;
        String deviceType;
        int appVersion;

        private static SyncServiceGlobalConfig sharedGlobalConfigInternal;

        SyncServiceGlobalConfig(){
            deviceUID = AppDelegate.uniqueDeviceIdentifier();
            deviceType = AppDelegate.deviceType();
            appVersion = AppDelegate.APP_SYNC_VERSION_CURRENT_INT();
        }

        public static SyncServiceGlobalConfig sharedGlobalConfig(){

            if (sharedGlobalConfigInternal == null){
                sharedGlobalConfigInternal = new SyncServiceGlobalConfig();
            }

            return sharedGlobalConfigInternal;

        }

    }

    /* Define the different types for API version.
    Possible api versions.
     */
    public static class SyncServiceVersion {
//    Invalid/empty version.
        public final static int SyncServiceVersionNone = -1;
//       Syncbits version type.
        public final static int SyncServiceVersionSyncbits = 1;
//        Current API version.
        public final static int SyncServiceVersionCurrent = SyncServiceVersionSyncbits;
        /**
         * Value 0, distinct from None (-1) and Syncbits (1); code in this class compares only
         * against SyncServiceVersionCurrent.
         */
        public final static int SyncServiceVersion1 = 0;
    }

    /**
     * Codes returned in the errors of startSyncMigrationLogin.
     */
    static public class SyncMigrationStartErrorsEnum{

        public final static int SyncMigrationStartErrorOtherDeviceMigrationActive = 1;
        public final static int SyncMigrationStartErrorAccountAlreadyMigrated = 2;
        public final static int SyncMigrationStartErrorUnknown = 3;
        public final static int SyncMigrationStartErrorInvalidPassword = 4;

    }

    /**
     * Negative codes keep client-side errors apart from server status codes, which are 0 or
     * positive.
     */
    static public class SyncServiceErrors{
        public final static int SyncServiceErrorBadConnection = -2;
        public final static int SyncServiceErrorOther = -3;
    }

    /**
     * Values of the xml.Status field in server replies; 0 is success, and the others choose token
     * invalidation, missing-object handling or the migration and lock outcomes.
     */
    static public class Sync2ServiceStatusCodes{
        public static final int Sync2ServiceStatusCodeOK = 0;
        public static final int Sync2ServiceStatusCodeWrongOrExpiredToken = 2;
        public static final int Sync2ServiceStatusCodeExpiredToken = 3;
        public static final int Sync2ServiceStatusCodeInvalidLoginDetails = 26;
        public final static int Sync2ServiceStatusCodeAccountSuspended = 27;
        public static final int Sync2ServiceStatusCodeAccountLocked = 32;
        public static final int Sync2ServiceStatusCodeObjectNotExist = 37;
    }


}
