/*
 * Lets the user enter a manual price per share and a date for an investment holding passed in the
 * intent, then saves them through ObdeTraManager. onCreate builds a date field and an amount field
 * in the shared container and attaches a custom numeric keyboard. setInvestmentHolding then binds
 * the amount field to the holding account's currency and registers it with that keyboard, so it
 * must run after both exist. Done validates both fields and highlights any that are empty. If both
 * are set, it calls updateInvestmentHolding and closes the screen.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDateField;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class InvestmentHoldingManualPricePerShareActivity extends ProtectedActivity implements DialogFieldView.DialogFieldListener, View.OnClickListener {
	public static final String EXTRA_INVESTMENT_TRANSACTION = "EXTRA_INVESTMENT_TRANSACTION";

	/**
	 * Shared by the amount field, back handling and the dialog-field callback, which all show or
	 * hide this keyboard.
	 */
	private CustomKeyboardManager mCustomKeyboard;

	private TransactionDateField dateField;
	private TransactionAmountField amountField;

	private InvestmentHolding investmentHolding;

	@Override
	public void startFragmentForResult(Intent intent, int requestCode) {
		// Any call throws, because this screen does not support starting fragments for a result.
		throw new RuntimeException("Not Implemented, Change this class from Activity to Fragment then call StartFragmentForResult.");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reuses a layout from which only the title, back and done buttons, keyboard parent,
		// keyboard space and field container are used here.
		setContentView(R.layout.layout_payment_plan_fields_activity);

		((TextView) findViewById(R.id.lblTitle)).setText(com.obdetra.libmoneywiz.R.string.BTN_UPDATE_PRICE);

		findViewById(R.id.btnBack).setOnClickListener(view ->
				onBackPressed()
		);
		// This activity is the done button's listener, so onClick, and through it tapDone, handles
		// done taps.
		UiHelper.preventRepeatedClick(findViewById(R.id.doneButton), this);

		mCustomKeyboard = new CustomKeyboardManager(this, R.id.viewParent, R.id.viewSpaceForKeyboard, true);

		ViewGroup viewContainerFields = (ViewGroup) findViewById(R.id.viewContainerFields);

		// The date field shows only the date, with no time or receive part.
		this.dateField = new TransactionDateField(this, viewContainerFields);
		this.dateField.setDialogFieldListener(this);
		this.dateField.getTitleLabel().setText(com.obdetra.libmoneywiz.R.string.BTN_DATE);
		this.dateField.setShowDate(true);
		this.dateField.setShowTime(false);
		this.dateField.setShowReceivePart(false);
		viewContainerFields.addView(this.dateField);

		this.amountField = new TransactionAmountField(this, viewContainerFields);
		this.amountField.setDialogFieldListener(this);
		this.amountField.getTitleLabel().setText(com.obdetra.libmoneywiz.R.string.LBL_PRICE_PER_SHARE);
		this.amountField.setIsCurrencyConvertionDeprecated(true);
		this.amountField.setIsCurrencyEnabled(false);
		this.amountField.setIsCurrencyButtonActive(false);

		this.amountField.setCustomKeyboardManager(mCustomKeyboard);
		// setCustomKeyboardManager comes before setupField so the field is built with the keyboard
		// in place.
		this.amountField.setupField();
		mCustomKeyboard.updateEditTextUsePOS(this.amountField.getFromField(), false);
		viewContainerFields.addView(this.amountField);


		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The holding is bound, and the amount field registered with the keyboard, only when
			// this extra is present.
			if (extras.containsKey(EXTRA_INVESTMENT_TRANSACTION)) {

				this.setInvestmentHolding((InvestmentHolding) extras.getSerializable(EXTRA_INVESTMENT_TRANSACTION));
			}
		}
	}

	/**
	 * Needs amountField and mCustomKeyboard already built, and a holding that has an account,
	 * since it reads that account's currency name.
	 */
	private void setInvestmentHolding(InvestmentHolding investmentHolding) {
		this.investmentHolding = investmentHolding;
		this.amountField.setFromCurrency(this.investmentHolding.getAccount().getCurrencyName());

		// Setup Amount field
		this.amountField.setIsCurrencyConvertionDeprecated(true);
		this.amountField.setIsCurrencyEnabled(false);
		this.amountField.setIsCurrencyButtonActive(false);

		// Registers the amount field with the keyboard, then turns dot input on, keeps the POS
		// setting off and caps the digit count at 8.
		this.mCustomKeyboard.registerEditText(this.amountField.getFromField(), 2, true, false, 8, false);
		this.mCustomKeyboard.updateEditTextHasDot(this.amountField.getFromField(), true);
		this.mCustomKeyboard.updateEditTextUsePOS(this.amountField.getFromField(), false);
		this.mCustomKeyboard.updateEditTextNumberOfDigits(this.amountField.getFromField(), 8);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open custom keyboard, and only a second press leaves the screen.
		if (this.mCustomKeyboard.isCustomKeyboardVisible() == true) {
			this.mCustomKeyboard.hideCustomKeyboard();

			return;
		}

		super.onBackPressed();
	}

	// ------------------------------------------------------------------------------------
	// # OnClickListener
	// ------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// Only the done button uses this listener, so every click here is a done tap.
		this.tapDone();
	}

	// ------------------------------------------------------------------------------------
	// # Methods
	// ------------------------------------------------------------------------------------
	private List<View> validateFields() {
		// Collects the views to highlight: the date field when no date is set and the amount field
		// when no amount is entered. An empty list means both are filled in.
		List<View> viewsWithInvalidData = new ArrayList<>();

		if (this.dateField.getTransactionDate() == null) {
			viewsWithInvalidData.add(this.dateField.getViewForDataValidator());
		}
		if (this.amountField.getFromAmount() == null) {
			viewsWithInvalidData.add(this.amountField.getViewForDataValidator());
		}

		return viewsWithInvalidData;
	}

	private void tapDone() {
		List<View> viewsWithInvalidData = this.validateFields();
		// Nothing is saved while any field is invalid; the user sees the highlighted views and
		// stays on the screen.
		if (viewsWithInvalidData.isEmpty() == false) {
			DataValidatorHelper.highlightInvalidDataViewArray(viewsWithInvalidData);

			return;
		}

		// Saves the entered price per share and date, then closes through super.onBackPressed so
		// an open keyboard cannot hold the screen open.
		ObdeTraManager.sharedManager().updateInvestmentHolding(this.investmentHolding, this.amountField.getFromAmount(), this.dateField.getTransactionDate());
		super.onBackPressed();
	}

	@Override
	public void dialogFieldDidChanged(DialogFieldView dialogField) {

	}

	@Override
	public boolean dialogFieldWillChange(DialogFieldView dialogField) {
		// A dialog field that is about to open first hides the custom keyboard, and the change is
		// always allowed.
		this.mCustomKeyboard.hideCustomKeyboard();

		return true;
	}
}
