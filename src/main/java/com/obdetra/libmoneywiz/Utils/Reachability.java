/*
 * Offers two connectivity checks. reachabilityForInternetConnection asks ConnectivityManager only
 * whether the active network is both connected and available. reachabilityWithHostName also sends
 * an HTTP request to the given URL and reports success only for a 200 response. Because of that
 * request it blocks the calling thread, and Android refuses network calls on the main thread.
 */
package com.obdetra.libmoneywiz.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Reachability {
    public static boolean reachabilityForInternetConnection(Context context) {
        // A null context counts as offline, and so do a missing ConnectivityManager and the
        // absence of an active network.
        if(context == null){
            return  false;
        }
        boolean connected = false;
        ConnectivityManager connectionManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectionManager != null) {
            NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                connected = networkInfo.isConnected();
                // Only the else branch has an effect: a network that reports connected but not
                // available still gives false.
                if (networkInfo.isAvailable()) {

                } else {
                    connected = false;
                }
            }
        }

        return connected;
    }

    /**
     * Unlike the check above, this one has no null check, so it needs a non-null context and
     * ConnectivityManager.
     */
    public static boolean reachabilityWithHostName(Context context, String HostName) {
        ConnectivityManager connectionManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();         //check is the device connected
        if (networkInfo != null && networkInfo.isConnected()) {                     //if the device is connected check if there is a netork
            try {
                URL url = new URL(HostName);                                        //create the URL based on the hostname
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();  //create the connection
                urlc.setRequestProperty("User-Agent", "Android libObdeTra");
                urlc.setRequestProperty("Connection", "close");
                // Only the connect phase is capped at 30 seconds. No read timeout is set.
                urlc.setConnectTimeout(30 * 1000);
                urlc.connect();
                // Any other status, such as 404 or 500, counts as unreachable.
                return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK); //if the http return code equel RESULT_OK(200) the Server is reachable
            } catch (IOException e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
