/*
 * Builds and runs HTTP requests and converts text to and from URL-escaped and XML-escaped forms.
 * stringWithContentsOfURL returns GET bodies, and the two IP lookup methods call it with a 10
 * second connect timeout; it returns null on any failure. postUrlRequestWithBaseAddress builds
 * POST requests but does not send them. GET requests get a User-agent header from
 * addHeadersToRequest, which derives it from the app's version code, while POST requests take
 * theirs from defaultUserAgent. Form parameters are escaped by addHTTPSpecialChars, while query
 * strings pass only their values through Uri.encode.
 */
package com.obdetra.libmoneywiz.Utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class URLHelper
{
    private static boolean showStatistics = false;

    //region Public

    public static String stringWithContentsOfURL(String url, int timeout)
    {
        // Issues a GET using a request built by YIRequestHandler and returns the body read by
        // YIRequestHandler.getServerReply, or null if anything throws.
        HttpUriRequest request;
        String reply = null;

        try
        {
            request = YIRequestHandler.getHandler().getRequestFormattedFor(url, "", YIRequestHandler.YIRequestMethod.YIRequestMethodGET);

            // Passing null means the only header added is the versioned User-agent built from the
            // installed package.
            URLHelper.addHeadersToRequest(request, null);

            BasicHttpParams httpParameters = new BasicHttpParams();
            // The timeout is in seconds and bounds only connection setup: 10 becomes 10,000 ms,
            // and no read timeout is set on these parameters.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout * 1000);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(request);

            reply = YIRequestHandler.getServerReply(response);
        }
        catch (Exception e)
        {
            Log.e("url", "error: " + e);
        }

        return reply;
    }


    public static URL urlWithBaseAddress(String baseAddress, HashMap<String, String> parameters)
    {
        // A malformed result is logged and gives null; a null parameter map throws a
        // NullPointerException from stringWithBaseAddress before any URL is built.
        String sUrl = stringWithBaseAddress(baseAddress, parameters);

        URL url = null;
        try
        {
            url = new URL(sUrl);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        return url;
    }


    public static HttpUriRequest postUrlRequestWithBaseAddress(String baseAddress, HashMap<String, String> parameters)
    {
        // Defaults to sending an explicit Content-Length header.
        return postUrlRequestWithBaseAddress(baseAddress, parameters, true);
    }


    /**
     * Escaped pairs are sent as a form-encoded UTF-8 body. Exceptions during setup are logged and
     * the request is still returned, possibly without its entity or headers.
     */
    public static HttpUriRequest postUrlRequestWithBaseAddress(String baseAddress, HashMap<String, String> parameters, boolean sendContentLength)
    {
        StringBuilder stringBuilder = new StringBuilder();

        if(parameters != null && parameters.size() > 0)
        {
            // The counter puts "&" between pairs but not after the last one, so three entries give
            // "a=1&b=2&c=3".
            int counter = 0;

            for (Map.Entry<String, String> entry : parameters.entrySet())
            {
                String key = entry.getKey();

                String value = parameters.get(key);
                // Keys and values are both escaped. A null key or value throws a
                // NullPointerException here, outside the try block, so the caller sees it.
                stringBuilder.append(String.format("%s=%s", URLHelper.addHTTPSpecialChars(key), URLHelper.addHTTPSpecialChars(value)));

                if (counter < parameters.size() - 1)
                    stringBuilder.append("&");

                counter++;
            }
        }

        HttpUriRequest request = new HttpPost(baseAddress);
        try
        {
            // The body is already escaped to ASCII, so its UTF-8 byte count equals its length and
            // is what Content-Length reports.
            byte[] postData = stringBuilder.toString().getBytes("UTF-8");

            ((HttpPost)request).setEntity(new ByteArrayEntity(postData));
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            request.setHeader("User-Agent", URLHelper.defaultUserAgent());

            if(sendContentLength)
                request.setHeader("Content-Length", Integer.toString(postData.length));
        }
        catch (Exception e)
        {
            Log.e("URLHelper", "Exception: " + e.getMessage(), e);
        }

        return request;
    }


    public static byte[] dataWithContentsOfURL(String urlStr)
    {
        // Reads the whole resource into memory and returns it. Any IOException, including a
        // MalformedURLException from a bad address, gives null instead of a partial array.
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try
        {
            URL url = new URL(urlStr);

            byte[] buffer = new byte[4096];
            InputStream input = url.openStream();

            int n = - 1;

            // read returns -1 at the end of the stream, which ends the loop; each chunk of up to
            // 4096 bytes is copied out in turn.
            while( (n = input.read(buffer)) > 0 )
                output.write(buffer, 0, n);
        }
        catch (IOException e)
        {
            Log.e("URLHelper", "Exception: " + e.getMessage());
            return null;
        }

        return output.toByteArray();
    }


    /**
     * Copies the given headers onto the request after forcing a "User-agent" value of
     * "gObdeTra/<versionCode>". That entry overwrites any caller-supplied value under the same
     * key, and a caller-supplied map is modified.
     */
    public static void addHeadersToRequest(HttpUriRequest request, HashMap<String, String> headersToAdd)
    {
        // A null map is replaced so the User-agent entry still has somewhere to go.
        if(headersToAdd == null)
            headersToAdd = new HashMap<String, String>();

        try
        {
            PackageInfo pInfo = AppDelegate.getContext().getPackageManager().getPackageInfo(AppDelegate.getContext().getPackageName(), 0);
            int versionCode = pInfo.versionCode;

            headersToAdd.put("User-agent", "gObdeTra/" + String.valueOf(versionCode));
        }
        catch(PackageManager.NameNotFoundException nnfe)
        {
            Log.e("error", "NameNotFoundException: (could not get app version)" + nnfe.getMessage());

            // Without a readable version, the agent drops the "/versionCode" suffix.
            headersToAdd.put("User-agent", "gObdeTra");
        }
        catch (Exception e)
        {
            Log.e("error", "Exception: (could not get app version)" + e.getMessage());

            headersToAdd.put("User-agent", "gObdeTra");
        }

        for(Map.Entry<String, String> entry : headersToAdd.entrySet())
            request.setHeader(entry.getKey(), entry.getValue());
    }


    public static void addHeadersToHttpUrlConnection(DefaultHttpClient httpClient, HashMap<String, String> headers)
    {
        if(headers == null)
            headers = new HashMap<String, String>();

        try
        {
            PackageInfo pInfo = AppDelegate.getContext().getPackageManager().getPackageInfo(AppDelegate.getContext().getPackageName(), 0);
            int versionCode = pInfo.versionCode;

            // This method stores the value under "User-Agent", whereas addHeadersToRequest uses
            // "User-agent"; a caller-supplied map is modified the same way.
            headers.put("User-Agent", "gObdeTra/" + String.valueOf(versionCode));
        }
        catch(PackageManager.NameNotFoundException nnfe)
        {
            Log.e("error", "NameNotFoundException: (could not get app version)" + nnfe.getMessage());

            headers.put("User-Agent", "gObdeTra");
        }
        catch (Exception e)
        {
            Log.e("error", "Exception: (could not get app version)" + e.getMessage());

            headers.put("User-Agent", "gObdeTra");
        }

        List<BasicHeader> result = new ArrayList<BasicHeader>();
        for(Map.Entry<String, String> entry : headers.entrySet())
            result.add(new BasicHeader(entry.getKey(), entry.getValue()));
    }


    public static String getLocalIpAddress()
    {
        // Stays as initialised unless the device is reachable, the reply is longer than five
        // characters, and it parses as JSON with an "ip" field.
        String ipAddress = "";

        if(Reachability.reachabilityForInternetConnection(AppDelegate.getContext()))
        {
            //Get your IP via call ipinfo.io/json and parse out the ip value.
            String sUrl = "http://ipinfo.io/json";

            {
                String json = URLHelper.stringWithContentsOfURL(sUrl, 10);

                if(json != null && json.length() > 5)
                {
                    try
                    {
                        JSONObject jObject = new JSONObject(json);
                        // Parse failures and a missing key are swallowed, leaving ipAddress as
                        // initialised.
                        ipAddress = jObject.getString("ip");
                    }
                    catch(Exception ex)
                    {
                    }
                }
            }
        }

        //Return.
        return ipAddress;
    }


    public static String getRealLocalIpAddress()
    {
        String ipAddress = "";

        if(Reachability.reachabilityForInternetConnection(AppDelegate.getContext()))
        {
            String sUrl = "https://ipservice.example/ipinfo.php";

            {
                String result = URLHelper.stringWithContentsOfURL(sUrl, 10);

                // The whole reply body is returned as the address, without parsing, once it
                // exceeds five characters.
                if(result != null && result.length() > 5)
                    ipAddress = result;
            }
        }

        //Return.
        return ipAddress;
    }

    //endregion


    //region Private

    private static String stringWithBaseAddress(String baseAddress, HashMap<String, String> parameters)
    {
        // Appends the first parameter as "?key=value" and each later one as "&key=value", in
        // HashMap iteration order. Keys are written raw and only values pass through Uri.encode,
        // so {"q":"a b"} gives the base followed by "?q=a%20b".
        StringBuilder stringBuilder = new StringBuilder(baseAddress);

        boolean firstParameter = true;

        for (String key : parameters.keySet())
        {
            stringBuilder.append(String.format("%s%s=%s",
                    firstParameter ? "?": "&", key, Uri.encode(parameters.get(key))));

            firstParameter = false;
        }

        return stringBuilder.toString();
    }


    private static String defaultUserAgent()
    {
        return "";
    }


    /**
     * Escapes the five XML entities and writes both CR and LF as "&#10;". Control characters below
     * 0x20 other than tab are dropped. Null gives "".
     */
    public static String addXMLSpecialChars(String input)
    {
        String xmlString = "";

        if(input == null)
            return xmlString;

        StringBuilder builder = new StringBuilder(input.length());
        for(int i = 0; i < input.length(); i++)
        {
            char c = input.charAt(i);
            switch(c)
            {
                case '&':
                {
                    builder.append("&amp;");
                }
                break;

                case '\"':
                {
                    builder.append("&quot;");
                }
                break;

                case '\'':
                {
                    builder.append("&apos;");
                }
                break;

                case '<':
                {
                    builder.append("&lt;");
                }
                break;

                case '>':
                {
                    builder.append("&gt;");
                }
                break;

                case '\n':
                // Both characters map to the same entity, so a "\r\n" pair becomes "&#10;&#10;",
                // two line breaks.
                case '\r':
                {
                    builder.append("&#10;");
                }
                break;

                default:
                    if (c >= 0x20 || c == 0x9)
                    {
                        builder.append(c);
                    }
                    break;
            }
        }

        xmlString = builder.toString();

        return xmlString;
    }


    /**
     * "&amp;" is decoded before "&lt;" and "&gt;", so "&amp;lt;" comes back as "<" rather than
     * "&lt;". Null input throws.
     */
    public static String replaceXMLSpecialChars(String xmlString)
    {
        return xmlString.replace("&quot;", "\"").replace("&amp;", "&").replace("&apos;", "'")
                .replace("&lt;", "<").replace("&gt;", ">");
    }


    public static String httpSpecialCharactersString()
    {
        return " $&`:<>[]{}\"+#%@/;=?\\^|~',";
    }


    public static String addHTTPSpecialChars(String string)
    {
        // A null string throws a NullPointerException at the first replace, because only
        // UnsupportedEncodingException is caught.
        try
        {
            // Spaces are pre-escaped so the result uses "%20" rather than the "+" URLEncoder would
            // produce. For example, "a b" becomes "a%20b", then "a%2520b" after encoding, then
            // "a%20b" again.
            string = string.replace(" ", "%20");

            string = URLEncoder.encode(string, "utf-8");

            string = string.replace("%2520", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return string;
    }


    public static String removeHTTPSpecialChars(String string)
    {
        try
        {
            // Mirrors addHTTPSpecialChars. "%20" is turned into a space first, then URLDecoder
            // decodes the rest, also turning "+" into a space. Any literal "%20" the decoding
            // produced is written back as "%2520", so "%2520" comes back unchanged.
            string = string.replace("%20", " ");

            string = URLDecoder.decode(string, "utf-8");

            string = string.replace("%20", "%2520");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return string;
    }

    //endregion


}
