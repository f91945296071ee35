/*
 * Builds the form for entering a buy or sell of shares in an investment account, as one step of
 * the shared transaction-steps screen. It creates the symbol, holding-type, share-count, price,
 * total, commission, date and description fields, and keeps count, per-share price and total
 * consistent as the user edits them. Typing a symbol starts a background quote lookup whose result
 * fills in the price and description on the main thread. The form can be filled from an existing
 * transaction or from a holding. The internalAmountsUpdate flag marks programmatic updates so
 * field-change callbacks do not feed back into one another.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Investment;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.TransactionsStepsVC;
import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.DialogValuePickerField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDateField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDescriptionField;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class InvestmentTransactionVC extends TransactionsStepsVC {

    /**
     * The single quote lookup in flight; a new symbol edit cancels it before starting another.
     */
    private TaskStocks taskStocks;

    protected TransactionDescriptionField invSymbolBox;
    protected TransactionAmountField invNumberOfSharesBox;
    protected TransactionAmountField invPricePerShareBox;
    protected TransactionAmountField invTotalPriceBox;
    protected TransactionAmountField invCommissionBox;
    protected TransactionDateField invDateBox;
    protected TransactionDescriptionField invDescriptionBox;
    protected TransactionDescriptionField invAssetClassBox;
    protected DialogValuePickerField invHoldingTypeBox;

    /**
     * The account the trade belongs to; its currency sets the total and commission fields and is
     * sent with each quote lookup.
     */
    protected Account investmentAccountToBuyOrSell;
    /**
     * Set only by setInvestmentHoldingToBuyOrSell, when the form starts from an existing holding.
     */
    protected InvestmentHolding investmentHoldingToBuyOrSell;

    /**
     * While true, dialogFieldDidChanged returns at once, so values written by code do not trigger
     * recalculation or a new quote lookup.
     */
    protected boolean internalAmountsUpdate;

    @Override
    public String getInvestmentSymbol() {
        // Null until initFields has created the symbol field.
        if (invSymbolBox != null) return invSymbolBox.getTransactionDescription();

        return null;
    }

    @Override
    public Date getTransactionDate() {
        return invDateBox.getTransactionDate();
    }

    @Override
    public ArrayList<Account> getTransactionAccountsArray() {
        // Holds at most one account: empty until an account has been set.
        ArrayList<Account> accs = new ArrayList<Account>();
        if (investmentAccountToBuyOrSell != null) accs.add(investmentAccountToBuyOrSell);
        return accs;
    }

    @Override
    public void setTransactionAccount(Account acc) {
        // Takes the currency's decimal digit count, falling back to 2 when the helper reports zero
        // or less.
        int numberOfDigits = CurrenciesHelper.numberOfDigitsForCurrencyCode(acc.getCurrencyName());
        if (numberOfDigits <= 0) numberOfDigits = 2;

        investmentAccountToBuyOrSell = acc;

        CustomKeyboardManager ckm = delegate.getCustomKeyboardManager();

        // Total and commission are money in the account currency, so both sides of each field get
        // that currency and digit count. Share count and per-share price keep the 8 digits set in
        // initFields.
        invTotalPriceBox.setFromCurrency(acc.getCurrencyName());
        invTotalPriceBox.setToCurrency(acc.getCurrencyName());
        ckm.updateEditTextNumberOfDigits(invTotalPriceBox.getFromField(), numberOfDigits);
        ckm.updateEditTextNumberOfDigits(invTotalPriceBox.getToField(), numberOfDigits);

        invCommissionBox.setFromCurrency(acc.getCurrencyName());
        invCommissionBox.setToCurrency(acc.getCurrencyName());
        ckm.updateEditTextNumberOfDigits(invCommissionBox.getFromField(), numberOfDigits);
        ckm.updateEditTextNumberOfDigits(invCommissionBox.getToField(), numberOfDigits);
    }

    @Override
    public Account getTransactionAccount() {
        return investmentAccountToBuyOrSell;
    }

    @Override
    protected void initFields() {
        // Raised for the whole setup so that callbacks fired while fields are configured are
        // ignored; it is lowered again at the end.
        internalAmountsUpdate = true;

        invSymbolBox = new TransactionDescriptionField(getActivity(), null);
        invSymbolBox.setDialogFieldListener(this);
        invSymbolBox.getTitleLabel().setText(R.string.LBL_SYMBOL);
        invSymbolBox.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_SYMBOL));
        invSymbolBox.setAllowItemsListAppearing(false);
        // Symbols are entered in capitals.
        invSymbolBox.getTextField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        invNumberOfSharesBox = new TransactionAmountField(getActivity(), null);
        invNumberOfSharesBox.setDialogFieldListener(this);
        invNumberOfSharesBox.getTitleLabel().setText(R.string.LBL_NUMBER_OF_SHARES);
        invNumberOfSharesBox.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_NUMBER_OF_SHARES));
        // Share count is a plain quantity, so currency conversion and currency display are turned
        // off for it.
        invNumberOfSharesBox.setIsCurrencyConvertionDeprecated(true);
        invNumberOfSharesBox.setIsCurrencyEnabled(false);
        invNumberOfSharesBox.setAllowsNegative(false);

        invPricePerShareBox = new TransactionAmountField(getActivity(), null);
        invPricePerShareBox.setDialogFieldListener(this);
        invPricePerShareBox.getTitleLabel().setText(R.string.LBL_PRICE_PER_SHARE);
        invPricePerShareBox.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_PRICE_PER_SHARE));
        invPricePerShareBox.setIsCurrencyEnabled(false);

        invTotalPriceBox = new TransactionAmountField(getActivity(), null);
        invTotalPriceBox.setDialogFieldListener(this);
        invTotalPriceBox.getTitleLabel().setText(R.string.LBL_TOTAL_PRICE);
        invTotalPriceBox.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_TOTAL_PRICE));
        invTotalPriceBox.setIsCurrencyEnabled(false);

        invCommissionBox = new TransactionAmountField(getActivity(), null);
        invCommissionBox.setDialogFieldListener(this);
        invCommissionBox.getTitleLabel().setText(R.string.LBL_COMMISSION);
        invCommissionBox.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_COMMISSION));
        invCommissionBox.setIsCurrencyEnabled(false);

        invDateBox = new TransactionDateField(getActivity(), null);
        invDateBox.setDialogFieldListener(this);
        invDateBox.getTitleLabel().setText(R.string.BTN_DATE);

        invDateBox.setShowReceivePart(false);
        invDateBox.setTransactionDate(new Date());
        List<CustomFormsOption> transactionOptions = ObdeTraManager.sharedManager().getUser().getAppSettings().useDateOption().suboptions();
        // The date option's first suboption controls showing the date and the second showing the
        // time; when both are off the date field is hidden.
        boolean showTransactionDate = transactionOptions.get(0).getBooleanValue();
        boolean showTransactionTime = transactionOptions.get(1).getBooleanValue();
        invDateBox.setShowDate(showTransactionDate);
        invDateBox.setShowTime(showTransactionTime);
        if (!showTransactionDate && !showTransactionTime) {
            invDateBox.setVisibility(View.GONE);
        }

        invDescriptionBox = new TransactionDescriptionField(getActivity(), null);
        invDescriptionBox.setDialogFieldListener(this);
        invDescriptionBox.getTitleLabel().setText(com.brivivik.androidphone_free.R.string.BTN_DESCRIPTION);
        invDescriptionBox.setTitleLabelPlaceholder(getResources().getString(com.brivivik.androidphone_free.R.string.BTN_DESCRIPTION));

        invAssetClassBox = new TransactionDescriptionField(getActivity(), null);
        invAssetClassBox.setDialogFieldListener(this);
        invAssetClassBox.getTitleLabel().setText(R.string.LBL_ASSET_CLASS);
        invAssetClassBox.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_ASSET_CLASS));
        invAssetClassBox.setAllowItemsListAppearing(false);

        invHoldingTypeBox = new DialogValuePickerField(getActivity(), null);
        invHoldingTypeBox.setDialogFieldListener(this);
        invHoldingTypeBox.getTitleLabel().setText(R.string.LBL_HOLDING_TYPE);
        invHoldingTypeBox.setTitlesAndValues(InvestmentHolding.investmentHoldingTypes(), InvestmentHolding.investmentHoldingTypesValues());
        // The holding type may stay empty; -1 is the no-selection value, also used when editing a
        // transaction without a type.
        invHoldingTypeBox.setAllowEmptySelection(true);
        invHoldingTypeBox.setSelectedValue(-1);

        // Keyboard wiring is skipped entirely when there is no delegate or keyboard manager,
        // leaving the amount fields without the custom numpad setup.
        if (delegate != null) {
            if (delegate.getCustomKeyboardManager() != null) {

                invSymbolBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());

                invNumberOfSharesBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
                invNumberOfSharesBox.setScrollviewHistorySuggestions(delegate.getContainerViewSuggestions());
                invNumberOfSharesBox.setupField();
                // Share count and per-share price are registered with the custom keyboard using 8
                // digits and a decimal dot.
                delegate.getCustomKeyboardManager().registerEditText(invNumberOfSharesBox.getFromField(), 2, true, false, 8, false);
                delegate.getCustomKeyboardManager().updateEditTextHasDot(invNumberOfSharesBox.getFromField(), true);
                delegate.getCustomKeyboardManager().updateEditTextUsePOS(invNumberOfSharesBox.getFromField(), false);
                delegate.getCustomKeyboardManager().updateEditTextNumberOfDigits(invNumberOfSharesBox.getFromField(), 8);

                invPricePerShareBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
                invPricePerShareBox.setScrollviewHistorySuggestions(delegate.getContainerViewSuggestions());
                invPricePerShareBox.setAllowsNegative(false);
                delegate.getCustomKeyboardManager().setForceNotShowKeyboard(true);
                invPricePerShareBox.setupField();
                delegate.getCustomKeyboardManager().registerEditText(invPricePerShareBox.getFromField(), 2, true, false, 8, false);
                delegate.getCustomKeyboardManager().updateEditTextHasDot(invPricePerShareBox.getFromField(), true);
                delegate.getCustomKeyboardManager().updateEditTextUsePOS(invPricePerShareBox.getFromField(), false);
                delegate.getCustomKeyboardManager().updateEditTextNumberOfDigits(invPricePerShareBox.getFromField(), 8);

                invTotalPriceBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
                invTotalPriceBox.setScrollviewHistorySuggestions(delegate.getContainerViewSuggestions());
                invTotalPriceBox.setAllowsNegative(false);
                delegate.getCustomKeyboardManager().setForceNotShowKeyboard(true);
                invTotalPriceBox.setupField();

                invCommissionBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
                invCommissionBox.setScrollviewHistorySuggestions(delegate.getContainerViewSuggestions());
                invCommissionBox.setAllowsNegative(false);
                delegate.getCustomKeyboardManager().setForceNotShowKeyboard(true);
                invCommissionBox.setupField();

                invDateBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());

                invDescriptionBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());

                invHoldingTypeBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
            }
        }

        ignoreTimeSettings = true;

        internalAmountsUpdate = false;
    }

    @Override
    protected List<View> viewsForOptions(ViewGroup vcContentView, ArrayList<CustomFormsOption> selectedOptions) {
        // Returns the same fixed order of fields whatever options are passed in. The asset class
        // field is filled by other methods but is not placed here.
        List<View> views = new ArrayList<View>();

        views.add(invSymbolBox);
        views.add(invHoldingTypeBox);
        views.add(invNumberOfSharesBox);
        views.add(invPricePerShareBox);
        views.add(invTotalPriceBox);
        views.add(invCommissionBox);
        views.add(invDateBox);
        views.add(invDescriptionBox);

        return views;
    }

    @Override
    public void dialogFieldDidChanged(DialogFieldView field) {
        // Also stops re-entry: the total written below would otherwise raise its own change and
        // recompute the price.
        if (internalAmountsUpdate) return;

        internalAmountsUpdate = true;

        if (field == invSymbolBox) {
            // Only a non-empty symbol starts a lookup. It needs an account already set, because
            // the account currency is passed along.
            if (invSymbolBox.getTransactionDescription().length() > 0) {
                if (taskStocks != null) {
                    // The symbol check in onInvestmentRatesComplete guards against results that
                    // arrive after this cancel.
                    taskStocks.cancel(true);
                    taskStocks = null;
                }

                taskStocks = new TaskStocks();
                taskStocks.execute(invSymbolBox.getTransactionDescription(), investmentAccountToBuyOrSell.getCurrencyName());
            }
        } else if (field == invNumberOfSharesBox) {
            // Total = shares × price; for example, 10 shares at 12.5 give 125. Nothing changes
            // until both amounts are present.
            if (invNumberOfSharesBox.getFromAmount() != null && invPricePerShareBox.getFromAmount() != null) {
                invTotalPriceBox.setFromAmount(invNumberOfSharesBox.getFromAmount() * invPricePerShareBox.getFromAmount());
            }
        } else if (field == invPricePerShareBox) {
            if (invNumberOfSharesBox.getFromAmount() != null && invPricePerShareBox.getFromAmount() != null) {
                invTotalPriceBox.setFromAmount(invNumberOfSharesBox.getFromAmount() * invPricePerShareBox.getFromAmount());
            }
        } else if (field == invTotalPriceBox) {
            // Price is derived from the total instead; for example, 125 / 10 = 12.5. It is skipped
            // when the share count is zero or missing, so there is no division by zero.
            if (invTotalPriceBox.getFromAmount() != null && invNumberOfSharesBox.getFromAmount() != null && invNumberOfSharesBox.getFromAmount() > 0) {
                invPricePerShareBox.setFromAmount(invTotalPriceBox.getFromAmount() / invNumberOfSharesBox.getFromAmount());
            }
        }


        internalAmountsUpdate = false;
        // The done button title is refreshed after every user edit, including ones that change no
        // amount.
        updateDoneButtonTitle();
    }

    @Override
    public void setTransactionToEdit(Transaction t) {
        // The account is set first so the total and commission fields have its currency and digit
        // count before amounts are written.
        setTransactionAccount(t.getAccount());

        // Only the symbol write is guarded, so loading an existing transaction does not start a
        // quote lookup.
        internalAmountsUpdate = true;

        invSymbolBox.setTransactionDescription(t.getSymbol());

        internalAmountsUpdate = false;

        double numberOfShares = 1;
        invNumberOfSharesBox.setFromAmount(t.getNumberOfShares().doubleValue() * numberOfShares);

        invPricePerShareBox.setFromAmount(t.getPricePerShare());

        // The total is recomputed as price × shares, not read from the transaction.
        invTotalPriceBox.setFromAmount(t.getPricePerShare().doubleValue() * t.getNumberOfShares().doubleValue());

        invCommissionBox.setFromAmount(t.getFee());

        invDateBox.setTransactionDate(t.getDate());
        invDescriptionBox.setTransactionDescription(t.getDesc());

        InvestmentHolding ih = t.getInvestmentHolding();
        if (ih != null)
            invAssetClassBox.setTransactionDescription(ih.getAssetClass());
        // The holding type is selected by looking up its position among the type titles; a missing
        // or empty type clears the selection.
        if (ih != null && ih.getHoldingType() != null && ih.getHoldingType().length() > 0)
            invHoldingTypeBox.setSelectedValue(InvestmentHolding.investmentHoldingTypes().indexOf(ih.getHoldingType()));
        else
            invHoldingTypeBox.setSelectedValue(-1);
    }

    @Override
    public void setTransactionToDuplicate(Transaction t) {
        // Duplicating fills the form exactly as editing does.
        setTransactionToEdit(t);
    }

    @Override
    protected Set<View> validateFields() {
        Set<View> invalidViews = new HashSet<View>();

        // Collects every failing field rather than stopping at the first; an empty set means no
        // check failed.
        if (invSymbolBox.getTransactionDescription().length() <= 0) invalidViews.add(invSymbolBox);

        // The share count must be strictly positive; anything at or below 1e-07, including zero,
        // is rejected.
        if (invNumberOfSharesBox.getFromAmount() == null || invNumberOfSharesBox.getFromAmount() <= 1e-07)
            invalidViews.add(invNumberOfSharesBox);

        // Price and total may be zero. Only values below the small negative tolerance -1e-09 are
        // rejected, so rounding noise near zero still passes.
        if (invPricePerShareBox.getFromAmount() == null || invPricePerShareBox.getFromAmount() <= -1e-09)
            invalidViews.add(invPricePerShareBox);

        if (invTotalPriceBox.getFromAmount() == null || invTotalPriceBox.getFromAmount() <= -1e-09)
            invalidViews.add(invTotalPriceBox);

        if (invDateBox.getTransactionDate() == null) invalidViews.add(invDateBox);

        return invalidViews;
    }

    @Override
    protected void checkConfigureFieldButton() {
        // This form offers neither the configure-fields button nor extended fields.
        isConfigureFieldsButtonVisible = false;
        isExtendedFieldsVisible = false;
    }

    /**
     * Left empty so that no extended buttons are set up for this form.
     */
    @Override
    protected void updateExtendedButtons() {

    }

    @Override
    protected void tapDoneStep1() {
        // The form has a single step, so tapping done finishes at step 0.
        tapDone(0);
    }

    @Override
    protected boolean showSymbolBox() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results only to the text fields that have been created.
        if (invSymbolBox != null) invSymbolBox.onActivityResult_2(requestCode, resultCode, data);
        if (invDescriptionBox != null) invDescriptionBox.onActivityResult_2(requestCode, resultCode, data);
        if (invAssetClassBox != null) invAssetClassBox.onActivityResult_2(requestCode, resultCode, data);
    }

    @Override
    public void setInvestmentHoldingToBuyOrSell(InvestmentHolding investmentHolding) {
        // Guarded throughout, so writing the holding's symbol does not start a quote lookup and
        // its price does not change the total.
        internalAmountsUpdate = true;
        setTransactionAccount(investmentHolding.getAccount());

        investmentHoldingToBuyOrSell = investmentHolding;
        invSymbolBox.setTransactionDescription(investmentHolding.getSymbol());
        invPricePerShareBox.setFromAmount(investmentHolding.getPricePerShare());
        invDescriptionBox.setTransactionDescription(investmentHolding.getDesc());
        invAssetClassBox.setTransactionDescription(investmentHolding.getAssetClass());

        // The picker is changed only when the holding has a type; otherwise it keeps its current
        // selection.
        if (investmentHoldingToBuyOrSell.getHoldingType() != null && investmentHoldingToBuyOrSell.getHoldingType().length() > 0)
            invHoldingTypeBox.setSelectedValue(InvestmentHolding.investmentHoldingTypes().indexOf(investmentHoldingToBuyOrSell.getHoldingType()));

        internalAmountsUpdate = false;
    }

    /**
     * Looks up a quote off the main thread. The helper's callback value is passed to
     * onInvestmentRatesComplete on the main thread.
     */
    class TaskStocks extends AsyncTask<String, Void, Void> {

        /**
         * Remembered so a late result can be matched against the symbol currently entered.
         */
        private String requestSymbol = null;

        private Object result = null;

        //===========================================================================================================================================
        // Methods
        //===========================================================================================================================================

        @Override
        protected Void doInBackground(String... params) {
            requestSymbol = params[0];
            String currencyCode = params[1];

            // The lookup uses the entered symbol, the account's investment object type and the
            // account currency.
            InvestmentsRatesHelper.getDefaultHelper().getStockInfoWithSymbol(requestSymbol, investmentAccountToBuyOrSell.getInvestmentObjectType(), currencyCode, value -> {
                if (value != null) {
                    // Only non-null results are forwarded; errors in delivery are swallowed. The
                    // subscription is registered with the app delegate's disposables.
                    AppDelegate.newInstance().addDisposable(Observable.just(value).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(
                            this::onInvestmentRatesComplete,
                            error -> { }
                    ));
                }
            });

            return null;
        }

        /**
         * Runs on the main thread, where the field views may be written.
         */
        final void onInvestmentRatesComplete(Object rates) {
            // Ignore results for a symbol that is no longer entered
            if (!requestSymbol.toLowerCase(Locale.getDefault()).equals(invSymbolBox.getTransactionDescription().toLowerCase(Locale.getDefault())))
                return;

            if (rates != null) {
                InvestmentObjectInfo objectInfo = (InvestmentObjectInfo) rates;

                // Fills the quoted price and recomputes the total when a share count is present;
                // for example, 4 shares at a quote of 20 give 80.
                invPricePerShareBox.setFromAmount(objectInfo.pricePerShare());

                if (invNumberOfSharesBox.getFromAmount() != null)
                    invTotalPriceBox.setFromAmount(invNumberOfSharesBox.getFromAmount() * objectInfo.pricePerShare());

                invDescriptionBox.setTransactionDescription(objectInfo.getCompany());
            } else {
                // When there is no quote, price and total are set to zero and the asset class and
                // description are cleared.
                invPricePerShareBox.setFromAmount(0.0);
                invTotalPriceBox.setFromAmount(0.0);

                invAssetClassBox.setTransactionDescription("");
                invDescriptionBox.setTransactionDescription("");
            }
        }
    }
}
