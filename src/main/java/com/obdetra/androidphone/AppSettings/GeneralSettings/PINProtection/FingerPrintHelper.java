/*
 * Picks a fingerprint helper for the running device and defines what every helper offers: an
 * availability check, authentication that reports to an AuthenticationListener, and cancellation.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

public abstract class FingerPrintHelper {

    protected static final String TAG = "FingerPrintHelper";

    public interface AuthenticationListener {
        void onAuthenticationSucces();

        void onAuthenticationFailed();
    }

    /**
     * Samsung devices get the native helper only when the API level is above LOLLIPOP_MR1 and the
     * FingerprintManager reports hardware; every other Samsung case, including a null manager,
     * falls back to SPassFingerPrintHelper.
     */
    public static FingerPrintHelper getHelper(Context context) {
        if (Build.BRAND.toLowerCase().equals("samsung")) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                FingerprintManager fpManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                // Prefer the native API when the device reports fingerprint hardware
                if (fpManager != null && fpManager.isHardwareDetected()) {
                    return new NativeFingerPrintHelper(context);
                }
            }
            Log.d(TAG, "Using Samsung fingerprint library. ");
            return new SPassFingerPrintHelper(context);
        }
        // Other brands get the native helper from API level 23 up and null below that, so callers
        // must check the result for null.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? new NativeFingerPrintHelper(context) : null;
    }

    public abstract boolean isFingerPrintAvailable();

    public abstract void authenticate(final AuthenticationListener listener);

    public abstract void cancelAuthentication();
}
