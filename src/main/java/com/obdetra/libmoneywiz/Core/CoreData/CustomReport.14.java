package com.obdetra.libmoneywiz.Core.CoreData;

import android.content.Context;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Persisted report definition synced as object type 10. The int "enum" holders below are plain
 * constants compared by value, and most fields are boxed, so the comparisons below unbox them and
 * throw on null.
 */
public class CustomReport extends SyncObject implements Serializable {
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

    private Long id;
    private Date dateGID = new Date();
    private Long userId;
    private Date creationDate;
    private Integer state;
    private Date fromDate;
    private Date toDate;
    private Integer breakdownPeriod = 0;
    private List<Object> groupersArray;
    private byte[] filtersArray;
    private String name = "";
    private Integer predefinedReportType = 0;
    private Boolean isReportSaved = false;
    private Integer mainDataType = 0;
    private Integer chartType = 0;
    private Integer chartOptions = 0;
    private Integer predefinedDatesPeriod = 0;
    private String reportSortingType;
    private Boolean includeSheduledTransactions = NumberHelper.boolNumber(false);

    // Amount type of the report's data: 1 for expense data, 2 for income data, 0 otherwise.
    public int reportTypeOptions () {
        // Switching on the boxed mainDataType unboxes it, so a null value throws here.
        switch (this.mainDataType) {
            case CustomReportMainDataType.CustomReportMainDataTypeAccounts:
                // An accounts report is treated as expense data only for Profit and Loss (13).
                // Every other accounts report has no amount type.
                if (this.predefinedReportType == CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss)
                    return 1;
                else
                    return 0;
            case CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses:
            case CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses:
            case CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses:
            case CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses:
                return 1;
            case CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes:
            case CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes:
            case CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes:
            case CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes:
                return 2;

        }

        return 0;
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

    public interface MWReportStateDelegate {
        void onReportStateChanged(CustomReport report);
    }

    /**
     * Transient, so it is not serialized. After deserialization it is null and state changes
     * notify no one until a delegate is set again.
     */
    private transient WeakReference<MWReportStateDelegate> mMWReportStateDelegate;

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
