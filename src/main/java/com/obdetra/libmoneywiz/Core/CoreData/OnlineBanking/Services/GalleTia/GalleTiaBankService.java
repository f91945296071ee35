/*
 * Adapts the GalleTia SDK request manager to the app's OnlineBankService contract. It turns
 * provider, connection, consent, account and transaction models into OnlineBankInfo,
 * OnlineBankUserInfo, OnlineBankAccountInfo and FDITransaction objects and reports results through
 * OnlineBankServiceDelegate callbacks. Every server call goes through the seRequestManager field,
 * using customer and login secrets taken from connectionInfo or from the JSON fetch-info strings
 * stored on bank users and bank accounts. Transaction fetches convert each SETransaction,
 * optionally merge forex legs, and hand the list to the delegate; only when the delegate accepts
 * it are the newest transaction id and date saved on the account for the next incremental fetch.
 * The bank provider list is kept in a static list backed by a file and a last-update time in
 * shared preferences, and deleted connections stay in a preference set of login secrets until the
 * server confirms their deletion.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.Base64;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankAccountInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankTransactionCategoryMapping;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankUserInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.OnlineBankInvestmentHoldingInfo;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.URLHelper;
import com.galletia.sdk.interfaces.CreateCustomerResult;
import com.galletia.sdk.interfaces.DeleteEntryResult;
import com.galletia.sdk.interfaces.FetchAccountsResult;
import com.galletia.sdk.interfaces.FetchConnectionsResult;
import com.galletia.sdk.interfaces.FetchConsentResult;
import com.galletia.sdk.interfaces.FetchTransactionsResult;
import com.galletia.sdk.interfaces.ProvidersResult;
import com.galletia.sdk.interfaces.RefreshConnectionResult;
import com.galletia.sdk.model.SEAccount;
import com.galletia.sdk.model.SEApiError;
import com.galletia.sdk.model.SEConnection;
import com.galletia.sdk.model.SEConsent;
import com.galletia.sdk.model.SEProvider;
import com.galletia.sdk.model.SEStage;
import com.galletia.sdk.model.SETransaction;
import com.galletia.sdk.network.SERequestManager;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleTiaBankService extends OnlineBankService
{
    /**
     * Five days in milliseconds: 60*60*24*1000*5 = 432,000,000, which still fits in an int.
     * fetchNewTransactionsForAccount subtracts it from the stored latest made-on date, in
     * milliseconds, to open the window of transactions it fetches again.
     */
    public static final int SE_TRANSACTIONS_FETCH_OVERLAP_SEC = 60 * 60 * 24 * 1000 * 5;

    /**
     * Refresh error codes. In this class only WaitRefreshTimeout and Other are produced.
     * WaitRefreshTimeout is used when the server refuses a refresh for now, and Other is the code
     * of every error SEErrorToNSError builds outside the ConnectionNotFound case.
     */
    public static final int OnlineBankRefreshErrorWantInteractiveInput = 0;
    public static final int OnlineBankRefreshErrorFetchFailed = 1;
    public static final int OnlineBankRefreshErrorWaitRefreshTimeout = 2;
    public static final int OnlineBankRefreshErrorAlreadyRefreshing = 3;
    public static final int OnlineBankRefreshErrorNoActiveSubscription = 4;
    public static final int OnlineBankRefreshErrorOther = 1000;

    /**
     * Domain for errors built from server error classes and for the last-attempt error placed on
     * user info.
     */
    private static final String SEErrorDomain = "SEErrorDomain";

    private static final String TAG = "GalleTiaBankService";

    private static final long serialVersionUID = 3833602196147419976L;
    private static final String PROVIDERS_FAKES_DATA_FILE_NAME = "/seBanks_fakes.dat";
    private static final String PROVIDERS_DATA_FILE_NAME = "/seBanks.dat";


    /**
     * Keys of the JSON fetch-info strings. login_secret and customer_secret sit in the bank user's
     * fetch info, which onlineDataFetchInfoForConnection writes and connectionInfoFromBankUser and
     * the fetch methods read back. lastest_tr_id and lastest_tr_made_on_date sit in the bank
     * account's fetch info, the latter in whole seconds since 1970, and
     * acceptTransactionsListFetchForAccount writes both.
     */
    public static final String kFetchInfoKeyLoginId = "login_id";
    public static final String kFetchInfoKeyLoginSecret = "login_secret";
    public static final String kFetchInfoKeyCustomerSecret = "customer_secret";
    public static final String kFetchInfoKeyServiceId = "service_id";
    public static final String kFetchInfoKeyLastestTransactionId = "lastest_tr_id";
    public static final String kFetchInfoKeyLastestTransactionMadeOnDate1970 = "lastest_tr_made_on_date";
    /**
     * Preference flag. While it is absent or false, getCachedDataProviders and
     * fetchBanksDataProviders copy the bundled providers file over the cached one. They set the
     * flag only after a successful copy, so later calls keep the existing file.
     */
    public static final String userDefaultsBankFileRewriteKey = "SE_DAT_FILE_REWRITED_341";

    /**
     * Provider list shared by all instances. null means it has not been loaded, so
     * getCachedDataProviders tries to read the file again on each call until it holds a list.
     */
    private static ArrayList<OnlineBankInfo> sCachedDataProviders = null;
    /**
     * The mappings are static, so setServiceMappings on one instance changes what
     * getServiceMappings returns on every instance.
     */
    private static ArrayList<OnlineBankTransactionCategoryMapping> servicesMappings;

    /**
     * Server error classes that isRefreshErrorRequireReconnect reports as needing reconnection.
     * SELoginToOnlineBankUserInfo gives status 1 to a connection whose last attempt failed with
     * one of them.
     */
    static List<String> reconnectErrors = Arrays.asList(
            "ConnectionNotFound",
            "InvalidCredentials",
            "AispConsentNotFound",
            "AispConsentAlreadyRevoked",
            "AispConsentRevoked",
            "AispConsentExpired"
    );

    /**
     * Built from appId, appSecret and isPartner, both in the constructor and after
     * deserialization. Those three fields therefore carry everything needed to rebuild it.
     */
    public transient SERequestManager seRequestManager;

    /**
     * Entries for refreshes that are still pending. refreshBankUserData adds one entry per call,
     * and the entry is removed when the refresh reports an error or when its success block runs.
     */
    private List<GalleTiaLoginFetchingDelegate> refreshFetchDelegatesArray = new ArrayList<>();

    protected Boolean isPartner;
    protected String appId;
    protected String appSecret;

    private static final String kUnusedLoginsSecretsStorageKey = "unused_logins_secrets_storage";

    /**
     * Read and written only in onPostExecute and in the download callbacks. A call made while it
     * is set gets a "Banks list update in progress." error instead of starting a second download,
     * and both the success and error callbacks clear it.
     */
    private static boolean sUpdateInProgress = false;

    /**
     * appId is the Base64 form of a fixed string. appSecret is the Base64 form of the user's sync
     * login, or of an empty string when user is null, both without line wrapping. The request
     * manager is configured from these two values and isPartner.
     */
    public GalleTiaBankService(User user) {
        this.user = user;
        this.appId = Base64.encodeToString("GALLETIA_APP_ID_PLACEHOLDER".getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        this.appSecret = Base64.encodeToString((user != null ? user.getSyncLogin() : "").getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        isPartner = false;
        seRequestManager = new SERequestManager(appId, appSecret, isPartner);
    }

    // The request manager is transient, so it is recreated after deserialization
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        seRequestManager = new SERequestManager(appId, appSecret, isPartner);
    }

    /**
     * Maps a server error to NSError. The ConnectionNotFound class becomes OnlineBankErrorDomain
     * with OnlineBankObjectNotFound. Any other error gets SEErrorDomain with code
     * OnlineBankRefreshErrorOther, and the original class and message are kept under
     * OnlineBankRefreshErrorOtherOriginalErrorKey in the user-info map.
     */
    public static NSError SEErrorToNSError(SEApiError seApiError)
    {
      HashMap<String, Object> innerErrorDict = new HashMap<>();
      String errorDesc = "";
      // The description is "[class] message" whenever either part exists, for example
      // "[InvalidCredentials] Wrong password". A missing part prints as "null" through
      // String.format, and with both parts missing the description stays empty.
      if(seApiError.getErrorClass() != null || seApiError.getErrorMessage() != null)
      {
          errorDesc = String.format("[%s] %s", seApiError.getErrorClass(), seApiError.getErrorMessage());
      }

      if(seApiError.getErrorClass() != null && seApiError.getErrorClass().equals("ConnectionNotFound"))
      {
          NSError retErr = new NSError("OnlineBankErrorDomain", OnlineBankService.OnlineBankRefreshErrorEnum.OnlineBankObjectNotFound, innerErrorDict);
          retErr.localizedDescription = errorDesc;
          return retErr;
      }

      int code = OnlineBankRefreshErrorOther;
      if(seApiError != null)
      {
          innerErrorDict.put("OnlineBankRefreshErrorOtherOriginalErrorKey", new NSError(seApiError.getErrorClass(), 0, seApiError.getErrorMessage()));
      }
      NSError retErr = new NSError(SEErrorDomain, code, innerErrorDict);
      retErr.localizedDescription = errorDesc;
      return retErr;
    }

    /**
     * Builds one holding from an entry of an account's "assets" extra. Its code becomes both
     * symbol and description, its amount becomes the share count, price is 0.0, and type, class
     * and CUSIP are set to null. A missing key throws JSONException, which is printed, and a
     * partly filled holding is returned rather than null.
     */
    private OnlineBankInvestmentHoldingInfo SEHoldingToOnlineBankInvestmentHolding(JSONObject inSEHolding)
    {
        OnlineBankInvestmentHoldingInfo retHoldingInfo = new OnlineBankInvestmentHoldingInfo();
        try {
            retHoldingInfo.setSymbol(inSEHolding.getString("code"));
            retHoldingInfo.setDesc(inSEHolding.getString("code"));
            retHoldingInfo.setHoldingType(null);
            retHoldingInfo.setAssetClass(null);
            retHoldingInfo.setCusip(null);

            retHoldingInfo.setNumberOfShares(inSEHolding.getDouble("amount"));
            retHoldingInfo.setPricePerShare(0.0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retHoldingInfo;
    }



    /**
     * Converts a connection and its latest consent into user info. Status "inactive" gives 1 and
     * "disabled" gives 2. Any other status gives 1 when the consent is missing, revoked or
     * expired, 1 when the last attempt failed with a reconnect error class, and 0 when the status
     * is "active". A null status, or a valid consent with another status, leaves status at the
     * OnlineBankUserInfo default.
     */
    private OnlineBankUserInfo SELoginToOnlineBankUserInfo(SEConnection inSEConnection, SEConsent inSEConsent)
    {
        OnlineBankUserInfo retUserInfo = new OnlineBankUserInfo();
        retUserInfo.setUserId(inSEConnection.getId());

        if(inSEConnection.getStatus() != null)
        {
            if(inSEConnection.getStatus().equals("inactive"))
            {
                retUserInfo.setStatus(1);
            }
            else if(inSEConnection.getStatus().equals("disabled"))
            {
                retUserInfo.setStatus(2);
            }
            else //Check the connection consent
            {
                // Example: a consent with no revocation whose expiry was an hour ago fails the
                // before(new Date()) check, so even an "active" connection gets status 1.
                boolean consentValid = true;
                if(inSEConsent == null)
                {
                    consentValid = false;
                }
                else if(inSEConsent.getRevokedAt() != null)
                {
                    consentValid = false;
                }
                else if(inSEConsent.getExpiresAtDate() != null && inSEConsent.getExpiresAtDate().before(new Date()))
                {
                    consentValid = false;
                }

                if(!consentValid)
                {
                    //Consent is not valid
                    retUserInfo.setStatus(1);
                }
                else
                {
                    //Consent is valid, process remaining logic
                    if(isRefreshErrorRequireReconnect(inSEConnection.getLastAttempt().getFailErrorClass()))
                    {
                        retUserInfo.setStatus(1);
                    }
                    else if(inSEConnection.getStatus().equals("active"))
                    {
                        retUserInfo.setStatus(0);
                    }
                }
            }
        }

        // Fetch flags and the partial and recent markers come from the last attempt. The
        // all-data-fetched value comes from the connection's own attemptIsFinished().
        retUserInfo.setAutomaticFetching(inSEConnection.getLastAttempt().getAutomaticFetch());
        retUserInfo.setInteractiveFetching(inSEConnection.getLastAttempt().getInteractive());
        retUserInfo.setAllDataFetched(inSEConnection.attemptIsFinished());
        retUserInfo.setRecentDataFetched(inSEConnection.getLastAttempt().getFinishedRecent());
        retUserInfo.setPartialDataFetched(inSEConnection.getLastAttempt().getPartial());
        retUserInfo.setLastSuccessRefreshDate(inSEConnection.getLastSuccessAtDate());
        retUserInfo.setNextPossibleRefreshDate(inSEConnection.getNextRefreshPossibleAtDate());

        //If next refresh date is nil assign current date plus the refresh timeout
        if(retUserInfo.getNextPossibleRefreshDate() == null)
            retUserInfo.setNextPossibleRefreshDate(new Date(new Date().getTime() + getBankUserDataRefreshTimeout()));

        if(inSEConnection.getLastAttempt() != null)
        {
            retUserInfo.setLastRefreshAttemptDate(inSEConnection.getLastAttempt().getCreatedAt());
        }

        // A last-attempt error is recorded only when both the error class and the message are
        // non-empty, as "[class] message" in SEErrorDomain with code 0. Otherwise the error is
        // explicitly set to null.
        if(inSEConnection.getLastAttempt() != null && inSEConnection.getLastAttempt().getFailErrorClass() != null && !inSEConnection.getLastAttempt().getFailErrorClass().isEmpty() &&
                inSEConnection.getLastAttempt().getFailMessage() != null && !inSEConnection.getLastAttempt().getFailMessage().isEmpty())
        {
            String errorMessage = String.format(Locale.getDefault(), "[%s] %s", inSEConnection.getLastAttempt().getFailErrorClass(), inSEConnection.getLastAttempt().getFailMessage());
            NSError error = new NSError(SEErrorDomain, 0);
            error.localizedDescription = errorMessage;
            retUserInfo.setLastRefreshAttemptError(error);
        }
        else
        {
            retUserInfo.setLastRefreshAttemptError(null);
        }
        return retUserInfo;
    }

    /**
     * Converts one SETransaction to an FDITransaction in passes over its extra JSON. The passes
     * cover memo, time of day, original amount, payee and memo, check number and categories, then
     * fallbacks for date, description and currency, the duplicate flag, and last the investment
     * fields, which override memo, description and payee. The passes that read the extra catch
     * their own exceptions, so a bad or missing key drops only that pass's data.
     */
    private FDITransaction SETransactionToFDITransaction(SETransaction inSETransaction, OnlineBank inOnlineBank) {
        FDITransaction newTransaction = new FDITransaction();
        newTransaction.setID(inSETransaction.getId());
        newTransaction.setDesc(inSETransaction.getDescription());

        // get all data information from extra data
        try {
            newTransaction.memo = inSETransaction.getExtra().has("additional") ? inSETransaction.getExtra().getString("additional") : "";
            if (newTransaction.memo.trim().isEmpty()) {
                newTransaction.memo = inSETransaction.getExtra().has("information") ? inSETransaction.getExtra().getString("information") : "";
            } else {
                newTransaction.memo = String.format("%s %s", inSETransaction.getExtra().getString("additional"), inSETransaction.getExtra().has("information") ? inSETransaction.getExtra().getString("information") : "");
            }

            if (newTransaction.memo.trim().isEmpty()) {
                newTransaction.memo = inSETransaction.getExtra().has("record_number") ? inSETransaction.getExtra().getString("record_number") : "";
            } else {
                newTransaction.memo = String.format("%s %s", newTransaction.memo, inSETransaction.getExtra().has("record_number") ? inSETransaction.getExtra().getString("record_number") : "");
            }
        } catch (Exception e) {

        }

        // The mode is kept because detectAndCombineForexExchangeTransactions picks the fee leg by
        // the mode "fee".
        newTransaction.mode = inSETransaction.getMode();

        newTransaction.setDate(inSETransaction.getMadeOnDate());
        try {
            if (inSETransaction.getExtra() != null && inSETransaction.getExtra().has("time")) {
                String timeTxt = inSETransaction.getExtra().getString("time");
                String[] timeArr = timeTxt.split(":");
                // The "time" extra (HH:MM:SS) is added to the made-on date after twelve hours are
                // subtracted. "14:30:05" gives 50400-43200 + 1800 + 5 = 9005 seconds, so the date
                // moves 9,005,000 ms later, while "09:00:00" moves it three hours earlier. A
                // malformed time or a null date is caught, and the date stays as it was.
                int hours = Integer.parseInt(timeArr[0]) * 60 * 60 - 12 * 60 * 60;
                int minutes = Integer.parseInt(timeArr[1]) * 60;
                int seconds = Integer.parseInt(timeArr[2]);
                Date date = new Date(newTransaction.getDate().getTime() + (hours + minutes + seconds) * 1000);
                newTransaction.setDate(date);
            }
        } catch (Exception e) {
            // ignore, keep the transaction date without time
        }

        // Original amount and currency start as the booked ones. original_amount and
        // original_currency_code replace them only when that amount is non-zero and the currency
        // key exists. For example, a booked -12.00 EUR with original_amount -13.50 and "USD"
        // becomes original -13.50 USD.
        newTransaction.setAmount(inSETransaction.getAmount());

        newTransaction.setOriginalAmount(inSETransaction.getAmount());
        newTransaction.setOriginalCurrency(inSETransaction.getCurrencyCode());

        JSONObject txExtra = inSETransaction.getExtra();

        if(txExtra != null) {
            try
            {
                if(txExtra.has("original_amount") && txExtra.getDouble("original_amount") != 0.0 && txExtra.has("original_currency_code"))
                {
                    newTransaction.setOriginalAmount(txExtra.getDouble("original_amount"));
                    newTransaction.setOriginalCurrency(txExtra.getString("original_currency_code"));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                newTransaction.setOriginalAmount(inSETransaction.getAmount());
                newTransaction.setOriginalCurrency(inSETransaction.getCurrencyCode());
            }
        }

        String categoryCode = null;
        String categoryName = null;

        // The payee comes from the extra's "payee" unless it equals the bank name. Without one, a
        // memo longer than the description becomes the payee: description "CARD 4411" (9
        // characters) with memo "Coffee corner" (13) makes the memo the payee. After that, any
        // description longer than 25 characters replaces the memo.
        try {
            String bankName = inOnlineBank != null ? inOnlineBank.getBankName() : null;
            String payeeName = null;
            JSONObject extra = inSETransaction.getExtra();

            if (extra != null && extra.has("payee")) {
                payeeName = inSETransaction.getExtra().getString("payee");
            }

            if (payeeName != null) {
                if (!payeeName.equals(bankName)) {
                    newTransaction.payeeName = payeeName;
                }
            }

            if (newTransaction.payeeName == null) {
                if (newTransaction.memo != null) {
                    if (newTransaction.desc != null) {
                        if (newTransaction.desc.length() < newTransaction.memo.length()) {
                            newTransaction.payeeName = newTransaction.memo;
                        }
                    }
                }
            }

            if(newTransaction.memo != null && newTransaction.desc != null){
                if(newTransaction.desc.length() > 25) {
                    newTransaction.memo = newTransaction.desc;
                }
            }

            if(extra != null && extra.has("check_number")) {
                newTransaction.setCheckbookNumber(extra.getString("check_number"));
            }

            if (extra != null && extra.has("customer_category_code")) {
                categoryCode = extra.getString("customer_category_code");
            }

            if (extra != null && extra.has("customer_category_name")) {
                categoryName = extra.getString("customer_category_name");
            }

        } catch (Exception e) {

        }

        // Category priority: a customer category code (meaning 2), then a customer category name
        // (meaning 0), then the provider's category (meaning 1). Each case gives one category
        // carrying the full amount. The first two store the amount as a Double, and the provider
        // case stores its string form, for example "-42.5".
        if (categoryCode != null) {
            newTransaction.categoriesNamesMeaning = 2;
            newTransaction.categoriesNames = new ArrayList<String>(Collections.singletonList(categoryCode));
            newTransaction.categoriesMoney = new ArrayList(Collections.singletonList(inSETransaction.getAmount()));
        } else if (categoryName != null) {
            newTransaction.categoriesNamesMeaning = 0;
            newTransaction.categoriesNames = new ArrayList<String>(Collections.singletonList(categoryName));
            newTransaction.categoriesMoney = new ArrayList(Collections.singletonList(inSETransaction.getAmount()));

        } else {
            if (inSETransaction.getCategory() != null) {
                newTransaction.categoriesNamesMeaning = 1;
                ArrayList<String> arrNames = new ArrayList<>();
                arrNames.add(inSETransaction.getCategory());
                newTransaction.setCategoriesNames(arrNames);

                ArrayList<Object> categoriesMoney = new ArrayList<>();
                categoriesMoney.add(Double.toString(inSETransaction.getAmount()));
                newTransaction.setCategoriesMoney(categoriesMoney);
            }
        }

        // Assign the current date when the transaction has none
        if(newTransaction.getDate() == null) {
            newTransaction.setDate(new Date());
            SERequestManager.logSE("fdiTransaction.getDate() is null, assign current date (%s). SE transaction: id:%s, madeOn:%s, amount:%s", newTransaction.getDate().toString(), inSETransaction.getId(), inSETransaction.getMadeOn(), Double.valueOf(inSETransaction.getAmount()).toString());
        }

        // With no description, payee or category, the description becomes the localized BTN_NONE
        // text, so at least one text field is filled.
        if((newTransaction.getDesc() == null || newTransaction.getDesc().length() <= 0) &&
                (newTransaction.getPayeeName() == null || newTransaction.getPayeeName().length() <= 0) &&
                (newTransaction.getCategoriesNames() == null || newTransaction.getCategoriesNames().isEmpty()))
        {
            newTransaction.setDesc(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE));
        }

        // A missing or empty currency defaults to "USD".
        if(newTransaction.getOriginalCurrency() == null || newTransaction.getOriginalCurrency().length() <= 0) {
            newTransaction.setOriginalCurrency("USD");
        }

        JSONObject extraData = inSETransaction.getExtra();
        // possible_duplicate is copied when present. A value that is not a boolean throws and is
        // ignored.
        if(extraData != null && extraData.has("possible_duplicate"))
        {
            try {
                newTransaction.markedAsDuplicateByOBService = inSETransaction.getExtra().getBoolean("possible_duplicate");
            }
            catch (Exception e)
            {

            }
        }

        try
        {
            // An asset transaction, one with a non-empty asset_code and a non-zero asset_amount,
            // becomes an investment leg with price per share |amount / shares|, so -250.00 for 5
            // shares gives 50.00. A missing asset_amount throws and skips this block.
            if(extraData != null && extraData.has("asset_code") && extraData.getString("asset_code").length() > 0 && extraData.getDouble("asset_amount") != 0.00)
            {
                newTransaction.investmentTransactionSymbol = extraData.getString("asset_code");
                newTransaction.investmentNumberOfShares = extraData.getDouble("asset_amount");
                newTransaction.investmentPricePerShare = Math.abs(newTransaction.getAmount() / newTransaction.investmentNumberOfShares);

                // The memo becomes the raw description, and description and payee are cleared.
                // detectAndCombineForexExchangeTransactions groups legs by this memo.
                newTransaction.memo = inSETransaction.getDescription();
                newTransaction.desc = "";
                newTransaction.payeeName = "";
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return newTransaction;
    }

    /**
     * Maps an account. The name prefers a non-empty extra "account_name". Type and class come from
     * two tables keyed by the account nature, and an unknown nature falls back to Bank saving /
     * BankSavingAccount. The whole body is one try, so an exception is logged and the object is
     * returned with whatever was set before it.
     */
    protected OnlineBankAccountInfo SEAccountToAccountInfo(SEAccount inSEAccount)
    {
        OnlineBankAccountInfo retObj = new OnlineBankAccountInfo();

        try {
            retObj.setId(inSEAccount.getId());
            retObj.setConnectionId(inSEAccount.getConnectionId());
            retObj.setBalance(inSEAccount.getBalance());
            retObj.setOpeningBalance(0.0);
            retObj.setCurrencyName(inSEAccount.getCurrencyCode());

            if (inSEAccount.getExtra() != null) {
                if (inSEAccount.getExtra().has("account_name") && inSEAccount.getExtra().getString("account_name").length() > 0) {
                    retObj.setName(inSEAccount.getExtra().getString("account_name"));
                } else {
                    retObj.setName(inSEAccount.getName());
                }
            } else {
                retObj.setName(inSEAccount.getName());
            }

            Map<String, String> accountNaturTypeDict = new HashMap<>();
            accountNaturTypeDict.put("account", "Bank cheque");
            accountNaturTypeDict.put("bonus", "Bank saving");
            accountNaturTypeDict.put("credit", "Credit");
            accountNaturTypeDict.put("card", "Credit");
            accountNaturTypeDict.put("debit_card", "Bank cheque");
            accountNaturTypeDict.put("credit_card", "Credit");
            accountNaturTypeDict.put("loan", "Credit");
            accountNaturTypeDict.put("checking", "Bank cheque");
            accountNaturTypeDict.put("savings", "Bank saving");
            accountNaturTypeDict.put("investment", "Bank saving");


            Map<String, String> accountNaturClassDict = new HashMap<>();
            accountNaturClassDict.put("account", "BankChequeAccount");
            accountNaturClassDict.put("bonus", "BankSavingAccount");
            accountNaturClassDict.put("credit", "CreditCardAccount");
            accountNaturClassDict.put("card", "CreditCardAccount");
            accountNaturClassDict.put("debit_card", "BankChequeAccount");
            accountNaturClassDict.put("credit_card", "CreditCardAccount");
            accountNaturClassDict.put("loan", "CreditCardAccount");
            accountNaturClassDict.put("checking", "BankChequeAccount");
            accountNaturClassDict.put("savings", "BankSavingAccount");
            accountNaturClassDict.put("investment", "BankSavingAccount");

            retObj.setType(accountNaturTypeDict.get(inSEAccount.getNature()));
            retObj.setClassName(accountNaturClassDict.get(inSEAccount.getNature()));

            // An "investment" account maps to Bank saving in the tables, but one whose extra holds
            // "assets" is switched to Forex / ForexAccount, and only that case reaches the
            // holdings block below.
            if (inSEAccount.getNature().equals("investment") && inSEAccount.getExtra() != null && inSEAccount.getExtra().has("assets")) {
                retObj.setType("Forex");
                retObj.setClassName("ForexAccount");
            } else if (retObj.getType() == null || retObj.getType().length() == 0 || retObj.getClassName() == null || retObj.getClassName().length() == 0) {
                retObj.setType("Bank saving");
                retObj.setClassName("BankSavingAccount");
            }

            JSONObject extra = inSEAccount.getExtra();

            // Optional extra fields are copied when present. The credit limit defaults to 0.0 only
            // when the extra exists; without an extra it is not set.
            if (extra != null) {
                if (extra.has("title")) {
                    retObj.setTitle(extra.getString("title"));
                }
                if (extra.has("available_amount")) {
                    retObj.setAvailableBalance(extra.getDouble("available_amount"));
                }
                if (extra.has("client_name")) {
                    retObj.setClientName(extra.getString("client_name"));
                }
                if (extra.has("iban")) {
                    retObj.setIban(extra.getString("iban"));
                }
                if (extra.has("swift")) {
                    retObj.setSwift(extra.getString("swift"));
                }
                if (extra.has("expiry_date")) {
                    retObj.setCardExpireDate(extra.getString("expiry_date"));
                }
                if (inSEAccount.getExtra().has("credit_limit")) {
                    retObj.setCreditLimit(inSEAccount.getExtra().getDouble("credit_limit"));
                } else {
                    retObj.setCreditLimit(0.0);
                }
            }


            // Every asset becomes a holding. Holdings are then merged by upper-cased symbol with
            // their shares summed: "btc" 0.5 and "BTC" 0.25 give one holding of 0.75, kept as the
            // first one seen. Holdings without a symbol are dropped. The final list is built from
            // HashMap values, so its order need not follow the asset order.
            if (retObj.getClassName().equals("ForexAccount") && inSEAccount.getExtra() != null && inSEAccount.getExtra().has("assets")) {
                JSONArray holdingsArr = inSEAccount.getExtra().getJSONArray("assets");
                if (holdingsArr instanceof JSONArray && holdingsArr.length() > 0) {
                    ArrayList<OnlineBankInvestmentHoldingInfo> holdingsInfoArray = new ArrayList<>();

                    for (int i = 0; i < holdingsArr.length(); i++) {
                        JSONObject holdingDict = (JSONObject) holdingsArr.get(i);
                        OnlineBankInvestmentHoldingInfo holdingInfo = SEHoldingToOnlineBankInvestmentHolding(holdingDict);
                        if (holdingInfo != null) {
                            holdingsInfoArray.add(holdingInfo);
                        }
                    }
                    retObj.setInvestmentHoldingsArray(holdingsInfoArray);

                    HashMap<String, OnlineBankInvestmentHoldingInfo> symbolsDict = new HashMap<>();

                    if (retObj.getInvestmentHoldingsArray() != null) {
                        for (OnlineBankInvestmentHoldingInfo holdingInfo : retObj.getInvestmentHoldingsArray()) {
                            if (holdingInfo.getSymbol() == null)
                                continue;

                            OnlineBankInvestmentHoldingInfo existingHolding = symbolsDict.get(holdingInfo.getSymbol().toUpperCase());
                            if (existingHolding != null) {
                                existingHolding.setNumberOfShares(existingHolding.getNumberOfShares() + holdingInfo.getNumberOfShares());

                                // A text field of the kept holding is taken from a later one only
                                // when the kept value is non-null but empty and the later value is
                                // present and not "unknown".
                                if (existingHolding.getHoldingType() != null && existingHolding.getHoldingType().length() <= 0 && holdingInfo.getAssetClass() != null && !holdingInfo.getAssetClass().toLowerCase().equals("unknown"))
                                    existingHolding.setHoldingType(holdingInfo.getHoldingType());

                                if (existingHolding.getCusip() != null && existingHolding.getCusip().length() <= 0 && holdingInfo.getCusip() != null && !holdingInfo.getCusip().toLowerCase().equals("unknown"))
                                    existingHolding.setCusip(holdingInfo.getCusip());

                                if (existingHolding.getAssetClass() != null && existingHolding.getAssetClass().length() <= 0 && holdingInfo.getAssetClass() != null && !holdingInfo.getAssetClass().toLowerCase().equals("unknown"))
                                    existingHolding.setAssetClass(holdingInfo.getAssetClass());

                                if (existingHolding.getDesc() != null && existingHolding.getDesc().length() <= 0)
                                    existingHolding.setDesc(holdingInfo.getDesc());

                                continue;
                            }

                            if (holdingInfo.getSymbol() != null)
                                symbolsDict.put(holdingInfo.getSymbol().toUpperCase(), holdingInfo);
                        }
                    }

                    if (symbolsDict.values() != null)
                        retObj.setInvestmentHoldingsArray(new ArrayList<OnlineBankInvestmentHoldingInfo>(symbolsDict.values()));

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage(), e);
        }

        return retObj;
    }

    /**
     * Maps a provider. The country code also becomes a one-element set, upper-cased in the default
     * locale, or null when there is no country. Container type is 0 and the beta flag is false.
     */
    public OnlineBankInfo SEProviderToOnlineBankInfo(SEProvider inSEProvider)
    {
        OnlineBankInfo retInfo = new OnlineBankInfo();
        retInfo.setServiceId(getServiceId());
        retInfo.setName(inSEProvider.getName());
        retInfo.setCode(inSEProvider.getCode());
        retInfo.setMaxFetchDays(inSEProvider.getMaxFetchInterval());
        retInfo.setCountryCode(inSEProvider.getCountryCode());

        retInfo.setCountriesCodes(retInfo.getCountryCode() != null ? Collections.singleton(retInfo.getCountryCode().toUpperCase(Locale.getDefault())) : null);

        retInfo.setContainerType(0);
        retInfo.setHomeUrl(inSEProvider.getHomeUrl());
        retInfo.setIsBeta(false);

        return retInfo;
    }

    /**
     * Records a login secret whose connection is to be deleted from the server. The stored set is
     * copied before adding because Android does not allow changing the set returned by
     * getStringSet, and apply() writes asynchronously. loginId and syncEmail are not stored, and a
     * null secret is ignored.
     */
    public void addLoginSecretToUnusedList(String loginSecret, String loginId, String syncEmail)
    {
        SERequestManager.logSE("addLoginSecretToUnusedList:\n %s", Log.getStackTraceString(new Exception()));

        if(loginSecret == null)
        {
            return;
        }

        SharedPreferences data = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        Set<String> unusedLoginSecrets = new HashSet<>(data.getStringSet(kUnusedLoginsSecretsStorageKey, new HashSet<String>()));

        SERequestManager.logSE("addLoginSecretToUnusedList: unusedLogins before: %d", unusedLoginSecrets.size());

        unusedLoginSecrets.add(loginSecret);

        SharedPreferences.Editor editor = data.edit();
        editor.putStringSet(kUnusedLoginsSecretsStorageKey, unusedLoginSecrets);
        editor.apply();

        SERequestManager.logSE("addLoginSecretToUnusedList: unusedLogins after: %d", unusedLoginSecrets.size());
    }

    @Override
    protected String serviceTransactionsCategoriesMappingsFilename() {
        return "SECategories.plist";
    }

    @Override
    protected String serviceBanksLastUpdateDatePreffsName() {
        return "SE_BANKS_LAST_UPDATE_DATE";
    }

    public static String getServiceGIDPrefix()
    {
        return "galletia";
    }

    public static String serviceId() {
        return "galletia.com";
    }

    @Override
    public String serviceGIDPrefix(){
        return getServiceGIDPrefix();
    }

    @Override
    public String getServiceId() {
        return serviceId();
    }

    /**
     * Writes the service id and both secrets into the JSON kept as a bank user's fetch info, which
     * connectionInfoFromBankUser reads back. connectionInfo must be a GalleTiaBankConnectionInfo
     * or the cast throws.
     */
    @Override
    public String onlineDataFetchInfoForConnection(OnlineBankConnectionInfo connectionInfo)
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put(kFetchInfoKeyServiceId, getServiceId());
            data.put(kFetchInfoKeyCustomerSecret, ((GalleTiaBankConnectionInfo)connectionInfo).getCustomerSecret());
            data.put(kFetchInfoKeyLoginSecret, ((GalleTiaBankConnectionInfo)connectionInfo).getLoginSecret());
        }
        catch (JSONException e) {
            Log.e(TAG, "onlineDataFetchInfoForConnection, could not make JSON: " + e.getMessage());
        }

        return data.toString();
    }

    /**
     * Returns the preference's own set, not a copy, so callers must not change it;
     * removeLoginSecretFromUnusedList works on a copy for that reason.
     */
    public Set<String> loginsSecretsFromUnusedList(){
        SharedPreferences data = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        Set<String> unusedLoginSecrets = data.getStringSet(kUnusedLoginsSecretsStorageKey, new HashSet<String>());

        SERequestManager.logSE("loginsSecretsFromUnusedList: unusedLogins: %d", unusedLoginSecrets.size());
        return unusedLoginSecrets;
    }

    /**
     * Sorts the given list in place with SEProvider.comparator, so both callers pass a fresh copy
     * of the SDK list. Providers with mode "file" are dropped and the rest are converted in sorted
     * order. For example, three providers, one with mode "file", give two OnlineBankInfo entries.
     */
    protected ArrayList<OnlineBankInfo> filterAndConvertSEProviders(ArrayList<SEProvider> initialSEProviders) {
                /* Filter banks we don't need now */
        Collections.sort(initialSEProviders, SEProvider.comparator);

        Log.e(TAG, String.format("SE: fetch all banks info successed. %d banks fetched", initialSEProviders.size()));

        ArrayList<SEProvider> filteredProviders = new ArrayList<>();
        /* Remove not supported integration modes */

        for (SEProvider seProvider : initialSEProviders) {
            if (!seProvider.getMode().equals("file")) {
                filteredProviders.add(seProvider);
            }
        }

        ArrayList<OnlineBankInfo> ret = new ArrayList<>();
        for (SEProvider filteredProvider : filteredProviders) {
            ret.add(SEProviderToOnlineBankInfo(filteredProvider));
        }
        return ret;
    }

    /**
     * Downloads the whole provider list. On failure the delegate gets an NSError built from the
     * server error class with code 0.
     */
    private void fetchAllBanksDataProviders(final OnlineBankServiceDelegate delegate) {
        seRequestManager.fetchProviders("", new ProvidersResult() {
            @Override
            public void onFailure(SEApiError e) {
                if (delegate != null) {
                    NSError error = new NSError(e.getErrorClass(), 0);
                    delegate.completeBlockError(-1, error);
                }
            }

            @Override
            public void onSuccess(List<SEProvider> providers) {
                ArrayList<OnlineBankInfo> ret = filterAndConvertSEProviders(new ArrayList<>(providers));
                if (delegate != null) {
                    delegate.completeBlock(-1, ret);
                }
            }
        });
    }


    /**
     * afterDate only selects the branch. null goes to fetchAllBanksDataProviders, and otherwise
     * the same fetchProviders("") request runs after a log line, so both branches deliver the full
     * filtered list.
     */
    private void fetchBanksDataProvidersUpdatedAfterDate(final Date afterDate, final OnlineBankServiceDelegate delegate) {
        if (afterDate == null) {
            fetchAllBanksDataProviders(delegate);
        } else {
            Log.e(TAG, "SE: start fetching all banks info...");
            seRequestManager.fetchProviders("", new ProvidersResult() {
                @Override
                public void onFailure(SEApiError e) {
                    Log.e(TAG, String.format("SE: fetch all banks info failed. %s", e));
                    if (delegate != null) {
                        NSError error = new NSError(e.getErrorClass(), 0);
                        delegate.completeBlockError(-1, error);
                    }
                }

                @Override
                public void onSuccess(List<SEProvider> providers) {
                    ArrayList<OnlineBankInfo> ret = filterAndConvertSEProviders(new ArrayList<>(providers));
                    if (delegate != null) {
                        delegate.completeBlock(-1, ret);
                    }
                }
            });
        }
    }

    @Override
    public void setBankProviderConnectionInfo(OnlineBankConnectionInfo connectionInfo) {
        GalleTiaBankConnectionInfo galleTiaBankConnectionInfo = (GalleTiaBankConnectionInfo) connectionInfo;
    }

    @Override
    protected ArrayList<OnlineBankTransactionCategoryMapping> getServiceMappings() {
        return servicesMappings;
    }

    @Override
    protected void setServiceMappings(ArrayList<OnlineBankTransactionCategoryMapping> inServiceMappings) {
        servicesMappings = inServiceMappings;
    }



    /**
     * Lazily loads the static provider list. First the cache file is copied from the bundled
     * PROVIDERS_DATA_FILE_NAME when it is missing or the rewrite flag is unset, and a successful
     * copy sets the flag and records now as the last update. A failed read leaves the list null,
     * so the next call tries again.
     */
    @Override
    public ArrayList<OnlineBankInfo> getCachedDataProviders() {
        if(sCachedDataProviders != null)
            return sCachedDataProviders;

        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        lastBanksUpdate = null;
        if (prefs.contains(serviceBanksLastUpdateDatePreffsName())) {
            lastBanksUpdate = new Date(prefs.getLong(serviceBanksLastUpdateDatePreffsName(), 0));
        }

        boolean needToRewriteCacheFile = !prefs.getBoolean(userDefaultsBankFileRewriteKey, false);
        File finalFileCache = null;
        try {
            // The path is the app files directory plus "/seBanks.dat", and replace collapses a
            // doubled slash.
            String fileCachePath = AppDelegate.getContext().getFilesDir().toString().concat(PROVIDERS_DATA_FILE_NAME).replace("//", "/");
            finalFileCache = new File(fileCachePath);

            if (!finalFileCache.exists() || needToRewriteCacheFile) {
                try {
                    copyFile(PROVIDERS_DATA_FILE_NAME, finalFileCache);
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

        try {
            sCachedDataProviders = readProvidersFromSource(finalFileCache);
        } catch (Exception e) {
            sCachedDataProviders = null;
        }

        return sCachedDataProviders;
    }

    /**
     * True only for a non-null class listed in reconnectErrors, such as "AispConsentExpired". A
     * null class gives false.
     */
    public Boolean isRefreshErrorRequireReconnect(String inErrorClass)
    {
        return inErrorClass != null && reconnectErrors.contains(inErrorClass);
    }

    /**
     * Fetches pending transactions for one account. It needs an account id and either a non-empty
     * login id or a non-empty login_secret in the user's fetch info; otherwise the delegate gets
     * an error and no request is sent. Results are flagged pending and delivered without updating
     * the account's saved latest id and date, so pending rows never move the incremental start
     * point.
     */
    @Override
    public void fetchAllPendingTransactionsForAccount(final Account account, final OnlineBankService.OnlineBankServiceDelegate delegate) {
        try {
            OnlineBankAccount onlineAccount = account.getOnlineBankAccount();
            JSONObject fetchUserInfo = null;

            if(onlineAccount != null) {
                OnlineBankUser onlineUser = onlineAccount.getOnlineUser();
                if(onlineUser != null) {
                    fetchUserInfo = new JSONObject(onlineUser.getOnlineDataFetchInfo());
                }
            }

            String accountId = onlineAccount.getAccountId_onlineBank();
            String loginId = onlineAccount.getOnlineUser().getUserId();
            if (accountId == null
                    || ((loginId == null || loginId.isEmpty()) && (fetchUserInfo == null || !fetchUserInfo.has("login_secret") || fetchUserInfo.getString("login_secret") == null || fetchUserInfo.getString("login_secret").isEmpty()))) {
                if(delegate != null) {
                    delegate.completeBlockError(-1, new NSError("AccountId or LoginSecret is nil", 1));
                }
                return;
            }

            String customerSecret = ((GalleTiaBankConnectionInfo) this.connectionInfo).getCustomerSecret();
            String loginSecret = fetchUserInfo.has("login_secret") ? fetchUserInfo.getString("login_secret") : null;
            seRequestManager.fetchPendingTransactionsOfAccount(customerSecret, loginId, loginSecret, accountId, new FetchTransactionsResult() {
                @Override
                public void onSuccess(List<SETransaction> transactions) {
                    // The check fails only for a null list, which is still reported through
                    // completeBlock, with null.
                    if(transactions instanceof List) {
                        List<FDITransaction> fdiTxs = new ArrayList<>();
                        OnlineBank onlineBank = account.getOnlineBank();
                        for (SETransaction seTransaction : transactions) {
                            FDITransaction fditx = SETransactionToFDITransaction(seTransaction, onlineBank);
                            // mark as pending
                            fditx.flags |= 2;
                            fdiTxs.add(fditx);
                        }
                        if (delegate != null) {
                            delegate.completeBlock(-1, fdiTxs);
                        }
                    } else {
                        if(delegate != null) {
                            delegate.completeBlock(-1, null);
                        }
                    }
                }

                @Override
                public void onFailure(SEApiError e) {
                    if(delegate != null) {
                        delegate.completeBlockError(-1, SEErrorToNSError(e));
                    }
                }
            });

        } catch (JSONException e) {
            if(delegate != null) {
                delegate.completeBlockError(-1, new NSError("AccountId or LoginSecret is nil", 1));
            }
            Log.e(TAG, "JSONException error: " + e.getMessage(), e);
        }
    }

    /**
     * Saves the incremental-fetch position on the account after the delegate accepted a list. It
     * keeps the highest numeric id, where an id that fails to parse counts as 0, and the latest
     * date. Ids "105", "98" and "x" give lastest_tr_id 105, merged into the existing fetch info.
     * When no id reaches 0 the old fetch info is replaced: an empty list stores null, and a list
     * with only negative ids stores just the date.
     */
    private void acceptTransactionsListFetchForAccount(Account inAccount, ArrayList<FDITransaction> inFDITransactions)
    {
        OnlineBankAccount obAcc = inAccount.getOnlineBankAccount();

        //Set latest transaction ID
        long lastID_Long = -1;
        Date lastTx_Date = null;
        for(FDITransaction iterTrans : inFDITransactions)
        {
            long  obTxID_Long = 0;

            try {
                obTxID_Long = Long.parseLong(iterTrans.getID());
            } catch (Exception e) {
                //
            }

            if(obTxID_Long > lastID_Long)
            {
                lastID_Long = obTxID_Long;
            }

            if(lastTx_Date == null || (iterTrans.getDate() != null && iterTrans.getDate().after(lastTx_Date))) {
                lastTx_Date = iterTrans.getDate();
            }
        }

        JSONObject obDataFetchInfo;
        if(lastID_Long > -1) {
            obDataFetchInfo = new JSONObject();
            try {
                if(obAcc.getOnlineDataFetchInfo() != null) {
                    obDataFetchInfo = new JSONObject(obAcc.getOnlineDataFetchInfo());
                }
                obDataFetchInfo.put(GalleTiaBankService.kFetchInfoKeyLastestTransactionId, lastID_Long);
            } catch (JSONException e) {
                Log.e(TAG, "acceptTransactionsListFetchForAccount, could not make JSON: " + e.getMessage());
            }
        } else {
            obDataFetchInfo = null;
        }

        if(lastTx_Date != null) {
            if(obDataFetchInfo == null) obDataFetchInfo = new JSONObject();
            try {
                // The date is kept in whole seconds, so 1,000,000,999 ms is stored as 1000000.
                // fetchNewTransactionsForAccount multiplies by 1000 when reading it back, and the
                // milliseconds are lost.
                obDataFetchInfo.put(GalleTiaBankService.kFetchInfoKeyLastestTransactionMadeOnDate1970, lastTx_Date.getTime() / 1000);
            } catch (JSONException e) {
                Log.e(TAG, "acceptTransactionsListFetchForAccount, could not make JSON: " + e.getMessage());
            }
        }

        String obDataFetchInfoStr = obDataFetchInfo != null ? obDataFetchInfo.toString() : null;
        obAcc.setOnlineDataFetchInfo(obDataFetchInfoStr);
        // The account is persisted right away, so the next fetchNewTransactionsForAccount sees the
        // new position.
        ObdeTraManager.sharedManager().updateEntity(obAcc);
    }

    /**
     * Merges forex exchanges split over several investment legs into one "exchange" transaction.
     * Legs with a symbol, non-zero shares and a memo are grouped by memo, and only groups of two
     * or more are examined. The method returns the new exchange transactions and fills
     * outCombinedTransactions with the legs they replace, which the caller removes before adding
     * the exchanges.
     */
    private ArrayList<FDITransaction> detectAndCombineForexExchangeTransactions(ArrayList<FDITransaction> inTransactions, ArrayList<FDITransaction> outCombinedTransactions)
    {
        //Group investment transactions by memo
        HashMap<String, ArrayList<FDITransaction>> groupsDict = new HashMap<>();
        for (FDITransaction transaction : inTransactions) {
            if (transaction.investmentTransactionSymbol != null && transaction.investmentTransactionSymbol.length() > 0
                    && transaction.investmentNumberOfShares.doubleValue() != 0.0 && transaction.memo != null
                    && transaction.memo.length() > 0) {
                String key = String.format("%s", transaction.memo);
                ArrayList<FDITransaction> group = groupsDict.get(key);
                if (group == null) {
                    group = new ArrayList<>();
                    groupsDict.put(key, group);
                }
                group.add(transaction);
            }
        }

        //Keep only groups with at least two transactions
        HashMap<String, ArrayList<FDITransaction>> exchangeGroupsDict = new HashMap<>(groupsDict);
        for (Map.Entry<String, ArrayList<FDITransaction>> entry : groupsDict.entrySet()) {
            if (entry.getValue().size() < 2) {
                exchangeGroupsDict.remove(entry.getKey());
            }
        }

        ArrayList<FDITransaction> exchangeTransactions = new ArrayList<>();
        HashSet<FDITransaction> combinedTransactions = new HashSet<>();
        for (Map.Entry<String, ArrayList<FDITransaction>> entry : exchangeGroupsDict.entrySet()) {
            Double commission = null;
            FDITransaction fromTransaction = null;
            FDITransaction toTransaction = null;
            FDITransaction feeTransaction = null;
            // Within a group, a leg with mode "fee" is the fee, a negative amount is the source
            // and a positive amount is the target. A later leg of the same kind overwrites an
            // earlier one, and a zero-amount leg that is not a fee is ignored. An exchange is
            // built only when both source and target exist.
            for (FDITransaction transaction : entry.getValue()) {
                if (transaction.mode != null && transaction.mode.equals("fee")) {
                    feeTransaction = transaction;
                    continue;
                }
                if (transaction.getAmount() < 0.0) {
                    fromTransaction = transaction;
                    continue;
                }
                if (transaction.getAmount() > 0.0) {
                    toTransaction = transaction;
                }
            }

            if (fromTransaction != null && toTransaction != null) {
                FDITransaction exchangeTransaction = new FDITransaction();
                long fromId = Long.parseLong(fromTransaction.getID());
                long toId = Long.parseLong(toTransaction.getID());
                // The combined exchange takes the ID of whichever side has the higher numeric ID.
                // On equal IDs it takes the side with the later date. Both IDs must parse as long,
                // otherwise parseLong throws.
                exchangeTransaction.setID(fromTransaction.getID() != null && fromId > toId ? fromTransaction.getID()
                        : fromId < toId ? toTransaction.getID()
                        : DateHelper.isDateLaterThanDate(fromTransaction.getDate(), toTransaction.getDate())
                        ? fromTransaction.getID() : toTransaction.getID());
                // Example: source -100 with symbol "USD" and -100 shares, target 90 with "EUR" and
                // 90 shares, fee -1 with "EUR" and -0.5 shares. They give an exchange of amount
                // -100 and original -100 "USD" into 90 "EUR", with commission 0.5, commission
                // currency "EUR" and commission amount 1.
                exchangeTransaction.investmentTransactionType = "exchange";
                exchangeTransaction.desc = fromTransaction.desc;
                exchangeTransaction.memo = fromTransaction.memo;
                exchangeTransaction.payeeName = fromTransaction.payeeName;
                exchangeTransaction.setDate(fromTransaction.getDate());
                exchangeTransaction.setAmount(fromTransaction.getAmount());
                exchangeTransaction.setOriginalAmount(fromTransaction.investmentNumberOfShares);
                exchangeTransaction.setOriginalCurrency(fromTransaction.investmentTransactionSymbol);
                exchangeTransaction.investmentTransactionSymbol = fromTransaction.investmentTransactionSymbol;
                exchangeTransaction.investmentNumberOfShares = fromTransaction.investmentNumberOfShares;
                exchangeTransaction.investmentExchangeTransactionToSymbol = toTransaction.investmentTransactionSymbol;
                exchangeTransaction.investmentExchangeToNumberOfShares = toTransaction.investmentNumberOfShares;
                if (feeTransaction != null) {
                    if (feeTransaction.investmentNumberOfShares != null) {
                        commission = Math.abs(feeTransaction.investmentNumberOfShares.doubleValue());
                    }
                    exchangeTransaction.investmentCommission = commission;
                    exchangeTransaction.investmentCommissionCurrency = feeTransaction.investmentTransactionSymbol;
                    exchangeTransaction.investmentCommissionAmount = Math.abs(feeTransaction.getAmount());
                }
                exchangeTransactions.add(exchangeTransaction);
                // All legs used, including the fee, go to the removal set, so none of them is
                // imported separately next to the exchange.
                combinedTransactions.add(fromTransaction);
                combinedTransactions.add(toTransaction);
                if (feeTransaction != null) {
                    combinedTransactions.add(feeTransaction);
                }
            }
        }

        if (outCombinedTransactions != null) {
            outCombinedTransactions.clear();
            outCombinedTransactions.addAll(combinedTransactions);
        }
        return exchangeTransactions;
    }

    /**
     * Fetches every transaction of one account. A null account, online account or user returns
     * without calling the delegate. Unlike fetchNewTransactionsForAccount it neither filters by
     * account id nor merges forex legs. The saved position is updated only when completeBlock
     * returns true.
     */
    @Override
    public void fetchAllTransactionsForAccount(final Account account, final OnlineBankService.OnlineBankServiceDelegate delegate)  {
        if(account == null) {
            return;
        }
        OnlineBankAccount onlineAccount = account.getOnlineBankAccount();
        if(onlineAccount == null) {
            return;
        }
        try {
            OnlineBankUser onlineUser = onlineAccount.getOnlineUser();
            if(onlineUser == null) {
                return;
            }
            JSONObject fetchUserInfo = new JSONObject(onlineUser.getOnlineDataFetchInfo());
            String accountId = account.getOnlineBankAccount().getAccountId_onlineBank();

            String customerSecret = ((GalleTiaBankConnectionInfo) this.connectionInfo).getCustomerSecret();
            String loginId = account.getOnlineBankAccount().getOnlineUser().getUserId();
            String loginSecret = fetchUserInfo.has("login_secret") ? fetchUserInfo.getString("login_secret") : null;
            seRequestManager.fetchAllTransactions(customerSecret, loginId, loginSecret, accountId, new FetchTransactionsResult() {
                @Override
                public void onSuccess(List<SETransaction> transactions) {
                    if(transactions instanceof List) {
                        // The cast requires the SDK to deliver an ArrayList; any other List type
                        // throws ClassCastException in this callback.
                        ArrayList<SETransaction> seTransactions = (ArrayList<SETransaction>) transactions;
                        ArrayList<FDITransaction> fdiTxs = new ArrayList<>();
                        OnlineBank onlineBank = account.getOnlineBank();
                        for (SETransaction seTransaction : seTransactions) {
                            fdiTxs.add(SETransactionToFDITransaction(seTransaction, onlineBank));
                        }
                        if (delegate.completeBlock(-1, fdiTxs)) {
                            acceptTransactionsListFetchForAccount(account, fdiTxs);
                        }
                    }
                }

                @Override
                public void onFailure(SEApiError e) {
                    delegate.completeBlockError(-1, SEErrorToNSError(e));
                }
            });

        } catch (JSONException e) {
            if(delegate != null) {
                delegate.completeBlockError(-1, new NSError("AccountId or LoginSecret is nil", 1));
            }
            Log.e(TAG, "JSONException error: " + e.getMessage(), e);
        }
    }

    /**
     * This service cannot list accounts by bank code, so the delegate, which must be non-null,
     * always gets code -5 in SELocalErrorDomain.
     */
    @Override
    public void fetchAllBankAccountsForBankCode(String bankCode, OnlineBankService.OnlineBankServiceDelegate delegate) {
        NSError error = new NSError("SELocalErrorDomain", -5, "SE does not support this method");
        delegate.completeBlockError(-1, error);
    }

    @Override
    public void startRefreshWithMFACheck(OnlineBankConnectionInfo info, CompleteBlock<String> onNeedLoginOrPassword, StartRefreshWithMFACheckDelegate onNeedQuestionAnswered, CompleteBlock<String> onNeedMfaQuestion, CompleteBlock<NSError> onErrorBlock) {

    }

    /**
     * Incremental fetch for one account. With a saved lastest_tr_id above 0 it requests
     * transactions starting from that id plus one, so 1200 gives "1201"; without one it fetches
     * everything. preCompletionBlock then keeps this account's transactions only, merges forex
     * legs, hands the list to the delegate and saves the new position if the delegate accepts it.
     */
    @Override
    public void fetchNewTransactionsForAccount(final Account account, final OnlineBankService.OnlineBankServiceDelegate delegate)  {
        final OnlineBankAccount bankAccount = account.getOnlineBankAccount();

        FetchTransactionsResult preCompletionBlock = new FetchTransactionsResult() {
            @Override
            public void onSuccess(List<SETransaction> transactions) {
                if(transactions instanceof List) {
                    ArrayList<FDITransaction> newTransactionsArray = new ArrayList<>();
                    OnlineBank onlineBank = account.getOnlineBank();
                    for (SETransaction seTransactionIter : transactions) {
                        // Account ids are compared ignoring case, and transactions without an
                        // account id are dropped.
                        if (seTransactionIter.getAccountId() == null || !seTransactionIter.getAccountId().equalsIgnoreCase(bankAccount.getAccountId_onlineBank()))
                            continue;

                        newTransactionsArray.add(SETransactionToFDITransaction(seTransactionIter, onlineBank));
                    }

                    ArrayList<FDITransaction> forexTransactionsToRemove = new ArrayList<>();
                    ArrayList<FDITransaction> forexTransactionsToAdd = detectAndCombineForexExchangeTransactions(newTransactionsArray, forexTransactionsToRemove);

                    // Legs consumed by a merged exchange are removed before the exchange is added,
                    // so each leg is counted once.
                    newTransactionsArray.removeAll(forexTransactionsToRemove);
                    newTransactionsArray.addAll(forexTransactionsToAdd);

                    if (delegate.completeBlock(-1, newTransactionsArray)) {
                        acceptTransactionsListFetchForAccount(account, newTransactionsArray);
                    }
                }
            }

            @Override
            public void onFailure(SEApiError e) {
                delegate.completeBlockError(-1, SEErrorToNSError(e));
            }
        };

        try {
            JSONObject fetchUserInfo = new JSONObject(bankAccount.getOnlineUser().getOnlineDataFetchInfo());
            JSONObject fetchInfo = new JSONObject();
            if(bankAccount.getOnlineDataFetchInfo()!= null && bankAccount.getOnlineDataFetchInfo().trim().length() > 0) {
                fetchInfo = new JSONObject(bankAccount.getOnlineDataFetchInfo());
            }

            String customerSecret = ((GalleTiaBankConnectionInfo) this.connectionInfo).getCustomerSecret();
            String loginId = bankAccount.getOnlineUser().getUserId();
            String loginSecret = fetchUserInfo.has("login_secret") ? fetchUserInfo.getString("login_secret") : null;
            String accountId = bankAccount.getAccountId_onlineBank();
            Long lastTxId = fetchInfo.has("lastest_tr_id") && !fetchInfo.isNull("lastest_tr_id") ?
                    fetchInfo.getLong("lastest_tr_id") : null;

            if (lastTxId != null && lastTxId > 0) {
                final JSONObject finalFetchInfoAccountDict = fetchInfo;
                final String finalLoginSecret = loginSecret;
                seRequestManager.fetchTransactions(customerSecret, loginId, loginSecret, accountId, Long.toString(lastTxId + 1), new FetchTransactionsResult() {
                    @Override
                    public void onSuccess(final List<SETransaction> transactions) {
                        // When a made-on date is also saved, the whole history is fetched as well.
                        // Transactions made from five days before that date onward are added,
                        // except ids the incremental call already returned. A saved 1,000,000
                        // seconds becomes 1,000,000,000 ms, and the window starts at 568,000,000
                        // ms.
                        Long lastTrxMadeOnDate = null;
                        Date entryDate = null;

                        if (finalFetchInfoAccountDict.has(kFetchInfoKeyLastestTransactionMadeOnDate1970)) {
                            try {
                                lastTrxMadeOnDate = finalFetchInfoAccountDict.getLong(kFetchInfoKeyLastestTransactionMadeOnDate1970) * 1000;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if(lastTrxMadeOnDate != null) {
                            entryDate = new Date(lastTrxMadeOnDate);
                        }

                        if(entryDate != null) {
                            final Date initialEntryDate = new Date(entryDate.getTime() - SE_TRANSACTIONS_FETCH_OVERLAP_SEC);
                            // distantFuture as the upper bound means any date at or after the
                            // window start qualifies.
                            Date finalEntryDate = DateHelper.distantFuture();

                            try {
                                seRequestManager.fetchAllTransactions(customerSecret, loginId, finalLoginSecret, accountId, new FetchTransactionsResult() {
                                    @Override
                                    public void onSuccess(List<SETransaction> allTransactions) {
                                        if(allTransactions instanceof ArrayList) {
                                            Set<String> lastRefreshTxIdsSet = new HashSet<>();

                                            if(transactions != null) {
                                                for (SETransaction seTransactionIter : transactions) {
                                                    lastRefreshTxIdsSet.add(seTransactionIter.getId());
                                                }
                                            }

                                            ArrayList<SETransaction> actualReallyNewTransactionsArray = new ArrayList<>();

                                            for (SETransaction seTransactionIter : allTransactions) {
                                                if (lastRefreshTxIdsSet.contains(seTransactionIter.getId())) //already sent
                                                    continue;

                                                if (DateHelper.isDateLaterOrSameAsDate(seTransactionIter.getMadeOnDate(), initialEntryDate) && DateHelper.isDateEarlierThanDate(seTransactionIter.getMadeOnDate(), finalEntryDate)) {
                                                    actualReallyNewTransactionsArray.add(seTransactionIter);
                                                }
                                            }

                                            // Window transactions come first and the incremental
                                            // result is appended after them. A failure of the
                                            // second request reaches the delegate through
                                            // preCompletionBlock.
                                            ArrayList<SETransaction> finalList = new ArrayList<>(actualReallyNewTransactionsArray);
                                            finalList.addAll(transactions);

                                            preCompletionBlock.onSuccess(finalList);
                                        }
                                    }

                                    @Override
                                    public void onFailure(SEApiError e) {
                                        preCompletionBlock.onFailure(e);
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(TAG, "JSONException error: " + e.getMessage(), e);
                            }
                        } else {
                            // Without a saved date the incremental result is used as it is.
                            preCompletionBlock.onSuccess(transactions);
                        }
                    }

                    @Override
                    public void onFailure(SEApiError e) {
                        delegate.completeBlockError(-1, SEErrorToNSError(e));
                    }
                });
            } else {
                seRequestManager.fetchAllTransactions(customerSecret, loginId, loginSecret, accountId, preCompletionBlock);
            }

        } catch (Exception e) {
            // Errors here, such as fetch info that is not valid JSON, are only logged, and the
            // delegate is not called.
            Log.e(TAG, "JSONException error: " + e.getMessage(), e);
        }
    }

    /**
     * Lists the accounts of the connection held in connectionInfo, which must be a
     * GalleTiaBankConnectionInfo. A result that is not an ArrayList is reported as "Incorrect
     * response".
     */
    @Override
    public void fetchBankAccountsComplete(final OnlineBankServiceDelegate delegate) {
        String customerSecret = ((GalleTiaBankConnectionInfo) this.connectionInfo).getCustomerSecret();
        String loginId = ((GalleTiaBankConnectionInfo) this.connectionInfo).getLoginId();
        String loginSecret = ((GalleTiaBankConnectionInfo) this.connectionInfo).getLoginSecret();
        seRequestManager.fetchAccounts(null, customerSecret, loginId, loginSecret, new FetchAccountsResult() {
            @Override
            public void onSuccess(List<SEAccount> result) {
                if(delegate != null) {
                    if (result instanceof ArrayList) {
                        ArrayList<SEAccount> accountsArray = (ArrayList<SEAccount>) result;
                        ArrayList<OnlineBankAccountInfo> retAccountInfoArray = new ArrayList<>();

                        if(accountsArray != null) {
                            for (SEAccount inSEAccount : accountsArray) {
                                OnlineBankAccountInfo accInfoNew = SEAccountToAccountInfo(inSEAccount);
                                retAccountInfoArray.add(accInfoNew);
                            }
                        }

                        delegate.completeBlock(-1, retAccountInfoArray);
                    } else {
                        delegate.completeBlockError(-1, new NSError("Incorrect response", false));
                    }
                }
            }

            @Override
            public void onFailure(SEApiError e) {
                if(delegate != null) {
                    delegate.completeBlockError(-1, SEErrorToNSError(e));
                }
            }
        });
    }

    /**
     * Fetches the connection, then its last consent, and builds user info from the first
     * connection. If the consent fetch fails, user info is still delivered, built with a null
     * consent, so an "active" connection then shows status 1. An empty connection list gives a
     * "ConnectionNotFound" error.
     */
    @Override
    public void fetchBankUserComplete(int accountIdFilter, final OnlineBankServiceDelegate delegate) {
        String loginSecret = ((GalleTiaBankConnectionInfo) this.connectionInfo).getLoginSecret();
        String loginId = ((GalleTiaBankConnectionInfo) this.connectionInfo).getLoginId();
        String customerSecret = ((GalleTiaBankConnectionInfo) this.connectionInfo).getCustomerSecret();

        seRequestManager.fetchConnection(customerSecret, loginId, loginSecret, new FetchConnectionsResult() {
            @Override
            public void onSuccess(final List<SEConnection> connections) {
                if(connections.size() > 0 && connections.get(0) != null)
                {
                    final SEConnection connection = connections.get(0);
                    seRequestManager.fetchConsent(customerSecret, loginId, loginSecret, connection.getLastConsentId(), new FetchConsentResult() {
                        @Override
                        public void onSuccess(SEConsent result) {
                            if(!connections.isEmpty()) {
                                OnlineBankUserInfo obtainedUserInfo = SELoginToOnlineBankUserInfo(connection, result);

                                if(delegate != null) {
                                    delegate.completeBlock(-1, obtainedUserInfo);
                                }
                            } else if(delegate != null) {
                                delegate.completeBlockError(-1, new NSError("Incorrect response", false));
                            }
                        }

                        @Override
                        public void onFailure(SEApiError e) {
                            OnlineBankUserInfo obtainedUserInfo = SELoginToOnlineBankUserInfo(connection, null);
                            if(delegate != null) {
                                delegate.completeBlock(-1, obtainedUserInfo);
                            }
                        }
                    });

                } else {
                    if(delegate != null) {
                        delegate.completeBlockError(-1, new NSError("ConnectionNotFound", false));
                    }
                }
            }

            @Override
            public void onFailure(SEApiError e) {
                if(delegate != null) {
                    delegate.completeBlockError(-1, SEErrorToNSError(e));
                }
            }
        });
    }

    /**
     * Delivers the provider list and downloads it when needed. The cache file is prepared as in
     * getCachedDataProviders. The list counts as outdated when more than 24 hours (86,400,000 ms)
     * have passed since the last update or when none is recorded. The file is read on the thread
     * pool, and the decisions run in onPostExecute on the main thread.
     */
    @Override
    public void fetchBanksDataProviders(final OnlineBankService.OnlineBankServiceDelegate delegate) {
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        lastBanksUpdate = null;
        if (prefs.contains(serviceBanksLastUpdateDatePreffsName())) {
            lastBanksUpdate = new Date(prefs.getLong(serviceBanksLastUpdateDatePreffsName(), 0));
        }

        boolean needToRewriteCacheFile = !prefs.getBoolean(userDefaultsBankFileRewriteKey, false);
        File cacheFile = null;

        try {
            String fileCachePath = AppDelegate.getContext().getFilesDir().toString().concat(PROVIDERS_DATA_FILE_NAME).replace("//", "/");
            cacheFile = new File(fileCachePath);

            if (!cacheFile.exists() || needToRewriteCacheFile) {
                try {
                    copyFile(PROVIDERS_DATA_FILE_NAME, cacheFile);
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

        boolean needRefresh;
        if (this.lastBanksUpdate != null) {
            long timeSinceUpdate = new Date().getTime() - lastBanksUpdate.getTime();
            needRefresh = timeSinceUpdate > 60 * 60 * 24 * 1000;
        } else {
            needRefresh = true;
        }
        final File finalFileCache = cacheFile;
        final boolean banksListOutdated = needRefresh;

        final Date nowDate = new Date();


        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    sCachedDataProviders = readProvidersFromSource(finalFileCache);
                } catch (Exception e) {

                }
               return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Log.e(TAG, "banksListOutdated: " + banksListOutdated);

                // There are three outcomes. A current non-empty list is delivered directly. An
                // outdated non-empty list is delivered at once and then refreshed, so the delegate
                // can get completeBlock twice. An empty or unreadable list triggers a full
                // download, and the delegate hears only the download's result.
                if (sCachedDataProviders != null && sCachedDataProviders.size() > 0 && !banksListOutdated) {
                    Log.e(TAG, "SE: banks list is up to date. Using cached list.");
                    if (delegate != null) {
                        delegate.completeBlock(-1, sCachedDataProviders);
                    }
                } else {
                    if (sCachedDataProviders != null && sCachedDataProviders.size() != 0) { //Outdated non-empty list
                        Log.e(TAG, String.format("SE: banks list is outdated. Last update: %s. Doing fetch of updated banks...", lastBanksUpdate));

                        if (delegate != null) {
                            delegate.completeBlock(-1, sCachedDataProviders);
                        }

                        // The fixed fallback date only makes sure that
                        // fetchBanksDataProvidersUpdatedAfterDate takes its non-null branch.
                        if (lastBanksUpdate == null) {
                            lastBanksUpdate = DateHelper.dateWithYear(2015, 5, 24);
                        }

                        if (!sUpdateInProgress) {
                            sUpdateInProgress = true;
                            fetchBanksDataProvidersUpdatedAfterDate(lastBanksUpdate, new OnlineBankService.OnlineBankServiceDelegate() {
                                @Override
                                public boolean completeBlock(int progressStep, final Object updatedProvidersArray) {
                                    // Merges by provider code: fetched entries replace cached ones
                                    // with the same code, and new codes are added, so cached {A,
                                    // B} plus fetched {B', C} gives {A, B', C} in HashMap order.
                                    // The result is archived to the cache file. The stored update
                                    // time is nowDate, taken before the download started.
                                    final Map<String, OnlineBankInfo> resultBanksDict = new HashMap<>();

                                    for (OnlineBankInfo banksInfo : sCachedDataProviders) {
                                        resultBanksDict.put(banksInfo.getCode(), banksInfo);
                                    }

                                    for (OnlineBankInfo banksInfo : (ArrayList<OnlineBankInfo>) updatedProvidersArray) {
                                        resultBanksDict.put(banksInfo.getCode(), banksInfo);
                                    }

                                    synchronized (this) {
                                        sCachedDataProviders.clear();
                                        sCachedDataProviders.addAll(resultBanksDict.values());
                                        archiveRootObject(finalFileCache, sCachedDataProviders);

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putLong(serviceBanksLastUpdateDatePreffsName(), nowDate.getTime());
                                        editor.apply();
                                    }

                                    if (delegate != null) {
                                        delegate.completeBlock(-1, sCachedDataProviders);
                                    }

                                    sUpdateInProgress = false;

                                    return true;
                                }

                                @Override
                                public void completeBlockError(int progressStep, NSError error) {
                                    // On failure the flag is cleared, and a non-empty cache still
                                    // counts as success: the delegate gets the cached list a
                                    // second time instead of the error.
                                    sUpdateInProgress = false;

                                    if (delegate != null) {
                                        if (sCachedDataProviders != null && sCachedDataProviders.size() > 0) {
                                            delegate.completeBlock(-1, sCachedDataProviders);
                                        } else {
                                            delegate.completeBlockError(-1, error);
                                        }
                                    }
                                }
                            });

                        } else {
                            if (delegate != null) {
                                delegate.completeBlockError(-1, new NSError("Banks list update in progress.", 1));
                            }
                        }
                    } else {
                        //No banks list found. Doing full fetch.

                        Log.e(TAG, "SE: no banks list found. Doing full download.");

                        if (!sUpdateInProgress) {
                            sUpdateInProgress = true;
                            fetchAllBanksDataProviders(new OnlineBankService.OnlineBankServiceDelegate() {
                                @Override
                                public boolean completeBlock(int progressStep, Object ret) {
                                    Log.e(TAG, "completeBlock");
                                    // A full download replaces the static list with a new one
                                    // holding the downloaded providers, archives it and records
                                    // nowDate as the update time.
                                    synchronized (this) {
                                        sCachedDataProviders = new ArrayList<>();
                                        sCachedDataProviders.addAll((ArrayList<OnlineBankInfo>) ret);
                                        archiveRootObject(finalFileCache, sCachedDataProviders);

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putLong(serviceBanksLastUpdateDatePreffsName(), nowDate.getTime());
                                        editor.apply();
                                    }

                                    if (delegate != null) {
                                        delegate.completeBlock(-1, sCachedDataProviders);
                                    }

                                    sUpdateInProgress = false;
                                    return true;
                                }

                                @Override
                                public void completeBlockError(int progressStep, NSError error) {
                                    sUpdateInProgress = false;
                                    Log.e(TAG, "completeBlockError");
                                    if (delegate != null) {
                                        delegate.completeBlockError(progressStep, error);
                                    }
                                }
                            });
                        } else {
                            if (delegate != null) {
                                delegate.completeBlockError(-1, new NSError("Banks list update in progress.", 1));
                            }
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rebuilds connection info from a bank user. The login id comes from the user id, and the two
     * secrets come from the fetch-info JSON written by onlineDataFetchInfoForConnection. A missing
     * key or bad JSON is logged, and the fields not yet read stay unset.
     */
    @Override
    public OnlineBankConnectionInfo connectionInfoFromBankUser(OnlineBankUser bankUser) {
        GalleTiaBankConnectionInfo ret = new GalleTiaBankConnectionInfo();

        try {
            JSONObject connectionInfo = new JSONObject(bankUser.getOnlineDataFetchInfo());
            ret.setLoginId(bankUser.getUserId());
            ret.setLoginSecret(connectionInfo.getString(GalleTiaBankService.kFetchInfoKeyLoginSecret));
            ret.setCustomerSecret(connectionInfo.getString(GalleTiaBankService.kFetchInfoKeyCustomerSecret));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException error: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, "Exception error: " + e.getMessage(), e);
        }

        return ret;
    }

    /**
     * Asks the server to refresh account and transaction details for the connection in
     * connectionInfo. A GalleTiaLoginFetchingDelegate is registered before the request. On success
     * the connection's last consent is fetched, and the delegate gets user info, built with a null
     * consent when that fetch fails. All failure callbacks go through onError.
     */
    @Override
    public void refreshBankUserData(OnlineBankUser bankUser, final OnlineBankService.OnlineBankServiceDelegate delegate)  {
        final String customerSecret =  ((GalleTiaBankConnectionInfo)connectionInfo).getCustomerSecret();
        final String loginId =  ((GalleTiaBankConnectionInfo)connectionInfo).getLoginId();
        final String loginSecret =  ((GalleTiaBankConnectionInfo)connectionInfo).getLoginSecret();

        final GalleTiaLoginFetchingDelegate localDelegate = new GalleTiaLoginFetchingDelegate();
        localDelegate.loginSecret = loginSecret;
        // When called with an SEConnection, this block fetches its consent, reports the user info
        // and removes the tracked entry. It returns false.
        localDelegate.successBlock = new OnlineBankService.OnlineBankServiceDelegate() {

            @Override
            public boolean completeBlock(int progressStep, Object connectionObj) {
                final SEConnection connection = (SEConnection)connectionObj;
                seRequestManager.fetchConsent(customerSecret, loginId, loginSecret, connection.getLastConsentId(), new FetchConsentResult() {
                    @Override
                    public void onSuccess(SEConsent result) {
                        if(delegate != null) {
                            delegate.completeBlock(-1, SELoginToOnlineBankUserInfo(connection, result));
                        }
                    }

                    @Override
                    public void onFailure(SEApiError e) {
                        delegate.completeBlockError(-1, SEErrorToNSError(e));
                    }
                });
                refreshFetchDelegatesArray.remove(localDelegate);
                return false;
            }

            @Override
            public void completeBlockError(int progressStep, NSError error) {

            }
        };

        localDelegate.errorBlock = new OnlineBankService.OnlineBankServiceDelegate() {
            @Override
            public boolean completeBlock(int progressStep, Object ret) {
                return false;
            }

            @Override
            public void completeBlockError(int progressStep, NSError error) {
                refreshFetchDelegatesArray.remove(localDelegate);
                if(delegate != null) {
                    delegate.completeBlockError(progressStep, error);
                }
            }
        };

        // Registered before the request so that onError can remove it whatever the outcome.
        refreshFetchDelegatesArray.add(localDelegate);

        try {
            String[] seTypes = {"account_details", "transactions_details"};
            seRequestManager.refreshConnectionWithSecret(customerSecret, loginId, loginSecret, seTypes, new RefreshConnectionResult() {

                @Override
                public void onRefreshSuccess(final SEConnection login) {
                    if(login instanceof SEConnection) {
                        seRequestManager.fetchConsent(customerSecret, loginId, loginSecret, login.getLastConsentId(), new FetchConsentResult() {

                            @Override
                            public void onSuccess(SEConsent result) {
                                delegate.completeBlock(-1, SELoginToOnlineBankUserInfo(login, result));

                            }

                            @Override
                            public void onFailure(SEApiError e) {
                                delegate.completeBlock(-1, SELoginToOnlineBankUserInfo(login, null));
                            }
                        });
                    }
                }

                @Override
                public void onInteractiveStepFailure(SEApiError e) {
                    onError(e);
                }

                @Override
                public void onConnectionStateFetchError(SEApiError e) {
                    onError(e);
                }

                @Override
                public void provideInteractiveData(SEStage stage) {

                }

                @Override
                public void onRefreshFailure(SEApiError e) {
                    onError(e);
                }

                // "ConnectionCannotBeRefreshed" becomes an
                // OnlineBankRefreshErrorWaitRefreshTimeout error carrying the next refresh date
                // under "next_refresh_date". That date comes from the error, or is five minutes
                // (300,000 ms) from now. Every other error goes through SEErrorToNSError.
                public void onError(SEApiError e) {
                    refreshFetchDelegatesArray.remove(localDelegate);

                    if(delegate != null) {
                        if(e.getErrorClass() != null && e.getErrorClass().equals("ConnectionCannotBeRefreshed")) {
                            Date nextPossibleRefreshDate = null;
                            try {
                                if(e != null && e.getNextRefreshPossibleAt() != null) {
                                    nextPossibleRefreshDate = e.getNextRefreshPossibleAt();
                                }
                            } catch (Exception eInner) {
                                Log.e(TAG, "refreshBankUserData: " + eInner.getMessage());
                            }
                            if(nextPossibleRefreshDate == null) {
                                nextPossibleRefreshDate = new Date(new Date().getTime() + 60 * 5 * 1000);
                            }

                            HashMap<String, Object> userInfo = new HashMap<>();
                            userInfo.put("next_refresh_date", nextPossibleRefreshDate);

                            NSError error = new NSError("Next refresh possible only at " + nextPossibleRefreshDate, OnlineBankRefreshErrorWaitRefreshTimeout, userInfo);
                            delegate.completeBlockError(-1, error);
                        } else {
                            delegate.completeBlockError(-1, SEErrorToNSError(e));
                        }
                    }
                }

            });
        } catch (Exception e) {
            Log.e(TAG, "refreshBankUserData error: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes a bank user's connection. The login secret is first recorded in the unused list, and
     * then a server deletion is attempted. Only a successful deletion removes the secret again, so
     * after a failure processLoginSecretsFromUnusedList can retry it. The sync email falls back to
     * the service user's login.
     */
    @Override
    public void deleteBankUser(OnlineBankUser bankUser) {
        try {
            JSONObject fetchInfo = new JSONObject(bankUser.getOnlineDataFetchInfo());

            String customerSecret = ((GalleTiaBankConnectionInfo) this.connectionInfo).getCustomerSecret();
            String loginSecret = fetchInfo.has("login_secret") ? fetchInfo.getString("login_secret") : null;
            String userId = bankUser.getUserId();
            String syncEmail = bankUser.getOnlineBank() != null && bankUser.getOnlineBank().getUser().getSyncLogin() != null ? bankUser.getOnlineBank().getUser().getSyncLogin() : null;
            if(syncEmail == null) {
                syncEmail = user.getSyncLogin();
            }
            addLoginSecretToUnusedList(loginSecret, userId, syncEmail);
            processLoginSecretFromUnusedList(customerSecret, loginSecret, userId, syncEmail);

        } catch (JSONException e) {
            Log.e(TAG, "JSONException error: " + e.getMessage(), e);
        }
    }

    /**
     * Uses the same record-then-delete order for callers that already hold the secrets.
     */
    @Override
    public void deleteBankUserWithConnectionSecret(String customerSecret, String loginSecret, String loginId, String syncEmail) {
        addLoginSecretToUnusedList(loginSecret, loginId, syncEmail);
        processLoginSecretFromUnusedList(customerSecret, loginSecret, loginId, syncEmail);
    }

    /**
     * Creates the server customer. The delegate gets a map with "userId" set to loginId and "data"
     * set to a JSON object holding id, identifier and secret; "data" is null if that JSON could
     * not be built.
     */
    @Override
    public void createServiceUserWithLogin(final String loginId, String fullName, String phone, final OnlineBankService.OnlineBankServiceDelegate delegate) {
        seRequestManager.createCustomer(loginId, new CreateCustomerResult() {
            @Override
            public void onSuccess(String id, String identifier, String secretKey) {
                if(delegate != null) {
                    JSONObject infoObj = null;
                    try {
                        infoObj = (new JSONObject()).put("id", id).put("identifier", identifier).put("secret", secretKey);
                    } catch (Exception e) {
                        Log.e(TAG, "refreshBankUserData error: " + e.getMessage(), e);
                    }
                    HashMap<String, Object> userMap = new HashMap<>();
                    userMap.put("userId", loginId);
                    userMap.put("data", infoObj);

                    delegate.completeBlock(-1, userMap);
                }
            }

            @Override
            public void onFailure(SEApiError e) {
                if(delegate != null) {
                    delegate.completeBlockError(-1, SEErrorToNSError(e));
                }
            }
        });
    }

    /**
     * Retries deletion of every recorded secret with the given customer secret. Each confirmed
     * deletion removes its secret from the set.
     */
    public void processLoginSecretsFromUnusedList(String customerSecret){
        Set<String> secrets = loginsSecretsFromUnusedList();
        for(String secret : secrets){
            processLoginSecretFromUnusedList(customerSecret, secret, null, null);
        }
    }

    /**
     * Only a successful deletion removes the secret; a failure leaves it recorded for a later
     * retry.
     */
    public void processLoginSecretFromUnusedList(final String customerSecret, final String loginSecret, final String userId, final String syncEmail){
        seRequestManager.deleteConnection(customerSecret, loginSecret, new DeleteEntryResult() {
            @Override
            public void onSuccess(Boolean isSuccess, String code) {
                Log.d(TAG, "removeLoginWithSecret: success");
                removeLoginSecretFromUnusedList(loginSecret, userId, syncEmail);
            }

            @Override
            public void onFailure(SEApiError e) {
                Log.d(TAG, "removeLoginWithSecret: failure.");
            }
        });
    }

    /**
     * Removes a secret from the recorded set, working on a copy for the same getStringSet reason
     * as when adding. The preference is written only when the set was not empty, and a null secret
     * is ignored.
     */
    public void removeLoginSecretFromUnusedList(String loginSecret, String userId, String syncEmail)
    {
        SERequestManager.logSE("removeLoginSecretFromUnusedList:\n %s", Log.getStackTraceString(new Exception()));

        if(loginSecret == null)
        {
            return;
        }

        SharedPreferences data = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        Set<String> unusedLoginSecrets = new HashSet<>(data.getStringSet(kUnusedLoginsSecretsStorageKey, new HashSet<String>()));

        SERequestManager.logSE("removeLoginSecretFromUnusedList: unusedLogins before: %d", unusedLoginSecrets.size());

        if(unusedLoginSecrets.size() != 0)
        {
            unusedLoginSecrets.remove(loginSecret);

            SharedPreferences.Editor editor = data.edit();
            editor.putStringSet(kUnusedLoginsSecretsStorageKey, unusedLoginSecrets);
            editor.apply();
        }

        SERequestManager.logSE("removeLoginSecretFromUnusedList: unusedLogins after: %d", unusedLoginSecrets.size());
    }

    /**
     * Builds a 32-letter random login from SecureRandom, with each letter from 'a' to 'y' because
     * of % 25. verifyUsername then overwrites several positions, and the result is stored under
     * "login".
     */
    @Override
    public void generateCredentialsForUser(User user, HashMap<String, String> result) {
        String login = "";
        Random rnd = new SecureRandom();
        for(int i=0; i<32; i++) {
            login += (char) ((Math.abs(rnd.nextInt()) % 25) + 'a');
        }

        login = GalleTiaBankService.verifyUsername(login);

        result.put("login", login);
    }

    public static String verifyUsername(String username) {
        char[] array = username.toCharArray();
        char[] aplhabetArray = "rkilfexzastcmydwbuqjpgovhn".toCharArray();
        Random random = new Random();
        int m = random.nextInt(9);

        int i13 = 19;
        array[i13] = aplhabetArray[m];
        array[m+i13+1] = aplhabetArray[i13+1-m];

        String ip = URLHelper.getRealLocalIpAddress();
        String ipNumbers;
        int indexNumber;

        // Without an IP, or with no digits in it, the digits "1111" and index 0 are used, giving a
        // digit sum of 4.
        if(ip != null) {
            ipNumbers = ip.replaceAll("[^\\d]", "");
            if(ipNumbers != null && ipNumbers.length() > 0) {
                indexNumber = Character.getNumericValue(ipNumbers.charAt(ipNumbers.length() - 1));
            } else {
                ipNumbers = "1111";
                indexNumber = 0;
            }
        } else {
            ipNumbers = "1111";
            indexNumber = 0;
        }

        array[9+m] = aplhabetArray[indexNumber];
        array[m] = 'm';
        // The index 25 - lastDigit - m ranges from 8 to 25, so it stays inside the table.
        array[30] = aplhabetArray[aplhabetArray.length - indexNumber - m - 1];

        char[] ipArray = ipNumbers.toCharArray();
        int sum = 0;
        for (int i = 0; i < ipArray.length; i++) {
            sum += Character.getNumericValue(ipArray[i]);
        }
        // The sum of the IP digits is reduced to 0..9 before it selects a letter; m + 2*sum can
        // reach 26 (m 8, sum 9), which wraps to the first letter.
        sum %= 10;
        array[31] = aplhabetArray[(m + 2*sum) % aplhabetArray.length];

        return String.valueOf(array);
    }

    /**
     * Holds one refresh's callbacks and login secret while the refresh sits in
     * refreshFetchDelegatesArray.
     */
    private class GalleTiaLoginFetchingDelegate
    {
        OnlineBankServiceDelegate   errorBlock;
        OnlineBankServiceDelegate   successBlock;
        String                      loginSecret;
    }
}
