/*
 * Holds constants for a server time zone name and a connection timeout.
 */
package com.obdetra.libmoneywiz.APN;

public class APNHelper {
	public static final String APN_SERVER_TIME_ZONE_NAME = "Europe/London";
	public static final int APN_CONNECTION_TIMOUT = 60;
}
