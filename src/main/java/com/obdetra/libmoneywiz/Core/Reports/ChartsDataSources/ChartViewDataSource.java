/*
 * Base for chart data sources: holds the custom report they read, and subclasses decide how
 * setReport stores and prepares it.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;

public abstract class ChartViewDataSource {

    protected CustomReport report;

    public abstract void setReport(CustomReport report);

    public CustomReport getReport() {
        return this.report;
    }
}
