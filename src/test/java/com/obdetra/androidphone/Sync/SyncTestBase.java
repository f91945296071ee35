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

/** Local sync server, a device id and a subscription (sync after the first one needs it) for the sync job tests. */
public abstract class SyncTestBase {

    SyncServer server;

    @Before
    public void setUp() throws Exception {
        server = new SyncServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE)
                .edit().putString("SyncBaseURL", server.url()).commit();
        SyncAccountTest.device("device-a");
        // sync after the first one needs a subscription
        IabHelper.setPurchaseForTesting(BillingManager.PRODUCT_PREMIUM_YEARLY, "sync-1", System.currentTimeMillis(),
                new Date(System.currentTimeMillis() + 100L * 24 * 3600 * 1000));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The newest object XML the server holds for gid, decrypted. */
    String latest(String gid) {
        SyncServer.User user = server.user(EMAIL);
        String xml = null;
        for (SyncServer.Command c : user.commands) {
            if (c.gid.equals(gid)) {
                xml = SyncServer.decryptData(user, c);
            }
        }
        return xml;
    }

    /** Another install commits a rename of the account gid, as a full update. */
    void renameOnOtherDevice(String gid, String from, String to) {
        SyncServer.Command last = null;
        for (SyncServer.Command c : server.user(EMAIL).commands) {
            if (c.gid.equals(gid)) {
                last = c;
            }
        }
        server.commit(EMAIL, "device-b", 1, last.dataType, gid, latest(gid).replace(">" + from + "<", ">" + to + "<"));
    }

    boolean serverHas(String text) {
        SyncServer.User user = server.user(EMAIL);
        for (SyncServer.Command c : user.commands) {
            if ("device-a".equals(c.deviceId) && SyncServer.decryptData(user, c).contains(text)) {
                return true;
            }
        }
        return false;
    }

}
