// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
// Holds the app context; the base URL of the API is read through it (see SERestClient).
package com.galletia.sdk;

import android.content.Context;

public class GalleTiaSDK {

    private static GalleTiaSDK instance;

    private Context context;

    public static synchronized GalleTiaSDK getInstance() {
        if (instance == null) {
            instance = new GalleTiaSDK();
        }
        return instance;
    }

    /**
     * Only the application context is kept.
     */
    public void setContext(Context context) {
        this.context = context != null ? context.getApplicationContext() : null;
    }

    public Context getContext() {
        return context;
    }
}
