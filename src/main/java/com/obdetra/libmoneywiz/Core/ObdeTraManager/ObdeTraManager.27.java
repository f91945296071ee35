package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObdeTraManager implements NotificationObserver {
	
	// Link to data accessor layer (handles all core data operations)
	public DataAccessor dataAccessor;
	
	// Scheduler transactions
	private List<ScheduledTransactionHandler> auxReportsScheduledTransactions;
	
	public void addInternalObservers()
	{
		// notifications from core data
		this.addObserver(this, "MWM_EVENT_ACCOUNT_CREATED");
		this.addObserver(this, "MWM_EVENT_ACCOUNT_CHANGED");
		this.addObserver(this, "MWM_EVENT_ACCOUNTGROUP_CREATED");
		this.addObserver(this, "MWM_EVENT_ACCOUNTGROUP_CHANGED");
		this.addObserver(this, "MWM_EVENT_ACCOUNTGROUP_DELETED");
		this.addObserver(this, "MWM_EVENT_ACCOUNT_BEFORE_DELETED");
		this.addObserver(this, "MWM_EVENT_ACCOUNT_VISIBILITY_CHANGED");
		
		this.addObserver(this, "MWM_EVENT_CATEGORY_CREATED");
		this.addObserver(this, "MWM_EVENT_CATEGORY_UPDATED");
		this.addObserver(this, "MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED");
		this.addObserver(this, "MWM_EVENT_CATEGORY_DELETED");
		
		this.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
		this.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
		this.addObserver(this, "MWM_EVENT_TRANSACTION_RECONCILE_CHANGED");
		this.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
		
		this.addObserver(this, "MWM_EVENT_BUDGET_CREATED");
		this.addObserver(this, "MWM_EVENT_BUDGET_CHANGED");
		this.addObserver(this, "MWM_EVENT_BUDGET_DELETED");
		
		this.addObserver(this, "MWM_EVENT_PAYEE_CREATED");
		this.addObserver(this, "MWM_EVENT_PAYEE_CHANGED");
		this.addObserver(this, "MWM_EVENT_PAYEE_DELETED");
		
		this.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
		this.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
		this.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED");
		
		this.addObserver(this, "MWM_EVENT_REPORT_SAVED");
		this.addObserver(this, "MWM_EVENT_REPORT_DELETED");
		
		this.addObserver(this, "MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED");
		this.addObserver(this, "MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED");
		this.addObserver(this, "MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED");
		this.addObserver(this, "MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED");
		
		this.addObserver(this, "MWM_EVENT_SYNC_ENABLED");
		this.addObserver(this, "MWM_EVENT_SYNC_DISABLED");
		this.addObserver(this, "MWM_EVENT_USER_SETTINGS_CHANGED");
		this.addObserver(this, "MWM_EVENT_USER_PROTECTION_PASSWORD_CHANGED");
		this.addObserver(this, "MWM_EVENT_SYNC_UPDATE_STARTED");
		this.addObserver(this, "MWM_EVENT_SYNC_UPDATE_ENDED");
		this.addObserver(this, "Sync notification update progress");
		this.addObserver(this, "Sync notification updated data parse progress");
		this.addObserver(this, "Sync notification commit progress");
		this.addObserver(this, "Sync notification commit prepear progress");
		
		this.addObserver(this, "MWM_EVENT_ONLINE_BANK_CREATED");
		this.addObserver(this, "MWM_EVENT_ONLINE_BANK_CHANGED");
		this.addObserver(this, "MWM_EVENT_ONLINE_BANK_DELETED");
		
		this.addObserver(this, "MWM_EVENT_ONLINE_BANK_USER_CREATED");
		this.addObserver(this, "MWM_EVENT_ONLINE_BANK_USER_CHANGED");
		this.addObserver(this, "MWM_EVENT_ONLINE_BANK_USER_DELETED");
		
		this.addObserver(this, "MWM_EVENT_ONLINE_BANK_ACCOUNT_CREATED");
		this.addObserver(this, "MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED");
		this.addObserver(this, "MWM_EVENT_ONLINE_BANK_ACCOUNT_DELETED");
		
		this.addObserver(this, "MWM_EVENT_PAYMENTPLAN_CHANGED");
		this.addObserver(this, "MWM_EVENT_PAYMENTPLAN_CREATED");
		this.addObserver(this, "MWM_EVENT_PAYMENTPLAN_DELETED");
		
		this.addObserver(this, "MWM_EVENT_ACCOUNT_DELETED");
		this.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
		
		this.addObserver(this, "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED");
		
		this.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");
		this.addObserver(this, "MWM_EVENT_USER_SWITCHED");
		this.addObserver(this, "MWM_EVENT_IMPORT_ENDED");
		this.addObserver(this, "MWM_EVENT_IMPORT_STARTED");
		
		this.addObserver(this, "MWM_EVENT_CURRENT_LANGUAGE_CHANGED");
		this.addObserver(this, "MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED");
		
		this.addObserver(this, "MWM_EVENT_ONLINE_ACCOUNT_SYNC_ENDED");
		
		this.addObserver(this, "MWM_EVENT_IMAGE_CREATED");
		this.addObserver(this, "MWM_EVENT_IMAGE_CHANGED");
		this.addObserver(this, "MWM_EVENT_IMAGE_DELETED");
		
		this.addObserver(this, "MWM_SYNC_RECEIPTS_USER_SIGNED_IN");
		this.addObserver(this, "MWM_SYNC_RECEIPTS_USER_SIGNED_OUT");
		this.addObserver(this, "MWM_SYNC_RECEIPTS_SYNC_UPDATE_PROGRESS");
		this.addObserver(this, "MWM_SYNC_RECEIPTS_SYNC_UPDATE_ENDED");
		
		this.addObserver(this, "MWM_EVENT_TAG_CREATED");
		this.addObserver(this, "MWM_EVENT_TAG_CHANGED");
		this.addObserver(this, "MWM_EVENT_TAG_DELETED");
		
		this.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_CREATED");
		this.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_CHANGED");
		this.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_DELETED");
	}
	
	public Budget addNewAccount(Account account, Budget budget)
	{
		// Adding the same account twice does nothing: no link is created and no change event is
		// posted.
		if (!budget.accountsToMonitor().contains(account))
		{
			AccountBudgetLink accLink = (AccountBudgetLink) dataAccessor.createAccountBudgetLinkWithAccount(account, budget);
			
			budget.addAccountsLinksToMonitorObject(accLink);
			
			postNotificationName("MWM_EVENT_BUDGET_CHANGED", budget);
		}
		return budget;
	}
	
	public void addReconcileTransactionDescToHistory(String desc, Account incomeAccount, Date date, List<Category> categoriesArray, Payee payee)
	{
		// Reuses a matching reconcile entry for this account and payee; only the date is moved
		// forward, so the most recent use is recorded.
		StringHistoryItem duplicateItem = (StringHistoryItem) incomeAccount.findDuplicateHistoryStringForReconciled(desc, payee, incomeAccount);
		StringHistoryItem itemForUse;
		
		
		if (duplicateItem != null)
		{
			duplicateItem.setDate(date);
			itemForUse = duplicateItem;
		}
		else
		{
			StringHistoryItem sitem = (StringHistoryItem) this.dataAccessor.createStringHistoryItem(desc, date);
			incomeAccount.addLastUsedReconcileDescsHistoryObject(sitem);
			itemForUse = sitem;
		}
		// Saved once before the category links are rebuilt and again afterwards, so the entry
		// exists in the store before assignments point at it.
		updateEntity(itemForUse);
		
		deleteAllCategoriesAssigmentsFromTransactionDescHistoryItem(itemForUse);
		addCategoriesAssigmentsForTransactionDescHistoryItem(itemForUse, categoriesArray);
		
		itemForUse.setPayee(payee);
		
		updateEntity(itemForUse);
		
		saveData();
	}
	
	public void addSubscriptionId(String productId, Date date)
	{
		// Null or empty product ids are ignored and leave the settings untouched.
		if (productId == null || productId.length() <= 0)
			return;
		
		CommonSettings commonSettings = getCommonSettings();
		ArrayList paid = commonSettings.getSyncedPaidSubscriptions();
		ArrayList dates = commonSettings.syncedPaidSubscriptionsExpireDates(true);
		
		// A missing expiry date is stored as a fixed date in 1970, so the id and date lists keep
		// the same length.
		if(date == null)
			date = DateHelper.dateWithYear(1970, 0, 0);
		
		// The paid ids and the expiry dates are parallel lists: the date at index i belongs to the
		// id at index i, and every branch below keeps that pairing.
		if (paid.size() <= 0)
		{
			paid = new ArrayList<String>(Arrays.asList(productId));
			dates = new ArrayList<Date>(Arrays.asList(date));
		}
		else if(paid.contains(productId))
		{
			// For a known product only its expiry date is replaced; the id list stays unchanged.
			int index = paid.indexOf(productId);
			ArrayList newDates = new ArrayList(dates);
			newDates.set(index, date);
			dates = new ArrayList(newDates);
		}
		else
		{
			// A new product adds its id and date at the same time, so both lists stay aligned by
			// index.
			paid.add(productId);
			dates.add(date);
		}
		
		commonSettings.setSyncedPaidSubscriptions(paid);
		commonSettings.setSyncedPaidSubscriptionsExpireDates(dates);
		updateEntity(commonSettings);
		
		// Listeners get the app settings of the current user, not the common settings object that
		// was edited.
		postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", getAppSettings(getUser()));
	}
	
	public void addTransferTransactionDescToHistory(String desc, Account outcomeAccount, Account incomeAccount, Date date, List<Category> categoriesArray, Payee payee)
	{
		// check for identical account for transfer
		StringHistoryItem foundItem = (StringHistoryItem) outcomeAccount.findDuplicateHistoryStringForTransfer(desc, payee, outcomeAccount);
		
		StringHistoryItem itemForUse = null;
		
		if (foundItem != null)
		{
			itemForUse = foundItem;
			itemForUse.setDate(date);
			
			updateEntity(itemForUse);
		}
		else
		{
			itemForUse = (StringHistoryItem) this.dataAccessor.createStringHistoryItem(desc, date);
			
			// A new entry is shared by both sides of the transfer, listed as a transfer
			// description on the source account and as a deposit description on the destination.
			outcomeAccount.addLastUsedTransferDescsHistoryObject(itemForUse);
			incomeAccount.addLastUsedDepositDescsHistoryObject(itemForUse);
			
			updateEntity(outcomeAccount);
		}
		
		// Clearing before adding keeps the entry's category set equal to categoriesArray;
		// reversing these two calls would wipe the new assignments.
		deleteAllCategoriesAssigmentsFromTransactionDescHistoryItem(itemForUse);
		addCategoriesAssigmentsForTransactionDescHistoryItem(itemForUse, categoriesArray);
		itemForUse.setPayee(payee);
		
		updateEntity(itemForUse);
		
		saveData();
	}
	
	public void addTransferTransactionDescToHistory(String desc, Account incomeAccount, Date date, List<Category> categoriesArray, Payee payee)
	{
		// check for identical account for transfer
		incomeAccount.findDuplicateHistoryString(desc, payee, incomeAccount.lastUsedTransferDescsHistory());
		
		StringHistoryItem sitem = (StringHistoryItem) dataAccessor.createStringHistoryItem(desc, date);
		
		incomeAccount.addLastUsedTransferDescsHistoryObject(sitem);
		
		deleteAllCategoriesAssigmentsFromTransactionDescHistoryItem(sitem);
		addCategoriesAssigmentsForTransactionDescHistoryItem(sitem, categoriesArray);
		sitem.setPayee(payee);
		updateEntity(sitem);
		
		
		saveData();
	}
	
	public void addTransferTransactionDescToHistory(String desc, Budget budget, Date date)
	{
		// Check for duplicate in budgets and detach it from the budget if present
		StringHistoryItem foundItem = budget.findDuplicateHistoryString(desc, null, budget.lastUsedTransferDescsHistory(null));
		
		if (foundItem != null)
			foundItem.setAppSettingsLastUsedBudgetTransferHistoryStringId(null);
		
		// Create new history item for the budget
		StringHistoryItem sitem = null;
		sitem = (StringHistoryItem) dataAccessor.createStringHistoryItem(desc, date);
		// The new item is linked to the budget only through the budget id stored on the item; no
		// collection on the budget is changed here.
		sitem.setAppSettingsLastUsedBudgetTransferHistoryStringId(budget.getId());
		
		if (foundItem != null)
			updateEntity(foundItem);
		
		saveData();
	}
	
	public void addWithdrawTransactionDescToHistory(String desc, Account outcomeAccount, Date date, List<Category> categoriesArray, Payee payee)
	{
		// Looks for an existing withdraw history entry matching desc and payee on this account, so
		// a repeated description is reused instead of duplicated.
		StringHistoryItem foundItem = outcomeAccount.findDuplicateHistoryStringForWithdraw(desc, payee, outcomeAccount);
		
		StringHistoryItem itemForUse = null;
		
		// An existing entry only gets its date and payee refreshed, which moves it forward in
		// recency; it stays attached to the account it was found on.
		if (foundItem != null)
		{
			foundItem.setDate(date);
			foundItem.setPayee(payee);
			itemForUse = foundItem;
		}
		else
		{
			StringHistoryItem sitem = (StringHistoryItem) dataAccessor.createStringHistoryItem(desc, date);
			sitem.setPayee(payee);
			outcomeAccount.addLastUsedWithdrawDescsHistoryObject(sitem);
			itemForUse = sitem;
		}
		
		updateEntity(itemForUse);
		
		// Category assignments are replaced, not merged: old links are removed first so the entry
		// ends up with exactly the categories given now.
		deleteAllCategoriesAssigmentsFromTransactionDescHistoryItem(itemForUse);
		
		addCategoriesAssigmentsForTransactionDescHistoryItem(itemForUse, categoriesArray);
		
		saveData();
	}
	
	public List<CreditCard> allCreditCardsArray()
	{
		return DatabaseLayer.getSharedLayer().getCreditCards();
	}
	
	public int amountTextFieldInputStyle()
	{
		// Returns 1 when point-of-sale input style is enabled, otherwise 0.
		return this.getUser().getAppSettings().usePOSInputStyle().getBooleanValue() ? 1 : 0;
	}
	
	public NSError authorizeSyncAccountEmail(String addSyncEmailField, String addSyncPasswordField)
	{
		// The email is lowercased before the check; the password is passed on unchanged.
		String emailLower = addSyncEmailField.toLowerCase();
		
		return SyncService.sharedSyncService().checkUserAuthorityWithLogin(emailLower, addSyncPasswordField);
	}
	
	public void backupScheduledTransaction(ScheduledTransactionHandler sth)
	{
		if (sth != null)
		{
			ScheduledTransactionHandler clone = new ScheduledTransactionHandler();
			clone.cloneSource(sth);
			
			boolean found = false;
			// Ids are compared as long values, not as object references.
			for (ScheduledTransactionHandler aux : auxReportsScheduledTransactions)
			{
				if (((ScheduledTransactionHandler) aux).getId().longValue() == sth.getId().longValue())
				{
					found = true;
					break;
				}
			}
			
			if (!found)
				auxReportsScheduledTransactions.add((ScheduledTransactionHandler) clone);
		}
		
	}
	
	public double budgetExpenses(Budget budget)
	{
		if (budget == null) return 0.0;
		
		return budget.activePeriodExpenses();
	}
	
	/**
	 * Returns each budget at most once, even if the account appears in its monitored accounts more
	 * than once.
	 */
	public List<Budget> budgetsForAccount(Account account)
	{
		List<Budget> result = new ArrayList<Budget>();
		
		for (Budget budget : getUser().getBudgets())
		{
			for (Account acc : budget.accountsToMonitor())
			{
				if (acc.getId().longValue() == account.getId().longValue())
				{
					result.add(budget);
					break;
				}
			}
		}
		
		return result;
	}
	
	public List<Budget> budgetsMonitoredCategories(List<Category> categoriesList)
	{
		List<Budget> result = new ArrayList<Budget>();
		
		// An empty category list returns no budgets; without this check every budget would match,
		// because each contains all of nothing.
		if (categoriesList.size() == 0)
			return result;
		
		// iterate through all budgets
		for (Budget budget : getUser().getBudgets())
		{
			// * get budget categories list
			List<Category> budgetCategories = budget.categoriesToMonitor();
			
			// * check budget categories contains all categories from list
			boolean containsAllCategories = true;
			
			for (Category category : categoriesList)
			{
				if (!budgetCategories.contains(category))
				{
					containsAllCategories = false;
					break;
				}
			}
			
			// * add budget to list
			if (!containsAllCategories) continue;
			
			result.add(budget);
		}
		
		return result;
	}
	
	public List<Budget> budgetsMonitoredOnlyAccount(Account account)
	{
		List<Budget> retArray = new ArrayList<Budget>();
		
		for (Budget budget : getUser().getBudgets())
		{
			// Only budgets that monitor exactly one account link are considered.
			if (budget.accountsLinksToMonitor().size() != 1)
				continue;
			
			if (safeEquals(((AccountBudgetLink) budget.accountsLinksToMonitor().get(0)).getAccount(), account))
				retArray.add(budget);
			
		}
		
		return retArray;
	}
	
	/**
	 * Returns budgets whose monitored categories all fall within the given category or its
	 * subcategories. Example: for a category with children A and B, a budget on {A, B} matches,
	 * but one on {A, X} does not.
	 */
	public List<Budget> budgetsMonitoredOnlyCategory(Category category)
	{
		List<Budget> retArray = new ArrayList<Budget>();
		
		// Get child categories from given category
		List<Category> catArray = new ArrayList<Category>();
		catArray.add(category);
		catArray.addAll(category.allChildCategories());
		
		// Find budgets that contains all categories and only all categories (Cats assigned budget)
		for (Category cat : catArray)
		{
			for (Budget budget : cat.budgetsArray())
			{
				// Get budget categories. Removes duplicate categories and checks if they are contains in given category list (with subcats).
				List<Category> catsAssignedToBudget = new ArrayList<Category>();
				catsAssignedToBudget.addAll(budget.categoriesToMonitor());
				
				// Duplicate monitored categories are collapsed before the subset check.
				Set<Category> uniqueSet = new HashSet<Category>();
				uniqueSet.addAll(catsAssignedToBudget);
				
				// The budget is skipped if it is already in the result, because it can be reached
				// again through another category in catArray.
				if ((!catArray.containsAll(uniqueSet)) || (retArray.contains(budget)))
					continue;
				
				retArray.add(budget);
				
			}
		}
		
		return retArray;
	}
	
	public List<Budget> budgetsMonitoredOnlyOneCategory(List<Category> categories)
	{
		// A set merges budgets found through several categories; the result is then sorted
		// ascending by displayOrder.
		Set<Budget> retArray = new HashSet<Budget>();
		
		if (categories != null)
			for (Category category : categories)
				retArray.addAll(sharedManager().budgetsMonitoredOnlyCategory(category));
		
		return ArrayHelper.sortBudgetArray(new ArrayList<Budget>(retArray), "displayOrder", true);
	}
	
	public List<Budget> budgetsWithIntersectionTimeFromDate(Date startDate, Date date, List<Category> categoriesArray)
	{
		List<Budget> result = new ArrayList<Budget>();
		// iterate through all budgets
		for (Budget budget : budgetsWithSameCategories(categoriesArray))
		{
			if (!budget.getIsRepeatable())
			{
				// A non-repeatable budget is kept only when startDate is before the budget's end
				// date and date is on or after its start date.
				if (!DateHelper.isDateEarlierThanDate(startDate, budget.getEndDate()) || !DateHelper.isDateLaterOrSameAsDate(date, budget.getStartDate()))
					continue;
			}
			else if(!DateHelper.isDateEarlierThanDate(date, budget.getStartDate()))
				continue;
			
			result.add(budget);
		}
		
		return result;
	}
	
	public List<Budget> budgetsWithIntersectionTimeFromDate(Date fromDate, List<Category> categoriesArray)
	{
		List<Budget> result = new ArrayList<Budget>();
		
		// iterate through all budgets
		for (Budget budget : budgetsWithSameCategories(categoriesArray))
		{
			// skip non-repeatable budget if from date is not earlier than budget end date
			if (!budget.getIsRepeatable())
			{
				// Repeatable budgets are always kept; a one-off budget is kept only if fromDate is
				// before its end date.
				if (!DateHelper.isDateEarlierThanDate(fromDate, budget.getEndDate()))
					continue;
			}
			
			result.add(budget);
		}
	    
		return result;
	}
	
	public List<Budget> budgetsWithSameCategories(List<Category> categoriesList)
	{
		// OPTIMIZE
		List<Budget> result = new ArrayList<Budget>();
		
		// iterate through all budgets
		for (Budget budget : getUser().getBudgets())
		{
			// compare budget count with date categories count
			if (budget.categoriesAssigmentsToMonitor().size() != categoriesList.size())
				continue;
			
			// check budget categories contains all date categories
			boolean containsAll = true;
			
			for (CategoryAssigment catAssigment : budget.categoriesAssigmentsToMonitor())
			{
				if (!categoriesList.contains(catAssigment.getCategory()))
				{
					containsAll = false;
					break;
				}
			}
			
			if (!containsAll) continue;
			
			result.add(budget);
		}
		
		return result;
	}
	
	public Transaction buyInvestmentsShares(Account investmentAccount,
			String gid, String name, String assetClass, String holdingType, String cusip,
			Date date, String symbol, Double shares, double pricePerShare, Double brokerFee)
	{
		InvestmentHolding existedInvestmentHolding = investmentAccount.investmentHoldingForSymbol(symbol);
		
		boolean hasExistingSymbol = true;
		
		// A symbol not yet held creates a holding that already has these shares, so the share
		// count is not added a second time below.
		if (existedInvestmentHolding == null)
		{
			existedInvestmentHolding = createInvestmentHoldingForAccount(investmentAccount, investmentAccount.getInvestmentObjectType(),
					assetClass, holdingType, name, cusip, symbol, shares, Double.valueOf(pricePerShare));
			
			// Without an online price, the purchase price is recorded as a manual historical
			// price, keyed by the purchase day converted to UTC.
			if (!existedInvestmentHolding.isPricePerShareAvailableOnline())
			{
				Date utcDate = DateHelper.convertDateToUTC(DateHelper.timelessDateFromDate(date));
				HashMap<Date, Double> historicalShares = new HashMap<Date, Double>();
				historicalShares.put(utcDate, pricePerShare);
				existedInvestmentHolding.setManualHistoricalPricesPerShare(historicalShares);
			}
			
			hasExistingSymbol = false;
		}
		else
		{
			// The existing holding's data is serialized before the share count changes.
			existedInvestmentHolding.saveObjectDataXML();
			
			// increase shares
			existedInvestmentHolding.setNumberOfShares(existedInvestmentHolding.getNumberOfShares() + shares);
			
			// update price per share if not online
			if (InvestmentsRatesHelper.getDefaultHelper().getStockInfoFromCache(symbol, existedInvestmentHolding.getInvestmentObjectType(), investmentAccount.getCurrencyName()) == null)
				existedInvestmentHolding.setPricePerShare(pricePerShare);
		}
		
		//-- process transaction
		Transaction transaction = dataAccessor.createInvestmentBuyTransactionForInvestmentWithGID(
				gid, investmentAccount, existedInvestmentHolding, symbol, name, date,
				shares, pricePerShare, brokerFee);
		
		// For a new holding, the data is serialized only after the buy transaction has been
		// created.
		if (!hasExistingSymbol)
		{
			existedInvestmentHolding.saveObjectDataXML();
		}
		existedInvestmentHolding.setHoldingType(holdingType);
		existedInvestmentHolding.setAssetClass(assetClass);
		existedInvestmentHolding.setCusip(cusip);
		updateEntity(existedInvestmentHolding);
		investmentAccount.saveObjectDataXML();
		// The balance cache is cleared so that the next balance read includes the new shares.
		investmentAccount.invalidateBalanceCache();
		updateEntity(investmentAccount);
		
		postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", existedInvestmentHolding);
		postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", investmentAccount);
		
		saveData();
		
		// Runs after saveData, so the price refresh works on data that has already been stored.
		investmentAccount.refreshHoldingsSharesPricesComplete(null);
		
		return transaction;
	}
	
}
