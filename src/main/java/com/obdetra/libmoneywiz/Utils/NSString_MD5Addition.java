/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters. If
 * anything throws, including on null input, it returns an empty string.
 */
package com.obdetra.libmoneywiz.Utils;

import java.security.MessageDigest;

public class NSString_MD5Addition {
	public static String stringFromMD5(String string)
	{
		String str = "";
		MessageDigest md;
		
		try
		{
			md = MessageDigest.getInstance("MD5");
		
			md.update(string.getBytes("UTF8"));
	 
			// get md5 bytes
			byte md5[] = md.digest();
	 
			// create a hex string
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < md5.length; i++)
			{
				String hex = Integer.toHexString(0xFF & md5[i]);
				
				// Pads single-digit values, so byte 0x0A becomes "0a" and every byte gives two
				// characters.
				while (hex.length() < 2)
				{
					hex = "0" + hex;
				}
				
				hexString.append(hex);
			}
			
			return hexString.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return str;
	}
}
