/*
 * Connects the app to a partner variant of the GalleTia banking service through an
 * SERequestManager built in the constructor, and supplies the bank list, account lookups, customer
 * creation and connection status checks that the base service declares. The bank list lives in a
 * file in the app's files directory, seeded once from a bundled copy, and is held in a static
 * cache that every instance shares. That cache is refreshed from the network on a background task
 * when it is empty or more than a day old. Login ids waiting to be revoked are kept as
 * separator-joined records in a SharedPreferences string set; processLoginSecretsFromUnusedList
 * walks that set, revokes each login's first active consent and drops the record on success.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.Base64;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankTransactionCategoryMapping;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.galletia.sdk.interfaces.CreateLeadResult;
import com.galletia.sdk.interfaces.DeleteEntryResult;
import com.galletia.sdk.interfaces.FetchAccountsResult;
import com.galletia.sdk.interfaces.FetchConnectionsResult;
import com.galletia.sdk.interfaces.FetchConsentResult;
import com.galletia.sdk.interfaces.FetchConsentsResult;
import com.galletia.sdk.interfaces.ProvidersResult;
import com.galletia.sdk.model.SEAccount;
import com.galletia.sdk.model.SEApiError;
import com.galletia.sdk.model.SEConnection;
import com.galletia.sdk.model.SEConsent;
import com.galletia.sdk.model.SEProvider;
import com.galletia.sdk.network.SERequestManager;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleTiaPartnerBankService extends GalleTiaBankService {

    /**
     * Static, so every instance reads and writes the same list. It stays null until the first
     * background read. A full download replaces it with a new list, while a merge clears and
     * refills the same list object in place.
     */
    private static ArrayList<OnlineBankInfo> sCachedDataProviders = null;

    /**
     * Starts with a slash because it is appended to the files directory path and also passed to
     * copyFile as the bundled source name.
     */
    private static final String PROVIDERS_DATA_FILE_NAME = "/sepBanks.dat";
    private static final String PROVIDERS_FAKES_DATA_FILE_NAME = "/sepBanks_fakes.dat";


    /**
     * Key inside the "MW_PREFFS" preferences for the set of pending records, each shaped loginId,
     * separator, secret, separator, email.
     */
    private final static String kUnusedLoginsSecretsStorageKey = "unused_logins_partner_secrets_storage";

    private static final long serialVersionUID = 3833602196147419976L;

    static String kUnusedLoginsInfoSeparatorKey = "_@@@_";

    static private ArrayList<OnlineBankTransactionCategoryMapping> servicesMappings;

    private final static String TAG = "GalleTiaPartnerBankService";

    /**
     * Flag stored once the bundled bank file has been copied. getBoolean returns false for a key
     * it has never seen, so changing this string makes every install copy the bundled file once
     * more.
     */
    public static final String userDefaultsBankFileRewriteKey = "SEP_DAT_FILE_REWRITED_341";

    /**
     * Shared by all instances so that only one network refresh of the bank list runs at a time. It
     * is set just before a fetch starts and cleared in both the success and the error callback. A
     * caller that arrives during a refresh gets NSError code 1 instead.
     */
    static private boolean sUpdateInProgress = false;

    /**
     * Requests the full provider list with an empty argument and converts a copy of it through
     * filterAndConvertSEProviders. A failure is reported as an NSError built from the API error
     * class with code 0.
     */
    private void fetchAllBanksDataProviders(final OnlineBankServiceDelegate delegate) {

        seRequestManager.fetchProviders("", new ProvidersResult() {
            @Override
            public void onSuccess(List<SEProvider> providers) {

                ArrayList<OnlineBankInfo> banks = filterAndConvertSEProviders(new ArrayList<SEProvider>(providers));

                if (delegate != null) {
                    delegate.completeBlock(-1, banks);
                }
            }

            @Override
            public void onFailure(SEApiError error) {

                if (delegate != null) {
                    NSError err = new NSError(error.getErrorClass(), 0);
                    delegate.completeBlockError(-1, err);
                }
            }
        });
    }

    /**
     * A null date falls through to the full fetch. Apart from that check and the extra logging,
     * the request and conversion are the same as in fetchAllBanksDataProviders, and the caller
     * merges the result into its cache by bank code.
     */
    private void fetchBanksDataProvidersUpdatedAfterDate(final Date updateDate, final OnlineBankServiceDelegate delegate) {

        if (updateDate == null) {
            fetchAllBanksDataProviders(delegate);
            return;
        }

        Log.e(TAG, "SE: start fetching all banks info...");
        seRequestManager.fetchProviders("", new ProvidersResult() {
            @Override
            public void onSuccess(List<SEProvider> providers) {

                ArrayList<OnlineBankInfo> banks = filterAndConvertSEProviders(new ArrayList<SEProvider>(providers));

                if (delegate != null) {
                    delegate.completeBlock(-1, banks);
                }
            }

            @Override
            public void onFailure(SEApiError error) {

                Log.e(TAG, String.format("SE: fetch all banks info failed. %s", error));

                if (delegate != null) {
                    NSError err = new NSError(error.getErrorClass(), 0);
                    delegate.completeBlockError(-1, err);
                }
            }
        });

    }

    public GalleTiaPartnerBankService(User _user) {
        super(_user);

        appId = Base64.encodeToString("YOUR_GALLETIA_PARTNER_APP_ID".getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        String partnerAppSecret = _user != null ? _user.getSyncLogin() : "";
        appSecret = Base64.encodeToString(partnerAppSecret.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);

        // Must be set before the request manager below is built, because the flag is passed into
        // its constructor.
        isPartner = true;

        seRequestManager = new SERequestManager(appId, appSecret, isPartner);
    }

    static public String getServiceGIDPrefix() {
        return "galletia_partner";
    }

    /**
     * Only _login is sent, as the lead's identifier. On success the delegate receives a map
     * holding "userId" and "data", where "data" is a JSON object with id and email. If building
     * the JSON throws, "data" is null but the map is still delivered.
     */
    @Override
    public void createServiceUserWithLogin(
            String _userId,
            String _password,
            String _login,
            final OnlineBankServiceDelegate _delegate) {

        seRequestManager.createLead(_login, new CreateLeadResult(){
            @Override
            public void onSuccess(String email, String userId) {
                if (_delegate != null) {
                    JSONObject dataJson = null;
                    try {
                        dataJson = new JSONObject()
                                .put("id", userId)
                                .put("email", email);
                    } catch (Exception e) {
                        Log.e(TAG, "refreshBankUserData error: " + e.getMessage(), e);
                    }

                    Map resObj = new HashMap<>();
                    resObj.put("userId", userId);
                    resObj.put("data", dataJson);
                    _delegate.completeBlock(-1, resObj);
                }
            }

            @Override
            public void onFailure(SEApiError error) {
                if (_delegate != null) {
                    _delegate.completeBlockError(-1, SEErrorToNSError(error));
                }
            }
        });
    }

    /**
     * Edits the caller's map in place, replacing any login and password entries with a single
     * email entry taken from the user's sync login. _user must not be null.
     */
    @Override
    public void generateCredentialsForUser(User _user, HashMap<String, String> loginDict) {
        loginDict.remove("login");
        loginDict.remove("password");
        loginDict.put("email", _user.getSyncLogin());
    }

    @Override
    public int getBankUserDataRefreshTimeout() {
        // Six hours is 21,600,000 ms, well inside int range, so the cast loses nothing.
        return (int) TimeUnit.HOURS.toMillis(6);
    }

    /**
     * Loads the last-update time, seeds the cache file from the bundled copy if needed, then reads
     * the file on a background task. The post-execute step, which runs on the main thread, picks
     * one of three paths: a full download when the cache is empty, the cached list when it is
     * fresh, or the cached list followed by a merge fetch when it is stale.
     */
    @Override
    public void fetchBanksDataProviders(final OnlineBankServiceDelegate delegate) {

        Context context = AppDelegate.getContext();
        final SharedPreferences prefs = context.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Reset on every call so that a stale value from an earlier call cannot be used. A missing
        // preference leaves it null, which marks the list as outdated.
        lastBanksUpdate = null;
        if (prefs.contains(serviceBanksLastUpdateDatePreffsName())) {
            lastBanksUpdate = new Date(prefs.getLong(serviceBanksLastUpdateDatePreffsName(), 0));
        }

        File cache = null;

        boolean needsToCopy = !prefs.getBoolean(userDefaultsBankFileRewriteKey, false);

        try {
            // The replace handles a files directory string that ends in a slash. For example
            // "/x/files/" + "/sepBanks.dat" would otherwise contain "//".
            String dataPath = AppDelegate.getContext().getFilesDir().toString().concat(PROVIDERS_DATA_FILE_NAME).replace("//", "/");
            cache = new File(dataPath);

            boolean bankFileExists = cache.exists();
            // After a copy, the last-update time is stamped as now, so the bundled list counts as
            // fresh for one day. If copyFile throws, neither the flag nor the date is written, and
            // the next call tries the copy again.
            if (!bankFileExists || needsToCopy) {

                try {
                    copyFile(PROVIDERS_DATA_FILE_NAME, cache);

                    editor.putBoolean(userDefaultsBankFileRewriteKey, true);

                    lastBanksUpdate = new Date();
                    editor.putLong(serviceBanksLastUpdateDatePreffsName(), lastBanksUpdate.getTime());
                    editor.apply();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.getMessage(), e);
        }

        // Outdated when no date is known or the last update is more than 86,400,000 ms ago. For
        // example, an update 25 hours ago is 90,000,000 ms, which is over the limit.
        boolean banksListOutdated = (lastBanksUpdate == null) || new Date().getTime() - lastBanksUpdate.getTime() > TimeUnit.DAYS.toMillis(1);
        final File finalFileCache = cache;
        // Taken before the background work starts and saved as the update time after a successful
        // fetch, so the stored time is when the request began, not when it finished.
        final Date nowDate = new Date();

        new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // If the read throws, the static cache keeps whatever it held before. When
                        // that is null or empty, the code below goes to a full download.
                        sCachedDataProviders = readProvidersFromSource(finalFileCache);
                    } catch (Exception e) {
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    Log.e(TAG, "banksListOutdated: " + banksListOutdated);
                    // With no cached list, the caller gets nothing until the download finishes,
                    // and if an update is already running the caller gets an error.
                    if (sCachedDataProviders == null || sCachedDataProviders.size() == 0) {
                        Log.e(TAG, "SE: no banks list found. Doing full download.");
                        if (!sUpdateInProgress) {
                            sUpdateInProgress = true;
                            fetchAllBanksDataProviders(new OnlineBankServiceDelegate() {
                                @Override
                                public boolean completeBlock(int currentRequestCode, Object resObj) {
                                    Log.e(TAG, "completeBlock");
                                    synchronized (this) {
                                        // A new list replaces the cache, and it is written back to
                                        // the cache file together with the request time before the
                                        // delegate is told.
                                        sCachedDataProviders = new ArrayList<>();
                                        sCachedDataProviders.addAll((ArrayList<OnlineBankInfo>) resObj);

                                        archiveRootObject(finalFileCache, sCachedDataProviders);
                                        SharedPreferences.Editor editor1 = prefs.edit();
                                        editor1.putLong(serviceBanksLastUpdateDatePreffsName(), nowDate.getTime());
                                        editor1.apply();
                                    }

                                    if (delegate != null) {
                                        delegate.completeBlock(-1, sCachedDataProviders);
                                    }
                                    sUpdateInProgress = false;
                                    return true;
                                }

                                @Override
                                public void completeBlockError(int currentRequestCode, NSError error) {
                                    sUpdateInProgress = false;
                                    Log.e(TAG, "completeBlockError");
                                    if (delegate != null) {
                                        delegate.completeBlockError(currentRequestCode, error);
                                    }
                                }
                            });
                        } else {
                            if (delegate != null) {
                                delegate.completeBlockError(-1, new NSError("Banks list update in progress.", 1));
                            }
                        }
                    } else {
                        // A fresh, non-empty cache is delivered as is, with no network call.
                        if (!banksListOutdated) {
                            Log.e(TAG, "SE: banks list is up to date. Using cached list.");
                            if (delegate != null) {
                                delegate.completeBlock(-1, sCachedDataProviders);
                            }
                        } else {
                            // On a stale cache the delegate is served the cached list at once. If
                            // the merge fetch below succeeds, it is called a second time with the
                            // updated list, so delegates here must accept two completeBlock calls.
                            Log.e(TAG, String.format("SE: banks list is outdated. Last update: %s. Doing fetch of updated banks...", lastBanksUpdate));
                            if (delegate != null) {
                                delegate.completeBlock(-1, sCachedDataProviders);
                            }

                            if (lastBanksUpdate == null) {
                                // Only used when no update time exists. The fetch just checks that
                                // the date is non-null.
                                lastBanksUpdate = DateHelper.dateWithYear(2015, 5, 24);
                            }

                            if (!sUpdateInProgress) {
                                sUpdateInProgress = true;
                                fetchBanksDataProvidersUpdatedAfterDate(lastBanksUpdate, new OnlineBankServiceDelegate() {
                                    @Override
                                    public boolean completeBlock(int currentRequestCode, Object resObj) {
                                        ArrayList<OnlineBankInfo> updatedInfos = (ArrayList<OnlineBankInfo>) resObj;
                                        // Merge by getCode: a fetched entry replaces a cached one
                                        // with the same code, and codes that exist only in the
                                        // cache are kept. For example, cache {A, B} and update
                                        // {B', C} give {A, B', C}. The HashMap does not keep the
                                        // cache's order.
                                        Map<String, OnlineBankInfo> mergedBanks = new HashMap<>();
                                        for (OnlineBankInfo cachedInfo : sCachedDataProviders) {
                                            mergedBanks.put(cachedInfo.getCode(), cachedInfo);
                                        }
                                        for (OnlineBankInfo updatedInfo : updatedInfos) {
                                            mergedBanks.put(updatedInfo.getCode(), updatedInfo);
                                        }

                                        synchronized (this) {
                                            // Clears and refills the existing list rather than
                                            // replacing it. The list object already handed to the
                                            // delegate above therefore changes contents too.
                                            sCachedDataProviders.clear();
                                            sCachedDataProviders.addAll(mergedBanks.values());

                                            archiveRootObject(finalFileCache, sCachedDataProviders);
                                            SharedPreferences.Editor editor1 = prefs.edit();
                                            editor1.putLong(serviceBanksLastUpdateDatePreffsName(), nowDate.getTime());
                                            editor1.apply();
                                        }

                                        if (delegate != null) {
                                            delegate.completeBlock(-1, sCachedDataProviders);
                                        }

                                        sUpdateInProgress = false;
                                        return true;
                                    }

                                    @Override
                                    public void completeBlockError(int currentRequestCode, NSError error) {
                                        sUpdateInProgress = false;
                                        if (delegate != null) {
                                            // When the merge fetch fails, a non-empty cache is
                                            // delivered again as a success, so the error reaches
                                            // the delegate only if there is nothing cached.
                                            if (sCachedDataProviders != null && sCachedDataProviders.size() > 0) {
                                                delegate.completeBlock(-1, sCachedDataProviders);
                                            } else {
                                                delegate.completeBlockError(-1, error);
                                            }
                                        }
                                    }
                                });
                            }
                            else {
                                if (delegate != null) {
                                    // This busy error comes after the delegate has already
                                    // received the cached list above.
                                    delegate.completeBlockError(-1, new NSError("Banks list update in progress.", 1));
                                }
                            }
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Needs a customer user stored for this service id; without one it reports "Customer not
     * exist." and makes no network call. Otherwise it fetches the customer's connections, then all
     * of their accounts, and returns the accounts whose connection belongs to the requested bank.
     */
    @Override
    public void fetchAllBankAccountsForBankCode(
            final String _bankCode,
            final OnlineBankServiceDelegate delegate) {

        OnlineBankUser serviceUser = user.onlineBanksCustomerUserForServiceId(getServiceId());

        if (serviceUser == null) {
            delegate.completeBlockError(-1, new NSError("OnlineBankErrorDomain", -1, "Customer not exist."));
            return;
        }

        final String customerId = serviceUser.getUserId();
        // Filled inside the accounts callback, keyed by connection id, so that each account can be
        // matched to its connection with one lookup.
        final Map<String, SEConnection> matchingConnection = new HashMap<>();

        seRequestManager.fetchAllConnections(customerId, new FetchConnectionsResult() {
            @Override
            public void onSuccess(List<SEConnection> connections) {
                seRequestManager.fetchAccounts(customerId, null, null, null, new FetchAccountsResult(){

                    @Override
                    public void onSuccess(List<SEAccount> accounts) {
                        for (SEConnection connection : connections) {
                            // A null bank code keeps every connection, so accounts from all banks
                            // are returned.
                            if (_bankCode != null && !connection.getProviderCode().equals(_bankCode)) {
                                continue;
                            }

                            matchingConnection.put(connection.getId(), connection);
                        }

                        List<Object> resultAccounts = new ArrayList<>();
                        for (SEAccount seAccount : accounts) {
                            String connectionId = seAccount.getConnectionId();

                            // Accounts with no connection id, or whose connection belongs to
                            // another bank, are skipped.
                            if (connectionId == null || !matchingConnection.containsKey(connectionId)) {
                                continue;
                            }

                            resultAccounts.add(SEAccountToAccountInfo(seAccount));
                        }


                        if (delegate != null) {
                            delegate.completeBlock(-1, resultAccounts);
                        }
                    }

                    @Override
                    public void onFailure(SEApiError error) {
                        if (delegate != null) {
                            delegate.completeBlockError(-1, SEErrorToNSError(error));
                        }
                    }
                });
            }

            @Override
            public void onFailure(SEApiError error) {
                if (delegate != null) {
                    delegate.completeBlockError(-1, SEErrorToNSError(error));
                }
            }
        });
    }

    @Override
    public String serviceGIDPrefix() {
        return getServiceGIDPrefix();
    }

    @Override
    public OnlineBankConnectionInfo connectionInfoFromBankUser(OnlineBankUser _bankUser) {
        // The only field carried over is the bank user's id, stored as the login id.
        // refreshBankUserData and onlineDataFetchInfoForConnection later read that login id back.
        GalleTiaBankConnectionInfo connectionInfo = new GalleTiaBankConnectionInfo();

        connectionInfo.setLoginId(_bankUser.getUserId());

        return connectionInfo;
    }

    /**
     * A null loginId is ignored, and a null secret or email is stored as an empty field. Since the
     * set holds whole strings, adding an identical record a second time leaves a single entry.
     */
    @Override
    public void addLoginSecretToUnusedList(String loginSecret, String loginId, String email) {
        SERequestManager.logSE("addLoginSecretToUnusedList: %s %s\n %s", loginId, email, Log.getStackTraceString(new Exception()));
        if (loginId == null) {
            return;
        }

        if (loginSecret == null) {
            loginSecret = "";
        }
        if (email == null) {
            email = "";
        }

        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        // the set returned by SharedPreferences must not be modified in place
        Set<String> unusedLogins = new HashSet<String>(prefs.getStringSet(kUnusedLoginsSecretsStorageKey, new HashSet<String>()));

        SERequestManager.logSE("addLoginSecretToUnusedList: unusedLogins before: \n%s", describeUnusedLogins(unusedLogins));

        // For example, "L1" with an empty secret and empty email gives "L1_@@@__@@@_", which
        // splits back to just ["L1"].
        String loginInfo = loginId
                + kUnusedLoginsInfoSeparatorKey + loginSecret
                + kUnusedLoginsInfoSeparatorKey + email;
        unusedLogins.add(loginInfo);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(kUnusedLoginsSecretsStorageKey, unusedLogins);
        editor.apply();

        SERequestManager.logSE("addLoginSecretToUnusedList: unusedLogins after: \n%s", describeUnusedLogins(unusedLogins));
    }

    /**
     * Keeps only the first field of each record, so the logged text lists login ids and leaves out
     * secrets and emails.
     */
    private static String describeUnusedLogins(Set<String> unusedLogins) {
        List<String> loginIds = new ArrayList<>();
        for (String unusedLogin : unusedLogins) {
            if (unusedLogin != null) {
                loginIds.add(unusedLogin.split(kUnusedLoginsInfoSeparatorKey)[0]);
            }
        }
        return loginIds.toString();
    }

    /**
     * Builds a new set without the records for loginId and stores it; the set read from
     * preferences is never changed. When the stored set is empty, nothing is written.
     */
    @Override
    public void removeLoginSecretFromUnusedList(String loginSecret, String loginId, String email) {
        SERequestManager.logSE("removeLoginSecretFromUnusedList: %s %s\n %s", loginId, email, Log.getStackTraceString(new Exception()));
        if (loginId == null) {
            return;
        }

        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        Set<String> unusedLogins = prefs.getStringSet(kUnusedLoginsSecretsStorageKey, new HashSet<String>());

        SERequestManager.logSE("removeLoginSecretFromUnusedList: unusedLogins before: \n%s", describeUnusedLogins(unusedLogins));

        if (unusedLogins.size() != 0) {
            Set<String> newUnusedLogins = new HashSet<>();
            for (String unusedLogin : unusedLogins) {
                // Also drops a record that equals loginId exactly, which covers a record stored
                // with no separators.
                if (unusedLogin == null || unusedLogin.isEmpty() || unusedLogin.equals(loginId)) {
                    continue;
                }

                String[] splittedArr = unusedLogin.split(kUnusedLoginsInfoSeparatorKey);

                String unusedLoginId = null;

                if (splittedArr.length > 0) {
                    unusedLoginId = splittedArr[0];
                }

                // Matches on the id field only, so every record for this login is dropped,
                // whatever its secret or email.
                if (unusedLoginId != null && unusedLoginId.equals(loginId)) {
                    continue;
                }

                newUnusedLogins.add(unusedLogin);
            }

            unusedLogins = newUnusedLogins;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(kUnusedLoginsSecretsStorageKey, unusedLogins);
            editor.apply();
        }

        SERequestManager.logSE("removeLoginSecretFromUnusedList: unusedLogins after: \n%s", describeUnusedLogins(unusedLogins));
    }

    @Override
    public Set<String> loginsSecretsFromUnusedList() {
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        Set<String> unusedLogins = prefs.getStringSet(kUnusedLoginsSecretsStorageKey, new HashSet<String>());

        SERequestManager.logSE("loginsSecretsFromUnusedList: unusedLogins: \n%s", describeUnusedLogins(unusedLogins));

        return unusedLogins;
    }

    /**
     * Builds its own request manager whose secret is the Base64 of the record's email, not of the
     * current user's sync login. It revokes only the first consent whose status is "active". If
     * there is none, or any call fails, the record stays in the list for the next pass.
     */
    @Override
    public void processLoginSecretFromUnusedList(final String syncLogin, final String loginSecret, final String loginId, final String email) {

        String partnerAppId = Base64.encodeToString("YOUR_GALLETIA_PARTNER_APP_ID".getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        String partnerAppSecret = Base64.encodeToString((email != null ? email : "").getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);

        final SERequestManager seManager = new SERequestManager(partnerAppId, partnerAppSecret, true);

        seManager.fetchPartnerConsents(loginId, new FetchConsentsResult(){
            @Override
            public void onSuccess(List<SEConsent> consents) {
                List<SEConsent> activeConsents = new ArrayList<SEConsent>();
                for (SEConsent consent : consents) {
                    if (consent.getStatus().equals("active")) {
                        activeConsents.add(consent);
                    }
                }

                String consentId = null;
                if (activeConsents.size() > 0) {
                    consentId = activeConsents.get(0).getId();
                }

                if (consentId != null && consentId.length() > 0) {
                    seManager.revokePartnerConsent(loginId, consentId, new DeleteEntryResult(){
                        @Override
                        public void onSuccess(Boolean resultObj, String customerId) {
                            Log.d(TAG, "revokePartnerConsent (id:" + loginId + "): success");
                            Log.d(TAG, "removeLoginWithSecret: success");

                            // The record is removed only after the revoke succeeds.
                            removeLoginSecretFromUnusedList(loginSecret, loginId, email);
                        }

                        @Override
                        public void onFailure(SEApiError error) {
                            Log.e(TAG, "SEP: removeLoginWithSecret: failure.");
                        }
                    });
                }
            }

            @Override
            public void onFailure(SEApiError error) {
                Log.e(TAG, "SEP: removeLoginWithSecret: failure.");
            }
        });
    }

    @Override
    public void processLoginSecretsFromUnusedList(final String syncLogin) {
        Set<String> unusedLogins = loginsSecretsFromUnusedList();
        if (unusedLogins.size() == 0) {
            return;
        }

        for (String unusedLoginSecretInfo : unusedLogins) {
            String[] splittedArr = unusedLoginSecretInfo.split(kUnusedLoginsInfoSeparatorKey);

            String loginId = null;
            String loginSecret = null;
            String email = null;

            // Fields missing from the split stay null. For example, "L1_@@@__@@@_" yields loginId
            // "L1" with a null secret and a null email.
            if (splittedArr.length > 0) {
                loginId = splittedArr[0];
            }
            if (splittedArr.length > 1) {
                loginSecret = splittedArr[1];
            }
            if (splittedArr.length > 2) {
                email = splittedArr[2];
            }

            processLoginSecretFromUnusedList(syncLogin, loginSecret, loginId, email);
        }
    }

    @Override
    public void refreshBankUserData(final OnlineBankUser bankUser, final OnlineBankServiceDelegate delegate) {

        String connectionId = ((GalleTiaBankConnectionInfo) connectionInfo).getLoginId();

        seRequestManager.fetchConnection("", connectionId, "", new FetchConnectionsResult(){
            @Override
            public void onSuccess(List<SEConnection> connections) {
                // Only the first connection returned is checked.
                SEConnection connection = connections.get(0);

                if (connection.getStatus().equals("active") && !(isRefreshErrorRequireReconnect(connection.getLastAttempt().getFailErrorClass()))) {
                    //this is partner
                    seRequestManager.fetchConsent("", connection.getId(), connection.getSecret(), connection.getLastConsentId(), new FetchConsentResult(){
                        @Override
                        public void onSuccess(SEConsent consent) {
                            // For example, a consent that expired yesterday, or one with any
                            // revoke time set, is reported as code 5.
                            if (consent.getRevokedAt() != null || (consent.getExpiresAtDate() != null && consent.getExpiresAtDate().before(new Date()))) {
                                delegate.completeBlockError(-1, new NSError("SEErrorDomain", 5));
                                return;
                            }
                            delegate.completeBlockError(-1, new NSError("SEErrorDomain", 0, "Interactive input required"));
                        }

                        @Override
                        public void onFailure(SEApiError error) {
                            delegate.completeBlockError(-1, SEErrorToNSError(error));
                        }
                    });
                } else {
                    delegate.completeBlockError(-1, new NSError("SEErrorDomain", 5));
                }
            }

            @Override
            public void onFailure(SEApiError error) {
                delegate.completeBlockError(-1, SEErrorToNSError((error)));
            }
        });
    }

    @Override
    public String onlineDataFetchInfoForConnection(OnlineBankConnectionInfo connInfo) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("service_id", getServiceId());
            obj.put("login_id", ((GalleTiaBankConnectionInfo) connInfo).getLoginId());
        } catch (JSONException e) {
            Log.e(TAG, "onlineDataFetchInfoForConnection, could not make JSON: " + e.getMessage());
        }
        return obj.toString();
    }

    @Override
    public String getServiceId() {
        // Delegates to the static serviceId. fetchAllBankAccountsForBankCode also passes this
        // value to find the customer user.
        return serviceId();
    }

    static public String serviceId() {
        return "partner.galletia.com";
    }

}
