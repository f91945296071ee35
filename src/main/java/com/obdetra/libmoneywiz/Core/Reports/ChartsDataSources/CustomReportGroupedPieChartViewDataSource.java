/*
 * Turns a report's tree of chart series into lists for a pie chart that shows groups inside
 * groups. reloadData flattens the tree, with parents before children or only leaves when
 * flatDataRepresentation is set, and sorts it when groupSortAttr names a sort other than
 * "default". It then adds, for each entry, a title, color, value, angle, percent and the index of
 * its parent in the same list. setFlatDataRepresentation only stores the flag, so the lists change
 * at the next reloadData.
 */
package com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomReportGroupedPieChartViewDataSource extends PieChartViewDataSource {

    private ArrayList<Double> numbersArray;
    protected boolean flatDataRepresentation;

    public CustomReportGroupedPieChartViewDataSource() {
        super();
        this.numbersArray = new ArrayList<Double>();
        flatDataRepresentation = false;
    }

    private List<ChartViewDataSeries> unwrapTreeToArray(List<ChartViewDataSeries> subChartViewDataSeries) {
        return unwrapTreeToArray(subChartViewDataSeries, false);
    }

    private final static int NSNotFound = -1;

    /**
     * Depth-first walk that keeps each parent before its children; when onlyLeafElements is true,
     * parents are skipped but still descended into. For A{B, C{D}} it yields A, B, C, D, or B, D
     * with leaves only.
     */
    private List<ChartViewDataSeries> unwrapTreeToArray(List<ChartViewDataSeries> subChartViewDataSeries, boolean onlyLeafElements) {
        List<ChartViewDataSeries> result = new ArrayList<ChartViewDataSeries>();

        if (subChartViewDataSeries != null) {
            for (ChartViewDataSeries serie : subChartViewDataSeries) {
                if (onlyLeafElements) {
                    if (serie.subSeries == null || serie.subSeries.isEmpty()) {
                        result.add(serie);
                    }
                } else {
                    result.add(serie);
                }
                result.addAll(unwrapTreeToArray(serie.subSeries, onlyLeafElements));
            }
        }

        return result;
    }

    @Override
    public HashMap<String, Object> attributes() {
        // Returns null when there are no series; otherwise the currency comes from the first
        // top-level series.
        if (report.chartViewData.seriesArray == null || report.chartViewData.seriesArray.size() < 1) {
            return null;
        }

        HashMap<String, Object> result = new HashMap<String, Object>();

        ChartViewDataSeries series = report.chartViewData.seriesArray.get(0);
        result.put("CURRENCY_NAME", series.currencyName);

        return result;
    }


    public boolean isFlatDataRepresentation()
    {
        return flatDataRepresentation;
    }

    @Override
    public ArrayList<Double> numbersArray() {
        return numbersArray;
    }

    /**
     * Returns the position in array of the first series whose subSeries contains the given one, or
     * -1. The contains check uses ChartViewDataSeries.equals, which matches only the same object.
     */
    public Integer parentOfDataSeries(ChartViewDataSeries chartViewDataSeries, List<ChartViewDataSeries> array) {

        for (ChartViewDataSeries serie : array) {
            if ((serie.subSeries != null) && serie.subSeries.contains(chartViewDataSeries))
                return array.indexOf(serie);
        }

        return NSNotFound;
    }

    @Override
    protected void reloadData() {
        List<ChartViewDataSeries> serieArray = null;
        if (report != null && report.chartViewData != null) {
            serieArray = unwrapTreeToArray(report.chartViewData.seriesArray, flatDataRepresentation);
        }

        // Sorting happens before parent lookup, so parent indices refer to positions in the sorted
        // list.
        if (groupSortAttr != null && !groupSortAttr.equals("default")) {
            serieArray = ArrayHelper.sortChartViewDataSeries(serieArray, this.groupSortAttr, true);
        }

        // The lists are cleared so that a reload rebuilds them from scratch instead of appending
        // to the previous reload's values.
        this.titlesArray.clear();
        this.colorsArray.clear();
        this.numbersArray.clear();
        this.parentsArray.clear();
        this.anglesArray.clear();
        this.percentsArray.clear();

        if (serieArray != null) {
            for (ChartViewDataSeries serie : serieArray) {
                this.titlesArray.add(serie.seriesName);

                // With tree A{B, C} flattened to [A, B, C], B and C get parent 0 and A gets -1; in
                // flat mode the list holds only leaves, so every entry gets -1.
                Integer parentSerie = parentOfDataSeries(serie, serieArray);
                if (parentSerie != -1)
                    this.parentsArray.add(parentSerie);
                else
                    this.parentsArray.add(-1);

                if (serie.seriesYValue != null && serie.seriesYValue.size() > 0) {

                    // Expense categories, expense payees, and budgets under the compare-budgets
                    // predefined type take this branch; inside it, compare-budgets keeps the
                    // value's sign while the other two negate it, and angle and percent are
                    // negated for all three.
                    if (report.getMainDataType().intValue() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses ||
                            report.getMainDataType().intValue() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses ||
                            (report.getMainDataType().intValue() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeBudgets && report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets)) {

                        if (report.getMainDataType().intValue() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeBudgets && report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets)
                            this.numbersArray.add((Double) serie.seriesYValue.get(0));
                        else
                            this.numbersArray.add(-(Double) (serie.seriesYValue.get(0)));



                        // A first X value that is not a Double gives angle 0.0 instead of a cast
                        // error.
                        if (serie.seriesXValue.get(0) instanceof Double)
                            this.anglesArray.add(-(Double) serie.seriesXValue.get(0));
                        else
                            this.anglesArray.add(0.0);

                        // Without a second Y value the percent is -0.0.
                        if (serie.seriesYValue != null && serie.seriesYValue.size() > 1)
                            this.percentsArray.add(-(Double) (serie.seriesYValue.get(1)));
                        else
                            this.percentsArray.add(-0.0);

                    } else {
                        this.numbersArray.add((Double) (serie.seriesYValue.get(0)));
                        this.anglesArray.add((Double) serie.seriesXValue.get(0));

                        this.percentsArray.add(-(Double) (serie.seriesYValue.get(1)));
                    }

                } else {
                    // A series with no Y values gets value 0.0 and angle M_PI * 2.
                    this.numbersArray.add(0.0);
                    this.anglesArray.add(M_PI * 2);
                }

                this.colorsArray.add(serie.seriesColor);
            }
        }
    }

    public void setFlatDataRepresentation(boolean value)
    {
        flatDataRepresentation = value;
    }


}
