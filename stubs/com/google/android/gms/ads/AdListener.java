// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (not served by any registry):
// the callbacks an ad view reports; with no ads, none is ever called by the stand-in AdView.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
