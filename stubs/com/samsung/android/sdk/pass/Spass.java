// Stand-in for the Samsung Pass SDK's com.samsung.android.sdk.pass.Spass (not served by any registry):
// this device has no Samsung fingerprint sensor, so every feature reports as not enabled.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class Spass {
    public static final int DEVICE_FINGERPRINT = 0;

    public void initialize(Context context) {
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
