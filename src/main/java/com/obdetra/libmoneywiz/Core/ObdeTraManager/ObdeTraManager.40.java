package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.os.Handler;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NSNotification;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObdeTraManager implements NotificationObserver {

	public DataAccessor dataAccessor;
	private Handler handler;

	public Account editLoanAccount(Account account, String accountName, String accountNotes, Double startingAmount,
			String currencyName, int accountIconType, Long accountColorId, boolean shouldHideAccount, boolean shouldClose,
			List<Budget> budgetsVisibility, boolean addToAllBudgets, String accountNumber, List<CreditCard> creditCardsList,
			Double creditLimit, boolean isReconciled, double apr, int durationMonths, Date startDate,
			Date firstPaymentDueDate, Account accountPayments, Category categoryPrincipal, Category categoryInterest,
			String payeeName, int paymentPlanType, ArrayList<PaymentPlanItem> paymentPlanItems,
			boolean enablePaymentReminder, boolean includeOverdueItems) {
		
		// Saving and notifications stay off while the account, plan, items and handler are
		// updated, so observers and the store see one finished change; both are turned back on
		// before the single saveData call.
		this.disableDataSaving();
		this.disableNotifications();
		
	// editAccount receives the loan amount with a minus sign
		Double loanAmount = -startingAmount;
		this.editAccount(account, accountName, accountNotes, loanAmount, 0.0, 0.0, 0,
				0, currencyName, shouldHideAccount, shouldClose, budgetsVisibility, addToAllBudgets, accountColorId,
				accountNumber, creditCardsList, creditLimit, isReconciled, enablePaymentReminder, includeOverdueItems);
		
		Category interestCategory = null;
		
		// A missing interest category falls back to the expense "others" category, so the plan and
		// the scheduled split always get an interest category id.
		if (categoryInterest == null) 
			interestCategory = this.getExpenseOthersCategory();
		else
			interestCategory = categoryInterest;
				
		PaymentPlan paymentPlan = account.getPaymentPlan();
		
	// check payee param 	
		if (payeeName != null && payeeName.trim().length() > 0) {
            
			Payee payee = null;
            payeeName = payeeName.trim();
			payee = DatabaseLayer.getSharedLayer().getPayeeWithName(account.getUser(), payeeName);
            
			// Notifications are briefly re-enabled so the creation of a new payee is announced,
			// then disabled again for the rest of the edit.
			if (payee == null) {
                this.enableNotifications();
                payee = this.createPayeeForUser(account.getUser(), payeeName);
				this.disableNotifications();				
			}
			
			paymentPlan.setPayeeId(payee.getId());
        }
        
	// principal amount and credit limit both hold the loan amount
		paymentPlan.setPrincipalAmount(startingAmount);
		account.setCreditLimit(startingAmount);
		
		paymentPlan.setApr(apr);
		paymentPlan.setDurationMonths(durationMonths);
		paymentPlan.setStartDate(startDate);
		paymentPlan.setFirstDueDate(firstPaymentDueDate);
		account.setCurrencyName(currencyName);
		// accountPayments and categoryPrincipal are dereferenced here unconditionally, so a null
		// accountPayments fails before the later null check on it is reached.
		paymentPlan.setAccountPaymentsId(accountPayments.getId());
		paymentPlan.setCategoryPrincipalId(categoryPrincipal.getId());
		paymentPlan.setCategoryInterestId(interestCategory.getId());
		paymentPlan.setPlanType(paymentPlanType);
		
	// PaymentPlanItems
		if (paymentPlanItems != null) {
			// The loop walks the plan's own stored items, not the paymentPlanItems argument, which
			// only gates whether the loop runs.
			for (PaymentPlanItem item : account.getPaymentPlan().getPaymentPlanItems()) {
				item.setPaymentPlanId(paymentPlan.getId());
				this.updateEntity(item);
			}		
		}
		
	// save all
		this.updateEntity(paymentPlan);
		this.updateEntity(account);
		
		boolean scheduledTransactionCreated = false;
		
	// scheduled transaction
		if (accountPayments != null) {
			// index of the first unpaid item, or of the last item when all are paid
			int paidItems = -1;
			
			if (paymentPlanItems != null) {
				for (PaymentPlanItem item : paymentPlanItems)
				{
					paidItems++;
					
					if (!item.getPaid()) break;
				}
			}
			
			// A new scheduled transfer is created only when the account has none yet; an existing
			// handler is kept and just relinked to the plan below.
			if ((paidItems != -1) && (account.getScheduledTransferTransactionHandler() == null)) {
				PaymentPlanItem nextItem = paymentPlanItems.get(paidItems);
				
				List<Category> categories = new ArrayList<Category>();
				categories.add(categoryPrincipal);
				categories.add(interestCategory);
				List<Double> amounts = new ArrayList<Double>();
				amounts.add(nextItem.getPrincipalAmount());
                amounts.add(nextItem.getInterestAmount());
				
				// The repeat count is the number of items from the next unpaid one to the end,
				// e.g. 12 items with 3 paid gives index 3 and 12 - 3 = 9 payments.
				ScheduledTransactionHandler schHandler = this.createScheduledTransferTransactionForAccount(
						accountPayments, account, true, nextItem.getDate(), 1, 2, paymentPlanItems.size() - paidItems, 
						AppDelegate.getContext().getResources().getString(R.string.LBL_LOAN_PAYMENT), "", categories, amounts,
						-nextItem.getPaymentAmount(), currencyName, 0.0, true, null, null);
			
				account.setScheduledTransferTransactionHandlerId(schHandler.getId());
				
				increaseScheduledTransactionWaitingExecuteCount(schHandler);
                scheduledTransactionCreated = true;
			}
		}
	// link the scheduled transfer handler to the payment plan
		ScheduledTransactionHandler sheduledTransactionHandler = account.getScheduledTransferTransactionHandler();
		
		if (sheduledTransactionHandler != null) {
			sheduledTransactionHandler.setPaymentPlanId(account.getPaymentPlanId());
			this.updateEntity(sheduledTransactionHandler);
		}
		
		// Notifications are enabled before data saving so the events posted after saveData are
		// delivered.
		this.enableNotifications();
		this.enableDataSaving();

		this.saveData();
		
		this.postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);		
		// The payment plan change is handed to the sync path directly instead of being posted as a
		// notification.
		this.syncOnPaymentPlanChanged(new NSNotification("MWM_EVENT_PAYMENTPLAN_CHANGED", paymentPlan));
		
		// The creation event is posted only when this call made the handler, not when one already
		// existed.
		if (scheduledTransactionCreated) {
            this.postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED", 
            	account.getScheduledTransferTransactionHandler());
		}
		return account;
	}

	public Transaction editReconcileTransaction(Transaction transaction, Account account, String description,
			String notes, Double amount, Date date) {

		// Reconcile transactions are left unchanged; the argument is returned as is.
		Log.i("message","Reconcile transaction cant be edited");

		return transaction;
	}

	public Transaction editRefundTransaction(Transaction transaction, Transaction linkedTransaction, Account account,
			String description, String payeeName, String originalCurrency, Double originalExchangeRate, Double originalAmount, Double amount,
			Double fee, Date date, List<Category> categories, List<Double> categoriesAmounts, String accountCheckbookNumber,
			List<Image> images, String notes, ArrayList<String> tags, String investmentSymbol) {

		Boolean isTransactionReconciled = false;
        Boolean becameNegativeTransaction = false;
		
		// The prior state is serialized before any field changes, so it reflects the transaction
		// as it was before this edit.
		transaction.saveObjectDataXML();
		
		transaction.setTransactionType("RefundTransaction");
		
		if (accountCheckbookNumber == null) accountCheckbookNumber = "";
		accountCheckbookNumber = accountCheckbookNumber.trim();

		// Status 1 marks a reconciled transaction; its amount is then left out of the account
		// balance on both removal and re-adding.
		if (transaction.getStatus() == 1) {
			isTransactionReconciled = true;
		}

		List<TransactionBudgetLink> budgetsLinksArray = transaction.budgetsLinks();
		
		// Each link is detached from its current budget, or from its past-periods budget when it
		// has no current one.
		for (TransactionBudgetLink budgetTransactionLink : budgetsLinksArray) {
			if (budgetTransactionLink.getBudget() != null) {
                this.removeTransaction(transaction, budgetTransactionLink.getBudget());
            } else {
                if (budgetTransactionLink.getPastPeriodsBudget() != null) {
                    this.removeTransaction(transaction, budgetTransactionLink.getPastPeriodsBudget());
                }
            }
		}

		for (TransactionBudgetLink budgetLink : budgetsLinksArray) {
            Budget budget = budgetLink.getBudget();
            
            if (budget != null) {
                this.removeTransaction(transaction, budget);
            }
        }
		
		Account oldTransactionAccount = transaction.getAccount();
		Boolean wasBallanceNegative = false;
		Boolean isBallanceBecomeNegativeAfterRemove = false;
        
		if (transaction.getAccount().getBallance() < 0.0) {
            wasBallanceNegative = true;
        } else {
            wasBallanceNegative = false;
        }

		if (!isTransactionReconciled) {
			// Removing the old effect undoes amount minus fee, e.g. balance 100, amount 30, fee 2
			// gives 100 - 30 + 2 = 72.
			double newBallance = transaction.getAccount().getBallance() - transaction.getAmount() + transaction.getFee();

			// A balance counts as negative only below the small tolerance, so rounding residue
			// near zero does not trigger the negative event.
			if ((transaction.getAccount().getBallance() >= -0.0010000000474974513) && (newBallance < -0.0010000000474974513)) {
                isBallanceBecomeNegativeAfterRemove = true;
            } else {
                isBallanceBecomeNegativeAfterRemove = false;
            }

            Account transactionAccount = transaction.getAccount();
            transactionAccount.setBallance(newBallance);
            this.updateEntity(transactionAccount);
		
        } else {
            isBallanceBecomeNegativeAfterRemove = false;
        }

		// When the account changed, the transaction moves between the accounts' histories before
		// the new values are written, so the re-add below hits the new account's balance.
		if (transaction.getAccount().getId().longValue() != account.getId().longValue()) {
			transaction.getAccount().removeTransactionsHistoryObject(transaction);
			account.addTransactionsHistoryObject(transaction);

			transaction.setAccount(account);
			this.updateEntity(transaction);
		}
        
		transaction.setDesc(description);
		// An empty or null payee name clears the payee; an unknown name creates a new payee for
		// the account's user.
		if (payeeName != null && payeeName.length() > 0) {
			Payee payeePtr = transaction.getAccount().getUser().findPayeeWithName(payeeName);
			if (payeePtr == null) {
				payeePtr = this.createPayeeForUser(transaction.getAccount().getUser(), payeeName);
			}

			transaction.setPayee(payeePtr);
		} else {
			transaction.setPayee(null);
		}
		transaction.setOriginalCurrency(originalCurrency);
		transaction.setOriginalExchangeRate(originalExchangeRate);
		transaction.setOriginalAmount(originalAmount);
		transaction.setAmount(amount);
		transaction.setFee(fee);
		transaction.setNotes(notes);
		transaction.setInvestmentSymbol(investmentSymbol);
		transaction.setMarkedAsNewSinceDate(null);

		this.setTagsNames(tags, transaction, true);
        
		transaction.setDate(date);
		transaction.setCheckbookChartNumber(accountCheckbookNumber);
		// Existing category links are removed first so the new categories replace rather than add
		// to them.
		this.dataAccessor.removeAllCategoriesFromTransaction(transaction);

		double categoriesSum = 0;
		for (int index = 0; index < categoriesAmounts.size(); index++) {
			categoriesSum += categoriesAmounts.get(index);
		}

		this.dataAccessor.addCategories(categories, categoriesAmounts, transaction);
		this.dataAccessor.setImagesObjects(images, transaction);

		if (!isTransactionReconciled) {
			// The new amount is applied net of fee to the transaction's current account, which is
			// the new one if it moved.
			double newBallance = transaction.getAccount().getBallance() + transaction.getAmount() - transaction.getFee();

			if (transaction.getAccount().getBallance() >= -0.0010000000474974513
					&& newBallance < -0.0010000000474974513) {
				becameNegativeTransaction = true;
			}

            Account transactionAccount = transaction.getAccount();
            transactionAccount.setBallance(newBallance);
            this.updateEntity(transactionAccount);
		}

		this.updateEntity(transaction);

		this.postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", transaction);

		if (isTransactionReconciled == false)
		{
			// After a move both accounts get a balance-changed event; the old account's negative
			// event needs the removal to cross below the tolerance and the old balance not to have
			// been negative before.
			if (oldTransactionAccount.getId().longValue() != account.getId().longValue()) {
                this.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", transaction.getAccount());
                
                if (becameNegativeTransaction) {
                    this.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", transaction.getAccount());
                }

                this.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", oldTransactionAccount);
                
                if (isBallanceBecomeNegativeAfterRemove && (!wasBallanceNegative)) {
                    this.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", oldTransactionAccount);
                }

            } else {
                this.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", transaction.getAccount());
                
                if (becameNegativeTransaction && (!wasBallanceNegative)) {
                    this.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", transaction.getAccount());
                }
            }
		}

		// A failed save returns null even though the entity changes and notifications have already
		// happened.
		if (saveData()) {
			return transaction;
		} else {
			return null;
		}

	}

	/**
	 * This overload runs the full refund edit, then updates the symbol data on the same
	 * transaction.
	 */
	public Transaction editRefundTransaction(Transaction transaction, Transaction linkedTransaction, Account account,
			String description, String payeeName, String originalCurrency, Double originalExchangeRate, Double originalAmount, Double amount,
			Double fee, Date date, List<Category> categories, List<Double> categoriesAmounts, String accountCheckbookNumber,
			List<Image> images, String notes, ArrayList<String> tags, String investmentSymbol, String symbol, Double symbolAmount) {

		editRefundTransaction(transaction, linkedTransaction, account, description,
				payeeName, originalCurrency, originalExchangeRate, originalAmount, amount, fee, date, categories, categoriesAmounts,
				accountCheckbookNumber, images, notes, tags, investmentSymbol);

		_updateTransactionSymbol(transaction, symbol, symbolAmount);

		return transaction;
	}

	public List<Transaction> editSplitedDepositTransaction(Transaction trans, List<Account> accounts, List<Double> accountAmounts,
			String description, String payeeName, String originalCurrency, Double originalExchangeRate, Double originalAmount,
			Double amount, String accountCheckbookNumber, Double fee, Date date, List<Category> categories, List<Double> categoriesSums,
			String notes, List<Image> images, String investmentSymbol, ArrayList<String> tags,
			String symbol, String symbolNotes, Double symbolAmount) {

		// With one target account the deposit is edited in place if it already is a deposit;
		// otherwise it is deleted and recreated as a deposit.
		if ((accounts != null) && (accounts.size() == 1)) {

			Transaction newTransaction = null;
			
			if (!trans.getTransactionType().equals("DepositTransaction")) {
				
				this.deleteTransactionWithBalanceRecalculation(trans);
				
				this.createDepositTransactionForAccount(accounts.get(0), null, description,
						payeeName, originalCurrency, originalExchangeRate, originalAmount, amount, fee, date, categories,
						categoriesSums, notes, images, investmentSymbol, tags, symbol, symbolNotes, symbolAmount);
				
				this.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", accounts.get(0));
			
			} else {
			
				newTransaction = this.editDepositTransaction(trans, accounts.get(0), description,
						payeeName, originalCurrency, originalExchangeRate, originalAmount, amount, fee, date, categories,
						categoriesSums, notes, images, investmentSymbol, tags, symbol, symbolNotes, symbolAmount);
			}
			
			List<Transaction> result = new ArrayList<Transaction>();
			// When a non-deposit is recreated, newTransaction stays null, so the returned list
			// holds a single null.
			result.add(newTransaction);
			
			return result;
			
		} else {
		
			// With several accounts, or a null list, the old transaction is deleted first and a
			// new split deposit is created.
			this.deleteTransactionWithBalanceRecalculation(trans);
		
			List<Transaction> result = this.createSplitedDepositTransactionForAccounts(accounts, null, accountAmounts,
					description, payeeName, originalCurrency, originalExchangeRate, originalAmount, amount,
					accountCheckbookNumber, fee, date, categories, categoriesSums,
					notes, images, investmentSymbol, tags, symbol, symbolNotes, symbolAmount);
			
			return result;
		}
	}
	
	public List<Transaction> editSplitedRefundTransaction(Transaction trans, Transaction linkedTrans, List<Account> accounts, List<Double> accountAmounts,
			String description, String payeeName, String originalCurrency, Double originalExchangeRate, Double originalAmount,
			Double amount, String accountCheckbookNumber, double fee, Date date, List<Category> categories, List<Double> categoriesSums,
			String notes, List<Image> images, String investmentSymbol, ArrayList<String> tags,
			String symbol, String symbolNotes, Double symbolAmount) {
		
		if ((accounts != null) && (accounts.size() == 1)) {
			
			Transaction newTransaction = this.editRefundTransaction(trans, linkedTrans, accounts.get(0), description, payeeName, originalCurrency,
					originalExchangeRate, originalAmount, amount, fee, date, categories, categoriesSums,
					notes, images, investmentSymbol, tags, symbol, symbolNotes, symbolAmount);
			
			List<Transaction> result = new ArrayList<Transaction>();
			result.add(newTransaction);
			
			return result;
			
		} else {
			
			this.deleteTransactionWithBalanceRecalculation(trans);
			
			List<Transaction> result = this.createSplitedRefundTransactionForAccounts(accounts, accountAmounts, linkedTrans,
					description, payeeName, originalCurrency, originalExchangeRate, originalAmount, amount,
					accountCheckbookNumber, fee, date, categories, categoriesSums, notes, images, investmentSymbol, tags, symbol,
					symbolNotes, symbolAmount);
			
			return result;
		}		
	}
	
	public List<Transaction> editSplitedWithdrawTransaction(Transaction trans, List<Account> accounts, List<Double> accountAmounts,
			String description, String payeeName, String originalCurrency, Double originalExchangeRate, Double originalAmount,
			Double amount, String accountCheckbookNumber, Double fee, Date date, List<Category> categories, List<Double> categoriesSums,
			String notes, List<Image> images, String investmentSymbol, ArrayList<String> tags,
			String symbol, String symbolNotes, Double symbolAmount) {
		
		// accounts is read without a null check here, unlike the deposit and refund variants.
		if (accounts.size() == 1) {

			Transaction newTransaction = null;
			
			if (!trans.getTransactionType().equals("WithdrawTransaction")) {
				
				this.deleteTransactionWithBalanceRecalculation(trans);
				
				// The original amount and exchange rate are passed in this order to
				// createWithdrawTransactionForAccount, reversed from the other calls.
				newTransaction = this.createWithdrawTransactionForAccount(accounts.get(0), null, description,
						payeeName, originalCurrency, originalAmount, originalExchangeRate, amount, fee, date, categories,
						categoriesSums, notes, images, investmentSymbol, tags, 
						symbol, symbolNotes, symbolAmount);
				
				this.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", accounts.get(0));
			
			} else {
			
				newTransaction = this.editWithdrawTransaction(trans, accounts.get(0), description,
						payeeName, originalCurrency, originalExchangeRate, originalAmount, amount, 
						accountCheckbookNumber, fee, date, categories,
						categoriesSums, notes, images, investmentSymbol, tags, symbol, symbolNotes, symbolAmount);
			}

			List<Transaction> result = new ArrayList<Transaction>();
			result.add(newTransaction);
			
			return result;
			
		} else {
		
			List<Transaction> result = this.createSplitedWithdrawTransactionForAccounts(accounts, null, accountAmounts,
					description, payeeName, originalCurrency, originalExchangeRate, originalAmount, amount,
					accountCheckbookNumber, fee, date, categories, categoriesSums,
					notes, images, investmentSymbol, tags, symbol, symbolNotes, symbolAmount);
			
			// The refund links are copied to the first new split transaction before the old
			// withdraw is deleted, so they survive its deletion.
			if (trans.getTransactionType().equals("WithdrawTransaction")) {

				Transaction transaction = result.get(0);
					
			// move the refund links to the new transaction
				transaction.addRefundTransactionsLinks(trans.refundTransactionsLinks());
			
				for (WithdrawRefundTransactionLink link : transaction.refundTransactionsLinks()) {
					this.postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", link.refundTransaction());
				}
				
			}
			
			// Here the old transaction is deleted only after the split is created, unlike the
			// deposit and refund variants.
			this.deleteTransactionWithBalanceRecalculation(trans);
			
			return result;
		}		
	}
	
	public boolean editSyncPayeeWithSyncCommand(SyncCommandDTO syncCommand) {

		// The object data dictionary is parsed only when not already valid.
		if (!syncCommand.objectDataDictValid) {
			syncCommand.parseObjectDataXML();
		}

		String objectGID = (String) syncCommand.objectDataDict.get("objectGID");
		String name = (String) syncCommand.objectDataDict.get("name");

		Payee payee = (Payee) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);

		// A payee GID not found locally is reported as failure instead of creating the payee.
		if (payee == null) {
			return false;
		}

		payee = this.updatePayee(payee, name);

		return payee != null;
	}

	public Transaction editTransferBudgetTransaction(Transaction trans, Budget budgetFrom, Budget budgetTo,
			String description, String notes, Double amount, Double originalAmount, Double fee, Date date,
			ArrayList<Image> images) {
		
		trans.saveObjectDataXML();
		
		// Only a changed date is checked; the edit stays in place when the old and new dates fall
		// in the same period of both budgets.
		long delta = (trans.getDate().getTime() - date.getTime());
		boolean datesAreAcurate = true;
		
		if (delta != 0) {

			int periodFromOld = trans.getBudgetFrom().periodNumberForDate(trans.getDate());
			int periodFromNew = trans.getBudgetFrom().periodNumberForDate(date);
			datesAreAcurate = (periodFromOld == periodFromNew);
			
			if (datesAreAcurate) {
				int periodToOld = trans.getBudgetTo().periodNumberForDate(trans.getDate());
				int periodToNew = trans.getBudgetTo().periodNumberForDate(date);
				datesAreAcurate = (periodToOld == periodToNew);			
			} 
		}
		
		// A different budget on either side, or a date moving to another period, deletes and
		// recreates the transfer so both budgets are rebalanced.
		if (!safeEquals(trans.getBudgetFrom(), budgetFrom) || 
				!safeEquals(trans.getBudgetTo(), budgetTo) ||
				(!datesAreAcurate)) {
			
			this.deleteTransactionWithBalanceRecalculation(trans);
			
			Transaction transaction = this.createTransferTransactionFromBudget(budgetFrom, budgetTo,
					description, notes, amount, originalAmount, fee, date, images);

			return transaction;
		}

		// In the in-place path originalAmount is ignored; only the amount, text, date, fee,
		// budgets and images are updated.
		trans.setAmount(amount);
		trans.setDesc(description);
		trans.setDate(date);
		trans.setNotes(notes);
		trans.setFee(fee);
		
		trans.setSenderBudgetId(budgetFrom.getId());
		trans.setRecipientBudgetId(budgetTo.getId());
		
		this.dataAccessor.setImagesObjects(images, trans);
	// save data
		this.updateEntity(trans);
		
		this.postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", trans);
		this.postNotificationName("MWM_EVENT_BUDGET_CHANGED", budgetFrom);
		this.postNotificationName("MWM_EVENT_BUDGET_CHANGED", budgetTo);
		
		if (saveData()) {
			return trans;
		}
		else {
			return null;
		}
	}
}
