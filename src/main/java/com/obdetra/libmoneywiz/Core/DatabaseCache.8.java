package com.obdetra.libmoneywiz.Core;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * In-memory copies of database entities, one list or map per type. A null field means that type
 * has not been loaded, or was dropped by invalidateCache. Each insert, update or removal locks on
 * the collection object currently held in the field.
 */
public class DatabaseCache {
	
	public List<User> arrayCachedUsers = null;
	public List<CommonSettings> arrayCachedCommonSettings = null;
	public List<Category> arrayCachedCategories = null;
	public List<Account> arrayCachedAccounts = null;
	public List<AppSettings> arrayCachedAppSettings = null;
	public List<StringHistoryItem> arrayCachedStringHistoryItem = null;
	public List<Budget> arrayCachedBudgets = null;
	public List<WithdrawRefundTransactionLink> arrayCachedWithdrawRefundTransactionLinks = null;
	public List<Payee> arrayCachedPayees = null;
	public List<Transaction> arrayCachedTransactions = null;
	public TreeMap<Long, TreeMap<Long, AccountBudgetLink>> mapCachedAccountBudgetLinks = null;
	public List<TreeMap<Long, TreeMap<Long, CategoryAssigment>>> mapCachedCategoryAssigments = null;
	public List<ScheduledTransactionHandler> arrayCachedScheduledTransactionHandlers = null;
	public List<TreeMap<Long, TreeMap<Long, TransactionBudgetLink>>> mapCachedTransactionBudgetLinks = null;
	public List<Image> arrayCachedImages = null;
	public List<CreditCard> arrayCachedCreditCards = null;
	public List<CustomFormsOption> arrayCachedCustomFormsOptions = null;

	public List<AccountGroup> arrayCachedAccountGroups = null;
	
	public List<OnlineBankAccount> arrayCachedOnlineBankAccounts = null;
	public List<OnlineBank> arrayCachedOnlineBanks = null;
	public List<OnlineBankUser> arrayCachedOnlineBankUsers = null;
	
	public List<Tag> arrayCachedTags = null;
	public List<TagTransactionLink> arrayCachedTagTransactionLinks = null;
	public List<TagSTHandlerLink> arrayCachedTagSTHandlerLinks = null;
	
	
	public List<InvestmentHolding> arrayCachedInvestmentHoldings = null;
	
	public List<SyncCommand> arrayCachedSyncCommands = null;
	
	
	
	void insertInvestmentHolding(InvestmentHolding holding){
		// The list is created lazily on the first insert. Holdings are appended in arrival order
		// and not sorted, which is the order the chart's first-five cut relies on.
		if (arrayCachedInvestmentHoldings == null) arrayCachedInvestmentHoldings = new ArrayList<InvestmentHolding>();
		synchronized (arrayCachedInvestmentHoldings) {
			arrayCachedInvestmentHoldings.add(holding);
		}
	}
	
	public void insertOnlineBank(OnlineBank onlineBank)	{
		if (arrayCachedOnlineBanks == null) arrayCachedOnlineBanks = new ArrayList<OnlineBank>();
		synchronized (arrayCachedOnlineBanks) {
			arrayCachedOnlineBanks.add(onlineBank);
			// This is always true right after add(). The whole list is re-sorted on every insert,
			// so the list stays ordered by OnlineBank.comparator.
			if (arrayCachedOnlineBanks.size() > 0) {
				Collections.sort(arrayCachedOnlineBanks, OnlineBank.comparator);
			}
		}
	}
	

	public void insertOnlineBankAccount(OnlineBankAccount onlineBankAccount) {
		if (arrayCachedOnlineBankAccounts == null) arrayCachedOnlineBankAccounts = new ArrayList<OnlineBankAccount>();
		synchronized (arrayCachedOnlineBankAccounts) {
			arrayCachedOnlineBankAccounts.add(onlineBankAccount);
			if (arrayCachedOnlineBankAccounts.size() > 0) {
				Collections.sort(arrayCachedOnlineBankAccounts, OnlineBankAccount.comparator);
			}
		}
	}
	
	public void insertOnlineBankUser(OnlineBankUser onlineBankUser)	{
		if (arrayCachedOnlineBankUsers == null) arrayCachedOnlineBankUsers = new ArrayList<OnlineBankUser>();
		synchronized (arrayCachedOnlineBankUsers) {
			arrayCachedOnlineBankUsers.add(onlineBankUser);
			if (arrayCachedOnlineBankUsers.size() > 0) {
				Collections.sort(arrayCachedOnlineBankUsers, OnlineBankUser.comparator);
			}
		}
	}
	
	public void insertPayee(Payee payee) {
		if (arrayCachedPayees == null) arrayCachedPayees = new ArrayList<Payee>();
		synchronized (arrayCachedPayees) {
			arrayCachedPayees.add(payee);
			if (arrayCachedPayees.size() > 0) {
				// The sorted result goes into a new ArrayList, and the field is pointed at it.
				// Anyone still holding the old list reference will not see later inserts, and
				// later callers lock on the new object.
				List<Payee> sortResult = ArrayHelper.sortPayeeArray(arrayCachedPayees, "name", true);
				ArrayList<Payee> newArray = new ArrayList<Payee>();
				newArray.addAll(sortResult);
				arrayCachedPayees = newArray;
			}
		}
	}
	
	public void insertScheduledTransactionHandler(ScheduledTransactionHandler scheduledTransactionHandler) {
		if (arrayCachedScheduledTransactionHandlers == null) arrayCachedScheduledTransactionHandlers = new ArrayList<ScheduledTransactionHandler>();
		synchronized (arrayCachedScheduledTransactionHandlers) {
			// Appended without sorting, so order is insertion order.
			arrayCachedScheduledTransactionHandlers.add(scheduledTransactionHandler);
		}
	}
	
	public void insertStringHistoryItem(StringHistoryItem item) {
		if (arrayCachedStringHistoryItem == null) arrayCachedStringHistoryItem = new ArrayList<StringHistoryItem>();
		synchronized (arrayCachedStringHistoryItem) {
			arrayCachedStringHistoryItem.add(item);
		}
	}	
	
	public void insertSyncCommand(SyncCommand command){
		if (arrayCachedSyncCommands == null) arrayCachedSyncCommands = new ArrayList<SyncCommand>();
		synchronized (arrayCachedSyncCommands) {
			arrayCachedSyncCommands.add(command);
		}
	}
	
	public void insertTag(Tag tag) {
		if (arrayCachedTags == null) arrayCachedTags = new ArrayList<Tag>();
		synchronized (arrayCachedTags) {
			arrayCachedTags.add(tag);
			if (arrayCachedTags.size() > 0) {
				// Tags are kept in ascending id order. A new tag is placed by its id, not appended
				// at the end.
				List<Tag> sortResult = ArrayHelper.sortTagArray(arrayCachedTags, "id", true);
				ArrayList<Tag> newArray = new ArrayList<Tag>();
				newArray.addAll(sortResult);
				arrayCachedTags = newArray;
			}
		}
	}
	
	public void insertTagSTHandlerLink(TagSTHandlerLink link) {
		if (arrayCachedTagSTHandlerLinks == null) arrayCachedTagSTHandlerLinks = new ArrayList<TagSTHandlerLink>();
		synchronized (arrayCachedTagSTHandlerLinks) {
			arrayCachedTagSTHandlerLinks.add(link);

			if (arrayCachedTagSTHandlerLinks.size() > 0) {
				// The list is re-sorted by id after each insert, so lookups can rely on id order.
				List<TagSTHandlerLink> sortResult = ArrayHelper.sortTagSTHandlerLinkArray(arrayCachedTagSTHandlerLinks, "id", true);
				ArrayList<TagSTHandlerLink> newArray = new ArrayList<TagSTHandlerLink>();
				newArray.addAll(sortResult);
				arrayCachedTagSTHandlerLinks = newArray;
			}
		}
	}
	
	public void insertTagTransactionLink(TagTransactionLink link)  {
		if (arrayCachedTagTransactionLinks == null) arrayCachedTagTransactionLinks = new ArrayList<TagTransactionLink>();
		synchronized (arrayCachedTagTransactionLinks) {
			arrayCachedTagTransactionLinks.add(link);

			if (arrayCachedTagTransactionLinks.size() > 0) {
				// Same ordering rule as the tag-handler links: ascending id, re-sorted on every
				// insert.
				List<TagTransactionLink> sortResult = ArrayHelper.sortTagTransactionLinkArray(arrayCachedTagTransactionLinks, "id", true);
				ArrayList<TagTransactionLink> newArray = new ArrayList<TagTransactionLink>();
				newArray.addAll(sortResult);
				arrayCachedTagTransactionLinks = newArray;
			}
		}
	}
	
	public void insertTransaction(Transaction transaction) {
		if (arrayCachedTransactions == null) arrayCachedTransactions = new ArrayList<Transaction>();
		synchronized (arrayCachedTransactions) {
			// Transactions are appended unsorted. Any ordering must be applied by readers.
			arrayCachedTransactions.add(transaction);
		}
	}	
	
	
	void insertTransactionBudgetLink(TransactionBudgetLink link) {
		// The single link is wrapped in a one-element list, so it goes through the same
		// map-building path as a bulk load.
		this.addTransactionBudgetLinksToMap(Collections.singletonList(link));
	}	
	
	public void insertUser(User user) {
		if (arrayCachedUsers == null) arrayCachedUsers = new ArrayList<User>();
		synchronized (arrayCachedUsers) {
			arrayCachedUsers.add(user);
		}
	}
	public void insertWithdrawRefundTransactionLink(WithdrawRefundTransactionLink link) {
		if (arrayCachedWithdrawRefundTransactionLinks == null) arrayCachedWithdrawRefundTransactionLinks = new ArrayList<WithdrawRefundTransactionLink>();
		synchronized (arrayCachedWithdrawRefundTransactionLinks) {
			arrayCachedWithdrawRefundTransactionLinks.add(link);
		}
	}
	

	
	/**
	 * Every collection is dropped rather than cleared, so the next access has to rebuild it. Lists
	 * already handed out keep their old contents.
	 */
	public void invalidateCache() {
		this.arrayCachedUsers = null;
		this.arrayCachedCommonSettings = null;
		this.arrayCachedCategories = null;
		this.arrayCachedAccounts = null;
		this.arrayCachedAppSettings = null;
		this.arrayCachedStringHistoryItem = null;
		this.arrayCachedBudgets = null;
		this.arrayCachedWithdrawRefundTransactionLinks = null;
		this.arrayCachedPayees = null;
		this.arrayCachedTransactions = null;
		this.mapCachedAccountBudgetLinks = null;
		this.mapCachedCategoryAssigments = null;
		this.arrayCachedScheduledTransactionHandlers = null;
		this.mapCachedTransactionBudgetLinks = null;
		this.arrayCachedSyncCommands = null;
		this.arrayCachedImages = null;
		this.arrayCachedCustomFormsOptions = null;
		this.arrayCachedCreditCards = null;
		this.arrayCachedAccountGroups = null;
		
		this.arrayCachedOnlineBankAccounts = null;
		this.arrayCachedOnlineBanks = null;
		this.arrayCachedOnlineBankUsers = null;
		
		this.arrayCachedTags = null;
		this.arrayCachedTagTransactionLinks = null;
		this.arrayCachedTagSTHandlerLinks = null;
		
		this.arrayCachedInvestmentHoldings = null;
	}

	
	InvestmentHolding investmentHoldingById(Long holding_id){
		
		if (this.arrayCachedInvestmentHoldings == null) return null;
		
		synchronized (this.arrayCachedInvestmentHoldings)
		{
			for (InvestmentHolding holding : this.arrayCachedInvestmentHoldings) {
				// holding_id is unboxed, so it must not be null. Holdings with a null id are
				// skipped.
				if (holding.getId() != null && holding.getId().longValue() == holding_id.longValue()) {
					return holding;
				}
			}
		}
		return null;
	}
	

	InvestmentHolding investmentHoldingForAccount(long accountId, String symbol)
	{
		if (this.arrayCachedInvestmentHoldings == null) return null;
		
		synchronized (this.arrayCachedInvestmentHoldings)
		{
			for (InvestmentHolding holding : this.arrayCachedInvestmentHoldings) {
				// The Long is unboxed for ==, so this compares numeric values, not references.
				if (holding.getInvestmentAccountId() != null && holding.getInvestmentAccountId() == accountId) {
					// The symbol is matched case-insensitively, so "aapl" finds "AAPL". The symbol
					// argument must be non-null.
					if (symbol.equalsIgnoreCase(holding.getSymbol())) {
						return holding;
					}
				}
			}
		}		
		return null;
	}
	
	ArrayList<InvestmentHolding> investmentHoldingForAccount_chart(long accountId)
	{
		ArrayList<InvestmentHolding> result = new ArrayList<InvestmentHolding>();
		// When nothing is cached, an empty list is returned, never null.
		if (this.arrayCachedInvestmentHoldings == null) return result;
		
		synchronized (this.arrayCachedInvestmentHoldings)
		{
			for (InvestmentHolding holding : this.arrayCachedInvestmentHoldings) {
				if (holding.getInvestmentAccountId() != null && holding.getInvestmentAccountId() == accountId) {
					// A share count with magnitude up to 1e-8 counts as zero, so such a holding is
					// left off the chart. For example, 5e-9 shares is excluded and 0.001 shares is
					// included.
					if (Math.abs(holding.getNumberOfShares()) > 1.0e-8) {
						result.add(holding);
					}
				}
			}
		}	
		
		// At most five holdings are kept, namely the first five in cache order. With 7 matches,
		// items 0 to 4 are kept, and only those five are then sorted.
		if (result.size() > 5) {
			// subList is a view, so it is copied into a new ArrayList before sorting.
			result = new ArrayList<InvestmentHolding>(result.subList(0, 5));
		}
		
		
		// Sorts by total price, highest first, because holding2 is compared against holding1.
		Collections.sort(result, new Comparator<InvestmentHolding>() {
			@Override
			public int compare(InvestmentHolding holding1, InvestmentHolding holding2) {
				return holding2.getTotalPrice().compareTo(holding1.getTotalPrice());
			}
			});		
		return result;
	}	
	
	public boolean isAccountMonitoredByBudget(Long budgetId, Long accountId) {
		if (mapCachedAccountBudgetLinks != null) {
			synchronized (mapCachedAccountBudgetLinks) {
				if (mapCachedAccountBudgetLinks.containsKey(budgetId)) {
					// Returns true only if this budget has an entry keyed by the account id.
					// Budgets missing from the map yield false.
					return mapCachedAccountBudgetLinks.get(budgetId).containsKey(accountId);
				}
			}
		}
		return false;
	}
	
	boolean isBudgetContainTransaction(Long budgetId, Long transactionId) {
		if (mapCachedTransactionBudgetLinks != null) {
			synchronized (mapCachedTransactionBudgetLinks) {
				// The outer list is indexed by link type. Only the TBL_BUDGET tree is consulted.
				// That tree is keyed by budget id, then by transaction id.
				TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> budgetLinkTypeTree = this.mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET);
				if (budgetLinkTypeTree.containsKey(budgetId)) {
					return budgetLinkTypeTree.get(budgetId).containsKey(transactionId);
				}
			}
		}
		return false;
	}

	public OnlineBank onlineBankForOnlineBankingServiceId(String service_id, String bank_id)
	{
		if (this.arrayCachedOnlineBanks == null) return null;
		// Only banks owned by the current manager's user can match, even if the service id and
		// bank id are the same.
		User user = ObdeTraManager.sharedManager().getUser();
		synchronized (this.arrayCachedOnlineBanks)
		{
			for (OnlineBank bank : this.arrayCachedOnlineBanks) {
				// Both ids are matched exactly and case-sensitively. A bank with any null id never
				// matches.
				if (bank.getServiceId() != null &&
					bank.getServiceId().equals(service_id) &&
					bank.getBankId() != null &&
					bank.getBankId().equals(bank_id) &&
					bank.getUserId() != null &&
					bank.getUserId().longValue() == user.getId().longValue())

				{
					return bank;
				}
					
			}
		}	
		return null;
	}
	
	public void removeTagSTHandlerLinks(ArrayList<TagSTHandlerLink> links) {
		if (arrayCachedTagSTHandlerLinks != null) {
			synchronized (arrayCachedTagSTHandlerLinks) {
				// Entries are removed by equals(). Links not present in the cache are ignored, and
				// nothing happens when the list was never loaded.
				arrayCachedTagSTHandlerLinks.removeAll(links);
			}
		}
	}

	
	public void removeTagTransactionLinks(ArrayList<TagTransactionLink> links) {
		if (arrayCachedTagTransactionLinks != null) {
			synchronized (arrayCachedTagTransactionLinks) {
				arrayCachedTagTransactionLinks.removeAll(links);
			}
		}
	}
	
	boolean transactionCategoriesArrayContainsCategory(Long transactionId, Category category) {
		if (mapCachedCategoryAssigments != null) {
			synchronized (mapCachedCategoryAssigments) {
				// Only the tree indexed by CA_TRANSACTION_ID is searched. Its keys are transaction
				// ids, and each maps to that transaction's assignments.
				TreeMap<Long, TreeMap<Long, CategoryAssigment>> assigmentTypeTree = this.mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_TRANSACTION_ID);
				if (assigmentTypeTree.containsKey(transactionId)) {
					Collection<CategoryAssigment> assigmensts = assigmentTypeTree.get(transactionId).values();
					for (CategoryAssigment assigment : assigmensts)	{
						// Assignments with a null category id are skipped. The category passed in
						// must have a non-null id.
						if ((assigment.getCategoryId() != null) && (assigment.getCategoryId().longValue() == category.getId().longValue())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	public void updateAccount(Account account) {
		if (arrayCachedAccounts != null) {
			synchronized (arrayCachedAccounts) {
				for (int i = 0; i < arrayCachedAccounts.size(); ++i) {
					// Entries are matched by id. If no cached account has this id, nothing is
					// replaced and the object is not added.
					if (arrayCachedAccounts.get(i).getId().longValue() == account.getId().longValue()) {
						arrayCachedAccounts.set(i, account);
						break;
					}
				}
				if (arrayCachedAccounts.size() > 0) {
					// The sort is done on a copy, and the field is then swapped to it. Order is by
					// display order and then name.
					ArrayList<Account> newArray = new ArrayList<Account>(arrayCachedAccounts);
					Collections.sort(newArray, Account.comparatorByDisplayOrderAndName);
					arrayCachedAccounts = newArray;
				}
			}
		}
	}

	public void updateAccountBudgetLink(AccountBudgetLink accountBudgetLink) {
		if (mapCachedAccountBudgetLinks != null) {
			synchronized (mapCachedAccountBudgetLinks) {
				for (TreeMap<Long, AccountBudgetLink> links : mapCachedAccountBudgetLinks.values()) {
					Collection<AccountBudgetLink> links2 = links.values();
					// The link is found by equality in any budget's inner map. It is removed there
					// and re-put under its current account id, so a changed account id moves it to
					// the new key. Only the first matching budget map is touched.
					if (links2.contains(accountBudgetLink)) {
						links2.remove(accountBudgetLink);
						links.put(accountBudgetLink.getAccountId(), accountBudgetLink);
						break;
					}
				}
			}
		}
	}
	
	public void updateAccountGroup(AccountGroup accountGroup) {
		if (arrayCachedAccountGroups != null) {
			synchronized (arrayCachedAccountGroups) {
				for (int i = 0; i < arrayCachedAccountGroups.size(); ++i) {
					if (arrayCachedAccountGroups.get(i).getId().longValue() == accountGroup.getId().longValue()) {
						arrayCachedAccountGroups.set(i, accountGroup);
						break;
					}
				}

				if (arrayCachedAccountGroups.size() > 0) {
					// Account groups stay ordered by id ascending after each replacement.
					List<AccountGroup> sortResult = ArrayHelper.sortAccountGroupsArray(arrayCachedAccountGroups, "id", true);
					ArrayList<AccountGroup> newArray = new ArrayList<AccountGroup>();
					newArray.addAll(sortResult);
					arrayCachedAccountGroups = newArray;
				}
			}
		}
	}
	
	public void updateAccountGroupId(AccountGroup accountGroup, Long newId) {
		if (arrayCachedAccountGroups != null) {
			synchronized (arrayCachedAccountGroups) {
				for (int i = 0; i < arrayCachedAccountGroups.size(); ++i) {
					if (arrayCachedAccountGroups.get(i).getId().longValue() == accountGroup.getId().longValue()) {
						// The new id is written onto the object passed in, not the cached one,
						// before that object replaces the entry. The list is then re-sorted by id,
						// so the group's position follows newId.
						accountGroup.setId(newId);
						arrayCachedAccountGroups.set(i, accountGroup);
						break;
					}
				}

				if (arrayCachedAccountGroups.size() > 0) {
					List<AccountGroup> sortResult = ArrayHelper.sortAccountGroupsArray(arrayCachedAccountGroups, "id", true);
					ArrayList<AccountGroup> newArray = new ArrayList<AccountGroup>();
					newArray.addAll(sortResult);
					arrayCachedAccountGroups = newArray;
				}
			}
		}
	}
	
	public void updateAppSettings(AppSettings appSettings)	{
		if (arrayCachedAppSettings != null) {
			synchronized (arrayCachedAppSettings) {
				for (int i = 0; i < arrayCachedAppSettings.size(); ++i) {
					if (arrayCachedAppSettings.get(i).getId().longValue() == appSettings.getId().longValue()) {
						// Matched by id and replaced in place. The order of the app settings list
						// is never changed here.
						arrayCachedAppSettings.set(i, appSettings);
						break;
					}
				}
			}
		}
	}	
	
	public void updateBudget(Budget budget) {
		if (arrayCachedBudgets != null) {
			synchronized (arrayCachedBudgets) {
				for (int i = 0; i < arrayCachedBudgets.size(); ++i) {
					if (arrayCachedBudgets.get(i).getId().longValue() == budget.getId().longValue()) {
						arrayCachedBudgets.set(i, budget);
						break;
					}
				}

				if (arrayCachedBudgets.size() > 0) {
					// Budgets are kept ordered by name ascending. As with the other sorted lists,
					// the field is replaced by a fresh list.
					List<Budget> sortResult = ArrayHelper.sortBudgetArray(arrayCachedBudgets, "name", true);
					ArrayList<Budget> newArray = new ArrayList<Budget>();
					newArray.addAll(sortResult);
					arrayCachedBudgets = newArray;
				}
			}
		}
	}
	
}
