// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
package com.galletia.sdk.network.pin;

import com.galletia.sdk.model.SEApiError;

public interface PinsLoaderResult {
    void onPinLoadSuccess();

    void onPinLoadFailure(SEApiError error);
}
