// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
package com.galletia.sdk.utils;

import com.galletia.sdk.model.SEApiError;

public class SEErrorTools {

    /**
     * The error for a request that got no answer (no network, timeout...).
     */
    public static SEApiError processConnectionError(Throwable t) {
        return new SEApiError("ConnectionFailed", t != null ? t.getMessage() : null, null);
    }
}
