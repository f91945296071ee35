/*
 * Grouped pie data source that also keeps the report's chart data, read through getChartData.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;

public class DrilldownViewDataSource extends CustomReportGroupedPieChartViewDataSource{

    private ChartViewData chartData;


    public ChartViewData getChartData(){
        return chartData;
    }

    @Override
    public void setReport(CustomReport report) {
        // The chart data is captured before the inherited setReport runs.
        this.chartData = report.chartViewData;
        super.setReport(report);
    }
}
