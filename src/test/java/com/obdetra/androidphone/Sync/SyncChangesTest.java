package com.obdetra.androidphone.Sync;

import static com.obdetra.androidphone.Sync.SyncAccountTest.account;
import static com.obdetra.androidphone.Sync.SyncAccountTest.signUp;
import static com.obdetra.androidphone.Sync.SyncAccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;


/** Settings → sync: a change on one install reaches the other; a conflict is settled by the solvers. */
@RunWith(RobolectricTestRunner.class)
public class SyncChangesTest extends SyncTestBase {

    @Test
    public void changesGoBothWaysAndAConflictKeepsTheLocalEdit() throws Exception {
        ObdeTraActivity main = TestApp.start();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        // The account is made before sign-up, so the first sync sends it up; its GID is only read
        // once sign-up is done.
        manager.createCashAccountWithName("Wallet", null, 40.0, "USD", true, null, null, true);
        signUp(main, server);
        String gid = account("Wallet").getGID();

        // the other install renames the account, the next sync brings it here
        renameOnOtherDevice(gid, "Wallet", "Purse");
        manager.wakeUpSync();
        // The rename arrives only through the sync woken above, so the account is looked up by its
        // new name.
        waitFor(() -> account("Purse") != null);
        assertNotNull(latest(gid), account("Purse"));

        // a transaction made here reaches the server on the next sync
        manager.createWithdrawTransactionForAccount(account("Purse"), null, "Lunch", "Cafe", "USD", 9.0, 9.0, 0.0, 0.0,
                new Date(), new ArrayList<>(), new ArrayList<>(), null, null, null, null, null);
        manager.wakeUpSync();
        waitFor(() -> serverHas("Lunch"));
        assertTrue(serverHas("Lunch"));

        // both rename the same account before the next sync: the local edit is kept and sent
        renameOnOtherDevice(gid, "Purse", "Savings");
        // Both renames happen before the next wakeUpSync, so the server's update and the local
        // edit meet in the same sync as a conflict.
        manager.editCashAccount(account("Purse"), "Pocket", null, 40.0, "USD", true, null, true);
        manager.wakeUpSync();
        waitFor(() -> latest(gid).contains("name='Pocket'"));
        // Extra time lets any later sync work run, so the checks below see the settled state and
        // not just the first commit.
        TestApp.idle(1000);
        assertTrue(latest(gid), latest(gid).contains("name='Pocket'"));
        assertNotNull(account("Pocket"));
        // The server's name must not survive locally either.
        assertEquals(null, account("Savings"));
    }
}
