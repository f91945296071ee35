package com.obdetra.libmoneywiz.Core.CoreData;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewData;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccountBalanceDisplayMode;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByDatesRange;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByCategoriesRecursive;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByDatesRanges;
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

/**
 * A syncable report definition that builds chart series and a grouped transaction tree from the
 * user's transactions, its filters, a date range and a chart type.
 */
public class CustomReport extends SyncObject implements Serializable {
    /**
     * mainDataType equal to this value marks an expense report. Expense amounts are then negated
     * in the chart Y values, and the category grouper is set to categoriesType 1. The value 8
     * selects categoriesType 2.
     */
    private static final int kMWDataTypeExpenses = 4;
    private Date fromDate;
    private Date toDate;

    public String currencyName;

    private Integer breakdownPeriod = 0;

    private Integer mainDataType = 0;

    private Integer chartType = 0;

    private Boolean includeSheduledTransactions = NumberHelper.boolNumber(false);

    public ChartViewData chartViewData = new ChartViewData();

    public TransactionsGroup transactionsRootGroup;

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

        if (this.chartType == 2 && this.breakdownPeriod != 0){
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
                if (this.chartType == 2){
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
                transactionsGrouperByCategoriesRecursive.categoriesType = 1;
            } else if (this.mainDataType == 8) {
                transactionsGrouperByCategoriesRecursive.categoriesType = 2;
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

                if (this.chartType == 2) {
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

}
