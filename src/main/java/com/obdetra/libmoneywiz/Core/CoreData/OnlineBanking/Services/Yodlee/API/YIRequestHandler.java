/*
 * Sends HTTP requests in the background and turns their replies into success or failure callbacks.
 * The static send*RequestWithURL methods all lead into sendRequestWithURL. It form-encodes the
 * parameters, builds the Apache request through getRequestFormattedFor, adds the headers and hands
 * the request to executeRequest on a fresh handler instance. executeRequest runs the call on the
 * AsyncTask thread pool and then, on the UI thread, checks the status and the JSON body for errors
 * reported by the server. Failed attempts are retried after a delay, counted by a per-handler
 * counter. Logging is switched by a boolean in shared preferences, which enableLogs writes and
 * isLogsEnabled reads.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class YIRequestHandler
{
    /**
     * Only this exact status counts as success in the background step, so any other status,
     * including other 2xx codes, goes down the failure path.
     */
    private static final int HTTP_STATUS_CODE_OK = 200;

    /**
     * Extra attempts allowed after the first failure: with 2, a request is sent at most three
     * times.
     */
    private static final int kYIRequestHandlerRetriesBeforeFail = 2;

    /**
     * Wait between a failure and the next attempt, converted to 3000 ms for Handler.postDelayed.
     */
    private static final int kYIRequestHandlerRetriesTimeoutSec = 3;

    /**
     * Detail given to the listener when sendRequestWithURL receives a null or empty URL.
     */
    public static final String kEmptyURLErrorDetail = "Cannot send a request to an empty URL.";

    /**
     * Used when the body's "Error" member is neither a JSON array nor a JSON object.
     */
    public static final String kUndefinedServerErrorDetail = "Can't detect error detail returned by server.";

    /**
     * Failures counted across the retries of one request. It lives on the handler, so each retry
     * posted from onPostExecute sees the earlier count, while sendRequestWithURL starts each new
     * request on a new handler at zero.
     */
    private int failedTriesCount;

    /**
     * Returns true whatever the error, so every failure, whether an exception or a non-200 status,
     * is retried until the limit is reached.
     */
    private boolean canResendRequestAfterError( Exception error )
    {
        return true;
    }

    /**
     * True for 408, 409, 418, 423, 456 and every status of 500 or above.
     */
    private boolean canResendRequestAfterHttpStatusCode( int httpStatusCode )
    {
        return (httpStatusCode == HttpStatus.SC_REQUEST_TIMEOUT || httpStatusCode == HttpStatus.SC_CONFLICT
            || httpStatusCode == 418 || httpStatusCode == HttpStatus.SC_LOCKED
            || httpStatusCode == 456 || httpStatusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR);
    }

    private static final String YI_REQUESTS_LOGS_ENABLED = "YI_REQUESTS_LOGS_ENABLED";

    /**
     * Stores the flag in the "MW_PREFFS" preferences; apply() writes to disk asynchronously, but
     * reads in this process see the new value at once.
     */
    public static void enableLogs( boolean isEnabled )
    {
        SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences( "MW_PREFFS",
            Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( YI_REQUESTS_LOGS_ENABLED, isEnabled );
        editor.apply();
    }

    /**
     * Each call returns a new instance, so requests started through this factory never share a
     * retry counter.
     */
    public static YIRequestHandler getHandler()
    {
        return new YIRequestHandler();
    }

    private static final String TAG = "YIRequestHandler";

    private static final String TAG_LOG_YI = "[Yodlee]";

    /**
     * Reads the entity line by line, joins the lines with "\n" and trims the result, so CRLF
     * endings come back as "\n" and trailing newlines disappear. If reading fails, including when
     * the response has no entity, the exception is logged and whatever was read so far is
     * returned.
     */
    public static String getServerReply( HttpResponse response )
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            BufferedReader reader = new BufferedReader( new InputStreamReader( response.getEntity().getContent() ) );
            String line;
            while ( (line = reader.readLine()) != null )
            {
                sb.append( line + "\n" );
            }
            reader.close();
        }
        catch ( Exception e )
        {
            android.util.Log.e( "ServerComm", "Exception e: " + e.getMessage(), e );
        }
        return sb.toString().trim();
    }

    /**
     * Returns false while no application context is available, so logging stays off instead of
     * failing.
     */
    public static boolean isLogsEnabled()
    {
        boolean result = false;
        if ( AppDelegate.getContext() != null )
        {
            SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences(
                "MW_PREFFS", Context.MODE_PRIVATE );
            result = prefs.getBoolean( YI_REQUESTS_LOGS_ENABLED, false );
        }
        return result;
    }

    /**
     * The format uses the device's default locale, and nothing is formatted at all when logging is
     * off.
     */
    public static void logYI( String format, String... args )
    {
        if ( isLogsEnabled() )
            Log.logOnlineInfo( TAG_LOG_YI, String.format( Locale.getDefault(), format, (Object[]) args ) );
    }

    public static void sendDELETERequestWithURL( String urlString, HashMap<String, String> headers,
                                                 HashMap<String, Object> params, YIRequestHandleListener listener )
    {
        sendRequestWithURL( YIRequestMethod.YIRequestMethodDELETE, urlString, headers, params, listener );
    }

    public static void sendGETRequestWithURL( String urlString, HashMap<String, String> headers,
                                              HashMap<String, Object> params, YIRequestHandleListener listener )
    {
        sendRequestWithURL( YIRequestMethod.YIRequestMethodGET, urlString, headers, params, listener );
    }

    public static void sendPOSTRequestWithURL( String urlString, HashMap<String, String> headers,
                                               HashMap<String, Object> params, YIRequestHandleListener listener )
    {
        sendRequestWithURL( YIRequestMethod.YIRequestMethodPOST, urlString, headers, params, listener );
    }

    public static void sendPUTRequestWithURL( String urlString, HashMap<String, String> headers,
                                              HashMap<String, Object> params, YIRequestHandleListener listener )
    {
        sendRequestWithURL( YIRequestMethod.YIRequestMethodPUT, urlString, headers, params, listener );
    }

    /**
     * With a null or empty URL nothing is sent; the listener, if any, gets a failure right away on
     * the calling thread.
     */
    private static void sendRequestWithURL( final int requestMethod, final String urlString,
                                            HashMap<String, String> headers, HashMap<String, Object> params,
                                            YIRequestHandleListener listener )
    {

        if ( urlString != null && urlString.length() != 0 )
        {

            // Copy of the parameters without any key that contains "password" in any letter case,
            // e.g. {"userPassword":"x","login":"y"} keeps only "login".
            HashMap<String, Object> dropedPasswordParamsForLog = new HashMap<>();
            if ( params != null )
            {
                dropedPasswordParamsForLog.putAll( params );
                Set<String> paramsKeys = params.keySet();

                for ( String key : paramsKeys )
                {
                    if ( key.toLowerCase( Locale.getDefault() ).contains( "password" ) )
                        dropedPasswordParamsForLog.remove( key );
                }
            }

            YIRequestHandler handler = YIRequestHandler.getHandler();

            // Builds the encoded query first, e.g. {"login":"a b"} becomes "login=a+b".
            HttpUriRequest httpRequest = handler.getRequestFormattedFor(
                urlString,
                handler.urlQueryFormatForParameters( params, handler.useUrlEncodedParamsFormat() ),
                requestMethod );

            URLHelper.addHeadersToRequest( httpRequest, headers );

            handler.executeRequest( httpRequest, listener );

        }
        else
        {
            if ( listener != null )
            {

                // Local-domain error with code 0; only String-valued parameters are copied into
                // it, so numbers and other objects are left out.
                YIError wrongRequestError = new YIError( "YILocalErrorDomain", 0 );
                wrongRequestError.setErrorDetail( YIRequestHandler.kEmptyURLErrorDetail );

                HashMap<String, String> stringParams = new HashMap<>();
                if ( params != null )
                {
                    for ( String key : params.keySet() )
                    {
                        if ( params.get( key ) instanceof String )
                            stringParams.put( key, (String) params.get( key ) );
                    }
                }

                wrongRequestError.setRequestParams( stringParams );

                // -1 separates this local rejection from real HTTP codes and from the 0 reported
                // when no response arrived.
                listener.onFailureResponse( -1, wrongRequestError );
            }
        }
    }

    @SuppressWarnings("unused")
    private static String stringForMethod( int requestMethod )
    {

        // Maps a method constant to its HTTP verb name, giving "" for any other value.
        if ( requestMethod == YIRequestMethod.YIRequestMethodPOST )
        {
            return HttpPost.METHOD_NAME;
        }

        if ( requestMethod == YIRequestMethod.YIRequestMethodDELETE )
        {
            return HttpDelete.METHOD_NAME;
        }

        if ( requestMethod == YIRequestMethod.YIRequestMethodGET )
        {
            return HttpGet.METHOD_NAME;
        }

        if ( requestMethod == YIRequestMethod.YIRequestMethodPUT )
        {
            return HttpPut.METHOD_NAME;
        }

        return "";
    }

    /**
     * Joins each entry as key=value with "&", in HashMap iteration order, so the order of pairs
     * isn't predictable. A null value becomes the text "null" through String.valueOf, and a null
     * map gives the join of an empty list. Example: {"n":5,"q":"a&b"} gives "n=5&q=a%26b",
     * possibly in the other order.
     */
    private String urlQueryFormatForParameters( HashMap<String, Object> params, boolean useUrlEncoding )
    {

        ArrayList<String> stringArgsArray = new ArrayList<>();

        if ( params != null )
        {

            Iterator<Entry<String, Object>> iter =
                params.entrySet().iterator();

            while ( iter.hasNext() )
            {
                Entry<String, Object> entry =
                    iter.next();
                String key = entry.getKey();
                String value = String.valueOf( entry.getValue() );
                if ( useUrlEncoding )
                {
                    key = encodeFormComponent( key );
                    value = encodeFormComponent( value );
                }
                stringArgsArray.add( String.format( "%s=%s", key, value ) );
            }

        }

        return StringsHelper.implode( stringArgsArray, "&" );
    }

    /**
     * Null stays null; if the UTF-8 encoder throws, the input is returned unencoded.
     */
    private static String encodeFormComponent( String value )
    {
        if ( value == null )
            return null;
        try
        {
            return URLEncoder.encode( value, "UTF-8" );
        }
        catch ( UnsupportedEncodingException e )
        {
            return value;
        }
    }

    /**
     * Always true, so parameters are always percent-encoded and every built request gets the form
     * content type.
     */
    private boolean useUrlEncodedParamsFormat()
    {
        return true;
    }

    /**
     * Each call starts a new AsyncTask. Retries call back into this method on the same handler, so
     * failedTriesCount grows across attempts. Both outcomes call responseListener without a null
     * check.
     */
    void executeRequest( final HttpUriRequest request, final YIRequestHandleListener responseListener )
    {
        AsyncTask<Void, Void, Void> sendRequestTask = new AsyncTask<Void, Void, Void>()
        {

            private String response = null;

            private boolean isSuccess = false;

            // Stays 0 when execute throws before a status is read, and that 0 is what the final
            // failure callback then reports.
            private int statusCode;

            private Exception error;

            @Override
            protected Void doInBackground( Void... unused )
            {
                AppDelegate app = AppDelegate.getInstance();
                // Routes uncaught exceptions on this pool thread through the app's top-level
                // handler.
                Thread.currentThread().setUncaughtExceptionHandler( app.new TopExceptionHandler() );

                HttpResponse httpResponse;
                try
                {
                    HttpParams httpParameters = new BasicHttpParams();
                    // Only the connection timeout is set, at 30 000 ms.
                    HttpConnectionParams.setConnectionTimeout( httpParameters, 30 * 1000 );

                    // A new client is built for each attempt, so retries don't reuse connections.
                    HttpClient httpClient = new DefaultHttpClient( httpParameters );
                    httpResponse = httpClient.execute( request );

                    statusCode = httpResponse.getStatusLine().getStatusCode();

                    // The body is read only for 200; any other status records an exception and
                    // leads to the retry path.
                    if ( statusCode == HTTP_STATUS_CODE_OK )
                    {
                        String content = YIRequestHandler.getServerReply( httpResponse );

                        response = content;
                        isSuccess = true;
                    }
                    else
                    {
                        String urlStr = request.getURI().toString();
                        try
                        {
                            // toURL throws for relative URIs or unknown protocols, in which case
                            // the plain URI string is kept for the message.
                            urlStr = request.getURI().toURL().toString();
                        }
                        catch ( Exception ex )
                        {
                        }

                        error = new Exception( "Could not execute request: " + urlStr );

                        isSuccess = false;
                    }
                }
                catch ( Exception e )
                {
                    android.util.Log.e( TAG, "Exception: " + e.getMessage(), e );

                    error = e;

                    isSuccess = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute( Void result )
            {

                final URI requestUri = request.getURI();

                // isSuccess is only set with status 200, so this branch runs only for 200 replies.
                if ( isSuccess && statusCode >= HTTP_STATUS_CODE_OK && statusCode < (HTTP_STATUS_CODE_OK + 100) )
                {

                    try
                    {
                        // A 200 body can still carry a server error. A body that isn't a JSON
                        // object makes this constructor throw, and the catch below lets it through
                        // as a normal success.
                        final JSONObject jsonObj = new JSONObject( response );

                        boolean errorFound = false;
                        if ( jsonObj.has( "Error" ) )
                        {
                            errorFound = true;

                            YIError errorObj = new YIError( "YIServerErrorDomain", 0 );

                            // For an array the first element becomes the detail, and an empty
                            // array leaves the detail unset; for an object the "errorDetail"
                            // member is used when present.
                            if ( jsonObj.get( "Error" ) instanceof JSONArray )
                            {
                                JSONArray jArray = jsonObj.getJSONArray( "Error" );

                                if ( jArray.length() > 0 )
                                {
                                    String errorDetail = jArray.getString( 0 );
                                    errorObj.setErrorDetail( errorDetail );
                                }
                            }
                            else if ( jsonObj.get( "Error" ) instanceof JSONObject )
                            {
                                JSONObject jObject = jsonObj.getJSONObject( "Error" );

                                if ( jObject.has( "errorDetail" ) )
                                {
                                    String errorDetail = jObject.getString( "errorDetail" );
                                    errorObj.setErrorDetail( errorDetail );
                                }
                            }
                            else
                            {
                                errorObj.setErrorDetail( kUndefinedServerErrorDetail );
                            }

                            errorObj.setResponseStatus( statusCode );

                            HashMap<String, String> responseFields = new HashMap<>();
                            // The raw body is kept under "Error" so the listener can inspect it.
                            responseFields.put( "Error", response );
                            errorObj.setResponse( responseFields );

                            responseListener.onFailureResponse( statusCode, errorObj );

                        }
                        else if ( jsonObj.has( "errorOccurred" ) )
                        {

                            // Read as a string, so both a boolean true and the text "true" match.
                            String errorOccurred = jsonObj.getString( "errorOccurred" );

                            if ( errorOccurred.equals( "true" ) )
                            {
                                errorFound = true;

                                YIError errorObj = new YIError( "YIServerErrorDomain", 0 );
                                errorObj.setErrorDetail( jsonObj.getString( "message" ) );
                                errorObj.setResponseStatus( statusCode );

                                HashMap<String, String> responseFields = new HashMap<>();
                                responseFields.put( "Error", response );

                                errorObj.setResponse( responseFields );

                                responseListener.onFailureResponse( statusCode, errorObj );
                            }
                        }

                        // Returns after the failure callback so that no success is delivered as
                        // well.
                        if ( errorFound )
                            return;
                    }
                    catch ( Exception e )
                    {/* we ignore this exception here in case it's a normal
                      * response */
                    }

                    try
                    {
                        String responseHolder = response;
                        // Bank-list replies are replaced in the log by their byte size, e.g. a
                        // 250000-byte body logs "Banks list data not printed because of big data
                        // size(250000)".
                        if ( requestUri != null && requestUri.toURL() != null
                                 && requestUri.toURL().toString().contains( "getContentServicesByContainerType2" )
                        )
                        {
                            int responseLength = responseHolder.getBytes().length;
                            responseHolder = "Banks list data not printed because of big data size("
                                + responseLength + ")";
                        }

                        logYI( "Connection finished, status: %s %s %s", Integer.toString( statusCode ), requestUri != null && requestUri.toURL() != null ? requestUri.toURL().toString() : request
                            .toString(), responseHolder );
                    }
                    catch ( Exception e1 )
                    {
                        // Fallback when toURL throws: logs the URI string, and the body only when
                        // it is under 15000 bytes.
                        logYI( "Connection success, status: %s %s %s", Integer.toString( statusCode ), requestUri != null ? requestUri.toString() : request.toString(), response
                            .getBytes().length < 15000 ? response : "Data too big to log" );
                    }
                    // Delivered on the UI thread after logging, with the raw body text.
                    responseListener.onSuccessResponse( statusCode, response );

                }
                else
                {
                    try
                    {
                        // error is set here, because both paths that leave isSuccess false assign
                        // it.
                        logYI( "Connection failed with error: %s %s", requestUri != null && requestUri.toURL() != null ? requestUri.toURL().toString() : request.toString(), error
                            .getMessage() );
                    }
                    catch ( Exception e )
                    {
                        logYI( "Connection failed with error: %s %s", requestUri != null ? requestUri.toString() : request.toString(), error
                            .getMessage() );
                    }

                    // First failure makes it 1 and retries, the second makes it 2 and retries, and
                    // the third makes it 3, which exceeds 2, so the listener gets the failure.
                    failedTriesCount++;
                    if ( failedTriesCount <= kYIRequestHandlerRetriesBeforeFail && canResendRequestAfterError( error ) )
                    {
                        // onPostExecute runs on the UI thread, so this Handler posts to the main
                        // looper, and after 3 s a fresh AsyncTask is started from there.
                        new Handler().postDelayed( new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                executeRequest( request, responseListener );
                            }
                        }, TimeUnit.SECONDS.toMillis( kYIRequestHandlerRetriesTimeoutSec ) );
                    }
                    else
                    {
                        // The exception goes under "KEY_EXCEPTION"; the error's domain is the
                        // request URI and its code is the last status (0 when no response
                        // arrived).
                        HashMap<String, Object> additionalUserInfo = new HashMap<>();
                        additionalUserInfo.put( "KEY_EXCEPTION", error );

                        responseListener
                            .onFailureResponse( statusCode, new YIError(
                                request.getURI() != null ? request.getURI().toString() : request.toString(),
                                statusCode, additionalUserInfo ) );
                    }
                }
            }

        };
        // The pool executor lets requests run in parallel instead of queuing on AsyncTask's serial
        // executor.
        sendRequestTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    /**
     * POST and PUT carry the query as a UTF-8 body, while GET and DELETE are built from the URL
     * alone. For a value outside the four method constants the request stays null, setHeader
     * throws, and the exception is logged before null is returned.
     */
    public HttpUriRequest getRequestFormattedFor( String url, String query, int requestMethod )
    {
        HttpUriRequest request = null;
        try
        {
            if ( requestMethod == YIRequestMethod.YIRequestMethodPOST )
            {
                request = new HttpPost( url );
                ((HttpPost) request).setEntity( new ByteArrayEntity( query.getBytes( "UTF-8" ) ) );
            }
            else if ( requestMethod == YIRequestMethod.YIRequestMethodGET )
            {
                request = new HttpGet( url );
            }
            else if ( requestMethod == YIRequestMethod.YIRequestMethodPUT )
            {
                request = new HttpPut( url );
                ((HttpPut) request).setEntity( new ByteArrayEntity( query.getBytes( "UTF-8" ) ) );
            }
            else if ( requestMethod == YIRequestMethod.YIRequestMethodDELETE )
            {
                request = new HttpDelete( url );
            }

            if ( useUrlEncodedParamsFormat() )
            {
                request.setHeader( "Content-Type", "application/x-www-form-urlencoded" );
            }
        }
        catch ( Exception ex )
        {
            android.util.Log.e( "ServerComm", "Exception error:" + ex.getMessage(), ex );
        }

        return request;
    }

    /**
     * Integer constants compared with int method codes through unboxing: 0 DELETE, 1 GET, 2 POST,
     * 3 PUT.
     */
    public static final class YIRequestMethod
    {
        public static final Integer YIRequestMethodDELETE = 0;

        public static final Integer YIRequestMethodGET = 1;

        public static final Integer YIRequestMethodPOST = 2;

        public static final Integer YIRequestMethodPUT = 3;
    }

    /**
     * Both callbacks run on the UI thread, except the empty-URL failure, which runs on the
     * caller's thread.
     */
    public interface YIRequestHandleListener
    {

        void onSuccessResponse( int statusCode, String response );

        void onFailureResponse( int statusCode, YIError error );
    }
}
