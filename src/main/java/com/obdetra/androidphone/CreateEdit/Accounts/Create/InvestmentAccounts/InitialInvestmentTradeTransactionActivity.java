/*
 * Builds a form for entering the first trade of an investment account and returns it to the caller
 * as an InvestmentTransactionDTO. onCreate reads the object type from the intent and builds one of
 * two layouts: a full stock form, or a short currency form whose price-per-share row is kept off
 * screen. Edits reach dialogFieldDidChanged, which keeps quantity, price per share and total price
 * consistent. Entering a symbol also starts a rate lookup that fills in the price and description.
 * Done validates the fields, copies them into the DTO and finishes with RESULT_OK.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.InvestmentAccounts;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.DialogValuePickerField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDateField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDescriptionField;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.InvestmentTransactionDTO;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as listener for its own fields and the shared custom keyboard, so every field edit,
 * keyboard event and picker selection is routed back into this activity.
 */
public class InitialInvestmentTradeTransactionActivity extends ProtectedActivity implements DialogFieldView.DialogFieldListener, CustomKeyboardManager.OnCustomKeyboardListener, DialogFieldView.TransactionDataSelectorFieldListener {

	public static final int ACTIVITY_RESULT_INVESTMENT_TRADE = 675;
	
	/**
	 * Intent keys. The caller supplies the currency name and the object type, and the finished DTO
	 * goes back under EXTRA_INVESTMENT_TRANSACTION.
	 */
	public static final String EXTRA_CURRENCY_NAME = "EXTRA_CURRENCY_NAME";
	public static final String EXTRA_INVESTMENT_OBJECT_TYPE = "EXTRA_INVESTMENT_OBJECT_TYPE";
	public static final String EXTRA_INVESTMENT_TRANSACTION = "EXTRA_INVESTMENT_TRANSACTION";


	/**
	 * Which of these fields exist depends on investmentObjectType. The currency form leaves
	 * holding type, commission, asset class, date and description null, which is why later code
	 * checks them before use.
	 */
	private TransactionDescriptionField symbolTextField;
	private DialogValuePickerField holdingTypeTextField;
	TransactionDescriptionField descriptionTextField;
	private TransactionAmountField numberOfSharesTextField;
	TransactionAmountField pricePerShareTextField;
	private TransactionAmountField commissionTextField;
	private TransactionDescriptionField assetClassTextField;
	private TransactionDateField datePicker;
	private TransactionAmountField totalPriceTextField;

	private String currencyName;

	/**
	 * Set while one field change is being handled, so that callbacks raised by the values this
	 * activity writes into other fields return at once instead of recalculating again.
	 */
	boolean isInternalFieldChange;
	private int investmentObjectType;
	private View scrollviewHistorySuggestions;

	private CustomKeyboardManager mCustomKeyboard;

	private View btnDone;

	private LinearLayout viewContent;

	/**
	 * Builds the short form: symbol, quantity and total price on screen, plus a price field that
	 * is never added to the layout. The quantity and total rows accept negative values here.
	 */
	private void createUIForCurrencyInvestment(LinearLayout viewContent) {

		// Row :  Symbol
		symbolTextField = new TransactionDescriptionField(this, viewContent);
		symbolTextField.setCustomKeyboardManager(mCustomKeyboard);
		symbolTextField.getTitleLabel().setText(R.string.LBL_SYMBOL);
		symbolTextField.getTextField().setHint(R.string.LBL_SYMBOL);
		symbolTextField.setDialogFieldListener(this);
		symbolTextField.setAllowItemsListAppearing(false);
		symbolTextField.getTextField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		viewContent.addView(symbolTextField);



		// Row :  Number of stocks
		numberOfSharesTextField = new TransactionAmountField(this, viewContent);
		numberOfSharesTextField.setDialogFieldListener(this);
		numberOfSharesTextField.getTitleLabel().setText(R.string.LBL_QUANTITY);
		numberOfSharesTextField.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_QUANTITY));
		numberOfSharesTextField.setIsCurrencyEnabled(false);
		numberOfSharesTextField.setAllowsNegative(true);
		numberOfSharesTextField.setScrollviewHistorySuggestions(scrollviewHistorySuggestions);

		viewContent.addView(numberOfSharesTextField);

		numberOfSharesTextField.setScrollviewHistorySuggestions(scrollviewHistorySuggestions);
		numberOfSharesTextField.setCustomKeyboardManager(mCustomKeyboard);
		mCustomKeyboard.registerEditText(numberOfSharesTextField.getFromField(), 2, true, false, 8, true);
		mCustomKeyboard.updateEditTextUsePOS(numberOfSharesTextField.getFromField(), false);
		numberOfSharesTextField.setupField();


		// Row :  Price per share (not shown, used for the result)
		pricePerShareTextField = new TransactionAmountField(this, viewContent);
		pricePerShareTextField.getTitleLabel().setText(getString(R.string.LBL_PRICE_PER_SHARE));
		pricePerShareTextField.getFromAmountField().setHint(R.string.LBL_PRICE_PER_SHARE);
		pricePerShareTextField.setIsCurrencyEnabled(false);
		pricePerShareTextField.setAllowsNegative(false);
		pricePerShareTextField.setHasDot(true);

		pricePerShareTextField.setCustomKeyboardManager(mCustomKeyboard);
		mCustomKeyboard.registerEditText(pricePerShareTextField.getFromField(), 2, true, true, 8, false);
		mCustomKeyboard.updateEditTextUsePOS(pricePerShareTextField.getFromField(), false);
		pricePerShareTextField.getFromAmountField().setText("");


		// Row :  Total Price
		totalPriceTextField = new TransactionAmountField(this, viewContent);
		totalPriceTextField.setDialogFieldListener(this);
		totalPriceTextField.getTitleLabel().setText(R.string.LBL_TOTAL_PRICE);
		totalPriceTextField.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_TOTAL_PRICE));
		totalPriceTextField.setIsCurrencyEnabled(false);
		totalPriceTextField.setAllowsNegative(true);
		viewContent.addView(totalPriceTextField);
		totalPriceTextField.setCustomKeyboardManager(mCustomKeyboard);
		mCustomKeyboard.registerEditText(totalPriceTextField.getFromField(), 2, true, true, 8, false);
		mCustomKeyboard.updateEditTextUsePOS(totalPriceTextField.getFromField(), false);
		totalPriceTextField.setScrollviewHistorySuggestions(scrollviewHistorySuggestions);
		totalPriceTextField.setHasDot(true);
		totalPriceTextField.setupField();






		// Links the visible fields in order through setNextField, so moving on from one field goes
		// to the one below it.
		List<DialogFieldView> fList = new ArrayList<DialogFieldView>();

		fList.add(symbolTextField);
		fList.add(numberOfSharesTextField);
		fList.add(totalPriceTextField);


		DialogFieldView lastField = null;
		for (DialogFieldView currentField : fList) {
			if (lastField != null) {
				lastField.setNextField(currentField);
			}

			lastField = currentField;
		}
		
		// Closes the chain so that moving on from the last field returns to the symbol.
		totalPriceTextField.setNextField(symbolTextField);


		ViewTreeObserver viewTreeObserver = viewContent.getViewTreeObserver();

		// The listener removes itself on its first call, so the symbol field gets focus once,
		// after the first layout pass. Older platforms only offer the deprecated removal method,
		// hence the version check.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					viewContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					viewContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				symbolTextField.requestFocus();
			}
		});
	}





	/**
	 * Builds the full stock form: symbol, holding type, quantity, price per share, total,
	 * commission, date and description. It also creates an asset class field that stays out of the
	 * layout but is still part of the focus chain.
	 */
	private void createUIForStockInvestment(LinearLayout viewContent) {

		// Row :  Symbol
		symbolTextField = new TransactionDescriptionField(this, viewContent);
		symbolTextField.setCustomKeyboardManager(mCustomKeyboard);
		symbolTextField.getTitleLabel().setText(R.string.LBL_SYMBOL);
		symbolTextField.getTextField().setHint(R.string.LBL_SYMBOL);
		symbolTextField.setDialogFieldListener(this);
		symbolTextField.setAllowItemsListAppearing(false);
		symbolTextField.getTextField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		viewContent.addView(symbolTextField);

		// Row :  Holding type
		ArrayList<String> holdingOptions = InvestmentHolding.investmentHoldingTypes();
		ArrayList<Integer> holdingValues = new ArrayList<>();
		for (int i = 0; i < holdingOptions.size(); i++) {
			holdingValues.add(i);
		}

		holdingTypeTextField = new DialogValuePickerField(this, viewContent);
		holdingTypeTextField.setCustomKeyboardManager(mCustomKeyboard);
		holdingTypeTextField.setDialogFieldListener(this);
		holdingTypeTextField.setTransactionDataSelectorFieldListener(this);

		holdingTypeTextField.getTitleLabel().setText(R.string.LBL_HOLDING_TYPE);
		holdingTypeTextField.setTitlesAndValues(holdingOptions, holdingValues);
		// -1 matches no index, so the form starts with no holding type chosen and tapDone sends an
		// empty string unless the user picks one.
		holdingTypeTextField.setSelectedValue(-1);

		viewContent.addView(holdingTypeTextField);

		// Row :  Number of stocks
		numberOfSharesTextField = new TransactionAmountField(this, viewContent);
		numberOfSharesTextField.setDialogFieldListener(this);
		numberOfSharesTextField.getTitleLabel().setText(R.string.LBL_NUMBER_OF_SHARES);
		numberOfSharesTextField.setIsCurrencyEnabled(false);

		numberOfSharesTextField.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_NUMBER_OF_SHARES));
		numberOfSharesTextField.setScrollviewHistorySuggestions(scrollviewHistorySuggestions);

		viewContent.addView(numberOfSharesTextField);



		numberOfSharesTextField.setCustomKeyboardManager(mCustomKeyboard);
		numberOfSharesTextField.setScrollviewHistorySuggestions(scrollviewHistorySuggestions);
		numberOfSharesTextField.setupField();

		mCustomKeyboard.registerEditText(numberOfSharesTextField.getFromField(), 2, true, true, 8, true);
		mCustomKeyboard.updateEditTextUsePOS(numberOfSharesTextField.getFromField(), false);

		// Row :  Price per share
		pricePerShareTextField = new TransactionAmountField(this, viewContent);
		pricePerShareTextField.setDialogFieldListener(this);
		pricePerShareTextField.getTitleLabel().setText(R.string.LBL_PRICE_PER_SHARE);
		pricePerShareTextField.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_PRICE_PER_SHARE));
		pricePerShareTextField.setIsCurrencyEnabled(false);
		viewContent.addView(pricePerShareTextField);
		pricePerShareTextField.setCustomKeyboardManager(mCustomKeyboard);
		pricePerShareTextField.setScrollviewHistorySuggestions(scrollviewHistorySuggestions);
		pricePerShareTextField.setHasDot(true);
		pricePerShareTextField.setAllowsNegative(false);
		pricePerShareTextField.setupField();

		mCustomKeyboard.registerEditText(pricePerShareTextField.getFromField(), 2, true, true, 8, false);

		mCustomKeyboard.updateEditTextUsePOS(pricePerShareTextField.getFromField(), false);


		// Row :  Total Price
		totalPriceTextField = new TransactionAmountField(this, viewContent);
		totalPriceTextField.setDialogFieldListener(this);
		totalPriceTextField.getTitleLabel().setText(R.string.LBL_TOTAL_PRICE);

		totalPriceTextField.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_TOTAL_PRICE));
		totalPriceTextField.setIsCurrencyEnabled(false);

		totalPriceTextField.setAllowsNegative(false);
		viewContent.addView(totalPriceTextField);
		totalPriceTextField.setCustomKeyboardManager(mCustomKeyboard);
		totalPriceTextField.setScrollviewHistorySuggestions(scrollviewHistorySuggestions);
		totalPriceTextField.setHasDot(true);
		totalPriceTextField.setAllowsNegative(false);
		totalPriceTextField.setupField();



		// Row :  Commission
		commissionTextField = new TransactionAmountField(this, viewContent);
		commissionTextField.setDialogFieldListener(this);
		commissionTextField.getTitleLabel().setText(R.string.LBL_COMMISSION);
		commissionTextField.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_COMMISSION));

		commissionTextField.setIsCurrencyEnabled(false);
		viewContent.addView(commissionTextField);

		commissionTextField.setCustomKeyboardManager(mCustomKeyboard);
		commissionTextField.setScrollviewHistorySuggestions(scrollviewHistorySuggestions);
		commissionTextField.setHasDot(true);
		commissionTextField.setAllowsNegative(false);
		commissionTextField.setupField();


		// Row :  Date
		datePicker = new TransactionDateField(this, viewContent);
		datePicker.setCustomKeyboardManager(mCustomKeyboard);

		datePicker.setDialogFieldListener(this);
		datePicker.setTransactionDate(new Date());
		datePicker.setShowReceivePart(false);
		datePicker.getTitleLabel().setText(R.string.LBL_BUY_DATE);
		viewContent.addView(datePicker);

		// Suboption 0 of the user's date setting controls the date part and suboption 1 the time
		// part. When the setting has no suboptions both stay false.
		boolean showDate = false;
		boolean showTime = false;

		if (!ObdeTraManager.sharedManager().getUser().getAppSettings().useDateOption().suboptions().isEmpty()) {
			showDate = ObdeTraManager.sharedManager().getUser().getAppSettings().useDateOption().suboptions().get(0).getBooleanValue();
			showTime = ObdeTraManager.sharedManager().getUser().getAppSettings().useDateOption().suboptions().get(1).getBooleanValue();
		}

		datePicker.setShowDate(showDate);
		datePicker.setShowTime(showTime);
		// With neither part enabled the row is hidden. Its value, set to the current moment above,
		// is still copied into the DTO.
		if (!showDate && !showTime) {
			datePicker.setVisibility(View.GONE);
		}

		// Row :  Description
		descriptionTextField = new TransactionDescriptionField(this, viewContent);
		descriptionTextField.setCustomKeyboardManager(mCustomKeyboard);
		descriptionTextField.setDialogFieldListener(this);
		descriptionTextField.getTitleLabel().setText(com.brivivik.androidphone_free.R.string.BTN_DESCRIPTION);
		descriptionTextField.setAllowItemsListAppearing(false);
		viewContent.addView(descriptionTextField);





		// Row :  AssetClass (not added to the layout)
		assetClassTextField = new TransactionDescriptionField(this, viewContent);
		assetClassTextField.setCustomKeyboardManager(mCustomKeyboard);
		assetClassTextField.getTitleLabel().setText(R.string.LBL_ASSET_CLASS);
		assetClassTextField.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_ASSET_CLASS));
		assetClassTextField.setAllowItemsListAppearing(false);





		List<DialogFieldView> fList = new ArrayList<DialogFieldView>();

		fList.add(symbolTextField);
		fList.add(holdingTypeTextField);
		fList.add(numberOfSharesTextField);
		fList.add(pricePerShareTextField);
		fList.add(totalPriceTextField);
		fList.add(commissionTextField);
		fList.add(datePicker);
		fList.add(descriptionTextField);
		fList.add(assetClassTextField);

		DialogFieldView lastField = null;
		for (DialogFieldView currentField : fList) {
			if (lastField != null) {
				lastField.setNextField(currentField);
			}

			lastField = currentField;
		}

		assetClassTextField.setNextField(symbolTextField);

		ViewTreeObserver viewTreeObserver = viewContent.getViewTreeObserver();

		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					viewContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					viewContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				symbolTextField.requestFocus();
			}
		});
	}

	/**
	 * Holding type changes do not affect any other field.
	 */
	private void onHoldingTypeChanged() {
	}

	/**
	 * Recomputes the total as quantity × price, and skips the update while the price is empty or
	 * zero. Example: 10 shares at 12.5 set the total to 125.
	 */
	private void onNumberOfSharesChanged() {
		if (pricePerShareTextField != null) {

			if (pricePerShareTextField.getFromAmount() == null || pricePerShareTextField.getFromAmount() == 0) {
				return;
			}

			Double numberOfShares = numberOfSharesTextField.getFromAmount();
			if (numberOfShares == null) {
				numberOfShares = 0.0d;
			}

			Double pricePerShare = pricePerShareTextField.getFromAmount();
			if (pricePerShare == null) {
				pricePerShare = 0.0d;
			}

			double totalPrice = numberOfShares * pricePerShare;

			totalPriceTextField.setFromAmount(totalPrice);
		}
	}

	/**
	 * Same product as onNumberOfSharesChanged, but skipped while the quantity is empty or zero.
	 * The rate lookup callback also calls it after writing a fetched price.
	 */
	void onPricePerShareChanged() {
		if (numberOfSharesTextField == null || numberOfSharesTextField.getFromAmount() == null || numberOfSharesTextField.getFromAmount() == 0) {
			return;
		}

		if (pricePerShareTextField != null) {

			Double numberOfShares = numberOfSharesTextField.getFromAmount();
			if (numberOfShares == null) {
				numberOfShares = 0.0d;
			}

			Double pricePerShare = pricePerShareTextField.getFromAmount();
			if (pricePerShare == null) {
				pricePerShare = 0.0d;
			}

			double totalPrice = numberOfShares * pricePerShare;

			totalPriceTextField.setFromAmount(totalPrice);
		}
	}

	/**
	 * Derives the price from total / quantity. A zero or empty quantity returns early, so no
	 * division by zero happens here.
	 */
	private void onTotalPriceChanged() {
		if (numberOfSharesTextField == null || pricePerShareTextField == null || numberOfSharesTextField.getFromAmount() == null || numberOfSharesTextField.getFromAmount() == 0) {
			return;
		}

		Double totalPrice = totalPriceTextField.getFromAmount();
		if (totalPrice == null) {
			totalPrice = 0.0d;
		}

		Double numberOfShares = numberOfSharesTextField.getFromAmount();
		if (numberOfShares == null) {
			numberOfShares = 0.0d;
		}

		// The absolute value keeps the price non-negative even when quantity and total carry a
		// sign. Example: total -250 with quantity -10 gives 25, and total 250 with quantity -10
		// also gives 25.
		double pricePerShare = Math.abs(totalPrice / numberOfShares);

		pricePerShareTextField.setFromAmount(pricePerShare);
	}

	/**
	 * Applies the account currency to the total and commission fields and sets the digit count the
	 * keyboard allows on those fields and on the quantity field. Fields that were not built in the
	 * current form are skipped.
	 */
	private void setCurrencyName(String currencyName1) {
		int numberOfDigits = CurrenciesHelper.numberOfDigitsForCurrencyCode(currencyName1);

		// Falls back to two decimal places when the helper returns zero or a negative count for
		// the code.
		if (numberOfDigits <= 0) {
			numberOfDigits = 2;
		}

		this.currencyName = currencyName1;

		if (totalPriceTextField != null) {
			totalPriceTextField.setFromCurrency(currencyName1);
			totalPriceTextField.setToCurrency(currencyName1);

			mCustomKeyboard.updateEditTextNumberOfDigits(totalPriceTextField.getFromField(), numberOfDigits);
			mCustomKeyboard.updateEditTextNumberOfDigits(totalPriceTextField.getToField(), numberOfDigits);
		}

		if (commissionTextField != null) {
			commissionTextField.setFromCurrency(currencyName1);
			commissionTextField.setToCurrency(currencyName1);

			mCustomKeyboard.updateEditTextNumberOfDigits(commissionTextField.getFromField(), numberOfDigits);
			mCustomKeyboard.updateEditTextNumberOfDigits(commissionTextField.getToField(), numberOfDigits);
		}

		if (numberOfSharesTextField != null) {
			mCustomKeyboard.updateEditTextNumberOfDigits(numberOfSharesTextField.getFromField(), numberOfDigits);
			mCustomKeyboard.updateEditTextNumberOfDigits(numberOfSharesTextField.getToField(), numberOfDigits);
		}
	}

	/**
	 * Hides the keyboard, then validates. If any field is invalid, it highlights those fields and
	 * stays on screen. Otherwise it copies every field that exists into a new DTO and returns it
	 * to the caller.
	 */
	private void tapDone() {
		mCustomKeyboard.hideCustomKeyboard();

		List<View> invalidViews = validateFields();
		if (!invalidViews.isEmpty()) {
			DataValidatorHelper.highlightInvalidDataViewArray(invalidViews);
			return;
		}

		InvestmentTransactionDTO investmentTransactionDTO = new InvestmentTransactionDTO();

		// The symbol is stored in upper case using the device's default locale.
		investmentTransactionDTO.setSymbol(symbolTextField.getTransactionDescription().toUpperCase(Locale.getDefault()));
		if (datePicker != null) {
			investmentTransactionDTO.setDate(datePicker.getTransactionDate());
		}

		if (numberOfSharesTextField != null) {
			investmentTransactionDTO.setNumberOfShares(numberOfSharesTextField.getFromAmount());
		}
		if (pricePerShareTextField != null) {
			investmentTransactionDTO.setPricePerShare(pricePerShareTextField.getFromAmount());
		}
		if (commissionTextField != null) {
			investmentTransactionDTO.setCommission(commissionTextField.getFromAmount());
		}
		if (descriptionTextField != null) {
			investmentTransactionDTO.setDesc(descriptionTextField.getTransactionDescription());
		}
		if (assetClassTextField != null) {
			investmentTransactionDTO.setAssetClass(assetClassTextField.getTransactionDescription());
		}
		// Turns the picker's selected index back into the holding type name. No field, or no
		// selection, gives an empty string.
		if (holdingTypeTextField != null && holdingTypeTextField.getSelectedValue() >= 0) {
			investmentTransactionDTO.setHoldingType(InvestmentHolding.investmentHoldingTypes().get(holdingTypeTextField.getSelectedValue()));
		}
		else {
			investmentTransactionDTO.setHoldingType("");
		}

		// Currency investments derive the price per share from the total price
		if (investmentObjectType == 1 && totalPriceTextField.getFromAmount() != null) {
			// validateFields has already rejected a quantity within 1e-7 of zero, so this division
			// has a usable divisor. Example: total 500 over quantity 400 gives 1.25 per unit.
			investmentTransactionDTO.setPricePerShare(totalPriceTextField.getFromAmount() / numberOfSharesTextField.getFromAmount());
		}

		// currencyName is null here when the intent carried no currency extra, because
		// setCurrencyName was never called.
		investmentTransactionDTO.getExtraData().put("currencyName", this.currencyName);

		Intent intent = new Intent();
		intent.putExtra(EXTRA_INVESTMENT_TRANSACTION, investmentTransactionDTO);
		setResult(RESULT_OK, intent);
		// Calls the parent class's back handling directly, so this class's onBackPressed override,
		// which could only hide the keyboard or return, does not stop the finish.
		InitialInvestmentTradeTransactionActivity.super.onBackPressed();
	}

	/**
	 * Collects the views to highlight. An empty list means the form can be saved.
	 */
	private List<View> validateFields() {
		List<View> invalidViews = new ArrayList<View>();
		if (symbolTextField.getTransactionDescription().isEmpty()) {
			invalidViews.add(symbolTextField.getViewForDataValidator());
		}

		// Tolerances: a quantity counts as missing when null or within 1e-7 of zero, and a price
		// fails only when below -1e-9, so a value of zero is accepted.
		if (numberOfSharesTextField.getFromAmount() == null || Math.abs(numberOfSharesTextField.getFromAmount()) <= 1.0e-7) {
			invalidViews.add(numberOfSharesTextField.getViewForDataValidator());
		}

		if (pricePerShareTextField != null && pricePerShareTextField.getFromAmount() != null && (pricePerShareTextField.getFromAmount()) <= -1.0e-9) {
			invalidViews.add(pricePerShareTextField.getViewForDataValidator());
		}


		// Quantity and total must not have opposite signs. Example: quantity 5 with total -100
		// gives -500 < 0 and fails, while -5 with -100 passes. In this check the field itself is
		// added, not its validator view.
		if (numberOfSharesTextField.getFromAmount() != null && totalPriceTextField.getFromAmount() != null && (numberOfSharesTextField.getFromAmount() * totalPriceTextField.getFromAmount()) < 0) {
			invalidViews.add(totalPriceTextField);
		}

		return invalidViews;
	}

	/**
	 * Dispatches a user edit to the matching recalculation, with the flag blocking re-entry while
	 * the handler writes to other fields. Each of the three amount handlers writes only the field
	 * it recomputes.
	 */
	@Override
	public void dialogFieldDidChanged(DialogFieldView dialogFieldView) {
		if (isInternalFieldChange) {
			return;
		}

		isInternalFieldChange = true;

		if (dialogFieldView == symbolTextField) {

			final String transactionDescription = symbolTextField.getTransactionDescription();
			// The lookup returns through a callback. By then the user may have typed more, so the
			// captured symbol is compared again, ignoring case, before anything is applied.
			InvestmentsRatesHelper.getDefaultHelper().getStockInfoWithSymbol(transactionDescription, investmentObjectType, currencyName, o -> {
				final InvestmentObjectInfo investmentObjectInfo = o;

				// Ignore results for a symbol that has been edited meanwhile
				if (!transactionDescription.equalsIgnoreCase(symbolTextField.getTransactionDescription())) {
					return;
				}

				// The synchronous path clears the flag when this method ends, so the callback sets
				// it again to cover the field writes it posts.
				isInternalFieldChange = true;

				// When the symbol is itself a currency code, the price field takes that code as
				// its currency.
				Currency currency = CurrenciesHelper.sharedCurrenciesHelper().getCurrencyForCurrencyCode(transactionDescription);

				final Handler handler = new Handler(Looper.getMainLooper());
				// Field updates are posted to the main looper, and the flag is cleared only inside
				// the posted block, after all writes are done.
				handler.post(() -> {
					if (pricePerShareTextField != null) {
						if (currency != null) {
							pricePerShareTextField.setFromCurrency(transactionDescription);
							pricePerShareTextField.setToCurrency(transactionDescription);
						}

						// A missing result or a price at or below 1e-5 clears the price field
						// instead of storing a near-zero rate.
						if (investmentObjectInfo == null || investmentObjectInfo.pricePerShare() <= 1.0e-5) {
							pricePerShareTextField.setFromAmount(null);
						}
						else {
							pricePerShareTextField.setFromAmount(investmentObjectInfo.pricePerShare());
						}
					}

					// Called directly because the flag makes the price field's own change callback
					// return without recalculating.
					InitialInvestmentTradeTransactionActivity.this.onPricePerShareChanged();

					if (descriptionTextField != null && investmentObjectInfo != null) {
						descriptionTextField.setTransactionDescription(investmentObjectInfo != null ? investmentObjectInfo.getCompany() : "");
					}

					isInternalFieldChange = false;
				});
			});
			// The quantity field's currency is set to the raw symbol text as soon as the symbol is
			// edited, without waiting for the lookup.
			numberOfSharesTextField.setFromCurrency(symbolTextField.getTransactionDescription());
			numberOfSharesTextField.setToCurrency(symbolTextField.getTransactionDescription());
		} else if (dialogFieldView == numberOfSharesTextField) {
			onNumberOfSharesChanged();
		} else if (dialogFieldView == pricePerShareTextField) {
			onPricePerShareChanged();
		} else if (dialogFieldView == totalPriceTextField) {
			onTotalPriceChanged();
		} else if (dialogFieldView == holdingTypeTextField) {
			onHoldingTypeChanged();
		}

		// Cleared here so the next user edit is handled again. Writes made in the lookup callback
		// re-set the flag on their own.
		isInternalFieldChange = false;
	}

	@Override
	public void didSelectObject(DialogFieldView dialogFieldView, Object object) {

	}

	@Override
	public boolean dialogFieldWillChange(DialogFieldView dialogFieldView) {
		mCustomKeyboard.hideCustomKeyboard();

		return false;
	}

	@Override
	public void didBeginEditing(EditText editText) {
		// Marks that focus did not come from the system keyboard. The flag is inherited from
		// ProtectedActivity.
		focusCameFromDefaultKeyboard = false;
	}

	@Override
	public void didEndEditing(EditText editText) {
		scrollviewHistorySuggestions.setVisibility(View.GONE);
	}

	/**
	 * Back is ignored while the password screen is showing. Otherwise the first press only hides a
	 * visible custom keyboard, and a later press leaves the screen without returning a result.
	 */
	@Override
	public void onBackPressed() {
		if (passwordScreenVisible) {
			return;
		}

		if (mCustomKeyboard.isCustomKeyboardVisible()) {
			mCustomKeyboard.hideCustomKeyboard();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void startFragmentForResult(Intent intent, int requestCode) {
		throw new RuntimeException("Not Implemented, Change this class from Activity to Fragment then call StartFragmentForResult.");
	}

	/**
	 * Order matters here. The keyboard manager and the suggestions view must exist before the form
	 * is built, because every field registers with them. The currency is applied last because
	 * setCurrencyName writes into the fields that were just created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(com.brivivik.androidphone_free.R.layout.layout_initial_investment_trade_transaction_activity);

		findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener(v -> onBackPressed());

		Bundle transactionData = getIntent().getExtras();
		if (transactionData != null) {
			if (transactionData.containsKey(EXTRA_INVESTMENT_OBJECT_TYPE)) {
				investmentObjectType = transactionData.getInt(EXTRA_INVESTMENT_OBJECT_TYPE);
			}
		}

		mCustomKeyboard = new CustomKeyboardManager(this, com.brivivik.androidphone_free.R.id.viewParent, com.brivivik.androidphone_free.R.id.viewSpaceForKeyboard, false);
		mCustomKeyboard.addOnCustomKeyboardListener(this);

		scrollviewHistorySuggestions = findViewById(com.brivivik.androidphone_free.R.id.scrollviewHistorySuggestions);
		viewContent = (LinearLayout) findViewById(com.brivivik.androidphone_free.R.id.viewContent);

		// Type 0 is a stock investment, anything else a currency investment
		if (investmentObjectType == 0) {
			createUIForStockInvestment(viewContent);
		} else {
			createUIForCurrencyInvestment(viewContent);
		}

		View viewSeparator = new View(this, null, com.brivivik.androidphone_free.R.style.formContainerSeparator);
		viewSeparator.setId(com.brivivik.androidphone_free.R.id.viewSeparator);
		viewSeparator.setBackgroundResource(com.brivivik.androidphone_free.R.drawable.form_control_container);

		// A 1 dp separator, converted to pixels for the current screen density.
		int one_px = (int) GraphicsHelper.pxFromDp(this, 1.0f);
		viewContent.addView(viewSeparator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, one_px));

		btnDone = findViewById(com.brivivik.androidphone_free.R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tapDone();
			}
		});

		// Without this extra, the fields keep their default currency and digit settings and
		// currencyName stays null.
		if (transactionData != null) {
			if (transactionData.containsKey(EXTRA_CURRENCY_NAME)) {
				setCurrencyName(transactionData.getString(EXTRA_CURRENCY_NAME));
			}
		}
	}
}
