/*
 * Supplies a bar chart from a custom report's chart data. setReport stores the report and derives
 * the breakdown period, a date format for periods and an info-panel label format; the getters then
 * read series from report.chartViewData, so setReport has to come first. Some getters use fixed
 * positions: the second series holds limits, and the third holds period dates and labels.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByBudgets;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomReportBarChartViewDataSource extends DateNumberChartViewDataSource {

    private String breakDownPeriodsDateFormat;
    private int breakDownPeriod;
    private String infoPanelLabelFormat;


    @Override
    public HashMap<String, Object> dataSourcesAttributes(int dataSourceIndex) {
        // Returns the formats and period computed in setReport, plus the currency of the series at
        // the given index; an index past the end of the list throws.
        ChartViewDataSeries series = report.chartViewData.seriesArray.get(dataSourceIndex);

        HashMap<String, Object> result = new HashMap<String, Object>();

        result.put("PERIODS_DATE_FORMAT", breakDownPeriodsDateFormat);
        result.put("INFO_PANEL_LABEL_FORMAT", infoPanelLabelFormat);
        result.put("BREAK_DOWN_PERIOD", breakDownPeriod);
        result.put("CURRENCY_NAME", series.currencyName);

        return result;
    }

    @Override
    public int dataSourcesCount() {
        if (report.chartViewData.seriesArray == null) return 0;

        return report.chartViewData.seriesArray.size();
    }

    @Override
    public ArrayList<?> datesArray(int dataSourceIndex) {
        ArrayList<Object> result = new ArrayList<Object>();

        // Each guard returns an empty list rather than failing when the report or its data is
        // missing; the X values are copied into a new list, so callers can change it without
        // touching the series.
        if (report != null && report.chartViewData != null && report.chartViewData.seriesArray != null) {
            ChartViewDataSeries serie = report.chartViewData.seriesArray.get(dataSourceIndex);
            if (serie == null) {
                return result;
            }

            for (Object obj : serie.seriesXValue) {
                result.add(obj);
            }
        }

        return result;
    }

    @Override
    public List<?> limitsArray(int dataSourceIndex) {
        // Limits always come from the second series, whatever index is asked for.
        return report.chartViewData.seriesArray.get(1).seriesYValue;
    }

    @Override
    public ArrayList<Double> numbersArray(int dataSourceIndex) throws ArrayIndexOutOfBoundsException, NullPointerException {
        ArrayList<Double> result = new ArrayList<Double>();
        ChartViewDataSeries series = report.chartViewData.seriesArray.get(dataSourceIndex);
        for (Object sumObj : series.seriesYValue) {
            result.add((Double) sumObj);
        }
        // One extra 0.0 follows the Y values, so Y values [5.0, 3.0] give [5.0, 3.0, 0.0].
        result.add(0.0);

        return result;
    }

    @Override
    public List<?> periodDatesArray(int dataSourceIndex) {
        // Period dates are the Y values of the third series, and its X values serve as the labels
        // in periodLabelsArray.
        return report.chartViewData.seriesArray.get(2).seriesYValue;
    }

    public List<?> periodLabelsArray(int dataSourceIndex) {
        return report.chartViewData.seriesArray.get(2).seriesXValue;
    }

    @Override
    public void setReport(CustomReport report) {
        this.report = report;
        this.breakDownPeriodsDateFormat = null;
        // The chosen budget is the first of the user's budgets whose GID appears in the budget
        // filter's objects; with no filter, or no match, it stays null.
        TransactionsFilterByBudgets budgetFilter = (TransactionsFilterByBudgets) this.report.getTransactionFilterOfClass(TransactionsFilterByBudgets.class);
        Budget budget = null;
        if (budgetFilter != null)
            for (Budget b : this.report.getUser().getBudgets())
                if (budgetFilter.getFilterObjectsArray() != null && budgetFilter.getFilterObjectsArray().contains(b.getGID())) {
                    budget = b;
                    break;
                }

        StringBuilder breakDownPeriodStr = new StringBuilder();
        breakDownPeriodStr.append(this.report.getBreakdownPeriod());
        StringBuilder periodsDateFormatStr = new StringBuilder();
        // The builders start with the breakdown period and an empty format, and are read back
        // after the call, so whatever the helper leaves in them becomes the period and the date
        // format.
        DateHelper.calculateApropriateDatesFromDate(this.report.getFromDate(), this.report.getToDate(), budget, breakDownPeriodStr, periodsDateFormatStr);
        this.breakDownPeriodsDateFormat = periodsDateFormatStr.toString();

        // If the builder's text is not an integer, parsing fails and the period stays -1.
        this.breakDownPeriod = -1;
        try {
            this.breakDownPeriod = Integer.parseInt(breakDownPeriodStr.toString());
        }
        catch (Exception e)
        {

        }

        this.infoPanelLabelFormat = null;
        // Years, months and weeks get date patterns for the info panel; any other breakdown period
        // leaves the format null.
        if (this.report.getBreakdownPeriod().intValue() == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodYears) {
            this.infoPanelLabelFormat = "yyyy";
        } else if (this.report.getBreakdownPeriod().intValue() == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodMonths) {
            this.infoPanelLabelFormat = "MMM, yyyy";
        } else if (this.report.getBreakdownPeriod().intValue() == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodWeeks) {
            this.infoPanelLabelFormat = "w, yyyy";
        }
    }

    public List<String> stackNamesArray() {
        List<String> stacks = null;
        // Uses the chart data's own stack names when present; otherwise returns the localized
        // income and expense labels, in that order.
        if (this.report.chartViewData.stackNamesArray != null) {
            stacks = this.report.chartViewData.stackNamesArray;
        }
        else {
            stacks = new ArrayList<String>();
            stacks.add(ObdeTraManager.sharedManager().LSTR("BTN_INCOMES"));
            stacks.add(ObdeTraManager.sharedManager().LSTR("BTN_EXPENSES"));
        }
        return stacks;
    }

}
