/*
 * A list row for one currency. setCurrency fills the labels and sets the on/off switch from the
 * shared display list. Before the switch changes, onCustomUiSwitchWillChangeToValue can return
 * false to block switching off when that would leave no displayed currency, when an account or
 * budget uses the currency, or when it is the default. After a change, onCheckedChanged applies
 * it. Switching off removes the currency directly. Switching on goes to a CheckChangedListener if
 * one is set; otherwise an AsyncTask adds the currency to the display list off the UI thread.
 */
package com.obdetra.androidphone.AppSettings.Currencies;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.brivivik.androidphone_free.R;

public class CurrenciesToDisplaySelectCell extends RelativeLayout implements CheckBoxButton.OnCheckedChangeListener, CheckBoxButton.OnChangeAttemptListener {

	private TextView currencyNameLabel;
	private TextView currencyDescLabel;
	/**
	 * Full code taken from setCurrency. It identifies the currency in the guard checks and in
	 * display-list updates, and stays null until setCurrency runs.
	 */
	private String currencyCode;
	private CheckBoxButton currencyOnOffSwitch;
	private RelativeLayout parentView;
	/**
	 * Optional. When set, switching on is handed to this listener instead of adding the currency
	 * to the display list here.
	 */
	private CheckChangedListener checkChangedListener;

	public CurrenciesToDisplaySelectCell(Context context) {
		super(context);
		commonInit();
	}

	public CurrenciesToDisplaySelectCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public CurrenciesToDisplaySelectCell(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		commonInit();
	}

	/**
	 * Shared by all three constructors. The layout is inflated with attachToRoot false and then
	 * added with addView, so it becomes a child of this row.
	 */
	private void commonInit() {
		LayoutInflater inflater;
		View subView;

		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		subView = inflater.inflate(R.layout.cell_currencies_to_display_select, this, false);
		addView(subView);
		currencyNameLabel = (TextView) subView.findViewById(R.id.currencyNameLabel);
		currencyDescLabel = (TextView) subView.findViewById(R.id.currencyDescLabel);
		currencyOnOffSwitch = (CheckBoxButton) subView.findViewById(R.id.currencyOnOffSwitch);
		currencyOnOffSwitch.setOnCheckedChangeListener(this);
		currencyOnOffSwitch.setOnChangeAttemptListener(this);
        parentView = (RelativeLayout) subView.findViewById(R.id.parentView);

		// Skips the custom font in layout-editor previews.
		if (!isInEditMode()) {
			GraphicsHelper.applyCustomFont(getContext(), this);
        }
	}

	@Override
	public void onCheckedChanged(CheckBoxButton checkBoxButton, boolean isChecked) {
		// Switching on goes to the listener if present, otherwise to a background task. Switching
		// off calls removeCurrencyFromDisplayList directly on the calling thread.
		if (isChecked) {
            if (checkChangedListener != null) {
                checkChangedListener.onCurrencySelected(checkBoxButton, currencyCode);

            } else {
                (new SwitchCurrencyDataTask()).execute();
            }
		} else {
			ObdeTraManager.sharedManager().removeCurrencyFromDisplayList(currencyCode);
		}
	}

	@Override
	public boolean onCustomUiSwitchWillChangeToValue(CheckBoxButton checkBoxButton, boolean newValue) {
		User cxUser = ObdeTraManager.sharedManager().getUser();
		AppSettings cxSettings = cxUser.getAppSettings();
		String defaultCurrencyCode = cxSettings.getDefaultCurrency();

		// Example: when exactly one currency is displayed, switching it off shows an alert and
		// returns false. Switching on is never blocked by this check.
		if ((ObdeTraManager.sharedManager().currenciesToDisplayArray().size() == 1) && !newValue) {
			(new AlertDialog.Builder(getContext())).setMessage(com.obdetra.libmoneywiz.R.string.ALERT_SELECT_AT_LEAST_1_CURRENCY).setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_OK, null).show();
			return false;
		}

		if (!newValue) {
			User cxCurUser = ObdeTraManager.sharedManager().getUser();
			boolean bIsUsed = false;
			// tempCode holds the short code only when looking up that code returns this same
			// Currency object, meaning this currency is what the short code resolves to. Accounts
			// and budgets are then matched against both the full code and the short code.
			Currency cxTempCurrency = CurrenciesHelper.getCurrencyForCurrencyCode(this.currencyCode);
			String tempCode = null;

			if ((cxTempCurrency != null) && (CurrenciesHelper.getCurrencyForCurrencyCode(cxTempCurrency.code) == cxTempCurrency)) {
				tempCode = cxTempCurrency.code;
			}

			// The first matching account ends the scan. Budgets are searched only when no account
			// matched.
			for (Account cxAccount : cxCurUser.getAccounts()) {
				if (cxAccount.getCurrencyName().equals(this.currencyCode)
						|| ((tempCode != null) && cxAccount.getCurrencyName().equals(tempCode))) {
					bIsUsed = true;
					break;
				}
			}

			if (!bIsUsed) {
				for (Budget cxBudget : cxCurUser.getBudgets()) {
					if (cxBudget.getCurrencyName().equals(this.currencyCode)
							|| ((tempCode != null) && cxBudget.getCurrencyName().equals(tempCode))) {
						bIsUsed = true;
						break;
					}
				}
			}

			if (bIsUsed) {
				(new AlertDialog.Builder(getContext())).setMessage(com.obdetra.libmoneywiz.R.string.ALERT_CANT_DISABLE_USED_CURRECY).setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null).show();
				return false;
			}

			// The default-currency check comes last, so each attempt shows at most one alert.
			if (this.currencyCode.equals(defaultCurrencyCode)) {
				(new AlertDialog.Builder(getContext())).setMessage(com.obdetra.libmoneywiz.R.string.ALERT_YOU_CANNOT_DESELECT_THE_DEFAULT_CURRENCY).setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null).show();
				return false;
			}
		}

		// Returning true lets the change happen; this covers every switch-on and any switch-off
		// that passes the three checks.
		return true;
	}

	public void setCheckChangedListener(CheckChangedListener checkChangedListener) {
		this.checkChangedListener = checkChangedListener;
	}

	/**
	 * A null currency leaves the row's labels, switch and background as they were.
	 */
	public void setCurrency(Currency currency, int index) {
		if (currency == null) {
			return;
		}

		AppSettings cxSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
		Boolean showCurrencySymbols = cxSettings.getShowCurrencySymbol();

		currencyCode = currency.fullCode();

		// With symbols shown, the sign is the main label and the code appears in the description;
		// otherwise the code is the main label and the sign appears in the description.
		if (showCurrencySymbols) {
			currencyNameLabel.setText(currency.getSign());
			currencyDescLabel.setText(String.format("%s (%s)", currency.desc, currency.code));
		} else {
			currencyNameLabel.setText(currency.code);
			currencyDescLabel.setText(String.format("%s (%s)", currency.desc, currency.sign));
		}

		// SwitchCurrencyDataTask reads this tag as the code to add or remove.
		currencyOnOffSwitch.setTag(currency.fullCode());
		// The switch is on if the full code is displayed, or if the short code is displayed and
		// resolves to this exact Currency. Example: when two currencies share a short code and
		// only that code is in the list, only the one it resolves to shows as on.
		if (ObdeTraManager.sharedManager().isCurrencyInDisplayList(currency.fullCode())) {
			currencyOnOffSwitch.setChecked(true);

		} else if ((currency != null) && (ObdeTraManager.sharedManager().isCurrencyInDisplayList(currency.code))){
            if (CurrenciesHelper.getCurrencyForCurrencyCode(currency.code) == currency) {
                currencyOnOffSwitch.setChecked(true);

            } else {
                currencyOnOffSwitch.setChecked(false);
            }

		} else {
			currencyOnOffSwitch.setChecked(false);
		}

        // Alternating backgrounds stripe the list: index 0 and other even indexes get
        // alternative1, odd indexes get alternative2.
        if ((index % 2) == 0) {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);

        } else {
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }
	}


    /**
     * Captures the switch state and tag on the UI thread in onPreExecute, then updates the display
     * list in doInBackground. It is started only from a switch-on, so it normally adds the
     * currency.
     */
    private class SwitchCurrencyDataTask extends AsyncTask<Void, Void, String> {

        private String currencyTag;
        private boolean currencyIsChecked;

        @Override
        protected String doInBackground(Void... voids) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            if (currencyIsChecked) {
                ObdeTraManager.sharedManager().addCurrencyToDisplayList(currencyTag);

            } else {
                ObdeTraManager.sharedManager().removeCurrencyFromDisplayList(currencyTag);
            }

            // The returned string is not used; no onPostExecute is defined.
            return "";
        }

        @Override
        protected void onPreExecute() {
            currencyIsChecked = currencyOnOffSwitch.isChecked();
            // The tag must already be set by setCurrency; getTag() returning null would fail here.
            currencyTag = currencyOnOffSwitch.getTag().toString();
        }
    }


    /**
     * Receives the switch and the currency's full code when the switch is turned on and a listener
     * is set.
     */
    public interface CheckChangedListener {
        void onCurrencySelected(CheckBoxButton checkBoxButton, String currencyCode);
    }
}
