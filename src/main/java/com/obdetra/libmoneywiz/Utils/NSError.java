/*
 * Carries an error domain, an integer code, an optional detail map and an optional description as
 * an unchecked Error. The boolean constructors map true to 1 and false to 0. toString joins the
 * parts that are set, and shortStackTrace formats the top two frames of a throwable.
 */
package com.obdetra.libmoneywiz.Utils;

import java.util.HashMap;

public class NSError extends Error {
	
	public NSError(String aDomain, Integer aCode) {
		super(aDomain);
		domain = aDomain;
		code = aCode;
		dict = null;
	}
	
	public NSError(String aDomain, boolean aCode) {
		super(aDomain);
		domain = aDomain;
		code = aCode ? 1 : 0;
		dict = null;
	}
	
	/**
	 * Unlike the other constructors, this one passes no message to Error, so getMessage() returns
	 * null.
	 */
	public NSError(String aDomain, Integer aCode, String errorDescription) {
		domain = aDomain;
		code = aCode;
		localizedDescription = errorDescription;
		dict = null;
	}
	
	public NSError(String aDomain, Integer aCode, HashMap<String, Object> dict) {
		super(aDomain);
		domain = aDomain;
		code = aCode;
		this.dict = dict;
	}	
	
	public NSError(String aDomain, boolean aCode, HashMap<String, Object> dict) {
		super(aDomain);
		domain = aDomain;
		code = aCode ? 1 : 0;
		this.dict = dict;
	}
	
	/**
	 * Null parts are skipped and newlines go only between lines. For example, code 5, domain
	 * "Sync" and a null dict give "Code: 5\nDomain: Sync".
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		if (code != null) {
			builder.append("Code: " + code);
		}
		
		if (domain != null) {
			if (builder.length() != 0) {
				builder.append("\n");
			}
			builder.append("Domain: " + domain);
		}
		
		if (dict != null) {
			if (builder.length() != 0) {
				builder.append("\n");
			}
			builder.append("Dict: " + dict);
		}
			
		return builder.toString();
	}
	
	private static final long serialVersionUID = 9131276739306641829L;
	public String domain = "";
	public Integer code = 0;
	public HashMap<String, Object> dict = null;
	public String localizedDescription = null;
	
	public static String shortStackTrace()
	{
		// The Exception made here has this method as frame 0 and its caller as frame 1, so the
		// output names the call site.
		return NSError.shortStackTrace(new Exception());
	}
	
	public static String shortStackTrace(Throwable t) {
		StringBuilder sb = new StringBuilder("\n");

		int depth = 2;

		
		StackTraceElement[] stackTrace = t.getStackTrace();
		for (int i = 0; i < Math.min(depth, stackTrace.length); i++) {
			sb.append(stackTrace[i].toString() + "\n");
		}

		return sb.toString();
	}
}
