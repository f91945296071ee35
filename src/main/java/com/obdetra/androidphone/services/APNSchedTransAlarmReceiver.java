/*
 * Runs as an IntentService: onHandleIntent handles each delivered intent on a worker thread, logs
 * the intent's data and, only when the app's own process is not in the foreground, posts a
 * notification. The notification carries the app name and a formatted string resource, plays the
 * default sound, opens ObdeTraActivity when tapped and cancels itself. appIsInBackground is public
 * and static so AppNotifications applies the same foreground check.
 */
package com.obdetra.androidphone.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

import java.util.List;

public class APNSchedTransAlarmReceiver extends IntentService {

	public APNSchedTransAlarmReceiver() {
		super("ObdeTraPhoneAPNService");
	}

	/**
	 * Scans the running processes and reports background unless one whose name equals the package
	 * name has foreground importance; if no process matches, the result stays true.
	 */
	public static boolean appIsInBackground(Context context) {
		String packageName = context.getPackageName();
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		boolean isInBackground = true;
		List<RunningAppProcessInfo> apiGreatThanTwo = am.getRunningAppProcesses();
		for(RunningAppProcessInfo pInfo : apiGreatThanTwo){     
			if(pInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND  && pInfo.processName.equals(packageName)){
				isInBackground = false;
			}
		}

		return isInBackground;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void deliverAlertCurrentStyle(long when) {
		// Request code 0 with flags 0 returns any existing matching PendingIntent for this
		// activity unchanged.
		PendingIntent pi = PendingIntent.getActivity(this,0,new Intent(this,ObdeTraActivity.class),0);

		// "default" is the notification channel id given to the builder.
		NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "default");
		nb.setContentTitle(this.getResources().getString(R.string.app_name));
		// The message template is filled with an empty string and any resulting double space is
		// collapsed: a template "A %s B" becomes "A  B", then "A B".
		nb.setContentText(String.format(this.getResources().getString(R.string.APN_MSG_A_ST_WAITING_FOR_EXECUTION), "").replace("  "," "));
		nb.setSmallIcon(R.drawable.ic_launcher);
		nb.setContentIntent(pi);
		nb.setAutoCancel(true);
		nb.setWhen(when);

		Notification notification = nb.build();
		// OR-ing adds the default sound to whatever defaults the built notification already has.
		notification.defaults |= Notification.DEFAULT_SOUND;

		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		int id = 0;
		// A fixed id 0 with no tag means each new notification replaces the previous one,
		// including one posted by AppNotifications, which uses the same id.
		nm.notify(id,notification);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void deliverAlertNewStyle(long when) {
		PendingIntent pi = PendingIntent.getActivity(this,0,new Intent(this,ObdeTraActivity.class),0);

		NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "default");
		nb.setContentTitle(this.getResources().getString(R.string.app_name));
		nb.setContentText(String.format(this.getResources().getString(R.string.APN_MSG_A_ST_WAITING_FOR_EXECUTION), "").replace("  "," "));
		nb.setSmallIcon(R.drawable.ic_launcher);
		nb.setContentIntent(pi);
		nb.setAutoCancel(true);
		nb.setWhen(when);

		@SuppressWarnings("deprecation")
		Notification notification = nb.getNotification(); 
		notification.defaults |= Notification.DEFAULT_SOUND;

		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		int id = 0;
		nm.notify(id,notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e("APN","received the alarm: " + intent.getDataString());
		long time = System.currentTimeMillis();	

		// A notification is posted only when the app is not in the foreground; otherwise the
		// intent is logged and nothing else happens.
		if(appIsInBackground(this)) //deliver a native notification
		{
			// Below Jelly Bean the getNotification variant runs, and from Jelly Bean on the build
			// variant runs; both post the same content.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
				Log.e("APN","deliverAlertNewStyle");
				deliverAlertNewStyle(time);
			}
			else {
				Log.e("APN","deliverAlertCurrentStyle");
				deliverAlertCurrentStyle(time);
			}
		}
	}
}
