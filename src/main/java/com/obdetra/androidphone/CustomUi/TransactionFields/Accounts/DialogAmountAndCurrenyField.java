/*
 * A transaction amount field variant for dialogs. It accepts a decimal point and a minus sign, may
 * always take focus and forwards each text edit to the dialog field listener. It opens the
 * currency picker with its own set of extras. The picker is started for a result on the hosting
 * Activity, so the context passed in must be an Activity.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField;
import com.obdetra.androidphone.ObjectTables.Currencies.CurrencySelectTableViewController;
import com.obdetra.libmoneywiz.R;

public class DialogAmountAndCurrenyField extends TransactionAmountField{
    
    public DialogAmountAndCurrenyField(Context context, ViewGroup parent) {
        super(context, parent);
        // Decimal and negative input are both enabled; the value 1 for keyboardType is read by the
        // inherited amount field.
        hasDot = true;
        hasMinus = true;
        keyboardType = 1;
    }

    @Override
    public boolean isAllowedToBeFirstResponder() {
        return true;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // super.onTextChanged is not called, so only the dialog listener hears about the edit, and
        // nothing at all when no listener is set.
        if (mDialogFieldListener != null) {
            mDialogFieldListener.dialogFieldDidChanged(this);
        }
    }

    @Override
    protected void showSelectCurrencies(String selectedCurrency, int requestCode) {
		Intent intent = new Intent(getContext(), CurrencySelectTableViewController.class);
		intent.putExtra("showManageCurrenciesButton", true);
		// The search field and using the search text as a currency both follow
		// allowCryptoCurrencies, while with_crypto is always sent as true.
		intent.putExtra("showSearchField", allowCryptoCurrencies);
		intent.putExtra("with_crypto", true);
		intent.putExtra("showCurrenciesDescription", true);
        intent.putExtra("useSearchTextAsCurrencyButton", allowCryptoCurrencies);
        intent.putExtra("allowedCurrencies", allowedCurrencies);
		intent.putExtra("currentCurrency", selectedCurrency);
		intent.putExtra("lblTitle", R.string.SETTINGS_TITLE_CURRENCIES);
		((Activity)getContext()).startActivityForResult(intent, requestCode);
	}
}
