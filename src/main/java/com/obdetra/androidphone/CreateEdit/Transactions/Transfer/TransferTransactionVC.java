/*
 * Runs the create, edit, duplicate and execute-scheduled screen for a transfer between a source
 * and a destination account, on top of the multi-step transaction screen it extends. Every field
 * edit flows into dialogFieldDidChanged, which is guarded by isInternalFieldsChange so the setters
 * it calls cannot re-enter it. That handler completes the account pair when the user owns exactly
 * two accounts, derives a default description, picks currencies, shows loan category and payee
 * fields, and keeps the commission and total fields in step with the amount. The
 * setTransactionToEdit, setTransactionToDuplicate and setScheduledTransactionToExecute entry
 * points pre-fill the same fields from stored data. tapDoneStep1 validates the fields, the dates
 * and the checkbook number, then tapDone reads the fields, asks the shared manager to create or
 * edit the transfer, and dismisses the screen.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Transfer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.TransactionsStepsVC;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionAmountField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDescriptionField;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.Set;

/**
 * Also acts as the click listener of the incorrect-dates alert built in tapDoneStep1, so onClick
 * below only ever answers that dialog's Swap and Cancel buttons.
 */
public class TransferTransactionVC extends TransactionsStepsVC implements DialogInterface.OnClickListener
{
    /**
     * Public argument keys naming the source and destination accounts; the code shown here reads
     * only the EXTRA_ACCOUNT key in setupDataFromBundle.
     */
    public final static String EXTRA_TRANSACTION_FROM_ACCOUNT = "EXTRA_TRANSACTION_FROM_ACCOUNT";
    public final static String EXTRA_TRANSACTION_TO_ACCOUNT = "EXTRA_TRANSACTION_TO_ACCOUNT";

    /**
     * Created in initFields and inserted directly below amountBox in customizePage; shown only
     * while any selected account is forex, and its currency is limited to the amount's from and to
     * currencies.
     */
    private TransactionAmountField commissionBox;
    /**
     * Read-only result field whose amount input is disabled; it has no change listener and is
     * written only by dialogFieldDidChanged from the amount and commission values.
     */
    private TransactionAmountField totalBox;

    /**
     * Re-entrancy guard: set while this class changes fields itself, so the change callbacks those
     * changes fire are ignored instead of running the whole update again.
     */
    private boolean isInternalFieldsChange;
    /**
     * Field that was about to open a modal picker, remembered in dialogFieldWillChange so
     * onActivityResult can hand the result back to it.
     */
    private DialogFieldView fieldTriggeringModalSelection;
    protected boolean isReceiveDateFieldSelected;
    /**
     * Receive date captured from the date box when the transfer is saved in tapDone.
     */
    protected Date receiveDate;
    /**
     * True when the destination was a loan account just before the account field changed; lets
     * dialogFieldDidChanged clear the loan-derived category and payee once the destination is no
     * longer a loan.
     */
    protected boolean wasLoan;

    @Override
    protected void customizePage(ViewGroup viewPage, int pageIndex) {
        // Base setup runs first so accountBox, amountBox and the other shared fields exist before
        // they are restyled for a transfer.
        super.customizePage(viewPage, pageIndex);

        // The account picker becomes a two-section, single-choice picker, one section for the
        // source and one for the destination.
        if (accountBox != null) {
            accountBox.setAllowMultipleSelection(false);
            accountBox.setNeedsTwoSections(true);
            accountBox.setFirstSectionTitle(R.string.LBL_TRANSFER_LBL1);
            accountBox.setSecondSectionTitle(R.string.LBL_TRANSFER_LBL2);
        }

        if (amountBox != null) {
            amountBox.updateTransferTitles();
        }

        // indexOfChild returns -1 when amountBox is not on this page, so the extra fields are only
        // added to the page that shows the amount.
        int indexAmountBox = viewPage.indexOfChild(amountBox);
        if (indexAmountBox >= 0) {
            int indexCommissionBox = viewPage.indexOfChild(commissionBox);
            // Adding only when commissionBox is absent keeps repeated customization from inserting
            // the views twice; Android throws if a view that already has a parent is added again.
            if (indexCommissionBox < 0) {
                // Commission goes at the slot right after the amount and total right after
                // commission, giving the order amount, commission, total.
                viewPage.addView(commissionBox, indexAmountBox + 1);
                viewPage.addView(totalBox, indexAmountBox + 2);
            }
        }

        // The checkbook number field gets the shared custom keyboard when a delegate exists and is
        // then set up; Next stays enabled on it.
        if (this.viewCheckbook != null)
        {
            this.viewCheckbook.setIsNextEnabled(true);

            if (delegate != null) {
                this.viewCheckbook
                .setCustomKeyboardManager(delegate.getCustomKeyboardManager());
            }
            this.viewCheckbook.setupField();
        }
    }

    /**
     * Always reports the back action as handled, with no extra checks for this screen.
     */
    public boolean backAction() { return true; }

    @Override
    public void dialogFieldDidChanged(DialogFieldView fieldView) {
        // Setters called later in this method can fire change callbacks back into it; returning
        // here stops that recursion.
        if (this.isInternalFieldsChange) {
            return;
        }

        super.dialogFieldDidChanged(fieldView);

        // From here on every field change made below is treated as internal; the flag is cleared
        // again at the end of the method.
        this.isInternalFieldsChange = true;

        if (fieldView == accountBox)
        {
            // A new list copied from the user's accounts, so the removeAll calls below leave the
            // user's own list untouched.
            ArrayList<Account> arrayOfAccounts = new ArrayList<Account>(ObdeTraManager.sharedManager().getUser().getAccounts());

            // With exactly two accounts the empty side is filled with the other account. Example:
            // accounts A and B, destination B, source empty: the copy minus B is [A], which
            // becomes the source. If the other side is null nothing is removed and both accounts
            // are assigned.
            if(arrayOfAccounts.size()==2){
                if (accountBox.getSelectedAccounts()!=null && accountBox.getSelectedAccounts().size()==0) {
                        if (accountBox.getSelectedToAccounts()!=null) {
                            arrayOfAccounts.removeAll(accountBox.getSelectedToAccounts());
                        }
                        accountBox.setSelectedAccounts(arrayOfAccounts);
                } else if(accountBox.getSelectedToAccounts()!=null && accountBox.getSelectedToAccounts().size()==0) {
                    if (accountBox.getSelectedAccounts()!=null) {
                        arrayOfAccounts.removeAll(accountBox.getSelectedAccounts());
                    }
                    accountBox.setSelectedToAccounts(arrayOfAccounts);
                }
            }

            ArrayList<Account> selectedFromAccount = accountBox.getSelectedAccounts();
            ArrayList<Account> selectedToAccount = accountBox.getSelectedToAccounts();

            // Automatic ATM description: only while the user has not typed one, with exactly one
            // cash destination and a last selected source that is not cash.
            if (!isDescriptionChangedByUser && selectedToAccount != null && selectedToAccount.size() == 1 && (selectedFromAccount != null && selectedFromAccount.size() > 0 && selectedFromAccount.get(selectedFromAccount.size() - 1) != null && !selectedFromAccount.get(selectedFromAccount.size() - 1).getAccountType().equals("CashAccount") && selectedToAccount.get(selectedToAccount.size() - 1).getAccountType().equals("CashAccount")))
            {
                descriptionBox.setTransactionDescription(getResources().getString(R.string.ATM_WITHDRAWAL));

            } else if(!isDescriptionChangedByUser && selectedFromAccount != null && selectedFromAccount.size() == 1 && selectedToAccount != null && selectedToAccount.size() == 1)
            {
                descriptionBox.setTransactionDescription(String.format(getResources().getString(com.brivivik.androidphone_free.R.string.TRANSFER_BETWEEN_A_B), selectedFromAccount.get(selectedFromAccount.size()-1).getName(), selectedToAccount.get(selectedToAccount.size()-1).getName()));
            }

            Transaction transactionToEdit = this.getTransactionToEdit();
            // Only for a brand-new transfer: edits and duplicates keep the currencies that were
            // loaded from the stored transaction.
            if (transactionToEdit == null && this.transactionToDuplicate == null) // for forex, fix currencies
            {
                // The source currency follows the last selected source account unless that account
                // is forex and the user already picked a currency by hand; with no source selected
                // the currency is cleared to null.
                if (this.getTransactionFromAccount() == null || !this.getTransactionFromAccount().isForexAccount() || !this.amountBox.getFromCurrencyChangedByUser())
                {
                    if (this.accountBox.getSelectedAccounts() != null && this.accountBox.getSelectedAccounts().size() > 0)
                    {
                        Account accFrom = (Account) this.accountBox.getSelectedAccounts().get(this.accountBox.getSelectedAccounts().size() - 1);
                        this.amountBox.setFromCurrency(accFrom.getCurrencyName());
                    }
                    else
                    {
                        this.amountBox.setFromCurrency(null);
                    }
                }
                // Same rule for the destination side: follows the last selected destination
                // account, cleared when none is selected, kept when a forex destination's currency
                // was chosen by the user.
                if (this.getTransactionToAccount() == null || !this.getTransactionToAccount().isForexAccount() || !this.amountBox.getToCurrencyChangedByUser())
                {
                    if (this.accountBox.getSelectedToAccounts() != null && this.accountBox.getSelectedToAccounts().size() > 0)
                    {
                        Account accTo = (Account) this.accountBox.getSelectedToAccounts().get(this.accountBox.getSelectedToAccounts().size() - 1);
                        this.amountBox.setToCurrency(accTo.getCurrencyName());
                    }
                    else
                    {
                        this.amountBox.setToCurrency(null);
                    }
                }
            }

            // Leaving a loan destination: wasLoan, recorded before the change, shows the old
            // destination was a loan, so the principal and interest categories and payee it
            // pre-filled are cleared once and the flag is reset.
            if (accountBox.getSelectedToAccounts() != null && accountBox.getSelectedToAccounts().size() > 0 && !((Account) accountBox.getSelectedToAccounts().get(0)).getAccountType().equals("LoanAccount") && wasLoan){
                categoryBox.setSelectedCategories(null);
                payeeBox.setPayee(null);
                wasLoan=false;
            }


            // A single loan destination reveals category and payee; any other destination hides
            // them again.
            if (selectedToAccount != null && selectedToAccount.size() == 1 && selectedToAccount.get(0).getAccountType().equals("LoanAccount"))
            {
                categoryBox.setVisibility(View.VISIBLE);
                payeeBox.setVisibility(View.VISIBLE);

                PaymentPlan pp = selectedToAccount.get(0).getPaymentPlan();

                // With a payment plan, categories are pre-filled as principal then interest, in
                // that order, and the payee name is taken from the plan or set to null when the
                // plan has no payee.
                if (pp != null) {

                    ArrayList<Category> arrayOfSelectedCategories = new ArrayList<Category>();
                    arrayOfSelectedCategories.add(pp.getCategoryPrincipal());
                    arrayOfSelectedCategories.add(pp.getCategoryInterest());

                    categoryBox.setSelectedCategories(arrayOfSelectedCategories);

                    Payee payee = pp.getPayee();
                    String payee_name=payee != null ? payee.getName() : null;

                    payeeBox.setPayee(payee_name);
                }
            } else {
                categoryBox.setVisibility(View.GONE);
                payeeBox.setVisibility(View.GONE);
            }

            // Forex mode: conversion is always shown and crypto currencies are allowed, and only a
            // side backed by a non-forex account has its currency locked.
            if (this.accountBox.isAnySelectedAccountForex())
            {
                this.amountBox.setIsCurrencyConvertionDeprecated(false);
                this.amountBox.setAlwaysShowConversion(true);
                this.amountBox.setAllowCryptoCurrencies(true);

                Account accFrom = null;
                Account accTo = null;

                if (this.accountBox.getSelectedAccounts() != null && this.accountBox.getSelectedAccounts().size() > 0)
                {
                    accFrom = (Account) this.accountBox.getSelectedAccounts().get(0);
                }
                if (this.accountBox.getSelectedToAccounts() != null && this.accountBox.getSelectedToAccounts().size() > 0)
                {
                    accTo = (Account) this.accountBox.getSelectedToAccounts().get(0);
                }

                // Example: source is a regular EUR account and destination a forex account; the
                // from currency is pinned to EUR with its button off, and only the to currency can
                // be chosen. When both are forex, both buttons stay active.
                if (accFrom != null && !accFrom.isForexAccount())
                {
                    this.amountBox.setFromCurrency(accFrom.getCurrencyName());
                    this.amountBox.setIsCurrencyButtonActive(false);
                    this.amountBox.setIsToCurrencyButtonActive(true);
                }
                else if (accTo != null && !accTo.isForexAccount())
                {
                    this.amountBox.setToCurrency(accTo.getCurrencyName());
                    this.amountBox.setIsCurrencyButtonActive(true);
                    this.amountBox.setIsToCurrencyButtonActive(false);
                }
                else
                {
                    this.amountBox.setIsCurrencyButtonActive(true);
                    this.amountBox.setIsToCurrencyButtonActive(true);
                }

                // Commission and total are only meaningful in forex mode, so they appear here and
                // are hidden in the branch below.
                this.commissionBox.setVisibility(View.VISIBLE);
                this.totalBox.setVisibility(View.VISIBLE);
            }
            else
            {
                this.amountBox.setIsCurrencyConvertionDeprecated(false);
                this.amountBox.setAlwaysShowConversion(false);
                this.amountBox.setAllowCryptoCurrencies(false);

                this.commissionBox.setVisibility(View.GONE);
                this.totalBox.setVisibility(View.GONE);
            }
        }
        else if (fieldView == descriptionBox)
        {
            // Any user edit of the description stops the automatic ATM and between-accounts texts
            // above from overwriting it.
            this.isDescriptionChangedByUser = true;
        }

        // Amount, commission and account changes all affect currencies and the total, so they
        // share the recalculation below.
        if (fieldView == amountBox || fieldView == commissionBox || fieldView == accountBox)
        {
            // fix toAmount currency according to fromAmount currency
            if (fieldView == amountBox && amountBox.getFromCurrencyChangedByUser() && this.getTransactionFromAccount() != null && this.getTransactionFromAccount().isForexAccount() && this.getTransactionToAccount() != null && this.getTransactionToAccount().isForexAccount())
            {
                // Runs only once per manual choice: the to currency is still the destination
                // account's own currency and was not picked by the user, so it copies the from
                // currency and is then marked as user-chosen.
                if (amountBox.getFromCurrency() != null && this.getTransactionToAccount() != null && amountBox.getToCurrency().equals(this.getTransactionToAccount().getCurrencyName()))
                {
                    if (!amountBox.getToCurrencyChangedByUser())
                    {
                        amountBox.setToCurrency(amountBox.getFromCurrency());
                        amountBox.setToCurrencyChangedByUser(true);
                    }
                }
            }

            // An unset commission currency defaults to the from currency, or to the to currency
            // when the from currency is missing or empty.
            if (commissionBox.getFromCurrency() == null)
            {
                if (amountBox.getFromCurrency() != null && amountBox.getFromCurrency().length() > 0)
                {
                    commissionBox.setFromCurrency(amountBox.getFromCurrency());
                }
                else if (amountBox.getToCurrency() != null && amountBox.getToCurrency().length() > 0)
                {
                    commissionBox.setFromCurrency(amountBox.getToCurrency());
                }
            }

            // The total is always expressed in the commission's currency.
            this.totalBox.setFromCurrency(commissionBox.getFromCurrency());

            // Allowed commission currencies are the from and to currencies, in that order and
            // without duplicates. Example: USD to EUR gives [USD, EUR] and an active currency
            // button; USD to USD gives [USD] and a locked button.
            ArrayList<String> arrayOfAllowedCurrencies = new ArrayList<String>();
            if (this.amountBox.getFromCurrency() != null && this.amountBox.getFromCurrency().length() > 0)
            {
                arrayOfAllowedCurrencies.add(this.amountBox.getFromCurrency());
            }
            if (this.amountBox.getToCurrency() != null && this.amountBox.getToCurrency().length() > 0)
            {
                if (!arrayOfAllowedCurrencies.contains(amountBox.getToCurrency()))
                {
                    arrayOfAllowedCurrencies.add(this.amountBox.getToCurrency());
                }
            }
            this.commissionBox.setAllowedCurrencies(arrayOfAllowedCurrencies);
            this.commissionBox.setIsCurrencyButtonActive(arrayOfAllowedCurrencies.size() > 1);

            // A commission currency outside the allowed list snaps to the first entry, normally
            // the from currency, and the total follows it; an empty list leaves both as they are.
            if (arrayOfAllowedCurrencies.size() > 0 && !arrayOfAllowedCurrencies.contains(this.commissionBox.getFromCurrency()))
            {
                this.commissionBox.setFromCurrency(arrayOfAllowedCurrencies.get(0));
                this.totalBox.setFromCurrency(commissionBox.getFromCurrency());
            }

            // The total is recomputed only when both the amount and the commission are set;
            // otherwise it keeps its previous value.
            if (this.amountBox.getFromAmount() != null && this.commissionBox.getFromAmount() != null)
            {
                // Commission in the from currency is added to the from amount, for example 100 USD
                // plus 2 USD gives 102. Otherwise it is subtracted from the to amount, for example
                // 90 EUR minus 1 EUR gives 89.
                if (this.commissionBox.getFromCurrency() != null && this.commissionBox.getFromCurrency().equals(this.amountBox.getFromCurrency()))
                {
                    this.totalBox.setFromAmount(this.amountBox.getFromAmount() + this.commissionBox.getFromAmount());
                }
                else
                {
                    this.totalBox.setFromAmount(this.amountBox.getToAmount() - this.commissionBox.getFromAmount());
                }
            }

            amountBox.updateTransferTitles();

            // The receive-date part of the date field is shown only when the two currencies
            // differ.
            dateBox.setShowReceivePart(!amountBox.isCurrencySame());
        }

        // The done button title is refreshed after every external change, including description
        // edits that skip the blocks above.
        this.updateDoneButtonTitle();

        this.isInternalFieldsChange = false;
    }

    @Override
    public boolean dialogFieldWillChange(DialogFieldView fieldView) {
        // Recorded for every field, so the next onActivityResult goes back to whichever field
        // opened the modal.
        this.fieldTriggeringModalSelection = fieldView;

        if (fieldView == accountBox)
        {
            // Captures whether the destination is a loan before the picker changes it;
            // dialogFieldDidChanged compares this with the new destination.
            if (accountBox.getSelectedToAccounts() != null && accountBox.getSelectedToAccounts().size() > 0 && ((Account) accountBox.getSelectedToAccounts().get(0)).getAccountType().equals("LoanAccount"))
            {
                wasLoan = true;
            }
        }
        return super.dialogFieldWillChange(fieldView);
    }

    /**
     * Despite the plural name, returns only the last selected source account, or null when the
     * account field is missing or has no selection.
     */
    public Account getSelectedAccounts(){
        if (accountBox!=null && accountBox.getSelectedAccounts()!=null && accountBox.getSelectedAccounts().size()>0){
            return (Account) accountBox.getSelectedAccounts().get(accountBox.getSelectedAccounts().size()-1);
        }
        return null;
    }

    @Override
    protected void initFields()
    {
        // The base class creates the shared fields first; everything below adjusts them or adds
        // the two extra amount fields.
        super.initFields();

        // Source currency is not editable at first and the receive date starts equal to the
        // transaction date with its part hidden, until currencies differ.
        accountBox.setAllowMultipleSelection(true);
        this.setIgnoreAccountSetting(true);
        amountBox.setIsCurrencyEnabled(false);
        amountBox.updateTransferTitles();
        amountBox.setIsCurrencyButtonActive(false);
        dateBox.setShowReceivePart(false);
        dateBox.setReceiveDate(dateBox.getTransactionDate());

        // Category and payee stay hidden until a loan account is chosen as the destination.
        categoryBox.setVisibility(View.GONE);
        payeeBox.setVisibility(View.GONE);

        // Change events from the commission field come back to this class through the listener, so
        // commission edits reach dialogFieldDidChanged and update the total.
        commissionBox = new TransactionAmountField(getActivity(), this.viewContentPage0);
        commissionBox.setTitleLabelText(getString(R.string.LBL_COMMISSION));
        commissionBox.setIsCurrencyConvertionDeprecated(true);
        commissionBox.setIsCurrencyButtonActive(false);
        commissionBox.setFromCurrency(null);
        commissionBox.setToCurrency(null);
        commissionBox.setAllowCryptoCurrencies(true);
        commissionBox.setDialogFieldListener(this);

        // The amount input is registered with the custom keyboard manager only when a delegate and
        // its manager both exist; otherwise this registration is skipped.
        if (delegate != null && delegate.getCustomKeyboardManager() != null)
        {
            commissionBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
            delegate.getCustomKeyboardManager().registerEditText(commissionBox.getFromAmountField(), 2, true, false, 8, false);
            delegate.getCustomKeyboardManager().updateEditTextUsePOS(commissionBox.getFromAmountField(), false);
        }

        // Built like the commission field but with its amount input disabled and no listener, so
        // only code writes to it.
        totalBox = new TransactionAmountField(getActivity(), this.viewContentPage0);
        totalBox.setTitleLabelText(getString(com.brivivik.androidphone_free.R.string.LBL_TOTAL));
        totalBox.setFromAmountFieldEnabled(false);
        totalBox.setIsCurrencyConvertionDeprecated(true);
        totalBox.setIsCurrencyButtonActive(false);
        totalBox.setFromCurrency(null);
        totalBox.setToCurrency(null);
        totalBox.setAllowCryptoCurrencies(true);

        if (delegate != null && delegate.getCustomKeyboardManager() != null)
        {
            totalBox.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
            delegate.getCustomKeyboardManager().registerEditText(totalBox.getFromAmountField(), 2, true, false, 8, false);
            delegate.getCustomKeyboardManager().updateEditTextUsePOS(totalBox.getFromAmountField(), false);
        }

        // setupField may fire change callbacks; the guard makes dialogFieldDidChanged ignore them
        // while the two fields are built.
        this.isInternalFieldsChange = true;
        commissionBox.setupField();
        totalBox.setupField();
        this.isInternalFieldsChange = false;
    }

    @Override
    protected boolean isSupportedTransaction(Transaction transaction)
    {
        // Only the two legs of a transfer, withdraw and deposit, are treated as supported; their
        // categories and category amounts are copied when a transaction is loaded.
        return transaction.getTransactionType().equals("TransferWithdrawTransaction") || transaction
                .getTransactionType().equals("TransferDepositTransaction");
    }

    @Override
    protected boolean isUsingToAccountSection()
    {
        // Always true, so the account field offers a destination section next to the source.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result goes only to the field that opened the modal and the reference is cleared, so
        // a later result is never sent to a stale field; with no such field the result is ignored.
        if (this.fieldTriggeringModalSelection != null)
        {
            this.fieldTriggeringModalSelection.onActivityResult_2(requestCode, resultCode, data);
            this.fieldTriggeringModalSelection = null;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive Swap button of the incorrect-dates alert acts; Cancel closes the alert
        // and leaves the dates unchanged.
        if(which==DialogInterface.BUTTON_POSITIVE){
            dateBox.swapDates();
        }
    }

    @Override
    public void setScheduledTransactionToExecute(ScheduledTransactionHandler scheduledTransactionToExecute) {
        this.scheduledTransactionToExecute=scheduledTransactionToExecute;

        Account accountFrom = scheduledTransactionToExecute.getAccount();
        Account accountTo = scheduledTransactionToExecute.getRecipientAccount();

        setTransactionFromAccount(accountFrom);

        setTransactionToAccount(accountTo);

        descriptionBox.setTransactionDescription(scheduledTransactionToExecute.getDesc());

        notesBox.setNotes(scheduledTransactionToExecute.getNotes());

        // The from currency is always the source account's currency, whatever currency the
        // schedule is stored in.
        amountBox.setFromCurrency(accountFrom.getCurrencyName());

        // For a loan destination whose scheduled currency differs from the source account's, the
        // scheduled value is taken as the to amount and the from amount is derived from it.
        // Example: EUR source, schedule of -500 in another currency: to amount 500, from amount
        // calculated by the amount field.
        if (accountTo!=null && accountTo.getAccountType().equals("LoanAccount") && !scheduledTransactionToExecute.getCurrencyName().equals(accountFrom.getCurrencyName())){
            amountBox.setToAmount(Math.abs(scheduledTransactionToExecute.getAmount()));

            amountBox.calculateFromAmount();
        } else{
            // Otherwise the absolute scheduled amount is the from amount, and the amount field is
            // told about the change so dependent values update.
            amountBox.setFromAmount(Math.abs(scheduledTransactionToExecute.getAmount()));
            amountBox.notifiyFromAmountChanged();
        }

        tagBox.setTagsNames(scheduledTransactionToExecute.tagsNames());

        // Loan categories and payee are shown only when the schedule carries at least one
        // category; the payee is set only when both its id and object exist.
        if (accountTo!=null && accountTo.getAccountType().equals("LoanAccount")){

            ArrayList<Category> arrayOfCategories = new ArrayList<Category>(scheduledTransactionToExecute.categoriesArray());
            if (arrayOfCategories.size()>0){
                categoryBox.setSelectedCategories(arrayOfCategories);
                categoryBox.setVisibility(View.VISIBLE);
                payeeBox.setVisibility(View.VISIBLE);

                if (scheduledTransactionToExecute.getPayeeId()!=null && scheduledTransactionToExecute.getPayee()!=null) {
                    payeeBox.setPayee(scheduledTransactionToExecute.getPayee().getName());
                }
            }
        }

        // Category amounts are appended to the existing list here rather than replacing it.
        if(isSupportedTransaction(scheduledTransactionToExecute)) {
            this.transactionCategoriesMoneyArray.addAll(scheduledTransactionToExecute.categoriesMoneyArray());
        }

        // A one-off schedule uses its execute date; a repeating one uses its first waiting date.
        // Send and receive dates are always set to the same value.
        if(!scheduledTransactionToExecute.getIsRepeatable()){
            dateBox.setTransactionDate(scheduledTransactionToExecute.getExecuteDate());
            dateBox.setReceiveDate(scheduledTransactionToExecute.getExecuteDate());
        }else{
            dateBox.setTransactionDate(scheduledTransactionToExecute.firstWaitingExecuteDate());
            dateBox.setReceiveDate(scheduledTransactionToExecute.firstWaitingExecuteDate());
        }
    }

    @Override
    public void setTransactionToDuplicate(Transaction transactionToDuplicate)
    {
        this.transactionToDuplicate = transactionToDuplicate;

        Account accountFrom = transactionToDuplicate.getAccount();
        Account accountTo = transactionToDuplicate.getRecipientAccount();
        setTransactionFromAccount(accountFrom);

        setTransactionToAccount(accountTo);

        // A stored automatic "transfer to A" description is rewritten into the two-account
        // wording, and the description stays under automatic control.
        if (accountTo!=null && transactionToDuplicate.getDesc().equals(String.format(getResources().getString
                (com.brivivik.androidphone_free.R.string.TRANSFER_TO_A), accountTo.getName())))
        {
            descriptionBox.setTransactionDescription(String.format(getResources().getString(com.brivivik.androidphone_free.R.string
                    .TRANSFER_BETWEEN_A_B), accountFrom.getName(), accountTo.getName()));
        }
        else if (accountTo != null && accountTo.getAccountType().equals("CashAccount") && !accountFrom.getAccountType().equals("CashAccount"))
        {
            // For a withdrawal to cash, the description keeps updating automatically only if it is
            // exactly the ATM text.
            descriptionBox.setTransactionDescription(transactionToDuplicate.getDesc());
            isDescriptionChangedByUser = !transactionToDuplicate.getDesc().equals(getResources().getString(R.string.ATM_WITHDRAWAL));
        }
        else
        {
            descriptionBox.setTransactionDescription(transactionToDuplicate.getDesc());
            // Any other stored description is treated as user text so later account changes do not
            // replace it.
            isDescriptionChangedByUser = true;
        }

        notesBox.setNotes(transactionToDuplicate.getNotes());

        tagBox.setTagsNames(transactionToDuplicate.tagsNames());

        Date accTransHistMaxDate = accountFrom.transactionsHistoryMaxDate();
        // When the source account's latest history date is at least 14 days from today by
        // DateHelper's count, the original dates are kept, the receive date coming from the
        // recipient leg or else the sender leg; otherwise both dates become now.
        if (accTransHistMaxDate != null && DateHelper.daysBetweenDate(new Date(), accTransHistMaxDate) >= 14)
        {
            dateBox.setTransactionDate(transactionToDuplicate.getDate());
            Transaction recipient = transactionToDuplicate.getRecipientTransaction();
            if (recipient != null)
            {
                dateBox.setReceiveDate(recipient.getDate());
            }
            else
            {
                Transaction sender = transactionToDuplicate.getSenderTransaction();
                if (sender != null)
                    dateBox.setReceiveDate(sender.getDate());
            }
        }
        else
        {
            dateBox.setTransactionDate(new Date());
            dateBox.setReceiveDate(new Date());
        }

        this.fromAmountWasChanged = false;

        // The original currency and amount win over the account-currency values when present; the
        // amount is made positive with Math.abs.
        String originalFromCurrencyName = transactionToDuplicate.getOriginalCurrency() != null && transactionToDuplicate.getOriginalCurrency().length() > 0 ? transactionToDuplicate.getOriginalCurrency() : transactionToDuplicate.getAccount().getCurrencyName();
        this.amountBox.setFromCurrency(originalFromCurrencyName);

        Double originalFromAmount = Math.abs(transactionToDuplicate.getOriginalAmount() != null ? transactionToDuplicate.getOriginalAmount() : transactionToDuplicate.getAmount());
        this.amountBox.setFromAmount(originalFromAmount);

        // Falls back to the duplicated transaction itself, so recipient is never null and the
        // block below always runs.
        Transaction recipient = transactionToDuplicate.getRecipientTransaction() != null ? transactionToDuplicate.getRecipientTransaction() : transactionToDuplicate;
        if (recipient != null)
        {
            String originalToCurrencyName = recipient.getOriginalCurrency() != null && recipient.getOriginalCurrency().length() > 0 ? recipient.getOriginalCurrency() : recipient.getAccount().getCurrencyName();
            // Fallback to amount is |amount x rate|, with a missing amount or rate counted as 0.
            // Example: amount -100 at rate 0.9 gives 90. It is used only when the recipient has no
            // original amount.
            Double originalToAmount = Math.abs((transactionToDuplicate.getAmount() != null ? transactionToDuplicate.getAmount() : 0.0D) * (transactionToDuplicate.getCurrencyExchangeRate() != null ? transactionToDuplicate.getCurrencyExchangeRate() : 0.0D));

            this.amountBox.setToCurrency(originalToCurrencyName);

            this.amountBox.setExchangeRate(transactionToDuplicate.getOriginalExchangeRate() != null ? transactionToDuplicate.getOriginalExchangeRate() : transactionToDuplicate.getCurrencyExchangeRate());

            this.amountBox.setToAmount(recipient.getOriginalAmount() != null ? recipient.getOriginalAmount() : originalToAmount);
        }

        Double commissionAmount = null;
        String commissionCurrency = null;

        // The commission comes from the duplicated leg when its fee currency matches its own
        // original currency, otherwise from the recipient leg under the same rule; if neither
        // matches, commission and its currency are null.
        if (transactionToDuplicate.getOriginalFeeCurrency() != null && transactionToDuplicate
                .getOriginalFeeCurrency().equals(transactionToDuplicate.getOriginalCurrency()))
        {
            commissionAmount = transactionToDuplicate.getOriginalFee();
            commissionCurrency = transactionToDuplicate.getOriginalFeeCurrency();
        }
        else if (recipient != null && recipient.getOriginalFeeCurrency() != null && recipient
                .getOriginalFeeCurrency().equals(recipient.getOriginalCurrency()))
        {
            commissionAmount = recipient.getOriginalFee();
            commissionCurrency = recipient.getOriginalFeeCurrency();
        }

        // Only the total's currency is set here; its amount is recalculated by
        // dialogFieldDidChanged on the next amount, commission or account change.
        this.totalBox.setFromCurrency(commissionCurrency);
        this.commissionBox.setFromCurrency(commissionCurrency);
        this.commissionBox.setFromAmount(commissionAmount);

        this.fromAmountWasChanged = false;
        this.attachBox.setImagesArray(new ArrayList<Image>(this.transactionToDuplicate.images()));

        // Cleared first so category amounts from a previous load do not add up with the duplicated
        // ones.
        this.transactionCategoriesMoneyArray.clear();
        if (isSupportedTransaction(transactionToDuplicate))
        {
            this.categoryBox.setSelectedCategories(new ArrayList<Category>(transactionToDuplicate
                    .categoriesArray()));
            this.transactionCategoriesMoneyArray.addAll(transactionToDuplicate
                    .categoriesMoneyArray());
        }

        // Commission and total visibility follow the accounts just selected, matching the forex
        // rule in dialogFieldDidChanged.
        if (this.accountBox.isAnySelectedAccountForex())
        {
            this.commissionBox.setVisibility(View.VISIBLE);
            this.totalBox.setVisibility(View.VISIBLE);
        }
        else
        {
            this.commissionBox.setVisibility(View.GONE);
            this.totalBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTransactionToEdit(Transaction transactionToEdit)
    {
        // The raw description is shown first; the transfer-type branches below may replace it with
        // the two-account wording.
        descriptionBox.setTransactionDescription(transactionToEdit.getDesc());

        ArrayList<Category> arrayOfCategories = new ArrayList<Category>(transactionToEdit.categoriesArray());
        // Any stored categories mean a loan-style transfer, so category and payee fields are shown
        // and filled.
        if (arrayOfCategories.size()>0){
            categoryBox.setSelectedCategories(arrayOfCategories);
            categoryBox.setVisibility(View.VISIBLE);
            payeeBox.setVisibility(View.VISIBLE);

            if (transactionToEdit.getPayeeId()!=null && transactionToEdit.getPayee()!=null) {
                payeeBox.setPayee(transactionToEdit.getPayee().getName());
            }
        }

        Account currentAccount = transactionToEdit.getAccount();
        Account accountFrom = transactionToEdit.getSenderAccount();
        Account accountTo = transactionToEdit.getRecipientAccount();

        // Editing the deposit leg: this transaction belongs to the destination, so the source
        // account and from values come from the sender leg.
        if (transactionToEdit.getTransactionType().equals("TransferDepositTransaction"))
        {
            setTransactionFromAccount(accountFrom);
            setTransactionToAccount(currentAccount);

            // An automatic "transfer from A" description is shown in the between-A-and-B wording.
            if (transactionToEdit.getDesc() != null && transactionToEdit.getDesc().equals(String.format(getResources().getString(com.brivivik.androidphone_free.R.string.TRANSFER_FROM_A), transactionToEdit.getSenderAccount().getName())))
            {
                descriptionBox.setTransactionDescription(String.format(getResources().getString
                        (com.brivivik.androidphone_free.R.string.TRANSFER_BETWEEN_A_B), accountFrom.getName(), currentAccount.getName()));
            }
            else if (currentAccount.getAccountType().equals("CashAccount") && !accountFrom.getAccountType().equals("CashAccount"))
            {
                descriptionBox.setTransactionDescription(transactionToEdit.getDesc());
                // Automatic description updates stay on only when the stored text is exactly the
                // ATM text; a null description also leaves them on.
                isDescriptionChangedByUser = transactionToEdit.getDesc() != null && !transactionToEdit.getDesc().equals(getResources().getString(R.string.ATM_WITHDRAWAL));
            }
            else
            {
                descriptionBox.setTransactionDescription(transactionToEdit.getDesc());
                if (transactionToEdit.getDesc() != null && transactionToEdit.getDesc().length() > 0)
                {
                    isDescriptionChangedByUser = true;
                }
            }

            this.fromAmountWasChanged = true;

            Transaction senderTransaction = transactionToEdit.getSenderTransaction();
            // From currency: the sender leg's original currency when it is set and non-empty,
            // otherwise the sender account's currency.
            String originalFromCurrencyName = senderTransaction != null && senderTransaction.getOriginalCurrency() != null && senderTransaction.getOriginalCurrency().length() > 0 ? senderTransaction.getOriginalCurrency() : transactionToEdit.getSenderAccount().getCurrencyName();
            this.amountBox.setFromCurrency(originalFromCurrencyName);
            // If senderTransaction is null, the fallback uses this transaction's own amount.
            Double originalFromAmount = senderTransaction != null && senderTransaction.getOriginalAmount() != null ? senderTransaction.getOriginalAmount() : Math.abs(senderTransaction != null ? senderTransaction.getAmount() : transactionToEdit.getAmount());
            this.amountBox.setFromAmount(originalFromAmount);

            // The to side is read from this deposit leg itself: its original currency and amount,
            // or its account currency and absolute amount.
            String originalToCurrencyName = transactionToEdit.getOriginalCurrency() != null && transactionToEdit.getOriginalCurrency().length() > 0 ? transactionToEdit.getOriginalCurrency() : transactionToEdit.getAccount().getCurrencyName();
            this.amountBox.setToCurrency(originalToCurrencyName);
            Double originalToAmount = Math.abs(transactionToEdit.getOriginalAmount() != null ? transactionToEdit.getOriginalAmount() : transactionToEdit.getAmount());
            this.amountBox.setToAmount(originalToAmount);

            this.amountBox.setExchangeRate(transactionToEdit.getOriginalExchangeRate() != null ? transactionToEdit.getOriginalExchangeRate() : transactionToEdit.getCurrencyExchangeRate());

            // Fee from this leg when its fee currency equals its original currency, otherwise from
            // the sender leg under the same rule; with neither, the commission field is left as it
            // was.
            if (transactionToEdit.getOriginalFeeCurrency() != null && transactionToEdit.getOriginalFeeCurrency().equals(transactionToEdit.getOriginalCurrency()))
            {
                this.commissionBox.setFromAmount(transactionToEdit.getOriginalFee());
                this.commissionBox.setFromCurrency(transactionToEdit.getOriginalFeeCurrency());
            }
            else if (senderTransaction != null && senderTransaction.getOriginalFeeCurrency() != null && senderTransaction.getOriginalFeeCurrency().equals(senderTransaction.getOriginalCurrency()))
            {
                this.commissionBox.setFromAmount(senderTransaction.getOriginalFee());
                this.commissionBox.setFromCurrency(senderTransaction.getOriginalFeeCurrency());
            }

            // Send date comes from the sender leg when it exists; the receive date is always this
            // deposit's own date.
            if (senderTransaction != null)
            {
                dateBox.setTransactionDate(senderTransaction.getDate());
            }
            dateBox.setReceiveDate(transactionToEdit.getDate());
        }
        else if (transactionToEdit.getTransactionType().equals("TransferWithdrawTransaction"))
        {
            setTransactionFromAccount(currentAccount);
            setTransactionToAccount(accountTo);

            // Either automatic wording, "to" the destination or "from" the current account, is
            // shown as the between-accounts text.
            if (transactionToEdit.getDesc() != null && transactionToEdit.getDesc().equals(getResources().getString(com.brivivik.androidphone_free.R.string.TRANSFER_TO_A, accountTo.getName())))
            {
                descriptionBox.setTransactionDescription(getResources().getString(com.brivivik.androidphone_free.R.string
                        .TRANSFER_BETWEEN_A_B, currentAccount.getName(), accountTo.getName()));
            }
            else if (transactionToEdit.getDesc() != null && transactionToEdit.getDesc().equals(String.format(getResources().getString
                    (com.brivivik.androidphone_free.R.string.TRANSFER_FROM_A), currentAccount.getName())))
            {
                descriptionBox.setTransactionDescription(String.format(getResources().getString(com.brivivik.androidphone_free.R
                        .string.TRANSFER_BETWEEN_A_B), currentAccount.getName(), accountTo.getName()));
            }
            else if (accountTo.getAccountType().equals("CashAccount") && !currentAccount.getAccountType().equals("CashAccount"))
            {
                descriptionBox.setTransactionDescription(transactionToEdit.getDesc());
                isDescriptionChangedByUser = transactionToEdit.getDesc() != null && !transactionToEdit.getDesc().equals(getResources().getString(R.string.ATM_WITHDRAWAL));
            }
            else
            {
                descriptionBox.setTransactionDescription(transactionToEdit.getDesc());
                if (transactionToEdit.getDesc() != null && transactionToEdit.getDesc().length() > 0)
                {
                    isDescriptionChangedByUser = true;
                }
            }

            this.fromAmountWasChanged = true;

            Transaction recipientTransaction = transactionToEdit.getRecipientTransaction();
            String originalFromCurrencyName = transactionToEdit.getOriginalCurrency() != null && transactionToEdit.getOriginalCurrency().length() > 0 ? transactionToEdit.getOriginalCurrency() : transactionToEdit.getAccount().getCurrencyName();
            this.amountBox.setFromCurrency(originalFromCurrencyName);
            // The original amount is used only when the original currency is set and non-empty;
            // otherwise the stored amount, made positive.
            Double originalFromAmount = Math.abs(transactionToEdit.getOriginalCurrency() != null && transactionToEdit.getOriginalCurrency().length() > 0 && transactionToEdit.getOriginalAmount() != null ? transactionToEdit.getOriginalAmount() : transactionToEdit.getAmount());
            this.amountBox.setFromAmount(originalFromAmount);


            // To currency: the recipient leg's original currency, else its account's currency, or
            // the destination account's currency when there is no recipient leg.
            String originalToCurrencyName = recipientTransaction != null && recipientTransaction.getOriginalCurrency() != null && recipientTransaction.getOriginalCurrency().length() > 0 ? recipientTransaction.getOriginalCurrency() : (recipientTransaction != null ? recipientTransaction.getAccount() : accountTo).getCurrencyName();
            this.amountBox.setToCurrency(originalToCurrencyName);
            Double originalToAmount = (recipientTransaction != null && recipientTransaction.getOriginalCurrency() != null && recipientTransaction.getOriginalCurrency().length() > 0 && recipientTransaction.getOriginalAmount() != null ? recipientTransaction.getOriginalAmount() : (recipientTransaction != null ? recipientTransaction.getAmount() : null));
            // Without a recipient leg the to amount is left untouched.
            if (originalToAmount != null)
                this.amountBox.setToAmount(originalToAmount);

            double exchangeRate = transactionToEdit.getOriginalExchangeRate() != null ? transactionToEdit.getOriginalExchangeRate() : transactionToEdit.getCurrencyExchangeRate();
            this.amountBox.setExchangeRate(exchangeRate);

            // Same fee rule as for deposits, but the second source is the recipient leg.
            if (transactionToEdit.getOriginalFeeCurrency() != null && transactionToEdit.getOriginalFeeCurrency().equals(transactionToEdit.getOriginalCurrency()))
            {
                this.commissionBox.setFromAmount(transactionToEdit.getOriginalFee());
                this.commissionBox.setFromCurrency(transactionToEdit.getOriginalFeeCurrency());
            }
            else if (recipientTransaction != null && recipientTransaction.getOriginalFeeCurrency() != null && recipientTransaction.getOriginalFeeCurrency() .equals(recipientTransaction.getOriginalCurrency()))
            {
                this.commissionBox.setFromAmount(recipientTransaction.getOriginalFee());
                this.commissionBox.setFromCurrency(recipientTransaction.getOriginalFeeCurrency());
            }

            // Send date is this withdrawal's date; the receive date changes only when a recipient
            // leg exists.
            dateBox.setTransactionDate(transactionToEdit.getDate());
            if (recipientTransaction != null)
            {
                dateBox.setReceiveDate(recipientTransaction.getDate());
            }
        }
        else
        {
            // Any other transaction type only fills the source account, description and date;
            // amounts and currencies are not loaded.
            setTransactionFromAccount(currentAccount);
            descriptionBox.setTransactionDescription(transactionToEdit.getDesc());
            if (transactionToEdit.getDesc() != null && transactionToEdit.getDesc().length() > 0)
            {
                isDescriptionChangedByUser = true;
            }
            this.fromAmountWasChanged = true;

            dateBox.setTransactionDate(transactionToEdit.getDate());
        }

        // Reset once all branches have filled the amount fields.
        this.fromAmountWasChanged = false;

        notesBox.setNotes(transactionToEdit.getNotes());

        this.attachBox.setImagesArray(new ArrayList<Image>(transactionToEdit.images()));

        tagBox.setTagsNames(transactionToEdit.tagsNames());

        // Shared tail for all types: category amounts are replaced, not appended, and category
        // selection is refreshed for transfer legs.
        this.transactionCategoriesMoneyArray.clear();
        if (isSupportedTransaction(transactionToEdit))
        {
            this.categoryBox.setSelectedCategories(new ArrayList<Category>(transactionToEdit.categoriesArray()));
            this.transactionCategoriesMoneyArray.addAll(transactionToEdit.categoriesMoneyArray());
        }

        // Commission and total visibility follow the accounts that were just loaded.
        if (this.accountBox.isAnySelectedAccountForex())
        {
            this.commissionBox.setVisibility(View.VISIBLE);
            this.totalBox.setVisibility(View.VISIBLE);
        }
        else
        {
            this.commissionBox.setVisibility(View.GONE);
            this.totalBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupDataFromBundle()
    {
        // Base arguments are applied first; only the two-account shortcut is added here.
        super.setupDataFromBundle();

        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("EXTRA_ACCOUNT"))
        {
            ArrayList<Account> arrayOfAccounts = new ArrayList<Account>(ObdeTraManager.sharedManager().getUser().getAccounts());
            Account acc = (Account)bundle.getSerializable("EXTRA_ACCOUNT");
            // With exactly two accounts, the passed account's partner becomes the destination.
            // Example: accounts [A, B] and B passed gives destination A. An account not in the
            // list has index -1, which also selects the second account.
            if (acc != null && arrayOfAccounts.size() == 2)
            {
                if (arrayOfAccounts.indexOf(acc) == 0)
                {
                    this.setTransactionToAccount(arrayOfAccounts.get(1));
                }
                else
                {
                    this.setTransactionToAccount(arrayOfAccounts.get(0));
                }
            }
        }
    }

    @Override
    protected boolean showSymbolBox() {
        // The symbol box is never shown on a transfer screen.
        return false;
    }

    @Override
    protected void tapDone(int step)
    {
        Account accToAccount = (Account) this.accountBox.getSelectedToAccounts().get(this.accountBox.getSelectedToAccounts().size() - 1);
        Account accFromAccount = (Account) this.accountBox.getSelectedAccounts().get(this.accountBox.getSelectedAccounts().size() - 1);

        boolean isForex = this.accountBox.isAnySelectedAccountForex();
        Double exchangeRate = this.amountBox.getExchangeRate();
        Double fromAmount = this.amountBox.getFromAmount();
        String fromCurrency = this.amountBox.getFromCurrency();
        Double toAmount = this.amountBox.getToAmount();
        String toCurrency = this.amountBox.getToCurrency();

        // Outside forex mode the commission is always sent as zero with no currency, whatever the
        // hidden field holds.
        Double commissionAmount = 0.0D;
        String commissionCurrency = null;
        if (isForex)
        {
            if (this.commissionBox.getFromAmount() != null)
            {
                commissionAmount = this.commissionBox.getFromAmount();
            }
            commissionCurrency = this.commissionBox.getFromCurrency();
        }

        // The forex-specific currency and amount are filled only for a side whose account is forex
        // and stay null otherwise.
        String fromForexCurrency = null;
        Double fromForexAmount = null;
        String toForexCurrency = null;
        Double toForexAmount = null;
        if (accFromAccount.isForexAccount())
        {
            fromForexCurrency = this.amountBox.getFromCurrency();
            fromForexAmount = this.amountBox.getFromAmount();
        }
        if (accToAccount.isForexAccount())
        {
            toForexCurrency = this.amountBox.getToCurrency();
            toForexAmount = this.amountBox.getToAmount();
        }


        this.receiveDate = this.dateBox.getRecieveDate();
        this.transactionDate = this.dateBox.getRecieveDate();

        // Editing a leg other than the withdraw leg deletes it, with balances recalculated, and
        // turns the delegate's edit mode off before the branches below choose between creating and
        // editing.
        if (this.getTransactionToEdit() != null && !this.getTransactionToEdit().getTransactionType()
                .equals("TransferWithdrawTransaction"))
        {
            delegate.setIsEditMode(false);
            ObdeTraManager.sharedManager().deleteTransactionWithBalanceRecalculation(this
                    .getTransactionToEdit());

        }

        // With a single category the whole from amount is booked to it. Example: from amount 250
        // and one category gives a money list of [250].
        if (this.categoryBox != null && this.categoryBox.getSelectedCategories() != null && this
                .categoryBox.getSelectedCategories().size() == 1)
        {
            this.transactionCategoriesMoneyArray.clear();
            this.transactionCategoriesMoneyArray.add(fromAmount);
        }

        String payeeName = null;
        if (this.payeeBox != null) {
            payeeName = this.payeeBox.getPayee();
        }

        // The shared app context is taken from the hosting activity when it has not been set yet.
        if (AppDelegate.getContext() == null) {
            AppDelegate.setContext(getActivity());
        }
        // a status of 1 means the created transaction is pending
        if (this.scheduledTransactionToExecute!=null) {
            // The executed-schedule path passes the selected accounts and the schedule handler but
            // no forex amounts, and shows the pending-transaction help when the result is pending.
            if (ObdeTraManager.sharedManager().createTransferTransactionFromAccount(
                    accFromAccount,
                    accToAccount,
                    this.scheduledTransactionToExecute,
                    this.descriptionBox.getTransactionDescription(),
                    this.notesBox.getNotes(),
                    fromAmount,
                    fromCurrency,
                    exchangeRate,
                    toAmount,
                    toCurrency,
                    commissionAmount,
                    commissionCurrency,
                    this.dateBox.getTransactionDate(),
                    this.dateBox.getRecieveDate(),
                    this.categoryBox.getSelectedCategories(),
                    this.transactionCategoriesMoneyArray,
                    payeeName,
                    this.attachBox.getImagesArray(),
                    this.viewCheckbook != null ? this.viewCheckbook.getCheckNumber() : null,
                    this.tagBox.getTagsNames()).getStatus().intValue() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
                showPendingTransactionHelpOnceInWindow();
            }
        }else if (!this.isEditMode())
        {
            // New transfers use the screen's stored from and to accounts rather than the picker
            // lists, and include the forex amounts.
            if (ObdeTraManager.sharedManager().createTransferTransactionFromAccount(
                        this.getTransactionFromAccount(),
                        this.getTransactionToAccount(),
                        this.descriptionBox.getTransactionDescription(),
                        this.notesBox.getNotes(),
                        fromAmount,
                        fromCurrency,
                        exchangeRate,
                        toAmount,
                        toCurrency,
                        commissionAmount,
                        commissionCurrency,
                        this.dateBox.getTransactionDate(),
                        this.dateBox.getRecieveDate(),
                        this.categoryBox.getSelectedCategories(),
                        this.transactionCategoriesMoneyArray,
                        payeeBox.getPayee(),
                        this.attachBox.getImagesArray(),
                        this.viewCheckbook != null ? this.viewCheckbook.getCheckNumber() : null,
                        this.tagBox.getTagsNames(),
                        fromForexCurrency,
                        fromForexAmount,
                        toForexCurrency,
                        toForexAmount).getStatus().intValue() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
                showPendingTransactionHelpOnceInWindow();
            }
        }
        else
        {
            // Edit path for a withdraw leg: the stored transaction is updated in place with the
            // same values as a new transfer.
            ObdeTraManager.sharedManager().editTransferWithdrawTransaction(this.getTransactionToEdit(),
                    accFromAccount,
                    accToAccount,
                    this.descriptionBox.getTransactionDescription(),
                    this.notesBox.getNotes(),
                    fromAmount,
                    fromCurrency,
                    exchangeRate,
                    toAmount,
                    toCurrency,
                    commissionAmount,
                    commissionCurrency,
                    this.dateBox.getTransactionDate(),
                    this.dateBox.getRecieveDate(),
                    this.categoryBox.getSelectedCategories(),
                    this.transactionCategoriesMoneyArray,
                    payeeName,
                    this.attachBox.getImagesArray(),
                    this.viewCheckbook != null ? this.viewCheckbook.getCheckNumber() : null,
                    this.tagBox.getTagsNames(),
                    fromForexCurrency,
                    fromForexAmount,
                    toForexCurrency,
                    toForexAmount);


        }

        // The screen closes after any of the three save paths.
        dismiss();
    }

    @Override
    protected void tapDoneStep1(){
        ArrayList<Account> arrayOfSelectedToAccounts = null;
        // The first destination is taken only when the list is non-empty and its first item is an
        // Account.
        if (this.accountBox.getSelectedToAccounts() != null && this.accountBox.getSelectedToAccounts().size() > 0 && this.accountBox.getSelectedToAccounts().get(0) instanceof Account)
        {
            arrayOfSelectedToAccounts = this.accountBox.getSelectedToAccounts();
        }
        // A loan destination skips the transfer checks below and uses the base class's step
        // handling instead.
        if (arrayOfSelectedToAccounts != null && arrayOfSelectedToAccounts.get(0).getAccountType().equals("LoanAccount"))
        {
            super.tapDoneStep1();
            return;
        }

        Set<View> fieldsSet = validateFields();

        // Only an empty invalid-field set continues; otherwise every invalid view is marked for
        // the user.
        if (fieldsSet.size() == 0)
        {
            if (this.dateBox.isValid())
            {
                // The checkbook number is checked against the source account only, with no account
                // list.
                if (validateCheckbookNumberForAccount(this.getTransactionFromAccount(), null))
                {
                    tapDone(0);
                }
                else
                {
                    // A duplicate check number does not block saving: Continue saves anyway and
                    // Cancel does nothing.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.LBL_WARNING)
                            .setMessage(R.string.ALERT_DUPLICATE_CHECKBOOK_NUMBER)
                            .setNegativeButton(R.string.BTN_CANCEL, null)
                            .setPositiveButton(R.string.BTN_CONTINUE, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    tapDone(0);
                                }
                            }).show();
                }
            }
            else
            {
                // This class is the listener for both buttons; Swap swaps the dates in onClick,
                // after which Done has to be tapped again.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.ALERT_INCORRECT_DATES)
                        .setNegativeButton(R.string.BTN_CANCEL, this)
                        .setPositiveButton(R.string.BTN_SWAP, this)
                        .show();
            }
        }else{
            processInvalidViews(fieldsSet);
        }
    }

    @Override
    public ArrayList<StringHistoryItem> transactionDescriptionFieldNeedItems(TransactionDescriptionField transactionField)
    {
        // Suggestions are the recent transfer descriptions of all accounts, run through the
        // current account's history filter with no filter text; with no account there are no
        // suggestions.
        if (this.getTransactionAccount() != null && this.getTransactionAccount() instanceof Account)
        {
            Account trxAccount = (Account)this.getTransactionAccount();

            List<StringHistoryItem> banksTransactionStringLib = trxAccount.lastUsedTransferDescsArrayFromAllAccounts();
            List<StringHistoryItem> arrayOfDescriptionStringsLibrary = trxAccount.filteredHistoryStringsArray(null, banksTransactionStringLib);

            return new ArrayList<StringHistoryItem>(arrayOfDescriptionStringsLibrary);
        }

        return null;
    }

    @Override
    public void updateWithAccounts(ArrayList<?> objectsArray, String description, String notes, Double amount, String currencyName, ArrayList<Category> arrayOfCategories, Date date, ArrayList<Image> images, String checkNumber, String payee,ArrayList<String> tags,String scheduledTransactionToExecuteGuid) {
        // Base handling runs first; the transfer-specific part below then sets the source account
        // from the same objects.
        super.updateWithAccounts(objectsArray, description, notes, amount, currencyName, arrayOfCategories, date, images, checkNumber, payee,tags,scheduledTransactionToExecuteGuid);

        Account selectedAccount = null;
        // Only the first object is used, and only when it is an Account; anything else clears the
        // source.
        if (objectsArray != null && objectsArray.size() > 0 && (objectsArray.get(0) instanceof Account)) {
            selectedAccount = (Account) objectsArray.get(0);
        }
        // The source account is stored and the picker shows it as the only selected source, or no
        // source.
        setTransactionFromAccount(selectedAccount);

        if (selectedAccount!=null) {
            ArrayList<Account> selectedAccounts=new ArrayList<Account>();
            selectedAccounts.add(selectedAccount);
            this.accountBox.setSelectedAccounts(selectedAccounts);
        }else{
            this.accountBox.setSelectedAccounts(null);
        }

        // Raises the account field's change notification so the account-change logic can run as it
        // would after a user pick.
        accountBox.delegateNotifyFieldDidChanged();

        // Hidden here because this screen never uses the symbol box.
        this.symbolBox.setVisibility(View.GONE);
    }

    @Override
    protected boolean validateCheckbookNumberForAccount(Account account,
                                                        ArrayList<Account> accountsArr)
    {
        // The base check is computed first, but the edit-mode shortcut below returns before it is
        // used.
        boolean check = super.validateCheckbookNumberForAccount(account, accountsArr);

        // When editing, keeping the same check number on the same account passes, since the
        // transaction would otherwise clash with its own stored number.
        if (isEditMode() && this.getTransactionToEdit().getCheckbookChartNumber() != null &&
                this.getTransactionToEdit().getCheckbookChartNumber().equals(this.viewCheckbook
                        .getCheckNumber()) && this.getTransactionToEdit().getAccount().equals(account))
        {
            return true;
        }

        // Otherwise the base check must pass and the number must not already be recorded on the
        // account.
        return (check && !ObdeTraManager.sharedManager().checkCheckbookNumberFromAccount(account, this.viewCheckbook.getCheckNumber()));
    }

    @Override
    protected Set<View> validateFields()
    {
        // Base validation gives the set of invalid views; a transfer also needs a destination
        // account.
        Set<View> fieldsSet = super.validateFields();

        if (this.accountBox.getSelectedToAccounts() == null || this.accountBox.getSelectedToAccounts().size() == 0)
        {
            // The destination button itself is marked as the invalid view, so processInvalidViews
            // can point the user to it.
            fieldsSet.add(this.accountBox.getAccountToBtn());
        }

        return fieldsSet;
    }
}
