/*
 * Drives the form for creating, editing, duplicating and converting scheduled transfers between
 * two accounts, built on the shared scheduled-transaction form. It keeps a source list and a
 * destination list in the account box. Setting or changing either end re-runs the same derived
 * updates: the partner account when the user has exactly two accounts, the currencies of the
 * amount box, an automatic description, and the category and payee boxes, which are shown only for
 * a loan destination. On Done, the first selected source and destination and the negated amount go
 * to the shared manager, which creates a new scheduled transfer or updates the one being edited.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Transfer;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.obdetra.androidphone.CreateEdit.Transactions.General.ScheduledTransactions.ScheduledTransactionsBaseVC;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ScheduledTransferTransactionVC extends ScheduledTransactionsBaseVC {

	
	@Override
	public void dialogFieldDidChanged(DialogFieldView field) {
		super.dialogFieldDidChanged(field);
		// Only account and description changes are handled here; every field change first goes
		// through the base class.
		if (field == accountBox) {

            ArrayList<Account> allAccounts = new ArrayList<Account>(ObdeTraManager.sharedManager().getUser().getAccounts());

            // Example: the user owns A and B, the destination is [B] and the source list is empty.
            // Removing B from [A, B] leaves [A], which becomes the source.
            if (allAccounts.size() == 2) {
                //for the special case which we in the transfer section and with exactly two accounts
                //we have to maintain the condition that the two selected accounts must be opposite
                if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() == 0) {
                    allAccounts.removeAll(accountBox.getSelectedToAccounts());
                    accountBox.setSelectedAccounts(allAccounts);
                }
                else
                    if (accountBox.getSelectedToAccounts() != null && accountBox.getSelectedToAccounts().size() == 0) {
                        allAccounts.removeAll(accountBox.getSelectedAccounts());
                        accountBox.setSelectedToAccounts(allAccounts);
                    }

            }

            ArrayList<Account>fromAccounts = accountBox.getSelectedAccounts();
            ArrayList<Account>toAccounts = accountBox.getSelectedToAccounts();
            // The ATM text applies when the last selected source is not a cash account and the
            // single destination is one. Otherwise, with exactly one source and one destination,
            // the text names both accounts. Neither branch runs once the user has typed a
            // description.
            if (!isDescriptionChangedByUser
                    && toAccounts != null && toAccounts.size() == 1
                    && toAccounts != null && toAccounts.size() == 1
                    && fromAccounts != null && fromAccounts.size() > 0
                    && !fromAccounts.get(fromAccounts.size() - 1).getAccountType().equals("CashAccount")
                    && toAccounts.get(toAccounts.size() - 1).getAccountType().equals("CashAccount")) {
                descriptionBox.setTransactionDescription(getResources().getString(R.string.ATM_WITHDRAWAL));
            } else if (!isDescriptionChangedByUser
                    && fromAccounts != null && fromAccounts.size() == 1
                    && toAccounts != null && toAccounts.size() == 1) {
                descriptionBox.setTransactionDescription(String.format(getResources().getString(com.brivivik.androidphone_free.R.string.TRANSFER_BETWEEN_A_B),
                        fromAccounts.get(fromAccounts.size() - 1).getName(), toAccounts.get(toAccounts.size() - 1).getName()));
            }

            // The currencies come from the last account in each list, the same element the getters
            // below return.
            if (fromAccounts != null && fromAccounts.size() > 0) {
                amountBox.setFromCurrency(fromAccounts.get(fromAccounts.size()-1).getCurrencyName());
            }

            if (toAccounts != null && toAccounts.size() > 0){
                Account destAccount = toAccounts.get(toAccounts.size()-1);
                if (destAccount != null){
                    amountBox.setToCurrency(destAccount.getCurrencyName());
                }
            }

            // Both currency buttons are enabled only when some selected account is forex and the
            // first source and the first destination are both forex accounts. Every other case
            // turns both buttons off.
            if (accountBox.isAnySelectedAccountForex()){

                amountBox.setAllowCryptoCurrencies(true);

                Account fromAccount = null;
                if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 0)
                    fromAccount = (Account) accountBox.getSelectedAccounts().get(0);

                Account toAccount = null;
                if (accountBox.getSelectedToAccounts() != null && accountBox.getSelectedToAccounts().size() > 0)
                    toAccount = (Account) accountBox.getSelectedToAccounts().get(0);

                if (fromAccount != null && toAccount != null && fromAccount.isForexAccount() && toAccount.isForexAccount()){
                    amountBox.setIsCurrencyButtonActive(true);
                    amountBox.setIsToCurrencyButtonActive(true);
                } else {
                    amountBox.setIsCurrencyButtonActive(false);
                    amountBox.setIsToCurrencyButtonActive(false);
                }
            }else{
                amountBox.setIsCurrencyButtonActive(false);
                amountBox.setIsToCurrencyButtonActive(false);
            }

            // A single loan destination shows the category and payee boxes and fills them from the
            // loan's payment plan: the principal category first, then the interest category.
            if (toAccounts != null && toAccounts.size() == 1 && toAccounts.get(0) != null && toAccounts.get(0).getAccountType().equals("LoanAccount")) {
                categoryBox.setVisibility(View.VISIBLE);
                payeeBox.setVisibility(View.VISIBLE);

                PaymentPlan paymentPlan = toAccounts.get(0).getPaymentPlan();
                if (paymentPlan != null) {
                    ArrayList<Category> autoCategories = new ArrayList<Category>();
                    autoCategories.add(paymentPlan.getCategoryPrincipal());
                    autoCategories.add(paymentPlan.getCategoryInterest());
                    categoryBox.setSelectedCategories(autoCategories);
                    // This recursive call passes the category box, so it reaches only the base
                    // handling and neither branch here, which stops it from looping.
                    dialogFieldDidChanged(categoryBox);
                    Payee payee = paymentPlan.getPayee();
                    String payeeName = null;
                    if (payee != null) {
                        payeeName = payee.getName();
                    }

                    payeeBox.setPayee(
                            payeeName
                    );
                }
            } else {
                // For any non-loan destination the categories and payee are cleared as well as
                // hidden, so values left from a loan destination are not saved.
                categoryBox.setVisibility(View.GONE);
                categoryBox.setSelectedCategories(new ArrayList<Category>());
                payeeBox.setVisibility(View.GONE);
                payeeBox.setPayee(null);
                // The base handling is told about the emptied category list as well.
                dialogFieldDidChanged(categoryBox);
            }

		} else 
			if (field == descriptionBox) {
			// From now on automatic descriptions no longer overwrite the text.
			isDescriptionChangedByUser = true;
		} 
	}

    /**
     * Returns the last selected source account, or null when none is selected.
     */
    @Override
    protected Account getTransactionFromAccount() {
        if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 0)
            return (Account) accountBox.getSelectedAccounts().get(accountBox.getSelectedAccounts().size() - 1);
        return null;
    }

    @Override
    public Account getTransactionToAccount() {

        // The null check on the account box lets this run before the fields exist, in which case
        // it returns null.
        if (accountBox != null && accountBox.getSelectedToAccounts() != null && accountBox.getSelectedToAccounts().size() > 0)
            return (Account) accountBox.getSelectedToAccounts().get(accountBox.getSelectedToAccounts().size() - 1);
        return null;
    }

    @Override
	protected void initFields() {

		super.initFields();


		// Both start hidden; account changes show them only when the destination is a loan
		// account.
		categoryBox.setVisibility(View.GONE);
		payeeBox.setVisibility(View.GONE);

	}

	/**
	 * Tells the base form which stored handlers this form can open, by matching the handler type
	 * string.
	 */
	@Override
	protected boolean isSupportedTransaction(ScheduledTransactionHandler stTransaction) {
		return stTransaction.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler") || stTransaction.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler");
	}
	
	@Override
	protected boolean isUsingToAccountSection() {
		// Makes the base form show the second (destination) account section.
		return true;
	}
	
	/**
	 * Selects one source account, or clears the source for null. It then derives the destination,
	 * the description and the currency from that choice.
	 */
	@Override
	public void setTransactionFromAccount(Account account) {

        if (account != null){
            ArrayList<Account>auxArray = new ArrayList<Account>();
            auxArray.add(account);
            accountBox.setSelectedAccounts(auxArray);
        }
        else{
            accountBox.setSelectedAccounts(null);
        }

		// Without a source, the amount currency falls back to the user's default currency.
		amountBox.setFromCurrency(account != null?account.getCurrencyName():ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());
		
		computeCheckBookEnable();

		List<Account> allAccounts = ObdeTraManager.sharedManager().getUser().getAccounts();
		
		// With exactly two accounts the destination is forced to the other one. For example, a
		// source at index 1 gives the destination at index 0. An account not in the list gives
		// index -1, so index 0 is used.
		if (account != null && allAccounts.size() == 2) {
			
			int fromAccountIndex = allAccounts.indexOf(account);
			Account toAccount = fromAccountIndex != -1?allAccounts.get(1 - fromAccountIndex):allAccounts.get(0);
			setTransactionToAccount(toAccount);

		} else if (accountBox.getSelectedToAccounts() != null && accountBox.getSelectedToAccounts().contains(account)){
            accountBox.setSelectedToAccounts(null);
		}


		// Same description rule as in the change handler, evaluated through the getters, which
		// read the last selected account on each side.
		if (!isDescriptionChangedByUser 
				&& getTransactionFromAccount() != null
				&& getTransactionToAccount() != null 
				&& !getTransactionFromAccount().getAccountType().equals("CashAccount") 
				&& getTransactionToAccount().getAccountType().equals("CashAccount")) {
			descriptionBox.setTransactionDescription(getResources().getString(R.string.ATM_WITHDRAWAL));
			
		} else if (!isDescriptionChangedByUser 
				&& getTransactionFromAccount() != null 
				&& getTransactionToAccount() != null) {
			descriptionBox.setTransactionDescription(getResources().getString(com.brivivik.androidphone_free.R.string.TRANSFER_BETWEEN_A_B, getTransactionFromAccount().getName(), getTransactionToAccount().getName()));
		}
		
		
		amountBox.setFromCurrency(account != null?account.getCurrencyName():ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());
	}
	
	/**
	 * Copies a stored scheduled transfer into a new form. Categories show that it is a loan-style
	 * transfer, so the category and payee boxes are made visible.
	 */
	@Override
	public void setTransactionHandlerToDuplicate(ScheduledTransactionHandler scheduledTransaction) {
		super.setTransactionHandlerToDuplicate(scheduledTransaction);

		ArrayList<Category> auxArrayCategories = new ArrayList<Category>(scheduledTransaction.categoriesArray());
		if (auxArrayCategories.size() > 0) {
			categoryBox.setSelectedCategories(auxArrayCategories);
			categoryBox.setVisibility(View.VISIBLE);
			payeeBox.setVisibility(View.VISIBLE);
			
			if (scheduledTransaction.getPayeeId() != null && scheduledTransaction.getPayee() != null) {
				payeeBox.setPayee(scheduledTransaction.getPayee().getName());
			}
		}

        // The recipient becomes the only destination. The account box then reports the change so
        // the derived field updates run for the new pair.
        ArrayList<Account>toAccountArray = new ArrayList<Account>();
        toAccountArray.add(scheduledTransaction.getRecipientAccount());
        accountBox.setSelectedToAccounts(toAccountArray);
		accountBox.delegateNotifyFieldDidChanged();

		tagBox.setTagsNames(scheduledTransaction.tagsNames());
	}
	
	/**
	 * Loads a stored scheduled transfer for editing, following the same steps as duplication but
	 * calling the base edit setup first.
	 */
	@Override
	public void setTransactionHandlerToEdit(ScheduledTransactionHandler scheduledTransaction) {
		super.setTransactionHandlerToEdit(scheduledTransaction);

		ArrayList<Category> auxArrayCategories = new ArrayList<Category>(scheduledTransaction.categoriesArray());
		if (auxArrayCategories.size() > 0) {
			categoryBox.setSelectedCategories(auxArrayCategories);
			categoryBox.setVisibility(View.VISIBLE);
			payeeBox.setVisibility(View.VISIBLE);
			
			if (scheduledTransaction.getPayeeId() != null && scheduledTransaction.getPayee() != null) {
				payeeBox.setPayee(scheduledTransaction.getPayee().getName());
			}
		}

        ArrayList<Account>toAccountArray = new ArrayList<Account>();
        toAccountArray.add(scheduledTransaction.getRecipientAccount());
        accountBox.setSelectedToAccounts(toAccountArray);
        accountBox.delegateNotifyFieldDidChanged();

        tagBox.setTagsNames(scheduledTransaction.tagsNames());
	}
	
	/**
	 * Mirror of setting the source: selects one destination or clears it, then derives the source,
	 * the loan fields and the description.
	 */
	@Override
	public void setTransactionToAccount(Account aAccount) {

        if (aAccount != null){
            ArrayList<Account> aArray = new ArrayList<Account>();
            aArray.add(aAccount);
            accountBox.setSelectedToAccounts(aArray);
        }
        else{
            accountBox.setSelectedToAccounts(null);
        }

		List<Account> allAccounts = ObdeTraManager.sharedManager().getUser().getAccounts();
		if (aAccount != null && allAccounts.size() == 2) {
			int toAccountIndex = allAccounts.indexOf(aAccount);
			// With exactly two accounts the source is forced to the other account, for example to
			// at index 1 gives from at index 0. If the account is not in the list, fromAccount is
			// null.
			Account fromAccount = toAccountIndex != -1?allAccounts.get(1 - toAccountIndex):null;

            // When the account is missing from the list, this stores a one-element list holding
            // null as the source.
            ArrayList<Account> auxArray = new ArrayList<Account>();
            auxArray.add(fromAccount);
            accountBox.setSelectedAccounts(auxArray);

			// The loan check uses the destination account, whose payment plan supplies the
			// categories and payee.
			if (aAccount.getAccountType().equals("LoanAccount")) {
				payeeBox.setVisibility(View.VISIBLE);
				categoryBox.setVisibility(View.VISIBLE);
				// The principal and interest categories come from the loan's payment plan. When
				// the plan has no payee, the payee is cleared.
				if (accountBox.getSelectedToAccounts() != null && accountBox.getSelectedToAccounts().size() > 0 && accountBox.getSelectedToAccounts().get(0) instanceof Account) {
					ArrayList<Category> auxArrayCategories = new ArrayList<Category>();
					PaymentPlan paymentPlan = ((Account) accountBox.getSelectedToAccounts().get(0)).getPaymentPlan();

					auxArrayCategories.add(paymentPlan.getCategoryPrincipal());
					auxArrayCategories.add(paymentPlan.getCategoryInterest());
					categoryBox.setSelectedCategories(auxArrayCategories);
					
					Payee payee = paymentPlan.getPayee();
					if (payee != null) {
						payeeBox.setPayee(payee.getName());
					}
					else {
						payeeBox.setPayee(null);
					}
				}
			} else {
				// A non-loan destination hides and empties the category and payee boxes.
				categoryBox.setVisibility(View.GONE);
				categoryBox.setSelectedCategories(new ArrayList<Category>());
				payeeBox.setVisibility(View.GONE);
				payeeBox.setPayee(null);
			}
		} else if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().contains(aAccount)){
            accountBox.setSelectedAccounts(null);
		}

		if (!isDescriptionChangedByUser
				&& getTransactionFromAccount() != null 
				&& getTransactionToAccount() != null 
				&& !getTransactionFromAccount().getAccountType().equals("CashAccount") 
				&& getTransactionToAccount().getAccountType().equals("CashAccount")) {
			descriptionBox.setTransactionDescription(getResources().getString(R.string.ATM_WITHDRAWAL));
			
		} else if (!isDescriptionChangedByUser 
				&& getTransactionFromAccount() != null 
				&& getTransactionToAccount() != null) {
			descriptionBox.setTransactionDescription(getResources().getString(com.brivivik.androidphone_free.R.string.TRANSFER_BETWEEN_A_B, getTransactionFromAccount().getName(), getTransactionToAccount().getName()));
		}
	}
	
	/**
	 * Turns an existing transfer leg into a scheduled transfer. Only the deposit and withdraw
	 * transfer types are handled; any other type leaves the form unchanged.
	 */
	@Override
	public void setTransactionToConvert(Transaction t) {
		
		if (t.getTransactionType().equals("TransferDepositTransaction")
				|| t.getTransactionType().equals("TransferWithdrawTransaction")) {
			
			descriptionBox.setTransactionDescription(t.getDesc());
			notesBox.setNotes(t.getNotes());
			
			// For the deposit leg, the transaction's own account is the destination and the sender
			// is the source.
			if (t.getTransactionType().equals("TransferDepositTransaction")) {

				Account senderAccount = t.getSenderAccount();
				Account drawAccount = t.getAccount();
                ArrayList<Account>fromAccounts = new ArrayList<Account>();
                if (senderAccount != null)
				    fromAccounts.add(senderAccount);
                accountBox.setSelectedAccounts(fromAccounts);

                ArrayList<Account>toAccounts = new ArrayList<Account>();
                // The destination is added even when it is null.
                toAccounts.add(drawAccount);
                accountBox.setSelectedToAccounts(toAccounts);

                if (senderAccount != null) {
                    amountBox.setFromCurrency(senderAccount.getCurrencyName());
                }
				amountBox.setFromAmount(t.getAmount());
				
				// A loan destination makes the category and payee boxes visible; the categories
				// are filled after both branches.
				if (drawAccount != null && drawAccount.getAccountType().equals("LoanAccount")) {
					categoryBox.setVisibility(View.VISIBLE);
					payeeBox.setVisibility(View.VISIBLE);
				}
				
			} else if (t.getTransactionType().equals("TransferWithdrawTransaction")) {
				
				Account recipientAccount = t.getAccount();
                ArrayList<Account>fromAccounts = new ArrayList<Account>();
                if (recipientAccount != null)
                    fromAccounts.add(recipientAccount);
                accountBox.setSelectedAccounts(fromAccounts);

                ArrayList<Account>toAccounts = new ArrayList<Account>();
                toAccounts.add(t.getRecipientAccount());
                accountBox.setSelectedToAccounts(toAccounts);

                if (recipientAccount != null) {
                    amountBox.setFromCurrency(recipientAccount.getCurrencyName());
                }
				
				// The withdraw leg's amount is negated, so -50 shows as 50. The deposit leg's
				// amount is used as stored.
				amountBox.setFromAmount(-t.getAmount());
				
				Account drawAccount = t.getRecipientAccount();
				if (drawAccount != null && drawAccount.getAccountType().equals("LoanAccount")) {
					categoryBox.setVisibility(View.VISIBLE);
					payeeBox.setVisibility(View.VISIBLE);
				}
					
			}
			
			
			// The categories are copied from the transaction whether or not the destination is a
			// loan.
			categoryBox.setSelectedCategories(new ArrayList<Category>(t.categoriesArray()));
			Payee payee = t.getPayee();
			if (payee != null) {
				payeeBox.setPayee(payee.getName());
			}	
			
			delegate.updateDoneButtonTitle(false);
			dateBox.setTransactionDate(t.getDate());
			tagBox.setTagsNames(t.tagsNames());
		}
	}

	/**
	 * Saves the form when validation finds no invalid views; otherwise it marks the invalid fields
	 * and keeps the form open.
	 */
	@Override
	protected void tapDone(int row) {
		
		Set<View> invalidViews = validateFields();
		
		if (invalidViews.size() == 0) {
			
			int timeUnit = repeatBox.getRepeatTimeUnit();

			// Validation has already required a destination, so these first elements are read
			// without further checks.
			Account fromAccount = (Account) accountBox.getSelectedAccounts().get(0);
			Account toAccount = (Account) accountBox.getSelectedToAccounts().get(0);
			String payeeName = null;
			if (payeeBox != null) payeeName = payeeBox.getPayee();
			Double fromAmount = amountBox.getFromAmount();
			// An empty amount counts as 0. The saved amount is its negation, so a from amount of
			// 100 is stored as -100.
			fromAmount = fromAmount == null?0:fromAmount;
			Double amount = -fromAmount;

			// With exactly one category, the whole amount goes to it. For example, -100 replaces
			// any earlier split with a single value of 100.
			if (categoryBox.getSelectedCategories() != null && categoryBox.getSelectedCategories().size()==1) {
				transactionCategoriesMoneyArray.clear();
				transactionCategoriesMoneyArray.add(Math.abs(amount));
			}
			
			// A new form creates the scheduled transfer; edit mode updates the handler being
			// edited with the same values.
			if (!isEditMode()) {

				ObdeTraManager.sharedManager().createScheduledTransferTransactionForAccount(fromAccount, toAccount, repeatBox.isRepeat(), dateBox.getTransactionDate(), 
						repeatBox.getRepeatDuration(), timeUnit, repeatBox.getInstallments(),
						descriptionBox.getTransactionDescription(), payeeName, categoryBox.getSelectedCategories(), transactionCategoriesMoneyArray, 
						amount, amountBox.getFromCurrency(), 0.0, repeatBox.isAutopay(), notesBox.getNotes(), tagBox.getTagsNames());

			} else {

				ObdeTraManager.sharedManager().updateScheduledTransferTransaction(getStTransactionToEdit(), 
						fromAccount, toAccount, repeatBox.isRepeat(), dateBox.getTransactionDate(), repeatBox.getRepeatDuration(), timeUnit, 
						repeatBox.getInstallments(), descriptionBox.getTransactionDescription(), payeeName, notesBox.getNotes(), 
						categoryBox.getSelectedCategories(), transactionCategoriesMoneyArray, 
						amount, amountBox.getFromCurrency(), 0.0, repeatBox.isAutopay(), tagBox.getTagsNames());

			}

            // The form closes only after a successful save.
            dismiss();

			
		} else {
			
			processInvalidViews(invalidViews);
		}
		
	}
	
	/**
	 * A loan destination goes through the base first step. Any other transfer is validated and
	 * saved directly through tapDone, which validates again.
	 */
	@Override
	protected void tapDoneStep1() {
	
		List<Account> toAccounts = accountBox.getSelectedToAccounts();
		if (toAccounts != null && !toAccounts.isEmpty() && toAccounts.get(0) instanceof Account && toAccounts.get(0).getAccountType().equals("LoanAccount")) {
			super.tapDoneStep1();
			
		} else {
			
			Set<View> invalidViews = validateFields();
			
			if (invalidViews.size() == 0) {
				
				tapDone(0);
				
			} else {
				
				processInvalidViews(invalidViews);
			}
		}
	}
	
	/**
	 * Fills the form from values passed in by a caller. Only the first account is used, as the
	 * source; an empty description is ignored.
	 */
	@Override
	public void updateWithAccounts(ArrayList<?> accounts, String description,
			String payee, Double amount, String currency,
			ArrayList<Category> categories,
			Date date, ArrayList<Image> images, String checkNumber,
			String notes, ArrayList<String> tags, String transactionType) {

		if (description != null && !description.equals("")) {
			descriptionBox.setTransactionDescription(description);
		}

		if (accounts!=null){
			// Setting the source can replace the description set above with an automatic one,
			// unless the user has edited the description.
			setTransactionFromAccount(accounts != null && accounts.size()>0?(Account)accounts.get(0):null);
		}
		
		dateBox.setTransactionDate(date);
		
		attachBox.setImagesArray(images);

		amountBox.setFromAmount(amount);

		// The checkbook view may be absent, so the check number is set only when it exists.
		if (viewCheckbook != null) {
			viewCheckbook.setCheckNumber(checkNumber);
		}
		
		notesBox.setNotes(notes);
		tagBox.setTagsNames(tags);

        // The auto-skip label is shown only when the account box reports every selected account as
        // OB.
        repeatBox.setShowAutoSkipLabel(accountBox.isAllSelectedAccountsOB());
	}
	
	/**
	 * Extends the base checks so that a missing destination marks the account box as invalid.
	 */
	@Override
	protected Set<View> validateFields() {
		
		Set<View> invalidViews = super.validateFields();
		
		if (accountBox.getSelectedToAccounts() == null || accountBox.getSelectedToAccounts().size() <= 0) {
			invalidViews.add(accountBox.getViewForDataValidator());
		}

		return invalidViews;
	}

	/**
	 * Adjusts the base view for some custom form options; other options return the base view
	 * unchanged.
	 */
	@Override
	protected View viewForCustomFormOption(CustomFormsOption option, ViewGroup group) {
		
		View view = super.viewForCustomFormOption(option, group);
		
		String customFormOptionName = option.getOptionName();
		
		if (customFormOptionName.equals("useAccountInForm")) {
			
			// The form's own account handling is used here, with single selection and separate
			// source and destination sections. A source passed in the fragment arguments is
			// preselected.
			setIgnoreAccountSetting(true);
			
			accountBox.setAllowMultipleSelection(false);
			accountBox.setNeedsTwoSections(true);
			
			Bundle argumentsBundle = getArguments();
			if (argumentsBundle != null) {
				if (argumentsBundle.containsKey("EXTRA_TRANSACTION_FROM_ACCOUNT")) {
					Account account = (Account)argumentsBundle.get("EXTRA_TRANSACTION_FROM_ACCOUNT");
					setTransactionFromAccount(account);
				}
			}
			
			view = accountBox;
			
		} else if (customFormOptionName.equals("amount")) {
            // For transfers the amount starts in the default currency with conversion switched
            // off. The account changes above can turn the currency buttons back on.
            amountBox.setIsCurrencyButtonActive(false);
            amountBox.setIsCurrencyConvertionDeprecated(true);
            amountBox.setFromCurrency(ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency());
            amountBox.updateTransferTitles();
            
        } else if (option.getOptionName().equals("dateAndTime")) {
            // Date and time are shown; the receive part is hidden.
            dateBox.setShowDate(true);
            dateBox.setShowTime(true);
            dateBox.setShowReceivePart(false);

            view = dateBox;
            
        } else if (option.getOptionName().equals("useAttachInForm")) {
			// Attachments are hidden for transfers.
			attachBox.setVisibility(View.GONE);
			view = attachBox;
		}
		
		return view;
	}
	
}
