package com.obdetra.libmoneywiz.Core.CoreData;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewData;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccountBalanceDisplayMode;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTags;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByDatesRanges;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByTags;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.MWColorHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class CustomReport extends SyncObject implements Serializable {

    private Boolean includeSheduledTransactions = NumberHelper.boolNumber(false);

    private Date fromDate;
    private Date toDate;

    private Integer breakdownPeriod = 0;
    private Integer chartType = 0;
    public String currencyName;
    private Integer mainDataType = 0;

    public ChartViewData chartViewData = new ChartViewData();

    public TransactionsGroup transactionsRootGroup;

    private void generateReportForMainDataTypeTags() throws Exception {

        User userCurrent = getUser();
        // The last argument is true only when mainDataType is 64.
        List<Transaction> filteredTransactionsArray = filteredTransactionsForUser(userCurrent, convertByteArrayToArrayList(getFiltersArray()), (mainDataType.intValue() == 64));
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
        if (chartType.intValue() == 2 && breakdownPeriod.intValue() == 0) {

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
                if (this.chartType.intValue() == 2) {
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

                    if (mainDataType.intValue() == 64) {

                        // When mainDataType is 64, the amount is negated for display; the percent
                        // is left unchanged.
                        serie.seriesYValue = ArrayHelper.asList(-natavtvfde.getGroupAmount(), natavtvfde.getGroupAmountPercent());
                    } else {

                        serie.seriesYValue = ArrayHelper.asList(natavtvfde.getGroupAmount(), natavtvfde.getGroupAmountPercent());
                    }


                } else {

                    // A group without a parent, which is the root, spans the full circle.
                    serie.seriesXValue = ArrayHelper.asList(2 * Math.PI);

                    if (mainDataType.intValue() == 64) {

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


        } else if (chartType.intValue() == 2) {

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

                if (chartType.intValue() == 2) {
                    serie.seriesXValue = m_ApropriateDatesFrom;
                }

                if (natavtvfde.getParentGroup() != null) {

                    double proc = Math.abs(natavtvfde.getGroupAmount()) * (Math.PI * 2) / Math.abs(parentRootCircleSumOfAbsValues) * count;
                    serie.seriesXValue = (parentRootCircleSumOfAbsValues != 0) ? ArrayHelper.asList(proc) : ArrayHelper.asList(0.0);

                    if (mainDataType.intValue() == 64) {
                        serie.seriesYValue = ArrayHelper.asList(-natavtvfde.getGroupAmount(), natavtvfde.getGroupAmountPercent());
                    } else {

                        serie.seriesYValue = ArrayHelper.asList(natavtvfde.getGroupAmount(), natavtvfde.getGroupAmountPercent());
                    }
                } else {

                    serie.seriesXValue = ArrayHelper.asList(2 * Math.PI);

                    if (mainDataType.intValue() == 64) {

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

                    if (mainDataType.intValue() == 64) {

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
                            if (!showsMinusForNegativeValues && mainDataType.intValue() == 256) {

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
}
