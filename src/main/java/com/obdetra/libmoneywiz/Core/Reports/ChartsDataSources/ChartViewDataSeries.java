/*
 * One chart series: parallel X and Y value lists, an optional list of child series forming a tree,
 * and display data such as name, currency and color. The factory methods set only the name and
 * currency, leaving the value lists and children null for the caller to fill.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChartViewDataSeries implements Serializable {

    public List<?> seriesXValue;
    public List<?> seriesYValue;
    public ArrayList<ChartViewDataSeries> subSeries; //array of ChartViewDataSerie(s)
    public String seriesName;
    public String currencyName;
    public Integer seriesColor;
    public String seriesSortName;

    public static ChartViewDataSeries dataSeriesWithName(String name) {
        return dataSeriesWithNameAndCurrencyName(name, null);
    }


    public static ChartViewDataSeries dataSeriesWithNameAndCurrencyName(String name, String currencyName) {
        ChartViewDataSeries result = new ChartViewDataSeries();
        result.seriesName = name;
        result.currencyName = currencyName;
        return result;
    }

    /**
     * Adds this series, then recurses into each child, so a tree A{B{C}} yields A, B, C in the
     * caller's list.
     */
    public void enumerateGroupsRecursiveUsingBlock(ArrayList<ChartViewDataSeries> array)
    {
        array.add(this);
        if (subSeries != null) {
            for (ChartViewDataSeries cs : subSeries) cs.enumerateGroupsRecursiveUsingBlock(array);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ChartViewDataSeries)) {
            return false;
        }
        ChartViewDataSeries rhs = (ChartViewDataSeries) obj;

        // Equality is by reference only, so two series with the same name and values are still
        // different, and list lookups such as contains match only the exact object.
        return rhs == this;
    }

    @Override
    public int hashCode() {
        int hashcode = 107;
        // The hash is 107 plus the name's hash; equal objects are the same object, so their hashes
        // always agree.
        hashcode = hashcode + ((seriesName == null) ? 0 : seriesName.hashCode());
        return hashcode;
    }

    public String toString() {
        return "seriesName: " + seriesName + "\nseriesColor: " + seriesColor + "\ncurrencyName: " + currencyName + "\nseriesXValue: " + seriesXValue.size() + "\nseriesYValue: " + seriesYValue.size();
    }

    private static final long serialVersionUID = 8163982222624632729L;
}
