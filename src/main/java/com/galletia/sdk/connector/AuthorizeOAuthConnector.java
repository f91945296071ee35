/*
 * Sends an OAuth connection-authorize request through the REST client and reports the outcome to a
 * FetchConnectionResult listener. authorizeConnection builds the Retrofit call and stores it
 * before the base class runs it, which enqueues it asynchronously with this object as the Retrofit
 * callback. Successful responses, error responses and network failures all end in the listener's
 * onSuccess or onFailure.
 */
package com.galletia.sdk.connector;

import com.galletia.sdk.interfaces.FetchConnectionResult;
import com.galletia.sdk.model.SEApiError;
import com.galletia.sdk.model.request.ConnectionAuthorizeRequest;
import com.galletia.sdk.model.response.ConnectionResponse;
import com.galletia.sdk.network.SERestClient;
import com.galletia.sdk.utils.SEErrorTools;
import com.galletia.sdk.utils.SEJsonTools;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthorizeOAuthConnector extends BasePinnedConnector implements Callback<ConnectionResponse> {
    private Call<ConnectionResponse> call;
    /**
     * May be null; every report checks it first and is skipped when it is absent.
     */
    private FetchConnectionResult callback;

    public AuthorizeOAuthConnector(SERestClient restClient, FetchConnectionResult callback) {
        super(restClient);
        this.callback = callback;
    }

    public void authorizeConnection(String accessToken, String providerCode, String redirectUri) {
        this.call = restClient.service.authorizeOAuthConnection(accessToken, providerCode, new ConnectionAuthorizeRequest(redirectUri));
        // The call field must be set before this line, because enqueueCall reads it.
        checkAndLoadPinsOrDoRequest();
    }

    void enqueueCall() {
        call.enqueue(AuthorizeOAuthConnector.this);
    }

    void onFailure(SEApiError error) {
        if (callback != null) {
            callback.onFailure(error);
        }
    }

    /**
     * Network or conversion errors are turned into an SEApiError before they reach the listener.
     */
    public void onFailure(Call<ConnectionResponse> call, Throwable t) {
        onFailure(SEErrorTools.processConnectionError(t));
    }

    public void onResponse(Call<ConnectionResponse> call, Response<ConnectionResponse> response) {
        ConnectionResponse body = response.body();
        // A non-success status or a missing body both count as failure, with the error parsed from
        // the error body.
        if (!response.isSuccessful() || body == null) {
            onFailure(SEJsonTools.getErrorMessage(response.errorBody()));
        } else if (this.callback != null) {
            this.callback.onSuccess(body.getData());
        }
    }
}
