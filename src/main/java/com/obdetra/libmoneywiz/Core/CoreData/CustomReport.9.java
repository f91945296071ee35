package com.obdetra.libmoneywiz.Core.CoreData;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewData;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccountBalanceDisplayMode;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByDatesRange;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByPayees;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByDatesRanges;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByPayee;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.MWColorHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CustomReport extends SyncObject implements Serializable {
    public String currencyName;
    private Date fromDate;
    private Date toDate;

    public ChartViewData chartViewData = new ChartViewData();
    private Integer breakdownPeriod = 0;
    private Integer mainDataType = 0;
    private Integer chartType = 0;
    private Boolean includeSheduledTransactions = NumberHelper.boolNumber(false);
    public TransactionsGroup transactionsRootGroup;

    private void generateReportForMainDataTypePayees() throws Exception {
        // Filter transactions using the report's filters
        User user = getUser();
        // The third argument is true only when mainDataType is 16. The same value also flips the
        // sign of amounts in the chart below.
        List<Transaction> filteredTransactionsByAccounts = filteredTransactionsForUser(user, convertByteArrayToArrayList(getFiltersArray()), mainDataType == 16);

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
        if (chartType == 2 && breakdownPeriod == 0) {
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
                if (mainDataType == 16)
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

                if (this.chartType == 2) {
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
                    if (mainDataType == 16) {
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
                    if (mainDataType == 16) {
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

        } else if (chartType == 2) {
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

                if (this.chartType == 2) {
                    chartSeries.seriesXValue = datesArray;
                }


                if (group.getParentGroup() != null) {
                    double groupAbsoluteValue = Math.abs(group.getGroupAmount());
                    List<Double> xValue = groupAmounbsoluteAmount != 0 ? Arrays.asList((groupAbsoluteValue * 2 * Math.PI / parentGroupAbsoluteAmount) * parentSeriesHorizontalValue) : Arrays.asList(0.);
                    chartSeries.seriesXValue = (List<Double>) (Object) xValue;
                    if (mainDataType == 16) {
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
                        if (mainDataType == 16) {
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

}
