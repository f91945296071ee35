/*
 * Builds the chart helper for a saved custom report by choosing a view class and a matching data
 * source from the report's chart type, main data type, filters and chart options. Each branch
 * creates the data source, hands it the report, then creates the view and gives it the context,
 * the data source and the report. The bar branch picks one of four set-ups: a trends view for
 * budget reports with a single filter, a drilldown view for payee, tag and category reports, a
 * stacked view for spreadsheet reports, and the trends view again for everything else. A chart
 * type outside graph, bar and pie yields null, so callers must check the result.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartViews;

import android.content.Context;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.CustomReportBarChartViewDataSource;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.CustomReportGraphChartViewDataSource;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.CustomReportGroupedPieChartViewDataSource;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.CustomReportPieChartViewDataSource;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.CustomReportSpreadSheetBarChartViewDataSource;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.DrilldownViewDataSource;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.PieChartViewDataSource;

import java.util.List;

public class ChartViewDataHelperFactory {
	public static ChartViewDataHelper chartViewDataHelperForCustomReport (Context context, CustomReport report) {
		ChartViewDataHelper returnObject = null;
		// Only graph, bar and pie types are handled; any other value leaves returnObject null.
		switch (report.getChartType()) {
			case CustomReport.CustomReportChartType.CustomReportChartGraph:
				CustomReportGraphChartViewDataSource graphChartViewDataSource = new CustomReportGraphChartViewDataSource();
				graphChartViewDataSource.setReport(report);
				
				DateNumberChartView dateNumberChartView2 = new DateNumberChartView();
				dateNumberChartView2.setContext(context);
				dateNumberChartView2.setDataSource(graphChartViewDataSource);
				dateNumberChartView2.setReport(report);
				returnObject = dateNumberChartView2;
			break;
			case CustomReport.CustomReportChartType.CustomReportChartBar:{
				// Filters are stored as bytes and decoded here; a null result skips the
				// single-filter budget case.
				List<?> filtersArray = report.convertByteArrayToArrayList(report.getFiltersArray());
				// Budget reports with exactly one filter get the trends configuration; budgets
				// with zero or several filters fall through to the final else, which sets up the
				// same view.
				if (filtersArray!=null&&filtersArray.size()==1&&report.getMainDataType()==CustomReport.CustomReportMainDataType.CustomReportMainDataTypeBudgets) {
					CustomReportBarChartViewDataSource barDataSource = new CustomReportBarChartViewDataSource();
					barDataSource.setReport(report);
					DateNumberBarChartView view = new DateNumberBarChartView();
					view.setContext(context);
					view.setDataSource(barDataSource);
					view.setReport(report);
					// The flag makes the view load trends.htm and run its two-series branch
					// instead of the budget-balance one.
					view.setLogicWasInsideDateNumberBarChartView2(true);
					returnObject = view;
				} else {
					// Payee, tag and category reports, for both expenses and incomes, are shown as
					// drilldown bars.
					if (report.getMainDataType()==CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses||
							report.getMainDataType()==CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesIncomes||
							report.getMainDataType()==CustomReport.CustomReportMainDataType.CustomReportMainDataTypeTagsExpenses||
							report.getMainDataType()==CustomReport.CustomReportMainDataType.CustomReportMainDataTypeTagsIncomes||
							report.getMainDataType()==CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses||
							report.getMainDataType()==CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes) {
						DrilldownViewDataSource drillDownViewDataSource = new DrilldownViewDataSource();
						// Reuses the flat-pie option bit: when that bit is set in the chart
						// options, the drilldown data is shown flat rather than grouped.
						drillDownViewDataSource.setFlatDataRepresentation((report.getChartOptions() & CustomReport.CustomReportChartsOptionsEnum.CustomReportChartsOptionFlatPie) > 0);
						drillDownViewDataSource.setReport(report);
						DrilldownBarChartView drilldownBarChartView = new DrilldownBarChartView();
						drilldownBarChartView.setDataSource(drillDownViewDataSource);
						drilldownBarChartView.setContext(context);
						drilldownBarChartView.setReport(report);
						returnObject = drilldownBarChartView;
					} else if (report.getMainDataType()==CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses||report.getMainDataType()==CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes) {
						CustomReportSpreadSheetBarChartViewDataSource stackedDataSource = new CustomReportSpreadSheetBarChartViewDataSource();
						stackedDataSource.setReport(report);
						DateNumberBarChartView view = new DateNumberBarChartView();
						view.setContext(context);
						view.setReport(report);
						view.setIsStacked(true);
						view.setDataSource(stackedDataSource);
						view.setFromDate(report.getFromDate());
						view.setToDate(report.getToDate());
						returnObject = view;
					} else {
						CustomReportBarChartViewDataSource barDataSource = new CustomReportBarChartViewDataSource();
						barDataSource.setReport(report);
						
						DateNumberBarChartView view = new DateNumberBarChartView();
						view.setContext(context);
						view.setReport(report);
						view.setDataSource(barDataSource);
						view.setLogicWasInsideDateNumberBarChartView2(true);
						returnObject = view;
					}
				}
			break;
			}
			case CustomReport.CustomReportChartType.CustomReportChartPie:
				PieChartView pieChartView = new PieChartView();
				PieChartViewDataSource pieChartViewDataSource = null;
				// Flat-pie bit set selects the ungrouped pie data source, otherwise the grouped
				// one; both share the PieChartViewDataSource type so the code after the branch is
				// common.
				if ((report.getChartOptions() & CustomReport.CustomReportChartsOptionsEnum.CustomReportChartsOptionFlatPie) != 0) {
					pieChartViewDataSource = new CustomReportPieChartViewDataSource();
				} else {
					pieChartViewDataSource = new CustomReportGroupedPieChartViewDataSource();
				}
				pieChartViewDataSource.setReport(report);
				pieChartView.setContext(context);
				pieChartView.setReport(report);
				pieChartView.setDataSource(pieChartViewDataSource);
				returnObject = pieChartView;
			break;
		}
		// Null when the chart type matched no case.
		return returnObject;
	}
}
