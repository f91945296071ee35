/*
 * Lets the user build a list of initial investment trades and return it to the caller. The add
 * button opens InitialInvestmentTradeTransactionActivity for a result, and each returned
 * transaction is appended to initialTradesTransactions. The inner adapter reads that list directly
 * for both its count and its rows. Tapping a row toggles it as the row picked for deletion, shown
 * with a grey background, and the delete button removes that row. Done returns the whole list
 * under EXTRA_INITIAL_TRADES_TRANSACTIONS with RESULT_OK. The currency name and investment object
 * type come from the launching intent, and the type decides how rows are formatted.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.InvestmentTransactionDTO;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Locale;

public class InitialInvestmentTradesListActivity extends ProtectedActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final int ACTIVITY_RESULT_INVESTMENT_TRADES_LIST = 674;
	public static final String EXTRA_CURRENCY_NAME = "EXTRA_CURRENCY_NAME";
	public static final String EXTRA_INVESTMENT_OBJECT_TYPE = "EXTRA_INVESTMENT_OBJECT_TYPE";
	public static final String EXTRA_ACCOUNT_CLASS = "EXTRA_ACCOUNT_CLASS";
	public static final String EXTRA_INITIAL_TRADES_TRANSACTIONS = "EXTRA_INITIAL_TRADES_TRANSACTIONS";
	/**
	 * Key in each trade's extra data that holds the currency name used to format that row's
	 * amounts.
	 */
	public static final String kDetailsCurrencyNameKey = "currencyName";

	private String currencyName;
	/**
	 * Stays -1 unless the intent supplies a type; getView fills row text only for 0 (stock) and 1
	 * (bond).
	 */
	private int investmentObjectType = -1;

	private View addTradeButton;
	private View deleteTradeButton;
	private View btnDone;
	private ListView tableView;
	private InnerAdapter adapter;

	/**
	 * Backing data for the table. The adapter counts and reads this list itself instead of using
	 * ArrayAdapter's own storage, so every change must be followed by reloadTableData.
	 */
	private ArrayList<InvestmentTransactionDTO> initialTradesTransactions = new ArrayList<>();
	/**
	 * Position in initialTradesTransactions of the row picked for deletion, or -1 when none is
	 * picked.
	 */
	private int indexTradesPressedForDelete = -1;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the currency name and object type only when those extras are present, wires the
		// three buttons, then sets up the list with no divider, a transparent selector and
		// focusable items.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_initial_investment_trades_activity);

		findViewById(R.id.btnBack).setOnClickListener(view ->
				onBackPressed()
		);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(EXTRA_CURRENCY_NAME)) {
				currencyName = extras.getString(EXTRA_CURRENCY_NAME);
			}
			if (extras.containsKey(EXTRA_INVESTMENT_OBJECT_TYPE)) {
				investmentObjectType = extras.getInt(EXTRA_INVESTMENT_OBJECT_TYPE);
			}
		}

		this.addTradeButton = findViewById(R.id.addTradeButton);
		this.addTradeButton.setOnClickListener(this);

		this.deleteTradeButton = findViewById(R.id.deleteTradeButton);
		this.deleteTradeButton.setOnClickListener(this);

		this.btnDone = findViewById(R.id.btnDone);
		this.btnDone.setOnClickListener(this);

		this.tableView = (ListView) findViewById(R.id.tableView);
		this.tableView.setOnItemClickListener(this);
		// Resource id 0 is harmless here because getView is overridden and inflates its own cell
		// layout.
		this.tableView.setAdapter(adapter = new InnerAdapter(this, 0));
		this.tableView.setDividerHeight(0);
		this.tableView.setDivider(null);

		this.tableView.setCacheColorHint(getResources().getColor(R.color.color_tblCacheColorHint));
		this.tableView.setSelector(android.R.color.transparent);
		this.tableView.setItemsCanFocus(true);
		this.tableView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by identity, since this one listener serves add, delete and done.
		if (v == this.addTradeButton) {
			Intent intent = new Intent(InitialInvestmentTradesListActivity.this, InitialInvestmentTradeTransactionActivity.class);
			// These literal keys equal this class's EXTRA_CURRENCY_NAME and
			// EXTRA_INVESTMENT_OBJECT_TYPE values.
			intent.putExtra("EXTRA_CURRENCY_NAME", this.currencyName);
			intent.putExtra("EXTRA_INVESTMENT_OBJECT_TYPE", this.investmentObjectType);

			startActivityForResult(intent, InitialInvestmentTradeTransactionActivity.ACTIVITY_RESULT_INVESTMENT_TRADE);
		} else if (v == this.deleteTradeButton) {
			// With no row picked, delete does nothing. After a removal the pick is cleared so it
			// cannot point at a shifted or out-of-range position.
			if (this.indexTradesPressedForDelete != -1) {
				this.initialTradesTransactions.remove(this.indexTradesPressedForDelete);
				this.indexTradesPressedForDelete = -1;
				this.reloadTableData();
			}
		} else if (v == this.btnDone) {
			Intent data = new Intent();
			// The ArrayList goes in as a Serializable extra, so its InvestmentTransactionDTO
			// elements must be serializable for the result to be delivered.
			data.putExtra(EXTRA_INITIAL_TRADES_TRANSACTIONS, this.initialTradesTransactions);

			this.setResult(RESULT_OK, data);
			// Calls super.onBackPressed rather than this class's override, so the password-screen
			// check cannot stop the close after the result is set.
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored.
		if (requestCode != InitialInvestmentTradeTransactionActivity.ACTIVITY_RESULT_INVESTMENT_TRADE) {
			return;
		}

		if (resultCode == RESULT_OK) {
			// A cancelled result adds nothing. An OK result must carry the transaction under
			// EXTRA_INVESTMENT_TRANSACTION.
			this.initialTradesTransactions.add((InvestmentTransactionDTO) data.getSerializableExtra("EXTRA_INVESTMENT_TRANSACTION"));
			this.reloadTableData();
		}

	}

	@Override
	public void onBackPressed() {
		// While ProtectedActivity's passwordScreenVisible flag is set, back does nothing.
		if (passwordScreenVisible == true) {
			return;
		}
		super.onBackPressed();
	}

	private void reloadTableData() {
		this.adapter.notifyDataSetChanged();
	}

	// ------------------------------------------------------------------------------------
	// AdapterView.OnItemClickListener
	// ------------------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		// Tapping the picked row clears the pick, and tapping any other row picks it. For example,
		// with row 2 picked, tapping 2 gives -1 and tapping 4 gives 4.
		if (this.indexTradesPressedForDelete == -1) {
			this.indexTradesPressedForDelete = index;
		} else if (this.indexTradesPressedForDelete == index) {
			this.indexTradesPressedForDelete = -1;
		} else {
			this.indexTradesPressedForDelete = index;
		}
		// Redraws so the grey background follows the new pick.
		this.reloadTableData();
	}

	// ==========================================================================================
	// INNER CLASS - Adapter
	// ==========================================================================================
	private class InnerAdapter extends ArrayAdapter<InvestmentTransactionDTO> {

		public InnerAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			return initialTradesTransactions.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses convertView when one is given. Otherwise it inflates the cell without
			// attaching it, because ListView adds the returned view itself.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.cell_initial_investment_trade, parent, false);
			}

			TextView txtInvestment = (TextView) v.findViewById(R.id.txtInvestment);
			TextView txtAmount = (TextView) v.findViewById(R.id.txtAmount);
			TextView txtDetails = (TextView) v.findViewById(R.id.txtDetails);

			// Retrieve Data
			InvestmentTransactionDTO initialTradeTransaction = initialTradesTransactions.get(position);
			// Each row formats with the currency stored in that trade's extra data, not with the
			// activity-wide currencyName.
			String currencyNameDetail = (String) initialTradeTransaction.getExtraData().get(kDetailsCurrencyNameKey);
			String formattedDetail = null;

			// 0 = stock, 1 = bond
			if (investmentObjectType == 0) {
				// Price per share keeps up to 8 fraction digits before the currency is applied.
				String formattedPricePerShare = NumberFormatHelper.formatNumberWithMaxFractionsLength(initialTradeTransaction.getPricePerShare(), 8, true);
				formattedPricePerShare = NumberFormatHelper.formatAmountWithCurrency(formattedPricePerShare, currencyNameDetail);

				// Shares normally show truncated to a whole number through longValue, so 12.5
				// shows as 12. The Mutual Fund holding type keeps the fraction through
				// Double.toString, so 12.5 shows as 12.5.
				String formattedSharesNumber = Long.toString(initialTradeTransaction.getNumberOfShares().longValue());
				if (initialTradeTransaction.getHoldingType() != null && initialTradeTransaction.getHoldingType().equals("Mutual Fund")) {
					formattedSharesNumber = Double.toString(initialTradeTransaction.getNumberOfShares().doubleValue());
				}

				String formattedCommission = NumberFormatHelper.stringFromCurrencyNumber(initialTradeTransaction.getCommission(), currencyNameDetail, false);
				formattedCommission = NumberFormatHelper.formatAmountWithCurrency(formattedCommission, currencyNameDetail);

				String formattedTotalPrice = NumberFormatHelper.stringFromCurrencyNumber(initialTradeTransaction.getTotalPrice(), currencyNameDetail, false);
				formattedTotalPrice = NumberFormatHelper.formatAmountWithCurrency(formattedTotalPrice, currencyNameDetail);

				// The resource format takes shares, price per share and commission, in that order.
				formattedDetail = String.format(Locale.getDefault(),
						getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_X_SHARES_x_Y_COMMISSION_Z),
						formattedSharesNumber,
						formattedPricePerShare,
						formattedCommission);

				txtInvestment.setText(initialTradeTransaction.getSymbol());
				txtDetails.setText(formattedDetail);
				txtAmount.setText(formattedTotalPrice);
			} else if (investmentObjectType == 1) {
				// For bonds the amount column shows the quantity, and the total price moves into
				// the detail line.
				String formattedBondQty = NumberFormatHelper.formatNumberWithMaxFractionsLength(initialTradeTransaction.getNumberOfShares(), 8, true);
				String formattedTotalPrice = NumberFormatHelper.stringFromCurrencyNumber(initialTradeTransaction.getTotalPrice(), currencyNameDetail, false);
				formattedTotalPrice = NumberFormatHelper.formatAmountWithCurrency(formattedTotalPrice, currencyNameDetail);

				formattedDetail = String.format("%s: %s",
						getString(com.obdetra.libmoneywiz.R.string.LBL_TOTAL_PRICE),
						formattedTotalPrice);

				txtInvestment.setText(initialTradeTransaction.getSymbol());
				txtDetails.setText(formattedDetail);
				txtAmount.setText(formattedBondQty);
			}

			// Styling cell
			View cellContainer = v.findViewById(R.id.cellContainer);
			// Every row sets its background explicitly, because a recycled cell may still carry
			// the grey background of an earlier pick.
			if (indexTradesPressedForDelete == position) {
				cellContainer.setBackgroundResource(R.drawable.bgd_cell_rounded_no_frame_grey);
			} else {
				cellContainer.setBackgroundResource(R.drawable.bgd_cell_rounded_no_frame);
			}

			return v;
		}
	}
}
