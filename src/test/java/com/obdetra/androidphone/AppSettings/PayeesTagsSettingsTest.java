/*
 * Drives the Payees and Tags sections of Settings through the activity and checks each result
 * twice: in the model (the user's payees, the manager's tags) and, for most steps, in the visible
 * list. Two helpers, saveName and confirmDelete, stand for pressing Done on the edit form and
 * accepting the delete confirmation. The last test seeds two payees through the manager rather
 * than the form, leaves the section and opens it again, and then edits them. It checks that a name
 * clashing with another payee in any letter case is refused, while a case change of the payee's
 * own name is accepted, and that a tag name containing the tags separator is refused.
 */
package com.obdetra.androidphone.AppSettings;

import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.listShows;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.openSection;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.page;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings → Payees and Tags: create, rename, delete; a rename onto a name in use is refused (no merge offered). */
@RunWith(RobolectricTestRunner.class)
public class PayeesTagsSettingsTest {

    /**
     * Works on whichever page is shown at the moment: it types the name, settles so the text
     * change is handled before Done is pressed, then waits 300 ms for the save.
     */
    static void saveName(ObdeTraActivity main, int fieldId, String name) {
        View form = page(main).getView();
        ((EditText) form.findViewById(fieldId)).setText(name);
        CategoriesSettingsTest.settle();
        form.findViewById(R.id.doneButton).performClick();
        TestApp.idle(300);
    }

    /**
     * Expects the latest dialog after the delete button to be the confirmation; its positive
     * button confirms, and the extra 300 ms lets the deletion finish before the caller checks the
     * model.
     */
    static void confirmDelete(ObdeTraActivity main) {
        page(main).getView().findViewById(R.id.deleteButton).performClick();
        TestApp.idle(200);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(300);
    }

    @Test
    public void createsRenamesAndDeletesPayee() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnPayees);
        User user = ObdeTraManager.sharedManager().getUser();
        main.findViewById(R.id.btnNewPayee).performClick();
        TestApp.idle(300);
        saveName(main, R.id.payeeNameTextField, "Bakery");
        assertNotNull(user.findPayeeWithName("Bakery"));
        assertTrue(listShows(main, "Bakery"));

        // Tapping the row opens the existing payee, so saving a new name renames it rather than
        // adding one; the old name must then be gone.
        tapRow(main, "Bakery");
        saveName(main, R.id.payeeNameTextField, "Corner bakery");
        assertNull(user.findPayeeWithName("Bakery"));
        assertTrue(listShows(main, "Corner bakery"));

        tapRow(main, "Corner bakery");
        confirmDelete(main);
        assertNull(user.findPayeeWithName("Corner bakery"));
        assertFalse(listShows(main, "Corner bakery"));
    }

    @Test
    public void createsRenamesAndDeletesTag() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnTags);
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        main.findViewById(R.id.btnNewTag).performClick();
        TestApp.idle(300);
        saveName(main, R.id.tagNameTextField, "holiday");
        // Tags are looked up on the manager, while payees are looked up on the user.
        assertNotNull(manager.tagWithName("holiday"));
        assertTrue(listShows(main, "holiday"));

        tapRow(main, "holiday");
        saveName(main, R.id.tagNameTextField, "trip");
        assertNull(manager.tagWithName("holiday"));
        assertTrue(listShows(main, "trip"));

        tapRow(main, "trip");
        confirmDelete(main);
        assertNull(manager.tagWithName("trip"));
    }

    @Test
    public void renameOntoNameInUseIsRefused() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnPayees);
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        User user = manager.getUser();
        // Made through the manager, not the form; the section is then left and opened again before
        // a row is tapped.
        manager.createPayeeForUser(user, "Alpha");
        manager.createPayeeForUser(user, "Beta");
        main.onBackPressed();
        TestApp.idle(200);
        main.findViewById(R.id.btnPayees).performClick();
        TestApp.idle(300);
        tapRow(main, "Beta");
        // "alpha" differs from "Alpha" only in letter case, so the refusal shows that the clash
        // check ignores case; the case-sensitive lookup then proves "Beta" kept its name.
        saveName(main, R.id.payeeNameTextField, "alpha");
        assertEquals(main.getString(R.string.ALERT_PAYEE_WITH_SAME_NAME_EXIST), TestApp.latestDialogMessage());
        assertNotNull(user.findPayeeWithNameCaseSensitive("Beta"));
        // Only the letter case of its own name may change.
        saveName(main, R.id.payeeNameTextField, "BETA");
        assertNotNull(user.findPayeeWithNameCaseSensitive("BETA"));

        main.onBackPressed();
        TestApp.idle(200);
        main.findViewById(R.id.btnTags).performClick();
        TestApp.idle(300);
        main.findViewById(R.id.btnNewTag).performClick();
        TestApp.idle(300);
        // The separator comes from the user's app settings, so the name and the expected message
        // follow whatever separator is configured.
        saveName(main, R.id.tagNameTextField, "a" + user.getAppSettings().tagsSeparator() + "b");
        assertEquals(main.getString(R.string.ALERT_CHAR_X_NOT_ALLOWED, user.getAppSettings().tagsSeparator()), TestApp.latestDialogMessage());
        // A refused name must not leave a tag behind.
        assertNull(manager.tagWithName("a" + user.getAppSettings().tagsSeparator() + "b"));
    }
}
