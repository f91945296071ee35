/*
 * onCreate takes the shared BillingManager and then checks the storage permission. If the
 * permission is granted, either at once or through the request result, startApp starts file
 * logging, a three-second timer and the subscription check. The billingManager field is the flag
 * that both start paths test and clear. If the permission is refused, a dialog ends the process.
 */
package com.obdetra.androidphone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIRequestHandler;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * Startup screen. It requires storage permission, then opens ObdeTraActivity either when the
 * subscription check returns or after the timeout, whichever comes first.
 */
public class SplashActivity extends AppCompatActivity
{

    public static final String TAG = "SPLASH";


    private static final int SPLASH_TIMEOUT_SECONDS = 3;
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 10001;

    /**
     * Starts as an empty CompositeDisposable so onStop can dispose it safely even when startApp
     * never ran, for example while the permission request is still pending.
     */
    private Disposable subscription = new CompositeDisposable();

    /**
     * Non-null from onCreate until the first start path runs. startApp calls
     * checkActiveSubscriptions on it, so it must be set before then.
     */
    private BillingManager billingManager;

    private void SetupDiskPermission()
    {
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // If the permission is granted, the app starts at once. Otherwise, when the system says a
        // rationale is due, an explanation is shown first and the request is made only on OK;
        // Cancel finishes the splash without asking.
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,   Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                new AlertDialog.Builder(this).setMessage(R.string.MESSAGE_EXPLAIN_PERMISSIONS_DISK)
                        .setPositiveButton( R.string.BTN_OK, (dialog, which) -> ActivityCompat.requestPermissions(SplashActivity.this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},    REQUEST_CODE_ASK_PERMISSIONS) )

                        .setNegativeButton(R.string.BTN_CANCEL, (dialog, which) -> finish())
                        .create()
                        .show();
            }
            else
            {
                // The answer arrives asynchronously in onRequestPermissionsResult with
                // REQUEST_CODE_ASK_PERMISSIONS.
                ActivityCompat.requestPermissions(SplashActivity.this,  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        }
        else
        {
            startApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Results for any other request code are ignored.
        switch (requestCode)
        {
            case REQUEST_CODE_ASK_PERMISSIONS:

                // An empty grantResults array counts as a refusal, just like an explicit denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startApp();
                }
                else
                {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.MESSAGE_EXPLAIN_APP_EXIT_WITHOUT_PERMISSIONS)
                            .setPositiveButton("OK", (dialog, which) -> {
                                finish();
                                // System.exit after finish ends the whole process, not only this
                                // activity.
                                System.exit(0);
                            })
                            .create()
                            .show();
                }
                return;
        }
    }

    private void startApp()
    {
        Log.initializeFileLogger();
        Log.setEnableLogs(YIRequestHandler.isLogsEnabled());

        // Replaces the empty initial disposable, so from here on dispose() in onStop or in the
        // subscription callback cancels the pending timer.
        subscription = Observable.timer(SPLASH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    // billingManager set to null marks that ObdeTraActivity was already started.
                    // Whichever path runs first clears it, so the activity is only started once.
                    if (billingManager != null) {
                        billingManager = null;
                        Log.i(TAG, "Start activity from timeout");
                        startActivity(new Intent(this, ObdeTraActivity.class));
                        finish();
                    }
                });

        Log.i(TAG, "checkActiveSubscriptions");
        // Whichever of the timer and this callback runs first clears billingManager and starts the
        // activity. For example, a check that answers after one second starts it here, and one
        // that answers after five seconds finds the field already null and does nothing.
        billingManager.checkActiveSubscriptions((standardActive, premiumActive) -> {
            if (billingManager != null) {
                billingManager = null;

                Log.i(TAG, String.format("isStandardActive: %b; isPremiumActive: %b", standardActive, premiumActive));
                // Cancels the timer so the timeout path can't fire after this path has already
                // started the activity.
                subscription.dispose();

                Log.i(TAG, "Start activity after subscriptions check");
                startActivity(new Intent(this, ObdeTraActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before SetupDiskPermission, because its granted branch calls startApp
        // straight away, and startApp uses billingManager.
        billingManager = BillingManager.sharedInstance();

        SetupDiskPermission();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops the timer so it cannot start ObdeTraActivity after the splash is gone.
        subscription.dispose();
    }
}
