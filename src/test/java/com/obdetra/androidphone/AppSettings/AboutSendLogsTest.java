/*
 * Drives the About page of Settings through the running activity. It taps the app name ten times
 * and accepts the dialog that turns logs on, then presses the send-logs button. It polls for the
 * chooser the app starts and checks that the chooser wraps a multi-attachment send whose first
 * stream ends in log.zip. Finally it opens that zip in the application data directory and checks
 * that it holds the first log file.
 */
package com.obdetra.androidphone.AppSettings;

import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.openSection;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.page;
import static com.obdetra.androidphone.AppSettings.CategoriesSettingsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.androidphone.TestApp;
import com.obdetra.libmoneywiz.Utils.FSHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Settings → About: logs are turned on (ten quick taps on the app name), zipped and handed to a mail app. */
@RunWith(RobolectricTestRunner.class)
public class AboutSendLogsTest {

    @Test
    public void sendsZippedLogsByMail() throws Exception {
        ObdeTraActivity main = openSection(R.id.btnAboutUs);
        // a mail app, offering itself for mail attachments as mail apps do
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mail);
        // Matches a multi-attachment send typed message/rfc822; CATEGORY_DEFAULT is added because
        // implicit intents passed to startActivity carry that category, and a filter without it
        // would not match.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "message/rfc822");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mail, filter);

        View about = page(main).getView();
        // The ten clicks run with no idling between them, so they reach the page as one quick
        // burst before the 200 ms wait.
        for (int i = 0; i < 10; i++) {
            about.findViewById(R.id.txtAppName).performClick();
        }
        TestApp.idle(200);
        assertEquals(main.getString(R.string.ALERT_ENABLED_DISABLE_LOGS), TestApp.latestDialogMessage());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(200);
        assertTrue(about.findViewById(R.id.sendLogs).isShown());

        about.findViewById(R.id.sendLogs).performClick();
        Intent chooser = null;
        // Polls up to 50 times, 100 ms apart (about five seconds in all), letting queued work run
        // before each look; chooser stays null until a started activity is recorded.
        for (int i = 0; i < 50 && chooser == null; i++) {
            Thread.sleep(100);
            settle();
            chooser = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // A chooser created with Intent.createChooser carries the real send intent in
        // EXTRA_INTENT, so the action and streams are read from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(streams.get(0).toString().endsWith("log.zip"));

        List<String> entries = new ArrayList<>();
        // Reads the zip straight from the application data directory under the same name that the
        // stream URI ends with, collecting the name of every entry in order.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(FSHelper.applicationDataDirectory(), "log.zip")))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // The list of entry names is the failure message, so a zip without log.txt.0 reports what
        // it did hold.
        assertTrue(entries.toString(), entries.contains("log.txt.0"));
    }
}
