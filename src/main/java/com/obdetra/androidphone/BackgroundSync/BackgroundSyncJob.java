/*
 * Android-job task that decides whether a background sync may run now and, if so, starts
 * BackgroundSyncService to do the work. It skips the run when the app is in the foreground, when
 * background sync is turned off, or when the Wi-Fi-only setting is on without Wi-Fi. Rather than a
 * periodic request, it schedules a one-shot exact job an hour ahead and re-arms it at the end of
 * every run.
 */
package com.obdetra.androidphone.BackgroundSync;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class BackgroundSyncJob extends Job {

    /**
     * Also used by BackgroundSyncJobCreator to map scheduled requests back to this class, and to
     * find and cancel pending requests.
     */
    public static final String TAG = "job_background_sync";

    /**
     * 3,600,000 ms between runs.
     */
    public static final long PERIOD = TimeUnit.HOURS.toMillis(1);

    private ObdeTraManager mwm;

    /**
     * True only when a running process named after the package has foreground importance. A null
     * process list counts as background.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();

        if (runningApps == null) {
            return false;
        }

        String packageName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo runningProcess : runningApps) {
            if (runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    runningProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Requires an active, connected network of Wi-Fi type; mobile data or no network gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Cancels pending requests for this tag first, so repeated calls replace the request instead
     * of stacking them. When background sync is off it returns after cancelling, which stops
     * future runs.
     */
    public static void scheduleJobPeriodic() {
        JobManager jobManager = JobManager.instance();

        final Set<JobRequest> requests = jobManager.getAllJobRequestsForTag(TAG);
        if (requests.size() > 0) {
            jobManager.cancelAllForTag(TAG);
        }

        if (!ObdeTraManager.sharedManager().isBackgroundSyncEnabled()) {
            return;
        }


        Log.d(TAG.toUpperCase(), "Schedule background sync");
        new JobRequest.Builder(TAG)
                .setExact(PERIOD)
                .build()
                .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        Log.d(TAG, "Background sync.");
        try {
            if (isAppOnForeground(getContext())) {
                Log.d(TAG, "Background sync called, stopping because app is in foreground.");
                return Result.SUCCESS;
            }

            mwm = ObdeTraManager.sharedManager();

            if (!mwm.isBackgroundSyncEnabled()) {
                Log.d(TAG, "Background sync disabled.");
                return Result.SUCCESS;
            }

            if (mwm.isBackgroundSyncWiFiOnly() && !isWifiConnected()) {
                Log.d(TAG, "Background sync called, but no wifi available");
                return Result.SUCCESS;
            }

            // The sync itself runs in the service, so this job returns as soon as the service is
            // started.
            Intent intent = new Intent(getContext(), BackgroundSyncService.class);
            getContext().startService(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            scheduleJobPeriodic();
        }
        return Result.SUCCESS;
    }

}
