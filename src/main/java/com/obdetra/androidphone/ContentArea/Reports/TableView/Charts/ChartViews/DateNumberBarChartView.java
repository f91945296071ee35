/*
 * Bar-chart helper that turns a bar data source into the argument string for one of three bundled
 * chart pages. Two flags choose the mode: stacked wins, then the trends flag, otherwise the
 * budget-balance page; getFileName and processCommandData test them in the same order so page and
 * data always match. Every mode builds commandNormalState as four comma-joined parts: two
 * bracketed lists, the formatter JSON and the series. In stacked mode the categories come before
 * the colors; in the two other modes the colors come first. Each mode also records whether any
 * value is non-zero, which the base class uses to decide whether to show a no-data message.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartViews;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.CustomReportBarChartViewDataSource;
import com.obdetra.libmoneywiz.Core.Reports.ChartsDataSources.DateNumberChartViewDataSource;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.brivivik.androidphone_free.R;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class DateNumberBarChartView extends PointsChartView {
	private DateNumberChartViewDataSource dataSource;
	private boolean isStacked;
	private Date fromDate;
	private Date toDate;
	private boolean logicWasInsideDateNumberBarChartView2;
	
	public DateNumberChartViewDataSource getDataSource() {
		return dataSource;
	}

	@Override
	public String getFileName() {
		// isStacked is tested first, so a stacked view loads bar_stacked.htm even if the trends
		// flag is also set.
		return isStacked?"file:///android_asset/HighCharts/bar_stacked.htm":logicWasInsideDateNumberBarChartView2?"file:///android_asset/HighCharts/trends.htm":"file:///android_asset/HighCharts/budget_balance.htm";
	}
	
	@Override
	protected void processCommandData() {
		if (isStacked) {
			// Stacked mode: one series per data source, with categories taken from the dates of
			// source 0 and wrapped in double quotes.
			int dataSourcesCount = dataSource.dataSourcesCount();
			List<String> categoriesArray = new ArrayList<String>();
			List<String> colorsArray = new ArrayList<String>();
			List<String> properDatasArray = new ArrayList<String>();
			
			SimpleDateFormat labelDf = new SimpleDateFormat("MMM, yyyy", Locale.getDefault());
			labelDf.setLenient(false);
			// Series names come from source 0's period labels indexed by source number, so that
			// list needs at least dataSourcesCount entries.
			List<?> periodLabels = dataSource.periodLabelsArray(0);
			List<?> datesArray = dataSource.datesArray(0);
			for (int i=0; i< datesArray.size(); i++) {
				categoriesArray.add(String.format(Locale.US, "\"%s\"", datesArray.get(i).toString()));
			}
			for (int i=0; i< dataSourcesCount; i++) {
				// Each source gets its own color, e.g. 'rgb(142,181,122)'.
				colorsArray.add(String.format(Locale.US, "'%s'",rgbString(dataSource.dataSourcesColor(i))));
				
				List<Double> numbers = dataSource.numbersArray(i);
				// Once a non-zero value is found the scan is skipped for later sources; break
				// leaves only the inner loop.
				if (!hasAtLeastOneNonZeroValue) {
					for (Double dblNumber: numbers) {
						if (dblNumber != 0) {
							hasAtLeastOneNonZeroValue = true;
							break;
						}
					}
				}
				
				// Produces one series object, e.g. { name: "Food", data: [values joined by
				// commas]}.
				properDatasArray.add(String.format(Locale.US, "{ name: \"%s\", data: [%s]}", (periodLabels.get(i).toString()).replace("'", "'"), StringsHelper.implodeListDoubles(numbers, ",")));
			}
			
			isNoDataMessageDisplayNecessary = !hasAtLeastOneNonZeroValue;
			
			commandNormalState = String.format(Locale.US, "[%s],[%s],%s,[%s]", StringsHelper.implode(categoriesArray, ","), StringsHelper.implode(colorsArray, ","), objectFormatterOptions.toString(),  StringsHelper.implode(properDatasArray, ","));
		} else if (logicWasInsideDateNumberBarChartView2) {
			// Trends mode: two series read from sources 0 and 1, labelled by breakdown period.
			List<String> averageData = new ArrayList<String>();
			List<String> colorsArray = new ArrayList<String>();
			SimpleDateFormat df = new SimpleDateFormat("MMM", Locale.getDefault());
			df.setLenient(false);
			try {
				List<?> datesArray = dataSource.datesArray(0);
				
				// The report's breakdown period is used unless source 0 exposes an Integer
				// BREAK_DOWN_PERIOD attribute, which then takes its place.
				int breakPeriod = report.getBreakdownPeriod();
				final HashMap<String, Object> attributes = dataSource.dataSourcesAttributes(0);
				if (attributes.containsKey("BREAK_DOWN_PERIOD")) {
					if (attributes.get("BREAK_DOWN_PERIOD") instanceof Integer) {
						breakPeriod = (Integer)attributes.get("BREAK_DOWN_PERIOD");
					}
				}
				
				// Consecutive dates that give the same label are merged, e.g. two dates in one
				// year under a yearly period give a single label.
				for (int i=0; i<datesArray.size(); i++) {
					Object object = datesArray.get(i);
					if (object instanceof Date) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(new Date(((Date)object).getTime()));
						
						// 5 = days, 3 = weeks, 16 = quarters, 2 = months, 1 = years
						String toAddString = null;
						if (breakPeriod == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodDays) {
							int day = cal.get(Calendar.DAY_OF_MONTH);
							toAddString = Integer.toString(day);
						} else if (breakPeriod == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodWeeks) {
							int week = cal.get(Calendar.WEEK_OF_YEAR);
							toAddString = Integer.toString(week);
						} else if (breakPeriod == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodQuarters) {
							// Quarter from the zero-based month, e.g. month 7 gives 7 / 3 + 1 = 3.
							int month = cal.get(Calendar.MONTH);
							int year = cal.get(Calendar.YEAR);
							toAddString = String.format(Locale.US, "'%d, %d'", (month / 3) + 1, year);
						} else if (breakPeriod == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodMonths) {
							int month = cal.get(Calendar.MONTH);
							toAddString = String.format(Locale.US, "'%s'", DateHelper.monthName(month));
						} else if (breakPeriod == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodYears) {
							int year = cal.get(Calendar.YEAR);
							toAddString = Integer.toString(year);
						}
						
						// An unknown period gives a null label and stops the loop, keeping only
						// the labels built so far.
						if (toAddString != null) {
							if (i == 0 || !averageData.get(averageData.size()-1).equals(toAddString)) {
								averageData.add(toAddString);
							}
						} else {
							break;
						}
					} else if (object instanceof String) {
						// String entries are quoted and never merged.
						averageData.add(String.format(Locale.US, "'%s'", (String)object));
					}
				}
				
				List<Double> breakdowns = new ArrayList<Double>();
				List<Double> budgets = new ArrayList<Double>();
				List<Double> numbersArray0 = dataSource.numbersArray(0);
				List<Double> numbersArray1 = dataSource.numbersArray(1);
				// One value per label is read from both sources at the same index; if either list
				// is shorter, the exception is caught below and the no-data flag is set.
				for (int i=0; i<averageData.size(); i++) {
					// Source 0 values go into breakdowns, which become the first series; source 1
					// values go into budgets, the second series.
					double budget = numbersArray0.get(i);
					
					breakdowns.add(budget);
					budgets.add(numbersArray1.get(i));
					if (numbersArray0.get(i)!=0||numbersArray1.get(i)!=0) {
						hasAtLeastOneNonZeroValue = true;
					}
				}
				// True only when there are no labels at all.
				isNoDataMessageDisplayNecessary = budgets.size()==0&&breakdowns.size()==0;
				String properDatasArray = String.format(Locale.US, "{name:'%s',data:[%s]},{name:'%s',data:[%s]}", context.getResources().getString(R.string.LBL_BALANCE), StringsHelper.implodeListDoubles(breakdowns, ","), context.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_EXPENSE_TITLE2), StringsHelper.implodeListDoubles(budgets, ","));
				
				// Data sources that provide their own series names expose them via stackNamesArray()
				List<?> stackedNames = null;
				// getMethod finds a public stackNamesArray on the runtime class; when the class
				// has none, the exception is swallowed and the default names stay.
				try {
					Method method = dataSource.getClass().getMethod("stackNamesArray");
					if (method!=null) {
						method.setAccessible(true);
						stackedNames = (List<?>)method.invoke(dataSource);
					}
				} catch (Exception e) {
					
				}
				
				// Only exactly two names replace the defaults; any other count is ignored.
				if (stackedNames!=null&&stackedNames.size()==2) {
					properDatasArray = String.format(Locale.US, "{name:'%s',data:[%s]},{name:'%s',data:[%s]}",
							stackedNames.get(0), StringsHelper.implodeListDoubles(breakdowns, ","),
							stackedNames.get(1), StringsHelper.implodeListDoubles(budgets, ","));
				}
				
				// Colors pair with the series by position: the first color goes to the first
				// series.
				colorsArray.add("'#8EB57A'");
				colorsArray.add("'#D65151'");
				
				try {
					// Adds label text for the page; "when" and "date" both get LBL_WHEN.
					objectFormatterOptions.put("when",  context.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_WHEN));
					objectFormatterOptions.put("date",  context.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_WHEN));
					objectFormatterOptions.put("budgeted",  context.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_BUDGETED));
					objectFormatterOptions.put("used", context.getResources().getString(R.string.LBL_USED));
					
					// Replaces the default currency set in processCommonData with the report's
					// currency, or its sign when symbols are shown.
					objectFormatterOptions.put("currency", report.currencyName);
					if (ObdeTraManager.sharedManager().getUser().getAppSettings().getShowCurrencySymbol()) {
						objectFormatterOptions.put("currency", ObdeTraManager.sharedManager().getSignFromCurrencyCode(report.currencyName));
					}
				} catch (Exception e) {
		            Log.e("ChartDataGraphCell", "NotFoundException: " + e.getMessage());
				}
				commandNormalState = String.format(Locale.US, "[%s],[%s],%s,[%s]", StringsHelper.implode(colorsArray, ","), StringsHelper.implode(averageData, ","), objectFormatterOptions.toString(),  properDatasArray);
			} catch (Exception exc) {
				isNoDataMessageDisplayNecessary = true;
			}
		} else {
			// Builds its own data source from the report; this local hides the field, so the data
			// source given to setDataSource is not read in this mode.
			CustomReportBarChartViewDataSource dataSource = new CustomReportBarChartViewDataSource();
			dataSource.setReport(report);
			
			List<String> categoriesArray = new ArrayList<String>();
			List<String> colorsArray = new ArrayList<String>();
			SimpleDateFormat labelDf = new SimpleDateFormat("MMM, yyyy", Locale.getDefault());
			labelDf.setLenient(false);
			List<?> datesArray2 = dataSource.datesArray(0);
			
			int breakdownPeriod = report.getBreakdownPeriod();
			
			for (int i=0; i< datesArray2.size(); i++) {
				Object object = datesArray2.get(i);
				if (object instanceof Date) {
					Date date = (Date)object;
					// An unknown period leaves an empty label, and consecutive empty labels merge
					// into one.
					String dateString = "";
					
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date(date.getTime()));
					
					if (breakdownPeriod == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodDays) {
						int day = cal.get(Calendar.DAY_OF_MONTH);
						dateString = Integer.toString(day);
					} else if (breakdownPeriod == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodWeeks) {
						int week = cal.get(Calendar.WEEK_OF_YEAR);
						dateString = Integer.toString(week);
					} else if (breakdownPeriod == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodQuarters) {
						// As in the branch above, the zero-based month is divided by three,
						// so January gives quarter 1 and April gives quarter 2.
						int month = cal.get(Calendar.MONTH);
						int year = cal.get(Calendar.YEAR);
						dateString = String.format(Locale.US, "'%d, %d'", (month / 3) + 1, year);
					} else if (breakdownPeriod == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodMonths) {
						int month = cal.get(Calendar.MONTH);
						dateString = String.format(Locale.US, "'%s'", DateHelper.monthName(month));
					} else if (breakdownPeriod == CustomReport.CustomReportBreakPeriodsEnum.CustomReportBreakPeriodYears) {
						int year = cal.get(Calendar.YEAR);
						dateString = Integer.toString(year);
					}
					
					
					// Day, week and year labels are bare numbers, while quarter and month labels
					// are quoted; consecutive duplicates are merged.
					if (i == 0 || !categoriesArray.get(categoriesArray.size()-1).equals(dateString)) {
						categoriesArray.add(dateString);
					}
				} else if (object instanceof String) {
					// String entries are added unquoted and never merged.
					categoriesArray.add((String)object);
				}
			}
			List<Double> averageData = new ArrayList<Double>();
			List<Double> properDatasArray = new ArrayList<Double>();
			boolean isZero = true;
			for (int i=0; i<categoriesArray.size(); i++) {
				// Absolute values: source 0 feeds the incomes series and source 1 the expenses
				// series, so -120.5 is drawn as 120.5.
				double avg = Math.abs(dataSource.numbersArray(0).get(i));
				averageData.add(avg);
				if (avg != 0) {isZero = false;}
				
				avg = Math.abs(dataSource.numbersArray(1).get(i));
				// Only source 1 values set hasAtLeastOneNonZeroValue, while isZero checks both
				// sources.
				if (avg != 0) {
					hasAtLeastOneNonZeroValue = true;
				}
				properDatasArray.add(avg);
				if (avg != 0) {isZero = false;}
			}
			isNoDataMessageDisplayNecessary = isZero;
			// Series names are the incomes and expenses button labels.
			String properDatasArrays2 = String.format(Locale.US, "{name:'%s',data:[%s]},{name:'%s',data:[%s]}", context.getResources().getString(R.string.BTN_INCOMES), StringsHelper.implodeListDoubles(averageData, ","), context.getResources().getString(R.string.BTN_EXPENSES), StringsHelper.implodeListDoubles(properDatasArray, ","));
			
			colorsArray.add("'#8EB57A'");
			colorsArray.add("'#D65151'");
			
			try {
				objectFormatterOptions.put("when",  context.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_WHEN));
			} catch (JSONException e) {
				Log.e("ChartDataGraphCell", "JSONException: " + e.getMessage());
			}
			
			// Same part order as trends mode: colors, labels, options, series.
			commandNormalState = String.format(Locale.US, "[%s],[%s],%s,[%s]", StringsHelper.implode(colorsArray, ","), StringsHelper.implode(categoriesArray, ","), objectFormatterOptions.toString(),  properDatasArrays2);
		}
	}
	
	public void setDataSource(DateNumberChartViewDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public void setIsStacked(boolean isStacked) {
		this.isStacked = isStacked;
	}
	
	public void setLogicWasInsideDateNumberBarChartView2(
			boolean logicWasInsideDateNumberBarChartView2) {
		this.logicWasInsideDateNumberBarChartView2 = logicWasInsideDateNumberBarChartView2;
	}
	
	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}
}
