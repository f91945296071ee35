/*
 * Runs the web-page flow that connects, reconnects or refreshes an online-banking link for one
 * banking service. The intent extras decide the mode. startConnectionProcess picks a language
 * code, creates a fresh connection info object and calls requestToken. requestToken asks the
 * service's request manager for a session URL, either a lead session or a plain session depending
 * on the partner flag, and passes it to loadConnectPageWithURLString. The web view listener
 * records login id, secret and hash as each stage arrives. On the return redirect it either
 * notifies the shared manager and finishes, or moves on to account selection through tapNext.
 * Login secrets from new connections are queued in the service's unused list, and onBackPressed
 * and onResume hand that list back to the service for processing.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.analytics.HitBuilders;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaPartnerBankService;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NSString_MD5Addition;
import com.galletia.sdk.interfaces.ConnectSessionResult;
import com.galletia.sdk.model.SEApiError;
import com.galletia.sdk.model.SEConsent;
import com.galletia.sdk.model.Saltbridge;
import com.galletia.sdk.network.SERequestManager;
import com.galletia.sdk.webview.SEWebViewTools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Uses fields and helpers declared in OnlineBankConnectActivity: webView, progressDialog,
 * onlineBankService, onlineBankInfo, accountToConnect, accountToRefresh, onlineBankUserToReconnect
 * and didFailedWithError. This class assigns those fields in setupUI and setupDataFromBundle.
 */
public class GalleTiaConnectWebVCActivity extends OnlineBankConnectActivity {

    private final static String TAG = "GalleTiaConnectWebVCActivity";

    /**
     * Each mode has its own return URL. The same constant is given to session creation as the
     * redirect target and to loadConnectPageWithURLString as the success URL, so the page load and
     * the session in one flow always agree.
     */
    private static final String RETURN_FROM_CONNECT_URL = "http://returnhost.example/";
    private static final String RETURN_FROM_RECONECT_URL = "http://reconnect.cancel/";
    private static final String RETURN_FROM_REFRESH_URL = "http://refresh.cancel/";

    /**
     * Holds login id, secret, hash and customer secret for the current flow. It is created in
     * startConnectionProcess, and the listener callbacks, requestCreateTokenAndContinue and
     * onBackPressed dereference it, so they depend on that call having run first.
     */
    private GalleTiaBankConnectionInfo onlineBankConnectionInfo;
    /**
     * Stays "en" until startConnectionProcess replaces it with the detected or default locale
     * code. It is passed to every session request.
     */
    private String langCode = "en";
    /**
     * Set only by the error stage, which copies the credentials here before clearing them from
     * onlineBankConnectionInfo. onBackPressed can then still queue a failed new login for
     * processing.
     */
    private String failedLoginSecret = null;
    private String failedLoginId = null;

    @Override
    protected int getContentViewId() {
        // The layout comes from a different R class than the string resources used elsewhere in
        // this class.
        return com.brivivik.androidphone_free.R.layout.layout_salt_edge_connect_web;
    }

    @Override
    protected void hideContinueRefreshInBackgroundButton() {
        // Besides hiding the button, the web view's ABOVE rule is removed. Otherwise the page
        // would stay laid out above a view that is gone. RelativeLayout.LayoutParams.removeRule
        // exists from API 17, so on older devices the rule is left in place.
        continueInBackgroundButton.setVisibility(View.GONE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            lp.removeRule(RelativeLayout.ABOVE);
            webView.setLayoutParams(lp);
        }
    }

    /**
     * Returns the user id of the first online user of the placeholder bank stored under this
     * service id with bank id "-1". It returns an empty string when there is no such bank, the
     * bank has no users, or getUserId throws. The partner reconnect and refresh paths use the
     * result as the customer id.
     */
    private String findCustomerId() {
        String customerSecret = "";
        OnlineBank dummyBank = ObdeTraManager.sharedManager().onlineBankForOnlineBankingServiceId(onlineBankService.getServiceId(), "-1");
        if(dummyBank != null && dummyBank.getOnlineUsersCount() > 0) {
            OnlineBankUser activeOnlineUser = null;
            if(dummyBank.getOnlineUsersCount() > 0) {
                activeOnlineUser = dummyBank.getOnlineUsers().get(0);
            }
            if(activeOnlineUser != null) {
                try {
                    customerSecret = activeOnlineUser.getUserId();
                }catch (Exception e) {
                }
            }
        }
        return customerSecret;
    }

    /**
     * Reads the first placeholder user's fetch info as JSON and prefers "customer_id" over
     * "secret". For example, {"customer_id":"42","secret":"abc"} gives "42" and {"secret":"abc"}
     * gives "abc". A missing bank or user, neither key being present, or a parse error all give an
     * empty string, because exceptions are swallowed.
     */
    private String findCustomerSecret() {
        String customerSecret = "";
        OnlineBank dummyBank = ObdeTraManager.sharedManager().onlineBankForOnlineBankingServiceId(onlineBankService.getServiceId(), "-1");
        if(dummyBank != null && dummyBank.getOnlineUsersCount() > 0) {
            OnlineBankUser activeOnlineUser = null;
            if(dummyBank.getOnlineUsersCount() > 0) {
                activeOnlineUser = dummyBank.getOnlineUsers().get(0);
            }
            if(activeOnlineUser != null) {
                try {
                    JSONObject fetchInfoDict = new JSONObject(activeOnlineUser.getOnlineDataFetchInfo());
                    if(fetchInfoDict.has("customer_id"))
                        customerSecret = fetchInfoDict.getString("customer_id");
                    else if(fetchInfoDict.has("secret"))
                        customerSecret = fetchInfoDict.getString("secret");
                }catch (Exception e) {
                }
            }
        }
        return customerSecret;
    }

    /**
     * Loads aURLString into webView through SEWebViewTools and turns its stage callbacks into
     * updates of onlineBankConnectionInfo and of the shared manager. Reaching aSuccessURL triggers
     * onRedirectToReturnUrl. isPartner is read once here, so every callback of this page uses the
     * same rule for choosing the login hash.
     */
    private void loadConnectPageWithURLString(String aURLString, String aSuccessURL) {
        final Boolean isPartner = ((GalleTiaBankService)onlineBankService).seRequestManager.getIsPartner();
        SEWebViewTools.getInstance().initializeWithUrl(this, webView, aURLString, aSuccessURL, new SEWebViewTools.WebViewRedirectListener() {
            @Override
            public void onConnectSessionErrorStage(String errorClass) {
                // The credentials are copied before being cleared. Clearing empties both id and
                // secret, so a later return redirect in connecting mode reaches the final finish()
                // branch instead of tapNext.
                failedLoginSecret = onlineBankConnectionInfo.getLoginSecret();
                failedLoginId = onlineBankConnectionInfo.getLoginId();
                onlineBankConnectionInfo.setLoginHash("");
                onlineBankConnectionInfo.setLoginId("");
                onlineBankConnectionInfo.setLoginSecret("");

                // notify listeners that refresh for this online account failed
                // this is used in order to stop refresh animations for all listeners

                OnlineBankUser onlineUser = null;

                // The user to notify is the refreshed account's online user if there is one,
                // otherwise the reconnect user. A new connection has neither, so no refresh-failed
                // notification is posted.
                if(accountToRefresh != null && accountToRefresh.getOnlineBankAccount() != null) {
                    OnlineBankAccount obAccount = accountToRefresh.getOnlineBankAccount();
                    onlineUser = obAccount.getOnlineUser();
                }
                else if(onlineBankUserToReconnect != null) {
                    onlineUser = onlineBankUserToReconnect;
                }

                if(onlineUser != null) {
                    ObdeTraManager.sharedManager().notifyOnlineBankUserRefreshFailed(onlineUser);
                }

                // A generic -1 error in the online bank domain is reported, because the error
                // class string passed in is not forwarded.
                NSError error = new NSError("OnlineBankErrorDomain", -1);
                didFailedWithError(error, false, false);
            }

            @Override
            public void onConnectSessionFetchingStage(String loginId, String loginSecret, String loginHash, String customFields) {
                // Stores the credentials as they arrive. The hash is the login id for partner
                // services and the login secret otherwise; for example, with id "L1" and secret
                // "S1" a partner gets hash "L1". The loginHash and customFields arguments are not
                // read.
                User user = ObdeTraManager.sharedManager().getUser();
                onlineBankConnectionInfo.setLoginSecret(loginSecret);
                onlineBankConnectionInfo.setLoginId(loginId);
                onlineBankConnectionInfo.setLoginHash(isPartner ? loginId : loginSecret);
                // Only a new connection queues the secret in the service's unused list, keyed by
                // the sync login. onBackPressed and onResume later hand that list back to the
                // service for processing.
                if (accountToRefresh == null && onlineBankUserToReconnect == null) {
                    ((GalleTiaBankService) onlineBankService).addLoginSecretToUnusedList(loginSecret, loginId, user.getSyncLogin());
                }
            }

            @Override
            public void onConnectSessionStageChange(Saltbridge saltbridge, String s) {
                Log.e(TAG, "onConnectSessionStageChange: " + s);
            }

            @Override
            public void onConnectSessionSuccessStage(String loginId, String loginSecret, String customFields) {
                // The success stage goes through the fetching stage so a new connection's secret
                // is queued there as well, then sets id, secret and hash to the same values the
                // fetching stage produced.
                onConnectSessionFetchingStage(loginId, loginSecret, "", customFields);
                onlineBankConnectionInfo.setLoginId(loginId);
                onlineBankConnectionInfo.setLoginSecret(loginSecret);
                onlineBankConnectionInfo.setLoginHash(isPartner ? loginId : loginSecret);
            }

            @Override
            public boolean onRedirectToReturnUrl(String aUrl) {
                Log.e(TAG, "onRedirectToReturnUrl: " + aUrl);
                // reconnecting
                if(onlineBankUserToReconnect != null) {
                    ObdeTraManager.sharedManager().notifyOnlineBankUserReconnected(onlineBankUserToReconnect);
                    finish();
                }
                // refreshing
                else if(accountToRefresh != null) {
                    // If the refreshed account has no online bank account, the screen closes
                    // without any refreshed notification.
                    OnlineBankAccount onlineBankAccount = accountToRefresh.getOnlineBankAccount();
                    if(onlineBankAccount != null) {
                        ObdeTraManager.sharedManager().notifyOnlineBankUserRefreshed(onlineBankAccount.getOnlineUser());
                    }
                    finish();
                }
                // connecting
                else if((onlineBankConnectionInfo.getLoginId() != null && !onlineBankConnectionInfo.getLoginId().isEmpty() ) ||
                        (onlineBankConnectionInfo.getLoginSecret() != null && !onlineBankConnectionInfo.getLoginSecret().isEmpty())) {
                    tapNext(webView);
                }
                else {
                    finish();
                }
                return false;
            }
        });
    }

    /**
     * For error class "ConnectionNotFound", every local account linked to the reconnect user's
     * online accounts is disconnected from online banking. Then the converted error is reported
     * and the screen is left through super.onBackPressed. That call skips this class's override,
     * so neither the failed secret queuing nor the back analytics run. Finally a dialog with the
     * error message is shown when the message is non-empty.
     */
    private void onFailureAction(SEApiError error) {
        if(error != null && error.getErrorClass() != null) {
            if (error.getErrorClass().equals("ConnectionNotFound")) {
                for(OnlineBankAccount onlineAccount : onlineBankUserToReconnect.getOnlineAccounts()) {
                    Account account = onlineAccount.getAccount();
                    if(account != null) {
                        ObdeTraManager.sharedManager().disconnectAccountFromOnlineBaniking(account, false);
                    }
                }
            }
        }
        didFailedWithError(GalleTiaBankService.SEErrorToNSError(error), true, true);
        super.onBackPressed();

        if (error != null && error.getErrorMessage() != null &&
                !error.getErrorMessage().isEmpty()) {
            displayDialogOnTop(100, error.getErrorMessage(), R.string.BTN_DISMISS);
        }
    }

    /**
     * Turns a failed refresh into a reconnect. It sets onlineBankUserToReconnect from the
     * refreshed account's online user and runs requestToken again, which now takes the reconnect
     * branch because that branch is checked first. It returns false with nothing requested when
     * there is no account to refresh or no online user; in the second case the field is left null.
     * It returns true once the reconnect request has been issued.
     */
    private Boolean redirectToReconnectAfterFailedRefresh() {
        if(accountToRefresh == null) {
            return false;
        }
        onlineBankUserToReconnect = accountToRefresh.getOnlineBankAccount() != null ? accountToRefresh.getOnlineBankAccount().getOnlineUser() : null;
        if(onlineBankUserToReconnect == null) {
            return false;
        }
        requestToken();
        return true;
    }

    private void requestCreateTokenAndContinue(String userId, String customerSecretKey) {
        // The customer secret is stored first so the connection info carries it whichever session
        // type follows.
        onlineBankConnectionInfo.setCustomerSecret(customerSecretKey);
        // The consent covers account details and transaction details. Its from-date is the
        // provider's maximum fetch date, and it is set only when onlineBankInfo is present.
        final String scope[] = new String[2];
        scope[0] = "account_details";
        scope[1] = "transactions_details";
        SEConsent consent = new SEConsent(scope);
        if(onlineBankInfo != null) {
            consent.setFromDate(onlineBankInfo.getMaxFetchDate());
        }
        final SERequestManager requestManager = ((GalleTiaBankService)onlineBankService).seRequestManager;
        // A partner service opens a lead session keyed by the user id. Otherwise a connect session
        // keyed by the customer secret is opened. Either way the returned URL is loaded with the
        // connect return URL.
        if(requestManager.getIsPartner()) {
            requestManager.createLeadSession(userId, onlineBankInfo.getCode(), consent, langCode, RETURN_FROM_CONNECT_URL, new ConnectSessionResult() {
                @Override
                public void onSuccess(String connectUrl) {
                    loadConnectPageWithURLString(connectUrl, RETURN_FROM_CONNECT_URL);
                }

                @Override
                public void onFailure(SEApiError errorResponse) {
                    Log.e(TAG, "errorResponse: " + errorResponse);
                    // The alert appears only when the error carries a message, but the failure is
                    // reported whatever the error holds.
                    if (errorResponse != null && errorResponse.getErrorMessage() != null) {
                        new AlertDialog.Builder(GalleTiaConnectWebVCActivity.this)
                                .setMessage(errorResponse.getErrorMessage())
                                .setNegativeButton(R.string.BTN_DISMISS, null)
                                .show();
                    }
                    didFailedWithError(GalleTiaBankService.SEErrorToNSError(errorResponse), true, true);
                }
            });
        }
        else {
            requestManager.createConnectSession(customerSecretKey, onlineBankInfo.getCode(), consent, langCode, RETURN_FROM_CONNECT_URL, new ConnectSessionResult() {
                @Override
                public void onSuccess(String connectUrl) {
                    loadConnectPageWithURLString(connectUrl, RETURN_FROM_CONNECT_URL);
                }

                @Override
                public void onFailure(SEApiError errorResponse) {
                    Log.e(TAG, "errorResponse: " + errorResponse);
                    if (errorResponse != null && errorResponse.getErrorMessage() != null) {
                        new AlertDialog.Builder(GalleTiaConnectWebVCActivity.this)
                                .setMessage(errorResponse.getErrorMessage())
                                .setNegativeButton(R.string.BTN_DISMISS, null)
                                .show();
                    }
                    didFailedWithError(GalleTiaBankService.SEErrorToNSError(errorResponse), true, true);
                }
            });
        }

    }

    /**
     * Chooses the session to request by mode: reconnect user first, then account to refresh,
     * otherwise a new connection. Each successful request ends in loadConnectPageWithURLString
     * with that mode's return URL.
     */
    private void requestToken() {
        final GalleTiaBankService service = (GalleTiaBankService)onlineBankService;
        final SERequestManager requestManager = service.seRequestManager;

        if(onlineBankUserToReconnect != null) {
            try {
                // Looks up the cached provider whose code matches the bank's id, ignoring case,
                // only to get its maximum fetch date. When nothing matches, the consent has no
                // from-date.
                OnlineBankInfo bankInfo = null;
                if (onlineBankUserToReconnect.getOnlineBank() != null &&
                    onlineBankUserToReconnect.getOnlineBank().getBankId() != null) {
                    ArrayList<OnlineBankInfo> bankInfoList = service.getCachedDataProviders();
                    if (bankInfoList != null) {
                        for (OnlineBankInfo checkBankInfo : bankInfoList) {
                            if (checkBankInfo.getCode().equalsIgnoreCase(onlineBankUserToReconnect.getOnlineBank().getBankId())) {
                                bankInfo = checkBankInfo;
                                break;
                            }
                        }
                    }
                }

                final String scope[] = new String[2];
                scope[0] = "account_details";
                scope[1] = "transactions_details";
                SEConsent consent = new SEConsent(scope);
                if(bankInfo != null) {
                    consent.setFromDate(bankInfo.getMaxFetchDate());
                }

                // A partner reconnect uses the stored "login_id" and the customer id from
                // findCustomerId. A plain reconnect uses "login_secret" and findCustomerSecret. If
                // the key is missing, getString throws, the catch below logs it, and no page is
                // loaded.
                if(requestManager.getIsPartner()) {
                    JSONObject fetchInfoDict = new JSONObject(onlineBankUserToReconnect.getOnlineDataFetchInfo());
                    String loginId = fetchInfoDict.getString("login_id");
                    String customerId = findCustomerId();

                    ((GalleTiaBankService) onlineBankService).seRequestManager.reconnectLeadSession(customerId,
                            loginId, consent, langCode, RETURN_FROM_RECONECT_URL, "override", new ConnectSessionResult() {
                                @Override
                                public void onSuccess(String connectUrl) {
                                    loadConnectPageWithURLString(connectUrl, RETURN_FROM_RECONECT_URL);
                                }

                                @Override
                                public void onFailure(SEApiError errorResponse) {
                                    // The progress dialog is dismissed before failure handling,
                                    // which may close the screen.
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    onFailureAction(errorResponse);
                                }
                            });
                }
                else {
                    JSONObject fetchInfoDict = new JSONObject(onlineBankUserToReconnect.getOnlineDataFetchInfo());
                    String loginSecret = fetchInfoDict.getString("login_secret");
                    String customerSecret = findCustomerSecret();

                    ((GalleTiaBankService) onlineBankService).seRequestManager.createReconnectSession(customerSecret,
                            loginSecret, consent, langCode, RETURN_FROM_RECONECT_URL, true, new ConnectSessionResult() {
                                @Override
                                public void onSuccess(String connectUrl) {
                                    loadConnectPageWithURLString(connectUrl, RETURN_FROM_RECONECT_URL);
                                }

                                @Override
                                public void onFailure(SEApiError errorResponse) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    onFailureAction(errorResponse);
                                }
                            });
                }
            }catch (Exception ex) {
                Log.e(TAG, "Exception: " + ex.getMessage(), ex);
            }
            // Returning here keeps a reconnect from also entering the refresh or connect code.
            return;
        }
        else if(accountToRefresh != null) {
            try {
                // A partner refresh opens a lead refresh session with the stored "login_id" and
                // the customer id from findCustomerId. No consent is sent, unlike the reconnect
                // and connect paths.
                if(requestManager.getIsPartner()) {
                    OnlineBankAccount onlineBankAccount = accountToRefresh.getOnlineBankAccount();
                    if(onlineBankAccount != null) {
                        OnlineBankUser onlineUser = onlineBankAccount.getOnlineUser();
                        if(onlineUser != null) {
                            JSONObject fetchInfoDict = new JSONObject(onlineUser.getOnlineDataFetchInfo());
                            String loginId = fetchInfoDict.getString("login_id");
                            String customerId = findCustomerId();
                            ((GalleTiaBankService) onlineBankService).seRequestManager.refreshLeadSession(customerId,
                                    loginId, langCode, RETURN_FROM_REFRESH_URL, new ConnectSessionResult() {
                                        @Override
                                        public void onSuccess(String connectUrl) {
                                            loadConnectPageWithURLString(connectUrl, RETURN_FROM_REFRESH_URL);
                                        }

                                        @Override
                                        public void onFailure(SEApiError errorResponse) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            // If the service says this error class needs a
                                            // reconnect, that redirect is tried first. The
                                            // fallbacks run only when no reconnect is needed or it
                                            // could not start. For "ConnectionCannotBeRefreshed"
                                            // with a next-refresh time in the future, the message
                                            // is replaced with localized text showing that time,
                                            // formatted by DateHelper.stringTimeValue, and
                                            // reported. With a past time or no time, a reconnect
                                            // is tried and the error is reported only if that
                                            // fails. Any other class is reported as is.
                                            if(!service.isRefreshErrorRequireReconnect(errorResponse.getErrorClass()) || !redirectToReconnectAfterFailedRefresh()) {
                                                if(errorResponse.getErrorClass().equals("ConnectionCannotBeRefreshed") &&
                                                        errorResponse.getNextRefreshPossibleAt() instanceof Date) {
                                                    Date nextRefreshPossibleAt = errorResponse.getNextRefreshPossibleAt();
                                                    if(nextRefreshPossibleAt.after(new Date())) {
                                                        String message = null;
                                                        message = GalleTiaConnectWebVCActivity.this.getResources().getString(R.string.ALERT_NEXT_ONLINE_ACCOUNT_REFRESH_POSSIBLE_AT, DateHelper.stringTimeValue(nextRefreshPossibleAt));
                                                        errorResponse = new SEApiError(errorResponse.getErrorClass(), message, errorResponse.getDocumentationUrl());
                                                        onFailureAction(errorResponse);
                                                    }
                                                    else {
                                                        if(!redirectToReconnectAfterFailedRefresh()) {
                                                            onFailureAction(errorResponse);
                                                        }
                                                    }
                                                }
                                                else if(errorResponse.getErrorClass().equals("ConnectionCannotBeRefreshed") &&
                                                        !(errorResponse.getNextRefreshPossibleAt() instanceof Date)) {
                                                    if(!redirectToReconnectAfterFailedRefresh()) {
                                                        onFailureAction(errorResponse);
                                                    }
                                                }
                                                else {
                                                    onFailureAction(errorResponse);
                                                }
                                            }
                                        }
                                    });
                        }
                    }

                }
                else {
                    // A plain refresh uses the stored "login_secret" and findCustomerSecret to
                    // open a refresh session.
                    OnlineBankAccount onlineBankAccount = accountToRefresh.getOnlineBankAccount();
                    if(onlineBankAccount != null) {
                        OnlineBankUser onlineUser = onlineBankAccount.getOnlineUser();
                        if(onlineUser != null) {
                            JSONObject fetchInfoDict = new JSONObject(onlineUser.getOnlineDataFetchInfo());
                            String loginSecret = fetchInfoDict.getString("login_secret");
                            String customerSecret = findCustomerSecret();
                            ((GalleTiaBankService) onlineBankService).seRequestManager.createRefreshSession(customerSecret,
                                    loginSecret, langCode, RETURN_FROM_REFRESH_URL, new ConnectSessionResult() {
                                        @Override
                                        public void onSuccess(String connectUrl) {
                                            loadConnectPageWithURLString(connectUrl, RETURN_FROM_REFRESH_URL);
                                        }

                                        @Override
                                        public void onFailure(SEApiError errorResponse) {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            // Handles failures with the same decision chain as the
                                            // partner refresh failure above.
                                            if(!service.isRefreshErrorRequireReconnect(errorResponse.getErrorClass()) || !redirectToReconnectAfterFailedRefresh()) {
                                                if(errorResponse.getErrorClass().equals("ConnectionCannotBeRefreshed") &&
                                                        errorResponse.getNextRefreshPossibleAt() instanceof Date) {
                                                    Date nextRefreshPossibleAt = errorResponse.getNextRefreshPossibleAt();
                                                    if(nextRefreshPossibleAt.after(new Date())) {
                                                        String message = null;
                                                        message = GalleTiaConnectWebVCActivity.this.getResources().getString(R.string.ALERT_NEXT_ONLINE_ACCOUNT_REFRESH_POSSIBLE_AT, DateHelper.stringTimeValue(nextRefreshPossibleAt));
                                                        errorResponse = new SEApiError(errorResponse.getErrorClass(), message, errorResponse.getDocumentationUrl());
                                                        onFailureAction(errorResponse);
                                                    }
                                                    else {
                                                        if(!redirectToReconnectAfterFailedRefresh()) {
                                                            onFailureAction(errorResponse);
                                                        }
                                                    }
                                                }
                                                else if(errorResponse.getErrorClass().equals("ConnectionCannotBeRefreshed") &&
                                                        !(errorResponse.getNextRefreshPossibleAt() instanceof Date)) {
                                                    if(!redirectToReconnectAfterFailedRefresh()) {
                                                        onFailureAction(errorResponse);
                                                    }
                                                }
                                                else {
                                                    onFailureAction(errorResponse);
                                                }
                                            }
                                        }
                                    });
                        }
                    }

                }
            }catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage(), e);
            }
        }
        else {
            // New connection: if the placeholder bank already has users, its first user's id and
            // stored customer key are reused. The key is "customer_id" if present, otherwise
            // "secret".
            OnlineBank dummyBank = ObdeTraManager.sharedManager().onlineBankForOnlineBankingServiceId(onlineBankService.getServiceId(), "-1");
            if (dummyBank != null && dummyBank.getOnlineUsersCount() > 0) {
                OnlineBankUser activeOnlineUser = null;
                if (dummyBank.getOnlineUsersCount() > 0) {
                    activeOnlineUser = dummyBank.getOnlineUsers().get(0);
                }
                if (activeOnlineUser != null) {
                    try {
                        JSONObject fetchInfoDict = new JSONObject(activeOnlineUser.getOnlineDataFetchInfo());
                        String userId = activeOnlineUser.getUserId();
                        String customerSecret = "";
                        if(fetchInfoDict.has("customer_id"))
                            customerSecret = fetchInfoDict.getString("customer_id");
                        else if(fetchInfoDict.has("secret"))
                            customerSecret = fetchInfoDict.getString("secret");
                        if(customerSecret == null || customerSecret.isEmpty())
                            if(fetchInfoDict.has("customer_id"))
                                customerSecret = fetchInfoDict.getString("customer_id");

                        requestCreateTokenAndContinue(userId, customerSecret);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                // Returning here means a placeholder bank that has users never leads to creating
                // another service user, even when reading its fetch info failed.
                return;
            }
            // When there is no placeholder bank, or it has no users, login credentials are
            // generated into the map and a service user is created remotely. The completion block
            // builds the local records before the session request.
            User user = ObdeTraManager.sharedManager().getUser();
            final HashMap<String, String>loginCredentials = new HashMap<>();
            final OnlineBank finalDummyBank = dummyBank;
            onlineBankService.generateCredentialsForUser(user, loginCredentials);
            onlineBankService.createServiceUserWithLogin(loginCredentials.get("login"),
                    loginCredentials.get("password"),
                    loginCredentials.get("email"),
                    new OnlineBankService.OnlineBankServiceDelegate() {
                        @Override
                        public boolean completeBlock(int addJob, Object userData) {
                            OnlineBank dummyBank2 = finalDummyBank;
                            // The placeholder bank, under bank id "-1" and named "Dummy bank", is
                            // created only when none was found earlier.
                            if (dummyBank2 == null) {
                                dummyBank2 = ObdeTraManager.sharedManager().createOnlineBankForUser(user,
                                        onlineBankService.getServiceId(),
                                        "-1",
                                        "Dummy bank");
                            }
                            // userData is cast to a map holding a String under "userId" and a
                            // JSONObject under "data". The new bank user's second value is the MD5
                            // string of the generated login.
                            HashMap<String, Object> bankUserDictionary = (HashMap<String, Object>) userData;

                            String bankUserId = (String) bankUserDictionary.get("userId");
                            OnlineBankUser bankUser = ObdeTraManager.sharedManager().createOnlineBankUserForBank(dummyBank2,
                                    bankUserId, NSString_MD5Addition.stringFromMD5(loginCredentials.get("login")));
                            JSONObject dataArray = (JSONObject) bankUserDictionary.get("data");
                            // The data object is stored as its JSON text, so later calls to
                            // findCustomerSecret, findCustomerId's bank lookup and onResume can
                            // parse it back.
                            bankUser.setOnlineDataFetchInfo(bankUserDictionary.get("data").toString());
                            ObdeTraManager.sharedManager().updateEntity(bankUser);
                            ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CHANGED", bankUser);
                            // The new user is persisted and announced before the session request,
                            // so the next requestToken finds it through the placeholder bank.
                            ObdeTraManager.sharedManager().saveData();
                            ObdeTraManager.sharedManager().submitSubscriptionInfoToSilverWiz(null);
                            try {
                                String userId = bankUser.getUserId();
                                String customerSecret = "";
                                // Uses the same key preference as findCustomerSecret,
                                // "customer_id" before "secret", read from the freshly returned
                                // data.
                                if(dataArray.has("customer_id"))
                                    customerSecret = dataArray.getString("customer_id");
                                else if(dataArray.has("secret"))
                                    customerSecret = dataArray.getString("secret");
                                if(customerSecret == null || customerSecret.isEmpty()) {
                                    if (dataArray.has("customer_id"))
                                        customerSecret = dataArray.getString("customer_id");
                                }

                                onlineBankConnectionInfo.setCustomerSecret(customerSecret);
                                requestCreateTokenAndContinue(userId, customerSecret);
                            } catch (Exception e) {
                                Log.e(TAG, "Exception e: " + e.getMessage(), e);
                            }
                            return false;
                        }

                        @Override
                        public void completeBlockError(int addJob, NSError error) {
                            // Failure to create the service user is reported, and no session
                            // request is made.
                            didFailedWithError(error, true, true);
                        }
                    }
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 668 is the request code tapNext uses for account selection. The result is passed up
        // unchanged. onBackPressed here is this class's override, so the back analytics event is
        // sent and a failed new login may be queued.
        if(requestCode == 668) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            setResult(resultCode, data);
            onBackPressed();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void setupUI() {
        // The back button goes through the onBackPressed override rather than straight to the base
        // class.
        findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener(v -> GalleTiaConnectWebVCActivity.this.onBackPressed());
        progressDialog = new ProgressDialog(this);
        webView = (WebView) findViewById(com.brivivik.androidphone_free.R.id.webView);
    }

    @Override
    protected void setupDataFromBundle() {
        // Each extra is optional, and a missing key leaves the field as it was. Which of the
        // refresh and reconnect extras is set decides the mode requestToken takes.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("EXTRA_ONLINE_BANK_INFO")) {
                onlineBankInfo = (OnlineBankInfo) extras.getSerializable("EXTRA_ONLINE_BANK_INFO");
            }
            if(extras.containsKey("EXTRA_ONLINE_BANK_SERVICE")) {
                onlineBankService = (OnlineBankService) extras.getSerializable("EXTRA_ONLINE_BANK_SERVICE");
            }
            if(extras.containsKey("EXTRA_ACCOUNT_TO_CONNECT")) {
                accountToConnect = (Account) extras.getSerializable("EXTRA_ACCOUNT_TO_CONNECT");
            }
            if(extras.containsKey("EXTRA_CREATE_TO_REFRESH_ACCOUNT")) {
                accountToRefresh = (Account) extras.getSerializable("EXTRA_CREATE_TO_REFRESH_ACCOUNT");
            }
            if(extras.containsKey("EXTRA_CREATE_TO_RECONNECT_BANK_USER")) {
                onlineBankUserToReconnect = (OnlineBankUser) extras.getSerializable("EXTRA_CREATE_TO_RECONNECT_BANK_USER");
            }
        }
    }

    @Override
    protected void startConnectionProcess() {
        // Language comes from auto-detection when it is on, otherwise from Locale.toString. An
        // empty or null result becomes "en", and the value is then lowercased. For example, a
        // default locale printed as "en_US" is sent as "en_us".
        if (LanguageSwitcherManager.sharedManager().isAutodetectON()) {
            langCode = LanguageSwitcherManager.sharedManager().autoDetectedLanguageCode();
        } else {
            langCode = Locale.getDefault().toString();
        }
        if(langCode == null || langCode.length() == 0) {
            langCode = "en";
        }
        langCode = langCode.toLowerCase(Locale.getDefault());

        // A new connection info per start, seeded with the bank info, clears credentials left from
        // an earlier attempt. onBackPressed later reads the bank info's service id from it.
        onlineBankConnectionInfo = new GalleTiaBankConnectionInfo();
        onlineBankConnectionInfo.setBankInfo(onlineBankInfo);

        requestToken();
    }

    /**
     * Hands the collected connection info to the service and to
     * SelectOnlineAccountToCreateVCActivity. That screen's result returns through onActivityResult
     * under request code 668.
     */
    private void tapNext(View sender) {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Online Banking")
                .setAction("Connect Bank / tapNext")
                .build());

        if(onlineBankService != null) {
            onlineBankService.setConnectionInfo(onlineBankConnectionInfo);
        }

        Intent intent = new Intent(this, SelectOnlineAccountToCreateVCActivity.class);
        // The account-selection screen is told not to check for already connected bank users.
        intent.putExtra("EXTRA_CHECK_ALREADY_CONNECTED_BANK_USERS", false);
        if(accountToConnect != null) {
            intent.putExtra("EXTRA_ACCOUNT_TO_CONNECT", accountToConnect);
        }
        if(onlineBankService != null) {
            intent.putExtra("EXTRA_ONLINE_BANK_SERVICE", onlineBankService);
        }
        if(onlineBankConnectionInfo != null) {
            intent.putExtra("EXTRA_CONNECTION_INFO", onlineBankConnectionInfo);
        }
        startActivityForResult(intent, 668);
    }

    @Override
    public void onBackPressed() {
        // Runs only for a new connection whose login failed at the error stage. The saved secret
        // is queued and the service is asked at once to process it with the placeholder user's
        // customer secret. The service is looked up by the service id of the connection info's
        // bank info, which must be non-null here.
        if(failedLoginSecret != null && failedLoginSecret.length() > 0 && accountToRefresh == null && onlineBankUserToReconnect == null) {
            String loginSecret = failedLoginSecret;
            String loginId = failedLoginId;
            User user = ObdeTraManager.sharedManager().getUser();
            GalleTiaBankService service = (GalleTiaBankService)OnlineBankServicesFactory.serviceById(user, onlineBankConnectionInfo.getBankInfo().getServiceId());

            service.addLoginSecretToUnusedList(loginSecret, loginId, user.getSyncLogin());
            service.processLoginSecretFromUnusedList(findCustomerSecret(), loginSecret, loginId, user.getSyncLogin());
        }

        AppDelegate.getAnalyticsTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Online Banking")
                .setAction("Connect Bank / tapBack")
                .build());

        // The analytics event is sent before the base back handling closes the screen.
        super.onBackPressed();

    }

    @Override
    public void onResume() {
        super.onResume();

        String[] list = new String[2];
        list[0] = GalleTiaBankService.serviceId();
        list[1] = GalleTiaPartnerBankService.serviceId();

        for(String serviceId : list) {
            OnlineBank dummyBank = ObdeTraManager.sharedManager().onlineBankForOnlineBankingServiceId(serviceId, "-1");
            if(dummyBank != null) {
                List users = dummyBank.getOnlineUsers();
                OnlineBankUser activeOnlineUser = null;
                // A placeholder bank with no users is skipped.
                if(!users.isEmpty()) {
                    activeOnlineUser = (OnlineBankUser) users.get(0);
                }
                if(activeOnlineUser != null) {
                    try {
                        JSONObject fetchInfoDict = new JSONObject(activeOnlineUser.getOnlineDataFetchInfo());
                        String secret = null;

                        if(fetchInfoDict.has("secret"))
                            secret = fetchInfoDict.getString("secret");

                        if (secret == null) {
                            if(fetchInfoDict.has("customer_id"))
                                secret = fetchInfoDict.getString("customer_id");
                        }
                        if (secret != null && secret.length() > 0 || serviceId.equals(GalleTiaPartnerBankService.serviceId())) {
                            GalleTiaBankService postProcessService = (GalleTiaBankService) OnlineBankServicesFactory.serviceById(ObdeTraManager.sharedManager().getUser(), serviceId);
                            postProcessService.processLoginSecretsFromUnusedList(secret);
                        }
                    } catch (Exception e) {
                        // A parse or lookup failure for one service is logged, and the loop still
                        // goes on to the other service.
                        Log.e(TAG, "onResume, could not get onlineDataFetchInfo data: " + e.getMessage(), e);
                    }
                }
            }
        }
    }
}
