/*
 * Drives the stepped form for creating, editing, duplicating or converting into a scheduled
 * transaction, on top of the regular stepped transaction form. initFields builds the repeat field
 * once, and customizePage then places it on the first page. The three setters copy a source
 * transaction or handler into the shared field views (description, notes, payee, amount, account,
 * categories, tags, date, repeat). validateFields adds scheduled-specific rules to the superclass
 * checks. The setters for an edited or duplicated handler dereference repeatBox, so initFields
 * must run before them.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.General.ScheduledTransactions;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.TransactionsStepsVC;
import com.obdetra.androidphone.CreateEdit.Transactions.Transfer.ScheduledTransferTransactionVC;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionRepeatField;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ScheduledTransactionsBaseVC extends TransactionsStepsVC{
    public static String EXTRA_TRANSACTION_TO_CONVERT	= "EXTRA_TRANSACTION_TO_CONVERT";

    /**
     * A single listener instance serves every auto-pay alert that validateFields raises.
     */
    private AutoPayWithoutAmountDialogListener autoPayWithoutAmountDialogListener = new AutoPayWithoutAmountDialogListener();
    /**
     * Stays null until initFields creates it; customizePage then inserts it into the first page's
     * layout.
     */
    protected TransactionRepeatField repeatBox;
    protected boolean isDescriptionChangedByUser = false;

    /**
     * Counts the enabled options of a section, leaving out the attachment and check-number
     * options. For example, enabled options {amount, payee, useAttachInForm} give 2, and a
     * disabled option is never counted.
     */
    @Override
    protected int countEnabledFieldsForCustomFormSectionType(int customFormSectionType) {
        int fieldsCount = 0;
        for (CustomFormsOption customFormsOption : fieldsForCustomFormSectionType(customFormSectionType))
        {
            boolean custom = customFormsOption.getBooleanValue();
            if (!custom) continue;
            if (!customFormsOption.getOptionName().equals("useAttachInForm") && !customFormsOption.getOptionName().equals("useCheckNumber")) {
                fieldsCount++;
                continue;
            }
            if (!customFormsOption.getOptionName().equals("useAccountInForm") || !this.ignoreAccountSetting) continue;
            fieldsCount++;
        }
        return fieldsCount;
    }

    /**
     * On page 0 the repeat field goes just above the configure-extended-fields button, or above
     * the show/hide button if the first is absent, or at the end otherwise. The null-parent check
     * keeps it from being added twice, since Android rejects adding a view that already has a
     * parent.
     */
    @Override
    protected void customizePage(ViewGroup rootView, int position){
        super.customizePage(rootView, position);
        if(position == 0 && repeatBox!=null && repeatBox.getParent() == null) {
            int repeatBoxIndexInView = rootView.indexOfChild(configureExtendedFieldsButton);
            if(repeatBoxIndexInView == -1){
                repeatBoxIndexInView = rootView.indexOfChild(showHideExtendedFieldsButton);
            }

            if(repeatBoxIndexInView == -1) {
                rootView.addView(repeatBox);
            }else{
                rootView.addView(repeatBox, repeatBoxIndexInView);
            }
        }

        //Remove the separator view
        View sep = rootView.findViewById(R.id.viewSeparator);
        if(sep!=null){
            rootView.removeView(sep);
        }

    }


    /**
     * Only an account change does work here; the amount and repeat branches are empty. Whatever
     * the field, the done button title is refreshed at the end.
     */
    @Override
    public void dialogFieldDidChanged(DialogFieldView field) {
        if(field == amountBox){

        }else if(field == repeatBox){

        }else if(field == accountBox){
            Account acc = null;
            // The source currency follows the account only when exactly one account is selected.
            // Otherwise it keeps its previous value, or falls back to the user's default currency
            // if it is null.
            if(accountBox.getSelectedAccounts() !=null && accountBox.getSelectedAccounts().size() == 1){
                acc = (Account) accountBox.getSelectedAccounts().get(0);
                amountBox.setFromCurrency(acc.getCurrencyName());
            }

            if(amountBox.getFromCurrency() == null){
                amountBox.setFromCurrency(ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());
            }

            // Setting the target currency equal to the source currency means the amount is never
            // shown as converted.
            amountBox.setToCurrency(amountBox.getFromCurrency());
            delegate.getCustomKeyboardManager().hideCustomKeyboard();

            repeatBox.setShowAutoSkipLabel(accountBox.isAllSelectedAccountsOB());
        }
        updateDoneButtonTitle();
    }

    /**
     * Hides the custom keyboard before any field opens its dialog, and always lets the change
     * proceed.
     */
    @Override
    public boolean dialogFieldWillChange(DialogFieldView view) {
        if(delegate.getCustomKeyboardManager()!= null) {
            delegate.getCustomKeyboardManager().hideCustomKeyboard();
        }
        return true;
    }

    /**
     * Returns whatever handler the delegate holds. The auto-pay listener passes it straight to
     * deletion.
     */
    protected ScheduledTransactionHandler getStTransactionToEdit(){
        return this.delegate.getStTransactionToEdit();
    }

    public TransactionRepeatField getRepeatBox() {
        return this.repeatBox;
    }

    /**
     * Fills the form from an existing transaction so it can become a scheduled one. The amount
     * sign is chosen by the type string.
     */
    @Override
    public void setTransactionToConvert(Transaction transaction) {
        this.transactionToConvert = transaction;
        this.descriptionBox.setTransactionDescription(transaction.getDesc());
        this.notesBox.setNotes(transaction.getNotes());
        Payee p = this.transactionToConvert.getPayee();


        if(p !=null){
            this.payeeBox.setPayee(p.getName());
        }

        this.tagBox.setTagsNames(this.transactionToConvert.tagsNames());

        // Withdraw types negate the stored amount and deposit types keep it. Any other type takes
        // the absolute value, so a stored -25 becomes 25 for both a withdrawal and an unknown
        // type.
        if(transactionToConvert.getTransactionType().equals("ScheduledWithdrawTransactionHandler")){
            amountBox.setFromAmount(-(transactionToConvert.getAmount()));
        }else if(transactionToConvert.getTransactionType().equals("ScheduledDepositTransactionHandler")){
            amountBox.setFromAmount(transactionToConvert.getAmount());
        }else if(transactionToConvert.getTransactionType().equals("WithdrawTransaction")){
            amountBox.setFromAmount(-(transactionToConvert.getAmount()));
        }else if(transactionToConvert.getTransactionType().equals("DepositTransaction")){
            amountBox.setFromAmount(transactionToConvert.getAmount());
        }else{
            amountBox.setFromAmount(Math.abs(transactionToConvert.getAmount()));
        }

        Account transAcc = transactionToConvert.getAccount();
        if(transAcc != null){
            amountBox.setFromCurrency(transAcc.getCurrencyName());
        }

        // With no account on the transaction the list stays empty, and the account box ends up
        // with no selection. validateFields will then flag it.
        ArrayList<Account> preselectedAccountsArray = new ArrayList<>();
        if(transAcc != null){
            preselectedAccountsArray.add(transAcc);
        }
        accountBox.setSelectedAccounts(preselectedAccountsArray);


        ArrayList<Category> selectedTransactionCategories = new ArrayList<>(this.transactionToConvert.categoriesArray());
        categoryBox.setSelectedCategories(selectedTransactionCategories);
        // Clearing before addAll replaces any per-category amounts left from earlier input instead
        // of appending to them.
        transactionCategoriesMoneyArray.clear();
        transactionCategoriesMoneyArray.addAll(transactionToConvert.categoriesMoneyArray());
        dateBox.setTransactionDate(transaction.getDate());
    }
    /**
     * Does nothing outside edit mode. The amount and currency are set inside amountBox.post, so
     * they are applied later on the UI thread rather than during this call.
     */
    @Override
    public void setTransactionHandlerToEdit(ScheduledTransactionHandler transactionHandler) {
        if (!isEditMode())
            return;
        descriptionBox.setTransactionDescription(transactionHandler.getDesc());
        if(transactionHandler.getNotes() != null){
            notesBox.setNotes(transactionHandler.getNotes());
        }
        if(transactionHandler.getPayee() != null){
            payeeBox.setPayee(transactionHandler.getPayee().getName());
        }
        amountBox.post(new Runnable() {
            @Override
            public void run() {
                if(transactionHandler.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler")){
                    amountBox.setFromAmount(-(transactionHandler.getAmount()));
                }else if(transactionHandler.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler")){
                    amountBox.setFromAmount(transactionHandler.getAmount());
                }else{
                    amountBox.setFromAmount(Math.abs(transactionHandler.getAmount()));
                }
                amountBox.setFromCurrency(transactionHandler.getCurrencyName());
            }
        });

        ArrayList<Account> preselectedAccountsArray = new ArrayList<>();
        // The handler's account is added without a null check, so the selection always has exactly
        // one entry.
        preselectedAccountsArray.add(transactionHandler.getAccount());
        accountBox.setSelectedAccounts(preselectedAccountsArray);


        // Categories are copied only for handler types that isSupportedTransaction accepts, while
        // per-category amounts are copied in every case.
        if(isSupportedTransaction(transactionHandler)) {
            categoryBox.setSelectedCategories(new ArrayList<>(transactionHandler.categoriesArray()));
        }

        transactionCategoriesMoneyArray.clear();
        transactionCategoriesMoneyArray.addAll(transactionHandler.categoriesMoneyArray());
        tagBox.setTagsNames(transactionHandler.tagsNames());
        dateBox.setTransactionDate(transactionHandler.getFirstExecuteDate());
        repeatBox.setIsRepeat(transactionHandler.getIsRepeatable());
        repeatBox.setIsAutopay(transactionHandler.getAutoPay());
        repeatBox.setShowAutoSkipLabel(accountBox.isAllSelectedAccountsOB());

        // Duration fields are filled only for repeating handlers. A duration in unit 5 that
        // divides by 7 is shown in unit 3 instead; for example, 14 in unit 5 becomes 2 in unit 3,
        // while 10 in unit 5 stays as it is.
        if(repeatBox.isRepeat()){
            if(transactionHandler.getDurationUnits() == 5 && (transactionHandler.getDuration() % 7) == 0){
                repeatBox.setRepeatDuration(transactionHandler.getDuration() / 7);
                repeatBox.setRepeatTimeUnit(3);
            }else{
                repeatBox.setRepeatDuration(transactionHandler.getDuration());
                repeatBox.setRepeatTimeUnit(transactionHandler.getDurationUnits());
            }

            repeatBox.setInstallments(transactionHandler.installments());
        }
    }
    /**
     * Same copying as setTransactionHandlerToEdit, but with no edit-mode guard and no category
     * support check. It also records the source handler in transactionHandlerToDuplicate.
     */
    @Override
    public void setTransactionHandlerToDuplicate(final ScheduledTransactionHandler transactionHandler) {
        this.transactionHandlerToDuplicate = transactionHandler;


        descriptionBox.setTransactionDescription(transactionHandler.getDesc());
        if(transactionHandler.getNotes() != null){
            notesBox.setNotes(transactionHandler.getNotes());
        }
        if(transactionHandler.getPayee() != null){
            payeeBox.setPayee(transactionHandler.getPayee().getName());
        }

        amountBox.post(new Runnable() {
            @Override
            public void run() {
                if(transactionHandler.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler")){
                    amountBox.setFromAmount(-(transactionHandler.getAmount()));
                }else if(transactionHandler.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler")){
                    amountBox.setFromAmount(transactionHandler.getAmount());
                }else{
                    amountBox.setFromAmount(Math.abs(transactionHandler.getAmount()));
                }
                amountBox.setFromCurrency(transactionHandler.getCurrencyName());
            }
        });

        ArrayList<Account> preselectedAccountsArray = new ArrayList<>();
        preselectedAccountsArray.add(transactionHandler.getAccount());
        accountBox.setSelectedAccounts(preselectedAccountsArray);
        categoryBox.setSelectedCategories(new ArrayList<Category>(transactionHandler.categoriesArray()));
        transactionCategoriesMoneyArray.clear();
        transactionCategoriesMoneyArray.addAll(transactionHandler.categoriesMoneyArray());
        tagBox.setTagsNames(transactionHandler.tagsNames());
        dateBox.setTransactionDate(transactionHandler.getFirstExecuteDate());
        repeatBox.setIsRepeat(transactionHandler.getIsRepeatable());
        repeatBox.setIsAutopay(transactionHandler.getAutoPay());

        repeatBox.setShowAutoSkipLabel(accountBox.isAllSelectedAccountsOB());

        if(repeatBox.isRepeat()){
            // Same unit conversion as in edit: 21 in unit 5 becomes 3 in unit 3.
            if(transactionHandler.getDurationUnits() == 5 && (transactionHandler.getDuration() % 7) == 0){
                repeatBox.setRepeatDuration(transactionHandler.getDuration() / 7);
                repeatBox.setRepeatTimeUnit(3);
            }else{
                repeatBox.setRepeatDuration(transactionHandler.getDuration());
                repeatBox.setRepeatTimeUnit(transactionHandler.getDurationUnits());
            }
            repeatBox.setInstallments(transactionHandler.installments());
        }

    }

    /**
     * Scheduled forms hide the symbol box.
     */
    @Override
    protected boolean showSymbolBox(){
        return false;
    }

    /**
     * Scheduled forms hide the checkbook.
     */
    @Override
    protected boolean showCheckbook(){
        return false;
    }

    /**
     * Builds the repeat field only on the first call, so later calls keep its state. It attaches
     * the keyboard manager only when a delegate is already set.
     */
    @Override
    protected void initFields(){
        super.initFields();

        if(repeatBox == null) {
            repeatBox = new TransactionRepeatField(this.getActivity(), null);
            if(this.delegate != null) {
                repeatBox.setCustomKeyboardManager(this.delegate.getCustomKeyboardManager());
            }
            repeatBox.setDialogFieldListener(this);
            repeatBox.setupField();

        }

        this.viewCheckbook.setVisibility(View.GONE);
        this.attachBox.setVisibility(View.GONE);
        this.payeeBox.setVisibility(View.VISIBLE);
        this.categoryBox.setVisibility(View.VISIBLE);

        List<Account> accountsList = ObdeTraManager.sharedManager().getUser().getAccounts();
        // With more than one account the user must choose. With one account (or none) the list is
        // preselected as it stands, and the account setting is not ignored.
        if(accountsList.size() > 1) {
            setIgnoreAccountSetting(true);
        }else{
            setIgnoreAccountSetting(false);
            this.accountBox.setSelectedAccounts(new ArrayList<Account>(accountsList));
        }

        this.descriptionBox.setShowSuggestions(false);
        repeatBox.setShowAutoSkipLabel(accountBox.isAllSelectedAccountsOB());
    }


    /**
     * Adjusts the shared views when their custom form option is rendered. The account box becomes
     * single-select and may be preselected from the EXTRA_TRANSACTION_FROM_ACCOUNT argument.
     */
    @Override
    protected View viewForCustomFormOption(CustomFormsOption customFormsOption, ViewGroup parentView) {
        View v = super.viewForCustomFormOption(customFormsOption, parentView);
        final String optionName = customFormsOption.getOptionName();
        if(optionName.equals("useAccountInForm")){
            accountBox.setAllowMultipleSelection(false);
            accountBox.setNeedsTwoSections(false);

            Bundle b = getArguments();
            if(b != null && b.containsKey("EXTRA_TRANSACTION_FROM_ACCOUNT")){
                setTransactionFromAccount((Account) b.get("EXTRA_TRANSACTION_FROM_ACCOUNT"));
            }

        }else if(optionName.equals("amount")){
            // Marks currency conversion as deprecated for this amount field and relabels it with
            // LBL_SORT_TYPE4.
            amountBox.setIsCurrencyConvertionDeprecated(true);

            amountBox.setTitleLabelText(ScheduledTransactionsBaseVC.this.getResources().getString(R.string.LBL_SORT_TYPE4));
            amountBox.setTitleLabelPlaceholder(getResources().getString(R.string.LBL_SORT_TYPE4));
        }else if(optionName.equals("dateAndTime")){
            dateBox.setVisibility(View.VISIBLE);
            dateBox.setShowDate(true);
            dateBox.setShowTime(true);
        }
        return v;
    }
    /**
     * Only the date-and-time option is forced to show, whatever the user's form settings say.
     */
    @Override
    protected boolean isMandatoryToShow(CustomFormsOption customFormsOption) {
        return customFormsOption.getOptionName().equals("dateAndTime");
    }

    /**
     * Returns the set of views that failed validation, starting from the superclass result. An
     * empty set means the form can be saved.
     */
    @Override
    protected Set<View> validateFields() {
        Set<View> fieldSet = super.validateFields();
        // The second-account button is checked only by the transfer subclass.
        if(!(this instanceof ScheduledTransferTransactionVC)){
            fieldSet.remove(accountBox.getAccountToBtn());
        }

        if((accountBox.getSelectedAccounts() == null) || (accountBox.getSelectedAccounts()!=null && accountBox.getSelectedAccounts().size() == 0)){
            fieldSet.add(accountBox.getViewForDataValidator());
        }


        // A description error is raised only when both description and payee are invalid, so
        // either one alone is enough.
        if(!descriptionBox.isValid() && !payeeBox.isValid()){
            fieldSet.add(descriptionBox);
        }
        if(dateBox.getTransactionDate() == null){
            fieldSet.add(dateBox);
        }
        // A repeating schedule needs a duration other than 0 and below 1000. For example, 0 and
        // 1000 are flagged, while 1 and 999 pass.
        if(repeatBox.isRepeat()){
            int tmp = repeatBox.getRepeatDuration();
            if(tmp == 0 || tmp >= 1000) {
                fieldSet.add(repeatBox);
            }
        }

        // A missing or zero amount is not an error on its own. Auto-pay below adds it back and
        // shows an alert.
        if(fieldSet.contains(amountBox.getViewForDataValidator()) && (amountBox.getFromAmount()==null || amountBox.getFromAmount() == 0)) {
            fieldSet.remove(amountBox.getViewForDataValidator());
        }

        // With auto-pay on, an invalid, null or zero amount is flagged and an alert is shown on
        // each validation that finds it.
        if(repeatBox.isAutopay()){
            if(!amountBox.isValid()){
                fieldSet.add(amountBox.getViewForDataValidator());
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage(com.obdetra.libmoneywiz.R.string.ALERT_NO_AMOUNT_WHEN_AUTO_PAY_ON);
                alertBuilder.setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, autoPayWithoutAmountDialogListener);
                alertBuilder.show();
            }else{
                Double amountValue = amountBox.getFromAmount();
                if(amountValue == null || amountValue == 0){
                    fieldSet.add(amountBox.getViewForDataValidator());
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    alertBuilder.setMessage(com.obdetra.libmoneywiz.R.string.ALERT_NO_AMOUNT_WHEN_AUTO_PAY_ON);
                    alertBuilder.setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, autoPayWithoutAmountDialogListener);
                    alertBuilder.show();
                }
            }
        }

        // Any error moves the pager to the first page, where the repeat field was inserted.
        if(fieldSet.size() > 0){
            scrollMultiplePageMainArea.setCurrentItem(0, true);
        }
        return fieldSet;
    }

    /**
     * The superclass handles the result first, then the repeat field gets the same request and
     * result codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(repeatBox != null){
            repeatBox.onActivityResult_2(requestCode, resultCode, data);
        }
    }

    /**
     * Only a positive-button click deletes the scheduled handler returned by
     * getStTransactionToEdit; any other button closes the alert without changes.
     */
    private class AutoPayWithoutAmountDialogListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_POSITIVE){
                ObdeTraManager.sharedManager().deleteScheduledTransactionHandler(getStTransactionToEdit());
            }
        }


    }

    /**
     * After the superclass sets the account, the same account rule as initFields is applied again.
     * The field-changed notification then makes dialogFieldDidChanged recompute the currencies and
     * the done title.
     */
    @Override
    public void setTransactionAccount(Account account) {
        super.setTransactionAccount(account);

        List<Account> accountsList = ObdeTraManager.sharedManager().getUser().getAccounts();
        if(accountsList.size() > 1) {
            setIgnoreAccountSetting(true);
        }else{
            this.accountBox.setSelectedAccounts(new ArrayList<>(ObdeTraManager.sharedManager().getUser().getAccounts()));
            setIgnoreAccountSetting(false);
        }
        repeatBox.setShowAutoSkipLabel(accountBox.isAllSelectedAccountsOB());
        accountBox.delegateNotifyFieldDidChanged();
    }

    /**
     * After the superclass fills the fields, the auto-skip label is refreshed to match the new
     * account selection.
     */
    @Override
    public void updateWithAccounts(ArrayList<?> accounts, String desc, String notes, Double amount, String currencyName, ArrayList<Category> categories, Date date, ArrayList<Image> images, String categoryIdsComasep, String tagIdsComaSep, ArrayList<String> tagNames, String payeeName) {
        super.updateWithAccounts(accounts, desc, notes, amount, currencyName, categories, date, images, categoryIdsComasep, tagIdsComaSep, tagNames, payeeName);
        repeatBox.setShowAutoSkipLabel(accountBox.isAllSelectedAccountsOB());
    }
}
