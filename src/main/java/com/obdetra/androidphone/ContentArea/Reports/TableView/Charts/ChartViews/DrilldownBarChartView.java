/*
 * Converts a DrilldownViewDataSource's category series into a HighCharts drilldown bar command.
 * processCommandData sets hasAtLeastOneNonZeroValue from the report's transaction groups. For each
 * kept top-level series it calls the recursive processSubcategory, which returns that category's
 * bar point and writes the drilldown series for it and its descendants into a builder passed in.
 * Points and drilldown series are collected into two bracketed arrays and joined with an options
 * JSON of localized labels, currency and report period into commandNormalState. setDataSource must
 * be called first, since the report and chart data are read from it.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartViews;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.ChartViewDataSeries;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.DrilldownViewDataSource;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.MWColorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class DrilldownBarChartView extends PointsChartView {

	private DrilldownViewDataSource dataSource;

	@Override
	protected void processCommandData() {
		// This local report, taken from the data source, hides the inherited report field for the
		// rest of the method.
		CustomReport report = dataSource.getReport();

		// The flag becomes true when the root group has transactions or, failing that, when any
		// direct subgroup has some; processSubcategory can also set it on a non-zero value.
		if (report != null && report.transactionsRootGroup != null) {
			if (report.transactionsRootGroup.getTransactionsArray() != null
					&& !report.transactionsRootGroup.getTransactionsArray()
							.isEmpty()) {
				hasAtLeastOneNonZeroValue = true;
			} else if (report.transactionsRootGroup.getSubGroupesArray() != null
					&& !report.transactionsRootGroup.getSubGroupesArray()
							.isEmpty()) {
				for (TransactionsGroup group : report.transactionsRootGroup
						.getSubGroupesArray()) {
					if (group != null && group.getTransactionsArray() != null
							&& !group.getTransactionsArray().isEmpty()) {
						hasAtLeastOneNonZeroValue = true;
						break;
					}

				}

			}

		}

		List<String> drilldownCategories = new ArrayList<String>();
		StringBuilder resultStringBuilder = new StringBuilder("[");
		StringBuilder drilldownStringBuilder = new StringBuilder("[");

		StringBuilder tempDrilldownSubcategoriesStringBuilder = new StringBuilder();
		if (dataSource.getChartData().seriesArray != null) {
			for (ChartViewDataSeries series : dataSource.getChartData().seriesArray) {
				// A series is skipped when its first y value is null or zero, unless its color is
				// non-null and equals the first predefined color.
				if (!((series.seriesColor == null || series.seriesColor

				!= MWColorHelper.predefinedColor(0))
						&& ((Double) series.seriesYValue.get(0) == null || (Double) series.seriesYValue
								.get(0) == 0))) {

					// The shared builder is emptied before each call because processSubcategory
					// writes this category's drilldown series into it.
					tempDrilldownSubcategoriesStringBuilder
							.delete(0,
									tempDrilldownSubcategoriesStringBuilder
											.length());
					String tempValue = processSubcategory(series,
							series.seriesName,
							tempDrilldownSubcategoriesStringBuilder);
					resultStringBuilder.append(String.format(Locale.US, "%s,",
							tempValue));
					drilldownCategories.add(series.seriesName);

					// Only categories that have drilldown children add an entry to the drilldown
					// array.
					if (tempDrilldownSubcategoriesStringBuilder.length() > 0) {
						drilldownStringBuilder
								.append(String.format(Locale.US, "%s,",
										tempDrilldownSubcategoriesStringBuilder));
					}
				}
			}
		}

		// The trailing comma becomes the closing bracket; with no entries the result is just [].
		if (resultStringBuilder.length() > 1) {
			resultStringBuilder.replace(resultStringBuilder.length() - 1,
					resultStringBuilder.length(), "]");
		} else {
			resultStringBuilder.append("]");
		}

		if (drilldownStringBuilder.length() > 1) {
			drilldownStringBuilder.replace(
					drilldownStringBuilder.length() - 1,
					drilldownStringBuilder.length(), "]");
		} else {
			drilldownStringBuilder.append("]");
		}

		try {


			objectFormatterOptions
					.put("drilldownBackToMessage",
							String.format(
									Locale.US,
									"< %s %s %s",
									context.getResources().getString(
											R.string.BTN_BACK),
									context.getResources()
											.getString(R.string.LBL_TO)
											.toLowerCase(Locale.getDefault()),
									context.getResources().getString(
											com.brivivik.androidphone_free.R.string.SETTINGS_TITLE_CATEGORIES)));
			// Currency defaults to the report's, is overridden by the data source's CURRENCY_NAME
			// attribute, and is then swapped for its symbol if the user setting asks for it.
			HashMap<String, Object> localDataSourceAttributes = dataSource.attributes();
			String currency = report.currencyName;
			if (localDataSourceAttributes != null) {
				if (localDataSourceAttributes
						.containsKey("CURRENCY_NAME")) {
					currency = (String) localDataSourceAttributes
							.get("CURRENCY_NAME");
				}
			}

			if(ObdeTraManager.sharedManager().getUser().getAppSettings().getShowCurrencySymbol())
			{
				currency = ObdeTraManager.sharedManager().getSignFromCurrencyCode(currency);
			}
			objectFormatterOptions.put("currency", currency);

			objectFormatterOptions
					.put("seriesName",
							context.getResources().getString(
									com.brivivik.androidphone_free.R.string.SETTINGS_TITLE_CATEGORIES));
			objectFormatterOptions
					.put("y_axis_title",
							context.getResources().getString(
									R.string.LBL_CHART_AXIS_BUDGET_BALANCE));
			objectFormatterOptions.put("total", context.getResources()
					.getString(com.brivivik.androidphone_free.R.string.LBL_TOTAL));
			objectFormatterOptions
					.put("reportPeriod",
							String.format(
									Locale.US,
									"%s - %s",
									DateHelper.stringDateValue(report
											.getFromDate()),
									DateHelper.stringDateValue(report
											.getToDate())));
		} catch (JSONException e) {
			Log.e("ChartDataGraphCell",
					"JSONException: " + e.getMessage());
		}
		// Command layout is the options JSON, then the top-level points array, then the drilldown
		// series array.
		commandNormalState = String.format(Locale.US, "%s,%s,%s",
				objectFormatterOptions, resultStringBuilder,
				drilldownStringBuilder);

	}

	/**
	 * Returns this series' bar point as text and replaces the contents of drilldownString with the
	 * drilldown series it produces.
	 */
	private String processSubcategory(ChartViewDataSeries series,
			String categoryname, StringBuilder drilldownString) {
		StringBuilder stringBuilder = new StringBuilder();

		double yvalue = 0.0;
		// Only the first y value is used; a null list leaves 0.
		if (series.seriesYValue != null)
			yvalue = (Double) series.seriesYValue.get(0);

		if (yvalue != 0) {
			hasAtLeastOneNonZeroValue = true;
		}

		// serie color
		int defcolor = MWColorHelper.predefinedColor(0);
		// Without a series color the first predefined color is used.
		int color = defcolor;
		if (series.seriesColor != null) {
			color = series.seriesColor.intValue();
		}
		String strcolor = rgbString(color);

		// build subcategories data and append to data builder
		StringBuilder tempDrilldownSubcategoriesStringBuilder = new StringBuilder();
		StringBuilder tempCategoryStringBuilder = new StringBuilder();

		if (series.subSeries != null) {
			// Subseries whose first y value is missing or zero are left out. Each kept child is
			// handled recursively: its point goes into this category's data, and its own drilldown
			// series are queued after this one's.
			for (ChartViewDataSeries subseries : series.subSeries) {
				if (subseries.seriesYValue != null
						&& subseries.seriesYValue.size() > 0
						&& (Double) subseries.seriesYValue.get(0) != 0) {

					StringBuilder internalStringBuilder = new StringBuilder();
					String subcategoryString = processSubcategory(subseries,
							subseries.seriesName, internalStringBuilder);
					if (!internalStringBuilder.toString().equals(""))
						tempDrilldownSubcategoriesStringBuilder
								.append(String.format(Locale.US, "%s,",
										internalStringBuilder.toString()));
					if (subcategoryString != null && !subcategoryString.equals(""))
						tempCategoryStringBuilder.append(String.format(
								Locale.US, "%s,", subcategoryString));
				}
			}
		}

		// With at least one child point, this category gets a drilldown series keyed by its name.
		// Example: Food with one childless child Groceries at 40 yields drilldownString
		// {id:"Food",name:"Food",data:[{name:"Groceries",y:40.00,...}]} and returns a Food point
		// with drilldown:"Food".
		if (tempCategoryStringBuilder.toString().length() > 1) {
			tempCategoryStringBuilder.replace(
					tempCategoryStringBuilder.length() - 1,
					tempCategoryStringBuilder.length(),
					"");
			stringBuilder.append(String
					.format(Locale.US,
							"{id:\"%s\",name:\"%s\",data:[%s]}",
							categoryname,
							categoryname,
							tempCategoryStringBuilder.toString()));

			if (tempDrilldownSubcategoriesStringBuilder.length() > 1) {
				// Nested drilldown series follow this one, comma-separated, so the caller receives
				// a flat list covering every depth.
				tempDrilldownSubcategoriesStringBuilder.deleteCharAt(
						tempDrilldownSubcategoriesStringBuilder.length() - 1);
				stringBuilder.append(String
						.format(Locale.US, ",%s",
								tempDrilldownSubcategoriesStringBuilder
										.toString()));
			}

			drilldownString.delete(0, drilldownString.length());
			drilldownString.append(stringBuilder);

			// The y value is written with two decimals.
			return String.format(Locale.US,
					"{name:\"%s\",y:%.2f,color: \"%s\",drilldown:\"%s\"}\n",
					categoryname, yvalue, strcolor, categoryname);
		} else {
			// With no child points, drilldownString is left empty, which tells the caller to add
			// nothing to the drilldown array.
			drilldownString.delete(0, drilldownString.length());
			drilldownString.append(stringBuilder);

			return String.format(Locale.US,
					"{name:\"%s\",y:%.2f,color: \"%s\"}\n", categoryname,
					yvalue, strcolor);
		}
	}

	@Override
	public String getFileName() {
		return "file:///android_asset/HighCharts/categories_drilldown.htm";
	}

	public void setDataSource(DrilldownViewDataSource dataSource) {
		this.dataSource = dataSource;
	}
}
