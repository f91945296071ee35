package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.MWDefaultsStorage;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NSThread;
import com.obdetra.libmoneywiz.libSyncEverything.ObdeTraSyncConflictsSolver;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

/**
 * Coordinates the background sync thread and its retry, logout and migration notifications. Sync
 * and report generation are kept apart by taking both locks for each sync pass.
 */
public class ObdeTraManager implements NotificationObserver {

    private static final String TAG;

    private Handler handler;

    private NSThread syncThread = null;

    private String syncEmail;
    private String syncPassword;
    private int syncRevision;
    private ArrayList<SyncCommandDTO> syncCommandsArray;
    private boolean syncOperationsEnabled;
    public ArrayList<String> emptyRefundLinksArray;
    private int syncAuthErrorsCount;
    boolean notified;

    private final Lock syncProcessLock;
    private final Lock reportGenerateThreadLock;

    /**
     * Starts the background sync thread for the given user, stopping the previous one first.
     * Each cycle waits for an active subscription, authorizes the account, checks the server
     * app version, exchanges sync commands and then sleeps before the next cycle.
     */
    public void startSyncThreadForUser(final User user) {
        Log.e("Method", "Sync thread started");
        enableSyncCommandsTracking();

        // The previous thread is stopped before the field is pointed at the new one, so only one
        // sync thread is referenced at a time.
        if (syncThread != null)
        {
            Log.d(TAG, "Stop old sync thread.");
            onSyncThreadFinished();
        }

        // Holds the set of sync emails whose server data is checked for missing objects.
        final SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS",
            Context.MODE_PRIVATE);

        // These flags are shared between the sync thread and the runnables posted to the main
        // thread, so they are atomic. The in-sync flag is never reset inside the thread, so once
        // the server reports a subscription it stays true.
        final AtomicBoolean activeSubscriptionPresentLocally = new AtomicBoolean(false);
        final AtomicBoolean activeSubscriptionPresentInSync = new AtomicBoolean(false);

        syncThread = new NSThread()
        {
            @Override
            public void run()
            {
                Log.d("SYNC_THREAD", "Sync thread start");

                isSyncRunning = true;

                applyHTTPForChina();

                try
                {
                    while (!needsToStop())
                    {
                        Log.e("[ObdeTra] Sync thread", "run cycle");

                        final User syncUser = (User) object;

                        syncRevision = syncUser.getSyncRevision();

                        while (true)
                        {
                            // The billing check and credential refresh run on the main thread
                            // without being awaited. The flag read just below may still hold the
                            // previous result until that runnable has run.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    activeSubscriptionPresentLocally.set(BillingManager.sharedInstance().isPremiumActive() || BillingManager.sharedInstance().isStandardActive());
                                    populateSyncEmailPasswordRevisionLanguage(syncUser);
                                }
                            });

                            // A revision of zero or below marks the initial sync. It is allowed to
                            // proceed regardless of billing state.
                            if (syncRevision <= 0) {
                                // the initial sync does not depend on a subscription
                                activeSubscriptionPresentLocally.set(true);
                            }

                            // The server is asked only while neither source reports a
                            // subscription, so there is at most one remote check per attempt until
                            // one succeeds.
                            if (!activeSubscriptionPresentLocally.get() && !activeSubscriptionPresentInSync.get()) {
                                activeSubscriptionPresentInSync.set(isSyncServerContainActiveSubscriptionsForSyncUser(syncUser, syncEmail, syncPassword));
                            }

                            waitForSubscription:
                            {
                                if (!activeSubscriptionPresentLocally.get() && !activeSubscriptionPresentInSync.get())
                                {
                                    // wait up to 15 seconds for a subscription to show up
                                    int i = 0;
                                    try
                                    {
                                        // Polls in 10 ms steps for up to 15000 ms, about 1500
                                        // sleeps. It exits early when a stop is requested or the
                                        // main-thread runnable sets the local flag.
                                        for (; i < 15000 && !needsToStop() && !activeSubscriptionPresentLocally.get()
                                                && !activeSubscriptionPresentInSync.get(); i += 10)
                                        {
                                            Thread.sleep(10);//ms
                                        }
                                    }
                                    catch (Exception exception) {}

                                    if (needsToStop())
                                        break waitForSubscription;
                                }

                                // Still no subscription, so the inner loop restarts and posts a
                                // fresh billing check.
                                if (!activeSubscriptionPresentLocally.get() && !activeSubscriptionPresentInSync.get())
                                    continue;
                            }

                            // Polls every 15 ms until sync operations are enabled for the user or
                            // a stop is requested.
                            do
                            {
                                populateSyncOperationsEnabled(syncUser);

                                try
                                {
                                    Thread.sleep(15);//ms
                                }
                                catch (Exception exception) {}

                                if (needsToStop() || syncOperationsEnabled)
                                    break;
                            }
                            while (true);

                            if (needsToStop())
                                return;

                            // Both locks are always taken in this order. Every path below that
                            // continues looping unlocks both before it sleeps or breaks.
                            syncProcessLock.lock();
                            reportGenerateThreadLock.lock();

                            // Runs again synchronously, so the email, password and revision used
                            // below are current even if the earlier main-thread post has not run
                            // yet.
                            populateSyncEmailPasswordRevisionLanguage(syncUser);

                            boolean isSyncMigrationInProcess;

                            // The locale is sent only once. The saved flag is set only when
                            // setLocaleId returns no error, so a failed send is retried on a later
                            // cycle. The language falls back from user settings to the current,
                            // then the auto-detected, code.
                            if (!MWDefaultsStorage.loadLocaleSendedToSyncService(AppDelegate.getContext()))
                            {
                                String localeId = syncUser.getAppSettings().getCurrentSelectedLanguage();
                                if (localeId == null)
                                    localeId = LanguageSwitcherManager.sharedManager().getCurrentLanguageCode();
                                if (localeId == null)
                                    localeId = LanguageSwitcherManager.sharedManager().autoDetectedLanguageCode();

                                if (SyncService.sharedSyncService().setLocaleId(localeId, syncEmail, syncPassword) == null)
                                    MWDefaultsStorage.saveLocaleSendedToSyncService(AppDelegate.getContext(), true);
                            }

                            // Migration states 3 and 4 count as a migration in progress. Failures
                            // in that state also post an unexpected-error migration result.
                            if (syncUser.getSyncMigrationState().intValue() == 3 || syncUser.getSyncMigrationState().intValue() == 4)
                                isSyncMigrationInProcess = true;
                            else
                                isSyncMigrationInProcess = false;

                            NSError authError = authorizeSyncAccountEmail(syncEmail, syncPassword);
                            if (authError != null) {
                                if (isSyncMigrationInProcess) {
                                    NSError unexp_error = new NSError("ALERT_MIGRATION_UNEXPECTED_ERROR", 3);
                                    postNotificationSyncMigrationCompleted(unexp_error);
                                }

                                if (needsToStop())
                                    return;

                                // An error with code -2 is not counted toward the logout threshold
                                // and skips the wait-and-retry below.
                                if (authError.code != -2) {
                                    syncProcessLock.unlock();
                                    reportGenerateThreadLock.unlock();

                                    ++syncAuthErrorsCount;
                                    Log.d(ObdeTraManager.TAG, "authorizeSyncAccountEmail failed. syncAuthErrorsCount = " + syncAuthErrorsCount);
                                    // The third consecutive failure logs out and reports a changed
                                    // password. Any successful authorization, version check or
                                    // sync resets the counter to zero.
                                    if (syncAuthErrorsCount >= 3) {
                                        logOutFromSyncAccount();

                                        postNotificationSyncPasswordChanged(syncUser);
                                        if (isSyncMigrationInProcess) {
                                            do {
                                                if (needsToStop())
                                                    break;
                                                try {
                                                    Thread.sleep(15);//ms
                                                } catch (Exception e) {
                                                }
                                            }
                                            while (true);
                                            if (needsToStop())
                                                return;
                                        }
                                        // Leaves the inner loop, and the outer loop starts a new
                                        // cycle unless a stop was requested.
                                        break;
                                    }

                                    // Waits 15 seconds in 10 ms steps before the next
                                    // authorization attempt, staying responsive to stop requests.
                                    int i = 0;
                                    try {
                                        for (; i < 15000 && !needsToStop(); i += 10) {
                                            Thread.sleep(10);//ms
                                        }
                                    } catch (Exception e) {
                                    }
                                    if (needsToStop()) {
                                        return;
                                    }
                                    break;
                                }

                                if (isSyncMigrationInProcess)
                                {
                                    do {
                                        if (needsToStop())
                                            break;
                                        try {
                                            Thread.sleep(15);//ms
                                        } catch (Exception exception) {
                                        }
                                    }
                                    while (true);

                                    if (needsToStop())
                                        return;
                                }
                            } else {
                                syncAuthErrorsCount = 0;
                                Log.d(ObdeTraManager.TAG, "authorizeSyncAccountEmail succes. reset  syncAuthErrorsCount");
                            }

                            // Starts as "0" so the parse below succeeds even if the service writes
                            // no version.
                            StringBuilder builder = new StringBuilder("0");
                            NSError versionError = getSyncAccountServerAppVersion(syncEmail, syncPassword, builder);

                            if (needsToStop())
                                return;

                            // Entered either on a version error or when the server records a newer
                            // sync version than this app supports.
                            if ((versionError != null) || (Integer.parseInt(builder.toString()) > AppDelegate.APP_SYNC_VERSION_CURRENT_INT())) {
                                if ((versionError == null) && (Integer.parseInt(builder.toString()) > AppDelegate.APP_SYNC_VERSION_CURRENT_INT())) {
                                    // The bad-version alert is shown only once per manager,
                                    // because notified is never cleared here.
                                    if (!notified) {
                                        Log.e("Syncbits", "Bad sync app verision. Server appVersion=" + builder);
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                notifyBadAppVersion();
                                            }
                                        });

                                        notified = true;
                                    }
                                }

                                // Error code 26 from the version check goes through the same
                                // counting and logout handling as an authorization failure.
                                if (versionError != null && versionError.code != null && versionError.code == 26)
                                {
                                    if (isSyncMigrationInProcess)
                                    {
                                        NSError unexp_error = new NSError("ALERT_MIGRATION_UNEXPECTED_ERROR", 3);
                                        postNotificationSyncMigrationCompleted(unexp_error);
                                    }

                                    if (needsToStop()) {
                                        return;
                                    }

                                    if (versionError.code != -2)
                                    {
                                        syncProcessLock.unlock();
                                        reportGenerateThreadLock.unlock();

                                        ++syncAuthErrorsCount;
                                        Log.d(ObdeTraManager.TAG, "getSyncAccountServerAppVersion failed. syncAuthErrorsCount = " + syncAuthErrorsCount);
                                        if (syncAuthErrorsCount >= 3) {
                                            logOutFromSyncAccount();

                                            postNotificationSyncPasswordChanged(syncUser);

                                            if (isSyncMigrationInProcess) {
                                                do {
                                                    if (needsToStop())
                                                        break;
                                                    try {
                                                        Thread.sleep(15);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                                while (true);

                                                if (needsToStop())
                                                    return;
                                            }
                                            break;
                                        }

                                        int i = 0;
                                        try {
                                            for (; i < 15000 && !needsToStop(); i += 10) {
                                                Thread.sleep(10);//ms
                                            }
                                        } catch (Exception e) {
                                        }

                                        if (needsToStop())
                                            return;
                                        break;
                                    }

                                    if (isSyncMigrationInProcess)
                                    {
                                        do {
                                            if (needsToStop())
                                                break;
                                            try
                                            {
                                                Thread.sleep(15);
                                            }
                                            catch (Exception exception)
                                            {
                                            }
                                        }
                                        while (true);

                                        if (needsToStop())
                                            return;
                                    }
                                }

                                // After a version problem the locks are released and the thread
                                // only sleeps until it is stopped, so no further sync happens in
                                // this thread.
                                syncProcessLock.unlock();
                                reportGenerateThreadLock.unlock();
                                do
                                    Thread.sleep(10);//ms
                                while (!needsToStop());
                            }
                            else {

                                if (versionError == null) {
                                    syncAuthErrorsCount = 0;
                                    Log.d(ObdeTraManager.TAG, "getSyncAccountServerAppVersion succes. Reset syncAuthErrorsCount");
                                }

                                // The Sync2 migration is offered only when the user already has a
                                // positive revision, is in migration state 0, has no empty refund
                                // links, and the server allows migration for this email. This pass
                                // then ends without syncing.
                                if (syncUser.getSyncRevision().intValue() > 0 && syncUser.getSyncMigrationState().intValue() == 0 && emptyRefundLinksArray.size() <= 0 && SyncService.sharedSyncService().isSync2MigrationAvailibleLogin(syncEmail))
                                {
                                    Log.e("Syncbits", "Sync2 migration available for '" + syncEmail + "'");

                                    postNotificationSyncMigrationAllowanceReceived(syncUser);

                                    syncProcessLock.unlock();
                                    reportGenerateThreadLock.unlock();

                                    break;
                                }

                                // The commits-dump flag is set only when the version-1 service
                                // reports the account exists with the answer "1". Lookup errors
                                // leave the flag unset, so the check repeats on a later cycle.
                                if (!MWDefaultsStorage.loadNeedCommitsDumpForUser(AppDelegate.getContext(), syncEmail)
                                        && (syncUser.getSyncMigrationState().intValue() == 0 || syncUser.getSyncMigrationState().intValue() == 2)
                                        ) {

                                    SyncService syncService = SyncService.syncServiceWithVersion(1, syncUser.getAppSettings().getCurrentSelectedLanguage());
                                    NSError needCommitsError;
                                    StringBuilder accountExists = new StringBuilder("0");
                                    needCommitsError = syncService.checkAccountExistanceLogin(syncEmail, accountExists);
                                    if (needCommitsError == null) {
                                        if (accountExists.toString().equals("1")) {
                                            MWDefaultsStorage.saveNeedCommitsDump(AppDelegate.getContext(), true, syncEmail);
                                        }
                                    }
                                }

                                if (syncUser.getSyncMigrationState().intValue() == 3)
                                    postNotificationSyncMigrationStarted();

                                boolean NeedShowDataReloadingUI = false;

                                // a zero revision means this is the initial sync
                                NeedShowDataReloadingUI = syncRevision == 0;

                                // Seconds since the epoch, used only for the initial-sync duration
                                // log.
                                long mumSeconds = new Date().getTime() / 1000;

                                if (syncUser.getSyncMigrationState().intValue() == 1 || syncUser.getSyncMigrationState().intValue() == 2 || syncUser.getSyncMigrationState().intValue() == 0)
                                    postNotificationSyncUpdateStarted(NeedShowDataReloadingUI);

                                if (NeedShowDataReloadingUI) {
                                    Log.e("Syncbits", "Initial sync");
                                    disableExternalNotifications();
                                }

                                if (needsToStop())
                                    return;

                                populateSyncCommandsArray(syncUser);

                                if (needsToStop())
                                    return;

                                // Reread after the local commands are gathered, so the server
                                // receives the revision those commands are based on.
                                syncRevision = syncUser.getSyncRevision();

                                ArrayList<SyncCommandDTO> syncServerCommandsArray = new ArrayList<SyncCommandDTO>();
                                // Starts as "-1" and is filled by syncLogin. It is parsed after a
                                // successful sync.
                                StringBuilder newRevision = new StringBuilder("-1");

                                // users whose server data may lack objects that exist on the client
                                Set<String> usersToCheckMissingObjects = prefs.getStringSet("USERS_TO_RESYNC_MISSING_OBJECTS_PATH", null);
                                if (usersToCheckMissingObjects == null)
                                    usersToCheckMissingObjects = new HashSet<String>();
                                boolean needToSaveMissingObjectsList = false;
                                NSError syncError;
                                // Users in the set get a GID comparison instead of a normal sync.
                                // Missing GIDs are the client GIDs minus the server GIDs. For
                                // example, client {a,b,c} and server {b} give {a,c}. These are
                                // carried in an error with code 37.
                                if (usersToCheckMissingObjects.contains(syncEmail))
                                {
                                    ArrayList<String> serverObjectsGIDs = new ArrayList<String>();

                                    syncError = SyncService.sharedSyncService().getGIDsListLogin(syncEmail, syncPassword, serverObjectsGIDs);

                                    if (syncError == null) {
                                        List<String> clientObjectsGIDs = allGIDsForUser(syncUser);
                                        List<String> missingObjectsGIDs = new ArrayList<String>(clientObjectsGIDs);
                                        missingObjectsGIDs.removeAll(serverObjectsGIDs);
                                        if (missingObjectsGIDs.isEmpty() == false) {
                                            HashMap<String, Object> dict = new HashMap<String, Object>();
                                            dict.put("MISSING_OBJECTS", missingObjectsGIDs);
                                            syncError = new NSError("MW156 server missing objects fix.", 37, dict);
                                            needToSaveMissingObjectsList = true;
                                        }
                                        else {
                                            // Nothing is missing, so the user is dropped from the
                                            // set and the next pass does a normal sync.
                                            usersToCheckMissingObjects.remove(syncEmail);
                                            prefs.edit().putStringSet("USERS_TO_RESYNC_MISSING_OBJECTS_PATH", usersToCheckMissingObjects).apply();
                                        }
                                    }
                                } else {
                                    Log.d(ObdeTraManager.TAG, "syncLogin");
                                    ObdeTraSyncConflictsSolver syncConflictsSolver = new ObdeTraSyncConflictsSolver();
                                    syncError = SyncService.sharedSyncService().syncLogin(syncEmail, syncPassword, false, syncCommandsArray, syncRevision, syncConflictsSolver, syncServerCommandsArray, newRevision);
                                }

                                boolean isUpdateAppDateSuccessful;
                                if (needsToStop())
                                    return;

                                if (syncError != null) {
                                    Log.e("Syncbits", "Can't make sync. Error: " + syncError.domain);
                                    if (syncError.code == 26) {
                                        if (isSyncMigrationInProcess) {
                                            NSError unexp_error = new NSError("ALERT_MIGRATION_UNEXPECTED_ERROR", 3);
                                            postNotificationSyncMigrationCompleted(unexp_error);
                                        }

                                        syncProcessLock.unlock();
                                        reportGenerateThreadLock.unlock();

                                        ++syncAuthErrorsCount;
                                        Log.d(ObdeTraManager.TAG, "syncLogin failed. syncAuthErrorsCount = " + syncAuthErrorsCount);
                                        if (syncAuthErrorsCount >= 3) {
                                            logOutFromSyncAccount();

                                            postNotificationSyncPasswordChanged(syncUser);
                                            if (isSyncMigrationInProcess)
                                            {
                                                try {
                                                    Thread.sleep(15);
                                                } catch (Exception e) {
                                                }

                                                if (needsToStop())
                                                    return;
                                            }
                                            break;
                                        }

                                        int i = 0;
                                        try {
                                            for (; i < 15000 && !needsToStop(); i += 10) {
                                                Thread.sleep(10);
                                            }
                                        } catch (Exception e) {
                                        }

                                        if (needsToStop())
                                            return;
                                        break;
                                    }

                                    // Code 37 triggers a forced commit of the missing objects on
                                    // the main thread, with the user added to the dictionary under
                                    // SYNC_USER. The user is removed from the set only when this
                                    // pass produced that list.
                                    if (syncError.code == 37) {
                                        if (syncError.dict != null) {
                                            final HashMap missingObjectsDict = syncError.dict;
                                            missingObjectsDict.put("SYNC_USER", syncUser);

                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    forceSyncObjectsCommit(missingObjectsDict);
                                                }
                                            });

                                            if (needToSaveMissingObjectsList) {
                                                usersToCheckMissingObjects.remove(syncEmail);
                                                prefs.edit().putStringSet("USERS_TO_RESYNC_MISSING_OBJECTS_PATH", usersToCheckMissingObjects).apply();
                                            }
                                        }
                                    }
                                    isUpdateAppDateSuccessful = false;
                                } else {
                                    syncAuthErrorsCount = 0;
                                    Log.d(ObdeTraManager.TAG, "syncLogin success. reset syncAuthErrorsCount");

                                    Handler handler = new Handler(Looper.getMainLooper());

                                    // clear the committed commands on the main thread and wait for it
                                    final Semaphore sem = new Semaphore(1);
                                    sem.acquire();

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                syncClearCommitCommandsArray(syncUser);
                                            } finally {
                                                sem.release();
                                            }
                                        }
                                    });

                                    sem.acquire();
                                    sem.release();

                                    // Server commands are applied with the new revision returned
                                    // by syncLogin.
                                    isUpdateAppDateSuccessful = syncUpdateDataWithSyncCommands(syncServerCommandsArray, syncUser, Integer.parseInt(newRevision.toString()));

                                    try {
                                        Thread.sleep(10);
                                    } catch (Exception e) {
                                    }

                                    if (!isUpdateAppDateSuccessful) {
                                        Log.e("Syncbits", "Can't make sync update.");
                                    } else {

                                        syncUser.isDataSyncedAfterStartup = true;
                                        ++syncUser.successfulSyncsCountAfterStartup;

                                        updateEntity(syncUser);

                                        // The stored revision is updated only when the server
                                        // returned a different one.
                                        if (syncRevision != Integer.parseInt(newRevision.toString())) {
                                            ArrayList _args = new ArrayList();
                                            _args.add(syncUser);
                                            _args.add((Object) Integer.parseInt(newRevision.toString()));
                                            setSyncRevision(_args);
                                        }
                                        // A successful pass in migration state 3 completes the
                                        // migration: the state becomes 1, the server account is
                                        // unlocked, and data is saved before completion is posted.
                                        if (syncUser.getSyncMigrationState().intValue() == 3) {
                                            syncUser.setSyncMigrationState(1);
                                            updateEntity(syncUser);
                                            SyncService.sharedSyncService().unlockAccountLogin(syncEmail, syncPassword);
                                            saveData();

                                            postNotificationSyncMigrationCompleted();
                                        }
                                    }
                                }

                                if (NeedShowDataReloadingUI) {
                                    enableExternalNotifications();

                                    long curDate = new Date().getTime() / 1000;
                                    Log.e("Syncbits", "Initial sync done: " + (curDate - mumSeconds) + " sec");
                                }

                                syncProcessLock.unlock();
                                reportGenerateThreadLock.unlock();

                                // Runs after both locks are released, so scheduled-transaction
                                // work does not wait on sync.
                                onScheduledTransactionsHandlerTimer();

                                if (syncUser.getSyncMigrationState().intValue() == 1 || syncUser.getSyncMigrationState().intValue() == 2 || syncUser.getSyncMigrationState().intValue() == 0)
                                    postNotificationSyncUpdateEnded(NeedShowDataReloadingUI);
                                if (NeedShowDataReloadingUI)
                                    postNotificationNeedDataReload(syncUser);

                                // A failed pass during migration state 3 reports an unexpected
                                // migration error. The migration state is left unchanged, so a
                                // later cycle can retry it.
                                if (syncUser.getSyncMigrationState().intValue() == 3 && isUpdateAppDateSuccessful == false) {
                                    NSError unexp_error = new NSError("ALERT_MIGRATION_UNEXPECTED_ERROR", 3);

                                    postNotificationSyncMigrationCompleted(unexp_error);

                                    try {
                                        Thread.sleep(15);
                                    } catch (Exception exception) {

                                    }

                                    if (needsToStop())
                                        return;
                                }

                                // The wait between cycles is 15 seconds in the foreground and 60
                                // in the background.
                                int delay = 15; // seconds

                                if (AppDelegate.appIsInBackground())
                                    delay = 60;

                                // The wait is on the thread object's monitor, so a notify on
                                // syncThread can start the next cycle early.
                                synchronized (syncThread)
                                {
                                    try
                                    {
                                        Log.d("SYNC_THREAD", "Sync thread wait");
                                        syncThread.wait(delay * 1000);
                                    }
                                    catch (Exception exception)
                                    {

                                    }
                                }
                                if (needsToStop())
                                    return;
                            }

                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("Error while sync", e.getMessage(), e);
                    Log.logOnlineInfo("mwm", "startSyncThreadForUser Exception: " + e.getMessage());
                }
                finally
                {
                    Log.e("sync thread", "finally block");
                    saveData();
                    onSyncThreadFinished();
                    isSyncRunning = false;
                }
            }

        };
        // run() reads the user back from object at the start of each cycle.
        syncThread.object = user;
        // Minimum priority keeps the long-running polling loop from competing with UI work.
        syncThread.setPriority(Thread.MIN_PRIORITY);
        syncThread.threadDictionary.put("user", user);
        syncThread.setName("[ObdeTra] Sync thread");
        syncThread.start();
    }


}
