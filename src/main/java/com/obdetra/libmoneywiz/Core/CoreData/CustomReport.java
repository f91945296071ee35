package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewData;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccountBalanceDisplayMode;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgets;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByDatesRange;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByPayees;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTags;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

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
	private Integer breakdownPeriod = 0;
	private Date fromDate;
	private Date toDate;
	private Boolean includeScheduledTransactions = false;
	
	private Long userId;
	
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
	
	
	private Boolean includeSheduledTransactions = NumberHelper.boolNumber(false);

	private transient ArrayList<TransactionsFilter> convertedByteArrayToArrayList = null;

	public static int FOR_EACH_CUSTOM_REPORT_OPTION_IN_OPTIONS(int options, int callback) {
	    
	    for (int i = 1; i <= 0x40000; i <<= 1) {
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
								if((transaction.getStatus().intValue() & 2) == 0) {
									manager.clearTransaction(transaction);
								}
																														
								transaction.setStatus(4);
																														
								// For transaction type 4 the recipient side also gets status 4 and
								// is saved separately, since updating the sender alone leaves the
								// recipient unchanged.
								if(transaction.transactionType() == 4) {
									Transaction recipientTransaction = transaction.getRecipientTransaction();
									recipientTransaction.setStatus(4);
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
		if (optionToCheck == 0) {
			
			// Main types 1 and 2 get no additional filter options.
			if ((mainType == 1 || mainType == 2)) {
				return arrayToUnionType;
			}
			
		    if (OPTION_ON(options, 2) != 0) {
		    	boolean keyExistsRange = userInfoUnionType.containsKey(2);
				
				if(keyExistsRange && userInfoUnionType.get(2) instanceof Integer) {
					rangeType = ((Integer) userInfoUnionType.get(2)).intValue();
				}
			}
		    
		    if (OPTION_ON(options, 8) != 0) {
		    	boolean keyExistsBudget = userInfoUnionType.containsKey(8);
				if(keyExistsBudget && userInfoUnionType.get(8) instanceof Integer) {
					 budgetType = ((Integer) userInfoUnionType.get(8)).intValue();
				}
		
		    }
		    
		} else if (optionToCheck == 13) {

			rangeType = 512;
			budgetType = 256;
			
		} else if (optionToCheck == 16) {

			rangeType = 512;
			budgetType = 131072;
			
		} else if (optionToCheck == 17) {

			rangeType = 1024;
			budgetType = 131072;
			
		} else if (optionToCheck == 18) {

			rangeType = 2048;
			budgetType = 131072;
			
		} else if (optionToCheck == 19) {

			rangeType = 1024;
			budgetType = 512;
			
		} else if (optionToCheck == 20) {

			rangeType = 512;
			budgetType = 2048;
			
		} else if (optionToCheck == 21) {

			rangeType = 1024;
			budgetType = 2048;
			
		}
		
		
		ArrayList<Integer> exceptionArray = new ArrayList<Integer>();
		// The cast trusts that the list under key 262144 holds Integers; contains() on other
		// element types never matches.
		if(userInfoUnionType.containsKey(262144) && userInfoUnionType.get(262144) instanceof ArrayList) {
			exceptionArray = (ArrayList<Integer>) userInfoUnionType.get(262144);
		}
	
		// Each option is offered only when it is not already the range or budget type and not
		// listed in the exception list under key 262144.
		if(rangeType != 32
				&& budgetType != 32
				&& !exceptionArray.contains(32)) {
			arrayToUnionType.add(32);
		}
	    
		if(mainType != 4
				&& mainType != 8
				&& rangeType != 512
				&& budgetType != 512
				&& !exceptionArray.contains(512)) {
			arrayToUnionType.add(512);
		}
	    
		if(mainType != 16
				&& mainType != 32
				&& rangeType != 1024
				&& budgetType != 1024
				&& !exceptionArray.contains(1024)) {
			arrayToUnionType.add(1024);
		}
		
		// Here 4096 is added, but the range and budget checks use 2048, and either 2048 or 4096 in
		// the exception list blocks it.
		if( mainType != 64
				&& mainType != 128
				&& rangeType != 2048
				&& budgetType != 2048
				&& !exceptionArray.contains(2048)
				&& !exceptionArray.contains(4096)) {
			arrayToUnionType.add(4096);
		}

		
	    return arrayToUnionType;
	}

	public static int[] availableBreakDownPeriodsForPredefinedReportType(int predefinedReportType, Map<Integer, Object> userInfoUnionType) 
	{
		// Predefined report type 4 always uses main type 1 with type 2 and ignores the map.
		if(predefinedReportType == 4) {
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
		
		case 4:
		case 8:
		case 16:
		case 32:
		case 64:
		case 128:
			
			// With assets/expenses type 2, option 0 is offered first in addition to the usual
			// periods.
			if(assetsExpensesType == 2) {
				return new int[] { 0, 5, 3, 2, 16, 1 };
			}
			
			return new int[] { 5, 3, 2, 16, 1 };
				
		case 1:
		case 256:
		case 512:
			
			return new int[] { 5, 3, 2, 16, 1 };
			
		case 2:
			
			if(assetsExpensesType == 2) {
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

			case 256:
			case 512:
				items.add(512);
				items.add(1024);
				items.add(2048);
				items.add(32768);
				return items;
			
		default:
			return items;
		}
		
	}

	public static int[] availibleChartTypeForReportMainDataType(int mainType, ArrayList<Object> rangesArray) {
		switch (mainType) {
			
			case 4:
			case 8:
			case 16:
			case 32:
			case 64:
			case 128:
				return new int[] {2, 4};
				
			case 1:
				return new int[] {1, 2};

			case 2:
				return new int[] {2, 4};

			case 256:
			case 512:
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
		
		// Report type options equal to 1 select a year-to-date range, which is passed to the
		// payee, tag and category date lookups.
		boolean yearToDateRange = this.reportTypeOptions() == 1; 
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
			
			List<Date> minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromPayees(payees, yearToDateRange);
			if(minMaxDates != null && minMaxDates.size()>=2) {
                fromDates.add(minMaxDates.get(0));
                toDates.add(minMaxDates.get(1));
			}
						
		} 
		
		if (tags.size() > 0) {
			
			List<Date> minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromTags(tags, yearToDateRange);
			if(minMaxDates != null && minMaxDates.size()>=2) {
                fromDates.add(minMaxDates.get(0));
                toDates.add(minMaxDates.get(1));
			}
						
		} 
		
		if (categories.size() > 0) {
			
			
			// The category lookup also receives the accounts collected from account filters, so it
			// can be an empty list here.
			List<Date> minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromCategories(accounts, categories, yearToDateRange);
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
}
