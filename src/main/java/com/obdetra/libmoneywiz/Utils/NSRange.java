/*
 * Holds a location and a length. The no-argument constructor leaves location at -1 and length at
 * 0, and toString prints both numbers.
 */
package com.obdetra.libmoneywiz.Utils;

import java.util.Locale;

public class NSRange {
	public int location = -1;
	public int length = 0;
	
	public NSRange(int location, int length)
	{
		super();
		this.location = location;
		this.length = length;
	}
	
	public NSRange()
	{
		super();		
	}

	public String toString()
	{
		return String.format(Locale.getDefault(), "location: %d; length: %d", this.location, this.length);	
	}
}
