/*
 * Feeds a stacked bar spreadsheet chart with one data source per top-level series. Per-index
 * getters return that series' dates, values, color and currency, while the label and stack-name
 * getters return the names of all series in list order. Every getter guards against missing chart
 * data; the date, number, period-date and color getters also guard against an index past the end,
 * returning an empty list or null.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomReportSpreadSheetBarChartViewDataSource extends DateNumberChartViewDataSource {


    @Override
    public int dataSourcesCount() {
        if (report.chartViewData == null || report.chartViewData.seriesArray == null)
            return 0;
        return report.chartViewData.seriesArray.size();
    }

    @Override
    public ArrayList<?> datesArray(int dataSourceIndex) {
        ArrayList<Date> result = new ArrayList<Date>();

        if (report.chartViewData == null || report.chartViewData.seriesArray == null || dataSourceIndex >= report.chartViewData.seriesArray.size())
            return result;

        ChartViewDataSeries series = report.chartViewData.seriesArray.get(dataSourceIndex);
        // The X values are copied into a new date list; the cast is unchecked, so elements that
        // are not Dates surface only when read.
        return new ArrayList<Date>((List<Date>) series.seriesXValue);
    }

    @Override
    public ArrayList<Double> numbersArray(int dataSourceIndex) {
        ArrayList<Double> result = new ArrayList<Double>();

        if (report.chartViewData == null || report.chartViewData.seriesArray == null || dataSourceIndex >= report.chartViewData.seriesArray.size())
            return result;

        ChartViewDataSeries series = report.chartViewData.seriesArray.get(dataSourceIndex);
        // Each Y value is cast to Double, so an element that is not a Double throws here.
        for (Object obj : series.seriesYValue) {
            result.add((Double) obj);
        }
        return result;
    }

    @Override
    public List<?> periodDatesArray(int dataSourceIndex) {
        if (report.chartViewData == null || report.chartViewData.seriesArray == null || dataSourceIndex >= report.chartViewData.seriesArray.size())
            return new ArrayList<Date>();

        // Unlike datesArray, this returns the series' own X list, not a copy.
        return report.chartViewData.seriesArray.get(dataSourceIndex).seriesXValue;
    }

    @Override
    public List<?> periodLabelsArray(int dataSourceIndex) {
        ArrayList<String> result = new ArrayList<String>();

        if (report.chartViewData == null || report.chartViewData.seriesArray == null)
            return result;

        // Labels ignore the index and hold one name per series, so series named Jan and Feb give
        // [Jan, Feb] for any index.
        for (ChartViewDataSeries series : report.chartViewData.seriesArray) {
            result.add(series.seriesName);
        }

        return result;
    }


    public HashMap<String, Object> dataSourcesAttributes(int dataSourceIndex) {
        HashMap<String, Object> result = new HashMap<String, Object>();

        if (report.chartViewData != null && report.chartViewData.seriesArray != null) {
            // Only the currency is reported, taken from the series at the given index.
            result.put("CURRENCY_NAME", report.chartViewData.seriesArray.get(dataSourceIndex).currencyName);
        }

        return result;
    }

    public Integer dataSourcesColor(int dataSourceIndex) {
        // Returns null when the index is past the end or there is no series list.
        if (report.chartViewData != null && report.chartViewData.seriesArray != null && dataSourceIndex < report.chartViewData.seriesArray.size()) {
            return report.chartViewData.seriesArray.get(dataSourceIndex).seriesColor;
        }
        return null;
    }

    public ArrayList<String> stackNamesArray() {
        ArrayList<String> stacks = new ArrayList<String>();
        // Returns the same names as periodLabelsArray, one per series, and an empty list when
        // there is no series list.
        if (report.chartViewData != null && report.chartViewData.seriesArray != null) {
            for (ChartViewDataSeries series : report.chartViewData.seriesArray) {
                stacks.add(series.seriesName);
            }
        }

        return stacks;
    }
}
