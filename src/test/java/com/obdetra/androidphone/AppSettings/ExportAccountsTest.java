/*
 * Robolectric tests of the export flow opened from the main screen. The first registers a mail app
 * for message/rfc822 sends, runs the export and reads the CSV streamed through the chooser's inner
 * send intent. The second presses done, waits only until the exported table is filled, then goes
 * back. It expects no new dialog and no started activity.
 */
package com.obdetra.androidphone.AppSettings;

import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.openSection;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.page;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Settings → Export: the accounts go to a CSV file that is handed to a mail app. */
@RunWith(RobolectricTestRunner.class)
public class ExportAccountsTest {

    @Test
    public void exportsAccountsToCsvFile() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnAboutUs);
        // The account is made before the export page opens so the exported data includes it.
        ObdeTraManager.sharedManager().createCashAccountWithName("Exported wallet", null, 42.0, "USD", true, null, null, true);
        main.onBackPressed();
        TestApp.idle(200);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        // Gives the send intent a resolvable target so a chooser can be started.
        shadowOf(main.getPackageManager()).addResolveInfoForIntentNoDefaults(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
        main.findViewById(R.id.btnExport).performClick();
        TestApp.idle(500);

        page(main).getView().findViewById(R.id.btnDone).performClick();
        // Polls up to 20 settle rounds, because the share intent appears only after the export
        // finishes, and stops at the first started activity.
        Intent chooser = null;
        for (int i = 0; i < 20 && chooser == null; i++) {
            settle();
            chooser = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The started intent is a chooser: its EXTRA_INTENT holds the send intent, whose
        // EXTRA_STREAM is the CSV's Uri.
        Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(file.toString(), file.toString().endsWith(".csv"));
        // Read as the mail app would (left open: closing a provider stream fails on this JVM).
        String csv = new Scanner(main.getContentResolver().openInputStream(file), "UTF-8").useDelimiter("\\A").next();
        assertTrue(csv, csv.contains("Exported wallet"));
    }

    @Test
    public void leavingBeforeTheDelayedExportStartsExportsNothing() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnAboutUs);
        ObdeTraManager.sharedManager().createCashAccountWithName("Exported wallet", null, 42.0, "USD", true, null, null, true);
        main.onBackPressed();
        TestApp.idle(200);
        main.findViewById(R.id.btnExport).performClick();
        TestApp.idle(500);
        android.view.ViewGroup table = page(main).getView().findViewById(R.id.viewForExportedTable);
        page(main).getView().findViewById(R.id.btnDone).performClick();
        // Advances the main looper only 100 ms after done, so the back press below comes before
        // the delayed export starts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Waits up to 50 idles of 100 ms for the exported table to be filled; it must then hold
        // exactly one child.
        for (int i = 0; i < 50 && table.getChildCount() == 0; i++) {
            TestApp.idle(100);
        }
        assertEquals(1, table.getChildCount());
        // The loading dialog shown now must still be the latest after the back press and five
        // settle rounds, so no later dialog was opened.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        for (int i = 0; i < 5; i++) {
            settle();
        }
        assertSame(loading, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
