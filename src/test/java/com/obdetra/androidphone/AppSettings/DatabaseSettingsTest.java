/*
 * Robolectric tests of the Database settings page that back up to a folder and restore, and that
 * check refused restores. One test backs up to a folder on external storage and restores from that
 * backup. The others feed the restore a text file, a fake .sql file, a stream that fails partway
 * and a database whose upgrade fails. Each of those must show the same invalid-file error while
 * the user's accounts stay in place. Accounts are made through the shared ObdeTraManager and read
 * back with accountNames. restoreFrom drives every restore by answering the app's file-picker
 * request with the chosen Uri.
 */
package com.obdetra.androidphone.AppSettings;

import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.findText;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.openSection;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.page;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Settings → Database: back up to a folder, restore from a file; a file that is not a database is refused. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSettingsTest {

    /**
     * Reads the accounts of whichever user the shared manager holds at call time, so after a
     * restore it reflects the database that was loaded; names are listed in account order and
     * duplicates are kept.
     */
    static List<String> accountNames() {
        List<String> names = new ArrayList<>();
        for (Account account : ObdeTraManager.sharedManager().getUser().getAccounts()) {
            names.add(account.getName());
        }
        return names;
    }

    /** Picks the given file in the file manager the app opens for "replace database". */
    static void restoreFrom(ObdeTraActivity main, File file) {
        restoreFrom(main, Uri.fromFile(file));
    }

    static void restoreFrom(ObdeTraActivity main, Uri file) {
        // Registers an activity for exactly this GET_CONTENT intent (any type, openable category)
        // so the restore row's click has a picker to resolve to; the intent must match what the
        // app sends or no picker request is recorded and the assertNotNull below fails.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "files.app";
        picker.activityInfo.name = "files.app.Pick";
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(getContent, picker);
        settle();
        findText(page(main).getView(), "Replace database from file").performClick();
        // The app starts the picker for a result; the test takes that request and answers it with
        // RESULT_OK and the file Uri as data, the way a real picker hands back its choice.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(chooser);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        // Lets the restore and any resulting dialog run before the caller asserts.
        settle();
    }

    @Test
    public void backsUpToFolderAndRestoresFromTheBackup() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnDatabase);
        // "Kept" exists before the backup, so it must come back after the restore.
        ObdeTraManager.sharedManager().createCashAccountWithName("Kept", null, 10.0, "USD", true, null, null, true);
        // The backup is expected as DIR/obdetra.sql under external storage; the folder is created
        // first.
        File folder = new File(Environment.getExternalStorageDirectory(), "DIR");
        folder.mkdirs();

        // Three UI steps, each followed by an idle so the next dialog is up: the external button,
        // the "save on device" choice, then the confirming positive button.
        page(main).getView().findViewById(R.id.btnExternal).performClick();
        TestApp.idle(200);
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.SAVE_ON_DEVICE)).performClick();
        TestApp.idle(200);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(200);
        File backup = new File(folder, "obdetra.sql");
        assertTrue(backup.length() > 0);
        // The success message carries the backup's absolute path in its format placeholder.
        assertEquals(String.format(main.getString(R.string.MSG_COPIED_DATABASE_TO_LOCATION), backup.getAbsolutePath()), TestApp.latestDialogMessage());

        // "Later" is made after the backup, so a successful restore must drop it while bringing
        // "Kept" back.
        ObdeTraManager.sharedManager().createCashAccountWithName("Later", null, 5.0, "USD", true, null, null, true);
        assertTrue(accountNames().contains("Later"));
        restoreFrom(main, backup);
        assertTrue(accountNames().contains("Kept"));
        assertFalse(accountNames().contains("Later"));
    }

    @Test
    public void refusesFilesThatAreNotDatabases() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnDatabase);
        ObdeTraManager.sharedManager().createCashAccountWithName("Kept", null, 10.0, "USD", true, null, null, true);
        File dir = main.getExternalFilesDir(null);
        dir.mkdirs();
        File notes = new File(dir, "notes.txt");
        File fake = new File(dir, "fake.sql");
        // Both files hold the same plain text and differ only in extension, separating the
        // extension check from the content check.
        for (File file : new File[]{notes, fake}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write("not a database".getBytes("UTF-8"));
            }
        }
        // Wrong extension: refused before anything is touched.
        restoreFrom(main, notes);
        assertEquals(main.getString(R.string.ERR_INVALID_DATABASE_FILE), TestApp.latestDialogMessage());
        // Clears the recorded dialogs so the second assertion cannot pass on the first error's
        // dialog.
        ShadowDialog.reset();
        // Right extension but no database inside: refused, and the previous data comes back.
        restoreFrom(main, fake);
        assertEquals(main.getString(R.string.ERR_INVALID_DATABASE_FILE), TestApp.latestDialogMessage());
        assertTrue(accountNames().contains("Kept"));
    }

    @Test
    public void keepsTheDataWhenThePickedFileFailsWhileCopied() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnDatabase);
        ObdeTraManager.sharedManager().createCashAccountWithName("Kept", null, 10.0, "USD", true, null, null, true);
        // No real file sits behind this content Uri; Robolectric's content resolver serves the
        // stream registered for it.
        Uri picked = Uri.parse("content://files.app/picked.sql");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new java.io.InputStream() {
            int sent;

            @Override
            public int read() throws java.io.IOException {
                // Hands out 5000 'x' bytes (sent 0 to 4999), then throws on the 5001st read; it
                // never returns -1, so the copy can only end in the exception.
                if (sent++ >= 5000) {
                    throw new java.io.IOException("card removed");
                }
                return 'x';
            }
        });
        restoreFrom(main, picked);
        assertEquals(main.getString(R.string.ERR_INVALID_DATABASE_FILE), TestApp.latestDialogMessage());
        // Opens the app's database file directly and read-only, without the manager, to prove the
        // file on disk still holds exactly one "Kept" row after the failed copy.
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                main.getDatabasePath("obdetra.sql").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor kept = db.rawQuery("select id from Account where name = 'Kept'", null)) {
            assertEquals(1, kept.getCount());
        }
    }

    @Test
    public void refusesAFileWhoseUpgradeFails() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnDatabase);
        ObdeTraManager.sharedManager().createCashAccountWithName("Kept", null, 10.0, "USD", true, null, null, true);
        File dir = main.getExternalFilesDir(null);
        dir.mkdirs();
        File older = new File(dir, "older.sql");
        // The copy is taken from the live database after "Kept" was made, so it holds the same
        // accounts.
        java.nio.file.Files.copy(new File(com.obdetra.libmoneywiz.Core.DataBaseHelper.DB_PATH).toPath(), older.toPath());
        // Read as an older schema (no markedAsNewSinceDate), yet it already has the Account column
        // that step of the upgrade adds, so the upgrade fails.
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                older.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("ALTER TABLE Transactions DROP COLUMN markedAsNewSinceDate");
        }
        // "Later" exists only in the current data, not in the copy, so finding it afterwards shows
        // the refused file did not replace the data.
        ObdeTraManager.sharedManager().createCashAccountWithName("Later", null, 5.0, "USD", true, null, null, true);
        restoreFrom(main, older);
        assertEquals(main.getString(R.string.ERR_INVALID_DATABASE_FILE), TestApp.latestDialogMessage());
        assertTrue(accountNames().contains("Later"));
    }
}
