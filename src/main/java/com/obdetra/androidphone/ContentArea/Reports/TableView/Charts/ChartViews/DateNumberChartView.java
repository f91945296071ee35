/*
 * Builds two HighCharts command strings for a date-based line chart from a
 * CustomReportGraphChartViewDataSource created on the inherited report. processCommandData first
 * fills the shared objectFormatterOptions with localized labels. It then writes commandNormalState
 * with one line per series, each point converted to the report currency. It also writes
 * commandMergedState, a single summed line whose value at each date comes from
 * yUnconvertedDataValueForDate. Both commands start with the lowest value found, then the options
 * JSON, then the series array, and getFileName picks the HTML asset that receives them.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartViews;

import android.content.res.Resources;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.CustomReportGraphChartViewDataSource;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.DateNumberChartViewDataSource;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

public class DateNumberChartView extends PointsChartView {

	public static class ChartType {
		public static final int AccountBalanceChart = 0;
		public static final int NetWorthChart = 1;
		
		public static final int ForcastingChart = 2;
		
	}
	
	private DateNumberChartViewDataSource dataSource;
	
	@Override
	protected void processCommandData() {

		// Series are read from a data source made here on the current report, not from the
		// dataSource field; point i pairs entry i of numbersArray with entry i of datesArray, so
		// the two must line up.
		CustomReportGraphChartViewDataSource localDataSource = new CustomReportGraphChartViewDataSource();
		localDataSource.setReport(report);

		int currentSeries = 0;
		List<String> seriesStrings = new ArrayList<String>();
		double minDataValue = Long.MAX_VALUE;
		// A missing resource or a JSON failure is only logged, so the chart is still built with
		// whatever labels were stored.
		try {
			objectFormatterOptions.put("date",
					context.getResources()
							.getString(R.string.BTN_DATE));
			objectFormatterOptions.put(
					"account",
					context.getResources()
							.getString(
									com.brivivik.androidphone_free.R.string.LBL_RECONCILE_LBL1));
			objectFormatterOptions.put(
					"balance",
					context.getResources()
							.getString(
									com.brivivik.androidphone_free.R.string.LBL_BALANCE));
		} catch (Resources.NotFoundException e) {
			Log.e("ChartDataGraphCell",
					"NotFoundException: " + e.getMessage());
		} catch (JSONException e) {
			Log.e("ChartDataGraphCell",
					"JSONException: " + e.getMessage());
		}
		if (report.chartViewData != null) {
			if (report.chartViewData.seriesArray != null) {
				List<String> currencies = new ArrayList<String>();

				try {
					// Series index n is used both in the data source and in
					// report.chartViewData.seriesArray, so seriesArray needs at least
					// dataSourcesCount() entries; a shortfall throws and ends in the catch below.
					for (currentSeries = 0; currentSeries < localDataSource
							.dataSourcesCount(); currentSeries++) {

						ArrayList<Double> dataArray = localDataSource
								.numbersArray(currentSeries);
						ArrayList<Date> datesArray = localDataSource
								.datesArray(currentSeries);
						List<String> values = new ArrayList<String>();
						String color = rgbString(report.chartViewData.seriesArray
								.get(currentSeries).seriesColor);
						String serieName = report.chartViewData.seriesArray
								.get(currentSeries).seriesName;

						// Distinct currency names are collected so that a currency label is set
						// later only when every series shares a single currency.
						if (!currencies
								.contains(report.chartViewData.seriesArray
										.get(currentSeries).currencyName))
							currencies.add(report.chartViewData.seriesArray
									.get(currentSeries).currencyName);

						// add serie
						// get points data
						//
						hasAtLeastOneNonZeroValue = hasAtLeastOneNonZeroValue || dataArray.size() > 0;

						for (int i = 0; i < dataArray.size(); i++) {
							Double serieValueUnconverted = dataArray
									.get(i);
							String currentSerieCurrency = (String) localDataSource
									.dataSourcesAttributes(currentSeries)
									.get("CURRENCY_NAME");

							// Each value is converted from its series' CURRENCY_NAME attribute
							// into the report currency before it is written.
							Double serieValue = CurrencyConverter
									.convertCurrency(report.currencyName,
											currentSerieCurrency,
											serieValueUnconverted);

							// wrap with a string
							// data:[ [1374642000000,3.5] ],
							//
							// Note: TimeZone offset is added to timestamp

							values.add(String.format(Locale.US,
									"[%d,%f]",
									datesArray.get(i).getTime() + TimeZone.getDefault().getOffset(datesArray.get(i).getTime()),
									serieValue));

							// The minimum is tracked on the value as read from the data source,
							// before conversion; starting from Long.MAX_VALUE makes the first
							// point always replace it.
							if (dataArray.get(i) < minDataValue) {
								minDataValue = dataArray.get(i);
							}
						}
						// wrap with a string
						// {
						// data: [],
						// color: '#eeeeee'
						// name: 'serie1'
						// },
						//
						String serieString = String.format(
								Locale.US,
								"{data:[%s],name:\"%s\",color:'%s'}",
								StringsHelper.implode(values, ","),
								serieName, color);

						seriesStrings.add(serieString);
					}
				} catch (Exception e) {
					isNoDataMessageDisplayNecessary = true;
					return;
				}

				String seriesString = StringsHelper.implode(seriesStrings,
						",");

				if (currencies.size() == 1) {
					try {
						objectFormatterOptions.put("currency",
								currencies.get(0));
						// When the user setting asks for symbols, the currency code just stored is
						// overwritten with its sign.
						if(ObdeTraManager.sharedManager().getUser().getAppSettings().getShowCurrencySymbol())
						{
							objectFormatterOptions.put("currency", ObdeTraManager.sharedManager().getSignFromCurrencyCode(currencies.get(0)));								
						}
					} catch (JSONException e) {
						Log.e("ChartDataGraphCell",
								"JSONException: " + e.getMessage());
					}
				}
				
				// Layout is the minimum, then the options JSON, then the bracketed list of series
				// objects.
				commandNormalState = String.format(Locale.US,
						"%f,%s,[%s]", minDataValue,
						 objectFormatterOptions.toString(), seriesString);
				
				//////////////////
				///All accounts condition
				///////////////////
				
				List<Date> dates = new ArrayList<Date>();
				List<Double> values = new ArrayList<Double>();

				// The merged line uses every date of every series, sorted ascending.
				for (int i = 0; i < localDataSource.dataSourcesCount(); i++) {
					dates.addAll(localDataSource.datesArray(i));
				}
				Collections.sort(dates);

				// At each date the series are summed using their last known raw value. Example: A
				// has 100 on day 1 and 150 on day 10, and B has 20 on day 5; day 5 gives 100 + 20
				// = 120, and day 1 gives 100 + 0.
				for (Date date : dates) {
					double startingValue = 0.0;
					for (int i = 0; i < localDataSource
							.dataSourcesCount(); i++) {
						startingValue += yUnconvertedDataValueForDate(date,
								i, localDataSource);
					}
					values.add(startingValue);
				}

				seriesStrings.clear();
				double minValue = Long.MAX_VALUE;
				for (int dateIndex = 0; dateIndex < values.size(); dateIndex++) {
					seriesStrings.add(String.format(Locale.US,
							"[%d,%f]",
							dates.get(dateIndex).getTime() + TimeZone.getDefault().getOffset(dates.get(dateIndex).getTime()), values.get(dateIndex)));
					if (values.get(dateIndex) < minValue) {
						minValue = values.get(dateIndex);
					}
				}
				String seriesdata = StringsHelper.implode(seriesStrings,
						",");

				// rgb colors for coloring

				String colorstr = "";
				int color = 0;
				if (report.chartViewData.seriesArray.size() > 0) {
					colorstr = Math
							.abs(report.chartViewData.seriesArray.get(0).seriesColor)
							+ "";
					colorstr = colorstr.substring(2);
					color = report.chartViewData.seriesArray.get(0).seriesColor;
				} else {
					color = 0;
				}

				// The merged line takes the first series' color, or color 0 when there are no
				// series.
				colorstr = rgbString(color);
				
				String serieString = "{data:[" + seriesdata + "],name:'"
						+ context.getResources()
							.getString(R.string.LBL_MERGED_ACCOUNTS)
						+ "',color:'" + colorstr + "'}";
				// Same layout as the normal state, using the merged line's own minimum.
				commandMergedState = String.format(
						Locale.US, "%f, %s,[%s]",
						minValue, objectFormatterOptions.toString(),
						serieString);

			}
		}

	}

	private double yUnconvertedDataValueForDate(Date aDate,
			int dataSourceSeriesIndex,
			CustomReportGraphChartViewDataSource localDataSource) {
		// value of the last point of the series dated at or before aDate,
		// 0 when aDate precedes the series

		List<Date> array = localDataSource.datesArray(dataSourceSeriesIndex);
		List<Double> dataArray = localDataSource
				.numbersArray(dataSourceSeriesIndex);

		if (array.size() == 0)
			return 0;

		if (DateHelper.isDateEarlierThanDate(aDate, array.get(0)))
			return 0;

		// A date on or after the last point carries the last value forward.
		if (DateHelper.isDateLaterOrSameAsDate(aDate,
				array.get(array.size() - 1)))
			return dataArray.get(dataArray.size() - 1);

		int resultIndex = 0;
		// Linear search for the interval d0 <= aDate < d1. Example: with dates day 1, 10 and 20
		// and aDate on day 15, the loop stops at i = 1 and returns dataArray[1].
		for (int i = 0; i < array.size() - 1; i++) {
			Date d0 = array.get(i);
			Date d1 = array.get(i + 1);

			if (DateHelper.isDateLaterOrSameAsDate(aDate, d0)
					&& DateHelper.isDateEarlierThanDate(aDate, d1)) {
				resultIndex = i;
				break;
			}
		}
		return dataArray.get(resultIndex);
	}

	public DateNumberChartViewDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * The Networth predefined report type loads networth.htm; every other report loads
	 * forecast.htm.
	 */
	@Override
	public String getFileName() {
		// predefined report type 3 uses the net worth chart
		if (report.getPredefinedReportType() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth)
			return "file:///android_asset/HighCharts/networth.htm";
		else
			return "file:///android_asset/HighCharts/forecast.htm";

	}

	public void setDataSource(DateNumberChartViewDataSource dataSource) {
		this.dataSource = dataSource;
	}
}
