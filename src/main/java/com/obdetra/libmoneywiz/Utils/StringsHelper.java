/*
 * Builds the app's user-facing strings and does general text and file helpers, all as static
 * methods. The label builders read localized resources through AppDelegate's context. Each
 * button-title helper collects object names, takes a total count from
 * ObdeTraManager.sharedManager(), and passes both to smartFormatedObjectsList. That method chooses
 * "none", "all", a single name, a joined list, or a shortened list plus a count of the rest, using
 * the generateObjectsStringList overloads. The remaining members join lists, split strings while
 * keeping a trailing empty field, filter XML characters, count substrings and read files into byte
 * arrays.
 */
package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.CategoryDTO;
import com.obdetra.libmoneywiz.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class StringsHelper {
	
	// repeat types: 5 = day, 3 = week, 2 = month, 1 = year
	public static String labelRepeat(int repeatType, int repeatEvery)
	{
		// When repeatEvery is exactly 1 the singular resource is returned as is; otherwise the
		// plural label is lowercased. Any type code outside 5, 3, 2 and 1 yields the
		// calculation-error label.
		switch (repeatType)
		{
			case 5:
				if(repeatEvery==1)
					return AppDelegate.getContext().getResources().getString(R.string.LBL_REPEAT_DAY);
				else 
					return AppDelegate.getContext().getResources().getString(R.string.LBL_DAYS).toLowerCase();
			case 3:
				if (repeatEvery==1)
					return AppDelegate.getContext().getResources().getString(R.string.LBL_WEEK);
				return AppDelegate.getContext().getResources().getString(R.string.LBL_WEEKS).toLowerCase();
				
			case 2:
				if(repeatEvery==1)
					return AppDelegate.getContext().getResources().getString(R.string.LBL_REPEAT_MONTH);
				else
					return AppDelegate.getContext().getResources().getString(R.string.LBL_MONTHS).toLowerCase();
			case 1:
				if(repeatEvery==1)
					return AppDelegate.getContext().getResources().getString(R.string.LBL_REPEAT_YEAR);
				else
					return AppDelegate.getContext().getResources().getString(R.string.LBL_YEARS).toLowerCase();
			default:
				return AppDelegate.getContext().getResources().getString(R.string.LBL_CALC_ERROR);
		}
		
	}

	/**
	 * Joins the interval phrase, the count and the unit from labelRepeat. For repeatType 2 with
	 * repeatEvery 3 the result is the every-months text, then "3", then the lowercased months
	 * label. With repeatEvery 1 the number is left out.
	 */
	public static String labelRepeatEvery(int repeatType, int repeatEvery)
	{
		String repeatTypeLabel = labelRepeat(repeatType, repeatEvery);
        String repeatInterval = "";
        switch (repeatType)
        {
            case 5:
                {
                    // The day case uses one phrase whatever repeatEvery is, unlike the week, month
                    // and year cases.
                    repeatInterval = AppDelegate.getContext().getResources().getString(R.string.STR_REPEAT_EVERY_DAY);
                    break;
                }
            case 3:
                {
                    if (repeatEvery == 1)
                        repeatInterval = AppDelegate.getContext().getResources().getString(R.string.STR_REPEAT_EVERY_WEEK);
                    else
                        repeatInterval = AppDelegate.getContext().getResources().getString(R.string.STR_REPEAT_EVERY_WEEKS);
                    break;
                }

            case 2:
                {
                    if (repeatEvery == 1)
                        repeatInterval = AppDelegate.getContext().getResources().getString(R.string.STR_REPEAT_EVERY_MONTH);
                    else
                        repeatInterval = AppDelegate.getContext().getResources().getString(R.string.STR_REPEAT_EVERY_MONTHS);
                    break;
                }
            case 1:
                {
                    if (repeatEvery == 1)
                        repeatInterval = AppDelegate.getContext().getResources().getString(R.string.STR_REPEAT_EVERY_YEAR);
                    else
                        repeatInterval = AppDelegate.getContext().getResources().getString(R.string.STR_REPEAT_EVERY_YEARS);
                    break;
                }
            default:
                	// An unknown type returns the error label alone rather than a joined phrase.
                	return AppDelegate.getContext().getResources().getString(R.string.LBL_CALC_ERROR);
        }
		
		if (repeatEvery==1)
			return repeatInterval + " " + repeatTypeLabel; 
		else
			return  repeatInterval + " " + repeatEvery + " " + repeatTypeLabel;
		
	}
	
	
	/**
	 * Reads the stream to its end in 4096-byte chunks, closes it, and decodes the bytes with the
	 * platform default charset.
	 */
	public static String contentOfInputString(InputStream is) throws Exception {

    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	byte [] buffer = new byte[4096];

    	int n = is.read(buffer);
    	// read returns -1 only at end of stream, so a zero-byte read just loops again.
    	while ( n >= 0) {
    		baos.write(buffer, 0, n);
    		n = is.read(buffer);
    	}
    	is.close();

    	baos.flush();
    	return new String(baos.toByteArray()); 
    }
	
	/**
	 * totalItems is the number of objects that exist, and is used to detect that every one of them
	 * was selected.
	 */
	public static String smartFormatedObjectsList(List<String> objects, int totalItems)
	{
		
		String result;
		
		// A single item is returned verbatim, however long it is.
		if (objects.size()==1)
		{
			return objects.get(0);
		}
		else
		{
			if (objects.size() == 0  )
				result = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
			else
				if (objects.size()==totalItems)
					result = AppDelegate.getContext().getResources().getString(R.string.LBL_ALL);
				else
				{
					result = generateObjectsStringList(objects);
					// When the full join exceeds 24 characters, it is rebuilt within 12
					// characters. Example: ["Groceries","Rent","Utilities"] joins to 26
					// characters, and the 12-character pass keeps only "Groceries" with a count of
					// 1. The result is the A-and-B-more text with "Groceries" and 2.
					if (result.length()>24)
					{
						List<String> resultArray = generateObjectsStringList(objects, 12, true, false);
						String tmpString = resultArray.get(0);
						// The second element of the returned list is the number of items consumed,
						// stored as text.
						int usedItemsBeforString = Integer.valueOf(resultArray.get(1));
						if (usedItemsBeforString < objects.size())
							result = String.format(AppDelegate.getContext().getResources().getString(R.string.LBL_A_AND_B_MORE), tmpString, objects.size()-usedItemsBeforString);
						else 
							result = tmpString;
					}
				}
			return result;
		}
	}
	
	
	/**
	 * Greedily appends items separated by ", " while they fit within maxItemCount characters. It
	 * returns a two-element list: the text and the number of items included, counting a truncated
	 * item.
	 */
	public static List<String> generateObjectsStringList(List<String> objects,  int maxItemCount, boolean enableTruncateOfFirstExceedAndFollowing, boolean onlyForExceedingFirstElement)
	{
		String result = "";
		int i =0 ;
		boolean firstExceeding = true;
		
		for (i =0; i < objects.size(); i++)
		{
			String obj = objects.get(i);
			// Stops once there is no room even for a separator. The +2 is charged even before the
			// first item.
			if (result.length() + 2 > maxItemCount)
				break;
			
			// An item longer than 3 characters that would overflow is either truncated or ends the
			// loop. Shorter items are handled by the plain check below.
			if (result.length() + 2 + obj.length() > maxItemCount && obj.length() > 3)
			{
				// Truncation is allowed when enabled or when the item is not the first. It also
				// needs the second flag to be set, or the item not to be the last, or the item to
				// be the first.
				if ( (enableTruncateOfFirstExceedAndFollowing || !firstExceeding ) && 
					 (onlyForExceedingFirstElement || i != objects.size()-1 || firstExceeding)
					)
				{
					// Keeps just enough characters that the text, separator and "..." total
					// maxItemCount. Example: a first item "Supermarket Spending" with a limit of
					// 12 gives 9 characters, "Supermark...".
					int lastChar = maxItemCount - result.length() - (firstExceeding?0:2) - 3 ;
					if (lastChar > 0)
					{
						String objectFromArray = obj.substring(0, lastChar);
					
						if (firstExceeding)
							result = result.concat(objectFromArray + "...");
						else
							result = result.concat(", " + objectFromArray + "...");
						// Counts the truncated item as used, since the break skips the loop's own
						// increment.
						i++;
					}
					else
						break;
				}
				// An overflowing long item always ends the loop, whether or not it was truncated.
				break;
			}
			if (result.length() + 2 + obj.length() > maxItemCount)
				break;
			
			if (firstExceeding)
				result = result.concat(obj);
			else
				result = result.concat(", " + obj);
			
			firstExceeding = false;
		}
			
		
		// joined text and the number of items it contains
		List<String> lsitWithLenthAndItemsAdded = new ArrayList<String>(2);
		lsitWithLenthAndItemsAdded.add(result);
		// i is the index where the loop stopped, which equals the number of items placed in the
		// text.
		lsitWithLenthAndItemsAdded.add(String.valueOf(i));
		
		return lsitWithLenthAndItemsAdded;
	}
	
	/**
	 * Joins all items with ", " and drops the final separator. An empty list gives "".
	 */
	public static String generateObjectsStringList(List<String> objectsList)
	{
		String joinedString = "";
		for (String obj : objectsList)
			joinedString = joinedString.concat(obj + ", ");
		if (joinedString.length() > 2)
			return joinedString.substring(0, joinedString.length() - 2);
		else 
			return joinedString;
	}
	
	/**
	 * Orders strings case-insensitively, so "apple" sorts before "Banana".
	 */
	public static final Comparator<String> comparator = new Comparator<String>() {

		@Override
		public int compare(String lhs, String rhs) {
			return  (lhs.compareToIgnoreCase(rhs));
		}
	};
	
	/**
	 * Returns null for an empty list and the name for a single category. For several categories it
	 * returns their common parent's name when all share one parent, and the multiple-things label
	 * otherwise.
	 */
	public static String transactionDescriptionFromCategories(List<Category> selectedCategories)
	{
		String __oneThings = null;
    	if(selectedCategories.size()>0)
    	{
    		
    		if (selectedCategories.size()==1)
    		{
    			__oneThings = selectedCategories.get(0).getName();
    		}
        	else
        	{
    			boolean allInOneParent = true;
    			// The last category's parent is the reference that every other parent is compared
    			// against.
    			Category categoryToNativePredict = selectedCategories.get(selectedCategories.size()-1);
    			Category ___onePerentCategories = categoryToNativePredict.getParentCategory();


    			for(Category ____oneCategory : selectedCategories){
    				Category ____oneParent = ____oneCategory.getParentCategory();
    				// Handles a null parent on either side. Top-level categories all match a null
    				// reference, which leads to the multiple-things label.
    				if(____oneParent == null ? ___onePerentCategories != null : ____oneParent.equals(___onePerentCategories) == false){
    					allInOneParent = false;
    					break;
    				}
    			}

    			if(allInOneParent){
    				if(	___onePerentCategories!=null)
    				{
    					__oneThings = ___onePerentCategories.getName();
    				}
    				else
    				{
    					__oneThings = AppDelegate.getContext().getResources().getString(R.string.LBL_MULTIPLE_THINGS);

    				}
    			}else{
    				__oneThings = AppDelegate.getContext().getResources().getString(R.string.LBL_MULTIPLE_THINGS);
    			}
        	}
    	}

		return __oneThings;
	}
	

	 /**
	  * Collapses whitespace runs to single spaces, trims, and uppercases the first character and
	  * each character that follows a space. Example: "hello   big world" becomes "Hello Big
	  * World"; other characters keep their case.
	  */
	 public static String  capitalize( final String line ) {
		    if (line == null)
			return null;
		    // A string of only whitespace passes this check, then trims to empty, so the loop is
		    // skipped and "" is returned.
		    if (line.length() == 0)
		    	return "";
		    String uline = line.replaceAll("\\s+", " ").trim();
		    String result = "";
		    for (int i = 0; i < uline.length(); i++) {
				if (i == 0) {
					result += uline.toUpperCase().charAt(i);
					// Moves past the first character, which has already been written, so the next
					// append starts at index 1.
					i++;
					if (i >= uline.length())
						return result;
				}
				result += uline.charAt(i);
				if (uline.charAt(i) == ' ') {
					// i + 1 stays in range because the trimmed text never ends with a space.
					result += uline.toUpperCase().charAt(i + 1);
					i++;
				}
		    }
		       return result;
	}
	 /**
	  * Null lists and null entries are skipped. The total is the user's account count, so
	  * selecting every account shows "All".
	  */
	 public static String buttonExTitleFromAccountsArray(List<Account> accounts){
		 List<String> accountNames = new ArrayList<String>();
		 if(accounts!=null)
		 {
			 for(Account oneAccount : accounts){
				 if(oneAccount!=null)
					 accountNames.add(oneAccount.getName());
			 }
		 }
		 return smartFormatedObjectsList(accountNames, ObdeTraManager.sharedManager().getUser().getAccounts().size());
	 }
	 
	 /**
	  * budgets and its entries must be non-null here, because no checks are made.
	  */
	 public static String buttonExTitleFromBudgetsArray(List<Budget> budgets){
		 List<String> budgetNames = new ArrayList<String>();
		 
		 for(Budget oneBudget : budgets){
			 budgetNames.add(oneBudget.getName());
		 }
		 
		 return smartFormatedObjectsList(budgetNames, ObdeTraManager.sharedManager().getUser().getBudgetsCount());
	 }
	 
	 
	 public static String buttonExTitleFromCategoriesArray(List<Category> categories){
		 List<String> categoryNames = new ArrayList<String>();
		 if(categories!=null)
		 {
			 for(Category oneCategory : categories){
				 if (oneCategory != null)
					 categoryNames.add(oneCategory.getName());
			 }
		 }
		 
		 
		 // The total is the number of expense categories, whatever categories are passed in.
		 return smartFormatedObjectsList(categoryNames, ObdeTraManager.sharedManager().getAllCategoriesWithType(Category.CategoryTypeEnum.CategoryTypeExpenses).size());
	 }
	 
	 public static String buttonExTitleFromCategoriesArray(List<Category> categories, int parentType){
		 List<String> categoryNames = new ArrayList<String>();
		 if(categories!=null)
		 {
			 for(Category oneCategory : categories){
				 if (oneCategory != null)
					 categoryNames.add(oneCategory.getName());
			 }
		 }
		 
		 
		 return smartFormatedObjectsList(categoryNames, ObdeTraManager.sharedManager().getAllCategoriesWithType(parentType).size());
	 }

	 /**
	  * When the list is as large as getAllCategoriesWithType(parentType, true), it shows "All".
	  * Otherwise it uses the overload whose total is the expense-category count.
	  */
	 public static String buttonExTitleFromChildCategoriesArray(List<Category> categories, int parentType){

		 List<Category> parentCategories = ObdeTraManager.sharedManager().getAllCategoriesWithType( parentType, true);

		 if (categories!=null && parentCategories.size() == categories.size() )
			 return AppDelegate.getContext().getResources().getString(R.string.LBL_ALL);
		 else
			 return buttonExTitleFromCategoriesArray(categories);
	 }

	 /**
	  * Over maxLength, the text is cut to maxLength - 4 characters plus "...". Example: a limit of
	  * 20 gives 16 + 3 = 19 characters. maxLength must be at least 4 or substring throws.
	  */
	 public static String buttonAllExTitleFromChildCategoriesArray(List<Category> categories, int maxLength){

		 String result;
		 if (categories.size()==1)
			 result =  categories.get(0).getName();
		 else if (categories.size() == 0  )
			 result = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
		 else{
			 List<String> categoryNames = new ArrayList<String>();

			 for(Category oneCategory : categories){
				 categoryNames.add(oneCategory.getName());
			 }

			 result = StringsHelper.generateObjectsStringList(categoryNames);
			 if (result.length() > maxLength)
			 {
				 result = result.substring(0, maxLength - 4) + "...";
			 }
		 }

		 return result;
	 }
	 
	 public static String buttonExTitleFromPayeesArray(List<Payee> payees){
		 List<String> names = new ArrayList<String>();
		 
		 for(Payee payee : payees){
			 names.add(payee.getName());
		 }
		 
		 
		// The total is the user's payee count.
		return smartFormatedObjectsList(names, ObdeTraManager.sharedManager().getUser().getPayees().size());
	 }
	 
	 static public boolean isNullOrEmpty(String string)
	 {
		 if (string==null || string.length()==0)
			 return true;
		 else
			 return false;
	 }
	 /**
	  * Keeps tab, LF, CR and characters in the XML 1.0 character ranges. Each UTF-16 char is
	  * tested alone, so surrogate halves fall outside the kept ranges and are dropped along with
	  * control characters.
	  */
	 public static String stripNonValidXMLCharacters(String in) {
		    StringBuffer out = new StringBuffer(); // Used to hold the output.
		    char current; // Used to reference the current character.

		    if (in == null || ("".equals(in)))
			return ""; // vacancy test.
		    for (int i = 0; i < in.length(); i++) {
			current = in.charAt(i); // NOTE: No IndexOutOfBoundsException
						// caught here; it should not happen.
			if ((current == 0x9) || (current == 0xA) || (current == 0xD)
				|| ((current >= 0x20) && (current <= 0xD7FF))
				|| ((current >= 0xE000) && (current <= 0xFFFD))
				|| ((current >= 0x10000) && (current <= 0x10FFFF)))
			    out.append(current);
		    }

		    return out.toString();

		}
	 
	 /**
	  * Counts non-overlapping matches from left to right by replacing each first match with "-".
	  * Example: "a,b,,c" with "," gives 3.
	  */
	 public static int countOccurencesOfString(final String source, final String delimiter)
	 {
		 
		 
		 String tString = source;
		 int count = 0;
		 
		 while (tString.contains(delimiter)) {
			  // Pattern.quote makes regex symbols in the delimiter match literally.
			  tString = tString.replaceFirst(Pattern.quote(delimiter), "-");
			  count++;
		}
		 return count;
	 }
	 
	 /**
	  * Trims each item, skips the empty ones and joins the rest with glue. Example: ["a", " b ",
	  * ""] with "," gives "a,b". A null list gives "".
	  */
	 public static String implode(List<String>inputs, String glue) {
		    String result = "";

		    if (inputs != null) {
		    	StringBuilder stringBuilder= new StringBuilder();
		        for (int position = 0, count = inputs.size(); position < count; position++) {
		            String value = inputs.get(position).trim();
		            if(value.isEmpty() == false){
		            	stringBuilder.append(value);
		            	stringBuilder.append(glue);
		            }
		        }
		        if(stringBuilder.length() > 0){
		        	// Removes the glue added after the last kept item.
		        	stringBuilder.delete(stringBuilder.length() - glue.length(), stringBuilder.length());
		        }

		      result = stringBuilder.toString();
		    }

		    return result;
		}
	 
	 /**
	  * Skips items whose trimmed text is empty but appends the untrimmed text. The separator is
	  * left off only after the last index.
	  */
	 public static String implodeList(List<?> value, String div){

		 String retVal = ""; 
		 if(value!=null){
			 for (int i=0;i<value.size();i++){

				 if (value.get(i).toString().trim().equals("")==false)
				 {
					 retVal = retVal + (i==(value.size()-1)?(value.get(i)):(value.get(i) + div));
				 }
			 }
			 
		 }
		 
		 return retVal;
	 }
	 
	 /**
	  * The list must be non-null. Null entries are skipped, and each value uses Double's string
	  * form, so 1 becomes "1.0".
	  */
	 public static String implodeListDoubles(List<Double> value, String div){
		 String retVal = ""; 
		 for (int i=0;i<value.size();i++){
			 if(value.get(i)!=null){
				 retVal = retVal + (i==(value.size()-1)?(value.get(i)):(value.get(i)+div));
			 }
		 }
		 
		 return retVal;
	 }
	 
	 /**
	  * The list must be non-null. Null entries are skipped.
	  */
	 public static String implodeListLongs(List<Long> value, String div){
		 String retVal = ""; 
		 for (int i = 0; i < value.size(); i++){
			 if(value.get(i) != null){
				 retVal = retVal + (i==(value.size()-1)?(value.get(i)):(value.get(i)+div));
			 }
		 }
		 
		 return retVal;
	 }

     /**
      * Writes bytes as signed decimals. Example: {1, -2} with ";" gives "1;-2".
      */
     public static String implodeArrayByte(byte[] value, String div){
         String retVal = "";
         for (int i = 0; i < value.length; i++){
             retVal = retVal + ((i == (value.length - 1)) ? value[i] : ((int)value[i] + div));
         }

         return retVal;
     }
	 
	 /**
	  * The pattern must match _delimiter. A split drops trailing empty strings, so when the last
	  * character equals _delimiter one empty field is appended. Example: "a,b," gives
	  * ["a","b",""]. Null input gives null.
	  */
	 public static String[] FASTcustomSplitFromString(String myStr,String _delimiter, Pattern pattern)
		{
			if(myStr==null) return null;
    	 
			String[] split_String = pattern.split(myStr);

			if (split_String.length>0)
			{
			
				// a trailing delimiter yields an extra empty field
				boolean endFail = false;
				// An empty input splits to a single "" and needs no extra field.
				if (myStr.length()>0)
				{
					if ((myStr.substring(myStr.length()-1)).equals(_delimiter))
						endFail = true;
				
	    	 
				}
				if (endFail)
				{
	    		 
					ArrayList<String> tmpSplitFieldArray=new ArrayList<String>();
					for(int ii=0; ii<split_String.length; ii++)	
					{
						tmpSplitFieldArray.add(split_String[ii]);
					}
					tmpSplitFieldArray.add("");
					split_String =tmpSplitFieldArray.toArray(new String[tmpSplitFieldArray.size()]);
				}
		
			}
		
	
			return split_String;
			
		}
     /**
      * Quotes the delimiter so it matches literally, except "\\^", which is already a regex for a
      * literal caret. Example: "a^b^" with "\\^" gives ["a","b",""]. Null input gives null.
      */
     public static String[] customSplitFromString(String myStr,String _delimiter)
     {
    	 
    	 if(myStr==null) return null;
    	 
    		  String[] split_String = myStr.split(_delimiter.equals("\\^")?_delimiter:Pattern.quote(_delimiter));
    	     
    	     
    	     if (split_String.length>0)
    	     {
    	    	 String symbol = _delimiter;
    	    	 // Maps the escaped caret back to "^" so the trailing-character check compares
    	    	 // against the real character.
    	    	 if (_delimiter.equals("\\^"))
    	    		 symbol = "^";
    	    	 
    	    	 // a trailing delimiter yields an extra empty field
    	    	 boolean endFail = false;
    	    	 if (myStr.length()>0)
    	    	 {
    	    		 if ((myStr.substring(myStr.length()-1)).equals(symbol))
    	    			 endFail = true;
    	    	 }
    	    	 if (endFail)
    	    	 {
    	    		 
    	    		 ArrayList<String> tmpSplitFieldArray=new ArrayList<String>();
    	    		 for(int ii=0; ii<split_String.length; ii++)	
    	    		 {
    				
    	    			 tmpSplitFieldArray.add(split_String[ii]);
    	    		 }
    	    		 tmpSplitFieldArray.add("");
    	    		 split_String =tmpSplitFieldArray.toArray(new String[tmpSplitFieldArray.size()]);
    	    		 
    	    	 }
    	     }

    	    return split_String;
    	 
    	 
     }
    
        
     /**
      * Trims the input, splits it on the delimiters regex and returns the second field, trimmed.
      * Example: "key: value" with ":" gives "value". Null input, or input that splits to one empty
      * field, gives null.
      */
     public static String characterSetWithCharactersInString(String str, String delimiters)
     {
    	 if(str==null) return null;
    	 String[] elems = str.trim().split(delimiters);
    	 String elem = null;
    	 if (elems.length > 0 ) {
    	     if (elems[0].equals("") && elems.length > 1 ) {
    	            elem = elems[1];
    	          } else if (!elems[0].equals("") ) {
    	            elem = elems[1];
    	          }
    	        }        
    	 if(elem !=null)
    		 return elem.trim();
    	 else 
    		 return elem;
     }
     
     /**
      * Space-joins each category's full name and trims the result. An empty list gives the none
      * label.
      */
     public static String transactionCellCategoriesFullString(List<Category> categories){

 		String description = "";

 		for(Category category : categories){
 			description += (" " + category.fullName());
 		}
 		if(description.length()>0){
 			description = description.substring(0, description.length());
 		}
 		else{
 			description = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE) ;
 	 		    		
 		}

 		return description.trim();

 	}
     
     /**
      * Appends full names, skipping null categories or null names, until the text passes 12
      * characters, counting the leading spaces. i counts the names appended.
      */
     public static String transactionCellCategoriesString(List<Category> categories){

 		String description = "";
 		int i = 0;
 		for(Category category : categories){
 			if(category!=null && category.fullName() != null){
 				description += (" " + category.fullName());
 				i++;
 			
 			
 			
	 			if(description.length() > 12){
	 				break;
	 			}
 			}
 		}
 		if(description.length()>0){
 			description = description.substring(0, description.length());
 			if(categories.size() - i == 0){
 				if(i < categories.size() && categories.size() == 1){
 					description = AppDelegate.getContext().getResources().getString(R.string.LBL_INCOME_LBL5) + ": " + description;
 				}
 			}
 			else{
 				// If fewer names were shown than the list holds, prefixes the categories title and
 				// formats the A-and-B-more text with the count left. Example: three categories,
 				// the first of which fills the budget, give the text with 2.
 				description = AppDelegate.getContext().getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES) + ": " + String.format(AppDelegate.getContext().getResources().getString(R.string.LBL_A_AND_B_MORE), description, categories.size() - i);
 			}
 		}
 		else{
 			// Reached when nothing was appended, including when every entry was skipped.
 			description = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
 	 		    		
 		}

 		return description.trim();

 	}
     
     /**
      * Same stopping rule as the Category version, but entries are not null-checked.
      */
     public static String transactionCellCategoriesDTOString(List<CategoryDTO> categories){
 		String description = "";
 		int i = 0;
 		for(CategoryDTO category : categories){
 			description += (" " + category.getFullName());
 			i++;
 			if(description.length() > 12){
 				break;
 			}
 		}
 		if(description.length()>0){
 			description = description.substring(0, description.length());
 			
 			if(categories.size() - i != 0){
 				description = AppDelegate.getContext().getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES) + ": " + String.format(AppDelegate.getContext().getResources().getString(R.string.LBL_A_AND_B_MORE), description, categories.size() - i);	
 			}
 			else{
 				if(i < categories.size() && categories.size() == 1){
 					description = AppDelegate.getContext().getResources().getString(R.string.LBL_INCOME_LBL5) + ": " + description;
 				}
 			}
 		}
 		else{
 			description = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
 		}
 		
 		return description.trim();

 	}

	/**
	 * Scans range.length characters from range.location and returns a one-character range at the
	 * first character found in characterSet. If none is found it returns a default NSRange. The
	 * range must lie within the string or charAt throws.
	 */
	public static NSRange rangeOfCharacterFromSet(String string, String characterSet, NSRange range){
		int location = range.location;

		for( ; location < range.location + range.length ; location++){
			if(characterSet.contains(String.valueOf(string.charAt(location)))){
				return new NSRange(location, 1);
			}
		}

		return new NSRange();
	}

    public static byte[] readFileAsByte(File file) throws IOException {

        // You cannot create an array using a long type.
        // It needs to be an int type.
        // Before converting to an int type, check
        // to ensure that file is not larger than Integer.MAX_VALUE.
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // Casting and comparing back detects sizes above Integer.MAX_VALUE.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            // readFully fills the whole array or throws if the file ends early.
            f.readFully(data);
            return data;
        } finally {
            // The file is closed whether reading succeeds or throws.
            f.close();
        }
    }

    /**
     * Wraps the path in a File and defers to the File overload.
     */
    public static byte[] readFileAsByte(String path) throws IOException {
        File file = new File(path);
        return readFileAsByte(file);
    }
 }
