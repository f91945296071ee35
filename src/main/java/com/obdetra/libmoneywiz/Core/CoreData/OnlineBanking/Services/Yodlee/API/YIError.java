/*
 * Extends NSError with details of a failed request to the remote API: the request parameters, the
 * response status and body, and a text detail. Constructors only pass domain, code or tag, local
 * flag and user info through to NSError; the extra fields are filled afterwards through setters.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API;

import com.obdetra.libmoneywiz.Utils.NSError;

import java.util.HashMap;

public class YIError extends NSError {

    /**
     * Pins the serialized form so instances written earlier still deserialize after the class
     * changes.
     */
    private static final long serialVersionUID = 6961818695034779005L;

    //** request info
    private String request;
    private HashMap<String, String> requestParams;

    //** response info
    private String errorDetail;
    private Integer responseStatus;
    /**
     * Response body as string key/value pairs; stays null unless setResponse is called.
     */
    private HashMap<String, String> response;

    //** custom yodlee local errors
    public static final String YILocalErrorDomain = "YILocalErrorDomain";

    //** public server error
    public static final String YIServerErrorDomain = "YIServerErrorDomain";

    //** exception key
    public static final String KEY_EXCEPTION = "KEY_EXCEPTION";

    public YIError(String domain, int code, String detail){
        super(domain, code, detail);
    }

    public YIError(String domain, Integer tag) {
        super(domain, tag);
    }

    public YIError(String domain, Integer tag, HashMap<String, Object> userInfo) {
        super(domain, tag, userInfo);
    }

    public YIError(String domain, boolean isLocal) {
        super(domain, isLocal);
    }

    public YIError(String domain, boolean isLocal, HashMap<String, Object> userInfo) {
        super(domain, isLocal, userInfo);
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public HashMap<String, String> getRequestParams() {
        return requestParams;
    }

    public HashMap<String, String> getResponse() {
        return response;
    }

    public Integer getResponseStatus() {
        return responseStatus;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public void setRequestParams(HashMap<String, String> requestParams) {
        this.requestParams = requestParams;
    }

    public void setResponse(HashMap<String, String> response) {
        this.response = response;
    }

    public void setResponseStatus(Integer responseStatus) {
        this.responseStatus = responseStatus;
    }
    
    /**
     * Formats detail, request and status into one line; a null detail or status prints as the text
     * null rather than throwing, including under %d.
     */
    @Override public String toString() {
        return String.format("*** ERROR: %s. REQUEST: %s, RESPONSE: %d", errorDetail, request, responseStatus);
    }
}
