/*
 * Runs the form for exchanging one currency or symbol for another inside an investment account. It
 * has a two-sided from/to amount field, a commission field limited to those two currencies, a
 * read-only total, a date and a description. initFields builds the boxes, so it must run before
 * setTransactionToEdit, setTransactionToDuplicate or setTransactionAccount fill them. Later user
 * changes go through dialogFieldDidChanged, which recomputes the commission currency and the
 * total. tapDone validates the form and passes the values to ObdeTraManager to edit or create the
 * exchange.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Investment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.TransactionsStepsVC;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDateField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDescriptionField;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InvestmentExchangeTransactionVC extends TransactionsStepsVC {

    private TransactionDateField invDateBox;
    private TransactionDescriptionField invDescriptionBox;

    /**
     * Holds both legs of the exchange: from currency and amount, to currency and amount, and the
     * exchange rate between them.
     */
    private TransactionAmountField invNumberOfSharesBox;
    private TransactionAmountField invCommissionBox;
    /**
     * Shows the amount after commission in the commission's currency; the code fills it and the
     * user cannot edit it.
     */
    private TransactionAmountField invTotalBox;

    private Account investmentAccount;

    private InvestmentHolding investmentHolding;

    /**
     * Remembers the field that opened a modal picker, so that onActivityResult can pass the result
     * back to it; it is cleared after each handled change.
     */
    private DialogFieldView fieldTriggeringModalSelection;
    /**
     * Stays true while this class sets amounts itself, so that listener callbacks caused by those
     * setters do not start another recomputation.
     */
    private boolean internalAmountsUpdate;

    protected boolean showCheckbook() {
        return false;
    }

    /**
     * If validation fails, the invalid views are highlighted and the method returns without
     * saving. Both branches pass the description, date, both currencies and amounts from the
     * shares box, and the commission amount and currency; asset class, holding type and the next
     * argument are always null.
     */
    protected void tapDone(int index) {
        Set invalidFields = validateFields();

        if (!invalidFields.isEmpty()) {
            DataValidatorHelper.highlightInvalidDataViewArray(new ArrayList(invalidFields));
            return;
        }

        if (this.delegate.isEditMode()) {
            Transaction t = this.delegate.getTransactionToEdit();
            ObdeTraManager.sharedManager().editInvestmentsExchangeTransaction(t, t.getAccount(),
                    this.invDescriptionBox.getTransactionDescription(), null, null, null,
                    this.invDateBox.getTransactionDate(), this.invNumberOfSharesBox.getFromCurrency(),
                    this.invNumberOfSharesBox.getToCurrency(), this.invNumberOfSharesBox.getFromAmount(),
                    this.invNumberOfSharesBox.getToAmount(), this.invCommissionBox.getFromAmount(),
                    this.invCommissionBox.getFromCurrency());
        } else {
            ObdeTraManager.sharedManager().exchangeInvestmentsShares(this.investmentAccount, null,
                    this.invDescriptionBox.getTransactionDescription(), null, null, null,
                    this.invDateBox.getTransactionDate(), this.invNumberOfSharesBox.getFromCurrency(),
                    this.invNumberOfSharesBox.getToCurrency(), this.invNumberOfSharesBox.getFromAmount(),
                    this.invNumberOfSharesBox.getToAmount(), this.invCommissionBox.getFromAmount(),
                    this.invCommissionBox.getFromCurrency());
        }

        dismiss();
    }

    protected boolean isSupportedTransaction(Transaction transaction) {
        // Only investment exchange transactions are handled by this form.
        return (transaction.getTransactionType().equals("InvestmentExchangeTransaction"));
    }

    /**
     * Returns false for any transaction.
     */
    private boolean canConvertTransaction(Transaction transaction) {
        return false;
    }

    /**
     * Copies a stored exchange into the boxes and ignores any other transaction type. The from
     * amount is the negated sum of the stored from shares and fee. For example, -10 shares with a
     * fee of 0 show as 10.
     */
    private void fillTransactionFieldsFromTransaction(Transaction transaction) {
        if (!transaction.getTransactionType().equals("InvestmentExchangeTransaction"))
            return;
        this.invNumberOfSharesBox.setFromCurrency(transaction.getFromSymbol());
        this.invNumberOfSharesBox.setFromAmount(Double.valueOf(-(transaction.getFromNumberOfShares().doubleValue() + transaction.getFromOriginalFee().doubleValue())));

        this.invNumberOfSharesBox.setToCurrency(transaction.getToSymbol());
        this.invNumberOfSharesBox.setToAmount(Double.valueOf(transaction.getToNumberOfShares().doubleValue() + transaction.getToOriginalFee().doubleValue()));

        // The rate is set only when the from amount is positive. For example, 5 to over 10 from
        // gives a rate of 0.5.
        if ((this.invNumberOfSharesBox.getToAmount() != null) && (this.invNumberOfSharesBox.getFromAmount() != null) && (this.invNumberOfSharesBox.getFromAmount() > 0.0D))
            this.invNumberOfSharesBox.setExchangeRate(Double.valueOf(this.invNumberOfSharesBox.getToAmount().doubleValue() / this.invNumberOfSharesBox.getFromAmount().doubleValue()));
        this.invCommissionBox.setFromCurrency(transaction.getOriginalFeeCurrency());
        this.invCommissionBox.setFromAmount(transaction.getOriginalFee());
        this.invTotalBox.setFromCurrency(transaction.getOriginalFeeCurrency());
        // The total is from plus commission when the fee is in the from currency (10 + 1 = 11).
        // Otherwise it is to minus commission (5 - 1 = 4).
        if (transaction.getOriginalFeeCurrency().equals(transaction.getFromSymbol()))
            this.invTotalBox.setFromAmount(Double.valueOf(this.invNumberOfSharesBox.getFromAmount().doubleValue() + this.invCommissionBox.getFromAmount().doubleValue()));
        else
            this.invTotalBox.setFromAmount(Double.valueOf(this.invNumberOfSharesBox.getToAmount().doubleValue() - this.invCommissionBox.getFromAmount().doubleValue()));
        // Only non-empty symbols may be used for the commission, and the currency button is active
        // when at least one is listed.
        ArrayList arr = new ArrayList();
        if ((transaction.getFromSymbol() != null) && (transaction.getFromSymbol().length() > 0))
            arr.add(transaction.getFromSymbol());
        if ((transaction.getToSymbol() != null) && (transaction.getToSymbol().length() > 0))
            arr.add(transaction.getToSymbol());

        this.invCommissionBox.setAllowedCurrencies(arr);
        this.invCommissionBox.setIsCurrencyButtonActive(arr.size() > 0);

        this.invDateBox.setTransactionDate(transaction.getDate());
        this.invDescriptionBox.setTransactionDescription(transaction.getDesc());
    }

    /**
     * Flags the shares box when either currency is missing or empty, or when either amount is null
     * or at most 1e-7, so zero and negative amounts fail. The date box is flagged when there is no
     * date. The set holds the shares box once, however many of its checks fail; commission and
     * description are not checked.
     */
    protected Set<View> validateFields() {
        Set invalidFields = new HashSet();
        if ((this.invNumberOfSharesBox.getFromCurrency() == null) || (this.invNumberOfSharesBox.getFromCurrency().length() <= 0))
            invalidFields.add(this.invNumberOfSharesBox);
        if ((this.invNumberOfSharesBox.getFromAmount() == null) || (this.invNumberOfSharesBox.getFromAmount() <= 1.0E-007D))
            invalidFields.add(this.invNumberOfSharesBox);
        if ((this.invNumberOfSharesBox.getToCurrency() == null) || (this.invNumberOfSharesBox.getToCurrency().length() <= 0))
            invalidFields.add(this.invNumberOfSharesBox);
        if ((this.invNumberOfSharesBox.getToAmount() == null) || (this.invNumberOfSharesBox.getToAmount() <= 1.0E-007D))
            invalidFields.add(this.invNumberOfSharesBox);
        if (this.invDateBox.getTransactionDate() == null)
            invalidFields.add(this.invDateBox);
        return invalidFields;
    }

    /**
     * Inserts the boxes in this order: shares, commission, total, date, description, each placed
     * after the previous one. The date box is added only when date or time display is on. The
     * indexOfChild checks stop a box from being added twice when the page is customized again, and
     * the incoming position is ignored.
     */
    protected void customizePage(ViewGroup view, int position) {
        super.customizePage(view, position);

        if (view.indexOfChild(this.invNumberOfSharesBox) < 0) {
            view.addView(this.invNumberOfSharesBox, 0);
        }
        position = view.indexOfChild(this.invNumberOfSharesBox) + 1;

        if (view.indexOfChild(this.invCommissionBox) < 0) {
            view.addView(this.invCommissionBox, position);
        }
        position = view.indexOfChild(this.invCommissionBox) + 1;
        if (view.indexOfChild(this.invTotalBox) < 0) {
            view.addView(this.invTotalBox, position);
        }
        position = view.indexOfChild(this.invTotalBox) + 1;

        if ((this.invDateBox.getShowDate()) || (this.invDateBox.getShowTime())) {
            if (view.indexOfChild(this.invDateBox) < 0) {
                view.addView(this.invDateBox, position);
            }
            position = view.indexOfChild(this.invDateBox) + 1;
        }

        if (view.indexOfChild(this.invDescriptionBox) < 0)
            view.addView(this.invDescriptionBox, position);
    }


    /**
     * This form offers no custom form options, so no option views, option view or section fields
     * are produced.
     */
    protected List<View> viewsForOptions(ViewGroup view, ArrayList<CustomFormsOption> options) {
        return new ArrayList();
    }

    protected View viewForCustomFormOption(CustomFormsOption option, ViewGroup view) {
        return null;
    }

    protected void tapDoneStep1() {
        super.tapDoneStep1();
    }

    protected ArrayList<CustomFormsOption> fieldsForCustomFormSectionType(int sectionType) {
        return new ArrayList();
    }

    /**
     * Online accounts are not checked for this form.
     */
    protected boolean checkOnlineAccs() {
        return false;
    }

    protected void initFields() {
        // Kept true for the whole setup so that listener callbacks fired by the setters below are
        // ignored; it is cleared at the end.
        this.internalAmountsUpdate = true;
        super.initFields();
        hideExtendedFields();
        this.invNumberOfSharesBox = new TransactionAmountField(getActivity(), null);

        this.invNumberOfSharesBox.getFromAmountField().setHint(R.string.LBL_FROM);
        this.invNumberOfSharesBox.getToAmountField().setHint(R.string.LBL_FROM);
        this.invNumberOfSharesBox.updateCryptoExchangeTitles();
        // The shares box always shows the conversion and lets the user choose both the from and
        // the to currency.
        this.invNumberOfSharesBox.setIsCurrencyConvertionDeprecated(false);
        this.invNumberOfSharesBox.setAlwaysShowConversion(true);
        this.invNumberOfSharesBox.setIsCurrencyEnabled(true);
        this.invNumberOfSharesBox.setIsCurrencyButtonActive(true);
        this.invNumberOfSharesBox.setIsToCurrencyButtonActive(true);

        this.invNumberOfSharesBox.setAllowsNegative(false);

        // The shares box is registered with the custom keyboard only when a delegate with a
        // keyboard manager exists; the same guard is used for the other boxes.
        if ((this.delegate != null) && (this.delegate.getCustomKeyboardManager() != null)) {
            this.invNumberOfSharesBox.setCustomKeyboardManager(this.delegate.getCustomKeyboardManager());
            this.delegate.getCustomKeyboardManager().registerEditText(this.invNumberOfSharesBox.getFromField(), 2, true, false, 8, false);
            this.delegate.getCustomKeyboardManager().updateEditTextUsePOS(this.invNumberOfSharesBox.getFromField(), false);
        }

        // Both currencies start empty, and crypto currencies can be chosen.
        this.invNumberOfSharesBox.setFromCurrency(null);
        this.invNumberOfSharesBox.setToCurrency(null);
        this.invNumberOfSharesBox.setAllowCryptoCurrencies(true);
        this.invNumberOfSharesBox.setDialogFieldListener(this);
        this.invNumberOfSharesBox.setupField();


        this.invCommissionBox = new TransactionAmountField(getActivity(), null);
        this.invCommissionBox.setTitleLabelText(getString(R.string.LBL_COMMISSION));
        this.invCommissionBox.getFromAmountField().setHint(R.string.LBL_COMMISSION);

        this.invCommissionBox.setIsCurrencyEnabled(true);
        // The commission box is single-currency, and its currency button starts inactive.
        // dialogFieldDidChanged activates it once two distinct currencies are present.
        this.invCommissionBox.setIsCurrencyConvertionDeprecated(true);
        this.invCommissionBox.setAllowsNegative(false);
        this.invCommissionBox.setFromCurrency(null);
        this.invCommissionBox.setToCurrency(null);
        this.invCommissionBox.setAllowCryptoCurrencies(true);
        this.invCommissionBox.setIsCurrencyButtonActive(false);
        this.invCommissionBox.setIsToCurrencyButtonActive(false);
        this.invCommissionBox.setDialogFieldListener(this);
        if ((this.delegate != null) && (this.delegate.getCustomKeyboardManager() != null)) {
            this.invCommissionBox.setCustomKeyboardManager(this.delegate.getCustomKeyboardManager());
            this.delegate.getCustomKeyboardManager().registerEditText(this.invCommissionBox.getFromAmountField(), 2, true, false, 8, false);
            this.delegate.getCustomKeyboardManager().updateEditTextUsePOS(this.invCommissionBox.getFromAmountField(), false);
        }
        this.invCommissionBox.setupField();

        this.invTotalBox = new TransactionAmountField(getActivity(), null);
        this.invTotalBox.setTitleLabelText(getString(com.brivivik.androidphone_free.R.string.LBL_TOTAL));
        this.invTotalBox.getFromAmountField().setHint(R.string.LBL_COMMISSION);

        this.invTotalBox.setIsCurrencyEnabled(true);
        this.invTotalBox.setIsCurrencyConvertionDeprecated(true);
        this.invTotalBox.setAllowsNegative(false);
        this.invTotalBox.setFromCurrency(null);
        this.invTotalBox.setAllowCryptoCurrencies(true);
        // Disabled because its value is always computed from the shares and commission boxes.
        this.invTotalBox.setEnabled(false);
        if ((this.delegate != null) && (this.delegate.getCustomKeyboardManager() != null)) {
            this.invTotalBox.setCustomKeyboardManager(this.delegate.getCustomKeyboardManager());
            this.delegate.getCustomKeyboardManager().registerEditText(this.invTotalBox.getFromAmountField(), 2, true, false, 8, false);
            this.delegate.getCustomKeyboardManager().updateEditTextUsePOS(this.invTotalBox.getFromAmountField(), false);
        }
        this.invTotalBox.setupField();

        this.invDateBox = new TransactionDateField(getActivity(), null);
        this.invDateBox.getTitleLabel().setText(getString(R.string.BTN_DATE));
        this.invDateBox.setShowReceivePart(false);
        if ((this.delegate != null) && (this.delegate.getCustomKeyboardManager() != null)) {
            this.invDateBox.setCustomKeyboardManager(this.delegate.getCustomKeyboardManager());
        }
        this.invDateBox.setupField();

        this.invDescriptionBox = new TransactionDescriptionField(getActivity(), null);
        this.invDescriptionBox.getTitleLabel().setText(com.brivivik.androidphone_free.R.string.BTN_DESCRIPTION);
        this.invDescriptionBox.setTitleLabelPlaceholder(getResources().getString(com.brivivik.androidphone_free.R.string.BTN_DESCRIPTION));
        this.invDescriptionBox.setTransactionDataSelectorFieldListener(this);
        this.invDescriptionBox.setTransactionDescriptionFieldListener(this);
        if ((this.delegate != null) && (this.delegate.getCustomKeyboardManager() != null)) {
            this.invDescriptionBox.setCustomKeyboardManager(this.delegate.getCustomKeyboardManager());
            this.invDescriptionBox.setScrollviewHistorySuggestions(this.delegate.getContainerViewSuggestions());
        }
        this.invDescriptionBox.setupField();

        // The first suboption of the date setting controls date display and the second controls
        // time; if there are no suboptions, both stay false and customizePage leaves the date box
        // out.
        List<CustomFormsOption> subopts = ObdeTraManager.sharedManager().getUser().getAppSettings().useDateOption().suboptions();
        boolean showDate = false;
        boolean showTime = false;
        if (!subopts.isEmpty()) {
            showDate = subopts.get(0).getBooleanValue();
            showTime = subopts.get(1).getBooleanValue();
        }

        this.invDateBox.setShowDate(showDate);
        this.invDateBox.setShowTime(showTime);
        // New exchanges default to the current date.
        this.invDateBox.setTransactionDate(new Date());

        ignoreTimeSettings = true;

        this.internalAmountsUpdate = false;
    }

    /**
     * Stores the account. Prefill happens only for a new transaction that has a holding, so
     * setInvestmentHoldingToBuyOrSell must be called first.
     */
    public void setTransactionAccount(Account account) {
        super.setTransactionAccount(account);
        this.investmentAccount = account;
        if ((this.investmentHolding != null) && (this.delegate.getTransactionToEdit() == null)) {
            // With no shares or a non-positive count, the from side is the account currency. Its
            // amount comes from CurrencyConverter.convertCurrency with the account currency, the
            // symbol and the negated count, and the to side receives the negated count, so -3
            // shares shows 3.
            if ((this.investmentHolding.getNumberOfShares() == null) || (this.investmentHolding.getNumberOfShares().doubleValue() <= 0.0D)) {
                this.invNumberOfSharesBox.setFromCurrency(this.investmentAccount.getCurrencyName());
                this.invNumberOfSharesBox.setFromAmount(CurrencyConverter.convertCurrency(this.investmentAccount.getCurrencyName(), this.investmentHolding.getSymbol(), -this.investmentHolding.getNumberOfShares().doubleValue()));
                this.invNumberOfSharesBox.setToCurrency(this.investmentHolding.getSymbol());
                this.invNumberOfSharesBox.setToAmount(Double.valueOf(-this.investmentHolding.getNumberOfShares().doubleValue()));
            } else {
                // With a positive share count, the holding is the from side and the account
                // currency is the to side; the to amount is left for the user to enter.
                this.invNumberOfSharesBox.setFromCurrency(this.investmentHolding.getSymbol());
                this.invNumberOfSharesBox.setFromAmount(this.investmentHolding.getNumberOfShares());
                this.invNumberOfSharesBox.setToCurrency(this.investmentAccount.getCurrencyName());
            }
        }
    }

    public void updateWithAccounts(ArrayList<?> accounts, String string1, String string2, Double amount, String string3, ArrayList<Category> categories, Date date, ArrayList<Image> images, String string4, String string5, ArrayList<String> strings, String addCommand) {
        super.updateWithAccounts(accounts, string1, string2, amount, string3, categories, date, images, string4, string5, strings, addCommand);
        // The first account, if any, becomes the investment account; a null or empty list keeps
        // the previous one.
        if ((accounts != null) && (accounts.size() > 0)) {
            this.investmentAccount = ((Account) accounts.get(0));
        }
    }

    /**
     * Only stored here; setTransactionAccount reads it later.
     */
    public void setInvestmentHoldingToBuyOrSell(InvestmentHolding investmentHolding) {
        this.investmentHolding = investmentHolding;
    }

    /**
     * The superclass state is set first, and then the boxes are filled from the transaction.
     */
    public void setTransactionToDuplicate(Transaction transaction) {
        super.setTransactionToDuplicate(transaction);
        fillTransactionFieldsFromTransaction(transaction);
    }

    public void setTransactionToEdit(Transaction transaction) {
        super.setTransactionToEdit(transaction);
        fillTransactionFieldsFromTransaction(transaction);
    }

    /**
     * Records which field is about to open a picker, before the superclass handles the change.
     */
    public boolean dialogFieldWillChange(DialogFieldView field) {
        this.fieldTriggeringModalSelection = field;
        return super.dialogFieldWillChange(field);
    }

    public void dialogFieldDidChanged(DialogFieldView field) {
        // Skips changes made by this class itself; the flag is set during the recomputation so the
        // setters below do not trigger it again.
        if (this.internalAmountsUpdate)
            return;
        this.internalAmountsUpdate = true;
        if ((field == this.invNumberOfSharesBox) || (field == this.invCommissionBox)) {
            // The commission currency switches to the from currency when it is unset while the
            // from currency is set, or when it matches neither side. For example, from BTC to ETH
            // with a USD commission changes the commission to BTC.
            if (((this.invCommissionBox.getFromCurrency() == null) && (this.invNumberOfSharesBox.getFromCurrency() != null)) || ((this.invCommissionBox.getFromCurrency() != null) && (this.invCommissionBox.getFromCurrency() != null) && (!this.invCommissionBox.getFromCurrency().equals(this.invNumberOfSharesBox.getFromCurrency())) && (!this.invCommissionBox.getFromCurrency().equals(this.invNumberOfSharesBox.getToCurrency()))))
                this.invCommissionBox.setFromCurrency(this.invNumberOfSharesBox.getFromCurrency());
            this.invTotalBox.setFromCurrency(this.invCommissionBox.getFromCurrency());

            // Lists the distinct, non-empty currencies of the exchange; the commission picker is
            // active only when there are two to choose from.
            ArrayList arr = new ArrayList();
            if ((this.invNumberOfSharesBox.getFromCurrency() != null) && (this.invNumberOfSharesBox.getFromCurrency().length() > 0))
                arr.add(this.invNumberOfSharesBox.getFromCurrency());
            if ((this.invNumberOfSharesBox.getToCurrency() != null) && (this.invNumberOfSharesBox.getToCurrency().length() > 0) && (!arr.contains(this.invNumberOfSharesBox.getToCurrency())))
                arr.add(this.invNumberOfSharesBox.getToCurrency());

            this.invCommissionBox.setAllowedCurrencies(arr);
            this.invCommissionBox.setIsCurrencyButtonActive(arr.size() > 1);

            // Uses to minus commission when the commission currency is set and differs from the
            // from currency. Otherwise, including when the commission currency is null, it uses
            // from plus commission; null amounts count as 0. Examples: 150 ETH minus 1 ETH gives
            // 149, and 10 BTC plus 0.1 BTC gives 10.1.
            if ((this.invCommissionBox.getFromCurrency() != null) && ((this.invCommissionBox.getFromCurrency() == null) || (!this.invCommissionBox.getFromCurrency().equals(this.invNumberOfSharesBox.getFromCurrency())))) {
                this.invTotalBox.setFromAmount(Double.valueOf(((this.invNumberOfSharesBox.getToAmount() != null) ? this.invNumberOfSharesBox.getToAmount().doubleValue() : 0.0D) - ((this.invCommissionBox.getFromAmount() != null) ? this.invCommissionBox.getFromAmount().doubleValue() : 0.0D)));
            } else {
                this.invTotalBox.setFromAmount(Double.valueOf(((this.invNumberOfSharesBox.getFromAmount() != null) ? this.invNumberOfSharesBox.getFromAmount().doubleValue() : 0.0D) + ((this.invCommissionBox.getFromAmount() != null) ? this.invCommissionBox.getFromAmount().doubleValue() : 0.0D)));
            }

        }

        // Clears the flag and the pending picker field, so the next user change is processed.
        this.internalAmountsUpdate = false;
        this.fieldTriggeringModalSelection = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the picker result to the field that opened it; when none is pending, the result
        // is not handled here.
        if (this.fieldTriggeringModalSelection != null) {
            this.fieldTriggeringModalSelection.onActivityResult_2(requestCode, resultCode, data);
        }
    }
}
