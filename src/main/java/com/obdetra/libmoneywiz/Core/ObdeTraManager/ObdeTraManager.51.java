package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.obdetra.libmoneywiz.APN.APNLocal;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIRequestHandler;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NSNotification;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NSThread;
import com.obdetra.libmoneywiz.Utils.URLHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.Lock;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ObdeTraManager implements NotificationObserver {

    private NSThread syncThread = null;
    private final Lock syncProcessLock;

    private boolean isSyncCommandsTrackingEnabled;

    private boolean isInitialSyncReceiptsInProgress;
    private ScheduledExecutorService syncReceiptsScheduledThreadPool;

    private Handler handler;

    /**
     * All the data queries are performed in this member
     */
    public DataAccessor dataAccessor;


    //region Sync management

    /**
     Stops the sync thread and waits until the running sync finishes
     @param user the user whose sync is stopped
     */
    public void stopSyncThreadForUser(User user)
    {

        // Tracking is turned off first so no new sync commands are queued while the thread shuts
        // down.
        disableSyncCommandsTracking();
        if (syncThread != null) {
            try {
                syncThread.interrupt();
            } catch (Exception e) {
                Log.e("mwm", "stopSyncThreadForUser Exception");
            } finally {
                // The stop flag is set in finally so the thread is told to stop even if
                // interrupt() throws.
                syncThread.needsToStop =true;
                Log.e("mwm", "stopSyncThreadForUser");

            }

            // This busy-waits in 10 ms steps until the running sync reports that it has finished,
            // so this call blocks the caller for as long as the sync takes.
            while ( syncThread.isSyncRunning)
            {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            if (syncReceiptsScheduledThreadPool!=null)
                syncReceiptsScheduledThreadPool.shutdownNow();

        }




    }

    /**
     Intentionally empty.
     */
    public void syncPauseCurrentSync() {

    }

    /**
     Lock the syncProcessLock
     @return true if lock was set
     */
    public boolean tryLockSyncThread() {
        // This does not block. It returns false at once if another holder already has the sync
        // lock.
        return syncProcessLock.tryLock();
    }

    /**
     Unlock the syncProcessLock
     */
    public void unlockSyncThread() {
        // An unlock by a thread that does not hold the lock throws, and that exception is
        // swallowed here. Callers should still pair this with a successful tryLockSyncThread.
        try {
            syncProcessLock.unlock();
        } catch (Exception e)
        {

        }

    }

    //endregion


    /**
     Submits information about the Silver subscription to the server
     */
    public void submitSubscriptionInfoToSilverWiz(String googlePlayTransactionId)
    {
        // Nothing is sent unless a premium subscription is active.
        if (!BillingManager.sharedInstance().isPremiumActive())
            return;

        final User currentUser = getUser();
        StringBuilder strLoginTemp = new StringBuilder();
        StringBuilder strPasswordTemp = new StringBuilder();

        final String email = currentUser.getSyncLogin();
        final Date expireDate = BillingManager.sharedInstance().premiumSubscriptionExpireDate();

        _getYodleeServiceConsumerCredentials(currentUser, strLoginTemp, strPasswordTemp);

        final String userName = strLoginTemp.toString();
        final String userPassword = strPasswordTemp.toString();

        // The request is skipped when no consumer login was obtained, since the server record is
        // keyed by that username.
        if (userName.length() > 0) {
            AsyncTask<Void, Void, Void> AsyncTask = null;
            AsyncTask = new AsyncTask<Void, Void, Void>() {

                private String retStr = null;

                @Override
                protected Void doInBackground(Void... voids) {


                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("username", userName);
                    params.put("provider", "yodlee");
                    if (userPassword.length() > 0) {
                        params.put("password", userPassword);
                    } else {
                        params.put("password", "");
                    }

                    if (email != null && email.length() > 0) {
                        params.put("email", email);
                    } else {
                        params.put("email", "");
                    }

                    if (expireDate != null)
                    {
                        params.put("expire_date", DateHelper.dateToString(expireDate, "yyyy-MM-dd HH:mm:ss Z"));
                    } else
                    {
                        // With no known expiry date, the submitted expiry is set 7 days from now.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(Calendar.getInstance().getTime());
                        calendar.add(Calendar.DAY_OF_MONTH, 7);

                        params.put("expire_date", DateHelper.dateToString(calendar.getTime(), "yyyy-MM-dd HH:mm:ss Z"));
                    }

                    HttpUriRequest request = URLHelper.postUrlRequestWithBaseAddress("https://api.example/submit_subscription_info.php", params, false);
                    URLHelper.addHeadersToRequest(request, null);

                    HttpParams httpParameters = new BasicHttpParams();
                    // Only the connection timeout is set here. No socket read timeout is
                    // configured, so a reply that starts but stalls can keep this task waiting.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 30 * 1000);
                    HttpClient client = new DefaultHttpClient(httpParameters);
                    try {
                        HttpResponse response = client.execute(request);

                        String strResponse = YIRequestHandler.getServerReply(response);

                        retStr = strResponse;

                    } catch (Exception e) {
                        Log.e("mwm", "Exception: " + e.getMessage(), e);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void d) {

                    if (this.retStr != null)
                    {
                        // The expiry is stored locally only when the server reply is exactly
                        // "success". The 7 day fallback is computed again here, so it can differ
                        // slightly from the value that was sent.
                        if (this.retStr.equals("success")) {
                            // submited
                            SharedPreferences prefFiles = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", 0);
                            SharedPreferences.Editor editor =  prefFiles.edit();

                            // The stored expiry is kept separately for each consumer username,
                            // under "yodlee-expiredate-" followed by that name.
                            String key = new StringBuilder("yodlee-expiredate-").append(userName).toString();
                            if (expireDate != null)
                            {
                                editor.putLong(key, expireDate.getTime());
                            } else
                            {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(Calendar.getInstance().getTime());
                                calendar.add(Calendar.DAY_OF_MONTH, 7);

                                editor.putLong(key, calendar.getTime().getTime());
                            }

                            editor.apply();

                        }
                    }

                }
            };
            AsyncTask.execute();
        }
    }

    /**
     Switch manager to a user

     @param user User instance to switch managers focus to
     */
    public void switchToUser(User user) {
        Log.e("mwm", "switchToUser");

        // Sync is read from the old user and disabled before the current user changes, so no sync
        // keeps running against the previous user's data.
        boolean currentSyncState = getUser().getSyncEnabled();
        if (currentSyncState)
            disableSync();

        CommonSettings commonSettings = getCommonSettings();
        commonSettings.setCurrentUser(user);
        updateEntity(commonSettings);

        setupSyncServiceForUser(user);

        postNotificationName("MWM_EVENT_USER_SWITCHED", user);



        // Sync is turned back on only if the new user has it enabled, and only after the sync
        // service has been set up for that user.
        if (user != null && user.getSyncEnabled()) {
            enableSync();
        }

        saveData();

        // All alarms are cleared and then rebuilt from the new user's scheduled transactions, so
        // the old user's reminders do not stay active.
        APNLocal.getSharedAPN().removeAllAlarms();

        if (user != null) {

            for (Account a : DatabaseLayer.getSharedLayer().getAccountsByUser(user))
            {
                for (ScheduledTransactionHandler schTransaction : DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerForAccount(a))
                {
                    APNLocal.getSharedAPN().addTransactionToAPN(schTransaction);
                }
            }
        }
    }

    /**
     Initiates sync or refresh of all online bank accounts of the current user

     @param inBackground if true, nothing is done while the app is in background
     */
    public void syncAllOnlineBankAccounts(boolean inBackground) {

        // Only calls made in background mode are suppressed while the app is backgrounded.
        // Foreground calls always continue.
        if ((AppDelegate.appIsInBackground() && inBackground)) {
            return;
        }

        final User currentUser = getUser();

        // With a sync login, online banking waits until data has been synced after startup, so it
        // does not act on stale local data.
        if (currentUser.getSyncLogin() != null && currentUser.getSyncLogin().length() > 0 && !currentUser.isDataSyncedAfterStartup) {
            return;
        }

        if (!BillingManager.sharedInstance().isPremiumActive())
            return;

        if (getUser().getAllOnlineBankAccountsCount() == 0)
            return;

        for (Account account : getUser().getAccounts()) {

            OnlineBankAccount onlineBankAccount = account.getOnlineBankAccount();
            if (onlineBankAccount == null) {
                continue;
            }

            OnlineBankUser onlineBankUser = onlineBankAccount.getOnlineUser();
            if (account.isOnlineAccount() && !onlineBankAccount.isSyncing() && onlineBankUser != null && !onlineBankUser.isRefreshing() && !onlineBankUser.isFetchingUserInfo() && onlineBankUser.isFetchingUserInfoDone()) {

                OnlineBankService onlineBankService = OnlineBankServicesFactory.serviceById(currentUser, onlineBankUser.getOnlineBank().getServiceId());

                boolean timeoutExpired = true;
                // The refresh timeout has expired only when there is no last refresh date or the
                // time since it exceeds the service timeout. Exactly equal to the timeout still
                // counts as not expired.
                if (onlineBankUser.getLastRefreshDate() != null && (new Date().getTime() - onlineBankUser.getLastRefreshDate().getTime()) <= onlineBankService.getBankUserDataRefreshTimeout()) {
                    // refresh timeout not expired!!!
                    timeoutExpired = false;
                }

                boolean autoRefreshWillBeAvailable = false;
                if (DateHelper.isPastDate(onlineBankUser.getNextPossibleRefreshDate()) && timeoutExpired) {

                    autoRefreshWillBeAvailable = true;
                }

                boolean autoRefreshPassed = false;
                // A status of 0 means the last automatic refresh passed. A null status makes this
                // false, but the error check below skips only non-null, non-zero statuses.
                if (onlineBankUser.getStatus() == 0)
                    autoRefreshPassed = true;

                boolean fetchUserInteractionRequired = onlineBankUser.getFetchRequareUserInteraction();

                // a refresh needs a clean status, no user interaction and an expired refresh timeout
                boolean refreshMightBePossible = false;
                if (autoRefreshPassed && !fetchUserInteractionRequired && autoRefreshWillBeAvailable) {
                    refreshMightBePossible = true;
                }

                boolean userRequestSyncNeeded = false;
                boolean wantManualSync = onlineBankAccount.getWantManualSync();
                boolean fetchSuccessPreviously = false;
                if (onlineBankAccount.getLastSuccessFetchDate() != null)
                    fetchSuccessPreviously = true;

                boolean loginWantsToLaterThanLastSuccessFetch = false;
                if (onlineBankUser.getLastRefreshDate() != null) {
                    if (DateHelper.isDateLaterThanDate(onlineBankUser.getLastRefreshDate(), onlineBankAccount.getLastSuccessFetchDate())) {
                        loginWantsToLaterThanLastSuccessFetch = true;
                    }
                }

                // A manual sync request always wins. Otherwise a sync the user has to start is
                // only needed when the bank user's status is non-zero and there is either no
                // successful fetch yet or a refresh newer than the last fetch.
                if (wantManualSync) {
                    userRequestSyncNeeded = true;
                } else {
                    if (!autoRefreshPassed) {
                        if (!fetchSuccessPreviously || loginWantsToLaterThanLastSuccessFetch)
                            userRequestSyncNeeded = true;
                    }
                }

                boolean needsToSyncTransactionsAndAccount = false;
                if (wantManualSync) {
                    needsToSyncTransactionsAndAccount = true;
                } else {
                    if (autoRefreshPassed) {
                        if (!fetchSuccessPreviously || loginWantsToLaterThanLastSuccessFetch)
                            needsToSyncTransactionsAndAccount = true;
                    }
                }

                // A user-requested sync goes ahead even when the status shows an earlier error.
                // That error check below applies only to automatic sync and refresh.
                if (userRequestSyncNeeded) {
                    syncOnlineBankAccount(account, false);
                    continue;
                }

                if (onlineBankUser.getStatus() != null && onlineBankUser.getStatus() != 0) {
                    continue;//error happened previously
                }

                // A sync of transactions and account takes priority over a refresh. A refresh is
                // tried only when nothing needs syncing.
                if (needsToSyncTransactionsAndAccount) {
                    syncOnlineBankAccount(account, false);
                } else if (refreshMightBePossible) {
                    refreshOnlineBankAccount(account, null);
                }
            }
        }
    }

    /**
     Marks the transaction as uncleared and updates the balance of its account
     @param transaction transaction to be uncleared
     */
    public void unclearTransaction(Transaction transaction) {
        // The pre-change snapshot is taken before the status is modified, so the sync data records
        // the state before unclearing.
        transaction.saveObjectDataXML();

        // Budget transfer transactions do not touch any account balance, so only the status
        // changes and the balance logic below is skipped.
        if (transaction.getTransactionType().equals("TransferBudgetTransaction")) {
            Integer oldStatus = transaction.getStatus();
            transaction.setStatus(1);
            updateEntity(transaction);

            Map<String, Object> info = new HashMap<String, Object>();
            info.put("statusBeforeChange", oldStatus);
            postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction, info);

            saveData();
            return;
        }

        Account account = transaction.getAccount();
        double ballance = 0.0;
        if (account != null) {
            account.saveObjectDataXML();
            // Unclearing backs the transaction's effect out of the balance: the amount is
            // subtracted and the fee added back. For example, a balance of 100 with amount -20 and
            // fee 1 gives 100 + 20 + 1 = 121.
            ballance = account.getBallance() - transaction.getAmount() + transaction.getFee();
        }

        Integer oldStatus = transaction.getStatus();
        transaction.setStatus(1);
        updateEntity(transaction);

        Map<String, Object> info = new HashMap<String, Object>();
        info.put("statusBeforeChange", oldStatus);
        postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction, info);

        // This runs after the status change notification and before the balance is written, so
        // listeners first see the new status and then the new balance.
        onTransactionStatusChanged(transaction, oldStatus);

        if (account != null) {
            // Becoming negative means the balance moves from at or above -0.001 to below it, so
            // small rounding residue near zero does not count. The old balance must be read before
            // setBallance overwrites it.
            boolean newBalanceIsNegative = (account.getBallance() >= -0.0010000000474974513 && ballance < -0.0010000000474974513);
            account.setBallance(ballance);
            updateEntity(account);
            postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", account);
            if (newBalanceIsNegative)
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", account);
        }

        saveData();
    }

    /**
     Unmark transactions as new in account.

     @param account   Account instance of transactions to be unmarked as new
     */
      public void unmarkAllNewTransctionsInAccount(Account account)
    {
        if (account == null)
            return;

        for (Transaction tx : account.transactionsHistory())
        {
            if (tx.getMarkedAsNewSinceDate()!= null && !tx.isInvestmentTransaction())
            {
                tx.saveObjectDataXML();
                tx.setMarkedAsNewSinceDate(null);
                updateEntity(tx);
                postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", tx);
            }
        }
    }

    /**
     Logs out from the sync account and deletes the current user
     */
    public void syncCancelCurrentSyncAndLogOut()
    {
        // Saving is held off during logout and deletion so the steps are written together in the
        // single saveData call below.
        disableDataSaving();
        User currentUser = getUser();
        logOutFromSyncAccount();
        deleteUser(currentUser);
        enableDataSaving();
        saveData();
    }

    public void syncOnCreditCardDeleted(NSNotification notification)
    {
        final SyncObject syncObject = (SyncObject) notification.object;


        if (getUser().getSyncEnabled() && isSyncCommandsTrackingEnabled())
        {
            // The command is built on the main looper. The notification thread may not be the main
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String details = syncObject.objectDataXML();

                    // delete command (2) for a credit card object (12)
                    SyncCommand deleteCommand = dataAccessor.createSyncCommand(2, 12, syncObject.getGID(), details);
                    syncAddCommandToCommitCommand(deleteCommand);

                }
            });


        }
    }


    //region User related funcions

    public void syncReceiptsImageCreated(Image image) {

        // During the initial receipt sync, created images are not recorded.
        if (isInitialSyncReceiptsInProgress)
            return;


        if (image.getImageUrlStr()!= null)
        {
            SharedPreferences appSettingStore = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", 0);
            // The stored set is copied before adding to it, because a set returned by getStringSet
            // must not be modified in place.
            Set<String> imagesCreated = new HashSet<String>(appSettingStore.getStringSet("PREFS_NAME_IMAGES_CREATED", new HashSet<String>()));
            imagesCreated.add(image.getImageUrlStr());

            SharedPreferences.Editor editor = appSettingStore.edit();
            editor.putStringSet("PREFS_NAME_IMAGES_CREATED", imagesCreated);
            editor.apply();
        }
    }


    /**
     Finds the sync service version for a login

     @return 1 or 0 for the version the account exists in, -1 if it exists in neither, 1 on error
     */
    public int syncServiceToLoginForUser(String login) {
        // The login is lowercased so the existence check does not depend on letter case.
        login = login.toLowerCase();

        int syncServiceVersion = 1;
        SyncService syncService = SyncService.syncServiceWithVersion(syncServiceVersion, getUser().getAppSettings().getCurrentSelectedLanguage());
        StringBuilder isExist = new StringBuilder("0");

        StringBuilder Exist = new StringBuilder("0");
        NSError error = syncService.checkAccountExistanceLogin(login, Exist);
        // Version 1 is checked first. Version 0 is queried only when version 1 reports no account
        // or fails.
        if (error == null && Exist.toString().equals("1")) {
            syncServiceVersion = 1;
        } else {
            syncServiceVersion = -1;

            syncService.syncServiceVersion = 0;
            error = syncService.checkAccountExistanceLogin(login, isExist);
            if (error == null && isExist.toString().equals("1")) {
                syncServiceVersion = 0;
            }
        }

        // Only the error from the last check reaches this point. If version 1 failed but the
        // version 0 check succeeded, that earlier error is lost.
        if (error != null) {
            // There was an error while executing method.
            return 1;
        }

        return syncServiceVersion;
    }

    //endregion

    //region countains system information string

    public String systemInformationString(Context context){

        StringBuilder systemInfo = new StringBuilder();

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            User user = getUser();

            String androidOS = "REL";

            // Each API level ceiling maps to a release name. Levels above 24 keep the default
            // "REL".
            if (Build.VERSION.SDK_INT<= 15) {
                androidOS = "Ice Cream Sandwich" ;
            } else if (Build.VERSION.SDK_INT<= 18) {
                androidOS = "Jelly Bean";
            } else if (Build.VERSION.SDK_INT<= 19) {
                androidOS = "KitKat";
            } else if (Build.VERSION.SDK_INT<= 22) {
                androidOS = "Lollipop";
            } else if (Build.VERSION.SDK_INT<= 23) {
                androidOS = "Marshmallow";
            } else if (Build.VERSION.SDK_INT<= 24) {
                androidOS = "Nougat";
            }
            androidOS += String.format(Locale.getDefault(), " (%s, API %d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);

            IabHelper playStoreClient = BillingManager.sharedInstance().getPlayStoreClient();
            String subscriptionsString = (playStoreClient != null) ? playStoreClient.activeSubscriptionsInfoString() : "";

            systemInfo.append("\n\n\n---\n");
            systemInfo.append(String.format("%s:\n", context.getString(R.string.LBL_CASH_ACCOUNT_TEXT3)));
            systemInfo.append(String.format("ObdeTra %s Personal Finance: %s (%s)\n", "~", pInfo.versionName, pInfo.versionCode));
            systemInfo.append(String.format("OS: %s\n", androidOS));
            systemInfo.append(String.format("Device: %s %s\n", Build.MANUFACTURER, Build.MODEL));
            systemInfo.append(String.format("SYNCbits: %s\n", (user.getSyncLogin() != null && user.getSyncLogin().length() > 0) ? user.getSyncLogin() : "Local"));
            systemInfo.append(String.format("Language: %s\n", LanguageSwitcherManager.sharedManager().getCurrentLanguage()));
            // The regional settings line reports the same value as the language line.
            systemInfo.append(String.format("Regional settings: %s\n", LanguageSwitcherManager.sharedManager().getCurrentLanguage()));
            systemInfo.append(String.format("Subscriptions: %s\n", subscriptionsString));
            systemInfo.append(String.format("IP: %s\n", URLHelper.getRealLocalIpAddress()));

        } catch (Exception e) {
            Log.e("mwm", "systemInformationString, NameNotFoundException: "+e.getMessage());
        }

        return systemInfo.toString();
    }

    //endregion

    //region Tags related methods

    /**
     Get tag from current user with tag name

     @param name Name of tag to be found
     @return Tag instance
     */
    public Tag tagWithName(String name) {

        return DatabaseLayer.getSharedLayer().getTagWithName(getUser(), name, false);
    }

    /**
     Get tag from current user with tag name

     @param name Name of tag to be found
     @return Tag instance
     */
    public Tag tagWithNameCaseSensitive(String name) {

        return DatabaseLayer.getSharedLayer().getTagWithName(getUser(), name, true);
    }

    /**
     Get tags from current user with tag names

     @param names Name of tags to be found
     @return Array of Tag instances
     */
    public ArrayList<Tag> tagsWithNames(final List<String> names) {
        Tag tag;
        ArrayList<Tag> returnList = new ArrayList<Tag>();
        if (names != null) {
            for (String name : names) {
                tag = DatabaseLayer.getSharedLayer().getTagWithName(getUser(), name, false);
                if (tag != null) {
                    returnList.add(tag);
                }
            }
        }
        return returnList;
    }

    /**
     Get tags from current user with tag names

     @param names Name of tags to be found
     @return Array of Tag instances
     */
    public ArrayList<Tag> tagsWithNamesCaseSensitive(final List<String> names) {
        Tag tag;
        ArrayList<Tag> returnList = new ArrayList<Tag>();
        if (names != null) {
            for (String name : names) {
                tag = DatabaseLayer.getSharedLayer().getTagWithName(getUser(), name, true);
                if (tag != null) {
                    returnList.add(tag);
                }
            }
        }
        return returnList;
    }

    //endregion

    //region Budgets related methods

    /**
     Sums the active period balances (with transfers) of all budgets in the default currency

     @return total budgeted value
     */
    public Number totalBudgeted() {

        double balance = 0;
        String defaultCurrency = getUser().getAppSettings().getDefaultCurrency();
        for (Budget budget : getUser().getBudgets()) {
            // Null budgets and failed currency conversions are skipped, so they add nothing to the
            // total.
            if (budget != null) {

                Double amount = budget.activePeriodBalanceWithTransfers();
                Double convertedBallance = CurrencyConverter.convertCurrency(defaultCurrency, budget.getCurrencyName(), amount);

                if (convertedBallance != null)
                    balance += convertedBallance.doubleValue();

            }
        }


        return balance;
    }

    /**
     Sums the remaining amounts of all budgets in the default currency

     @return total remaining budget value
     */
    public Number totalBudgetsRemaining() {

        double balance = 0;
        String defaultCurrency = getUser().getAppSettings().getDefaultCurrency();
        for (Budget budget : getUser().getBudgets()) {

            double remainingAmount = budget.remainingAmount();
            // Unlike the other totals, a null conversion is not checked here. Auto-unboxing a null
            // result would throw.
            balance += CurrencyConverter.convertCurrency(defaultCurrency, budget.getCurrencyName(), remainingAmount);
        }

        return balance;
    }

    /**
     Calculates total budget expenses, never less than zero

     @return total budget expenses value
     */
    public Number totalBudgetsSpent() {

        double budgets = 0;
        String defaultCurrency = getUser().getAppSettings().getDefaultCurrency();

        for (Budget budget : getUser().getBudgets()) {

            Double amount = budget.activePeriodExpenses();
            Double convertedBallance = CurrencyConverter.convertCurrency(defaultCurrency, budget.getCurrencyName(), amount);

            if (convertedBallance != null)
                budgets += convertedBallance.doubleValue();
        }

        // The total is clamped to zero, so net refunds never show as negative spending.
        if (budgets < 0)
            budgets = 0;

        return budgets;
    }

    /**
     Get all transactions for a budget

     @param budget Budget for transactions to be found
     @return Array of Transaction instances
     */
    public List<Transaction> transactionsForBudget(Budget budget) {
        // This locks on the manager itself, so budget lookups here are serialized with any other
        // code that synchronizes on this instance.
        synchronized (this) {

            ArrayList<Transaction> txArray = new ArrayList<Transaction>();

            for (TransactionBudgetLink link : budget.transactionsLinks()) {

                txArray.add(link.getTransaction());

            }

            return txArray;
        }
    }

    //endregion
}
