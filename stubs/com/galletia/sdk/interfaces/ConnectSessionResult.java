// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
package com.galletia.sdk.interfaces;

import com.galletia.sdk.model.*;
import java.util.List;

public interface ConnectSessionResult {
    void onSuccess(String connectUrl);
    void onFailure(SEApiError error);
}
