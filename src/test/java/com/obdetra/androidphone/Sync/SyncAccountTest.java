/*
 * Tests that data sent up at sign-up on one install comes back when signing in on a second
 * install, and supplies static helpers that the other sync tests import. Before each test a fresh
 * SyncServer starts and its URL is stored in the app's preferences under SyncBaseURL. The device
 * id is also set, and both must happen before TestApp.start. The helpers drive the UI by clicking
 * views on the fragment shown in realtabcontent, then idle the main looper so posted work runs.
 * newInstall must run before logIn: it logs out, removes the stored sync user and changes the
 * device id.
 */
package com.obdetra.androidphone.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.AppSettings.Sync.SYNCbitsSettingsFragment;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import localserver.SyncServer;

/** Settings → sync: sign up on one install, sign in on a second one, against the local sync server. */
@RunWith(RobolectricTestRunner.class)
public class SyncAccountTest {

    /**
     * Used by signUp, logIn and newInstall and for looking the user up on the server.
     */
    static final String EMAIL = "ann@example.com";
    static final String PASSWORD = "Secret#123";

    /**
     * Created before each test and stopped after it, so no test sees another's accounts or
     * commits.
     */
    SyncServer server;

    @Before
    public void pointAtServer() throws Exception {
        server = new SyncServer();
        // commit() writes synchronously, so the URL is stored before the test starts the app.
        RuntimeEnvironment.getApplication().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE)
                .edit().putString("SyncBaseURL", server.url()).commit();
        device("device-a");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Every Android device has its own id (the emulated one has none). */
    static void device(String id) {
        // Setting ANDROID_ID gives each simulated install a distinct device id; newInstall
        // switches it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    static Fragment page(ObdeTraActivity main) {
        // The current page is whatever fragment sits in realtabcontent, and it can be null before
        // the app shows one.
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** Waits up to 30 s, letting the app's delayed posts (click guards, store answers) come due. */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before every round, for at most 120 rounds of 250 ms looper
        // clock plus about 250 ms of real idling: 120 × 250 = 30000 ms. It returns silently when
        // the condition never holds, so callers must assert afterwards.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            TestApp.idle(250);
        }
    }

    static void openSync(ObdeTraActivity main) {
        main.findViewById(R.id.btnSettings).performClick();
        TestApp.idle(200);
        // The Settings button can land straight on the sync fragment; a second click there would
        // look for a button that page may not have.
        if (page(main) instanceof SYNCbitsSettingsFragment) {
            return;
        }
        page(main).getView().findViewById(R.id.btnSYNCBitsSettings).performClick();
        TestApp.idle(300);
    }

    /**
     * Casts without checking, so an id that is not an EditText throws ClassCastException.
     */
    static void fill(ObdeTraActivity main, int id, String text) {
        ((EditText) page(main).getView().findViewById(id)).setText(text);
    }

    /** Signs up from Settings → sync; the app then logs in and sends the local data up. */
    static void signUp(ObdeTraActivity main, SyncServer server) {
        openSync(main);
        page(main).getView().findViewById(R.id.btnCreateAccount).performClick();
        TestApp.idle(300);
        fill(main, R.id.emailTextField, EMAIL);
        fill(main, R.id.passwordTextField, PASSWORD);
        fill(main, R.id.confirmPasswordTextField, PASSWORD);
        page(main).getView().findViewById(R.id.doneButton).performClick();
        // Waits until sync is on locally and the server holds this user with a revision above
        // zero.
        waitFor(() -> ObdeTraManager.sharedManager().isSyncEnabled() && server.user(EMAIL) != null && server.user(EMAIL).revision > 0);
    }

    /** Logs in from Settings → sync and waits for the first sync to bring the account's data. */
    static void logIn(ObdeTraActivity main, String password) {
        // Expects the sync page to be open already, as it is after newInstall. It only idles 500
        // ms and does not wait for data, so callers wait themselves.
        page(main).getView().findViewById(R.id.btnLogin).performClick();
        TestApp.idle(300);
        fill(main, R.id.emailTextField, EMAIL);
        fill(main, R.id.passwordTextField, password);
        page(main).getView().findViewById(R.id.doneButton).performClick();
        TestApp.idle(500);
    }

    static Account account(String name) {
        // Linear scan by exact name: it returns the first match, so with duplicate names the later
        // accounts are never returned, and it returns null when none matches.
        for (Account account : ObdeTraManager.sharedManager().getUser().getAccounts()) {
            if (name.equals(account.getName())) {
                return account;
            }
        }
        return null;
    }

    static void pressDialogButton(int which) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestApp.idle(300);
    }

    /** Settings → sync → Log out, confirmed. */
    static void logOut(ObdeTraActivity main) {
        openSync(main);
        page(main).getView().findViewById(R.id.btnLogout).performClick();
        TestApp.idle(200);
        // The positive button confirms the logout question.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !ObdeTraManager.sharedManager().isSyncEnabled());
        TestApp.idle(300);
    }

    /** A new install of the app on another device: the signed-in data is gone, the device id differs. */
    static void newInstall(ObdeTraActivity main, String deviceId) {
        logOut(main);
        // Removing the stored sync user makes the later logIn behave as on a fresh install rather
        // than reusing this login.
        ObdeTraManager.sharedManager().deleteSyncUsers(new ArrayList<>(Collections.singletonList(EMAIL)));
        device(deviceId);
    }

    @Test
    public void signUpThenSignInOnSecondInstallBringsTheData() throws Exception {
        ObdeTraActivity main = TestApp.start();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        Account wallet = manager.createCashAccountWithName("Wallet", null, 40.0, "USD", true, null, null, true);
        manager.createWithdrawTransactionForAccount(wallet, null, "Chips", "Shop", "USD", 12.5, 12.5, 0.0, 0.0,
                new Date(), new ArrayList<>(), new ArrayList<>(), null, null, null, null, null);

        signUp(main, server);
        assertTrue(manager.isSyncEnabled());
        assertEquals(EMAIL, manager.getUser().getSyncLogin());
        assertTrue(server.user(EMAIL).commands.size() > 0);

        newInstall(main, "device-b");
        // Logging out clears the local data, so the account must be absent before signing in
        // again.
        assertEquals(null, account("Wallet"));
        logIn(main, PASSWORD);
        // Waits for the account, its transaction and the logged-in label, since each can arrive on
        // a different looper pass.
        waitFor(() -> account("Wallet") != null && account("Wallet").transactionsHistory().size() > 0
                && String.join(" ", TestApp.visibleTexts(page(main).getView())).contains("Logged in as " + EMAIL));

        Account synced = account("Wallet");
        assertNotNull(synced);
        // Only one transaction was created, so index 0 is the Chips expense.
        Transaction chips = synced.transactionsHistory().get(0);
        assertEquals("Chips", chips.getDesc());
        assertTrue(String.join(" ", TestApp.visibleTexts(page(main).getView())).contains("Logged in as " + EMAIL));
    }
}
