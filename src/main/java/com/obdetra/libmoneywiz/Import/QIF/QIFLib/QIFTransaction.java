/*
 * Parses one QIF transaction record, given as lines joined by ":&&:", into public string fields
 * and, for non-investment accounts, a list of splits. The constructor dispatches on the first
 * character of each line: "Port" accounts read investment codes, and other accounts also collect
 * split lines (S, E, $, %). After the loop it throws when the record has no content or no date,
 * trims the text fields, and turns a bracketed category into a transfer account name. The private
 * date helpers test candidate SimpleDateFormat patterns non-leniently. The candidate pattern list
 * and the minus-sign table are held in static fields shared by every instance.
 */
package com.obdetra.libmoneywiz.Import.QIF.QIFLib;

import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The default constructor leaves every field at the initial value below: most are empty strings,
 * while splits, transferAccountName and cleared start as null.
 */
public class QIFTransaction implements Serializable{

	private static final long serialVersionUID = 1157813537445409421L;
	/**
	 * The constructor splits the incoming record on this token, and each piece becomes one QIF
	 * line whose first character is the field code.
	 */
	private static final String kSeparator = ":&&:";
	public String date = "";
	public String total = "";
	public String payee = "";
	public String memo = "";
	public String category = "";
	public String number = "";
	/**
	 * Stays null for "Port" accounts. Non-Port parsing always assigns a list, which may be empty.
	 */
	public ArrayList<QIFTransactionSplit> splits = null;
	public String balance = "";
	public String price = "";
	public String share = "";
	public String commission = "";
	public String checkbookNumber = "";
	/**
	 * Set only when the category is wrapped in square brackets, and reset to null when it names
	 * the account being imported.
	 */
	public String transferAccountName = null;
    public String cleared;
	
	/**
	 * Static cache returned by dateFormatsWithSeparator and shared across all instances and
	 * threads.
	 */
	private static List<String> dateFormats = null;
	private static String lastSeparatorForDateFormats = null;

	
	public QIFTransaction(){
		
	}
	
	/**
	 * Parses a QIF transaction record whose lines are joined by the record separator.
	 * 
	 * @throws Exception if the record has no memo, category, payee and total, or has no date
	 */
	public QIFTransaction(String transaction, String accountType, String accountName) throws Exception {
		String[] lines = StringsHelper.customSplitFromString(transaction, kSeparator);
		ArrayList<QIFTransactionSplit> splitsToBe = new ArrayList<QIFTransactionSplit>();
		if (accountType.equals("Port")) {
			for (int i=0; i<lines.length; i++) {
				String line = lines[i];
				if (line.equals(""))
					continue;
				// Reading the first character cannot fail here, because empty lines were skipped
				// just above.
				String temp = line.substring(0, 1);
				if (temp.equals("D")) {
					date = formatDate(line.substring(1));
				}
				else if (temp.equals("T")) {
					total = line.substring(1).trim();
				}
				else if (temp.equals("N")) {
					number = line.substring(1).trim();
					// N holds an action code here. Known codes map to fixed category names, and
					// any other value is treated as a check number. number keeps the trimmed text
					// in every case.
					if (number.equals("Sell"))
						category = "•Realized Gain";
					else if (number.equals("Div") || number.equals("RD")) {
						category = "•Div Income";
					}
					else if (number.equals("II") || number.equals("RI")) {
						category = "•Int Income";
					}
					else if (number.equals("CGL") || number.equals("RL")) {
						category = "•Long CapGnDst";
					}
					else if (number.equals("CGS") || number.equals("RS")) {
						category = "•Short CapGnDst";
					}
					else {
						checkbookNumber = parseCheckBookNumber(line.substring(1));
					}
				}
				else if (temp.equals("M")) {
					memo = line.substring(1);
				}
				else if (temp.equals("L")) {
					category = line.substring(1);
				}
				else if (temp.equals("Y")) {
					payee = line.substring(1);
				}
				else if (temp.equals("I")) {
					price = line.substring(1);
				}
				else if (temp.equals("Q")) {
					share = line.substring(1);
				}
				else if (temp.equals("O")) {
					commission = line.substring(1);
				}
			}
		}
		else {
			// Split state carried across lines: lastchar is the code of the latest split line,
			// chartoset is the first split code seen in this record, and value and setselector
			// name the split field to write.
			QIFTransactionSplit newSplit = null;
			String lastchar = null;
			String chartoset = null;
			String value = null;
			String setselector = null;
			for (int i=0; i<lines.length; i++) {
				String line = lines[i];
				if (line.equals(""))
					continue;
				char temp = line.charAt(0);
				if (temp == 'D') {
					// Only dates without an apostrophe go through the correction step, which
					// returns the input unchanged when none of its patterns parse it.
					String parsedDate = line.substring(1);
					if (!parsedDate.contains("'"))
						parsedDate = correctDateStringIfPossibleOrReturnTheSameString(parsedDate);
					// The first D line sets the date. A later D line replaces it only when
					// isDateStringValid rejects the stored value. formatDate returns its argument
					// as is, so the raw text is stored.
					if (date == null || date.equals("")) {
						date = formatDate(parsedDate);
					} else if (!isDateStringValid(date)) {
						date = formatDate(parsedDate);
					}
				}
				else if (temp == 'T') {
					total = line.substring(1).trim();
					
					// The minus-sign table is built once on first use. Each variant is then mapped
					// to an ASCII hyphen and currency signs are removed, e.g. "T−$5.00" becomes
					// "-5.00".
					if (chMinusToReplace == null)
						chMinusToReplace = new String[] {"⁃", "−", "⁻", "₋", "-", "֊", "־", "‐", "‑", "‒", "–", "—", "―", "—", "﹣", "－" };
					
					// replace minus sign characters to the default "-" character (hiphen)
					for (String chStr:chMinusToReplace)
						total = total.replace(chStr, "-");
					
					// replace dollar/pound characters too.
					total = total.replace("$", "");
					total = total.replace("£", "");
				}
				else if (temp == 'N') {
					// Here number keeps the untrimmed raw text, while checkbookNumber holds the
					// integer-only form or null.
					number = line.substring(1);
					checkbookNumber = parseCheckBookNumber(line.substring(1));
				}
				else if (temp == 'P') {
					payee = line.substring(1);
				}
				else if (temp == 'M') {
					memo = line.substring(1);
				}
				else if (temp == 'L') {
					category = line.substring(1);
				}
				else if (temp == 'S') {
					lastchar = line.substring(0, 1);
					value = line.substring(1);
					setselector = "setCategory:";
				}
				else if (temp == 'E') {
					lastchar = line.substring(0, 1);
					value = line.substring(1);
					setselector = "setMemo:";
				}
				else if (temp == '$') {
					lastchar = line.substring(0, 1);
					value = line.substring(1);
					setselector = "setAmount:";
				}
				else if (temp == '%') {
					lastchar = line.substring(0, 1);
					value = line.substring(1);
					setselector = "setPercent:";
				}
				
				// Grouping rule: whichever split code appears first in the record starts a new
				// split each time it recurs, and other split codes fill the current split. E.g. S
				// Food, $-10, S Fuel, $-5 gives two splits, {Food, -10} and {Fuel, -5}.
				if (lastchar != null) {
					if (chartoset == null)
						chartoset = lastchar;
					// the first split field type seen starts a new split each time it appears
					if (lastchar.equals(chartoset)) {
						newSplit = new QIFTransactionSplit();
						splitsToBe.add(newSplit);
					}
					// newSplit is non-null here, because the first split line always matches
					// chartoset and creates a split.
					if (setselector.equals("setCategory:")) {
						newSplit.category = value;
					}
					else if (setselector.equals("setMemo:")) {
						newSplit.memo = value;
					}
					else if (setselector.equals("setAmount:")) {
						newSplit.amount = value;
					}
					else if (setselector.equals("setPercent:")) {
						newSplit.percent = value;
					}
				}

			}
			splits = splitsToBe;
		}
		
		// These checks use the untrimmed values, so a field holding only whitespace still counts
		// as content.
		if (!((memo != null && memo.length()>0)
				|| (category != null && category.length()>0)
				|| (payee != null && payee.length()>0)
				|| (total != null && total.length()>0)))
			throw new Exception("bad format detected for the string "+transaction);
		
		if (!((date != null && date.length()>0)))
			throw new Exception("bad format detected for the string "+transaction);
		
		//Trim the category, payee and memo
		if (payee != null) payee = payee.trim();
		// Example: category " [Savings] " trims to "[Savings]", which gives transferAccountName
		// "Savings" and nulls both category and payee. If "Savings" equals accountName, the
		// transfer name is nulled as well, and category and payee stay null.
		if (category != null) {
			category = category.trim();
			//Transfer to account
			int len = category.length();
			if (len > 0) {
			if ( category.substring(0, 1).equals("[") && category.substring(len-1).equals("]") ) {
				transferAccountName = category.trim();
				transferAccountName = category.substring(1, category.length()-1);
				category = null;
				payee = null;
				
				
				//Fix circular transactions
				if (transferAccountName.equals(accountName)) {
					transferAccountName = null;
				}
			}
			}
		}
		if (memo != null) memo = memo.trim();
	}
	
	
	private String correctDateStringIfPossibleOrReturnTheSameString(String parsedDate) {
		String corrected = tryCorrectDateString(parsedDate);
		return (corrected != null) ? corrected : parsedDate;
	}
	
	/**
	 * Patterns are tried in list order, and the first one that parses wins. Returns null when none
	 * parse.
	 */
	private String dateFormatStringOfDateString(String datestr, List<String> datesToTry) {
		for (String dateformat:datesToTry) {
			if (dateString(datestr, dateformat))
				return dateformat;
		}
		
		return null;
	}
	
	/**
	 * Builds eight patterns using the given separator, then appends fixed patterns without a
	 * separator and patterns containing an apostrophe. For example, separator "/" gives
	 * "MM/dd/yyyy" first. Callers receive the shared list itself, so anything they add to it
	 * persists.
	 */
	private List<String> dateFormatsWithSeparator(String separator) {
		if (dateFormats != null && lastSeparatorForDateFormats != null && lastSeparatorForDateFormats.equals(separator))
			return dateFormats;
		
		List<String> strings = ArrayHelper.asList(String.format("MM%sdd%syyyy", separator, separator), String.format("dd%sMM%syyyy", separator, separator), String.format("yyyy%sdd%sMM", separator, separator), 
            String.format("yyyy%sMM%sdd", separator, separator), String.format("dd%sMM%syy", separator, separator), String.format("MM%sdd%syy", separator, separator), String.format("yy%sdd%sMM", separator, separator), 
            String.format("yy%sMM%sdd", separator, separator));
		
        strings.add("yyMMdd");
        strings.add("yyddMM");
        strings.add("MMddyyyy");
        strings.add("ddMMyyyy");
        strings.add("yyyyMMdd");
        strings.add("yyyyddMM");
        strings.add("MM/dd'yy");
        strings.add("dd/MM'yy");
        strings.add("dd.MM'yyyy");
        strings.add("dd/MM'yyyy");
        strings.add("dd.MM'yy");
        strings.add("dd/MM'yy");
        strings.add("MM.dd'yyyy");
        strings.add("MM.dd'yy");
        strings.add("MM/dd'yy");
        strings.add("MMM dd, yyyy");
        
        dateFormats = strings;
		return dateFormats;
	}
	
	/**
	 * Any exception, including one raised for an invalid pattern, yields false. DateFormat.parse
	 * may stop before the end of the text, so trailing characters after a match are not checked.
	 */
	private boolean dateString(String datestr, String dateformat) {
		try {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(dateformat, Locale.getDefault());
			dateFormatter.setLenient(false);
			return (dateFormatter.parse(datestr) != null);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns true when at least one candidate pattern passes isDateFormatAcceptable. A provided
	 * pattern that is not already in the list is appended to it first.
	 */
	private boolean findoutAcceptableDateFormats(String providedDateFormat, String datestr, String separator) {
		List<String> acceptableDateFormats = new ArrayList<String>();
		
		List<String> datesToTry = dateFormatsWithSeparator(separator);
		if (providedDateFormat != null && !datesToTry.contains(providedDateFormat))
			datesToTry.add(providedDateFormat);

    	for (String dateformat:datesToTry) {
    		if (isDateFormatAcceptable(dateformat, datestr, separator))
    			acceptableDateFormats.add(dateformat);
    	}
    	
    	return acceptableDateFormats.size() > 0;
	}
	
	/**
	 * Returns the first character that is neither a letter nor a digit, as a string. For example,
	 * "01/31/2014" gives "/", while "20140131", an empty string or null give null.
	 */
	private String firstSeparatorInDateString(String datestr) {
		if (datestr != null && datestr.length() > 0) {
			for (int i=0; i<datestr.length(); i++) {
				char c = datestr.charAt(i);
				if (Character.isLetterOrDigit(c) == false)
					return ""+ c;
			}
		}
		
		return null;
	}
	
	/**
	 * A pattern that contains the separator is rejected outright. Otherwise, when a separator is
	 * given, the digit count must agree with the year width: "2014-01-31" has a 4-character part,
	 * so only patterns with yyyy may pass. A date like "31-01-14" forbids yyyy.
	 */
	private boolean isDateFormatAcceptable(String dateformat, String datestr, String separator) {
		if (separator != null && (dateformat.indexOf(separator) != -1))
			return false;
		
		if (dateformat == null)
			return false;
		
		boolean has4DigitYear = (dateformat.toLowerCase(Locale.getDefault())).indexOf("yyyy") != -1;
		
		if (separator != null) {
			String[] dateparts = datestr.split(separator);
			int dateWithMostDigits = 0;
			for (String dp:dateparts) {
				if (dp.length() > dateWithMostDigits)
					dateWithMostDigits = dp.length();
			}
			
			if (!has4DigitYear && dateWithMostDigits >= 4)
				return false;
			
			if (has4DigitYear && dateWithMostDigits < 4)
				return false;
		}
		
		return DateHelper.dateFromString(datestr, dateformat) != null;
	}
	
    /**
     * Decides whether a stored date string looks parseable. Strings with an apostrophe plus a
     * slash or dot are first tried against ten apostrophe patterns, where '' is a literal
     * apostrophe. If any of them parses, the string is normalised to "/" separators. Next the code
     * tries to infer the positions of year, day and month. Finally it falls back to
     * findoutAcceptableDateFormats.
     */
    private boolean isDateStringValid(String str) {
        
    	if (str == null)
    		return false;
    	
    	String unparsedDateStr = str;
    	
    	Locale locale = Locale.getDefault();
		// Create a SimpleDateFormat object.
		SimpleDateFormat dateFormatBase1 = new SimpleDateFormat("MM/dd''yy", locale);
		SimpleDateFormat dateFormatBase2 = new SimpleDateFormat("dd/MM''yy", locale);
		SimpleDateFormat dateFormatBase3 = new SimpleDateFormat("dd.MM''yyyy", locale);
		SimpleDateFormat dateFormatBase4 = new SimpleDateFormat("dd/MM''yyyy", locale);
		SimpleDateFormat dateFormatBase5 = new SimpleDateFormat("dd.MM''yy", locale);
		SimpleDateFormat dateFormatBase6 = new SimpleDateFormat("dd/MM''yy", locale);
		SimpleDateFormat dateFormatBase7 = new SimpleDateFormat("MM.dd''yyyy", locale);
		SimpleDateFormat dateFormatBase8 = new SimpleDateFormat("MM/dd''yyyy", locale);
		SimpleDateFormat dateFormatBase9 = new SimpleDateFormat("MM.dd''yy", locale);
		SimpleDateFormat dateFormatBase0 = new SimpleDateFormat("MM/dd''yy", locale);

		dateFormatBase1.setLenient(false);
		dateFormatBase2.setLenient(false);
		dateFormatBase3.setLenient(false);
		dateFormatBase4.setLenient(false);
		dateFormatBase5.setLenient(false);
		dateFormatBase6.setLenient(false);
		dateFormatBase7.setLenient(false);
		dateFormatBase8.setLenient(false);
		dateFormatBase9.setLenient(false);
		dateFormatBase0.setLenient(false);
		
    	int indexOfSlash = str.indexOf("/");
    	int indexOfApostrophe = str.indexOf("'");
    	int indexOfDot = str.indexOf(".");
    	
    	boolean possibleUKDate = (indexOfSlash != -1 && indexOfApostrophe != -1)
				||
				(indexOfApostrophe != -1 && indexOfDot != -1);
    	boolean USDate1 = false;
		boolean UKDate2 = false;
		boolean UKDate3 = false;
		boolean UKDate4 = false;
		boolean UKDate5 = false;
		boolean UKDate6 = false;
		boolean USDate7 = false;
		boolean USDate8 = false;
		boolean USDate9 = false;
		boolean USDate0 = false;
		
    	if (possibleUKDate) {
    		
    		// blanks are parsed as "0"
    		String strResult = unparsedDateStr.replace(" ", "0");
    		
    		try {
    			dateFormatBase1.parse(strResult);
    			USDate1 = true;
    		} catch (Exception e) {
    			USDate1 = false;
    		}
    		try {
    			dateFormatBase2.parse(strResult);
    			UKDate2 = true;
    		} catch (Exception e) {
    			UKDate2 = false;
    		}
    		try {    			
    			dateFormatBase3.parse(strResult);
    			UKDate3 = true;
    		} catch (Exception e) {
    			UKDate3 = false;
    		}
    		try {
    			dateFormatBase4.parse(strResult);
    			UKDate4 = true;
    		} catch (Exception e) {
    			UKDate4 = false;
    		}
    		try {
    			dateFormatBase5.parse(strResult);
    			UKDate5 = true;
    		} catch (Exception e) {
    			UKDate5 = false;
    		}
    		try {
    			dateFormatBase6.parse(strResult);
    			UKDate6 = true;
    		} catch (Exception e) {
    			UKDate6 = false;
    		}

    		try {
    			dateFormatBase7.parse(strResult);
    			USDate7 = true;
    		} catch (Exception e) {
    			USDate7 = false;
    		}
    		try {
    			dateFormatBase8.parse(strResult);
    			USDate8 = true;
    		} catch (Exception e) {
    			USDate8 = false;
    		}
    		try {
    			dateFormatBase9.parse(strResult);
    			USDate9 = true;
    		} catch (Exception e) {
    			USDate9 = false;
    		}
    		try {
    			dateFormatBase0.parse(strResult);
    			USDate0 = true;
    		} catch (Exception e) {
    			USDate0 = false;
    		}
    	}
    	
    	String firstSeparator = firstSeparatorInDateString(str);
    	
    	String testSeparator = null;
    	if (USDate1 || UKDate2 || UKDate3 || UKDate4 || UKDate5 || UKDate6 || USDate7 || USDate8 || USDate9 || USDate0) {
    		testSeparator = "/";
    		
    		str = unparsedDateStr.replace(" ", "0");
    		
    		str = str.replace("'", "/");
    		str = str.replace(".", "/");
    	} else {
			testSeparator = firstSeparator;
		}
    	
    	boolean couldParseDate = false;
    	int yearPart = -1;
    	int monthPart = -1;
    	int dayPart = -1;
    	
    	List<String> parts = null; 
    	if (str.length() > 0) {

        	try {
        		// split treats testSeparator as a regular expression. A null separator throws, the
        		// error is logged, and parts stays null, which skips inference.
        		String[] comps = str.split(testSeparator);
        		parts = Arrays.asList(comps);
        	} catch (Exception e) {
        		Log.e("Importer", String.format("error parsing the date format or the date separator"), e);
        	}
        	
        	if (parts != null) {
            // Up to three passes, stopping once both the year and the day are known. indexOf
            // returns the first matching part, so duplicate values resolve to the earliest
            // position.
            for (int i=0; i<3; i++) { // 3 times trial and error
            	
					for (int j=0; j<parts.size(); j++) {
						if (yearPart != -1 && j==yearPart)
							continue;
						String component = parts.get(j);
						int dt = 0;
						try {
                           dt = Integer.parseInt(component);
                        } catch (Exception e) {
                    	   dt = 0;
                        }
						   
						// A part is the year if it has more than two characters or exceeds 31.
						// Otherwise a value above 12 must be the day. Non-numeric parts count as
						// 0. Example "31/01/2014": "31" becomes the day (index 0), "2014" the year
						// (index 2), and the month is 3-2-0=1.
						if (yearPart == -1 && (component.length() > 2 || dt > 31)) {
		            	    // means this accounts for the year
							yearPart = parts.indexOf(component);
		            	}
		            	else if (dayPart == -1 && dt > 12) {
		            		dayPart = parts.indexOf(component);
		            	}
	        		}
   				
										
					if (yearPart != -1 && dayPart != -1) {
						couldParseDate = true;
						// The three indices sum to 0+1+2=3, so the month is the one index that is
						// left.
						monthPart = 3 - yearPart - dayPart;
						break;
					}
            }
        	}
    	}
        
        String acceptableDateFormat = null;
        
        	if (couldParseDate) {
        		
        		// Only slots 0 to 2 are read below, where they are joined with the separator. The
        		// example above gives "dd/MM/yyyy".
        		String[] dateComponentsFormatArray = new String[100];
        		
        		dateComponentsFormatArray[yearPart] = "yyyy";
        		dateComponentsFormatArray[monthPart] = "MM";
        		dateComponentsFormatArray[dayPart] = "dd";
        		
        		StringBuilder builderFormat = new StringBuilder(dateComponentsFormatArray[0]);
        		for (int i=1; i<3; i++) {
        			builderFormat.append(String.format("%s%s", testSeparator, dateComponentsFormatArray[i]));
        		}
        		
        		String dateformat = builderFormat.toString();
        		
        		Log.w("Importer", String.format("Date format detected:'%s', separator:'%s'", dateformat, testSeparator));
        		
        		if (recalculateDatesUsingFormat(dateformat, str) == false) {
        			Log.w("Importer", "Calculated date format is wrong: not all transactions dates were converted.");
        			acceptableDateFormat = null;
        		} else {
        			acceptableDateFormat = dateformat;
        		}
        	}
        
        if (acceptableDateFormat == null)
        	return findoutAcceptableDateFormats(acceptableDateFormat, str, testSeparator);
        else
        	return true;
    }
    
	private boolean recalculateDatesUsingFormat(String dateFormat,	String datestr) {
		return false;
	}

	/**
	 * Handles dates that mix an apostrophe with another separator. If an apostrophe pattern
	 * parses, apostrophes are replaced by the first separator, the result is checked against
	 * single-separator patterns, and it is then zero-padded. Example: "1/5'2014" matches
	 * "M/d''yyyy", becomes "1/5/2014", matches "M/d/yyyy", and is returned as "01/05/2014".
	 * Returns null when the second check fails, and null when no pattern matches.
	 */
	private String tryCorrectDateString(String str) {
    	
    	String firstSeparator = firstSeparatorInDateString(str);
    	
    	// probable cases:
    	/* test date format "MM/dd'yy", "MM/dd'yyyy","dd/MM'yyyy","dd/MM'yy"
    	 
        01/01'2014
    	1/01'2014
    	01/1'2014
    	1/1'2014
    	01'1/2014
    	01'1/14
    	01'01/2014
    	01'1/14
    	01/01'2014
    	01/01'14
    	1/01'2014
    	1/01'14
    	01/1'2014
    	01/1'14
    	01'01/2014
    	01'01/14
    	01'1/2014
    	01' 1 /14
    	
     
		*/
    	
    	List<String> dateFormatsToTest = ArrayHelper.asList( 	String.format("MM%sdd''yy", firstSeparator),
        String.format("MM%sdd''yyyy", firstSeparator),
        String.format("dd%sMM''yyyy", firstSeparator),
        String.format("dd%sMM''yy", firstSeparator),
        String.format("M%sd''yy", firstSeparator),
        String.format("M%sd''yyyy", firstSeparator),
        String.format("d%sM''yyyy", firstSeparator),
        String.format("d%sM''yy", firstSeparator),
        String.format("d%sM'y", firstSeparator),
        String.format("d%sM'yy", firstSeparator),
        String.format("d%sM'yyy", firstSeparator),
        String.format("d%sM'yyy", firstSeparator),
        String.format("M%sdd''yy", firstSeparator),
        String.format("M%sdd''yyyy", firstSeparator),
        String.format("d%sMM''yyyy", firstSeparator),
        String.format("d%sMM''yy", firstSeparator),
        String.format("MM%sd''yy", firstSeparator),
        String.format("MM%sd''yyyy", firstSeparator),
        String.format("dd%sM''yyyy", firstSeparator),
        String.format("dd%sM''yy", firstSeparator) );
    	
    	String datestrResult = null;
    	
    	String corrected = dateFormatStringOfDateString(str, dateFormatsToTest);
    	if (corrected != null) {
    		datestrResult = str.replace("'", firstSeparator);
    		
    		String correctedDate = dateFormatStringOfDateString(datestrResult, Arrays.asList( new String[] { String.format("MM%sdd%syy", firstSeparator, firstSeparator),
				String.format("MM%sdd%syyyy", firstSeparator, firstSeparator),
				String.format("dd%sMM%syyyy", firstSeparator, firstSeparator),
				String.format("dd%sMM%syy", firstSeparator, firstSeparator),
				String.format("M%sd%syy", firstSeparator, firstSeparator),
				String.format("M%sd%syyyy", firstSeparator, firstSeparator),
				String.format("d%sM%syyyy", firstSeparator, firstSeparator),
				String.format("d%sM%syy", firstSeparator, firstSeparator),
				String.format("M%sdd%syy", firstSeparator, firstSeparator),
				String.format("M%sdd%syyyy", firstSeparator, firstSeparator),
				String.format("d%sMM%syyyy", firstSeparator, firstSeparator),
				String.format("d%sMM%syy", firstSeparator, firstSeparator),
				String.format("MM%sd%syy", firstSeparator, firstSeparator),
				String.format("MM%sd%syyyy", firstSeparator, firstSeparator),
				String.format("dd%sM%syyyy", firstSeparator, firstSeparator),
				String.format("dd%sM%syy", firstSeparator, firstSeparator) }) );
    		
    		if (correctedDate != null) {
    			// add zero to the missing date components
    			String[] dateParts = datestrResult.split(firstSeparator);
    			
	    		StringBuilder builderTemp = new StringBuilder();
	    		for (String dp:dateParts) {
	    			// An empty part becomes "00" and a one-character part gets a leading zero.
	    			// Each part is followed by the separator.
	    			if (dp.length() == 0)
	    				builderTemp.append(String.format("00%s", firstSeparator));
	    			else if (dp.length() == 1)
						builderTemp.append(String.format("0%s%s",dp, firstSeparator));
	    			else 
	    				builderTemp.append(String.format("%s%s",dp, firstSeparator));
	    		}
	    		
	    		// Removes the separator appended after the last part. This relies on the separator
	    		// being one character, as firstSeparatorInDateString always returns.
	    		builderTemp.delete(builderTemp.toString().length() - 1, builderTemp.toString().length());
	    		datestrResult = builderTemp.toString();
	    		
    		} else {
    			datestrResult = null;
    		}
    	}
    	
		return datestrResult;
	}

	public String formatDate(String _date) {
		return _date;
	}
	
	
	/**
	 * True only when every listed field is null or empty. splits, transferAccountName and cleared
	 * are not checked.
	 */
	public boolean isBlankTransaction()
	{
		return  (date == null || date.equals("")) && (total == null || total.equals(""))
				&& (payee == null || payee.equals("")) &&(category == null || category.equals("")) 
				&&  (memo == null || memo.equals("")) && (number == null || number.equals(""))
				&& (balance == null || balance.equals("")) 
				&& (price == null || price.equals("")) && (share == null || share.equals(""))
				&& (commission == null || commission.equals(""))
				&& (checkbookNumber == null || checkbookNumber.equals(""));
	}
	
	/**
	 * Returns the input text itself, not a reformatted number, and only if Integer.parseInt
	 * accepts it. Examples: "101" gives "101". "#12" fails the locale parse, is 3 characters long,
	 * is stripped to "12" and returns "12". "ATM" strips to nothing, stays "ATM" and returns null.
	 * Text that fails the locale parse and has 4 or more characters becomes empty and also returns
	 * null.
	 */
	public String parseCheckBookNumber(String string) {
		DecimalFormat localizedFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
		localizedFormat.setMaximumFractionDigits(4);
		localizedFormat.setDecimalSeparatorAlwaysShown(false);
		
		Number num1 = null;
		try {
			num1 = localizedFormat.parse(string);
		}
		catch (ParseException e) {
		}
		
		if (num1 == null) {
			if (string.length() >= 4) { // assume it's not a valid check number
				string = "";
			}
			else {
				String trimmedString = string.replaceAll("[^\\d]", "");
				if (trimmedString.length() > 0) {
					string = trimmedString;
				}
 			}
		}
		
		Integer test = null;
		try {
			test  = Integer.parseInt(string);
		}
		catch (NumberFormatException e) {
			test = null;
		}
		if (test != null) {
			return string;
		}
		else
			return null;
	}

	
	/**
	 * Filled on the first T line parsed for a non-Port account, then reused by every instance.
	 */
	private static String[] chMinusToReplace = null;
}
