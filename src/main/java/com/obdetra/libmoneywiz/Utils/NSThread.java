/*
 * A Thread subclass carrying a per-thread map, an attached object and two public flags.
 * needsToStop() returns the stop flag, which starts false.
 */
package com.obdetra.libmoneywiz.Utils;

import java.util.HashMap;

public class NSThread extends Thread {
	
	public HashMap<String, Object> threadDictionary = new HashMap<String, Object>();
	public Object object;
	public boolean needsToStop, isSyncRunning;
	
	protected NSThread()
	{
		super();
		
		this.needsToStop = false;
		this.threadDictionary = new HashMap<String, Object>();
	}
	
	public boolean needsToStop()
	{
		return this.needsToStop;
	}
	
	
}
