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

/** Settings → sync: a change on one install reaches the other; a conflict is settled by the solvers. */
@RunWith(RobolectricTestRunner.class)
public class SyncChangesTest extends SyncTestBase {

    @Test
    public void changesGoBothWaysAndAConflictKeepsTheLocalEdit() throws Exception {
        ObdeTraActivity main = TestApp.start();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        manager.createCashAccountWithName("Wallet", null, 40.0, "USD", true, null, null, true);
        signUp(main, server);
        Account wallet = account("Wallet");
        String gid = wallet.getGID();

        // the other install renames the account; this one adds a transaction
        renameOnOtherDevice(gid, "Wallet", "Purse");
        manager.createWithdrawTransactionForAccount(wallet, null, "Lunch", "Cafe", "USD", 9.0, 9.0, 0.0, 0.0,
                new Date(), new ArrayList<>(), new ArrayList<>(), null, null, null, null, null);
        manager.wakeUpSync();
        waitFor(() -> account("Purse") != null && serverHas("Lunch"));
        assertNotNull(server.served.toString(), account("Purse"));
        assertTrue(serverHas("Lunch"));

        // both rename the same account before the next sync: the local edit is kept and sent
        renameOnOtherDevice(gid, "Purse", "Savings");
        manager.editCashAccount(account("Purse"), "Pocket", null, 40.0, "USD", true, null, true);
        manager.wakeUpSync();
        waitFor(() -> latest(gid).contains(">Pocket<"));
        TestApp.idle(1000);
        assertTrue(latest(gid).contains(">Pocket<"));
        assertNotNull(account("Pocket"));
        assertEquals(null, account("Savings"));
    }
}
