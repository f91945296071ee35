/*
 * Subscribes an email address to a MailChimp mailing list. The address is lowercased and sent with
 * the list id and API key as form parameters in a blocking HTTP POST. Any failure is only logged,
 * so callers get no result.
 */
package com.obdetra.libmoneywiz.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import android.util.Log;

public class MailChimpHelper {
			
	private static final String MAIL_CHIMP_LIST_ID = "YOUR_MAILCHIMP_LIST_ID";
	private static final String MAIL_CHIMP_API_KEY = "YOUR_MAILCHIMP_API_KEY";
	private static final String MAIl_CHIMP_URL = "https://us2.api.mailchimp.com/1.3/?method=listSubscribe";
	
	public static void subscribeForNewsList(String address)
	{
		// Lowercasing happens before the try, so a null address throws NullPointerException to the
		// caller instead of being logged.
		String email = address.toLowerCase();
		
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(MAIl_CHIMP_URL);
			
			httpPost.setHeader("User-Agent", "Mozilla/5.0");
			 
			List<NameValuePair> params = new ArrayList<NameValuePair>();			
			
			params.add(new BasicNameValuePair("id", MAIL_CHIMP_LIST_ID));
			params.add(new BasicNameValuePair("email_address", email));
			// Both flags are sent as the string "true" in the form body.
			params.add(new BasicNameValuePair("double_optin", "true"));
			params.add(new BasicNameValuePair("update_existing", "true"));
			params.add(new BasicNameValuePair("apikey", MAIL_CHIMP_API_KEY));
			
			httpPost.setEntity(new UrlEncodedFormEntity(params));
	 
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity httpEntity = response.getEntity();
	 
			// The response body is read to the end and discarded; nothing in it is checked.
			EntityUtils.toString(httpEntity);
		}
		catch (Exception e)
		{
			Log.e("MailChimp", "subscribeForNewsList", e);
		}
	}
}
