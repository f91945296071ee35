/*
 * Follows the same pattern as APNSchedTransAlarmReceiver and reuses its static foreground check.
 * onHandleIntent runs on the IntentService worker thread and, only while the app is in the
 * background, posts a self-cancelling notification with the default sound, the app name and a
 * fixed message string, which opens ObdeTraActivity when tapped. It uses the framework
 * Notification.Builder rather than the support-library one and picks the build call by SDK level.
 */
package com.obdetra.androidphone.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

public class AppNotifications extends IntentService {

	public AppNotifications() {
		super("AppNotifications");
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void deliverAlertCurrentStyle(long when,Intent intent) {
		intent = new Intent(getBaseContext(),ObdeTraActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing ObdeTraActivity to the top and closes
		// activities above it, instead of starting a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take on this intent's
		// extras.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder nb = new Notification.Builder(this);
		nb.setContentTitle(this.getResources().getString(R.string.app_name));
		nb.setContentText(this.getBaseContext().getResources().getString(R.string.APN_MSG_MW_NOT_USED_WEEK));
		nb.setSmallIcon(R.drawable.ic_launcher);
		nb.setContentIntent(pi);
		nb.setAutoCancel(true);
		nb.setWhen(when);

		Notification notification = nb.build();
		notification.defaults |= Notification.DEFAULT_SOUND;

		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		int id = 0;
		// Id 0 is shared with APNSchedTransAlarmReceiver, so this notification and that one
		// replace each other.
		nm.notify(id,notification);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void deliverAlertNewStyle(long when,Intent intent) {
		// Unlike the Jelly Bean path, this tap intent carries no activity flags.
		PendingIntent pi = PendingIntent.getActivity(this,0,new Intent(getBaseContext(),ObdeTraActivity.class),PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder nb = new Notification.Builder(this);
		nb.setContentTitle(this.getResources().getString(R.string.app_name));
		nb.setContentText(this.getResources().getString(R.string.APN_MSG_MW_NOT_USED_WEEK));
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
		long time = System.currentTimeMillis();	

		// Reuses the other service's static check; while the app is in the foreground nothing is
		// posted.
		if(APNSchedTransAlarmReceiver.appIsInBackground(this)) //deliver a native notification
		{
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
				Log.e("APN","deliverAlertNewStyle");
				deliverAlertNewStyle(time,intent);
			}
			else {
				Log.e("APN","deliverAlertCurrentStyle");
				deliverAlertCurrentStyle(time,intent);
			}
		}
	}
}
