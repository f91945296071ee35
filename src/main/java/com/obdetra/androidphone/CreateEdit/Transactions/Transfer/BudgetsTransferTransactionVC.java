/*
 * Runs a step-by-step form that moves money between two budgets. It reuses the general transaction
 * form from TransactionsStepsVC but hides payee, category and tag, and swaps the account field for
 * a budget field with from and to sections. Selections made in that field, or through the setters,
 * land in transactionFromBudget and transactionToBudget, which drive the amount field's currencies
 * and a generated "transfer between" description. validateFields checks each side's last-selected
 * budget, the two currencies and the date. tapDone then creates or edits the transfer through the
 * shared manager and dismisses the form, while budget-deletion events prune selections or close
 * the screen.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Transfer;

import android.view.View;
import android.view.ViewGroup;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.TransactionsStepsVC;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionBudgetField;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDescriptionField;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class BudgetsTransferTransactionVC extends TransactionsStepsVC {
	
	/**
	 * Set true only while setTransactionToEdit writes the from and to amounts, and reset to false
	 * right after that block.
	 */
	private boolean fromAmountWasChanged;
	/**
	 * Once true, the two budget setters stop overwriting the description with generated text; it
	 * is set when an edited or duplicated transaction carries a description other than the default
	 * "transfer from" text. dialogFieldDidChanged does not consult it.
	 */
	private boolean isDescriptionChangedByUser;
	/**
	 * Last budget chosen on each side; dialogFieldDidChanged only assigns them when that side has
	 * a selection, so an emptied side keeps its previous value.
	 */
	private Budget transactionFromBudget;
	private Budget transactionToBudget;
	
	public BudgetsTransferTransactionVC() {
		super();
		// Analytics screen name is recorded once, when the form is constructed.
		AppDelegate.getAnalyticsTracker().setScreenName("New Transaction / Budget Transfer");
	}
	
	@Override
	protected void setupNotificationObservers() {
		super.setupNotificationObservers();
		// The form lists budgets, not accounts, so the account-deletion event is swapped for the
		// budget-deletion event that notifDetected handles.
		ObdeTraManager.removeObserver(this, "MWM_EVENT_ACCOUNT_DELETED");
		ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DELETED");
	}
	
	@Override
	protected void customizePage(ViewGroup container, int step) {
		super.customizePage(container, step);
		payeeBox.setVisibility(View.GONE);
		categoryBox.setVisibility(View.GONE);
		tagBox.setVisibility(View.GONE);
		// Clears the category selection so the hidden field carries no value into the transfer.
		categoryBox.setSelectedCategories(null);
		if (accountBox != null) {
			// Registering this form as listener makes dialogFieldDidChanged run on each budget
			// pick; two sections give separate from and to lists.
			accountBox.setDialogFieldListener(this);
			accountBox.setAllowMultipleSelection(false);
			accountBox.setNeedsTwoSections(true);
		}
		setIgnoreAccountSetting(true);
		// A new transfer defaults to the current date and time.
		setTransactionDate(new Date());
	}

	@Override
	protected void initFields() {
		super.initFields();
		// Must run after super.initFields so the budget picker replaces the account field the base
		// form created.
		accountBox = new TransactionBudgetField(getActivity(), null);
		amountBox.setIsCurrencyButtonActive(false);
		amountBox.updateTransferTitles();
	}

	@Override
	public ArrayList<StringHistoryItem> transactionDescriptionFieldNeedItems(
			TransactionDescriptionField field) {
		// Description suggestions come from the budget's past transfer descriptions; when the
		// current transaction account is not a Budget, no list is offered.
		if (getTransactionAccount() != null && getTransactionAccount() instanceof Budget) {
            Budget account = (Budget) getTransactionAccount();
            return new ArrayList<StringHistoryItem>(account.filteredHistoryStringsArray(null, account.lastUsedTransferDescsArray()));
        }
		return null;
	}
	
	@Override
	public void dialogFieldDidChanged(DialogFieldView field) {
		super.dialogFieldDidChanged(field);
		if (field == accountBox) {
			// Copied so removeAll below edits only this local list and not the user's budget list.
			ArrayList<Budget> allAccounts = new ArrayList<Budget>(ObdeTraManager.sharedManager().getUser().getBudgets());
			// with exactly two budgets, the empty side is filled with the other budget
			if (allAccounts.size() == 2) {
				if (accountBox.getSelectedAccounts() == null || accountBox.getSelectedAccounts().size() == 0) {
					if (accountBox.getSelectedToAccounts() != null && accountBox.getSelectedToAccounts().size() > 0) {
						allAccounts.removeAll(accountBox.getSelectedToAccounts());
					}
					accountBox.setSelectedAccounts(allAccounts);
				} else if (accountBox.getSelectedToAccounts() == null ||
						accountBox.getSelectedToAccounts().size() == 0) {
					if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 0) {
						allAccounts.removeAll(accountBox.getSelectedAccounts());
					}
					accountBox.setSelectedToAccounts(allAccounts);
				}
			}
			if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 0) {
				// The last selected element counts as the chosen budget, the same rule
				// validateFields and tapDone use.
				transactionFromBudget = (Budget) accountBox.getSelectedAccounts().get(accountBox.getSelectedAccounts().size() - 1);
			}
			if (transactionFromBudget != null) {
				amountBox.setFromCurrency(transactionFromBudget.getCurrencyName());
			}
			if (accountBox.getSelectedToAccounts() != null && accountBox.getSelectedToAccounts().size() > 0) {
				transactionToBudget = (Budget) accountBox.getSelectedToAccounts().get(accountBox.getSelectedToAccounts().size() - 1);
			}
			if (transactionToBudget != null) {
				amountBox.setToCurrency(transactionToBudget.getCurrencyName());
			}
			if (transactionFromBudget != null && transactionToBudget != null) {
			    // The description is regenerated on every field change whenever both sides are
			    // known.
			    descriptionBox.setTransactionDescription(getResources().getString(R.string.TRANSFER_BETWEEN_A_B, transactionFromBudget.getName(), transactionToBudget.getName()));
			}
		}
		// Runs after every dialog change, not only budget changes.
		dateBox.setShowReceivePart(false);
	}

	@Override
	protected boolean isUsingAccountSection() {
		// The budget field supplies both sides, so the base form's account sections stay unused.
		return false;
	}

	@Override
	protected boolean isUsingToAccountSection() {
		return false;
	}

	/**
	 * The budget field holds budgets on both sides, so there is no source account.
	 */
	@Override
	protected com.obdetra.libmoneywiz.Core.CoreData.Account getTransactionFromAccount() {
		return null;
	}

	@Override
	protected Set<View> validateFields() {
		// Starts from the base form's invalid views and adds the budget-specific ones.
		Set<View> result = super.validateFields();
		Budget fromBudget = null;
		Budget toBudget = null;
		if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 0) {
			fromBudget = (Budget) accountBox.getSelectedAccounts().get(accountBox.getSelectedAccounts().size() - 1);
		}
		if (accountBox.getSelectedToAccounts() != null && accountBox.getSelectedToAccounts().size() > 0) {
			toBudget = (Budget) accountBox.getSelectedToAccounts().get(accountBox.getSelectedToAccounts().size() - 1);
		}
		if (accountBox.getSelectedToAccounts() == null || accountBox.getSelectedToAccounts().size() == 0) {
			// A missing "to" budget flags the budget field; a missing "from" budget is caught by
			// the date check below, which flags the date field.
			result.add(accountBox.getViewForDataValidator());
		}
		if (fromBudget != null && toBudget != null) {
			// The amount field's own validity is checked only when the two budgets use different
			// currencies.
			if (!fromBudget.getCurrencyName().equals(toBudget.getCurrencyName())) {
				if (!amountBox.isValid()) {
					result.add(amountBox);
				}
			}
		}
		Date date = dateBox.getTransactionDate();
		// Rejects a date before either budget's start date, e.g. a date on the 5th for a budget
		// that starts on the 10th.
		if (fromBudget == null || DateHelper.isDateEarlierThanDate(date,fromBudget.getStartDate()) ||
				toBudget == null || DateHelper.isDateEarlierThanDate(date, toBudget.getStartDate())){
			result.add(dateBox);
		}
		return result;
	}
	
	@Override
	protected void tapDone(int stepNumber) {
		Double toAmount = amountBox.getExchangeRate();
		Budget fromBudget = null;
        Budget toBudget = null;
        if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 0) {
            fromBudget = (Budget) accountBox.getSelectedAccounts().get(accountBox.getSelectedAccounts().size() - 1);
        }
        if (accountBox.getSelectedToAccounts() != null && accountBox.getSelectedToAccounts().size() > 0) {
            toBudget = (Budget) accountBox.getSelectedToAccounts().get(accountBox.getSelectedToAccounts().size() - 1);
        }
      
        Double fromAmount = amountBox.getFromAmount();
        // Passed as zero to both the create and the edit call.
        Double steelingAmount = 0.0;
        
        if (com.obdetra.libmoneywiz.AppDelegate.getContext() != null)
            com.obdetra.libmoneywiz.AppDelegate.setContext(getActivity());

        // When a scheduled transaction is set, nothing is created or edited; the form only
        // dismisses.
        if (scheduledTransactionToExecute == null)
        	
    	{
            if (!isEditMode())
            {
                Transaction transaction =    ObdeTraManager.sharedManager().createTransferTransactionFromBudget(fromBudget, 
                		toBudget, descriptionBox.getTransactionDescription(), 
                		notesBox.getNotes(), fromAmount, toAmount, steelingAmount, 
                		dateBox.getTransactionDate(), attachBox.getImagesArray());
                // A transfer saved as pending shows the one-time pending help.
                if (transaction.getStatus().intValue() == Transaction.TransactionStatusEnum.TransactionStatusPending)
                {
                    showPendingTransactionHelpOnceInWindow();
                }
            }
            else
            {
                // Edit mode updates the existing transaction with the same values a new transfer
                // would get.
                ObdeTraManager.sharedManager().editTransferBudgetTransaction(
                		getTransactionToEdit(), fromBudget, toBudget, descriptionBox.getTransactionDescription(), 
                		notesBox.getNotes(), fromAmount, toAmount, steelingAmount, 
                		dateBox.getTransactionDate(), attachBox.getImagesArray());
            }
        }
        dismiss();
	}

	@Override
	protected boolean showSymbolBox() {
		return false;
	}

	@Override
	public void setScheduledTransactionToExecute(
			ScheduledTransactionHandler stTransaction) {}

	@Override
	public void setTransactionFromBudget(Budget budget) {
	    transactionFromBudget = budget;
	    // A single budget is wrapped in a one-element list for the field; null clears the from
	    // side.
	    if (budget != null) {
	        ArrayList<Budget> accounts = new ArrayList<Budget>();
	        accounts.add(budget);
	        accountBox.setSelectedAccounts(accounts);
	        amountBox.setFromCurrency(budget.getCurrencyName());
	    } else {
	        accountBox.setSelectedAccounts(null);
	    }
	    computeCheckBookEnable();
		List<Budget> allAccounts = ObdeTraManager.sharedManager().getUser().getBudgets();
		int fromIndex = allAccounts.indexOf(transactionFromBudget);
		// With exactly two budgets the other side is implied: index 0 picks index 1 and index 1
		// picks index 0. A from budget missing from the list leaves the to side untouched.
		if (allAccounts.size() == 2 && fromIndex >= 0) {
			setTransactionToBudget(allAccounts.get(1 - fromIndex));
		}
		if (!isDescriptionChangedByUser && transactionFromBudget != null && transactionToBudget != null) {
          descriptionBox.setTransactionDescription(getResources().getString(R.string.TRANSFER_BETWEEN_A_B, transactionFromBudget.getName(), transactionToBudget.getName()));
        }
	}

	public Budget getTransactionFromBudget() {
		return transactionFromBudget;
	}
	
	public void setTransactionToBudget(Budget budget) {
		transactionToBudget = budget;
		// Unlike the from setter, this never auto-fills the opposite side.
		if (budget != null) {
	        ArrayList<Budget> accounts = new ArrayList<Budget>();
	        accounts.add(budget);
	        accountBox.setSelectedToAccounts(accounts);
	        amountBox.setToCurrency(budget.getCurrencyName());
	    } else {
	        accountBox.setSelectedToAccounts(null);
	    }
		if (!isDescriptionChangedByUser && transactionFromBudget != null && transactionToBudget != null) {
          descriptionBox.setTransactionDescription(getResources().getString(R.string.TRANSFER_BETWEEN_A_B, transactionFromBudget.getName(), transactionToBudget.getName()));
        }
	}

	@Override
	public void setTransactionToEdit(Transaction transaction) {
		final Transaction trs = transaction;
        descriptionBox.setTransactionDescription(trs.getDesc());
        // These setter calls may replace the description just set with generated text; the branch
        // below decides the final description.
        setTransactionFromBudget(trs.getBudgetFrom());
        setTransactionToBudget(trs.getBudgetTo());
        ArrayList<Budget> accounts = new ArrayList<Budget>();
        accounts.add(trs.getBudgetFrom());
        accountBox.setSelectedAccounts(accounts);
        ArrayList<Budget> accountsTo = new ArrayList<Budget>();
        if (trs.getBudgetTo() != null) {
        	accountsTo.add(trs.getBudgetTo());
        }
        accountBox.setSelectedToAccounts(accountsTo);
        setTransactionFromBudget(trs.getBudgetFrom());
        setTransactionToBudget(trs.getBudgetTo());
        // A stored description equal to the default "transfer from A" text is upgraded to
        // "transfer between A and B"; any other text is kept and locked against regeneration.
        if (trs.getDesc().equals(String.format(getResources().getString(R.string.TRANSFER_FROM_A), trs.getBudgetFrom().getName()))) {
          descriptionBox.setTransactionDescription(String.format(getResources().getString(R.string.TRANSFER_BETWEEN_A_B), trs.getBudgetFrom().getName(), trs.getBudgetTo().getName()));
        } else {
          descriptionBox.setTransactionDescription(trs.getDesc());
          isDescriptionChangedByUser = true;
        }
        fromAmountWasChanged = true;
        // The stored amount can be negative, so both sides are shown as magnitudes; e.g. amount
        // -100 at rate 0.9 gives from 100 and to 90.
        amountBox.setFromAmount(Math.abs(-trs.getAmount() * 1.0));
        amountBox.setFromCurrency(trs.getBudgetFrom().getCurrencyName());
        amountBox.setExchangeRate(trs.getCurrencyExchangeRate());
        amountBox.setToAmount(Math.abs(trs.getAmount() * trs.getCurrencyExchangeRate()));
        amountBox.setToCurrency(transactionToBudget.getCurrencyName());
        fromAmountWasChanged = false;
        notesBox.setNotes(trs.getNotes());
        dateBox.setTransactionDate(trs.getDate());
        // The date is applied again in a Runnable posted to the date view, so it runs after the
        // current UI work and the stored date stands.
        dateBox.post(new Runnable() {
			
        	@Override
        	public void run() {
        		dateBox.setTransactionDate(trs.getDate());
        	}
        });
        // The field gets its own list of the transaction's images.
        attachBox.setImagesArray(new ArrayList<>(trs.imagesArray()));
 	}
	
	@Override
	public void setTransactionToDuplicate(Transaction transaction) {
        // Duplicating pre-fills like editing but keeps the source in transactionToDuplicate, so
        // tapDone creates a new transfer.
        this.transactionToDuplicate = transaction;
        ArrayList<Budget> accountsFrom = new ArrayList<Budget>();
        accountsFrom.add(transaction.getBudgetFrom());
        accountBox.setSelectedAccounts(accountsFrom);
        ArrayList<Budget> accountsTo = new ArrayList<Budget>();
        accountsTo.add(transaction.getBudgetTo());
        accountBox.setSelectedToAccounts(accountsTo);
        setTransactionFromBudget(transaction.getBudgetFrom());
        setTransactionToBudget(transaction.getBudgetTo());
        if (transaction.getDesc().equals(String.format(getResources().getString(R.string.TRANSFER_FROM_A), transaction.getBudgetFrom().getName()))) {
            descriptionBox.setTransactionDescription(String.format(getResources().getString(R.string.TRANSFER_BETWEEN_A_B), transaction.getBudgetFrom().getName(), transaction.getBudgetTo().getName()));
        } else {
          descriptionBox.setTransactionDescription(transaction.getDesc());
          isDescriptionChangedByUser = true;
        }
        notesBox.setNotes(transaction.getNotes());
        amountBox.setFromAmount(Math.abs(transaction.getAmount() * 1.0));
        amountBox.setFromCurrency(transactionFromBudget.getCurrencyName());
        // A duplicate is dated now rather than with the source transaction's date.
        setTransactionDate(new Date());
        
        amountBox.setExchangeRate(transaction.getCurrencyExchangeRate());
        // The to amount is derived as amount times exchange rate, then shown as its magnitude.
        Double toAmount = transaction.getAmount() * transaction.getCurrencyExchangeRate();
        amountBox.setToAmount(Math.abs(toAmount));
        amountBox.setToCurrency(transactionToBudget.getCurrencyName());
        attachBox.setImagesArray(new ArrayList<>(transaction.imagesArray()));
	}
	
	@Override
	protected boolean isAccountsCurrencyTheSameAs(String currency) {
		// Only the "to" currency is compared; while either budget is unset, any currency counts as
		// matching.
		if (transactionFromBudget == null || transactionToBudget == null || 
				transactionToBudget.getCurrencyName().equals(currency)){
			return true;
		}
		return false;
	}

	@Override
	public void notifDetected(String identifier, Object sender, Object options) {
        super.notifDetected(identifier, sender, options);

		 if (identifier.equals("MWM_EVENT_BUDGET_DELETED")) {
	        	final Budget budgetDeleted = (Budget) sender;	
	        	// Selection changes from the deletion event are applied on the UI thread.
	        	getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (budgetDeleted != null) {
							
						// a transfer needs at least two budgets
						if (ObdeTraManager.sharedManager().getUser().getBudgetsCount() <= 1) {
							// With one budget or none left, no transfer is possible, so the screen
							// closes.
							getActivity().finish();
							return;
						} else {
							// The deleted budget is removed from each side and the list is written
							// back so the field shows the change.
							ArrayList<Budget> selectedArray = accountBox.getSelectedAccounts();
							if ( selectedArray != null ) {
								if (selectedArray.contains(budgetDeleted)) {
									selectedArray.remove(budgetDeleted);
									accountBox.setSelectedAccounts(selectedArray);
								}
							}
							
							selectedArray = accountBox.getSelectedToAccounts();
							if ( selectedArray != null ) {
								if (selectedArray.contains(budgetDeleted)) {
									selectedArray.remove(budgetDeleted);
									accountBox.setSelectedToAccounts(selectedArray);
								}
							}
				}
						}
				}
			});
	        	
		 }		
	}
}
