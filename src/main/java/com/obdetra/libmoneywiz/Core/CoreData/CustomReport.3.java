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
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterBySpreadSheetPeriod;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTags;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTagsPredicate;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.MWColorHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CustomReport extends SyncObject implements Serializable {

	public ChartViewData chartViewData = new ChartViewData();

	public TransactionsGroup transactionsRootGroup;

	public String currencyName;

	private byte[] filtersArray;

	private Date fromDate;

	private Date toDate;

	private Integer predefinedDatesPeriod = 0;

	private Boolean includeSheduledTransactions = NumberHelper.boolNumber(false); //NO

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
			case 32: // accounts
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
			case 64: // budgets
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
			case 512: // categories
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
			case 1024: // payees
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
			case 2048: // tags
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
			case 4096: // tags predicate
				transactionsFilter = TransactionsFilterByTagsPredicate.transactionFilterForUser(null,
						optionValue != null ? ArrayHelper.asList((String) optionValue) : null);
				break;
			case 32768: // spreadsheet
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

				if (parentReportOption == 256 || parentReportOption == 512) {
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

		if (spendReport.getState() != 3)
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

		if (incomeReport.getState() != 3)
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
}
