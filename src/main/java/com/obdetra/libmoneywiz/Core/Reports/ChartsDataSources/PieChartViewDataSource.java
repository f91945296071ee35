/*
 * Abstract pie-chart data source that keeps lists of titles, angles, parent indexes, colors and
 * percentages for subclasses to fill. Setting a new report or group sort attribute ends in a call
 * to reloadData, which subclasses implement to rebuild those lists.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class PieChartViewDataSource extends ChartViewDataSource
{

    /**
     * Pi to double precision, kept as a boxed Double, so arithmetic unboxes it.
     */
    public final static Double M_PI = 3.14159265358979323846;

    protected ArrayList<String> titlesArray = new ArrayList<String>();

    protected ArrayList<Double> anglesArray = new ArrayList<Double>();

    protected ArrayList<Integer> parentsArray = new ArrayList<Integer>();

    protected ArrayList<Integer> colorsArray = new ArrayList<Integer>();

    protected ArrayList<Double> percentsArray = new ArrayList<Double>();

    protected abstract void reloadData();


    public abstract HashMap<String, Object> attributes();

    protected String groupSortAttr;

    /**
     * Each list accessor returns the live list, not a copy, so a caller's edits change what this
     * source holds.
     */
    public ArrayList<String> titlesArray() {
        return titlesArray;
    }

    public ArrayList<Double> anglesArray() {
        return anglesArray;
    }

    public ArrayList<Integer> parentsArray() {
        return parentsArray;
    }

    public ArrayList<Integer> colorsArray() {
        return colorsArray;
    }

    public ArrayList<Double> percentsArray() {
        return percentsArray;
    }

    public String getGroupSortAttr()
    {
        return groupSortAttr;
    }

    /**
     * The early return compares the raw argument before mapping, so setting "groupName" twice
     * reloads both times because the stored value is "seriesSortName". A null argument always
     * stores null and reloads.
     */
    public void setGroupSortAttr(String value)
    {
        if(value != null && groupSortAttr != null && groupSortAttr.equals(value))
            return;

        // Maps "groupName" and "groupAmount" to the strings that are stored; any other value is
        // stored unchanged.
        if(value != null && value.equals("groupName"))
            value = "seriesSortName";

        if(value != null && value.equals("groupAmount"))
            value = "seriesYValue.@firstObject";

        groupSortAttr = value;

        reloadData();
    }

    @Override
    public void setReport(CustomReport report)
    {
        // The report is stored before reloadData, so the rebuild reads the new report.
        this.report = report;

        reloadData();
    }

    public ArrayList<Double> numbersArray()
    {
        return null;
    }
}
