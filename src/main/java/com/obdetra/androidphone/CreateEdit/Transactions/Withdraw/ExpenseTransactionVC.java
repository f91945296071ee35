/*
 * Drives the step screen for creating or editing a one-off expense (withdraw) transaction, built
 * on the shared steps screen whose fields (account, amount, payee, description, category,
 * checkbook) it reads. Picking a description or payee can fill the description and categories from
 * history, and each path is gated by its own user setting. On done it gathers amounts, currencies,
 * rate, forex source and checkbook number. It then asks the shared manager to edit the existing
 * transaction or create new ones, and dismisses. Checkbook validation adds a rule that an
 * unchanged number on the edited account stays valid.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Withdraw;

import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.TransactionsStepsVC;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDescriptionField;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExpenseTransactionVC extends TransactionsStepsVC{


	/**
	 * Expenses may carry a negative amount.
	 */
	@Override
	protected boolean allowNegativeTransactionAmount() {
		return true;
	}
	
	/**
	 * Runs the base selection handling first, then works out a history item: straight from a
	 * picked description, or from a picked payee through the withdraw history of the selected
	 * accounts. The item then fills an empty description and, if no category is chosen yet, the
	 * categories.
	 */
	@Override
	public void didSelectObject(DialogFieldView view, Object object) {
	
		super.didSelectObject(view, object);
		
		AppSettings settings = ObdeTraManager.sharedManager().getUser().getAppSettings();
		
		// Each auto-fill path returns early when its setting is off; any other field reaches the
		// code below without setting an item, so nothing is filled.
		if (view == descriptionBox){
			if (!settings.autoFillDescriptionRelatedFields()) return;
		}
			
		if (view == payeeBox){
			if (!settings.autoFillPayeeRelatedFields()) return;
		}
		
		StringHistoryItem sugestedItem = null;
		
		if (view == descriptionBox){
			sugestedItem = (StringHistoryItem)object;
		}
		
		if (view == payeeBox){
			Payee payee = (Payee)object;
			
			// In edit mode only the first selected account is consulted for the payee's history.
			if (delegate.isEditMode()){
				if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 0){
					sugestedItem = ((Account)accountBox.getSelectedAccounts().get(0)).lastUsedWithdrawHistoryStringForPayeeFromAllAccounts(payee);
				}
			} else {
				if (accountBox.getSelectedAccounts() != null)
					// stops at the first account that has no history entry for the payee
					for (Object account : accountBox.getSelectedAccounts()) {
						sugestedItem = ((Account)account).lastUsedWithdrawHistoryStringForPayeeFromAllAccounts(payee);
						if (sugestedItem == null) break;
					}
			}
			
			// A description the user has already typed is never overwritten.
			if (sugestedItem != null && descriptionBox.getTransactionDescription().length() == 0){
				descriptionBox.setTransactionDescription(sugestedItem.getString());
			}
		}
		
		if (sugestedItem != null){
			
			Payee payee = sugestedItem.getPayee();
			
			// Categories are filled only when the selection list exists and is empty; a null list
			// or any chosen category leaves them untouched.
			if (categoryBox.getSelectedCategories() != null && categoryBox.getSelectedCategories().size() == 0){
				if (payee != null){
					List<Transaction> transactionArray = payee.transactions();
					 // Only the payee's first transaction is checked, and it must be a withdrawal
					 // for the suggested categories to be reused.
					 if (!transactionArray.isEmpty() && transactionArray.get(0).isWithdraw()){
						 if (transactionBudget == null){
							 categoryBox.setSelectedCategories(new ArrayList<>(sugestedItem.categoriesArray()));
						 } else {
							 ArrayList categories =  new ArrayList<>(transactionBudget.monitoredCategoriesFromArray(sugestedItem.categoriesArray()));
							 categoryBox.setSelectedCategories(categories);
						 }
					 }
				} 
			}
		}
	}
	
	/**
	 * Returns the first selected account, or null when the selection is null or empty.
	 */
	@Override
	public Account getTransactionAccount(){
		
		ArrayList array = accountBox.getSelectedAccounts();
		
		if (array != null){
			Account transactionAccount = null;
			
			if (accountBox.getSelectedAccounts().size() > 0)
				transactionAccount = (Account) accountBox.getSelectedAccounts().get(0);
			return transactionAccount;
		} else {
			return null;
		}
	}

	/**
	 * Matches the stored type string exactly; any other type is rejected by this screen.
	 */
	@Override
	protected boolean isSupportedTransaction(Transaction transaction) {
		return transaction.getTransactionType().equals("WithdrawTransaction");
	}
	
	/**
	 * When account settings are ignored and the account box has no parent view yet, it is added so
	 * the user can pick an account.
	 */
	@Override
	public void setIgnoreAccountSetting(boolean ignoreAccountSetting) {

		super.setIgnoreAccountSetting(ignoreAccountSetting);
		
		if (ignoreAccountSetting && this.accountBox != null && this.accountBox.getParent() == null){
			addAccountBoxToViews();
		}
	}
	
	/**
	 * Expenses use a single-section account list, and the checkbook field gets Next enabled and
	 * the delegate's custom keyboard before it is set up.
	 */
	@Override
	public void setupDataFromBundle(){
		
		super.setupDataFromBundle();
		
		accountBox.setNeedsTwoSections(false);
		
		viewCheckbook.setIsNextEnabled(true);
		
		if (delegate != null){
			viewCheckbook.setCustomKeyboardManager(delegate.getCustomKeyboardManager());
		}
		
		viewCheckbook.setupField();
	}
	
	@Override
	protected void tapDone(int step) {

		Double toAmount = amountBox.getToAmount();
		String toCurrency = amountBox.getToCurrency();

		Double fromAmount = amountBox.getFromAmount();
		String fromCurrency = amountBox.getFromCurrency();

		Double rate = amountBox.getExchangeRate();

		String payeeName = payeeBox.getPayee();

		String forexTransactionSourceCurrency = null;
		Double forexTransactionSourceAmount = null;
		// Forex source currency and amount are passed only when a selected account is forex;
		// otherwise both stay null.
		if (accountBox.isAnySelectedAccountForex()){
			forexTransactionSourceCurrency = amountBox.getFromCurrency();
			forexTransactionSourceAmount = amountBox.getFromAmount();
		}

		// A missing rate defaults to 1.0, but a deprecated currency conversion then forces it to
		// null, so the order of these two checks matters.
		if (rate == null) {
			rate = 1.0;
		}

		if (amountBox.isCurrencyConvertionDeprecated()){
			rate = null;
		}
		
		 // With exactly one account the per-account split is reset to the whole from-amount, so a
		 // 25.00 expense gives [25.00]; with several accounts the split collected earlier is kept.
		 if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() == 1){
			 transactionAccountsMoneyArray.clear();
			 transactionAccountsMoneyArray.add(fromAmount);	
		 }
		 
		 // Likewise a single category gets the full to-amount, which is in the target currency
		 // rather than the source one.
		 if (categoryBox.getSelectedCategories() != null && categoryBox.getSelectedCategories().size() == 1){
			 transactionCategoriesMoneyArray.clear();
			 transactionCategoriesMoneyArray.add(toAmount);
		 }
		 
		 String checkbookNumber = null;
		 
		 if (viewCheckbook != null){
			 checkbookNumber = viewCheckbook.getCheckNumber();
		 }
		 
		 ArrayList accounts = accountBox.getSelectedAccounts();
		 
		 // A checkbook number is kept only with exactly one selected account; several accounts
		 // clear it.
		 if (accounts != null && accounts.size() == 1){
			 Account account = (Account) accountBox.getSelectedAccounts().get(0);
			 
			 if (account.getId().longValue() != getTransactionAccount().getId().longValue() && !account.getEnableCheckbookRegister()){
				 if (checkbookNumber == null){
					 checkbookNumber = getTransactionToEdit().getCheckbookChartNumber(); 
				 }
			 }
		 } else {
			 checkbookNumber = null;
		 }
		
		// Edit mode updates the existing transaction; both branches pass the same field values
		// apart from the edited transaction and the scheduled one.
		if (delegate.isEditMode()) {
			Date date = dateBox.getTransactionDate();

			ObdeTraManager.sharedManager().editSplitedWithdrawTransaction(
							getTransactionToEdit(),
							accounts,
							transactionAccountsMoneyArray,
							descriptionBox.getTransactionDescription(),
							payeeName,
							fromCurrency,
							rate,
							fromAmount,
							toAmount,
							toCurrency,
							0D,
							date,
							categoryBox.getSelectedCategories(),
							transactionCategoriesMoneyArray,
							checkbookNumber,
							attachBox.getImagesArray(),
							notesBox.getNotes(), tagBox.getTagsNames(),
							symbolBox.getSelectedValueString(),
							forexTransactionSourceCurrency,
							forexTransactionSourceAmount);
			
			// After editing, the screen's currency name is reset to the edited transaction's
			// original currency before the converted amount check runs.
			if (this.getTransactionToEdit() != null){
				this.setTransactionCurrencyName(this.getTransactionToEdit().getOriginalCurrency());
			}
			
			checkAndShowAccountConvertAmount();
			
		} else {
			List<Transaction> result = ObdeTraManager
					.sharedManager()
					.createSplitedWithdrawTransactionForAccounts(
							accounts,
							this.scheduledTransactionToExecute,
							transactionAccountsMoneyArray,
							descriptionBox.getTransactionDescription(),
							payeeName,
							fromCurrency,
							rate,
							fromAmount,
							toAmount,
							toCurrency,
							0D,
							dateBox.getTransactionDate(),
							categoryBox.getSelectedCategories(),
							transactionCategoriesMoneyArray,
							checkbookNumber,
							attachBox.getImagesArray(),
							notesBox.getNotes(), tagBox.getTagsNames(), symbolBox.getSelectedValueString(), forexTransactionSourceCurrency, forexTransactionSourceAmount);

			// The returned list is scanned so the pending help shows once if any created
			// transaction is pending; a null result skips the check.
			boolean shouldShowPendingHelp = false;
			
			if (result != null){
				for (Transaction  transaction : result) {
					// status 1 marks a pending transaction
					if (transaction.getStatus().intValue() == Transaction.TransactionStatusEnum.TransactionStatusPending){
						shouldShowPendingHelp = true;
						break;
					}
				}
				
				if (shouldShowPendingHelp){
					this.showPendingTransactionHelpOnceInWindow();
				}
			}
			
			checkAndShowAccountConvertAmount();

		}
		
		// In quick expense mode the chosen accounts are handed to the manager.
		if (isQuickExpenseTransaction){
			ObdeTraManager.sharedManager().setQuickExpenseTransactionAccounts(accounts);
		}

		dismiss();
	}

	/**
	 * Suggestions are withdraw descriptions from all accounts, filtered through the current
	 * account; with no account it returns null.
	 */
	@Override
	public ArrayList<StringHistoryItem> transactionDescriptionFieldNeedItems(TransactionDescriptionField autoFillBox) {
		if (getTransactionAccount() != null && getTransactionAccount() instanceof Account){
			Account account = getTransactionAccount();
			return new ArrayList<StringHistoryItem>(account.filteredHistoryStringsArray( null ,account.lastUsedWithdrawDescsArrayFromAllAccounts()));
		}
		return null;
	}
	
	/**
	 * Starts from the base result, but an edited transaction whose check number and account are
	 * unchanged stays valid even if the base check failed. Otherwise a number the manager reports
	 * as already used in the account turns a passing result into false.
	 */
	@Override
	protected boolean validateCheckbookNumberForAccount(Account account, ArrayList<Account> selectedAccounts){
		
		boolean result = super.validateCheckbookNumberForAccount(account, selectedAccounts);
		
		if (isEditMode() && getTransactionToEdit() != null && getTransactionToEdit().getCheckbookChartNumber() != null
			&& getTransactionToEdit().getCheckbookChartNumber().equals(viewCheckbook.getCheckNumber()) 
			&& getTransactionToEdit().getAccount().equals(account)){
			return true;
		}
		
		if (result && ObdeTraManager.sharedManager().checkCheckbookNumberFromAccount(account, viewCheckbook.getCheckNumber())){
			result = false;
		}
		
		return result;
	}
}
