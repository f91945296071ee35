package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByAccounts;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ObdeTraManager implements NotificationObserver
{
	private  boolean isImportingData = false;

	public DataAccessor dataAccessor;
	
	/**
	 * Creates a linked pair of withdraw (sender) and deposit (recipient) transactions
	 * describing a transfer between two accounts.
	 */
	public Transaction createTransferTransactionFromAccount(Account sender, 
			Account recipient, 
			String description, 
			String memo, 
			Double fromAmount, 
			String fromAmountCurrency, 
			Double exchangeRate, 
			Double toAmount, 
			String toAmountCurrency, 
			Double fee, 
			String feeCurrency, 
			Date date, 
			Date recipientDate, 
			List<Category> categories, 
			List<Double> categoriesAmounts, 
			String payeeName, 
			List<Image> images,
			String checkbookNumber,
			ArrayList<String> tagNames)
	{
		if (checkbookNumber == null) checkbookNumber = "";
		checkbookNumber = checkbookNumber.trim();
		
		if (fromAmount == null) fromAmount = 0.0;
		fromAmount = -fromAmount;
		
		String defaultDescription = String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_BETWEEN_A_B), sender.getName(), recipient.getName());
		boolean addDescription = false;
		
		// The description is replaced only when the caller kept the default "between A and B"
		// text. Each side then gets its own "to" or "from" wording, set again before the deposit
		// is created.
		if (defaultDescription.equals(description))
		{			
			addDescription = true;

			description = String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_TO_A), recipient.getName());
		}
		
		Payee payee = null;
		
		if (payeeName != null && payeeName.trim().length() > 0)
		{
			payeeName = payeeName.trim();
			
			payee = DatabaseLayer.getSharedLayer().getPayeeWithName(sender.getUser(), payeeName);
			
			if (payee == null)
			{
				payee = createPayeeForUser(sender.getUser(), payeeName);
			}
		}
		
		// fromAmount is already negated, so the sender side is always negative and the recipient
		// side always positive whatever sign the caller passed. Example: fromAmount 100 at
		// exchangeRate 0.9 gives -100 out and 90 in.
		Double fromRealAmount = -Math.abs(fromAmount);
		Double recipientAmount = Math.abs(fromAmount * exchangeRate);
		// cost per share of the sent holding, when the sender pays in a held symbol
		Double ratio = null;
		
		if (fromAmountCurrency != null && fromAmountCurrency.length() > 0 && !fromAmountCurrency.equals(sender.getCurrencyName()))
		{
			InvestmentHolding holding = sender.investmentHoldingForSymbol(fromAmountCurrency);
			
			// A holding with zero shares would divide by zero, so it falls through to plain
			// currency conversion instead.
			if (holding != null && holding.getNumberOfShares().doubleValue() != 0.0)
			{
				// When the sender pays in a held symbol, the amount is valued at cost per share
				// rather than by currency conversion. Example: cost basis 500 over 10 shares gives
				// ratio 50, so sending 2 shares books -100.
				ratio = Math.abs(holding.costBasis().doubleValue() / holding.getNumberOfShares());
				
				fromRealAmount = ratio * fromAmount;
			}
			else
			{
				fromRealAmount = CurrencyConverter.convertCurrency(sender.getCurrencyName(), fromAmountCurrency, fromAmount);
			}
		}
		
		if (toAmountCurrency != null && toAmountCurrency.length() > 0 && !toAmountCurrency.equals(recipient.getCurrencyName()))
		{
			Double rate = CurrencyConverter.convertCurrency(recipient.getCurrencyName(), sender.getCurrencyName(), 1.0);
			
			if (ratio != null && rate != null)
			{
				// With a holding ratio, the recipient amount is the cost-basis value converted to
				// the recipient currency. -fromAmount turns the negated amount back into a
				// positive share count.
				recipientAmount = rate * ratio * -fromAmount;
			}
			else
			{
				recipientAmount = CurrencyConverter.convertCurrency(recipient.getCurrencyName(), toAmountCurrency, toAmount);
			}
		}
		
		Double senderFee = null;
		Double recipientFee = null;
		
		if (feeCurrency != null && feeCurrency.length() > 0)
		{
			if (feeCurrency.equals(fromAmountCurrency))
			{
				// The fee is scaled by the same factor that turned fromAmount into fromRealAmount.
				// Example: 2 shares valued at -100 with a fee of 1 share gives a senderFee of 50.
				// A zero amount falls back to direct conversion to avoid dividing by zero.
				if (fromAmount != 0)
					senderFee = Math.abs((fromRealAmount * fee / fromAmount));
				else 
					senderFee = CurrencyConverter.convertCurrency(sender.getCurrencyName(), feeCurrency, fee);
				
				fromRealAmount -= senderFee;
			}
			else if (feeCurrency.equals(toAmountCurrency))
			{
				// This scales by recipientAmount / toAmount but guards on fromAmount, so a zero
				// toAmount still reaches the division.
				if (fromAmount != 0)
					recipientFee = Math.abs(recipientAmount * fee / toAmount);
				else 
					recipientFee = CurrencyConverter.convertCurrency(recipient.getCurrencyName(), feeCurrency, fee);
				
				recipientAmount -= recipientFee;
			}
			else
			{
				Log.d("ObdeTraManager", "Fee currency should be equal to fromAmountCurrency or toAmountCurrency.");
			}
		}
		else
		{
			// With no fee currency, the fee is taken as already in the sender currency and charged
			// to the sender.
			senderFee = fee != null ? fee : 0.0;			
			fromRealAmount -= senderFee;
		}

		if (!sender.isForexAccount())
		{
			recipient.isForexAccount();
		}

		if (senderFee == null) senderFee = 0.0;
		if (recipientFee == null) recipientFee = 0.0;
		
		Double exch = null;
		
		// The stored rate compares amounts before fees, so fees do not distort it. Because
		// fromRealAmount is negative while senderFee is positive, adding them undoes the earlier
		// subtraction. It stays null when nothing is sent, to avoid dividing by zero.
		if (fromRealAmount != 0)
			exch = Math.abs((recipientAmount + recipientFee) / (fromRealAmount + senderFee));
		
		Transaction transactionFrom = dataAccessor.createTransferWithdrawTransactionForAccount(sender, recipient, description, memo, fromRealAmount, exch, null, date);
		
		transactionFrom.setFee(senderFee);
		
		transactionFrom.setOriginalFee(fee);
		transactionFrom.setOriginalFeeCurrency(feeCurrency);
		
		transactionFrom.setOriginalAmount(fromAmount);
		transactionFrom.setOriginalCurrency(fromAmountCurrency);
		transactionFrom.setOriginalExchangeRate(exchangeRate);
		
		transactionFrom.setOriginalRecipientAmount(toAmount);
		transactionFrom.setOriginalRecipientCurrency(toAmountCurrency);

		// The withdraw side carries negated category amounts so that its split matches its
		// negative amount. The deposit side keeps the amounts as given.
		List<Double> negCategoriesAmounts = new ArrayList<Double>();
		if (categoriesAmounts != null)
		{
			for (Double number : categoriesAmounts)
			{
				Double negativeNumber = -(number);
				negCategoriesAmounts.add(negativeNumber);
			}
		}
		addCategories(categories, negCategoriesAmounts, transactionFrom);
		addImages(images, transactionFrom);
		addTagsNames(tagNames, transactionFrom, true);
		transactionFrom.setPayee(payee);
		
		
		if (addDescription)
			description = String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_FROM_A), sender.getName());
		
		Transaction transactionTo = dataAccessor.createTransferDepositTransactionForAccount(recipient, sender, description, memo, recipientAmount, null, recipientDate);
		
		transactionTo.setFee(recipientFee);
		
		transactionTo.setOriginalFee(fee);
		transactionTo.setOriginalFeeCurrency(feeCurrency);
		
		transactionTo.setOriginalAmount(toAmount);
		transactionTo.setOriginalCurrency(toAmountCurrency);
		transactionTo.setOriginalExchangeRate(exchangeRate);
		
		transactionTo.setOriginalSenderAmount(fromAmount);
		transactionTo.setOriginalSenderCurrency(fromAmountCurrency);
		
		addImages(images, transactionTo);
		addCategories(categories, categoriesAmounts, transactionTo);
		addTagsNames(tagNames, transactionTo, true);
		transactionTo.setPayee(payee);
		
		transactionTo.setCheckbookChartNumber(checkbookNumber);
		
		// The two sides are linked both ways before saving, so each can find its counterpart.
		transactionFrom.setRecipientTransaction(transactionTo);
		transactionTo.setSenderTransaction(transactionFrom);
		transactionTo.setCurrencyExchangeRate(exch);
		
		transactionFrom.setCheckbookChartNumber(checkbookNumber);
		
		updateEntity(transactionTo);
		updateEntity(transactionFrom);
		
		if (sender != null && transactionFrom != null)
		{
			sender.setLastUsedWithdrawFee(fee);
			
			updateEntity(sender);
		}
		
		List<Object> accSnapshot = null;

		if (sender.getClearTransactionOnCreation()) {
			
			Date currentDate = new Date();
			
			// Auto-clearing applies only to transfers dated today or earlier. Future-dated
			// transfers stay uncleared.
			if (DateHelper.isDateSameAsDate(date, currentDate, true) || DateHelper.isDateEarlierOrSameAsDate(date, currentDate))
			{
				// The snapshot is taken before the status changes so that
				// notifyChangedAccountsFromSnapshot can report which balances moved.
				accSnapshot = snapshotAllAccounts();
				
				transactionFrom.setStatus(2);
				transactionTo.setStatus(2);
				
				updateEntity(transactionTo);
				updateEntity(transactionFrom);
				
				// Setting status 2 changes the balance without adding a new transaction, so the
				// cached balances of both accounts have to be dropped.
				sender.invalidateBalanceCache();
				updateEntity(sender);
				recipient.invalidateBalanceCache();
				updateEntity(recipient);
			}
		}
		
		addTransferTransactionDescToHistory(description, sender, date, categories, transactionFrom.getPayee());
		
		if (transactionFrom != null)
			postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transactionFrom);
		
		if (transactionTo != null)
			postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transactionTo);
		
		if (accSnapshot != null && accSnapshot.size() > 0)
			notifyChangedAccountsFromSnapshot(accSnapshot);
		
		// A failed save returns null even though the notifications have already been posted.
		if (!saveData())
			return null;
		
		return transactionFrom;
	}
	
	public Transaction createTransferTransactionFromAccount(Account sender, 
			Account recipient, 
			String description, 
			String memo, 
			Double fromAmount, 
			String fromAmountCurrency, 
			Double exchangeRate, 
			Double toAmount, 
			String toAmountCurrency, 
			Double fee, 
			String feeCurrency, 
			Date date, 
			Date recipientDate, 
			List<Category> categories, 
			List<Double> categoriesAmounts, 
			String payeeName, 
			List<Image> images,
			String checkbookNumber,
			ArrayList<String> tagNames,
			String senderCurrencySymbol,
			Double originalSenderAmount,
			String recipientCurrencySymbol,
			Double originalRecipientAmount)
	{
		Transaction transaction = createTransferTransactionFromAccount(sender, recipient, description, memo, fromAmount, fromAmountCurrency, exchangeRate, toAmount, toAmountCurrency, fee, feeCurrency, date, recipientDate, categories, categoriesAmounts, payeeName, images, checkbookNumber, tagNames);
		
		Double originalSenderAmountHere = originalSenderAmount;		
		Double originalRecipientAmountHere = originalRecipientAmount;

		// Only one side absorbs the fee: the side whose symbol matches the fee currency, checked
		// sender first. The sender amount is negated here, matching the withdraw sign.
		if (senderCurrencySymbol != null && senderCurrencySymbol.equals(feeCurrency))
		{			
			originalSenderAmountHere = -originalSenderAmount - fee;
		}
		else if (recipientCurrencySymbol != null && recipientCurrencySymbol.equals(feeCurrency))
		{
			originalRecipientAmountHere -= fee;			
		}
		
		_updateTransactionSymbol(transaction, senderCurrencySymbol, originalSenderAmountHere);
		
		Transaction recipientTransaction = transaction.getRecipientTransaction();
		
		_updateTransactionSymbol(recipientTransaction, recipientCurrencySymbol, originalRecipientAmountHere);
		
		return transaction;
	}
	
	public Transaction createTransferTransactionFromBudget(Budget sender, Budget recipient, String description, String memo, Double amount, Double exchangeRate, Double fee, Date date, ArrayList<Image> images)	
	{
		// The fee argument is not passed on, so budget transfers are created with no fee.
		Transaction transaction = dataAccessor.createTransferBudgetTransactionForBudget(sender, recipient, description, memo, amount, exchangeRate, (Double) null, date, images);
		transaction.setCurrencyExchangeRate(exchangeRate);
		// Notifications stay off while clearing, so that only the single creation event is posted
		// afterwards.
		disableNotifications();
		clearTransaction(transaction);
		
		enableNotifications();

		if (transaction != null)
		{
			postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);
		}
		
		this.addTransferTransactionDescToHistory(description, sender, date);
		
		if (!saveData())
			return null;
		
		return transaction;
	}
	
	public CustomReport createTrendsReportForUser(User user, List<Account> array, int blockType, int interval, Date startDate, Date endDate, boolean comparePreviousYear)
	{
		TransactionsFilterByAccounts filterByAccounts = TransactionsFilterByAccounts.transactionFilter();

		Collections.sort(array, Account.comparatorHidden);
		List<Object> accountIds = new ArrayList<Object>();

		for (Account account : array)
		{
			accountIds.add(account.getGID());
		}
		
		filterByAccounts.setFilterObjectsArray(accountIds);
		
		// interval 7 spans the whole period covered by the accounts
		if (interval == 7)
		{
			List minMaxDates = ObdeTraManager.sharedManager().getMinMaxDatesFromAccounts(array);
			
			if (minMaxDates != null)
			{
				if (minMaxDates.size() == 2)
				{
					startDate = (Date) minMaxDates.get(0);
					endDate = (Date) minMaxDates.get(1);
				}
			}
		}
		
		List<TransactionsFilter> filters = new ArrayList<TransactionsFilter>();
		
		filters.add(filterByAccounts);
		
		return createReportForUser(user, 4, 1, filters, 2, 0, blockType, interval, startDate, endDate, false, comparePreviousYear);
	}
	
	public User createUser()
	{
		User user = dataAccessor.createUser();
		
		AppSettings settings = user.getAppSettings();
		settings.setDefaultCurrency(this.localizedDefaultCurrency());
		settings.addCurrencyToDisplayList(this.localizedDefaultCurrency());
		settings.configure();
		
		updateEntity(settings);
		saveData();
		
		return user;
	}
	
	public Transaction createWithdrawTransactionForAccount(Account acc, ScheduledTransactionHandler handler, String description, String payeeName, Double amount, String currency, Double tax, 
			Double fee,
			Double discount,
			Date date,
			List<Category> categories, 
			List<Double> categoriesAmount,
			String checkbookNumber,
			List<Image> images,
			String memo,
			ArrayList<String> tagNames,
			String tags)
	{
		Double ballance = acc.getBallance();

		checkbookNumber = (checkbookNumber == null ? "" : checkbookNumber);
		checkbookNumber = checkbookNumber.trim(); 
	
		// The balance is read before the transaction changes it. It is used both for the
		// negative-crossing check and for the balance-fall check.
		Double backupBallance = acc.getBallance();
		
		disableNotifications();
		
		// Looking up the payee beforehand shows whether creating the transaction also created the
		// payee.
		Payee payee = DatabaseLayer.getSharedLayer().getPayeeWithName(acc.getUser(), payeeName);
		
		// Tags that are missing before the transaction is created are remembered, so that a
		// creation event can be posted for each one that the creation brought into being.
		List<String> tagsWhichMissedBeforeCreatingTran = new ArrayList<String>();

		if (tagNames != null)
		{
			for (String tag : tagNames)
			{
				Tag tagObj = tagWithName(tag);
			
				if (tagObj == null)
					tagsWhichMissedBeforeCreatingTran.add(tag);		
			}
		}
		
		Transaction transaction = this.createWithdrawTransactionForAccount(acc, null, description.trim(), payeeName, currency, fee, tax, amount, discount, date, categories, categoriesAmount, checkbookNumber, images, memo, tagNames, tags);
		transaction.setCurrencyExchangeRate(CurrencyConverter.convertCurrency(acc.getCurrencyName(), "USD", 1.0));
		
		// Taking the GID from the handler ties the created transaction to its schedule. Flag 1
		// marks it as created by that schedule.
		transaction.setGID(handler.nextTransactionGID());
		transaction.setFlags(1);
		updateEntity(transaction);
		
		enableNotifications();
		
		
		for (String tag : tagsWhichMissedBeforeCreatingTran)
		{
			Tag tagObj = tagWithName(tag);
		
			if (tagObj != null)
				postNotificationName("MWM_EVENT_TAG_CREATED", tagObj);
		}
		
		Payee newPayee = transaction.getPayee();
		if (payee == null && newPayee != null)
		{
			postNotificationName("MWM_EVENT_PAYEE_CREATED", newPayee);
		}
		
		postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);
		
		
		this.decreaseScheduledTransactionAfterExecuting(handler, transaction);
		updateEntity(transaction);
		updateEntity(handler);
		
		postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", transaction.getAccount());

		// The event fires only when the balance crosses from non-negative to negative, not when it
		// was already negative.
		if (!NumberFormatHelper.isCurrencyNumberNegative(ballance, acc.getCurrencyName()) && NumberFormatHelper.isCurrencyNumberNegative(acc.getBallance(), acc.getCurrencyName()))
		{
			postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", acc);
		}

		notifyAccountBalanceFallIfNeeded(acc, backupBallance);
		
		if (!saveData())
			return null;

		return transaction;
	}
	
	public Transaction createWithdrawTransactionForAccount(Account acc, String description, String payeeName, String currency, String checkbookNumber, Double amount, Double tax, 
			Double fee,
			Double discount,
			Date date,
			List<Category> categories, 
			List<Double> categoriesAmount,
			String memo,
			List<Image> images,
			String checkNumberFormat,
			ArrayList<String> tagNames,
			String tags)
	{
		return createWithdrawTransactionForAccount(acc, description, payeeName, currency, checkbookNumber, amount, tax, fee, discount, date, categories, categoriesAmount, memo, images, checkNumberFormat, tagNames, true, tags);
	}
	
	public List<CreditCard> creditCardsArray()
	{
		List<Account> accounts = dataAccessor.getAccounts(ObdeTraManager.sharedManager().getUser());

		List<CreditCard> creditCards = new ArrayList<CreditCard>();
		
		for (Account a : accounts)
		{
			creditCards.addAll(a.creditCardsArray());
		}

		return creditCards;
	}

	public ArrayList<String> currenciesToDisplayArray()
	{
		return this.getUser().getAppSettings().currenciesToDisplayArray();
	}
	
	public boolean currentUserHasAtLeast50TransactionsAndAtLeastOneOfThemIs14DaysOldAndUserIsNotLoggedWithSyncAccount()
	{
		int transactionsCount = transactionsCountOfCurrentUser();
		
		boolean atLeastOneIs14Days = atLeastOneOfTransactionsOfCurrentUserIs_14_DaysOld();
		boolean isNotSyncedAccount = !sharedManager().isSyncEnabled();
		
		int showingObdeTraIsAvailableOnManyPlatformsAlert = transactionsCountLimitValueForShowingObdeTraIsAvailableOnManyPlatformsAlert();
		
		// The +1 counts the transaction about to be created, so the alert condition is met as soon
		// as the limit is exceeded.
		if (transactionsCount + 1 > showingObdeTraIsAvailableOnManyPlatformsAlert && atLeastOneIs14Days)
		{
			// The result rests only on sync being off. No per-platform account check is made.
			boolean currentUserHasAtLeastOneMacAccount = isNotSyncedAccount;
			
			return currentUserHasAtLeastOneMacAccount && !isImportingData();
		}
		
		return false;
	}
	
	public Date dateForPaymentDayNum(int day)
	{
		Date currentDate = new Date();
		currentDate = DateHelper.timelessDateFromDate(currentDate);
		
		int year = DateHelper.yearFromDate(currentDate);
		int month = DateHelper.monthFromDate(currentDate);
		
		// These month numbers are 0-based (April, June, September, November), so day 31 is reduced
		// to 30. Month 1 is February: day 29 is kept only in leap years, and otherwise the day is
		// capped at 28.
		if (month == 3 || month == 5 || month == 8 || month == 10)
		{
			if (day == 31) day = 30;
		}
		
		if (month == 1)
		{
			// This is the Gregorian rule. Example: 2000 is a leap year and 1900 is not.
			boolean isLeap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
			
			if (day > 29 || (day == 29 && !isLeap)) day = 28;
		}
		
		// Noon is used so that time-zone shifts cannot move the date onto a neighbouring day.
		return DateHelper.dateWithYear(year, month, day, 12, 0, 0);
	}
	
	public String debugTransactions()
	{
		int transactionsCount = this.getAllTransactions().size();
		
		long transactionsCountDatabase = DatabaseLayer.getSharedLayer().getNoTotalRegisteredTransactions();
		int transactionsCountCache = DatabaseLayer.getSharedLayer().dbCache.arrayCachedTransactions.size();
		
        String text = "Transactions in accounts: "+transactionsCount+"; in db: "+transactionsCountDatabase+"; in cache: "+transactionsCountCache;
		
		return text;
	}
	
	public void decreaseScheduledTransactionWaitingExecuteCount(ScheduledTransactionHandler handler)
	{
		int waitingExecuteCount = handler.getWaitingExecutesCount() - 1;
		
		// A count already at 0 stays at 0. For repeatable handlers, the execute date then moves on
		// to the next occurrence.
		if (waitingExecuteCount < 0)
		{
			waitingExecuteCount = 0;
			if (handler.getIsRepeatable())	
			{
				handler.setExecuteDate(handler.nextExecuteDate());
			}
		}
		
		if (handler.getIsRepeatable() && handler.getLastExecuteDate() != null)
		{
			int installments = handler.installments();
			// For repeatable handlers that have run before, the waiting count is capped at the
			// remaining installments.
			if (waitingExecuteCount > installments)
				waitingExecuteCount = installments;
		}
		
		handler.setWaitingExecutesCount(waitingExecuteCount);
		
		// A one-time handler is disabled after each decrement.
		if (!handler.getIsRepeatable())
		{
			handler.setDisableExecution(true);
		}
		
		updateEntity(handler);
		
		postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED", handler);
		// The total is recomputed after the update so that it includes this handler's new count.
		postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED", Integer.valueOf(scheduledTransactionsWaitingToExecuteTotalCount()));
		
		saveData();
	}

}
