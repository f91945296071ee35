/*
 * Form field for entering a transaction amount in a source currency, with an optional exchange
 * rate and a converted amount in a target currency. The three numeric text fields are driven by a
 * custom numeric keyboard: each keystroke goes through onTextChanged into onFieldChange, which
 * recomputes the other values from toAmount = fromAmount × rate, while textFieldDidEndEditing does
 * the same after a rate lookup. The currency buttons open a picker activity whose result comes
 * back through onActivityResult_2 into setFromCurrency or setToCurrency, and each of those
 * refreshes the rate. The amounts, the rate and the two currency codes are shared by all these
 * paths, and the exchange and converted sections are hidden while both currencies count as the
 * same. setupField must run once the keyboard manager exists, because only it registers the fields
 * and attaches the text listeners.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.EditTextWithKbrdDismissTeller;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogTextWithSuggestionsFieldView;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencySelectTableViewController;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.brivivik.androidphone_free.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Serves as the click listener for the three currency buttons, and as the text watcher for the
 * three numeric fields once setupField attaches it.
 */
public class TransactionAmountField extends DialogTextWithSuggestionsFieldView implements View.OnClickListener, TextWatcher {

	/**
	 * Both flags are set only after the picker returns a currency, and callers read them back
	 * through the getters.
	 */
	protected boolean fromCurrencyChangedByUser;
	protected boolean toCurrencyChangedByUser;
	/**
	 * Passed to the keyboard registration; when false, setFromAmount formats the amount with no
	 * decimal places.
	 */
	protected boolean hasDot = true;
	/**
	 * When false, setFromAmount stores the absolute value, and isValid rejects zero or negative
	 * amounts and rates.
	 */
	protected boolean hasMinus = false;
	protected boolean forceCheckbookNumberFormatting = false;
	/**
	 * Passed unchanged to registerEditText for all three fields.
	 */
	protected int keyboardType = 2;
	/**
	 * Fallback digit count used by setupField when the keyboard has no details for a field yet.
	 */
	protected int numberOfDigits = 2;
	/**
	 * Keeps both sections visible, and keeps recalculation running, even when the two currencies
	 * are the same.
	 */
	protected boolean alwaysShowConversion = false;
	/**
	 * Passed to the currency picker; setAllowedCurrencies turns a null list into an empty array.
	 */
	protected String[] allowedCurrencies;
	protected boolean allowCryptoCurrencies;

	/**
	 * Replaced in the constructor by the default currency from the user's app settings.
	 */
	private String fromCurrency = "USD";
	/**
	 * Null means nothing has been entered; getFromAmount reports that as 0.0.
	 */
	private Double fromAmount;
	/**
	 * Target units per one source unit, since every path computes toAmount as fromAmount × rate.
	 * It is null only until the constructor runs, because setExchangeRate stores 0.0 in place of
	 * null.
	 */
	private Double _exchangeRate = null;
	private Double toAmount;

	/**
	 * Starts as null, so the first setToCurrency call always counts as a change and looks up a
	 * rate.
	 */
	private String toCurrency = null;
	/**
	 * When the target amount is edited, true recomputes the source amount as toAmount / rate;
	 * false recomputes the rate as toAmount / fromAmount instead. The keyboard listener in
	 * setupField sets it to true when editing of the target begins with an empty source, and to
	 * false when any editing ends.
	 */
	private boolean shouldUpdateFromAmount = true;
	/**
	 * When true, both sections are hidden, isCurrencySame is true, and isValid skips the sign
	 * checks on the rate and the target amount.
	 */
	private boolean isCurrencyConvertionDeprecated;
	private UIThemedTextFieldMultisize fromAmountField;
	private UIThemedTextFieldMultisize exchangeRateField;
	private UIThemedTextFieldMultisize toAmountField;

	private View exchangeSection;
	private View convertedSection;
	private Button fromCurrencyButton;
	private Button exchangeCurrencyButton;
	private Button toCurrencyButton;
	private TextView toSectionTitle;
	/**
	 * Prefix for the target section title; setToCurrency appends "(CODE)" to it unless
	 * notAddCurrency is set.
	 */
	private String toAmountPartText;

    private boolean notAddCurrency = false;

	/**
	 * Because toCurrency is still null, setToCurrency counts as a change and performs a
	 * synchronous local rate lookup. The rate is then forced to 1.0, since both currencies are
	 * equal at this point.
	 */
	public TransactionAmountField(Context context, final ViewGroup viewForDataValidator) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.custom_transaction_amount_field, this, false);
		addView(view);

		titleLabel = (TextView) view.findViewById(R.id.titleLabel);
		toSectionTitle = (TextView) view.findViewById(R.id.toSectionTitle);
		fromAmountField = (UIThemedTextFieldMultisize) view.findViewById(R.id.fromAmountField);
		exchangeRateField = (UIThemedTextFieldMultisize) view.findViewById(R.id.exchangeRateField);
		toAmountField = (UIThemedTextFieldMultisize) view.findViewById(R.id.toAmountField);

		fromCurrencyButton = (Button)view.findViewById(R.id.fromCurrencyButton);
		fromCurrencyButton.setOnClickListener(this);

		exchangeSection = view.findViewById(R.id.exchangeSection);
		exchangeCurrencyButton = (Button)view.findViewById(R.id.exchangeCurrencyButton);
		exchangeCurrencyButton.setOnClickListener(this);

		convertedSection = view.findViewById(R.id.convertedSection);
		toCurrencyButton = (Button)view.findViewById(R.id.toCurrencyButton);
		toCurrencyButton.setOnClickListener(this);
		// Stays disabled until setIsToCurrencyButtonActive enables it.
		toCurrencyButton.setEnabled(false);

		toSectionTitle = (TextView) view.findViewById(R.id.toSectionTitle);

		toAmountPartText = getResources().getString(R.string.LBL_SORT_TYPE4);

		setFromCurrency(ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());
		setToCurrency(fromCurrency);
		setExchangeRate(1.0d);

		// In POS input style both amounts start at 0.0, so they go through the POS formatting path
		// instead of staying unset.
		if (ObdeTraManager.sharedManager().getUser().getAppSettings().usePOSInputStyle().getBooleanValue()){
			setFromAmount(0.0);
			setToAmount(0.0);
		}
	}

	@Override
	public boolean isFirstResponderAKeyboard(){
		return true;
	}

	/**
	 * Reads the decimal setting the keyboard holds for the source field. Returns false when there
	 * is no keyboard or the field is not registered, and setFromAmount and setToAmount then format
	 * with 0 digits.
	 */
	public boolean allowDecimals()
	{
		if(mCustomKeyboard != null)
		{
			CustomKeyboardManager.KeyboardEditTextItem keyboardDetails = mCustomKeyboard.getNeededKeyboardDetails(fromAmountField);
			if(keyboardDetails != null)
			{
				return keyboardDetails.hasDot;
			}
		}
		return false;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		fromAmountField.setEnabled(enabled);
		exchangeRateField.setEnabled(enabled);
		toAmountField.setEnabled(enabled);
	}

	public void setFromAmountFieldEnabled(boolean yes){
		fromAmountField.setEnabled(yes);
	}

	public View getViewForDataValidator() {
		return fromAmountField;
	}

	@Override
	public boolean hasValue() {
		Double amount = getFromAmount();
		if(amount != null && amount != 0){
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isValid() {
		if (getFromAmount() == null || (getFromAmount() <= 0.0 && !hasMinus)) {
			return false;
		}
		if (getExchangeRate() == null || (!isCurrencyConvertionDeprecated() && getExchangeRate() <= 0.0 && !hasMinus)) {
			return false;
		}
		return getToAmount() != null && (isCurrencyConvertionDeprecated() || !(getToAmount() <= 0.0) || hasMinus);
	}

	public EditTextWithKbrdDismissTeller getFromField() {
		return fromAmountField;
	}

	public EditTextWithKbrdDismissTeller getToField() {
		return toAmountField;
	}

	@Override
	public boolean becomeFirstResponder() {
		if (mCustomKeyboard != null) {
			mCustomKeyboard.showCustomKeyboard(fromAmountField);
		}
		return false;
	}

	@Override
	public boolean isFieldUsingCustomKeyboard(){
		return true;
	}

	@Override
	public boolean isAllowedToBeFirstResponder() {
		return true;
	}

	@Override
	protected void fieldDidPressNext() {
		if(mCustomKeyboard != null && nextField != null && !nextField.isFieldUsingCustomKeyboard()){
			mCustomKeyboard.hideCustomKeyboard();
		}
		super.fieldDidPressNext();
	}

	@Override
	public void keyboardRequestToDisplay(EditTextWithKbrdDismissTeller textView, boolean shouldDisplay){

	}


	public String getFromCurrency() {
		return fromCurrency;
	}

    /**
     * When crypto is allowed, returns the stored code as it is, which may be null. Otherwise it
     * falls back to the source currency whenever the code is null or the converted section is
     * hidden. Example: "USD" to "EUR" with the sections hidden returns "USD".
     */
    public String getToCurrency() {
        if(allowCryptoCurrencies) {
            return toCurrency;
        }
        return toCurrency != null && convertedSection.getVisibility() == View.VISIBLE ? toCurrency : fromCurrency;
    }

	public Double getFromAmount() {
		// Never returns null; an unset amount reads as 0.0.
		return fromAmount == null ? 0.0 : fromAmount;
	}

	public UIThemedTextFieldMultisize getFromAmountField() {
		return fromAmountField;
	}

	public UIThemedTextFieldMultisize getToAmountField() {
		return toAmountField;
	}

	public Double getExchangeRate() {
		return _exchangeRate;
	}

	public Double getToAmount() {
		// While the converted section is hidden, the source amount stands in for the target, and
		// it may be null.
		return convertedSection.getVisibility() == View.VISIBLE ? toAmount: fromAmount;
	}

	public boolean isCurrencyConvertionDeprecated() {
		return isCurrencyConvertionDeprecated;
	}

	public boolean getFromCurrencyChangedByUser() {
		return fromCurrencyChangedByUser;
	}

	public boolean getToCurrencyChangedByUser() {
		return toCurrencyChangedByUser;
	}

	public void setHasDot(boolean hasDot) {
		this.hasDot = hasDot;
	}

	public void setHasMinus(boolean hasMinus) {
		this.hasMinus = hasMinus;
	}

	/**
	 * Unlike setHasMinus, this also updates the keyboard registrations of both amount fields; the
	 * rate field's registration is left as it is.
	 */
	public void setAllowsNegative(boolean hasMinus) {
		this.hasMinus = hasMinus;
		if (mCustomKeyboard != null) {
			mCustomKeyboard.updateEditTextAllowsNegative(toAmountField, hasMinus);
			mCustomKeyboard.updateEditTextAllowsNegative(fromAmountField, hasMinus);
		}
	}

	public void setAlwaysShowConversion(boolean alwaysShowConversion) {
		// expectedHeight only refreshes section visibility, so this toggles the sections right
		// away.
		this.alwaysShowConversion = alwaysShowConversion;
		expectedHeight();
	}

	@Override
	public void setTitleLabelPlaceholder(String placeholder) {
		fromAmountField.setHint(placeholder);
	}

	public void setTitleLabelText(String text) {
		titleLabel.setText(text);
	}

	public void setToCurrencyChangedByUser(boolean toCurrencyChangedByUser) {
		this.toCurrencyChangedByUser = toCurrencyChangedByUser;
	}

	public void setIsCurrencyButtonActive(boolean isCurrencyButtonActive) {
		fromCurrencyButton.setEnabled(isCurrencyButtonActive);
	}

	public void setIsToCurrencyButtonActive(boolean isCurrencyButtonActive) {
		toCurrencyButton.setEnabled(isCurrencyButtonActive);
	}

	public void setIsCurrencyConvertionDeprecated(boolean isCurrencyConvertionDeprecated) {
		this.isCurrencyConvertionDeprecated = isCurrencyConvertionDeprecated;
	}

	public void setIsCurrencyEnabled(boolean isCurrencyEnabled) {
		// With the currency button shown, the field keeps a 5dp right padding; without it, the
		// field uses the form control padding resource.
		if (isCurrencyEnabled) {
			fromCurrencyButton.setVisibility(View.VISIBLE);
			fromAmountField.setPadding(
					0,
					0,
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()),
					0);
		} else {
			fromCurrencyButton.setVisibility(View.GONE);
			fromAmountField.setPadding(0, 0, (int) getResources().getDimension(R.dimen.formControlButton_paddingRight), 0);
		}
	}

	public void setToCurrency(String toCurrency) {
		// A null stored code always counts as a change; otherwise only a different code does.
		boolean currencyChanged = this.toCurrency == null || (this.toCurrency != null && !this.toCurrency.equals(toCurrency));
		this.toCurrency = toCurrency;
		if (currencyChanged) {
			// Synchronous local rate lookup, which also recomputes the target amount through
			// textFieldDidEndEditing.
			tapExchange(null, true);
		}

		// Only fields already registered by setupField get the currency's digit count; before
		// that, setupField reapplies the currencies.
		if(mCustomKeyboard != null && mCustomKeyboard.isTextViewRegisteredForCustomKeyboard(toAmountField)){
			mCustomKeyboard.updateEditTextNumberOfDigits(toAmountField, CurrenciesHelper.numberOfDigitsForCurrencyCode(toCurrency));
		}

		toAmountField.setCurrency(toCurrency);

		CurrenciesHelper.sharedCurrenciesHelper();
		Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(toCurrency);

		String _titleStr;
		// Falls back to the raw code when the helper has no entry, or an empty code, for it.
		if(currency != null && currency.code != null && currency.code.length() > 0) {
			_titleStr = currency.code;
		} else {
			_titleStr = toCurrency;
		}

		// Example: with the default prefix and "EUR", the title becomes the prefix followed by "
		// (EUR)". After updateCryptoExchangeTitles or updateTransferTitles, the title shows only
		// the prefix.
		toSectionTitle.setText(notAddCurrency ? toAmountPartText : (toAmountPartText + " " + String.format("(%s)", _titleStr)));
		if (toCurrency != null)
			toCurrencyButton.setText(_titleStr);
		else
			toCurrencyButton.setText(getContext().getString(com.obdetra.libmoneywiz.R.string.LBL_SELECT));

		updateSectionsVisibility();
		delegateNotifyFieldDidChanged();

		// Recomputes the target amount with the new rate. Example: source 10 and rate 1.1 give 11.
		// Returns early when the currencies match and alwaysShowConversion is off.
		onFieldChange(fromAmountField);
	}



	public void setKeyboardType(int keyboardType) {
		this.keyboardType = keyboardType;
	}

	public void setFromCurrencyChangedByUser(boolean currencyChangedByUser) {
		this.fromCurrencyChangedByUser = currencyChangedByUser;
	}

	@Override
	protected int getHistoryGravity() {
		return Gravity.RIGHT;
	}

	public void setDontAllowDecimals()
	{
		if(mCustomKeyboard != null)
		{
			hasDot = false;
			forceCheckbookNumberFormatting = true;
			mCustomKeyboard.updateEditTextNumberOfDigits(toAmountField, 0);
			mCustomKeyboard.setForceCheckbookNumberFormatting(toAmountField, true);
			mCustomKeyboard.updateEditTextNumberOfDigits(fromAmountField, 0);
			mCustomKeyboard.setForceCheckbookNumberFormatting(fromAmountField, true);
		}
	}

	public void setShouldUpdateFromAmount(boolean shouldUpdateFromAmount) {
		this.shouldUpdateFromAmount = shouldUpdateFromAmount;
	}

	/**
	 * Runs the end-of-editing recalculation as if the user had just finished typing in the source
	 * field.
	 */
	public void notifiyFromAmountChanged() {
		textFieldDidEndEditing(fromAmountField);
	}


	

	private void expectedHeight() {
		updateSectionsVisibility();
	}

	private void updateSectionsVisibility() {
		// Both sections always share one visibility, and getToAmount and getToCurrency read the
		// converted section's visibility to decide what to return.
		boolean amountsAndCurrencyAreSame = isCurrencyConvertionDeprecated || (isCurrencySame() && !alwaysShowConversion);
		if (amountsAndCurrencyAreSame) {
			exchangeSection.setVisibility(View.GONE);
			convertedSection.setVisibility(View.GONE);
		} else {
			exchangeSection.setVisibility(View.VISIBLE);
			convertedSection.setVisibility(View.VISIBLE);
		}
	}

	protected void showSelectCurrencies(String currentCurrency, int requestCode) {
		// The context must be an Activity, since the picker is started for a result that comes
		// back through onActivityResult_2 with the same request code. The search field and the
		// search-text-as-currency option follow allowCryptoCurrencies, while crypto currencies are
		// always requested.
		Intent intent = new Intent(getContext(), CurrencySelectTableViewController.class);
		intent.putExtra("showManageCurrenciesButton", true);
		intent.putExtra("showSearchField", allowCryptoCurrencies);
		intent.putExtra("with_crypto", true );
		intent.putExtra("showCurrenciesDescription", true );
		intent.putExtra("useSearchTextAsCurrencyButton", allowCryptoCurrencies);
		intent.putExtra("allowedCurrencies", allowedCurrencies);
		intent.putExtra("currentCurrency",currentCurrency);
		intent.putExtra("lblTitle", com.obdetra.libmoneywiz.R.string.SETTINGS_TITLE_CURRENCIES);
		((Activity)getContext()).startActivityForResult(intent, requestCode);
	}

	private void tapExchange(View view){
		tapExchange(view, false);
	}

	/**
	 * The local path runs synchronously and is used by the currency setters. The other path, used
	 * by the exchange button and picker results, runs CurrencyConverter.convertCurrency on an io
	 * thread and applies the rate on the main thread. Both paths then call textFieldDidEndEditing
	 * on the rate field, so the target amount becomes fromAmount × new rate.
	 */
	private void tapExchange(View view, boolean useLocalExchangeRate) {

		// Tells the delegate before the rate and amounts change.
		delegateNotifyFieldWillChange();

		if (useLocalExchangeRate){
			// Asks for the value of 1.0 unit for the current pair, in the argument order the
			// converter takes: target first, then source.
			Double localExchangeRate = CurrencyConverter.sharedCurrencyConverter().convertCurrencyLocal(toCurrency, fromCurrency, 1.0d, true);
			setExchangeRate(localExchangeRate);
			textFieldDidEndEditing(exchangeRateField);
		}else {
			Disposable currencyObservable = Observable.create(new ObservableOnSubscribe<Double>() {
				@Override
				public void subscribe(ObservableEmitter<Double> subscriber) throws Exception {
					Double exchangeRate = CurrencyConverter.convertCurrency(toCurrency, fromCurrency, 1.0d, true);
					subscriber.onNext(exchangeRate);
					subscriber.onComplete();
				}
			})
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Consumer<Double>() {
				@Override
				public void accept(Double exchangeRate) throws Exception {
					setExchangeRate(exchangeRate);
					textFieldDidEndEditing(exchangeRateField);
				}
			});

			// The subscription is registered through AppDelegate rather than held by this field.
			AppDelegate.newInstance().addDisposable(currencyObservable);
		}
	}

	private void tapFromCurrency(View view) {
		// Tells the delegate before the picker opens; the change itself arrives later in
		// onActivityResult_2.
		delegateNotifyFieldWillChange();
		// request code for picking the source currency
		showSelectCurrencies(fromCurrency, CurrencySelectTableViewController.ACTIVITY_RESULT_SELECT_CURRENCY);
	}

	private void tapToCurrency(View view) {
		// Same flow as tapFromCurrency, but with the target request code.
		delegateNotifyFieldWillChange();
		// request code for picking the target currency
		showSelectCurrencies(toCurrency, CurrencySelectTableViewController.ACTIVITY_RESULT_SELECT_TO_CURRENCY);
	}

	public void setFromCurrency(String fromCurrency) {
		// Mirrors setToCurrency, except that it does not call onFieldChange afterwards; the target
		// amount is refreshed only through the rate lookup's textFieldDidEndEditing. A null code
		// shows the "select" label on the button.
		boolean currencyChanged = this.fromCurrency == null || (this.fromCurrency != null && !this.fromCurrency.equals(fromCurrency));
		this.fromCurrency = fromCurrency;
		if (currencyChanged) {
			tapExchange(null, true);
		}

		if(mCustomKeyboard != null && mCustomKeyboard.isTextViewRegisteredForCustomKeyboard(fromAmountField)){
			mCustomKeyboard.updateEditTextNumberOfDigits(fromAmountField, CurrenciesHelper.numberOfDigitsForCurrencyCode(fromCurrency));
		}

		fromAmountField.setCurrency(fromCurrency);

		String titleStr;
		if (fromCurrency != null) {
			CurrenciesHelper.sharedCurrenciesHelper();
			Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(fromCurrency);

			if (currency != null && currency.code != null && currency.code.length() > 0) {
				titleStr = currency.code;
			} else {
				titleStr = fromCurrency;
			}
		} else {
			titleStr = getContext().getString(com.obdetra.libmoneywiz.R.string.LBL_SELECT);
		}

		fromCurrencyButton.setText(titleStr);

		updateSectionsVisibility();
		delegateNotifyFieldDidChanged();
	}


	public void setFromAmount(Double fromAmount) {
		setFromAmount(fromAmount, true);
	}

	/**
	 * With changeText false, only the stored value changes. Text writes go through
	 * setTextWithoudListeners, so formatting does not feed back into onTextChanged.
	 */
	public void setFromAmount(Double fromAmount, boolean changeText) {
		if (fromAmount != null) {

			// Example: -5 is stored as 5 unless negatives are allowed.
			if (!hasMinus)
				fromAmount = Math.abs(fromAmount);
			this.fromAmount = fromAmount;
			if(changeText) {
				// Formats as a whole number when decimals are off, when checkbook formatting is
				// forced, or when the keyboard allows 0 digits.
				if(!hasDot || (mCustomKeyboard != null && mCustomKeyboard.getNeededKeyboardDetails(fromAmountField).forceCheckbookNumberFormatting) || (mCustomKeyboard != null && mCustomKeyboard.getNeededKeyboardDetails(fromAmountField) != null && mCustomKeyboard.getNeededKeyboardDetails(fromAmountField).numberOfDigits == 0) )
				{
					fromAmountField.setTextWithoudListeners(NumberFormatHelper.formatNumber(fromAmount, 0));
				}
				else
				{
					// Uses the digit count registered with the keyboard only when decimals are
					// allowed; otherwise it uses 0.
					int digits = 0;
					if(allowDecimals() && mCustomKeyboard != null) digits = mCustomKeyboard.getNeededKeyboardDetails(fromAmountField).numberOfDigits;

					// POS style always writes formatted text, zero included. Otherwise a zero
					// amount leaves the field empty so that its hint shows.
					if (ObdeTraManager.sharedManager().getUser().getAppSettings().usePOSInputStyle().getBooleanValue()){
						fromAmountField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(fromAmount, digits));
					}else {
						if(!NumberHelper.isZeroNumber(fromAmount)){
							fromAmountField.setTextWithoudListeners(NumberFormatHelper.formatNumber(fromAmount, digits));
						}else{
							fromAmountField.setTextWithoudListeners("");
						}
					}
				}
			}
		} else {
			// Null clears the stored amount, so that getFromAmount reads 0.0 and getToAmount may
			// return null.
			this.fromAmount = null;
			if(changeText)
				fromAmountField.setTextWithoudListeners("");
		}



	}

	public void setExchangeRate(Double exchangeRate) {
		setExchangeRate(exchangeRate, true);
	}

	public void setExchangeRate(Double exchangeRate, boolean changeText) {
		// A null rate is stored as 0.0, so the rate is never null after construction, and 0.0 is
		// why the division paths check for zero.
		_exchangeRate = exchangeRate;
		if(_exchangeRate == null) _exchangeRate = 0.0;
		if (changeText) {
			// Rates are shown with 8 decimal places, matching the 8 digits registered for the rate
			// field in setupField.
			if (ObdeTraManager.sharedManager().getUser().getAppSettings().usePOSInputStyle().getBooleanValue()){
				exchangeRateField.setTextWithoudListeners(NumberFormatHelper.formatNumber(_exchangeRate, 8, false));
			} else {
				exchangeRateField.setTextWithoudListeners(NumberFormatHelper.formatNumber(_exchangeRate, 8));
			}
		}
	}

	public void setToAmount(Double toAmount) {
		setToAmount(toAmount, true);
	}

	public void setToAmount(Double toAmount, boolean changeText) {
		// Unlike setFromAmount, a null target amount becomes 0.0 and the sign is never stripped.
		if (toAmount == null)
			toAmount = 0.0;
		this.toAmount = toAmount;
		if(changeText) {
			int digits = 0;
			// Takes the digit count only when the target field is registered and decimals are
			// allowed on the source field; otherwise it uses 0.
			if(allowDecimals() && mCustomKeyboard != null && mCustomKeyboard.getNeededKeyboardDetails(toAmountField) != null) digits = mCustomKeyboard.getNeededKeyboardDetails(toAmountField).numberOfDigits;

			if (ObdeTraManager.sharedManager().getUser().getAppSettings().usePOSInputStyle().getBooleanValue()){
				toAmountField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(toAmount, digits));
			} else {
				// Outside POS style a zero target shows as empty text, as with the source field.
				if(!NumberHelper.isZeroNumber(toAmount)){
					toAmountField.setTextWithoudListeners(NumberFormatHelper.formatNumber(toAmount, digits));
				}else{
					toAmountField.setTextWithoudListeners("");
				}
			}

		}
	}

	public void setAllowedCurrencies(ArrayList<String> allowedCurrencies) {
		// Null becomes an empty array, so the picker always receives a non-null extra.
		if(allowedCurrencies != null) {
			this.allowedCurrencies = allowedCurrencies.toArray(new String[allowedCurrencies.size()]);
		} else {
			this.allowedCurrencies = new String[0];
		}

	}

	public void setAllowCryptoCurrencies(boolean allowCryptoCurrencies) {
		this.allowCryptoCurrencies = allowCryptoCurrencies;
	}


	/**
	 * Runs for every keystroke through onTextChanged and once at the end of setToCurrency. It
	 * returns early when the currencies match, unless alwaysShowConversion is on.
	 */
	private void onFieldChange(UIThemedTextFieldMultisize field) {

		boolean amountsAndCurrencyAreSame = isCurrencySame();
		if (amountsAndCurrencyAreSame && !alwaysShowConversion)
			return;
		Double fromAmount = getFromAmount();
		Double exchangeRate = getExchangeRate();

		if (fromAmount == null || exchangeRate == null) {
			return;
		}

		if (field == fromAmountField) {
			Double toAmount = fromAmount * exchangeRate;
			// A positive result below the smallest unit of the target currency is raised to that
			// unit so that a tiny conversion never shows as zero. For example, with 2 digits,
			// 0.5 × 0.01 = 0.005 becomes 0.01. Negative results are left as they are.
			if(0 < toAmount && toAmount < 1/Math.pow(10, CurrenciesHelper.numberOfDigitsForCurrencyCode(toCurrency))){
				toAmount = 1/Math.pow(10, CurrenciesHelper.numberOfDigitsForCurrencyCode(toCurrency));
			}

			setToAmount(toAmount);
		} else if (field == toAmountField) {
			// An empty or zero source forces the source to be recomputed, so the rate is never
			// derived by dividing by zero.
			if (getFromAmount() == null || getFromAmount() == 0) {
				shouldUpdateFromAmount = true;
			}

			// Example: with the target typed as 20 and the source at 10, the else branch sets the
			// rate to 20 / 10 = 2; with the flag set and a rate of 2, the source becomes 10.
			if (shouldUpdateFromAmount) {
				calculateFromAmount();
			} else {
				Double exchangeRate2 = getToAmount() / getFromAmount();
				setExchangeRate(exchangeRate2);
			}
		} else if (field == exchangeRateField) {
			// The rate is parsed from the field text, and empty text counts as 0. It is stored
			// without rewriting the text, so the number being typed is left alone. Example: source
			// 10 with "1.5" typed gives a target of 15.
			if (fromAmount != null) {
				Double exchangeRate2 = 0d;
				if(field.getText().toString().length() > 0){
					exchangeRate2 = NumberHelper.doubleNumber(field.getText().toString());
				}
				Double toAmount = fromAmount * exchangeRate2;
				setExchangeRate(exchangeRate2, false);
				setToAmount(toAmount);
			}
		}
	}

	public void calculateFromAmount() {

		// A zero rate is skipped so that no division by zero writes Infinity or NaN into the
		// source amount.
		if (getExchangeRate() == 0) {
			return;
		}
		Double fromAmount = getToAmount() / getExchangeRate();
		setFromAmount(fromAmount);
	}

	public boolean isCurrencySame() {
		// Deprecated conversion counts as the same currency, and so does an empty code on either
		// side. A null source code is not the same unless one of those other cases holds. Example:
		// "USD"/"USD" is true, and "USD"/null is false.
		return isCurrencyConvertionDeprecated || (fromCurrency != null && fromCurrency.equals(toCurrency)) || (fromCurrency != null && fromCurrency.equals("")) || (toCurrency != null && toCurrency.equals(""));
	}

    public void updateCryptoExchangeTitles() {
        // Setting notAddCurrency keeps later setToCurrency calls from appending the currency code
        // to the title.
        toAmountPartText = getContext().getString(com.obdetra.libmoneywiz.R.string.LBL_TO);
        setTitleLabelText(getContext().getString(com.obdetra.libmoneywiz.R.string.LBL_FROM));
        notAddCurrency = true;
        toSectionTitle.setText(toAmountPartText);
    }

    public void updateTransferTitles() {
		// Also sets notAddCurrency; toAmountPartText itself is left unchanged.
		titleLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_TRANSFER_LBL5);
		toSectionTitle.setText(com.obdetra.libmoneywiz.R.string.LBL_TRANSFER_LBL7);
        notAddCurrency = true;
    }

	/* LISTENERS */

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		if (s.hashCode() == toAmountField.getText().hashCode()) {
			toAmount =  NumberHelper.doubleNumber(toAmountField.getText().toString());
		} else if (s.hashCode() == fromAmountField.getText().hashCode()) {
			fromAmount = NumberHelper.doubleNumber(fromAmountField.getText().toString());
		}

		if (s.hashCode() == toAmountField.getText().hashCode()) {
			onFieldChange(toAmountField);
		} else if (s.hashCode() == fromAmountField.getText().hashCode()) {
			onFieldChange(fromAmountField);
		} else if (s.hashCode() == exchangeRateField.getText().hashCode()) {
			onFieldChange(exchangeRateField);	
		}

		delegateNotifyFieldDidChanged();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	private void textFieldDidEndEditing(UIThemedTextFieldMultisize field) {
		// Called after each rate lookup and from notifiyFromAmountChanged. Unlike onFieldChange,
		// an edit of the target always recomputes the source, and the rate branch uses the stored
		// rate rather than the field text.
		Double fromAmount = getFromAmount();
		Double exchangeRate = getExchangeRate();
		
		if (fromAmount == null || exchangeRate == null) {
			return;
		}

		boolean amountsAndCurrencyAreSame = isCurrencySame();
		if (amountsAndCurrencyAreSame && !alwaysShowConversion)
			return;
		
		if (field == fromAmountField) {
			// This branch is reached with equal currencies only when alwaysShowConversion is on,
			// and then the target simply copies the source. Example: source 7 gives target 7.
			if (!isCurrencySame()){
				Double toAmount = fromAmount * exchangeRate;

				// Same minimum-unit raise as in onFieldChange. Example: with 2 digits, 0.004
				// becomes 0.01.
				if (0 < toAmount && toAmount < 1/Math.pow(10, CurrenciesHelper.numberOfDigitsForCurrencyCode(toCurrency))){
					toAmount = 1/Math.pow(10, CurrenciesHelper.numberOfDigitsForCurrencyCode(toCurrency));
				}

				setToAmount(toAmount);
			}else{
				setToAmount(getFromAmount());
			}
		} else if (field == toAmountField) {
			if(getExchangeRate() != 0){
				setFromAmount(getToAmount() / getExchangeRate());
			}
		} else if (field == exchangeRateField) {
			if(getFromAmount() != null) {
				Double toAmount = getFromAmount() * exchangeRate;
				setToAmount(toAmount);
			} else {
				setToAmount(0.0d);
			}
		}
	}

	public Double posDependedFromAmount() {
		// Returns null only outside POS style when the source field is empty, so callers can tell
		// "not entered" apart from zero. In POS style the stored amount is always returned.
		if (ObdeTraManager.sharedManager().getUser().getAppSettings().usePOSInputStyle().getBooleanValue() || fromAmountField.getText().length() > 0){
			return getFromAmount();
		}else{
			return null;
		}
	}

    protected void didPickItemAtIndex(String item) {

    }

	@Override
	protected void setupTextField() {
	}

	/**
	 * Does nothing until a keyboard manager is set. It registers the three fields, attaches the
	 * keyboard listener and this text watcher, and then reapplies the amounts and currencies so
	 * that the setters, which check registration, format with the registered digit counts.
	 */
	public void setupField() {
		if(mCustomKeyboard != null) {
			// Focus moves to the section title and the fields are made non-focusable during
			// registration; they are made focusable again once the listener is attached.
			toSectionTitle.requestFocus();
			toAmountField.setFocusable(false);
			fromAmountField.setFocusable(false);
			exchangeRateField.setFocusable(false);

			int leftNumberOfDigits = mCustomKeyboard.getNeededKeyboardDetails(fromAmountField) != null ? mCustomKeyboard.getNeededKeyboardDetails(fromAmountField).numberOfDigits : numberOfDigits;
			int rightNumberOfDigits = mCustomKeyboard.getNeededKeyboardDetails(toAmountField) != null ? mCustomKeyboard.getNeededKeyboardDetails(toAmountField).numberOfDigits : numberOfDigits;

			mCustomKeyboard.registerEditText(toAmountField, keyboardType, hasDot, hasMinus, leftNumberOfDigits, forceCheckbookNumberFormatting);
			mCustomKeyboard.registerEditText(fromAmountField, keyboardType, hasDot, hasMinus, rightNumberOfDigits, forceCheckbookNumberFormatting);
			// The rate field gets 8 digits, the same precision setExchangeRate displays.
			mCustomKeyboard.registerEditText(exchangeRateField, keyboardType, hasDot, hasMinus, 8, forceCheckbookNumberFormatting);

			mCustomKeyboard.addOnCustomKeyboardListener(new CustomKeyboardManager.OnCustomKeyboardListener() {
				@Override
				public void didBeginEditing(EditText textView) {

					
					// Starting to edit the target while the source is empty makes the typed target
					// fill in the source rather than change the rate.
					if(textView == toAmountField && fromAmountField.getText().toString().length() == 0)
					{
						shouldUpdateFromAmount = true;
					}
					if (textView == fromAmountField){
						if (viewHistorySuggestions != null){
							showNextField();
						}
					}

				}

				@Override
				public void didEndEditing(EditText textView) {
					// After any field finishes editing, later target edits recompute the rate
					// instead of the source, unless the source is empty or zero at that point.
					shouldUpdateFromAmount = false;
				}
			});

			toAmountField.setFocusable(true);
			fromAmountField.setFocusable(true);
			exchangeRateField.setFocusable(true);

			// Text listeners are attached only here, so before setupField, typing does not trigger
			// any recalculation.
			fromAmountField.addTextChangedListener(this);
			exchangeRateField.addTextChangedListener(this);
			toAmountField.addTextChangedListener(this);
			mCustomKeyboard.hideCustomKeyboard();

			// Reapplies the stored values through the setters so that the fields pick up the
			// registered digit counts and currency formatting.
			setFromAmount(getFromAmount());
			setToAmount(getToAmount());
			setFromCurrency(fromCurrency);
			setToCurrency(toCurrency);


		}
	}

	@Override
	public void onClick(View v) {
		// The exchange button refreshes the rate through the background path.
		if(v == fromCurrencyButton){
			tapFromCurrency(v);
		} else if(v == exchangeCurrencyButton) {
			tapExchange(v);
		} else if(v == toCurrencyButton) {
			tapToCurrency(v);
		}
	}

	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		if (requestCode == CurrencySelectTableViewController.ACTIVITY_RESULT_SELECT_CURRENCY) {
			if (resultCode == Activity.RESULT_OK) {
				String currencyName = data.getStringExtra("currencyNameSelected");
				setFromCurrency(currencyName);
				setFromCurrencyChangedByUser(true);
				if (!isCurrencyConvertionDeprecated) {
					tapExchange(null);
				}
				delegateNotifyFieldDidChanged();
			}
			return true;
		} else if (requestCode == CurrencySelectTableViewController.ACTIVITY_RESULT_SELECT_TO_CURRENCY) {
			if (resultCode == Activity.RESULT_OK) {
				String currencyName = data.getStringExtra("currencyNameSelected");
				setToCurrency(currencyName);
				setToCurrencyChangedByUser(true);
				if (!isCurrencyConvertionDeprecated) {
					tapExchange(null);
				}
				delegateNotifyFieldDidChanged();
			}
			return true;
		}
		return false;
	}

}
