/*
 * Checks work the system starts outside the app's screens. This covers alarms for
 * scheduled-transaction reminders and the notification their receiver posts, the net-worth widget
 * update, the weekly not-used reminder and the ratings reminder's launch counter. Alarms are
 * picked out of Robolectric's shadow AlarmManager by the component class of their saved intent.
 * The intent services are built and run directly with the fired intent, after the process is
 * marked as background. Most tests begin with ScheduledJobsTest.start so the app is running and
 * its start-up alarms are set.
 */
package com.obdetra.androidphone.Scheduled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;
import com.obdetra.androidphone.TestApp;
import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.services.APNSchedTransAlarmReceiver;
import com.obdetra.androidphone.services.AppNotifications;
import com.obdetra.androidphone.services.MWRatingsReminderVC;
import com.obdetra.androidphone.widgets.NetWorthWidgetProvider;
import com.obdetra.androidphone.widgets.UpdateNetWorthWidgetService;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** What the system starts: reminder alarms and their notification, the net-worth widget, the weekly reminder. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledSystemTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * An alarm is kept only when its saved intent names a component whose class is the given
     * service; intents without a component are skipped.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> service) {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /**
     * Replaces the process list with one entry for this package at background importance, so code
     * that checks for a foreground app finds none.
     */
    private static void appGoesToBackground() {
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app().getPackageName();
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void reminderAlarmIsSetAndPostsItsNotification() throws Exception {
        ScheduledJobsTest.start();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        Account wallet = manager.createCashAccountWithName("Wallet", null, 100.0, "USD", true, null, null, true);
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, 2);
        due.set(Calendar.HOUR_OF_DAY, 12);
        due.set(Calendar.MINUTE, 0);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        // Rent is due in two days at noon and repeats with the monthly count and unit.
        ScheduledTransactionHandler rent = manager.createScheduledWithdrawTransactionFor(wallet, true, due.getTime(), 1, 2, 0,
                "Rent", "", null, new ArrayList<Double>(), -25.0, 0.0, "USD", false, "", new ArrayList<String>());
        TestApp.idle(1500);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsFor(APNSchedTransAlarmReceiver.class);
        assertEquals(1, alarms.size());
        // The alarm goes at the minute of the due date (the milliseconds of the moment it is set stay),
        // and a monthly schedule's alarm repeats every 30 days.
        assertEquals(due.getTimeInMillis(), alarms.get(0).getTriggerAtMs(), 999);
        // Thirty days is 30 × 24 × 3600 × 1000 = 2,592,000,000 ms.
        assertEquals(30L * 24 * 3600 * 1000, alarms.get(0).getIntervalMs());

        // A one-off schedule gets a one-shot alarm.
        due.add(Calendar.DATE, 1);
        // The false repeat flag makes Tax a one-off, due a day after Rent.
        manager.createScheduledWithdrawTransactionFor(wallet, false, due.getTime(), 1, 2, 0,
                "Tax", "", null, new ArrayList<Double>(), -5.0, 0.0, "USD", false, "", new ArrayList<String>());
        TestApp.idle(1500);
        alarms = alarmsFor(APNSchedTransAlarmReceiver.class);
        assertEquals(2, alarms.size());
        // An interval of 0 is how the shadow shows a one-shot alarm.
        assertEquals(0L, alarms.get(1).getIntervalMs());
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        // The intent's data ends with the handler id, which ties the first alarm to Rent.
        assertTrue(fired.getDataString().endsWith(String.valueOf(rent.getId())));

        // The alarm goes off while the app is in the background: the service posts the notification.
        appGoesToBackground();
        // handleIntent runs the service's intent handling on this thread with the intent the alarm
        // would fire.
        Robolectric.buildIntentService(APNSchedTransAlarmReceiver.class, fired).create().handleIntent();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(0);
        assertNotNull(notification);
        // The expected text is the message formatted with an empty argument, then with its double
        // space cut to one.
        String expected = String.format(app().getString(R.string.APN_MSG_A_ST_WAITING_FOR_EXECUTION), "").replace("  ", " ");
        assertEquals(expected, shadowOf(notification).getContentText().toString());

        // Deleting the schedule cancels its alarm.
        manager.deleteScheduledTransactionHandler(rent);
        TestApp.idle(500);
        // Of the two alarms, only Tax's is left.
        assertEquals(1, alarmsFor(APNSchedTransAlarmReceiver.class).size());
    }

    @Test
    public void netWorthWidgetShowsTheAccountsNetWorth() throws Exception {
        ScheduledJobsTest.start();
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        manager.createCashAccountWithName("Wallet", null, 100.0, "USD", true, null, null, true);
        manager.createCashAccountWithName("Bank", null, 50.5, "USD", true, null, null, true);

        // The user places the widget: the provider hands the update to the service, which the system runs.
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        // Registers a widget instance for the provider with that layout and returns its id.
        int widgetId = shadowOf(widgets).createWidget(NetWorthWidgetProvider.class, R.layout.widget_networth);
        Intent work = new Intent(app(), UpdateNetWorthWidgetService.class);
        work.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        UpdateNetWorthWidgetService service = Robolectric.buildService(UpdateNetWorthWidgetService.class).create().get();
        // onHandleWork is not public, so it is called by reflection with the widget ids the
        // provider would pass.
        Method onHandleWork = UpdateNetWorthWidgetService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);

        TextView label = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.lblNetWorth);
        String text = label.getText().toString();
        assertTrue(text, text.startsWith(app().getString(R.string.LBL_NETWORTH_REPORT_TITLE) + ":\n"));
        // 100.00 + 50.50 = 150.50.
        assertTrue(text, text.contains("150.50"));
    }

    @Test
    public void weeklyUnuseReminderIsSetAtStartAndPostsItsNotification() throws Exception {
        // Taken before start so the window checked below brackets the moment the alarm was set.
        long before = System.currentTimeMillis();
        ScheduledJobsTest.start();
        TestApp.idle(1000);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsFor(AppNotifications.class);
        assertEquals(1, alarms.size());
        long week = 7L * 24 * 3600 * 1000;
        // The trigger must fall one week after start, with an hour of slack on each side.
        assertTrue(alarms.get(0).getTriggerAtMs() >= before + week - 3600 * 1000);
        assertTrue(alarms.get(0).getTriggerAtMs() <= System.currentTimeMillis() + week + 3600 * 1000);

        appGoesToBackground();
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        Robolectric.buildIntentService(AppNotifications.class, fired).create().handleIntent();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app().getString(R.string.APN_MSG_MW_NOT_USED_WEEK),
                shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void ratingsReminderIsDueFromTheFifthLaunchAfterATransaction() throws Exception {
        String version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
        // The counter key includes the versionName, so each version keeps its own launch count.
        String counterKey = "silverwiz.core.ratings_reminder.counter_" + version;
        SharedPreferences prefs = app().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        // Seeded at 3 before start so this launch raises it to 4.
        prefs.edit().putInt(counterKey, 3).commit();

        ScheduledJobsTest.start();
        TestApp.idle(1000);
        MWRatingsReminderVC reminder = ((AppDelegate) app()).getRatingsReminder();
        // This launch is the fourth: not yet due, even after a transaction.
        assertEquals(4, prefs.getInt(counterKey, 0));
        reminder.setTransactionWasCreated(true);
        assertFalse(reminder.shouldShowReminder());

        // Counting a fifth launch makes the reminder due, but only while a transaction has been
        // created.
        reminder.updateLaunchTimesCounter();
        assertTrue(reminder.shouldShowReminder());
        reminder.setTransactionWasCreated(false);
        assertFalse(reminder.shouldShowReminder());
    }
}
