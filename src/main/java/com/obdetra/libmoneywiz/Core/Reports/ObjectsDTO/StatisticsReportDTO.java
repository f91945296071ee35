/*
 * Holds the figures for a statistics report: income and expense totals and averages, transaction
 * counts per kind, net-worth extremes, a millionaire date with a status flag, and top category and
 * payee breakdowns. Some other code fills it through the setters and reads it back through the
 * getters. The class does no calculation or validation, so every value reads back exactly as it
 * was last stored. Numeric fields start at zero and all Date, String and List fields start as null
 * until set, so readers must handle unset sections.
 */
package com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO;

import java.util.Date;
import java.util.List;

/**
 * The five counters are the only fields the class sets itself; everything else comes from setters,
 * and any state kept by ReportDTO is handled outside this class.
 */
public class StatisticsReportDTO extends ReportDTO{

	/**
	 * Income figures are plain doubles with no currency attached; the matching currency is held
	 * separately in incomesCurrencyName, so totals and averages are only meaningful when read
	 * together with it.
	 */
	private double incomesAllTimeTotal , incomesDailyAvarage , incomesMonthlyAvarage , incomesYearlyAvarage;
	/**
	 * Expense figures mirror the income group and pair with expensesCurrencyName; no sign
	 * convention is enforced, so whether expenses are stored as positive or negative is up to the
	 * code that fills them.
	 */
	private double expensesAllTimeTotal , expensesDailyAvarage , expensesMonthlyAvarage ,expensesYearlyAvarage;
	
	/**
	 * Each kind of transaction has its own counter, and nothing here checks that a counter matches
	 * the totals above.
	 */
	private int totalIncomeTransactionsCount, totalExpenseTransactionsCount, totalTransferTransactionsCount, totalReconcileTransactionsCount, totalRefundTransactionsCount;
	
	/**
	 * Any of these dates may stay null when the producer never sets it; millionaireDate should be
	 * read together with millionaireFlags rather than alone.
	 */
	private Date higestNetWorthDate, lowestNetWorthDate, millionaireDate;
	/**
	 * Holds one of the values in StaticticsReportMillionaireFlags; the default 0 equals
	 * StaticticsReportMillionaireFlagNone, so a report whose flag is never set reads as None.
	 */
	private int millionaireFlags;

	/**
	 * Unset amounts read as 0.0, which cannot be told apart from a real zero net worth; the dates
	 * next to them are null in that case.
	 */
	private double currentNetWorthAmount , higestNetWorthAmount , lowestNetWorthAmount;
	private String incomesCurrencyName , expensesCurrencyName , netWorthCurrencyName;
	/**
	 * Kept apart from the other dates so the current figure carries the moment it was taken, for
	 * example the time the report was built.
	 */
	private Date currentNetWorthDate;
	
	/**
	 * Currency for the top-category amounts, kept apart from incomesCurrencyName and
	 * expensesCurrencyName so the breakdown can use a different currency.
	 */
	private String topIncomeCategoriesCurrencyName, topExpenseCategoriesCurrencyName;
	/**
	 * Names, amounts and percents for the top categories are three separate list references, and
	 * nothing here makes their lengths or order agree.
	 */
	private List<String> topIncomeCategoriesNamesArray, topExpenseCategoriesNamesArray;
	/**
	 * Amounts and percents sit in separate lists of boxed Doubles, so an entry can be null, and no
	 * check here makes the percents add up to 100.
	 */
	private List<Double> topIncomeCategoriesAmountsArray, topExpenseCategoriesAmountsArray, topIncomeCategoriesPercentsArray , topExpenseCategoriesPercentsArray; 
	
	private String topIncomePayeeCurrencyName, topExpensePayeesCurrencyName;
	/**
	 * The income side uses the singular "Payee" and the expense side the plural "Payees"; the
	 * getters and setters keep those exact spellings.
	 */
	private List<String> topIncomePayeeNamesArray, topExpensePayeesNamesArray;
	/**
	 * Like the category lists, the four payee lists are held independently, and a reader indexing
	 * across them must bound the index by the shortest list.
	 */
	private List<Double> topIncomePayeeAmountsArray, topExpensePayeesAmountsArray , topIncomePayeePercentsArray , topExpensePayeesPercentsArray;
	
	
	/**
	 * Sets only the transaction counters; amounts stay 0.0 and every object field stays null until
	 * a setter is called.
	 */
	public StatisticsReportDTO() {
		totalIncomeTransactionsCount = 0;
		totalExpenseTransactionsCount = 0;
		totalTransferTransactionsCount = 0;
		totalReconcileTransactionsCount = 0;
		totalRefundTransactionsCount = 0;
	}
	
	
	/**
	 * An inner class used only as a holder of int constants; since they are compile-time constants
	 * they can be read as StatisticsReportDTO.StaticticsReportMillionaireFlags.X without an
	 * enclosing instance.
	 */
	public class StaticticsReportMillionaireFlags{
		/**
		 * The default state, which also matches the initial value of millionaireFlags.
		 */
		public static final int StaticticsReportMillionaireFlagNone 					= 0;
		/**
		 * Distinct codes, not bit masks: 1, 2 and 3 overlap in bits, so setMillionaireFlags should
		 * get exactly one of these values rather than an OR of several.
		 */
		public static final int StaticticsReportMillionaireFlagDateNever 				= 1;
		public static final int StaticticsReportMillionaireFlagDateNoScheduledTransactions 	= 2;
		public static final int StaticticsReportMillionaireFlagDateNow 					= 3;
	}
	
	/**
	 * Getters return the stored value or reference directly, so a null field comes back as null
	 * and a returned list is the same object the setter received.
	 */
	public double getCurrentNetWorthAmount() {
		return currentNetWorthAmount;
	}
	public Date getCurrentNetWorthDate() {
		return currentNetWorthDate;
	}
	public double getExpensesAllTimeTotal() {
		return expensesAllTimeTotal;
	}
	public String getExpensesCurrencyName() {
		return expensesCurrencyName;
	}
	public double getExpensesDailyAvarage() {
		return expensesDailyAvarage;
	}
	public double getExpensesMonthlyAvarage() {
		return expensesMonthlyAvarage;
	}
	public double getExpensesYearlyAvarage() {
		return expensesYearlyAvarage;
	}
	public double getHigestNetWorthAmount() {
		return higestNetWorthAmount;
	}
	public Date getHigestNetWorthDate() {
		return higestNetWorthDate;
	}
	public double getIncomesAllTimeTotal() {
		return incomesAllTimeTotal;
	}
	public String getIncomesCurrencyName() {
		return incomesCurrencyName;
	}
	public double getIncomesDailyAvarage() {
		return incomesDailyAvarage;
	}
	public double getIncomesMonthlyAvarage() {
		return incomesMonthlyAvarage;
	}
	public double getIncomesYearlyAvarage() {
		return incomesYearlyAvarage;
	}
	public double getLowestNetWorthAmount() {
		return lowestNetWorthAmount;
	}
	public Date getLowestNetWorthDate() {
		return lowestNetWorthDate;
	}
	/**
	 * May return null, so callers should decide from getMillionaireFlags whether a date is
	 * expected before using this one.
	 */
	public Date getMillionaireDate() {
		return millionaireDate;
	}
	/**
	 * The result is whatever int was last stored; values outside 0 to 3 are passed through
	 * unchanged.
	 */
	public int getMillionaireFlags() {
		return millionaireFlags;
	}
	public String getNetWorthCurrencyName() {
		return netWorthCurrencyName;
	}
	/**
	 * Returns the stored list itself, so changing it from outside also changes what this report
	 * holds.
	 */
	public List<Double> getTopExpenseCategoriesAmountsArray() {
		return topExpenseCategoriesAmountsArray;
	}
	public String getTopExpenseCategoriesCurrencyName() {
		return topExpenseCategoriesCurrencyName;
	}
	public List<String> getTopExpenseCategoriesNamesArray() {
		return topExpenseCategoriesNamesArray;
	}
	public List<Double> getTopExpenseCategoriesPercentsArray() {
		return topExpenseCategoriesPercentsArray;
	}
	public List<Double> getTopExpensePayeesAmountsArray() {
		return topExpensePayeesAmountsArray;
	}
	public String getTopExpensePayeesCurrencyName() {
		return topExpensePayeesCurrencyName;
	}
	public List<String> getTopExpensePayeesNamesArray() {
		return topExpensePayeesNamesArray;
	}
	public List<Double> getTopExpensePayeesPercentsArray() {
		return topExpensePayeesPercentsArray;
	}
	public List<Double> getTopIncomeCategoriesAmountsArray() {
		return topIncomeCategoriesAmountsArray;
	}
	public String getTopIncomeCategoriesCurrencyName() {
		return topIncomeCategoriesCurrencyName;
	}
	public List<String> getTopIncomeCategoriesNamesArray() {
		return topIncomeCategoriesNamesArray;
	}
	public List<Double> getTopIncomeCategoriesPercentsArray() {
		return topIncomeCategoriesPercentsArray;
	}
	public List<Double> getTopIncomePayeeAmountsArray() {
		return topIncomePayeeAmountsArray;
	}
	public String getTopIncomePayeeCurrencyName() {
		return topIncomePayeeCurrencyName;
	}
	public List<String> getTopIncomePayeeNamesArray() {
		return topIncomePayeeNamesArray;
	}
	public List<Double> getTopIncomePayeePercentsArray() {
		return topIncomePayeePercentsArray;
	}
	public int getTotalExpenseTransactionsCount() {
		return totalExpenseTransactionsCount;
	}
	public int getTotalIncomeTransactionsCount() {
		return totalIncomeTransactionsCount;
	}
	public int getTotalReconcileTransactionsCount() {
		return totalReconcileTransactionsCount;
	}
	public int getTotalRefundTransactionsCount() {
		return totalRefundTransactionsCount;
	}
	public int getTotalTransferTransactionsCount() {
		return totalTransferTransactionsCount;
	}
	/**
	 * Setters assign without checks: null, negative and NaN values are all stored as given, and a
	 * later call overwrites the earlier value.
	 */
	public void setCurrentNetWorthAmount(double currentNetWorthAmount) {
		this.currentNetWorthAmount = currentNetWorthAmount;
	}
	public void setCurrentNetWorthDate(Date currentNetWorthDate) {
		this.currentNetWorthDate = currentNetWorthDate;
	}
	public void setExpensesAllTimeTotal(double expensesAllTimeTotal) {
		this.expensesAllTimeTotal = expensesAllTimeTotal;
	}
	public void setExpensesCurrencyName(String expensesCurrencyName) {
		this.expensesCurrencyName = expensesCurrencyName;
	}
	public void setExpensesDailyAvarage(double expensesDailyAvarage) {
		this.expensesDailyAvarage = expensesDailyAvarage;
	}
	public void setExpensesMonthlyAvarage(double expensesMonthlyAvarage) {
		this.expensesMonthlyAvarage = expensesMonthlyAvarage;
	}
	public void setExpensesYearlyAvarage(double expensesYearlyAvarage) {
		this.expensesYearlyAvarage = expensesYearlyAvarage;
	}
	public void setHigestNetWorthAmount(double higestNetWorthAmount) {
		this.higestNetWorthAmount = higestNetWorthAmount;
	}
	public void setHigestNetWorthDate(Date higestNetWorthDate) {
		this.higestNetWorthDate = higestNetWorthDate;
	}
	public void setIncomesAllTimeTotal(double incomesAllTimeTotal) {
		this.incomesAllTimeTotal = incomesAllTimeTotal;
	}
	public void setIncomesCurrencyName(String incomesCurrencyName) {
		this.incomesCurrencyName = incomesCurrencyName;
	}
	public void setIncomesDailyAvarage(double incomesDailyAvarage) {
		this.incomesDailyAvarage = incomesDailyAvarage;
	}
	public void setIncomesMonthlyAvarage(double incomesMonthlyAvarage) {
		this.incomesMonthlyAvarage = incomesMonthlyAvarage;
	}
	public void setIncomesYearlyAvarage(double incomesYearlyAvarage) {
		this.incomesYearlyAvarage = incomesYearlyAvarage;
	}
	public void setLowestNetWorthAmount(double lowestNetWorthAmount) {
		this.lowestNetWorthAmount = lowestNetWorthAmount;
	}
	public void setLowestNetWorthDate(Date lowestNetWorthDate) {
		this.lowestNetWorthDate = lowestNetWorthDate;
	}
	public void setMillionaireDate(Date millionaireDate) {
		this.millionaireDate = millionaireDate;
	}
	/**
	 * Accepts any int, including values outside the StaticticsReportMillionaireFlags constants.
	 */
	public void setMillionaireFlags(int millionaireFlags) {
		this.millionaireFlags = millionaireFlags;
	}
	public void setNetWorthCurrencyName(String netWorthCurrencyName) {
		this.netWorthCurrencyName = netWorthCurrencyName;
	}
	/**
	 * Stores the caller's list reference rather than a copy, so later changes to that list show up
	 * here; to get a fixed snapshot the caller must pass a list it will not change again.
	 */
	public void setTopExpenseCategoriesAmountsArray(
			List<Double> topExpenseCategoriesAmountsArray) {
		this.topExpenseCategoriesAmountsArray = topExpenseCategoriesAmountsArray;
	}
	public void setTopExpenseCategoriesCurrencyName(
			String topExpenseCategoriesCurrencyName) {
		this.topExpenseCategoriesCurrencyName = topExpenseCategoriesCurrencyName;
	}
	public void setTopExpenseCategoriesNamesArray(List<String> topExpenseCategoriesNamesArray) {
		this.topExpenseCategoriesNamesArray = topExpenseCategoriesNamesArray;
	}
	public void setTopExpenseCategoriesPercentsArray(
			List<Double> topExpenseCategoriesPercentsArray) {
		this.topExpenseCategoriesPercentsArray = topExpenseCategoriesPercentsArray;
	}
	public void setTopExpensePayeesAmountsArray(
			List<Double> topExpensePayeesAmountsArray) {
		this.topExpensePayeesAmountsArray = topExpensePayeesAmountsArray;
	}
	public void setTopExpensePayeesCurrencyName(String topExpensePayeesCurrencyName) {
		this.topExpensePayeesCurrencyName = topExpensePayeesCurrencyName;
	}
	public void setTopExpensePayeesNamesArray(List<String> topExpensePayeesNamesArray) {
		this.topExpensePayeesNamesArray = topExpensePayeesNamesArray;
	}
	public void setTopExpensePayeesPercentsArray(
			List<Double> topExpensePayeesPercentsArray) {
		this.topExpensePayeesPercentsArray = topExpensePayeesPercentsArray;
	}
	public void setTopIncomeCategoriesAmountsArray(
			List<Double> topIncomeCategoriesAmountsArray) {
		this.topIncomeCategoriesAmountsArray = topIncomeCategoriesAmountsArray;
	}
	public void setTopIncomeCategoriesCurrencyName(
			String topIncomeCategoriesCurrencyName) {
		this.topIncomeCategoriesCurrencyName = topIncomeCategoriesCurrencyName;
	}
	public void setTopIncomeCategoriesNamesArray(List<String> topIncomeCategoriesNamesArray) {
		this.topIncomeCategoriesNamesArray = topIncomeCategoriesNamesArray;
	}
	public void setTopIncomeCategoriesPercentsArray(
			List<Double> topIncomeCategoriesPercentsArray) {
		this.topIncomeCategoriesPercentsArray = topIncomeCategoriesPercentsArray;
	}
	public void setTopIncomePayeeAmountsArray(List<Double> topIncomePayeeAmountsArray) {
		this.topIncomePayeeAmountsArray = topIncomePayeeAmountsArray;
	}
	public void setTopIncomePayeeCurrencyName(String topIncomePayeeCurrencyName) {
		this.topIncomePayeeCurrencyName = topIncomePayeeCurrencyName;
	}
	public void setTopIncomePayeeNamesArray(List<String> topIncomePayeeNamesArray) {
		this.topIncomePayeeNamesArray = topIncomePayeeNamesArray;
	}
	public void setTopIncomePayeePercentsArray(
			List<Double> topIncomePayeePercentsArray) {
		this.topIncomePayeePercentsArray = topIncomePayeePercentsArray;
	}
	/**
	 * Counter setters replace the value rather than adding to it, so a producer building counts
	 * step by step must do its own totals first, for example read 4 and store 5 after one more
	 * expense.
	 */
	public void setTotalExpenseTransactionsCount(int totalExpenseTransactionsCount) {
		this.totalExpenseTransactionsCount = totalExpenseTransactionsCount;
	}
	public void setTotalIncomeTransactionsCount(int totalIncomeTransactionsCount) {
		this.totalIncomeTransactionsCount = totalIncomeTransactionsCount;
	}
	public void setTotalReconcileTransactionsCount(
			int totalReconcileTransactionsCount) {
		this.totalReconcileTransactionsCount = totalReconcileTransactionsCount;
	}
	public void setTotalRefundTransactionsCount(int totalRefundTransactionsCount) {
		this.totalRefundTransactionsCount = totalRefundTransactionsCount;
	}
	public void setTotalTransferTransactionsCount(
			int totalTransferTransactionsCount) {
		this.totalTransferTransactionsCount = totalTransferTransactionsCount;
	}
	
	
}
