/*
 * Dashboard cell showing the user's liabilities, expenses for today, this week and this month, and
 * incomes for this month, each formatted in the default currency. The constructor subscribes to
 * five account and transaction events. Every notification reruns setupCell on the UI thread, which
 * replaces any running SetupCellTask. The task computes all values in the background and writes
 * them into the rows of viewContent in onPostExecute. amountForPeriod and amountFor build the
 * period totals by summing the transactions of networth-included accounts that match a type mask
 * and a date range.
 */
package com.obdetra.androidphone.ContentArea.Dashboard.Cells;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MWDashboardStatisticsCell extends MWDashboardCellContainer implements NotificationObserver {

	
	private ViewGroup viewContent;
	private SetupCellTask asyncTask;
	
	public MWDashboardStatisticsCell(Context context) {
		super(context);
		
		// Each of these events triggers a full recompute through notifDetected.
		ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
		
	}

	

	@Override
	protected ViewGroup getCellContent(ViewGroup view) {
		
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ViewGroup content = (ViewGroup) layoutInflater.inflate(R.layout.component_dashboard_statistics,  view, false);
		
		// Stored here because this runs from the superclass constructor. SetupCellTask later fills
		// the rows under viewContent by index.
		viewContent = (ViewGroup) content.findViewById(R.id.viewContent);
		
		return content;
		
		
	}

	public void setupCell() {
		
		// Cancelling with interrupt keeps the stale run from reaching onPostExecute, so an older
		// result cannot overwrite a newer one.
		if (asyncTask != null) asyncTask.cancel(true);
		
		asyncTask = new SetupCellTask();
		
		asyncTask.execute();
		
		
	}
	
	private class SetupCellTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Index i in both arrays maps to child row i of viewContent: the flag chooses the row's
		 * visibility and the value fills its text.
		 */
		private boolean checkedValues[] = new boolean[6];
		private SpannableString[] values = new SpannableString[6];
		
		@Override
		protected Boolean doInBackground(String... params) {
			
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			
			checkedValues[0] = true;
			checkedValues[1] = true;
			checkedValues[2] = true;
			checkedValues[3] = true;
			checkedValues[4] = true;
			checkedValues[5] = true;
			
			values[0] = NumberFormatHelper.formatAmountWithCurrencyFixForAED("123", "USD");
			
			values[1] = getLiabilities();
			values[2] = getAmountExpensesToday();
			values[3] = getAmountExpensesWeek();
			values[4] = getAmountExpensesMonth();
			values[5] = getAmountIncomesMonth();
			
			return true;
		}

		
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			for (int i = 0; i < checkedValues.length; i++) {
				if (checkedValues[i]) {
					viewContent.getChildAt(i).setVisibility(View.VISIBLE);
				}
				else {
					viewContent.getChildAt(i).setVisibility(View.GONE);
				}
			}
			
			// Row 0 is hidden after the loop whatever its flag says, so values[0] is never shown.
			viewContent.getChildAt(0).setVisibility(View.GONE);
			
			for (int i = 0; i < values.length; i++) {
				
				// Each of the first six rows must be a ViewGroup. Only rows with exactly two
				// children, the second a TextView, get their text set; other rows are left as they
				// are.
				ViewGroup vg = (ViewGroup) viewContent.getChildAt(i);

				if (vg.getChildCount() == 2) {
					if (vg.getChildAt(1) instanceof TextView) {

						((TextView)vg.getChildAt(1)).setText(values[i]);

					}
				}
				
			}
			
		}
		
	}
	
	/**
	 * Net worth over all of the user's accounts, without the include-in-networth filter the other
	 * totals apply.
	 */
	public SpannableString getNetworth() {
		User user = ObdeTraManager.sharedManager().getUser();
		ArrayList<Account> accounts = (ArrayList<Account>) ObdeTraManager.sharedManager().getAccounts(user);
		
		String defaultCurrencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
		double amount = ObdeTraManager.sharedManager().calculateNetWorthWithAccounts(accounts, null);
		
		
		return NumberFormatHelper.formatAmountWithCurrencyFixForAED(NumberFormatHelper.formatForecastBalance(amount, defaultCurrencyName), defaultCurrencyName);
	}
	public SpannableString getLiabilities() {
		User user = ObdeTraManager.sharedManager().getUser();
		ArrayList<Account> accounts = (ArrayList<Account>) ObdeTraManager.sharedManager().getAccounts(user);
		ArrayList<Account> includedAccounts = new ArrayList<Account>();
		
		for (Account account : accounts) {
			if (account.getIncludeInNetworth()) {
				includedAccounts.add(account);
			}
		}
		
		String defaultCurrencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
		
		
		
		// Liabilities come from the manager over networth-included accounts only, then are
		// formatted in the default currency.
		double amount = ObdeTraManager.sharedManager().calculateLiabilitiesForAccountsByAccount(includedAccounts);
		
		return NumberFormatHelper.formatAmountWithCurrencyFixForAED(NumberFormatHelper.formatForecastBalance(amount, defaultCurrencyName), defaultCurrencyName);
	}

	// first argument is the DateHelper time period code, second the transaction type mask
	public SpannableString getAmountExpensesToday() {
		return amountForPeriod(-1, 10);
	}
	public SpannableString getAmountExpensesWeek() {
		return amountForPeriod(0, 10);
	}
	public SpannableString getAmountExpensesMonth() {
		return amountForPeriod(1, 10);
	}
	public SpannableString getAmountIncomesMonth() {
		return amountForPeriod(1, Transaction.TransactionTypeEnum.TransactionTypeIncome);
	}


	/**
	 * timePeriod is passed to DateHelper for both the start and end dates. The result is the
	 * magnitude of the sum, so totals of -45.5 and 45.5 display alike.
	 */
	public SpannableString amountForPeriod(int timePeriod, int type) {
		
		User user = ObdeTraManager.sharedManager().getUser();
		List<Account> accounts = ObdeTraManager.sharedManager().getAccounts(user);
		List<Account> includedAccounts = new ArrayList<Account>();
		
		for (Account account : accounts) {
			if (account.getIncludeInNetworth()) {
				includedAccounts.add(account);
			}
		}
		
		String defaultCurrencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
		
		double amount = amountFor(includedAccounts, type, timePeriod);
		
		return NumberFormatHelper.formatAmountWithCurrencyFixForAED(NumberFormatHelper.formatForecastBalance(Math.abs(amount), defaultCurrencyName), defaultCurrencyName);
	}
	
	private double amountFor(List<Account> accounts, int transactionMask, int timePeriod) {
		Date startDate = DateHelper.timePeriodStartDate(timePeriod);
		Date endDate = DateHelper.timePeriodEndDate(timePeriod);
		double sum = 0;
		
		String newCurrencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
		
		for (Account account : accounts) {
			
			for (Transaction transaction : account.transactionsHistory()) {
				
				// Mask 10 is binary 1010, so a transaction counts when its type has the value-2 or
				// the value-8 bit set.
				boolean isCounted = ((transaction.transactionType() & transactionMask) != 0);
				
				// reconcile transactions count by sign: positive ones when bit 1 of the mask is set, negative ones otherwise
				if (transaction.getTransactionType().equals("ReconcileTransaction")) {
					if ((transactionMask & Transaction.TransactionTypeEnum.TransactionTypeIncome) != 0) {
						isCounted |= (transaction.getAmount().doubleValue() > 0);
					}			
					else {
						isCounted |= (transaction.getAmount().doubleValue() < 0);
					}
				}
				// Each counted amount is converted between the account's currency and the default
				// currency before adding, so accounts in different currencies sum in one unit.
				if (isCounted && (DateHelper.isDateFromToEnd(startDate, endDate, transaction.getDate()))) {
					sum = sum + CurrencyConverter.convertCurrency(newCurrencyName, transaction.getAccount().getCurrencyName(), transaction.realAmount().doubleValue());
				}
 		
			}
			
		}
		
		return sum;
		
	}
	
	/**
	 * This cell has no options, so nothing happens.
	 */
	@Override
	public void doOptions() {


		
	}
	/**
	 * Returns true for every request without reading its arguments.
	 */
	@Override
	public boolean activityReturnedResult(int requestCode, int resultCode, Intent data) {
		
		return true;
		
	}



	/**
	 * Ignores which event fired. getContext() must be an Activity, because the cast is needed to
	 * post setupCell to the UI thread, where the task is started.
	 */
	@Override
	public void notifDetected(String notifName, Object notifSender, Object notifObject) {
		((Activity) getContext()).runOnUiThread(new Runnable()
		{
		    @Override
		    public void run()
		    {
		    	setupCell();
		    }
		});
		
				
	}

	
	
	

}
