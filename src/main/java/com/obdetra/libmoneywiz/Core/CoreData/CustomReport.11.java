package com.obdetra.libmoneywiz.Core.CoreData;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for predefined report types: validating their options, choosing the period types
 * they offer and naming them. The options map is keyed by option bit values such as 32, 64 and
 * 512.
 */
public class CustomReport extends SyncObject implements Serializable {
	
	/**
	 * Returns a mask of the option keys that block building the report, or 0 when all options
	 * pass. options must not be null. Report type 0 is validated by its main data type in option
	 * 1, and the other types by the selections their type requires.
	 */
	public static int invalidOptionsForPredefinedReportType(int reportType, Map<Integer, Object> options, Date startDate, Date endDate){
		
		int invalidOptions = 0;
		
		if(reportType == 0) {
			// Defaults to 0 when option 1 is missing or not an Integer. 0 then takes the default
			// branch of the switch and adds no selection check.
			int mainReportDataType = 0;
			
			if(options.containsKey(1) && options.get(1) instanceof Integer)
				mainReportDataType = (Integer)options.get(1);
			
			if(mainReportDataType == 4 || mainReportDataType == 8) {
				// For these main data types only a list that is present and empty is flagged. A
				// missing key or a value of another type passes this check.
				if(options.containsKey(32) && options.get(32) instanceof ArrayList
						&& ((ArrayList<?>)options.get(32)).size() == 0)
					invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 32);
				
				if(options.containsKey(512) && options.get(512) instanceof ArrayList
						&& ((ArrayList<?>)options.get(512)).size() == 0)
					invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 512);
			} else if(mainReportDataType == 16 || mainReportDataType == 32) {
				if(options.containsKey(1024) && options.get(1024) instanceof ArrayList
						&& ((ArrayList<?>)options.get(1024)).size() == 0)
					invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 1024);
			} else if(mainReportDataType == 64 || mainReportDataType == 128) {
				if(options.containsKey(2048) && options.get(2048) instanceof ArrayList
						&& ((ArrayList<?>)options.get(2048)).size() == 0)
					invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 2048);
			} else if(mainReportDataType == 256 || mainReportDataType == 512) {
				// the group and sub-group options hold the key of the option with the selected items
				int groupKey = 0;
				if(options.containsKey(2) && options.get(2) instanceof Integer)
					groupKey = (Integer)options.get(2);
				
				Object groupValue = null;
				if(options.containsKey(groupKey))
					groupValue = options.get(groupKey);
				
				int subGroupKey = 0;
				if(options.containsKey(8) && options.get(8) instanceof Integer)
					subGroupKey = (Integer)options.get(8);
				
				Object subGroupValue = null;
				if(options.containsKey(subGroupKey))
					subGroupValue = options.get(subGroupKey);
				
				// Key 32768 is exempt from the list check. Any other group key, including the
				// default 0 when option 2 is absent, must point to a non-empty List. A missing or
				// non-list value marks option 4 invalid.
				if(groupKey != 32768 && (!(groupValue instanceof List<?>) || ((List<?>)groupValue).size() == 0))
					invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 4);
				
				// Same rule for the sub-group: option 16 is marked unless key 8 names 32768 or a
				// non-empty List.
				if(subGroupKey != 32768 && (!(subGroupValue instanceof List<?>) || ((List<?>)subGroupValue).size() == 0))
					invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 16);
			} else {
				switch (mainReportDataType) {
				case 1:
					if(options.containsKey(32) && options.get(32) instanceof ArrayList
							&& ((ArrayList<?>)options.get(32)).size() == 0)
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 32);
					break;
				case 2:
					if(options.containsKey(64) && options.get(64) instanceof ArrayList
							&& ((ArrayList<?>)options.get(64)).size() == 0)
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 64);
					break;
				default:
					break;
				}
			}
			
			// the selected chart type must be one of the types available for the main data type
			int[] availableChartTypes = availibleChartTypeForReportMainDataType(mainReportDataType, null);
			int chartType = options.containsKey(8192) && options.get(8192) instanceof Integer ? (Integer)options.get(8192) : 0;
			boolean chartTypeFound = false;
			for(int availableChartType : availableChartTypes) {
				if(availableChartType == chartType) {
					chartTypeFound = true;
					break;
				}
			}
			// An empty array of chart types means any chart type is accepted. Otherwise a missing
			// option 8192 falls back to 0, which must appear in the array.
			if(availableChartTypes.length > 0 && !chartTypeFound)
				invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 8192);
			
			ArrayList<Integer> insertedOptions = null;
			if(options.containsKey(262144)) {
				// The unchecked cast assumes the value is a list of Integer keys. Any other type
				// fails with ClassCastException here or when its elements are read.
				insertedOptions = (ArrayList<Integer>)options.get(262144);
			}
			
			if(insertedOptions != null) {
				Iterator<Integer> itInsertedOptions = insertedOptions.iterator();
				
				while(itInsertedOptions.hasNext()) {
					int key = itInsertedOptions.next();
					
					List<?> optionList = null;
					
					if (options.containsKey(key) && options.get(key) instanceof List<?>)
						optionList = (List<?>)options.get(key);
				
					if(optionList != null) {
						
						if(optionList.isEmpty()) {
							invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, key);
						}
						
					} else if(options.get(key) instanceof String) {
						if(((String)options.get(key)).length() == 0) {
							invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, key);
						}
					} else {
						
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, key);
					}
				}
			}
			
		} else {
			int accountsCount = 0;
			int budgetsCount = 0;
			int categoriesCount = 0;
			int secondCategoriesCount = 0;
			int payeesCount = 0;
			int tagsCount = 0;
			
			if(options.containsKey(32) && options.get(32) instanceof List<?>) {
				accountsCount = ((List<?>)options.get(32)).size();
			}
			
			if(options.containsKey(64) && options.get(64) instanceof List<?>) {
				budgetsCount = ((List<?>)options.get(64)).size();
			}
			
			if(options.containsKey(512) && options.get(512) instanceof List<?>) {
				categoriesCount = ((List<?>)options.get(512)).size();
			}
			
			if (options.containsKey(256) && options.get(256) instanceof List<?>) {
				secondCategoriesCount = ((List<?>)options.get(256)).size();
			}
			
			if (options.containsKey(1024) && options.get(1024) instanceof List<?>) {
				payeesCount = ((List<?>)options.get(1024)).size();
			}
			
			if (options.containsKey(2048) && options.get(2048) instanceof List<?>) {
				tagsCount = ((List<?>)options.get(2048)).size();
			}
			
			// Each predefined type flags the option key of the selection it needs. Types not
			// listed, such as 3 and 10, need no selection.
			switch (reportType) {
				case 1:
				case 2:
				case 4:
					if(accountsCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 32) ;
					}
					break;
				case 5:
					if(budgetsCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 64) ;
					}
					break;
				case 6:
					// comparing budgets needs at least two of them
					if(budgetsCount < 2) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 64) ;
					}
					break;
				case 7:
				case 11:
				case 16:
					if(categoriesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 512) ;
					}
					break;
				case 8:
				case 12:
				case 17:
					if(payeesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 1024) ;
					}
					break;
				case 13:
					if(categoriesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 512) ;
					}
					if(secondCategoriesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 256) ;
					}
					break;
				case 14:
				case 15:
				case 18:
					if(tagsCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 2048) ;
					}
					break;
				case 19:
					if(payeesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 1024) ;
					}
					if(categoriesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 512) ;
					}
					// fall through
				case 20:
					if(categoriesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 512) ;
					}
					if(tagsCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 2048) ;
					}
					// fall through
				case 21:
					if(payeesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 1024) ;
					}
					if(tagsCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 2048) ;
					}
					// fall through
				case 9:
					if(accountsCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 32) ;
					}
					break;
				default:
					break;
			}
			
		}
		
		// The list under key 262144 is checked here for every report type, so for type 0 each
		// inserted key goes through these checks a second time after the loop above. A key counts
		// as valid only when it maps to a non-empty List or a non-empty String. A missing key, a
		// null value or any other type marks it invalid.
		ArrayList<Integer> notValidatedButInsertedOptions = null;
		if(options.containsKey(262144)) {
			notValidatedButInsertedOptions = (ArrayList<Integer>)options.get(262144);
		}
		
		if(notValidatedButInsertedOptions != null) {
			Iterator<Integer> itNotValidatedOptions = notValidatedButInsertedOptions.iterator();
			
			while(itNotValidatedOptions.hasNext()) {
				int key = itNotValidatedOptions.next();
				
				List<?> optionList = null;
				
				if (options.containsKey(key) && options.get(key) instanceof List<?>)
					optionList = (List<?>)options.get(key);
			
				if(optionList != null) {
					
					if(optionList.isEmpty()) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, key);
					}
					
				} else if(options.containsKey(key) && options.get(key) instanceof String) {
					if(((String)options.get(key)).length() == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, key);
					}
				} else {
					
					invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, key);
				}
			}
		}
		
		// Each date problem raises the same bit 131072: a missing start, a missing end, or a start
		// that is not earlier than the end. Equal dates are therefore invalid.
		if(startDate == null) {
			invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 131072);
		}

		if(endDate == null) {
			invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 131072);
		}

		if(startDate != null &&
			endDate != null &&
			!DateHelper.isDateEarlierThanDate(startDate, endDate)) {
			invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, 131072);
		}
		
		return invalidOptions;
	}
	
	/**
	 * True only when the first sub-group's object is a Date. A null group, or a null or empty
	 * sub-group list, gives false.
	 */
	private boolean isFirstObjectDate(TransactionsGroup array) {
		TransactionsGroup gr = null;
		if(array != null && array.getSubGroupesArray()!= null && !array.getSubGroupesArray().isEmpty()) {
			gr = (TransactionsGroup) array.getSubGroupesArray().get(0);
		}
		return gr != null && gr.getGroupObject() instanceof Date;
	}

	/**
	 * Returns the filters found between the first "<filters>" and the first "</filters>". Without
	 * both tags the list is empty. Filters that fail to parse are skipped, so the result may hold
	 * fewer entries than the XML does.
	 */
	public static List<TransactionsFilter> parseFiltersFromReportXML(String xmlString){
		List<TransactionsFilter> result = new ArrayList<TransactionsFilter>();

		String reportXML = xmlString;

		int startOfFilters = reportXML.indexOf("<filters>");
		int endOfFilters = reportXML.indexOf("</filters>");

		if(startOfFilters != -1 && endOfFilters != -1) {
			//get substring that contains only filter xmls
			startOfFilters += "<filters>".length();
			String filtersXMLString = reportXML.substring(startOfFilters, endOfFilters);
			filtersXMLString = filtersXMLString.trim();

			// Matching is case-insensitive on the tags. The trailing space in "<filter " keeps
			// "<filters>" from matching.
			int startOfFilter = filtersXMLString.toLowerCase().indexOf("<filter ", 0);
			int endOfFilter = filtersXMLString.toLowerCase().indexOf("</filter>", 0);

			while(startOfFilter != -1 && endOfFilter != -1) {
				endOfFilter += "</filter>".length();


				String filterString = filtersXMLString.substring(startOfFilter, endOfFilter);
				filterString = filterString.trim();

				TransactionsFilter filter = TransactionsFilter.filterFromXmlString(filterString);
				if (filter != null)
					result.add(filter);



				//find next start of filter
				startOfFilter = filtersXMLString.toLowerCase().indexOf("<filter ", endOfFilter);
				endOfFilter = filtersXMLString.toLowerCase().indexOf("</filter>", endOfFilter);
			}
		}
		
		return result;
	}
	
	/**
	 * reportType is not used. Option 65536, when it is a true Boolean, switches to the set of
	 * period types tied to filters. A missing or non-Boolean value gives the default set.
	 */
	public static int[] periodDateTypesForPredefinedReportType(int reportType, Map<Integer, Object> options) {

		boolean showFromFilters = options.containsKey(65536) && options.get(65536) instanceof Boolean? (Boolean)options.get(65536):false;
		
		if(showFromFilters) {
			return new int[] {0, 8, 9, 10, 11, 5, 6};
		} else {
			return new int[] {0, 1, 2, 3, 4, 5, 12, 7, 6};
		}
	}
	
	/**
	 * Returns a string resource id. For type 0, main option 256 or 512 means a spreadsheet. For
	 * the comparison and over-time types, main option 1 picks the expense title and any other
	 * value picks income. Unknown types fall back to the custom report title.
	 */
	public static int reportNameForPredefinedReportType(int reportType, int mainOption) {
			
			switch (reportType) {
			case 0:
				if(mainOption == 256 || mainOption == 512)
					return R.string.LBL_SPREADSHEET;
				return R.string.LBL_REPORT_CUSTOM;
			case 1:
				return R.string.LBL_BALANCE_OVER_TIME;
			case 2:
				return R.string.LBL_REPORT_FORECAST;
			case 3:
				return R.string.LBL_NETWORTH_REPORT_TITLE;
			case 4:
				return R.string.LBL_CASHFLOW;
			case 5:
				return R.string.LBL_BALANCE_OVER_TIME;
			case 6:
				return R.string.LBL_REPORT_COMPARE_BUDGETS;
			case 7:
				if (mainOption == 1)
					return R.string.LBL_COMPARE_EXPENSE_CATEGORIES;
				else
					return R.string.LBL_COMPARE_INCOME_CATEGORIES;
			case 8:
				if (mainOption == 1)
					return R.string.LBL_COMPARE_EXPENSE_PAYEES;
				else
					return R.string.LBL_COMPARE_INCOME_PAYEES;
			case 9:
				return R.string.LBL_REPORT_STATISTICS;
			case 10:
				return R.string.LBL_REPORT_CATEGORIES_DRILLDOWN;
			case 11:
				if (mainOption == 1)
					return R.string.LBL_EXPENSE_CATEGORY_OVER_TIME;
				else
					return R.string.LBL_INCOME_CATEGORY_OVER_TIME;
			case 12:
				if (mainOption == 1)
					return R.string.LBL_EXPENSE_PAYEE_OVER_TIME;
				else
					return R.string.LBL_INCOME_PAYEE_OVER_TIME;
			case 13:
				return R.string.LBL_PROFIT_AND_LOSS;
			case 14:
				if (mainOption == 1)
					return R.string.LBL_COMPARE_EXPENSE_TAGS;
				else
					return R.string.LBL_COMPARE_INCOME_TAGS;
			case 15:
				if (mainOption == 1)
					return R.string.LBL_EXPENSE_TAG_OVER_TIME;
				else
					return R.string.LBL_INCOME_TAG_OVER_TIME;
			case 16:
			case 17:
			case 18:
				if (mainOption == 1)
					return R.string.LBL_BREAKDOWN_EXPENSES_OVER_TIME;
				else
					return R.string.LBL_BREAKDOWN_INCOMES_OVER_TIME;
			case 19:
				return R.string.LBL_BREAKDOWN_PAYEES_OVER_CATEGORIES;
			case 20:
				return R.string.LBL_BREAKDOWN_CATEGORIES_OVER_TAGS;
			case 21:
				return R.string.LBL_BREAKDOWN_PAYEES_OVER_TAGS;

			default:
				return R.string.LBL_REPORT_CUSTOM;
			}
			
		}
	
	/**
	 * Types 0 and 16 to 18 go through LSTR. The other cases return the fixed English text. Types
	 * 14, 15 and 19 to 21 fall to "Custom report".
	 */
	public static String reportNameForPredefinedReportTypeUnlocalized(int reportType, int mainOption) {
			
			switch (reportType) {
			case 0:
				if(mainOption == 256 ||  mainOption == 512)
					return ObdeTraManager.sharedManager().LSTR("LBL_SPREADSHEET");
				return ObdeTraManager.sharedManager().LSTR("LBL_REPORT_CUSTOM");
			case 1:
				return "Balance over time";
			case 2:
				return "Forecast";
			case 3:
				return "Networth";
			case 4:
				return "Cashflow";
			case 5:
				return "Budget balance";
			case 6:
				return "Compare budgets";
			case 7:
				return "Categories";
			case 8:
				return "Payees";
			case 9:
				return "Statistics";
			case 10:
				return "Categories Drill-down";
			case 11:
				return "Categories over time";
			case 12:
				return "Payees over time";
			case 13:
				return "Profit & loss";
			case 16:
			case 17:
			case 18:
				if (mainOption == 1)
					return ObdeTraManager.sharedManager().LSTR("Breakdown expenses over time");
				else
					return ObdeTraManager.sharedManager().LSTR("Breakdown incomes over time");
			default:
				return "Custom report";
			}
			
		}
	
}
