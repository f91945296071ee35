/*
 * Converts between Date and the string forms used by the service: numeric timestamps in seconds or
 * milliseconds, ISO 8601 strings, and month-day-year strings. Each formatter is built lazily on
 * first use, kept in a static field and set to UTC.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Utils;

import com.obdetra.libmoneywiz.Utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class YDateUtils {

	private static DateFormat iso8601DateFormatter;
	private static DateFormat yiYMDDateFormatter;
	private static DateFormat mmddyyyyDateFormatter;
	
	public static DateFormat iso8601DateFormatter() {
		if (iso8601DateFormatter != null) {
			return iso8601DateFormatter;
		}
		// The ZZZ pattern expects a numeric zone offset such as +0000 after the seconds.
		iso8601DateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", new Locale("en", "US"));
		iso8601DateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return iso8601DateFormatter;
	}
	
	/**
	 * Tries the string first as a number and then as ISO 8601; if neither works it logs and
	 * returns null, and a null string also ends in null. For example, "1500000000" has 10 digits
	 * and becomes 1500000000000 ms, while "1500000000000" is used as is.
	 */
	public static Date yiDate(String fromNumberOrISODateString) {

		try {
			Long ts = Long.parseLong(fromNumberOrISODateString);
			// a 10-digit value is in seconds, convert it to milliseconds
			if (fromNumberOrISODateString.length() == 10) {
				ts = ts * 1000;
			}
			return new Date(ts);
		}
		catch(Exception e) {
			// not a number, fall back to ISO 8601 parsing
		}
		
		try {
			return (iso8601DateFormatter().parse(fromNumberOrISODateString));
		} 
		catch (Exception e) {
			Log.e("YodleeDateUtils", "Exception: " + e.getMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * Formats in UTC, so the day shown is the UTC calendar day of forDate, which can differ from
	 * the local day.
	 */
	public static String yiStringMMDDYYYY(Date forDate) {
		if (mmddyyyyDateFormatter == null) {
			mmddyyyyDateFormatter = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
			mmddyyyyDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return mmddyyyyDateFormatter.format(forDate);
	}
	
	/**
	 * Accepts numbers only, unlike yiDate. A null, unparsable, zero or negative value returns
	 * null. For example, "1500000000" gets "000" appended and becomes 1500000000000 ms.
	 */
	public static Date yiTimestampDate(String fromTimeStampNumber) {
		
		if (fromTimeStampNumber != null) {
			
			/**
			 * a 10-digit timestamp is a unix timestamp in seconds,
			 * convert it to milliseconds
			 */
			if (fromTimeStampNumber.length() == 10) {
				fromTimeStampNumber = fromTimeStampNumber + "000";
			}
			long timeInterval = 0;
			try{
				timeInterval = Long.parseLong(fromTimeStampNumber);
			}catch(Exception e){}
			if (timeInterval > 0) {
				return new Date(timeInterval);
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * Same pattern and zone as the formatter in yiStringMMDDYYYY, but a separate cached instance.
	 */
	public static DateFormat yiYMDDateFormatter() {
		if (yiYMDDateFormatter != null) {
			return yiYMDDateFormatter;
		}
		yiYMDDateFormatter = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
		yiYMDDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return yiYMDDateFormatter;
	}

}
