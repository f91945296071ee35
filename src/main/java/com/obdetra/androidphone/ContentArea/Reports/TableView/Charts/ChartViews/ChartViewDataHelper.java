/*
 * Abstract base for objects that turn a CustomReport into a command string for an HTML chart page.
 * Subclasses supply the page path and processCommandData, which writes commandNormalState and
 * reads the shared objectFormatterOptions. The command getters build data lazily: when their
 * command is still null they run processCommonData and then processCommandData. processCommonData
 * fills the formatter JSON with currency, separators, month names and the report period from the
 * current user's settings. The report and context setters must run before the first getter,
 * because both processing steps read them.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartViews;

import android.content.Context;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChartViewDataHelper {
	protected Context context;
	protected String commandNormalState;
	protected String commandMergedState;
	protected int chartType;
	protected int mainDataType;
	protected CustomReport report;
	/**
	 * Written by subclasses; the public isNoDataMessageDisplayNecessary() answers from
	 * hasAtLeastOneNonZeroValue instead.
	 */
	protected boolean isNoDataMessageDisplayNecessary;
	/**
	 * Set to true by processCommandData when it meets a non-zero value and never reset here, so
	 * repeated processing can only turn it on.
	 */
	protected boolean hasAtLeastOneNonZeroValue;
	
	protected int predefinedReportType;
	
	/**
	 * Shared JSON of display options, filled by processCommonData and extended by subclasses
	 * before being serialized into the command string.
	 */
	public JSONObject objectFormatterOptions = new JSONObject();
	
	public int getChartType() {
		return chartType;
	}
	
	public String getCommandMergedState() {
		// If a subclass never assigns commandMergedState, each call reruns both processing steps
		// and returns null.
		if (commandMergedState==null) {processCommonData(); processCommandData();}
		return commandMergedState;
	}
	
	public String getCommandNormalState() {
		if (commandNormalState==null) {processCommonData(); processCommandData();}
		return commandNormalState;
	}
	
	public abstract String getFileName();
	
	public Date getFromDate() {
		return report.getFromDate();
	}
	
	public int getMainDataType() {
		return mainDataType;
	}
	
	public int getPredefinedReportType() {
		return predefinedReportType;
	}
	
	public int getReportType() {
		return reportType;
	}
	
	public Date getToDate() {
		return report.getToDate();
	}
	
	public boolean isNoDataMessageDisplayNecessary() {
		// Forces processing first so the flag reflects the report's data; it stays false until
		// processCommandData has run.
		if (commandNormalState==null) {getCommandNormalState();}
		return !hasAtLeastOneNonZeroValue;
	}
	
	protected abstract void processCommandData();
	
	protected void processCommonData() {
		// Needs a logged-in user: the default currency comes from the shared manager's user
		// settings.
		String currencyCode = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
		int fractionDigits = CurrenciesHelper.fractionDigitsCountForCurrencyCode(currencyCode);
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
		String months[] = dfs.getMonths();
        // getMonths returns 13 entries, the last empty; the loop stops at 12 so substring(0, 1)
        // never meets that empty string. Each name gets its first letter upper-cased, e.g.
        // "janvier" becomes "Janvier".
        for (int i = 0; i < 12; i++) {
        	months[i] = months[i].substring(0, 1).toUpperCase(Locale.getDefault()) + months[i].substring(1);
        }
        
		String[] shortMonths = dfs.getShortMonths();
        for (int i = 0; i < 12; i++) {
        	// Cuts each short name to at most three characters, e.g. "Sept." becomes "Sep", before
        	// capitalizing it as above.
        	shortMonths[i] = shortMonths[i].substring(0, Math.min(shortMonths[i].length(), 3));
        	shortMonths[i] = shortMonths[i].substring(0, 1).toUpperCase(Locale.getDefault()) + shortMonths[i].substring(1);
        }
        
        try {
			objectFormatterOptions.put("currency", currencyCode);
			// The currency code is written first and then replaced by its sign when the user chose
			// to show currency symbols.
			if (ObdeTraManager.sharedManager().getUser().getAppSettings().getShowCurrencySymbol()) {
				objectFormatterOptions.put("currency",
						ObdeTraManager.sharedManager().getSignFromCurrencyCode(
								currencyCode));
			}
			// Stored as a string, so 2 fraction digits become "2".
			objectFormatterOptions.put("numberOfDecimals", Integer.toString(fractionDigits));
			objectFormatterOptions.put("thousandsSeparator", NumberFormatHelper.NUMBER_FORMATER_GROUPING_SEPARATOR());
			objectFormatterOptions.put("decimalSeparator", NumberFormatHelper.NUMBER_FORMATER_DECIMAL_SEPARATOR());
			objectFormatterOptions.put("monthsNames", new JSONArray(ArrayHelper.arrayListFromArray(months)));
			objectFormatterOptions.put("shortMonthsNames", new JSONArray(ArrayHelper.arrayListFromArray(shortMonths)));
			objectFormatterOptions.put("tickPixelInterval", 100);
			
			// Locale.US only joins the two strings; the date text itself comes from DateHelper.
			String reportPeriod = String.format(Locale.US, "%s - %s", DateHelper.stringDateValue(report.getFromDate()), DateHelper.stringDateValue(report.getToDate()));
			objectFormatterOptions.put("reportPeriod", reportPeriod);
		} catch (JSONException e) {
			Log.e("ChartDataGraphCell", "JSONException: "+e.getMessage());
		}
	}
	
	/**
	 * Takes the low three bytes as red, green and blue and drops alpha, e.g. 0xFF8EB57A gives
	 * "rgb(142,181,122)".
	 */
	protected String rgbString(int color) {
		return String.format(Locale.US, "rgb(%d,%d,%d)", (color>>16)&0xFF, (color>>8)&0xFF, (color>>0)&0xFF);
	}
	
	public void setChartType(int chartType) {
		this.chartType = chartType;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setGroupSortAttr(String groupsAttr) {
		
	}
	
	public void setMainDataType(int mainDataType) {
		this.mainDataType = mainDataType;
	}

	public void setPredefinedReportType(int predefinedReportType) {
		this.predefinedReportType = predefinedReportType;
	}

	public void setReport(CustomReport report) {
		this.report = report;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	protected int reportType;
}
