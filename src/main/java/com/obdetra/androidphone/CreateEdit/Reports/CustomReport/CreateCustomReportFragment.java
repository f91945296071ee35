/*
 * Builds the form for one predefined report type, keeps every option the user picks, and turns
 * those options into a report when the user is done. Each choice is stored under its option bit in
 * currentlySelectedOptions. When a list row is drawn, optionViewForOption finds the section view
 * for that row and customizeOptionView fills it from the stored value or a CustomReport default,
 * calling the matching setter. Each setter updates its field, its button text and the map, then
 * reloadTableData asks CustomReport for the visible-options mask and refreshes InnerAdapter, which
 * lays out visible options, added filters and an add-filter row. Pickers answer through
 * onActionSheetClickedButtonAtIndex or onActivityResult, and doneAfterDelay builds the filters and
 * calls the ObdeTraManager creator for the report type.
 */
package com.obdetra.androidphone.CreateEdit.Reports.CustomReport;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.ContentArea.Budgets.BudgetTransactionsFragment;
import com.obdetra.androidphone.CreateEdit.Reports.CreateReportFragment;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.Tags.TransactionTagsField;
import com.obdetra.androidphone.ObjectTables.Accounts.AccountsListTableViewSelectorActivity;
import com.obdetra.androidphone.ObjectTables.Budgets.BudgetsListTableViewSelectorActivity;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatFragment;
import com.obdetra.androidphone.ObjectTables.Payees.SelectPayeesViewActivity;
import com.obdetra.androidphone.ObjectTables.Tags.SelectTagsViewActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.TagsPredicate;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.TagsPredicateToken;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgets;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByPayees;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTags;
import com.brivivik.androidphone_free.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields such as period, reportFromDate, reportToDate, periodSectionView, customPeriodFrameView,
 * fromDateButton, toDateButton, btnDone, dialog, actionSheetPeriod, activityIndicator and
 * isPerformingTask are not declared here, so they come from CreateReportFragment. This class also
 * listens to the group-lines switch and to both tags fields.
 */
public class CreateCustomReportFragment extends CreateReportFragment implements CheckBoxButton.OnCheckedChangeListener, DialogFieldView.DialogFieldListener
{
    /**
     * Argument keys written by newInstance(int, int) and read back in onCreateView before any view
     * is built.
     */
    public static final String EXTRA_REPORT_TYPE                 = "reportType";
    public static final String EXTRA_REPORT_TYPE_OPTIONS         = "predefinedReportOptions";

    /**
     * Both values are read from the arguments in onCreateView. For the compare and over-time
     * types, setDefaultValues treats predefinedReportOptions == 1 as the expense side.
     */
    private int predefinedReportType = 0;
    private int predefinedReportOptions = 0;

    /**
     * Keeps the same list object for the fragment's lifetime: setAccountsArray clears and refills
     * it rather than replacing it.
     */
    private ArrayList<Account> accountsArray = new ArrayList<>();
    private ArrayList<Category> categoriesArray = new ArrayList<>();
    /**
     * Second category selection. initComponents gives it the income-categories title for profit
     * and loss, and doneAfterDelay passes it as the second category list for that report type.
     */
    private ArrayList<Category> categoriesAdditionalArray = new ArrayList<>();
    private ArrayList<Payee> payeesArray = new ArrayList<>();
    private ArrayList<Budget> budgetsArray = new ArrayList<>();
    private ArrayList<String> tagsArray = new ArrayList<>();
    /**
     * Option bits the user added as extra filters, in the order they were added. Section 1 of the
     * list shows one removable row per entry, and doneAfterDelay turns each entry into a
     * TransactionsFilter. It is only replaced through setAdditionalFiltersArray and is never
     * edited in place.
     */
    private ArrayList<Integer> additionalFiltersArray = new ArrayList<>();

    private boolean groupGraphChartLines;
    private boolean isIncludeBillsInitiallySet;
    /**
     * Set by reloadCategoriesButton when the number of selected categories equals the number of
     * childless categories of the current side. tapExpenses and tapIncomes use it to reselect
     * everything for the new side.
     */
    private boolean isAllCategories;
    private boolean isAllCategoriesAdditional;
    /**
     * Starts false so that the first setIsExpense(true) in setDefaultValues gets past its
     * no-change check and records the side in the map.
     */
    private boolean isExpense = false;
    private boolean includeBills;
    /**
     * Lets onCreateView apply defaults only the first time a view is created. Later views keep the
     * fields as they are and only resync the include-bills tab.
     */
    private boolean defaultValuesSet;

    /**
     * Current picks mirrored from currentlySelectedOptions. doneAfterDelay reads these fields
     * directly when building the report.
     */
    private int breakDownPeriod;
    private int chartType;
    private int mainDataType;
    private int colsDataTypeOption;
    private int rowsDataTypeOption;

    /**
     * Section views picked out of component_create_custom_report by initComponents and then
     * detached from it, so that setOptionView can put each one into whichever list cell shows its
     * option.
     */
    private View mainDataTypeSectionView;
    private View accountsSectionView;
    private View budgetsSectionView;
    private View categoriesSectionView;
    private View categoriesAdditionalSectionView;
    private View payeesSectionView;
    private View chartTypeSectionView;
    private View breakdownPeriodSectionView;
    private View reportBySectionView;
    private View groupGraphChartViewSection;
    private View includeBillsViewSection;
    private View colsDataTypeViewSection;
    private View rowsDataTypeViewSection;
    private Button addFilterViewSection;
    private CheckBoxButton groupGraphChartViewSwitch;
    private Button mainDataTypeButton;
    private Button accountsButton;
    private Button budgetsButton;
    private Button categoriesButton;
    private Button categoriesAdditionalButton;
    private Button payeesButton;
    private Button chartTypeButton;
    private Button periodButton;
    private Button breakdownPerionButton;
    private Button colsDataTypeButton;
    private Button rowsDataTypeButton;
    private TextView categoriesSectionTitle;
    private TextView budgetsSectionTitle;
    private TextView categoriesAdditionalSectionTitle;

    private TabLayout tabLayout;

    /**
     * Bit mask of the options the form shows, recomputed by reloadTableData from the report type
     * and the current choices. InnerAdapter derives its row count and row order from it.
     */
    private int currentVisibleOptions;
    /**
     * Every choice made so far, keyed by option bit. Values are Integer, Boolean, a List or a
     * predicate String, depending on the option. The map is passed to nearly every CustomReport
     * call, so defaults, visible options and the choices offered all depend on it.
     */
    private Map<Integer, Object> currentlySelectedOptions = new HashMap<Integer, Object>();

    /**
     * Only setBudgetsArray assigns this list, which then holds one budgets filter. tapChartType
     * and the chart-type sheet pass it to CustomReport to decide which chart types are offered.
     */
    private ArrayList<Object> filtersArray = new ArrayList<Object>();

    /**
     * Created at the end of onCreateView. Until then it is null, and reloadTableData skips the
     * refresh.
     */
    private InnerAdapter adapter;
    private ListView optionsTableView;

    //action sheets
    private ActionSheetLikeViewButtons actionSheetBreakPeriod;
    /**
     * Each sheet is rebuilt on every tap. onActionSheetClickedButtonAtIndex tells them apart by
     * reference, so the field must hold the sheet that is currently shown.
     */
    private ActionSheetLikeViewButtons actionSheetMainDataType;
    private ActionSheetLikeViewButtons actionSheetChartType;
    private ActionSheetLikeViewButtons actionSheetRows;
    private ActionSheetLikeViewButtons actionSheetCols;
    private ActionSheetLikeViewButtons actionSheetFilter;

    private Button expensesButton;
    private Button incomesButton;

    /**
     * Tags fields are built in code rather than taken from the layout. Their ids let
     * onActivityResult send a tag-picker result to the right field.
     */
    private TransactionTagsField tagsSectionView;
    private TransactionTagsField tagsPredicateSectionView;

    /**
     * Passed to the category picker as checkNoneCategory. setDefaultValues sets it to true, and
     * onActivityResult recomputes it by looking for the uncategorized entry in the returned
     * selection.
     */
    private boolean noneCategorySelected = false;
    private boolean noneCategoryAdditionalSelected = false;

    /**
     * Maps a period code from 0 to 12 to its label and returns null for any other code. Code 6
     * (custom period) and code 7 (all time) are the ones setPeriod and doneAfterDelay check for.
     */
    private String buttonNameForDatePeriod(int datePeriod)
    {
        if (datePeriod == 0)
        {
            return getResources().getString(R.string.THIS_MONTH);
        }
        if (datePeriod == 1)
        {
            return getResources().getString(R.string.LAST_MONTH);
        }
        if (datePeriod == 2)
        {
            return getResources().getString(R.string.LAST_3_MONTHS);
        }
        if (datePeriod == 3)
        {
            return getResources().getString(R.string.LAST_6_MONTHS);
        }
        if (datePeriod == 4)
        {
            return getResources().getString(R.string.LAST_12_MONTHS);
        }
        if (datePeriod == 5)
        {
            return getResources().getString(R.string.THIS_YEAR);
        }
        if (datePeriod == 6)
        {
            return getResources().getString(R.string.CUSTOM_PERIOD);
        }
        else if (datePeriod == 7)
        {
            return getResources().getString(R.string.ALL_TIME);
        }
        if (datePeriod == 8)
        {
            return getResources().getString(R.string.NEXT_MONTH);
        }
        if (datePeriod == 9)
        {
            return getResources().getString(R.string.NEXT_3_MONTHS);
        }
        if (datePeriod == 10)
        {
            return getResources().getString(R.string.NEXT_6_MONTHS);
        }
        if (datePeriod == 11)
        {
            return getResources().getString(R.string.NEXT_12_MONTHS);
        }
        if (datePeriod == 12)
        {
            return getResources().getString(R.string.LAST_YEAR);
        }

        return null;
    }

    /**
     * Returns the label for a break-down choice, or an empty string for an unknown value. The
     * "none" choice is named after the current main data type, so its label changes when the main
     * data type changes.
     */
    private String buttonNameForBreakDownPeriod(int breakDownOption)
    {
        if (breakDownOption == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodDays)
        {
            return getResources().getString(R.string.LBL_DAYS);
        }
        else if (breakDownOption == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodWeeks)
        {
            return getResources().getString(R.string.LBL_WEEKS);
        }
        else if (breakDownOption == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodMonths)
        {
            return getResources().getString(R.string.LBL_MONTHS);
        }
        else if (breakDownOption == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodYears)
        {
            return getResources().getString(R.string.LBL_YEARS);
        }
        else if (breakDownOption == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodQuarters)
        {
            return getResources().getString(R.string.LBL_QUARTERS);
        }
        else if (breakDownOption == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodBudgetPeriods)
        {
            return getResources().getString(R.string.LBL_BUDGET_PERIOD);
        }
        else if (breakDownOption == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodNone)
        {
            String name = "";

            // no breakdown: named after the main data type
            if (getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeBudgets)
            {
                name = getResources().getString(R.string.LBL_BUDGETS);
            }
            else if (getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses || getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes )
            {
                name = getResources().getString(R.string.SETTINGS_TITLE_PAYEES);
            }
            else if (getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses || getMainDataType() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes )
            {
                name = getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES);
            }
            else
            {
                name = getResources().getString(R.string.BTN_NONE);
            }
            return name;
        }
        else
        {
            return "";
        }
    }

    /**
     * Expense and income variants share one label. Any other value, including the spreadsheet
     * types, gives null.
     */
    private String buttonNameForMainDataType(int mainDataTypeIn)
    {
        String name = null;
        if (mainDataTypeIn == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeAccounts)
        {
            name = getResources().getString(R.string.LBL_ACCOUNTS);
        }
        else if (mainDataTypeIn == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeBudgets)
        {
            name = getResources().getString(R.string.LBL_BUDGETS);
        }
        else if (mainDataTypeIn == CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses || mainDataTypeIn == CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes)
        {
            name = getResources().getString(R.string.SETTINGS_TITLE_PAYEES);
        }
        else if (mainDataTypeIn == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses || mainDataTypeIn == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes)
        {
            name = getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES);
        }
        else if (mainDataTypeIn == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses || mainDataTypeIn == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes)
        {
            name = getResources().getString(R.string.LBL_TAGS);
        }

        return name;
    }

    /**
     * Labels the choices offered in the rows and columns sheets, and the text of both buttons. An
     * unmatched option shows the literal text "Unknown".
     */
    private String buttonNameForRowsDataTypePeriod(int dataTypeOption)
    {
        if (dataTypeOption == CustomReport.CustomReportVisibleOptions.CustomReportAccountsOptionVisible)
        {
            return getResources().getString(R.string.LBL_ACCOUNTS);
        }
        else if (dataTypeOption == CustomReport.CustomReportVisibleOptions.CustomReportCategoriesOptionVisible)
        {
            return getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES);
        }
        else if (dataTypeOption == CustomReport.CustomReportVisibleOptions.CustomReportPayeesOptionVisible)
        {
            return getResources().getString(R.string.SETTINGS_TITLE_PAYEES);
        }
        else if (dataTypeOption == CustomReport.CustomReportVisibleOptions.CustomReportTagsOptionVisible)
        {
            return getResources().getString(R.string.LBL_TAGS);
        }
        else if (dataTypeOption == CustomReport.CustomReportVisibleOptions.CustomReportBreakdownByOptionVisible)
        {
            return getResources().getString(R.string.LBL_FILTER2);
        }
        else
        {
            return "Unknown";
        }
    }

    /**
     * Tags and tags-predicate filters share the same label, so the add-filter sheet can show two
     * identical titles. Any other option gives null.
     */
    private String buttonNameForAdditionalFilter(int additionalFilterOption)
    {
        if (additionalFilterOption == CustomReport.CustomReportVisibleOptions.CustomReportAccountsOptionVisible)
        {
            return getResources().getString(R.string.LBL_ACCOUNTS);
        }
        else if (additionalFilterOption == CustomReport.CustomReportVisibleOptions.CustomReportCategoriesOptionVisible)
        {
            return getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES);
        }
        else if (additionalFilterOption == CustomReport.CustomReportVisibleOptions.CustomReportPayeesOptionVisible)
        {
            return getResources().getString(R.string.SETTINGS_TITLE_PAYEES);
        }
        else if (additionalFilterOption == CustomReport.CustomReportVisibleOptions.CustomReportTagsOptionVisible)
        {
            return getResources().getString(R.string.LBL_TAGS);
        }
        else if (additionalFilterOption == CustomReport.CustomReportVisibleOptions.CustomReportTagsPredicateOptionVisible)
        {
            return getResources().getString(R.string.LBL_TAGS);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns null for a chart type outside the four known ones.
     */
    private String buttonNameForChartType(int chartT)
    {
        String name = null;
        if (chartT == CustomReport.CustomReportChartType.CustomReportChartNone)
        {
            name = getResources().getString(R.string.BTN_NONE);
        }
        else if (chartT == CustomReport.CustomReportChartType.CustomReportChartGraph)
        {
            name = getResources().getString(R.string.CHART_TYPE_GRAPH);
        }
        else if (chartT == CustomReport.CustomReportChartType.CustomReportChartBar)
        {
            name = getResources().getString(R.string.CHART_TYPE_BAR);
        }
        else if (chartT == CustomReport.CustomReportChartType.CustomReportChartPie)
        {
            name = getResources().getString(R.string.CHART_TYPE_PIE);
        }

        return name;
    }

    /**
     * Plain accessors used by doneAfterDelay. They return the fields, not the map entries.
     */
    private int getPeriod()
    {
        return period;
    }

    private boolean getIncludeBills()
    {
        return includeBills;
    }

    private boolean getGroupGraphChartLines()
    {
        return groupGraphChartLines;
    }

    private int getBreakDownPeriod()
    {
        return breakDownPeriod;
    }

    private int getChartType()
    {
        return chartType;
    }

    private int getMainDataType()
    {
        return mainDataType;
    }

    /**
     * Works out the value for one option and pushes it into its view through the matching setter.
     * The stored choice wins; otherwise a CustomReport default is computed and stored. The setters
     * write the value back into the map and most of them call reloadTableData, so drawing a row
     * can change the visible options.
     */
    private void customizeOptionView(View optionView, int option)
    {
        // A key that is stored with a null value is handled the same way as a missing key.
        Object optionValue = currentlySelectedOptions.containsKey(option) ? currentlySelectedOptions.get(option) : null;
        if (optionValue == null)
        {
            // The default receives the map of choices made so far, so it can differ depending on
            // which options were set before this one.
            optionValue = CustomReport.defaultValueForReportOption(option, predefinedReportType,
                    predefinedReportOptions, currentlySelectedOptions);

            // A null default is not stored, so the lookup runs again the next time this option is
            // drawn.
            if (optionValue != null)
            {
                currentlySelectedOptions.put(option, optionValue);
            }
        }

        optionValue = currentlySelectedOptions.get(option);
        // Options are matched with bit tests in the order listed here, and only the first matching
        // branch runs.
        if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportMainDataTypeOptionVisible) != 0)
        {
            setMainDataType((Integer) optionValue);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportAccountsOptionVisible) != 0)
        {
            setAccountsArray((ArrayList<Account>) optionValue);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportBudgetsOptionVisible) != 0)
        {
            setBudgetsArray((ArrayList<Budget>) optionValue);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportExpenseOrIncomeOptionVisible) != 0)
        {
            // setIsExpense stores the side as Integer 1 or 0; any nonzero value means expenses.
            setIsExpense(((Integer) optionValue).intValue() != 0);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportChartTypeOptionVisible) != 0)
        {
            setChartType((Integer) optionValue);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportGroupGraphLinesOptionVisible) != 0)
        {
            // The value can be an Integer or a Boolean, because setGroupGraphChartLines stores a
            // Boolean. Any other type leaves the switch unchanged.
            if (optionValue instanceof Integer)
            {
                setGroupGraphChartLines(((Integer) optionValue).intValue() != 0);
            }
            else if (optionValue instanceof Boolean)
            {
                setGroupGraphChartLines(((Boolean) optionValue).booleanValue());
            }
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportIncludeBillsOptionVisible) != 0)
        {
            // This local variable hides the field of the same name. The field is updated only
            // through setIncludeBills.
            boolean includeBills = false;
            if (optionValue instanceof Integer)
            {
                includeBills = ((Integer) optionValue).intValue() != 0;
            }
            else if (optionValue instanceof Boolean)
            {
                includeBills = ((Boolean) optionValue).booleanValue();
            }

            setIncludeBills(includeBills);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportBreakdownByOptionVisible) != 0)
        {
            setBreakDownPeriod((Integer) optionValue);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportForPeriodOptionVisible) != 0)
        {
            setPeriod((Integer) optionValue);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportCategoriesOptionVisible) != 0)
        {
            setCategoriesArray((ArrayList<Category>) optionValue);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportCategoriesAdditionalOptionVisible) != 0)
        {
            setCategoriesAdditionalArray((ArrayList<Category>) optionValue);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportPayeesOptionVisible) != 0)
        {
            setPayeesArray((ArrayList<Payee>) optionValue);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportTagsOptionVisible) != 0)
        {
            setTagsArray((ArrayList<Tag>) optionValue);
            // The tags field can be edited only while tags are one of the added filters. Otherwise
            // it only shows the current selection.
            tagsSectionView.setIsEditable(additionalFiltersArray.contains(CustomReport.CustomReportVisibleOptions.CustomReportTagsOptionVisible));
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportTagsPredicateOptionVisible) != 0)
        {
            setTagsPredicateString((String)optionValue);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportAddFilterOptionVisible) != 0)
        {
            setAdditionalFiltersArray((ArrayList<Integer>) optionValue, true);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportRowsDataTypeOptionVisible) != 0)
        {
            setRowsDataTypeOptions((Integer) optionValue, true);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportRowsDataOptionVisible) != 0)
        {
            // The rows-data row has no view of its own. It takes the option stored under key 2,
            // which setRowsDataTypeOptions writes, and customizes that option instead. For
            // example, if key 2 holds the accounts option bit, this call sets up the accounts
            // section.
            int rowsOption = 0;
            if (currentlySelectedOptions.containsKey(2) &&
                    currentlySelectedOptions.get(2) instanceof Integer)
            {
                rowsOption = ((Integer) currentlySelectedOptions.get(2)).intValue();
            }

            customizeOptionView(optionView, rowsOption);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportColsDataTypeOptionVisible) != 0)
        {
            setColsDataTypeOptions((Integer) optionValue, true);
        }
        else if (CustomReport.OPTION_ON(option, CustomReport.CustomReportVisibleOptions.CustomReportColsDataOptionVisible) != 0)
        {
            // Same as the rows branch, but for columns: the option comes from key 8, which
            // setColsDataTypeOptions writes.
            int colOption = 0;
            if (currentlySelectedOptions.containsKey(8) &&
                    currentlySelectedOptions.get(8) instanceof Integer)
            {
                colOption = ((Integer) currentlySelectedOptions.get(8)).intValue();
            }

            customizeOptionView(optionView, colOption);
        }
    }

    /**
     * Inflates the template that holds every section, keeps a reference to each section and
     * button, and then removes the sections from the template. A view can have only one parent, so
     * each section must be free before setOptionView puts it into a list cell.
     */
    private void initComponents(LayoutInflater inflater, View view)
    {
        // optionsTableView is still null at this point, because onCreateView assigns it after
        // calling this method, so the template is inflated with no parent.
        ViewGroup custReportView = (ViewGroup) inflater.inflate(R.layout.component_create_custom_report, optionsTableView, false);

        mainDataTypeSectionView = custReportView.findViewById(R.id.mainDataTypeSectionView);
        accountsSectionView = custReportView.findViewById(R.id.accountsSectionView);
        budgetsSectionView = custReportView.findViewById(R.id.budgetsSectionView);
        categoriesSectionView = custReportView.findViewById(R.id.categoriesSectionView);
        categoriesAdditionalSectionView = custReportView.findViewById(R.id.categoriesAdditionalSectionView);
        payeesSectionView = custReportView.findViewById(R.id.payeesSectionView);
        chartTypeSectionView = custReportView.findViewById(R.id.chartTypeSectionView);
        periodSectionView = (ViewGroup) custReportView.findViewById(R.id.periodSectionView);
        breakdownPeriodSectionView = custReportView.findViewById(R.id.breakdownPeriodSectionView);
        reportBySectionView = custReportView.findViewById(R.id.reportBySectionView);
        customPeriodFrameView = custReportView.findViewById(R.id.customPeriodFrameView);
        groupGraphChartViewSection = custReportView.findViewById(R.id.groupGraphChartViewSection);
        includeBillsViewSection = custReportView.findViewById(R.id.includeBillsViewSection);
        colsDataTypeViewSection = custReportView.findViewById(R.id.colsDataTypeViewSection);
        rowsDataTypeViewSection = custReportView.findViewById(R.id.rowsDataTypeViewSection);
        addFilterViewSection = (Button) custReportView.findViewById(R.id.addFilterViewSection);

        budgetsSectionTitle = (TextView) budgetsSectionView.findViewById(R.id.budgetsSectionTitle);
        // The budget-balance report takes a single budget, so its section gets the singular title.
        budgetsSectionTitle.setText(predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance ? R.string.LBL_BUDGET : R.string.LBL_BUDGETS);
        categoriesSectionTitle = (TextView) categoriesSectionView.findViewById(R.id.categoriesSectionTitle);
        categoriesAdditionalSectionTitle = (TextView) categoriesAdditionalSectionView.findViewById(R.id.categoriesAdditionalSectionTitle);
        // For profit and loss, the first category section is for expense categories and the
        // additional one is for income categories.
        if (predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss)
        {
            categoriesSectionTitle.setText(R.string.LBL_REPORT_EXPENSE_CATEGORIES);
            categoriesAdditionalSectionTitle.setText(R.string.LBL_REPORT_INCOME_CATEGORIES);
        }

        mainDataTypeButton = (Button) custReportView.findViewById(R.id.mainDataTypeButton);
        accountsButton = (Button) custReportView.findViewById(R.id.accountsButton);
        budgetsButton = (Button) custReportView.findViewById(R.id.budgetsButton);
        categoriesButton = (Button) custReportView.findViewById(R.id.categoriesButton);
        categoriesAdditionalButton = (Button) custReportView.findViewById(R.id.categoriesAdditionalButton);
        payeesButton = (Button) custReportView.findViewById(R.id.payeesButton);
        chartTypeButton = (Button) custReportView.findViewById(R.id.chartTypeButton);
        periodButton = (Button) custReportView.findViewById(R.id.periodButton);
        breakdownPerionButton = (Button) custReportView.findViewById(R.id.breakdownPerionButton);
        expensesButton = (Button)custReportView.findViewById(R.id.expensesButton);
        incomesButton = (Button)custReportView.findViewById(R.id.incomesButton);
        fromDateButton = (Button)custReportView.findViewById(R.id.fromDateButton);
        toDateButton = (Button)custReportView.findViewById(R.id.toDateButton);
        colsDataTypeButton = (Button) custReportView.findViewById(R.id.colsDataTypeButton);
        rowsDataTypeButton = (Button) custReportView.findViewById(R.id.rowsDataTypeButton);

        setOnClickListener();

        groupGraphChartViewSwitch = (CheckBoxButton) custReportView.findViewById(R.id.groupGraphChartViewSwitch);
        groupGraphChartViewSwitch.setOnCheckedChangeListener(this);

        // The tags field starts read-only, and customizeOptionView turns editing on when tags are
        // an added filter. The predicate field keeps the default editability of
        // TransactionTagsField.
        tagsSectionView = new TransactionTagsField(getContext(), null);
        tagsSectionView.setIsEditable(false);
        tagsSectionView.setScrollviewHistorySuggestions(view.findViewById(R.id.scrollviewHistorySuggestions));
        tagsSectionView.setDialogFieldListener(this);
        // onActivityResult compares callingTagsFieldId against these two ids to decide which field
        // receives the picked tags.
        tagsSectionView.setId(R.id.tagsSectionView);

        tagsPredicateSectionView = new TransactionTagsField(getContext(), null);
        tagsPredicateSectionView.setScrollviewHistorySuggestions(view.findViewById(R.id.scrollviewHistorySuggestions));
        tagsPredicateSectionView.setDialogFieldListener(this);
        tagsPredicateSectionView.setId(R.id.tagsPredicateSectionView);

        // Detaches every section from the template. From now on, sections appear only inside list
        // cells.
        custReportView.removeView(mainDataTypeSectionView);
        custReportView.removeView(accountsSectionView);
        custReportView.removeView(budgetsSectionView);
        custReportView.removeView(categoriesSectionView);
        custReportView.removeView(categoriesAdditionalSectionView);
        custReportView.removeView(payeesSectionView);

        custReportView.removeView(chartTypeSectionView);
        custReportView.removeView(periodSectionView);
        custReportView.removeView(breakdownPeriodSectionView);
        custReportView.removeView(reportBySectionView);
        custReportView.removeView(customPeriodFrameView);
        custReportView.removeView(groupGraphChartViewSection);
        custReportView.removeView(includeBillsViewSection);
        custReportView.removeView(colsDataTypeViewSection);
        custReportView.removeView(rowsDataTypeViewSection);
        custReportView.removeView(addFilterViewSection);
    }

    /**
     * All buttons share one listener. onClick tells them apart by the String tag on each view, not
     * by id.
     */
    private void setOnClickListener()
    {
        mainDataTypeButton.setOnClickListener(this);
        accountsButton.setOnClickListener(this);
        budgetsButton.setOnClickListener(this);
        categoriesButton.setOnClickListener(this);
        categoriesAdditionalButton.setOnClickListener(this);
        payeesButton.setOnClickListener(this);
        chartTypeButton.setOnClickListener(this);
        periodButton.setOnClickListener(this);
        breakdownPerionButton.setOnClickListener(this);
        expensesButton.setOnClickListener(this);
        incomesButton.setOnClickListener(this);
        fromDateButton.setOnClickListener(this);
        toDateButton.setOnClickListener(this);
        colsDataTypeButton.setOnClickListener(this);
        rowsDataTypeButton.setOnClickListener(this);
        addFilterViewSection.setOnClickListener(this);
    }

    /**
     * Returns a BudgetTransactionsFragment rather than this class, with the budget serialized
     * under the key "budget".
     */
    public static BudgetTransactionsFragment newInstance(Budget budget)
    {
        BudgetTransactionsFragment fragment = new BudgetTransactionsFragment();
        Bundle args = new Bundle();
        args.putSerializable("budget", budget);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the report type and its options as arguments, so they survive when the fragment is
     * recreated and are read back in onCreateView.
     */
    public static CreateCustomReportFragment newInstance(int reportType, int reportTypeOptions)
    {
        CreateCustomReportFragment fragment = new CreateCustomReportFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_REPORT_TYPE, reportType);
        args.putInt(EXTRA_REPORT_TYPE_OPTIONS, reportTypeOptions);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Maps an option to its section view by exact value, unlike customizeOptionView, which uses
     * bit tests. An unmatched option gives null. The view is always customized before it is
     * returned, so calling this stores defaults and runs setters as a side effect.
     */
    private View optionViewForOption(int option)
    {
        View customizableView = null;
        if (option == CustomReport.CustomReportVisibleOptions.CustomReportMainDataTypeOptionVisible)
        {
            customizableView = mainDataTypeSectionView;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportAccountsOptionVisible)
        {
            customizableView = accountsSectionView;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportBudgetsOptionVisible)
        {
            customizableView = budgetsSectionView;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportExpenseOrIncomeOptionVisible)
        {
            customizableView = reportBySectionView;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportForPeriodOptionVisible)
        {
            customizableView = periodSectionView;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportChartTypeOptionVisible)
        {
            customizableView = chartTypeSectionView;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportGroupGraphLinesOptionVisible)
        {
            customizableView = groupGraphChartViewSection;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportBreakdownByOptionVisible)
        {
            customizableView = breakdownPeriodSectionView;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportCategoriesOptionVisible)
        {
            customizableView = categoriesSectionView;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportCategoriesAdditionalOptionVisible)
        {
            customizableView = categoriesAdditionalSectionView;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportPayeesOptionVisible)
        {
            customizableView = payeesSectionView;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportTagsOptionVisible)
        {
            customizableView = tagsSectionView;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportTagsPredicateOptionVisible)
        {
            customizableView = tagsPredicateSectionView;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportAddFilterOptionVisible)
        {
            customizableView = addFilterViewSection;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportRowsDataTypeOptionVisible)
        {
            customizableView = rowsDataTypeViewSection;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportRowsDataOptionVisible)
        {
            // The rows-data option resolves to the view of the option chosen in the rows-type
            // sheet (key 2). If nothing is chosen there, it resolves option 0.
            int rowsOption = 0;
            if (currentlySelectedOptions.containsKey(2) &&
                    currentlySelectedOptions.get(2) instanceof Integer)
            {
                rowsOption = ((Integer) currentlySelectedOptions.get(2)).intValue();
            }

            customizableView = optionViewForOption(rowsOption);
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportColsDataTypeOptionVisible)
        {
            customizableView = colsDataTypeViewSection;
        }
        else if (option == CustomReport.CustomReportVisibleOptions.CustomReportColsDataOptionVisible)
        {
            // Same as the rows case, using the columns choice stored under key 8.
            int colOption = 0;
            if (currentlySelectedOptions.containsKey(8) &&
                    currentlySelectedOptions.get(8) instanceof Integer)
            {
                colOption = ((Integer) currentlySelectedOptions.get(8)).intValue();
            }

            customizableView = optionViewForOption(colOption);
        }

        customizeOptionView(customizableView, option);
        return customizableView;
    }

    /**
     * Recomputes the visible-options mask from the report type and all current choices, then
     * redraws the list if it exists. During onCreateView the adapter does not exist yet, so
     * setters called from setDefaultValues only update the mask.
     */
    private void reloadTableData()
    {
        currentVisibleOptions = CustomReport.visibleOptionsForPredefinedReportType(predefinedReportType, currentlySelectedOptions);
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Selects the matching side button on every call. Only an actual change of side rewrites the
     * map, switches the main data type and drops the side-specific selections.
     */
    private void setIsExpense(final boolean isExpense)
    {
        if ( isExpense )
        {
            expensesButton.setSelected(true);
            incomesButton.setSelected(!expensesButton.isSelected());
        }
        else
        {
            expensesButton.setSelected(false);
            incomesButton.setSelected(!expensesButton.isSelected());
        }

        // A repeated tap on the same side stops here, so it keeps the selected categories, payees
        // and tags.
        if (this.isExpense == isExpense)
        {
            return;
        }
        currentlySelectedOptions.put(128, isExpense ? 1 : 0);
        this.isExpense = isExpense;

        // For categories, payees, tags and spreadsheet types, this switches to the expense or
        // income variant of the same type. Any other main data type is taken from the CustomReport
        // default for the new state.
        if (mainDataType == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses || mainDataType == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes)
        {
            mainDataType = this.isExpense ? CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses : CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes;
        }
        else if (mainDataType == CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses || mainDataType == CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes)
        {
            mainDataType = this.isExpense ? CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses : CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes;
        }
        else if (mainDataType == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses || mainDataType == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes)
        {
            mainDataType = this.isExpense ? CustomReport.CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses : CustomReport.CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes;
        }
        else if (mainDataType == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses || mainDataType == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes)
        {
            mainDataType = this.isExpense ? CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses : CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes;
        }
        else
        {
            Object defaultValue = CustomReport.defaultValueForReportOption(CustomReport.CustomReportVisibleOptions.CustomReportMainDataTypeOptionVisible, predefinedReportType, predefinedReportOptions, currentlySelectedOptions);
            if (defaultValue instanceof Integer)
            {
                mainDataType = (Integer) defaultValue;
            }
        }

        // Drops the entries that reloadCategoriesButton, setPayeesArray and setTagsArray write
        // (keys 512, 1024 and 2048). Those rows then get fresh defaults when they are redrawn. The
        // field lists themselves are not cleared here.
        currentlySelectedOptions.remove(512);
        currentlySelectedOptions.remove(1024);
        currentlySelectedOptions.remove(2048);

        reloadTableData();
    }

    /**
     * If every category was selected, this selects every category of the new side. Otherwise the
     * previous side's list would be kept under the "all" state.
     */
    public void tapExpenses(View v)
    {
        setIsExpense(true);

        if (isAllCategories)
        {
            selectAllCategories();
        }
    }

    public void tapIncomes(View v)
    {
        setIsExpense(false);

        if (isAllCategories)
        {
            selectAllCategories();
        }
    }

    /**
     * Keeps the date and its button text together. setPeriod calls this when it seeds dates for a
     * period.
     */
    @Override
    protected void setReportFromDate(Date pickerDate)
    {
        reportFromDate = pickerDate;

        fromDateButton.setText(DateHelper.stringDateValue(reportFromDate));
    }

    @Override
    protected void setReportToDate(Date pickerDate)
    {
        reportToDate = pickerDate;

        toDateButton.setText(DateHelper.stringDateValue(reportToDate));
    }

    /**
     * Records the period under key 131072, relabels the button, and shows the custom date pickers
     * only for period 6.
     */
    @Override
    protected void setPeriod(int periodIn)
    {
        int oldPeriod = period;
        period = periodIn;
        currentlySelectedOptions.put(131072, period);
        periodButton.setText(buttonNameForDatePeriod(period));

        // 6: custom period
        if (oldPeriod != 6)
        {
            // When switching into the custom period, the dates are seeded from the old period, so
            // the custom range starts as the range that was shown. When the old period was already
            // custom, the dates are left as they were.
            if (period == 6)
            {
                setReportFromDate(DateHelper.startDateForPeriod(oldPeriod));
                setReportToDate(DateHelper.endDateForPeriod(oldPeriod));
            }
            else
            {
                setReportFromDate(DateHelper.startDateForPeriod(period));
                setReportToDate(DateHelper.endDateForPeriod(period));
            }
        }

        if (period == 6)
        {
            showCustomPeriodUI();
        } else {
            hideCustomPeriodUI();
        }
    }

    /**
     * Stores the choice under key 32768 and relabels the button. doneAfterDelay calls this too, to
     * force budget periods for a single budget shown as a bar chart.
     */
    private void setBreakDownPeriod(int breakDownPeriodIn)
    {
        breakDownPeriod = breakDownPeriodIn;
        currentlySelectedOptions.put(32768, breakDownPeriod);
        breakdownPerionButton.setText(buttonNameForBreakDownPeriod(breakDownPeriod));

        reloadTableData();
    }

    /**
     * The map is updated before reloadTableData, because the visible options can depend on the
     * chart type.
     */
    private void setChartType(int chartTypeIn)
    {
        currentlySelectedOptions.put(8192, chartTypeIn);
        chartType = chartTypeIn;
        chartTypeButton.setText(buttonNameForChartType(chartType));

        reloadTableData();
    }

    /**
     * Keeps the field, the switch and the key 16384 entry in step. This setter runs both from the
     * switch listener and from customizeOptionView.
     */
    private void setGroupGraphChartLines(boolean isViewChecked)
    {
        groupGraphChartLines = isViewChecked;
        groupGraphChartViewSwitch.setChecked(groupGraphChartLines);
        currentlySelectedOptions.put(16384, groupGraphChartLines);

        reloadTableData();
    }

    /**
     * The map keeps the list that was passed in, while the field keeps its own copy of its
     * elements.
     */
    private void setAccountsArray(ArrayList<Account> array)
    {
        accountsArray.clear();
        accountsArray.addAll(array);

        currentlySelectedOptions.put(32, array);
        accountsButton.setText(StringsHelper.buttonExTitleFromAccountsArray(accountsArray));

        reloadTableData();
    }

    /**
     * Replaces filtersArray with a single budgets filter built from the budget GIDs. The chart
     * types offered afterwards therefore depend on the budgets selected here.
     */
    private void setBudgetsArray(ArrayList<Budget> array)
    {
        budgetsArray = array;
        currentlySelectedOptions.put(64, array);
        TransactionsFilterByBudgets transFilter = TransactionsFilterByBudgets.transactionFilter();

        ArrayList<Object> filterObjects = new ArrayList<Object>();
        for (Budget budget : budgetsArray)
        {
            filterObjects.add(budget.getGID());
        }

        transFilter.setFilterObjectsArray(filterObjects);
        ArrayList<Object> filterObjectsArray = new ArrayList<Object>();
        filterObjectsArray.add(transFilter);

        this.filtersArray = filterObjectsArray;
        this.budgetsButton.setText(StringsHelper.buttonExTitleFromBudgetsArray(budgetsArray));

        reloadTableData();
    }

    /**
     * Selects every category of the current side that has no child categories, plus an
     * "uncategorized" entry built with the localized name. doneAfterDelay later recognizes that
     * entry by its name.
     */
    private void selectAllCategories()
    {
        DataAccessor dataAccessor = ObdeTraManager.sharedManager().dataAccessor;
        Category uncategorized = dataAccessor.createCategoryWithName( getResources().getString( R.string.LBL_UNCAT_TRANSACTIONS ), null, null,0,Category.CategoryTypeEnum.CategoryTypeAll);

        List<Category> tempArray = ObdeTraManager.sharedManager().getAllCategoriesWithType(isExpense ? Category.CategoryTypeEnum.CategoryTypeExpenses : Category.CategoryTypeEnum.CategoryTypeIncomes);
        ArrayList<Category> finalArray = new ArrayList<Category>();
        tempArray.add(uncategorized);
        for (Category cat : tempArray)
        {
            if (cat.getNumberOfChildCategories() == 0)
            {
                finalArray.add(cat);
            }
        }
        setCategoriesArray(finalArray);
    }

    /**
     * Compares the old and new lists as sets through containsAll in both directions, so order and
     * repeats are ignored: [A, B] and [B, A, A] count as equal. An equal selection only refreshes
     * the button and does not reload the table.
     */
    private void setCategoriesArray(ArrayList<Category> array)
    {
        if (this.categoriesArray.containsAll(array) && array.containsAll(this.categoriesArray))
        {
            reloadCategoriesButton();
            return;
        }

        this.categoriesArray.clear();
        this.categoriesArray.addAll(array);
        reloadCategoriesButton();


        reloadTableData();
    }

    /**
     * Stores the selection under key 512 and sets the button text. The text is "All" when the
     * selection size equals the number of childless categories of the current side plus the
     * uncategorized entry, the summary from StringsHelper otherwise, and "None" when the selection
     * is empty.
     */
    private void reloadCategoriesButton()
    {
        currentlySelectedOptions.put(512, categoriesArray);

        DataAccessor dataAccessor = ObdeTraManager.sharedManager().dataAccessor;
        Category uncategorized = dataAccessor.createCategoryWithName( getResources().getString( R.string.LBL_UNCAT_TRANSACTIONS ), null, null,0,Category.CategoryTypeEnum.CategoryTypeAll);

        if ( categoriesArray.size() != 0 ) {
            List<Category> tempArray = ObdeTraManager.sharedManager().getAllCategoriesWithType(isExpense ? Category.CategoryTypeEnum.CategoryTypeExpenses : Category.CategoryTypeEnum.CategoryTypeIncomes);
            tempArray.add(uncategorized);
            // Counts the categories that have no child categories. For example, 5 childless
            // expense categories plus the uncategorized entry gives 6, so selecting 6 categories
            // shows "All". Only the sizes are compared, not the members.
            int numberOfParentCategories = 0;
            for (Category cat : tempArray)
            {
                if (cat.getNumberOfChildCategories() == 0)
                {
                    numberOfParentCategories = numberOfParentCategories + 1;
                }
            }
            isAllCategories = numberOfParentCategories == categoriesArray.size();
            categoriesButton.setText(isAllCategories ? getResources().getString(R.string.LBL_ALL) : StringsHelper.buttonExTitleFromCategoriesArray(categoriesArray, isExpense ? Category.CategoryTypeEnum.CategoryTypeExpenses : Category.CategoryTypeEnum.CategoryTypeIncomes));
        } else{
            categoriesButton.setText(R.string.BTN_NONE);
        }
    }

    /**
     * Works like setCategoriesArray, but for the second category list stored under key 256.
     */
    private void setCategoriesAdditionalArray(ArrayList<Category> array)
    {
        if (categoriesAdditionalArray.containsAll(array) && array.containsAll(categoriesAdditionalArray))
        {
            reloadCategoriesAdditionalButton();
            return;
        }

        this.categoriesAdditionalArray.clear();
        this.categoriesAdditionalArray.addAll(array);
        reloadCategoriesAdditionalButton();

        reloadTableData();
    }

    /**
     * Uses the same counting as reloadCategoriesButton. The count always follows isExpense, while
     * the title for profit and loss always uses income categories.
     */
    private void reloadCategoriesAdditionalButton()
    {
        currentlySelectedOptions.put(256, categoriesAdditionalArray);

        DataAccessor dataAccessor = ObdeTraManager.sharedManager().dataAccessor;
        Category uncategorized = dataAccessor.createCategoryWithName( getResources().getString( R.string.LBL_UNCAT_TRANSACTIONS ), null, null,0,Category.CategoryTypeEnum.CategoryTypeAll);

        if ( categoriesAdditionalArray.size() != 0 ) {
            List<Category> tempArray = ObdeTraManager.sharedManager().getAllCategoriesWithType(isExpense ? Category.CategoryTypeEnum.CategoryTypeExpenses : Category.CategoryTypeEnum.CategoryTypeIncomes);
            tempArray.add(uncategorized);
            int numberOfParentCategories = 0;
            for (Category cat : tempArray)
            {
                if (cat.getNumberOfChildCategories() == 0)
                {
                    numberOfParentCategories = numberOfParentCategories + 1;
                }
            }
            isAllCategoriesAdditional = numberOfParentCategories == categoriesAdditionalArray.size();

            int categoryFlag = 0;
            if (predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss)
            {
                categoryFlag = Category.CategoryTypeEnum.CategoryTypeIncomes;
            }
            else
            {
                categoryFlag = isExpense ? Category.CategoryTypeEnum.CategoryTypeExpenses : Category.CategoryTypeEnum.CategoryTypeIncomes;
            }

            categoriesAdditionalButton.setText((isAllCategoriesAdditional ? getResources().getString(R.string.LBL_ALL) : StringsHelper.buttonExTitleFromCategoriesArray(categoriesAdditionalArray, categoryFlag)));
        } else{
            categoriesAdditionalButton.setText(R.string.BTN_NONE);
        }
    }

    /**
     * Keeps the list that was passed in, both as the field and under key 1024, without copying it.
     */
    private void setPayeesArray(ArrayList<Payee> array)
    {
        this.payeesArray = array;
        currentlySelectedOptions.put(1024, array);
        payeesButton.setText(StringsHelper.buttonExTitleFromPayeesArray(payeesArray));

        reloadTableData();
    }

    /**
     * Changing to an unrelated main data type wipes every stored choice and keeps only the new
     * type under key 1. All other rows then fall back to their defaults when they are redrawn.
     */
    private void setMainDataType(int mainDataTypeIn)
    {
        // switching only between the expense and income variant of the same type keeps the options
        if (mainDataTypeIn == mainDataType ||
           (mainDataTypeIn ^ mainDataType) == 768 ||
           (mainDataTypeIn ^ mainDataType) == 12 ||
           (mainDataTypeIn ^ mainDataType) == 48 ||
           (mainDataType ^ mainDataTypeIn) == 192)
        {
            mainDataTypeButton.setText(buttonNameForMainDataType(mainDataType));
            return;
        }

        currentlySelectedOptions.clear();
        currentlySelectedOptions.put(1, mainDataTypeIn);
        mainDataType = mainDataTypeIn;
        mainDataTypeButton.setText(buttonNameForMainDataType(mainDataType));


        reloadTableData();
    }

    /**
     * Puts one section view into a list cell. The view is first taken from any cell that still
     * holds it, because the same section can move between cells as rows are recycled.
     */
    private void setOptionView(ViewGroup cellView, View optionView)
    {
        cellView.removeAllViews();
        if (optionView != null)
        {
            if (optionView.getParent() != null)
            {
                ((ViewGroup) optionView.getParent()).removeView(optionView);
            }
            if (optionView.getParent() == null)
            {
                cellView.addView(optionView);
            }
        }
    }

    /**
     * Stores the rows data type under key 2 and relabels the button. If that type was also an
     * added filter, it is removed from the filters without a reload. If it is the tags option, any
     * tags-predicate filter is removed instead. The shouldReload flag lets the swap in
     * onActionSheetClickedButtonAtIndex reload only once.
     */
    private void setRowsDataTypeOptions(int dataOption, boolean shouldReload)
    {
        rowsDataTypeOption = dataOption;
        currentlySelectedOptions.put(2, rowsDataTypeOption);
        rowsDataTypeButton.setText(buttonNameForRowsDataTypePeriod(rowsDataTypeOption));

        if (additionalFiltersArray.contains(dataOption))
        {
            // removeAll drops every occurrence of the type, so a type that appears twice in the
            // filters is removed completely.
            ArrayList<Integer> removeador = new ArrayList<>();
            removeador.add(dataOption);

            ArrayList<Integer> newArray = new ArrayList<>(additionalFiltersArray);
            newArray.removeAll(removeador);
            setAdditionalFiltersArray(newArray, false);
        }
        else
        {
            if (CustomReport.OPTION_ON(rowsDataTypeOption, CustomReport.CustomReportVisibleOptions.CustomReportTagsOptionVisible) != 0)
            {
                int tagsPredicateOption = CustomReport.CustomReportVisibleOptions.CustomReportTagsPredicateOptionVisible;
                ArrayList<Integer> removeador = new ArrayList<>();
                removeador.add(tagsPredicateOption);
                ArrayList<Integer> newArray = new ArrayList<>(additionalFiltersArray);
                newArray.removeAll(removeador);
                setAdditionalFiltersArray(newArray, true);
            }
        }
        if (shouldReload)
        {
            reloadTableData();
        }
    }

    /**
     * Works like setRowsDataTypeOptions, for columns under key 8. Unlike the rows setter, it
     * returns early when the type does not change, which also skips the reload.
     */
    private void setColsDataTypeOptions(int dataOption, boolean shouldReload)
    {
        if (colsDataTypeOption == dataOption)
        {
            return;
        }

        colsDataTypeOption = dataOption;
        currentlySelectedOptions.put(8, colsDataTypeOption);
        colsDataTypeButton.setText(buttonNameForRowsDataTypePeriod(colsDataTypeOption));

        if (additionalFiltersArray.contains(dataOption))
        {
            ArrayList<Integer> removeador = new ArrayList<>();
            removeador.add(dataOption);

            ArrayList<Integer> newArray = new ArrayList<>(additionalFiltersArray);
            newArray.removeAll(removeador);
            setAdditionalFiltersArray(newArray, false);
        }
        else
        {
            if (CustomReport.OPTION_ON(colsDataTypeOption, CustomReport.CustomReportVisibleOptions.CustomReportTagsOptionVisible) != 0)
            {
                int tagsPredicateOption = CustomReport.CustomReportVisibleOptions.CustomReportTagsPredicateOptionVisible;
                ArrayList<Integer> removeador = new ArrayList<>();
                removeador.add(tagsPredicateOption);
                ArrayList<Integer> newArray = new ArrayList<>(additionalFiltersArray);
                newArray.removeAll(removeador);
                setAdditionalFiltersArray(newArray, true);
            }
        }
        if (shouldReload)
        {
            reloadTableData();
        }
    }

    private void tapGroupGraphChartView(CheckBoxButton switchView)
    {
        boolean isViewChecked = switchView.isChecked();
        setGroupGraphChartLines(isViewChecked);

    }

    /**
     * Only the group-lines switch is handled. Changes from any other CheckBoxButton are ignored.
     */
    @Override
    public void onCheckedChanged(CheckBoxButton buttonView, boolean isChecked)
    {
        if (buttonView == groupGraphChartViewSwitch)
        {
            tapGroupGraphChartView(buttonView);
        }
    }

    /**
     * Stores the choice under key 65536 and selects the matching tab, with tab 1 meaning bills are
     * included. The call to select() fires onTabSelected only when the tab changes. That listener
     * calls this method again with the same value, and the second select() hits onTabReselected,
     * which does nothing, so the calls stop.
     */
    private void setIncludeBills(boolean isIncludeBills)
    {
        isIncludeBillsInitiallySet = true;
        includeBills = isIncludeBills;
        tabLayout.getTabAt(includeBills ? 1: 0).select();
        currentlySelectedOptions.put(65536, includeBills);

        // Unless the period is custom (6), the period entry is removed, so the period row takes a
        // new default that accounts for the bills choice.
        int noPeriodType = currentlySelectedOptions.get(131072) instanceof Integer ? ((Integer)currentlySelectedOptions.get(131072)).intValue() : 0;
        if (noPeriodType != 6)
        {
            currentlySelectedOptions.remove(131072);
        }

        reloadTableData();
    }

    /**
     * Builds the report from the current fields and map and hands it to populateCreatedReport. For
     * None-type budget comparisons with mismatched budgets, it shows an alert and returns without
     * creating a report.
     */
    @Override
    protected void doneAfterDelay()
    {
        User currentUser = ObdeTraManager.sharedManager().getUser();
        int reportType = 0;

        // invalidFieldArrayForVisibleOptions passes the dates through the same two DateHelper
        // calls, so validation and creation use the same range.
        Date fromDate = DateHelper.timelessDateFromDate(reportFromDate);
        Date toDate = DateHelper.endDayDateFromDate(reportToDate);

        ObdeTraManager sharedManager = ObdeTraManager.sharedManager();

        // Each added filter becomes a TransactionsFilter built from the map, and nulls are
        // dropped. Most predefined creators receive this list as their extra filters.
        ArrayList<TransactionsFilter> filterObjects = new ArrayList<TransactionsFilter>();
        for (Integer filter : additionalFiltersArray)
        {
            TransactionsFilter theFilter = CustomReport.filterForReportVisibleOption(filter, currentlySelectedOptions);
            if (theFilter != null)
            {
                filterObjects.add(theFilter);
            }
        }

        CustomReport createdReport = null;
        switch (predefinedReportType)
        {

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesDrilldown:
            {
                createdReport = sharedManager.createCategoriesDrilldownReportForUser(currentUser, isExpense, categoriesArray, filterObjects, period, fromDate, toDate, getIncludeBills());
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBalanceOverTime:
            {
                createdReport = sharedManager.createAccountBalanceReportForUser(currentUser, accountsArray, getPeriod(), fromDate, toDate, getIncludeBills());
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCashflow:
            {
                createdReport = sharedManager.createTrendsReportForUser(currentUser, accountsArray, getBreakDownPeriod(), getPeriod(), fromDate, toDate, getIncludeBills());
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast:
            {
                createdReport = sharedManager.createForecastReportForUser(currentUser, accountsArray, getPeriod(), fromDate, toDate, getIncludeBills());
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth:
            {
                createdReport = sharedManager.createNetworthReportForUser(currentUser, period, fromDate, toDate, getIncludeBills());
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics:
            {
                createdReport = sharedManager.createStatisticsReportForUser(currentUser, accountsArray, period, fromDate, toDate, getIncludeBills());
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone:
            {
                ObdeTraManager mWManager = ObdeTraManager.sharedManager();

                ArrayList<TransactionsFilter> filtersArr = new ArrayList<>();

                // rows/columns report: filters come from the rows and columns options
                if (mainDataType == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses || mainDataType == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes)
                {
                    // The rows and columns filters are added without a null check and placed
                    // before the added filters.
                    TransactionsFilter rowsFilter = CustomReport.filterForReportVisibleOption(rowsDataTypeOption, currentlySelectedOptions);
                    TransactionsFilter colsFilter = CustomReport.filterForReportVisibleOption(colsDataTypeOption, currentlySelectedOptions);
                    filtersArr.add(rowsFilter);
                    filtersArr.add(colsFilter);
                    for (Integer filter : additionalFiltersArray)
                    {
                        TransactionsFilter theFilter = CustomReport.filterForReportVisibleOption(filter, currentlySelectedOptions);
                        if (theFilter != null)
                        {
                            filtersArr.add(theFilter);
                        }
                    }
                    // A spreadsheet is always created as a bar chart with no break-down and with
                    // the spreadsheet variant for the current side. A checked group-lines switch
                    // maps to ChartsOptionNone; an unchecked one maps to combined lines.
                    createdReport = ObdeTraManager.sharedManager().createReportForUser(currentUser, predefinedReportType, isExpense ? CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses : CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes, filtersArr, CustomReport.CustomReportChartType.CustomReportChartBar, groupGraphChartLines ? CustomReport.CustomReportChartsOptionsEnum.CustomReportChartsOptionNone : CustomReport.CustomReportChartsOptionsEnum.CustomReportChartsOptionCombineGraphChartLines, CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodNone, period, fromDate, toDate, false, includeBills);
                    // This break leaves the outer switch, because the inner switch comes later.
                    // populateCreatedReport still runs.
                    break;
                }

                switch (mainDataType)
                {
                    case CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses:
                    case CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes:
                    {
                        TransactionsFilterByCategories transFilter = TransactionsFilterByCategories.transactionFilter();

                        List<Object> tempArray = new ArrayList<Object>();
                        for (Category category : categoriesArray)
                        {
                            tempArray.add(category.getGID());
                        }

                        // The GIDs come first, and the string "none" is added once if the
                        // selection holds an entry whose name matches the uncategorized label,
                        // ignoring case.
                        List<Object> filterObjectsTemp = new ArrayList<>(tempArray);
                        //adding 'none' category
                        for (Category cat : categoriesArray)
                        {
                            if (cat != null)
                            {
                                if (cat.getName().equalsIgnoreCase(getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS)))
                                {
                                    filterObjectsTemp.add("none");
                                    break;
                                }
                            }
                        }
                        //end of adding 'none' category
                        transFilter.setFilterObjectsArray(filterObjectsTemp);
                        filtersArr.add(transFilter);
                    }
                    break;
                    case CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses:
                    case CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes:
                    {
                        TransactionsFilterByPayees transFilter = TransactionsFilterByPayees.transactionFilter();

                        // Sorts a copy by name, so the filter order follows the names while
                        // payeesArray keeps its own order.
                        List<Payee> sorted = new ArrayList<>(payeesArray);
                        Collections.sort(sorted, Payee.comparatorByName);
                        List<Object> transactionFilters = new ArrayList<>();
                        for (Payee payee : sorted)
                        {
                            transactionFilters.add(payee.getGID());
                        }

                        transFilter.setFilterObjectsArray(transactionFilters);
                        filtersArr.add(transFilter);

                        // Period 7 is the one labeled ALL_TIME. The range is replaced by the first
                        // and last dates the manager finds for these payees, but only when it
                        // returns exactly two dates.
                        if (period == 7)
                        {
                            List<Date> minMax = mWManager.getMinMaxDatesFromPayees(sorted, isExpense);
                            if (minMax.size() == 2)
                            {
                                fromDate = minMax.get(0);
                                toDate = minMax.get(1);
                            }
                        }

                    }
                    break;
                    case CustomReport.CustomReportMainDataType.CustomReportMainDataTypeBudgets:
                    {
                        TransactionsFilterByBudgets transFilter = TransactionsFilterByBudgets.transactionFilter();

                        List<Object> budgetFilters = new ArrayList<>();
                        for (Budget budget:budgetsArray) {
                            budgetFilters.add(budget.getGID());
                        }

                        transFilter.setFilterObjectsArray(budgetFilters);
                        // A single budget shown as a bar chart is always broken down by budget
                        // periods, whatever break-down was chosen.
                        if ( budgetsArray.size() == 1 && getChartType() == CustomReport.CustomReportChartType.CustomReportChartBar )
                            setBreakDownPeriod( CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodBudgetPeriods );

                        filtersArr.add(transFilter);

                        if (period == 7) {
                            // Unlike the other all-time lookups, this one passes no list and
                            // checks the result for null before using it.
                            List<Date> minMax = mWManager.getMinMaxDatesFromBudgets(null);
                            if (minMax != null && minMax.size() == 2) {
                                fromDate = minMax.get(0);
                                toDate = minMax.get(1);
                            }
                        }
                    }
                    break;
                    case CustomReport.CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses:
                    case CustomReport.CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes:
                    {
                        // Tags are looked up by the names in the tags field and sorted by name
                        // before their GIDs are collected.
                        List<Tag> tags = getTagsArray();
                        tags = ArrayHelper.sortTagArray(new ArrayList<>(tags),"name",true);
                        TransactionsFilterByTags transFilter = TransactionsFilterByTags.transactionFilter();

                        List<Object> transactionFilters = new ArrayList<>();
                        for (Tag tag : tags)
                        {
                            transactionFilters.add(tag.getGID());
                        }

                        transFilter.setFilterObjectsArray(transactionFilters);
                        filtersArr.add(transFilter);

                        if (period == 7)
                        {
                            List<Date> minMax = mWManager.getMinMaxDatesFromTags(tags, isExpense);
                            if (minMax.size() == 2)
                            {
                                fromDate = minMax.get(0);
                                toDate = minMax.get(1);
                            }
                        }
                    }
                    break;
                    case CustomReport.CustomReportMainDataType.CustomReportMainDataTypeAccounts:
                    {
                        TransactionsFilterByAccounts transFilter = TransactionsFilterByAccounts.transactionFilter();

                        List<Object> tempAccounts = new ArrayList<Object>();
                        for (Account account : accountsArray)
                        {
                            tempAccounts.add(account.getGID());
                        }

                        transFilter.setFilterObjectsArray(tempAccounts);
                        // Replaces the list that was just built, so the accounts filter is the
                        // first entry, followed by the added filters appended below.
                        filtersArr = new ArrayList<>();
                        filtersArr.add(transFilter);

                        if (period == 7)
                        {
                            List<Date> minMax = mWManager.getMinMaxDatesFromAccounts(accountsArray);
                            if (minMax.size() == 2)
                            {
                                fromDate = minMax.get(0);
                                toDate = minMax.get(1);
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }

                // budgets compared by budget period need the same start date and duration
                if (budgetsArray.size() > 1 && this.mainDataType == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeBudgets && breakDownPeriod == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodBudgetPeriods && chartType == CustomReport.CustomReportChartType.CustomReportChartBar)
                {
                    Date comparedStartDate = null;
                    Integer comparedDurationUnits = null;

                    // Each budget is compared with the one before it. Any difference in start date
                    // or in duration units stops creation. For example, two monthly budgets with
                    // different start dates trigger the alert.
                    for (Budget budget: budgetsArray)
                    {
                        if (comparedStartDate != null && !comparedStartDate.equals(budget.getStartDate()) ||
                                (comparedDurationUnits != null && comparedDurationUnits.intValue() != budget.getDurationUnits().intValue() ))
                        {
                            // The abort path closes the progress indicator and enables the done
                            // button again, so the user can change the budgets and retry.
                            activityIndicator.dismiss();

                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                            alertBuilder.setMessage(R.string.ALERT_CANNOT_GENERATE_BUDGET_REPORT_NOTCORRECT_FREQUENCY_OR_START_DATE);
                            alertBuilder.setNegativeButton(R.string.BTN_CANCEL, null);
                            alertBuilder.show();

                            btnDone.setEnabled(true);
                            return;
                        }
                        comparedStartDate = budget.getStartDate();
                        comparedDurationUnits = budget.getDurationUnits();
                    }
                }

                // Added filters are appended after the main filter. For None-type reports the
                // added filters are therefore combined with the main data type filter.
                filtersArr.addAll(filterObjects);
                createdReport = ObdeTraManager.sharedManager().createReportForUser(currentUser, reportType, getMainDataType(), filtersArr, getChartType(), getGroupGraphChartLines() ? CustomReport.CustomReportChartsOptionsEnum.CustomReportChartsOptionNone : CustomReport.CustomReportChartsOptionsEnum.CustomReportChartsOptionCombineGraphChartLines, getBreakDownPeriod(), getPeriod(), fromDate, toDate, false, getIncludeBills());

            }
            break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss:
            {
                createdReport = ObdeTraManager.sharedManager().createProfitAndLossReportForUser(currentUser,
                                                                                                 categoriesArray,
                                                                                                 categoriesAdditionalArray,
                                                                                                 filterObjects,
                                                                                                 period,
                                                                                                 fromDate,
                                                                                                 toDate,
                                                                                                 getIncludeBills());
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees:
            {
                // The payees creator gets a copy of the list rather than the field itself.
                ArrayList<Payee> payeesTempArr = new ArrayList<>(payeesArray);
                createdReport = ObdeTraManager.sharedManager().createComparePayeesReportForUser(currentUser,
                                                                                                 isExpense,
                                                                                                 payeesTempArr,
                                                                                                 filterObjects,
                                                                                                 getChartType(),
                                                                                                 getPeriod(),
                                                                                                 fromDate,
                                                                                                 toDate,
                                                                                                 getIncludeBills());
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets:
            {
                createdReport = sharedManager.createCompareBudgetsReportForUser(currentUser, budgetsArray, getPeriod(),fromDate, toDate, getIncludeBills());
            } break;
            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareTags:
            {
                createdReport = sharedManager.createCompareTagsReportForUser(currentUser, isExpense, getTagsArray(), filterObjects, chartType, period, fromDate, toDate, includeBills);
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTime:
            {
                createdReport = sharedManager.createTagsOverTimeReportForUser(currentUser, isExpense, getTagsArray(), filterObjects, breakDownPeriod, period, fromDate, toDate, includeBills);
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTimeSpreadsheet:
            {
                createdReport = sharedManager.createCategoriesOverTimeSpreadsheetReportForUser(currentUser, isExpense, categoriesArray, filterObjects, breakDownPeriod, period, fromDate, toDate, includeBills);
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTimeSpreadsheet:
            {
                createdReport = sharedManager.createPayeesOverTimeSpreadsheetReportForUser(currentUser, isExpense, payeesArray, filterObjects, breakDownPeriod, period, fromDate, toDate, includeBills);
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTimeSpreadsheet:
            {
                createdReport = sharedManager.createTagsOverTimeSpreadsheetReportForUser(currentUser, isExpense, getTagsArray(), filterObjects, breakDownPeriod, period, fromDate, toDate, includeBills);
            } break;
            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverCategoriesSpreadsheet:
            {
                createdReport = sharedManager.createPayeesOverCategoriesSpreadsheetReportForUser(currentUser, isExpense, payeesArray, categoriesArray, filterObjects,period, fromDate, toDate, includeBills);
            } break;
            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTagsSpreadsheet:
            {
                createdReport = sharedManager.createCategoriesOverTagsSpreadsheetReportForUser(currentUser, isExpense, categoriesArray, getTagsArray(), filterObjects,period, fromDate, toDate, includeBills);
            } break;
            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTagsSpreadsheet:
            {
                createdReport = sharedManager.createPayeesOverTagsSpreadsheetReportForUser(currentUser, isExpense, payeesArray, getTagsArray(), filterObjects,period, fromDate, toDate, includeBills);
            } break;
            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime:
            {
                createdReport = sharedManager.createPayeesOverTimeReportForUser(currentUser, isExpense, payeesArray, filterObjects, breakDownPeriod, period, fromDate, toDate, includeBills);
            } break;
            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime:
            {
                createdReport = sharedManager.createCategoriesOverTimeReportForUser(currentUser, isExpense, categoriesArray, filterObjects, breakDownPeriod, period, fromDate, toDate, includeBills);
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance:
            {
                // Uses the first selected budget, so this type needs at least one budget; an empty
                // list makes get(0) throw.
                createdReport = sharedManager.createBudgetBalanceReportForUser(currentUser, budgetsArray.get(0), getPeriod(),fromDate, toDate, getIncludeBills());
            } break;

            case CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories:
            {
                createdReport = ObdeTraManager.sharedManager().createCompareCategoriesReportForUser( currentUser, isExpense, categoriesArray, filterObjects, getChartType(), getPeriod(), fromDate, toDate, getIncludeBills() );
            } break;

            default:
                break;
        }
        // createdReport is still null when no case matched the report type.
        populateCreatedReport(createdReport);
    }

    @Override
    protected List<View> invalidFieldArrayForVisibleOptions()
    {
        // An option gets its default when its row is drawn (getView); rows never scrolled to get
        // theirs here, before the check, so the report checked and built is the one the form shows.
        for (int row = 0; row < adapter.getCount(); row++)
        {
            optionViewForOption(adapter.optionForIndexPath(row));
        }

        // Collects the section views whose options CustomReport marks invalid, so
        // CreateReportFragment can flag them.
        List<View> invalidFieldArray = new ArrayList<View>();

        Date fromDate = DateHelper.timelessDateFromDate(reportFromDate);
        Date toDate = DateHelper.endDayDateFromDate(reportToDate);

        int invalidOptions = CustomReport.invalidOptionsForPredefinedReportType(predefinedReportType, currentlySelectedOptions, fromDate, toDate);
        // Added filters count as visible, so an invalid added filter is flagged even though
        // section 0 does not show it.
        int visibleOptions = currentVisibleOptions;
        for (int visibleOption: additionalFiltersArray)
        {
            visibleOptions |= visibleOption;
        }

        // Walks the single bits 1, 2, 4 and so on up to the last option. For example,
        // invalidOptions 0b0110 with visibleOptions 0b0100 flags only option 4. The view comes
        // from optionViewForOption, which also customizes it again.
        for (int option = 1; option <= CustomReport.CustomReportVisibleOptions.CustomReportLastOptionVisible; option <<= 1)
        {
            if ((option & invalidOptions) != 0 && CustomReport.OPTION_ON(visibleOptions, option) != 0)
            {
                View inv = optionViewForOption(option);
                if ( inv != null)
                    invalidFieldArray.add(inv);
            }
        }
        return invalidFieldArray;
    }

    /**
     * Each sheet's index is mapped back through the same array that was used to build its titles.
     * That array is recomputed from the current map, so the index only lines up while the choices
     * have not changed since the sheet opened.
     */
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSh, int index)
    {
        if (actionSh == actionSheetPeriod)
        {
            int[] periodArray = CustomReport.periodDateTypesForPredefinedReportType(predefinedReportType, currentlySelectedOptions);
            setPeriod(periodArray[index]);
        }
        else if (actionSh == actionSheetBreakPeriod)
        {
            int[] breakDownArray = CustomReport.availableBreakDownPeriodsForPredefinedReportType(predefinedReportType,
                    currentlySelectedOptions);
            setBreakDownPeriod(breakDownArray[index]);
        }
        else if (actionSh == actionSheetMainDataType)
        {
            // Same values, in the same order, as availableTypes and the titles in tapMainDataType.
            // The three arrays must stay in step.
            int[] mainDataTypesArray = {1, 2, 4, 16, 64};
            setMainDataType(mainDataTypesArray[index]);
        }
        else if (actionSh == actionSheetChartType)
        {
            int[] availableChartTypes = CustomReport.availibleChartTypeForReportMainDataType(mainDataType, filtersArray);
            setChartType(availableChartTypes[index]);
        }
        else if (actionSh == actionSheetFilter)
        {
            // Appends the picked filter to a copy of the list, unless the value is 0 or is already
            // present.
            ArrayList<Integer> additionList = new ArrayList<>(additionalFiltersArray);
            ArrayList<Integer> array = CustomReport.availableAdditionalFiltersOptionsForVisibleOptions(
                                                                                                       currentVisibleOptions, predefinedReportType,
                    currentlySelectedOptions);

            int newVal = array.get(index).intValue();
            if (newVal != 0 && !additionList.contains(newVal))
            {
                additionList.add(newVal);
                setAdditionalFiltersArray(additionList,true);
            }
        }
        else if (actionSh == actionSheetCols)
        {
            // Choosing for columns the type already used by rows swaps the two. With rows A and
            // columns B, picking A for columns gives columns A and rows B. The columns call skips
            // its reload, and the rows call does the single reload.
            ArrayList<Integer> array = CustomReport.availableRowsDataTypesOptionsForPredefinedReportType(currentlySelectedOptions);
            int oldColsOpt = colsDataTypeOption;
            int newColsSelected = array.get(index).intValue();

            boolean shouldReload = false;
            if (newColsSelected == rowsDataTypeOption)
            {
                shouldReload = true;
            }

            setColsDataTypeOptions(newColsSelected, !shouldReload);

            if (shouldReload)
            {
                setRowsDataTypeOptions(oldColsOpt, true);
            }
        }
        else if (actionSh == actionSheetRows)
        {
            // Mirror of the columns swap: picking the columns type for rows moves the old rows
            // type to columns. This branch reloads once more at the end.
            ArrayList<Integer> array = CustomReport.availableRowsDataTypesOptionsForPredefinedReportType(currentlySelectedOptions);
            int oldRowsOpt = rowsDataTypeOption;
            int newRowsSelected = array.get(index).intValue();

            boolean shouldReload = false;
            if (newRowsSelected == colsDataTypeOption)
            {
                shouldReload = true;
            }

            setRowsDataTypeOptions(newRowsSelected, !shouldReload);

            if (shouldReload)
            {
                setColsDataTypeOptions(oldRowsOpt, true);
            }

            reloadTableData();
        }
        // Clears the busy flag that the tap handler set, then closes the dialog that holds the
        // sheet.
        isPerformingTask = false;
        dialog.dismiss();
    }

    /**
     * Cancel only clears the busy flag and closes the dialog. Every choice is left as it was.
     */
    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSh)
    {
        isPerformingTask = false;
        dialog.dismiss();
    }

    /**
     * The selector receives the current accounts as checkAccounts, and onActivityResult reads its
     * answer back under the same key.
     */
    public void tapAccount(View v)
    {
        Intent i = new Intent(this.getContext(), AccountsListTableViewSelectorActivity.class);
        i.putExtra("accountsMultiselectAllowed", true);
        i.putExtra("checkAccounts", accountsArray);
        i.putExtra("EXTRA_LBL_TITLE", getResources().getString(R.string.LBL_ACCOUNTS));
        startActivityForResult(i, AccountsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_ACCOUNTS);
    }

    /**
     * Offers the break-down choices that CustomReport allows for the current choices. The current
     * choice is preselected; it is the last matching index, or index 0 when nothing matches.
     */
    public void tapBreakPeriod(View v)
    {

        int[] availableTypes = CustomReport.availableBreakDownPeriodsForPredefinedReportType(predefinedReportType, currentlySelectedOptions);
        int sIndex = 0;
        for (int index = 0; index < availableTypes.length; index++)
        {
            if (availableTypes[index] == breakDownPeriod)
            {
                sIndex = index;
            }
        }
        String[] availableTypesString = new String[availableTypes.length];
        for (int item = 0; item < availableTypes.length; item++)
        {
            String name = buttonNameForBreakDownPeriod(availableTypes[item]);
            availableTypesString[item] = name;
        }

        // This guard runs after the titles are built, so a second tap still computes them but
        // opens no second dialog.
        if (isPerformingTask)
        {
            return;
        }
        isPerformingTask = true;

        actionSheetBreakPeriod = new ActionSheetLikeViewButtons(getContext());

        actionSheetBreakPeriod.setButtonTitles(availableTypesString);
        actionSheetBreakPeriod.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheetBreakPeriod.setSelectedIndex(sIndex);
        actionSheetBreakPeriod.setOnActionSheetListener(this);
        actionSheetBreakPeriod.setTag("CUSTOM");

        this.dialog = new AlertDialog.Builder(getContext()).
                setTitle(R.string.LBL_BREAKDOWN_BY).
                setView(actionSheetBreakPeriod).
                show();

        // Dismissing the dialog in any way clears the busy flag, so the form accepts taps again.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Several budgets can be picked only for the compare-budgets and None report types. All other
     * types get a single pick.
     */
    public void tapBudget(View v)
    {
        Intent i = new Intent(getContext(), BudgetsListTableViewSelectorActivity.class);
        i.putExtra("budgetsMultiselectAllowed", predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets || predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNone);
        ArrayList<Budget> array = new ArrayList<Budget>();
        array.addAll(budgetsArray);
        i.putExtra("checkBudgets", array);
        i.putExtra("EXTRA_LBL_TITLE", getResources().getString(R.string.LBL_BUDGETS));

        startActivityForResult(i, BudgetsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_BUDGETS);

    }

    /**
     * Sets the busy flag and opens the category picker. onActivityResult clears the flag when the
     * result comes back, whether the result is OK or not.
     */
    public void tapCategories(View v)
    {
        if (isPerformingTask)
            return;

        isPerformingTask = true;

        Intent intent = new Intent( getContext(), SelectCategoriesFlatFragment.class);
        intent.putExtra("multiselect", true);
        intent.putExtra("showSelectAllButton", true);

        intent.putExtra("lblTitle", getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES));
        int categoryType = isExpense ? Category.CategoryTypeEnum.CategoryTypeExpenses : Category.CategoryTypeEnum.CategoryTypeIncomes;
        intent.putExtra("categoryTypeMask", categoryType);

        intent.putExtra("categoriesReportMode", true);
        intent.putExtra("checkNoneCategory", noneCategorySelected);

        ArrayList<Category> array = new ArrayList<Category>();
        array.addAll(categoriesArray);
        intent.putExtra("checkCategories", array);
        // The picker opens with everything checked when the button shows the localized "All" text.
        if (categoriesButton.getText().toString().equals(getResources().getString(R.string.LBL_ALL)))
        {
            intent.putExtra("selectAllCategories", true);
        }
        startFragmentForResult(intent,SelectCategoriesFlatFragment.ACTIVITY_RESULT_PICK_CATEGORIES);
    }

    public void tapCategoriesAdditional(View v)
    {
        if (isPerformingTask)
        {
            return;
        }
        isPerformingTask = true;

        int flag = isExpense ? Category.CategoryTypeEnum.CategoryTypeExpenses : Category.CategoryTypeEnum.CategoryTypeIncomes;

        // profit and loss: the additional categories are the income ones
        if (predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss) { flag = Category.CategoryTypeEnum.CategoryTypeIncomes; }

        Intent intent = new Intent( getContext(), SelectCategoriesFlatFragment.class);
        intent.putExtra("multiselect", true);
        intent.putExtra("showSelectAllButton", true);
        intent.putExtra("categoriesReportMode", true);

        intent.putExtra("lblTitle", getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES));
        intent.putExtra("categoryTypeMask", flag);
        intent.putExtra("checkNoneCategory", noneCategoryAdditionalSelected);
        ArrayList<Category> array = new ArrayList<Category>();
        array.addAll(categoriesAdditionalArray);
        intent.putExtra("checkCategories", categoriesAdditionalArray);

        if (categoriesAdditionalButton.getText().toString().equals(getResources().getString(R.string.LBL_ALL)))
        {
            intent.putExtra("selectAllCategories", true);
        }

        startFragmentForResult(intent,SelectCategoriesFlatFragment.ACTIVITY_RESULT_PICK_CATEGORIES_ALTERNATIVE);

    }

    /**
     * Unlike the other sheets, this one neither checks nor sets isPerformingTask. Its choices
     * depend on the main data type and on filtersArray.
     */
    public void tapChartType(View v)
    {
        int[] availableTypes = CustomReport.availibleChartTypeForReportMainDataType(mainDataType, filtersArray);
        int sIndex = 0;
        for (int index = 0; index < availableTypes.length; index++)
        {
            if (availableTypes[index] == chartType)
            {
                sIndex = index;
            }
        }
        String[] availableTypesString = new String[availableTypes.length];
        for (int item = 0; item < availableTypes.length; item++)
        {
            String name = buttonNameForChartType(availableTypes[item]);
            availableTypesString[item] = name;
        }

        actionSheetChartType = new ActionSheetLikeViewButtons(getContext());

        actionSheetChartType.setButtonTitles(availableTypesString);
        actionSheetChartType.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheetChartType.setSelectedIndex(sIndex);
        actionSheetChartType.setOnActionSheetListener(this);
        actionSheetChartType.setTag("CUSTOM");

        this.dialog = new AlertDialog.Builder(getContext()).
                setTitle(R.string.LBL_REPORT_CHART_TYPE).
                setView(actionSheetChartType).
                show();

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * The columns sheet opens with no preselected entry. Its choices come from the same
     * CustomReport call that the handler uses to map the index.
     */
    public void tapColsDataType(View v)
    {
        if (isPerformingTask)
        {
            return;
        }
        isPerformingTask = true;

        ArrayList<Integer> array = CustomReport.availableRowsDataTypesOptionsForPredefinedReportType(currentlySelectedOptions);

        ArrayList<String> availableTypesString = new ArrayList<String>();
        for (Integer option : array)
        {
            String name = buttonNameForRowsDataTypePeriod(option.intValue());
            availableTypesString.add(name);
        }

        actionSheetCols = new ActionSheetLikeViewButtons(getContext());

        actionSheetCols.setButtonTitles(availableTypesString);
        actionSheetCols.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheetCols.setOnActionSheetListener(this);
        actionSheetCols.setTag("CUSTOM");

        this.dialog = new AlertDialog.Builder(getContext()).
                setTitle(R.string.LBL_COLUMNS).
                setView(actionSheetCols).
                show();

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Offers five main data types. The numbers in availableTypes line up by index with the titles
     * below and with mainDataTypesArray in the sheet handler.
     */
    public void tapMainDataType(View v)
    {
        if (isPerformingTask)
        {
            return;
        }
        isPerformingTask = true;

        actionSheetMainDataType = new ActionSheetLikeViewButtons(getContext());
        int[] availableTypes = { 1, 2, 4, 16, 64};
        int sIndex = 0;
        for (int index = 0; index < availableTypes.length; index++)
        {
            if (availableTypes[index] == mainDataType)
            {
                sIndex = index;
            }
        }

        actionSheetMainDataType.setButtonTitles( new int[]
                { R.string.LBL_ACCOUNTS,
                        R.string.LBL_BUDGETS,
                        R.string.SETTINGS_TITLE_CATEGORIES,
                        R.string.SETTINGS_TITLE_PAYEES,
                        R.string.LBL_TAGS});
        actionSheetMainDataType.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheetMainDataType.setSelectedIndex(sIndex);
        actionSheetMainDataType.setOnActionSheetListener(this);
        actionSheetMainDataType.setTag("CUSTOM");

        this.dialog = new AlertDialog.Builder(getContext()).
                setTitle(R.string.LBL_REPORTS_REP_BY).
                setView(actionSheetMainDataType).
                show();

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });

    }

    /**
     * The current payees go to the picker as JSON under EXTRA_CHECK_PAYEES. onActivityResult
     * decodes the answer from the same key.
     */
    public void tapPayees(View v)
    {

        Intent intent = new Intent(getContext(), SelectPayeesViewActivity.class);

        intent.putExtra("lblTitle", getResources().getString(R.string.SETTINGS_TITLE_PAYEES));
        intent.putExtra("EXTRA_SHOW_SELECT_ALL_BUTTON", true);
        intent.putExtra("EXTRA_AUTO_FETCH_SORTED_ARRAY", true);

        String payeesJson = new Gson().toJson(payeesArray, ArrayList.class);
        intent.putExtra("EXTRA_CHECK_PAYEES", payeesJson);
        intent.putExtra("EXTRA_MULTISELECT", true);
        intent.putExtra("EXTRA_IS_SEARCH_VISIBLE", true);

        startActivityForResult(intent, SelectPayeesViewActivity.ACTIVITY_RESULT_PICK_PAYEE);

    }

    /**
     * Offers the periods that CustomReport allows for this report type and the current choices,
     * with the current period preselected. setPeriod applies the pick.
     */
    @Override
    public void tapPeriod(View v)
    {
        if (isPerformingTask)
        {
            return;
        }
        isPerformingTask = true;

        actionSheetPeriod = new ActionSheetLikeViewButtons(getContext());
        int[] periodArray = CustomReport.periodDateTypesForPredefinedReportType(predefinedReportType, currentlySelectedOptions);

        int sIndex = 0;
        for (int index = 0; index < periodArray.length; index++)
        {
            if (periodArray[index] == period)
            {
                sIndex = index;
            }
        }
        String[] periodStringArray = new String[periodArray.length];
        for (int item = 0; item < periodArray.length; item++)
        {
            String name = buttonNameForDatePeriod(periodArray[item]);
            periodStringArray[item] = name;
        }

        actionSheetPeriod.setButtonTitles(periodStringArray);
        actionSheetPeriod.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheetPeriod.setSelectedIndex(sIndex);
        actionSheetPeriod.setOnActionSheetListener(this);
        actionSheetPeriod.setTag("CUSTOM");

        this.dialog = new AlertDialog.Builder(getContext()).
                setTitle(R.string.LBL_REPORTS_FOR_PERIOD).
                setView(actionSheetPeriod).
                show();

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Mirror of tapColsDataType, for rows. The result goes through the rows branch of the sheet
     * handler.
     */
    public void tapRowsDataType(View v)
    {
        if (isPerformingTask)
        {
            return;
        }
        isPerformingTask = true;

        ArrayList<Integer> array = CustomReport.availableRowsDataTypesOptionsForPredefinedReportType(currentlySelectedOptions);

        ArrayList<String> availableTypesString = new ArrayList<String>();
        for (Integer option : array)
        {
            String name = buttonNameForRowsDataTypePeriod(option.intValue());
            availableTypesString.add(name);
        }

        actionSheetRows = new ActionSheetLikeViewButtons(getContext());

        actionSheetRows.setButtonTitles(availableTypesString);
        actionSheetRows.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheetRows.setOnActionSheetListener(this);
        actionSheetRows.setTag("CUSTOM");

        this.dialog = new AlertDialog.Builder(getContext()).
                setTitle(R.string.LBL_ROWS).
                setView(actionSheetRows).
                show();

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                                         {
                                             @Override
                                             public void onDismiss(DialogInterface dialogInterface)
                                             {
                                                 isPerformingTask = false;
                                                 dialog.dismiss();
                                             }
                                         }
        );
    }

    /**
     * Lists the filters that can still be added. InnerAdapter uses the same call to decide whether
     * the add-filter row appears, and the sheet handler uses it to map the picked index.
     */
    public void tapAddFilter(View v)
    {
        if (isPerformingTask)
        {
            return;
        }

        isPerformingTask = true;

        ArrayList<Integer> openArray = CustomReport.availableAdditionalFiltersOptionsForVisibleOptions(currentVisibleOptions, predefinedReportType, currentlySelectedOptions);

        ArrayList<String> availableTypesString = new ArrayList<String>();
        for (Integer option : openArray)
        {
            String name = buttonNameForAdditionalFilter(option.intValue());
            availableTypesString.add(name);
        }

        actionSheetFilter = new ActionSheetLikeViewButtons(getContext());

        actionSheetFilter.setButtonTitles(availableTypesString);
        actionSheetFilter.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheetFilter.setOnActionSheetListener(this);
        actionSheetFilter.setTag("CUSTOM");

        this.dialog = new AlertDialog.Builder(getContext()).
                setTitle(R.string.LBL_ADD_FILTER).
                setView(actionSheetFilter).
                show();

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                                         {
                                             @Override
                                             public void onDismiss(DialogInterface dialogInterface)
                                             {
                                                 isPerformingTask = false;
                                                 dialog.dismiss();
                                             }
                                         }
        );
    }

    /**
     * The order matters here. The arguments are read before initComponents, which titles sections
     * by report type. tabLayout and the buttons exist before setDefaultValues runs the setters.
     * The adapter is created last, after the defaults are in place.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_create_custom_report_activity, container, false);


        btnDone = (ImageButton) view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        // Selecting tab 1 includes bills and tab 0 excludes them, matching the index that
        // setIncludeBills selects.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.isSelected()) {
                    setIncludeBills(tab.getPosition() == 1);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        View backButton = view.findViewById(R.id.btnBack);
        backButton.setOnClickListener(v -> getActivity().onBackPressed());

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        String tempHelpLblKey = null;

        // Without arguments, the report type and options stay at 0 and no analytics screen name is
        // set.
        Bundle bundle = this.getArguments();
        if ( bundle != null ) {
            predefinedReportType = bundle.getInt(EXTRA_REPORT_TYPE);
            predefinedReportOptions = bundle.getInt(EXTRA_REPORT_TYPE_OPTIONS);
            tempHelpLblKey = CustomReport.reportNameForPredefinedReportTypeUnlocalized(predefinedReportType, predefinedReportType);
        }

        if (tempHelpLblKey != null) {
            AppDelegate.getAnalyticsTracker().setScreenName(tempHelpLblKey);
        }

        // Must run after the report type is known and before setDefaultValues, because the setters
        // write into the views it looks up.
        initComponents(inflater, view);

        this.optionsTableView = (ListView)view.findViewById(R.id.optionsTableView);
        optionsTableView.setDivider(null);
        optionsTableView.setCacheColorHint(this.getResources().getColor(R.color.color_tblCacheColorHint));
        // A 1dp footer with the form container background closes the list visually.
        View footer = new View(getContext());
        footer.setBackgroundResource(R.drawable.form_control_container);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) GraphicsHelper.pxFromDp(getContext(), 1)));
        this.optionsTableView.addFooterView(footer);

        lblTitle.setText(String.format("%s:\n%s", getResources().getString(R.string.LBL_GENERATE_REPORT), getResources().getString(CustomReport.reportNameForPredefinedReportType(this.predefinedReportType, this.predefinedReportOptions))));

        // On a later view for the same fragment instance, the stored fields are kept and only the
        // include-bills tab is synced to them.
        if (!defaultValuesSet) {
            setDefaultValues();
            defaultValuesSet = true;
        } else {
            setIncludeBills(includeBills);
        }

        // The adapter is created after the defaults, so its first layout uses the mask those
        // setters computed.
        this.optionsTableView.setAdapter(adapter = new InnerAdapter(getContext(), 0));
        return view;
    }

    /**
     * Sets the starting main data type, side, rows and columns, group switch and include-bills
     * choice. The other options get their defaults lazily, as their rows are drawn.
     */
    private void setDefaultValues()
    {
        Object tempValue = CustomReport.defaultValueForReportOption(CustomReport.CustomReportVisibleOptions.CustomReportMainDataTypeOptionVisible, predefinedReportType, predefinedReportOptions, currentlySelectedOptions);
        if (tempValue instanceof Integer)
        {
            setMainDataType(((Integer) tempValue).intValue());
        }

        // The first call always records the expense side. The checks below may then switch to
        // income according to predefinedReportOptions.
        setIsExpense(true);

        if (predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories || predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees || predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareTags)
        {
            setIsExpense(predefinedReportOptions == 1);
        }
        else if ( predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoryOverTime || predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTime || predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTime )
        {
            setIsExpense( predefinedReportOptions == 1 );
        }
        else if ( predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCategoriesOverTimeSpreadsheet || predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypePayeesOverTimeSpreadsheet || predefinedReportType == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeTagsOverTimeSpreadsheet )
        {
            setIsExpense( predefinedReportOptions == 1 );
        }

        // Spreadsheet main types customize the rows and columns rows right away, so keys 2 and 8
        // hold a choice before any row that depends on them is drawn.
        if (this.mainDataType == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses || this.mainDataType == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes) {
            customizeOptionView(rowsDataTypeViewSection, CustomReport.CustomReportVisibleOptions.CustomReportRowsDataTypeOptionVisible);
            customizeOptionView(colsDataTypeViewSection, CustomReport.CustomReportVisibleOptions.CustomReportColsDataTypeOptionVisible);
        }

        this.noneCategorySelected = true;

        boolean defaultGrouped = true;
        // Only the switch is checked here. The groupGraphChartLines field and its map entry are
        // written when setGroupGraphChartLines runs.
        groupGraphChartViewSwitch.setChecked(defaultGrouped);

        // The default can arrive as an Integer, where 1 means include, or as a Boolean. Any other
        // type leaves include-bills unset.
        tempValue = CustomReport.defaultValueForReportOption(CustomReport.CustomReportVisibleOptions.CustomReportIncludeBillsOptionVisible, predefinedReportType, predefinedReportOptions, currentlySelectedOptions);
        boolean includeBills = false;
        if (tempValue instanceof Integer)
        {
            includeBills = ((Integer) tempValue).intValue() == 1;
            setIncludeBills(includeBills);
        }
        else if (tempValue instanceof Boolean)
        {
            includeBills = ((Boolean) tempValue).booleanValue();
            setIncludeBills(includeBills);
        }
    }

    /**
     * Presents the options as one flat list made of three consecutive sections: visible options,
     * added filters, and a single add-filter row. Every count and position is recomputed from the
     * fragment's state on each call.
     */
    private class InnerAdapter extends ArrayAdapter<Object>
    {
        public InnerAdapter(Context context, int resource)
        {
            super(context, resource);
        }

        /**
         * The total is recomputed on every call, so it follows changes to currentVisibleOptions
         * and additionalFiltersArray without a separate notification.
         */
        @Override
        public int getCount()
        {
            return totalPossibleNumberOfVisibleOptions();
        }

        /**
         * Counts the set bits of the visible mask after removing the add-filter and include-bills
         * bits; include-bills uses the tabs instead of a row. For example, 0b1011 counts 3. An
         * empty mask runs the loop once and gives 0.
         */
        private int section1NoItems()
        {
            int visibleOptions = currentVisibleOptions;
            visibleOptions = CustomReport.REMOVE_VISIBLE_OPTION_FROM(visibleOptions, CustomReport.CustomReportVisibleOptions.CustomReportAddFilterOptionVisible);
            visibleOptions = CustomReport.REMOVE_VISIBLE_OPTION_FROM(visibleOptions, CustomReport.CustomReportVisibleOptions.CustomReportIncludeBillsOptionVisible);

            int noItems = 0;
            do
            {
                noItems += visibleOptions & 1;
                visibleOptions = visibleOptions >> 1;
            }
            while (visibleOptions != 0);

            return noItems;
        }

        private int section2NoItems()
        {
            return additionalFiltersArray.size();
        }

        /**
         * The add-filter row exists only when the mask contains the add-filter option and
         * CustomReport still offers at least one filter to add.
         */
        private int section3NoItems()
        {
            return (currentVisibleOptions & CustomReport.CustomReportVisibleOptions.CustomReportAddFilterOptionVisible) != 0 ?
                    (CustomReport.availableAdditionalFiltersOptionsForVisibleOptions(currentVisibleOptions, predefinedReportType, currentlySelectedOptions).size() > 0 ? 1 : 0) :
                    0;
        }

        private int totalPossibleNumberOfVisibleOptions()
        {
            int noItems = 0;
            noItems += section1NoItems();
            noItems += section2NoItems();
            noItems += section3NoItems();

            return noItems;
        }

        /**
         * Positions from 0 to n1-1 are section 0, the next n2 positions are section 1, and the
         * next n3 are section 2. For example, with 5, 2 and 1 items, position 6 is section 1 and
         * position 7 is section 2. Positions past the end fall back to section 0.
         */
        private int sectionForIndexPath(int indexPath)
        {
            int index = indexPath;
            int noSec1Items = section1NoItems();
            int sec1Range = noSec1Items;

            int noSec2Items = section2NoItems();
            int sec2Range = noSec1Items + noSec2Items;

            int noSec3Items = section3NoItems();
            int sec3Range = noSec1Items + noSec2Items + noSec3Items;

            int result = 0;

            if (index >= sec1Range && index < sec2Range)
            {
                result = 1;
            }
            else if (index >= sec2Range && index < sec3Range)
            {
                result = 2;
            }

            return result;
        }

        /**
         * setOptionView has just emptied the cell and added the option view, so child 0 is that
         * option view. Filter cells then get a delete icon and a left margin for it.
         */
        private void setIsFilterCell(RelativeLayout view, boolean isFilter, int position)
        {

            if (isFilter)
            {
                ImageView removeImgView = new ImageView(getContext());
                removeImgView.setId(R.id.click_remove);
                removeImgView.setImageResource(R.drawable.delete_round_icon);
                removeImgView.setPadding((int) GraphicsHelper.pxFromDp(getContext(), 5), 0, (int) GraphicsHelper.pxFromDp(getContext(), 2), 0);
                removeImgView.setTag(Integer.valueOf(position));
                removeImgView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The filter index is computed when the icon is tapped, as the position
                        // minus the current number of section 0 rows. For example, with 4 visible
                        // options, position 5 removes filter index 1.
                        ArrayList<Integer> additionListParam = additionalFiltersArray;
                        ArrayList<Integer> additionList = new ArrayList<>(additionListParam);
                        additionList.remove(position - section1NoItems());
                        if (additionList.size() != additionListParam.size())
                        {
                            setAdditionalFiltersArray(additionList,true);
                        }
                    }
                });
                // The icon takes a 31dp by 44dp slot, and the option view is shifted right by the
                // same 31dp so the two do not overlap.
                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams((int) GraphicsHelper.pxFromDp(getContext(), 31), (int) GraphicsHelper.pxFromDp(getContext(), 44));
                removeImgView.setLayoutParams(lParams);

                view.addView(removeImgView);

                View childView = view.getChildAt(0);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) childView.getLayoutParams();
                params.leftMargin = (int) GraphicsHelper.pxFromDp(getContext(), 31);
                childView.setLayoutParams(params);
            }
            else if (view.findViewById(R.id.click_remove) != null)
            {
                view.findViewById(R.id.click_remove).setVisibility(View.GONE);
            }
        }

        /**
         * Turns a list position into an option bit. In section 0 it returns the bit of the
         * (position+1)-th set bit in the mask, in section 1 the stored filter, and in section 2
         * the add-filter option.
         */
        private int optionForIndexPath(int indexPath)
        {
            int option = 0;
            int sectionIndex = sectionForIndexPath(indexPath);
            if (sectionIndex == 0)
            {
                int visibleOptions = currentVisibleOptions;
                visibleOptions = CustomReport.REMOVE_VISIBLE_OPTION_FROM(visibleOptions, CustomReport.CustomReportVisibleOptions.CustomReportAddFilterOptionVisible);
                visibleOptions = CustomReport.REMOVE_VISIBLE_OPTION_FROM(visibleOptions, CustomReport.CustomReportVisibleOptions.CustomReportIncludeBillsOptionVisible);

                int optionShift = 0;
                int currentRow = 0;
                // Scans the bits upward, counting set bits, until the count reaches position + 1.
                // For example, with mask 0b10110 and position 1, the scan stops after bit 2, so
                // the option is 1 << 2 = 4.
                do
                {
                    if ((visibleOptions & (1 << optionShift)) != 0)
                    {
                        currentRow += 1;
                    }

                    optionShift += 1;
                }
                while ((currentRow - 1 != indexPath) && optionShift < 64);

                option = 1 << (optionShift-1);
            }
            else if (sectionIndex == 1)
            {
                option = additionalFiltersArray.get(indexPath - section1NoItems());
            }
            else if (sectionIndex == 2)
            {
                // When nothing can be added any more, the option stays 0.
                boolean canAddOption =
                        CustomReport.availableAdditionalFiltersOptionsForVisibleOptions(currentVisibleOptions, predefinedReportType,
                                                                                        currentlySelectedOptions).size() > 0 ? true : false;

                if (canAddOption)
                {
                    option = currentVisibleOptions & CustomReport.CustomReportVisibleOptions.CustomReportAddFilterOptionVisible;
                }
            }

            return option;
        }

        /**
         * Drawing a cell customizes its option view, which can store defaults and call setters.
         * Rows that have not yet been drawn may therefore still lack values in the map.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RelativeLayout cellView = (RelativeLayout) convertView;
            if (cellView == null)
            {
                cellView = new RelativeLayout(getContext());
                cellView.setBackgroundColor(getResources().getColor(R.color.white));
            }

            View optView = optionViewForOption(optionForIndexPath(position));
            setOptionView(cellView, optView);

            // Section 0 cells collapse to height 0 when their option is not in the visible options,
            // while added filter cells are always shown; the add-filter row always gets a fixed 44dp.
            if (sectionForIndexPath(position) != 2)
            {
                int newHeight = (sectionForIndexPath(position) == 1 || CustomReport.OPTION_ON(currentVisibleOptions, optionForIndexPath(position)) != 0) ? AbsListView.LayoutParams.WRAP_CONTENT : 0;
                cellView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, newHeight));

                setIsFilterCell(cellView, sectionForIndexPath(position) == 1, position);
            }

            if (sectionForIndexPath(position) == 2)
            {
                cellView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) GraphicsHelper.pxFromDp(getContext(), 44)));
            }

            return cellView;
        }

    }

    /**
     * Routes each picker result to its setter by request code. The category branches also
     * recompute the "none" flags and clear isPerformingTask, which tapCategories and
     * tapCategoriesAdditional had set.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data)
    {
        if (reqCode == AccountsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_ACCOUNTS)
        {
            if (resCode == Activity.RESULT_OK)
            {
                if (data.hasExtra("checkAccounts"))
                {
                    setAccountsArray((ArrayList<Account>) data.getSerializableExtra("checkAccounts"));
                }
            }
        }
        else if (reqCode == SelectCategoriesFlatFragment.ACTIVITY_RESULT_PICK_CATEGORIES)
        {
            if (resCode == Activity.RESULT_OK)
            {
                if (data.hasExtra("checkedCategoriesArray"))
                {
                    setCategoriesArray((ArrayList<Category>) data.getSerializableExtra("checkedCategoriesArray"));
                }

                // The none flag follows the resulting selection: it is true only if an entry with
                // exactly the uncategorized name is present.
                noneCategorySelected = false;
                for (Category category : categoriesArray)
                {
                    if (category.getName().equals(getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS)))
                    {
                        noneCategorySelected = true;
                        break;
                    }
                }

            }
            isPerformingTask = false;
        }
        else if (reqCode == SelectCategoriesFlatFragment.ACTIVITY_RESULT_PICK_CATEGORIES_ALTERNATIVE)
        {
            if (resCode == Activity.RESULT_OK)
            {
                if (data.hasExtra("checkedCategoriesArray"))
                {
                    setCategoriesAdditionalArray((ArrayList<Category>) data.getSerializableExtra("checkedCategoriesArray"));
                }
                noneCategoryAdditionalSelected = false;
                for (Category category : categoriesAdditionalArray)
                {
                    if (category.getName().equals(getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS)))
                    {
                        noneCategoryAdditionalSelected = true;
                        break;
                    }
                }
            }
            isPerformingTask = false;
        }
        else if (reqCode == SelectPayeesViewActivity.ACTIVITY_RESULT_PICK_PAYEE)
        {
            if (resCode == Activity.RESULT_OK)
            {
                if (data.hasExtra("EXTRA_CHECK_PAYEES"))
                {
                    // Decodes the JSON list of payees that tapPayees sent, using a TypeToken so
                    // Gson builds Payee objects.
                    Type listType = new TypeToken<List<Payee>>() {}.getType();
                    String request = data.getStringExtra("EXTRA_CHECK_PAYEES");

                    setPayeesArray((ArrayList<Payee>)new Gson().fromJson(request, listType));
                }
            }
        }
        else if (reqCode == BudgetsListTableViewSelectorActivity.ACTIVITY_RESULT_PICK_BUDGETS)
        {
            if (resCode == Activity.RESULT_OK)
            {
                if (data.hasExtra("checkBudgets"))
                {
                    setBudgetsArray((ArrayList<Budget>) data.getSerializableExtra("checkBudgets"));
                }
            }
        }
        else if (data != null && data.hasExtra("showScheduledView"))
        {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().onBackPressed();

        } else if (reqCode == SelectTagsViewActivity.ACTIVITY_RESULT_PICK_TAGS)
        {
            if (resCode == Activity.RESULT_OK && data != null && data.hasExtra("EXTRA_ITEMS"))
            {
                // callingTagsFieldId chooses between the tags field and the tags-predicate field.
                // A result with an unknown or missing id is ignored.
                TransactionTagsField tagsSectionView = null;
                if (data.getIntExtra("callingTagsFieldId", -1) == R.id.tagsSectionView)
                {
                    tagsSectionView = this.tagsSectionView;
                }
                else if (data.getIntExtra("callingTagsFieldId", -1) == R.id.tagsPredicateSectionView)
                {
                    tagsSectionView = this.tagsPredicateSectionView;
                }

                if (tagsSectionView != null)
                {
                    ArrayList<Tag> tagsArr = (ArrayList<Tag>)data.getSerializableExtra("EXTRA_ITEMS");
                    ArrayList<String> tagsNames = new ArrayList<String>();
                    for (Tag tag: tagsArr)
                    {
                        tagsNames.add(tag.getName());
                    }

                    tagsSectionView.setTagsNames(tagsNames);
                }
            }
        }
        else
        {
            super.onActivityResult(reqCode, resCode, data);
        }
    }

    /**
     * A null list shows an empty field, but null is still stored under key 2048. Only the names go
     * to the field; getTagsArray turns them back into tags.
     */
    private void setTagsArray(ArrayList<Tag> array)
    {
        ArrayList<String> tagNames = new ArrayList<String>();
        if (array != null)
        {
            for (Tag tag:array)
            {
                tagNames.add(tag.getName());
            }
        }
        currentlySelectedOptions.put(2048, array);
        tagsSectionView.setTagsNames(tagNames);
        reloadTableData();
    }

    /**
     * Stores the predicate text as it was given under key 4096. The field shows only the tag-name
     * tokens parsed from it, as an existing comment notes.
     */
    private void setTagsPredicateString(String thePredicateString)
    {
        currentlySelectedOptions.put(4096, thePredicateString);

        ArrayList<TagsPredicateToken> tokens = TagsPredicate.parseNamesBasedTagsPredicateString(thePredicateString);
        ArrayList<String> tagNames = new ArrayList<>();
        for (TagsPredicateToken t: tokens)
        {
            // 7: tag name token
            if (t.getTokenType() == TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenTagName)
            {
                tagNames.add(t.getTokenValue());
            }
        }

        tagsPredicateSectionView.setTagsNames(tagNames);

        reloadTableData();

    }

    /**
     * Rebuilds an OR predicate from the names currently in the predicate field.
     */
    private String getTagsPredicateString()
    {
        return TagsPredicate.ORPredicateStringFromTagsNames(tagsPredicateSectionView.getTagsNames());
    }

    /**
     * Resolves each name in the tags field through ObdeTraManager, keeping the order of the field.
     */
    private ArrayList<Tag> getTagsArray()
    {
        ArrayList<Tag> tagsArr = new ArrayList<>();
        ObdeTraManager mWManager = ObdeTraManager.sharedManager();
        for (String tagName: tagsSectionView.getTagsNames())
        {
            tagsArr.add(mWManager.tagWithName(tagName));
        }

        return tagsArr;
    }

    /**
     * Stores a new copy, so later edits to the caller's list do not change the filters. A null
     * list means no filters. The map under key 262144 holds that same copy.
     */
    private void setAdditionalFiltersArray(ArrayList<Integer> filters, boolean reloadData)
    {
        if (filters != null)
        {
            additionalFiltersArray = new ArrayList<Integer>(filters);
        }
        else
        {
            additionalFiltersArray = new ArrayList<Integer>();
        }
        currentlySelectedOptions.put(262144, additionalFiltersArray);

        if (reloadData)
        {
            reloadTableData();
        }
    }

    /**
     * Dispatches by the view's String tag. A view without a tag is ignored, and an unknown tag is
     * printed and logged.
     */
    @Override
    public void onClick(View v)
    {
        String vTag= (String) v.getTag();
        if ( vTag == null) {
            return;
        }
        if (vTag.equals("tapMainDataType"))
        {
            tapMainDataType(v);
        }
        else if (vTag.equals("tapAccount"))
        {
            tapAccount(v);
        }
        else if (vTag.equals("tapBudget"))
        {
            tapBudget(v);
        }
        else if (vTag.equals("tapCategories"))
        {
            tapCategories(v);
        }
        else if (vTag.equals("tapCategoriesAdditional"))
        {
            tapCategoriesAdditional(v);
        }
        else if (vTag.equals("tapPayees"))
        {
            tapPayees(v);
        }
        else if (vTag.equals("tapChartType"))
        {
            tapChartType(v);
        }
        else if (vTag.equals("tapPeriod"))
        {
            tapPeriod(v);
        }
        else if (vTag.equals("tapBreakPeriod"))
        {
            tapBreakPeriod(v);
        }
        else if (vTag.equals("tapExpenses"))
        {
            tapExpenses(v);
        }
        else if (vTag.equals("tapIncomes"))
        {
            tapIncomes(v);
        }
        else if (vTag.equals("tapFromDate"))
        {
            tapFromDate(v);
        }
        else if (vTag.equals("tapToDate"))
        {
            tapToDate(v);
        }
        else if (vTag.equals("tapColsDataType"))
        {
            tapColsDataType(v);
        }
        else if (vTag.equals("tapRowsDataType"))
        {
            tapRowsDataType(v);
        }
        else if (vTag.equals("tapAddFilter"))
        {
            tapAddFilter(v);
        }
        else if (vTag.equals("tapDone"))
        {
            tapDone();
        }
        else
        {
            System.out.println("unknown field/button with tag:"+vTag);
            Log.e("create-report", "unknown field/button with tag:" + vTag);
        }
    }

    /**
     * Keeps the map in step while the user edits a tags field: tags are resolved from their names,
     * and predicate names become an OR predicate string. The table is not reloaded here.
     */
    @Override
    public void dialogFieldDidChanged(DialogFieldView dialogFieldView)
    {
        if (dialogFieldView == tagsSectionView)
        {
            ArrayList<Tag> tagsArray = ObdeTraManager.sharedManager().tagsWithNames(tagsSectionView.getTagsNames());
            currentlySelectedOptions.put(2048, tagsArray);
        }
        else if (dialogFieldView == tagsPredicateSectionView)
        {
            String tagsPredicateString= TagsPredicate.ORPredicateStringFromTagsNames(tagsPredicateSectionView.getTagsNames());
            currentlySelectedOptions.put(4096, tagsPredicateString);
        }
    }

    @Override
    public boolean dialogFieldWillChange(DialogFieldView dialogFieldView)
    {
        return false;
    }
}
