/*
 * Shows a progress bar while a budget-period check runs. onCreate registers for two ObdeTraManager
 * notifications and onDestroy removes the observer. A progress notification moves the bar, and the
 * end notification finishes the screen. Back presses are swallowed, so the end notification is the
 * event that closes it.
 */
package com.obdetra.androidphone;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.brivivik.androidphone_free.R;

public class MigrationProgressActivity extends ModalActivity implements NotificationObserver
{
    private ProgressBar progressView;


    private void closeView()
    {
        finish();
        // Runs right after finish so the screen leaves with the slide-up animation instead of the
        // default transition.
        overridePendingTransition(R.anim.slide_out_up, R.anim.slide_in_up2);
    }

    private void onMigrationUpdateProgress(final Object notifObject)
    {
        // notifDetected has already moved this work to the UI thread, and runOnUiThread runs its
        // Runnable at once when called there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int progress = 0;

                // Scales the value to a percentage, truncating toward zero: Double 0.426 becomes
                // 42 and Float 0.5f becomes 50. An Integer is multiplied as is, so 1 gives 100.
                // Any other type, including null, leaves the bar at 0.
                if (notifObject instanceof Integer)
                    progress = ((Integer) notifObject).intValue() * 100;
                else if (notifObject instanceof Double)
                    progress = (int)(((Double) notifObject).doubleValue() * 100);
                else if (notifObject instanceof Float)
                    progress = (int)(((Float) notifObject).doubleValue() * 100);

                progressView.setProgress(progress);
            }
        });

    }

    /*
     *
     *  NotificationObserver
     *
     */

    @Override
    public void notifDetected(final String notificationName, final Object notifObject, Object userData)
    {
        // Handling is posted to the UI thread because both branches touch views or finish the
        // activity. Notification names other than these two are ignored.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (notificationName.equals("MWM_EVENT_BUDGETS_PERIOD_CHECK_PROGRESS"))
                {
                    onMigrationUpdateProgress(notifObject);
                }
                else if (notificationName.equals("MWM_EVENT_BUDGETS_PERIOD_CHECK_ENDED"))
                {
                    closeView();
                }
            }
        });
    }

    /*
     *
     *
     * Activity events
     *
     *
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so the value is already in place if the base onCreate
        // reads it.
        this.screenName = "Settings / SYNCbits / Initial Sync";

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_migration_progress_activity);

        progressView = (ProgressBar) findViewById(R.id.progressView);
        progressView.setProgressDrawable(getResources().getDrawable( R.drawable.drawable_progressbar ));

        // Keeps the screen awake while the check runs, so the device doesn't sleep before the end
        // notification arrives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGETS_PERIOD_CHECK_PROGRESS");
        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGETS_PERIOD_CHECK_ENDED");
    }


    @Override
    public void onBackPressed()
    {
        /*
         *  Ignoring back button here
         */
    }

    @Override
    public void onDestroy()
    {
        // Removed before super.onDestroy so no later notification reaches an activity that is
        // being torn down.
        ObdeTraManager.removeObserver(this);

        super.onDestroy();
    }
}
