/*
 * Drives the sync settings page end to end against the test server, using the static helpers of
 * SyncAccountTest and the `server` object inherited from SyncTestBase. A signed-up user opens the
 * change-password form and is refused with a wrong current password, and Enter in the confirm
 * field gives exactly one attempt. The user then asks for the forgotten-password mail and changes
 * the password while the page is removed. Last, the user signs out and is refused when signing in
 * with the old password. The steps depend on their order: the change succeeds only because signUp
 * made PASSWORD the account's password, and the final sign-in fails only because the new value
 * reached both the server and the local user.
 */
package com.obdetra.androidphone.Sync;

import static com.obdetra.androidphone.Sync.SyncAccountTest.EMAIL;
import static com.obdetra.androidphone.Sync.SyncAccountTest.PASSWORD;
import static com.obdetra.androidphone.Sync.SyncAccountTest.fill;
import static com.obdetra.androidphone.Sync.SyncAccountTest.logIn;
import static com.obdetra.androidphone.Sync.SyncAccountTest.logOut;
import static com.obdetra.androidphone.Sync.SyncAccountTest.openSync;
import static com.obdetra.androidphone.Sync.SyncAccountTest.page;
import static com.obdetra.androidphone.Sync.SyncAccountTest.signUp;
import static com.obdetra.androidphone.Sync.SyncAccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;


/** Settings → sync: change password (and forgot password), sign out, the old password is refused. */
@RunWith(RobolectricTestRunner.class)
public class SyncPasswordTest extends SyncTestBase {

    @Test
    public void changesPasswordSignsOutAndRefusesTheOldPassword() throws Exception {
        ObdeTraActivity main = TestApp.start();
        signUp(main, server);
        openSync(main);
        page(main).getView().findViewById(R.id.btnChangePassword).performClick();
        TestApp.idle(300);

        // a wrong current password is refused with the app's message
        fill(main, R.id.oldPasswordTextField, "not-it");
        fill(main, R.id.passwordTextField, "Newer#456");
        fill(main, R.id.confirmNewPasswordTextField, "Newer#456");
        page(main).getView().findViewById(R.id.doneButton).performClick();
        TestApp.idle(300);
        // The expected text comes from the string resource rather than a literal, so the check
        // holds in any locale the test runs under.
        assertEquals(main.getString(R.string.ALERT_INCORRECT_PASSWORD_TRY_AGAIN), TestApp.latestDialogMessage());

        // Enter in the confirm field (its key goes down, then up) tries once: one dialog
        int shown = ShadowDialog.getShownDialogs().size();
        // The old password is set wrong again so that the Enter attempt below fails and shows one
        // more alert, which is what the count measures.
        fill(main, R.id.oldPasswordTextField, "not-it");
        View confirm = page(main).getView().findViewById(R.id.confirmNewPasswordTextField);
        // Both halves of the key press are sent; if the field acted on the down and on the up, two
        // alerts would appear and the count would be shown + 2.
        confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestApp.idle(300);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        // forgot password: the tap returns while the server is still held, the answer comes after
        int asked = ShadowDialog.getShownDialogs().size();
        // The test holds the server object's monitor around the click, and the dialog count must
        // not change inside the block. So the click has to return without waiting on the server's
        // reply.
        synchronized (server) {
            page(main).getView().findViewById(R.id.forgotPasswordButton).performClick();
            assertEquals(asked, ShadowDialog.getShownDialogs().size());
        }
        // After the monitor is released, waitFor polls until the reply's alert has been added.
        waitFor(() -> ShadowDialog.getShownDialogs().size() > asked);
        // The expected alert depends on the sync service version: version 1 expects the
        // check-email-for-link message, and any other version expects the password-emailed
        // message.
        assertEquals(main.getString(SyncService.sharedSyncService().syncServiceVersion == 1
                ? R.string.ALERT_CHECK_EMAIL_FOR_PASSWORD_CHANGE_LINK : R.string.ALERT_PASSWORD_EMAILED), TestApp.latestDialogMessage());

        // This moves the main looper's clock on one second, so delayed work posted by the
        // forgot-password step runs before the form is filled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // PASSWORD is the account's real current password, so this attempt is the one expected to
        // go through.
        fill(main, R.id.oldPasswordTextField, PASSWORD);
        fill(main, R.id.passwordTextField, "Newer#456");
        fill(main, R.id.confirmNewPasswordTextField, "Newer#456");
        // the screen goes away, as on rotation, before the server answers: no crash
        synchronized (server) {
            // The page is removed with commitNow while the monitor is still held, so the fragment
            // is gone before the server can answer. The reply then arrives with no page to update,
            // and the test passes only if that does not crash.
            page(main).getView().findViewById(R.id.doneButton).performClick();
            main.getSupportFragmentManager().beginTransaction().remove(page(main)).commitNow();
        }
        // Waits until both copies hold the new value: the server's stored user and the local
        // user's sync password.
        waitFor(() -> "Newer#456".equals(server.user(EMAIL).password)
                && "Newer#456".equals(ObdeTraManager.sharedManager().getUser().getSyncPassword()));
        // The failure message starts with the server's served log and the last alert text, so a
        // mismatch shows what the server saw.
        assertEquals(server.served.toString() + TestApp.latestDialogMessage(), "Newer#456", server.user(EMAIL).password);
        assertEquals("Newer#456", ObdeTraManager.sharedManager().getUser().getSyncPassword());

        // Lets work that is still posted from the change finish before the sign-out starts.
        TestApp.idle(500);
        logOut(main);
        // After sign-out, sync is off and the sign-in button is visible again.
        assertFalse(ObdeTraManager.sharedManager().isSyncEnabled());
        assertEquals(View.VISIBLE, page(main).getView().findViewById(R.id.btnLogin).getVisibility());

        // Signs in with the old PASSWORD, which the server no longer holds after the change.
        logIn(main, PASSWORD);
        // errorLabel can be absent until the sign-in page is laid out, so the null check comes
        // before the visibility check.
        waitFor(() -> page(main).getView().findViewById(R.id.errorLabel) != null
                && page(main).getView().findViewById(R.id.errorLabel).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page(main).getView().findViewById(R.id.errorLabel).getVisibility());
        assertFalse(ObdeTraManager.sharedManager().isSyncEnabled());
    }
}
