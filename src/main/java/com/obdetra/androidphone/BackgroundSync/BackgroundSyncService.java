/*
 * Started service that carries out a background sync requested by BackgroundSyncJob. Each start is
 * queued on its own HandlerThread with the start id attached. The handler goes foreground with a
 * notification and checks subscriptions. Only when the premium subscription is active does it run
 * BackgroundSyncEngine.syncData on an io thread. Either way it ends with workDone, which drops the
 * notification and stops that start. It cannot be bound.
 */
package com.obdetra.androidphone.BackgroundSync;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class BackgroundSyncService extends Service {

    private static final String TAG = "bg_sync_service";

    /**
     * Notification id for startForeground; Android requires a non-zero value.
     */
    private static final int BACKGROUND_SYNC_SERVICE_ID = 1;

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * stopSelf(startId) stops the service only if no newer start has arrived, so overlapping
     * starts keep it alive until the latest one finishes.
     */
    private void workDone(int startId) {
        stopForeground(true);
        stopSelf(startId);
    }

    @Override
    public void onCreate() {
        // A background-priority looper thread keeps handleMessage and the subscription check off
        // the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        // The start id travels in arg1 so workDone later stops exactly this start.
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);


        // If the process is killed the service is not recreated; the next scheduled job run starts
        // it again.
        return START_NOT_STICKY;
    }

    final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            Notification notification = new NotificationCompat.Builder(BackgroundSyncService.this, "services")
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_BACKGROUND_SYNC))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();

            // Foreground is entered before any network work and held until workDone.
            startForeground(BACKGROUND_SYNC_SERVICE_ID, notification);


            BillingManager.sharedInstance().checkActiveSubscriptions((isStandardActive, isPremiumActive) -> {
                Log.d(TAG, "Active subscriptions: " + "isStandardActive:" + isStandardActive + "; isPremiumActive:" + isPremiumActive);
                // A standard subscription alone does not allow background sync.
                if (!isPremiumActive) {
                    Log.d(TAG, "User does not have active subscription.");
                    workDone(msg.arg1);
                    return;
                }
                Observable
                        .just(new BackgroundSyncEngine())
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .map(backgroundSyncEngine -> {
                            // Gives this io thread a Looper, because syncData reads
                            // Looper.myLooper() right away.
                            Looper.prepare();
                            Log.d(TAG, "Background sync start");
                            backgroundSyncEngine.syncData();
                            Log.d(TAG, "Background sync end");

                            // Called on the same io thread only after every sync step has
                            // returned.
                            workDone(msg.arg1);
                            return true;
                        })
                        .subscribe();
            });
        }
    }
}
