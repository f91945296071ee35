/*
 * Sets a PIN and a lock timeout through the General settings page, then has the app leave with the
 * screen off and come back, and inspects the lock view placed in the activity's content.
 * setPinAndTimeout starts each test. It opens the section, fills both PIN fields, picks a timeout
 * row whose index times 60 is the seconds the manager then stores, and sets the
 * delete-on-wrong-retries switch. The tests cover unlocking with the right PIN only, the ten-try
 * countdown that ends in deleting the data, and a return that comes before a one-minute timeout.
 */
package com.obdetra.androidphone.AppSettings;

import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.openSection;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.page;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection.ProtectionTimeoutSelectActivity;
import com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection.ViewPasswordProtection;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings → General → PIN protection: set a PIN, lock after the chosen timeout, unlock with the right PIN, count wrong ones. */
@RunWith(RobolectricTestRunner.class)
public class PinProtectionTest {

    /** Sets a PIN through the app's PIN screen and chooses the timeout in the given row ("at once", "1 min", ...). */
    static ObdeTraActivity setPinAndTimeout(String pin, int timeoutRow, boolean deleteOnWrongRetries) throws Exception {
        ObdeTraActivity main = openSection(R.id.btnGeneral);
        View general = page(main).getView();
        general.findViewById(R.id.enablePasswordButton).performClick();
        settle();
        // The PIN screen is the fragment in viewParent; filling both fields with the same PIN is
        // all the test does, and the stored password is checked right after settling.
        View pinScreen = main.getFragmentManager().findFragmentById(R.id.viewParent).getView();
        ((EditText) pinScreen.findViewById(R.id.txtPassword_new)).setText(pin);
        ((EditText) pinScreen.findViewById(R.id.txtPassword_confirm)).setText(pin);
        settle();
        assertEquals(pin, ObdeTraManager.sharedManager().getUser().getProtectionPassword());

        general.findViewById(R.id.protectionTimeoutButton).performClick();
        ProtectionTimeoutSelectActivity timeouts = TestApp.openNext(main);
        ListView list = timeouts.findViewById(R.id.tblData);
        // performItemClick needs a row view, so the adapter builds the one at timeoutRow; the row
        // index is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(timeoutRow, null, list), timeoutRow, timeoutRow);
        TestApp.returnResult(timeouts, main);
        // Row index maps to whole minutes: row 0 stores 0 seconds (lock at once), row 1 stores 60.
        assertEquals(timeoutRow * 60, ObdeTraManager.sharedManager().protectionTimeout());
        CheckBoxButton deleteSwitch = general.findViewById(R.id.enablePasswordSwitchView);
        // A click toggles the switch, so it is clicked only when its state differs from the wanted
        // one; the stored setting is then asserted to match.
        if (deleteSwitch.isChecked() != deleteOnWrongRetries) {
            deleteSwitch.performClick();
        }
        assertEquals(deleteOnWrongRetries, ObdeTraManager.sharedManager().getUser().getAppSettings().getIsDeleteDataOn10PasswordRetries());
        return main;
    }

    /** The app goes to the background (screen off) and comes back. */
    static void leaveAndReturn(ObdeTraActivity main) throws Exception {
        PowerManager power = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
        // Pause and resume go through the instrumentation on the main thread, the same lifecycle
        // calls the platform makes when the app leaves and returns.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> InstrumentationRegistry.getInstrumentation().callActivityOnPause(main));
        shadowOf(power).setIsInteractive(false);
        // The screen stays off for 1.2 seconds: longer than a timeout of 0 and well under one
        // minute, which is what the lock and no-lock tests rely on.
        Thread.sleep(1200);
        shadowOf(power).setIsInteractive(true);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> InstrumentationRegistry.getInstrumentation().callActivityOnResume(main));
        settle();
    }

    static ViewPasswordProtection lockScreen(ObdeTraActivity main) {
        // Only the direct children of the first view inside the content frame are searched; null
        // means no lock view is showing.
        ViewGroup content = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ViewPasswordProtection) {
                return (ViewPasswordProtection) content.getChildAt(i);
            }
        }
        return null;
    }

    static String enter(ViewPasswordProtection lock, String pin) {
        ((EditText) lock.findViewById(R.id.txtPassword_current)).setText(pin);
        settle();
        // No button is pressed: typing the PIN and settling is enough, and the error label's text
        // is what the call returns.
        return ((TextView) lock.findViewById(R.id.errorMessageLabel)).getText().toString();
    }

    @org.junit.After
    public void unsetPin() {
        // The manager and its user outlive one test in this JVM: leave no PIN behind.
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        manager.disableUserProtectionPassword();
        manager.resetWrongPasswordAttemptCountLeft();
    }

    @Test
    public void locksAfterTimeoutAndOpensOnlyWithRightPin() throws Exception {
        // Row 0 locks at once, and false leaves the data in place however many wrong PINs are
        // typed.
        ObdeTraActivity main = setPinAndTimeout("1357", 0, false);
        // No fingerprint sensor on this device: PIN only.
        assertFalse(ObdeTraManager.sharedManager().getUser().getTouchIDEnabled());
        assertFalse(page(main).getView().findViewById(R.id.touchIDSwitcher).isEnabled());

        leaveAndReturn(main);
        ViewPasswordProtection lock = lockScreen(main);
        assertNotNull(lock);
        assertTrue(ProtectedActivity.isPasswordScreenVisible());
        // A wrong PIN shows the error, and the lock stays up.
        assertEquals(main.getString(R.string.LBL_WRONG_PIN), enter(lock, "0000"));
        assertTrue(ProtectedActivity.isPasswordScreenVisible());
        enter(lock, "1357");
        assertFalse(ProtectedActivity.isPasswordScreenVisible());
        assertNull(lockScreen(main));
    }

    @Test
    public void wrongPinsCountDownAndTheLastOneDeletesTheData() throws Exception {
        ObdeTraActivity main = setPinAndTimeout("2468", 0, true);
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        manager.createCashAccountWithName("Wallet", null, 10.0, "USD", true, null, null, true);
        leaveAndReturn(main);
        ViewPasswordProtection lock = lockScreen(main);
        assertEquals(main.getString(R.string.LBL_WRONG_PIN), enter(lock, "1111"));
        // One wrong PIN leaves 9 of the 10 tries.
        assertEquals(9, manager.wrongPasswordAttemptCountLeft());
        // Six more wrong PINs (left runs 8 down to 3) bring the count from 9 to 3, and the label
        // then warns with the 3 tries left.
        for (int left = 8; left >= 3; left--) {
            enter(lock, "1111");
        }
        assertEquals(String.format(main.getString(R.string.ALERT_BEFORE_10_WRONG_PASSWORDS), 3), ((TextView) lock.findViewById(R.id.errorMessageLabel)).getText().toString());
        // Two more wrong PINs leave 1; the tenth brings up the final alert, and accepting it
        // deletes the data, so the Wallet account made earlier is gone.
        enter(lock, "1111");
        enter(lock, "1111");
        assertEquals(1, manager.wrongPasswordAttemptCountLeft());
        enter(lock, "1111");
        assertEquals(main.getString(R.string.ALERT_WRONG_PIN_PASSWORD_ENTERED_10_TIMES), TestApp.latestDialogMessage());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, manager.getUser().getAccounts().size());
    }

    @Test
    public void returningBeforeTheChosenTimeoutDoesNotLock() throws Exception {
        // Row 1 is one minute, far longer than the 1.2-second absence, so no lock should follow.
        ObdeTraActivity main = setPinAndTimeout("9753", 1, false);
        assertEquals(main.getString(R.string.LBL_1_MIN), ((TextView) page(main).getView().findViewById(R.id.protectionTimeoutButton)).getText().toString());
        leaveAndReturn(main);
        assertFalse(ProtectedActivity.isPasswordScreenVisible());
        assertNull(lockScreen(main));
    }
}
