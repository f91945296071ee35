// Stand-in for the GalleTia banking SDK (com.galletia.sdk), which no registry serves: a small
// working replacement calling the banking API over HTTP (JSON); see SERestClient for the base URL.
package com.galletia.sdk.model;

import java.util.Date;

public class SEApiError {

    private final String errorClass;
    private final String errorMessage;
    private final String documentationUrl;
    private final Date nextRefreshPossibleAt;

    public SEApiError(String errorClass, String errorMessage, String documentationUrl) {
        this(errorClass, errorMessage, documentationUrl, null);
    }

    public SEApiError(String errorClass, String errorMessage, String documentationUrl, Date nextRefreshPossibleAt) {
        this.errorClass = errorClass;
        this.errorMessage = errorMessage;
        this.documentationUrl = documentationUrl;
        this.nextRefreshPossibleAt = nextRefreshPossibleAt;
    }

    public String getErrorClass() {
        return errorClass;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDocumentationUrl() {
        return documentationUrl;
    }

    /**
     * For ConnectionCannotBeRefreshed: when the next refresh is allowed, else null.
     */
    public Date getNextRefreshPossibleAt() {
        return nextRefreshPossibleAt;
    }

    @Override
    public String toString() {
        return "[" + errorClass + "] " + errorMessage;
    }
}
