package com.obdetra.androidphone.Sync;

import static com.obdetra.androidphone.Sync.SyncAccountTest.EMAIL;
import static com.obdetra.androidphone.Sync.SyncAccountTest.account;

import android.content.Context;

import com.android.vending.billing.util.IabHelper;
import com.obdetra.libmoneywiz.Billing.BillingManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import localserver.SyncServer;

/** Local sync server, a device id and a subscription (sync after the first one needs it) for the sync job tests. */
public abstract class SyncTestBase {

    /**
     * A new server for every test, stopped in tearDown.
     */
    SyncServer server;

    @Before
    public void setUp() throws Exception {
        server = new SyncServer();
        // The app reads the sync server URL from this preferences file; it is set before any test
        // starts the app.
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
        // The last matching command wins, so the server's order sets what is newest; the result is
        // null if the server has nothing for gid.
        for (SyncServer.Command c : user.commands) {
            if (c.gid.equals(gid)) {
                xml = SyncServer.decryptData(user, c);
            }
        }
        return xml;
    }

    /** Another install commits a rename of the account gid, as a full update. */
    void renameOnOtherDevice(String gid, String from, String to) {
        // the first sync may send the local data up in more than one commit
        SyncAccountTest.waitFor(() -> latest(gid) != null);
        SyncServer.Command last = null;
        for (SyncServer.Command c : server.user(EMAIL).commands) {
            if (c.gid.equals(gid)) {
                last = c;
            }
        }
        // Commits as another device with commandId 1 and the data type of the last command. If
        // name='from' is not in the XML, the data goes up unchanged.
        server.commit(EMAIL, "device-b", 1, last.dataType, gid, latest(gid).replace("name='" + from + "'", "name='" + to + "'"));
    }

    boolean serverHas(String text) {
        SyncServer.User user = server.user(EMAIL);
        for (SyncServer.Command c : user.commands) {
            // Only device-a's commands count, so data committed as another device cannot satisfy
            // the check.
            if ("device-a".equals(c.deviceId) && SyncServer.decryptData(user, c).contains(text)) {
                return true;
            }
        }
        return false;
    }

}
