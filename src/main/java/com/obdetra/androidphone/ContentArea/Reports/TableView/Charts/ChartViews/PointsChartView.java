package com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartViews;

/**
 * Common base of the chart helpers that plot points or bars (date/number lines, bars, drilldown
 * bars); the command building itself lives in ChartViewDataHelper and the subclasses.
 */
public abstract class PointsChartView extends ChartViewDataHelper {
}
