package com.obdetra.libmoneywiz.Core.CoreData;

import android.content.Context;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewData;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.CategoryDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.ReportAccountDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.ReportDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.StatisticsReportDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccountBalanceDisplayMode;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgetBalanceDisplayMode;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgets;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByDatesRange;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByPayees;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterBySpreadSheetPeriod;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTags;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTagsPredicate;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouper;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByBudgets;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByCategoriesRecursive;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByDatesRanges;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByPayee;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByTags;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.MWColorHelper;
import com.obdetra.libmoneywiz.Utils.MWDefaultsStorage;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CustomReport extends SyncObject implements Serializable {

	public interface MWReportStateDelegate {
		void onReportStateChanged(CustomReport customReport);
	}

	private static final long serialVersionUID = -3258277197373494897L;

	public static final String CustomReportSortingTypeDefault = "default";
	public static final String CustomReportSortingTypeByName = "groupName";
	public static final String CustomReportSortingTypeByAmount = "groupAmount";
	
	private static Map<Integer, Integer> hardcodedOptions;
	
	private static final String TAG = "CustomReport";
	private Long id;
	private byte[] filtersArray;
	private List<Object> groupersArray;
	private Date dateGID = new Date();

	public String currencyName;
	public TransactionsGroup transactionsRootGroup;
	public ChartViewData chartViewData = new ChartViewData();
	
	private Date creationDate;
    /**
     * The equality with the budget's own duration units is checked as well, so a matching
     * breakdown takes the same one-level path as 15.
     */
	private Integer breakdownPeriod = 0; // unit by which the report period is broken down; 15 means breaking down by the budget's own periods
	private Date fromDate;
	private Date toDate;
    private Boolean includeScheduledTransactions = Boolean.FALSE;
	
	private Long userId;

    /**
     * Transient, so it is not serialized. After deserialization it is null and state changes
     * notify no one until a delegate is set again.
     */
	private transient WeakReference<MWReportStateDelegate> mMWReportStateDelegate;
	
	private String reportSortingType;
	private Integer state;


	private String name = "";
	private Integer predefinedReportType = 0; 
	private Boolean isReportSaved = false; 
	private Integer mainDataType = 0;
	private Integer chartType = 0;
	private Integer chartOptions = 0;
	private Integer predefinedDatesPeriod = 0;

    /**
     * When false, the single-budget bar chart keeps only the transactions that the budget balance
     * display mode filter lets through.
     */
	private Boolean includeSheduledTransactions = NumberHelper.boolNumber(false); //NO

	private transient ArrayList<TransactionsFilter> convertedByteArrayToArrayList = null;

	public static int FOR_EACH_CUSTOM_REPORT_OPTION_IN_OPTIONS(int options, int callback) {
	    
	    for (int i = 1; i <= CustomReportVisibleOptions.CustomReportLastOptionVisible; i <<= 1) {
	    }
	    return 0;
	}
	
	public static int OPTION_ON(int options, int anOption) {
	    // Non-zero means at least one bit of anOption is set in options, not necessarily all of
	    // them.
	    return options & anOption;
	}

	public static int ADD_VISIBLE_OPTION_TO(int options, int anOption) {

	    int localOptions = options;
	    localOptions |= anOption;
	    return localOptions;
	}

	public static int REMOVE_VISIBLE_OPTION_FROM(int options, int anOption) {

	    int localOptions = options;
	    // Clears only the bits of anOption. For options 0b1011 and anOption 0b0010 the result is
	    // 0b1001.
	    localOptions &= ~anOption;
	    return localOptions;
	}

	public static int SWTICH_VISIBLE_OPTION_IN_OPTIONS(int options, int anOption) {

	    int localOptions = options;
	    // XOR flips each bit of anOption. Applying it twice gives back the original options.
	    localOptions = localOptions ^ anOption;
		
		return localOptions;
	}

	
	public static int arrayContainsObject(List<CustomReport> array, CustomReport object) {
			
	    if( array == null || object == null ){
	        return -1;
	    }
	    
	    for (int i = 0; i < array.size() ; i++) {
	    	// Matches by id value, not by reference; ids must not be null.
	    	if(array.get(i).getId().longValue() == object.getId().longValue()) {
	    		return i;
	    	}
	    }
	    
	    return -1;
	}
	
	private void autoExecuteSTUntilDate(Date date) {
		
		User myselfUser = this.getUser();							
		ObdeTraManager manager = ObdeTraManager.sharedManager();
		List<Budget> budgets = myselfUser.getBudgets();
									
		// Snapshot of every budget's links before any scheduled transaction runs, used below to
		// find links added by this method.
		List<TransactionBudgetLink> initialBudgetLinks = new ArrayList<TransactionBudgetLink>();
										
		for(Budget budget : budgets) {
			initialBudgetLinks.addAll(budget.transactionsLinks());
		}
		
		for (Account account : myselfUser.accountsArray()) {							
												
			for(ScheduledTransactionHandler transactionHandler : account.scheduledTransactions()) {
								
				// Repeatable handlers always run; non-repeatable ones only if their execute count
				// is zero or less.
				if(transactionHandler.getIsRepeatable() || transactionHandler.getExecutesCount().intValue() <= 0) {
					Date firstWaitingExecuteDate;
					// Falls back to the first execute date when the handler has no waiting date.
					if(transactionHandler.firstWaitingExecuteDate() != null) {
						firstWaitingExecuteDate = transactionHandler.firstWaitingExecuteDate();
					} else {
						firstWaitingExecuteDate = transactionHandler.getFirstExecuteDate();
					}

					int beginExecuteDayNum = transactionHandler.firstExecuteDateNumFromDate(firstWaitingExecuteDate, date);
					int endExecuteDayNum = transactionHandler.lastExecuteDateNumFromDate(firstWaitingExecuteDate, date);
															
					if (beginExecuteDayNum != -1 && endExecuteDayNum != -1) {
											
						// Runs one execution per due date between the first waiting date and the
						// given date; for indices 3 and 5, total is 3. Either index being -1 means
						// nothing is due, so the loop is skipped.
						int total = (endExecuteDayNum - beginExecuteDayNum) + 1;	
						for (int i = 0; i < total; i++) {
							// Backup entity before changes
							manager.backupScheduledTransaction(transactionHandler);
																								
							Transaction transaction = manager.executeScheduledTransaction(transactionHandler, false);
							transaction.setIdScheduledTransaction(transactionHandler.getId());
																								
							manager.updateBudgetsForCreatedForecastedTransaction(transaction, budgets);
							if (transaction != null) {																			
								manager.addAuxiliaryGIDToReportGeneration(transaction.getGID());
																																
								// Transfers produce linked sender and recipient transactions;
								// their GIDs are registered too so both legs appear in the report.
								if(transactionHandler.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler")) {											
									if(transaction.getRecipientTransactionId() != null) {
										manager.addAuxiliaryGIDToReportGeneration(transaction.getRecipientTransaction().getGID());
									}
																														
									if(transaction.getSenderTransactionId() != null) {
										manager.addAuxiliaryGIDToReportGeneration(transaction.getSenderTransaction().getGID());
									}
								}
																																
								// Bit 2 of the status is tested; when it is clear the transaction
								// is passed to clearTransaction before the status is overwritten
								// with 4.
								if((transaction.getStatus().intValue() & Transaction.TransactionStatusEnum.TransactionStatusCleared) == 0) {
									manager.clearTransaction(transaction);
								}
																														
								transaction.setStatus(Transaction.TransactionStatusEnum.TransactionStatusForecasted);
																														
								// For transaction type 4 the recipient side also gets status 4 and
								// is saved separately, since updating the sender alone leaves the
								// recipient unchanged.
								if(transaction.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransfer) {
									Transaction recipientTransaction = transaction.getRecipientTransaction();
									recipientTransaction.setStatus(Transaction.TransactionStatusEnum.TransactionStatusForecasted);
									manager.updateEntity(recipientTransaction);
								}
																														
								manager.updateEntity(transaction);
							}
						}	
					}
				}
			}
		}		
										
		// Links are collected again after all executions so the difference against
		// initialBudgetLinks can be taken.
		List<TransactionBudgetLink> afterEvents = new ArrayList<TransactionBudgetLink>();
		for(Budget budget : budgets) {
			afterEvents.addAll(budget.transactionsLinks());
		}
		
		// Budget links that exist after execution but not before are the ones created for
		// forecasted transactions; only those ids are registered for report generation. removeAll
		// relies on the equality of TransactionBudgetLink.
		List<TransactionBudgetLink> arrayForReport = new ArrayList<TransactionBudgetLink>(afterEvents);
		arrayForReport.removeAll(initialBudgetLinks);
		for(TransactionBudgetLink budgetLink : arrayForReport) {
			if(budgetLink != null) {
				manager.addAuxiliaryIdBudgetTransactionLink(budgetLink.getId());
			}
		}						

	}
	
	public static ArrayList<Integer> availableAdditionalFiltersOptionsForVisibleOptions(int options, int optionToCheck,
																				Map<Integer, Object> userInfoUnionType) {
		int rangeType = 0;
		int budgetType = 0;
		int mainType = 0;

		boolean keyExists = userInfoUnionType.containsKey(1);
		if( keyExists &&  userInfoUnionType.get(1) instanceof Integer) {
			 mainType = ((Integer) userInfoUnionType.get(1)).intValue();
		}
		   
		ArrayList<Integer> arrayToUnionType = new ArrayList<Integer>();
		
		// Option 0 reads the range and budget types from the map, only when bits 2 and 8 are set.
		// Options 13 and 16 to 21 use fixed pairs instead.
		if (optionToCheck == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone) {
			
			// Main types 1 and 2 get no additional filter options.
			if ((mainType == CustomReportMainDataType.CustomReportMainDataTypeAccounts || mainType == CustomReportMainDataType.CustomReportMainDataTypeBudgets)) {
				return arrayToUnionType;
			}
			
		    if (OPTION_ON(options, CustomReportVisibleOptions.CustomReportRowsDataTypeOptionVisible) != 0) {
		    	boolean keyExistsRange = userInfoUnionType.containsKey(2);
				
				if(keyExistsRange && userInfoUnionType.get(2) instanceof Integer) {
					rangeType = ((Integer) userInfoUnionType.get(2)).intValue();
				}
			}
		    
		    if (OPTION_ON(options, CustomReportVisibleOptions.CustomReportColsDataTypeOptionVisible) != 0) {
		    	boolean keyExistsBudget = userInfoUnionType.containsKey(8);
				if(keyExistsBudget && userInfoUnionType.get(8) instanceof Integer) {
					 budgetType = ((Integer) userInfoUnionType.get(8)).intValue();
				}
		
		    }
		    
		} else if (optionToCheck == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss) {

			rangeType = CustomReportVisibleOptions.CustomReportCategoriesOptionVisible;
			budgetType = CustomReportVisibleOptions.CustomReportCategoriesAdditionalOptionVisible;
			
		} else if (optionToCheck == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTimeSpreadsheet) {

			rangeType = CustomReportVisibleOptions.CustomReportCategoriesOptionVisible;
			budgetType = CustomReportVisibleOptions.CustomReportForPeriodOptionVisible;
			
		} else if (optionToCheck == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTimeSpreadsheet) {

			rangeType = CustomReportVisibleOptions.CustomReportPayeesOptionVisible;
			budgetType = CustomReportVisibleOptions.CustomReportForPeriodOptionVisible;
			
		} else if (optionToCheck == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTimeSpreadsheet) {

			rangeType = CustomReportVisibleOptions.CustomReportTagsOptionVisible;
			budgetType = CustomReportVisibleOptions.CustomReportForPeriodOptionVisible;
			
		} else if (optionToCheck == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverCategoriesSpreadsheet) {

			rangeType = CustomReportVisibleOptions.CustomReportPayeesOptionVisible;
			budgetType = CustomReportVisibleOptions.CustomReportCategoriesOptionVisible;
			
		} else if (optionToCheck == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTagsSpreadsheet) {

			rangeType = CustomReportVisibleOptions.CustomReportCategoriesOptionVisible;
			budgetType = CustomReportVisibleOptions.CustomReportTagsOptionVisible;
			
		} else if (optionToCheck == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTagsSpreadsheet) {

			rangeType = CustomReportVisibleOptions.CustomReportPayeesOptionVisible;
			budgetType = CustomReportVisibleOptions.CustomReportTagsOptionVisible;
			
		}
		
		
		ArrayList<Integer> exceptionArray = new ArrayList<Integer>();
		// The cast trusts that the list under key 262144 holds Integers; contains() on other
		// element types never matches.
		if(userInfoUnionType.containsKey(262144) && userInfoUnionType.get(262144) instanceof ArrayList) {
			exceptionArray = (ArrayList<Integer>) userInfoUnionType.get(262144);
		}
	
		// Each option is offered only when it is not already the range or budget type and not
		// listed in the exception list under key 262144.
		if(rangeType != CustomReportVisibleOptions.CustomReportAccountsOptionVisible
				&& budgetType != CustomReportVisibleOptions.CustomReportAccountsOptionVisible
				&& !exceptionArray.contains(CustomReportVisibleOptions.CustomReportAccountsOptionVisible)) {
			arrayToUnionType.add(CustomReportVisibleOptions.CustomReportAccountsOptionVisible);
		}
	    
		if(mainType != CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses
				&& mainType != CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes
				&& rangeType != CustomReportVisibleOptions.CustomReportCategoriesOptionVisible
				&& budgetType != CustomReportVisibleOptions.CustomReportCategoriesOptionVisible
				&& !exceptionArray.contains(CustomReportVisibleOptions.CustomReportCategoriesOptionVisible)) {
			arrayToUnionType.add(CustomReportVisibleOptions.CustomReportCategoriesOptionVisible);
		}
	    
		if(mainType != CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses
				&& mainType != CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes
				&& rangeType != CustomReportVisibleOptions.CustomReportPayeesOptionVisible
				&& budgetType != CustomReportVisibleOptions.CustomReportPayeesOptionVisible
				&& !exceptionArray.contains(CustomReportVisibleOptions.CustomReportPayeesOptionVisible)) {
			arrayToUnionType.add(CustomReportVisibleOptions.CustomReportPayeesOptionVisible);
		}
		
		// Here 4096 is added, but the range and budget checks use 2048, and either 2048 or 4096 in
		// the exception list blocks it.
		if( mainType != CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses
				&& mainType != CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes
				&& rangeType != CustomReportVisibleOptions.CustomReportTagsOptionVisible
				&& budgetType != CustomReportVisibleOptions.CustomReportTagsOptionVisible
				&& !exceptionArray.contains(CustomReportVisibleOptions.CustomReportTagsOptionVisible)
				&& !exceptionArray.contains(CustomReportVisibleOptions.CustomReportTagsPredicateOptionVisible)) {
			arrayToUnionType.add(CustomReportVisibleOptions.CustomReportTagsPredicateOptionVisible);
		}

		
	    return arrayToUnionType;
	}

	public static int[] availableBreakDownPeriodsForPredefinedReportType(int predefinedReportType, Map<Integer, Object> userInfoUnionType) 
	{
		// Predefined report type 4 always uses main type 1 with type 2 and ignores the map.
		if(predefinedReportType == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCashflow) {
			return availableBrekDownPeriodsForReportMainDataType(1, 2);
		}

		int assetsLiabilitiesType = 0;
		if(userInfoUnionType.containsKey(1) 
				&& userInfoUnionType.get(1) instanceof Integer) {
			assetsLiabilitiesType = ((Integer) userInfoUnionType.get(1)).intValue();
		}
		
		int expensesTypeView = 0;
		if(userInfoUnionType.containsKey(8192) 
				&& userInfoUnionType.get(8192) instanceof Integer) {
			expensesTypeView = ((Integer) userInfoUnionType.get(8192)).intValue();
		}
		
		return availableBrekDownPeriodsForReportMainDataType(assetsLiabilitiesType, expensesTypeView);
	}

	public static int[] availableBrekDownPeriodsForReportMainDataType(int mainType, int assetsExpensesType) {
		switch (mainType) {
		
		case CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses:
		case CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes:
		case CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses:
		case CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes:
		case CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses:
		case CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes:
			
			// With assets/expenses type 2, option 0 is offered first in addition to the usual
			// periods.
			if(assetsExpensesType == CustomReportChartType.CustomReportChartBar) {
				return new int[] { 0, 5, 3, 2, 16, 1 };
			}
			
			return new int[] { 5, 3, 2, 16, 1 };
				
		case CustomReportMainDataType.CustomReportMainDataTypeAccounts:
		case CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses:
		case CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes:
			
			return new int[] { 5, 3, 2, 16, 1 };
			
		case CustomReportMainDataType.CustomReportMainDataTypeBudgets:
			
			if(assetsExpensesType == CustomReportChartType.CustomReportChartBar) {
				return new int[] { 15, 0 };
			}
				
			return new int[] { 5, 3, 2, 16, 1, 15 };
				
		default:
			return new int[] {};
		}
	}

	public static ArrayList<Integer> availableColsDataTypesOptionsForPredefinedReportType(Map<Integer, Object> userInfoUnionType) {
		return availableRowsDataTypesOptionsForPredefinedReportType(userInfoUnionType);
	}

	public static ArrayList<Integer> availableRowsDataTypesOptionsForPredefinedReportType(Map<Integer, Object> userInfoUnionType) {
		ArrayList<Integer> items = new ArrayList<Integer>();
		
		int mainType = 0;

		boolean keyExists = userInfoUnionType.containsKey(1);
		if( keyExists &&  userInfoUnionType.get(1) instanceof Integer) {
			 mainType = ((Integer) userInfoUnionType.get(1)).intValue();
		}
		
		switch (mainType) {

			case CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses:
			case CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes:
				items.add(CustomReportVisibleOptions.CustomReportCategoriesOptionVisible);
				items.add(CustomReportVisibleOptions.CustomReportPayeesOptionVisible);
				items.add(CustomReportVisibleOptions.CustomReportTagsOptionVisible);
				items.add(CustomReportVisibleOptions.CustomReportBreakdownByOptionVisible);
				return items;
			
		default:
			return items;
		}
		
	}

	public static int[] availibleChartTypeForReportMainDataType(int mainType, ArrayList<Object> rangesArray) {
		switch (mainType) {
			
			case CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses:
			case CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes:
			case CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses:
			case CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes:
			case CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses:
			case CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes:
				return new int[] {2, 4};
				
			case CustomReportMainDataType.CustomReportMainDataTypeAccounts:
				return new int[] {1, 2};

			case CustomReportMainDataType.CustomReportMainDataTypeBudgets:
				return new int[] {2, 4};

			case CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses:
			case CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes:
				return new int[] {};
				
			default:
				return new int[] {};
		}	
	}
	
	private Double accountBalanceFromHoldings(Map<String, Double> holdings, Account account) {
		
		double totalSum = 0.0;
		
		for (String symbol : holdings.keySet()) {
												
			double summ = CurrencyConverter.convertCurrency(this.currencyName, symbol, holdings.get(symbol).doubleValue());										

			// For investment and forex accounts, holdings in a symbol other than the account
			// currency are valued as share count times price per share, in the account currency.
			// For 10 shares at 2.5 that is 25 before conversion.
			if ((account.isInvestmentAccount() || account.isForexAccount()) && !symbol.equals(account.getCurrencyName())) {
								
				double pricePerShare = account.investmentHoldingForSymbol(symbol).getPricePerShare();
				
				double holdingsSum = holdings.get(symbol).doubleValue() * pricePerShare;
				summ = CurrencyConverter.convertCurrency(this.currencyName, account.getCurrencyName(), holdingsSum);										
			}							
			
			totalSum += summ;
		}	
		
		
		return totalSum;
	}
	
	private Double budgetBalance(Budget budget, Date date) {
		
		// Dates before the budget start give a zero balance instead of a period lookup.
		if(DateHelper.isDateEarlierThanDate(date, budget.getStartDate())) {
			return 0.0;
		}
		
		int numberOfPeriod = budget.periodNumberForDate(date);
		
		return budget.getStartBalanceForPeriod(numberOfPeriod);
	}

	private ChartViewDataSeries buildChartViewDataSerieWithName(String serieName, List<TransactionDTO> events, Double startBalance) {
		
		List<Double> values = new ArrayList<Double>();
		List<Date> dates = new ArrayList<Date>();
		
		List<TransactionDTO> sortedEvents = new ArrayList<TransactionDTO>(events);
		Collections.sort(sortedEvents, TransactionDTO.sortTransactionsByDate);
		
		// The series starts at fromDate with the balance before the earliest event, or
		// startBalance when there are no events.
		if (sortedEvents.size() > 0) {
			values.add(sortedEvents.get(0).getAccountBalanceBefore());
			dates.add(this.getFromDate());
		} else {
			values.add(startBalance);
			dates.add(this.getFromDate());
		}
		
		for (TransactionDTO event : sortedEvents) {
			
			if (event.getDate() != null) {
				// Events on the same date as the last point replace that point's value, so each
				// date keeps only its final balance after the date sort.
				if (event.getDate().equals(dates.get(dates.size() - 1))) {
					
					values.remove(values.size() - 1);
					values.add(event.getAccountBalanceAfter());
				} else {

					values.add(event.getAccountBalanceAfter());
					dates.add(event.getDate());
				}
			}
		}
		

		// The last balance is repeated at toDate so the line reaches the end of the range; values
		// is never empty here, since a start point is always added.
		if (values.size() > 0) {
			values.add(values.get(values.size() - 1));
			dates.add(this.getToDate());
		}
		
        ChartViewDataSeries serie = ChartViewDataSeries.dataSeriesWithName(serieName);
        serie.seriesXValue = dates;
        serie.seriesYValue = values;
		
		return serie;
		
	}


	private List<Date> calculateMinMaxDatesForAllTimeAllFiltersObjects() {
		
		// Whether the report is of expenses is passed to the payee, tag and category date lookups.
		boolean isExpense = this.reportTypeOptions() == CustomReportDataAmountType.CustomReportDataAmountTypeExpense; 
		List<Account> accounts = new ArrayList<Account>();
		List<Budget> budgets = new ArrayList<Budget>();

		List<Category> categories = new ArrayList<Category>();
		List<Payee> payees = new ArrayList<Payee>();
		List<Tag> tags = new ArrayList<Tag>();
		
		ArrayList<TransactionsFilter> convertedArray = convertByteArrayToArrayList(this.getFiltersArray());
		
		// Filter objects are mapped by filter class to type 1 to 5: accounts, budgets, categories,
		// payees and tags. Date range and unknown filters keep type -1 and add nothing.
		for (TransactionsFilter defaultRestriction : convertedArray) {

			int type = -1;
			if(defaultRestriction instanceof TransactionsFilterByAccounts 
					|| defaultRestriction instanceof TransactionsFilterByAccountBalanceDisplayMode) {
	
				type = 1;
				
			} else if(defaultRestriction instanceof TransactionsFilterByBudgets) {
				
				type = 2;
				
			} else if(defaultRestriction instanceof TransactionsFilterByCategories) {
				
				type = 3;
				
			} else if(defaultRestriction instanceof TransactionsFilterByPayees) {
				
				type = 4;
				
			} else if(defaultRestriction instanceof TransactionsFilterByTags) {
				
				type = 5;
				
			} else if(defaultRestriction instanceof TransactionsFilterByDatesRange) {
				// Dates range filters are not collected
			}
	
			
			for (Object value : defaultRestriction.getFilterObjectsArray()) {
				// Only String entries are treated as GIDs; other values in the filter objects
				// array are skipped.
				if (!(value instanceof String)) {
					continue;
				}
				String guid = (String) value;											
							
				if(type == -1) {
					continue;
				}
				
				if (type == 1) {

					// Each GID adds at most the first entity with a matching GID; GIDs with no
					// match are dropped silently.
					for (Account account : this.getUser().getAccounts()) {
						if (account.getGID().equals(guid)) {
							accounts.add(account);
							break;
						}
					}
					
				} else if (type == 2) {

					for (Budget budget : this.getUser().getBudgets()) {
						if (budget.getGID().equals(guid)) {
							budgets.add(budget);
							break;
						}
					}
					
				} else if (type == 3) {
									
					for (Category category : this.getUser().getCategories()) {
						if (category.getGID().equals(guid)) {
							categories.add(category);
							break;
						}
					}
					
				} else if (type == 4) {
								
					for (Payee payee : this.getUser().getPayees()) {
						if (payee.getGID().equals(guid)) {
							payees.add(payee);
							break;
						}
					}
					
				} else if (type == 5) {
								
					for (Tag tag : this.getUser().getTags()) {
						if (tag.getGID().equals(guid)) {
							tags.add(tag);
							break;
						}
					}
				}
			}
		}
		
		List<Date> fromDates = new ArrayList<Date>();
		List<Date> toDates = new ArrayList<Date>();
        
		if (accounts.size() > 0) {
			
			List<Date> minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromAccounts(accounts);
			// A result with fewer than two dates is ignored; otherwise index 0 is the from-date
			// and index 1 the to-date.
			if(minMaxDates != null && minMaxDates.size()>=2) {
                fromDates.add(minMaxDates.get(0));
                toDates.add(minMaxDates.get(1));
			}
						
		} 

		if (budgets.size() > 0) {
			
			List<Date> minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromBudgets(budgets);
			if(minMaxDates != null && minMaxDates.size()>=2) {
                fromDates.add(minMaxDates.get(0));
                toDates.add(minMaxDates.get(1));
			}
			
		} 
		
		if (payees.size() > 0) {
			
			List<Date> minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromPayees(payees, isExpense);
			if(minMaxDates != null && minMaxDates.size()>=2) {
                fromDates.add(minMaxDates.get(0));
                toDates.add(minMaxDates.get(1));
			}
						
		} 
		
		if (tags.size() > 0) {
			
			List<Date> minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromTags(tags, isExpense);
			if(minMaxDates != null && minMaxDates.size()>=2) {
                fromDates.add(minMaxDates.get(0));
                toDates.add(minMaxDates.get(1));
			}
						
		} 
		
		if (categories.size() > 0) {
			
			
			// The category lookup also receives the accounts collected from account filters, so it
			// can be an empty list here.
			List<Date> minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromCategories(accounts, categories, isExpense);
			if(minMaxDates != null && minMaxDates.size()>=2) {
                fromDates.add(minMaxDates.get(0));
                toDates.add(minMaxDates.get(1));
			}
						
		} 

        // Both bounds default to the current time when no filter object produced a date range.
        Date minDate = new Date();
        Date maxDate = new Date();
		
        if (fromDates.size() > 0) {
            // minDate becomes the earliest of the collected from-dates.
            Collections.sort(fromDates, DateHelper.comparator);
            minDate = fromDates.get(0);
        }

        if (toDates.size() > 0) {
            Collections.sort(toDates, DateHelper.comparator);
            // The to-dates are sorted the same way as the from-dates and the first element is
            // taken, so maxDate is the smallest of the collected to-dates.
            maxDate = toDates.get(0);
        }
		
        List<Date> resultDatesArray = new ArrayList<Date>();
		resultDatesArray.add(minDate != null ? minDate : new Date());
		resultDatesArray.add(maxDate != null ? maxDate : new Date());
		
		return resultDatesArray;
	}

    /**
     * Report definition whose date range and scheduled-transaction flag drive the networth and
     * budget-period calculations below.
     */

    /**
     * Uses every account of the user, passed as GIDs, so the overload below resolves them back to
     * Account objects.
     */
    private List<TransactionDTO> calculateNetworthTransactionsFromDate(Date fromDate, Date toDate, ArrayList<Double> outInitialNetworth)
    {
        List<Object> accounts = new ArrayList<Object>();
        for (Account account : getUser().getAccounts())
        {
            accounts.add(account.getGID());
        }

        return calculateNetworthTransactionsFromDate(fromDate, toDate, accounts, outInitialNetworth);
    }

    /**
     * Returns one DTO per non-void transaction, in date order, each holding the running networth
     * before and after it. When outInitialNetworth has exactly one element, the networth at the
     * start of the range is written into it; any other size leaves it untouched.
     */
    private List<TransactionDTO> calculateNetworthTransactionsFromDate(Date fromDate, Date toDate, List<Object> accounts, ArrayList<Double> outInitialNetworth)
    {
        double initialNetworth = 0;

        User user = getUser();

        // The list may hold either GIDs or Account objects, and only the first element is checked
        // to tell which. A GID list is turned into Account objects in place, so the caller's list
        // changes type.
        if (!accounts.isEmpty() && accounts.get(0) instanceof String)
        {
            List<Account> accounts_tmp = new ArrayList<Account>();
            for (Object tmp : accounts)
            {
                String accountGid = (String)tmp;

                Account account = DatabaseLayer.getSharedLayer().getAccountByGID(accountGid);
                accounts_tmp.add(account);
            }

            // Each lookup adds one element, even when it is null, so the sizes always match here
            // and the replacement always happens.
            if (accounts_tmp.size() == accounts.size())
            {
                accounts.clear();
                accounts.addAll(accounts_tmp);
            }
        }

        // The filter runs over the user's own accounts, so entries that are not among them are
        // dropped. An empty input gives an empty filtered list.
        List<Account> filteredAccounts = new ArrayList<Account>();
        if (!accounts.isEmpty()){

            for (Account account : user.getAccounts())
            {
                if (accounts.get(0) instanceof String)
                {
                    if (accounts.contains(account.getGID()))
                        filteredAccounts.add(account);
                }
                else if (accounts.get(0) instanceof Account)
                {
                    if (accounts.contains(account))
                        filteredAccounts.add(account);
                }
            }
        }

        // Sorting by name fixes which account sets the starting currency and the order in which
        // transactions are gathered.
        List<Account> sortedAccounts = ArrayHelper.sortAccountArray(filteredAccounts, "name", true);

        ArrayList<Transaction> finalTransactionsArray = new ArrayList<Transaction>();
        ArrayList<TransactionDTO> transactionsDTOArray = new ArrayList<TransactionDTO>(); //objects for Report
        String currencyName =  sortedAccounts.get(0).getCurrencyName();
        boolean needConvertCurrencies = false;

        // A single differing currency switches the whole report to the app's default currency and
        // turns on conversion for every amount.
        for (int i = 1; i < sortedAccounts.size(); i++)
        {
            if (!sortedAccounts.get(i).getCurrencyName().equals(currencyName))
            {
                needConvertCurrencies = true;
                currencyName = user.getAppSettings().getDefaultCurrency();
                break;
            }
        }

        for (int i = 0; i < sortedAccounts.size(); i++)
        {
            Account account = sortedAccounts.get(i);

            // Bit 4 is cleared or set according to includeSheduledTransactions, whatever the
            // account's display mode says.
            int transactionStatus = Account.balanceDisplayModeFromTransactionsStatus(account.getBalanceDisplayMode());
            if (!includeSheduledTransactions.booleanValue())
            {
                transactionStatus = transactionStatus & ~Transaction.TransactionStatusEnum.TransactionStatusForecasted;
            }
            else
            {
                transactionStatus = transactionStatus | Transaction.TransactionStatusEnum.TransactionStatusForecasted;
            }

            // the report's own date range is used here, not the method arguments
            List<Transaction> allTransactions = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(account,
                    this.fromDate, this.toDate, transactionStatus);

            if (allTransactions.size() > 0)
            {
                finalTransactionsArray.addAll(allTransactions);
            }
            // Both branches sum the same balances. They differ only in that this one converts the
            // per-account total and the opening balance into the report currency before adding
            // them.
            if (needConvertCurrencies)
            {
                double initialNetworth_tmp = 0.0;

                // Status 2 transactions before the range are always counted in the starting
                // networth.
                List<Transaction> transactionsBefore = DatabaseLayer.getSharedLayer().fetchTransactionsBeforeDate(this.fromDate, account, Transaction.TransactionStatusEnum.TransactionStatusCleared);
                for (Transaction transaction : transactionsBefore)
                {
                    initialNetworth_tmp += transaction.getAmount();
                }

                // Status 1 transactions are added only when the status is exactly 3. Those after
                // toDate are counted too, not only those before fromDate.
                if (transactionStatus == Transaction.TransactionStatusEnum.TransactionStatusAll)
                {
                    List<Transaction> transactionsBefore_t1 = DatabaseLayer.getSharedLayer().fetchTransactionsBeforeDate(this.fromDate, account, Transaction.TransactionStatusEnum.TransactionStatusPending);
                    for (Transaction transaction : transactionsBefore_t1)
                    {
                        initialNetworth_tmp += transaction.getAmount();
                    }

                    List<Transaction> transactionsAfterto_t1 = DatabaseLayer.getSharedLayer().fetchTransactionsAfterDate(this.toDate, account, Transaction.TransactionStatusEnum.TransactionStatusPending);
                    for (Transaction transaction : transactionsAfterto_t1)
                    {
                        initialNetworth_tmp += transaction.getAmount();
                    }
                }

                double convertedInitBalance_tmp = CurrencyConverter.convertCurrency(currencyName, account.getCurrencyName(), initialNetworth_tmp);
                double convertedOpeningBalance_tmp = CurrencyConverter.convertCurrency(
                           currencyName,
                           account.getCurrencyName(),
                           account.getOpeningBalance());

               initialNetworth = initialNetworth + (convertedInitBalance_tmp + convertedOpeningBalance_tmp) ;
            }
            else
            {
                double initialNetworth_tmp = 0.0;

                List<Transaction> transactionsBefore = DatabaseLayer.getSharedLayer().fetchTransactionsBeforeDate(this.fromDate, account, Transaction.TransactionStatusEnum.TransactionStatusCleared);
                for (Transaction transaction : transactionsBefore)
                {
                    initialNetworth_tmp += transaction.getAmount();
                }

                if (transactionStatus == Transaction.TransactionStatusEnum.TransactionStatusAll)
                {
                    List<Transaction> transactionsBefore_t1 = DatabaseLayer.getSharedLayer().fetchTransactionsBeforeDate(this.fromDate, account, Transaction.TransactionStatusEnum.TransactionStatusPending);
                    for (Transaction transaction : transactionsBefore_t1)
                    {
                        initialNetworth_tmp += transaction.getAmount();
                    }

                    List<Transaction> transactionsAfterto_t1 = DatabaseLayer.getSharedLayer().fetchTransactionsAfterDate(this.toDate, account, Transaction.TransactionStatusEnum.TransactionStatusPending);
                    for (Transaction transaction : transactionsAfterto_t1)
                    {
                        initialNetworth_tmp += transaction.getAmount();
                    }
                }
                initialNetworth += (account.getOpeningBalance() + initialNetworth_tmp);
            }
        }

        // The out-parameter is filled before the running loop below changes initialNetworth.
        if (outInitialNetworth != null && outInitialNetworth.size() == 1)
        {
            outInitialNetworth.set(0, NumberHelper.doubleNumber(initialNetworth));
        }
        List<Transaction> transactionsToProcess = new ArrayList<Transaction>(finalTransactionsArray);
        // The running balance depends on this ordering. Transactions from different accounts are
        // interleaved by date.
        Collections.sort(transactionsToProcess, Transaction.sortTransactionsByDate);
        for (int j = 0; j < transactionsToProcess.size(); j++)
        {
            Transaction tranaction = transactionsToProcess.get(j);

            // Void cheques get no DTO and do not move the balance.
            if (tranaction.isVoidCheque())
                continue;

            double amount = tranaction.getAmount();
            if (needConvertCurrencies)
            {
                Account fromAccount = tranaction.getSenderAccount();
                Account toAccount = tranaction.getAccount();
                // A transfer between accounts in different currencies is counted as the net gain
                // or loss in the report currency. For example, a sender amount of 90 at rate 0.9
                // gives a base of 100 in the sender currency. The deposit side is taken as
                // -(sender amount × rate) in the receiving currency, and the result is the
                // converted deposit minus the converted base.
                if (tranaction.getTransactionType().equals("TransferDepositTransaction")
                        && fromAccount != null && toAccount != null && !fromAccount.getCurrencyName().equals(toAccount.getCurrencyName()))
                {   //need to calculate only difference for original transaction and its sender
                    Transaction fromTransaction = tranaction.getSenderTransaction();
                    String fromCurrency = fromAccount.getCurrencyName();
                    String toCurrency = toAccount.getCurrencyName();

                    double baseAmount = tranaction.getAmount() / fromTransaction.getCurrencyExchangeRate();

                    double valueForSecondTransaction = -(fromTransaction.getAmount() * fromTransaction.getCurrencyExchangeRate());

                    baseAmount = CurrencyConverter.convertCurrency(currencyName, fromCurrency, baseAmount);

                    amount = CurrencyConverter.convertCurrency(currencyName, toCurrency, valueForSecondTransaction) - baseAmount;
                }
                else
                {
                    // Every other transaction is converted from its own account's currency into
                    // the report currency.
                    amount = CurrencyConverter.convertCurrency(currencyName, toAccount.getCurrencyName(), amount);
                }
            }

            final TransactionDTO transactionDto = new TransactionDTO();
            transactionDto.copyDataFromTransaction(tranaction);

            // A withdrawal whose recipient is also in the report leaves networth unchanged,
            // because money only moves between included accounts. The paired deposit is handled by
            // the next check.
            boolean recipientIsForReport = (tranaction.getTransactionType().equals("TransferWithdrawTransaction")
                   && accounts.contains(tranaction.getRecipientAccount())) ? false : true;

            // A deposit from an included sender in the same currency is skipped for the same
            // reason. Cross-currency deposits are still applied, because only their exchange
            // difference is counted above.
            boolean senderIsForReport = (tranaction.getTransactionType().equals("TransferDepositTransaction")
                   && accounts.contains(tranaction.getSenderAccount())
                   && tranaction.getSenderAccount().getCurrencyName().equals(tranaction.getAccount().getCurrencyName())) ? false : true;

            if (recipientIsForReport && senderIsForReport)
            {
                double networthAfter = initialNetworth + amount;
                transactionDto.setAccountBalanceAfter(networthAfter);
                transactionDto.setAccountBalanceBefore(initialNetworth);
                initialNetworth = networthAfter;
            }
            else
            {
                transactionDto.setAccountBalanceAfter(initialNetworth);
                transactionDto.setAccountBalanceBefore(initialNetworth);
            }

            transactionsDTOArray.add(transactionDto);
        }

        return transactionsDTOArray;
    }

    /**
     * Returns the single currency shared by every account and budget named by GID in the filters.
     * With no such objects, or with mixed currencies, it falls back to the default currency. GIDs
     * that match nothing, and non-string filter objects, are ignored.
     */
    private String calculateReportCurrencyFromFilters(List<TransactionsFilter> usedFiltersArray)
    {
        String reportCurrencyName = null;
        final User user = getUser();
        final List<String> currenciesArray = new ArrayList<String>();

        for (TransactionsFilter filter : usedFiltersArray)
        {
            for (Object filterTmp : filter.getFilterObjectsArray())
            {
                if (filterTmp instanceof String)
                {
                    String filterGid = (String)filterTmp;

                    if (filter instanceof TransactionsFilterByAccounts)
                    {
                        Account account = null;

                        for (Account tmp : user.getAccounts())
                        {
                            if (tmp.getGID().equals(filterGid))
                            {
                                account = tmp;
                                break;
                            }
                        }

                        if (account != null)
                        {
                            if (!currenciesArray.contains(account.getCurrencyName()))
                            {
                                currenciesArray.add(account.getCurrencyName());
                            }
                        }
                    }
                    else if (filter instanceof TransactionsFilterByBudgets) {
                        Budget budget = null;

                        for (Budget tmp : user.getBudgets())
                        {
                            if (tmp.getGID().equals(filterGid))
                            {
                                budget = tmp;
                                break;
                            }
                        }

                        if (budget != null)
                        {
                            if (!currenciesArray.contains(budget.getCurrencyName()))
                            {
                                currenciesArray.add(budget.getCurrencyName());
                            }
                        }
                    }
                }
            }
        }

        if (currenciesArray.size() == 1)
        {
            reportCurrencyName = currenciesArray.get(0);
        }
        else
        {
            reportCurrencyName = user.getAppSettings().getDefaultCurrency();
        }

        return reportCurrencyName;
    }

    /**
     * Builds the sorted boundary dates that split the report range into budget periods. A null
     * budget gives an empty list.
     */
    private ArrayList<Date> datesArrayForBudgetPeriods(Budget budget)
    {
        final ArrayList<Date> array = new ArrayList<Date>();
        if (null == budget)
            return array;

        // A budget that starts after the range ends gives just the range endpoints.
        if (DateHelper.isDateEarlierThanDate(this.toDate, budget.getStartDate()))
        {
            array.add(this.fromDate);
            array.add(this.toDate);

            return array;
        }

        // A non-repeating budget adds its start and end only where they fall inside the range. The
        // list can hold fromDate twice.
        if (!budget.getIsRepeatable())
        {
            // simple arrays here
            if (DateHelper.isDateLaterOrSameAsDate(this.fromDate, budget.getStartDate()))
            {
                array.add(this.fromDate);
                array.add(this.fromDate);
            }
            else
            {
                array.add(this.fromDate);

                array.add(budget.getStartDate());
            }

            if (DateHelper.isDateEarlierThanDate(this.toDate, budget.getEndDate()))
            {
                array.add(this.toDate);
            }
            else
            {
                array.add(budget.getEndDate());
                array.add(this.toDate);
            }
            return array;

        }
        // repeatable budget: add every period start date that lies inside the range
        int startIndex = DateHelper.numberOfPeriodsFromStartDate(budget.getStartDate(), this.fromDate, budget.getDurationUnits(), budget.getDuration());

        // fromDate is added only when the budget has already started by then.
        if (DateHelper.isDateEarlierOrSameAsDate(budget.getStartDate(), this.fromDate))
        {
            array.add(this.fromDate);
        }


        Date tmp = budget.startDateForPeriodNum(startIndex);
        while (DateHelper.isDateEarlierThanDate(tmp, this.toDate))
        {
            if (DateHelper.isDateLaterThanDate(tmp, this.fromDate))
            {
                array.add(tmp);
            }

            startIndex++; // move next
            tmp = budget.startDateForPeriodNum(startIndex);
        }

        array.add(this.toDate);

        // Sorting is needed because fromDate may be added after nothing, or be missing, while the
        // period dates are in ascending order.
        final ArrayList<Date> sortedArray = new ArrayList<Date>(array);
        Collections.sort(sortedArray);
        return new ArrayList<Date>(sortedArray);
    }

    /**
     * Returns the default value for the first matching option bit, checked in the fixed order
     * below, given the report type in optionsFlag. args key 1 holds a custom filter type and key
     * 128 a custom period type. Non-Integer values count as 0, and null is returned when no bit
     * matches.
     */
    public static Object defaultValueForReportOption(int reportOption, int optionsFlag, int filterType, Map<Integer, Object> args)
    {
        int customFilterType = 0, customPeriodType = 0;

        if (args.containsKey(1) && args.get(1) instanceof Integer)
            customFilterType = (Integer) args.get(1);

        if (args.containsKey(128) && args.get(128) instanceof Integer)
            customPeriodType = (Integer) args.get(128);

        // Bit 1 is checked first, so it takes priority over every other bit set in reportOption.
        if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportMainDataTypeOptionVisible) != 0)
        {
            switch (optionsFlag) {
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone:
                    if (filterType == 256)
                        return 256;
                    if (filterType == 512)
                        return 512;

                    return 1;
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBalanceOverTime:
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast:
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth:
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics:
                    return 1;
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance:
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets:
                    return 2;
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories:
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime:
                    return filterType == 1 ? 4 : 8;
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees:
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime:
                    return filterType == 1 ? 16 : 32;
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesDrilldown:
                    return customPeriodType != 0 ? 4 : 8;
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss:
                    return 1;
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareTags:
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTime:
                    return filterType == 1 ? 64 : 128;
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTimeSpreadsheet:
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTimeSpreadsheet:
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTimeSpreadsheet:
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverCategoriesSpreadsheet:
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTagsSpreadsheet:
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTagsSpreadsheet:
                    return filterType == 1 ? 256 : 512;
                default:
                    return 1;
            }
        }

        if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportAccountsOptionVisible) != 0)
        {
            return ObdeTraManager.sharedManager().getUser().accountsArray();
        } else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportBudgetsOptionVisible) != 0) {
            final List<Budget> allBudgets = ObdeTraManager.sharedManager().getUser().budgetsArray();
            // For optionsFlag 5, a budget is preselected only when exactly one exists. Otherwise
            // nothing is selected.
            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance)
            {
                if (allBudgets.size() == 1)
                {
                    ArrayList<Budget> arr = new ArrayList<Budget>();
                    arr.add(allBudgets.get(0));
                    return arr;
                }
                else
                {
                    return new ArrayList<Budget>();
                }

            }

            return allBudgets;
        }
        else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportExpenseOrIncomeOptionVisible) != 0)
        {
            return 1;
        }
        else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportChartTypeOptionVisible) != 0)
        {
            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone)
            {
                // Custom filter types 256 and 512 have no default and return null.
                if (customFilterType != CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses && customFilterType != CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes)
                {
                    if (customFilterType == CustomReportMainDataType.CustomReportMainDataTypeAccounts)
                        return 1;
                    if (customFilterType == CustomReportMainDataType.CustomReportMainDataTypeBudgets)
                        return 2;
                    return 4;
                }
                return null;
            }

            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories || optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees || optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareTags)
                return 4;

            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime || optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime || optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTime)
                return 2;

            return 1;
        }
        else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportGroupGraphLinesOptionVisible) != 0)
        {
            return 1;
        }
        else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportIncludeBillsOptionVisible) != 0)
        {
            return 0;
        }
        else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportBreakdownByOptionVisible) != 0)
        {
            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone)
            {
                if (customFilterType == CustomReportMainDataType.CustomReportMainDataTypeBudgets)
                    return 15;
                return 2;
            }
            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCashflow)
                return 2;
            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance)
                return 15;
            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime)
                return 2;
            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime)
                return 2;
            return 2;
        }
        else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportForPeriodOptionVisible) != 0)
        {
            int segmentFlag = 0;

            // The segment flag may be stored as an Integer or a Boolean. Either non-zero or true
            // returns 10 before the optionsFlag checks.
            if (args.containsKey(65536))
            {
                if (args.get(65536) instanceof Integer)
                    segmentFlag = (Integer) args.get(65536);
                else if (args.get(65536) instanceof Boolean)
                    segmentFlag = ((Boolean) args.get(65536)).booleanValue() ? 1 : 0;
            }

            if (segmentFlag != 0)
                return 10;

            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories || optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees || optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets || optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesDrilldown)
                return 0;

            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics)
                return 7;

            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime || optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime || optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTime)
                return 2;

            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss)
                return 5;

            return 2;
        }
        else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportCategoriesOptionVisible) != 0)
        {
            int categoryTypeNum = Category.CategoryTypeEnum.CategoryTypeExpenses;

            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime)
                return new ArrayList<Object>();

            // A present but zero custom period type selects category type 2 ahead of the
            // optionsFlag rules.
            if (args.containsKey(128) && customPeriodType == 0)
            {
                categoryTypeNum = Category.CategoryTypeEnum.CategoryTypeIncomes;
            }
            else if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories)
            {
                if (filterType != 1)
                {
                    categoryTypeNum = Category.CategoryTypeEnum.CategoryTypeIncomes;
                }
            }
            else if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees && filterType != 1)
            {
                categoryTypeNum = Category.CategoryTypeEnum.CategoryTypeIncomes;
            }

            return ObdeTraManager.sharedManager().getAllCategoriesWithType(categoryTypeNum);
        }
        else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportCategoriesAdditionalOptionVisible) != 0)
        {
            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss)
            {
                return ObdeTraManager.sharedManager().getAllCategoriesWithType(Category.CategoryTypeEnum.CategoryTypeIncomes);
            }
            return new ArrayList<Object>();
        }
        else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportPayeesOptionVisible) != 0)
        {
            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime)
                return new ArrayList<Object>();
            return ObdeTraManager.sharedManager().getUser().payeesSortedArray();
        } else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportTagsOptionVisible) != 0) {
            if (optionsFlag == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTime)
                return new ArrayList<Object>();

            return ObdeTraManager.sharedManager().getUser().getTagsArray();
        }
        else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportTagsPredicateOptionVisible) != 0)
        {
            return "";
        } else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportRowsDataTypeOptionVisible) != 0) {
            switch (optionsFlag) {
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverCategoriesSpreadsheet:
                    return CustomReportVisibleOptions.CustomReportPayeesOptionVisible;
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTagsSpreadsheet:
                    return CustomReportVisibleOptions.CustomReportCategoriesOptionVisible;
                case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTagsSpreadsheet:
                    return CustomReportVisibleOptions.CustomReportPayeesOptionVisible;
            }
            return CustomReportVisibleOptions.CustomReportCategoriesOptionVisible;

        }
        else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportRowsDataOptionVisible) != 0) {

                // These cases delegate to the 1024 or 512 option. Other flags re-enter with the
                // option value stored in args under this bit. A missing value gives option 0,
                // which matches no bit and so returns null.
                switch (optionsFlag) {
                    case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverCategoriesSpreadsheet:
                        return defaultValueForReportOption(CustomReportVisibleOptions.CustomReportPayeesOptionVisible, optionsFlag, filterType, args);
                    case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTagsSpreadsheet:
                        return defaultValueForReportOption(CustomReportVisibleOptions.CustomReportCategoriesOptionVisible, optionsFlag, filterType, args);
                    case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTagsSpreadsheet:
                        return defaultValueForReportOption(CustomReportVisibleOptions.CustomReportPayeesOptionVisible, optionsFlag, filterType, args);
                    default: {
                        int customPeriodTypeTmp = 0;

                        if (args.containsKey(reportOption) && args.get(reportOption) instanceof Integer)
                            customPeriodTypeTmp = (Integer) args.get(reportOption);

                        return defaultValueForReportOption(customPeriodTypeTmp, optionsFlag, filterType, args);
                    }

                }
        } else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportColsDataTypeOptionVisible) != 0) {

                switch (optionsFlag) {
                    case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverCategoriesSpreadsheet:
                        return CustomReportVisibleOptions.CustomReportCategoriesOptionVisible;
                    case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTagsSpreadsheet:
                        return CustomReportVisibleOptions.CustomReportTagsOptionVisible;
                    case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTagsSpreadsheet:
                        return CustomReportVisibleOptions.CustomReportTagsOptionVisible;
                    default:
                        return CustomReportVisibleOptions.CustomReportPayeesOptionVisible;
                }
        } else if (OPTION_ON(reportOption, CustomReportVisibleOptions.CustomReportColsDataOptionVisible) != 0) {

                // As with bit 4, flags 19 to 21 redirect to fixed options and the rest re-enter
                // with the value stored in args. Recursion stops unless that stored value again
                // contains bit 16 and maps to itself.
                switch (optionsFlag) {
                    case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverCategoriesSpreadsheet:
                        return defaultValueForReportOption(CustomReportVisibleOptions.CustomReportCategoriesOptionVisible, optionsFlag, filterType, args);
                    case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTagsSpreadsheet:
                        return defaultValueForReportOption(CustomReportVisibleOptions.CustomReportTagsOptionVisible, optionsFlag, filterType, args);
                    case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTagsSpreadsheet:
                        return defaultValueForReportOption(CustomReportVisibleOptions.CustomReportTagsOptionVisible, optionsFlag, filterType, args);
                    default:
                        break;
                }

            int defaultReportOption = 0;

            if (args.containsKey(reportOption) && args.get(reportOption) instanceof Integer)
                defaultReportOption = (Integer) args.get(reportOption);

            // Any exception from the nested call is rethrown unchanged.
            try {
                return defaultValueForReportOption(defaultReportOption, optionsFlag, filterType, args);
            } catch (Throwable th) {
                throw th;
            }
        }

        return null;
    }

	/**
	 * Builds one filter from the options map for the given option code; an unknown code returns
	 * null. Each list case keeps only the GIDs of the matching type and checks only the first
	 * element's type, so a list of another type, a missing key or an empty list all yield a filter
	 * with an empty list.
	 */
	public static TransactionsFilter filterForReportVisibleOption(int visibleOption, Map<Integer, Object> optionsData) {
		TransactionsFilter transactionsFilter = null;
		Object optionValue = null;

		if (optionsData.containsKey(visibleOption)) {
			optionValue = optionsData.get(visibleOption);
		}
		switch (visibleOption) {
			case CustomReportVisibleOptions.CustomReportAccountsOptionVisible: // accounts
				List<String> accountsArray = new ArrayList<>();
				if (optionValue instanceof ArrayList<?> && !(((ArrayList<?>) optionValue).isEmpty())) {
					if (((ArrayList<?>) optionValue).get(0) instanceof Account) {
						ArrayList<Account> accountsArrayTemp = (ArrayList<Account>) optionValue;
						for (Account account : accountsArrayTemp) {
							accountsArray.add(account.getGID());
						}
					}
				}
				transactionsFilter = TransactionsFilterByAccounts.transactionFilterForUser(null, accountsArray);
				break;
			case CustomReportVisibleOptions.CustomReportBudgetsOptionVisible: // budgets
				List<String> budgetsArray = new ArrayList<>();
				if (optionValue instanceof ArrayList<?> && !(((ArrayList<?>) optionValue).isEmpty())) {
					if (((ArrayList<?>) optionValue).get(0) instanceof Budget) {
						ArrayList<Budget> budgetsArrayTemp = (ArrayList<Budget>) optionValue;
						for (Budget budget : budgetsArrayTemp) {
							budgetsArray.add(budget.getGID());
						}
					}
				}
				transactionsFilter = TransactionsFilterByBudgets.transactionFilterForUser(null, budgetsArray);
				break;
			case CustomReportVisibleOptions.CustomReportCategoriesOptionVisible: // categories
				List<String> categoriesArray = new ArrayList<>();
				if (optionValue instanceof ArrayList<?> && !(((ArrayList<?>) optionValue).isEmpty())) {
					if (((ArrayList<?>) optionValue).get(0) instanceof Category) {
						boolean hasNoCategory = false;

						ArrayList<Category> categoriesArrayTemp = (ArrayList<Category>) optionValue;
						for (Category category : categoriesArrayTemp) {
							categoriesArray.add(category.getGID());
						}

						// If the localized uncategorized entry is among the selected categories,
						// the "none" marker is added so transactions without a category also
						// match. A null entry would already have failed on getGID in the loop
						// above.
						for (Category category : categoriesArrayTemp) {
							if (category != null && category.getName().equals(ObdeTraManager.sharedManager().LSTR("LBL_UNCAT_TRANSACTIONS"))) {
								hasNoCategory = true;
								break;
							}
						}
						if (hasNoCategory) {
							categoriesArray.add("none");
						}
					}
				}
				transactionsFilter = TransactionsFilterByCategories.transactionFilterForUser(null, categoriesArray);
				break;
			case CustomReportVisibleOptions.CustomReportPayeesOptionVisible: // payees
				List<String> payeesArray = new ArrayList<>();
				if (optionValue instanceof ArrayList<?> && !(((ArrayList<?>) optionValue).isEmpty())) {
					if (((ArrayList<?>) optionValue).get(0) instanceof Payee) {
						ArrayList<Payee> payeesArrayTemp = (ArrayList<Payee>) optionValue;
						for (Payee payee : payeesArrayTemp) {
							payeesArray.add(payee.getGID());
						}
					}
				}
				transactionsFilter = TransactionsFilterByPayees.transactionFilterForUser(null, payeesArray);
				break;
			case CustomReportVisibleOptions.CustomReportTagsOptionVisible: // tags
				List<String> tagsArray = new ArrayList<>();
				if (optionValue instanceof ArrayList<?> && !(((ArrayList<?>) optionValue).isEmpty())) {
					if (((ArrayList<?>) optionValue).get(0) instanceof Tag) {
						ArrayList<Tag> tagsArrayTemp = (ArrayList<Tag>) optionValue;
						for (Tag tag : tagsArrayTemp) {
							tagsArray.add(tag.getGID());
						}
					}
				}
				transactionsFilter = TransactionsFilterByTags.transactionFilterForUser(null, tagsArray);
				break;
			case CustomReportVisibleOptions.CustomReportTagsPredicateOptionVisible: // tags predicate
				transactionsFilter = TransactionsFilterByTagsPredicate.transactionFilterForUser(null,
						optionValue != null ? ArrayHelper.asList((String) optionValue) : null);
				break;
			case CustomReportVisibleOptions.CustomReportBreakdownByOptionVisible: // spreadsheet
				List spreadSheetsArray = new ArrayList<>();
				int parentReportOption = 0;
				// The parent report option is read from key 1; when it is 256 or 512 the option
				// value is used as a period and must be an Integer, otherwise it is wrapped in a
				// one-element list for a generic filter.
				if (optionsData.containsKey(1)) {
					if (optionsData.get(1) instanceof Integer) {
						parentReportOption = (int) optionsData.get(1);
					}
				}

				if (parentReportOption == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses || parentReportOption == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes) {
					TransactionsFilterBySpreadSheetPeriod transactionsFilterBySpreadSheetPeriod = TransactionsFilterBySpreadSheetPeriod.transactionFilter();
					transactionsFilterBySpreadSheetPeriod.setPeriod((Integer) optionValue);
					transactionsFilter = transactionsFilterBySpreadSheetPeriod;
				} else {
					spreadSheetsArray.add(optionValue);
					transactionsFilter = TransactionsFilter.transactionFilterForUser(null, spreadSheetsArray);
				}
				break;
		}
		return transactionsFilter;
	}

	private List<Transaction> filteredTransactionsForUser(User user, List<TransactionsFilter> transactionsFiters, boolean isExpense) throws Exception {
		//1st filter's transactions by date

		TransactionsFilterByDatesRange transactionsFiterByDate = TransactionsFilterByDatesRange.transactionFilterForUser(user);

		transactionsFiterByDate.setFromDate(fromDate);
		transactionsFiterByDate.setToDate(toDate);


		// Dates are applied first, so every later filter only narrows this date-limited list, in
		// the order given.
		List<Transaction> filteredTransactions = transactionsFiterByDate.filterTransactions();

		for (TransactionsFilter transactionsFilter : transactionsFiters) {
			transactionsFilter.setUser(user);
			if (transactionsFilter.isValid()) {
				TransactionsFilter transactionFilter;
				// Account filters are swapped for a balance display mode filter on the same
				// objects unless scheduled transactions are included.
				if (transactionsFilter instanceof TransactionsFilterByAccounts)
					transactionFilter = (!includeSheduledTransactions) ? TransactionsFilterByAccountBalanceDisplayMode.transactionFilterForUser(user, transactionsFilter.getFilterObjectsArray()) : transactionsFilter;
				else transactionFilter = transactionsFilter;
				// Only filters that declare a public setIsExpense receive the flag; for any other
				// filter the lookup throws and is ignored. The flag is set on the original filter,
				// not on a substitute account filter.
				try {
					Method isExpenseMethod = transactionsFilter.getClass().getMethod("setIsExpense", boolean.class);
					if (isExpenseMethod != null) {
						isExpenseMethod.setAccessible(true);
						isExpenseMethod.invoke(transactionsFilter, isExpense);
					}
				} catch (Exception e) {
					// the filter has no setIsExpense method
				}

				filteredTransactions = transactionFilter.filterTransactionsFromArray(filteredTransactions);
			} else {
				// Any filter that is not valid aborts the whole report rather than being skipped.
				throw new Exception("Filters array is empty");
			}
		}

		return filteredTransactions;
	}

	/**
	 * Builds a single-series chart from only those accounts that are both in the account filter
	 * and marked for inclusion in net worth. Without an account filter no accounts are used.
	 */
	private void generatePredefinedNetworthReport() {
		ArrayList<Double> accountsBalance = new ArrayList<>();
		// A one-element list used as an output slot; the networth calculation is expected to write
		// the starting balance into index 0, which the chart series then reads.
		accountsBalance.add(0.0);

		TransactionsFilterByAccounts accountFilter = (TransactionsFilterByAccounts) getTransactionFilterOfClass(TransactionsFilterByAccounts.class);
		List<Object> networthAccountsArray = new ArrayList<>();

		for (Account account : getUser().getAccounts()) {
			if (accountFilter != null) {
				if (accountFilter.filterObjectsArray.contains(account.getGID())) {
					Boolean includeInNetworth = account.getIncludeInNetworth();
					if (includeInNetworth) networthAccountsArray.add(account);
				}
			}
		}

		List<TransactionDTO> transactionsArray = calculateNetworthTransactionsFromDate(getFromDate(), getToDate(), networthAccountsArray, accountsBalance);
		transactionsRootGroup = TransactionsGroup.groupWithName(null, transactionsArray);
		transactionsRootGroup.setSubGroupesArray(null);
		transactionsRootGroup.setGroupColor(MWColorHelper.predefinedColor(0));

		ChartViewDataSeries chartSerie = buildChartViewDataSerieWithName(null, transactionsArray, accountsBalance.get(0));
		chartSerie.currencyName = currencyName;
		chartSerie.seriesColor = MWColorHelper.predefinedColor(0);
		chartViewData = ChartViewData.chartViewDataWithSeries(Arrays.asList(chartSerie));
	}

	/**
	 * Builds a table-only report of incomes, then spending, each with a header, its category
	 * groups, a total footer and a blank row. The chart is cleared at the end.
	 */
	private void generatePredefinedProfitAndLossReport() throws Exception {
		User currentUser = getUser();
		ObdeTraManager obdeTraManager = ObdeTraManager.sharedManager();

		//generate predefined categories arrays
		getTransactionsSubFilters();
		TransactionsFilterByCategories firstCategoryFilterObject = (TransactionsFilterByCategories) getTransactionFilterOfClass(TransactionsFilterByCategories.class);
		firstCategoryFilterObject.setUser(currentUser);
		List<Category> spendingCategoriesArray = new ArrayList<>();
		spendingCategoriesArray.clear();

		//compare with preffilters
		for (Object obj : firstCategoryFilterObject.userFilterObjectsArray()) {
			if (obj instanceof Category)
				spendingCategoriesArray.add((Category) obj);
		}

		//read 2nd categories filter
		ArrayList<TransactionsFilterByCategories> t2ndCategoryFiltersArray = new ArrayList<>();
		ArrayList<TransactionsFilter> arrayFilters = convertByteArrayToArrayList(filtersArray);
		for (TransactionsFilter filter : arrayFilters) {
			if (filter instanceof TransactionsFilterByCategories)
				t2ndCategoryFiltersArray.add((TransactionsFilterByCategories) filter);
		}

		// The last categories filter in the stored filters array is taken as the income filter;
		// the first one found by class lookup is the spending filter. An empty list throws here,
		// so a stored profit and loss report must hold at least one categories filter.
		TransactionsFilterByCategories secondCategoryFilterObject = t2ndCategoryFiltersArray.get(t2ndCategoryFiltersArray.size() - 1);
		secondCategoryFilterObject.setUser(currentUser);
		List<Category> incomeCategoriesArray = new ArrayList<>();
		incomeCategoriesArray.clear();

		//compare with preffilters
		for (Object obj : secondCategoryFilterObject.userFilterObjectsArray()) {
			if (obj instanceof Category)
				incomeCategoriesArray.add((Category) obj);
		}

		//mount mergedFiltersArray, reportFiltersArray
		ArrayList<TransactionsFilter> mergedFiltersArray;
		ArrayList<TransactionsFilter> reportFiltersArray = new ArrayList<>();
		ArrayList<TransactionsFilter> categoryFiltersArray = new ArrayList<>();
		mergedFiltersArray = convertByteArrayToArrayList(getFiltersArray());
		for (TransactionsFilter transactionsFilter : mergedFiltersArray) {
			if (transactionsFilter instanceof TransactionsFilterByCategories)
				categoryFiltersArray.add(transactionsFilter);
		}
		// The first two stored filters are taken to be the spending and income category filters;
		// only the filters after them are passed on to the two sub-reports. With two or fewer
		// filters the sub-reports get an empty filter list.
		if (mergedFiltersArray.size() > 2)
			reportFiltersArray = new ArrayList<>(mergedFiltersArray.subList(2, mergedFiltersArray.size()));

		//spendings
		CustomReport spendReport = obdeTraManager.createCompareCategoriesReportForUser(currentUser, true, spendingCategoriesArray, reportFiltersArray, 0, predefinedDatesPeriod, fromDate, toDate,
				includeSheduledTransactions);

		spendReport.calculateReportData();

		spendReport.transactionsRootGroup.filterSubGroupsRecursiveUsingBlock(new TransactionsGroup.FilterSubgroupsRecursiveInterface() {
			@Override
			public boolean checkCondition(TransactionsGroup transGroup) {
				return (transGroup.getTransactionsArray() != null && !transGroup.getTransactionsArray().isEmpty()) || (transGroup.getSubGroupesArray() != null && !transGroup.getSubGroupesArray().isEmpty());
			}
		});

		if (spendReport.getState() != ReportDTO.ReportState.ReportStatePopulateDone)
			spendReport.transactionsRootGroup = null;

		//incomes
		CustomReport incomeReport = obdeTraManager.createCompareCategoriesReportForUser(currentUser, false, incomeCategoriesArray, reportFiltersArray, 0, predefinedDatesPeriod, fromDate, toDate,
				includeSheduledTransactions);

		incomeReport.calculateReportData();
		if (incomeReport.transactionsRootGroup != null) {
			incomeReport.transactionsRootGroup.filterSubGroupsRecursiveUsingBlock(new TransactionsGroup.FilterSubgroupsRecursiveInterface() {
				@Override
				public boolean checkCondition(TransactionsGroup transGroup) {
					return (transGroup.getTransactionsArray() != null && !transGroup.getTransactionsArray().isEmpty()) || (transGroup.getSubGroupesArray() != null && !transGroup.getSubGroupesArray().isEmpty());
				}
			});
		}

		if (incomeReport.getState() != ReportDTO.ReportState.ReportStatePopulateDone)
			incomeReport.transactionsRootGroup = null;

		//create total results
		transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
		List<TransactionsGroup> rootSubGroups = new ArrayList<>();

		//INCOMES StartHeader
		TransactionsGroup incomesStartHeader = TransactionsGroup.groupWithName(obdeTraManager.LSTR("BTN_INCOMES"), null);
		incomesStartHeader.setGroupTableViewCellStyle(1);
		rootSubGroups.add(incomesStartHeader);

		//add incomesSubGroups
		ArrayList<TransactionsGroup> incomesSubGroups = new ArrayList<>();
		// This dereferences the income root group even when it was set to null because the report
		// state was not 3, so that case throws here.
		incomeReport.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(incomesSubGroups);
		for (int i = 0; i < incomesSubGroups.size(); i++) {
			TransactionsGroup group = incomesSubGroups.get(i);
			// Only the first two values and names are kept for each income group, matching the
			// amount and currency pair used by the footer rows below. A group with fewer than two
			// values throws here.
			group.setGroupValuesArray(new ArrayList<>(group.getGroupValuesArray().subList(0, 2)));
			group.setGroupValuesNamesArray(new ArrayList<>(group.getGroupValuesNamesArray().subList(0, 2)));
		}
		if (incomeReport.transactionsRootGroup.getSubGroupesArray() != null && !incomeReport.transactionsRootGroup.getSubGroupesArray().isEmpty())
			rootSubGroups.addAll(incomeReport.transactionsRootGroup.getSubGroupesArray());

		//create TOTAL INCOMES section
		TransactionsGroup incomesFooter = TransactionsGroup.groupWithName(obdeTraManager.LSTR("LBL_TOTAL_INCOMES"), null);
		double incomesTotal = (incomeReport.transactionsRootGroup.getGroupAmount() != null) ? incomeReport.transactionsRootGroup.getGroupAmount() : 0;
		List<Object> amountTotal = new ArrayList<>();
		// The displayed total is the absolute value, while the group amount below keeps the sign
		// for totals and styling.
		amountTotal.add(Math.abs(incomesTotal));
		amountTotal.add(currencyName);
		incomesFooter.setGroupValuesArray(amountTotal);

		List<Object> amountTotalNames = new ArrayList<>();
		amountTotalNames.add("AMOUNT_TOTAL");
		amountTotalNames.add("CURRENCY_NAME");
		incomesFooter.setGroupValuesNamesArray(amountTotalNames);
		incomesFooter.setGroupTableViewCellStyle(4);
		incomesFooter.setGroupAmount(incomesTotal);
		incomesFooter.setGroupAmountPercent(100.0);
		rootSubGroups.add(incomesFooter);

		//create emptyRow
		TransactionsGroup responsePaddingRow = TransactionsGroup.groupWithName("", null);
		responsePaddingRow.setGroupTableViewCellStyle(1);
		rootSubGroups.add(responsePaddingRow);

		//create SPENDINGS section
		TransactionsGroup spendingStartHeader = TransactionsGroup.groupWithName(obdeTraManager.LSTR("BTN_EXPENSES"), null);
		spendingStartHeader.setGroupTableViewCellStyle(1);
		rootSubGroups.add(spendingStartHeader);

		//add spendsSubGroups
		ArrayList<TransactionsGroup> spendingsSubGroups = new ArrayList<>();
		// As with incomes, a spending report whose state is not 3 leaves the root group null and
		// this call throws.
		spendReport.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(spendingsSubGroups);
		for (TransactionsGroup group : spendingsSubGroups) {
			// A zero or missing amount in a spending group is replaced by a tiny negative value so
			// the row still reads as an expense, e.g. a category with no spending shows as
			// -0.00001 rather than 0.
			if (group.getGroupAmount() == null || group.getGroupAmount() == 0)
				group.setGroupAmount(-0.00001);

			group.setGroupValuesArray(new ArrayList<>(group.getGroupValuesArray().subList(0, 2)));
			group.setGroupValuesNamesArray(new ArrayList<>(group.getGroupValuesNamesArray().subList(0, 2)));
		}
		if (spendReport.transactionsRootGroup.getSubGroupesArray() != null && !spendReport.transactionsRootGroup.getSubGroupesArray().isEmpty())
			rootSubGroups.addAll(spendReport.transactionsRootGroup.getSubGroupesArray());

		//create TOTAL SPENDINGS section
		TransactionsGroup expensesFooter = TransactionsGroup.groupWithName(obdeTraManager.LSTR("LBL_TOTAL_EXPENSES"), null);
		double spendingsTotal = (spendReport.transactionsRootGroup.getGroupAmount() != null) ? spendReport.transactionsRootGroup.getGroupAmount() : 0;
		List<Object> totalAmount = new ArrayList<>();
		totalAmount.add(Math.abs(spendingsTotal));
		totalAmount.add(currencyName);
		expensesFooter.setGroupValuesArray(totalAmount);

		List<Object> totalAmountNames = new ArrayList<>();
		totalAmountNames.add("AMOUNT_TOTAL");
		totalAmountNames.add("CURRENCY_NAME");
		expensesFooter.setGroupValuesNamesArray(totalAmountNames);
		expensesFooter.setGroupTableViewCellStyle(4);
		expensesFooter.setGroupAmount(spendingsTotal);
		// The expenses footer uses -100 percent so its sign matches the negative spending total,
		// while the incomes footer uses +100.
		expensesFooter.setGroupAmountPercent(-(100.0));

		rootSubGroups.add(expensesFooter);

		//add emptyRow
		responsePaddingRow = TransactionsGroup.groupWithName("", null);
		responsePaddingRow.setGroupTableViewCellStyle(1);
		rootSubGroups.add(responsePaddingRow);

		//finally add subGroups array
		transactionsRootGroup.setSubGroupesArray(new ArrayList<>(rootSubGroups));

		//set totalTresults amount
		transactionsRootGroup.setGroupAmount(incomeReport.transactionsRootGroup.getGroupAmount() + spendReport.transactionsRootGroup.getGroupAmount());

		//remove all groups default color
		ArrayList<TransactionsGroup> subgroups = new ArrayList<>();
		transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(subgroups);

		for (TransactionsGroup group : subgroups) {
			group.setGroupColor(null);
			// Groups that hold their own transactions start collapsed; pure header or parent
			// groups stay expanded.
			group.setCollapsed(group.getTransactionsArray() != null && !group.getTransactionsArray().isEmpty());
		}

		chartViewData = null;
	}

    /**
     * A saved custom report whose rows, columns and filters are stored as a serialized filter list,
     * and which builds its spreadsheet into transactionsRootGroup and chartViewData.
     */
    
    /**
     * Builds a rows-by-columns table of converted amounts. Rows and columns whose cells are all
     * near zero are dropped. A total column is appended to each row and a final total row is
     * appended, whose last cell is the grand total.
     */
    private void generatePredefinedSpreadSheetReport() throws Exception
    {
        User user = this.getUser();
        ObdeTraManager mmMan = ObdeTraManager.sharedManager();
        
        // A mainDataType of 256 sets the expenses flag that is passed to the transaction query;
        // every other value clears it.
        boolean expenses = (mainDataType == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses);
        ArrayList<TransactionsFilter> filters = this.convertByteArrayToArrayList(filtersArray);
        // The stored filter list is read by position: entry 0 defines the rows and entry 1 defines
        // the columns.
        TransactionsFilter rowsFilter = filters.get(0);
        rowsFilter.setUser(user);
        TransactionsFilter colsFilter = filters.get(1);
        colsFilter.setUser(user);
        
        List<Category> selectedCategoriesArray = new ArrayList<Category>();
        TransactionsFilterByCategories catObj = (TransactionsFilterByCategories) this.getTransactionFilterOfClass(TransactionsFilterByCategories.class);
        if (catObj != null)
        {
            List<Object> list = catObj.userFilterObjectsArray();
            if (list != null)
            {
                for (int i = 0; i < list.size(); i++) selectedCategoriesArray.add((Category) list.get(i));
            }
        }
        
        List<Transaction> transactions = this.filteredTransactionsForUser(user, filters, expenses);
        
        List<Object> cols = colsFilter.userFilterObjectsArray();
        // The pattern is passed as a builder to the date calculations, and the same builder is
        // later read back to format the period labels, so labels and periods share one format.
        StringBuilder dutDateFormat = new StringBuilder("dd/MM/yyyy");
        List<Date> dates = null;
        boolean isPeriodColumns = colsFilter instanceof TransactionsFilterBySpreadSheetPeriod;
        if (isPeriodColumns)
        {
            TransactionsFilterBySpreadSheetPeriod periodObj = (TransactionsFilterBySpreadSheetPeriod) colsFilter;
            dates = DateHelper.calculateApropriateDatesFromDate(fromDate, toDate, periodObj.getPeriod(), dutDateFormat);
            
            // the last date only closes the final period
            cols = new ArrayList<Object>(dates);
            cols.remove(cols.size() - 1);
        }
        
        TransactionsGrouper group = rowsFilter.convertToTransactionsGrouper();
        boolean isPeriodRows = rowsFilter instanceof TransactionsFilterBySpreadSheetPeriod;
        if (isPeriodRows && group instanceof TransactionsGrouperByDatesRanges)
        { 
            TransactionsGrouperByDatesRanges groupBySpreadSheetPeriod = (TransactionsGrouperByDatesRanges) group;
            TransactionsFilterBySpreadSheetPeriod rowTransactionsFilterBySpreadSheetPeriod = (TransactionsFilterBySpreadSheetPeriod) rowsFilter;
            
            dates = DateHelper.calculateApropriateDatesFromDate(fromDate, toDate, rowTransactionsFilterBySpreadSheetPeriod.getPeriod(), dutDateFormat);
            // If no period boundaries come back, the whole fromDate to toDate range becomes a
            // single row period.
            if (dates.size() <= 0) dates = Arrays.asList(this.fromDate, this.toDate);
            
            List <Object> groupDateObjects = new ArrayList<Object>();
            for (int i = 0; i < dates.size(); i++) groupDateObjects.add(dates.get(i));

            groupBySpreadSheetPeriod.groupByObjects = groupDateObjects;
        }
        
        List<TransactionsGroup> rows = group.groupTransactions(transactions);
        // The cell matrix is zero-filled with one list per row and one entry per column, so the
        // loop below can add to any cell by index.
        List<List<Double>> grandTotal = new ArrayList<List<Double>>();
        for (int i = 0; i < rows.size(); i++)
        {
            List<Double> subList = new ArrayList<Double>();
            for (int j = 0; j < cols.size(); j++)
            {
                Double zero = 0.0;
                subList.add(zero);
            }
            grandTotal.add(subList);
        }
        
        for (TransactionsGroup i: rows)
        {
            int i_index = rows.indexOf(i);
            for (Object j: cols)
            {
                int j_index = cols.indexOf(j);
                for (Transaction tr: (List<Transaction>) (List) i.getTransactionsArray())
                {
                    String txCurrency = tr.getAccount().getCurrencyName();
                    
                    Double txAmount = null;
                    // The row amount is chosen in this order: the share on the row's own category,
                    // then the share on the selected categories when both sides have categories,
                    // and otherwise the whole transaction amount.
                    if (i.getGroupObject() instanceof Category)
                    {
                        Category iCat = (Category) i.getGroupObject();
                        txAmount = tr.amountOnCategory(iCat);
                    }
                    else if (selectedCategoriesArray.size() > 0 && tr.categoriesCount() > 0)
                    {
                        txAmount = tr.amountOnCategories(selectedCategoriesArray);
                    }
                    else
                    {
                        txAmount = tr.getAmount();
                    }
                    
                    if (j instanceof Account)
                    {
                        Account jAccount = (Account) j;
                        // A transaction from another account does not count in this account's
                        // column.
                        if (tr.getAccountId().longValue() != jAccount.getId().longValue()) txAmount = null;
                    }
                    else if (j instanceof Category)
                    {
                        Category jCategory = (Category) j;
                        // An uncategorized transaction falls entirely into the fake category
                        // column; every other category column takes only its own share.
                        if (jCategory instanceof CategoryFake && tr.categoriesAssigments().isEmpty())
                            txAmount = tr.getAmount();
                        else
                            txAmount = tr.amountOnCategory(jCategory);
                    }
                    else if (j instanceof Payee)
                    {
                        Payee jPayee = (Payee) j;
                        // A transaction with no payee is not excluded from any payee column.
                        if (tr.getPayeeId() != null && tr.getPayeeId().longValue() != jPayee.getId().longValue()) txAmount = null;
                    }
                    else if (j instanceof Tag)
                    {
                        Tag jTag = (Tag) j;
                        if (!tr.getTags().contains(jTag)) txAmount = null;
                    }
                    else if (j instanceof Date)
                    {
                        // The dates list still holds every boundary, including the final one
                        // removed from cols, so column j covers dates[j] to dates[j+1] and the
                        // index never runs past the end.
                        if (!DateHelper.isDateFromToEnd(dates.get(j_index), dates.get(j_index+1), tr.getDate()))
                        {
                            txAmount = null;
                        }
                    }
                                        
                    if (txAmount != null)
                    {
                        // Each amount is converted into the report currency before it is summed,
                        // so cells never mix currencies.
                        double newTotalValue = CurrencyConverter.convertCurrency(this.currencyName, txCurrency, txAmount);
                        newTotalValue += grandTotal.get(i_index).get(j_index);
                        grandTotal.get(i_index).set(j_index, newTotalValue);
                    }
                }
            }
        }
        
        // remove redundant columns and rows
        List <Integer> eradicatedRows = new ArrayList<Integer>();
        List <Integer> eradicatedColumns = new ArrayList<Integer>();
        for (int i_index = 0; i_index < grandTotal.size(); i_index++)
        {
            boolean removeRow = true;
            for (Double j : grandTotal.get(i_index))
            {
                // Values within 0.00001 of zero count as empty, so sums that cancel to rounding
                // noise still remove the row or column.
                if (Math.abs(j) > 0.00001)
                {
                    removeRow = false;
                    break;
                }
            }
            
            if (removeRow) eradicatedRows.add(i_index);
        }
        
        for (int j_index = 0; j_index < cols.size(); j_index++)
        {
            boolean removeColumn = true;
            for (List<Double> i : grandTotal)
            {
                if (Math.abs(i.get(j_index)) > 0.00001)
                {
                    removeColumn = false;
                    break;
                }
            }
            
            if (removeColumn) eradicatedColumns.add(j_index);            
        }
        
        // Indices are removed from last to first so earlier indices stay valid. The int cast
        // selects remove by index rather than remove by value.
        for (int i_index = eradicatedRows.size() - 1; i_index >= 0; i_index--)
        {
            grandTotal.remove((int) eradicatedRows.get(i_index));
            rows.remove((int) eradicatedRows.get(i_index));
        }
        
        // Each column is removed from both the header list and every row so that they stay
        // aligned.
        for (int j_index = eradicatedColumns.size() - 1; j_index >= 0; j_index--)
        {
            cols.remove((int) eradicatedColumns.get(j_index));
            for (List<Double> i : grandTotal)
            {
                i.remove((int) eradicatedColumns.get(j_index));
            }
        }
        
        List<Double> rowTotalValues = new ArrayList<Double>();
        List<Double> colTotalValues = new ArrayList<Double>();
        for (int row_i = 0; row_i < grandTotal.size(); row_i++)
        {
            double rowTotal = 0;
            for (double j : grandTotal.get(row_i)) rowTotal += j;
            rowTotalValues.add(rowTotal);
        }
        
        // When every row was removed, a single 0.0 entry makes the grand total below come out as
        // 0.
        if (rowTotalValues.isEmpty()) rowTotalValues.add(0.0);
        
        for (int col_i = 0; col_i < cols.size(); col_i++)
        {
            double colTotal = 0;
            for (List<Double> i : grandTotal) colTotal += i.get(col_i);
            colTotalValues.add(colTotal);
        }
        
        // colTotalValues ends up one longer than cols. Its extra last entry is the sum of all row
        // totals and sits under the rows' total column.
        if (rowTotalValues.size() > 0)
        {
            double vertTotal = 0;
            for (double j: rowTotalValues) vertTotal += j;
            colTotalValues.add(vertTotal);
        }
        
        List<TransactionsGroup> rootData = new ArrayList<TransactionsGroup>(); // contains grouped horizontal name displays with subgroups of vertical name and amount
        for (int i_index = 0; i_index < rows.size(); i_index++)
        {
            TransactionsGroup i = rows.get(i_index);
            List<TransactionsGroup> colsData = new ArrayList<TransactionsGroup>(); // contains subgroups of vertical name and amount
            for (int j_index = 0; j_index < cols.size(); j_index++)
            {
                Object j = cols.get(j_index);
                String jItemName = "";
                if (isPeriodColumns && j instanceof Date)
                {
                    jItemName = DateHelper.dateToString((Date) j, dutDateFormat.toString());
                }
                else
                {
                    try
                    {
                        // Any column object without a public getName throws here; the error is
                        // logged and the label stays empty.
                        Method method = j.getClass().getMethod("getName");
                        if (method != null)
                        {
                            method.setAccessible(true);
                            jItemName = (String) method.invoke(j);
                        }
                    } catch (Exception ex)
                    {
                        Log.e("CustomReport", "Exception: " + ex.getMessage());
                    }
                }
                
                TransactionsGroup tmpHelperData = TransactionsGroup.groupWithName(jItemName, null);
                tmpHelperData.setGroupObject(j);
                tmpHelperData.setGroupAmount(grandTotal.get(i_index).get(j_index));
                tmpHelperData.setGroupAmountPercent(0.0);
                List<Object> arr = new ArrayList<Object>();
                arr.add("AMOUNT"); arr.add("CURRENCY_NAME");
                tmpHelperData.setGroupValuesNamesArray(arr);
                List <Object> valuesArr = new ArrayList<Object>();
                valuesArr.add(tmpHelperData.getGroupAmount()); valuesArr.add(this.currencyName);
                tmpHelperData.setGroupValuesArray(valuesArr);
                colsData.add(tmpHelperData);
            }
            
            // add total column
            TransactionsGroup tmpHelperData = TransactionsGroup.groupWithName(mmMan.LSTR("LBL_TOTAL"), null);
            tmpHelperData.setGroupAmount(rowTotalValues.get(i_index));
            tmpHelperData.setGroupAmountPercent(0.0);
            List<Object> arr = new ArrayList<Object>();
            arr.add("AMOUNT"); arr.add("CURRENCY_NAME");
            tmpHelperData.setGroupValuesNamesArray(arr);
            List <Object> valuesArr = new ArrayList<Object>();
            valuesArr.add(tmpHelperData.getGroupAmount()); valuesArr.add(this.currencyName);
            tmpHelperData.setGroupValuesArray(valuesArr);
            colsData.add(tmpHelperData);
            
            String iItemName = i.getGroupName();
            if (isPeriodRows)
            {
                // For period rows the group object is expected to be the period's start Date.
                iItemName = DateHelper.dateToString((Date) i.getGroupObject(), dutDateFormat.toString());
            }
            
            TransactionsGroup rowData = TransactionsGroup.groupWithName(iItemName, null);
            // The color is chosen by the row's position after empty rows have been removed.
            rowData.setGroupColor(MWColorHelper.predefinedColor(i_index));
            rowData.setGroupObject(i.getGroupObject());
            rowData.setGroupAmount(rowTotalValues.get(i_index));
            rowData.setGroupAmountPercent(0.0);
            rowData.setGroupIconFilename(i.getGroupIconFilename());
            rowData.setSubGroupesArray(colsData);
            rootData.add(rowData);
        }
        
        // add last row 
        TransactionsGroup righttmpHelperData = TransactionsGroup.groupWithName(mmMan.LSTR("LBL_TOTAL"), null);
        righttmpHelperData.setGroupColor(null);
        righttmpHelperData.setGroupAmount(0.0);
        righttmpHelperData.setGroupAmountPercent(0.0);
        righttmpHelperData.setGroupIconFilename(null);

        List<TransactionsGroup> rowsData = new ArrayList<TransactionsGroup>(); // vertical total
        for (double i: colTotalValues)
        {
                TransactionsGroup tmpHelperData = TransactionsGroup.groupWithName("", null);
                tmpHelperData.setGroupAmount(i);
                List<Object> arr = new ArrayList<Object>();
                arr.add("AMOUNT"); arr.add("CURRENCY_NAME");
                tmpHelperData.setGroupValuesNamesArray(arr);
                List <Object> valuesArr = new ArrayList<Object>();
                valuesArr.add(tmpHelperData.getGroupAmount()); valuesArr.add(this.currencyName);
                tmpHelperData.setGroupValuesArray(valuesArr);
                rowsData.add(tmpHelperData);
        }

        righttmpHelperData.setSubGroupesArray(rowsData);
        rootData.add(righttmpHelperData);
        transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
        transactionsRootGroup.setSubGroupesArray(new ArrayList<TransactionsGroup>(rootData));

        transactionsRootGroup.setGroupAmount(0.0);
        transactionsRootGroup.setGroupAmountPercent(0.0);

        this.chartViewData = ChartViewData.chartViewDataWithSeries(this
                .generateSpreadSheetChartDataSeries(transactionsRootGroup.getSubGroupesArray()));
        // The chart is built from the same row groups, including the total row. Stack names are
        // cleared after it is built.
        this.chartViewData.stackNamesArray = null;
    }

    /** Sets a parent group's amount and percent to the part booked on it alone (its subcategories
     *  are ranked on their own); false when nothing is booked on it directly. */
    private static boolean rankByOwnAmount(TransactionsGroup group) {
        double ownAmount = 0.0;
        for (Object transaction : group.getTransactionsArray()) {
            ownAmount += ((TransactionDTO) transaction).getReportCurrencyAmount();
        }
        if (ownAmount == 0.0 || group.getGroupAmount() == 0.0) {
            return false;
        }
        group.setGroupAmountPercent(group.getGroupAmountPercent() * ownAmount / group.getGroupAmount());
        group.setGroupAmount(ownAmount);
        return true;
    }

    private void generatePredefinedStatisticsReport() {

        StatisticsReportDTO statisticsReportDTO = new StatisticsReportDTO();
            User user = this.getUser();

            TransactionsFilterByAccounts filterByAccounts = (TransactionsFilterByAccounts)this.getTransactionFilterOfClass(TransactionsFilterByAccounts.class);
            List<Account> accountsList = new ArrayList<Account>();
            for (Account account : user.getAccounts()) {
                // An account is included only if its GID is in the account filter. With no account
                // filter, the list stays empty, so every total and count below remains zero.
                if (filterByAccounts != null && filterByAccounts.filterObjectsArray.contains(account.getGID())) {
                    accountsList.add(account);
                }
            }

            statisticsReportDTO.setFromDate(this.fromDate);
            statisticsReportDTO.setToDate(this.toDate);
            statisticsReportDTO.setIncludeScheduledTransactions(this.includeScheduledTransactions);
            statisticsReportDTO.setPeriod(this.predefinedDatesPeriod);

            ObdeTraManager manager = ObdeTraManager.sharedManager();

            String defaultCurrency = user.getAppSettings().getDefaultCurrency();

            //Calculate all time total expenses, incomes and transfers
            double expensesTotal = 0.0;
            double incomesTotal = 0.0;
            Set<Long> calculatedTransferIds = new HashSet<>();
            for (Account each : accountsList) {

                // Display mode 2 is passed through as is. Every other account balance mode fetches
                // with mode 3.
                int accountDisplayMode = Account.BalanceDisplayModeEnum.BalanceDisplayModeCP;

                if(each.getBalanceDisplayMode() == Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared){
                    accountDisplayMode = Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared;
                }

                // The transaction list is fetched once per account and shared by the withdraw,
                // reconcile, refund, deposit and transfer passes below.
                List<Transaction> transactions = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(each, this.fromDate, this.toDate, accountDisplayMode);

                //Withdraw transactions
                double totalWithdraw = 0.0;

                for (Transaction transaction : transactions) {
                    // Void cheques are left out of the withdraw count and total. The refund and
                    // deposit passes below do not make this check.
                    if (transaction.isVoidCheque()) {
                        continue;
                    }
                    if (transaction.getTransactionType().equals("WithdrawTransaction"))
                    {
                        statisticsReportDTO.setTotalExpenseTransactionsCount(statisticsReportDTO.getTotalExpenseTransactionsCount() + 1);

                        totalWithdraw = totalWithdraw + transaction.getAmount();
                    }

                }

                //Reconcile transactions

                double totalReconcile = 0.0;
                for (Transaction transaction : transactions) {
                    if (transaction.isVoidCheque()) {
                        continue;
                    }
                    if (transaction.getTransactionType().equals("ReconcileTransaction"))
                    {
                        // Only negative reconciliations count toward expenses here. The pass below
                        // adds those at zero or above to income, so each reconciliation lands on
                        // exactly one side.
                        if(transaction.getAmount() < 0)
                        {
                            statisticsReportDTO.setTotalReconcileTransactionsCount(statisticsReportDTO.getTotalReconcileTransactionsCount() + 1);
                            totalReconcile = totalReconcile + transaction.getAmount();
                        }
                    }

                }

                // The total is converted into the user's default currency before it is added, so
                // that amounts from accounts in different currencies can be summed.
                double totalWithdraws = totalWithdraw + totalReconcile;

                double totalWithdrawsConverted = CurrencyConverter.convertCurrency(defaultCurrency,
                                                                                   each.getCurrencyName(),
                                                                                   totalWithdraws);

                expensesTotal = expensesTotal + totalWithdrawsConverted;


                //Refund transactions
                double totalRefund = 0.0;
                for (Transaction transaction : transactions) {
                    if (transaction.getTransactionType().equals("RefundTransaction"))
                    {
                        statisticsReportDTO.setTotalRefundTransactionsCount(statisticsReportDTO.getTotalRefundTransactionsCount() + 1);
                        totalRefund = totalRefund + transaction.getAmount();
                    }
                }

                double totalRefundsConverted = CurrencyConverter.convertCurrency(defaultCurrency,
                                                                                 each.getCurrencyName(),
                                                                                 totalRefund);

                // Refund totals are added to expensesTotal, not to income, so they offset expenses
                // in whatever sign they are stored with.
                expensesTotal = expensesTotal + totalRefundsConverted;

                // Deposit transactions

                double totalDeposit = 0.0;

                for (Transaction transaction : transactions) {
                    if (transaction.getTransactionType().equals("DepositTransaction"))
                    {
                        statisticsReportDTO.setTotalIncomeTransactionsCount(statisticsReportDTO.getTotalIncomeTransactionsCount() + 1);

                        totalDeposit = totalDeposit + transaction.getAmount();
                    }

                }

                //Reconcile transactions

                double totalIncomeReconcile = 0.0;
                for (Transaction transaction : transactions) {
                    if (transaction.getTransactionType().equals("ReconcileTransaction"))
                    {
                        // Reconciliations at zero or above are treated as income. They also raise
                        // the same reconcile counter that the expense pass uses.
                        if(transaction.getAmount() >= 0)
                        {
                            statisticsReportDTO.setTotalReconcileTransactionsCount(statisticsReportDTO.getTotalReconcileTransactionsCount() + 1);

                            totalIncomeReconcile = totalIncomeReconcile + transaction.getAmount();
                        }
                    }

                }

                // Deposits and non-negative reconciliations are summed in the account currency
                // first, then converted once.
                double totalDeposits = totalDeposit + totalIncomeReconcile;

                double totalDepositsConverted = CurrencyConverter.convertCurrency(defaultCurrency,
                                                                                  each.getCurrencyName(),
                                                                                  totalDeposits);

                incomesTotal = incomesTotal + totalDepositsConverted;


                //TransferDeposit and withdraw transactions, each transfer counted once

                for (Transaction transaction : transactions) {
                    if ((transaction.getTransactionType().equals("TransferDepositTransaction") ||
                            transaction.getTransactionType().equals("TransferWithdrawTransaction")))
                    {
                        // A transfer is counted once across all accounts: its own id, its
                        // recipient id and its sender id are all checked, so the other half of the
                        // same transfer in another filtered account is skipped. The set is shared
                        // by every account in the loop and is not reset per account.
                        if (!transaction.isVoidCheque() &&
                                (!calculatedTransferIds.contains(transaction.getId())) &&
                                (!calculatedTransferIds.contains(transaction.getRecipientTransactionId())) &&
                                (!calculatedTransferIds.contains(transaction.getSenderTransactionId())
                                )){
                            calculatedTransferIds.add(transaction.getId());
                        }

                    }

                }
            }

            // The transfer count is the number of distinct transfers recorded across all filtered
            // accounts, not the number of transfer legs.
            statisticsReportDTO.setTotalTransferTransactionsCount(calculatedTransferIds.size());

            double dateDiff = statisticsReportDTO.getToDate().getTime() - statisticsReportDTO.getFromDate().getTime();
            // Rounds partial days up, then enforces a floor of one day so the averages below never
            // divide by zero. A range of 36 hours gives 1.5 days, rounded to 2. A range of zero or
            // a negative range gives 1.
            int daysCount = (int) Math.ceil(1.0*dateDiff/(24*60*60*1000));
            if(daysCount < 1) daysCount = 1;
            statisticsReportDTO.setExpensesAllTimeTotal(expensesTotal);
            statisticsReportDTO.setExpensesDailyAvarage(expensesTotal / daysCount);
            // The monthly figure assumes 30 days and the yearly figure 365, scaled from the daily
            // average. For example, 600 spent over 20 days gives 30 a day, 900 a month and 10950 a
            // year.
            statisticsReportDTO.setExpensesMonthlyAvarage(expensesTotal / daysCount * 30);
            statisticsReportDTO.setExpensesYearlyAvarage(expensesTotal / daysCount * 365);
            statisticsReportDTO.setExpensesCurrencyName(defaultCurrency);

            statisticsReportDTO.setIncomesAllTimeTotal(incomesTotal);
            statisticsReportDTO.setIncomesDailyAvarage(incomesTotal / daysCount);
            statisticsReportDTO.setIncomesMonthlyAvarage(incomesTotal / daysCount * 30);
            statisticsReportDTO.setIncomesYearlyAvarage(incomesTotal / daysCount * 365);
            statisticsReportDTO.setIncomesCurrencyName(defaultCurrency);

            ArrayList<TransactionsFilter> reportFilters = new ArrayList<TransactionsFilter>();
            // Sub-reports reuse only the account filter, so they cover the same accounts as the
            // totals above.
            if (filterByAccounts != null) {
                reportFilters.add(filterByAccounts);
            }


            //TOP 5 expenses categories
            CustomReport compareCategoriesReport = manager.createCompareCategoriesReportForUser(user, true,
                    manager.getAllCategoriesWithType(Category.CategoryTypeEnum.CategoryTypeExpenses),
                    reportFilters,
                    6, //Grouper Type
                    statisticsReportDTO.getFromDate(),
                    statisticsReportDTO.getToDate(),
                    statisticsReportDTO.getIncludeScheduledTransactions());

            compareCategoriesReport.calculateReportData();

            // The sub-report's GID is registered with the manager as an auxiliary report
            // generation before the data is read from it.
            manager.addAuxiliaryGIDToReportGeneration(compareCategoriesReport.getGID());

            compareCategoriesReport.calculateReportData();
            List<TransactionsGroup> groupsSource = new ArrayList<>();
            ArrayList<TransactionsGroup> groupsArray = new ArrayList<>();

            // The array is filled with every group in the tree, including parents. Parents are
            // filtered out in the loop below.
            compareCategoriesReport.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(groupsArray);



            // A parent group's total includes its subcategories, which are ranked on their own, so
            // a parent is ranked by the expenses booked on it alone (and skipped when it has none).
            for (TransactionsGroup groupData: groupsArray) {
                if (groupData.getSubGroupesArray() != null && !groupData.getSubGroupesArray().isEmpty()
                        && !rankByOwnAmount(groupData)) {
                    continue;
                }

                //Make the amount sign agree with the percent sign
                if (groupData.getGroupAmount() != null && groupData.getGroupAmountPercent() != null &&
                        groupData.getGroupAmount() * groupData.getGroupAmountPercent() < 0) {

                    groupData.setGroupAmount(-1.0 * groupData.getGroupAmount());
                }

                groupsSource.add(groupData);
            }

            //Sort by group amount
           Collections.sort(groupsSource, TransactionsGroup.comparatorGroupAmount);

            //Now reverse the array so the highest become 1st
            Collections.reverse(groupsSource);

            int count = 0;

            List<String> groupsHeader = new ArrayList<String>();
            List<Double> groupsAmounts = new ArrayList<Double>();
            List<Double> groupsPercents = new ArrayList<Double>();

            // Up to five slots are read. A zero-amount group still uses up a slot but is not
            // output, so fewer than five entries can result even when more groups exist.
            while (count < 5 && count < groupsSource.size()) {
                TransactionsGroup groupData = groupsSource.get(count);

                String headerText = "";
                // A group with no group object gets an empty header. When the object is present,
                // it is cast to Category and its full name is used.
                if (groupData.getGroupObject() != null) {
                    Category groupObject = (Category)groupData.getGroupObject();
                    headerText = groupObject.fullName();
                }
                Double groupAmount = groupData.getGroupAmount();
                Double groupPercent = groupData.getGroupAmountPercent();

                if(groupAmount != 0.0){
                    groupsHeader.add(headerText);
                    groupsAmounts.add(groupAmount);
                    groupsPercents.add(groupPercent);
                }
               count++;
            }

            statisticsReportDTO.setTopExpenseCategoriesNamesArray(groupsHeader);
            statisticsReportDTO.setTopExpenseCategoriesAmountsArray(groupsAmounts);
            statisticsReportDTO.setTopExpenseCategoriesPercentsArray(groupsPercents);
            statisticsReportDTO.setTopExpenseCategoriesCurrencyName(compareCategoriesReport.currencyName);


            //TOP 1 income category
            CustomReport compareIncomesReport = manager.createCompareCategoriesReportForUser(user, false,
                    manager.getAllCategoriesWithType(Category.CategoryTypeEnum.CategoryTypeIncomes),
                    reportFilters,
                    6, //Grouper Type
                    statisticsReportDTO.getFromDate(),
                    statisticsReportDTO.getToDate(),
                    statisticsReportDTO.getIncludeScheduledTransactions());


            manager.addAuxiliaryGIDToReportGeneration(compareIncomesReport.getGID());

            compareIncomesReport.calculateReportData();

            List<TransactionsGroup> incomesGroupArray = new ArrayList<>();
            ArrayList<TransactionsGroup> incomesgGroupsArray = new ArrayList<>();

            compareIncomesReport.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(incomesgGroupsArray);

            for(TransactionsGroup incomesGroupData : incomesgGroupsArray){

                // As with expenses, a parent income group is ranked by the incomes booked on it
                // alone. Here amounts keep their original sign, and comparatorDesc puts the highest
                // first without a reverse.
                if (incomesGroupData.getSubGroupesArray() != null && incomesGroupData.getSubGroupesArray().size() != 0
                        && !rankByOwnAmount(incomesGroupData)) {
                    continue;
                }
                incomesGroupArray.add(incomesGroupData);
            }

            //Sort by group amount desc
            Collections.sort(incomesGroupArray, TransactionsGroup.comparatorDesc);


            count = 0;

            List<String> incomesGroupsHeader = new ArrayList<String>();
            List<Double> incomesGroupsAmounts = new ArrayList<Double>();
            List<Double> incomesGroupsPercents = new ArrayList<Double>();

            while (count < 1 && count < incomesGroupArray.size()) {
                TransactionsGroup groupData = incomesGroupArray.get(count);

                String headerText = "";
                if (groupData.getGroupObject() != null) {
                    Category groupObject = (Category)groupData.getGroupObject();
                    headerText = groupObject.fullName();
                }
                Double groupAmount = groupData.getGroupAmount();
                Double groupPercent = groupData.getGroupAmountPercent();

                if(groupAmount != 0.0){
                    incomesGroupsHeader.add(headerText);
                    incomesGroupsAmounts.add(groupAmount);
                    incomesGroupsPercents.add(groupPercent);
                }
                count++;
            }

            statisticsReportDTO.setTopIncomeCategoriesNamesArray(incomesGroupsHeader);
            statisticsReportDTO.setTopIncomeCategoriesAmountsArray(incomesGroupsAmounts);
            statisticsReportDTO.setTopIncomeCategoriesPercentsArray(incomesGroupsPercents);
            statisticsReportDTO.setTopIncomeCategoriesCurrencyName(compareIncomesReport.currencyName);


            //TOP 5 expenses payees

            Set<Payee> payeeSet = new HashSet<Payee>();

            // Payees are taken from both the transaction history and the scheduled transactions of
            // the filtered accounts. A payee id of null, or zero and below, means no payee. The
            // set removes duplicates.
            for (Account eachAccount : accountsList) {
                for (Transaction transaction : eachAccount.transactionsHistory())
                {
                    if (transaction.getPayeeId() != null && transaction.getPayeeId() > 0) {
                        payeeSet.add(transaction.getPayee());
                    }
                }
                for (ScheduledTransactionHandler scheduledTransaction : eachAccount.scheduledTransactions()) {
                    if (scheduledTransaction.getPayeeId() != null &&  scheduledTransaction.getPayeeId() > 0) {
                        payeeSet.add(scheduledTransaction.getPayee());
                    }
                }
            }

            List<Payee> payeesArray = new ArrayList<Payee>(payeeSet);

            CustomReport comparePayeesReport;
            List<TransactionsGroup> mergedTransactionsGroup =  new ArrayList<>();

            // With no payees, no payee report is built. The lists below stay empty and the
            // currency name becomes the empty string.
            if (payeesArray.size() > 0) {
                comparePayeesReport = manager.createComparePayeesReportForUser(
                        user,
                        true,
                        payeesArray,
                        reportFilters,
                        4,
                        6, //Grouper Type
                        statisticsReportDTO.getFromDate(),
                        statisticsReportDTO.getToDate(),
                        statisticsReportDTO.getIncludeScheduledTransactions());

                manager.addAuxiliaryGIDToReportGeneration(comparePayeesReport.getGID());
                comparePayeesReport.calculateReportData();
                incomesGroupArray.clear();
                // Only the top-level subgroups of the payee report are ranked, not a recursive
                // enumeration.
                mergedTransactionsGroup.addAll(comparePayeesReport.transactionsRootGroup.getSubGroupesArray());
            }else{
                comparePayeesReport = null;
            }

            // Ascending order is used here with no reverse, unlike the category ranking. All payee
            // entries are output, including zero amounts.
            Collections.sort(mergedTransactionsGroup, TransactionsGroup.comparatorGroupAmount);

            count = 0;

            List<String> payeesGroupsHeader = new ArrayList<String>();
            List<Double> payeesGroupsAmounts = new ArrayList<Double>();
            List<Double> payeesGroupsPercents = new ArrayList<Double>();

            while (count < 5 && count < mergedTransactionsGroup.size()) {
                TransactionsGroup groupData = mergedTransactionsGroup.get(count);

                String headerText = groupData.getGroupName();

                Double groupAmount = groupData.getGroupAmount();
                Double groupPercent = groupData.getGroupAmountPercent();

                payeesGroupsHeader.add(headerText);
                payeesGroupsAmounts.add(groupAmount);
                payeesGroupsPercents.add(groupPercent);
                count++;
            }

            statisticsReportDTO.setTopExpensePayeesNamesArray(payeesGroupsHeader);
            statisticsReportDTO.setTopExpensePayeesAmountsArray(payeesGroupsAmounts);
            statisticsReportDTO.setTopExpensePayeesPercentsArray(payeesGroupsPercents);

            String currencyName = "";
            if(comparePayeesReport != null){
                currencyName = comparePayeesReport.currencyName;
            }

            statisticsReportDTO.setTopExpensePayeesCurrencyName(currencyName);


            //TOP 1 income payee

            mergedTransactionsGroup.clear();

            CustomReport comparePayeeIncomeReport;
            if (payeesArray.size() > 0) {


                comparePayeeIncomeReport = manager.createComparePayeesReportForUser(user,
                        false,
                        payeesArray,
                        reportFilters,
                        4,
                        6, //Grouper Type
                        statisticsReportDTO.getFromDate(),
                        statisticsReportDTO.getToDate(),
                        statisticsReportDTO.getIncludeScheduledTransactions());


                manager.addAuxiliaryGIDToReportGeneration(comparePayeeIncomeReport.getGID());

                comparePayeeIncomeReport.calculateReportData();
                mergedTransactionsGroup.addAll(comparePayeeIncomeReport.transactionsRootGroup.getSubGroupesArray());
            }else{
                comparePayeeIncomeReport = null;
            }


            //Sort by group amount desc
            Collections.sort(mergedTransactionsGroup, TransactionsGroup.comparatorDesc);


            count = 0;

            List<String> payeesIncomeGuroupsHeader = new ArrayList<String>();
            List<Double> payeesIncomeGroupsAmounts = new ArrayList<Double>();
            List<Double> payeesIncomeGroupsPercents = new ArrayList<Double>();

            // Only the single top income payee is kept.
            while (count < 1 && count < mergedTransactionsGroup.size()) {
                TransactionsGroup groupData = mergedTransactionsGroup.get(count);

                String headerText = groupData.getGroupName();

                Double groupAmount = groupData.getGroupAmount();
                Double groupPercent = groupData.getGroupAmountPercent();

                payeesIncomeGuroupsHeader.add(headerText);
                payeesIncomeGroupsAmounts.add(groupAmount);
                payeesIncomeGroupsPercents.add(groupPercent);

                count++;
            }

            statisticsReportDTO.setTopIncomePayeeNamesArray(payeesIncomeGuroupsHeader);
            statisticsReportDTO.setTopIncomePayeeAmountsArray(payeesIncomeGroupsAmounts);
            statisticsReportDTO.setTopIncomePayeePercentsArray(payeesIncomeGroupsPercents);

            currencyName = "";
            if(comparePayeeIncomeReport != null){
                currencyName = comparePayeeIncomeReport.currencyName;
            }

            statisticsReportDTO.setTopIncomePayeeCurrencyName(currencyName);



        //Calculate net worth
        statisticsReportDTO.setCurrentNetWorthDate(new Date());
        statisticsReportDTO.setCurrentNetWorthAmount(manager.calculateNetWorthNewForAccounts(filterByAccounts.filterObjectsArray));
        ArrayList<Double> startBalance = new ArrayList<Double>();
        startBalance.add(Double.valueOf(0.0));

        statisticsReportDTO.setNetWorthCurrencyName(this.currencyName);

        // startBalance is a one-element list with a starting value of 0.0 that is passed to the
        // net worth calculation.
        List<TransactionDTO> transactionsArray = this.calculateNetworthTransactionsFromDate(statisticsReportDTO.getFromDate(),
                statisticsReportDTO.getToDate(),
                filterByAccounts.filterObjectsArray,
                startBalance);

        if (transactionsArray.size() > 0) {
            // Both lists are sorted in descending order, so index 0 holds the largest value and
            // the last index holds the smallest. The "before" balances are included because the
            // peak can come just before the first transaction in range.
            List<TransactionDTO>transactionsArray1 = ArrayHelper.sortTransactionsDTOArray(transactionsArray, "accountBalanceAfter", false);
            List<TransactionDTO>transactionsArray2 = ArrayHelper.sortTransactionsDTOArray(transactionsArray, "accountBalanceBefore", false);

            TransactionDTO arrayFirstObject1 = transactionsArray1.get(0);
            TransactionDTO arrayFirstObject2 = transactionsArray2.get(0);


            // The highest net worth is the larger of the top "after" balance and the top "before"
            // balance. On a tie, the "before" value and its date are used.
            if (arrayFirstObject1.getAccountBalanceAfter() > arrayFirstObject2.getAccountBalanceBefore()) {
                statisticsReportDTO.setHigestNetWorthDate(arrayFirstObject1.getDate());
                statisticsReportDTO.setHigestNetWorthAmount(arrayFirstObject1.getAccountBalanceAfter());
            }else{
                statisticsReportDTO.setHigestNetWorthDate(arrayFirstObject2.getDate());
                statisticsReportDTO.setHigestNetWorthAmount(arrayFirstObject2.getAccountBalanceBefore());
            }

            TransactionDTO arrayLastObject1 = transactionsArray1.get(transactionsArray1.size() - 1);
            TransactionDTO arrayLastObject2 = transactionsArray2.get(transactionsArray2.size() - 1);

            // The lowest net worth is the smaller of the bottom "after" and "before" balances. On
            // a tie, the "before" value is used.
            if (arrayLastObject1.getAccountBalanceAfter() < arrayLastObject2.getAccountBalanceBefore()) {
                statisticsReportDTO.setLowestNetWorthDate(arrayLastObject1.getDate());
                statisticsReportDTO.setLowestNetWorthAmount(arrayLastObject1.getAccountBalanceAfter());
            }else{
                statisticsReportDTO.setLowestNetWorthDate(arrayLastObject2.getDate());
                statisticsReportDTO.setLowestNetWorthAmount(arrayLastObject2.getAccountBalanceBefore());
            }

        }else{
            // With no transactions in range, the highest and lowest net worth both fall back to
            // the current net worth and its timestamp.
            statisticsReportDTO.setLowestNetWorthAmount(statisticsReportDTO.getCurrentNetWorthAmount());
            statisticsReportDTO.setLowestNetWorthDate(statisticsReportDTO.getCurrentNetWorthDate());
            statisticsReportDTO.setHigestNetWorthAmount(statisticsReportDTO.getCurrentNetWorthAmount());
            statisticsReportDTO.setHigestNetWorthDate(statisticsReportDTO.getCurrentNetWorthDate());
        }


        statisticsReportDTO.setMillionaireDate(null);

        statisticsReportDTO.setMillionaireFlags(1);

        statisticsReportDTO.setDataArray(null);


        // The DTO is marked as populated even though its data array is null. The values shown are
        // carried in the DTO fields.
        statisticsReportDTO.setDataArrayPopulated(true);


        //Empty root group; the statistics are carried in its group object
        this.transactionsRootGroup = TransactionsGroup.groupWithName(null, null);

        // The DTO is attached as the root group's object. This is where readers of
        // transactionsRootGroup get the statistics.
        this.transactionsRootGroup.setGroupObject(statisticsReportDTO);

        // No chart data is produced for this report type.
        chartViewData = null;
        }



    private void generateReportForMainDataTypeAccounts() throws Exception {
        User user = getUser();
        TransactionsFilter transactionsFilter;

        transactionsFilter = getTransactionFilterOfClass(TransactionsFilterByAccounts.class);
        List<Account> selectedAccounts = new ArrayList<>();
        for (Account accountObj : user.getAccounts())
            if (transactionsFilter != null && transactionsFilter.filterObjectsArray.contains(accountObj.getGID()))
                selectedAccounts.add(accountObj);

        // The report cannot be built without an account filter that matches at least one of the
        // user's accounts.
        if (transactionsFilter == null || selectedAccounts.size() == 0)
            throw new Exception("Account array is empty.");

        // Assign the user to the account filter.
        if (transactionsFilter != null)
            transactionsFilter.setUser(user);

        // Accounts Balance chart type:
        if (chartType == CustomReportChartType.CustomReportChartGraph) {
            // Calculate the forecast data for the selected accounts.
            List<ReportAccountDTO> reportForecastDTOs = calculateForecastTransactions(selectedAccounts, this.fromDate, this.toDate);

            // Populate the transactions group:
            if (predefinedReportType == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth) {
                List<Transaction> allTransactionsArray = new ArrayList<>();
                // The root group is rebuilt on each pass over the accumulated list, so only the
                // last pass, holding all accounts' transactions, survives.
                for (ReportAccountDTO reportForecast : reportForecastDTOs) {
                    allTransactionsArray.addAll(reportForecast.getTransactionsDTOArray());
                    // For now we can just add the array of transactions to the group root.
                    transactionsRootGroup = TransactionsGroup.groupWithName(null, ArrayHelper.sortReportTransactions(allTransactionsArray, MWDefaultsStorage.loadTransactionSortField(AppDelegate.getContext()), MWDefaultsStorage.loadTransactionSortIsAscending(AppDelegate.getContext())));
                    // We dont want subgroups here:
                    transactionsRootGroup.setSubGroupesArray(null);
                    transactionsRootGroup.setGroupColor(MWColorHelper.predefinedColor(0));
                }
            } else {
                // Game plan:
                // For each forecast we have, create a subgroupe and add the forecast balance.
                // Then sort the transactions for each of the forecastDTO, and add the objects to the group.
                List<TransactionsGroup> transactionsGroupForecastsSubgroupesArray = new ArrayList(reportForecastDTOs.size());
                // Subgroups are tied to selectedAccounts by index, which assumes the forecasts
                // come back in the same order as the accounts passed in.
                for (int idx = 0; idx < reportForecastDTOs.size(); idx++) {
                    ReportAccountDTO reportForecastDTO = reportForecastDTOs.get(idx);
                    List<Transaction> transactionsArray = (List) reportForecastDTO.getTransactionsDTOArray();

                    // Sort transactions:
                    Collections.sort(transactionsArray, new Comparator<Transaction>() {
                        @Override
                        public int compare(Transaction lhs, Transaction rhs) {
                            return lhs.getDate().compareTo(rhs.getDate());
                        }
                    });

                    // Create the group object:
                    TransactionsGroup forecastGroup = TransactionsGroup.groupWithName(reportForecastDTO.getName(), transactionsArray);
                    forecastGroup.setGroupObject(selectedAccounts.get(idx));
                    // Colors are picked by forecast position so each group matches the color of
                    // its chart series built below.
                    forecastGroup.setGroupColor(MWColorHelper.predefinedColor(reportForecastDTOs.indexOf(reportForecastDTO)));
                    forecastGroup.setGroupValuesNamesArray(new ArrayList<Object>(Arrays.asList("ACCOUNT_BALANCE", "CURRENCY_NAME")));
                    forecastGroup.setGroupValuesArray(new ArrayList<Object>(Arrays.asList(reportForecastDTO.getBalance(), reportForecastDTO.getCurrencyName())));

                    transactionsGroupForecastsSubgroupesArray.add(forecastGroup);
                }

                // Now assign the created groups to the root object:
                transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
                transactionsRootGroup.setSubGroupesArray(transactionsGroupForecastsSubgroupesArray);
            }

            // creating series:
            List<ChartViewDataSeries> seriesArray = new ArrayList<>();
            for (ReportAccountDTO forecastDTO : reportForecastDTOs) {
                // Each series starts from the forecast's report start balance, so the plotted line
                // is a running account balance rather than raw amounts.
                ChartViewDataSeries dataSeries = buildChartViewDataSerieWithName(forecastDTO.getName(), forecastDTO.getTransactionsDTOArray(), forecastDTO.getReportStartBalance());
                dataSeries.seriesColor = MWColorHelper.predefinedColor(reportForecastDTOs.indexOf(forecastDTO));
                dataSeries.currencyName = currencyName;
                seriesArray.add(dataSeries);
            }
            chartViewData = ChartViewData.chartViewDataWithSeries(seriesArray);
        } else if (chartType == CustomReportChartType.CustomReportChartBar) {
            TransactionsFilter toApplyTransactionsFilter = transactionsFilter;
            // For transactions filter, we want to also apply the balance display mode filter if we have them selected.
            if (transactionsFilter instanceof TransactionsFilterByAccounts && !includeSheduledTransactions)
                toApplyTransactionsFilter = TransactionsFilterByAccountBalanceDisplayMode.transactionFilterForUser(user, transactionsFilter.getFilterObjectsArray());
            // Get the filtered transactions from the workspace:
            List<Transaction> filteredTransactions = toApplyTransactionsFilter.filterTransactions();
            // Apply the current dates range to the array of filtered transactions:
            TransactionsFilterByDatesRange filterByDatesRange = TransactionsFilterByDatesRange.transactionFilterForUser(user, null);
            // Date limiting is applied after the account filter as a separate pass over the
            // already filtered list.
            filterByDatesRange.setFromDate(this.fromDate);
            filterByDatesRange.setToDate(this.toDate);

            filteredTransactions = filterByDatesRange.filterTransactionsFromArray(filteredTransactions);

            StringBuilder appropriateDateFormat = new StringBuilder("");
            List appropriateDatesList = DateHelper.calculateApropriateDatesFromDate(this.fromDate, this.toDate, this.breakdownPeriod, appropriateDateFormat);

            // Creating the grouper object:
            TransactionsGrouperByDatesRanges transactionsDateRangeGrouper = new TransactionsGrouperByDatesRanges();
            // The range start dates also serve as the chart X values, so groups and series line up
            // one to one.
            transactionsDateRangeGrouper.groupByObjects = new ArrayList(appropriateDatesList);
            transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
            List<TransactionsGroup> transactionsGroups = transactionsDateRangeGrouper.groupTransactions(filteredTransactions);
            transactionsRootGroup.setSubGroupesArray(transactionsGroups);

            List<Transaction> handledTransfersArray = new ArrayList<>();

            // Group amounts are reset here and from now on hold only transfer exchange
            // differences, not transaction totals.
            for (TransactionsGroup transactionsGroup : transactionsRootGroup.getSubGroupesArray()) {
                transactionsGroup.setGroupAmount(0.0);
                for (Transaction transaction : (List<Transaction>) (List) transactionsGroup.getTransactionsArray()) {
                    if (transaction.isVoidCheque() || handledTransfersArray.contains(transaction))
                        continue;

                    Account recipientAccount = null;
                    Number transferRate = null;
                    Transaction recipientTransaction = null;

                    if (transaction.getTransactionType().equals("TransferWithdrawTransaction")) {
                        recipientAccount = transaction.getRecipientAccount();
                        // Inverting the withdraw's exchange rate turns the recipient amount back
                        // into the sending account's currency, e.g. a rate of 0.8 gives a factor
                        // of 1.25.
                        transferRate = 1.0 / transaction.getCurrencyExchangeRate();
                        recipientTransaction = transaction.getRecipientTransaction();
                    }

                    // A transfer counts as internal only if its recipient account is selected and
                    // its recipient transaction is also in the filtered list; otherwise it stays
                    // in the group as an ordinary transaction.
                    if (Account.arrayContainsObject(selectedAccounts, recipientAccount) != -1 && filteredTransactions != null && filteredTransactions.indexOf(recipientTransaction) != -1) {
                        // We have a transfer loosing transaction.
                        if (!transaction.getAccount().getCurrencyName().equals(recipientAccount.getCurrencyName())) {
                            // For different currencies, convert the exchange difference to the report currency and subtract it from the group amount.
                            double diffAmount = recipientTransaction.realAmount() * transferRate.doubleValue();
                            Number fromCurrencyDiffAmount = CurrencyConverter.convertCurrency(transaction.getAccount().getCurrencyName(), recipientTransaction.getAccount().getCurrencyName(), recipientTransaction.realAmount().doubleValue());
                            // The difference between the amount at the transfer's own rate and at
                            // the converter's current rate is the exchange gain or loss of this
                            // transfer.
                            diffAmount = diffAmount - fromCurrencyDiffAmount.doubleValue();
                            Number selectedReportCurrencyDiffAmount = CurrencyConverter.convertCurrency(currencyName, transaction.getAccount().getCurrencyName(), diffAmount);
                            // The converted difference is subtracted, so a rate loss raises the
                            // group amount and a gain lowers it; same-currency transfers leave the
                            // amount unchanged.
                            transactionsGroup.setGroupAmount(transactionsGroup.getGroupAmount() - selectedReportCurrencyDiffAmount.doubleValue());
                        }
                        // Both sides of the transfer are handled now.
                        handledTransfersArray.add(transaction);
                        handledTransfersArray.add(recipientTransaction);
                    }
                }
            }

            // removing the handled transfers from the group.
            for (TransactionsGroup transactionsGroup : transactionsRootGroup.getSubGroupesArray()) {
                // Internal transfers are removed only after all groups were scanned, because the
                // recipient leg may lie in a later group than its withdraw.
                transactionsGroup.getTransactionsArray().removeAll(handledTransfersArray);
                transactionsGroup.setTransactionsArray(transactionsGroup.getTransactionsArray());
            }

            // Convert the grouped transactions to DTOs in the report currency.
            transactionsRootGroup.convertTransactionsToDTOUsingBlockComputeCurrency(currencyName);

            for (TransactionsGroup transactionsGroup : transactionsRootGroup.getSubGroupesArray()) {
                double incomes = 0.0;
                double expenses = 0.0;
                for (TransactionDTO transactionDTO : (List<TransactionDTO>) (List) transactionsGroup.getTransactionsArray()) {
                    double amount = transactionDTO.getReportCurrencyAmount();
                    // Types 2 and 8 always count as expenses and 1 as income; type 4 goes by the
                    // sign of its own amount, while other types add to neither sum.
                    if (transactionDTO.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeExpense || transactionDTO.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeRefund) {
                        expenses = expenses + amount;
                    } else if (transactionDTO.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeIncome) {
                        incomes = incomes + amount;
                    } else if (transactionDTO.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransfer) {
                        if (transactionDTO.getAmount() < 0) {
                            expenses = expenses + amount;
                        } else {
                            incomes = incomes + amount;
                        }
                    }
                }

                // A negative leftover from transfer exchange differences counts as an expense,
                // otherwise as income, so the loss shows in one of the two sums.
                if (transactionsGroup.getGroupAmount() < 0) {
                    expenses = expenses + transactionsGroup.getGroupAmount();
                } else
                    incomes = incomes + transactionsGroup.getGroupAmount();

                String groupDateString = DateHelper.dateToString((Date) transactionsGroup.getGroupObject());

                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date)transactionsGroup.getGroupObject());

                // Format the date depending on the breakdown period.
                if (breakdownPeriod == CustomReportBreakPeriodsEnum.CustomReportBreakPeriodYears)
                    // get the current year for this group.
                    groupDateString = Integer.toString(calendar.get(Calendar.YEAR));
                else if (breakdownPeriod == CustomReportBreakPeriodsEnum.CustomReportBreakPeriodQuarters)
                    groupDateString = String.format("%d, %d", calendar.get(Calendar.MONTH)/3 + 1, calendar.get(Calendar.YEAR));
                else if (breakdownPeriod == CustomReportBreakPeriodsEnum.CustomReportBreakPeriodMonths)
                    groupDateString = String.format("%s, %d", DateHelper.monthName(calendar.get(Calendar.MONTH)), calendar.get(Calendar.YEAR));
                else if (breakdownPeriod == CustomReportBreakPeriodsEnum.CustomReportBreakPeriodWeeks)
                    groupDateString = String.format("%d, %d", calendar.get(Calendar.WEEK_OF_YEAR), calendar.get(Calendar.YEAR));
                else if (breakdownPeriod == CustomReportBreakPeriodsEnum.CustomReportBreakPeriodDays)
                    groupDateString = DateHelper.stringDateValue(DateHelper.timelessDateFromDate((Date) transactionsGroup.getGroupObject()));
                transactionsGroup.setGroupName(groupDateString);
                transactionsGroup.setGroupTableViewCellStyle(3);
                transactionsGroup.setGroupValuesNamesArray(new ArrayList<Object>(Arrays.asList("EXPENSES", "CURRENCY_NAME", "INCOMES", "CURRENCY_NAME", "TRANSFERS_LOOSES", "CURRENCY_NAME")));

                // Expenses are summed as negative amounts, so negating gives a positive figure;
                // this index layout (0 expenses, 2 incomes, 4 transfer losses) is what the series
                // loop and the refinement loop below read by position.
                transactionsGroup.setGroupValuesArray(new ArrayList<Object>(Arrays.asList(-(Double)expenses, this.currencyName, incomes, this.currencyName, transactionsGroup.getGroupAmount(), this.currencyName)));
            }

            // Create data series for expenses and incomes:
            List<ChartViewDataSeries> seriesArray = new ArrayList<>();

            String[] types = {"INCOMES", "EXPENSES"};
            for (String type : types) {
                ChartViewDataSeries currentSerie = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(type, this.currencyName);
                List seriesYValueArray = new ArrayList<>();

                for (TransactionsGroup transactionsGroup : transactionsRootGroup.getSubGroupesArray()) {
                    // The lookup finds the first matching name; the names array repeats only
                    // CURRENCY_NAME, so INCOMES and EXPENSES each resolve to one index.
                    int idx = transactionsGroup.getGroupValuesNamesArray().indexOf(type);
                    seriesYValueArray.add(transactionsGroup.getGroupValuesArray().get(idx));
                }

                currentSerie.seriesXValue = appropriateDatesList;
                currentSerie.seriesYValue = seriesYValueArray;

                currentSerie.seriesColor = MWColorHelper.predefinedColor(type.equals("INCOMES") ? 1 : 0);

                seriesArray.add(currentSerie);
            }

            // Refine the subgroup values arrays.
            for (TransactionsGroup transactionsGroup : transactionsRootGroup.getSubGroupesArray()) {
                Double expenses = (Double)transactionsGroup.getGroupValuesArray().get(0);
                Double incomes = (Double)transactionsGroup.getGroupValuesArray().get(2);
                transactionsGroup.setGroupValuesArray(new ArrayList<Object>(Arrays.asList(expenses, this.currencyName, incomes, this.currencyName)));
            }

            chartViewData = ChartViewData.chartViewDataWithSeries(seriesArray);
        }
    }

    /**
     * A saved report definition that builds a transaction group tree and chart series from its date
     * range, breakdown period, chart type and transaction filters.
     */

    /**
     * Rebuilds transactionsRootGroup and chartViewData for a budget report. It throws when no
     * budget filter exists or when none of the user's budgets are in its filter list. It branches
     * on one budget drawn as a bar chart, budget periods drawn as a bar chart, any other bar
     * chart, and a pie chart.
     */
    private void generateReportForMainDataTypeBudgets() throws Exception {
        User user = getUser();

        TransactionsFilterByBudgets transactionFilter = (TransactionsFilterByBudgets) this.getTransactionFilterOfClass(TransactionsFilterByBudgets.class);
        transactionFilter.setUser(user);
        final ArrayList<String> filterBudgetsGIDs = new ArrayList<String>();

        for (Budget budget : user.getBudgets()) {
            if (transactionFilter != null) {
                if (transactionFilter.filterObjectsArray.contains(budget.getGID()))
                    filterBudgetsGIDs.add(budget.getGID());
            }
        }

        // Only GIDs of budgets the user still has are counted, so a filter that names only removed
        // budgets also throws.
        if (transactionFilter == null || filterBudgetsGIDs.size() == 0)
            throw (new Exception("Filters array is empty"));

        // With exactly one filtered budget and chartType 2, the report is broken down over time
        // for that budget instead of being grouped by budget.
        if (transactionFilter.getFilterObjectsArray() != null && transactionFilter.getFilterObjectsArray().size() == 1 && chartType == CustomReportChartType.CustomReportChartBar) //one budget but show as BAR CHART
        {
            Budget budget = null;

            //get current budget object
            for (Budget b : user.getBudgets()) {
                if (transactionFilter.getFilterObjectsArray().contains(b.getGID())) {
                    budget = b;
                    break;
                }
            }

            //get all expenses across budget range
            TransactionsFilterByDatesRange dateFilter = TransactionsFilterByDatesRange.transactionFilterForUser(user, null);
            dateFilter.setFromDate(this.fromDate);
            dateFilter.setToDate(this.toDate);

            // The budget filter runs first, then the optional display mode filter, then the date
            // filter.
            List<Transaction> filteredTransactionsTmp = transactionFilter.filterTransactions();

            if (!includeSheduledTransactions) {
                //keep only important transactions
                TransactionsFilterByBudgetBalanceDisplayMode budgetBalanceVisibilityFilter = TransactionsFilterByBudgetBalanceDisplayMode.transactionFilterForUser(user);
                budgetBalanceVisibilityFilter.setFilterObjectsArray(transactionFilter.getFilterObjectsArray()); // select what budgets we filter for
                filteredTransactionsTmp = budgetBalanceVisibilityFilter.filterTransactionsFromArray(filteredTransactionsTmp);
            }

            List<Transaction> filteredTransactions = dateFilter.filterTransactionsFromArray(filteredTransactionsTmp);

            // A daily budget, or a 7-unit budget measured in units 5, gets date labels. Every
            // other budget gets period numbers.
            boolean showLabelsAsDays = NumberHelper.boolNumber(budget.getDuration() == 1 || (budget.getDuration() == 7 && budget.getDurationUnits() == Calendar.DAY_OF_MONTH)); // for daily budgets or weekly on week days, we actually show labels as days instead

            TransactionsGrouperByDatesRanges transactionGrouper = new TransactionsGrouperByDatesRanges();

            StringBuilder dateFormat = new StringBuilder();
            StringBuilder calendarDateUnits = new StringBuilder();
            dateFormat.append("dd/MM/yyyy");
            calendarDateUnits.append(budget.getDurationUnits());
            // Seeds calendarDateUnits and dateFormat for this budget. The list it returns is not
            // used here, but dateFormat is later used to format day labels.
            DateHelper.calculateApropriateDatesFromDate(fromDate, toDate, budget, calendarDateUnits, dateFormat);

            //create breaking-down dates range
            List<Date> breakdownPeriodCustomDatesRanges;
            if ((breakdownPeriod == CustomReportBreakPeriodsEnum.CustomReportBreakPeriodBudgetPeriods) ||
                    (budget.getDurationUnits().intValue() == breakdownPeriod.intValue()))// if user wants automatic breakdown or breakdown period equal to the period (eg : month breakdown for monthly budget)
            {
                // One level: each group spans one budget period, so the chart shows a bar per
                // period.
                breakdownPeriodCustomDatesRanges = datesArrayForBudgetPeriods(budget);// If the budget duration is equals to the breakdown period we consider that the user wants to "start" the budget and generate the report only 1 level
            } else//otherwise we should calculate all the periods and generate the report considering 2 level:
            {
                StringBuilder breakdownPeriodAux = new StringBuilder();
                // breakdownPeriod is copied to text and parsed back after the date calculation, so
                // the field holds the same number afterwards.
                breakdownPeriodAux.append("" + breakdownPeriod);
                breakdownPeriodCustomDatesRanges = DateHelper.calculateApropriateDatesFromDate(fromDate, toDate, budget, calendarDateUnits, dateFormat);
                breakdownPeriod = Integer.parseInt(breakdownPeriodAux.toString());
            }

            // With no usable breakdown dates, the whole report range becomes a single group from
            // fromDate to toDate.
            if (breakdownPeriodCustomDatesRanges == null || breakdownPeriodCustomDatesRanges.size() <= 0)
                breakdownPeriodCustomDatesRanges = Arrays.asList(new Date[]{fromDate, toDate});

            transactionGrouper.groupByObjects = new ArrayList<>(breakdownPeriodCustomDatesRanges);
            List<TransactionsGroup> transactionGroups = transactionGrouper.groupTransactions(filteredTransactions);
            // The root has no name and no group object. Later loops skip it because it carries no
            // date.
            transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
            transactionsRootGroup.setSubGroupesArray(transactionGroups);

            //we need the monitored categories list to filter the transactions' categories
            final List<Category> categoriesToMonitorA = new ArrayList<Category>();
            final Budget budgetA = budget;
            // Taken once outside the callback so the per-transaction check does not query the
            // budget again for every transaction.
            categoriesToMonitorA.addAll(budget.categoriesToMonitor());

            transactionsRootGroup.convertTransactionsToDTOUsingBlock(new TransactionsGroup.FilterSubgroupsRecursiveTransaction2TransactionDTOInterface() {
                @Override
                public void recursiveBlock(TransactionsGroup subgroup, Transaction transaction, TransactionDTO transactionDTO) {
                    Double expenses = budgetA.expensesOnTransaction(transaction);

                    //fix budget balance and currency
                    transactionDTO.setAmount(CurrencyConverter.convertCurrency(currencyName, budgetA.getCurrencyName(), -expenses));//we show budget balance with positive value. -> negative value for the above budget expenses means budget balance positive

                    List<String> monitoredCatFullnames = new ArrayList<String>();
                    // Only names of the transaction's categories that the budget monitors are
                    // collected. The DTO categories are then matched against them by full name.
                    for (Category cat : transaction.categoriesArray()) {
                        if (categoriesToMonitorA.contains(cat))
                            monitoredCatFullnames.add(cat.fullName());
                    }

                    ArrayList<CategoryDTO> filteredCategories = new ArrayList<CategoryDTO>();
                    if (transactionDTO.getCategoriesArray() != null) {
                        for (CategoryDTO categoryDTO : transactionDTO.getCategoriesArray()) {
                            if (monitoredCatFullnames.contains(categoryDTO.getFullName())) // keep categories of transactions inside budget's monitored categories
                                filteredCategories.add(categoryDTO);
                        }
                    }
                    transactionDTO.setCategoriesArray(filteredCategories);

                    transactionDTO.setReportCurrencyAmount(CurrencyConverter.convertCurrency(currencyName, budgetA.getCurrencyName(), expenses));

                    //budget transfers keep their amounts without currency conversion
                    if (transaction.getTransactionType().equals("TransferBudgetTransaction")) {
                        transactionDTO.setAmount(-expenses);
                        transactionDTO.setReportCurrencyAmount(expenses);
                    }
                }
            });
            //calculate main group amount
            transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

            //calc amount for each group and subgroups recursive without categories
            ArrayList<TransactionsGroup> allNodes = new ArrayList<TransactionsGroup>();
            // The list holds the root as well as every nested group. The root is marked as a
            // budget group too, before it is skipped.
            transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(allNodes);

            for (TransactionsGroup node : allNodes) {
                //mark that group is from budget
                node.setIsBudgetGroup(true);

                if (node == transactionsRootGroup)
                    continue;

                Date date = (Date) node.getGroupObject();
                // This is the budget balance at the group's start date, kept in the budget's own
                // figures.
                Double expenses = budgetBalance(budget, date);

                //Calculate current date expenses i.e. groupAmount minus 'transfer' transactions amount
                double transfersAmount = 0;
                if (node.getTransactionsArray() != null) {
                    for (Object obj : node.getTransactionsArray()) {
                        if (obj instanceof TransactionDTO) {
                            TransactionDTO td = (TransactionDTO) obj;
                            if (td.getType().equals("TransferBudgetTransaction"))
                                transfersAmount -= td.getAmount();
                        }
                    }
                }
                Double adjustedGroupAmount = node.getGroupAmount() != null ? (double) node.getGroupAmount() : 0.0;
                adjustedGroupAmount -= transfersAmount;


                node.setGroupTableViewCellStyle(3);
                //build groupvalues dictionary
                List<Object> groupValuesNamesArray = new ArrayList<Object>();
                // The names list and the values list are parallel: the value at each index belongs
                // to the name at the same index. Lookups by "EXPENSES" and "BUDGET_BALANCE" below,
                // and the fixed indices 0 and 2, depend on this order.
                groupValuesNamesArray.add("EXPENSES");
                groupValuesNamesArray.add("CURRENCY_NAME");
                groupValuesNamesArray.add("BUDGET_BALANCE");
                groupValuesNamesArray.add("CURRENCY_NAME");
                node.setGroupValuesNamesArray(groupValuesNamesArray);

                List<Object> groupValuesArray = new ArrayList<Object>();
                groupValuesArray.add(adjustedGroupAmount);
                groupValuesArray.add(currencyName);

                //keep original budget balance value, don't reflect current report currency
                groupValuesArray.add(expenses != null ? (double) expenses : 0.0d);
                groupValuesArray.add(currencyName);

                node.setGroupValuesArray(groupValuesArray);


                // Only groups starting inside the budget's life get a label: from the start date,
                // up to the end date or without limit if the budget repeats. All others get an
                // empty name.
                if (DateHelper.isDateLaterOrSameAsDate(date, budget.getStartDate()) && DateHelper.isDateEarlierThanDate(date, (!budget.getIsRepeatable() ? budget.getEndDate() : DateHelper.distantFuture()))) {
                    if (showLabelsAsDays)
                        node.setGroupName(DateHelper.dateToString(date, dateFormat.toString()));
                    else {
                        // Example: the period numbered 2 by periodNumberForDate is shown as "3".
                        node.setGroupName("" + (budget.periodNumberForDate(date) + 1)); // add one, because the first budget period is called "period 1", not 0
                    }
                } else
                    node.setGroupName("");
            }

            ArrayList<Double> expensesSeriesYValuesArr = new ArrayList<Double>();
            ArrayList<Double> placeholderSeriesYValuesArr = new ArrayList<Double>();
            ArrayList<Date> seriesXValuesArray = new ArrayList<Date>();

            //create chart data
            for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                //skip placeholder dates before start date
                if ((group.getGroupName() != null && group.getGroupName().length() != 0) || (group.getGroupAmount() != null && !(Math.abs(group.getGroupAmount()) < 0.01))) {
                    int amountIdx;
                    //Build series arrays
                    seriesXValuesArray.add((Date) (group.getGroupObject()));

                    //Grab group amount and add to series values
                    amountIdx = group.getGroupValuesNamesArray() != null ? group.getGroupValuesNamesArray().indexOf("EXPENSES") : -1;
                    expensesSeriesYValuesArr.add((Double) group.getGroupValuesArray().get(amountIdx));

                    //Grab budget balance amount and add to series values
                    amountIdx = group.getGroupValuesNamesArray().indexOf("BUDGET_BALANCE");
                    placeholderSeriesYValuesArr.add((Double) group.getGroupValuesArray().get(amountIdx));
                }
            }

            //add a 0 value for bar chart to give an empty bar on final date
            placeholderSeriesYValuesArr.add(0.0);
            seriesXValuesArray.add(toDate);

            List<ChartViewDataSeries> chartDataSeriesArray = new ArrayList<ChartViewDataSeries>();

            //Chart series 1
            ChartViewDataSeries chartDataHistory = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), budget.getCurrencyName());
            chartDataHistory.seriesXValue = seriesXValuesArray;
            chartDataHistory.seriesYValue = expensesSeriesYValuesArr;
            chartDataHistory.seriesColor = MWColorHelper.predefinedColor(0);
            chartDataHistory.currencyName = currencyName;
            //Chart series 2
            ChartViewDataSeries chartDataCurrent = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), budget.getCurrencyName());
            chartDataCurrent.seriesColor = MWColorHelper.predefinedColor(0);
            chartDataCurrent.seriesXValue = seriesXValuesArray;
            chartDataCurrent.seriesYValue = placeholderSeriesYValuesArr;

            //Chart series 3 ['dummy' series to store group names)
            ChartViewDataSeries chartGroupNames = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), budget.getCurrencyName());
            chartGroupNames.seriesColor = MWColorHelper.predefinedColor(0);
            chartGroupNames.seriesXValue = seriesXValuesArray;
            List<String> groupNames = new ArrayList<String>();
            for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                groupNames.add(group.getGroupName());
            }

            chartGroupNames.seriesYValue = groupNames;

            // Series order is balance, then expenses, then names. This lines up with
            // stackNamesArray, which lists balance before used.
            chartDataSeriesArray.add(chartDataCurrent);
            chartDataSeriesArray.add(chartDataHistory);
            chartDataSeriesArray.add(chartGroupNames);

            chartViewData = ChartViewData.chartViewDataWithSeries(chartDataSeriesArray);

            chartViewData.stackNamesArray = Arrays.asList(new String[]{ AppDelegate.getContext().getResources().getString(R.string.LBL_BALANCE),AppDelegate.getContext().getResources().getString(R.string.LBL_USED)});

            //add budget values to legend group
            for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                //grab group data
                Double expenses = (Double) group.getGroupValuesArray().get(0);
                Double balance = (Double) group.getGroupValuesArray().get(2);

                //Add budget values to this group
                List<Object> newGroupValuesArray = new ArrayList<Object>();
                newGroupValuesArray.add(expenses);
                newGroupValuesArray.add(currencyName);
                newGroupValuesArray.add(balance);
                newGroupValuesArray.add(currencyName);
                group.setGroupValuesArray(newGroupValuesArray);
            }

            // Groups before the budget start date are dropped from the table only after the chart
            // series are built. They can still appear in the chart if they passed the amount test.
            List<TransactionsGroup> filteredTransactionGroupsArray = new ArrayList<TransactionsGroup>();

            // clean up report array from the items with dates before budget start date
            for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                if (DateHelper.isDateLaterOrSameAsDate((Date) group.getGroupObject(), budget.getStartDate()))
                    filteredTransactionGroupsArray.add(group);
            }

            transactionsRootGroup.setSubGroupesArray(filteredTransactionGroupsArray);
        } else {
            if (chartType == CustomReportChartType.CustomReportChartBar && breakdownPeriod == CustomReportBreakPeriodsEnum.CustomReportBreakPeriodBudgetPeriods) // budget period display option with bar chart type
            {
                List<Budget> budgetsArray = new ArrayList<Budget>();

                //grab budget objects for gids
                for (Budget budget : user.budgetsArray()) {
                    if (transactionFilter.getFilterObjectsArray().contains(budget.getGID())) {
                        budgetsArray.add(budget);
                    }
                }

                // Only the first matching budget drives the labels and the series names. If no
                // budget matches, get(0) throws.
                Budget budget = budgetsArray.get(0); // we consider there's only one


                //generate transactionsRootGroup
                //here we compute expenses, budget balance for budget report with bar chart and budget period display option
                //we create groups for each budget period, and add transactions to each period group

                //keep only transactions within the report dates range
                TransactionsFilterByDatesRange dateRangeFilter = TransactionsFilterByDatesRange.transactionFilterForUser(user);
                dateRangeFilter.setFromDate(fromDate);
                dateRangeFilter.setToDate(toDate);

                // Transfers are removed before the date filter in this branch. This differs from
                // the single-budget branch, which handles them by type.
                List<Transaction> filteredTransactions = dateRangeFilter.filterTransactionsFromArray(transactionFilter.filterTransactionsRemoveTransfers(transactionFilter.filterTransactions()));

                // Day labels are used here only for budgets with a duration of 1 that start on day
                // 1 of their start date.
                boolean showLabelsAsDays = (budget.getDuration() == 1) && DateHelper.dayFromDate(budget.getStartDate()) == 1; // for budgets with a duration of 1 starting on the 1st day

                StringBuffer dateFormat = new StringBuffer();
                dateFormat.append("dd/MM/yyyy");

                List<Date> breakdownPeriodCustomDatesRanges = datesArrayForBudgetPeriods(budget);
                // Only an empty list is replaced with the whole report range. A null result is
                // passed on as it is.
                if (breakdownPeriodCustomDatesRanges != null && breakdownPeriodCustomDatesRanges.size() == 0)
                    breakdownPeriodCustomDatesRanges = Arrays.asList(new Date[]{fromDate, toDate});

                TransactionsGrouperByDatesRanges transactionGrouper = new TransactionsGrouperByDatesRanges();
                (transactionGrouper).groupByObjects = new ArrayList<>(breakdownPeriodCustomDatesRanges);
                List<TransactionsGroup> transactionGroups = transactionGrouper.groupTransactions(filteredTransactions);
                transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
                transactionsRootGroup.setSubGroupesArray(transactionGroups);

                // The DTO amounts are computed by the group helper in the report currency rather
                // than by a callback.
                transactionsRootGroup.convertTransactionsToDTOUsingBlockComputeBudgetsBarChart(currencyName);
                transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

                //Make sure no subgroup amount is less than 0
                for (TransactionsGroup subG : transactionsRootGroup.getSubGroupesArray()) {
                    // Negative period amounts are clamped to zero before the values arrays are
                    // built, so the table and the chart never show a negative bar.
                    if ((subG.getGroupAmount() < 0.0f)) {
                        subG.setGroupAmount(0.0);
                    }
                }

                //configure nodes, setting each node name and values
                ArrayList<TransactionsGroup> allNodes = new ArrayList<TransactionsGroup>();
                transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(allNodes);
                for (int i = 0; i < allNodes.size(); i++) {
                    TransactionsGroup node = allNodes.get(i);

                    //mark that group is from budget
                    node.setIsBudgetGroup(true);

                    if (node.equals(transactionsRootGroup))
                        continue;

                    Date date = (Date) node.getGroupObject();

                    //sum the balances of all selected budgets at this date
                    Double periodBalance = 0.0;
                    // Each selected budget's balance at this date is added to the total. For
                    // example, balances of 40 and 60 give 100.
                    for (Budget b : budgetsArray) {
                        periodBalance = periodBalance + budgetBalance(b, date);
                    }

                    node.setGroupTableViewCellStyle(3);
                    //build groupvalues dictionary
                    List<Object> groupValuesNamesArray = new ArrayList<Object>();
                    groupValuesNamesArray.add("EXPENSES");
                    groupValuesNamesArray.add("CURRENCY_NAME");
                    groupValuesNamesArray.add("BUDGET_BALANCE");
                    groupValuesNamesArray.add("CURRENCY_NAME");
                    node.setGroupValuesNamesArray(groupValuesNamesArray);

                    List<Object> groupValuesArray = new ArrayList<Object>();
                    // This reads the clamped group amount. Unlike the single-budget branch, no
                    // transfer amounts are subtracted.
                    groupValuesArray.add(node.getGroupAmount());
                    groupValuesArray.add(currencyName);
                    groupValuesArray.add(periodBalance != null ? (double) periodBalance : 0.0d);
                    groupValuesArray.add(currencyName);
                    node.setGroupValuesArray(groupValuesArray);

                    if (DateHelper.isDateLaterOrSameAsDate(date, budget.getStartDate()) && DateHelper.isDateEarlierThanDate(date, (!budget.getIsRepeatable() ? budget.getEndDate() : DateHelper.distantFuture()))) {
                        if (showLabelsAsDays)
                            node.setGroupName(DateHelper.dateToString(date, dateFormat.toString()));
                        else
                            node.setGroupName("" + (budget.periodNumberForDate(date) + 1)); // add one, because the first budget period is called "period 1", not 0
                    } else
                        node.setGroupName("");
                }

                //create chart data
                ArrayList<Double> expensesSeriesYValuesArr = new ArrayList<Double>();
                ArrayList<Double> placeholderSeriesYValuesArr = new ArrayList<Double>();
                ArrayList<Date> seriesXValuesArray = new ArrayList<Date>();
                for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                    //Build series arrays
                    seriesXValuesArray.add((Date) (group.getGroupObject()));

                    //Grab group amount and add to series values
                    expensesSeriesYValuesArr.add(group.getGroupAmount());

                    //Grab budget balance and add to series values
                    int balanceIdx = group.getGroupValuesNamesArray().indexOf("BUDGET_BALANCE");
                    placeholderSeriesYValuesArr.add((Double) group.getGroupValuesArray().get(balanceIdx));
                }

                //add the final date to the chart dates
                seriesXValuesArray.add(toDate);

                List<ChartViewDataSeries> chartDataSeriesArray = new ArrayList<ChartViewDataSeries>();

                //Chart series 1
                ChartViewDataSeries chartDataHistory = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), budget.getCurrencyName());
                chartDataHistory.seriesSortName = chartDataHistory.seriesName;
                chartDataHistory.seriesXValue = seriesXValuesArray;
                chartDataHistory.seriesYValue = expensesSeriesYValuesArr;
                chartDataHistory.seriesColor = MWColorHelper.predefinedColor(0);
                chartDataHistory.currencyName = currencyName;

                //Chart series 2
                ChartViewDataSeries chartDataCurrent = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), budget.getCurrencyName());
                chartDataCurrent.seriesColor = MWColorHelper.predefinedColor(0);
                chartDataCurrent.seriesXValue = seriesXValuesArray;
                chartDataCurrent.seriesYValue = placeholderSeriesYValuesArr;

                //Chart series 3
                //dummy series value to store label names
                ChartViewDataSeries chartGroupNames = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), budget.getCurrencyName());
                chartGroupNames.seriesColor = MWColorHelper.predefinedColor(0);
                chartGroupNames.seriesXValue = seriesXValuesArray;
                List<String> groupNames = new ArrayList<String>();
                for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                    groupNames.add(group.getGroupName());
                }

                chartGroupNames.seriesYValue = groupNames;

                chartDataSeriesArray.add(chartDataCurrent);
                chartDataSeriesArray.add(chartDataHistory);
                chartDataSeriesArray.add(chartGroupNames);

                chartViewData = ChartViewData.chartViewDataWithSeries(chartDataSeriesArray);

                chartViewData.stackNamesArray = Arrays.asList(new String[]{ AppDelegate.getContext().getResources().getString(R.string.LBL_BALANCE),AppDelegate.getContext().getResources().getString(R.string.LBL_USED)});

                //add budget values to legend group
                for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                    //grab group data
                    Double expenses = (Double) group.getGroupValuesArray().get(0);
                    Double balance = (Double) group.getGroupValuesArray().get(2);

                    //Add budget values to this group
                    List<Object> newGroupValuesArray = new ArrayList<Object>();
                    newGroupValuesArray.add(expenses);
                    newGroupValuesArray.add(currencyName);
                    newGroupValuesArray.add(balance);
                    newGroupValuesArray.add(currencyName);
                    group.setGroupValuesArray(newGroupValuesArray);
                }

                List<TransactionsGroup> filteredTransactionGroupsArray = new ArrayList<TransactionsGroup>();

                // clean up report array from the items with dates before budget start date
                for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                    if (DateHelper.isDateLaterOrSameAsDate((Date) group.getGroupObject(), budget.getStartDate()))
                        filteredTransactionGroupsArray.add(group);
                }

                transactionsRootGroup.setSubGroupesArray(filteredTransactionGroupsArray);
            } else if (chartType == CustomReportChartType.CustomReportChartBar && breakdownPeriod == CustomReportBreakPeriodsEnum.CustomReportBreakPeriodBudgetPeriods) // budget period display option with bar chart type
            {
                List<Budget> budgetsArray = new ArrayList<Budget>();
                //grab budget objects for gids
                for (Budget budget : user.budgetsArray()) {
                    if (transactionFilter.getFilterObjectsArray().contains(budget.getGID())) {
                        budgetsArray.add(budget);
                    }
                }

                Budget budget = budgetsArray.get(0); // we consider there's only one

                //get all expenses across budget range
                TransactionsFilterByDatesRange dateFilter = TransactionsFilterByDatesRange.transactionFilterForUser(user, null);
                dateFilter.setFromDate(fromDate);
                dateFilter.setToDate(toDate);
                List<Transaction> filteredTransactions = dateFilter.filterTransactionsFromArray(transactionFilter.filterTransactions());

                // Groups by budget rather than by date. The transactions are sorted by date first,
                // so each group's transactions are in date order.
                TransactionsGrouperByBudgets transactionGrouper = new TransactionsGrouperByBudgets();
                transactionGrouper.groupByObjects = new ArrayList<>(budgetsArray);
                List<TransactionsGroup> transactionGroups = transactionGrouper.groupTransactions(ArrayHelper.sortTransactionArray(filteredTransactions, "date", true));
                transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
                transactionsRootGroup.setSubGroupesArray(transactionGroups);

                transactionsRootGroup.convertTransactionsToDTOUsingBlockComputeBudgetsBarChart(currencyName);
                transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

                //Make sure no subgroup amount is less than 0
                for (TransactionsGroup subG : transactionsRootGroup.getSubGroupesArray()) {
                    if ((subG.getGroupAmount() < 0.0f)) {
                        subG.setGroupAmount(0.0);
                    }
                }

                // Amounts and percents are recomputed after the clamping, so percents reflect the
                // zeroed groups. Colors are assigned from the final amounts.
                transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();
                transactionsRootGroup.assignColors();

                //configure nodes, setting each node name and values
                ArrayList<TransactionsGroup> allNodes = new ArrayList<TransactionsGroup>();
                transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(allNodes);
                for (int i = 0; i < allNodes.size(); i++) {
                    TransactionsGroup node = allNodes.get(i);
                    if (node.equals(transactionsRootGroup))
                        continue;

                    Budget curentBudget = null;

                    // Budgets are matched by name; the last one with an equal name wins. The code
                    // expects every group name to match one of the user's budgets.
                    for (Budget b : user.getBudgets()) {
                        if (b.getName().equals(node.getGroupName())) {
                            curentBudget = b;
                        }
                    }

                    //get budget start balance for the current period
                    Double budgetBalance = curentBudget.getStartBalanceForPeriod(curentBudget.currentPeriodNumber());
                    node.setGroupTableViewCellStyle(3);

                    //build groupvalues dictionary
                    List<Object> groupValuesNamesArray = new ArrayList<Object>();
                    groupValuesNamesArray.add("EXPENSES");
                    groupValuesNamesArray.add("CURRENCY_NAME");
                    groupValuesNamesArray.add("BUDGET_BALANCE");
                    groupValuesNamesArray.add("CURRENCY_NAME");
                    node.setGroupValuesNamesArray(groupValuesNamesArray);
                    List<Object> groupValuesArray = new ArrayList<Object>();
                    groupValuesArray.add(node.getGroupAmount());
                    groupValuesArray.add(currencyName);
                    // Both null and 0 are stored as 0.0.
                    groupValuesArray.add(budgetBalance != null && budgetBalance != 0 ? budgetBalance : 0.0);
                    groupValuesArray.add(currencyName);
                    node.setGroupValuesArray(groupValuesArray);
                }

                //create chart data
                List<ChartViewDataSeries> chartDataSeriesArray = new ArrayList<ChartViewDataSeries>();
                ArrayList<String> groupNames = new ArrayList<String>();
                ArrayList<Double> expensesSeriesYValuesArr = new ArrayList<Double>();
                for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                    expensesSeriesYValuesArr.add(group.getGroupAmount());
                    groupNames.add(group.getGroupName());
                }

                //start balance of each group's budget
                List<Double> balanceSeriesYValuesArr = new ArrayList<Double>();
                // Each balance is looked up by group name again, so the series lines up index for
                // index with groupNames. A group with no matching budget gets 0.0.
                if (transactionsRootGroup.getSubGroupesArray() != null) {
                    for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                        Budget groupBudget = null;
                        for (Budget b : user.getBudgets()) {
                            if (b.getName().equals(group.getGroupName()))
                                groupBudget = b;
                        }
                        Double balance = 0.0;
                        if (groupBudget != null)
                            balance = groupBudget.getStartBalanceForPeriod(groupBudget.currentPeriodNumber());
                        balanceSeriesYValuesArr.add(balance);
                    }
                }

                //Chart series 1
                ChartViewDataSeries chartDataCurrent = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), currencyName);
                chartDataCurrent.seriesColor = MWColorHelper.predefinedColor(0);
                // In grouped bar charts the X values are group names, not dates.
                chartDataCurrent.seriesXValue = groupNames;
                chartDataCurrent.seriesYValue = balanceSeriesYValuesArr;
                chartDataSeriesArray.add(chartDataCurrent);

                //Chart series 2
                ChartViewDataSeries chartDataHistory = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), budget.getCurrencyName());
                chartDataHistory.seriesSortName = chartDataHistory.seriesName;
                chartDataHistory.seriesXValue = groupNames;
                chartDataHistory.seriesYValue = expensesSeriesYValuesArr;
                chartDataHistory.seriesColor = MWColorHelper.predefinedColor(0);
                chartDataHistory.currencyName = currencyName;
                chartDataSeriesArray.add(chartDataHistory);

                //Chart series 3
                //dummy series value to store label names
                ChartViewDataSeries chartGroupNames = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), budget.getCurrencyName());
                chartGroupNames.seriesColor = MWColorHelper.predefinedColor(0);
                chartGroupNames.seriesXValue = groupNames;
                // The names series uses the group names for both axes, so the chart can read
                // labels by index.
                chartGroupNames.seriesYValue = groupNames;
                chartDataSeriesArray.add(chartGroupNames);

                chartViewData = ChartViewData.chartViewDataWithSeries(chartDataSeriesArray);

                chartViewData.stackNamesArray = Arrays.asList(new String[]{ AppDelegate.getContext().getResources().getString(R.string.LBL_BALANCE),AppDelegate.getContext().getResources().getString(R.string.LBL_USED)});

                if (transactionsRootGroup.getSubGroupesArray() != null) {
                    for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                        //grab group data
                        Double expenses = (Double) group.getGroupValuesArray().get(0);
                        Double balance = (Double) group.getGroupValuesArray().get(2);

                        //Add budget values to this group
                        List<Object> newGroupValuesArray = new ArrayList<Object>();
                        newGroupValuesArray.add(expenses);
                        newGroupValuesArray.add(currencyName);
                        newGroupValuesArray.add(balance);
                        newGroupValuesArray.add(currencyName);
                        group.setGroupValuesArray(newGroupValuesArray);
                    }
                }
            } else if (chartType == CustomReportChartType.CustomReportChartBar) { //bar chart
                List<Budget> budgetsArray = new ArrayList<Budget>();
                //grab budget objects for gids
                for (Budget budget : user.budgetsArray()) {
                    if (transactionFilter.getFilterObjectsArray().contains(budget.getGID())) {
                        budgetsArray.add(budget);
                    }
                }

                //get all expenses across budget range
                TransactionsFilterByDatesRange dateFilter = TransactionsFilterByDatesRange.transactionFilterForUser(user, null);
                dateFilter.setFromDate(fromDate);
                dateFilter.setToDate(toDate);
                List<Transaction> filteredTransactions = dateFilter.filterTransactionsFromArray(transactionFilter.filterTransactionsRemoveTransfers(transactionFilter.filterTransactions()));

                TransactionsGrouperByBudgets transactionGrouper = new TransactionsGrouperByBudgets(); // this gouper actually groups only by budget
                (transactionGrouper).groupByObjects = new ArrayList<>(budgetsArray);
                List<Transaction> sortedFilteredTransactions = new ArrayList<Transaction>(filteredTransactions);
                Collections.sort(sortedFilteredTransactions, Transaction.sortTransactionsByDate);
                List<TransactionsGroup> transactionGroups = transactionGrouper.groupTransactions(sortedFilteredTransactions);
                transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
                transactionsRootGroup.setSubGroupesArray(transactionGroups);

                transactionsRootGroup.convertTransactionsToDTOUsingBlock(new TransactionsGroup.FilterSubgroupsRecursiveTransaction2TransactionDTOInterface() {
                    @Override
                    public void recursiveBlock(TransactionsGroup subgroup, Transaction transaction, TransactionDTO transactionDTO) {
                        // The grouper puts Budget objects in the subgroups, so each transaction is
                        // valued against the budget of its own group.
                        Budget budget = (Budget) subgroup.getGroupObject();
                        Double expenses = budget.expensesOnTransaction(transaction);

                        //fix budget balance and currency for this (budget) subgroup
                        transactionDTO.setAmount(CurrencyConverter.convertCurrency(currencyName, budget.getCurrencyName(), -expenses));//we show budget balance with positive value. -> negative value for the above budget expenses means budget balance positive

                        // The transaction's own categories and the budget's monitored categories
                        // are joined into one list, and the DTO categories are matched by full
                        // name against either.
                        List<Category> subGroupMonitoredCategories = transaction.categoriesArray();
                        subGroupMonitoredCategories.addAll(budget.categoriesToMonitor());

                        List<String> subGroupMonitoredCatFullnames = new ArrayList<String>();
                        for (Category cat : subGroupMonitoredCategories) {
                            subGroupMonitoredCatFullnames.add(cat.fullName());
                        }

                        List<CategoryDTO> filteredCategories = new ArrayList<CategoryDTO>();
                        for (CategoryDTO categoryDTO : transactionDTO.getCategoriesArray()) {
                            if (subGroupMonitoredCatFullnames.contains(categoryDTO.getFullName())) // keep categories of transactions inside budget's monitored categories
                                filteredCategories.add(categoryDTO);
                        }
                        transactionDTO.setCategoriesArray(filteredCategories);

                        transactionDTO.setReportCurrencyAmount(CurrencyConverter.convertCurrency(currencyName, budget.getCurrencyName(), expenses));

                        //budget transactions keep their amounts without currency conversion
                        if (transaction.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransferBudget) {
                            transactionDTO.setAmount(-expenses);
                            transactionDTO.setReportCurrencyAmount(expenses);
                        }

                        // mark group
                        subgroup.setGroupName(budget.getName());
                    }
                });

                //calculate main group amount
                transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

                //Make sure no subgroup amount is less than 0
                for (TransactionsGroup subG : transactionsRootGroup.getSubGroupesArray()) {
                    if ((subG.getGroupAmount() < 0.0f)) {
                        subG.setGroupAmount(0.0);
                    }
                }

                transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();
                transactionsRootGroup.assignColors();


                //configure nodes, setting each node name and values
                ArrayList<TransactionsGroup> allNodes = new ArrayList<TransactionsGroup>();
                transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(allNodes);
                for (int i = 0; i < allNodes.size(); i++) {
                    TransactionsGroup node = allNodes.get(i);

                    //mark that group is from budget
                    node.setIsBudgetGroup(true);

                    if (node.equals(transactionsRootGroup))
                        continue;

                    //find the budget with the group's name
                    Budget budget = null;
                    // The last budget with a matching name is used. A group that no budget matches
                    // by name is not handled here.
                    for (Budget bg : user.getBudgets()) {
                        if (bg.getName().equals(node.getGroupName()))
                            budget = bg;
                    }

                    //get budget start balance for the current period
                    Double budgetBalance = budget.getStartBalanceForPeriod(budget.currentPeriodNumber());

                    node.setGroupTableViewCellStyle(3);
                    //build groupvalues dictionary
                    List<Object> groupValuesNamesArray = new ArrayList<Object>();
                    groupValuesNamesArray.add("EXPENSES");
                    groupValuesNamesArray.add("CURRENCY_NAME");
                    groupValuesNamesArray.add("BUDGET_BALANCE");
                    groupValuesNamesArray.add("CURRENCY_NAME");
                    node.setGroupValuesNamesArray(groupValuesNamesArray);

                    List<Object> groupValuesArray = new ArrayList<Object>();
                    groupValuesArray.add(node.getGroupAmount());
                    groupValuesArray.add(currencyName);
                    groupValuesArray.add(budgetBalance != null && budgetBalance != 0 ? budgetBalance : 0.0);
                    groupValuesArray.add(currencyName);
                    node.setGroupValuesArray(groupValuesArray);
                }

                //create chart data
                List<ChartViewDataSeries> chartDataSeriesArray = new ArrayList<ChartViewDataSeries>();
                ArrayList<String> groupNames = new ArrayList<String>();
                ArrayList<Double> expensesSeriesYValuesArr = new ArrayList<Double>();
                for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                    expensesSeriesYValuesArr.add(group.getGroupAmount());
                    groupNames.add(group.getGroupName());
                }

                //start balance of each group's budget
                List<Double> balanceSeriesYValuesArr = new ArrayList<Double>();
                if (transactionsRootGroup.getSubGroupesArray() != null) {
                    for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                        Budget groupBudget = null;
                        for (Budget bg : user.getBudgets()) {
                            if (bg.getName().equals(group.getGroupName()))
                                groupBudget = bg;
                        }
                        Double balance = 0.0;
                        if (groupBudget != null)
                            balance = groupBudget.getStartBalanceForPeriod(groupBudget.currentPeriodNumber());
                        balanceSeriesYValuesArr.add(balance);
                    }
                }

                // Series names come from the first selected budget even though the chart holds
                // every budget.
                Budget budget = budgetsArray.get(0);

                //Chart series 1
                ChartViewDataSeries chartDataCurrent = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), currencyName);
                chartDataCurrent.seriesColor = MWColorHelper.predefinedColor(0);
                chartDataCurrent.seriesXValue = groupNames;
                chartDataCurrent.seriesYValue = balanceSeriesYValuesArr;
                chartDataSeriesArray.add(chartDataCurrent);

                //Chart series 2
                ChartViewDataSeries chartDataHistory = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), budget.getCurrencyName());
                chartDataHistory.seriesSortName = chartDataHistory.seriesName;
                chartDataHistory.seriesXValue = groupNames;
                chartDataHistory.seriesYValue = expensesSeriesYValuesArr;
                chartDataHistory.seriesColor = MWColorHelper.predefinedColor(0);
                chartDataHistory.currencyName = currencyName;
                chartDataSeriesArray.add(chartDataHistory);

                //Chart series 3
                //dummy series value to store label names
                ChartViewDataSeries chartGroupNames = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(budget.getName(), budget.getCurrencyName());
                chartGroupNames.seriesColor = MWColorHelper.predefinedColor(0);
                chartGroupNames.seriesXValue = groupNames;
                chartGroupNames.seriesYValue = groupNames;
                chartDataSeriesArray.add(chartGroupNames);

                chartViewData = ChartViewData.chartViewDataWithSeries(chartDataSeriesArray);

                chartViewData.stackNamesArray = Arrays.asList(new String[]{ AppDelegate.getContext().getResources().getString(R.string.LBL_BALANCE),AppDelegate.getContext().getResources().getString(R.string.LBL_USED)});

                if (transactionsRootGroup.getSubGroupesArray() != null) {
                    for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                        //grab group data
                        Double expenses = (Double) group.getGroupValuesArray().get(0);
                        Double balance = (Double) group.getGroupValuesArray().get(2);

                        //Add budget values to this group
                        List<Object> newGroupValuesArray = new ArrayList<Object>();
                        newGroupValuesArray.add(expenses);
                        newGroupValuesArray.add(currencyName);
                        newGroupValuesArray.add(balance);
                        newGroupValuesArray.add(currencyName);
                        group.setGroupValuesArray(newGroupValuesArray); // change values, include currency and budget balance
                    }
                }
            } else // pie chart
            {
                List<Budget> budgetsArray = new ArrayList<Budget>();
                //grab budget objects for gids
                for (Budget budget : user.budgetsArray()) {
                    if (transactionFilter.getFilterObjectsArray().contains(budget.getGID())) {
                        budgetsArray.add(budget);
                    }
                }

                //get all expenses across budget range
                TransactionsFilterByDatesRange dateFilter = TransactionsFilterByDatesRange.transactionFilterForUser(user, null);
                dateFilter.setFromDate(fromDate);
                dateFilter.setToDate(toDate);
                List<Transaction> filteredTransactions = dateFilter.filterTransactionsFromArray(transactionFilter.filterTransactionsRemoveTransfers(transactionFilter.filterTransactions()));

                TransactionsGrouperByBudgets transactionGrouper = new TransactionsGrouperByBudgets();
                transactionGrouper.groupByObjects = new ArrayList<>(budgetsArray);

                List<Transaction> sortedFilteredTransactions = new ArrayList<Transaction>(filteredTransactions);
                Collections.sort(sortedFilteredTransactions, Transaction.sortTransactionsByDate);

                List<TransactionsGroup> transactionGroups = transactionGrouper.groupTransactions(sortedFilteredTransactions);
                transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
                transactionsRootGroup.setSubGroupesArray(transactionGroups);

                // DTO amounts are computed in the user's default currency, while the value arrays
                // are labelled with currencyName.
                transactionsRootGroup.convertTransactionsToDTOUsingBlockComputeBudgetsPieChart(user.getAppSettings().getDefaultCurrency());

                ArrayList<TransactionsGroup> allNodes = new ArrayList<TransactionsGroup>();
                transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(allNodes);
                for (TransactionsGroup node : allNodes) {
                    //mark that group is from budget
                    node.setIsBudgetGroup(true);
                }

                //Make sure no subgroup amount is less than 0
                for (TransactionsGroup subG : transactionsRootGroup.getSubGroupesArray()) {
                    // Negative budget totals become 0, so such a slice gets no angle and 0 in the
                    // values shown.
                    if ((subG.getGroupAmount() < 0.0f)) {
                        subG.setGroupAmount(0.0);
                    }
                }

                // Recomputed after clamping, so percents and the root total exclude the negative
                // groups.
                transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();
                transactionsRootGroup.assignColors();

                List<Object> groupValuesNamesArray = new ArrayList<Object>();
                // The root shows the total expenses, laid out as amount followed by currency.
                groupValuesNamesArray.add("EXPENSES_TOTAL");
                groupValuesNamesArray.add("CURRENCY_NAME");
                transactionsRootGroup.setGroupValuesNamesArray(groupValuesNamesArray);

                List<Object> groupValuesArray = new ArrayList<Object>();
                groupValuesArray.add(transactionsRootGroup.getGroupAmount());
                groupValuesArray.add(currencyName);
                transactionsRootGroup.setGroupValuesArray(groupValuesArray);

                //assign for computed groups values name and value
                for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                    // Row layout: amount, currency, "/", percent, "%". Literal entries are stored
                    // as both name and value so they print as they are.
                    List<Object> pieChartValuesNamesArray = new ArrayList<Object>();
                    pieChartValuesNamesArray.add("AMOUNT");
                    pieChartValuesNamesArray.add("CURRENCY_NAME");
                    pieChartValuesNamesArray.add("/");
                    pieChartValuesNamesArray.add("AMOUNT_PERCENTS");
                    pieChartValuesNamesArray.add("%");
                    group.setGroupValuesNamesArray(pieChartValuesNamesArray);

                    List<Object> pieChartValuesArray = new ArrayList<Object>();
                    pieChartValuesArray.add(group.getGroupAmount());
                    pieChartValuesArray.add(currencyName);
                    pieChartValuesArray.add("/");
                    pieChartValuesArray.add(group.getGroupAmountPercent());
                    pieChartValuesArray.add("%");
                    group.setGroupValuesArray(pieChartValuesArray);

                    group.setGroupTableViewCellStyle(2);
                }

                List<ChartViewDataSeries> chartDataSeriesArray = new ArrayList<ChartViewDataSeries>();
                ArrayList<TransactionsGroup> leafGroups = new ArrayList<TransactionsGroup>();

                // Every node is enumerated, but only leaves are counted in the total below.
                transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(leafGroups);

                //we need total amount in order to calculate x value : percent of circle
                double max = 0.0f;

                // The total is the sum of the absolute amounts of the leaf groups, so slices still
                // add up when amounts have mixed signs.
                for (TransactionsGroup duckU : leafGroups) {
                    if (duckU.getSubGroupesArray() == null || duckU.getSubGroupesArray().size() == 0)
                        max += Math.abs((double) duckU.getGroupAmount());
                }

                List<Number> grpAmounts = new ArrayList<Number>();
                List<String> grpNames = new ArrayList<String>();
                for (TransactionsGroup subG : transactionsRootGroup.getSubGroupesArray()) {
                    // Build series arrays
                    grpNames.add(subG.getGroupName());
                    grpAmounts.add(subG.getGroupAmount());
                }

                //create chart data
                for (int i = 0; i < grpAmounts.size(); i++) {
                    // Indices match because grpAmounts was filled from this same subgroup list in
                    // the same order.
                    TransactionsGroup subG = transactionsRootGroup.getSubGroupesArray().get(i);

                    ChartViewDataSeries chartSeries = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(grpNames.get(i), currencyName);
                    // This label value is replaced by the angle below.
                    chartSeries.seriesXValue = Arrays.asList(new String[]{grpNames.get(i)});

                    Double nValue = Math.abs(grpAmounts.get(i).doubleValue());
                    Double computedVal;
                    // The angle is the slice's share of a full circle. For example, amounts 30 and
                    // 10 give a total of 40 and angles 1.5π and 0.5π. With a total of 0, every
                    // slice gets a full circle.
                    if (max != 0)
                        computedVal = (double) nValue * 2 * Math.PI / max;
                    else
                        computedVal = 2 * Math.PI;

                    chartSeries.seriesXValue = Arrays.asList(new Double[]{computedVal});
                    // The Y values are the signed amount and then the percent, for display.
                    chartSeries.seriesYValue = Arrays.asList(new Double[]{subG.getGroupAmount(), subG.getGroupAmountPercent()});
                    chartSeries.seriesColor = subG.getGroupColor();
                    chartDataSeriesArray.add(chartSeries);
                }

                chartViewData = ChartViewData.chartViewDataWithSeries(chartDataSeriesArray);
            }
        }
    }

    /**
     * A syncable report definition that builds chart series and a grouped transaction tree from the
     * user's transactions, its filters, a date range and a chart type.
     */
    /**
     * mainDataType equal to this value marks an expense report. Expense amounts are then negated
     * in the chart Y values, and the category grouper is set to categoriesType 1. The value 8
     * selects categoriesType 2.
     */
    private static final int kMWDataTypeExpenses = 4;

    /**
     * Builds transactionsRootGroup and chartViewData for a category report. The steps run in a
     * fixed order: type and category filters, then balance display mode, then category and date
     * range filters, then grouping. Chart type 2 with a nonzero breakdownPeriod groups by date
     * ranges. Every other case groups recursively by category. Throws when no user category
     * matches the category filter and "none" is not selected.
     */
    private void generateReportForMainDataTypeCategories() throws Exception {
        User user = getUser();
        List<Transaction> arrayOfTransactions = filteredTransactionsForUser(user,convertByteArrayToArrayList(this.getFiltersArray()), this.mainDataType == kMWDataTypeExpenses);

        List<Transaction> arrayOfTransactionsFiltered = new ArrayList<>();

        for (Transaction transaction:arrayOfTransactions) {
            // Keeps every transaction that is not a transfer, plus transfers that carry at least
            // one category.
            if ((transaction.categoriesCount() > 0) || !(transaction.getTransactionType().equals("TransferWithdrawTransaction") || transaction.getTransactionType().equals("TransferDepositTransaction"))){
                arrayOfTransactionsFiltered.add(transaction);
            }
        }
        arrayOfTransactions = arrayOfTransactionsFiltered;

        // filter transfers without categories
        List<Transaction> arrayOfTransfersWithoutCategories = new ArrayList<>();
        for (Transaction transaction:arrayOfTransactions) {
            // Transfers with no category were already dropped above, so this list stays empty and
            // the removeAll below removes nothing.
            if ((transaction.getTransactionType().equals("TransferWithdrawTransaction") || transaction.getTransactionType().equals("TransferDepositTransaction")) && (transaction.categoriesCount() == 0)){
                arrayOfTransfersWithoutCategories.add(transaction);
            }
        }

        arrayOfTransactions.removeAll(arrayOfTransfersWithoutCategories);

        TransactionsFilterByCategories transactionsFilterByCategories = (TransactionsFilterByCategories) this.getTransactionFilterOfClass(TransactionsFilterByCategories.class);
        transactionsFilterByCategories.setUser(user);
        
        // This step runs only when scheduled transactions are excluded. The balance display mode
        // filter gets the same object list as the category filter.
        if (!this.includeSheduledTransactions) {
            TransactionsFilterByAccountBalanceDisplayMode transactionsFilterByAccountBalanceDisplayMode = TransactionsFilterByAccountBalanceDisplayMode.transactionFilterForUser(user, transactionsFilterByCategories.filterObjectsArray);
            transactionsFilterByAccountBalanceDisplayMode.setFilterObjectsArray(transactionsFilterByCategories.filterObjectsArray);
            arrayOfTransactions = transactionsFilterByAccountBalanceDisplayMode.filterTransactionsFromArray(arrayOfTransactions);
        }

        List<String> filteredCategoriesGUIDs = new ArrayList<>();
        List<Category> filteredCatgeoriesArray = new ArrayList<>();

        for (Category category:user.getCategories()) {
            // This null check sits after setUser has already been called on the filter, so a null
            // filter fails before reaching it.
            if (transactionsFilterByCategories != null) {
                if (transactionsFilterByCategories.filterObjectsArray.contains(category.getGID())) {
                    filteredCategoriesGUIDs.add(category.getGID());
                    filteredCatgeoriesArray.add(category);
                }
            }
        }

        // "none" in the filter list stands for transactions without a category. With "none"
        // selected, an empty category match is still allowed.
        if ((transactionsFilterByCategories == null || filteredCategoriesGUIDs.size() == 0) && !transactionsFilterByCategories.filterObjectsArray.contains("none")) {
            throw new Exception("Filters array is empty");
        }

        arrayOfTransactions = transactionsFilterByCategories.filterTransactionsFromArray(arrayOfTransactions);

        // The date range comes from this report's own fromDate and toDate.
        TransactionsFilterByDatesRange transactionFilterByDatesRange = TransactionsFilterByDatesRange.transactionFilterForUser(user, null);
        transactionFilterByDatesRange.setFromDate(this.fromDate);
        transactionFilterByDatesRange.setToDate(this.toDate);

        arrayOfTransactions = transactionFilterByDatesRange.filterTransactionsFromArray(arrayOfTransactions);

        // BAR TYPE

        if (this.chartType == CustomReportChartType.CustomReportChartBar && this.breakdownPeriod != CustomReportBreakPeriodsEnum.CustomReportBreakPeriodNone){
            // This buffer is handed to DateHelper and then used for the group names, so the bar
            // labels follow whatever format ends up in it.
            StringBuilder dateFormat = new StringBuilder("dd/MM/yyyy");

            List<Date> datesArray = DateHelper.calculateApropriateDatesFromDate(this.fromDate, this.toDate, this.breakdownPeriod, dateFormat);
            // If no breakdown dates come back, a single range from fromDate to toDate is used, so
            // there is always at least one group.
            if (datesArray == null || datesArray.size() == 0) {
                datesArray = new ArrayList<>();
                datesArray.add(this.fromDate);
                datesArray.add(this.toDate);
            }



            TransactionsGrouperByDatesRanges transactionsGrouperByDatesRanges = new TransactionsGrouperByDatesRanges();
            transactionsGrouperByDatesRanges.groupByObjects= new ArrayList<>(datesArray);



            List<TransactionsGroup> arrayOfGroups = transactionsGrouperByDatesRanges.groupTransactions(arrayOfTransactions);

            transactionsRootGroup = TransactionsGroup.groupWithName(null, null);

            transactionsRootGroup.setSubGroupesArray(arrayOfGroups);

            transactionsRootGroup.convertTransactionsToDTOUsingBlockComputeCategoriesBarChart(filteredCatgeoriesArray, currencyName);

            transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

            List<TransactionsGroup> enumeratedGroupsArray = new ArrayList<>();
            // The enumeration runs twice and the first result is cleared. Only the second pass is
            // used.
            transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(enumeratedGroupsArray);
            enumeratedGroupsArray.clear();
            transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(enumeratedGroupsArray);

            int groupColor = MWColorHelper.predefinedColor(0);

            for (TransactionsGroup group:enumeratedGroupsArray) {

                group.setGroupTableViewCellStyle(0);
                // Date-range groups hold a Date as their group object, and the group name is that
                // date formatted.
                group.setGroupName(DateHelper.dateToString((Date) group.getGroupObject(),dateFormat.toString()));

                List<Object> groupValuesNamesArray = new ArrayList<>();
                groupValuesNamesArray.add("EXPENSES");
                groupValuesNamesArray.add("CURRENCY_NAME");
                group.setGroupValuesNamesArray(groupValuesNamesArray);

                List<Object> groupValuesArray = new ArrayList<>();
                groupValuesArray.add(group.getGroupAmount());
                groupValuesArray.add(this.currencyName);
                group.setGroupValuesArray(groupValuesArray);
            }

            List<TransactionsGroup> linearizedGroupsArray = new ArrayList<>();
            transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(linearizedGroupsArray);

            // Pie-style angles are computed from the top down. A child's angle is its share of the
            // absolute sum of its siblings, scaled by the parent's angle as a fraction of a full
            // turn. Example: the parent is at 2π, so the fraction is 1. A child of 30 among
            // siblings of 30 and 90 gets 30·2π/120 = π/2. This needs parents to be enumerated
            // before their children, so that the parent's CHART_SERIES already exists.
            for (TransactionsGroup group :linearizedGroupsArray) {
                double parentAmountSummarized = 0.0;
                double parentAmountAbsSummarized = 0.0;

                if (group.getParentGroup() != null && group.getParentGroup().getSubGroupesArray() != null) {
                    for (TransactionsGroup childGroup:group.getParentGroup().getSubGroupesArray()) {
                        parentAmountSummarized += childGroup.getGroupAmount();
                        parentAmountAbsSummarized += Math.abs(childGroup.getGroupAmount());
                    }
                }

                double parentAmountSummarizedAbs = Math.abs(parentAmountSummarized);
                double parentAngle = 0.0;
                ChartViewDataSeries parentDataSeries = null;

                if (group.getParentGroup() != null && group.getParentGroup().getUserDict() != null) {
                    parentDataSeries = (ChartViewDataSeries)group.getParentGroup().getUserDict().get("CHART_SERIES");
                }

                if (parentDataSeries != null) {
                    List<Object> chartViewDataPositions = new ArrayList<>(parentDataSeries.seriesXValue);
                    parentAngle = (Double) chartViewDataPositions.get(0);
                }

                // parentAngle becomes a fraction in 0..1. It is 0 when there is no parent series,
                // and then every child angle comes out as 0.
                parentAngle = parentAngle / (Math.PI * 2);

                ChartViewDataSeries dataSeries = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(group.getGroupName(), this.currencyName);
                dataSeries.seriesSortName = dataSeries.seriesName;
                
                // chartType is always 2 inside this branch. Children have this X value overwritten
                // below, so only the root keeps the dates.
                if (this.chartType == CustomReportChartType.CustomReportChartBar){
                    dataSeries.seriesXValue = datesArray;
                }

                if (group.getParentGroup() != null) {

                    // If all siblings total 0, this divides by zero. The result is discarded by
                    // the check that follows.
                    double currentAngle = Math.abs(group.getGroupAmount()) * (Math.PI * 2) / parentAmountAbsSummarized;

                    currentAngle = currentAngle * parentAngle;

                    // The check uses the absolute value of the signed sum. Siblings that cancel
                    // out, such as +50 and −50, therefore get angle 0.
                    if (parentAmountSummarizedAbs != 0) {
                        dataSeries.seriesXValue = Arrays.asList(currentAngle);
                    } else {
                            dataSeries.seriesXValue = Arrays.asList(0.0);
                    }

                        if (this.mainDataType == kMWDataTypeExpenses) {
                            dataSeries.seriesYValue = Arrays.asList(-group.getGroupAmount(),group.getGroupAmountPercent() );
                        } else {
                            dataSeries.seriesYValue = Arrays.asList(group.getGroupAmount(),group.getGroupAmountPercent() );
                        }
                } else {
                    // The root, which has no parent, spans a full turn.
                    dataSeries.seriesXValue = Arrays.asList(Math.PI * 2);
                        if (this.mainDataType == kMWDataTypeExpenses) {
                            dataSeries.seriesYValue = Arrays.asList(-group.getGroupAmount(),group.getGroupAmountPercent() );
                        } else {
                            dataSeries.seriesYValue = Arrays.asList(group.getGroupAmount(),group.getGroupAmountPercent() );
                        }
                }

                dataSeries.seriesColor = groupColor;

                // The series is stored on the group so that its children can find their parent's
                // series and angle.
                group.getUserDict().put("CHART_SERIES", dataSeries);


                if (parentDataSeries != null) {
                    if (parentDataSeries.subSeries != null) {
                        parentDataSeries.subSeries.add(dataSeries);
                    } else {
                        parentDataSeries.subSeries = new ArrayList<>(Arrays.asList(dataSeries));
                    }
                }

            }

            // The chart uses the root's subseries, which are the top-level groups. The root series
            // itself is not used.
            this.chartViewData = ChartViewData.chartViewDataWithSeries(((ChartViewDataSeries)transactionsRootGroup.getUserDict().get("CHART_SERIES")).subSeries);

        } else {

            TransactionsGrouperByCategoriesRecursive transactionsGrouperByCategoriesRecursive = new TransactionsGrouperByCategoriesRecursive();

            if (this.mainDataType == kMWDataTypeExpenses) {
                transactionsGrouperByCategoriesRecursive.categoriesType = Category.CategoryTypeEnum.CategoryTypeExpenses;
            } else if (this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes) {
                transactionsGrouperByCategoriesRecursive.categoriesType = Category.CategoryTypeEnum.CategoryTypeIncomes;
            }

            for (SyncObject category: user.categoriesFlatArray()) {
                if (transactionsFilterByCategories.filterObjectsArray.contains(category.getGID())) {
                    transactionsGrouperByCategoriesRecursive.groupByObjects.add(category);
                }
            }

            List<Transaction> ordered_arrayOfTransactions = new ArrayList<>(arrayOfTransactions);

            // This sorts the list the date filter returned, not the copy made just above. Grouping
            // below uses the copy in the filter's order.
            Collections.sort(arrayOfTransactions, Transaction.sortTransactionsByDate);


            // This lets the grouper add a bucket for transactions without a category.
            if (transactionsFilterByCategories.filterObjectsArray.contains("none")) {
                transactionsGrouperByCategoriesRecursive.withoutCategoryPresent = true;
            } else {
                transactionsGrouperByCategoriesRecursive.withoutCategoryPresent = false;
            }

            List<TransactionsGroup> arrayOfGroups = transactionsGrouperByCategoriesRecursive.groupTransactions(ordered_arrayOfTransactions);

            transactionsRootGroup = TransactionsGroup.groupWithName(null, null);

            transactionsRootGroup.setSubGroupesArray(arrayOfGroups);

            // Colors are assigned before amounts and percents are computed. Each series later
            // takes its color from its group.
            transactionsRootGroup.convertTransactionsToDTOUsingBlockComputeCategories(currencyName);

            transactionsRootGroup.assignColors();
            transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

            List<TransactionsGroup> enumeratedGroupsArray = new ArrayList<>();
            transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(enumeratedGroupsArray);
            enumeratedGroupsArray.clear();
            // As in the bar branch, only the second enumeration is kept.
            transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(enumeratedGroupsArray);

            for (TransactionsGroup currentGroup:enumeratedGroupsArray) {

                List<Object> groupValuesNamesArray = new ArrayList<>();
                groupValuesNamesArray.add("AMOUNT");
                groupValuesNamesArray.add("CURRENCY_NAME");
                groupValuesNamesArray.add("/");
                groupValuesNamesArray.add("AMOUNT_PERCENTS");
                groupValuesNamesArray.add("%");

                currentGroup.setGroupValuesNamesArray(groupValuesNamesArray);

                List<Object> groupValuesArray = new ArrayList<>();
                groupValuesArray.add(currentGroup.getGroupAmount());
                groupValuesArray.add(this.currencyName);
                groupValuesArray.add("/");
                groupValuesArray.add(currentGroup.getGroupAmountPercent());
                groupValuesArray.add("%");

                currentGroup.setGroupValuesArray(groupValuesArray);

                currentGroup.setGroupTableViewCellStyle(2);

            }

            // This format buffer starts empty. The dates are computed for chart type 2, which is
            // never true in this branch.
            StringBuilder dateFormat = new StringBuilder("");
            List<Date> datesArray = DateHelper.calculateApropriateDatesFromDate(this.fromDate, this.toDate, this.breakdownPeriod, dateFormat);

            List<TransactionsGroup> linearizedGroupsArray = new ArrayList<>();

            transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(linearizedGroupsArray);

            for (TransactionsGroup group:linearizedGroupsArray) {

                double parentAmountSummarized = 0.0;
                double parentAmountSummarizedAbs = 0.0;

                if (group.getParentGroup() != null && group.getParentGroup().getSubGroupesArray() != null) {
                    for (TransactionsGroup childGroup:group.getParentGroup().getSubGroupesArray()) {
                        parentAmountSummarized += childGroup.getGroupAmount();
                        parentAmountSummarizedAbs += Math.abs(childGroup.getGroupAmount());
                    }
                }

                double parentAngle = 0.0;
                ChartViewDataSeries parentDataSeries = null;

                if (group.getParentGroup() != null && group.getParentGroup().getUserDict() != null) {
                    // Unlike the bar branch, a missing key is checked explicitly here before the
                    // parent series is read.
                    if ( group.getParentGroup().getUserDict().containsKey("CHART_SERIES")) {
                        parentDataSeries = (ChartViewDataSeries) group.getParentGroup().getUserDict().get("CHART_SERIES");
                    }
                }

                if (parentDataSeries != null) {

                    List<Object> chartViewDataPositions = new ArrayList<>(parentDataSeries.seriesXValue);
                    parentAngle = (Double) chartViewDataPositions.get(0);

                }

                parentAngle = parentAngle / (Math.PI * 2);

                // Category groups can have a null group object, such as the root or, presumably,
                // the bucket for transactions without a category. Their name and sort name are
                // then null.
                ChartViewDataSeries dataSeries = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(group.getGroupObject() != null ? ((Category) group.getGroupObject()).getName() : null, this.currencyName);
                dataSeries.seriesSortName = (group.getGroupObject() != null ? ((Category) group.getGroupObject()).fullName() : null);

                if (this.chartType == CustomReportChartType.CustomReportChartBar) {
                    dataSeries.seriesXValue = datesArray;
                }

                if (group.getParentGroup() != null) {
                    // This divides by the absolute sum of the siblings, so a zero sum divides by
                    // zero. The result is then discarded by the check below.
                    double currentAngle = Math.abs(group.getGroupAmount()) * (2 * Math.PI) / Math.abs(parentAmountSummarizedAbs);

                    currentAngle = currentAngle * parentAngle;

                    // Unlike the bar branch, this tests the signed sum against zero.
                    if (parentAmountSummarized != 0) {
                        dataSeries.seriesXValue = Arrays.asList(currentAngle);
                    }
                    else {
                        dataSeries.seriesXValue = Arrays.asList(0.0);
                    }

                    if (this.mainDataType == kMWDataTypeExpenses) {
                        dataSeries.seriesYValue = Arrays.asList(-group.getGroupAmount(),group.getGroupAmountPercent());
                    } else {
                        dataSeries.seriesYValue = Arrays.asList(group.getGroupAmount(),group.getGroupAmountPercent());
                    }

                } else {
                    dataSeries.seriesXValue = Arrays.asList(Math.PI * 2);
                    if (this.mainDataType == kMWDataTypeExpenses) {
                        dataSeries.seriesYValue = Arrays.asList(-group.getGroupAmount(),group.getGroupAmountPercent());
                    } else {
                        dataSeries.seriesYValue = Arrays.asList(group.getGroupAmount(),group.getGroupAmountPercent());
                    }
                }

                dataSeries.seriesColor = group.getGroupColor();

                group.getUserDict().put("CHART_SERIES", dataSeries);


                if (parentDataSeries != null) {
                    if (parentDataSeries.subSeries != null) {
                        parentDataSeries.subSeries.add(dataSeries);
                    } else {
                        parentDataSeries.subSeries = new ArrayList<>(Arrays.asList(dataSeries));
                    }
                }

            }

            this.chartViewData = ChartViewData.chartViewDataWithSeries(((ChartViewDataSeries)transactionsRootGroup.getUserDict().get("CHART_SERIES")).subSeries);

        }
    }

    private void generateReportForMainDataTypePayees() throws Exception {
        // Filter transactions using the report's filters
        User user = getUser();
        // The third argument is true only when mainDataType is 16. The same value also flips the
        // sign of amounts in the chart below.
        List<Transaction> filteredTransactionsByAccounts = filteredTransactionsForUser(user, convertByteArrayToArrayList(getFiltersArray()), mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses);

        // Filter by payees
        TransactionsFilterByPayees transactionsFilterByPayees = (TransactionsFilterByPayees) getTransactionFilterOfClass(TransactionsFilterByPayees.class);
        // Filter by Scheduled
        if (!includeSheduledTransactions) {
            List<String> filteredAccountGIDS = new ArrayList<>();
            for (Account acc: user.accountsArray()) {
                filteredAccountGIDS.add(acc.getGID());
            }
            TransactionsFilterByAccountBalanceDisplayMode filterByScheduled = TransactionsFilterByAccountBalanceDisplayMode.transactionFilterForUser(user, filteredAccountGIDS);
            filteredTransactionsByAccounts = filterByScheduled.filterTransactionsFromArray(filteredTransactionsByAccounts);
        }

        // Filter by dates
        TransactionsFilterByDatesRange filterByDates = TransactionsFilterByDatesRange.transactionFilterForUser(user, null);
        filterByDates.setFromDate(fromDate);
        filterByDates.setToDate(toDate);
        List<Transaction> filteredTransactions = filterByDates.filterTransactionsFromArray(filteredTransactionsByAccounts);

        // There are three layouts. Chart type 2 with no breakdown period gives a nested payee
        // ring. Chart type 2 with a period groups by dates. Anything else gives a flat payee
        // series list.
        if (chartType == CustomReportChartType.CustomReportChartBar && breakdownPeriod == CustomReportBreakPeriodsEnum.CustomReportBreakPeriodNone) {
            // Group by Payee
            TransactionsGrouperByPayee transactionsGrouperByPayee = new TransactionsGrouperByPayee();
            transactionsGrouperByPayee.groupByObjects = new ArrayList<>();
            for (Payee p : user.payeesSortedArray()) {
                // Only payees whose GID appears in the payees filter become groups. If that filter
                // is missing, the cast above gives null and this line throws.
                if (transactionsFilterByPayees.filterObjectsArray.contains(p.getGID()))
                    transactionsGrouperByPayee.groupByObjects.add(p);
            }

            // Sorting is done on a copy so the filtered list keeps its order.
            List<Transaction> filteredTransactionsCopy = new ArrayList<>(filteredTransactions);
            Collections.sort(filteredTransactionsCopy, Transaction.sortTransactionsByDate);
            List<TransactionsGroup> transactionsGroups = transactionsGrouperByPayee.groupTransactions(filteredTransactionsCopy);
            transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
            transactionsRootGroup.setSubGroupesArray(transactionsGroups);
            // Colors and amounts depend on the DTOs, so conversion must come before assignColors
            // and calculateTransactionsDTOAmountsAndPercents.
            transactionsRootGroup.convertTransactionsToDTOUsingBlockComputeCurrency(currencyName);
            transactionsRootGroup.assignColors();
            transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

            // The group amount is negated here when mainDataType is 16. The y values below negate
            // it again, and the later sibling sums use the negated amounts.
            for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                if (mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses)
                    group.setGroupAmount(group.getGroupAmount() * -1.);


            }



            ArrayList<TransactionsGroup> completeGroupsArray = new ArrayList<>();
            transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(completeGroupsArray);

            for (TransactionsGroup group : completeGroupsArray) {
                List<Object> groupValueNames = new ArrayList<>();
                // Names and values are parallel lists. Each entry in groupValues fills the slot
                // with the same index in groupValueNames, so both must keep the same length and
                // order.
                groupValueNames.add("AMOUNT");groupValueNames.add("CURRENCY_NAME");groupValueNames.add("/");groupValueNames.add("AMOUNT_PERCENTS");groupValueNames.add("%");

                group.setGroupValuesNamesArray(groupValueNames);

                Double groupAmount = group.getGroupAmount();

                List<Object> groupValues = new ArrayList<>();
                groupValues.add(groupAmount);groupValues.add(currencyName);groupValues.add("/");groupValues.add(group.getGroupAmountPercent());groupValues.add("%");
                group.setGroupValuesArray(groupValues);
                group.setGroupTableViewCellStyle(2);
            }

            StringBuilder formatter = new StringBuilder("");
            // The formatter is filled by this call. The dates are used only as a temporary x value
            // for each series.
            List<Date> dataSeries = DateHelper.calculateApropriateDatesFromDate(fromDate, toDate, breakdownPeriod, formatter);


            ArrayList<TransactionsGroup> completeHierarchyGroupsArray = new ArrayList<>();
            transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(completeHierarchyGroupsArray);
            for (TransactionsGroup group : completeHierarchyGroupsArray) {

                // Both sums run over all of the parent's children, including this group. The
                // signed sum only decides whether the angle is zero, while the absolute sum is the
                // divisor.
                Double parentGroupAmount = 0., parentGroupAbsoluteAmount = 0.;

                if (group.getParentGroup() != null && group.getParentGroup().getSubGroupesArray() != null) {
                    for (TransactionsGroup subGr : group.getParentGroup().getSubGroupesArray()) {
                        parentGroupAmount += subGr.getGroupAmount();
                        parentGroupAbsoluteAmount += Math.abs(subGr.getGroupAmount());
                    }
                }

                ChartViewDataSeries parentSeries = null;
                if (group.getParentGroup() != null && group.getParentGroup().getUserDict() != null) parentSeries = (ChartViewDataSeries) group.getParentGroup().getUserDict().get("CHART_SERIES");
                Double parentSeriesHorizontalValue = 0.;

                if (parentSeries != null) {
                    // Only the first x value of the parent series is read, so the parent must be
                    // processed before its children. This holds because
                    // enumerateGroupsRecursiveUsingBlock lists groups in that order; otherwise
                    // parentSeries is null and the fraction falls to 0.
                    parentSeriesHorizontalValue = ((List<Double>) new ArrayList(parentSeries.seriesXValue)).get(0);
                }

                // Share of a full circle (2 * PI) taken by the parent series
                parentSeriesHorizontalValue = parentSeriesHorizontalValue / (2. * Math.PI);

                String seriesName = null;
                if (group.getGroupObject() != null) {
                    if (group.getGroupObject() instanceof Category) seriesName = ((Category) group.getGroupObject()).getName();
                    else seriesName = ((Payee)group.getGroupObject()).getName();
                }
                ChartViewDataSeries chartSeries = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(seriesName, currencyName);
                chartSeries.seriesSortName = chartSeries.seriesSortName;

                if (this.chartType == CustomReportChartType.CustomReportChartBar) {
                    // This date list is only a placeholder. Both branches below always replace
                    // seriesXValue before the series is stored.
                    chartSeries.seriesXValue = dataSeries;
                }

                if (group.getParentGroup() != null) {
                    double groupAbsoluteValue = Math.abs(group.getGroupAmount());
                    // A child's angle is its share of the absolute sum of its siblings, scaled by
                    // the parent's fraction of a full circle. For example, with siblings of -30
                    // and 10, the absolute sum is 40, so the -30 group gets 30 / 40 of the
                    // parent's sweep. A parent spanning PI (fraction 0.5) gives this child 0.75 *
                    // PI. If the signed sibling sum is zero, the angle is 0.
                    List<Double> xValue = parentGroupAmount != 0 ? Arrays.asList((groupAbsoluteValue * 2 * Math.PI / parentGroupAbsoluteAmount) * parentSeriesHorizontalValue) : Arrays.asList(0.);
                    chartSeries.seriesXValue = (List<Double>) (Object) xValue;
                    if (mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses) {
                        List<Double> yValue = Arrays.asList(-group.getGroupAmount(), group.getGroupAmountPercent());
                        chartSeries.seriesYValue = (List<Double>) (Object) yValue;
                    } else {
                        List<Double> yValue = Arrays.asList(group.getGroupAmount(), group.getGroupAmountPercent());
                        chartSeries.seriesYValue = (List<Double>) (Object) yValue;
                    }
                } else {
                    // The root has no parent, so it takes the whole circle. Its children start
                    // from a fraction of 1.
                    chartSeries.seriesXValue = Collections.singletonList(2 * Math.PI);
                    if (mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses) {
                        List<Double> yValue = Arrays.asList(-group.getGroupAmount(), group.getGroupAmountPercent());
                        chartSeries.seriesYValue = (List<Double>) (Object) yValue;
                    } else {
                        List<Double> yValue = Arrays.asList(group.getGroupAmount(), group.getGroupAmountPercent());
                        chartSeries.seriesYValue = (List<Double>) (Object) yValue;
                    }
                }

                chartSeries.seriesColor = group.getGroupColor();

                // The series is stored on the group so its children can find it as parentSeries in
                // later iterations.
                group.getUserDict().put("CHART_SERIES", chartSeries);

                // Each series is attached under its parent's series. The root's subSeries then
                // holds the top-level payee series.
                if (parentSeries != null)
                    if (parentSeries.subSeries != null)
                        parentSeries.subSeries.add(chartSeries);
                    else {
                        parentSeries.subSeries = new ArrayList<ChartViewDataSeries>(Collections.singletonList(chartSeries));
                    }
            }

            ChartViewDataSeries rootSeries = (ChartViewDataSeries) transactionsRootGroup.getUserDict().get("CHART_SERIES");
            // Only the children of the root series are charted. The root series itself is not
            // shown.
            chartViewData = ChartViewData.chartViewDataWithSeries(rootSeries.subSeries);

        } else if (chartType == CustomReportChartType.CustomReportChartBar) {
            // Group by date
            StringBuilder formatter = new StringBuilder("");
            List<Date> datesArray = DateHelper.calculateApropriateDatesFromDate(fromDate, toDate, breakdownPeriod, formatter);
            TransactionsGrouperByDatesRanges transactionsGrouperByDate = new TransactionsGrouperByDatesRanges();
            transactionsGrouperByDate.groupByObjects = new ArrayList<>(datesArray);
            transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
            // Groups are built from the filtered list as it is, without the date sort used for
            // payees.
            List<TransactionsGroup> transactionsGroups = transactionsGrouperByDate.groupTransactions(filteredTransactions);
            transactionsRootGroup.setSubGroupesArray(transactionsGroups);
            transactionsRootGroup.convertTransactionsToDTOUsingBlockComputeCurrency(currencyName);
            transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

            ArrayList<TransactionsGroup> completeGroupsArray = new ArrayList<>();
            transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(completeGroupsArray);
            // Every date group uses the same predefined color, because assignColors is not called
            // in this branch.
            int color = MWColorHelper.predefinedColor(0);

            for (TransactionsGroup group: completeGroupsArray) {
                group.setGroupTableViewCellStyle(0);
                // The group object is taken to be a Date. The formatter string comes from
                // calculateApropriateDatesFromDate above, so that call must come first.
                group.setGroupName(DateHelper.dateToString((Date) group.getGroupObject(), formatter.toString()));
                List<Object> groupValueNames = new ArrayList<>();
                // This branch shows only an amount and a currency, with no percentage columns.
                groupValueNames.add("EXPENSES");groupValueNames.add("CURRENCY_NAME");
                group.setGroupValuesNamesArray(groupValueNames);

                List<Object> groupValues = new ArrayList<>();
                groupValues.add(group.getGroupAmount());
                groupValues.add(currencyName);
                group.setGroupValuesArray(groupValues);
            }


            ArrayList<TransactionsGroup> completeHierarchyGroupsArray = new ArrayList<>();
            transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(completeHierarchyGroupsArray);

            for (TransactionsGroup group : completeHierarchyGroupsArray) {

                Double parentGroupAmount = 0., parentGroupAbsoluteAmount = 0.;
                if (group.getParentGroup() != null && group.getParentGroup().getSubGroupesArray() != null) {
                    for (TransactionsGroup subGr : group.getParentGroup().getSubGroupesArray()) {
                        parentGroupAmount += subGr.getGroupAmount();
                        parentGroupAbsoluteAmount += Math.abs(subGr.getGroupAmount());
                    }
                }

                Double groupAmounbsoluteAmount = Math.abs(parentGroupAmount);

                ChartViewDataSeries parentSeries = null;
                if (group.getParentGroup() != null && group.getParentGroup().getUserDict() != null) parentSeries = (ChartViewDataSeries) group.getParentGroup().getUserDict().get("CHART_SERIES");
                Double parentSeriesHorizontalValue = 0.;


                if (parentSeries != null) {
                    parentSeriesHorizontalValue = ((List<Double>) new ArrayList(parentSeries.seriesXValue)).get(0);
                }

                // This converts the parent's angle into a fraction of a full circle, as in the
                // payee ring.
                parentSeriesHorizontalValue = parentSeriesHorizontalValue / (2 * Math.PI);

                ChartViewDataSeries chartSeries = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(group.getGroupName(), currencyName);
                chartSeries.seriesSortName = chartSeries.seriesName;

                if (this.chartType == CustomReportChartType.CustomReportChartBar) {
                    chartSeries.seriesXValue = datesArray;
                }


                if (group.getParentGroup() != null) {
                    double groupAbsoluteValue = Math.abs(group.getGroupAmount());
                    List<Double> xValue = groupAmounbsoluteAmount != 0 ? Arrays.asList((groupAbsoluteValue * 2 * Math.PI / parentGroupAbsoluteAmount) * parentSeriesHorizontalValue) : Arrays.asList(0.);
                    chartSeries.seriesXValue = (List<Double>) (Object) xValue;
                    if (mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses) {
                        List<Double> yValue = Arrays.asList(-group.getGroupAmount(), group.getGroupAmountPercent());
                        chartSeries.seriesYValue = (List<Double>) (Object) yValue;
                    } else {
                        List<Double> yValue = Arrays.asList(group.getGroupAmount(), group.getGroupAmountPercent());
                        chartSeries.seriesYValue = (List<Double>) (Object) yValue;
                    }
                } else {
                    {
                        List<Double> xValue = Arrays.asList(2 * Math.PI);
                        chartSeries.seriesXValue = (List<Double>) (Object) xValue;
                        if (mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses) {
                            List<Double> yValue = Arrays.asList(-group.getGroupAmount(), group.getGroupAmountPercent());
                            chartSeries.seriesYValue = (List<Double>) (Object) yValue;
                        } else {
                            List<Double> yValue = Arrays.asList(group.getGroupAmount(), group.getGroupAmountPercent());
                            chartSeries.seriesYValue = (List<Double>) (Object) yValue;
                        }
                    }
                }

                chartSeries.seriesColor = color;
                group.getUserDict().put("CHART_SERIES", chartSeries);
                if (parentSeries != null)
                    if (parentSeries.subSeries != null)
                        parentSeries.subSeries.add(chartSeries);
                    else {
                        parentSeries.subSeries = new ArrayList<>(Arrays.asList(chartSeries));
                    }
            }

            ChartViewDataSeries rootSeries = null;
            // The root series is looked up only if the root group has one stored under
            // CHART_SERIES.
            if (this.transactionsRootGroup != null && this.transactionsRootGroup.getUserDict() != null && this.transactionsRootGroup.getUserDict().containsKey("CHART_SERIES")) rootSeries = (ChartViewDataSeries) this.transactionsRootGroup.getUserDict().get("CHART_SERIES");
            chartViewData = ChartViewData.chartViewDataWithSeries(rootSeries.subSeries);
        } else {
            // Group by Payee
            TransactionsGrouperByPayee transactionsGrouperByPayee = new TransactionsGrouperByPayee();
            transactionsGrouperByPayee.groupByObjects = new ArrayList<>();
            for (Payee p : user.payeesSortedArray()) {
                if (transactionsFilterByPayees.filterObjectsArray.contains(p.getGID()))
                    transactionsGrouperByPayee.groupByObjects.add(p);
            }

            List<Transaction> filteredTransactionsCopy = new ArrayList<>(filteredTransactions);
            Collections.sort(filteredTransactionsCopy, Transaction.sortTransactionsByDate);
            List<TransactionsGroup> transactionsGroups = transactionsGrouperByPayee.groupTransactions(filteredTransactionsCopy);
            transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
            transactionsRootGroup.setSubGroupesArray(transactionsGroups);
            // This branch uses the payee-based DTO conversion instead of the currency one.
            transactionsRootGroup.convertTransactionsToDTOUsingBlockComputePayee(currencyName);
            transactionsRootGroup.assignColors();
            transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

            ArrayList<TransactionsGroup> completeGroupsArray = new ArrayList<>();
            transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(completeGroupsArray);

            for (TransactionsGroup group : completeGroupsArray) {
                List<Object> groupValueNames = new ArrayList<>();
                groupValueNames.add("AMOUNT");groupValueNames.add("CURRENCY_NAME");groupValueNames.add("/");groupValueNames.add("AMOUNT_PERCENTS");groupValueNames.add("%");

                group.setGroupValuesNamesArray(groupValueNames);

                List<Object> groupValues = new ArrayList<>();
                groupValues.add(group.getGroupAmount());groupValues.add(currencyName);groupValues.add("/");groupValues.add(group.getGroupAmountPercent());groupValues.add("%");
                group.setGroupValuesArray(groupValues);
                group.setGroupTableViewCellStyle(2);
            }

            List<ChartViewDataSeries> series = new ArrayList<>();

            // The absolute sum of the top-level payee groups is the divisor for every slice angle.
            Double payeeSeriesToalAmountAbsoluteSum = 0.;
            for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {
                Double payeeGroupTotalAmount = Math.abs(group.getGroupAmount());
                payeeSeriesToalAmountAbsoluteSum += payeeGroupTotalAmount;
            }

            for (TransactionsGroup group : transactionsRootGroup.getSubGroupesArray()) {


                ChartViewDataSeries chartSeries = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(group.getGroupName(), currencyName);


                Double groupAmount = Math.abs(group.getGroupAmount());
                // Each slice is its share of a full circle. For example, amounts of -50 and 150
                // give a sum of 200, so the slices are 0.5 * PI and 1.5 * PI. If all amounts are
                // zero, each series gets a full circle.
                chartSeries.seriesXValue = payeeSeriesToalAmountAbsoluteSum != 0 ? new ArrayList<>(Arrays.asList((groupAmount * 2 * Math.PI / payeeSeriesToalAmountAbsoluteSum))) : new ArrayList<>(Arrays.asList(2 * Math.PI));
                // Amounts are not negated in this branch, whatever mainDataType is.
                chartSeries.seriesYValue = new ArrayList<Double>(Arrays.asList(group.getGroupAmount(), group.getGroupAmountPercent()));
                chartSeries.seriesColor = group.getGroupColor();
                series.add(chartSeries);
            }


            chartViewData = ChartViewData.chartViewDataWithSeries(series);

        }
    }

    private void generateReportForMainDataTypeTags() throws Exception {

        User userCurrent = getUser();
        // The last argument is true only when mainDataType is 64.
        List<Transaction> filteredTransactionsArray = filteredTransactionsForUser(userCurrent, convertByteArrayToArrayList(getFiltersArray()), (mainDataType.intValue() == CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses));
        TransactionsFilterByTags tagsFilter = (TransactionsFilterByTags) getTransactionFilterOfClass(TransactionsFilterByTags.class);
        // When scheduled transactions are excluded, the list is narrowed by the account balance
        // display mode filter built over all of the user's account ids.
        if (!this.includeSheduledTransactions) {
            List<String> userAccountsIds = new ArrayList<String>();
            for (Account acc : userCurrent.accountsArray()) {
                userAccountsIds.add(acc.getGID());
            }
            filteredTransactionsArray = TransactionsFilterByAccountBalanceDisplayMode.transactionFilterForUser(userCurrent, userAccountsIds).filterTransactionsFromArray(filteredTransactionsArray);
        }

        List<Object> filterObjectsArray = new ArrayList<Object>();
        TransactionsFilterByCategories categoryFilter = (TransactionsFilterByCategories) getTransactionFilterOfClass(TransactionsFilterByCategories.class);
        if (categoryFilter != null) {
            categoryFilter.setUser(userCurrent);
            filterObjectsArray.addAll(categoryFilter.userFilterObjectsArray());
        }

        // Three layouts follow: a tag breakdown when chartType is 2 with no breakdown period, a
        // date-range breakdown when chartType is 2 with a period, and a flat tag chart otherwise.
        if (chartType.intValue() == CustomReportChartType.CustomReportChartBar && breakdownPeriod.intValue() == CustomReportBreakPeriodsEnum.CustomReportBreakPeriodNone) {

            ArrayList<Object> groupingObjects = new ArrayList<Object>();
            TransactionsGrouperByTags grouper = new TransactionsGrouperByTags();

            for (Tag tag : userCurrent.getTags()) {
                // A tags filter must be among this report's filters on the tag paths, since
                // tagsFilter is dereferenced without a check. Only tags whose GID it lists become
                // groups.
                if (tagsFilter.filterObjectsArray.contains(tag.getGID())) {
                    groupingObjects.add(tag);
                }
            }
            grouper.groupByObjects = groupingObjects;
            List<Transaction> sortedTransactions = new ArrayList<Transaction>(filteredTransactionsArray);
            // Transactions are sorted by date before grouping, so each group receives its
            // transactions in date order.
            Collections.sort(sortedTransactions, Transaction.sortTransactionsByDate);

            List<TransactionsGroup> grouppedTransactions = grouper.groupTransactions(sortedTransactions);
            grouppedTransactions = ArrayHelper.sortTransactionsGroup(grouppedTransactions, "groupName", true);
            // The root has no name or object. It only carries the top-level subgroups and, later,
            // the root chart series.
            this.transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
            this.transactionsRootGroup.setSubGroupesArray(grouppedTransactions);

            this.transactionsRootGroup.convertTransactionsToDTOUsingBlock(new TransactionsGroup.FilterSubgroupsRecursiveTransaction2TransactionDTOInterface() {

                @Override
                public void recursiveBlock(TransactionsGroup group, Transaction transaction, TransactionDTO tdto) {

                    // Tag groups take their display name from the tag while the DTOs are built.
                    group.setGroupName(((Tag) group.getGroupObject()).getName());

                    // Each DTO amount is converted from the transaction's account currency into
                    // the report currency.
                    tdto.setReportCurrencyAmount(CurrencyConverter.convertCurrency(CustomReport.this.currencyName, transaction.getAccount().getCurrencyName(), tdto.getAmount()));
                }
            });

            // Colors must be assigned before the series loop reads getGroupColor.
            this.transactionsRootGroup.assignColors();

            // Group amounts and percents are filled in here. Every later read of getGroupAmount
            // and getGroupAmountPercent depends on this call.
            this.transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

            ArrayList<TransactionsGroup> m_AllSubGroups = new ArrayList<TransactionsGroup>();
            this.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(m_AllSubGroups);

            // The value-name list is shared by every group and lines up position by position with
            // the values list built per group.
            List<Object> m_AllSubGroupsTableValuesStyle = new ArrayList<Object>();
            m_AllSubGroupsTableValuesStyle.add("AMOUNT");
            m_AllSubGroupsTableValuesStyle.add("CURRENCY_NAME");
            m_AllSubGroupsTableValuesStyle.add("/");
            m_AllSubGroupsTableValuesStyle.add("AMOUNT_PERCENTS");
            m_AllSubGroupsTableValuesStyle.add("%");

            for (TransactionsGroup natavtvfde : m_AllSubGroups) {


                // Cell style 2 pairs with the five-entry amount / percent layout.
                natavtvfde.setGroupTableViewCellStyle(2);
                natavtvfde.setGroupValuesNamesArray(m_AllSubGroupsTableValuesStyle);

                Double groupAmount = natavtvfde.getGroupAmount();

                List<Object> amountPercentData = new ArrayList<Object>();
                amountPercentData.add(groupAmount);
                amountPercentData.add(currencyName);
                amountPercentData.add("/");
                amountPercentData.add(natavtvfde.getGroupAmountPercent());
                amountPercentData.add("%");
                natavtvfde.setGroupValuesArray(amountPercentData);
            }


            StringBuilder dateStyle = new StringBuilder("");
            // The boundary dates are computed here, and dateStyle is filled in as a side effect.
            List<Date> m_ApropriateDatesFrom = DateHelper.calculateApropriateDatesFromDate(this.fromDate, this.toDate, breakdownPeriod, dateStyle);




            m_AllSubGroups.clear();
            // Re-enumerated after the table pass. A child finds its parent's CHART_SERIES only if
            // the parent was handled earlier in this enumeration, so parents must come before
            // their children.
            this.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(m_AllSubGroups);
            for (TransactionsGroup natavtvfde : m_AllSubGroups) {

                double parentRootCircleSumOfAbsValues = 0;
                if (natavtvfde.getParentGroup() != null && natavtvfde.getParentGroup().getSubGroupesArray() != null) {

                    for (TransactionsGroup parentSubGroup : natavtvfde.getParentGroup().getSubGroupesArray()) {
                        // Absolute values, so negative groups still take up positive arc length.
                        parentRootCircleSumOfAbsValues += Math.abs(parentSubGroup.getGroupAmount());
                    }
                }

                ChartViewDataSeries foroot = null;
                if (natavtvfde.getParentGroup() != null && natavtvfde.getParentGroup().getUserDict() != null) {
                    foroot = (ChartViewDataSeries) natavtvfde.getParentGroup().getUserDict().get("CHART_SERIES");
                }

                double tatalAngleOfRoot = 0;
                if (foroot != null) {
                    // The parent's first X value must be a Double angle. This holds because every
                    // series built in this loop gets a one-element angle list before it is stored.
                    tatalAngleOfRoot = (Double) new ArrayList<>(foroot.seriesXValue).get(0);
                }

                // The fraction of a full circle the parent series covers. The root covers 2PI,
                // giving 1, so nested rings stay inside their parent's slice.
                double count = (tatalAngleOfRoot / (2 * Math.PI));


                String pname = null;
                if (natavtvfde.getGroupObject() != null) {
                    pname = ((Tag) natavtvfde.getGroupObject()).getName();
                }
                ChartViewDataSeries serie = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(pname, currencyName);
                if (this.chartType.intValue() == CustomReportChartType.CustomReportChartBar) {
                    serie.seriesXValue = m_ApropriateDatesFrom;
                }

                if (natavtvfde.getParentGroup() != null) {

                    // share of the parent's angle, in radians
                    double proc = Math.abs(natavtvfde.getGroupAmount()) * (Math.PI * 2) / Math.abs(parentRootCircleSumOfAbsValues) * count;
                    // A zero sibling sum would make proc 0/0 (NaN) or x/0 (Infinity) in double
                    // arithmetic, so the angle falls back to 0.0 instead. Example: parent angle PI
                    // gives count 0.5; a child of 30 among siblings whose absolute amounts total
                    // 120 gets 30*2PI/120*0.5 = PI/4.
                    serie.seriesXValue = (parentRootCircleSumOfAbsValues != 0) ? ArrayHelper.asList(proc) : ArrayHelper.asList(0.0);

                    if (mainDataType.intValue() == CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses) {

                        // When mainDataType is 64, the amount is negated for display; the percent
                        // is left unchanged.
                        serie.seriesYValue = ArrayHelper.asList(-natavtvfde.getGroupAmount(), natavtvfde.getGroupAmountPercent());
                    } else {

                        serie.seriesYValue = ArrayHelper.asList(natavtvfde.getGroupAmount(), natavtvfde.getGroupAmountPercent());
                    }


                } else {

                    // A group without a parent, which is the root, spans the full circle.
                    serie.seriesXValue = ArrayHelper.asList(2 * Math.PI);

                    if (mainDataType.intValue() == CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses) {

                        serie.seriesYValue = ArrayHelper.asList(-natavtvfde.getGroupAmount(), natavtvfde.getGroupAmountPercent());
                    } else {

                        serie.seriesYValue = ArrayHelper.asList(natavtvfde.getGroupAmount(), natavtvfde.getGroupAmountPercent());
                    }

                }

                serie.seriesColor = natavtvfde.getGroupColor();
                natavtvfde.getUserDict().put("CHART_SERIES", serie);

                // Sub-series lists are created lazily, the first time a child attaches to a
                // parent.
                if (foroot != null && foroot.subSeries == null) {
                    foroot.subSeries = new ArrayList<ChartViewDataSeries>();
                }
                if (foroot != null) {
                    foroot.subSeries.add(serie);
                }

            }

            // The root group was enumerated too, so its series exists. Its subSeries, the
            // top-level slices, become the chart data.
            ChartViewDataSeries rootSeries = (ChartViewDataSeries) this.transactionsRootGroup.getUserDict().get("CHART_SERIES");

            this.chartViewData = ChartViewData.chartViewDataWithSeries(rootSeries.subSeries);


        } else if (chartType.intValue() == CustomReportChartType.CustomReportChartBar) {

            // Passing through a HashSet drops duplicate transactions but loses their order. The
            // date-range grouper does not rely on input order.
            List<Transaction> transactionsFiltered = new ArrayList<Transaction>(new HashSet<Transaction>(filteredTransactionsArray));





            StringBuilder dateStyle = new StringBuilder("");
            List<Date> m_ApropriateDatesFrom = DateHelper.calculateApropriateDatesFromDate(this.fromDate, this.toDate, breakdownPeriod, dateStyle);
            // Boundary dates are sorted ascending before they serve as range bounds.
            Collections.sort(m_ApropriateDatesFrom);


            TransactionsGrouperByDatesRanges grouper = new TransactionsGrouperByDatesRanges();
            grouper.groupByObjects = new ArrayList<Object>(m_ApropriateDatesFrom);

            this.transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
            this.transactionsRootGroup.setSubGroupesArray(grouper.groupTransactions(transactionsFiltered));

            this.transactionsRootGroup.convertTransactionsToDTOUsingBlock(new TransactionsGroup.FilterSubgroupsRecursiveTransaction2TransactionDTOInterface() {

                @Override
                public void recursiveBlock(TransactionsGroup group, Transaction transaction, TransactionDTO tdto) {

                    // When realAmount differs from the stored amount by more than 0.00001, the DTO
                    // uses realAmount. The tolerance keeps floating-point noise from triggering
                    // the swap.
                    if (Math.abs(transaction.realAmount() - transaction.getAmount()) > 0.00001) {

                        tdto.setAmount(transaction.realAmount());
                    }

                    tdto.setReportCurrencyAmount(CurrencyConverter.convertCurrency(CustomReport.this.currencyName, transaction.getAccount().getCurrencyName(), tdto.getAmount()));
                }
            });

            this.transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

            List<Object> m_AllSubGroupsTableValuesStyle = new ArrayList<Object>();
            m_AllSubGroupsTableValuesStyle.add("EXPENSES");
            m_AllSubGroupsTableValuesStyle.add("CURRENCY_NAME");


            ArrayList<TransactionsGroup> m_AllSubGroups = new ArrayList<TransactionsGroup>();
            this.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(m_AllSubGroups);
            for (TransactionsGroup natavtvfde : m_AllSubGroups) {

                // In this branch every group object is expected to be a Date, including the root's
                // null object.
                Date date = (Date) natavtvfde.getGroupObject();


                // Cell style 0 pairs with the two-entry amount and currency layout.
                natavtvfde.setGroupTableViewCellStyle(0);

                // Date groups are named with the format chosen by
                // calculateApropriateDatesFromDate.
                natavtvfde.setGroupName(DateHelper.dateToString(date, dateStyle.toString()));
                natavtvfde.setGroupValuesNamesArray(m_AllSubGroupsTableValuesStyle);

                List<Object> amountAndCurrency = new ArrayList<Object>();

                amountAndCurrency.add(natavtvfde.getGroupAmount());
                amountAndCurrency.add(currencyName);
                natavtvfde.setGroupValuesArray(amountAndCurrency);
            }

            m_AllSubGroups.clear();
            transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(m_AllSubGroups);
            for (TransactionsGroup natavtvfde : m_AllSubGroups) {

                double parentRootCircleSumOfAbsValues = 0;
                if (natavtvfde.getParentGroup() != null && natavtvfde.getParentGroup().getSubGroupesArray() != null) {

                    for (TransactionsGroup parentSubGroup : natavtvfde.getParentGroup().getSubGroupesArray()) {
                        // Plain signed sum here, unlike the tag branch. Math.abs is applied only
                        // to the total, in the angle formula below.
                        parentRootCircleSumOfAbsValues += parentSubGroup.getGroupAmount();
                    }
                }

                ChartViewDataSeries foroot = null;
                if (natavtvfde.getParentGroup() != null && natavtvfde.getParentGroup().getUserDict() != null) {
                    foroot = (ChartViewDataSeries) natavtvfde.getParentGroup().getUserDict().get("CHART_SERIES");
                }

                double tatalAngleOfRoot = 0;
                if (foroot != null) {
                    tatalAngleOfRoot = (Double) new ArrayList<>(foroot.seriesXValue).get(0);
                }
                double count = tatalAngleOfRoot / (2 * Math.PI);


                ChartViewDataSeries serie = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(natavtvfde.getGroupName(), currencyName);


                // A fixed-width year-first timestamp makes string order match chronological order
                // when series are sorted by name.
                serie.seriesSortName = (natavtvfde.getGroupObject() instanceof Date) ? DateHelper.dateToString((Date) natavtvfde.getGroupObject(), "yyyy-MM-dd HH:mm:ss") : serie.seriesName;

                if (chartType.intValue() == CustomReportChartType.CustomReportChartBar) {
                    serie.seriesXValue = m_ApropriateDatesFrom;
                }

                if (natavtvfde.getParentGroup() != null) {

                    double proc = Math.abs(natavtvfde.getGroupAmount()) * (Math.PI * 2) / Math.abs(parentRootCircleSumOfAbsValues) * count;
                    serie.seriesXValue = (parentRootCircleSumOfAbsValues != 0) ? ArrayHelper.asList(proc) : ArrayHelper.asList(0.0);

                    if (mainDataType.intValue() == CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses) {
                        serie.seriesYValue = ArrayHelper.asList(-natavtvfde.getGroupAmount(), natavtvfde.getGroupAmountPercent());
                    } else {

                        serie.seriesYValue = ArrayHelper.asList(natavtvfde.getGroupAmount(), natavtvfde.getGroupAmountPercent());
                    }
                } else {

                    serie.seriesXValue = ArrayHelper.asList(2 * Math.PI);

                    if (mainDataType.intValue() == CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses) {

                        serie.seriesYValue = ArrayHelper.asList(-natavtvfde.getGroupAmount(), natavtvfde.getGroupAmountPercent());
                    } else {

                        serie.seriesYValue = ArrayHelper.asList(natavtvfde.getGroupAmount(), natavtvfde.getGroupAmountPercent());
                    }
                }

                // Every date series gets the same predefined color 0.
                serie.seriesColor = MWColorHelper.predefinedColor(0);
                natavtvfde.getUserDict().put("CHART_SERIES", serie);

                if (foroot != null && foroot.subSeries == null) {
                    foroot.subSeries = new ArrayList<ChartViewDataSeries>();
                }

                if (foroot != null) {
                    foroot.subSeries.add(serie);
                }
            }


            ChartViewDataSeries rootSeries = (ChartViewDataSeries) transactionsRootGroup.getUserDict().get("CHART_SERIES");
            chartViewData = ChartViewData.chartViewDataWithSeries(rootSeries.subSeries);


        } else {

            ArrayList<Object> groupingObjects = new ArrayList<Object>();
            TransactionsGrouperByTags grouper = new TransactionsGrouperByTags();
            for (Tag tag : userCurrent.getTags()) {
                if (tagsFilter.filterObjectsArray.contains(tag.getGID())) {
                    groupingObjects.add(tag);
                }
            }
            grouper.groupByObjects = groupingObjects;
            List<Transaction> sortedTransactions = new ArrayList<Transaction>(filteredTransactionsArray);
            Collections.sort(sortedTransactions, Transaction.sortTransactionsByDate);

            List<TransactionsGroup> grouppedTransactions = grouper.groupTransactions(sortedTransactions);
            grouppedTransactions = ArrayHelper.sortTransactionsGroup(grouppedTransactions, "groupName", true);
            this.transactionsRootGroup = TransactionsGroup.groupWithName(null, null);
            this.transactionsRootGroup.setSubGroupesArray(grouppedTransactions);

            this.transactionsRootGroup.convertTransactionsToDTOUsingBlock(new TransactionsGroup.FilterSubgroupsRecursiveTransaction2TransactionDTOInterface() {
                @Override
                public void recursiveBlock(TransactionsGroup group, Transaction transaction, TransactionDTO tdto) {

                    group.setGroupName(((Tag) group.getGroupObject()).getName());
                    tdto.setReportCurrencyAmount(CurrencyConverter.convertCurrency(CustomReport.this.currencyName, transaction.getAccount().getCurrencyName(), tdto.getAmount()));
                }
            });

            this.transactionsRootGroup.assignColors();

            this.transactionsRootGroup.calculateTransactionsDTOAmountsAndPercents();

            ArrayList<TransactionsGroup> m_AllSubGroups = new ArrayList<TransactionsGroup>();
            this.transactionsRootGroup.enumerateGroupsRecursiveUsingBlock(m_AllSubGroups);

            List<Object> m_AllSubGroupsTableValuesStyle = new ArrayList<Object>();
            m_AllSubGroupsTableValuesStyle.add("AMOUNT");
            m_AllSubGroupsTableValuesStyle.add("CURRENCY_NAME");
            m_AllSubGroupsTableValuesStyle.add("/");
            m_AllSubGroupsTableValuesStyle.add("AMOUNT_PERCENTS");
            m_AllSubGroupsTableValuesStyle.add("%");

            for (TransactionsGroup natavtvfde : m_AllSubGroups) {

                natavtvfde.setGroupTableViewCellStyle(2);
                natavtvfde.setGroupValuesNamesArray(m_AllSubGroupsTableValuesStyle);

                Double groupAmount = natavtvfde.getGroupAmount();
                List<Object> amountPercentData = new ArrayList<Object>();
                amountPercentData.add(groupAmount);
                amountPercentData.add(currencyName);
                amountPercentData.add("/");
                amountPercentData.add(natavtvfde.getGroupAmountPercent());
                amountPercentData.add("%");

                natavtvfde.setGroupValuesArray(amountPercentData);
            }


            // The flat chart uses only the top-level tag groups, with no nested series.
            ArrayList<ChartViewDataSeries> seriesArray = new ArrayList<ChartViewDataSeries>();
            if (this.transactionsRootGroup.getSubGroupesArray() != null) {

                double parentRootCircleSumOfAbsValues = 0;
                for (TransactionsGroup parentSubGroup : transactionsRootGroup.getSubGroupesArray()) {
                    parentRootCircleSumOfAbsValues += parentSubGroup.getGroupAmount();
                }

                for (TransactionsGroup generatedMainGroup : transactionsRootGroup.getSubGroupesArray()) {

                    ChartViewDataSeries serie = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(generatedMainGroup.getGroupName(), currencyName);
                    serie.seriesSortName = (generatedMainGroup.getGroupObject() instanceof Date) ? DateHelper.dateToString((Date) generatedMainGroup.getGroupObject(), "yyyy-MM-dd HH:mm:ss") : serie.seriesName;
                    // Example: amounts 20 and 60 give an absolute total of 80, so the first group
                    // gets 20*2PI/80 = PI/2.
                    double proc = Math.abs(generatedMainGroup.getGroupAmount()) * (Math.PI * 2) / Math.abs(parentRootCircleSumOfAbsValues);
                    // When the total is zero, each series falls back to a full circle instead of a
                    // NaN angle.
                    serie.seriesXValue = (parentRootCircleSumOfAbsValues != 0) ? ArrayHelper.asList(proc) : ArrayHelper.asList(2 * Math.PI);

                    if (mainDataType.intValue() == CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses) {

                        serie.seriesYValue = ArrayHelper.asList(-generatedMainGroup.getGroupAmount(), generatedMainGroup.getGroupAmountPercent());
                    } else {
                        serie.seriesYValue = ArrayHelper.asList(generatedMainGroup.getGroupAmount(), generatedMainGroup.getGroupAmountPercent());
                    }

                    serie.seriesColor = generatedMainGroup.getGroupColor();
                    seriesArray.add(serie);

                }
            }

            this.chartViewData = ChartViewData.chartViewDataWithSeries(seriesArray);

        }
    }

    /**
     * Builds one spreadsheet-chart series per root subgroup, leaving out the last root subgroup
     * and, inside each, the last child group. X holds the child group names and Y their amounts,
     * index for index. An empty input list returns an empty list, because the loop never runs.
     */
    private List<ChartViewDataSeries> generateSpreadSheetChartDataSeries(List<TransactionsGroup> m_AllRootSubGroups) {

        List<ChartViewDataSeries> array = new ArrayList<ChartViewDataSeries>();

        // Read once per call. It controls whether 256-type amounts keep their sign in the chart.
        boolean showsMinusForNegativeValues = this.getUser().getAppSettings().getShowMinusSignForNegative();

        for (TransactionsGroup rootSubGroup : m_AllRootSubGroups) {

            // the last group is left out
            if (rootSubGroup != m_AllRootSubGroups.get(m_AllRootSubGroups.size() - 1)) {

                List<String> gnamesa = new ArrayList<String>();
                List<Double> groupAmounts = new ArrayList<Double>();

                if (rootSubGroup.getSubGroupesArray() != null) {

                    for (TransactionsGroup farr : rootSubGroup.getSubGroupesArray()) {

                        // The last child is intentionally left out, matching the skip of the last
                        // root group.
                        if (farr == rootSubGroup.getSubGroupesArray().get(rootSubGroup.getSubGroupesArray().size() - 1)) {

                        } else {

                            gnamesa.add(farr.getGroupName());

                            // For mainDataType 256, amounts are negated when the minus-sign
                            // setting is off, so they plot as positive values.
                            if (!showsMinusForNegativeValues && mainDataType.intValue() == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses) {

                                groupAmounts.add(-farr.getGroupAmount());
                            } else {

                                groupAmounts.add(farr.getGroupAmount());
                            }
                        }
                    }

                }

                ChartViewDataSeries serie = ChartViewDataSeries.dataSeriesWithNameAndCurrencyName(rootSubGroup.getGroupName(), currencyName);
                serie.seriesColor = rootSubGroup.getGroupColor();
                serie.seriesXValue = new ArrayList<Object>(gnamesa);

                serie.seriesYValue = new ArrayList<Object>(groupAmounts);
                // Date groups sort by their formatted timestamp. Other groups sort by series name.
                serie.seriesSortName = (rootSubGroup.getGroupObject() instanceof Date) ? DateHelper.dateToString((Date) rootSubGroup.getGroupObject(), "yyyy-MM-dd HH:mm:ss") : serie.seriesName;

                array.add(serie);

            }


        }

        return array;
    }

    /**
     * Static helpers for predefined report types: validating their options, choosing the period types
     * they offer and naming them. The options map is keyed by option bit values such as 32, 64 and
     * 512.
     */
	
	/**
	 * Returns a mask of the option keys that block building the report, or 0 when all options
	 * pass. options must not be null. Report type 0 is validated by its main data type in option
	 * 1, and the other types by the selections their type requires.
	 */
	public static int invalidOptionsForPredefinedReportType(int reportType, Map<Integer, Object> options, Date startDate, Date endDate){
		
		int invalidOptions = 0;
		
		if(reportType == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone) {
			// Defaults to 0 when option 1 is missing or not an Integer. 0 then takes the default
			// branch of the switch and adds no selection check.
			int mainReportDataType = 0;
			
			if(options.containsKey(1) && options.get(1) instanceof Integer)
				mainReportDataType = (Integer)options.get(1);
			
			if(mainReportDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses || mainReportDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes) {
				// For these main data types only a list that is present and empty is flagged. A
				// missing key or a value of another type passes this check.
				if(options.containsKey(32) && options.get(32) instanceof ArrayList
						&& ((ArrayList<?>)options.get(32)).size() == 0)
					invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportAccountsOptionVisible);
				
				if(options.containsKey(512) && options.get(512) instanceof ArrayList
						&& ((ArrayList<?>)options.get(512)).size() == 0)
					invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportCategoriesOptionVisible);
			} else if(mainReportDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses || mainReportDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes) {
				if(options.containsKey(1024) && options.get(1024) instanceof ArrayList
						&& ((ArrayList<?>)options.get(1024)).size() == 0)
					invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportPayeesOptionVisible);
			} else if(mainReportDataType == CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses || mainReportDataType == CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes) {
				if(options.containsKey(2048) && options.get(2048) instanceof ArrayList
						&& ((ArrayList<?>)options.get(2048)).size() == 0)
					invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportTagsOptionVisible);
			} else if(mainReportDataType == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses || mainReportDataType == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes) {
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
				if(groupKey != CustomReportVisibleOptions.CustomReportBreakdownByOptionVisible && (!(groupValue instanceof List<?>) || ((List<?>)groupValue).size() == 0))
					invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportRowsDataOptionVisible);
				
				// Same rule for the sub-group: option 16 is marked unless key 8 names 32768 or a
				// non-empty List.
				if(subGroupKey != CustomReportVisibleOptions.CustomReportBreakdownByOptionVisible && (!(subGroupValue instanceof List<?>) || ((List<?>)subGroupValue).size() == 0))
					invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportColsDataOptionVisible);
			} else {
				switch (mainReportDataType) {
				case CustomReportMainDataType.CustomReportMainDataTypeAccounts:
					if(options.containsKey(32) && options.get(32) instanceof ArrayList
							&& ((ArrayList<?>)options.get(32)).size() == 0)
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportAccountsOptionVisible);
					break;
				case CustomReportMainDataType.CustomReportMainDataTypeBudgets:
					if(options.containsKey(64) && options.get(64) instanceof ArrayList
							&& ((ArrayList<?>)options.get(64)).size() == 0)
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportBudgetsOptionVisible);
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
				invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportChartTypeOptionVisible);
			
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
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBalanceOverTime:
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast:
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCashflow:
					if(accountsCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportAccountsOptionVisible) ;
					}
					break;
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance:
					if(budgetsCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportBudgetsOptionVisible) ;
					}
					break;
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets:
					// comparing budgets needs at least two of them
					if(budgetsCount < 2) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportBudgetsOptionVisible) ;
					}
					break;
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories:
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime:
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTimeSpreadsheet:
					if(categoriesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportCategoriesOptionVisible) ;
					}
					break;
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees:
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime:
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTimeSpreadsheet:
					if(payeesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportPayeesOptionVisible) ;
					}
					break;
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss:
					if(categoriesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportCategoriesOptionVisible) ;
					}
					if(secondCategoriesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportCategoriesAdditionalOptionVisible) ;
					}
					break;
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareTags:
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTime:
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTimeSpreadsheet:
					if(tagsCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportTagsOptionVisible) ;
					}
					break;
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverCategoriesSpreadsheet:
					if(payeesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportPayeesOptionVisible) ;
					}
					if(categoriesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportCategoriesOptionVisible) ;
					}
					// fall through
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTagsSpreadsheet:
					if(categoriesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportCategoriesOptionVisible) ;
					}
					if(tagsCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportTagsOptionVisible) ;
					}
					// fall through
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTagsSpreadsheet:
					if(payeesCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportPayeesOptionVisible) ;
					}
					if(tagsCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportTagsOptionVisible) ;
					}
					// fall through
				case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics:
					if(accountsCount == 0) {
						invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportAccountsOptionVisible) ;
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
			invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportForPeriodOptionVisible);
		}

		if(endDate == null) {
			invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportForPeriodOptionVisible);
		}

		if(startDate != null &&
			endDate != null &&
			!DateHelper.isDateEarlierThanDate(startDate, endDate)) {
			invalidOptions |= ADD_VISIBLE_OPTION_TO(invalidOptions, CustomReportVisibleOptions.CustomReportForPeriodOptionVisible);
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
			gr = array.getSubGroupesArray().get(0);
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
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone:
				if(mainOption == 256 || mainOption == 512)
					return R.string.LBL_SPREADSHEET;
				return R.string.LBL_REPORT_CUSTOM;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBalanceOverTime:
				return R.string.LBL_BALANCE_OVER_TIME;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast:
				return R.string.LBL_REPORT_FORECAST;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth:
				return R.string.LBL_NETWORTH_REPORT_TITLE;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCashflow:
				return R.string.LBL_CASHFLOW;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance:
				return R.string.LBL_BALANCE_OVER_TIME;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets:
				return R.string.LBL_REPORT_COMPARE_BUDGETS;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories:
				if (mainOption == 1)
					return R.string.LBL_COMPARE_EXPENSE_CATEGORIES;
				else
					return R.string.LBL_COMPARE_INCOME_CATEGORIES;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees:
				if (mainOption == 1)
					return R.string.LBL_COMPARE_EXPENSE_PAYEES;
				else
					return R.string.LBL_COMPARE_INCOME_PAYEES;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics:
				return R.string.LBL_REPORT_STATISTICS;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesDrilldown:
				return R.string.LBL_REPORT_CATEGORIES_DRILLDOWN;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime:
				if (mainOption == 1)
					return R.string.LBL_EXPENSE_CATEGORY_OVER_TIME;
				else
					return R.string.LBL_INCOME_CATEGORY_OVER_TIME;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime:
				if (mainOption == 1)
					return R.string.LBL_EXPENSE_PAYEE_OVER_TIME;
				else
					return R.string.LBL_INCOME_PAYEE_OVER_TIME;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss:
				return R.string.LBL_PROFIT_AND_LOSS;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareTags:
				if (mainOption == 1)
					return R.string.LBL_COMPARE_EXPENSE_TAGS;
				else
					return R.string.LBL_COMPARE_INCOME_TAGS;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTime:
				if (mainOption == 1)
					return R.string.LBL_EXPENSE_TAG_OVER_TIME;
				else
					return R.string.LBL_INCOME_TAG_OVER_TIME;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTimeSpreadsheet:
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTimeSpreadsheet:
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTimeSpreadsheet:
				if (mainOption == 1)
					return R.string.LBL_BREAKDOWN_EXPENSES_OVER_TIME;
				else
					return R.string.LBL_BREAKDOWN_INCOMES_OVER_TIME;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverCategoriesSpreadsheet:
				return R.string.LBL_BREAKDOWN_PAYEES_OVER_CATEGORIES;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTagsSpreadsheet:
				return R.string.LBL_BREAKDOWN_CATEGORIES_OVER_TAGS;
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTagsSpreadsheet:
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
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone:
				if(mainOption == 256 ||  mainOption == 512)
					return ObdeTraManager.sharedManager().LSTR("LBL_SPREADSHEET");
				return ObdeTraManager.sharedManager().LSTR("LBL_REPORT_CUSTOM");
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBalanceOverTime:
				return "Balance over time";
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast:
				return "Forecast";
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth:
				return "Networth";
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCashflow:
				return "Cashflow";
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance:
				return "Budget balance";
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets:
				return "Compare budgets";
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories:
				return "Categories";
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees:
				return "Payees";
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics:
				return "Statistics";
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesDrilldown:
				return "Categories Drill-down";
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime:
				return "Categories over time";
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime:
				return "Payees over time";
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss:
				return "Profit & loss";
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTimeSpreadsheet:
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTimeSpreadsheet:
			case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTimeSpreadsheet:
				if (mainOption == 1)
					return ObdeTraManager.sharedManager().LSTR("Breakdown expenses over time");
				else
					return ObdeTraManager.sharedManager().LSTR("Breakdown incomes over time");
			default:
				return "Custom report";
			}
			
		}

    private void sortReportData( String sortingKey )
    {
        // With no sort type set, the report data keeps the order it was built in.
        if ( reportSortingType == null || reportSortingType.length() == 0 )
        {
            return;
        }

        // Data types 256 and 512 use the spreadsheet layout and are sorted separately.
        if ( mainDataType.intValue() == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses || mainDataType.intValue() == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes )
        {
            sortSpreadSheetReportData( sortingKey );
        }
        else if ( sortingKey != null && ( sortingKey.equals( "groupName" ) || sortingKey.equals( "default" ) ) )
        {
            if ( transactionsRootGroup != null )
            {
                transactionsRootGroup.enumerateGroupsRecursiveUsingBlock( new TransactionsGroup.FilterSubgroupsRecursiveInterface()
                {
                    @Override
                    public boolean checkCondition( TransactionsGroup group )
                    {
                        // subgroups holding dates are ordered by date, all others by name
                        String key = "groupName";
                        TransactionsGroup firstSubGroup = null;
                        if ( group != null && group.getSubGroupesArray() != null && !group.getSubGroupesArray().isEmpty() )
                        {
                            firstSubGroup = group.getSubGroupesArray().get( 0 );
                        }

                        // Only the first subgroup is checked, so a group is treated as date-keyed
                        // when its first child holds a Date.
                        if ( firstSubGroup != null && firstSubGroup.getGroupObject() instanceof Date )
                        {
                            key = "groupObject";
                        }

                        if ( group != null )
                        {
                            group.setSubGroupesArray( ArrayHelper.sortTransactionsGroup( group.getSubGroupesArray(), key, true ) );
                        }
                        return false;
                    }
                } );
            }

            // Sorts the top-level series first, then the sub-series of every nested series.
            chartViewData.seriesArray = ArrayHelper.sortChartViewDataSeries( chartViewData.seriesArray, "seriesSortName", true );
            ArrayList<ChartViewDataSeries> allSeries = new ArrayList<ChartViewDataSeries>();
            chartViewData.enumerateGroupsRecursiveUsingBlock( allSeries );
            for ( ChartViewDataSeries series: allSeries )
            {
                series.subSeries = new ArrayList<>( ArrayHelper.sortChartViewDataSeries( series.subSeries, "seriesSortName", true ) );
            }
        }
        else if ( sortingKey != null && sortingKey.equals( "groupAmount" ) )
        {
            if ( transactionsRootGroup != null )
            {
                transactionsRootGroup.enumerateGroupsRecursiveUsingBlock( new TransactionsGroup.FilterSubgroupsRecursiveInterface()
                {
                    @Override
                    public boolean checkCondition( TransactionsGroup group )
                    {
                        if ( group != null && group.getSubGroupesArray() != null )
                        {
                            group.setSubGroupesArray( ArrayHelper.sortTransactionsGroup( group.getSubGroupesArray(), "groupAmount", true ) );
                        }
                        return false;
                    }
                } );
            }

            // Only chart types 4 and 2 reorder series by value. Type 4 sorts with the flag true
            // and type 2 with false. Series for other chart types keep their order.
            if ( chartType.intValue() == CustomReportChartType.CustomReportChartPie )
            {
                chartViewData.seriesArray = ArrayHelper.sortChartViewDataSeries( chartViewData.seriesArray, "seriesYValue.@firstObject", true );
                ArrayList<ChartViewDataSeries> allSeries = new ArrayList<ChartViewDataSeries>();
                chartViewData.enumerateGroupsRecursiveUsingBlock( allSeries );
                for ( ChartViewDataSeries series: allSeries )
                {
                    series.subSeries = new ArrayList<>( ArrayHelper.sortChartViewDataSeries( series.subSeries, "seriesYValue.@firstObject", true ) );
                }
            }
            else if ( chartType.intValue() == CustomReportChartType.CustomReportChartBar )
            {
                chartViewData.seriesArray = ArrayHelper.sortChartViewDataSeries( chartViewData.seriesArray, "seriesYValue.@firstObject", false );
                ArrayList<ChartViewDataSeries> allSeries = new ArrayList<ChartViewDataSeries>();
                chartViewData.enumerateGroupsRecursiveUsingBlock( allSeries );
                for ( ChartViewDataSeries series: allSeries )
                {
                    series.subSeries = new ArrayList<>( ArrayHelper.sortChartViewDataSeries( series.subSeries, "seriesYValue.@firstObject", false ) );
                }
            }
        }
    }

    private void sortSpreadSheetReportData( String sortingKey )
    {
        // sortingKey must not be null here; any key other than "groupAmount" sorts by name.
        boolean sortByAmount = sortingKey.equals( "groupAmount" );

        if ( transactionsRootGroup == null || transactionsRootGroup.getSubGroupesArray() == null || transactionsRootGroup.getSubGroupesArray().isEmpty() )
        {
            return;
        }

        int size = transactionsRootGroup.getSubGroupesArray().size();

        // Date-keyed groups keep their order.
        if ( !isFirstObjectDate( transactionsRootGroup ) )
        {
            // the last group stays at the end, only the others are sorted
            TransactionsGroup lastGroup = transactionsRootGroup.getSubGroupesArray().get( size - 1 );
            transactionsRootGroup.getSubGroupesArray().remove( lastGroup );

            if ( sortByAmount )
            {
                transactionsRootGroup.setSubGroupesArray( ArrayHelper.sortTransactionsGroup( transactionsRootGroup.getSubGroupesArray(), "groupAmount", true ) );
            }
            else
            {
                transactionsRootGroup.setSubGroupesArray( ArrayHelper.sortTransactionsGroup( transactionsRootGroup.getSubGroupesArray(), "groupName", true ) );
            }

            transactionsRootGroup.getSubGroupesArray().add( lastGroup );
        }

        // The chart is rebuilt from the group order, so it follows the sorted rows, and the stack
        // names are cleared.
        chartViewData = ChartViewData.chartViewDataWithSeries( generateSpreadSheetChartDataSeries( transactionsRootGroup.getSubGroupesArray() ) );
        chartViewData.stackNamesArray = null;
    }

    public static int totalPossibleNumberOfVisibleOptions()
    {
        int n = 0;
        // Counts the bits from 0x20000 down to 1. 0x20000 is 2^17, so the loop runs 18 times and
        // the result is 18.
        for (int i = 0x20000; i != 0; i >>= 1) {
            n++;
        }
        return n;
    }

    /**
     * Builds one entry per account, listing the transactions from fromDate to toDate, newest
     * first. Each entry has its balance before and after, starting from the balance at this
     * report's own end date and working backwards.
     */
    public List<ReportAccountDTO> calculateForecastTransactions( List<Account> accounts, Date fromDate, Date toDate )
    {
        List<ReportAccountDTO> report = new ArrayList<ReportAccountDTO>();
        // Both lists are filled with one empty entry per account first, so the set and get calls
        // by index below stay in range.
        List<Double> reportStartBalanceArray = new ArrayList<Double>( accounts.size() );
        List<List<TransactionDTO>> transactionsArrays = new ArrayList<List<TransactionDTO>>( accounts.size() );

        for ( int i = 0; i < accounts.size(); i++ )
        {
            transactionsArrays.add( new ArrayList<TransactionDTO>() );
            reportStartBalanceArray.add( 0.0 );
        }

        for ( Account account: accounts )
        {
            int balanceDisplayMode = account.getBalanceDisplayMode();
            if ( includeSheduledTransactions )
            {
                // The display mode is changed only for this calculation and is restored at the end
                // of the loop body.
                account.setBalanceDisplayMode( Account.BalanceDisplayModeEnum.BalanceDisplayModeCPS );
            }
            else
            {
                // Clears bit 4 and keeps the rest, e.g. 7 becomes 3.
                account.setBalanceDisplayMode( balanceDisplayMode & ~Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled );
            }


            ReportAccountDTO accountDTO = new ReportAccountDTO( account );
            accountDTO.setBalance( account.balanceDisplayNumber() );

            if ( ( account.entityName().equals( "CreditCardAccount" ) ) && ( account.getInfoDisplayMode().intValue() == Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeAvailableBalance ) )
            {
                // For credit cards in info mode 1, the shown balance is reduced by the credit
                // limit; the same rule is applied to the running balance below.
                accountDTO.setBalance( accountDTO.getBalance().doubleValue() - account.getCreditLimit() );
            }

            Map<String, Double> currentBalances;

            // starting balances are taken at the report's end date
            if ( account.isInvestmentAccount() || account.isForexAccount() )
            {
                currentBalances = new HashMap<String, Double>();

                // Forex accounts get no entry for the account currency, only entries for their
                // holdings.
                if ( !account.isForexAccount() )
                {
                    currentBalances.put( account.getCurrencyName(), account.runningBalanceForDate( this.toDate, false ) );
                }

                for ( InvestmentHolding holding: account.investmentHoldings() )
                {
                    currentBalances.put( holding.getSymbol(), holding.runningBalanceForDate( this.toDate, false ) );
                }
            }
            else
            {
                double creditCardLimit = 0.0;
                currentBalances = new HashMap<String, Double>();

                if ( ( account.entityName().equals( "CreditCardAccount" ) ) && ( account.getInfoDisplayMode().intValue() == Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeAvailableBalance ) )
                {
                    creditCardLimit = account.getCreditLimit().doubleValue();
                }

                currentBalances.put( account.getCurrencyName(), ( account.runningBalanceForDate( this.toDate, false ) ) - creditCardLimit );
            }

            // indexOf returns the first match, so an account listed twice would reuse the first
            // slot in both lists.
            List<TransactionDTO> findedTransactions = transactionsArrays.get( accounts.indexOf( account ) );

            int index = accounts.indexOf( account );

            // newest transactions first, so the balances are rolled back step by step
            List<Transaction> trns = null;
            if ( includeSheduledTransactions )
            {
                int displayMode = account.getBalanceDisplayMode() | Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled;
                trns = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount( account, fromDate, toDate, displayMode );
                // Newest first, because each step undoes one transaction from the end-date
                // balance; any other order would give wrong intermediate balances.
                Collections.sort( trns, ( first, second ) -> second.date.compareTo( first.date ) );
            }
            else
            {
                int displayMode = account.getBalanceDisplayMode() & ~Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled;
                trns = DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount( account, fromDate, toDate, displayMode );
                Collections.sort( trns, ( first, second ) -> second.date.compareTo( first.date ) );
            }

            for ( Transaction trn: trns )
            {
                // Void cheques leave the balances untouched.
                if ( trn.isVoidCheque )
                {
                    continue;
                }

                // Transactions dated before fromDate are neither listed nor rolled back, so the
                // loop stops undoing at the report's start.
                if (DateHelper.isDateEarlierThanDate( trn.date, fromDate ) )
                {
                    continue;
                }

                TransactionDTO trnDTO = new TransactionDTO();
                trnDTO.copyDataFromTransaction( trn );

                trnDTO.setUserData( trn.amount );
                // The after balance must be read before this transaction is rolled back below;
                // moving this line after the rollback would make after and before equal.
                trnDTO.setAccountBalanceAfter( ( accountBalanceFromHoldings( currentBalances, account ) ) );


                if ( trn.isInvestmentExchangeTransaction() )
                {
                    // An exchange is undone by removing the received shares on both holdings and
                    // the fee in its own currency; each key must already be in the map.
                    double newValue = (double) (currentBalances.get( trn.getFromInvestmentHolding().getSymbol() )) - trn.getFromNumberOfShares();
                    currentBalances.put( trn.getFromInvestmentHolding().getSymbol(), newValue );

                    newValue = currentBalances.get( trn.getToInvestmentHolding().getSymbol() ) - trn.getToNumberOfShares();
                    currentBalances.put( trn.getToInvestmentHolding().getSymbol(), newValue );

                    newValue = currentBalances.get( trn.getOriginalFeeCurrency() ) - trn.getOriginalFee();
                    currentBalances.put( trn.getOriginalFeeCurrency(), newValue );
                }
                else if ( trn.getTransactionType().equals( "InvestmentBuyTransaction" ) )
                {
                    String celName = trn.getAccount().getCurrencyName();
                    // Undoing a buy returns the cash and removes the shares, e.g. 10 shares at 5
                    // with fee 1 adds 51 to cash and takes 10 shares away.
                    double newAmount = ( currentBalances.get( celName ) + ( trn.getPricePerShare() * trn.getNumberOfShares() + trn.getFee() ) );
                    currentBalances.put( celName, newAmount );

                    String sname = trn.getSymbol().toUpperCase();
                    newAmount = currentBalances.get( sname ) - trn.getNumberOfShares();
                    currentBalances.put( trn.getSymbol(), newAmount );

                }
                else if ( trn.getTransactionType().equals( "InvestmentSellTransaction" ) )
                {
                    String celName = trn.getAccount().getCurrencyName();
                    // Undoing a sell takes back the net proceeds and restores the shares, e.g. 10
                    // shares at 5 with fee 1 removes 49 from cash and adds 10 shares.
                    double newAmount = ( currentBalances.get( celName ) - ( trn.getPricePerShare() * trn.getNumberOfShares() - trn.getFee() ) );
                    currentBalances.put( celName, newAmount );

                    String sname = trn.getSymbol().toUpperCase();
                    newAmount = currentBalances.get( sname ) + trn.getNumberOfShares();
                    currentBalances.put( trn.getSymbol(), newAmount );
                }
                else
                {
                    String celName = trn.getAccount().getCurrencyName();
                    double currentAmount = trn.getAmount();

                    // Forex transactions are booked under their original currency and amount,
                    // matching the holding keys built above.
                    if ( ( trn.getAccount().isForexAccount() ) )
                    {
                        celName = trn.getOriginalCurrency();
                        currentAmount = trn.getOriginalAmount();
                    }

                    // The key must already be in the map; a missing key has no value to subtract
                    // from.
                    currentBalances.put( celName , ( currentBalances.get( celName ) ) - currentAmount );
                }

                // Read only after the rollback above, so it holds the balance as it was just
                // before this transaction.
                trnDTO.setAccountBalanceBefore( ( accountBalanceFromHoldings( currentBalances, account ) ) );
                // The difference of the two balances, e.g. after 500 and before 450 gives 50, in
                // the account's balance terms rather than the raw transaction amount.
                trnDTO.setReportCurrencyAmount( trnDTO.getAccountBalanceAfter() - trnDTO.getAccountBalanceBefore() );

                findedTransactions.add( trnDTO );
            }

            // After every transaction up to fromDate has been undone, what is left is the balance
            // at the report's start.
            reportStartBalanceArray.set( index, accountBalanceFromHoldings( currentBalances, account ) );

            accountDTO.setReportStartBalance( reportStartBalanceArray.get( index ) );

            accountDTO.setTransactionsDTOArray( findedTransactions );
            report.add( accountDTO );

            // Puts back the mode saved at the start of this iteration, so the caller's account
            // keeps its own mode.
            account.setBalanceDisplayMode( balanceDisplayMode );
        }

        return report;

    }

    /**
     * Maps a filter to the single option bit that shows it. Accounts and account display mode
     * share a bit, and so do budgets and budget display mode. Both date filters give 32768, and
     * unknown filters give 0.
     */
    public static int visibleOptionForFilter( TransactionsFilter filter, Map<Integer, Object> customReportData )
    {
        if ( filter instanceof TransactionsFilterByAccounts || filter instanceof TransactionsFilterByAccountBalanceDisplayMode )
        {
            return CustomReportVisibleOptions.CustomReportAccountsOptionVisible;
        }

        if ( filter instanceof TransactionsFilterByBudgets || filter instanceof TransactionsFilterByBudgetBalanceDisplayMode )
        {
            return CustomReportVisibleOptions.CustomReportBudgetsOptionVisible;
        }

        if ( filter instanceof TransactionsFilterByCategories )
        {
            return CustomReportVisibleOptions.CustomReportCategoriesOptionVisible;
        }

        if ( filter instanceof TransactionsFilterByPayees )
        {
            return CustomReportVisibleOptions.CustomReportPayeesOptionVisible;
        }

        if ( filter instanceof TransactionsFilterByTags )
        {
            return CustomReportVisibleOptions.CustomReportTagsOptionVisible;
        }

        if ( filter instanceof TransactionsFilterByTagsPredicate )
        {
            return CustomReportVisibleOptions.CustomReportTagsPredicateOptionVisible;
        }

        if ( filter instanceof TransactionsFilterBySpreadSheetPeriod )
        {
            return CustomReportVisibleOptions.CustomReportBreakdownByOptionVisible;
        }

        if ( filter instanceof TransactionsFilterByDatesRange )
        {
            return CustomReportVisibleOptions.CustomReportBreakdownByOptionVisible;
        }

        return CustomReportVisibleOptions.CustomReportNoneOptionsVisible;
    }

    /**
     * Returns the option bits for a report type. Type 0 starts from its own preset and is then
     * adjusted from the user's data choices in customReportData.
     */
    public static int visibleOptionsForPredefinedReportType( int reportType, Map<Integer, Object> customReportData )
    {
        // The preset table is built on first use and reused afterwards.
        if ( hardcodedOptions == null )
        {
            hardcodedOptions = new HashMap<Integer, Integer>();
            hardcodedOptions.put( 1, 196640 );
            hardcodedOptions.put( 2, 196640 );
            hardcodedOptions.put( 3, 196608 );
            hardcodedOptions.put( 4, 229408 );
            hardcodedOptions.put( 5, 196672 );
            hardcodedOptions.put( 6, 196672 );
            hardcodedOptions.put( 7, 467456 );
            hardcodedOptions.put( 10, 459392 );
            hardcodedOptions.put( 11, 492032 );
            hardcodedOptions.put( 16, 492032 );
            hardcodedOptions.put( 8, 467968 );
            hardcodedOptions.put( 12, 492544 );
            hardcodedOptions.put( 17, 492544 );
            hardcodedOptions.put( 14, 468992 );
            hardcodedOptions.put( 15, 493568 );
            hardcodedOptions.put( 18, 493568 );
            hardcodedOptions.put( 19, 458900 );
            hardcodedOptions.put( 20, 458900 );
            hardcodedOptions.put( 21, 458900 );
            hardcodedOptions.put( 9, 196640 );
            hardcodedOptions.put( 13, 459520 );
            hardcodedOptions.put( 0, 516129 );
        }

        int visibleOptions = 0;

        // The table has 22 entries, so only types 0 to 21 get a preset; any other type starts at
        // 0.
        if ( reportType < hardcodedOptions.size() )
        {
            visibleOptions = hardcodedOptions.get( reportType );
        }

        // the custom report type depends on the data chosen by the user
        if ( reportType == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone )
        {
            int dataType = 0;
            // A missing or non-Integer value leaves dataType at 0, and then the preset is returned
            // unchanged.
            if ( ( customReportData.containsKey( 1 ) ) && ( customReportData.get( 1 ) instanceof Integer ) )
            {
                dataType = (Integer) ( customReportData.get( 1 ) );
            }

            int dataSubType = 0;
            if ( ( customReportData.containsKey( 8192 ) ) && ( customReportData.get( 8192 ) instanceof Integer ) )
            {
                dataSubType = (Integer) ( customReportData.get( 8192 ) );
            }

            if ( dataType != CustomReportMainDataType.CustomReportMainDataTypeNone )
            {
                if ( ( dataType == CustomReportMainDataType.CustomReportMainDataTypeAccounts ) || ( dataType == CustomReportMainDataType.CustomReportMainDataTypeBudgets ) )
                {
                    // Removals run before the additions below, so a bit removed here can still
                    // come back later, as 262144 does for types 256 and 512.
                    visibleOptions = REMOVE_VISIBLE_OPTION_FROM( visibleOptions, CustomReportVisibleOptions.CustomReportAddFilterOptionVisible );
                }

                if ( dataType != CustomReportMainDataType.CustomReportMainDataTypeAccounts )
                {
                    visibleOptions = REMOVE_VISIBLE_OPTION_FROM( visibleOptions, CustomReportVisibleOptions.CustomReportAccountsOptionVisible );
                }

                if ( dataType == CustomReportMainDataType.CustomReportMainDataTypeAccounts )
                {
                    visibleOptions = ADD_VISIBLE_OPTION_TO( visibleOptions, CustomReportVisibleOptions.CustomReportGroupGraphLinesOptionVisible );
                }
                else
                {
                    visibleOptions = REMOVE_VISIBLE_OPTION_FROM( visibleOptions, CustomReportVisibleOptions.CustomReportGroupGraphLinesOptionVisible );
                }

                if ( dataType == CustomReportMainDataType.CustomReportMainDataTypeBudgets )
                {
                    visibleOptions = ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO( visibleOptions, CustomReportVisibleOptions.CustomReportBudgetsOptionVisible ), CustomReportVisibleOptions.CustomReportBreakdownByOptionVisible );
                }

                // Same as dataSubType != 2: bit 32768 survives only with sub type 2, even after
                // type 2 added it just above.
                if ( ( dataSubType == CustomReportChartType.CustomReportChartNone ) || ( dataSubType != CustomReportChartType.CustomReportChartBar ) )
                {
                    visibleOptions = REMOVE_VISIBLE_OPTION_FROM( visibleOptions, CustomReportVisibleOptions.CustomReportBreakdownByOptionVisible );
                }

                // Bit 16384 survives only with sub type 0 or 1.
                if ( ( dataSubType != CustomReportChartType.CustomReportChartNone ) && ( dataSubType != CustomReportChartType.CustomReportChartGraph ) )
                {
                    visibleOptions = REMOVE_VISIBLE_OPTION_FROM( visibleOptions, CustomReportVisibleOptions.CustomReportGroupGraphLinesOptionVisible );
                }

                if ( dataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses || dataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes )
                {
                    visibleOptions = ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO
                            ( visibleOptions, CustomReportVisibleOptions.CustomReportCategoriesOptionVisible ), CustomReportVisibleOptions.CustomReportChartTypeOptionVisible ), CustomReportVisibleOptions.CustomReportExpenseOrIncomeOptionVisible );
                }

                if ( dataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses || dataType == CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes )
                {
                    visibleOptions = ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO( visibleOptions, CustomReportVisibleOptions.CustomReportPayeesOptionVisible ), CustomReportVisibleOptions.CustomReportChartTypeOptionVisible ), CustomReportVisibleOptions.CustomReportExpenseOrIncomeOptionVisible );
                }

                if ( dataType == CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses || dataType == CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes )
                {
                    visibleOptions = ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO( ADD_VISIBLE_OPTION_TO( visibleOptions, CustomReportVisibleOptions.CustomReportTagsOptionVisible ), CustomReportVisibleOptions.CustomReportChartTypeOptionVisible ), CustomReportVisibleOptions.CustomReportExpenseOrIncomeOptionVisible );
                }

                if ( dataType == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses || dataType == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes )
                {
                    // Spreadsheet types start again from 0 and drop everything set above.
                    // 2+4+8+16+128+131072+262144 gives 393374.
                    visibleOptions = ADD_VISIBLE_OPTION_TO ( ADD_VISIBLE_OPTION_TO  ( ADD_VISIBLE_OPTION_TO  ( ADD_VISIBLE_OPTION_TO  ( ADD_VISIBLE_OPTION_TO ( ADD_VISIBLE_OPTION_TO  ( ADD_VISIBLE_OPTION_TO ( 0, CustomReportVisibleOptions.CustomReportRowsDataTypeOptionVisible ), CustomReportVisibleOptions.CustomReportRowsDataOptionVisible ), CustomReportVisibleOptions.CustomReportColsDataTypeOptionVisible ), CustomReportVisibleOptions.CustomReportColsDataOptionVisible  ), CustomReportVisibleOptions.CustomReportExpenseOrIncomeOptionVisible ) , CustomReportVisibleOptions.CustomReportForPeriodOptionVisible ) , CustomReportVisibleOptions.CustomReportAddFilterOptionVisible );
                }
            }
        }

        return visibleOptions;
    }

  public void calculateReportData() {
    // Period 7 takes its range from the data itself, and period 6 keeps the stored fromDate and
    // toDate. Every other period is computed from the current date.
    if (predefinedDatesPeriod == 7) {
      // all time: take the min and max dates of the filtered data
      List<Date> list;
      // Report type 9 gets its range only from the accounts picked in the accounts filter. This
      // assumes that filter is present, since a null filter throws here.
      if (predefinedReportType != CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics) {
        list = calculateMinMaxDatesForAllTimeAllFiltersObjects();
      } else {
        TransactionsFilterByAccounts dataFilter = (TransactionsFilterByAccounts) getTransactionFilterOfClass(TransactionsFilterByAccounts.class);

        List<Account> accountList = new ArrayList<Account>();
        for(Account account : getUser().getAccounts()) {
          if(dataFilter.getFilterObjectsArray().contains(account.getGID())) {
            accountList.add(account);
          }
        }

        list = ObdeTraManager.sharedManager().getMinMaxDatesFromAccounts(accountList);
      }

      // With no data the range widens to distant past through distant future. For example, a
      // one-element list gives fromDate = list[0] and toDate = distantFuture.
      Date maxDate = list != null && list.size() > 0 ? list.get(0) : DateHelper.distantPast();
      Date endDate = list != null && list.size() > 1 ? list.get(1) : DateHelper.distantFuture();
      fromDate = maxDate;
      toDate = endDate;
    } else if (predefinedDatesPeriod != 6) {
      // Forecast dates are used for type 2, and for custom reports (type 0) that include scheduled
      // transactions.
      if ((predefinedReportType == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone && includeSheduledTransactions) || predefinedReportType == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast) {
        // forecast is checked
        fromDate = DateHelper.timePeriodForecastStartDate(predefinedDatesPeriod);
        toDate = DateHelper.timePeriodForecastEndDate(predefinedDatesPeriod);
      } else {
        fromDate = DateHelper.startDateForPeriod(predefinedDatesPeriod);
        toDate = DateHelper.endDateForPeriod(predefinedDatesPeriod);
      }
    }

    try {
      // execute scheduled transactions up to the report end date
      if(includeSheduledTransactions) {
        autoExecuteSTUntilDate(toDate);
      }

      ArrayList<TransactionsFilter> filtersArray = convertByteArrayToArrayList(this.filtersArray);
      // The currency is derived from the filters before any generator runs, so the generators see
      // the report currency.
      currencyName = calculateReportCurrencyFromFilters(filtersArray);

      // For custom reports (type 0) the generator is picked by mainDataType. The paired values,
      // such as 4/8, 16/32 and 64/128, share one generator. Predefined reports are dispatched by
      // their own type number.
      if (predefinedReportType == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone) {
        switch (mainDataType) {
          case CustomReportMainDataType.CustomReportMainDataTypeAccounts:
            generateReportForMainDataTypeAccounts();
            break;
          case CustomReportMainDataType.CustomReportMainDataTypeBudgets:
            generateReportForMainDataTypeBudgets();
            break;
          case CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses:
          case CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes:
            generateReportForMainDataTypeCategories();
            break;
          case CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses:
          case CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes:
            generateReportForMainDataTypePayees();
            break;
          case CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses:
          case CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes:
            generateReportForMainDataTypeTags();
            break;
          case CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses:
          case CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes:
            generatePredefinedSpreadSheetReport();
          default:
            break;
        }
      } else {
        switch (predefinedReportType) {
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBalanceOverTime:
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast:
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth:
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCashflow:
            generateReportForMainDataTypeAccounts();
            break;
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance:
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets:
            generateReportForMainDataTypeBudgets();
            break;
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories:
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesDrilldown:
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime:
            generateReportForMainDataTypeCategories();
            break;
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees:
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime:
            generateReportForMainDataTypePayees();

            break;
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics:
            generatePredefinedStatisticsReport();

            break;
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss:
            generatePredefinedProfitAndLossReport();
            break;
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareTags:
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTime:
            generateReportForMainDataTypeTags();
            break;
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTimeSpreadsheet:
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTimeSpreadsheet:
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTimeSpreadsheet:
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverCategoriesSpreadsheet:
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTagsSpreadsheet:
          case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTagsSpreadsheet:
            generatePredefinedSpreadSheetReport();
            break;
          default:
            break;
        }
      }

      // With no sorting type yet, the first supported group sorting attribute becomes the default.
      if(reportSortingType == null) {
        List<String> groupingInfo = supportedGroupSortingAttributes();
        if(!groupingInfo.isEmpty()) {
          reportSortingType = groupingInfo.get(0);
        }
      }

      if (reportSortingType != null && reportSortingType.length() > 0) {
        List<String> groupingInfo = supportedGroupSortingAttributes();
        if(!groupingInfo.isEmpty()) {
          setReportSortingType(groupingInfo.get(0));
        } else {
          sortReportData(reportSortingType);
        }
      } else {
        sortReportData(reportSortingType);
      }

      // State 3 marks a finished report and state 4 a failed one. Any exception thrown while
      // generating is caught here rather than passed to the caller.
      setState(ReportDTO.ReportState.ReportStatePopulateDone);
    } catch (Exception ex) {
      Log.e("CustomReport", "calculateReportData ex:" + ex, ex);
      setState(4);
      // report failed
    }
  }

  public byte[] convertArrayListToByteArray(List<TransactionsFilter> filters) {
    if (filters == null)
      return null;

    byte[] bytes = null;
    try {
      // convert the list to a stream
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      for (TransactionsFilter f : filters) {
        try {
          // write the class name and the serialized filter to the stream
          dos.writeUTF(f.getClass().getSimpleName() + "---------" + f.serializeObject());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      bytes = bos.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return bytes;
  }

  /**
   * The first result is cached in a transient field and returned on every later call whatever
   * bytes are passed in, so a changed filtersArray is only picked up once that field is reset to
   * null. The cache is not serialized, so a deserialized report parses the bytes again.
   */
  public ArrayList<TransactionsFilter> convertByteArrayToArrayList(byte[] s) {
    // convert from cache values
    if (convertedByteArrayToArrayList != null) {
      return  convertedByteArrayToArrayList;
    }

    ArrayList<TransactionsFilter> arrayList = new ArrayList<>();
    if (s != null) {
      try {
        // Read the bytes and convert them to the list
        ByteArrayInputStream bis = new ByteArrayInputStream(s);
        DataInputStream dis = new DataInputStream(bis);

        try {
          // Each record is one writeUTF string, read back until the stream is empty. A parse error
          // stops the loop, and the filters read so far stay in the list.
          while (dis.available() > 0) {
            TransactionsFilter f;
            String string = dis.readUTF();
            // A record with exactly two parts is routed by its class name. Anything else,
            // including a serialized body that itself contains the separator, is handed whole to
            // the generic deserializer.
            String[] strings = string.split("---------");
            if (strings.length == 2) {
            if (strings[0].equals("TransactionsFilterByAccountBalanceDisplayMode")) {
              f =  TransactionsFilterByAccountBalanceDisplayMode.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByAccounts")) {
              f =  TransactionsFilterByAccounts.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByBudgets")) {
              f =  TransactionsFilterByBudgets.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByCategories")) {
              f =  TransactionsFilterByCategories.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByDatesRange")) {
              f =  TransactionsFilterByDatesRange.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByPayees")) {
              f =  TransactionsFilterByPayees.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByTags")) {
              f =  TransactionsFilterByTags.deserializeObject(strings[1]);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterBySpreadSheetPeriod")) {
              f =  TransactionsFilter.deserializeObject(strings[1], TransactionsFilterBySpreadSheetPeriod.class);
              arrayList.add(f);
            } else if (strings[0].equals("TransactionsFilterByTagsPredicate")) {
              f =  TransactionsFilter.deserializeObject(strings[1], TransactionsFilterByTagsPredicate.class);
              arrayList.add(f);
            } else {
              f =  TransactionsFilter.deserializeObject(strings[1]);
              arrayList.add(f);
            }
            }
            else {
              f =  TransactionsFilter.deserializeObject(string);
              arrayList.add(f);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    convertedByteArrayToArrayList = arrayList;

    return arrayList;
  }

  @Override
  public String entityName() {
    return "CustomReport";
  }

  @Override
  public boolean equals(Object obj) {
    if ((obj == null)) {
      return false;
    }

    if (obj == this) {
      return true;
    }

    if (!(obj instanceof CustomReport)) {
      return false;
    }

    CustomReport other = (CustomReport) obj;

    // Equality compares ids only, and a report without an id makes this throw. hashCode also uses
    // only the id, so the two stay consistent.
    return other.getId().longValue() == this.getId().longValue();
  }

  public Integer getBreakdownPeriod() {
    return breakdownPeriod;
  }

  public Integer getChartOptions() {
    return chartOptions;
  }

  public Integer getChartType() {
    return chartType;
  }

  public Date getCreationDate() {
    return creationDate;
  }

  public Date getDateGID() {
    return dateGID;
  }

  public byte[] getFiltersArray() {
    return filtersArray;
  }

  public Date getFromDate() {
    return fromDate;
  }

  @Override
  public String getGID() {
    return GID;
  }

  public List<Object> getGroupersArray() {
    return groupersArray;
  }

  public Long getId() {
    return id;
  }

  /**
   * A null mainDataType is returned as 0, so callers can unbox it. The field itself is still read
   * directly elsewhere in this class.
   */
  public Integer getMainDataType() {
    // mainDataType may be null
    if(mainDataType == null) return 0;

    return mainDataType;
  }

  public String getName() {
    return name;
  }

  public Integer getPredefinedDatesPeriod() {
    return predefinedDatesPeriod;
  }

  public Integer getPredefinedReportType() {
    return predefinedReportType;
  }

  public String getReportSortingType() {
    return reportSortingType;
  }

  /**
   * Unboxing a null state throws, so this must not be called before setState has run.
   */
  public int getState() {
    return state;
  }

  public String getTitleName() {
    Context ctx = AppDelegate.getContext();

    // Saved reports show their user-given name with a "saved" suffix. Only unsaved reports use the
    // type-based title.
    if (isReportSaved) {
      return String.format(java.util.Locale.US, "%s (%s)", name, ctx.getResources().getString(R.string.LBL_REPORT_SAVED2));
    } else {
      switch (predefinedReportType) {
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBalanceOverTime:
          return ctx.getResources().getString(R.string.LBL_BALANCE_OVER_TIME);
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast:
          return ctx.getResources().getString(R.string.LBL_REPORT_FORECAST);
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth:
          return ctx.getResources().getString(R.string.LBL_NETWORTH_REPORT_TITLE);
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCashflow:
          return ctx.getResources().getString(R.string.LBL_CASHFLOW);
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance:
          return ctx.getResources().getString(R.string.LBL_BALANCE_OVER_TIME);
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets:
          return ctx.getResources().getString(R.string.LBL_REPORT_COMPARE_BUDGETS);
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories:
          // For paired types, the first value of each pair (4, 16, 64) selects the expense title,
          // and any other value selects the income title.
          if (mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses) {
            return ctx.getResources().getString(R.string.LBL_COMPARE_EXPENSE_CATEGORIES);
          } else {
            return ctx.getResources().getString(R.string.LBL_COMPARE_INCOME_CATEGORIES);
          }
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees:
          if (mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses) {
            return ctx.getResources().getString(R.string.LBL_COMPARE_EXPENSE_PAYEES);
          } else {
            return ctx.getResources().getString(R.string.LBL_COMPARE_INCOME_PAYEES);
          }
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics:
          return ctx.getResources().getString(R.string.LBL_REPORT_STATISTICS);
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesDrilldown:
          return ctx.getResources().getString(R.string.LBL_REPORT_CATEGORIES_DRILLDOWN);
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime:
          if (mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses) {
            return ctx.getResources().getString(R.string.LBL_EXPENSE_CATEGORY_OVER_TIME);
          } else {
            return ctx.getResources().getString(R.string.LBL_INCOME_CATEGORY_OVER_TIME);
          }
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime:
          if (mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses) {
            return ctx.getResources().getString(R.string.LBL_EXPENSE_PAYEE_OVER_TIME);
          } else {
            return ctx.getResources().getString(R.string.LBL_INCOME_PAYEE_OVER_TIME);
          }
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss:
          return ctx.getResources().getString(R.string.LBL_PROFIT_AND_LOSS);
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareTags:
          if (mainDataType == CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses) {
            return ctx.getResources().getString(R.string.LBL_COMPARE_EXPENSE_TAGS);
          } else {
            return ctx.getResources().getString(R.string.LBL_COMPARE_INCOME_TAGS);
          }
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTime:
          if (mainDataType == CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses) {
            return ctx.getResources().getString(R.string.LBL_EXPENSE_TAG_OVER_TIME);
          } else {
            return ctx.getResources().getString(R.string.LBL_INCOME_TAG_OVER_TIME);
          }
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTimeSpreadsheet:
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTimeSpreadsheet:
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTimeSpreadsheet:
          // Spreadsheet types 16–18 choose expense or income from reportTypeOptions, where 1 means
          // expenses, as isIncome treats 2 as income.
          if (reportTypeOptions() == CustomReportDataAmountType.CustomReportDataAmountTypeExpense) {
            return ctx.getResources().getString(R.string.LBL_BREAKDOWN_EXPENSES_OVER_TIME);
          } else {
            return ctx.getResources().getString(R.string.LBL_BREAKDOWN_INCOMES_OVER_TIME);
          }
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverCategoriesSpreadsheet:
          return ctx.getResources().getString(R.string.LBL_BREAKDOWN_PAYEES_OVER_CATEGORIES);
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTagsSpreadsheet:
          return ctx.getResources().getString(R.string.LBL_BREAKDOWN_CATEGORIES_OVER_TAGS);
        case CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTagsSpreadsheet:
          return ctx.getResources().getString(R.string.LBL_BREAKDOWN_PAYEES_OVER_TAGS);
        default:
          return ctx.getResources().getString(R.string.LBL_REPORT_CUSTOM);
      }
    }
  }

  public Date getToDate() {
    return toDate;
  }

  public TransactionsFilter getTransactionFilterOfClass(Class<?> c) {
    ArrayList<TransactionsFilter> filtersArray = convertByteArrayToArrayList(getFiltersArray());

    for (TransactionsFilter filter : filtersArray) {
      if (c.isInstance(filter)) {
        return filter;
      }
    }

    return null;
  }

  /**
   * Maps a mainDataType to the filter class that holds its selected objects. Unlisted values
   * return null, and the lookup then finds nothing.
   */
  public Class getTransactionsFilterClassForMainData(int mainDataType) {
    switch (mainDataType) {
      case CustomReportMainDataType.CustomReportMainDataTypeAccounts:
        return TransactionsFilterByAccounts.class;

      case CustomReportMainDataType.CustomReportMainDataTypeBudgets:
        return TransactionsFilterByBudgets.class;

      case CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses:
      case CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes:
        return TransactionsFilterByAccounts.class;

      case CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses:
      case CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes:
        return TransactionsFilterByPayees.class;

      case CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses:
      case CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes:
        return TransactionsFilterByTags.class;

      default:
        return null;
    }
  }

  public TransactionsFilter getTransactionsMainDataFilter() {
    return getTransactionFilterOfClass(getTransactionsFilterClassForMainData(mainDataType));
  }

  /**
   * The list is a fresh copy, so adding to it leaves the cached filter list unchanged. The main
   * data filter is also one of the stored filters, so it can appear twice in the result.
   */
  public ArrayList<TransactionsFilter> getTransactionsSubFilters() {
    ArrayList<TransactionsFilter> transactionFetchFilterArray = new ArrayList<>();
    transactionFetchFilterArray.addAll(convertByteArrayToArrayList(getFiltersArray()));

    TransactionsFilter mainDataFilter = getTransactionsMainDataFilter();
    if (mainDataFilter != null) {
      transactionFetchFilterArray.add(mainDataFilter);
    }

    return transactionFetchFilterArray;
  }

  /**
   * The user is looked up again on every call, not held by the report.
   */
  public User getUser() {
    return DatabaseLayer.getSharedLayer().getUserWithId(userId);
  }

  public Long getUserId() {
    return userId;
  }

  @Override
  public int hashCode() {
    // A null id hashes to the constant 67.
    return 67 + (this.id == null ? 0 : this.id.hashCode());
  }

  public Boolean isIncludeSheduledTransactions() {
    return includeSheduledTransactions;
  }

  public boolean isIncome() {
    return reportTypeOptions() == CustomReportDataAmountType.CustomReportDataAmountTypeIncome;
  }

  public Boolean isReportSaved() {
    return isReportSaved;
  }

  @Override
  public String objectDataXML() {
    // Numbers use Locale.US so digits and separators stay the same on every device.
    // breakdownPeriod is converted to the other platform's unit before writing. An empty or null
    // sorting type is written as "default".
    String string = String.format(java.util.Locale.US,
      "<objectData objectGID='%s' name='%s' predefinedReportType='%d' creationDate='%s' currencyName='%s' mainDataType='%d' chartType='%d' chartOptions='%d' predefinedDatesPeriod='%d' fromDate='%s' toDate='%s' breakdownPeriod='%d' includeSheduledTransactions='%d' reportSortingType='%s'>\n",
      URLHelper.addXMLSpecialChars(getGID()), URLHelper.addXMLSpecialChars(this.getName()), this.getPredefinedReportType().intValue(), DateHelper.dateToString(this.getCreationDate(), "yyyy-MM-dd HH:mm:ss Z"), URLHelper.addXMLSpecialChars(currencyName), this.getMainDataType().intValue(), this.getChartType().intValue(), this.getChartOptions().intValue(),
      this.getPredefinedDatesPeriod().intValue(), DateHelper.dateToString(this.getFromDate(), "yyyy-MM-dd HH:mm:ss Z"), DateHelper.dateToString(this.getToDate(), "yyyy-MM-dd HH:mm:ss Z"), DateHelper.convertAndroidUnitToIOSUnit(breakdownPeriod),
      this.isIncludeSheduledTransactions() ? 1 : 0, URLHelper.addXMLSpecialChars(reportSortingType != null && !reportSortingType.equals("") ? reportSortingType : "default"));

    StringBuilder xml = new StringBuilder(string);
    // filters
    xml.append("<filters>\n");

    // Filters are written in their stored order, each as its own XML element inside the filters
    // element.
    ArrayList<TransactionsFilter> filtersArray = convertByteArrayToArrayList(getFiltersArray());

    for (TransactionsFilter f : filtersArray) {
      xml.append(String.format(Locale.US, "%s\n", f.xmlString()));
    }

    xml.append("</filters>\n");
    // end filters
    xml.append("</objectData>\n");
    return xml.toString();
  }

    /**
     * Persisted report definition synced as object type 10. The int "enum" holders below are plain
     * constants compared by value, and most fields are boxed, so the comparisons below unbox them and
     * throw on null.
     */
    /**
     * Single-bit values. reportTypeOptions and the sorting lists below compare them with == or an
     * exact switch case, so a combined mask matches no case and gets the default result.
     */
    public static final class CustomReportMainDataType {
        public static final int CustomReportMainDataTypeNone = 0;
        public static final int CustomReportMainDataTypeAccounts = 1;
        public static final int CustomReportMainDataTypeBudgets = 1 << 1;
        public static final int CustomReportMainDataTypeCategoriesExpenses = 1 << 2;
        public static final int CustomReportMainDataTypeCategoriesIncomes = 1 << 3;
        public static final int CustomReportMainDataTypePayeesExpenses = 1 << 4;
        public static final int CustomReportMainDataTypePayeesIncomes = 1 << 5;
        public static final int CustomReportMainDataTypeTagsExpenses = 1 << 6;
        public static final int CustomReportMainDataTypeTagsIncomes = 1 << 7;
        public static final int CustomReportMainDataTypeSpreadSheetExpenses = 1 << 8;
        public static final int CustomReportMainDataTypeSpreadSheetIncomes = 1 << 9;
    }

    /**
     * Bit masks of which option rows are shown. Bits 7 and 8 are not in declaration order, and
     * bits 14 and 15 are not either.
     */
    public static final class CustomReportVisibleOptions {
        public static final int CustomReportNoneOptionsVisible = 0;
        public static final int CustomReportMainDataTypeOptionVisible = 1;
        public static final int CustomReportRowsDataTypeOptionVisible = 1 << 1;
        public static final int CustomReportRowsDataOptionVisible = 1 << 2;
        public static final int CustomReportColsDataTypeOptionVisible = 1 << 3;
        public static final int CustomReportColsDataOptionVisible = 1 << 4;
        public static final int CustomReportAccountsOptionVisible = 1 << 5;
        public static final int CustomReportBudgetsOptionVisible = 1 << 6;
        public static final int CustomReportCategoriesAdditionalOptionVisible = 1 << 8;
        public static final int CustomReportExpenseOrIncomeOptionVisible = 1 << 7;
        public static final int CustomReportCategoriesOptionVisible = 1 << 9;
        public static final int CustomReportPayeesOptionVisible = 1 << 10;
        public static final int CustomReportTagsOptionVisible = 1 << 11;
        public static final int CustomReportTagsPredicateOptionVisible = 1 << 12;
        public static final int CustomReportChartTypeOptionVisible = 1 << 13;
        public static final int CustomReportBreakdownByOptionVisible = 1 << 15;
        public static final int CustomReportGroupGraphLinesOptionVisible = 1 << 14;
        public static final int CustomReportIncludeBillsOptionVisible = 1 << 16;
        public static final int CustomReportForPeriodOptionVisible = 1 << 17;
        /**
         * Last and AddFilter share the bit 1 << 18 (262144), so a mask test for either one also
         * matches the other.
         */
        public static final int CustomReportLastOptionVisible = 1 << 18;
        public static final int CustomReportAddFilterOptionVisible = 1 << 18;
    }

    public static final class CustomReportDataAmountType {
        public static final int CustomReportDataAmountTypeNone = 0;
        public static final int CustomReportDataAmountTypeExpense = 1;
        public static final int CustomReportDataAmountTypeIncome = 1 << 1;
        /**
         * 0xFFFF (65535) has every low bit set, so it contains both the Expense bit (1) and the
         * Income bit (2).
         */
        public static final int CustomReportDataAmountTypeAll = 0xFFFF;
    }

    /**
     * These are ordinal codes, not flags. Weeks = 3, Days = 5, Quarters = 16 and BudgetPeriods =
     * 15. Weeks shares bits with Years (1) and Months (2), so compare with == and never with a
     * mask.
     */
    public static final class CustomReportBreakPeriodsEnum {
        public static final int CustomReportBreakPeriodNone = 0;
        public static final int CustomReportBreakPeriodYears = 1;
        public static final int CustomReportBreakPeriodMonths = 1 << 1;
        public static final int CustomReportBreakPeriodWeeks = 1 << 1 | 1;
        public static final int CustomReportBreakPeriodDays = 1 << 2 | 1;
        public static final int CustomReportBreakPeriodQuarters = 1 << 4;
        public static final int CustomReportBreakPeriodBudgetPeriods= 15;
    }

    /**
     * Sequential codes 0 to 21 written as sums of powers of two. For example, Networth = 1 + 2 =
     * 3, ProfitAndLoss = 8 + 4 + 1 = 13, TagsOverTime = 15, CategoriesOverTimeSpreadsheet = 16 and
     * PayeesOverTagsSpreadsheet = 21. They are not combinable flags.
     */
    public static final class CustomReportPredefinedTypeEnum {
        public static final int CustomReportPredefinedTypeNone= 0;
        public static final int CustomReportPredefinedTypeBalanceOverTime = 1;
        public static final int CustomReportPredefinedTypeForecast = 1 << 1;
        public static final int CustomReportPredefinedTypeNetworth = 1 + (1 << 1);
        public static final int CustomReportPredefinedTypeCashflow = 1 << 2;
        public static final int CustomReportPredefinedTypeBudgetBalance = 1 + (1 << 2);
        public static final int CustomReportPredefinedTypeCompareBudgets = (1 << 1) + (1 << 2);
        public static final int CustomReportPredefinedTypeCompareCategories = 1 + (1 << 1) + (1 << 2);
        public static final int CustomReportPredefinedTypeComparePayees = 1 << 3;
        public static final int CustomReportPredefinedTypeStatistics = (1 << 3) + 1;
        public static final int CustomReportPredefinedTypeCategoriesDrilldown = (1 << 3) + (1 << 1);
        public static final int CustomReportPredefinedTypeCategoryOverTime = (1 << 3) + (1 << 1) + 1;
        public static final int CustomReportPredefinedTypePayeesOverTime = (1 << 3) + (1 << 2);
        public static final int CustomReportPredefinedTypeProfitAndLoss = (1 << 3) + (1 << 2) + 1;
        public static final int CustomReportPredefinedTypeCompareTags = (1 << 3) + (1 << 1) + (1 << 2);
        public static final int CustomReportPredefinedTypeTagsOverTime = (1 << 3) + (1 << 2) + (1 << 1) + 1;
        public static final int CustomReportPredefinedTypeCategoriesOverTimeSpreadsheet = 1 << 4;
        public static final int CustomReportPredefinedTypePayeesOverTimeSpreadsheet = (1 << 4) + 1;
        public static final int CustomReportPredefinedTypeTagsOverTimeSpreadsheet = (1 << 4) + (1 << 1);
        public static final int CustomReportPredefinedTypePayeesOverCategoriesSpreadsheet = (1 << 4) + (1 << 1) + 1;
        public static final int CustomReportPredefinedTypeCategoriesOverTagsSpreadsheet =  (1 << 4) + (1 << 2);
        public static final int CustomReportPredefinedTypePayeesOverTagsSpreadsheet = (1 << 4) + (1 << 2) + 1;
    }

    public static final class CustomReportChartsOptionsEnum {
        public static final int CustomReportChartsOptionNone = 0;
        public static final int CustomReportChartsOptionCombineGraphChartLines = 1;
        public static final int CustomReportChartsOptionFlatPie = 1 << 1;
    }

    public static final class CustomReportChartType {
        public static final int CustomReportChartNone = 0;
        public static final int CustomReportChartGraph = 1;
        public static final int CustomReportChartBar = 1 << 1;
        public static final int CustomReportChartPie = 1 << 2;
    }

    // Amount type of the report's data: 1 for expense data, 2 for income data, 0 otherwise.
    public int reportTypeOptions () {
        // Switching on the boxed mainDataType unboxes it, so a null value throws here.
        switch (this.mainDataType) {
            case CustomReportMainDataType.CustomReportMainDataTypeAccounts:
                // An accounts report is treated as expense data only for Profit and Loss (13).
                // Every other accounts report has no amount type.
                if (this.predefinedReportType == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss)
                    return CustomReportDataAmountType.CustomReportDataAmountTypeExpense;
                else
                    return CustomReportDataAmountType.CustomReportDataAmountTypeNone;
            case CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses:
            case CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses:
            case CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses:
            case CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses:
                return CustomReportDataAmountType.CustomReportDataAmountTypeExpense;
            case CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes:
            case CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes:
            case CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes:
            case CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes:
                return CustomReportDataAmountType.CustomReportDataAmountTypeIncome;

        }

        return CustomReportDataAmountType.CustomReportDataAmountTypeNone;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public void setGID(String gid) {
        GID = gid;
    }

    public void setDateGID(Date dateGID) {
        this.dateGID = dateGID;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUser(User user) {
        // Cleared first so that a null user leaves no stale id behind.
        this.userId = null;

        if (user != null) {
            this.userId = user.getId();
        }
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setState(int state) {
        // Comparing the boxed field with an int compares values. The first assignment, from null,
        // never counts as a change, so the delegate is only told about later transitions.
        boolean changed = this.state != null && this.state != state;
        this.state = state;
        // The delegate is held weakly, so a listener that has been garbage-collected is skipped
        // silently.
        if (changed && mMWReportStateDelegate != null) {
            MWReportStateDelegate delegate = mMWReportStateDelegate.get();
            if (delegate != null) {
                delegate.onReportStateChanged(this);
            }
        }
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public void setBreakdownPeriod(Integer breakdownPeriod) {
        this.breakdownPeriod = breakdownPeriod;
    }

    public void setGroupersArray(List<Object> groupersArray) {
        this.groupersArray = groupersArray;
    }

    public void setFiltersArray(byte[] filtersArray) {
        this.filtersArray = filtersArray;
    }

    public void setFiltersArray(ArrayList<TransactionsFilter> filters) {
        // Stores the filters in the same byte[] field that the raw setter above writes, so the
        // last call of either overload wins.
        this.filtersArray = this.convertArrayListToByteArray(filters);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPredefinedReportType(Integer predefinedReportType) {
        this.predefinedReportType = predefinedReportType;
    }

    public void setReportSaved(Boolean reportSaved) {
        isReportSaved = reportSaved;
    }

    public void setMainDataType(Integer mainDataType) {
        this.mainDataType = mainDataType;
    }

    public void setChartType(Integer chartType) {
        this.chartType = chartType;
    }

    public void setChartOptions(Integer chartOptions) {
        this.chartOptions = chartOptions;
    }

    public void setPredefinedDatesPeriod(Integer predefinedDatesPeriod) {
        this.predefinedDatesPeriod = predefinedDatesPeriod;
    }

    public void setOnMWReportStateDelegate(MWReportStateDelegate delegate) {
        // Wrapped in a WeakReference so that the report does not keep its listener alive. Callers
        // must hold their own strong reference.
        mMWReportStateDelegate = new WeakReference<>(delegate);
    }

    public void setIncludeSheduledTransactions(Boolean includeSheduledTransactions) {
        this.includeSheduledTransactions = includeSheduledTransactions;
    }

    @Override
    public int syncObjectType() {
        // Fixed sync type code for this class. Changing it alters how synced records are
        // classified.
        return 10;
    }

    public void setReportSortingType(String reportSortingType) {
        // The key is stored before sorting, and sortReportData is called on every set, even when
        // the value has not changed.
        this.reportSortingType = reportSortingType;
        sortReportData(this.reportSortingType);
    }

    @Override
    public String toString() {
        // Missing dates print as the text "null" instead of throwing.
        String createDate = (fromDate != null ? fromDate.toString() : "null");
        String finishDate = (toDate != null ? toDate.toString() : "null");

        // The default locale is passed explicitly, but only %s placeholders are used, so the
        // locale does not change the output.
        return String.format(Locale.getDefault(), "Report: %s, from: %s, to: %s", getName(), createDate, finishDate);
    }

    /**
     * Returns sort keys for the current report. The keys are index-aligned with
     * supportedGroupSortingTitles, so both methods must list entries in the same order.
     */
    public List<String> supportedGroupSortingAttributes () {
        List<Integer> arr = ArrayHelper.asList(
                CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses,
                CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes,
                CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses,
                CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes,
                CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes,
                CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses);
        // A bar chart of categories, tags or payees that is broken down by period gets no sort
        // keys at all. Any other chart type, or a breakdown of None (0), falls through to the
        // per-type lists below.
        if (arr.contains(this.mainDataType) && this.chartType == CustomReportChartType.CustomReportChartBar && this.breakdownPeriod != CustomReportBreakPeriodsEnum.CustomReportBreakPeriodNone){
            return new ArrayList<>();
        } else {
            List<String> support = new ArrayList<String>();
            // Only category reports offer "default" ahead of name and amount sorting.
            if (this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses || this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes) {
                support.add("default");
                support.add("groupName");
                support.add("groupAmount");
            } else if (this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses || this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes || this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes || this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses) {
                support.add("groupName");
                support.add("groupAmount");
            } else if (this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses || this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes) {
                support.add("groupName");
                support.add("groupAmount");
            }
            return support;
        }
    }

    /**
     * Localized labels in the same order as the keys above: default, then name, then amount. This
     * method does not apply the bar-chart breakdown check, so here a bar chart with a breakdown
     * still gets titles.
     */
    public List<String> supportedGroupSortingTitles () {
        List<String> titles = new ArrayList<String>();
        // Reads strings through the global application context, so it depends on AppDelegate
        // having a context when it is called.
        Context ctx = AppDelegate.getContext();
        if (this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses || this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes) {
            titles.add(ctx.getResources().getString(R.string.SORT_DEFAULT));
            // This label is the one shown for the "groupName" key.
            titles.add(ctx.getResources().getString(R.string.LBL_CASH_ACCOUNT_TEXT1));
            // This label is the one shown for the "groupAmount" key.
            titles.add(ctx.getResources().getString(R.string.LBL_SORT_TYPE4));
        } else if (this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses || this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes || this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes || this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses) {
            titles.add(ctx.getResources().getString(R.string.LBL_CASH_ACCOUNT_TEXT1));
            titles.add(ctx.getResources().getString(R.string.LBL_SORT_TYPE4));
        } else if (this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses || this.mainDataType == CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes) {
            titles.add(ctx.getResources().getString(R.string.LBL_CASH_ACCOUNT_TEXT1));
            titles.add(ctx.getResources().getString(R.string.LBL_SORT_TYPE4));
        }
        return titles;
    }
}
