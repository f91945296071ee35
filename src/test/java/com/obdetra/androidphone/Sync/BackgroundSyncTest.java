package com.obdetra.androidphone.Sync;

import static com.obdetra.androidphone.Sync.SyncAccountTest.EMAIL;
import static com.obdetra.androidphone.Sync.SyncAccountTest.PASSWORD;
import static com.obdetra.androidphone.Sync.SyncAccountTest.account;
import static com.obdetra.androidphone.Sync.SyncAccountTest.fill;
import static com.obdetra.androidphone.Sync.SyncAccountTest.logIn;
import static com.obdetra.androidphone.Sync.SyncAccountTest.logOut;
import static com.obdetra.androidphone.Sync.SyncAccountTest.openSync;
import static com.obdetra.androidphone.Sync.SyncAccountTest.page;
import static com.obdetra.androidphone.Sync.SyncAccountTest.signUp;
import static com.obdetra.androidphone.Sync.SyncAccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.util.IabHelper;
import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.BackgroundSync.BackgroundSyncJob;
import com.obdetra.androidphone.BackgroundSync.BackgroundSyncService;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import localserver.SyncServer;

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
        if (!ObdeTraManager.sharedManager().isBackgroundSyncEnabled()) {
            backgroundSwitch.performClick();
            TestApp.idle(200);
        }
        assertTrue(ObdeTraManager.sharedManager().isBackgroundSyncEnabled());

        renameOnOtherDevice(account("Wallet").getGID(), "Wallet", "Purse");
        int before = server.served.size();
        // an hour later the job the app scheduled runs and starts the sync service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BackgroundSyncJob.PERIOD));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(BackgroundSyncService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BackgroundSyncService.class, started).create().startCommand(0, 1);
        waitFor(() -> account("Purse") != null);
        assertNotNull(account("Purse"));
        assertTrue(server.served.subList(before, server.served.size()).toString().contains("Checkout"));
    }
}
