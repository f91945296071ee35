package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewData;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.CategoryDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgetBalanceDisplayMode;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgets;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByDatesRange;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByBudgets;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByDatesRanges;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.MWColorHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A saved report definition that builds a transaction group tree and chart series from its date
 * range, breakdown period, chart type and transaction filters.
 */
public class CustomReport extends SyncObject implements Serializable {
    public String currencyName;
    public TransactionsGroup transactionsRootGroup;
    private Date fromDate;
    private Date toDate;
    public ChartViewData chartViewData = new ChartViewData();
    /**
     * The equality with the budget's own duration units is checked as well, so a matching
     * breakdown takes the same one-level path as 15.
     */
    private Integer breakdownPeriod = 0; // unit by which the report period is broken down; 15 means breaking down by the budget's own periods
    private Integer chartType = 0;

    /**
     * When false, the single-budget bar chart keeps only the transactions that the budget balance
     * display mode filter lets through.
     */
    private Boolean includeSheduledTransactions = NumberHelper.boolNumber(false);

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
        if (transactionFilter.getFilterObjectsArray() != null && transactionFilter.getFilterObjectsArray().size() == 1 && chartType == 2) //one budget but show as BAR CHART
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
            boolean showLabelsAsDays = NumberHelper.boolNumber(budget.getDuration() == 1 || (budget.getDuration() == 7 && budget.getDurationUnits() == 5)); // for daily budgets or weekly on week days, we actually show labels as days instead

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
            if ((breakdownPeriod == 15) ||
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

            ((TransactionsGrouperByDatesRanges) transactionGrouper).groupByObjects = new ArrayList<>(breakdownPeriodCustomDatesRanges);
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
            if (chartType == 2 && breakdownPeriod == 15) // budget period display option with bar chart type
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
            } else if (chartType == 2 && breakdownPeriod == 15) // budget period display option with bar chart type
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
            } else if (chartType == 2) { //bar chart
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
                        if (transaction.transactionType() == 16) {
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
}
