/*
 * Shows a modal forecast for a date taken from the launching intent, listing each account's
 * forecast balance, incomes and expenses plus a totals row. onCreate binds the title label and
 * scroll container, wires the back button, then reads the "date" extra and calls setDate. setDate
 * asks the shared manager to fill three parallel lists and then inflates one row per account, plus
 * one totals row. Rows are inserted after the container's first child. The totals row is added
 * last at index 1, so it lands above the account rows. setDate relies on the view fields already
 * being bound, so it must run after they are looked up.
 */
package com.obdetra.androidphone.ContentArea.Scheduled;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UIForecastViewActivity extends ModalActivity
{
	/**
	 * Container that receives the inflated rows; whatever sits at child index 0 stays first, since
	 * every row is inserted at index 1 or later.
	 */
	private LinearLayout linearScrollView;
	private TextView forecastTitleLabel;

	private Date date;
	/**
	 * Each call inserts a new set of rows into the container without removing rows from earlier
	 * calls.
	 */
	private void setDate(Date date)
	{
		this.date = date;

		forecastTitleLabel.setText(String.format(this.getResources().getString(R.string.LBL_FINANCIAL_FORCAST_FOR_A), DateHelper.stringDateValue(this.date)));

		List<Account> accounts = ObdeTraManager.sharedManager().getUser().getAccounts();
		// Sorting a copy leaves the user's own account list in its original order.
		List<Account> filtredAccounts = new ArrayList<Account>(accounts);

		Collections.sort(filtredAccounts, Account.comparatorByDisplayOrderAndName);

		String defaultCurrencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();

		List<Number> incomes = new ArrayList<Number>();
		List<Number> expenses = new ArrayList<Number>();
		List<Number> balances = new ArrayList<Number>();

		// The manager fills incomes, expenses and balances. Entries are read by the account's
		// position in the sorted list, and the last entry of each list is read as the total, so
		// none of the lists may be empty.
		ObdeTraManager.sharedManager().calculateForecastForDate(date, filtredAccounts, incomes, expenses, balances);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		LinearLayout accountLayout = null;
		double accountBalance = 0.0;
		double accountIncomes = 0.0;
		double accountExpenses = 0.0;
		// Starts at 1 so the first account row goes directly after the container's existing first
		// child.
		int offset = 1; // insert after the scroll view's first child

		for (Account account : filtredAccounts)
		{
			// The returned int is used directly as the index into the three result lists, so it
			// must match the account's position in filtredAccounts.
			int accountIndex = Account.arrayContainsObject(filtredAccounts, account);
			accountBalance = balances.get(accountIndex).doubleValue();
			// Incomes are shown as an absolute value, while expenses keep whatever sign the
			// manager produced.
			accountIncomes = Math.abs(incomes.get(accountIndex).doubleValue());
			accountExpenses = expenses.get(accountIndex).doubleValue();

			accountLayout = (LinearLayout) layoutInflater.inflate(com.brivivik.androidphone_free.R.layout.component_ui_forecast_account, linearScrollView, false);

			TextView label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountTitleLabel);

			label.setText(account.getName());
			label.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			// Negative balances are red, and zero or positive balances are green. For example,
			// -0.01 gives red and 0 gives green.
			label.setTextColor(this.getResources().getColor(accountBalance < 0 ? com.brivivik.androidphone_free.R.color.red_accounts_filter : com.brivivik.androidphone_free.R.color.green_accounts_filter));

			label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountBalanceTitleLabel);
			label.setText(String.format(this.getResources().getString(com.brivivik.androidphone_free.R.string.LBL_BALANCE_A), ": "));

			label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountBalanceAmountLabel);
			label.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(
					NumberFormatHelper.formatForecastBalance(Double.valueOf(accountBalance), account.getCurrencyName()), account.getCurrencyName()));

			label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountIncomesTitleLabel);
			label.setText(String.format(this.getResources().getString(com.brivivik.androidphone_free.R.string.BTN_INCOMES_A), ": "));

			label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountIncomesAmountLabel);
			label.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(
					NumberFormatHelper.formatForecastBalance(Double.valueOf(accountIncomes), account.getCurrencyName()), account.getCurrencyName()));

			label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountExpensesTitleLabel);
			label.setText(String.format(this.getResources().getString(com.brivivik.androidphone_free.R.string.BTN_EXPENSES_A), ": "));

			label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountExpensesAmountLabel);
			label.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(
					NumberFormatHelper.formatForecastBalance(Double.valueOf(accountExpenses), account.getCurrencyName()), account.getCurrencyName()));

			// Incrementing offset keeps the sorted order on screen: with three accounts, the rows
			// land at indexes 1, 2 and 3.
			linearScrollView.addView(accountLayout, offset);

			offset++;
		}

		// The totals row reuses the per-account layout, but its account title text is not set
		// here; only its colour is set, below.
		accountLayout = (LinearLayout) layoutInflater.inflate(com.brivivik.androidphone_free.R.layout.component_ui_forecast_account, linearScrollView, false);

		// Totals are formatted in the default currency, not in each account's own currency.
		double totalBalance = balances.get(balances.size() - 1).doubleValue();
		double totalExpenses = expenses.get(expenses.size() - 1).doubleValue();
		double totalIncomes = Math.abs(incomes.get(incomes.size() - 1).doubleValue());

		TextView label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountBalanceTitleLabel);
		label.setText(String.format(this.getResources().getString(com.brivivik.androidphone_free.R.string.LBL_BALANCE_A), ": "));

		label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountBalanceAmountLabel);
		label.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(
				NumberFormatHelper.formatForecastBalance(Double.valueOf(totalBalance), defaultCurrencyName), defaultCurrencyName));

		label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountIncomesTitleLabel);
		label.setText(String.format(this.getResources().getString(com.brivivik.androidphone_free.R.string.BTN_INCOMES_A), ": "));

		label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountIncomesAmountLabel);
		label.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(
				NumberFormatHelper.formatForecastBalance(Double.valueOf(totalIncomes), defaultCurrencyName), defaultCurrencyName));

		label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountExpensesTitleLabel);
		label.setText(String.format(this.getResources().getString(com.brivivik.androidphone_free.R.string.BTN_EXPENSES_A), ": "));

		label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountExpensesAmountLabel);
		label.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(
				NumberFormatHelper.formatForecastBalance(Double.valueOf(totalExpenses), defaultCurrencyName), defaultCurrencyName));

		label = accountLayout.findViewById(com.brivivik.androidphone_free.R.id.accountTitleLabel);
		// The colour test is inverted compared with the account rows but gives the same result:
		// green at zero or above, red below zero.
		label.setTextColor(this.getResources().getColor(totalBalance >= 0 ? com.brivivik.androidphone_free.R.color.green_accounts_filter : com.brivivik.androidphone_free.R.color.red_accounts_filter));

		// Added after the loop at index 1, so it pushes every account row down by one and sits
		// just under the container's first child.
		linearScrollView.addView(accountLayout, 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		screenName = "Scheduled / Forecast";
		super.onCreate(savedInstanceState);
		setContentView(com.brivivik.androidphone_free.R.layout.layout_uiforecast_activity);

		findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		forecastTitleLabel = findViewById(com.brivivik.androidphone_free.R.id.forecastTitleLabel);
		linearScrollView = findViewById(com.brivivik.androidphone_free.R.id.linearScrollView);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Without extras setDate never runs, leaving the title unset and no rows added. If the
		// bundle lacks "date", null is passed on to setDate.
		if (bundle != null)
		{
			Date date = (Date) (bundle.getSerializable("date"));
			this.setDate(date);
		}
	}
}
