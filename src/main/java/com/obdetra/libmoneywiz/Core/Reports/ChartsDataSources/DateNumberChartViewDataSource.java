/*
 * Default date-and-number data source that reports no data: zero sources and null for every
 * per-index list, color and attribute map, with setReport only storing the report. Subclasses
 * override the getters they support, and any they leave alone keep these empty defaults.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;

import java.util.HashMap;
import java.util.List;

public class DateNumberChartViewDataSource extends ChartViewDataSource {

    public int dataSourcesCount() {
        return 0;
    }
    public List<?> datesArray(int dataSourceIndex) { return null; }
    public List<Double> numbersArray(int dataSourceIndex) { return null;}
    public List<?> limitsArray(int dataSourceIndex) { return null;}
    public List<?> periodDatesArray(int dataSourceIndex) {return null; }
    public List<?> periodLabelsArray(int dataSourceIndex) {return null; }
    public Integer dataSourcesColor(int dataSourceIndex) {return null; }
    public HashMap<String, Object> dataSourcesAttributes(int dataSourceIndex) {return null; }

    @Override
    public void setReport(CustomReport report) {
        this.report = report;
    }
    
}
