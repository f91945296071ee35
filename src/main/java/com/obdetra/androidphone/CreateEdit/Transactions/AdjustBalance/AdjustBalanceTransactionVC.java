/*
 * Builds the screen for adjusting an account's balance, on top of the shared transaction step
 * form. initFields and viewForCustomFormOption hide every field except account, description and
 * amount, and they limit the account picker to a single account. setTransactionAccount picks the
 * currency and the amount label for the chosen account. commitChanges validates the fields and
 * turns the entered figure into a reconcile transaction through the shared manager.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.AdjustBalance;

import android.view.View;
import android.view.ViewGroup;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.TransactionsStepsVC;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDescriptionField;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AdjustBalanceTransactionVC extends TransactionsStepsVC {

	public AdjustBalanceTransactionVC()
	{
		AppDelegate.getAnalyticsTracker().setScreenName("New Transaction / Adjust Balance");
	}
	@Override
	protected boolean allowNegativeTransactionAmount() {

		return true;
	}
	
	@Override
	public void commitChanges()
	{
		// An empty set from validateFields means every required field passed, so only then is a
		// transaction created.
		Set<View> invalidViews = validateFields();

		if (invalidViews.size() == 0){
			// Multiple selection is turned off in initFields, so the first selected account is the
			// only one.
			Account account = (Account)accountBox.getSelectedAccounts().get(0);

			// A credit card shown by available balance has its figure converted to a real balance.
			// For example, an available credit of 700 on a 1000 limit gives 700 - 1000 = -300.
			boolean iCreditCard = (account.getAccountType().equals("CreditCardAccount") == true && account.getInfoDisplayMode().intValue() == Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeAvailableBalance);

			double amount = amountBox.getFromAmount();

			if (iCreditCard) {
				amount = amount - account.getCreditLimit();
			}

			if (com.obdetra.libmoneywiz.AppDelegate.getContext() != null) {
				com.obdetra.libmoneywiz.AppDelegate.setContext(getActivity());
			}

			Transaction transaction = null;

			// In edit mode no transaction is created and the variable stays null.
			if (!isEditMode()) {
				// For a forex account the overload also receives the entered currency and the raw
				// entered amount. The amount passed first may already have had the credit limit
				// taken off.
				if(((Account)accountBox.getSelectedAccounts().get(accountBox.getSelectedAccounts().size()-1)).isForexAccount()){
					transaction = ObdeTraManager.sharedManager().createReconcileTransactionForAccount(
							account, descriptionBox.getTransactionDescription(),
							notesBox.getNotes(), amount, new Date(), amountBox.getFromCurrency(),
							amountBox.getFromAmount());
				} else{
					transaction = ObdeTraManager.sharedManager().createReconcileTransactionForAccount(
							account, descriptionBox.getTransactionDescription(),
							notesBox.getNotes(), amount, new Date());
				}
			} 

			// status 1 marks a pending transaction
			if (!isEditMode() && transaction.getStatus().intValue() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
				this.showPendingTransactionHelpOnceInWindow();
			}

			dismiss();
		}else{
			processInvalidViews(invalidViews);
		}
	}
	
	@Override
	public boolean discardChanges()
	{
		return true;
	}
	
	
	@Override
	protected void initFields()
	{
		super.initFields();
		
		// Date, category, payee, checkbook, attachments, tags and the extended-fields button are
		// all hidden. The transaction is dated at commit time, and only the account, description
		// and amount matter here.
		categoryBox.setVisibility(View.GONE);
		payeeBox.setVisibility(View.GONE);
		dateBox.setVisibility(View.GONE);
		viewCheckbook.setVisibility(View.GONE);
		attachBox.setVisibility(View.GONE);
		
		accountBox.setAllowMultipleSelection(false);
		accountBox.setNeedsTwoSections(false);
		// Currency conversion and the currency button are switched off here. setTransactionAccount
		// turns the button back on for forex accounts.
		amountBox.setIsCurrencyConvertionDeprecated(true);
		amountBox.setIsCurrencyEnabled(false);
		amountBox.setIsCurrencyButtonActive(false);

		tagBox.setVisibility(View.GONE);
		
		showHideExtendedFieldsButton.setVisibility(View.GONE);
	}
	
	
	@Override
	protected boolean showSymbolBox()
	{
		return false;
	}
	
	@Override
	protected boolean showCheckbook()
	{
		return false;
	}
	
	@Override
	public void setTransactionAccount(Account transactionAccount)
	{
		// A null account clears the picker, and the amount then uses the user's default currency.
		this.transactionAccount = transactionAccount;
		
		if (transactionAccount != null) {
			ArrayList<Account> accounts = new ArrayList<Account>();
			accounts.add(transactionAccount);
			accountBox.setSelectedAccounts(accounts);
		}
		else {
			accountBox.setSelectedAccounts(null);
		}
		
		amountBox.setFromCurrency((transactionAccount != null ? transactionAccount.getCurrencyName() : ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency()));
		
		// The credit-card check matches the one in commitChanges, so the label reads "available
		// credit" exactly when commitChanges will subtract the credit limit.
		boolean iCreditCard = (transactionAccount != null && transactionAccount.getAccountType().equals("CreditCardAccount") == true && transactionAccount.getInfoDisplayMode().intValue() == Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeAvailableBalance);
		
		amountBox.setTitleLabelText(iCreditCard == false ? getResources().getString(R.string.LBL_BALANCE) : getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_AVAILABLE_CREDIT));
		amountBox.setTitleLabelPlaceholder(iCreditCard == false ? getResources().getString(R.string.LBL_BALANCE) : getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_AVAILABLE_CREDIT));

		// Only forex accounts can choose another currency, including cryptocurrencies.
		amountBox.setAllowCryptoCurrencies(transactionAccount != null && transactionAccount.isForexAccount());
		
		amountBox.setIsCurrencyButtonActive(transactionAccount != null && transactionAccount.isForexAccount());
	}
	
	@Override
	public ArrayList<StringHistoryItem> transactionDescriptionFieldNeedItems(TransactionDescriptionField f)
	{
		// Suggestions come from reconcile descriptions used in all accounts and are filtered with
		// no text. With no Account set, null is returned.
		if (getTransactionAccount() != null && getTransactionAccount() instanceof Account) {
			Account account = (Account)getTransactionAccount();

			return new ArrayList<StringHistoryItem>(
					account.filteredHistoryStringsArray(null, account.lastUsedReconcileDescsArrayFromAllAccounts()));
		}
		
		return null;
	}
	
	@Override
	protected Set<View> validateFields() {
		// Each failing field adds the view that should be flagged, and processInvalidViews
		// receives the whole set.
		Set<View> invalidViews = new HashSet<View>();
		
		if (accountBox.getSelectedAccounts() == null || accountBox.getSelectedAccounts().size() == 0) {
			invalidViews.add(accountBox.getViewForDataValidator());	
		}
		
		if (!descriptionBox.isValid()) {
			invalidViews.add(descriptionBox.getViewForDataValidator());	
		}
		
		if (!amountBox.isValid()) {
			invalidViews.add(amountBox.getViewForDataValidator());	
		}
		
		return invalidViews;
	}
	
	@Override
	protected View viewForCustomFormOption(CustomFormsOption option, ViewGroup parentView)
	{
		// The default view is kept unless the option name matches a case below. Attachments and
		// tags return null so that no view is placed for them.
		View theView = super.viewForCustomFormOption(option, parentView);

		if (option.getOptionName().equals("amount")) {
			amountBox.setIsCurrencyConvertionDeprecated(true);
			// An adjustment amount may be negative, which matches allowNegativeTransactionAmount.
			amountBox.setAllowsNegative(true);

			theView = amountBox;
		}
		else if (option.getOptionName().equals("useDate")) {
			theView = dateBox;
			dateBox.setVisibility(View.GONE);
		}
		else if (option.getOptionName().equals("useDescriptionInForm")) {
			theView = descriptionBox;
			// The description is preset to a fixed localized label, and it is shown only when the
			// form option is switched on.
			descriptionBox.setTransactionDescription(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_RECONCILE_LBL4));
			if (option.getBooleanValue() == true) {
				theView.setVisibility(View.VISIBLE);
			}
			else {
				theView.setVisibility(View.GONE);
			}
		}
		else if (option.getOptionName().equals("useAccountInForm")) {
			theView = accountBox;
			// The single-account settings are applied again here because the form options may lay
			// this picker out again after initFields.
			accountBox.setAllowMultipleSelection(false);
			accountBox.setNeedsTwoSections(false);
		}
		else if (option.getOptionName().equals("useCategoryInForm")) {
			theView = categoryBox;
			categoryBox.setVisibility(View.GONE);
		}
		else if (option.getOptionName().equals("usePayeeInForm")) {
			theView = payeeBox;
			payeeBox.setVisibility(View.GONE);
		}
		else if (option.getOptionName().equals("useAttachInForm")) {
			theView = null;
			attachBox.setVisibility(View.GONE);
		}
		else if (option.getOptionName().equals("tags")) {
			theView = null;
			tagBox.setVisibility(View.GONE);
		}
		
		return theView;
	}
}
