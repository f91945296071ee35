/*
 * Builds pie-slice lists from a report's series, keeping only leaf series. reloadData clears the
 * lists, sorts the top-level series when groupSortAttr is something other than "default", and
 * passes each one to fetchValuesFromSeries, which recurses through subseries and appends title,
 * color, value, angle and percent for each leaf. Every slice is then given parent -1, and
 * numbersArray returns the values from the last reload.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomReportPieChartViewDataSource extends PieChartViewDataSource {
    private ArrayList<Double> valuesArray;

    public CustomReportPieChartViewDataSource() {
        super();
        this.valuesArray = new ArrayList<Double>();
    }

    @Override
    public HashMap<String, Object> attributes() {

        HashMap<String, Object> result = new HashMap<String, Object>();

        // The currency comes from the report itself rather than from any series.
        result.put("CURRENCY_NAME", report.currencyName);

        return result;
    }

    public void fetchValuesFromSeries(ChartViewDataSeries chartViewDataSeries) {
        // A series with children adds nothing itself; its children, sorted the same way as the top
        // level, are visited in order, so A{B, C{D}} adds B then D.
        if (chartViewDataSeries.subSeries != null && chartViewDataSeries.subSeries.size() > 0) {
            List<ChartViewDataSeries> subSeries = null;

            if (chartViewDataSeries != null && chartViewDataSeries.subSeries != null) {
                subSeries = chartViewDataSeries.subSeries;
            }

            if (groupSortAttr != null && !groupSortAttr.equals("default")) {
                subSeries = ArrayHelper.sortChartViewDataSeries(subSeries, this.groupSortAttr, true);
            }
            for (ChartViewDataSeries subSerie : subSeries) {
                    fetchValuesFromSeries(subSerie);
            }

        } else {
            // Leaves always get a title and color, even when they have no values.
            this.titlesArray.add(chartViewDataSeries.seriesName);
            this.colorsArray.add(chartViewDataSeries.seriesColor);

            if ( chartViewDataSeries.seriesYValue != null && chartViewDataSeries.seriesYValue.size() > 0) {

                // Only types other than expense categories, expense payees and budgets keep the
                // signs of value and angle; the percent from the second Y value is negated either
                // way, so Y values [-40.0, -0.25] under expense categories give value 40.0 and
                // percent 0.25.
                if (report.getMainDataType().intValue() != CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses &&
                        report.getMainDataType().intValue() != CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses &&
                        report.getMainDataType().intValue() != CustomReport.CustomReportMainDataType.CustomReportMainDataTypeBudgets) {
                    this.valuesArray.add((Double)  chartViewDataSeries.seriesYValue.get(0));
                    this.anglesArray.add((Double)  chartViewDataSeries.seriesXValue.get(0));

                    this.percentsArray.add(-(Double) chartViewDataSeries.seriesYValue.get(1));
                } else {
                    this.valuesArray.add(-(Double)  chartViewDataSeries.seriesYValue.get(0));
                    this.anglesArray.add(-(Double)  chartViewDataSeries.seriesXValue.get(0));

                    this.percentsArray.add(-(Double) chartViewDataSeries.seriesYValue.get(1));
                }
            } else {
                // Leaves without Y values get value 0.0 and angle Math.PI * 2.
                this.valuesArray.add(0.0);
                this.anglesArray.add(Math.PI * 2);
            }
        }
    }

    @Override
    public ArrayList<Double> numbersArray() {
        return valuesArray;
    }

    @Override
    protected void reloadData() {
        this.titlesArray.clear();
        this.valuesArray.clear();
        this.anglesArray.clear();
        this.parentsArray.clear();
        this.colorsArray.clear();
        this.percentsArray.clear();

        List<ChartViewDataSeries> series = null;
        if (report != null && report.chartViewData != null) {
            series = report.chartViewData.seriesArray;
        }

        // Only the top level is sorted here; deeper levels are sorted in fetchValuesFromSeries.
        if (groupSortAttr != null && !groupSortAttr.equals("default")) {
            series = ArrayHelper.sortChartViewDataSeries(series, this.groupSortAttr, true);
        }

        if (series != null) {
            for (ChartViewDataSeries obj : series) {
                    ChartViewDataSeries chartViewDataSeries = obj;
                    fetchValuesFromSeries(chartViewDataSeries);
            }
        }
        // every slice is top-level, so none has a parent
        List<Integer> t = new ArrayList<Integer>();
        // One -1 per title keeps parentsArray the same length as titlesArray.
        for (String s : this.titlesArray) t.add(-1);
        this.parentsArray.addAll(t);
    }
}
