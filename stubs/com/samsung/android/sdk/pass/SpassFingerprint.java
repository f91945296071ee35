// Stand-in for the Samsung Pass SDK's com.samsung.android.sdk.pass.SpassFingerprint (not served by
// any registry): there is no such sensor, so no finger is registered and identifying is unsupported.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {
    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    public void startIdentify(IdentifyListener listener) {
        throw new UnsupportedOperationException("No Samsung fingerprint sensor on this device");
    }

    public void cancelIdentify() {
        throw new IllegalStateException("No identify request in progress");
    }

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }
}
