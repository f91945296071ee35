/*
 * Holds the top-level list of chart series for a report, plus optional stack names, and can
 * flatten the whole series tree into a caller's list by walking each top-level series in order.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChartViewData implements Serializable {

    public List<ChartViewDataSeries> seriesArray;
    public List<String> stackNamesArray;

    private static final long serialVersionUID = 5009235547839638145L;

    public interface FilterSubseriesRecursiveInterface
    {
        public boolean checkCondition(ChartViewDataSeries chartViewDataSeries);
    }

    public static ChartViewData chartViewDataWithSeries(List<ChartViewDataSeries> array)
    {
        ChartViewData result = new ChartViewData();
        result.seriesArray = array;
        return result;
    }
    
    /**
     * Appends every series in pre-order, each parent before its subseries; a null seriesArray
     * leaves the list unchanged.
     */
    public void enumerateGroupsRecursiveUsingBlock(ArrayList<ChartViewDataSeries> array)
    {
        if (seriesArray != null)
        for (ChartViewDataSeries c : seriesArray) c.enumerateGroupsRecursiveUsingBlock(array);
    }

}
