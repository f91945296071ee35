package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.graphics.Bitmap;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.InvestmentTransactionDTO;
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
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByCategories;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByPayees;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilterByTags;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObdeTraManager implements NotificationObserver
{
	public DataAccessor dataAccessor;
    
    /**
     * Creates a deposit, optionally clears it, and saves. Returns null when saving fails, although
     * the transaction and payee have already been created by then.
     */
    public Transaction createDepositTransactionForAccount(Account account,
			String transactionId, String description, String payee, String memo,
			Double amount, Double quantity, Double price, Double fees,
			Date date, List<Category> categories, List<Double> splitAmounts,
			String checkNumber, List<Image> images, String notes, 
			ArrayList<String> tags, String investment)
	{
		// A null check number is stored as an empty string, so it is always non-null after
		// trimming.
		if(checkNumber == null) 
			checkNumber = "";
		
		checkNumber = checkNumber.trim();
    	
		Transaction transaction = dataAccessor.createDepositTransactionForAccount(account, description, notes, memo, amount, quantity, price, fees, date, categories, splitAmounts, images);
        
		// A null or empty id keeps the GID assigned by the data accessor.
		if (transactionId!= null && transactionId.length()>0) {
			transaction.setGID(transactionId);
		} 
		
		// The stored rate is the value of one unit of the account currency in USD. For example, if
		// 1 EUR converts to 1.1 USD, the rate stored is 1.1.
		transaction.setCurrencyExchangeRate(CurrencyConverter.convertCurrency(account.getCurrencyName(), "USD", 1d)); 
		
		transaction.setCheckbookChartNumber(checkNumber);
		transaction.setInvestmentSymbol(investment);
		
		addTagsNames(tags, transaction, true);
        
        // A null fee is remembered as 0, so the account's last-used deposit fee is never null.
        if (fees == null) {
            fees = 0.0d;
        }
        
        account.setLastUsedDepositFee(fees);
		
		// Payees are matched by trimmed name, and a new one is created only when the user has none
		// with that name.
		if (payee!= null && payee.trim().length() > 0) {
			
			Payee p = account.getUser().findPayeeWithName(payee.trim());
			
			if (p == null) {
				p = createPayeeForUser(account.getUser(), payee.trim());
			}
			
			transaction.setPayee(p);
		}
		
		// Update
		updateEntity(transaction);
		
        List<Object> oldAccounts = null;

		// Auto-clearing applies only to transactions dated today or earlier; future-dated deposits
		// stay uncleared.
		if(account.getClearTransactionOnCreation())
		{
			// Get current date
			Date currentDate = new Date();
			
			if( DateHelper.isDateSameAsDate(date, currentDate, true) || DateHelper.isDateEarlierOrSameAsDate(date, currentDate))
			{
                // The snapshot is taken before the status changes, so the later comparison can
                // find the accounts whose balances moved.
                oldAccounts = snapshotAllAccounts();
				transaction.setStatus(2);
                // The cached balance would still exclude this now-cleared transaction unless it is
                // invalidated here.
                transaction.getAccount().invalidateBalanceCache();		
                
                updateEntity(transaction);
			}
			
		}

        addDepositeTransactionDescToHistory(description, account, date, categories, transaction.getPayee());
		
		postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);

        // Only the clearing branch takes a snapshot, so changed-account events are posted only
        // when the status was changed.
        if (oldAccounts != null) {
            notifyChangedAccountsFromSnapshot(oldAccounts);
        }
		
		boolean saveResult = saveData();
		
		if (!saveResult) {
			return null;
		} else {
			return transaction;
		}
	}

    public Transaction createDepositTransactionForAccount(Account account,
			String transactionId, String description, String payee, String memo,
			Double amount, Double quantity, Double price, Double fees,
			Date date, List<Category> categories, List<Double> splitAmounts,
			String checkNumber, List<Image> images, String notes, 
			ArrayList<String> tags, String investment, String symbol, Double symbolPrice)
	{
		Transaction transaction = createDepositTransactionForAccount(account, transactionId, description, payee, memo, amount, quantity, price, fees, date, categories, splitAmounts, checkNumber, images, notes, tags, investment);
		
		// This is passed the result of the inner call, which is null when saving failed.
		_updateTransactionSymbol(transaction, symbol, symbolPrice);
		
		return transaction;
	}

    public Transaction createDepositTransactionForAccount(Account account, ScheduledTransactionHandler handler,
			String description, String payeeName, Double price, String memo,
			Double amount, Double quantity, Double fees,
			Date date, List<Category> categories, List<Double> splitAmounts,
			String checkNumber, List<Image> images, String notes,
			ArrayList<String> tags, String investment, String symbol, Double symbolPrice)
	{
		String trimmedCheckNumber = (checkNumber == null ? "" : checkNumber).trim();
		
		Double oldBallance = account.getBallance();
		
		disableNotifications();
		
		// Looked up before creation so that a payee created by the inner call can be told apart
		// from one that already existed.
		Payee existingPayee = DatabaseLayer.getSharedLayer().getPayeeWithName(account.getUser(), payeeName);
		
		// Tags that don't exist yet, so their creation can be announced afterwards
		List<String> newTagNames = new ArrayList<>();
		if (tags != null) {
			for (String tagName : tags) {
				if (tagWithName(tagName) == null) {
					newTagNames.add(tagName);
				}
			}
		}
		
		// Checked before the deposit is created, because creating it may add the holding and this
		// flag would then always be false.
		boolean isNewHolding = account.investmentHoldingForSymbol(investment) == null;
		
		// The GID is null here because it is taken from the handler below, after the inner call
		// returns.
		Transaction transaction = createDepositTransactionForAccount(account, null, description.trim(), payeeName, memo, amount, quantity, price, fees, date, categories, splitAmounts, trimmedCheckNumber, images, notes, tags, investment, symbol, symbolPrice);
		
		// This replaces any GID set by the inner call, and flag 1 marks the transaction as
		// scheduled-created.
		transaction.setGID(handler.nextTransactionGID());
		transaction.setFlags(1);
		transaction.setCheckbookChartNumber(trimmedCheckNumber);
		transaction.setCurrencyExchangeRate(CurrencyConverter.convertCurrency(account.getCurrencyName(), "USD", 1d));
		
		updateEntity(transaction);
		
		// Must come after all updates to the transaction and before the posts below, or the
		// creation events would be lost while notifications are muted.
		enableNotifications();
		
		for (String tagName : newTagNames) {
			Tag tag = tagWithName(tagName);
			if (tag != null) {
				postNotificationName("MWM_EVENT_TAG_CREATED", tag);
			}
		}
		
		Payee payee = transaction.getPayee();
		if (existingPayee == null && payee != null) {
			postNotificationName("MWM_EVENT_PAYEE_CREATED", payee);
		}
		
		if (investment != null) {
			InvestmentHolding holding = account.investmentHoldingForSymbol(investment);
			if (holding != null) {
				postNotificationName(isNewHolding ? "MWM_EVENT_INVESTMENT_HOLDING_CREATED" : "MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holding);
			}
		}
		
		postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);
		
		// Register the execution on the scheduled transaction
		decreaseScheduledTransactionWaitingExecuteCount(handler);
		handler.setExecutesCount(handler.getExecutesCount().intValue() + 1);
		handler.setIsAPNNeedUpdate(true);
		handler.addExecutedTransactionDate(transaction.getDate());
		
		updateEntity(transaction);
		updateEntity(handler);
		
		postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", handler);
		postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", transaction.getAccount());
		
		// Compares against the balance read before the deposit was created, so that a drop caused
		// by fees can be reported.
		notifyAccountBalanceFallIfNeeded(account, oldBallance);
		
		saveData();
		
		return transaction;
	}
    
    public CustomReport createCompareTagsReportForUser(User user, boolean onlyPaidExpense, List<Tag> tags, List<TransactionsFilter> filters, int sortOption, int userDefinedPeriod, Date reportStartDate, Date reportEndDate, boolean hideNullValues)
	{
        // Report view 128 covers all expenses and 64 covers only paid ones; report type 14 is the
        // tag comparison.
        int reportView = 128;
        
        if (onlyPaidExpense)
        {
            reportView = 64;
        }
        
        TransactionsFilterByTags filterByTags = TransactionsFilterByTags.transactionFilter();
        
        List<Tag> sortedTags = ArrayHelper.sortTagArray(tags, "name", true);
        
        // The set removes duplicate tag GIDs, but it also discards the name order produced by the
        // sort.
        Set<String> tagIds = new HashSet<String>();
        
        for (Tag tag : sortedTags) {
            tagIds.add(tag.getGID());
        }
        
        List<Object> tempList = new ArrayList<Object>(tagIds);
        filterByTags.setFilterObjectsArray(tempList);
        
        ArrayList<TransactionsFilter> newFilters = new ArrayList<TransactionsFilter>();
        newFilters.add(filterByTags);
        
        // The tag filter always comes first, ahead of the caller's filters.
        newFilters.addAll(filters);
        
        Date startDate = reportStartDate;
        Date endDate = reportEndDate;

                // Period 7 derives its range from the tags' earliest and latest transactions. The
                // given dates are kept unless exactly two dates come back.
                if (userDefinedPeriod == 7) {
                    List dates = sharedManager().getMinMaxDatesFromTags(sortedTags, onlyPaidExpense);
                    
                    if (dates != null && dates.size() == 2) {
                        startDate = (Date) dates.get(0);
                        endDate = (Date) dates.get(1);
                    }
        }
                
                CustomReport customReport = createReportForUser(
                        user,
                        14,
                        reportView, 
                        newFilters, 
                        sortOption, 
                        0, 
                        0, 
                        userDefinedPeriod,
                        startDate,
                        endDate,
                        false,
                        hideNullValues
                );
                
            return customReport;
	}
	
	public CustomReport createComparePayeesReportForUser(User user, boolean onlyPaidExpense, List<Payee> payees, List<TransactionsFilter> filters, int sortOption, int userDefinedPeriod, Date reportStartDate, Date reportEndDate, boolean hideNullValues)
	{
		// Report view 32 covers all expenses and 16 covers only paid ones; report type 8 is the
		// payee comparison.
		int reportView = 32;
		
		if (onlyPaidExpense) 
		{
			reportView = 16;
		} 
		
        TransactionsFilterByPayees filterByPayees = TransactionsFilterByPayees.transactionFilter();
        
        List<Payee> sortedPayees = ArrayHelper.sortPayeeArray(payees, "name", true);
        
        // A list is used rather than a set, so duplicates are kept and the payees stay in name
        // order.
        List<Object> tempArray = new ArrayList<Object>();
        
        for (Payee payee : sortedPayees) {
            tempArray.add(payee.getGID());
        }
        
        filterByPayees.setFilterObjectsArray(tempArray);
        
        List<TransactionsFilter> newFilters = new ArrayList<TransactionsFilter>();
        newFilters.add(filterByPayees);
        
        newFilters.addAll(filters);
        
        Date startDate = reportStartDate;
        Date endDate = reportEndDate;
        
        // Period 7 uses the payees' own date range. If no pair is returned, the given start and
        // end dates are used.
        if (userDefinedPeriod == 7) {
            List<Date> dates = sharedManager().getMinMaxDatesFromPayees(sortedPayees, onlyPaidExpense);
            
            if (dates != null && dates.size() == 2) {
                startDate = dates.get(0);
                endDate = dates.get(1);
            }
        }
        
        CustomReport customReport = createReportForUser(
            user,
            8,
            reportView, 
            newFilters, 
            sortOption, 
            0, 
            0, 
            userDefinedPeriod,
            startDate,
            endDate,
            false,
            hideNullValues
        );

		
		return customReport;
	}
	
	public CustomReport createCompareCategoriesReportForUser(User user, boolean onlyPaidExpense, List<Category> categories, List<TransactionsFilter> filters, int sortOption, int userDefinedPeriod, Date reportStartDate, Date reportEndDate, boolean hideNullValues)
	{
        // View 8 covers all expenses and 4 covers only paid ones; report type 7 is the category
        // comparison.
        int reportView = 8; 
		
		List<TransactionsFilter> newFilters = new ArrayList<TransactionsFilter>();
		
		// Filter by categories
		TransactionsFilterByCategories filterByCategories = TransactionsFilterByCategories.transactionFilter();
		
		List<Object> objects = new ArrayList<Object>();
		for (Category category : categories) {
			objects.add(category.getGID());
		}
		
		// Include uncategorized transactions when their placeholder category is selected
		if (AppDelegate.getContext() != null) {
			for (Category category : categories) {
				if (category != null && category.getName().equals(AppDelegate.getContext().getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS))) {
					objects.add("none");
					break;
				}
			}
		} 
		
		filterByCategories.setFilterObjectsArray(objects);
		// Add selected filters
		newFilters.add(filterByCategories);
		newFilters.addAll(filters);
		
		// Create a report
		CustomReport customReport = createReportForUser(
			user,
			7,
			onlyPaidExpense ? 4 : reportView, 
			newFilters, 
			sortOption, 
			0, 
			0, 
			userDefinedPeriod,
			reportStartDate,
			reportEndDate,
            false,
            hideNullValues
		);
		
		return customReport;
	}

	public CustomReport createForecastReportForUser(User user, List<Account> accounts, int userDefinedPeriod, Date reportStartDate, Date reportEndDate, boolean hideNullValues)
	{
		TransactionsFilterByAccounts filterByAccounts = TransactionsFilterByAccounts.transactionFilter();
		
		// This sorts the caller's list in place, so the caller's own order is changed.
		Collections.sort(accounts, Account.comparatorHidden);
		
		List<Object> accountIds = new ArrayList<Object>();
		for (Account account : accounts) {
			accountIds.add(account.getGID());
		}
		
		filterByAccounts.setFilterObjectsArray(accountIds);
		
		Date startDate = reportStartDate;
		Date endDate = reportEndDate;
		
		// Period 7 takes its dates from the selected accounts' transactions, falling back to the
		// given dates.
		if (userDefinedPeriod == 7) {
			List dates = sharedManager().getMinMaxDatesFromAccounts(accounts);
			
			if (dates != null && dates.size() == 2) {
				startDate = (Date) dates.get(0);
				endDate = (Date) dates.get(1);
			}
		}
		
		List<TransactionsFilter> newFilters = new ArrayList<TransactionsFilter>();
		newFilters.add(filterByAccounts);
		
		return createReportForUser(user, 2, 1, newFilters, 1, 0, 0, userDefinedPeriod, startDate, endDate, false, hideNullValues);
	}

    public CreditCard createCreditCard(int type, Account account, String name, String pin, Date expDate, String pinNumber, Bitmap cardImage)
	{
		String imageFileName = null;
		
		// An image file is written only when a card image is supplied; otherwise the card stores a
		// null file name.
		if( cardImage != null )
		{
			imageFileName = Image.generateUniqueImageFileName();  
			Image.saveImage(cardImage, imageFileName);
		}
		
		CreditCard newCard = dataAccessor.createCreditCard(type, account, name, pin, expDate, pinNumber, imageFileName);
		
		postNotificationName("MWM_EVENT_CREDIT_CARD_CREATED", newCard, null);
		saveData();
		return newCard;
	}
	
	public Account createCreditCardAccountWithName(String name, String description, Double creditLine, Double cashBallance, String currencyName, int infoDisplayType, int cardType, String cardNumber, String cardPIN, String cardCCV, String cardOwnerName, Date cardExpirationDate, boolean isCleared, boolean isRegister, List<Budget> budgets, Long groupID, boolean includeInNetWorth)
	{
		return createCreditCardAccountForUser(getUser(), name, description, creditLine, cashBallance, currencyName, infoDisplayType, cardType, cardNumber, cardPIN, cardCCV, cardOwnerName, cardExpirationDate, isCleared, isRegister, budgets, groupID, includeInNetWorth);
	}
	
    public Account createCreditCardAccountForUser(User user, String name, String description, Double creditLine, Double cashBallance, String currencyName, int infoDisplayType, int cardType, String cardNumber, String cardPIN, String cardCCV, String cardOwnerName, Date cardExpirationDate, boolean isCleared, boolean isRegister, List<Budget> budgets, Long groupID, boolean includeInNetWorth)
	{
		Account createdAccount = null;
        
        // The new account goes to the end, since its order equals the number of accounts the user
        // had before it was created.
        int displayOrder = user.getAccounts().size();
        
		createdAccount = dataAccessor.createCreditCardAccountForUser(user, name);
        
        // Without an explicit cash balance, both the balance and the opening balance start at the
        // full credit line.
        if (cashBallance == null) {
            createdAccount.setBallance(creditLine);
        } else {
            createdAccount.setBallance(cashBallance);
        }
        
		createdAccount.setCreditLimit(creditLine);
        
        if (cashBallance != null) {
            createdAccount.setOpeningBalance(cashBallance);
        } else {
            createdAccount.setOpeningBalance(creditLine);
        }
		
		createdAccount.setInfo(description);
		createdAccount.setInfoDisplayMode(infoDisplayType);
		createdAccount.setCurrencyName(currencyName);
		createdAccount.setDisplayOrder(displayOrder);
        createdAccount.setGroupId(groupID);
		
		createdAccount.setCardNumber(cardNumber);
		createdAccount.setCardType(cardType);
		createdAccount.setCardCCV(cardCCV);
		createdAccount.setCardPIN(cardPIN);
		createdAccount.setCardOwnerName(cardOwnerName);
		createdAccount.setCardExpirationDate(cardExpirationDate);
		createdAccount.setClearTransactionOnCreation(isCleared);
        createdAccount.setEnableCheckbookRegister(isRegister);
        createdAccount.setIncludeInNetworth(includeInNetWorth);
        
        updateEntity(createdAccount);
		addNewAccount(createdAccount, budgets);
        
        // This disable and enable pair has no effect on its own and leaves notifications enabled
        // before the post below.
        disableNotifications();
        enableNotifications();
        
		postNotificationName("MWM_EVENT_ACCOUNT_CREATED", createdAccount);
		
		saveData();
		
		return createdAccount;
	}

    public AccountGroup createHiddenGroupForUser(User user) {
        // At most one hidden group exists; an existing one is returned unchanged. A new one gets
        // the fixed id -100000.
        AccountGroup oldGroup = hiddenGroup();

        if (oldGroup != null) {
            return oldGroup;
        }

        return createAccountGroupWithName(-100000L, LSTR("PREDEFINED_HIDDEN_GROUP_NAME"), user, null);
    }

    public Account createForexAccountForUser(User user, String name, String description, String currencyName, Long groupId, boolean clearTransationOnCreation, boolean isRegister, boolean includeInNW, String gid, ArrayList<InvestmentTransactionDTO> investmentTransactions)
    {
        // Saving stays off while the account and its holdings are built, so a single save at the
        // end persists them together.
        disableDataSaving();

        // The display order is the current size of the target group, which places the account last
        // within that group.
        Account createdAccount = dataAccessor.createAccountOfClass("ForexAccount", user, name, description, 0.0d, 0.0d, 0.0d, -1, 0, currencyName, 3, clearTransationOnCreation, isRegister, includeInNW, groupId, gid, new ArrayList<>(), 0.0d, true, accountsFromGroupById(groupId).size());

        createdAccount.setCashAsOfDate(Calendar.getInstance().getTime());

        postNotificationName("MWM_EVENT_ACCOUNT_CREATED", createdAccount);

        if (investmentTransactions != null) {
            for (InvestmentTransactionDTO transactionDTO : investmentTransactions) {

                InvestmentHolding holdings = createdAccount.investmentHoldingForSymbol(transactionDTO.getSymbol());

                // Several DTOs with the same symbol are merged into one holding. Shares add up,
                // and cost basis grows by shares times price. For example, 10 shares at 5 on top
                // of an existing 20 gives 30 shares and adds 50 to the cost basis.
                if (holdings != null) {

                    // Adjust shares
                    holdings.setNumberOfShares(holdings.getNumberOfShares() + transactionDTO.getNumberOfShares());

                    // Cost basis
                    holdings.setCostBasisOfMissingOBShares(holdings.getCostBasisOfMissingOBShares() + (transactionDTO.getNumberOfShares() * transactionDTO.getPricePerShare()));

                } else {

                    // Add a new holdings
                    holdings = (InvestmentHolding)createInvestmentHoldingForAccount(
                            createdAccount,
                            createdAccount.getInvestmentObjectType(),
                            null,
                            null,
                            transactionDTO.getSymbol(),
                            null,
                            transactionDTO.getSymbol(),
                            transactionDTO.getNumberOfShares(),
                            transactionDTO.getPricePerShare());

                    // Cost basis
                    holdings.setCostBasisOfMissingOBShares(transactionDTO.getNumberOfShares() * transactionDTO.getPricePerShare());
                }
            }
        }

        // Runs after every holding is in place, so prices are refreshed for the complete set.
        createdAccount.refreshHoldingsSharesPricesComplete(null);

        enableDataSaving();

        saveData();

        return createdAccount;
    }

}
