// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (not served by any registry):
// initialisation only records the application id; no network is contacted.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static String applicationId;

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }
}
