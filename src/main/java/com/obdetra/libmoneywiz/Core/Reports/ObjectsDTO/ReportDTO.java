/*
 * Mutable holder for a report's settings and results: period code, date range, data list,
 * scheduled-transaction flag, populated flag, state code, currency and several Double settings. It
 * has no logic of its own, and state carries one of the ReportState codes.
 */
package com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO;

import java.util.Date;
import java.util.List;

public class ReportDTO
{
	/**
	 * Named int codes for the state field, from 0 for unpopulated up to 4 for failed async
	 * population.
	 */
	public class ReportState
	{
		public static final int ReportStateUnpopulated = 0;
		public static final int ReportStatePopulating = 1;
		public static final int ReportStatePopulatingAsync = 2;
		public static final int ReportStatePopulateDone = 3;
		public static final int ReportStatePopulatingAsyncFailed = 4;
	}

	private int				    period;
	private Date			    fromDate;
	private Date			    toDate;
	/**
	 * Untyped list, so callers cast its elements.
	 */
	private List<Object>	    dataArray;
	private boolean			    includeScheduledTransactions;
	private boolean			    dataArrayPopulated;
	/**
	 * Starts at 0, which matches ReportStateUnpopulated, until setState is called.
	 */
	private int				    state;
	private String			    reportCurrency;
	private Double			    livingReport;
	private Double			    livingReportPeriod;
	private Double              hasAllItemsSelected;

	/**
	 * Returns the stored list itself, so a caller's edits change this report's data.
	 */
	public List<Object> getDataArray()
	{
		return dataArray;
	}

	/**
	 * Date is mutable and this getter hands back the stored instance, so changing it changes the
	 * report's range.
	 */
	public Date getFromDate()
	{
		return fromDate;
	}
	
	public Double getHasAllItemsSelected()
	{
		return hasAllItemsSelected;
	}
	
	public boolean getIncludeScheduledTransactions()
	{
		return includeScheduledTransactions;
	}
	
	public Double getLivingReport()
	{
		return livingReport;
	}
	
	public Double getLivingReportPeriod()
	{
		return livingReportPeriod;
	}
	
	public int getPeriod()
	{
		return period;
	}
	
	public String getReportCurrency()
	{
		return reportCurrency;
	}
	
	public int getState()
	{
		return state;
	}
	
	public Date getToDate()
	{
		return toDate;
	}
	
	public boolean isDataArrayPopulated()
	{
		return dataArrayPopulated;
	}
	
	public void setDataArray(List<Object> dataArray)
	{
		this.dataArray = dataArray;
	}
	
	/**
	 * The populated flag is kept apart from dataArray and state, so setting the list does not
	 * update it.
	 */
	public void setDataArrayPopulated(boolean dataArrayPopulated)
	{
		this.dataArrayPopulated = dataArrayPopulated;
	}
	
	public void setFromDate(Date fromDate)
	{
		this.fromDate = fromDate;
	}
	
	public void setHasAllItemsSelected(Double hasAllItemsSelected)
	{
		this.hasAllItemsSelected = hasAllItemsSelected;
	}
	
	public void setIncludeScheduledTransactions(boolean includeScheduledTransactions)
	{
		this.includeScheduledTransactions = includeScheduledTransactions;
	}
	
	public void setLivingReport(Double livingReport)
	{
		this.livingReport = livingReport;
	}
	
	public void setLivingReportPeriod(Double livingReportPeriod)
	{
		this.livingReportPeriod = livingReportPeriod;
	}
	
	public void setPeriod(int period)
	{
		this.period = period;
	}
	
	public void setReportCurrency(String reportCurrency)
	{
		this.reportCurrency = reportCurrency;
	}
	
	public void setState(int state)
	{
		this.state = state;
	}
	
	public void setToDate(Date toDate)
	{
		this.toDate = toDate;
	}
}
