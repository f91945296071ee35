package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.os.AsyncTask;
import android.os.Handler;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Billing.MWBilling;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankAccountInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIRequestHandler;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.URLHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ObdeTraManager implements NotificationObserver {

    public DataAccessor dataAccessor;
    private Handler handler;
    private boolean complexInitWasCalled = false;
    private List<String> objectsGIDsToForceResyncArray = null;

    public interface ProcessTaskListener {
        void onProcessTaskFinish(int taskId, NSError error);
    }

    public boolean checkCheckbookNumberFromAccount(Account account, int type, String checkBookNumber)
    {
        return dataAccessor.fetchCheckbookNumberFromAccount(account, type, checkBookNumber);
    }

    public boolean checkCheckbookNumberFromAccount(Account account,String checkBookNumber)
    {
        if(dataAccessor.fetchCheckbookNumberFromAccount(account,2,checkBookNumber) || dataAccessor.fetchCheckbookNumberFromAccount(account,4,checkBookNumber)){
            return true;
        }
        return false;
    }

    /**
     * Scores a password and returns a localized label: weak below 25, medium from 25 to 34, strong
     * from 35. For example, "Abcdef12" scores 12 for length, +1 lowercase, +5 uppercase, +5 digit,
     * +2 mixed case, +2 letters with digits, for 27, which is medium.
     */
    public String checkPasswordStrength(String password){
        int score = 0;

        // Length bands give a base of 3 (under 5), 6 (5–7), 12 (8–15) or 18 (16 and up). Every
        // length falls into exactly one band.
        if(password.length() < 5){
            score = 3;
        } else if (password.length() > 4  && password.length() < 8){
            score = 6;
        }else if (password.length() > 7  && password.length() < 16){
            score = 12;
        }else if (password.length() > 15){
            score = 18;
        }
        Pattern pattern = Pattern.compile(".*[a-z].*");
        Matcher matcher = pattern.matcher(password);
        if(matcher.matches()){
            score++;
        }
        pattern = Pattern.compile(".*[A-Z].*");
        matcher = pattern.matcher(password);
        if(matcher.matches()){
            score=score+5;
        }
        pattern = Pattern.compile(".*[0-9].*");
        matcher = pattern.matcher(password);
        if(matcher.matches()){
            score=score+5;
        }
        // This bonus needs at least three digits anywhere in the password, not necessarily
        // adjacent.
        pattern = Pattern.compile(".*[0-9].*[0-9].*[0-9].*");
        matcher = pattern.matcher(password);
        if(matcher.matches()){
            score=score+5;
        }
        // The commas inside the bracket class are literal, so a comma also counts as a special
        // character.
        pattern = Pattern.compile(".*[!,@,#,$,%,^,&,*,?,_,~].*");
        matcher = pattern.matcher(password);
        if(matcher.matches()){
            score=score+5;
        }
        pattern = Pattern.compile("(.*[!,@,#,$,%,^,&,*,?,_,~].*[!,@,#,$,%,^,&,*,?,_,~].*)");
        matcher = pattern.matcher(password);
        if(matcher.matches()){
            score=score+5;
        }
        // Upper and lower case in either order earn the bonus, so "aB" and "Ba" both qualify.
        pattern = Pattern.compile("(.*[a-z].*[A-Z].*)|(.*[A-Z].*[a-z].*)");
        matcher = pattern.matcher(password);
        if(matcher.matches()){
            score=score+2;
        }
        pattern = Pattern.compile(".*[a-zA-Z].*");
        matcher = pattern.matcher(password);
        boolean found = matcher.matches();
        pattern = Pattern.compile(".*[0-9].*");
        matcher = pattern.matcher(password);
        if(found && matcher.matches()){
            score=score+2;
        }
        // Needs at least one alphanumeric and one special character, in either order.
        pattern = Pattern.compile("(.*[a-zA-Z0-9].*[!,@,#,$,%,^,&,*,?,_,~].*)|(.*[!,@,#,$,%,^,&,*,?,_,~].*[a-zA-Z0-9].*)");
        matcher = pattern.matcher(password);
        if(matcher.matches()){
            score=score+2;
        }

        String strength = "";

        if(score < 25){
            strength = AppDelegate.getContext().getResources().getString(R.string.LBL_PASSWORD_STRENGTH_WEAK);
        }
        else if(score >= 25 && score < 35){
            strength = AppDelegate.getContext().getResources().getString(R.string.LBL_PASSWORD_STRENGTH_MEDIUM);
        }
        else{
            strength = AppDelegate.getContext().getResources().getString(R.string.LBL_PASSWORD_STRENGTH_STRONG);
        }

        return strength;
    }


    /**
     * Posts the user's subscription details to the subscription server. The listener always gets
     * task id 0 and runs on the UI thread through onPostExecute. The error is null only when the
     * reply body is exactly "success".
     */
    public void checkSubscriptionInfoFromSilverWiz(String userName, final ProcessTaskListener completeBlock){
        // Read on the calling thread, together with the expiry date below, so the background task
        // only uses these final copies.
        final String email = getUser().getSyncLogin();

        final Date expireDateFinal = BillingManager.sharedInstance().premiumSubscriptionExpireDate();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            String response = null;

            @Override
            protected Void doInBackground(final Void... params)
            {
                Map<String,String> args = new HashMap<String,String>();
                // Missing or empty values are still sent, as empty strings, so the server always
                // receives every field.
                if(userName != null && userName.length() > 0) {
                    args.put("username", userName);
                } else {
                    args.put("username", "");
                }

                args.put("provider", "yodlee");

                if(email != null && email.length() > 0) {
                    args.put("email", email);
                } else {
                    args.put("email", "");
                }

                if(expireDateFinal != null) {
                    args.put("expire_date", DateHelper.dateToSyncString(expireDateFinal));
                } else {
                    // With no known expiry, it sends a date seven days from now: 86400 * 1000 * 7
                    // = 604,800,000 ms, which still fits in an int.
                    args.put("expire_date", DateHelper.dateToSyncString(new Date(new Date().getTime() + (86400 * 1000 * 7))));
                }
                String address = "https://subscriptions.example/submit_subscription_info.php";
                HttpUriRequest request = URLHelper.postUrlRequestWithBaseAddress(address, args, false);
                URLHelper.addHeadersToRequest(request, null);

                final HttpParams params1 = new BasicHttpParams();
                // Only the connection timeout is set, 30 s here. Reading the reply has no timeout
                // of its own.
                final int connectionTimeout = 30 * 1000;
                HttpConnectionParams.setConnectionTimeout(params1, connectionTimeout);
                HttpClient client = new DefaultHttpClient(params1);
                try {
                    HttpResponse httpResponse = client.execute(request);
                    response = YIRequestHandler.getServerReply(httpResponse);
                } catch (Exception e) {
                    Log.e("mwm", "Exception: " + e.getMessage(), e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(final Void param)
            {
                if(completeBlock != null) {
                    if(response != null && response.equals("success")){
                        completeBlock.onProcessTaskFinish(0,null);
                    }else if(response != null && !response.equals("success")){
                        Map<String,Object> userInf = new HashMap<String, Object>();
                        userInf.put("response",response);
                        completeBlock.onProcessTaskFinish(0, new NSError("MWErrorDomain", Integer.valueOf(-5), userInf));
                    }else{
                        Map<String,Object> userInf = new HashMap<String, Object>();
                        userInf.put("response","Unknown error");
                        completeBlock.onProcessTaskFinish(0, new NSError("MWErrorDomain", Integer.valueOf(-6), userInf));
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * If premium is not active, it looks up the stored consumer's state on the server. A "deleted"
     * state removes the consumer and disconnects its bank accounts. Any other state resubmits the
     * subscription info.
     */
    public void checkSubscriptionsStatusOnSilverWizServer(final ProcessTaskListener completeBlock){

        reSubmitSubscriptionInfoToSilverWizIfNeeded();
        final User user = getUser();
        String userLogin = "";
        if(user != null){
            userLogin = user.getSyncLogin();
        }

        final StringBuilder userName = new StringBuilder();
        StringBuilder password = new StringBuilder();

        // An active premium subscription ends the call here, before purchase validation or any
        // network work. The listener gets code -1.
        if(BillingManager.sharedInstance().isPremiumActive()){
            if(completeBlock != null){
                completeBlock.onProcessTaskFinish(0,new NSError("OB subscription still active.",Integer.valueOf(-1)));
            }
            return;
        }

        //validate premium purchase id
        final String watchObdeTraId = "mw-premium";
        final String syncEmail = userLogin;

        // Validation results are only logged. They don't change the flow or what the listener
        // receives.
        MWBilling.sharedBilling().validatePurchaseId("", watchObdeTraId, syncEmail, new MWBilling.MWBillingValidationHandler() {

            @Override
            public void onFailWithValidationCode(MWBilling.ValidationCode validationCode, String notificationId) {
                Log.d("MWBilling", "Fail with code: " + validationCode.ordinal());
            }

            @Override
            public void onSuccess(String notificationId, String purchaseToken) {
                Log.d("MWBilling", "Success");
            }
        }, new MWBilling.MWBillingErrorHandler() {

            @Override
            public void onError(int i, Exception e) {
                Log.d("MWBilling",  "Fail by error " + i);
            }
        });

        // userName and password are output buffers filled by this call. An empty userName means
        // there is no consumer to check.
        _getYodleeServiceConsumerCredentials(user, userName, password);

        if(userName.toString().length() > 0){
            new AsyncTask<Void, Void, Void>()
            {
                String yiUserState = null;

                @Override
                protected Void doInBackground(final Void... params)
                {
                    String url = "https://subscriptions.example/get_user_status.php";

                    HashMap<String, String> replacements = new HashMap<String, String>();
                    // The name is escaped before it goes into the query string, so special
                    // characters can't break the URL.
                    replacements.put("username", URLHelper.addHTTPSpecialChars(userName.toString()));

                    String urlToClear = String.format("%s?username=%s",
                            url,
                            replacements.get("username"));

                    // Fetches the URL with 30 as its second argument. A null result skips both
                    // cleanup and resubmission.
                    yiUserState = URLHelper.stringWithContentsOfURL(urlToClear,30);
                    return null;
                }

                @Override
                protected void onPostExecute(final Void param)
                {
                    if(yiUserState != null) {
                        if(yiUserState.equals("deleted")){
                            //clean
                            deleteYIConsumerAndDisconnectOBAccounts(user,true);
                        } else{
                            //submit subscription to server
                            submitSubscriptionInfoToSilverWiz(null);
                        }
                    }
                    if(completeBlock != null) {
                        // Always reported with task id -1 and code 0. The message is the raw
                        // server state, which may be null.
                        completeBlock.onProcessTaskFinish(-1,new NSError(yiUserState,Integer.valueOf(0)));
                    }
                }
            }.execute();
        } else {
            if(completeBlock != null) {
                completeBlock.onProcessTaskFinish(0,new NSError("Can't found YI consumer to check.",Integer.valueOf(-1)));
            }
        }
    }

    /**
     * The email is lowercased before the lookup. The result is true only when the service reports
     * no error and writes "1" into the buffer; the buffer starts as "0" for the case where nothing
     * is written.
     */
    public boolean checkSyncAccountEmailExistance(String email){

        String emailToCheck = email.toLowerCase();
        StringBuilder exists = new StringBuilder("0");

        NSError error = SyncService.sharedSyncService().checkAccountExistanceLogin(emailToCheck,exists);

        if(error == null){
            if(exists.toString().equals("1"))
            return true;
        }

        return false;
    }

    public void cleanSyncData() {
        List<User> users = dataAccessor.getAllUsers();
        // Walks the user list from the end while deleting users one by one.
        for (int i = users.size()-1; i >= 0; i--) {
            User user = users.get(i);
            deleteUser(user);
        }
    }

    public void cleanUsersWithSameLoginAndDifferentSyncAccountId(String login, Integer accountId) {
        List<User> users = dataAccessor.getAllUsers();
        for (User user : users) {
            if (user.getSyncLogin() != null && user.getSyncLogin().equals(login) && user.getSyncUserId() != accountId && true) {
                deleteUser(user);
            }
        }
    }

    public void cleanupCategoryAssigments() {
        DatabaseLayer.getSharedLayer().cleanupCategoryAssigments();
    }

    public void clearTransaction(Transaction transaction)
    {
        transaction.saveObjectDataXML();

        // Type 16 is marked cleared (status 2) and saved right away, before the general balance
        // handling below.
        if(transaction.transactionType() == 16) {
            transaction.setStatus(2);
            // Without sync, the creation date is reset to now.
            if(getUser().getSyncEnabled() != true)
                transaction.setObjectCreationDate(new Date().getTime());

            updateEntity(transaction);
            saveData();

            postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
        }

        Account ownerAccount = transaction.getAccount();

        if(ownerAccount == null)
            return;

        double newBalance = ownerAccount.getBallance();
            // Transfers are cleared through their own paths. Other types change status here with
            // budget warnings turned off, so the change doesn't raise a warning. The old status is
            // passed on for listeners.
            if(transaction.getTransactionType().equals("TransferWithdrawTransaction"))
                clearTransferTransaction(transaction);
            else if(transaction.getTransactionType().equals("TransferDepositTransaction"))
                clearTransferDepositTransaction(transaction);
            else {
                Integer oldStatus = transaction.getStatus();
                transaction.setStatus(2);
                updateEntity(transaction);

                disableBudgetWarningNotification();

                Map<String, Object> userInfo = new HashMap<String, Object>();
                userInfo.put("statusBeforeChange", oldStatus);

                postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction, userInfo);

                enableBudgetWarningNotification();

                onTransactionStatusChanged(transaction, oldStatus);
            }

            // Every listed type uses the same amount-minus-fee formula. Other types keep the
            // current balance.
            if (transaction.getTransactionType().equals("WithdrawTransaction"))
                newBalance = ownerAccount.getBallance() + transaction.getAmount() - transaction.getFee();
            else if (transaction.getTransactionType().equals("DepositTransaction"))
                newBalance = ownerAccount.getBallance() + transaction.getAmount() - transaction.getFee();
            else if (transaction.getTransactionType().equals("RefundTransaction"))
                newBalance = ownerAccount.getBallance() + transaction.getAmount() - transaction.getFee();
            else if (transaction.getTransactionType().equals("ReconcileTransaction"))
                newBalance = ownerAccount.getBallance() + transaction.getAmount() - transaction.getFee();

            transaction.setStatus(2);

            boolean needUpdateGoodBallance = false;
            // Flags only a move from non-negative to negative. The -0.001 tolerance keeps rounding
            // noise near zero from firing the event. For example, going from 0.0 to -5.0 fires it,
            // but going from -1.0 to -5.0 does not.
            if (ownerAccount.getBallance() >= -0.001f && newBalance < -0.001f)
                needUpdateGoodBallance = true;

            // The cached balance is dropped before the account is saved, so later reads recompute
            // it.
            ownerAccount.invalidateBalanceCache();
            updateEntity(ownerAccount);

            // Without sync, the date GID is refreshed to now.
            if(getUser().getSyncEnabled() != true)
                transaction.setDateGID(new Date());

            updateEntity(transaction);

            postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);
            postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", ownerAccount);

            if (needUpdateGoodBallance)
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", ownerAccount);

            saveData();
    }

    /**
     * Runs one-time data repairs and migrations, then starts the timers and handlers. The flag
     * blocks re-entry while a run is in progress and is cleared at the end, so a later call runs
     * everything again.
     */
    public void complexInit() {

        if (complexInitWasCalled)
            return;
        complexInitWasCalled = true;

        handler = new Handler();

        handleEmptyPayees();
        handleDuplicateTransactionBudgetLinks();
        handleEmptyAccountBudgetLinks();

        handleEmptyTransactionBudgetLinks();
        handleEmptyStringHistoryItems();

        // The cache is reset after the empty-link and empty-item repairs above.
        DatabaseLayer.getSharedLayer().resetCache();

        boolean thereAreTransactions = false;

        List<Account> accounts = DatabaseLayer.getSharedLayer().getAccounts();

        int count = 0;
        // Stops at the first account with any history. Initial category names are renamed only
        // when no account has transactions.
        for (Account object : accounts) {
            Account account = object;
            count += account.transactionsHistoryCount();
            if (count > 0) {
                thereAreTransactions = true;
                break;
            }
        }

        if (!thereAreTransactions)
            renameInitialCategoriesNames();

        DatabaseLayer.getSharedLayer().clearIndex();

        handleCategoriesDisplayOrderOnce();

        List<User> users = dataAccessor.getAllUsers();

        if (users != null) {
            for (User user : users)
                for (Account object : user.getAccounts()) {
                    Account account = object;

                    for (ScheduledTransactionHandler handler : account.scheduledTransactions())
                        if (handler.getFirstExecuteDate() != null && handler.getLastExecuteDate() != null) {
                            // A last execute date on or before the first one is cleared. For
                            // synced users, the handler's GID is queued for a forced resync.
                            if (DateHelper.isDateEarlierOrSameAsDate(handler.getLastExecuteDate(), handler.getFirstExecuteDate())) {
                                handler.setLastExecuteDate(null);
                                updateEntity(handler);
                                if (user.getSyncLogin() != null && user.getSyncLogin().length() > 0)
                                    objectsGIDsToForceResyncArray.add(handler.getGID());

                            }
                        }
                }
        }

        if (users != null) {
            for (User user : users) {
                AppSettings appSettings = user.getAppSettings();
                // Migrates the old "executeDate" sort key to "firstWaitingExecuteDate".
                if (appSettings.getScheduledTransactionsHistorySortAttr().equals("executeDate")) {
                    appSettings.setScheduledTransactionsHistorySortAttr("firstWaitingExecuteDate");
                    updateEntity(appSettings);
                }
            }

            for (User user : users) {
                // Custom reports that were never saved are deleted at startup.
                List<CustomReport> unSavedCustomReportsList = user.unSavedCustomReports();
                for (CustomReport report : unSavedCustomReportsList)
                    DatabaseLayer.getSharedLayer().deleteManagedObject(report);
            }
        }

        handleDataMigrationToV7();

        handleDuplicatePayeesOnce();

        handleBadScheduledTransactionsOnce();

        handleEmptyImagesOnce();

        handleMW1DeletedCategoriesOnce();

        handleTransfersExchangeRatesOnce();

        handleDrillDownReports();

        handleInvestmentBadUTSHistoricalDataAndManualPricesDatesOnce();

        handleInitialBillingInform(false);

        startBudgetsNewPeriodCheckTimer();

        startBillingPingTimer();

        startScheduledTransactionsHandler();

        startOnlineBankAccountHandler(false);

        startSyncReceiptsHandler(false);

        Log.e("is sync enabled?",""+getUser().getSyncEnabled());

        // A sync thread starts only when the current user has sync enabled.
        if (getUser().getSyncEnabled())
            startSyncThreadForUser(getUser());

        unmarkAllNewOutdatedTransctions();

        complexInitWasCalled = false;
    }

    /**
     * Connects the account, sets flag bit 0x01 on its bank account, and posts change events. The
     * XML snapshot is taken first and locked, so the nested call's saveObjectDataXML doesn't
     * overwrite it.
     */
    public Account connectAccount(Account account, OnlineBankAccountInfo accountInfo, OnlineBankConnectionInfo connectionInfo ) {

        account.saveObjectDataXML();
        account.lockSaveObjectDataXML();

        Account updated = connectAccount(account, accountInfo, connectionInfo, false);

        OnlineBankAccount onlineBankAccount = updated.getOnlineBankAccount();
        // Null flags are treated as 0 before the bit is OR-ed in. Other bits are kept.
        if (onlineBankAccount.getFlags() == null)
            onlineBankAccount.setFlags(0);
        onlineBankAccount.setFlags(onlineBankAccount.getFlags() | 0x01);

        // Accounts that already have history stop auto-creating bank categories.
        if (updated.transactionsHistoryCount() > 0)
            updated.setAutoCreateNewOBCategories(false);

        updateEntity(onlineBankAccount);

        account.unlockSaveObjectDataXML();

        postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED", onlineBankAccount);
        postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", updated);

        saveData();

        return updated;
    }

    public Account connectAccount(Account account, OnlineBankAccountInfo accountInfo, OnlineBankConnectionInfo connectionInfo, boolean notifyChange) {

        // Saving stays disabled until enableDataSaving, which must run on every return, including
        // the early return when there is no service.
        disableDataSaving();

        OnlineBankService onlineBankService;

        OnlineBankService service = OnlineBankServicesFactory.serviceById(account.getUser(), connectionInfo.getBankInfo().getServiceId());
        if (service == null) {
            enableDataSaving();
            return account;
        }
        onlineBankService = service;
        onlineBankService.setConnectionInfo(connectionInfo);

        onlineBankService.setBankProviderConnectionInfo(connectionInfo);

        // Reuses an existing bank matched by service id and code, and a user matched by login
        // hash. It creates whichever is missing, so repeated connections don't duplicate them.
        OnlineBank onlineBank = onlineBankForOnlineBankingServiceId(connectionInfo.getBankInfo().getServiceId(), connectionInfo.getBankInfo().getCode());

        OnlineBankUser onlineBankUser = null;

        if (onlineBank == null) {
            onlineBank = createOnlineBankForUser(account.getUser(), connectionInfo.getBankInfo().getServiceId(), connectionInfo.getBankInfo().getCode(), connectionInfo.getBankInfo().getName());
            onlineBankUser = createOnlineBankUserForBank(onlineBank, connectionInfo.getBankUserInfo().getUserId(), connectionInfo.getLoginHash());

        } else {
            onlineBankUser = onlineBankUserForOnlineBankingServiceId(connectionInfo.getBankInfo().getServiceId(), connectionInfo.getBankInfo().getCode(), connectionInfo.getLoginHash());
            if (onlineBankUser == null)
                onlineBankUser = createOnlineBankUserForBank(onlineBank, connectionInfo.getBankUserInfo().getUserId(), connectionInfo.getLoginHash());
        }

        onlineBankUser.saveObjectDataXML();
        Map<String, String> dataFetchInfo = onlineBankService.onlineDataFetchInfoForConnection(connectionInfo);
        onlineBankUser.setOnlineDataFetchInfo(dataFetchInfo);
        // A bank user without automatic fetching is marked as needing user interaction for each
        // fetch.
        onlineBankUser.setFetchRequareUserInteraction(!connectionInfo.getBankUserInfo().isAutomaticFetching());
        updateEntity(onlineBankUser);

        postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CHANGED", onlineBankUser);

        OnlineBankAccount onlineBankAccount = createOnlineBankAccountForBankUser(onlineBankUser);
        onlineBankAccount.saveObjectDataXML();
        onlineBankAccount.setAccountId_onlineBank(accountInfo.getId());

        updateEntity(onlineBankAccount);

        postNotificationName("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED", onlineBankAccount);

        account.setOnlineBankAccountId(onlineBankAccount.getId());

        updateEntity(account);

        enableDataSaving();

        // Data is saved before the sync starts, so the sync sees the new bank-account link.
        saveData();

        if (notifyChange)
            postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);

        syncOnlineBankAccount(account, false);

        if (!isCurrencyInDisplayList(account.getCurrencyName()))
            addCurrencyToDisplayList(account.getCurrencyName());

        return account;
    }

    public void changeLanguageTo(String languageCode) {
        User currentUser = getUser();
        AppSettings settings = currentUser.getAppSettings();
        String newLangCode = languageCode;

        com.obdetra.libmoneywiz.Utils.Log.e("new language code", ""+languageCode);
        // The language is applied to every settings object, not just the current user's. Setting
        // the same code again does nothing.
        if (newLangCode != null || !settings.getCurrentSelectedLanguage().equals("")) {
            if (!settings.getCurrentSelectedLanguage().equals(newLangCode)) {
                settings.saveObjectDataXML();
                String prevLangCode = settings.getCurrentSelectedLanguage();
                settings.setCurrentSelectedLanguage(newLangCode);
                updateEntity(settings);

                List<AppSettings> allSettings = DatabaseLayer.getSharedLayer().getAllAppSettings();
                for (AppSettings s : allSettings) {
                    s.setCurrentSelectedLanguage(newLangCode);
                    updateEntity(s);
                }

                Map<String, Object> userInfo = new HashMap<String, Object>();

                if (prevLangCode != null)
                    userInfo.put("MWM_EVENT_USER_INFO_PREV_LANGUAGE", prevLangCode);

                userInfo.put("MWM_EVENT_USER_INFO_CURRENT_LANGUAGE", newLangCode);

                // userInfo is sent as null when there was no previous language.
                postNotificationName("MWM_EVENT_CURRENT_LANGUAGE_CHANGED", newLangCode, prevLangCode == null ? null : userInfo);

                postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", settings);

                saveData();
            }
        }
    }
}
