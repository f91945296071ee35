/*
 * Schedules and cancels AlarmManager alarms that start the AppDelegate.currentAPNClass service for
 * scheduled transactions. It also keeps a comma-separated list of scheduled ids under
 * "SCHEDULED_ALARMS_IDS" in the "LibraryPreferences" file, which removeAllAlarms later reads.
 * Every alarm uses the same request code. Alarms are told apart by a data URI that carries the
 * transaction id, because PendingIntent matching compares an intent's data but not its flags or
 * extras. Cancelling therefore rebuilds the identical intent. The public methods lock on the
 * singleton, and AppDelegate's context and currentAPNClass must be set before any of them runs.
 */
package com.obdetra.libmoneywiz.APN;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.Calendar;
import java.util.Date;

public class APNLocal {

    /**
     * Shared by all alarms; only the data URI makes each PendingIntent distinct.
     */
    private static final int requestCode = 2931;


    /**
     * Created lazily by getSharedAPN, which is synchronized so concurrent first calls produce a
     * single instance.
     */
    private static APNLocal instance;

    public static synchronized APNLocal getSharedAPN() {
        if (instance == null) {
            instance = new APNLocal();
        }

        return instance;
    }

    public void addTransactionToAPN(ScheduledTransactionHandler scheduledTransactionHandler) {
        synchronized (this) {
            if (scheduledTransactionHandler == null || scheduledTransactionHandler.getId() == null) {

                return;
            }

            // Cancelling first and dropping the id from the stored list means re-adding a handler
            // reschedules it rather than leaving the old alarm alive; the id is appended back
            // further down.
            removeTransactionFromAPN(scheduledTransactionHandler);

            AlarmManager am = (AlarmManager) AppDelegate.getContext().getSystemService(Context.ALARM_SERVICE);
            Date executeDate = scheduledTransactionHandler.getExecuteDate();
            long whenToExecute = executeDate.getTime();
            // If the stored execute date is already past, the next occurrence is tried once; if
            // that is past too, the check below returns without scheduling or recording the id.
            if (whenToExecute < (new Date()).getTime()) {
                executeDate = scheduledTransactionHandler.nextExecuteDate();
                whenToExecute = executeDate.getTime();
            }

            if (whenToExecute < (new Date()).getTime()) {
                return;
            }

            // Seconds are stripped, so an alarm due at 09:15:42 is set for 09:15:00.
            whenToExecute = DateHelper.dateRemoveSeconds(whenToExecute).getTime();

            Intent intent = new Intent(AppDelegate.getContext(), AppDelegate.currentAPNClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Produces a URI such as "com.obdetra.androidphone:scheduled_alarm_ID#42", with the id
            // as the fragment.
            intent.setData(Uri.fromParts("com.obdetra.androidphone", "scheduled_alarm_ID", scheduledTransactionHandler.getId() + ""));

            PendingIntent pi = PendingIntent.getService(AppDelegate.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // One-off handlers get a one-shot alarm, repeatable ones a repeating one.
            if (!scheduledTransactionHandler.getIsRepeatable()) {
                // RTC alarms use wall-clock time and do not wake a sleeping device; they are
                // delivered when it next wakes.
                am.set(AlarmManager.RTC, whenToExecute, pi);
            } else {
                // The interval unit in milliseconds: a day, a 30-day month or a 365-day year, and
                // 1000 ms for any other unit. For example, a duration of 2 with Calendar.MONTH
                // gives 2 × 2,592,000,000 = 5,184,000,000 ms between alarms. The trailing 1000l
                // makes the last multiplication long.
                long duration = 1000l;
                if (scheduledTransactionHandler.getDurationUnits() == Calendar.DAY_OF_MONTH) {
                    duration = 24 * 60 * 60 * 1000l;
                } else if (scheduledTransactionHandler.getDurationUnits() == Calendar.MONTH) {
                    duration = 30 * 24 * 60 * 60 * 1000l;
                } else if (scheduledTransactionHandler.getDurationUnits() == Calendar.YEAR) {
                    duration = 365 * 24 * 60 * 60 * 1000l;
                }

                am.setRepeating(AlarmManager.RTC, whenToExecute, scheduledTransactionHandler.getDuration() * duration, pi);
            }

            SharedPreferences sharedPreferences = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
            // Stored as ids joined by commas with no spaces, e.g. "3,17"; "" means no alarms are
            // recorded.
            String scheduledAlarmsIds = sharedPreferences.getString("SCHEDULED_ALARMS_IDS", "");

            // Appends only if the id is absent: "3,17" plus 42 gives "3,17,42", while adding 17
            // leaves it unchanged; an empty list becomes "42".
            if (!scheduledAlarmsIds.equals("")) {
                String[] items = scheduledAlarmsIds.split(",");
                boolean contains = false;
                for (String item : items) {
                    if (item.trim().equals(scheduledTransactionHandler.getId() + "")) {
                        contains = true;
                        break;
                    }
                }

                if (!contains) {
                    scheduledAlarmsIds += "," + scheduledTransactionHandler.getId();
                }
            } else {
                scheduledAlarmsIds = scheduledTransactionHandler.getId() + "";
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("SCHEDULED_ALARMS_IDS", scheduledAlarmsIds);
            // commit writes synchronously, so the list is on disk before the lock is released.
            editor.commit();

        }
    }

    /**
     * Cancels the alarm for every recorded id by rebuilding its intent, then empties the list;
     * when the list is already empty nothing is cancelled or written.
     */
    public void removeAllAlarms() {
        synchronized (this) {
            SharedPreferences sharedPreferences = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
            String scheduledAlarmsIds = sharedPreferences.getString("SCHEDULED_ALARMS_IDS", "");

            if (!scheduledAlarmsIds.equals("")) {
                String[] items = scheduledAlarmsIds.split(",");
                for(String item: items) {
                    AlarmManager am = (AlarmManager) AppDelegate.getContext().getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(AppDelegate.getContext(), AppDelegate.currentAPNClass);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setData(Uri.fromParts("com.obdetra.androidphone", "scheduled_alarm_ID",item));

                    PendingIntent pi = PendingIntent.getService(AppDelegate.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        // A failure for one id is logged and the loop moves on, so the list is
                        // still cleared afterwards.
                        am.cancel(pi);
                        Log.e("APN", "Cancelling scheduled transaction");
                    } catch (Exception ex) {
                        Log.e("APN", ex.toString(), ex);
                    }
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("SCHEDULED_ALARMS_IDS", "");
                editor.commit();
            }
        }
    }

    /**
     * Cancels the alarm for this handler's id and removes the id from the stored list; a null
     * handler or id does nothing.
     */
    public void removeTransactionFromAPN(ScheduledTransactionHandler scheduledTransactionHandler) {
        synchronized (this) {
            if (scheduledTransactionHandler == null || scheduledTransactionHandler.getId() == null) {
                return;
            }

            AlarmManager am = (AlarmManager) AppDelegate.getContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(AppDelegate.getContext(), AppDelegate.currentAPNClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(Uri.fromParts("com.obdetra.androidphone", "scheduled_alarm_ID", scheduledTransactionHandler.getId() + ""));

            PendingIntent pi = PendingIntent.getService(AppDelegate.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                am.cancel(pi);
                Log.e("APN", "Cancelling alarm for: " + Uri.fromParts("com.obdetra.androidphone", "scheduled_alarm_ID", scheduledTransactionHandler.getId() + ""));

                SharedPreferences sharedPreferences = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
                String scheduledAlarmsIds = sharedPreferences.getString("SCHEDULED_ALARMS_IDS", "");

                // Rebuilds the list without the found entry: removing 17 from "3,17,42" gives
                // "3,42," and then "3,42" once the trailing comma is cut, and removing the only id
                // leaves "". When the id is not found, the list is written back unchanged.
                if (!scheduledAlarmsIds.equals("")) {
                    String[] items = scheduledAlarmsIds.split(",");
                    int foundIndex = -1;
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].trim().equals(scheduledTransactionHandler.getId() + "")) {
                            foundIndex = i;
                            break;
                        }
                    }

                    if (foundIndex > -1) {
                        scheduledAlarmsIds = "";
                        for (int i = 0; i < items.length; i++) {
                            if (i == foundIndex) {
                                continue;
                            }

                            scheduledAlarmsIds += items[i] + ",";
                        }

                        if (scheduledAlarmsIds.endsWith(",")) {
                            scheduledAlarmsIds = scheduledAlarmsIds.substring(0, scheduledAlarmsIds.length() - 1);
                        }

                    }
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("SCHEDULED_ALARMS_IDS", scheduledAlarmsIds);
                editor.commit();

            } catch (Exception ex) {
                Log.e("APN", ex.toString(), ex);
            }
        }
    }
}
