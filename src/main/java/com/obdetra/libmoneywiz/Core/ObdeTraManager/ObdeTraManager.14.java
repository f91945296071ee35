package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.util.Pair;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.URLHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ObdeTraManager implements NotificationObserver
{
	public DataAccessor dataAccessor = null;
	private boolean isSyncCommandsTrackingEnabled;
	
	/**
	 * Three days in milliseconds: 3 * 24 * 60 * 60 * 1000 = 259,200,000, which still fits in an
	 * int.
	 */
	private static final int MAX_TRANSACTIONS_MATCHING_DATES_INTERVAL = 3 * 24 * 60 * 60 * 1000;
	
	public static String getIP()
	{
		return URLHelper.stringWithContentsOfURL("https://observices.example/ipinfo.php", 10);
	}
	
	/**
	 * Returns the earliest and latest dates among the imported transactions; undated ones are
	 * ignored, and both ends are null when none has a date.
	 */
	private Pair<Date, Date> getDatesRangeFromTransactions(List<FDITransaction> _transactions)
	{
		Date earliestDate = null, latestDate = null;
		for (FDITransaction fdiTransaction : _transactions)
		{
			if (fdiTransaction.getDate() == null)
				continue;
			
			if ((earliestDate == null) || (earliestDate.getTime() > fdiTransaction.getDate().getTime()))
				earliestDate = (Date)fdiTransaction.getDate().clone();
			
			if ((latestDate == null) || (latestDate.getTime() < fdiTransaction.getDate().getTime()))
				latestDate = (Date)fdiTransaction.getDate().clone();
		}
		
		return new Pair<Date, Date>(earliestDate, latestDate);
	}
	
	/**
	 * Keeps transactions dated within the range widened by the margin on both sides. A null end
	 * leaves that side open, and undated transactions are kept only when asked for.
	 */
	private ArrayList<Transaction> getTransactionsFromDatesRange(List<Transaction> _transactions, Pair<Date, Date> _range, long _margins, boolean _includeNoDate)
	{
		ArrayList<Transaction> filteredTransactions = new ArrayList<Transaction>();
		// The range dates are cloned before widening so the caller's Pair is not changed.
		Date dateFrom = _range.first != null ? (Date)_range.first.clone(): null;
		if (dateFrom != null)
		{
			dateFrom.setTime(dateFrom.getTime() - _margins);
		}
		Date dateTo = _range.second != null ? (Date)_range.second.clone(): null;
		if (dateTo != null)
		{
			dateTo.setTime(dateTo.getTime() + _margins);
		}
		for (Transaction transaction : _transactions)
		{
			if (transaction == null)
				continue;
			
			if (transaction.getDate() == null)
			{
				if (_includeNoDate)
				{
					filteredTransactions.add(transaction);
				}
			}
			else
			{
				if (((dateFrom != null) && (dateFrom.getTime() > transaction.getDate().getTime())) ||
					((dateTo != null) && (dateTo.getTime() < transaction.getDate().getTime())))
					continue;
				
				filteredTransactions.add(transaction);
			}
		}
		
		return filteredTransactions;
	}
	
	private Transaction getTransactionWithGID(String gid)
	{
		return (Transaction) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(gid);
	}
	
	/**
	 * Matches the top-level category name without regard to case; returns the first hit or null.
	 */
	private Category getCategoryWithType(int _type, String _categoryName)
	{
		List<Category> allCategories = getTopCategoriesWithType(_type);
		for (Category category: allCategories)
			if (category.getName().equalsIgnoreCase(_categoryName))
				return category;
		
		return null;
	}
	
	private List<String> getAllUserReceiptUrls(User user)
	{
		Set<String> allImagesUrlsSet = new HashSet<String>();
		for (Account acc: user.getAccounts())
		{
			for (Transaction t: acc.transactionsHistory())
			{
				allImagesUrlsSet.addAll(t.imageURLsArray());
			}
		}
		return new ArrayList<String>(allImagesUrlsSet);
	}
	
	/**
	 * Returns the online transaction that a skipped scheduled transaction duplicates, plus the
	 * recipient side for transfers, or null when the handler does not use only online accounts or
	 * nothing matches.
	 */
	private List<Transaction> findOBTransactionDuplicateForSkippedScheduledTransaction(ScheduledTransactionHandler _handler)
	{
		if (!_handler.isAllAccountsOB())
			return null;
		
		Account account = _handler.getAccount();
		// half of the smallest unit of the account currency
		double amountAccuracy = 1.0 / (Math.pow(10.0, CurrenciesHelper.numberOfDigitsForCurrencyCode(account.getCurrencyName())) * 2.0);
		Transaction obTransaction = findOBTransactionDuplicateInAccount(account, _handler.getAmount(), amountAccuracy, _handler.getDate(), MAX_TRANSACTIONS_MATCHING_DATES_INTERVAL, true);
		Transaction obRecipientTransaction = null;
		if ((obTransaction != null) && (_handler.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler")))
		{
			Account recipientAccount = _handler.getRecipientAccount();
			// The recipient side is matched at the negated amount converted into the recipient
			// account's currency.
			Double exchangeRate = CurrencyConverter.convertCurrency(recipientAccount.getCurrencyName(), _handler.getCurrencyName(), 1.0);
			obRecipientTransaction = findOBTransactionDuplicateInAccount(recipientAccount, -_handler.getAmount() * exchangeRate, 1.0 / (Math.pow(10.0, CurrenciesHelper.numberOfDigitsForCurrencyCode(recipientAccount.getCurrencyName())) * 2.0), _handler.getDate(), MAX_TRANSACTIONS_MATCHING_DATES_INTERVAL, true);
			// A transfer counts as a duplicate only when both sides are found, so a missing
			// recipient match drops the sender match too.
			if (obRecipientTransaction == null)
			{
				obTransaction = null;
			}
		}
		
		if ((obTransaction != null) && (obRecipientTransaction != null))
			return Arrays.asList(new Transaction[]{obTransaction, obRecipientTransaction});
		
		if (obTransaction != null)
			return Arrays.asList(new Transaction[]{obTransaction});
		
		return null;
	}
	
	/**
	 * Returns the online transaction in the account whose amount is within the accuracy and whose
	 * date is closest to the given date. The window used is always the class constant; the
	 * interval argument is not read.
	 */
	private Transaction findOBTransactionDuplicateInAccount(Account _account, double _amount, double _amountAccuracy, Date _date, int _datesInterval, boolean _skipAlreadyLinked)
	{
		Transaction foundTransaction = null;
		for (Transaction transaction : _account.transactionsHistory())
		{
			// A candidate is skipped if it is already linked to a skipped scheduled transaction,
			// if an earlier candidate lies closer to the date, if its amount differs by more than
			// the accuracy, if it lies outside the three-day window, or if it is not an online
			// transaction. Ties in distance keep the later transaction, since only a strictly
			// closer earlier match blocks it.
			if ((_skipAlreadyLinked && (transaction.getAutoSkipLinkedScheduledTransactionGID() != null)) ||
				((foundTransaction != null) && (Math.abs(foundTransaction.getDate().getTime() - _date.getTime()) > Math.abs(transaction.getDate().getTime() - _date.getTime()))) ||
				!(Math.abs(transaction.getAmount().doubleValue() - _amount) <= _amountAccuracy) ||
				(Math.abs(transaction.getDate().getTime() - _date.getTime()) > MAX_TRANSACTIONS_MATCHING_DATES_INTERVAL) ||
				!transaction.isOnlineTransaction())
				continue;
			
			foundTransaction = transaction;
		}
		
		return foundTransaction;
	}
	
	/**
	 * Each imported transaction is reported at most once; it is removed from the working copy once
	 * matched, and the index steps back to stay on the next element.
	 */
	private List<FDITransaction> findTransactionsDuplicatesInAccount(Account account, List<FDITransaction> transactionsToCheckForDuplication, boolean checkOnlyOBTransactions, OnlineBankService service)
	{
		List<Transaction> accountTransactions = account.transactionsHistory();
		List<FDITransaction> transactionsToCheck = new ArrayList<FDITransaction>(transactionsToCheckForDuplication);
		List<FDITransaction> _fdiTransactions = new ArrayList<FDITransaction>();
		
		for (int i = 0; i < accountTransactions.size(); i++)
		{
			Transaction accountTransaction = accountTransactions.get(i);
			for (int j = 0; j < transactionsToCheck.size(); j++)
			{
				FDITransaction fdiTransaction = transactionsToCheck.get(j);
				if (isTransactionSameAsOnlineTransaction(accountTransaction, fdiTransaction, true, true, service))
				{
					if (!_fdiTransactions.contains(fdiTransaction))
					{
						_fdiTransactions.add(fdiTransaction);
						transactionsToCheck.remove(j);
						j--;
					}
				}
			}
		}
		
		return _fdiTransactions;
	}
	
	/**
	 * First drops imported transactions whose ID already appears as an online ID in the account.
	 * Then it pairs entries the bank service marked as duplicates by amount and date, and finally
	 * runs the full comparison on the rest. Only account transactions within three days of the
	 * imported range, plus undated ones, are compared.
	 */
	private List<FDITransaction> findTransactionsDuplicatesInTransactions(List<Transaction> _accountTransactions, List<FDITransaction> _transactionsToCheck, boolean _checkOnlyOBTransactions, OnlineBankService _service)
	{
		Pair<Date, Date> datesRange = getDatesRangeFromTransactions(_transactionsToCheck);
		List<Transaction> transactionsToCheckForDuplications = getTransactionsFromDatesRange(_accountTransactions, datesRange, MAX_TRANSACTIONS_MATCHING_DATES_INTERVAL, true);
		List<FDITransaction> transactionsToCheck = new ArrayList<FDITransaction>(_transactionsToCheck);
		List<FDITransaction> _fdiTransactions = new ArrayList<FDITransaction>();
		List<Transaction> alreadyAddedToFDITransactions = new ArrayList<Transaction>();
		
		if (!transactionsToCheckForDuplications.isEmpty())
		{
			// The account is taken from the first filtered transaction, which assumes all of them
			// belong to the same account.
			Account account = transactionsToCheckForDuplications.get(0).getAccount();
			if (account != null)
			{
				List<String> ids = new ArrayList<String>();
				for (Transaction transaction : account.transactionsHistory())
				{
					ids.add(transaction.onlineTransactionID());
				}
				for (int i = 0; i < transactionsToCheck.size(); i++)
				{
					if (ids.contains(transactionsToCheck.get(i).getID()))
					{
						transactionsToCheck.remove(i);
						i--;
					}
				}
			}
		}
		
		for (int i = 0; i < transactionsToCheck.size(); i++)
		{
			FDITransaction fdiTransaction = transactionsToCheck.get(i);
			if (fdiTransaction.markedAsDuplicateByOBService)
			{
				for (int j = 0; j < transactionsToCheckForDuplications.size(); j++)
				{
					Transaction transactionToCheckForDuplication = transactionsToCheckForDuplications.get(j);
					if (!alreadyAddedToFDITransactions.contains(transactionToCheckForDuplication))
					{
						if (transactionToCheckForDuplication.isOnlineTransaction())
						{
							if (isTransactionAmountAndDateSameAsOnlineTransaction(transactionToCheckForDuplication, fdiTransaction))
							{
								if (!_fdiTransactions.contains(fdiTransaction))
								{
									_fdiTransactions.add(fdiTransaction);
									alreadyAddedToFDITransactions.add(transactionToCheckForDuplication);
									transactionsToCheck.remove(i);
									i--;
									// Setting j past the end stops the inner loop once this
									// imported transaction is matched, so one account transaction
									// is not claimed twice.
									j=transactionsToCheckForDuplications.size();
								}
							}
						}
					}
				}
			}
		}
		
		for (int i = 0; i < transactionsToCheckForDuplications.size(); i++)
		{
			Transaction accountTransaction = transactionsToCheckForDuplications.get(i);
			for (int j = 0; j < transactionsToCheck.size(); j++)
			{
				FDITransaction fdiTransaction = transactionsToCheck.get(j);
				if (isTransactionSameAsOnlineTransaction(accountTransaction, fdiTransaction, true, true, _service))
				{
					if (!_fdiTransactions.contains(fdiTransaction))
					{
						_fdiTransactions.add(fdiTransaction);
						transactionsToCheck.remove(j);
						j--;
					}
				}
			}
		}
		
		return _fdiTransactions;
	}
	
	/**
	 * Returns service-marked duplicates that have an unmarked twin with the same amount and date.
	 * Each marked entry is consumed by at most one twin.
	 */
	private List<FDITransaction> findTransactionsDuplicatesInOnlineTransactions(List<FDITransaction> transactionsToCheck, OnlineBankService service)
	{
		List<FDITransaction> _fdiTransactions = new ArrayList<FDITransaction>();
		List<FDITransaction> markedAsDuplicateByOBTransactions = new ArrayList<FDITransaction>();
		for (FDITransaction fdi: transactionsToCheck)
			if (fdi.markedAsDuplicateByOBService)
				markedAsDuplicateByOBTransactions.add(fdi);
		
		for (int i = 0; i < transactionsToCheck.size(); i++)
		{
			FDITransaction fdiTransaction = transactionsToCheck.get(i);
			if (fdiTransaction.markedAsDuplicateByOBService)
				continue;
			for (int j = 0; j < markedAsDuplicateByOBTransactions.size(); j++)
			{
				FDITransaction fdiDuplicate = markedAsDuplicateByOBTransactions.get(j);
				if (Math.abs(fdiDuplicate.getAmount() - fdiTransaction.getAmount()) < 0.0001)
				{
					// When both dates are missing the pair matches on amount alone; a single
					// missing date counts as time zero.
					if ((fdiDuplicate.getDate() != null) || (fdiTransaction.getDate() != null))
					{
						if (Math.abs((fdiDuplicate.getDate() != null? fdiDuplicate.getDate().getTime(): 0) - (fdiTransaction.getDate() != null? fdiTransaction.getDate().getTime(): 0)) > 0.1)
							continue;
					}
					if (!_fdiTransactions.contains(fdiDuplicate))
						_fdiTransactions.add(fdiDuplicate);
					markedAsDuplicateByOBTransactions.remove(j);
					j--;
				}
			}
		}
		
		return _fdiTransactions;
	}
	
	/**
	 * Pairs existing account transactions with imported ones so the existing ones can be updated.
	 * The pairs go into the two out lists at equal indexes, and an empty input leaves the out
	 * lists untouched.
	 */
	private void findTransactionsToUpdateMWTransactions(List<Transaction> _accountTransactions, List<FDITransaction> _fdiTransactions, List<Transaction> _outTransactionsToUpdate, List<FDITransaction> _outFDITransactions)
	{
		if (_accountTransactions.size() == 0)
			return;
		
		if ((_fdiTransactions == null) || (_fdiTransactions.size() == 0))
			return;
		
		// Sorting by ID makes the first matching imported transaction the one with the lowest ID.
		List<FDITransaction> sortedFDITransactions = ArrayHelper.sortFDITransactionArray(_fdiTransactions, "ID", true);
		List<Transaction> transactionsInRange = getTransactionsFromDatesRange(_accountTransactions, getDatesRangeFromTransactions(sortedFDITransactions), MAX_TRANSACTIONS_MATCHING_DATES_INTERVAL, false);
		List<FDITransaction> transactionsToCheck = new ArrayList<FDITransaction>(sortedFDITransactions);
		List<Transaction> matchedTransactions = new ArrayList<Transaction>();
		List<FDITransaction> matchedFDITransactions = new ArrayList<FDITransaction>();
		
		for (int i = 0; i < transactionsInRange.size(); i++)
		{
			Transaction transaction = transactionsInRange.get(i);
			// Only plain withdrawals, deposits, transfer sides, refunds and investment
			// transactions can be updated from imported data.
			if (!transaction.getTransactionType().equals("WithdrawTransaction") &&
				!transaction.getTransactionType().equals("DepositTransaction") &&
				!transaction.getTransactionType().equals("TransferWithdrawTransaction") &&
				!transaction.getTransactionType().equals("TransferDepositTransaction") &&
				!transaction.getTransactionType().equals("RefundTransaction") &&
				!transaction.isInvestmentTransaction())
				continue;
			
			for (int j = 0; j < transactionsToCheck.size(); j++)
			{
				FDITransaction fdiTransaction = transactionsToCheck.get(j);
				if (transaction.isInvestmentExchangeTransaction())
				{
					// symbols, shares with their fees and the commission must all match
					if (!fdiTransaction.investmentTransactionType.equals("exchange"))
						continue;
					if ((transaction.getFromSymbol() == null) || !transaction.getFromSymbol().toUpperCase().equals(fdiTransaction.investmentTransactionSymbol.toUpperCase()))
						continue;
					if ((transaction.getToSymbol() == null) || !transaction.getToSymbol().toUpperCase().equals(fdiTransaction.investmentExchangeTransactionToSymbol.toUpperCase()))
						continue;
					if (Math.abs(transaction.getFromNumberOfShares().doubleValue() + transaction.getFromOriginalFee().doubleValue() - fdiTransaction.investmentNumberOfShares.doubleValue()) > 1e-09)
						continue;
					if ((Math.abs(transaction.getToNumberOfShares().doubleValue() + transaction.getToOriginalFee().doubleValue() - fdiTransaction.investmentExchangeToNumberOfShares) > 1e-09) ||
						!transaction.getOriginalFeeCurrency().toUpperCase().equals(fdiTransaction.investmentCommissionCurrency.toUpperCase()) ||
						(Math.abs(transaction.getOriginalFee().doubleValue() - fdiTransaction.investmentCommission) > 1e-09))
						continue;
				}
				else if (transaction.isInvestmentTransaction())
				{
					if ((fdiTransaction.investmentTransactionType == null) || (transaction.getTransactionType() == null) ||
						(transaction.getTransactionType().equals("InvestmentSellTransaction") && !fdiTransaction.investmentTransactionType.equals("sell")) ||
						(transaction.getTransactionType().equals("InvestmentBuyTransaction") && !fdiTransaction.investmentTransactionType.equals("buy")) ||
						((transaction.getSymbol() != null) && !transaction.getSymbol().equalsIgnoreCase(fdiTransaction.investmentTransactionSymbol)))
						continue;
					
					double numberOfShares = transaction.getNumberOfShares() != null ? transaction.getNumberOfShares().doubleValue() : 0.0;
					double fdiNumberOfShares = fdiTransaction.investmentNumberOfShares != null ? fdiTransaction.investmentNumberOfShares : 0.0;
					if ((Math.abs(numberOfShares - fdiNumberOfShares) > 1e-07) ||
						(Math.abs(transaction.getPricePerShare().doubleValue() - fdiTransaction.investmentPricePerShare) > 1e-07))
						continue;
				}
				else if ((fdiTransaction.investmentTransactionType != null) &&
					(fdiTransaction.investmentTransactionType.equals("buy") ||
					fdiTransaction.investmentTransactionType.equals("sell") ||
					fdiTransaction.investmentTransactionType.equals("exchange")))
				{
					continue;
				}
				
				// The imported amount is converted into the account currency before comparing it
				// to the stored amount.
				double exchangeRate = CurrencyConverter.convertCurrency(transaction.getAccount().getCurrencyName(), fdiTransaction.getOriginalCurrency(), 1.0);
				if ((Math.abs(fdiTransaction.getAmount() * exchangeRate - transaction.getAmount().doubleValue()) < 0.0001) &&
					(transaction.getDate() != null) && (fdiTransaction.getDate() != null) &&
					(Math.abs(transaction.getDate().getTime() - fdiTransaction.getDate().getTime()) <= MAX_TRANSACTIONS_MATCHING_DATES_INTERVAL))
				{
					Account account = transaction.getAccount();
					if (account != null)
					{
						OnlineBankAccount onlineBankAccount = account.getOnlineBankAccount();
						// A match the user deleted earlier is consumed without being paired, so it
						// is not brought back.
						if ((onlineBankAccount != null) && (onlineBankAccount.getDeletedOBTransactionsIDsArray() != null) &&
							onlineBankAccount.getDeletedOBTransactionsIDsArray().contains(fdiTransaction.getID()))
						{
							transactionsToCheck.remove(fdiTransaction);
							break;
						}
					}
					if (!matchedTransactions.contains(transaction) && !matchedFDITransactions.contains(fdiTransaction))
					{
						matchedTransactions.add(transaction);
						matchedFDITransactions.add(fdiTransaction);
						transactionsToCheck.remove(fdiTransaction);
						break;
					}
				}
			}
		}
		
		if (_outFDITransactions != null)
		{
			_outFDITransactions.clear();
			_outFDITransactions.addAll(matchedFDITransactions);
		}
		if (_outTransactionsToUpdate != null)
		{
			_outTransactionsToUpdate.clear();
			_outTransactionsToUpdate.addAll(matchedTransactions);
		}
	}
	
	/**
	 * Creates a sync command for each missing object GID that still resolves, appends it after the
	 * user's existing commands, then saves once.
	 */
	private void forceSyncObjectsCommit(HashMap<String, Object> info) 
	{
		User syncUser = (User) info.get("SYNC_USER");
        @SuppressWarnings("unchecked")
		List<String> objectsGIDs = (List<String>) info.get("MISSING_OBJECTS");
        
        for (String objectGID: objectsGIDs)
        {
        	SyncObject object = (SyncObject) getObjectWithGID(objectGID);
        	if (object != null)
        	{
	            SyncCommand syncCommandToCommit = dataAccessor.createSyncCommand(1, object != null? object.syncObjectType(): 0, object != null? object.getGID(): "", object != null? object.objectDataXML(): "");
	            syncCommandToCommit.setObjectXMLDataType(0);
	            syncCommandToCommit.setRevision(syncUser.getSyncRevision());
	            // Order equals the current command count, which places the new command last.
	            syncCommandToCommit.setOrder(syncUser.getSyncCommands().size());
	            syncCommandToCommit.setCommandId(object != null? 1: 2);
	            syncCommandToCommit.setUserId(syncUser.getId());
	            updateEntity(syncCommandToCommit);
        	}
        }
        
        saveData();
	}
	
	/**
	 * Returns null without creating anything when there is no object, sync is off for the user, or
	 * command tracking is disabled.
	 */
	private SyncCommand forceCommitSyncObject(SyncObject object) 
	{
		if ((object != null) && (getUser().getSyncEnabled()) && (isSyncCommandsTrackingEnabled()))
        {
            SyncCommand syncCommandToCommit = dataAccessor.createSyncCommand(1, object.syncObjectType(), object.getGID(), object.objectDataXML());
            syncCommandToCommit.setObjectXMLDataType(0);
            updateEntity(syncCommandToCommit);
            syncAddCommandToCommitCommand(syncCommandToCommit);
            return syncCommandToCommit;
        }
		
		return null;
	}
	
	/**
	 * Builds the GID as prefix-accountGID-importID. When checking for duplicates, it appends _1,
	 * _2 and so on until no transaction uses the GID.
	 */
	private String generateGIDForFDITransaction(FDITransaction _fdiTransaction, Account _account, String _prefix, boolean _checkForDuplicatedGID)
	{
		String transactionGID = String.format(Locale.getDefault(), "%s-%s-%s", _prefix, _account.getGID(), _fdiTransaction.getID());
		String uniqueTransactionGID = null;
		if (_checkForDuplicatedGID)
		{
			Transaction duplicatedTransaction = getTransactionWithGID(transactionGID);
			int i = 1;
			while (duplicatedTransaction != null)
			{
				uniqueTransactionGID = transactionGID + "_" + i;
				duplicatedTransaction = getTransactionWithGID(uniqueTransactionGID);
				i++;
			}
		}
		if (uniqueTransactionGID == null)
		{
			uniqueTransactionGID = transactionGID;
		}
		
		return uniqueTransactionGID;
	}
	
	private ArrayList<User> getSyncUsers()
	{
		List<User> users = dataAccessor.getAllUsers();
        ArrayList<User> syncUsers = new ArrayList<User>();
        
        for (User user: users)
        {
            if (user.getSyncEnabled())
            {
                syncUsers.add(user);
            }
        }
        
        return syncUsers;
	}
	
	/**
	 * Collects, without repeats, the budgets affected by the given transactions: both ends of
	 * budget transfers, plus withdrawals and refunds that a budget accepts in its active or past
	 * periods.
	 */
	private List<Budget> getUpdatedBudgetsForTransaction(List<Transaction> budgetsDirtyTransactions)
	{
		Set<Budget> updatedBudgets = new HashSet<Budget>();
		if (budgetsDirtyTransactions == null)
            return new ArrayList<Budget>(updatedBudgets);
        
        for (Transaction t: budgetsDirtyTransactions)
        {
            for (Budget budget : getUser().getBudgets())
            {
                // 16 is the budget transfer transaction type
                if (t.transactionType() == 16)
                {
                    Budget budgetFrom = t.getBudgetFrom();
                    Budget budgetTo = t.getBudgetTo();
                    if (budget.equals(budgetFrom) || budget.equals(budgetTo))
                    {
                        updatedBudgets.add(budget);
                    }
                }
                else if (t.getTransactionType().equals("WithdrawTransaction") || t.getTransactionType().equals("RefundTransaction"))
                {
                    if (isBudgetAcceptTransactionForActivePeriod(budget, t) || isBudgetAcceptTransactionForPastPeriods(budget, t))
                        updatedBudgets.add(budget);
                }
            }
        }
        return new ArrayList<Budget>(updatedBudgets);
	}
	
	/**
	 * Predicts which budgets a new transaction would affect. Withdrawals and refunds need
	 * categories, accepted tags, a date in the active or past range, and at least one monitored
	 * account among the given ones. With no categories nothing is added.
	 */
	private List<Budget> getWillUpdateBudgetsForCreateTransactionCredentials(String transactionType, Budget _budgetFrom, Budget _budgetTo, Date _date, List<Category> _categories, List<Account> _accounts, List<String> _tagsNames)
	{
		List<Budget> budgetsWillUpdate = new ArrayList<Budget>();
		for (Budget budget : getUser().getBudgets())
        {
            if (transactionType.equals("TransferBudgetTransaction"))
            {
                if (budget.equals(_budgetFrom) || budget.equals(_budgetTo))
                    budgetsWillUpdate.add(budget);
            }
            else if (transactionType.equals("WithdrawTransaction") || transactionType.equals("RefundTransaction"))
            {
                boolean shouldAddBudget = false;
                if ((_categories != null) && (!_categories.isEmpty()))
                {
                    if ((budget.isDateInBudgetActiveRange(_date)) && (budget.isTransactionAcceptedByTagsNames(_tagsNames)) && (budget.monitoredCategoriesFromArray(_categories).size() > 0))
                    {
                        List<Account> monitoredAccounts = budget.accountsToMonitor();
                        if (_accounts != null)
                        {
                            for (Account acc: _accounts)
                            {
                                if (monitoredAccounts.contains(acc))
                                {
                                    shouldAddBudget = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (shouldAddBudget)
                {
                    budgetsWillUpdate.add(budget);
                }
                else if ((_categories != null) && (!_categories.isEmpty()))
                {
                    if ((budget.isDateInBudgetPastRange(_date)) && (budget.monitoredCategoriesFromArray(_categories).size() > 0) && (budget.isTransactionAcceptedByTagsNames(_tagsNames)))
                    {
                    	List<Account> monitoredAccounts = budget.accountsToMonitor();
                        if (_accounts != null)
                        {
                            for (Account acc: _accounts)
                            {
                                if (monitoredAccounts.contains(acc))
                                {
                                    budgetsWillUpdate.add(budget);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return budgetsWillUpdate;
	}
}
