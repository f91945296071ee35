/*
 * Offers fingerprint checks through the Spass SDK behind the FingerPrintHelper interface.
 * authenticate creates a SpassFingerprint, keeps it in a field and starts identification, turning
 * the finished status into the listener's success or failure callback. cancelAuthentication stops
 * the identification held in that field, so it only has an effect after authenticate.
 * isFingerPrintAvailable builds its own Spass and SpassFingerprint, gathers diagnostic lines into
 * one message, logs it and reports availability.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection;

import android.content.Context;
import android.os.Build;

import com.obdetra.libmoneywiz.Utils.Log;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.util.Locale;

public class SPassFingerPrintHelper extends FingerPrintHelper {
    private final Context mContext;
    /**
     * Set only by authenticate and null until then; cancelAuthentication reads it.
     */
    private SpassFingerprint mSpassFingerprint;

    public SPassFingerPrintHelper(Context context) {
        mContext = context;
    }

    @Override
    public void authenticate(final AuthenticationListener listener) {
        try {
            // A new instance replaces any earlier one, so cancelAuthentication only stops the most
            // recent identification.
            mSpassFingerprint = new SpassFingerprint(mContext);
            mSpassFingerprint.startIdentify(new SpassFingerprint.IdentifyListener() {
                @Override
                public void onFinished(int eventStatus) {
                    // Status 0 is the only success; 51, 12, 16 and 4 all report failure, and any
                    // other status calls neither listener method.
                    if (eventStatus == 0) {
                        listener.onAuthenticationSucces();
                    } else if (eventStatus == 51) {
                        listener.onAuthenticationFailed();
                    } else if (eventStatus == 12) {
                        listener.onAuthenticationFailed();
                    } else if (eventStatus == 16 || eventStatus == 4) {
                        listener.onAuthenticationFailed();
                    }
                }

                @Override
                public void onReady() { }

                @Override
                public void onStarted() { }

                @Override
                public void onCompleted() { }
            });
        } catch (UnsupportedOperationException e) {
            // Setup failures are only logged, and the listener gets no callback in that case.
            Log.e("FingerPrintHelper", "Fingerprint Service is not supported in the device");
        } catch (Exception e) {
            Log.e("FingerPrintHelper", "isSamsungDeviceDeviceAndEnabled error: " + e.getMessage());
        }
    }

    @Override
    public void cancelAuthentication() {
        // Any error is swallowed, including the field still being null because authenticate never
        // ran.
        try { mSpassFingerprint.cancelIdentify(); } catch (Throwable t) {}
    }

    @Override
    public boolean isFingerPrintAvailable() {
        final StringBuilder message = new StringBuilder();
        message.append(String.format(Locale.getDefault(),
                "Android version: %s (%d)",
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT));

        message.append("\nContext is null: " + (mContext == null));

        // All flags start false, so an exception part way through leaves the remaining ones false
        // and the message still reaches the log below.
        boolean isSamsungDeviceDeviceAndEnabled = false;
        boolean isHardwareEnabled = false;
        boolean isFingerEnrolled = false;
        try {
            Spass spass = new Spass();
            spass.initialize(mContext);
            isHardwareEnabled = spass.isFeatureEnabled(0);
            message.append("\nHardware detected (is Samsung device): " + isHardwareEnabled);

            SpassFingerprint spassFingerprint = new SpassFingerprint(mContext);
            isFingerEnrolled = spassFingerprint.hasRegisteredFinger();
            message.append("\nHas enrolled fingerprint (is Samsung device): " + isFingerEnrolled);

            isSamsungDeviceDeviceAndEnabled = isHardwareEnabled && isFingerEnrolled;
            message.append("\nIs touchID option available: " + isSamsungDeviceDeviceAndEnabled);

        } catch (Exception e) {
        }

        Log.logOnlineInfo("TouchIDHelper", message.toString());

        // The result follows the enrolled-finger check alone; the hardware and combined flags only
        // go into the logged message.
        return isFingerEnrolled;
    }
}
