/*
 * Feeds a line graph with one data source per top-level series of the report's chart data: X
 * values are read as dates, Y values as doubles, and the attributes carry the series' currency and
 * name.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CustomReportGraphChartViewDataSource extends DateNumberChartViewDataSource {

    @Override
    public HashMap<String, Object > dataSourcesAttributes(int dataSourceIndex) {
        ChartViewDataSeries series = report.chartViewData.seriesArray.get(dataSourceIndex);

        HashMap<String, Object > result = new HashMap<String, Object>();

        result.put("CURRENCY_NAME", series.currencyName);
        result.put("ACCOUNT_NAME", series.seriesName);
        // Always false here; the attribute is set without checking the series' values.
        result.put("IS_DATA_SOURCE_EMPTY", false);

        return result;
    }

    @Override
    public int dataSourcesCount() {
        // Any failure reaching the series list, such as a missing report or missing chart data,
        // yields 0 sources.
        try {
            return report.chartViewData.seriesArray.size();
        } catch (Exception e)  {
            return 0;
        }
    }

    @Override
    public ArrayList<Date> datesArray(int dataSourceIndex) {
        ChartViewDataSeries series = report.chartViewData.seriesArray.get(dataSourceIndex);

        ArrayList<Date> result = new ArrayList<Date>();
        for (Object dateObj : series.seriesXValue) {
            // Each X value must be a Date, otherwise the cast throws.
            result.add((Date) dateObj);
        }

        return result;
    }

    @Override
    public ArrayList<Double> numbersArray(int dataSourceIndex) throws ArrayIndexOutOfBoundsException, NullPointerException {
        ChartViewDataSeries series = report.chartViewData.seriesArray.get(dataSourceIndex);
        ArrayList<Double> result = new ArrayList<Double>();
        for (Object sumObj : series.seriesYValue) {
            result.add((Double) sumObj);
        }
        return result;
    }
}
