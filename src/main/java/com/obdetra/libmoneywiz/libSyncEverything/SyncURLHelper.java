/*
 * Sends form POST requests and returns the connection with its body already written, leaving the
 * response to the caller. On any exception the connection is disconnected and null is returned.
 * postUrlRequestWithBaseAddressBoundary builds a multipart/form-data body in memory, and
 * syncPostUrlRequestWithBaseAddress builds a URL-encoded one. Both know the full byte count before
 * opening the output stream, which fixed-length streaming mode requires.
 */
package com.obdetra.libmoneywiz.libSyncEverything;

import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

public class SyncURLHelper extends URLHelper
{
	/**
	 * Separates the parts, so it must not occur inside any part's content.
	 */
	private final static String POST_BOUNDARY = "vs98uq3j4_gdf";
	
	public static HttpURLConnection postUrlRequestWithBaseAddressBoundary(String fullUrlPath, HashMap<String, Object> requestCommands)
    {
		HttpURLConnection connection = null;
		
		try 
		{
			URL url = new URL(fullUrlPath);
			   ByteArrayBuffer buff = new ByteArrayBuffer(0) ;
			    
			    connection = (HttpURLConnection) url.openConnection();
			    
			    connection.setDoOutput(true);
			    connection.setDoInput(true);
			    connection.setRequestMethod("POST");
			    // 30-second connect and read timeouts.
			    connection.setConnectTimeout(30000);
			    connection.setReadTimeout(30000);
			    connection.setUseCaches (false);
			    connection.setRequestProperty("close", "Connection:");
			    
			    connection.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + POST_BOUNDARY);
			    // Parts follow HashMap iteration order, not insertion order.
			    Set<String> ketSet = requestCommands.keySet();
			    Iterator<String> it = ketSet.iterator();
			    
			    
			    while(it.hasNext())
			    {
			    	String key = it.next();
			    	Object value = requestCommands.get(key);
			    	
			    	// Each part is the boundary line, a Content-Disposition line naming the key, a
			    	// blank line, then the value and CRLF, e.g.
			    	// --vs98uq3j4_gdf\r\nContent-Disposition: form-data;
			    	// name="user"\r\n\r\nbob\r\n.
			    	String str = "--" + POST_BOUNDARY + "\r\n";
			    	// The boundary is ASCII, so its char count equals its byte count.
			    	int length = str.length();
			    	buff.append(str.getBytes("UTF8"), 0, length);
			    	
			    	str = "Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n\r\n";
			    	// The key may be non-ASCII, so the UTF-8 byte count is used.
			    	length = str.getBytes("UTF8").length;
			    	buff.append(str.getBytes("UTF8"), 0, length);
			    	
			    	
			    	// Values of any other type get a part header but no content.
			    	if(value instanceof String)
			    	{
			    		str = (String)value + "\r\n";
			    		length = str.getBytes("UTF8").length;
			    		buff.append(str.getBytes("UTF8"), 0, length);
			    	}
			    	else if(value instanceof Number)
			    	{
			    		str = (Number)value + "\r\n";
			    		// A number's text is ASCII, so chars equal bytes.
			    		length = str.length();
			    		buff.append(str.getBytes("UTF8"), 0, length);
			    	}
			    	else if(value instanceof ByteArrayBuffer)
			    	{
			    		buff.append(((ByteArrayBuffer) value).buffer(), 0, ((ByteArrayBuffer) value).length());
			    		str = "\r\n";
			    		buff.append(str.getBytes("UTF8"), 0, str.length());
			    	}
			    	
			    }
			    
			    // The closing delimiter adds -- after the boundary.
			    String str = "--" + POST_BOUNDARY + "--\r\n";
	    		int length = str.length();
	    		buff.append(str.getBytes("UTF8"), 0, length);
			    
	    		String postLengthString = "" + buff.length();
	    		
	    		// Must be set before getOutputStream; the same exact buffer length also fills
	    		// Content-Length.
	    		connection.setFixedLengthStreamingMode(buff.length());
			    connection.setRequestProperty("Content-Length", postLengthString);
			    
			    
			    DataOutputStream writer = new DataOutputStream(connection.getOutputStream ());
			    writer.write(buff.buffer(), 0, buff.length());
			    
			    writer.flush();
			    writer.close();
		} 
		catch (Exception e) 
		{
			if (connection != null)
				connection.disconnect();
			connection = null;
		}
        
        return connection;
	}
	
	public static HttpURLConnection syncPostUrlRequestWithBaseAddress(String urlWithPath, HashMap<String,String> params)
		{
		    HttpURLConnection connection = null;
		    
		    try 
		    {
		    	URL url = new URL(urlWithPath);
		    
		    	connection = (HttpURLConnection) url.openConnection();
		    	
		    	StringBuilder buff = new StringBuilder();
		    	
		    	connection.setDoOutput(true);
		    	connection.setDoInput(true);
		    	connection.setRequestMethod("POST");
		    	connection.setConnectTimeout(30000);
		    	connection.setReadTimeout(30000);
		    	connection.setUseCaches (false);
		    	
		    	// Builds key=value pairs joined by &, e.g. {a: "1", b: "2"} gives "a=1&b=2&"
		    	// before the trim; an empty map gives an empty body of length 0.
		    	Set<String> ketSet = params.keySet();
			    Iterator<String> it = ketSet.iterator();
			    
			    
			    while(it.hasNext())
			    {
			    	String key = it.next();
			    	String value =  params.get(key);
			    	
			    	buff.append(addHTTPSpecialChars(key) + "=" + addHTTPSpecialChars(value));
			    	buff.append("&");
		        }
			    
			    // Drop the trailing separator
			    StringBuilder temp = null;
		    	if(buff.toString().endsWith("&"))
		    		temp = new StringBuilder(buff.toString().substring(0, buff.toString().length() - 1));
		    	else 
		    		temp = buff;
		    	
		    	// Uses UTF-8 bytes, so non-ASCII characters count correctly in the length.
		    	byte[] bytes = temp.toString().getBytes("UTF8");
		        
		        String postLengthString = "" + bytes.length;
		        
		        connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		        connection.setFixedLengthStreamingMode(bytes.length);
		        connection.setRequestProperty("Content-Length", postLengthString);
		        
		        
		        DataOutputStream writer = new DataOutputStream(connection.getOutputStream ());
		        writer.write(bytes);
		        
		        writer.flush();
		        writer.close();
			} 
		    catch (Exception e)
			{
				if (connection != null)
					connection.disconnect();
				connection = null;
			}
		    
		    return connection;
		    
		}
}
