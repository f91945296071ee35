/*
 * Authenticates with the platform FingerprintManager and passes results to an
 * AuthenticationListener. authenticate creates a fresh CancellationSignal on each call and keeps
 * it in a field, which cancelAuthentication later cancels, so cancelling reaches only the most
 * recent request. isFingerPrintAvailable does not use that state: it asks the manager about
 * hardware and enrolled fingerprints and logs a report of what it found.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.RequiresApi;

import com.obdetra.libmoneywiz.Utils.Log;

import java.util.Locale;

/**
 * getHelper only builds this class on API levels above LOLLIPOP_MR1, which meets the API
 * requirement declared here.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class NativeFingerPrintHelper extends FingerPrintHelper {

    private final Context mContext;
    private CancellationSignal mCancellationSignal;

    public NativeFingerPrintHelper(Context context) {
        mContext = context;
    }

    public void authenticate(final AuthenticationListener listener) {
        try {
            mCancellationSignal = new CancellationSignal();
            FingerprintManager fpManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
            // Authentication runs with no CryptoObject, flags 0 and no Handler. Any exception
            // while starting, such as one from a null manager, is dropped without calling the
            // listener.
            fpManager.authenticate(null, mCancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    // Errors with code 5 are not passed on; every other error reaches the listener
                    // as a failure.
                    if (errorCode != 5) {
                        listener.onAuthenticationFailed();
                    }
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    super.onAuthenticationHelp(helpCode, helpString);
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    listener.onAuthenticationSucces();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    // Runs for each unrecognized finger, so one authenticate call can report
                    // several failures before a success or an error.
                    listener.onAuthenticationFailed();
                }
            }, null);
        } catch (Exception ignored) {
        }
    }

    public void cancelAuthentication() {
        // Before the first authenticate call the field is null and this does nothing.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
    }

    public boolean isFingerPrintAvailable() {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(String.format(Locale.getDefault(), "Android version: %s (%d)\n", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT));

        logBuilder.append("Context is null: " + (mContext == null) + "\n");
        boolean available = false;

        try {
            FingerprintManager fpManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
            logBuilder.append("Hardware detected: " + fpManager.isHardwareDetected() + "\n");
            logBuilder.append("Has enrolled fingerprint: " + fpManager.hasEnrolledFingerprints() + "\n");
            // Both conditions are required; if the context is null or a manager call throws, the
            // exception is logged and available stays false.
            available = (fpManager.isHardwareDetected() && fpManager.hasEnrolledFingerprints());
        } catch (Exception e) {
            Log.e(TAG, "Exception with FingerprintManager: " + (e.getMessage()));
        }
        
        logBuilder.append("Is touchID option available: " + available);

        Log.logOnlineInfo("TouchIDHelper", logBuilder.toString());

        return available;
    }
}
