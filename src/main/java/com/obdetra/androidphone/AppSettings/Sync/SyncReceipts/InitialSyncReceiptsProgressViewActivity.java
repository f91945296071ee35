/*
 * Modal screen that shows the progress of the first receipts sync and keeps the display on while
 * it runs. onCreate subscribes to three named notifications. notifDetected moves each notification
 * onto the UI thread and routes it by name to a progress, message or ended handler. The ended
 * handler opens one dismiss dialog that closes the screen, and the cancel button closes the screen
 * at once. onDestroy removes the observers, and a static flag records whether the screen is
 * active.
 */
package com.obdetra.androidphone.AppSettings.Sync.SyncReceipts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;

public class InitialSyncReceiptsProgressViewActivity extends ModalActivity implements View.OnClickListener, NotificationObserver
{
    /**
     * Static flag other code can read to see whether this screen is active; it is set in onCreate
     * and onRestart, and cleared in onStop and onDestroy.
     */
    public static boolean isInitialSyncInProgress = false;
    private ProgressBar progressView;
    private TextView progressMessageLabel;
    private AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so the field already holds this value while the base
        // class runs its own onCreate.
        screenName = "Settings / SYNCbits / Initial Sync Receipts";
        super.onCreate(savedInstanceState);

        setContentView(com.brivivik.androidphone_free.R.layout.layout_sync_receipts_initial_progress);

        this.progressView = (ProgressBar)findViewById(com.brivivik.androidphone_free.R.id.progressView);
        // With a maximum of 100, incoming values act as percentages. For example, a Double of 42.9
        // shows as 42.
        this.progressView.setMax(100);
        this.progressView.setProgressDrawable(getResources().getDrawable(com.brivivik.androidphone_free.R.drawable.drawable_progressbar));
        this.progressMessageLabel = (TextView)findViewById(com.brivivik.androidphone_free.R.id.progressMessageLabel);

        ((Button)findViewById(com.brivivik.androidphone_free.R.id.btnCancel)).setOnClickListener(this);
        // Keeps the display on for as long as this window is shown, so it does not sleep during a
        // long sync.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ObdeTraManager.addObserver(this, "MWM_SYNC_RECEIPTS_SYNC_UPDATE_PROGRESS");
        ObdeTraManager.addObserver(this, "MWM_SYNC_RECEIPTS_SYNC_UPDATE_PROGRESS_MESSAGE");
        ObdeTraManager.addObserver(this, "MWM_SYNC_RECEIPTS_SYNC_UPDATE_ENDED");
        InitialSyncReceiptsProgressViewActivity.isInitialSyncInProgress = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unsubscribing here stops notifications from reaching the activity after it is destroyed.
        ObdeTraManager.removeObserver(this);
        InitialSyncReceiptsProgressViewActivity.isInitialSyncInProgress = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Cleared on stop as well as on destroy, so the flag is false whenever the screen is not
        // visible. onRestart sets it back to true.
        InitialSyncReceiptsProgressViewActivity.isInitialSyncInProgress = false;
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        InitialSyncReceiptsProgressViewActivity.isInitialSyncInProgress = true;
    }

    @Override
    public void onClick(View view)
    {
        // Any click finishes the screen. In onCreate, only the cancel button registers this
        // listener.
        finish();
    }

    private void onSyncReceiptsUpdateProgressMessage(Object notifObject)
    {

    }

    private void onSyncReceiptsUpdateProgress(Object notifObject)
    {
        // Starts at 0, so a null or non-numeric payload resets the bar to empty rather than
        // leaving it unchanged.
        int progress = 0;

        // Double and Float payloads are truncated toward zero by intValue. For example, 99.7
        // becomes 99, so the bar reads full only when 100 or more is sent.
        if (notifObject instanceof Integer)
            progress = (Integer) notifObject;
        else if (notifObject instanceof Double)
            progress = ((Double) notifObject).intValue();
        else if (notifObject instanceof Float)
            progress = ((Float) notifObject).intValue();

        this.progressView.setProgress(progress);
    }

    private void onSyncReceiptsUpdateEnded(Object notifObject)
    {
        // The null check means only the first ended notification opens a dialog. The field is
        // never reset, so later ones do nothing.
        if (this.dialog == null)
            this.dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this).setMessage(R.string.LBL_SYNC_RECEIPTS_SYNC_FINISHED).
                    setNegativeButton(R.string.BTN_DISMISS, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Dismissing the dialog also finishes the activity, so the user leaves the
                    // screen instead of returning to the progress view.
                    finish();
                }
            }).show();
    }

    @Override
    public void notifDetected(String notificationName, final Object notifObject, Object affectedObject)
    {
        // The handlers change views, which Android allows only on the UI thread. runOnUiThread
        // runs the block immediately when already on that thread and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Names must match one of the three subscribed strings exactly. Any other name
                // falls through every branch and is ignored.
                if (notificationName.equals("MWM_SYNC_RECEIPTS_SYNC_UPDATE_PROGRESS"))
                    onSyncReceiptsUpdateProgress(notifObject);
                else if (notificationName.equals("MWM_SYNC_RECEIPTS_SYNC_UPDATE_PROGRESS_MESSAGE"))
                    onSyncReceiptsUpdateProgressMessage(notifObject);
                else if (notificationName.equals("MWM_SYNC_RECEIPTS_SYNC_UPDATE_ENDED"))
                    onSyncReceiptsUpdateEnded(notifObject);
            }
        });
    }
}
