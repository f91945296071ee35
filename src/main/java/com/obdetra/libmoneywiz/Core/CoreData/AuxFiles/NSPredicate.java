package com.obdetra.libmoneywiz.Core.CoreData.AuxFiles;

import com.google.common.base.Predicate;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.Serializable;

/**
 * Holds a validated predicate string; apply always returns false, so matching is done elsewhere
 * from the stored variables.
 */
public class NSPredicate implements Predicate, Serializable{

	private static final long serialVersionUID = -440182935258290764L;
	private String predicateString = null;

	private NSPredicate(){
		super();
	}

	public static NSPredicate predicateWithFormat(String format)
	{
		// Returns null instead of throwing for empty input or when the count of tag terms "($"
		// differs from the count of " OR " and " AND " plus one.
		try {
			if (format==null||format.length()==0)
				throw(new Exception("Invalid predicate string: "+format));
			int openParentheses = 0;
			for(int i=0;i<format.length();i++)
				if (format.startsWith("($", i))
					openParentheses++;
			// Example: "($tag0==1) OR ($tag1==1)" has 2 "($" and 1 " OR ", so 2 == 1+1 passes;
			// grouping parentheses are tokens of their own ("( ", " )") and are not counted.
			if (openParentheses!=StringsHelper.countOccurencesOfString(format,
					" OR ")+StringsHelper.countOccurencesOfString(format, " AND ")+1)
				throw(new Exception("Invalid predicate string: "+format));
			NSPredicate np	= new NSPredicate();
			np.predicateString = format;
			return np;
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public boolean apply(Object input) {
		return false;
	}



}
