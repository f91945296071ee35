/*
 * Modal screen that shows the progress of the first sync and closes itself when the sync ends. It
 * keeps the screen on and listens for three manager events: numeric progress updates the bar, a
 * text message updates the label, and the end event finishes the activity. The Cancel button and
 * the back key both ask whether to continue or cancel; only cancel stops the sync, logs out and
 * closes the screen. Back also pauses the sync before asking, while the Cancel button does not.
 */
package com.obdetra.androidphone.AppSettings.Sync;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.brivivik.androidphone_free.R;

public class InitialSyncProgressViewActivity extends ModalActivity implements View.OnClickListener, DialogInterface.OnClickListener, NotificationObserver
{

	private TextView progressMessageLabel;
	private ProgressBar	progressView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.screenName = "Settings / SYNCbits / Initial Sync";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_sync_initial_progress_activity);
		this.progressView = (ProgressBar) findViewById(R.id.progressView);
		this.progressView.setProgressDrawable(getResources().getDrawable(R.drawable.drawable_progressbar));
		this.progressMessageLabel = (TextView) findViewById(R.id.progressMessageLabel);
		Typeface sansSerifTypeface = Typeface.SANS_SERIF;
		Button btn = (Button) findViewById(R.id.btnCancel);
		btn.setOnClickListener(this);
		btn.setTypeface(sansSerifTypeface);
		// The flag keeps the display awake only while this window is showing, so a long sync is
		// not interrupted by the screen timing out.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_PROGRESS");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE");
		ObdeTraManager.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
	}

	@Override
	public void onDestroy()
	{
		ObdeTraManager.removeObserver(this);
		super.onDestroy();
	}

	@Override
	public void notifDetected(String notifName, Object notifObject, Object param)
	{
		// Dispatch is by exact event name; any other name is ignored.
		if (notifName.equals("MWM_EVENT_SYNC_UPDATE_PROGRESS"))
		{
			onSyncUpdateProgress(notifObject);
		}
		else if (notifName.equals("MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE"))
		{
			onSyncUpdateProgressMessage(notifObject);
		}
		else if (notifName.equals("MWM_EVENT_SYNC_UPDATE_ENDED"))
		{
			onSyncUpdateEnded(notifObject);
		}
	}

	private void onSyncUpdateProgress(Object notifObject)
	{
		// Events may come from a background thread, so every view update is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// A fraction is scaled by 100, so 0.42 becomes 42 and an Integer 1 becomes 100;
				// any other type leaves the bar at 0.
				int progress = 0;
				if (notifObject instanceof Integer)
				{
					int i = (Integer) notifObject;
					progress = i * 100;
				}
				else if (notifObject instanceof Double)
				{
					double d = (Double) notifObject;
					progress = (int) (d * 100.0);
				}
				else if (notifObject instanceof Float)
				{
					float f = (Float) notifObject;
					progress = (int) (f * 100.0);
				}
				progressView.setProgress(progress);
			}
		});
	}

	private void onSyncUpdateProgressMessage(Object notifObject)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// A non-String payload throws ClassCastException here, on the UI thread.
				String notifObjectString = (String) notifObject;
				progressMessageLabel.setText(notifObjectString);
			}
		});
	}

	private void onSyncUpdateEnded(Object notifObject)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				closeView();
			}
		});
	}

	private void closeView()
	{
		finish();
		// The slide animations are applied right after finish so the modal leaves with its own
		// transition.
		overridePendingTransition(R.anim.slide_out_up, R.anim.slide_in_up2);
	}

	@Override
	public void onBackPressed()
	{
		// The sync is paused before the dialog appears, so it does not go on running while the
		// user decides.
		ObdeTraManager.sharedManager().syncPauseCurrentSync();
		// Both dialog buttons come to onClick(DialogInterface, int), where the negative button
		// cancels the sync and logs out.
		new AlertDialog.Builder(this).setMessage(com.obdetra.libmoneywiz.R.string.ALERT_CANCEL_SYNC_AND_LOGOUT).setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_CONTINUE_SYNC, this).setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, this).show();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Only the negative button acts; the continue button does nothing in this handler.
		if(which == DialogInterface.BUTTON_NEGATIVE)
		{
			ObdeTraManager.sharedManager().syncCancelCurrentSyncAndLogOut();
			closeView();
		}
	}

	@Override
	public void onClick(View v)
	{
	    // Same dialog as onBackPressed, but the sync is not paused first.
	    new AlertDialog.Builder(this).setMessage(com.obdetra.libmoneywiz.R.string.ALERT_CANCEL_SYNC_AND_LOGOUT).setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_CONTINUE_SYNC, this).setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, this).show();
	}
}
