/*
 * Checks end to end that a change committed on the server by another device reaches this install
 * through background sync. The test signs up against the local server from SyncTestBase and turns
 * background sync on. It then commits a rename on the server and makes the process look cached
 * with Wi-Fi up. After advancing the main looper by the job period, it takes the service intent
 * the app started, runs that service by hand, and waits for the renamed account and a Checkout
 * request among the server's newly served lines.
 */
package com.obdetra.androidphone.Sync;

import static com.obdetra.androidphone.Sync.SyncAccountTest.account;
import static com.obdetra.androidphone.Sync.SyncAccountTest.openSync;
import static com.obdetra.androidphone.Sync.SyncAccountTest.page;
import static com.obdetra.androidphone.Sync.SyncAccountTest.signUp;
import static com.obdetra.androidphone.Sync.SyncAccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.BackgroundSync.BackgroundSyncJob;
import com.obdetra.androidphone.BackgroundSync.BackgroundSyncService;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;


/** The background sync job the app schedules runs the sync. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest extends SyncTestBase {

    @Test
    public void backgroundJobRunsTheSync() throws Exception {
        ObdeTraActivity main = TestApp.start();
        ObdeTraManager.sharedManager().createCashAccountWithName("Wallet", null, 40.0, "USD", true, null, null, true);
        signUp(main, server);
        openSync(main);
        View backgroundSwitch = page(main).getView().findViewById(R.id.switchBackgroundSync);
        // The switch toggles the setting, so it is clicked only while background sync is off;
        // clicking when it is already on would turn it off.
        if (!ObdeTraManager.sharedManager().isBackgroundSyncEnabled()) {
            backgroundSwitch.performClick();
            waitFor(() -> ObdeTraManager.sharedManager().isBackgroundSyncEnabled());
        }
        // The latest dialog's message is the failure text, so a dialog that blocked enabling shows
        // up in the report.
        assertTrue(TestApp.latestDialogMessage(), ObdeTraManager.sharedManager().isBackgroundSyncEnabled());

        renameOnOtherDevice(account("Wallet").getGID(), "Wallet", "Purse");
        // The count of requests served so far marks where the background run's requests begin, so
        // earlier Checkout lines from sign-up are not counted.
        int before = server.served.size();
        // the app goes to the background; an hour later the job the app scheduled runs and starts the sync service
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                main.getPackageName(), android.os.Process.myPid(), null);
        // The shadow ActivityManager then reports exactly one process, this one, at cached
        // importance.
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        // the device is on Wi-Fi (background sync is Wi-Fi only unless the user changes it)
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // idleFor advances the main looper's clock by the job period, so work posted with that
        // delay comes due now instead of after real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BackgroundSyncJob.PERIOD));
        // The service start can come from work posted after the period, so the test polls instead
        // of reading it once.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(BackgroundSyncService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startService, so the service is built from the captured intent
        // and onStartCommand runs here, with flags 0 and start id 1.
        Robolectric.buildService(BackgroundSyncService.class, started).create().startCommand(0, 1);
        // Both are needed: the rename applied locally and a Checkout line among the requests after
        // index before.
        waitFor(() -> account("Purse") != null && server.served.stream().skip(before).anyMatch(line -> line.contains("Checkout")));
        assertNotNull(account("Purse"));
        assertTrue(server.served.subList(before, server.served.size()).toString().contains("Checkout"));
    }
}
