/*
 * Runs the done step of the scheduled expense screen: the entered amount and category split are
 * negated, then passed with the repeat settings to the shared manager, which updates the schedule
 * in edit mode or creates a new one, before the screen is dismissed.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Withdraw;

import com.obdetra.androidphone.CreateEdit.Transactions.General.ScheduledTransactions.ScheduledTransactionsBaseVC;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import java.util.ArrayList;

public class ScheduledExpenseTransactionVC extends ScheduledTransactionsBaseVC{

	@Override
	protected boolean allowNegativeTransactionAmount() {
		return true;
	}

	/**
	 * Only handlers whose type string is exactly the scheduled withdraw type are accepted.
	 */
	@Override
	protected boolean isSupportedTransaction(ScheduledTransactionHandler transaction) {
		return transaction.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler");
	}

	@Override
	protected void tapDone(int step) {
		 String payeeString = payeeBox.getPayee();
		 // Assumes at least one account is selected; only the first is used.
		 Account account = (Account) accountBox.getSelectedAccounts().get(0);

		 int repeatUnit = repeatBox.getRepeatTimeUnit();

		 Double fromAmount = amountBox.getFromAmount();

		 if (fromAmount == null){
			 fromAmount = 0D;
		 }

		 // The entered amount is stored negated, so 40.0 becomes -40.0; a missing amount is first
		 // set to 0 so the negation cannot hit null.
		 Double transactionAmount = - fromAmount;

		 // A single category gets the whole negated amount; with several categories each entered
		 // split is negated instead, so [10.0, 30.0] becomes [-10.0, -30.0] and matches the sign
		 // of the total.
		 if (categoryBox.getSelectedCategories() != null && categoryBox.getSelectedCategories().size() == 1){
			 transactionCategoriesMoneyArray.clear();
			 if (transactionAmount != null){
				 transactionCategoriesMoneyArray.add(transactionAmount);
			 }
		 } else {
			 ArrayList<Double> convertedCategoryArray = new ArrayList<Double>();

			 for (Double categoryAmount: transactionCategoriesMoneyArray) {
				 convertedCategoryArray.add(-categoryAmount);
			 }

			 transactionCategoriesMoneyArray.clear();
			 transactionCategoriesMoneyArray.addAll(convertedCategoryArray);
		 }


		// The application context is replaced with this screen's activity only when one is already
		// set.
		if (AppDelegate.getContext() != null){
			AppDelegate.setContext(getActivity());
		}

		 // Both manager calls take the same values, with the edited handler added first in edit
		 // mode.
		 if (isEditMode()){
			 ObdeTraManager.sharedManager().updateScheduledWithdrawTransaction(
					 getStTransactionToEdit(),
					 account,
					 repeatBox.isRepeat(),
					 dateBox.getTransactionDate(),
					 repeatBox.getRepeatDuration(),
					 repeatUnit,
					 repeatBox.getInstallments(),
					 descriptionBox.getTransactionDescription(),
					 payeeString,
					 categoryBox.getSelectedCategories(),
					 transactionCategoriesMoneyArray,
					 transactionAmount, 
					 0D, 
					 amountBox.getFromCurrency(),
					 repeatBox.isAutopay(),
					 notesBox.getNotes(),
					 tagBox.getTagsNames()
					 );
		 } else{
			 ObdeTraManager.sharedManager().createScheduledWithdrawTransactionFor(
					 account,
					 repeatBox.isRepeat(),
					 dateBox.getTransactionDate(),
					 repeatBox.getRepeatDuration(),
					 repeatUnit,
					 repeatBox.getInstallments(),
					 descriptionBox.getTransactionDescription(),
					 payeeString,
					 categoryBox.getSelectedCategories(),
					 transactionCategoriesMoneyArray,
					 transactionAmount,
					 0D,
					 amountBox.getFromCurrency(),
					 repeatBox.isAutopay(),
					 notesBox.getNotes(),
					 tagBox.getTagsNames());
		 }

		dismiss();
	}
}
