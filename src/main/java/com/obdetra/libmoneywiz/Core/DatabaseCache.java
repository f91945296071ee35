/*
 * Keeps in-memory copies of finance data objects (accounts, transactions, budgets, categories,
 * payees, tags, online banking records, settings and the links between them) and answers lookups
 * by scanning them. Most kinds live in a list that an addAll method replaces wholesale and that
 * insert, update and delete methods then edit; some kinds are re-sorted after each change. Budget
 * links and category assignments live instead in nested TreeMaps keyed first by the owner's id and
 * then by the linked id. deleteCacheObject and updateCacheObject route a generic object by its
 * simple class name. Fields start null, invalidateCache resets them all, and lookups on a null
 * cache return null, empty lists, zero or false.
 */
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
import com.obdetra.libmoneywiz.Utils.DateHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

/*
 * Holds the cached lists and maps, and the methods that fill them from incoming
 * collections, sorting where needed.
 */
public class DatabaseCache {

    /**
     * Account-budget links grouped by budget id, with each inner map keyed by account id. A
     * budget/account pair therefore holds a single link, and a later link for the same pair
     * replaces the earlier one. addAccountBudgetLinksToMap creates the map on first use, and
     * invalidateCache sets it back to null.
     */
    public TreeMap<Long, TreeMap<Long, AccountBudgetLink>> mapCachedAccountBudgetLinks = null;

	/**
	 * holds array of Account - list of cached Account objects, kept sorted by
	 * display order and name on insertion
	 */
    public List<Account> arrayCachedAccounts = null;

	/**
	 * holds array of AppSettings - list of cached AppSettings objects
	 */
    public List<AppSettings> arrayCachedAppSettings = null;

	/**
	 * holds array of Budget - list of cached Budget objects, kept sorted by
	 * name on insertion
	 */
    public List<Budget> arrayCachedBudgets = null;
    /**
     * Category assignments split across TreeMaps held at the CategoryAssigmentTypeEnum index
     * positions. Lookups call get with those constants directly. addCategoryAssigmentsToMap
     * therefore builds all five slots in one step before it files anything, so every index the
     * lookups use exists once the list is non-null.
     */
    public List<TreeMap<Long, TreeMap<Long, CategoryAssigment>>> mapCachedCategoryAssigments = null;



    /** Held lists of objects */
    /**
	 * holds array of Category - list of cached Category objects, kept sorted
	 * by id on insertion
	 */
    public List<Category> arrayCachedCategories = null;

	/**
	 * holds array of CommonSettings - list of cached CommonSettings objects
	 */
    public List<CommonSettings> arrayCachedCommonSettings = null;

	/**
	 * holds array of CreditCard - list of cached CreditCard objects
	 */
    public List<CreditCard> arrayCachedCreditCards = null;

	/**
	 * holds array of CustomFormsOption - list of cached CustomFormsOption
	 * objects, kept sorted on insertion
	 */
    public List<CustomFormsOption> arrayCachedCustomFormsOptions = null;

	/**
	 * holds array of Image - list of cached Image objects
	 */
    public List<Image> arrayCachedImages = null;

    /**
     * Investment holdings in the order they were loaded or inserted. No method re-sorts this list,
     * and every lookup scans it linearly.
     */
    public List<InvestmentHolding> arrayCachedInvestmentHoldings = null;

    /**
     * Online bank accounts. addAllOnlineBankAccounts and insertOnlineBankAccount re-sort this list
     * with OnlineBankAccount.comparator; updateOnlineBankAccount replaces entries in place without
     * sorting.
     */
    public List<OnlineBankAccount> arrayCachedOnlineBankAccounts = null;

    /**
     * Online bank users. The bulk load and insert re-sort this list with
     * OnlineBankUser.comparator; an update replaces the matching entry in place.
     */
    public List<OnlineBankUser> arrayCachedOnlineBankUsers = null;

    /**
     * Online banks. The bulk load and insert re-sort this list with OnlineBank.comparator; an
     * update replaces the matching entry in place.
     */
    public List<OnlineBank> arrayCachedOnlineBanks = null;

	/**
	 * holds array of AccountGroup - list of cached AccountGroup objects, kept
	 * sorted on insertion
	 */
    public List<AccountGroup> arrayCachedAccountGroups = null;

    /**
     * Payees. After every addAll, insert and update the list goes through
     * ArrayHelper.sortPayeeArray with the "name" key, and the field is replaced by a new ArrayList
     * holding the sorted result.
     */
    public List<Payee> arrayCachedPayees = null;

    /**
     * Scheduled transaction handlers in insertion order. They are found by linear scans over id,
     * GID, account, payee or recipient account.
     */
    public List<ScheduledTransactionHandler> arrayCachedScheduledTransactionHandlers = null;
    /**
     * String history items in insertion order. One getStringHistoryItemsByAccountAndFilter
     * overload walks a reversed copy so that the most recently appended items come first.
     */
    public List<StringHistoryItem> arrayCachedStringHistoryItem = null;

    /**
     * Sync commands in the order given to addAllSyncCommand, followed by appended inserts.
     * updateSyncCommand binary-searches this list with SyncCommand.comparator, so it finds entries
     * only while that order holds.
     */
    public List<SyncCommand> arrayCachedSyncCommands = null;

	/**
	 * holds array of Tag - list of cached Tag objects; tags are related to
	 * users
	 */
    public List<Tag> arrayCachedTags = null;

	/**
	 * holds array of TagSTHandlerLink - flat list of cached tag-scheduled
	 * transaction handler links
	 */
    public List<TagSTHandlerLink> arrayCachedTagSTHandlerLinks = null;

	/**
	 * holds array of TagTransactionLink - flat list of cached tag-transaction
	 * links
	 */
    public List<TagTransactionLink> arrayCachedTagTransactionLinks = null;

    /**
	 * holds map of TransactionBudgetLink - list of maps, one per link type;
	 * each map is keyed by the id of the related object and holds a map of
	 * links keyed by the id of the other object in the link
	 */
    public List<TreeMap<Long, TreeMap<Long, TransactionBudgetLink>>> mapCachedTransactionBudgetLinks = null;

	/**
	 * holds array of Transaction - list of all cached transactions
	 */
    public List<Transaction> arrayCachedTransactions = null;
	/**
	 * holds array of Users - list of cached User objects
	 */
    public List<User> arrayCachedUsers = null;

	/**
	 * holds array of WithdrawRefundTransactionLink - list of cached
	 * WithdrawRefundTransactionLink objects
	 */
    public List<WithdrawRefundTransactionLink> arrayCachedWithdrawRefundTransactionLinks = null;

    /**
     * Files each link under its budget id and then its account id, creating the inner map the
     * first time a budget appears. Example: links (budget 7, account 3) and (budget 7, account 5)
     * give {7: {3: link, 5: link}}, and a later (7, 3) link overwrites the first one. A null list
     * throws when iterated.
     */
    private void addAccountBudgetLinksToMap(List<AccountBudgetLink> links)
    {
        // Lazy creation lets the single-link insert path work even when no bulk load has run yet.
        if (mapCachedAccountBudgetLinks == null)
        {
            mapCachedAccountBudgetLinks = new TreeMap<Long, TreeMap<Long, AccountBudgetLink>>();
        }

        synchronized (mapCachedAccountBudgetLinks)
        {
            for (AccountBudgetLink link : links)
            {
                // containsKey then put keeps one inner map per budget, so links for the same
                // budget accumulate instead of replacing each other's maps.
                if (!mapCachedAccountBudgetLinks.containsKey(link.getBudgetId()))
                {
                    mapCachedAccountBudgetLinks.put(link.getBudgetId(), new TreeMap<Long, AccountBudgetLink>());
                }

                TreeMap<Long, AccountBudgetLink> budgetLinks = mapCachedAccountBudgetLinks.get(link.getBudgetId());
                // put replaces any earlier link that has the same account id under this budget.
                budgetLinks.put(link.getAccountId(), link);
            }
        }
    }

    /**
     * Sorts transaction-budget links into two maps according to which budget field is set; each
     * map is keyed budget id -> transaction id -> link. A link with both ids set goes only into
     * the current-budget map. A link with neither id set is skipped and never cached.
     */
    private void addTransactionBudgetLinksToMap(List<TransactionBudgetLink> links)
    {
        // On first use this builds the synchronized list with two empty slots, which are read back
        // through the TBL_BUDGET and TBL_PAST_PERIODS_BUDGET index constants.
        if (mapCachedTransactionBudgetLinks == null)
        {
            mapCachedTransactionBudgetLinks = Collections.synchronizedList(new ArrayList<TreeMap<Long, TreeMap<Long, TransactionBudgetLink>>>());
            mapCachedTransactionBudgetLinks.add(new TreeMap<Long, TreeMap<Long, TransactionBudgetLink>>());
            mapCachedTransactionBudgetLinks.add(new TreeMap<Long, TreeMap<Long, TransactionBudgetLink>>());
        }

        synchronized (mapCachedTransactionBudgetLinks)
        {
            // Both slot maps are fetched once, before the loop, and then filled in place.
            TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> budgetsMap =
                mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET);
            TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> pastPeriodsBudgetsMap =
                mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_PAST_PERIODS_BUDGET);

            for (TransactionBudgetLink link : links)
            {
                // getBudgetId wins. Because of the else-if, getPastPeriodsBudgetId is consulted
                // only when the budget id is null.
                if (link.getBudgetId() != null)
                {
                    if (!budgetsMap.containsKey(link.getBudgetId()))
                    {
                        budgetsMap.put(link.getBudgetId(), new TreeMap<Long, TransactionBudgetLink>());
                    }

                    TreeMap<Long, TransactionBudgetLink> transactionsMap = budgetsMap.get(link.getBudgetId());
                    // A second link for the same budget and transaction replaces the first.
                    transactionsMap.put(link.getTransactionId(), link);
                }
                else if (link.getPastPeriodsBudgetId() != null)
                {
                    if (!pastPeriodsBudgetsMap.containsKey(link.getPastPeriodsBudgetId()))
                    {
                        pastPeriodsBudgetsMap.put(link.getPastPeriodsBudgetId(), new TreeMap<Long, TransactionBudgetLink>());
                    }

                    TreeMap<Long, TransactionBudgetLink> transactionsMap = pastPeriodsBudgetsMap.get(link.getPastPeriodsBudgetId());
                    // The same keying applies in the past-periods map: the past-periods budget id
                    // first, then the transaction id.
                    transactionsMap.put(link.getTransactionId(), link);
                }
            }

            mapCachedTransactionBudgetLinks.set(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET, budgetsMap);
            mapCachedTransactionBudgetLinks.set(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_PAST_PERIODS_BUDGET, pastPeriodsBudgetsMap);
        }
    }

    /**
     * Looks up the transaction's id in one budget's inner map. A null map, which callers get when
     * the budget has no links, returns null instead of throwing.
     */
    private TransactionBudgetLink findTransactionBudgetLink(TreeMap<Long, TransactionBudgetLink> transactions,
            Transaction tr)
    {
        if (transactions != null && transactions.containsKey(tr.getId()))
        {
            return transactions.get(tr.getId());
        }

        return null;
    }

    /**
     * Swaps in the given settings object at the index of the cached entry with the same id.
     * Nothing happens when the list is null or no id matches, so this never adds an entry. Null
     * slots in the list are skipped.
     */
    private void updateCommonSetting(CommonSettings settings)
    {
        if (arrayCachedCommonSettings != null)
        {
            synchronized (arrayCachedCommonSettings)
            {
                for (int i = 0; i < arrayCachedCommonSettings.size(); i++)
                {
                    CommonSettings cached = arrayCachedCommonSettings.get(i);
                    if (cached != null && cached.getId().longValue() == settings.getId().longValue())
                    {
                        arrayCachedCommonSettings.set(i, settings);
                        // The first id match ends the search, so with duplicate ids only the
                        // earliest entry is replaced.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Finds the cached link that is equal to the given one, by TransactionBudgetLink's equals, and
     * copies five fields onto that cached instance instead of replacing it; holders of the cached
     * object see the new values. The map keys are not recomputed, so the link stays filed under
     * the budget and transaction ids it was first stored with.
     */
    private void updateTransactionBudgetLink(TransactionBudgetLink link)
    {
        if (mapCachedTransactionBudgetLinks != null)
        {
            synchronized (mapCachedTransactionBudgetLinks)
            {
                for (TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> map : mapCachedTransactionBudgetLinks)
                {
                    for (TreeMap<Long, TransactionBudgetLink> budgetMap : map.values())
                    {
                        for (TransactionBudgetLink cached : budgetMap.values())
                        {
                            if (cached.equals(link))
                            {
                                cached.setBudgetId(link.getBudgetId());
                                cached.setCategoriesExpenses(link.getCategoriesExpenses());
                                cached.setExchangeRate(link.getExchangeRate());
                                cached.setPastPeriodsBudgetId(link.getPastPeriodsBudgetId());
                                cached.setTransactionId(link.getTransactionId());
                                // return exits all three loops at once after the first match.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to the shared map builder. Unlike the list addAll methods, this merges into any
     * links already cached instead of replacing them.
     */
    public void addAllAccountBudgetLink(ArrayList<AccountBudgetLink> arrayCachedAccountBudgetLinks)
    {
        addAccountBudgetLinksToMap(arrayCachedAccountBudgetLinks);
    }

    /**
     * Replaces the whole group list with a fresh copy of the argument, then sorts that copy in
     * place with AccountGroup.comparator. Previous entries are discarded, and a null argument
     * throws from addAll.
     */
    public void addAllAccountGroups(ArrayList<AccountGroup> arrayCachedAccountGroups)
    {
        this.arrayCachedAccountGroups = new ArrayList<AccountGroup>();
        synchronized (this.arrayCachedAccountGroups)
        {
            this.arrayCachedAccountGroups.addAll(arrayCachedAccountGroups);
            if (this.arrayCachedAccountGroups.size() > 0)
            {
                Collections.sort(this.arrayCachedAccountGroups, AccountGroup.comparator);
            }
        }
    }

    /**
     * Replaces the account list with the argument's contents ordered by
     * Account.comparatorByDisplayOrderAndName. The sort runs on a second copy, which the field
     * then points to.
     */
    public void addAllAccounts(List<Account> arrayCachedAccounts)
    {
        this.arrayCachedAccounts = new ArrayList<Account>();
        synchronized (this.arrayCachedAccounts)
        {
            this.arrayCachedAccounts.addAll(arrayCachedAccounts);
            if (this.arrayCachedAccounts.size() > 0)
            {
                List<Account> result = new ArrayList<Account>(this.arrayCachedAccounts);
                Collections.sort(result, Account.comparatorByDisplayOrderAndName);
                this.arrayCachedAccounts = result;
            }
        }
    }

    /**
     * Replaces the app settings list with a copy of the argument in its given order. No sort is
     * applied.
     */
    public void addAllAppSettings(List<AppSettings> arrayCachedAppSettings)
    {
        this.arrayCachedAppSettings = new ArrayList<AppSettings>();
        synchronized (this.arrayCachedAppSettings)
        {
            this.arrayCachedAppSettings.addAll(arrayCachedAppSettings);
        }
    }

    /**
     * Replaces the budget list with the argument sorted by ArrayHelper.sortBudgetArray on the
     * "name" key. The helper's result is copied into a new ArrayList, so the field holds an
     * ArrayList whatever list type the helper returns.
     */
    public void addAllBudgets(ArrayList<Budget> arrayCachedBudgets)
    {
        this.arrayCachedBudgets = new ArrayList<Budget>();
        synchronized (this.arrayCachedBudgets)
        {
            this.arrayCachedBudgets.addAll(arrayCachedBudgets);
            if (this.arrayCachedBudgets.size() > 0)
            {
                // An empty input skips the helper, leaving the field as the empty ArrayList
                // created above.
                List<Budget> result = ArrayHelper.sortBudgetArray(this.arrayCachedBudgets, "name", true);
                ArrayList<Budget> resultChecked = new ArrayList<Budget>();
                resultChecked.addAll(result);
                this.arrayCachedBudgets = resultChecked;
            }
        }
    }

    /**
     * Follows the same pattern as addAllBudgets, sorting with ArrayHelper.sortCategoryArray on the
     * "id" key.
     */
    public void addAllCategories(List<Category> arrayCachedCategories)
    {
        this.arrayCachedCategories = new ArrayList<Category>();
        synchronized (this.arrayCachedCategories)
        {
            this.arrayCachedCategories.addAll(arrayCachedCategories);
            if (this.arrayCachedCategories.size() > 0)
            {
                List<Category> result = ArrayHelper.sortCategoryArray(this.arrayCachedCategories, "id", true);
                ArrayList<Category> resultChecked = new ArrayList<Category>();
                resultChecked.addAll(result);
                this.arrayCachedCategories = resultChecked;
            }
        }
    }

    /**
     * Merges into the typed assignment maps instead of replacing them. Cached assignments stay
     * unless a new one with the same owner and category id overwrites them.
     */
    public void addAllCategoryAssigments(ArrayList<CategoryAssigment> arrayCachedCategoryAssigments)
    {
        addCategoryAssigmentsToMap(arrayCachedCategoryAssigments);
    }

    /**
     * Replaces the common settings list with a copy of the argument in its given order.
     */
    public void addAllCommonSettings(ArrayList<CommonSettings> arrayCachedCommonSettings)
    {
        this.arrayCachedCommonSettings = new ArrayList<CommonSettings>();
        synchronized (this.arrayCachedCommonSettings)
        {
            this.arrayCachedCommonSettings.addAll(arrayCachedCommonSettings);
        }
    }

    /**
     * Replaces the credit card list with a copy of the argument in its given order.
     * updateCreditCard later sorts the list in place with CreditCard.comparator.
     */
    public void addAllCreditCards(List<CreditCard> arrayCachedCreditCards)
    {
        this.arrayCachedCreditCards = new ArrayList<CreditCard>();
        synchronized (this.arrayCachedCreditCards)
        {
            this.arrayCachedCreditCards.addAll(arrayCachedCreditCards);
            this.arrayCachedCreditCards.size();
        }
    }

    /**
     * Replaces the custom forms option list, then sorts it in place with
     * CustomFormsOption.comparator.
     */
    public void addAllCustomFormsOptions(List<CustomFormsOption> arrayCachedCustomFormsOptions)
    {
        this.arrayCachedCustomFormsOptions = new ArrayList<CustomFormsOption>();
        synchronized (this.arrayCachedCustomFormsOptions)
        {
            this.arrayCachedCustomFormsOptions.addAll(arrayCachedCustomFormsOptions);
            if (this.arrayCachedCustomFormsOptions.size() > 0)
            {
                Collections.sort(this.arrayCachedCustomFormsOptions, CustomFormsOption.comparator);
            }
        }
    }

    /**
     * Replaces the image list and keeps the given order. updateImage binary-searches the list with
     * Image.comparator, so that lookup depends on the caller's order matching the comparator.
     */
    public void addAllImages(List<Image> arrayCachedImages)
    {
        this.arrayCachedImages = new ArrayList<Image>();
        synchronized (this.arrayCachedImages)
        {
            this.arrayCachedImages.addAll(arrayCachedImages);
        }
    }

    /**
     * Package-private bulk load of investment holdings that keeps the given order.
     */
    void addAllInvestmentHoldings(List<InvestmentHolding> arrayCachedInvestmentHoldings)
    {
        this.arrayCachedInvestmentHoldings = new ArrayList<InvestmentHolding>();
        synchronized (this.arrayCachedInvestmentHoldings)
        {
            this.arrayCachedInvestmentHoldings.addAll(arrayCachedInvestmentHoldings);
        }
    }

    /**
     * Replaces the online bank account list and sorts it in place with
     * OnlineBankAccount.comparator.
     */
    public void addAllOnlineBankAccounts(List<OnlineBankAccount> arrayCachedOnlineBankAccounts)
    {
        this.arrayCachedOnlineBankAccounts = new ArrayList<OnlineBankAccount>();
        synchronized (this.arrayCachedOnlineBankAccounts)
        {
            this.arrayCachedOnlineBankAccounts.addAll(arrayCachedOnlineBankAccounts);
            if (this.arrayCachedOnlineBankAccounts.size() > 0)
            {
                Collections.sort(this.arrayCachedOnlineBankAccounts, OnlineBankAccount.comparator);
            }
        }
    }

    /**
     * Replaces the online bank user list and sorts it in place with OnlineBankUser.comparator.
     */
    public void addAllOnlineBankUsers(List<OnlineBankUser> arrayCachedOnlineBankUsers)
    {
        this.arrayCachedOnlineBankUsers = new ArrayList<OnlineBankUser>();
        synchronized (this.arrayCachedOnlineBankUsers)
        {
            this.arrayCachedOnlineBankUsers.addAll(arrayCachedOnlineBankUsers);
            if (this.arrayCachedOnlineBankUsers.size() > 0)
            {
                Collections.sort(this.arrayCachedOnlineBankUsers, OnlineBankUser.comparator);
            }
        }
    }

    /**
     * Replaces the online bank list and sorts it in place with OnlineBank.comparator.
     */
    public void addAllOnlineBanks(List<OnlineBank> arrayCachedOnlineBanks)
    {
        this.arrayCachedOnlineBanks = new ArrayList<OnlineBank>();
        synchronized (this.arrayCachedOnlineBanks)
        {
            this.arrayCachedOnlineBanks.addAll(arrayCachedOnlineBanks);
            if (this.arrayCachedOnlineBanks.size() > 0)
            {
                Collections.sort(this.arrayCachedOnlineBanks, OnlineBank.comparator);
            }
        }
    }

    /**
     * Replaces the payee list with the argument sorted by ArrayHelper.sortPayeeArray on the "name"
     * key, copied into a new ArrayList.
     */
    public void addAllPayees(List<Payee> arrayCachedPayees)
    {
        this.arrayCachedPayees = new ArrayList<Payee>();
        synchronized (this.arrayCachedPayees)
        {
            this.arrayCachedPayees.addAll(arrayCachedPayees);
            if (this.arrayCachedPayees.size() > 0)
            {
                List<Payee> result = ArrayHelper.sortPayeeArray(this.arrayCachedPayees, "name", true);
                ArrayList<Payee> resultChecked = new ArrayList<Payee>();
                resultChecked.addAll(result);
                this.arrayCachedPayees = resultChecked;
            }
        }
    }

    /**
     * Replaces the scheduled transaction handler list in the given order, without sorting.
     */
    public void addAllScheduledTransactionHandlers(
        List<ScheduledTransactionHandler> arrayCachedScheduledTransactionHandlers)
    {
        this.arrayCachedScheduledTransactionHandlers = new ArrayList<ScheduledTransactionHandler>();
        synchronized (this.arrayCachedScheduledTransactionHandlers)
        {
            this.arrayCachedScheduledTransactionHandlers.addAll(arrayCachedScheduledTransactionHandlers);
        }
    }

    /**
     * Replaces the string history list in the given order. The reversed-walk lookup treats the
     * last entries as the newest.
     */
    public void addAllStringHistoryItem(List<StringHistoryItem> arrayCachedStringHistoryItem)
    {
        this.arrayCachedStringHistoryItem = new ArrayList<StringHistoryItem>();
        synchronized (this.arrayCachedStringHistoryItem)
        {
            this.arrayCachedStringHistoryItem.addAll(arrayCachedStringHistoryItem);
        }
    }

    /**
     * Replaces the sync command list in the given order. updateSyncCommand's binary search relies
     * on that order matching SyncCommand.comparator.
     */
    public void addAllSyncCommand(List<SyncCommand> arrayCachedSyncCommands)
    {
        this.arrayCachedSyncCommands = new ArrayList<SyncCommand>();
        synchronized (this.arrayCachedSyncCommands)
        {
            this.arrayCachedSyncCommands.addAll(arrayCachedSyncCommands);
        }
    }

    /**
     * Replaces the tag to scheduled-handler link list with the argument sorted by ArrayHelper on
     * the "id" key.
     */
    public void addAllTagSTHandlerLinks(ArrayList<TagSTHandlerLink> arrayCachedTagSTHandlerLinks)
    {
        this.arrayCachedTagSTHandlerLinks = new ArrayList<TagSTHandlerLink>();
        synchronized (this.arrayCachedTagSTHandlerLinks)
        {
            this.arrayCachedTagSTHandlerLinks.addAll(arrayCachedTagSTHandlerLinks);

            if (this.arrayCachedTagSTHandlerLinks.size() > 0)
            {
                List<TagSTHandlerLink> result = ArrayHelper.sortTagSTHandlerLinkArray(this.arrayCachedTagSTHandlerLinks, "id", true);
                ArrayList<TagSTHandlerLink> resultChecked = new ArrayList<TagSTHandlerLink>();
                resultChecked.addAll(result);
                this.arrayCachedTagSTHandlerLinks = resultChecked;
            }
        }
    }

    /**
     * Replaces the tag-transaction link list with the argument sorted by ArrayHelper on the "id"
     * key.
     */
    public void addAllTagTransactionLinks(ArrayList<TagTransactionLink> arrayCachedTagTransactionLinks)
    {
        this.arrayCachedTagTransactionLinks = new ArrayList<TagTransactionLink>();
        synchronized (this.arrayCachedTagTransactionLinks)
        {
            this.arrayCachedTagTransactionLinks.addAll(arrayCachedTagTransactionLinks);

            if (this.arrayCachedTagTransactionLinks.size() > 0)
            {
                List<TagTransactionLink> result = ArrayHelper.sortTagTransactionLinkArray(this.arrayCachedTagTransactionLinks, "id", true);
                ArrayList<TagTransactionLink> resultChecked = new ArrayList<TagTransactionLink>();
                resultChecked.addAll(result);
                this.arrayCachedTagTransactionLinks = resultChecked;
            }
        }
    }

    /**
     * Replaces the tag list with the argument sorted by ArrayHelper on the "id" key, copied into a
     * new ArrayList.
     */
    public void addAllTags(ArrayList<Tag> arrayCachedTags)
    {
        this.arrayCachedTags = new ArrayList<Tag>();
        synchronized (this.arrayCachedTags)
        {
            this.arrayCachedTags.addAll(arrayCachedTags);

            if (this.arrayCachedTags.size() > 0)
            {
                List<Tag> result = ArrayHelper.sortTagArray(this.arrayCachedTags, "id", true);
                ArrayList<Tag> resultChecked = new ArrayList<Tag>();
                resultChecked.addAll(result);
                this.arrayCachedTags = resultChecked;
            }
        }
    }

    /**
     * Merges into the two typed link maps; addTransactionBudgetLinksToMap decides which map each
     * link lands in.
     */
    public void addAllTransactionBudgetLinks(ArrayList<TransactionBudgetLink> arrayCachedTransactionBudgetLinks)
    {
        addTransactionBudgetLinksToMap(arrayCachedTransactionBudgetLinks);
    }

    /**
     * Replaces the transaction list in the order given, without sorting. getTransactionById,
     * updateTransaction and deleteCacheObject binary-search this list with Transaction.comparator,
     * so callers must pass transactions already in that order.
     */
    public void addAllTransactions(List<Transaction> arrayCachedTransactions)
    {
        this.arrayCachedTransactions = new ArrayList<Transaction>();
        synchronized (this.arrayCachedTransactions)
        {
            this.arrayCachedTransactions.addAll(arrayCachedTransactions);
        }
    }

    /**
     * Replaces the user list with a copy of the argument in its given order.
     */
    public void addAllUsers(List<User> arrayCachedUsers)
    {
        this.arrayCachedUsers = new ArrayList<User>();
        synchronized (this.arrayCachedUsers)
        {
            this.arrayCachedUsers.addAll(arrayCachedUsers);
        }
    }

    /**
     * Replaces the withdraw/refund link list with a copy of the argument in its given order.
     */
    public void addAllWithdrawRefundTransactionLinks(
        List<WithdrawRefundTransactionLink> arrayCachedWithdrawRefundTransactionLinks)
    {
        this.arrayCachedWithdrawRefundTransactionLinks = new ArrayList<WithdrawRefundTransactionLink>();
        synchronized (this.arrayCachedWithdrawRefundTransactionLinks)
        {
            this.arrayCachedWithdrawRefundTransactionLinks.addAll(arrayCachedWithdrawRefundTransactionLinks);
        }
    }

    /*
     Cache structure:
     mapCachedCategoryAssigments:
     one map per CategoryAssigmentTypeEnum index, each entityId -> categoryId -> CategoryAssigment
     */
    public List<TransactionBudgetLink> budgetLinkList() {
        // Flattens both typed maps into one list of transaction-budget links. A HashSet collects
        // them, so a link reachable twice counts once, but the TreeMap order is lost. A null cache
        // gives an empty list.
        Set<TransactionBudgetLink> links = new HashSet<TransactionBudgetLink>();

        // The null check must come before synchronized, which throws on a null lock.
        if (mapCachedTransactionBudgetLinks==null) return new ArrayList<>();
        synchronized (mapCachedTransactionBudgetLinks) {
            for (TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> value1 : mapCachedTransactionBudgetLinks) {
                for (TreeMap<Long, TransactionBudgetLink> value2 : value1.values()) {
                    links.addAll(value2.values());
                }
            }
        }

        return new ArrayList<TransactionBudgetLink>(links);
    }

    /**
     * Files each assignment under the first owner id it carries, checked in this order:
     * transaction, string history item, scheduled transaction, budget, report transaction. Within
     * that owner it is keyed by category id. Example: an assignment with transactionId 12 and
     * categoryId 4 lands in the transaction map as {12: {4: ca}}, even if a budget id is also set.
     * An assignment with no owner id is dropped.
     */
    public void addCategoryAssigmentsToMap(List<CategoryAssigment> newCAs){
        // The first call creates the empty slots that the index constants point into.
        if (mapCachedCategoryAssigments == null){
            mapCachedCategoryAssigments = Collections.synchronizedList(new ArrayList<TreeMap<Long, TreeMap<Long, CategoryAssigment>>>());
            mapCachedCategoryAssigments.add(new TreeMap<Long, TreeMap<Long, CategoryAssigment>>());
            mapCachedCategoryAssigments.add(new TreeMap<Long, TreeMap<Long, CategoryAssigment>>());
            mapCachedCategoryAssigments.add(new TreeMap<Long, TreeMap<Long, CategoryAssigment>>());
            mapCachedCategoryAssigments.add(new TreeMap<Long, TreeMap<Long, CategoryAssigment>>());
            mapCachedCategoryAssigments.add(new TreeMap<Long, TreeMap<Long, CategoryAssigment>>());
        }

        synchronized (mapCachedCategoryAssigments) {
            // Each typed map is fetched once here and filled in place by the loop.
            TreeMap<Long, TreeMap<Long, CategoryAssigment>> budgetMap = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_BUDGET_ID);
            TreeMap<Long, TreeMap<Long, CategoryAssigment>> reportMap = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_REPORT_TRANSACTION_ID);
            TreeMap<Long, TreeMap<Long, CategoryAssigment>> schedMap = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_SCHEDULED_TRANSACTION_ID);
            TreeMap<Long, TreeMap<Long, CategoryAssigment>> historyMap = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_STRING_HISTORY_ITEM_ID);
            TreeMap<Long, TreeMap<Long, CategoryAssigment>> transactionMap= mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_TRANSACTION_ID);

            for (CategoryAssigment ca: newCAs) {
                if (ca.getTransactionId() != null){
                    // A second assignment with the same owner and category id replaces the earlier
                    // one in the inner map.
                    if (!transactionMap.containsKey(ca.getTransactionId())) transactionMap.put(ca.getTransactionId(), new TreeMap<Long, CategoryAssigment>());
                    TreeMap<Long, CategoryAssigment> subTransactionMap = transactionMap.get(ca.getTransactionId());
                    subTransactionMap.put(ca.getCategoryId(), ca);
                } else if (ca.getStringHistoryItemId() !=null){
                    if (!historyMap.containsKey(ca.getStringHistoryItemId())) historyMap.put(ca.getStringHistoryItemId(), new TreeMap<Long, CategoryAssigment>());
                    TreeMap<Long, CategoryAssigment> subHistoryMap = historyMap.get(ca.getStringHistoryItemId());
                    subHistoryMap.put(ca.getCategoryId(), ca);
                } else if (ca.getScheduledTransactionId() != null){
                    if (!schedMap.containsKey(ca.getScheduledTransactionId())) schedMap.put(ca.getScheduledTransactionId(), new TreeMap<Long, CategoryAssigment>());
                    TreeMap<Long, CategoryAssigment> subSchedMap = schedMap.get(ca.getScheduledTransactionId());
                    subSchedMap.put(ca.getCategoryId(), ca);
                } else if (ca.getBudgetId() != null){
                    if (!budgetMap.containsKey(ca.getBudgetId())) budgetMap.put(ca.getBudgetId(), new TreeMap<Long, CategoryAssigment>());
                    TreeMap<Long, CategoryAssigment> subBudgetMap = budgetMap.get(ca.getBudgetId());
                    subBudgetMap.put(ca.getCategoryId(), ca);
                }else  if (ca.getReportTransactionId() != null){
                    if (!reportMap.containsKey(ca.getReportTransactionId())) reportMap.put(ca.getReportTransactionId(), new TreeMap<Long, CategoryAssigment>());
                    TreeMap<Long, CategoryAssigment> subreportMap = reportMap.get(ca.getReportTransactionId());
                    subreportMap.put(ca.getCategoryId(), ca);
                }
            }

            mapCachedCategoryAssigments.set(CategoryAssigment.CategoryAssigmentTypeEnum.CA_BUDGET_ID, budgetMap);
            mapCachedCategoryAssigments.set(CategoryAssigment.CategoryAssigmentTypeEnum.CA_REPORT_TRANSACTION_ID, reportMap);
            mapCachedCategoryAssigments.set(CategoryAssigment.CategoryAssigmentTypeEnum.CA_SCHEDULED_TRANSACTION_ID, schedMap);
            mapCachedCategoryAssigments.set(CategoryAssigment.CategoryAssigmentTypeEnum.CA_STRING_HISTORY_ITEM_ID, historyMap);
            mapCachedCategoryAssigments.set(CategoryAssigment.CategoryAssigmentTypeEnum.CA_TRANSACTION_ID, transactionMap);

        }
    }

    /**
     * Removes every cached link whose tag id equals the tag's id. Matches are collected first and
     * removed with removeAll afterwards, because removing inside the for-each would throw
     * ConcurrentModificationException.
     */
    public void deleteAllTagTransactionLinksFromTag(Tag tag) {
        if (arrayCachedTagTransactionLinks == null) return;

        synchronized (arrayCachedTagTransactionLinks) {
            List<TagTransactionLink> linksToRemove = new ArrayList<TagTransactionLink>();

            for (TagTransactionLink tml : arrayCachedTagTransactionLinks) {
                if (tml.getTagId().longValue() == tag.getId().longValue()) linksToRemove.add(tml);
            }

            arrayCachedTagTransactionLinks.removeAll(linksToRemove);
        }
    }

    /**
     * Removes every tag to scheduled-handler link for the tag, collecting matches first so the
     * list is not modified while it is iterated.
     */
    public void deleteAllTagSTHandlerLinksFromTag(Tag tag) {
        if (arrayCachedTagSTHandlerLinks == null) return;

        synchronized (arrayCachedTagSTHandlerLinks) {
            List<TagSTHandlerLink> linksToRemove = new ArrayList<TagSTHandlerLink>();

            for (TagSTHandlerLink tml : arrayCachedTagSTHandlerLinks) {
                if (tml.getTagId().longValue() == tag.getId().longValue()) linksToRemove.add(tml);
            }

            arrayCachedTagSTHandlerLinks.removeAll(linksToRemove);
        }
    }

    /**
     * Removes every tag to scheduled-handler link that points at the handler's id, using the same
     * collect-then-removeAll pattern.
     */
    public void deleteAllTagSTHandlerLinksFromScheduledTransactionHandler(ScheduledTransactionHandler sth) {
        if (arrayCachedTagSTHandlerLinks == null) return;

        synchronized (arrayCachedTagSTHandlerLinks) {
            List<TagSTHandlerLink> linksToRemove = new ArrayList<TagSTHandlerLink>();

            for (TagSTHandlerLink tml : arrayCachedTagSTHandlerLinks) {
                if (tml.getScheduledTransactionHandlerId().longValue() == sth.getId().longValue()) linksToRemove.add(tml);
            }

            arrayCachedTagSTHandlerLinks.removeAll(linksToRemove);
        }
    }

    /**
     * Removes every tag-transaction link for the transaction's id, using the same
     * collect-then-removeAll pattern.
     */
    public void deleteAllTagTransactionLinksFromTransaction(Transaction transaction) {
        if (arrayCachedTagTransactionLinks == null) return;

        synchronized (arrayCachedTagTransactionLinks) {
            List<TagTransactionLink> linksToRemove = new ArrayList<TagTransactionLink>();

            for (TagTransactionLink tml : arrayCachedTagTransactionLinks) {
                if (tml.getTransactionId().longValue() == transaction.getId().longValue()) linksToRemove.add(tml);
            }

            arrayCachedTagTransactionLinks.removeAll(linksToRemove);
        }
    }


    /**
     * Removes the cached copy of a generic object, choosing the collection by the object's simple
     * class name, and returns whether anything was removed. Most branches match by id. Category
     * and Transaction use a binary search with the type's comparator and then remove by equals.
     * The three map-backed link types remove the first equal value and return immediately. An
     * unrecognised class name returns false.
     */
    public boolean deleteCacheObject(Object object)
    {
        // Stripping from the first "$" makes a name such as "Account$Sub" dispatch as "Account". A
        // name starting with "$" is left unchanged, because the check requires an index above
        // zero.
        String objectClassName = object.getClass().getSimpleName();
        boolean foundAndRemoved = false;
        if(objectClassName.indexOf("$") > 0)
            objectClassName = objectClassName.substring(0,objectClassName.indexOf("$"));
                
        if(objectClassName.equals("User"))
        {
            User foundObject = (User)object;
            if(null != this.arrayCachedUsers)
            {
                synchronized(this.arrayCachedUsers)
                {
                    for(User obj:arrayCachedUsers)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedUsers.remove(obj);
                            foundAndRemoved = true;
                            // break is required here: continuing the for-each after remove would
                            // throw ConcurrentModificationException.
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("CommonSettings"))
        {
            CommonSettings foundObject = (CommonSettings)object;
            if(null != this.arrayCachedCommonSettings)
            {
                synchronized(this.arrayCachedCommonSettings)
                {
                    for(CommonSettings obj:arrayCachedCommonSettings)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedCommonSettings.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("Category"))
        {
            Category foundObject = (Category)object;
            if(null != this.arrayCachedCategories)
            {
                synchronized(this.arrayCachedCategories)
                {
                    // Find index of object with this value
                    final int objectIndex = Collections.binarySearch(arrayCachedCategories, foundObject, Category.comparator);
                    // binarySearch gives a meaningful index only when arrayCachedCategories is in
                    // Category.comparator order. The index is used only as a yes/no answer, and
                    // remove(Object) then deletes by equals.
                    if(objectIndex >= 0){
                    // If this object is still in List, remove it
                    arrayCachedCategories.remove(foundObject);
                    foundAndRemoved = true;
                    }
                }
            }
        }
        else if(objectClassName.equals("SyncCommand"))
        {
            SyncCommand foundObject = (SyncCommand)object;
            if(null != this.arrayCachedSyncCommands)
            {
                synchronized(this.arrayCachedSyncCommands)
                {
                    for(SyncCommand obj:arrayCachedSyncCommands)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedSyncCommands.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("Transaction"))
        {
            Transaction foundObject = (Transaction)object;
            if(null != this.arrayCachedTransactions)
            {
                synchronized(this.arrayCachedTransactions)
                {
                    // Find index of object with this value
                    int objectIndex = Collections.binarySearch(arrayCachedTransactions, foundObject, Transaction.comparator);
                    // Like the Category branch, this relies on arrayCachedTransactions being in
                    // Transaction.comparator order. The index only confirms presence, and the
                    // removal itself goes by equals.
                    if(objectIndex >= 0){
                    // If this object is still in List, remove it
                    arrayCachedTransactions.remove(foundObject);
                    foundAndRemoved = true;
                    }
                }
            }
        }
        else if(objectClassName.equals("Account"))
        {
            Account foundObject = (Account)object;
            if(null != this.arrayCachedAccounts)
            {
                synchronized(this.arrayCachedAccounts)
                {
                    for(Account obj:arrayCachedAccounts)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedAccounts.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("AppSettings"))
        {
            AppSettings foundObject = (AppSettings)object;
            if(null != this.arrayCachedAppSettings)
            {
                synchronized(this.arrayCachedAppSettings)
                {
                    for(AppSettings obj:arrayCachedAppSettings)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedAppSettings.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("StringHistoryItem"))
        {
            StringHistoryItem foundObject = (StringHistoryItem)object;
            if(null != this.arrayCachedStringHistoryItem)
            {
                synchronized(this.arrayCachedStringHistoryItem)
                {
                    for(StringHistoryItem obj:arrayCachedStringHistoryItem)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedStringHistoryItem.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("AccountBudgetLink"))
        {
            AccountBudgetLink foundObject = (AccountBudgetLink)object;
            if(null != this.mapCachedAccountBudgetLinks)
            {
                synchronized(this.mapCachedAccountBudgetLinks)
                {
                    for(TreeMap<Long,AccountBudgetLink> objects: mapCachedAccountBudgetLinks.values())
                    {
                        Collection<AccountBudgetLink> links = objects.values();
                        // Removing through values() deletes the entry from the inner TreeMap
                        // itself. An inner map left empty stays filed under its budget id.
                        if(links.contains(foundObject))
                        {
                            links.remove(foundObject);
                            // Returns at once, so only the first equal link across all budgets is
                            // removed.
                            return true;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("Budget"))
        {
            Budget foundObject = (Budget)object;
            if(null != this.arrayCachedBudgets)
            {
                synchronized(this.arrayCachedBudgets)
                {
                    for(Budget obj:arrayCachedBudgets)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedBudgets.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("WithdrawRefundTransactionLink"))
        {
            WithdrawRefundTransactionLink foundObject = (WithdrawRefundTransactionLink)object;
            if(null != this.arrayCachedWithdrawRefundTransactionLinks)
            {
                synchronized(this.arrayCachedWithdrawRefundTransactionLinks)
                {
                    for(WithdrawRefundTransactionLink obj:arrayCachedWithdrawRefundTransactionLinks)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedWithdrawRefundTransactionLinks.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("Payee"))
        {
            Payee foundObject = (Payee)object;
            if(null != this.arrayCachedPayees)
            {
                synchronized(this.arrayCachedPayees)
                {
                    for(Payee obj:arrayCachedPayees)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedPayees.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("CategoryAssigment"))
        {
            CategoryAssigment foundObject = (CategoryAssigment)object;
            if(null != this.mapCachedCategoryAssigments)
            {
                synchronized(this.mapCachedCategoryAssigments)
                {
                    for(TreeMap<Long,TreeMap<Long,CategoryAssigment>> list1:this.mapCachedCategoryAssigments)
                    {
                        for(TreeMap<Long,CategoryAssigment> list2:list1.values())
                        {
                            Collection<CategoryAssigment> dictionary = list2.values();
                            if(dictionary.contains(foundObject))
                            {
                                // Removing through the values view drops the entry from the
                                // owner's inner map. The return skips the remaining slots and
                                // owners.
                                dictionary.remove(foundObject);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("TransactionBudgetLink"))
        {
            TransactionBudgetLink foundObject = (TransactionBudgetLink)object;
            if(null != this.mapCachedTransactionBudgetLinks)
            {
                synchronized(this.mapCachedTransactionBudgetLinks)
                {
                    for(TreeMap<Long,TreeMap<Long,TransactionBudgetLink>> list1 : mapCachedTransactionBudgetLinks)
                    {
                        for(TreeMap<Long,TransactionBudgetLink> list2 : list1.values())
                        {
                            Collection<TransactionBudgetLink> links = list2.values();
                            if(links.contains(foundObject))
                            {
                                // Only the first equal link found in either typed map is removed
                                // before returning.
                                links.remove(foundObject);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("ScheduledTransactionHandler"))
        {
            ScheduledTransactionHandler foundObject = (ScheduledTransactionHandler)object;
            if(null != this.arrayCachedScheduledTransactionHandlers)
            {
                synchronized(this.arrayCachedScheduledTransactionHandlers)
                {
                    for(ScheduledTransactionHandler obj:arrayCachedScheduledTransactionHandlers)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedScheduledTransactionHandlers.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("CreditCard"))
        {
            CreditCard foundObject = (CreditCard)object;
            if(null != this.arrayCachedCreditCards)
            {
                synchronized(this.arrayCachedCreditCards)
                {
                    for(CreditCard obj:arrayCachedCreditCards)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedCreditCards.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("CustomFormsOption"))
        {
            CustomFormsOption foundObject = (CustomFormsOption)object;
            if(null != this.arrayCachedCustomFormsOptions)
            {
                synchronized(this.arrayCachedCustomFormsOptions)
                {
                    for(CustomFormsOption obj:arrayCachedCustomFormsOptions)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedCustomFormsOptions.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("AccountGroup"))
        {
            AccountGroup foundObject = (AccountGroup)object;
            if(null != this.arrayCachedAccountGroups)
            {
                synchronized(this.arrayCachedAccountGroups)
                {
                    for(AccountGroup obj:arrayCachedAccountGroups)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedAccountGroups.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("OnlineBankAccount"))
        {
            OnlineBankAccount foundObject = (OnlineBankAccount)object;
            if(null != this.arrayCachedOnlineBankAccounts)
            {
                synchronized(this.arrayCachedOnlineBankAccounts)
                {
                    for(OnlineBankAccount obj:arrayCachedOnlineBankAccounts)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedOnlineBankAccounts.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("OnlineBank"))
        {
            OnlineBank foundObject = (OnlineBank)object;
            if(null != this.arrayCachedOnlineBanks)
            {
                synchronized(this.arrayCachedOnlineBanks)
                {
                    for(OnlineBank obj:arrayCachedOnlineBanks)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedOnlineBanks.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("OnlineBankUser"))
        {
            OnlineBankUser foundObject = (OnlineBankUser)object;
            if(null != this.arrayCachedOnlineBankUsers)
            {
                synchronized(this.arrayCachedOnlineBankUsers)
                {
                    for(OnlineBankUser obj:arrayCachedOnlineBankUsers)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedOnlineBankUsers.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("Image"))
        {
            Image foundObject = (Image)object;
            if(null != this.arrayCachedImages)
            {
                synchronized(this.arrayCachedImages)
                {
                    for(Image obj:arrayCachedImages)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedImages.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("Tag"))
        {
            Tag foundObject = (Tag)object;
            if(null != this.arrayCachedTags)
            {
                synchronized(this.arrayCachedTags)
                {
                    for(Tag obj:arrayCachedTags)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedTags.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("TagTransactionLink"))
        {
            TagTransactionLink foundObject = (TagTransactionLink)object;
            if(null != this.arrayCachedTagTransactionLinks)
            {
                synchronized(this.arrayCachedTagTransactionLinks)
                {
                    for(TagTransactionLink obj:arrayCachedTagTransactionLinks)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedTagTransactionLinks.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("TagSTHandlerLink"))
        {
            TagSTHandlerLink foundObject = (TagSTHandlerLink)object;
            if(null != this.arrayCachedTagSTHandlerLinks)
            {
                synchronized(this.arrayCachedTagSTHandlerLinks)
                {
                    for(TagSTHandlerLink obj:arrayCachedTagSTHandlerLinks)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedTagSTHandlerLinks.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("InvestmentHolding"))
        {
            InvestmentHolding foundObject = (InvestmentHolding)object;
            if(null != this.arrayCachedInvestmentHoldings)
            {
                synchronized(this.arrayCachedInvestmentHoldings)
                {
                    for(InvestmentHolding obj:arrayCachedInvestmentHoldings)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedInvestmentHoldings.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        
        // Only the list-backed branches reach this point; they report through foundAndRemoved.
        return foundAndRemoved;
    }

    /**
     * Drops every past-periods link filed under the budget's id in one step by removing its whole
     * inner map. Links in the current-budget map are untouched, and a null cache makes this a
     * no-op.
     */
    void deletePastPeriodsTransactionsLinksFromBudget(Budget budget)
    {
        if(null != this.mapCachedTransactionBudgetLinks)
        {
            synchronized(this.mapCachedTransactionBudgetLinks)
            {
                TreeMap<Long,TreeMap<Long,TransactionBudgetLink>> tempDict = this.mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_PAST_PERIODS_BUDGET);
                if(tempDict.containsKey(budget.getId()))
                {
                    tempDict.remove(budget.getId());
                }
            }
        }
    }

    /**
     * Drops every current-budget link filed under the budget's id by removing its inner map.
     * Past-periods links are left alone.
     */
    void deleteTransactionBudgetLinkFromBudget(Budget budget)
    {
        if(null != this.mapCachedTransactionBudgetLinks)
        {
            synchronized(this.mapCachedTransactionBudgetLinks)
            {
                TreeMap<Long,TreeMap<Long,TransactionBudgetLink>> tempDict = this.mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET);
                if(tempDict.containsKey(budget.getId()))
                {
                    tempDict.remove(budget.getId());
                }
            }
        }
    }

    /**
     * Removes every cached transaction whose account id equals accountId. Matches are collected
     * first and removed with removeAll, so the list is not modified during iteration.
     */
    public void deleteTransactionsFromAccount(Long accountId)
    {
        if(null != this.arrayCachedTransactions)
        {
            synchronized (this.arrayCachedTransactions)
            {
                List<Transaction> deletedTransactions = new ArrayList<Transaction>();
                for(Transaction transaction: arrayCachedTransactions)
                {
                    if(transaction.getAccountId().longValue() == accountId.longValue())
                    {
                        deletedTransactions.add(transaction);
                    }
                }
                arrayCachedTransactions.removeAll(deletedTransactions);
            }
        }
    }

    
	
	/**
	 * Returns the first group that matches both the id and the selected user's id, so a group id
	 * owned by another user yields null.
	 */
	public AccountGroup fetchAccountGroupById(Long _id, User _selectedUser)
	{
        AccountGroup result = null;
        
		if (arrayCachedAccountGroups!=null)
			synchronized (arrayCachedAccountGroups)
			{
				for (AccountGroup accountGroup : arrayCachedAccountGroups) {
					if (accountGroup.getId().longValue() == _id.longValue() && accountGroup.getUserId().longValue()==_selectedUser.getId().longValue())
					{
						result = accountGroup;
						break;
					}
				}
			}
		
		return result;
	}
	
	/**
	 * Matches names case-insensitively, lowercasing both sides with the default locale, and only
	 * among the selected user's groups. The first match wins.
	 */
	public AccountGroup fetchAccountGroupWithName(String _name, User _selectedUser)
	{
        AccountGroup result = null;
        
		if (arrayCachedAccountGroups!=null)
			synchronized (arrayCachedAccountGroups)
			{
				for (AccountGroup accountGroup : arrayCachedAccountGroups) {
					if (accountGroup.getName().toLowerCase(Locale.getDefault())
							.equals(_name.toLowerCase(Locale.getDefault()))
							&& accountGroup.getUserId().longValue() == _selectedUser
									.getId().longValue()) {
						result = accountGroup;
						break;
					}
				}
			}
		
		return result;

	}

	/**
	 * Collects every group the user owns, comparing ids with Long.equals. A null user or user id
	 * returns an empty list without touching the cache.
	 */
	public ArrayList<AccountGroup> fetchAccountGroupsForUser(User _user)
	{
		ArrayList<AccountGroup> accountGroupsList = new ArrayList<AccountGroup>();
		
        // Both conditions guard the same block: without braces, the second if is the body of the
        // first.
        if (_user != null && _user.getId() != null)
		if (arrayCachedAccountGroups!=null)
			synchronized (arrayCachedAccountGroups)
			{
				for (AccountGroup cachedInstance : arrayCachedAccountGroups) {
					if (cachedInstance != null && cachedInstance.getUserId() != null
							&& cachedInstance.getUserId().equals(_user.getId()))
						accountGroupsList.add(cachedInstance);
				}
			}
		
		return accountGroupsList;
	}

    /**
     * Reports whether the account has at least one cached transaction dated at or after a cutoff
     * ten days before the moment of the call, to the millisecond. Example: a transaction 9 days
     * old counts; one 10 days and a minute old does not.
     */
    public boolean fetchIsAccountActive(Long _accountId)
    {
        Calendar beforeDate = Calendar.getInstance();
        beforeDate.setTime(new Date());
        beforeDate.add(Calendar.DATE, -10);

		boolean result = false;
		
		if (arrayCachedTransactions!=null)
			synchronized (arrayCachedTransactions)
			{
				for (Transaction nextInstance : arrayCachedTransactions) {
					// Transactions without an account id are skipped before their id is unboxed.
					if (nextInstance.getAccountId() != null && nextInstance.getAccountId().longValue() == _accountId.longValue() && nextInstance.getDate().getTime() >=beforeDate.getTime().getTime())
					{
						result = true;
						break;
					}
				}
			}
		
		return result;
	}
	
	/**
	 * Filters the account's transactions by an optional date window and a status bit mask. The
	 * window is half-open: from is inclusive, to is exclusive, and a null bound leaves that side
	 * open. A transaction passes the mask when status & mask is non-zero. Example: mask 6 (binary
	 * 110) accepts status 2 or 4 but not 1, and mask 0 accepts nothing.
	 */
	public ArrayList<Transaction> fetchTransactionsFromAccount(Long _accountId, Date _dateFrom, Date _dateTo, int _statusMask)
	{
		ArrayList<Transaction>transactionList = new ArrayList<Transaction>();
		
		if (arrayCachedTransactions!=null)
			synchronized (arrayCachedTransactions)
			{
				for (Transaction nextInstance : arrayCachedTransactions) {
					
					// This skip comes first so the later longValue calls never unbox a null
					// account id.
					if (nextInstance.getAccountId() == null) //no account, skip
						continue;
					
					if (_dateFrom!=null && _dateTo!=null)
					{
						if (nextInstance.getAccountId().longValue()==_accountId.longValue() && nextInstance.getDate().getTime() >= _dateFrom.getTime() && nextInstance.getDate().getTime()<_dateTo.getTime() && (nextInstance.getStatus() & _statusMask)!=0)
							transactionList.add(nextInstance);
					}
					else if (_dateFrom==null && _dateTo!=null) //only end date, before
					{
						if (nextInstance.getAccountId().longValue()==_accountId.longValue() && nextInstance.getDate().getTime()<_dateTo.getTime() && (nextInstance.getStatus() & _statusMask)!=0)
							transactionList.add(nextInstance);
					}
					else if (_dateFrom!=null && _dateTo==null) //only start date, after
					{
						if (nextInstance.getAccountId().longValue()==_accountId.longValue() && nextInstance.getDate().getTime()>=_dateFrom.getTime() && (nextInstance.getStatus() & _statusMask)!=0)
							transactionList.add(nextInstance);
					}
					else
					{
						if (nextInstance.getAccountId().longValue()==_accountId.longValue() && (nextInstance.getStatus() & _statusMask)!=0)
							transactionList.add(nextInstance);
					}
					
				}
			}
		
		return transactionList;
	}
	
	
	/**
	 * Finds transactions whose recipient account and account both match, with null matching only
	 * null, and whose date equals the timestamp to the exact millisecond. Several transactions can
	 * qualify, so a list is returned.
	 */
	public ArrayList<Transaction> fetchTransferTransactionFromAccountType1(Long _recipientAccountId, Long _accountId, long _transactionTimestamp)
	{
		ArrayList<Transaction>foundTransactions = new ArrayList<Transaction>();
	
		if (arrayCachedTransactions!=null)
			synchronized (arrayCachedTransactions)
			{
				for (Transaction transaction : arrayCachedTransactions) {
					
					if (
							((transaction.getRecipientAccountId()==null && _recipientAccountId==null) || (transaction.getRecipientAccountId()!=null && transaction.getRecipientAccountId().longValue()==_recipientAccountId.longValue())) &&
							((transaction.getAccountId()==null && _accountId==null) || (transaction.getAccountId()!=null && transaction.getAccountId().longValue()==_accountId.longValue())) &&
							transaction.getDate().getTime()==_transactionTimestamp
							)
						foundTransactions.add(transaction);
				}
			}

		return foundTransactions;
	}
	
	
	/**
	 * Mirror of the Type1 search, matching on the sender account instead of the recipient account.
	 * It uses the same null-matches-null rule and the same exact timestamp.
	 */
	public ArrayList<Transaction> fetchTransferTransactionFromAccountType2(Long _senderAccountId, Long _accountId, long _transactionTimestamp)
	{
		ArrayList<Transaction>foundTransactions = new ArrayList<Transaction>();
	
		if (arrayCachedTransactions!=null)
			synchronized (arrayCachedTransactions)
			{
				for (Transaction transaction : arrayCachedTransactions) {
					
					if ( 
							((transaction.getSenderAccountId()==null && _senderAccountId==null) || (transaction.getSenderAccountId()!=null && transaction.getSenderAccountId().longValue()==_senderAccountId.longValue())) &&
							((transaction.getAccountId()==null && _accountId==null) || (transaction.getAccountId()!=null && transaction.getAccountId().longValue()==_accountId.longValue())) &&
							transaction.getDate().getTime()==_transactionTimestamp
						)
						foundTransactions.add(transaction);
				}
			}

		
		return foundTransactions;
	}
	
	
	/*
	 * find the cached history string of the given history class for an account and optional payee
	 */
	
	StringHistoryItem findDuplicateHistoryStringForAccount(Long _accountId, String _historyClass, String _historyString, Payee _payee)
	{
        // Returns the first history item of the given class whose text, lowercased with the
        // default locale, equals _historyString and whose account id for that class equals
        // _accountId. _historyString is compared as passed, so it matches only when the caller has
        // already lowercased it. When _payee is given, the item must also carry that payee's id;
        // otherwise any payee or none is accepted. An unknown class name returns null.
        if (arrayCachedStringHistoryItem!=null)
        	synchronized (arrayCachedStringHistoryItem)
        	{
        		for (StringHistoryItem historyItem : arrayCachedStringHistoryItem) {
        			// Items with no text are skipped before toLowerCase is called.
        			if(historyItem != null && historyItem.getString()!=null)
        		{
        			// The four branches differ only in which per-class account id field they read.
        			if (_historyClass.equals("appSettingsLastUsedDepositHistoryString"))
        			{
        				if (historyItem.getString().toLowerCase(Locale.getDefault()).equals(_historyString))
        				{
        					if ((historyItem.getAppSettingsLastUsedDepositHistoryStringId()!=null) && (historyItem.getAppSettingsLastUsedDepositHistoryStringId().longValue()==_accountId.longValue()))
        					{
        				        if (_payee!=null)
        				        {
        				        	if ((historyItem.getPayeeId()!=null) && (historyItem.getPayeeId().longValue()==_payee.getId()))
        				        	{
        				        		return historyItem;
        				        	}
        				        }	
        				        else
        				        {
        				        	return historyItem;
        				        }	
        				     }
        				}
        			}
        			else if (_historyClass.equals("appSettingsLastUsedTransferHistoryString"))
        			{

        				if (historyItem.getString().toLowerCase(Locale.getDefault()).equals(_historyString))
        				{
        					if ((historyItem.getAppSettingsLastUsedTransferHistoryStringId()!=null) && (historyItem.getAppSettingsLastUsedTransferHistoryStringId().longValue()==_accountId.longValue()))
        				     {
        				        if (_payee!=null)
        				        {		
        				        	if ((historyItem.getPayeeId()!=null) && (historyItem.getPayeeId().longValue()==_payee.getId()))
        				        	{
        				        		return historyItem;
        				        	}
        				        }
        				        else
        				        {
        				        	return historyItem;
        		        		}
        			        }
        				}
        			}
        			else if (_historyClass.equals("appSettingsLastUsedReconcileHistoryString"))
        			{
        				if (historyItem.getString().toLowerCase(Locale.getDefault()).equals(_historyString))
        				{
        					// Here the comparison unboxes _accountId via == between long and Long.
        					// The other branches call longValue, which gives the same result for
        					// non-null ids.
        					if ((historyItem.getAppSettingsLastUsedReconcileHistoryStringId()!=null) && (historyItem.getAppSettingsLastUsedReconcileHistoryStringId().longValue())==_accountId)
        					{
        						if (_payee!=null)
        						{
        							if ((historyItem.getPayeeId()!=null) && (historyItem.getPayeeId().longValue()==_payee.getId()))
        							{
        								return historyItem;
        							}
        						}
        						else 
        						{
    				        		return historyItem;
    			        		}
        					}
        				}
        			}
        			else if (_historyClass.equals("appSettingsLastUsedWithdrawHistoryString"))
        			{
        				if (historyItem.getString().toLowerCase(Locale.getDefault()).equals(_historyString))
        				{
        					if ((historyItem.getAppSettingsLastUsedWithdrawHistoryStringId()!=null) && (historyItem.getAppSettingsLastUsedWithdrawHistoryStringId().longValue()==_accountId.longValue()))
        					{
        						if (_payee!=null)
        						{
        							if ((historyItem.getPayeeId()!=null) && (historyItem.getPayeeId().longValue()==_payee.getId()))
        							{
        								return historyItem;
        							}
        						}
        						else 
        						{
    				        		return historyItem;
    			        		}
        					}
        				}
        			}
        		}
        	}	
        }
                    
        return null;
    }


    /**
     * Looks up the link for one transaction, either in the current-budget map under _budget's id
     * or, when _budget is null, in the past-periods map under _parentBudget's id. _budget takes
     * precedence when both are given. With both null, or with no cache, the result is null.
     */
    TransactionBudgetLink findTransactionBudgetLink(Budget _budget, Transaction _transaction, Budget _parentBudget)
	{
    	
    	if (mapCachedTransactionBudgetLinks!=null)
    		synchronized (mapCachedTransactionBudgetLinks)
    		{
		    // When the budget has no links, get returns null, and the helper turns that into a
		    // null result.
		    if (_budget != null)
		       return findTransactionBudgetLink(mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET.intValue()).get(_budget.getId()), _transaction);
		    else if (_parentBudget != null)
		       return findTransactionBudgetLink(mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_PAST_PERIODS_BUDGET.intValue()).get(_parentBudget.getId()), _transaction);
	        }
	        
        return null;                
    }
    
    
    
	/**
	 * Sums realAmount over the account's transactions whose status equals
	 * TransactionStatusCleared; other statuses are left out. Example: cleared 100.0 and -30.0 plus
	 * a non-cleared 50.0 give 70.0. The sum uses double addition, so many small amounts can show
	 * rounding.
	 */
	public double getAccountBallance(Long _accountId)
	{
		double result = 0.0;
		
		if (arrayCachedTransactions!=null)
		synchronized (arrayCachedTransactions)
		{
			for (Transaction transaction : arrayCachedTransactions) {
				if (transaction.getAccountId()!=null && transaction.getAccountId().longValue()==_accountId.longValue() && transaction.getStatus().intValue()==Transaction.TransactionStatusEnum.TransactionStatusCleared)
					result +=transaction.realAmount();
			}
		}
		
		return result;
	}
	
	/**
	 * Scans every budget's inner map for the account id, so the result holds at most one link for
	 * each budget that has this account.
	 */
	public ArrayList<AccountBudgetLink> getAccountBudgetLinkByAccount(Long _accountId)
	{
		ArrayList<AccountBudgetLink> accountBudgetLinkTree = new ArrayList<AccountBudgetLink>();
		
		if (mapCachedAccountBudgetLinks!=null)
		synchronized (mapCachedAccountBudgetLinks)
		{
			for (TreeMap<Long, AccountBudgetLink> map : mapCachedAccountBudgetLinks.values()) {
				if (map.containsKey(_accountId))
					accountBudgetLinkTree.add(map.get(_accountId));
			}
		}
		
		return accountBudgetLinkTree;
		
	}
	
	/**
	 * Direct lookup by budget id. Returns a new list copied from the inner map's values in
	 * account-id order, or an empty list when the budget has none.
	 */
	public ArrayList<AccountBudgetLink> getAccountBudgetLinkByBudget(Long _budgetId)
	{
        ArrayList<AccountBudgetLink> accountBudgetLinkList = new ArrayList<AccountBudgetLink>();
        
        if (mapCachedAccountBudgetLinks!=null)
        	synchronized (mapCachedAccountBudgetLinks)
        	{
		        if (mapCachedAccountBudgetLinks.containsKey(_budgetId)) {
		            accountBudgetLinkList.addAll(mapCachedAccountBudgetLinks.get(_budgetId).values());
		        }
        	}
        
        return accountBudgetLinkList;
	}

	/**
	 * Matches GIDs case-insensitively; both sides go through toLowerCase() with the default
	 * locale. A null GID returns null before any scan.
	 */
	public Account getAccountByGID(String _accountGID)
	{
		if (_accountGID==null) return null;

		String searchQueryLowerCase = _accountGID.toLowerCase();
		
		if (arrayCachedAccounts!=null)
		synchronized (arrayCachedAccounts)
		{
			for (Account accountInstance : arrayCachedAccounts) {
				if (accountInstance.getGID()!=null && accountInstance.getGID().toLowerCase().equals(searchQueryLowerCase)) return accountInstance;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Linear scan by id that skips accounts with a null id. The first match wins.
	 */
	public Account getAccountById(Long _accountId)
	{
        Account result = null;
		
		if (arrayCachedAccounts!=null)
		synchronized (arrayCachedAccounts)
		{
			for (Account nextInstance : arrayCachedAccounts) {
				if (nextInstance.getId()!=null && nextInstance.getId().longValue()==_accountId.longValue())
				{
					result = nextInstance;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A null id on either side never matches, so a null _paymentPlanId returns null.
	 */
	public Account getAccountByPaymentPlanId(Long _paymentPlanId)
	{
        Account account = null;
		
		if (arrayCachedAccounts!=null)
		synchronized (arrayCachedAccounts)
		{
			for (Account nextInstance : arrayCachedAccounts) {
				if (nextInstance.getPaymentPlanId()!=null && _paymentPlanId!=null && nextInstance.getPaymentPlanId().longValue()==_paymentPlanId.longValue())
				{
					account = nextInstance;
					break;
				}
			}
		}
		
		return account;
	}

	/**
	 * Returns the first account whose online bank account id equals the given online bank
	 * account's id.
	 */
	public Account getAccountForOnlineBankAccount(OnlineBankAccount _onlineBankAccount)
	{
        Account result = null;
		
		if (arrayCachedAccounts!=null)
		synchronized (arrayCachedAccounts)
		{
			for (Account nextInstance : arrayCachedAccounts) {
				if (nextInstance.getOnlineBankAccountId()!=null && nextInstance.getOnlineBankAccountId().longValue()==_onlineBankAccount.getId().longValue())
				{
					result = nextInstance;
					break;
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Case-insensitive GID lookup among account groups; a null GID returns null at once.
	 */
	public AccountGroup getAccountGroupByGID(String _accountGroupGID)
	{
		if (_accountGroupGID==null) return null;

		String searchQueryLowerCase = _accountGroupGID.toLowerCase();
		
		if (arrayCachedAccountGroups!=null)
		synchronized (arrayCachedAccountGroups)
		{
			for (AccountGroup accountGroup : arrayCachedAccountGroups) {
				if (accountGroup.getGID()!=null && accountGroup.getGID().toLowerCase().equals(searchQueryLowerCase)) return accountGroup;
			}
		}
		
		return null;
	}
	
	/**
	 * Finds the group whose id equals the account's group id. An account without a group yields
	 * null.
	 */
	public AccountGroup getAccountGroupForAccount(Account _account)
	{
        AccountGroup result = null;
		
		if (arrayCachedAccountGroups!=null)
			synchronized (arrayCachedAccountGroups)
			{
				for (AccountGroup nextInstance : arrayCachedAccountGroups) {
					if (_account.getGroupId()!=null && (nextInstance.getId().longValue()==_account.getGroupId().longValue()))
					{
						result = nextInstance;
						break;
					}
				}
			}
		
		return result;
	}
	
	/**
	 * Collects the user's accounts and sorts the copy with
	 * Account.comparatorByDisplayOrderAndName, so callers get that order whatever state the cache
	 * list is in.
	 */
	public List<Account> getAccountsByUser(Long _userId)
	{
		ArrayList<Account>userAccounts = new ArrayList<Account>();
		
		if (arrayCachedAccounts!=null)
		synchronized (arrayCachedAccounts)
		{
			for (Account account : arrayCachedAccounts) {
				if (account.getUserId()!=null && account.getUserId().longValue()==_userId.longValue())
					userAccounts.add(account);
			}
		}
		
		ArrayList<Account> result;
		if (userAccounts.size() > 0)
        {
            result = new ArrayList<Account>(userAccounts);
            Collections.sort(result, Account.comparatorByDisplayOrderAndName);
        }
        else
        {
            result = userAccounts;
        }
		
		return result;
	}
	
	
	/**
	 * Flattens the nested map into one list, ordered by budget id and then account id, since both
	 * levels are TreeMaps.
	 */
	ArrayList<AccountBudgetLink> getAllAccountBudgetLinks()
	{
		ArrayList<AccountBudgetLink> result = new ArrayList<AccountBudgetLink>();
		
		if (mapCachedAccountBudgetLinks!=null)
	    synchronized (mapCachedAccountBudgetLinks)
		{		
           for (TreeMap<Long, AccountBudgetLink> innerTreeMap : mapCachedAccountBudgetLinks.values())
           {
        	   result.addAll(innerTreeMap.values());
           }
		}
		
		return result;
	}
	

	/**
	 * Returns a copy, so the caller can change it without touching the cache.
	 */
	public ArrayList<AccountGroup> getAllAccountGroups()
	{
		return new ArrayList<AccountGroup>(arrayCachedAccountGroups);
	}
	
	/**
	 * Flattens every typed map into one list, ordered by slot, then owner id, then category id.
	 */
	ArrayList<CategoryAssigment> getAllCategoryAssigments()
	{
		ArrayList<CategoryAssigment> result = new ArrayList<CategoryAssigment>();
		
		if (mapCachedCategoryAssigments!=null)
			synchronized (mapCachedCategoryAssigments)
			{		
				for (TreeMap<Long, TreeMap<Long, CategoryAssigment>> map : mapCachedCategoryAssigments) {
			            
			            for (TreeMap<Long, CategoryAssigment> innerTreeMap : map.values())
			            {
			         	   result.addAll(innerTreeMap.values());
			            }
				}
			}
		
		return result;
	}
	
	
    /**
     * Returns the options that belong to the given app settings, in the cache list's order.
     */
    public ArrayList<CustomFormsOption> getAllCustomFormsOptions(AppSettings _appSettings)
	{
        ArrayList<CustomFormsOption> resultArray = new ArrayList<CustomFormsOption>();
        
		if (arrayCachedCustomFormsOptions!=null)
                synchronized (arrayCachedCustomFormsOptions)
                {

                    for (CustomFormsOption object : arrayCachedCustomFormsOptions) {
                        if (_appSettings.getId().longValue() == (object).getAppSettingsId().longValue())
                        {
                           resultArray.add(object);
                        }
                    }
                }
        
        return resultArray;
    }
    
    
	
	/**
	 * Flattens both typed maps into one list without deduplication. Unlike budgetLinkList, it
	 * keeps the TreeMap order: slot, then budget id, then transaction id.
	 */
	List<TransactionBudgetLink> getAllTransactionBudgetLinks()
	{
		List<TransactionBudgetLink> transactionLinks = new ArrayList<TransactionBudgetLink>();
		
		if (mapCachedTransactionBudgetLinks!=null)
		 synchronized (mapCachedTransactionBudgetLinks)
		{	
		   for (TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> nextTreeMap : mapCachedTransactionBudgetLinks) {
			
			    for (TreeMap<Long, TransactionBudgetLink> innerTreeMap : nextTreeMap.values())
			    {
			   	   transactionLinks.addAll(innerTreeMap.values());
			    }  
		   }
		}
		
		return transactionLinks;
		
	}
	
	
    /**
     * Case-insensitive GID lookup among app settings; a null GID returns null before scanning.
     */
    public AppSettings getAppSettingsByGID(String _gid)
    {
        if (_gid==null) return null;

		String searchQueryLowerCase = _gid.toLowerCase();
		
		if (arrayCachedAppSettings!=null)
			synchronized (arrayCachedAppSettings)
			{
				for (AppSettings appSettings : arrayCachedAppSettings) {
					if (appSettings.getGID()!=null && appSettings.getGID().toLowerCase().equals(searchQueryLowerCase)) return appSettings;
				}
			}
		
		return null;
    }
	
	/**
	 * Returns the first app settings object the user owns. Later objects owned by the same user
	 * are never returned.
	 */
	public AppSettings getAppSettingsByUser(Long _userId)
	{
		if (arrayCachedAppSettings!=null)
			synchronized (arrayCachedAppSettings)
			{
				for (AppSettings appSettings : arrayCachedAppSettings) {
					if (appSettings.getUserId()!=null && (appSettings.getUserId().longValue()==_userId.longValue())) return appSettings;
				}
			}
		
		return null;
	}

	/**
	 * Case-insensitive GID lookup among budgets; a null GID returns null.
	 */
	public Budget getBudgetByGID(String _budgetGID)
	{
		if (_budgetGID==null) return null;

		String searchQueryLowerCase = _budgetGID.toLowerCase();
		
		if (arrayCachedBudgets!=null)
		synchronized (arrayCachedBudgets)
		{	
			for (Budget budget : arrayCachedBudgets) {
				if (budget.getGID()!=null && budget.getGID().toLowerCase().equals(searchQueryLowerCase)) return budget;
			}
		}
		
		
		return null;
	}
	
	
	
	/**
	 * Linear scan by budget id; the first match wins.
	 */
	public Budget getBudgetById(Long _budgetId)
	{
		Budget result = null;
		
		if (arrayCachedBudgets!=null)
		synchronized (arrayCachedBudgets)
		{
			for (Budget nextInstance : arrayCachedBudgets) {
				if (nextInstance.getId().longValue()==_budgetId.longValue())
				{
					result = nextInstance;
					break;
				}
			}
		}
		
		
		return result;
	}

    /**
     * Cache that holds lists of database objects and offers lookups over them.
     */

    // --- Budgets

    /**
     * Returns the transactions linked to the given budget through the cached
     * transaction budget links.
     */
    List<Transaction> getBudgetTransactions(Budget budget) {

        // Copies the budget's current-period links under the lock, then resolves each one to its
        // transaction outside it. Links with no transaction id, or whose getTransaction returns
        // null, are skipped, and a HashSet removes duplicate transactions. Past-periods links are
        // not included.
        Set<Transaction> result = new HashSet<>();
        Set<TransactionBudgetLink> budgetLinks = new HashSet<>();
        if (mapCachedTransactionBudgetLinks != null) {
            synchronized(mapCachedTransactionBudgetLinks) {
                TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> tree = mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET);
                if (tree.containsKey(budget.getId())) {
                    budgetLinks.addAll(tree.get(budget.getId()).values());
                };
            }
        }
        for (TransactionBudgetLink tBL : budgetLinks) {
            if (tBL.getTransactionId() != null) {
                Transaction tmpTR = tBL.getTransaction();
                if (tmpTR != null) {
                    result.add(tmpTR);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Filters budgets by user id, then re-sorts the subset with ArrayHelper.sortBudgetArray on
     * "name" and copies it into an ArrayList. An empty match skips the sort and returns the empty
     * list.
     */
    public ArrayList<Budget> getBudgetsForUser(Long userId) {
        ArrayList<Budget> budgets = new ArrayList<>();
        if (arrayCachedBudgets != null) {
            synchronized(arrayCachedBudgets) {
                for (Iterator it = arrayCachedBudgets.iterator(); it.hasNext();) {
                    Budget budget = (Budget)it.next();
                    if (budget.getUserId() != null && budget.getUserId().longValue() == userId.longValue()) {
                        budgets.add(budget);
                    }
                }
            }
        }

        if (budgets.size() > 0) {
            List<Budget> sorted = ArrayHelper.sortBudgetArray(budgets, "name", true);
            ArrayList<Budget> result = new ArrayList<Budget>();
            result.addAll(sorted);
            return result;
        } else {
            return budgets;
        }
    }

    // --- Categories

    public ArrayList<Category> getCategoriesForUser(Long userId) {
        // Filters categories by user id, skipping nulls, and re-sorts the subset by "id" through
        // ArrayHelper. A null userId matches nothing.
        ArrayList<Category> categories = new ArrayList<Category>();
        if (arrayCachedCategories != null) {
            synchronized(arrayCachedCategories) {
                for (Category category : arrayCachedCategories) {
                    if (category != null && category.getUserId() != null && userId != null && category.getUserId().longValue() == userId.longValue()) {
                        categories.add(category);
                    }
                }
            }
        }

        if (categories.size() > 0) {
            List sorted = ArrayHelper.sortCategoryArray(categories, "id", true);
            ArrayList<Category> result = new ArrayList<Category>();
            result.addAll(sorted);
            return result;
        } else {
            return categories;
        }
    }

    // --- Category assignments

    public List<CategoryAssigment> getCategoryAssigmentForBudget(Long budgetId) {

        // Returns the assignments filed under the budget id in the budget slot, in category-id
        // order from the TreeMap.
        List<CategoryAssigment> categoryAssigmentArray = new ArrayList<CategoryAssigment>();
        if (mapCachedCategoryAssigments != null) {
            synchronized(mapCachedCategoryAssigments) {
                TreeMap<Long, TreeMap<Long, CategoryAssigment>> tree = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_BUDGET_ID);
                if (tree.containsKey(budgetId)) {
                    categoryAssigmentArray.addAll(tree.get(budgetId).values());
                };
            }
        }
        return categoryAssigmentArray;
    }

    /**
     * Scans every owner map of every slot for the category id, so the result can mix assignments
     * for transactions, budgets, history items and the other owner kinds.
     */
    public List<CategoryAssigment> getCategoryAssigmentForCategory(Long categoryId) {

        List<CategoryAssigment> categoryAssigmentArray = new ArrayList<CategoryAssigment>();
        if (mapCachedCategoryAssigments != null) {
            synchronized(mapCachedCategoryAssigments) {
                for (TreeMap<Long, TreeMap<Long, CategoryAssigment>> categoryIdTree : mapCachedCategoryAssigments) {
                    for (TreeMap<Long, CategoryAssigment> tree : categoryIdTree.values()) {
                        if (tree.containsKey(categoryId)) {
                            categoryAssigmentArray.add(tree.get(categoryId));
                        }
                    }
                }
            }
        }
        return categoryAssigmentArray;
    }

    /**
     * Returns the assignments for one scheduled handler, re-sorted by ArrayHelper on the "id" key.
     */
    public List<CategoryAssigment> getCategoryAssigmentForScheduledTransactionHandler(Long scheduledTransactionHandlerId) {

        List<CategoryAssigment> categoryAssigmentArray = new ArrayList<CategoryAssigment>();
        if (mapCachedCategoryAssigments != null) {
            synchronized(mapCachedCategoryAssigments) {
                TreeMap<Long, TreeMap<Long, CategoryAssigment>> tree = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_SCHEDULED_TRANSACTION_ID);
                if (tree.containsKey(scheduledTransactionHandlerId)) {
                    categoryAssigmentArray.addAll(tree.get(scheduledTransactionHandlerId).values());
                };
            }
        }
        return ArrayHelper.sortCategoryAssigmentArray(categoryAssigmentArray, "id", true);
    }

    /**
     * Returns the assignments for one history item, in category-id order, without re-sorting.
     */
    public List<CategoryAssigment> getCategoryAssigmentForStringHistoryItem(Long stringHistoryItemId) {

        List<CategoryAssigment> categoryAssigmentArray = new ArrayList<CategoryAssigment>();
        if (mapCachedCategoryAssigments != null) {
            synchronized(mapCachedCategoryAssigments) {
                TreeMap<Long, TreeMap<Long, CategoryAssigment>> tree = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_STRING_HISTORY_ITEM_ID);
                if (tree.containsKey(stringHistoryItemId)) {
                    categoryAssigmentArray.addAll(tree.get(stringHistoryItemId).values());
                };
            }
        }
        return categoryAssigmentArray;
    }

    /**
     * Returns the assignments for one transaction, re-sorted by ArrayHelper on the "id" key.
     */
    List<CategoryAssigment> getCategoryAssigmentForTransaction(Long transactionId) {

        List<CategoryAssigment> categoryAssigmentArray = new ArrayList<CategoryAssigment>();
        if (mapCachedCategoryAssigments != null) {
            synchronized(mapCachedCategoryAssigments) {
                TreeMap<Long, TreeMap<Long, CategoryAssigment>> tree = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_TRANSACTION_ID);
                if (tree.containsKey(transactionId)) {
                    categoryAssigmentArray.addAll(tree.get(transactionId).values());
                };
            }
        }
        return ArrayHelper.sortCategoryAssigmentArray(categoryAssigmentArray, "id", true);
    }

    // --- Categories further

    public Category getCategoryWithGID(String gid) {
        // Case-insensitive GID lookup among categories; the parameter is lowercased once before
        // the scan.
        if (gid == null) return null;
        gid = gid.toLowerCase();
        if (arrayCachedCategories != null) {
            synchronized(arrayCachedCategories) {
                for (Category category : arrayCachedCategories) {
                    if (category.getGID() != null && category.getGID().toLowerCase().equals(gid)) {
                        return category;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear scan by category id; the first match is returned.
     */
    public Category getCategoryWithId(Long id) {
        if (arrayCachedCategories != null) {
            synchronized(arrayCachedCategories) {
                for (Category category : arrayCachedCategories) {
                    if (category.getId().longValue() == id.longValue()) {
                        return category;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns only direct children, with grandchildren excluded, re-sorted by "id" through
     * ArrayHelper when any are found.
     */
    public List<Category> getChildCategoriesOf(Long categoryId) {
        ArrayList<Category> children = new ArrayList<Category>();

        if (arrayCachedCategories != null) {
            synchronized(arrayCachedCategories) {
                for (Category category : arrayCachedCategories) {
                    if (category.getParentId() != null && category.getParentId().longValue() == categoryId.longValue()) {
                        children.add(category);
                    }
                }
            }
        }

        if (children.size() > 0) {
            List sorted = ArrayHelper.sortCategoryArray(children, "id", true);
            ArrayList<Category> result = new ArrayList<Category>();
            result.addAll(sorted);
            return result;
        } else {
            return children;
        }
    }

    // --- Credit cards

    public CreditCard getCreditCardByGID(String gid) {
        // Case-insensitive GID lookup among credit cards.
        if (gid == null) return null;
        gid = gid.toLowerCase();
        if (arrayCachedCreditCards != null) {
            synchronized(arrayCachedCreditCards) {
                for (CreditCard creditCard : arrayCachedCreditCards) {
                    if (creditCard.getGID() != null && creditCard.getGID().toLowerCase().equals(gid)) {
                        return creditCard;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear scan by credit card id.
     */
    public CreditCard getCreditCardWithId(Long id) {
        if (arrayCachedCreditCards != null) {
            synchronized(arrayCachedCreditCards) {
                for (CreditCard creditCard : arrayCachedCreditCards) {
                    if (creditCard.getId().longValue() == id.longValue()) {
                        return creditCard;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a copy of the credit card list, so the caller can change it freely.
     */
    public ArrayList<CreditCard> getCreditCards() {
        ArrayList<CreditCard> result = new ArrayList<CreditCard>();
        result.addAll(arrayCachedCreditCards);
        return result;
    }

    // --- Custom form options

    public ArrayList<CustomFormsOption> getCustomFormOptionsChildren(CustomFormsOption customFormsOption) {
        // Returns the options whose parent id equals the given option's id, in cache order.
        ArrayList<CustomFormsOption> children = new ArrayList<CustomFormsOption>();
        if (arrayCachedCustomFormsOptions != null) {
            synchronized(arrayCachedCustomFormsOptions) {
                for (CustomFormsOption cFOChild : arrayCachedCustomFormsOptions) {
                    if (cFOChild.getParentId() != null && cFOChild.getParentId().longValue() == customFormsOption.getId().longValue()) {
                        children.add(cFOChild);
                    }
                }
            }
        }
        return children;
    }

    /**
     * Counts the options whose app settings id equals the given settings' id.
     */
    public int getCustomFormOptionsCount(AppSettings settings) {
        int customFormOptionsCount = 0;
        if (arrayCachedCustomFormsOptions != null) {
            synchronized(arrayCachedCustomFormsOptions) {
                for (CustomFormsOption customFormsOption : arrayCachedCustomFormsOptions) {
                    if (settings.getId().longValue() == customFormsOption.getAppSettingsId().longValue()) {
                        customFormOptionsCount++;
                    }
                }
            }
        }

        return customFormOptionsCount;
    }

    /**
     * Returns the first option of the given app settings whose name equals optionName exactly,
     * with a case-sensitive comparison.
     */
    public CustomFormsOption getCustomFormsOptionForOption(String optionName, AppSettings settings) {
        if (arrayCachedCustomFormsOptions != null) {
            synchronized(arrayCachedCustomFormsOptions) {
                for (CustomFormsOption cFOpt : arrayCachedCustomFormsOptions) {
                    if (settings.getId().longValue() == cFOpt.getAppSettingsId().longValue()) {
                        if (cFOpt.getOptionName().equals(optionName)) {
                            return cFOpt;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null option, or an option without a parent id, returns null.
     */
    public CustomFormsOption getCustomFormsOptionParent(CustomFormsOption customFormsOption) {
        if (customFormsOption != null && arrayCachedCustomFormsOptions != null) {
            synchronized(arrayCachedCustomFormsOptions) {
                for (CustomFormsOption parent : arrayCachedCustomFormsOptions) {
                    // This returns the option whose id is the given option's parent id.
                    if (customFormsOption.getParentId() != null && parent.getId().longValue() == customFormsOption.getParentId().longValue()) {
                        return parent;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the transactions whose from-holding id equals holdingId, in cache order.
     */
    public ArrayList<Transaction> getExchangeTransactionsFromInvestmentHolding(Long holdingId) {
        ArrayList<Transaction> result = new ArrayList<Transaction>();
        if (arrayCachedTransactions != null) {
            synchronized(arrayCachedTransactions) {
                for (Transaction transaction : arrayCachedTransactions) {
                    if (transaction.getFromInvestmentHoldingId() != null && transaction.getFromInvestmentHoldingId().longValue() == holdingId.longValue()) {
                        result.add(transaction);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the transactions whose to-holding id equals holdingId, in cache order.
     */
    public ArrayList<Transaction> getExchangeTransactionsToInvestmentHolding(Long holdingId) {
        ArrayList<Transaction> result = new ArrayList<Transaction>();
        if (arrayCachedTransactions != null) {
            synchronized(arrayCachedTransactions) {
                for (Transaction transaction : arrayCachedTransactions) {
                    if (transaction.getToInvestmentHoldingId() != null && transaction.getToInvestmentHoldingId().longValue() == holdingId.longValue()) {
                        result.add(transaction);
                    }
                }
            }
        }

        return result;
    }

    // --- Groups

    public AccountGroup getGroupByGroupId(Long groupId) {
        // Linear scan by group id; the first match is returned.
        if (arrayCachedAccountGroups != null) {
            synchronized(arrayCachedAccountGroups) {
                for (AccountGroup accountGroup : arrayCachedAccountGroups) {
                    if (accountGroup.getId().longValue() == groupId.longValue()) {
                        return accountGroup;
                    }
                }
            }
        }

        return null;
    }

    // --- Images

    List<Image> getImagesForTransaction(Transaction transaction) {

        // A null transaction returns an empty list before the cache is touched.
        List<Image> images = new ArrayList<Image>();
        if(transaction == null) return images;

        if (arrayCachedImages != null) {
            synchronized(arrayCachedImages) {
                for (Image image : arrayCachedImages) {
                    if (image.getTransactionId() != null && image.getTransactionId().longValue() == transaction.getId().longValue()) {
                        images.add(image);
                    }
                }
            }
        }

        return images;
    }

    /**
     * Returns the images whose URL appears in urls. ArrayList.contains is linear, so the cost
     * grows with images times urls.
     */
    public ArrayList<Image> getImagesForURLs(ArrayList<String> urls)
    {
        ArrayList<Image> images = new ArrayList<Image>();

        if (arrayCachedImages != null) {
            synchronized(arrayCachedImages) {
                for (Image image : arrayCachedImages) {
                    if (image.getImageUrlStr() != null && urls.contains(image.getImageUrlStr())) {
                        images.add(image);
                    }
                }
            }
        }

        return images;
    }

    // --- Investment holdings

    public InvestmentHolding getInvestmentHoldingByGID(String gid) {
        // Case-insensitive GID lookup among investment holdings.
        if (gid == null) return null;
        gid = gid.toLowerCase();
        if (arrayCachedInvestmentHoldings != null) {
            synchronized(arrayCachedInvestmentHoldings) {
                for (InvestmentHolding investmentHolding : arrayCachedInvestmentHoldings) {
                    if (investmentHolding.getGID() != null && investmentHolding.getGID().toLowerCase().equals(gid)) {
                        return investmentHolding;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the holdings whose investment account id equals inAccountId, in cache order.
     */
    ArrayList<InvestmentHolding> getInvestmentHoldings(long inAccountId) {

        ArrayList<InvestmentHolding> result = new ArrayList<InvestmentHolding>();

        if (arrayCachedInvestmentHoldings != null) {
            synchronized(arrayCachedInvestmentHoldings) {
                for (InvestmentHolding investmentHolding : arrayCachedInvestmentHoldings) {
                    if (investmentHolding.getInvestmentAccountId() != null && investmentHolding.getInvestmentAccountId().longValue() == inAccountId) {
                        result.add(investmentHolding);
                    }
                }
            }
        }
        return result;
    }

    // --- Further custom forms options

    public ArrayList<CustomFormsOption> getMainCustomFormOptions(AppSettings settings) {

        // Returns the top-level options of the given app settings, meaning those with no parent
        // id.
        ArrayList<CustomFormsOption> mainCFOpts = new ArrayList<CustomFormsOption>();
        if (arrayCachedCustomFormsOptions != null) {
            synchronized(arrayCachedCustomFormsOptions) {
                for (CustomFormsOption cFOpts : arrayCachedCustomFormsOptions) {
                    if (cFOpts.getParentId() == null && cFOpts.getAppSettingsId().longValue() == settings.getId().longValue()) {
                        mainCFOpts.add(cFOpts);
                    }
                }
            }
        }

        return mainCFOpts;
    }

    /**
     * Counts the direct children of a category. A null parentId counts nothing.
     */
    public int getNumberOfChildCategoriesOf(Long parentId) {
        int result = 0;
        if (arrayCachedCategories != null) {
            synchronized(arrayCachedCategories) {
                for (Category category : arrayCachedCategories) {
                    if (category.getParentId() != null && parentId != null && category.getParentId().longValue() == parentId.longValue()) {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    // --- Online bank accounts

    public OnlineBankAccount getOnlineBankAccountByGID(String gid) {
        // Case-insensitive GID lookup among online bank accounts.
        if (gid == null) return null;
        gid = gid.toLowerCase();
        if (arrayCachedOnlineBankAccounts != null) {
            synchronized(arrayCachedOnlineBankAccounts) {
                for (OnlineBankAccount oBA : arrayCachedOnlineBankAccounts) {
                    if (oBA.getGID() != null && oBA.getGID().toLowerCase().equals(gid)) {
                        return oBA;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the online bank account whose id equals the account's online bank account id. An
     * account without one returns null after the scan.
     */
    public OnlineBankAccount getOnlineBankAccountForMWAccount(Account account) {
        if (arrayCachedOnlineBankAccounts != null) {
            synchronized(arrayCachedOnlineBankAccounts) {
                for (OnlineBankAccount oBA : arrayCachedOnlineBankAccounts) {
                    if (account.getOnlineBankAccountId() != null && account.getOnlineBankAccountId().longValue() == oBA.getId().longValue()) {
                        return oBA;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts the online bank accounts that belong to the online bank user.
     */
    public int getOnlineBankAccountsCountForOnlineBankUserId(Long onlineBankUserId) {
        int onlineBankAccountsCount = 0;
        if (arrayCachedOnlineBankAccounts != null) {
            synchronized(arrayCachedOnlineBankAccounts) {
                for (OnlineBankAccount oBA : arrayCachedOnlineBankAccounts) {
                    if (oBA.getOnlineBankUserId() != null && oBA.getOnlineBankUserId().longValue() == onlineBankUserId.longValue()) {
                        onlineBankAccountsCount++;
                    }
                }
            }
        }

        return onlineBankAccountsCount;
    }

    /**
     * Lists the online bank accounts that belong to the online bank user, in cache order.
     */
    public ArrayList<OnlineBankAccount> getOnlineBankAccountsForOnlineBankUserId(Long onlineBankUserId) {

        ArrayList<OnlineBankAccount> onlineBankAccounts = new ArrayList<OnlineBankAccount>();
        if (arrayCachedOnlineBankAccounts != null) {
            synchronized(arrayCachedOnlineBankAccounts) {
                for (OnlineBankAccount oBA : arrayCachedOnlineBankAccounts) {
                    if (oBA.getOnlineBankUserId() != null && oBA.getOnlineBankUserId().longValue() == onlineBankUserId.longValue()) {
                        onlineBankAccounts.add(oBA);
                    }
                }
            }
        }

        return onlineBankAccounts;
    }

    /**
     * Asks each given account for its own online bank account through Account.getOnlineBankAccount
     * instead of scanning this cache. The two null checks only decide whether that happens. No
     * lock is taken here.
     */
    public ArrayList<OnlineBankAccount> getOnlineBankAccounts_forAccounts(List<Account> accounts) {
        ArrayList<OnlineBankAccount> onlineBankAccounts = new ArrayList<OnlineBankAccount>();

        if (arrayCachedOnlineBankAccounts != null && arrayCachedAccounts != null) {
            for (Account account : accounts) {
                OnlineBankAccount oba = account.getOnlineBankAccount();
                if (oba != null) { onlineBankAccounts.add(oba); }
            }
        }

        return onlineBankAccounts;
    }

    // --- Online banks

    public OnlineBank getOnlineBankByGID(String gid) {
        // Case-insensitive GID lookup among online banks.
        if (gid == null) return null;
        gid = gid.toLowerCase();
        if (arrayCachedOnlineBanks != null) {
            synchronized(arrayCachedOnlineBanks) {
                for (OnlineBank onlineBank : arrayCachedOnlineBanks) {
                    if (onlineBank.getGID() != null && onlineBank.getGID().toLowerCase().equals(gid)) {
                        return onlineBank;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Holds cached lists of database objects and the lookup methods that search them
     * for online banks, online bank users, payees, scheduled transaction handlers,
     * string history items, sync commands, tags and tag links.
     */

    public OnlineBank getOnlineBankById(Long onlineBankId) {
        // Linear scan by online bank id.
        if (arrayCachedOnlineBanks != null) {
            synchronized (arrayCachedOnlineBanks) {
                for (OnlineBank theOnlineBank : arrayCachedOnlineBanks) {
                    if (theOnlineBank.getId().longValue() == onlineBankId.longValue()) {
                        return theOnlineBank;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Case-insensitive GID lookup among online bank users; a null GID returns null.
     */
    public OnlineBankUser getOnlineBankUserByGID(String gid) {
        if (gid == null) {
            return null;
        }

        String aGidLowercase = gid.toLowerCase();

        if (arrayCachedOnlineBankUsers != null) {
            synchronized (arrayCachedOnlineBankUsers) {
                for (OnlineBankUser theTestedOnlineBankUser : arrayCachedOnlineBankUsers) {
                    if ((theTestedOnlineBankUser.getGID() != null) && (theTestedOnlineBankUser.getGID().toLowerCase().equals(aGidLowercase))) {
                        return theTestedOnlineBankUser;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear scan by online bank user id; a null id returns null before scanning.
     */
    public OnlineBankUser getOnlineBankUserForId(Long onlineBankUserId) {
        if (onlineBankUserId == null) {
            return null;
        }

        if (arrayCachedOnlineBankUsers != null) {
            synchronized (arrayCachedOnlineBankUsers) {
                for (OnlineBankUser theTestedOnlineBankUser : arrayCachedOnlineBankUsers) {
                    if (theTestedOnlineBankUser.getId().longValue() == onlineBankUserId.longValue()) {
                        return theTestedOnlineBankUser;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The raw ArrayList only ever receives OnlineBank entries, so the typed return holds.
     */
    public ArrayList<OnlineBank> getOnlineBanksByUserId(Long userId) {
        ArrayList theOnlineBanksHit = new ArrayList();

        if (arrayCachedOnlineBanks != null) {
            synchronized (arrayCachedOnlineBanks) {
                for (OnlineBank theTestedOnlineBank : arrayCachedOnlineBanks) {
                    if (theTestedOnlineBank.getUserId() != null && theTestedOnlineBank.getUserId().longValue() == userId.longValue()) {
                        theOnlineBanksHit.add(theTestedOnlineBank);
                    }
                }
            }
        }

        return theOnlineBanksHit;
    }

    /**
     * Lists the online bank users whose bank id equals bankId, in cache order.
     */
    public ArrayList<OnlineBankUser> getOnlineUsersByBankId(Long bankId) {
        ArrayList theOnlineBankUsersHit = new ArrayList();

        if (arrayCachedOnlineBankUsers != null) {
            synchronized (arrayCachedOnlineBankUsers) {
                for (OnlineBankUser theTestedOnlineBankUser : arrayCachedOnlineBankUsers) {
                    if ((theTestedOnlineBankUser.getOnlineBankId() != null) && (theTestedOnlineBankUser.getOnlineBankId().longValue() == bankId.longValue())) {
                        theOnlineBankUsersHit.add(theTestedOnlineBankUser);
                    }
                }
            }
        }

        return theOnlineBankUsersHit;
    }

    /**
     * Counts the online bank users whose bank id equals bankId.
     */
    public int getOnlineUsersCountByBankId(Long bankId) {
        int resultCount = 0;

        if (arrayCachedOnlineBankUsers != null) {
            synchronized (arrayCachedOnlineBankUsers) {
                for (OnlineBankUser theTestedOnlineBankUser : arrayCachedOnlineBankUsers) {
                    if ((theTestedOnlineBankUser.getOnlineBankId() != null) && (theTestedOnlineBankUser.getOnlineBankId().longValue() == bankId.longValue())) {
                        resultCount++;
                    }
                }
            }
        }

        return resultCount;
    }

    /**
     * Collects the requested bank ids into a HashSet first, so each cached user is checked in
     * constant time. A user with a null bank id matches only if some requested bank also has a
     * null id.
     */
    public ArrayList<OnlineBankUser> getOnlineUsers_byOnlineBanks(List<OnlineBank> theOnlineBanks) {
        ArrayList<OnlineBankUser> resultOnlineUsers = new ArrayList<OnlineBankUser>();

        if (arrayCachedOnlineBankUsers != null) {
            Set<Long> requestedBankIds = new HashSet<Long>();

            for (OnlineBank theTestedOnlineBank : theOnlineBanks) {
                requestedBankIds.add(theTestedOnlineBank.getId());
            }

            synchronized (arrayCachedOnlineBankUsers) {
                for (OnlineBankUser theTestedOnlineBankUser : arrayCachedOnlineBankUsers) {
                    if (requestedBankIds.contains(theTestedOnlineBankUser.getOnlineBankId())) {
                        resultOnlineUsers.add(theTestedOnlineBankUser);
                    }
                }
            }
        }

        return resultOnlineUsers;
    }

    /**
     * Returns the past-periods links filed under the budget id, in transaction-id order.
     */
    List<TransactionBudgetLink> getPastPeriodsTransactionsLinksByBudget(Long budgetId) {
        ArrayList<TransactionBudgetLink> resultTransactions = new ArrayList<TransactionBudgetLink>();

        if (mapCachedTransactionBudgetLinks != null) {
            synchronized (mapCachedTransactionBudgetLinks) {
                TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> dictionaryOfTransactionsTotalByBudget = mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_PAST_PERIODS_BUDGET);
                if (dictionaryOfTransactionsTotalByBudget.containsKey(budgetId)) {
                    TreeMap<Long, TransactionBudgetLink> dictionaryOfTransactionsTotal = dictionaryOfTransactionsTotalByBudget.get(budgetId);
                    resultTransactions.addAll(dictionaryOfTransactionsTotal.values());
                }
            }
        }

        return resultTransactions;
    }

    /**
     * Case-insensitive GID lookup among payees; a null GID returns null.
     */
    public Payee getPayeeWithGID(String gid) {
        if (gid == null) {
            return null;
        }

        String aGidLowercase = gid.toLowerCase();

        if (arrayCachedPayees != null) {
            synchronized (arrayCachedPayees) {
                for (Payee theTestedPayee : arrayCachedPayees) {
                    if ((theTestedPayee.getGID() != null) && (theTestedPayee.getGID().toLowerCase().equals(aGidLowercase))) {
                        return theTestedPayee;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear scan by payee id.
     */
    public Payee getPayeeWithId(Long payeeId) {
        if (arrayCachedPayees != null) {
            synchronized (arrayCachedPayees) {
                for (Payee theTestedPayee : arrayCachedPayees) {
                    if (theTestedPayee.getId().longValue() == payeeId.longValue()) {
                        return theTestedPayee;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null or empty name returns null. Otherwise it returns the user's first payee whose name
     * matches, exactly or after toLowerCase on both sides. The name checks sit inside the cache
     * check, so a null cache returns null either way.
     */
    public Payee getPayeeWithName(User theUser, String payeeName, boolean isCaseSensitive) {
        if (arrayCachedPayees != null) {
            if (payeeName == null) {
                return null;
            }

            if (payeeName.equals("")) {
                return null;
            }

            synchronized (arrayCachedPayees) {
                for (Payee theTestedPayee : arrayCachedPayees) {
                    if (isCaseSensitive) {
                        if ((theTestedPayee.getUserId() != null) && (theTestedPayee.getUserId().longValue() == theUser.getId().longValue()) && (theTestedPayee.getName().equals(payeeName))) {
                            return theTestedPayee;
                        }
                    } else {
                        if ((theTestedPayee.getUserId() != null) && (theTestedPayee.getUserId().longValue() == theUser.getId().longValue()) && (theTestedPayee.getName().toLowerCase().equals(payeeName.toLowerCase()))) {
                            return theTestedPayee;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Filters payees by user and re-sorts a non-empty result by "name" through ArrayHelper,
     * returning from inside the locked block.
     */
    public ArrayList<Payee> getPayeesForUser(Long userId) {
        ArrayList<Payee> payees = new ArrayList<Payee>();

        if (arrayCachedPayees != null) {
            synchronized (arrayCachedPayees) {
                for (Payee theTestedPayee : arrayCachedPayees) {
                    if ((theTestedPayee.getUserId() != null) && (theTestedPayee.getUserId().longValue() == userId.longValue())) {
                        payees.add(theTestedPayee);
                    }
                }

                if( payees.size() > 0 ) {
                    List<Payee> sortedPayees = ArrayHelper.sortPayeeArray(payees, "name", true);
                    ArrayList<Payee> resultPayees = new ArrayList<Payee>();
                    resultPayees.addAll(sortedPayees);
                    return resultPayees;
                }
            }
        }
        return payees;
    }

    /**
     * Returns the handlers whose recipient account equals the id, in cache order.
     */
    public List<ScheduledTransactionHandler> getReverseScheduledTransferRecipientAccount(Long recipientAccountId) {
        ArrayList<ScheduledTransactionHandler> scheduledTransactions = new ArrayList<ScheduledTransactionHandler>();

        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (ScheduledTransactionHandler theTestedSTHandler : arrayCachedScheduledTransactionHandlers) {
                    if ((theTestedSTHandler.getRecipientAccountId() != null) && (theTestedSTHandler.getRecipientAccountId().longValue() == recipientAccountId.longValue())) {
                        scheduledTransactions.add(theTestedSTHandler);
                    }
                }
            }
        }

        return scheduledTransactions;
    }

    /**
     * Case-insensitive GID lookup among scheduled transaction handlers.
     */
    public ScheduledTransactionHandler getScheduledTransactionHandlerByGID(String gid) {
        if (gid == null) {
            return null;
        }

        String aGidLowercase = gid.toLowerCase();

        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (ScheduledTransactionHandler theTestedSTH : arrayCachedScheduledTransactionHandlers) {
                    if ((theTestedSTH.getGID() != null) && (theTestedSTH.getGID().toLowerCase().equals(aGidLowercase))) {
                        return theTestedSTH;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the handlers whose account id equals accountId, in cache order.
     */
    public List<ScheduledTransactionHandler> getScheduledTransactionHandlerForAccount(Long accountId) {
        ArrayList<ScheduledTransactionHandler> scheduledTransactions = new ArrayList<ScheduledTransactionHandler>();

        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (ScheduledTransactionHandler theTestedSTHandler : arrayCachedScheduledTransactionHandlers) {
                    if ((theTestedSTHandler.getAccountId() != null) && (theTestedSTHandler.getAccountId().longValue() == accountId.longValue())) {
                        scheduledTransactions.add(theTestedSTHandler);
                    }
                }
            }
        }

        return scheduledTransactions;
    }

    /**
     * Returns the handlers whose payee id equals payeeId, in cache order.
     */
    public List<ScheduledTransactionHandler> getScheduledTransactionHandlerForPayee(Long payeeId) {
        ArrayList<ScheduledTransactionHandler> scheduledTransactions = new ArrayList<ScheduledTransactionHandler>();

        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (ScheduledTransactionHandler theTestedSTHandler : arrayCachedScheduledTransactionHandlers) {
                    if ((theTestedSTHandler.getPayeeId() != null) && (theTestedSTHandler.getPayeeId().longValue() == payeeId.longValue())) {
                        scheduledTransactions.add(theTestedSTHandler);
                    }
                }
            }
        }

        return scheduledTransactions;
    }

    /**
     * Linear scan by handler id.
     */
    public ScheduledTransactionHandler getScheduledTransactionHandlerWithId(Long shtHandlerId) {
        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (ScheduledTransactionHandler theTestedSTH : arrayCachedScheduledTransactionHandlers) {
                    if (theTestedSTH.getId().longValue() == shtHandlerId.longValue()) {
                        return theTestedSTH;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolves each link for the tag to its handler through the link's getScheduledTransaction. A
     * HashSet drops duplicates but loses order, and links whose handler resolves to null are
     * skipped.
     */
    ArrayList<ScheduledTransactionHandler> getScheduledTransactionsForTag(Tag theTag) {
        Set<ScheduledTransactionHandler> resultHandlersSet = new HashSet<ScheduledTransactionHandler>();

        if (arrayCachedTagSTHandlerLinks != null) {
            synchronized (arrayCachedTagSTHandlerLinks) {
                for (TagSTHandlerLink theTestedLink : arrayCachedTagSTHandlerLinks) {
                    if ((theTestedLink.getTagId() != null) && (theTestedLink.getTagId().longValue() == theTag.getId().longValue())) {
                        ScheduledTransactionHandler theHandler = theTestedLink.getScheduledTransaction();
                        if (theHandler != null) {
                            resultHandlersSet.add(theHandler);
                        }
                    }
                }
            }
        }

        return new ArrayList<ScheduledTransactionHandler>(resultHandlersSet);
    }

    /**
     * Linear scan by history item id, skipping items with a null id.
     */
    public StringHistoryItem getStringHistoryItemById(Long historyId) {
        if (arrayCachedStringHistoryItem != null) {
            synchronized (arrayCachedStringHistoryItem) {
                for (StringHistoryItem currentStringHistoryItem : arrayCachedStringHistoryItem) {
                    if ((currentStringHistoryItem.getId() != null) && (currentStringHistoryItem.getId().longValue() == historyId.longValue())) {
                        return currentStringHistoryItem;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Collects history items whose account id for the named filter equals the account's id. Only
     * the four listed filter names select anything; any other filter returns an empty list.
     */
    public List<StringHistoryItem> getStringHistoryItemsByAccountAndFilter(Account account, String filter) {
        ArrayList<StringHistoryItem> result = new ArrayList<StringHistoryItem>();

        if (arrayCachedStringHistoryItem != null) {
            synchronized (arrayCachedStringHistoryItem) {
                for (StringHistoryItem currentStringHistoryItem : arrayCachedStringHistoryItem) {
                    if (filter.equals("appSettingsLastUsedDepositHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId().longValue() == account.getId().longValue())) {
                            result.add(currentStringHistoryItem);
                        }
                    } else if (filter.equals("appSettingsLastUsedTransferHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId().longValue() == account.getId().longValue())) {
                            result.add(currentStringHistoryItem);
                        }
                    } else if (filter.equals("appSettingsLastUsedReconcileHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedReconcileHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedReconcileHistoryStringId().longValue() == account.getId().longValue())) {
                            result.add(currentStringHistoryItem);
                        }
                    } else if (filter.equals("appSettingsLastUsedWithdrawHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedWithdrawHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedWithdrawHistoryStringId().longValue() == account.getId().longValue())) {
                            result.add(currentStringHistoryItem);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walks a reversed copy of the cache, so items appended last come first, and applies extra
     * rules per filter. Deposit items qualify only when they have no transfer id (null or 0).
     * Transfer and budget-transfer items match on their own id when depositAccountId is null, and
     * otherwise must also carry a deposit id equal to depositAccountId. Example: transfer id 3 and
     * deposit id 8 match (3, 8) but not (3, 9).
     */
    public List<StringHistoryItem> getStringHistoryItemsByAccountAndFilter(Long accountId, Long depositAccountId, String filter) {
        ArrayList<StringHistoryItem> result = new ArrayList<StringHistoryItem>();

        if (arrayCachedStringHistoryItem != null) {
            // Copying first means the reverse leaves the shared list's order untouched.
            List<StringHistoryItem> theOrderedListOfHistoryItems = new ArrayList<StringHistoryItem>();
            theOrderedListOfHistoryItems.addAll(arrayCachedStringHistoryItem);

            Collections.reverse(theOrderedListOfHistoryItems);

            synchronized (theOrderedListOfHistoryItems) {
                for (StringHistoryItem currentStringHistoryItem : theOrderedListOfHistoryItems) {
                    if (filter.equals("appSettingsLastUsedDepositHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId().longValue() == accountId.longValue())) {
                            if ((currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId() == null) || (currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId().longValue() == 0)) {
                                result.add(currentStringHistoryItem);
                            }
                        }
                    } else if (filter.equals("appSettingsLastUsedTransferHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId().longValue() == accountId.longValue()) && (depositAccountId == null)) {
                            result.add(currentStringHistoryItem);
                        } else if ((currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId().longValue() == accountId.longValue()) && (currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId() != null) && (depositAccountId != null)) {
                            if (currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId().longValue() == depositAccountId.longValue()) {
                                result.add(currentStringHistoryItem);
                            }
                        }
                    } else if (filter.equals("appSettingsLastUsedReconcileHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedReconcileHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedReconcileHistoryStringId().longValue() == accountId.longValue())) {
                            result.add(currentStringHistoryItem);
                        }
                    } else if (filter.equals("appSettingsLastUsedWithdrawHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedWithdrawHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedWithdrawHistoryStringId().longValue() == accountId.longValue())) {
                            result.add(currentStringHistoryItem);
                        }
                    } else if (filter.equals("appSettingsLastUsedBudgetTransferHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedBudgetTransferHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedBudgetTransferHistoryStringId().longValue() == accountId.longValue()) && (depositAccountId == null)) {
                            result.add(currentStringHistoryItem);
                        } else if ((currentStringHistoryItem.getAppSettingsLastUsedBudgetTransferHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedBudgetTransferHistoryStringId().longValue() == accountId.longValue()) && (currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId() != null) && (depositAccountId != null)) {
                            if (currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId().longValue() == depositAccountId.longValue()) {
                                result.add(currentStringHistoryItem);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the history items whose payee id equals the payee's id, in cache order.
     */
    public List<StringHistoryItem> getStringHistoryItemsByPayee(Payee thePayee) {
        ArrayList<StringHistoryItem> arrayStringHistory = new ArrayList<StringHistoryItem>();

        if (arrayCachedStringHistoryItem != null) {
            synchronized (arrayCachedStringHistoryItem) {
                for (StringHistoryItem currentStringHistoryItem : arrayCachedStringHistoryItem) {
                    if (currentStringHistoryItem.getPayeeId() != null) {
                        if (currentStringHistoryItem.getPayeeId().longValue() == thePayee.getId().longValue()) {
                            arrayStringHistory.add(currentStringHistoryItem);
                        }
                    }
                }
            }
        }

        return arrayStringHistory;
    }

    /**
     * A null user returns an empty list; otherwise returns the user's sync commands in cache
     * order.
     */
    public List<SyncCommand> getSyncCommandByUser(User theUser) {
        List<SyncCommand> theResultSyncCommands = new ArrayList<SyncCommand>();

        if (theUser == null) {
            return theResultSyncCommands;
        }

        if (arrayCachedSyncCommands != null) {
            synchronized (arrayCachedSyncCommands) {
                for (SyncCommand theTestedSyncCommands : arrayCachedSyncCommands) {
                    if ((theTestedSyncCommands.getUserId() != null) && (theTestedSyncCommands.getUserId().longValue() == theUser.getId().longValue())) {
                        theResultSyncCommands.add(theTestedSyncCommands);
                    }
                }
            }
        }
        return theResultSyncCommands;
    }

    /**
     * Case-insensitive GID lookup among tags; a null GID returns null.
     */
    public Tag getTagByGID(String gid) {
        if (gid == null) {
            return null;
        }

        String aGidLowercase = gid.toLowerCase();

        if (arrayCachedTags != null) {
            synchronized (arrayCachedTags) {
                for (Tag theTestedTag : arrayCachedTags) {
                    if ((theTestedTag.getGID() != null) && (theTestedTag.getGID().toLowerCase().equals(aGidLowercase))) {
                        return theTestedTag;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear scan by tag id.
     */
    public Tag getTagById(Long tagId) {
        if (arrayCachedTags != null) {
            synchronized (arrayCachedTags) {
                for (Tag theTestedTag : arrayCachedTags) {
                    if (theTestedTag.getId().longValue() == tagId.longValue()) {
                        return theTestedTag;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the links whose scheduled handler id equals shtHandlerId, in cache order.
     */
    public ArrayList<TagSTHandlerLink> getTagSTHandlerLinks(long shtHandlerId) {
        ArrayList<TagSTHandlerLink> theResultTagSTHandlerLinks = new ArrayList<TagSTHandlerLink>();

        if (arrayCachedTagSTHandlerLinks != null) {
            synchronized (arrayCachedTagSTHandlerLinks) {
                for (TagSTHandlerLink theTestedTagSTHandlerLink : arrayCachedTagSTHandlerLinks) {
                    if ((theTestedTagSTHandlerLink.getScheduledTransactionHandlerId() != null) && (theTestedTagSTHandlerLink.getScheduledTransactionHandlerId().longValue() == shtHandlerId)) {
                        theResultTagSTHandlerLinks.add(theTestedTagSTHandlerLink);
                    }
                }
            }
        }
        return theResultTagSTHandlerLinks;
    }

    /**
     * Returns the links whose transaction id equals transactionId, in cache order.
     */
    public ArrayList<TagTransactionLink> getTagTransactionLinks(long transactionId) {
        ArrayList<TagTransactionLink> theResultTagTransactionLinks = new ArrayList<TagTransactionLink>();

        if (arrayCachedTagTransactionLinks != null) {
            synchronized (arrayCachedTagTransactionLinks) {
                for (TagTransactionLink theTestedTagTransactionLink : arrayCachedTagTransactionLinks) {
                    if ((theTestedTagTransactionLink.getTransactionId() != null) && (theTestedTagTransactionLink.getTransactionId().longValue() == transactionId)) {
                        theResultTagTransactionLinks.add(theTestedTagTransactionLink);
                    }
                }
            }
        }
        return theResultTagTransactionLinks;
    }

	/**
	 * obtain Tag object with given ID, only if the tag cache is loaded
	 * 
	 * @param tagId
	 * 
	 * @return Tag object
	 */

	public Tag getTagWithId(Long tagId) {
		// Performs the same lookup as getTagById, breaking out of the loop instead of returning
		// from it.
		Tag resultTag = null;

		if (this.arrayCachedTags != null) {
			synchronized (this.arrayCachedTags) {
				for (Tag tag : this.arrayCachedTags) {
					if (tag.getId().longValue() == tagId.longValue()) {
						resultTag = tag;

						break;
					}
				}
			}
		}

		return resultTag;
	}

	/**
	 * Get tag with given name and belonging to user Name can be compared case
	 * sensitive / insensitive
	 * 
	 * @param user
	 * @param name
	 * @return
	 */

	public Tag getTagWithName(User user, String name, boolean caseSensitive) {
		// Only one of the two branches below can fire for a given flag value, and both require the
		// tag to belong to the user.
		Tag resultTag = null;

		if (this.arrayCachedTags != null && name != null && !name.equals("")) {
			synchronized (this.arrayCachedTags) {
				for (Tag tag : this.arrayCachedTags) {
					// check case sensitive first
					if (caseSensitive && tag.getUserId() != null
							&& tag.getUserId().longValue() == user.getId().longValue()
							&& tag.getName().equals(name)) {
						resultTag = tag;

						break;
					}

					// check case insensitive second
					if (!caseSensitive && tag.getUserId() != null
							&& tag.getUserId().longValue() == user.getId().longValue()
							&& tag.getName().toLowerCase().equals(name.toLowerCase())) {
						resultTag = tag;

						break;
					}
				}
			}
		}

		return resultTag;
	}

	/**
	 * get tags for given scheduled transaction handler
	 * 
	 * @param scheduledTransactionHandler
	 * @return tags linked to the scheduled transaction handler
	 */

	public ArrayList<Tag> getTags(ScheduledTransactionHandler scheduledTransactionHandler) {
		// Each matching link's getTag result is added as returned, with no null check or
		// deduplication.
		ArrayList<Tag> tagArray = new ArrayList<Tag>();

		if (this.arrayCachedTagSTHandlerLinks != null) {
			synchronized (this.arrayCachedTagSTHandlerLinks) {
				for (TagSTHandlerLink tagSTHandlerLink : this.arrayCachedTagSTHandlerLinks) {
					if (tagSTHandlerLink.getScheduledTransactionHandlerId() != null
							&& tagSTHandlerLink.getScheduledTransactionHandlerId().longValue() == scheduledTransactionHandler.getId().longValue()) {
						tagArray.add(tagSTHandlerLink.getTag());
					}
				}
			}
		}

		return tagArray;
	}

	/**
	 * get tags for given transaction
	 * 
	 * @param transaction
	 * @return
	 */

	public ArrayList<Tag> getTags(Transaction transaction) {
		// Requires both the tag cache and the link cache; if either is null, the result is an
		// empty list.
		ArrayList<Tag> tagArray = new ArrayList<Tag>();

		if (this.arrayCachedTags != null && this.arrayCachedTagTransactionLinks != null) {
			synchronized (this.arrayCachedTagTransactionLinks) {
				for (TagTransactionLink tagTransactionLink : this.arrayCachedTagTransactionLinks) {
					if (tagTransactionLink.getTransactionId() != null
							&& tagTransactionLink.getTransactionId().longValue() == transaction.getId().longValue()) {
						tagArray.add(tagTransactionLink.getTag());
					}
				}
			}
		}

		return tagArray;
	}

	/**
	 * get tags for given user ID
	 * 
	 * @param userId
	 * @return
	 */

	public ArrayList<Tag> getTagsForUser(Long userId) {
		// Filters tags by user id and keeps the cache order.
		ArrayList<Tag> tagArray = new ArrayList<Tag>();

		if (this.arrayCachedTags != null) {
			synchronized (this.arrayCachedTags) {
				for (Tag tag : this.arrayCachedTags) {
					if (tag.getUserId() != null && tag.getUserId().longValue() == userId.longValue()) {
						tagArray.add(tag);
					}
				}
			}
		}

		return tagArray;
	}

	/**
	 * get top categories - those without a parent or whose parent is not in
	 * the cache - including deleted categories, sorted by id
	 * 
	 * @return
	 */

	public List<Category> getTopCategoriesWithDeletedCategories() {
		// A category counts as top-level when its parent id is null or no cached category has that
		// id, which is how orphans of deleted parents appear. The nested loop makes this quadratic
		// in the number of categories. Example: 1 (no parent), 2 (parent 1) and 5 (parent 9, not
		// cached) give 1 and 5.
		ArrayList<Category> categoryArray = new ArrayList<Category>();

		if (this.arrayCachedCategories != null) {
			synchronized (arrayCachedCategories) {
				for (Category category : this.arrayCachedCategories) {
					boolean hasParent = false;

					for (Category category_Child : this.arrayCachedCategories) {
						if (category.getParentId() != null
								&& category.getParentId().longValue() == category_Child.getId().longValue()) {
							hasParent = true;
							break;
						}
					}

					if (category.getParentId() == null || hasParent == false) {
						categoryArray.add(category);
					}
				}
			}
		}

		if (categoryArray.size() > 0) {
			// Re-sorts the result by "id" through ArrayHelper and copies it into an ArrayList.
			List<Category> mutableTopCategories = ArrayHelper.sortCategoryArray(
					categoryArray, "id", true);
			ArrayList<Category> conversion = new ArrayList<Category>();
			conversion.addAll(mutableTopCategories);
			categoryArray = conversion;
		}

		return categoryArray;
	}

	/**
	 * Linear search through both typed maps for the link id. The three breaks stop all loops at
	 * the first match.
	 */
	TransactionBudgetLink getTransactionBudgetLink(Long linkId) {
		TransactionBudgetLink transactionBudgetLink = null;

		if (this.mapCachedTransactionBudgetLinks != null) {

			synchronized (this.mapCachedTransactionBudgetLinks) {
				for (TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> currentMapTransactionBudgetLink : this.mapCachedTransactionBudgetLinks) {
					for (TreeMap<Long, TransactionBudgetLink> currentTreeMap : currentMapTransactionBudgetLink
							.values()) {
						for (TransactionBudgetLink currentTransactionBudgetLink : currentTreeMap
								.values()) {
							if (currentTransactionBudgetLink.getId().longValue() == linkId.longValue()) {
								transactionBudgetLink = currentTransactionBudgetLink;
								break;
							}
						}

						if (transactionBudgetLink != null) {
							break;
						}
					}

					if (transactionBudgetLink != null) {
						break;
					}
				}
			}
		}

		return transactionBudgetLink;
	}

	/**
	 * get transaction budget links for known budget
	 * 
	 * @param budgetId
	 * @return
	 */

	List<TransactionBudgetLink> getTransactionBudgetLinkByBudget(Long budgetId) {
		// Returns the current-budget links filed under budgetId, in transaction-id order.
		ArrayList<TransactionBudgetLink> transactionBudgetLinks = new ArrayList<TransactionBudgetLink>();

		if (this.mapCachedTransactionBudgetLinks != null) {

			synchronized (this.mapCachedTransactionBudgetLinks) {
				// map of budget-transaction links

				TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> map = this.mapCachedTransactionBudgetLinks
						.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET);

				if (map.containsKey(budgetId)) {
					transactionBudgetLinks.addAll(map.get(budgetId).values());
				}
			}
		}

		return transactionBudgetLinks;
	}

	/**
	 * get transaction budget links for known transaction
	 * 
	 * @param transactionId
	 * @return
	 */

	List<TransactionBudgetLink> getTransactionBudgetLinkByTransaction(Long transactionId) {
		// Each inner map is keyed by transaction id, so this checks every budget in both slots and
		// can return one link for each budget the transaction is linked to.
		ArrayList<TransactionBudgetLink> transactionBudgetLinks = new ArrayList<TransactionBudgetLink>();

		if (this.mapCachedTransactionBudgetLinks != null) {

			synchronized (this.mapCachedTransactionBudgetLinks) {
				for (TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> currentMapTransactionBudgetLink : this.mapCachedTransactionBudgetLinks) {
					for (TreeMap<Long, TransactionBudgetLink> currentTreeMap : currentMapTransactionBudgetLink
							.values()) {
						if (currentTreeMap.containsKey(transactionId)) {
							transactionBudgetLinks.add(currentTreeMap.get(transactionId));
						}
					}
				}
			}
		}

		return transactionBudgetLinks;
	}

	/**
	 * get transaction budget links for id
	 * 
	 * @param linkId
	 * @return
	 */

	TransactionBudgetLink getTransactionBudgetLinkWithId(Long linkId) {
		// Performs the same search as getTransactionBudgetLink: a full scan of both typed maps,
		// stopping at the first link with that id.
		TransactionBudgetLink transactionBudgetLink = null;

		if (this.mapCachedTransactionBudgetLinks != null) {

			synchronized (this.mapCachedTransactionBudgetLinks) {
				for (TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> currentMapTransactionBudgetLink : this.mapCachedTransactionBudgetLinks) {
					for (TreeMap<Long, TransactionBudgetLink> currentTreeMap : currentMapTransactionBudgetLink
							.values()) {
						for (TransactionBudgetLink currentTransactionBudgetLink : currentTreeMap
								.values()) {
							if (currentTransactionBudgetLink.getId().longValue() == linkId.longValue()) {
								transactionBudgetLink = currentTransactionBudgetLink;
								break;
							}
						}

						if (transactionBudgetLink != null) {
							break;
						}
					}

					if (transactionBudgetLink != null) {
						break;
					}
				}
			}
		}

		return transactionBudgetLink;
	}

	/**
	 * get transaction using gid value single-value search
	 * 
	 * @param gid
	 * @return
	 */

	public Transaction getTransactionByGID(String gid) {
		// Lowercases the GID once, then matches each transaction's lowercased GID against it. A
		// null GID returns null.
		Transaction transaction = null;

		if (gid == null) {
			return null;
		}

		gid = gid.toLowerCase();

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					if (currentTransaction.getGID() != null
							&& currentTransaction.getGID().toLowerCase().equals(gid)) {
						transaction = currentTransaction;
						break;
					}
				}
			}
		}

		return transaction;
	}

	/**
	 * get transaction using id value, by binary search on the cached
	 * transaction array
	 * 
	 * @param transactionId
	 * @return
	 */

	public Transaction getTransactionById(Long transactionId) {
		// A probe Transaction built from the id is compared with Transaction.comparator. A
		// negative index means the id was not found and gives null.
		Transaction transaction = null;

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				// relies on the cached list being ordered by Transaction.comparator
				int searchIndex = Collections.binarySearch(this.arrayCachedTransactions,
						new Transaction(transactionId), Transaction.comparator);

				if (searchIndex >= 0) {
					transaction = this.arrayCachedTransactions.get(searchIndex);
				}
			}
		}

		return transaction;
	}

	/**
	 * get transaction for which image exists - based on image URL; the first
	 * matching image decides
	 * 
	 * @param imageUrlStr
	 * @return
	 */

	public Transaction getTransactionForImageUrl(String imageUrlStr) {
		// Only the first image with the URL is used; its transaction id then goes through the
		// binary-search lookup in getTransactionById.
		Transaction transaction = null;

		if (this.arrayCachedImages != null) {
			synchronized (this.arrayCachedImages) {
				for (Image image : this.arrayCachedImages) {
					if (image.getImageUrlStr() != null && image.getImageUrlStr().equals(imageUrlStr)) {

						transaction = getTransactionById(image.getTransactionId());

						break;
					}
				}
			}
		}

		return transaction;
	}

	/**
	 * @param accountId
	 * 
	 * @return Date representing Max transaction date
	 */

	public Date getTransactionMaxDate(Long accountId) {
		// Scans the account's transactions and replaces the running value whenever
		// DateHelper.isDateEarlierThanDate(running, candidate) holds. A null account id, or no
		// matches, gives null.
		Date maxDate = null;

		if (accountId == null) {
			return maxDate;
		}

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					if (currentTransaction.getAccountId() != null
							&& currentTransaction.getAccountId().longValue() == accountId.longValue()) {

						if (maxDate == null || DateHelper.isDateEarlierThanDate(maxDate, currentTransaction.getDate())) {
							maxDate = currentTransaction.getDate();
						}
					}
				}
			}
		}

		return maxDate;
	}

	/**
	 * @param accountId
	 * 
	 * @return Date representing Min transaction date
	 */

	public Date getTransactionMinDate(Long accountId) {
		// Scans the account's transactions and replaces the running value whenever
		// DateHelper.isDateLaterThanDate(running, candidate) holds. A null account id, or no
		// matches, gives null.
		Date minDate = null;

		if (accountId == null) {
			return minDate;
		}

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					if (currentTransaction.getAccountId() != null
							&& currentTransaction.getAccountId().longValue() == accountId.longValue()) {

						if (minDate == null || DateHelper.isDateLaterThanDate(minDate, currentTransaction.getDate())) {
							minDate = currentTransaction.getDate();
						}
					}
				}
			}
		}

		return minDate;
	}

	/**
	 * @param forAccountId
	 * @return
	 */

	public ArrayList<Transaction> getTransactionsForAccount(Long forAccountId) {
		// A null account id returns an empty list immediately.
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();

		if (forAccountId == null)
			return transactions;

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					if ((currentTransaction.getAccountId() != null && currentTransaction.getAccountId().longValue() == forAccountId.longValue())
							|| (currentTransaction.getAccountId() == null && forAccountId == null)) {
						transactions.add(currentTransaction);
					}
				}
			}
		}

		return transactions;
	}

	/**
	 * @param investmentHoldingId
	 * @return
	 */

	public ArrayList<Transaction> getTransactionsForInvestmentHolding(Long investmentHoldingId) {
		// Returns the transactions whose investment holding id equals investmentHoldingId, in
		// cache order.
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					if (currentTransaction.getInvestmentHoldingId() != null
							&& currentTransaction.getInvestmentHoldingId().longValue() == investmentHoldingId.longValue()) {
						transactions.add(currentTransaction);
					}
				}
			}
		}

		return transactions;
	}

	/**
	 * get array of transactions for payee, iterating over all cached
	 * transactions
	 * 
	 * @param payeeId
	 * @return
	 */

	public ArrayList<Transaction> getTransactionsForPayee(Long payeeId) {
		// Returns every cached transaction whose payee id equals payeeId.
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					if (currentTransaction.getPayeeId() != null
							&& currentTransaction.getPayeeId().longValue() == payeeId.longValue()) {
						transactions.add(currentTransaction);
					}
				}
			}
		}

		return transactions;
	}

	/**
	 * get array of transactions for given tag, without duplicates
	 * 
	 * @return
	 */

	ArrayList<Transaction> getTransactionsForTag(Tag forTag) {
		// Resolves each link through getTransaction. A HashSet drops duplicates and any order, and
		// null resolutions are skipped.
		Set<Transaction> resultArray = new HashSet<Transaction>();

		if (this.arrayCachedTagTransactionLinks != null) {
			synchronized (this.arrayCachedTagTransactionLinks) {
				for (TagTransactionLink object : this.arrayCachedTagTransactionLinks) {
					if (object.getTagId() != null && object.getTagId().longValue() == forTag.getId().longValue()) {
						Transaction transaction = object.getTransaction();
						if (transaction != null) {
							resultArray.add(transaction);
						}
					}
				}
			}
		}

		return new ArrayList<Transaction>(resultArray);
	}

	/**
	 * Get transactions pending sum
	 * 
	 * @param accountId
	 * 
	 * @return double value representing transactions pending sum
	 */

	public double getTransactionsPendingSumForAccount(Long accountId) {
		// Sums realAmount over the account's transactions whose status equals
		// TransactionStatusPending. Example: pending 20.0 and 5.5 plus a cleared 100.0 give 25.5.
		double sum = 0;

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					// status 1 marks a pending transaction
					if (currentTransaction.getAccountId() != null
							&& currentTransaction.getAccountId().longValue() == accountId.longValue()
							&& currentTransaction.getStatus().intValue() == Transaction.TransactionStatusEnum.TransactionStatusPending) {

						sum += currentTransaction.realAmount();
					}
				}
			}
		}

		return sum;
	}

	/**
	 * get user with given ID
	 * 
	 * @param userId
	 * @return
	 */

	public User getUserWithId(Long userId) {
		// Linear scan by user id; the first match ends it.
		User foundUser = null;

		// check the user cache if there is anything

		if (this.arrayCachedUsers != null) {
			synchronized (this.arrayCachedUsers) {
				for (User user : this.arrayCachedUsers) {
					if (user.getId().longValue() == userId.longValue()) {
						foundUser = user;
						break;
					}
				}
			}
		}

		return foundUser;
	}

	/**
	 * get transaction links for transaction id as refund
	 * 
	 * @param forRefundTransactionId
	 * @return
	 */

	public List<WithdrawRefundTransactionLink> getWithdrawRefundTransactionLinkByTransactionRefund(
			Long forRefundTransactionId) {
		// Returns the links whose refund transaction id equals the given id, in cache order.
		ArrayList<WithdrawRefundTransactionLink> objects = new ArrayList<WithdrawRefundTransactionLink>();

		if (this.arrayCachedWithdrawRefundTransactionLinks != null) {
			synchronized (this.arrayCachedWithdrawRefundTransactionLinks) {
				for (WithdrawRefundTransactionLink object : this.arrayCachedWithdrawRefundTransactionLinks) {
					if (object.getRefundTransactionId() != null
							&& object.getRefundTransactionId().longValue() == forRefundTransactionId.longValue()) {
						objects.add(object);
					}
				}
			}
		}

		return objects;
	}

	/**
	 * get transaction links for transaction id as withdraw
	 * 
	 * @param forWithdrawTransactionId
	 * @return
	 */

	public List<WithdrawRefundTransactionLink> getWithdrawRefundTransactionLinkByTransactionWithdraw(
			Long forWithdrawTransactionId) {
		// Returns the links whose withdraw transaction id equals the given id, in cache order.
		ArrayList<WithdrawRefundTransactionLink> objects = new ArrayList<WithdrawRefundTransactionLink>();

		if (this.arrayCachedWithdrawRefundTransactionLinks != null) {
			synchronized (this.arrayCachedWithdrawRefundTransactionLinks) {
				for (WithdrawRefundTransactionLink object : this.arrayCachedWithdrawRefundTransactionLinks) {
					if (object.getWithdrawTransactionId() != null
							&& object.getWithdrawTransactionId().longValue() == forWithdrawTransactionId.longValue()) {
						objects.add(object);
					}

				}
			}
		}

		return objects;
	}

	/**
	 * get image for given URL
	 * 
	 * @param urlStr
	 * @return
	 */

	public Image imageForURL(String urlStr) {
		// Returns the first image whose URL equals urlStr exactly. Cached images with a null URL
		// are skipped, so a null urlStr matches nothing.
		Image image = null;

		if (this.arrayCachedImages != null) {
			synchronized (this.arrayCachedImages) {
				for (Image currentImage : this.arrayCachedImages) {
					if (currentImage.getImageUrlStr() != null
							&& currentImage.getImageUrlStr().equals(urlStr)) {
						image = currentImage;
						break;
					}
				}
			}
		}

		return image;
	}

	/**
	 * used to update cache whenever new account has been added; inserts
	 * account and keeps the list sorted by display order and name
	 * 
	 * @param account
	 */

	public void insertAccount(Account account) {
		// Creates the list if the cache was never loaded, appends the account, then sorts a copy
		// and assigns it to the field.
		if (this.arrayCachedAccounts == null) {
			this.arrayCachedAccounts = new ArrayList<Account>();
		}

		synchronized (this.arrayCachedAccounts) {
			this.arrayCachedAccounts.add(account);

			List<Account> mutableAccounts = this.arrayCachedAccounts;

			if (mutableAccounts.size() > 0) {
				ArrayList<Account> accountList = new ArrayList<Account>(mutableAccounts);

				// get new array with original content, sort and put back to
				// cache

				Collections.sort(accountList, Account.comparatorByDisplayOrderAndName);

				this.arrayCachedAccounts = accountList;
			}
		}
	}

	/**
	 * used to update cache whenever new accountBudgetLink has been added
	 * inserts accountBudgetLink into map
	 * 
	 * @param accountBudgetLink
	 */

	public void insertAccountBudgetLink(AccountBudgetLink accountBudgetLink) {
		// Wraps the link in a one-element list so the same map-building path used by the bulk load
		// files it.
		addAccountBudgetLinksToMap(Collections.singletonList(accountBudgetLink));
	}

	/**
	 * used to update cache whenever new accountGroup has been added; inserts
	 * accountGroup and keeps the list sorted
	 * 
	 * @param accountGroup
	 */

	public void insertAccountGroup(AccountGroup accountGroup) {
		// Appends the group, then sorts the list in place with AccountGroup.comparator.
		if (this.arrayCachedAccountGroups == null) {
			this.arrayCachedAccountGroups = new ArrayList<AccountGroup>();
		}

		synchronized (this.arrayCachedAccountGroups) {
			this.arrayCachedAccountGroups.add(accountGroup);

			if (this.arrayCachedAccountGroups.size() > 0) {
				Collections.sort(this.arrayCachedAccountGroups, AccountGroup.comparator);
			}
		}
	}

	/**
	 * used to update cache whenever new AppSettings has been added; inserts
	 * app settings into the cached list
	 * 
	 * @param appSettings
	 */

	public void insertAppSettings(AppSettings appSettings) {
		// Appends without a duplicate check, so an object already cached is added a second time.
		if (this.arrayCachedAppSettings == null) {
			this.arrayCachedAppSettings = new ArrayList<AppSettings>();
		}

		synchronized (this.arrayCachedAppSettings) {
			this.arrayCachedAppSettings.add(appSettings);
		}
	}

	/**
	 * used to update cache whenever new budget has been added; inserts budget
	 * and keeps the list sorted by name
	 * 
	 * @param budget
	 */

	public void insertBudget(Budget budget) {
		// Appends the budget, then replaces the field with a new ArrayList built from
		// ArrayHelper's name-sorted result.
		if (this.arrayCachedBudgets == null) {
			this.arrayCachedBudgets = new ArrayList<Budget>();
		}

		synchronized (this.arrayCachedBudgets) {
			this.arrayCachedBudgets.add(budget);

			if (this.arrayCachedBudgets.size() > 0) {
				List<Budget> mutableTopBudgets = ArrayHelper.sortBudgetArray(
						this.arrayCachedBudgets, "name", true);
				ArrayList<Budget> conversion = new ArrayList<Budget>();
				conversion.addAll(mutableTopBudgets);
				this.arrayCachedBudgets = conversion;
			}
		}
	}

	/**
	 * used to update cache whenever new category has been added; inserts
	 * category and keeps the list sorted by id
	 * 
	 * @param category
	 */

	public void insertCategory(Category category) {
		// Appends the category, then replaces the field with a new ArrayList built from
		// ArrayHelper's id-sorted result.
		if (this.arrayCachedCategories == null) {
			this.arrayCachedCategories = new ArrayList<Category>();
		}

		synchronized (this.arrayCachedCategories) {
			this.arrayCachedCategories.add(category);

			if (this.arrayCachedCategories.size() > 0) {
				List<Category> mutableTopCategories = ArrayHelper.sortCategoryArray(
						this.arrayCachedCategories, "id", true);
				ArrayList<Category> conversion = new ArrayList<Category>();
				conversion.addAll(mutableTopCategories);
				this.arrayCachedCategories = conversion;
			}
		}
	}

	/**
	 * used to update cache whenever new categoryAssigment has been added
	 * 
	 * @param categoryAssigment
	 */

	public void insertCategoryAssigment(CategoryAssigment categoryAssigment) {
		// Routes a single assignment through the shared map builder; an assignment with the same
		// owner and category id replaces the cached one.
		addCategoryAssigmentsToMap(Collections.singletonList(categoryAssigment));
	}

	/**
	 * used to update cache whenever new CommonSettings has been added; inserts
	 * common settings into the cached list
	 * 
	 * @param commonSettings
	 */

	public void insertCommonSetting(CommonSettings commonSettings) {
		// Appends without a duplicate check or sort.
		if (this.arrayCachedCommonSettings == null) {
			this.arrayCachedCommonSettings = new ArrayList<CommonSettings>();
		}

		synchronized (this.arrayCachedCommonSettings) {
			this.arrayCachedCommonSettings.add(commonSettings);
		}
	}

	/**
	 * used to update cache whenever new credit card has been added
	 * 
	 * @param creditCard
	 */

	public void insertCreditCard(CreditCard creditCard) {
		// Appends the card without sorting.
		if (this.arrayCachedCreditCards == null) {
			this.arrayCachedCreditCards = new ArrayList<CreditCard>();
		}

		synchronized (this.arrayCachedCreditCards) {
			this.arrayCachedCreditCards.add(creditCard);

			this.arrayCachedCreditCards.size();
		}
	}

	/**
	 * used to update cache whenever new CustomFormsOption has been added;
	 * inserts the option and keeps the list sorted
	 * 
	 * @param customFormsOption
	 */

	public void insertCustomFormsOption(CustomFormsOption customFormsOption) {
		// Appends the option, then sorts the list in place with CustomFormsOption.comparator.
		if (this.arrayCachedCustomFormsOptions == null) {
			this.arrayCachedCustomFormsOptions = new ArrayList<CustomFormsOption>();
		}

		synchronized (this.arrayCachedCustomFormsOptions) {
			this.arrayCachedCustomFormsOptions.add(customFormsOption);

			if (this.arrayCachedCustomFormsOptions.size() > 0) {
				Collections
						.sort(this.arrayCachedCustomFormsOptions, CustomFormsOption.comparator);
			}
		}
	}

	/**
	 * updates cache on object addition inserts to appropriate collection
	 * 
	 * @param image
	 */

	public void insertImage(Image image) {
		// Appends without sorting. updateImage's binary search finds the new image only if it
		// falls in Image.comparator order at the end of the list.
		if (this.arrayCachedImages == null) {
			this.arrayCachedImages = new ArrayList<Image>();
		}

		synchronized (this.arrayCachedImages) {
			this.arrayCachedImages.add(image);
		}
	}

	
	
	
	/**
	 * Appends the holding, creating the list if the cache was never loaded.
	 */
	void insertInvestmentHolding(InvestmentHolding holding){
		if (arrayCachedInvestmentHoldings == null) arrayCachedInvestmentHoldings = new ArrayList<InvestmentHolding>();
		synchronized (arrayCachedInvestmentHoldings) {
			arrayCachedInvestmentHoldings.add(holding);
		}
	}
	
	/**
	 * Appends the bank, then sorts the list in place with OnlineBank.comparator.
	 */
	public void insertOnlineBank(OnlineBank onlineBank)	{
		if (arrayCachedOnlineBanks == null) arrayCachedOnlineBanks = new ArrayList<OnlineBank>();
		synchronized (arrayCachedOnlineBanks) {
			arrayCachedOnlineBanks.add(onlineBank);
			if (arrayCachedOnlineBanks.size() > 0) {
				Collections.sort(arrayCachedOnlineBanks, OnlineBank.comparator);
			}
		}
	}
	

	/**
	 * Appends the account, then sorts the list in place with OnlineBankAccount.comparator.
	 */
	public void insertOnlineBankAccount(OnlineBankAccount onlineBankAccount) {
		if (arrayCachedOnlineBankAccounts == null) arrayCachedOnlineBankAccounts = new ArrayList<OnlineBankAccount>();
		synchronized (arrayCachedOnlineBankAccounts) {
			arrayCachedOnlineBankAccounts.add(onlineBankAccount);
			if (arrayCachedOnlineBankAccounts.size() > 0) {
				Collections.sort(arrayCachedOnlineBankAccounts, OnlineBankAccount.comparator);
			}
		}
	}
	
	/**
	 * Appends the user, then sorts the list in place with OnlineBankUser.comparator.
	 */
	public void insertOnlineBankUser(OnlineBankUser onlineBankUser)	{
		if (arrayCachedOnlineBankUsers == null) arrayCachedOnlineBankUsers = new ArrayList<OnlineBankUser>();
		synchronized (arrayCachedOnlineBankUsers) {
			arrayCachedOnlineBankUsers.add(onlineBankUser);
			if (arrayCachedOnlineBankUsers.size() > 0) {
				Collections.sort(arrayCachedOnlineBankUsers, OnlineBankUser.comparator);
			}
		}
	}
	
	/**
	 * Appends the payee, then replaces the field with a new ArrayList of the name-sorted result.
	 */
	public void insertPayee(Payee payee) {
		if (arrayCachedPayees == null) arrayCachedPayees = new ArrayList<Payee>();
		synchronized (arrayCachedPayees) {
			arrayCachedPayees.add(payee);
			if (arrayCachedPayees.size() > 0) {
				List<Payee> sortResult = ArrayHelper.sortPayeeArray(arrayCachedPayees, "name", true);
				ArrayList<Payee> newArray = new ArrayList<Payee>();
				newArray.addAll(sortResult);
				arrayCachedPayees = newArray;
			}
		}
	}
	
	/**
	 * Appends the handler without sorting.
	 */
	public void insertScheduledTransactionHandler(ScheduledTransactionHandler scheduledTransactionHandler) {
		if (arrayCachedScheduledTransactionHandlers == null) arrayCachedScheduledTransactionHandlers = new ArrayList<ScheduledTransactionHandler>();
		synchronized (arrayCachedScheduledTransactionHandlers) {
			arrayCachedScheduledTransactionHandlers.add(scheduledTransactionHandler);
		}
	}
	
	/**
	 * Appends to the end, which the reversed-walk lookup treats as the newest position.
	 */
	public void insertStringHistoryItem(StringHistoryItem item) {
		if (arrayCachedStringHistoryItem == null) arrayCachedStringHistoryItem = new ArrayList<StringHistoryItem>();
		synchronized (arrayCachedStringHistoryItem) {
			arrayCachedStringHistoryItem.add(item);
		}
	}	
	
	/**
	 * Appends without sorting. updateSyncCommand's binary search finds the command only if it
	 * sorts last under SyncCommand.comparator.
	 */
	public void insertSyncCommand(SyncCommand command){
		if (arrayCachedSyncCommands == null) arrayCachedSyncCommands = new ArrayList<SyncCommand>();
		synchronized (arrayCachedSyncCommands) {
			arrayCachedSyncCommands.add(command);
		}
	}
	
	/**
	 * Appends the tag, then replaces the field with a new ArrayList of the id-sorted result.
	 */
	public void insertTag(Tag tag) {
		if (arrayCachedTags == null) arrayCachedTags = new ArrayList<Tag>();
		synchronized (arrayCachedTags) {
			arrayCachedTags.add(tag);
			if (arrayCachedTags.size() > 0) {
				List<Tag> sortResult = ArrayHelper.sortTagArray(arrayCachedTags, "id", true);
				ArrayList<Tag> newArray = new ArrayList<Tag>();
				newArray.addAll(sortResult);
				arrayCachedTags = newArray;
			}
		}
	}
	
	/**
	 * Appends the link, then replaces the field with a new ArrayList of the id-sorted result.
	 */
	public void insertTagSTHandlerLink(TagSTHandlerLink link) {
		if (arrayCachedTagSTHandlerLinks == null) arrayCachedTagSTHandlerLinks = new ArrayList<TagSTHandlerLink>();
		synchronized (arrayCachedTagSTHandlerLinks) {
			arrayCachedTagSTHandlerLinks.add(link);

			if (arrayCachedTagSTHandlerLinks.size() > 0) {
				List<TagSTHandlerLink> sortResult = ArrayHelper.sortTagSTHandlerLinkArray(arrayCachedTagSTHandlerLinks, "id", true);
				ArrayList<TagSTHandlerLink> newArray = new ArrayList<TagSTHandlerLink>();
				newArray.addAll(sortResult);
				arrayCachedTagSTHandlerLinks = newArray;
			}
		}
	}
	
	/**
	 * Appends the link, then replaces the field with a new ArrayList of the id-sorted result.
	 */
	public void insertTagTransactionLink(TagTransactionLink link)  {
		if (arrayCachedTagTransactionLinks == null) arrayCachedTagTransactionLinks = new ArrayList<TagTransactionLink>();
		synchronized (arrayCachedTagTransactionLinks) {
			arrayCachedTagTransactionLinks.add(link);

			if (arrayCachedTagTransactionLinks.size() > 0) {
				List<TagTransactionLink> sortResult = ArrayHelper.sortTagTransactionLinkArray(arrayCachedTagTransactionLinks, "id", true);
				ArrayList<TagTransactionLink> newArray = new ArrayList<TagTransactionLink>();
				newArray.addAll(sortResult);
				arrayCachedTagTransactionLinks = newArray;
			}
		}
	}
	
	/**
	 * Appends without re-sorting. The binary-search lookups on this list find the new transaction
	 * only if it sorts after every existing one under Transaction.comparator.
	 */
	public void insertTransaction(Transaction transaction) {
		if (arrayCachedTransactions == null) arrayCachedTransactions = new ArrayList<Transaction>();
		synchronized (arrayCachedTransactions) {
			arrayCachedTransactions.add(transaction);
		}
	}	
	
	
	/**
	 * Files a single link through the shared map builder, which picks the current-budget or
	 * past-periods map.
	 */
	void insertTransactionBudgetLink(TransactionBudgetLink link) {
		this.addTransactionBudgetLinksToMap(Collections.singletonList(link));
	}	
	
	/**
	 * Appends the user without a duplicate check.
	 */
	public void insertUser(User user) {
		if (arrayCachedUsers == null) arrayCachedUsers = new ArrayList<User>();
		synchronized (arrayCachedUsers) {
			arrayCachedUsers.add(user);
		}
	}
	/**
	 * Appends the link without a duplicate check.
	 */
	public void insertWithdrawRefundTransactionLink(WithdrawRefundTransactionLink link) {
		if (arrayCachedWithdrawRefundTransactionLinks == null) arrayCachedWithdrawRefundTransactionLinks = new ArrayList<WithdrawRefundTransactionLink>();
		synchronized (arrayCachedWithdrawRefundTransactionLinks) {
			arrayCachedWithdrawRefundTransactionLinks.add(link);
		}
	}
	

	
	/**
	 * Drops every cached collection by nulling its field, so each later lookup behaves as if
	 * nothing had been loaded until addAll or insert calls rebuild it. The lists themselves are
	 * not cleared, so anyone still holding one keeps its contents.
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

	
	/**
	 * Linear scan by holding id, skipping holdings with a null id.
	 */
	InvestmentHolding investmentHoldingById(Long holding_id){
		
		if (this.arrayCachedInvestmentHoldings == null) return null;
		
		synchronized (this.arrayCachedInvestmentHoldings)
		{
			for (InvestmentHolding holding : this.arrayCachedInvestmentHoldings) {
				if (holding.getId() != null && holding.getId().longValue() == holding_id.longValue()) {
					return holding;
				}
			}
		}
		return null;
	}
	

	/**
	 * Returns the holding in the account whose symbol equals symbol, ignoring case. A null symbol
	 * argument throws, and a holding with a null symbol never matches.
	 */
	InvestmentHolding investmentHoldingForAccount(long accountId, String symbol)
	{
		if (this.arrayCachedInvestmentHoldings == null) return null;
		
		synchronized (this.arrayCachedInvestmentHoldings)
		{
			for (InvestmentHolding holding : this.arrayCachedInvestmentHoldings) {
				if (holding.getInvestmentAccountId() != null && holding.getInvestmentAccountId() == accountId) {
					if (symbol.equalsIgnoreCase(holding.getSymbol())) {
						return holding;
					}
				}
			}
		}		
		return null;
	}
	
	/**
	 * Picks the account's holdings whose share count differs from zero by more than 1e-8, keeps
	 * the first five in cache order, then orders those five by total price, highest first.
	 * Example: 0.5 and -2 shares are kept, while 0.000000001 is treated as zero and dropped.
	 */
	ArrayList<InvestmentHolding> investmentHoldingForAccount_chart(long accountId)
	{
		ArrayList<InvestmentHolding> result = new ArrayList<InvestmentHolding>();
		if (this.arrayCachedInvestmentHoldings == null) return result;
		
		synchronized (this.arrayCachedInvestmentHoldings)
		{
			for (InvestmentHolding holding : this.arrayCachedInvestmentHoldings) {
				if (holding.getInvestmentAccountId() != null && holding.getInvestmentAccountId() == accountId) {
					if (Math.abs(holding.getNumberOfShares()) > 1.0e-8) {
						result.add(holding);
					}
				}
			}
		}	
		
		// The cut to five happens before the sort, so which holdings are kept depends on cache
		// order.
		if (result.size() > 5) {
			result = new ArrayList<InvestmentHolding>(result.subList(0, 5));
		}
		
		
		// The comparator compares the second holding's total price against the first's, which
		// gives descending order.
		Collections.sort(result, new Comparator<InvestmentHolding>() {
			@Override
			public int compare(InvestmentHolding holding1, InvestmentHolding holding2) {
				return holding2.getTotalPrice().compareTo(holding1.getTotalPrice());
			}
			});		
		return result;
	}	
	
	/**
	 * Returns true only when the budget has an inner map that contains the account id.
	 */
	public boolean isAccountMonitoredByBudget(Long budgetId, Long accountId) {
		if (mapCachedAccountBudgetLinks != null) {
			synchronized (mapCachedAccountBudgetLinks) {
				if (mapCachedAccountBudgetLinks.containsKey(budgetId)) {
					return mapCachedAccountBudgetLinks.get(budgetId).containsKey(accountId);
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks only the current-budget slot; past-periods links are not consulted.
	 */
	boolean isBudgetContainTransaction(Long budgetId, Long transactionId) {
		if (mapCachedTransactionBudgetLinks != null) {
			synchronized (mapCachedTransactionBudgetLinks) {
				TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> budgetLinkTypeTree = this.mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET);
				if (budgetLinkTypeTree.containsKey(budgetId)) {
					return budgetLinkTypeTree.get(budgetId).containsKey(transactionId);
				}
			}
		}
		return false;
	}

	/**
	 * Matches service id and bank id exactly, and requires the bank to belong to the manager's
	 * current user, which is fetched once before the scan.
	 */
	public OnlineBank onlineBankForOnlineBankingServiceId(String service_id, String bank_id)
	{
		if (this.arrayCachedOnlineBanks == null) return null;
		User user = ObdeTraManager.sharedManager().getUser();
		synchronized (this.arrayCachedOnlineBanks)
		{
			for (OnlineBank bank : this.arrayCachedOnlineBanks) {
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
	
	/**
	 * removeAll matches by equals, so the passed links need not be the cached instances as long as
	 * equals treats them as equal.
	 */
	public void removeTagSTHandlerLinks(ArrayList<TagSTHandlerLink> links) {
		if (arrayCachedTagSTHandlerLinks != null) {
			synchronized (arrayCachedTagSTHandlerLinks) {
				arrayCachedTagSTHandlerLinks.removeAll(links);
			}
		}
	}

	
	/**
	 * Removes each cached tag-transaction link that is equal to one in links.
	 */
	public void removeTagTransactionLinks(ArrayList<TagTransactionLink> links) {
		if (arrayCachedTagTransactionLinks != null) {
			synchronized (arrayCachedTagTransactionLinks) {
				arrayCachedTagTransactionLinks.removeAll(links);
			}
		}
	}
	
	/**
	 * Scans the transaction's assignments in the transaction slot for one whose category id equals
	 * the category's id.
	 */
	boolean transactionCategoriesArrayContainsCategory(Long transactionId, Category category) {
		if (mapCachedCategoryAssigments != null) {
			synchronized (mapCachedCategoryAssigments) {
				TreeMap<Long, TreeMap<Long, CategoryAssigment>> assigmentTypeTree = this.mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_TRANSACTION_ID);
				if (assigmentTypeTree.containsKey(transactionId)) {
					Collection<CategoryAssigment> assigmensts = assigmentTypeTree.get(transactionId).values();
					for (CategoryAssigment assigment : assigmensts)	{
						if ((assigment.getCategoryId() != null) && (assigment.getCategoryId().longValue() == category.getId().longValue())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Replaces the cached account that has the same id, then re-sorts a copy with
	 * Account.comparatorByDisplayOrderAndName, since a changed display order or name can move it.
	 * An account not already in the cache is not added, though the sort still runs.
	 */
	public void updateAccount(Account account) {
		if (arrayCachedAccounts != null) {
			synchronized (arrayCachedAccounts) {
				for (int i = 0; i < arrayCachedAccounts.size(); ++i) {
					if (arrayCachedAccounts.get(i).getId().longValue() == account.getId().longValue()) {
						arrayCachedAccounts.set(i, account);
						break;
					}
				}
				if (arrayCachedAccounts.size() > 0) {
					ArrayList<Account> newArray = new ArrayList<Account>(arrayCachedAccounts);
					Collections.sort(newArray, Account.comparatorByDisplayOrderAndName);
					arrayCachedAccounts = newArray;
				}
			}
		}
	}

	/**
	 * Finds the budget whose inner map holds an equal link, removes that link through the values
	 * view, and puts the given link under its account id in the same budget map. Example: a link
	 * in budget 7 for account 3, updated to account 5, moves from {7:{3}} to {7:{5}}. The budget
	 * key is not recomputed.
	 */
	public void updateAccountBudgetLink(AccountBudgetLink accountBudgetLink) {
		if (mapCachedAccountBudgetLinks != null) {
			synchronized (mapCachedAccountBudgetLinks) {
				for (TreeMap<Long, AccountBudgetLink> links : mapCachedAccountBudgetLinks.values()) {
					Collection<AccountBudgetLink> links2 = links.values();
					if (links2.contains(accountBudgetLink)) {
						links2.remove(accountBudgetLink);
						links.put(accountBudgetLink.getAccountId(), accountBudgetLink);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Replaces the group that has the same id, then re-sorts with
	 * ArrayHelper.sortAccountGroupsArray on the "id" key and stores the result as a new ArrayList.
	 */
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
					List<AccountGroup> sortResult = ArrayHelper.sortAccountGroupsArray(arrayCachedAccountGroups, "id", true);
					ArrayList<AccountGroup> newArray = new ArrayList<AccountGroup>();
					newArray.addAll(sortResult);
					arrayCachedAccountGroups = newArray;
				}
			}
		}
	}
	
	/**
	 * Gives a group a new id. It finds the cached entry with the object's current id, sets newId
	 * on the passed object, and stores the object at that index. If no entry matches, the object's
	 * id stays unchanged. Example: group 4 with newId 10 replaces the id-4 entry with the same
	 * object, now carrying id 10, before the id sort.
	 */
	public void updateAccountGroupId(AccountGroup accountGroup, Long newId) {
		if (arrayCachedAccountGroups != null) {
			synchronized (arrayCachedAccountGroups) {
				for (int i = 0; i < arrayCachedAccountGroups.size(); ++i) {
					if (arrayCachedAccountGroups.get(i).getId().longValue() == accountGroup.getId().longValue()) {
						// setId runs only after the comparison has matched on the old id; setting
						// it earlier would make the search look for newId instead.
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
	
	/**
	 * Replaces the app settings with the same id in place; nothing is added if none matches.
	 */
	public void updateAppSettings(AppSettings appSettings)	{
		if (arrayCachedAppSettings != null) {
			synchronized (arrayCachedAppSettings) {
				for (int i = 0; i < arrayCachedAppSettings.size(); ++i) {
					if (arrayCachedAppSettings.get(i).getId().longValue() == appSettings.getId().longValue()) {
						arrayCachedAppSettings.set(i, appSettings);
						break;
					}
				}
			}
		}
	}	
	
	/**
	 * Replaces the budget with the same id, then re-sorts by "name" through ArrayHelper into a new
	 * ArrayList, since a renamed budget can change position.
	 */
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
					List<Budget> sortResult = ArrayHelper.sortBudgetArray(arrayCachedBudgets, "name", true);
					ArrayList<Budget> newArray = new ArrayList<Budget>();
					newArray.addAll(sortResult);
					arrayCachedBudgets = newArray;
				}
			}
		}
	}

	/**
	 * Sets the object's objectWasUpdated flag and hands it to the matching update method, chosen
	 * by simple class name with any "$" suffix stripped. For most types it returns false without
	 * marking when that cache is null. For OnlineBankAccount, OnlineBank, OnlineBankUser, Image,
	 * Tag, TagTransactionLink, TagSTHandlerLink and InvestmentHolding it marks the object and
	 * returns true whatever the cache state. Unknown types return false.
	 */
	public boolean updateCacheObject(Object object_) {
		String type = object_.getClass().getSimpleName();
		if (type.indexOf("$") > 0)
			type = type.substring(0, type.indexOf("$"));
		boolean yes = false;

		if (type.equals("User") && arrayCachedUsers != null) { yes = true; ((User)object_).objectWasUpdated = true; updateUser((User)object_); }
		else if (type.equals("CommonSettings") && arrayCachedCommonSettings != null) { yes = true; CommonSettings CS = (CommonSettings)object_; if (CS != null){CS.objectWasUpdated = true; updateCommonSetting(CS);} }
		else if (type.equals("Category") && arrayCachedCategories != null) { yes = true; ((Category)object_).objectWasUpdated = true; updateCategory((Category)object_); }
		else if (type.equals("Account") && arrayCachedAccounts != null) { yes = true; ((Account)object_).objectWasUpdated = true; updateAccount((Account)object_); }
		else if (type.equals("AppSettings") && arrayCachedAppSettings != null) { yes = true; ((AppSettings)object_).objectWasUpdated = true; updateAppSettings((AppSettings)object_); }
		else if (type.equals("StringHistoryItem") && arrayCachedStringHistoryItem != null) { yes = true; ((StringHistoryItem)object_).objectWasUpdated = true; updateStringHistoryItem((StringHistoryItem)object_); }
		else if (type.equals("Budget") && arrayCachedBudgets != null) { yes = true; ((Budget)object_).objectWasUpdated = true; updateBudget((Budget)object_); }
		else if (type.equals("WithdrawRefundTransactionLink") && arrayCachedWithdrawRefundTransactionLinks != null) { yes = true; ((WithdrawRefundTransactionLink)object_).objectWasUpdated = true; updateWithdrawRefundTransactionLink((WithdrawRefundTransactionLink)object_); }
		else if (type.equals("AccountBudgetLink") && mapCachedAccountBudgetLinks != null) { yes = true; ((AccountBudgetLink)object_).objectWasUpdated = true; updateAccountBudgetLink((AccountBudgetLink)object_); }
		else if (type.equals("Payee") && arrayCachedPayees != null) { yes = true; ((Payee)object_).objectWasUpdated = true; updatePayee((Payee)object_); }
		else if (type.equals("Transaction") && arrayCachedTransactions != null) { yes = true; ((Transaction)object_).objectWasUpdated = true; updateTransaction((Transaction)object_); }
		else if (type.equals("CategoryAssigment") && mapCachedCategoryAssigments != null) { yes = true; ((CategoryAssigment)object_).objectWasUpdated = true; updateCategoryAssigment((CategoryAssigment)object_); }
		else if (type.equals("ScheduledTransactionHandler") && arrayCachedScheduledTransactionHandlers != null) { yes = true; ((ScheduledTransactionHandler)object_).objectWasUpdated = true; updateScheduledTransactionHandler((ScheduledTransactionHandler)object_); }
		else if (type.equals("TransactionBudgetLink") && mapCachedTransactionBudgetLinks != null) { TransactionBudgetLink TBL = (TransactionBudgetLink)object_; TBL.objectWasUpdated = true; updateTransactionBudgetLink(TBL); yes = true;}
		else if (type.equals("SyncCommand") && arrayCachedSyncCommands != null) { SyncCommand SC = (SyncCommand)object_; SC.objectWasUpdated = true; updateSyncCommand(SC); yes = true; }
		else if (type.equals("CreditCard") && arrayCachedCreditCards != null) { CreditCard obj = (CreditCard)object_; obj.objectWasUpdated = true; updateCreditCard(obj); yes = true; }
		else if (type.equals("CustomFormsOption") && arrayCachedCustomFormsOptions != null) { CustomFormsOption obj = (CustomFormsOption)object_; obj.objectWasUpdated = true; updateCustomFormsOption(obj); yes = true; }
		else if (type.equals("AccountGroup") && arrayCachedAccountGroups != null) { AccountGroup obj = (AccountGroup)object_; obj.objectWasUpdated = true; updateAccountGroup(obj); yes = true; }
		else if (type.equals("OnlineBankAccount")) { OnlineBankAccount obj = (OnlineBankAccount) object_; obj.objectWasUpdated = true; updateOnlineBankAccount(obj); yes = true; }
		else if (type.equals("OnlineBank")) { OnlineBank obj = (OnlineBank) object_; obj.objectWasUpdated = true; updateOnlineBank(obj); yes = true; }
		else if (type.equals("OnlineBankUser")) { OnlineBankUser obj = (OnlineBankUser) object_; obj.objectWasUpdated = true; updateOnlineBankUser(obj); yes = true;}
		else if (type.equals("Image")) { Image obj = (Image)object_; obj.objectWasUpdated = true; updateImage(obj); yes = true;}
		else if (type.equals("Tag")) { Tag obj = (Tag)object_; obj.objectWasUpdated = true; updateTag(obj); yes = true;}
		else if (type.equals("TagTransactionLink")){ TagTransactionLink TLL = (TagTransactionLink)object_; TLL.objectWasUpdated = true; updateTagTransactionLink(TLL); yes = true;}
		else if (type.equals("TagSTHandlerLink")){ TagSTHandlerLink TSH = (TagSTHandlerLink)object_; TSH.objectWasUpdated = true; updateTagSTHandlerLink(TSH); yes = true;}
        else if (type.equals("InvestmentHolding")) {InvestmentHolding IH = (InvestmentHolding)object_;IH.objectWasUpdated = true;updateInvestmentHolding(IH);yes = true;}
		return yes;
	}

	/**
	 * Only AccountGroup is handled; other types return false with nothing changed. The flag is set
	 * before updateAccountGroupId runs, even if no cached group has the old id.
	 */
	public boolean updateCacheObjectId(Object object_, Long oId) {
		String type = object_.getClass().getSimpleName();
		if (type.indexOf("$") > 0)
			type = type.substring(0, type.indexOf("$"));
		boolean yes = false;

		if (type.equals("AccountGroup") && arrayCachedAccountGroups != null) {
			yes = true; ((AccountGroup)object_).objectWasUpdated = true; updateAccountGroupId( (AccountGroup)object_, oId);
		}

		return yes;
	}

	/**
	 * Replaces the category with the same id, then re-sorts by "id" through ArrayHelper and stores
	 * a new ArrayList.
	 */
	public void updateCategory(Category category) {
		if (arrayCachedCategories == null) return;
		synchronized (arrayCachedCategories) {
			for (int i = 0; i < arrayCachedCategories.size(); i++) {
				if (arrayCachedCategories.get(i).getId().longValue() == category.getId().longValue()) {
					
					arrayCachedCategories.set(i, category);
					break;
				}
			}
			if (arrayCachedCategories.size() > 0) {
				List<Category> result = ArrayHelper.sortCategoryArray(arrayCachedCategories,"id", true);
				ArrayList<Category> arrayResult = new ArrayList<Category>();
				arrayResult.addAll(result);
				arrayCachedCategories = arrayResult;
			}			
		}
		
	}

	/**
	 * Finds the first owner map holding an assignment equal to obj, removes that entry through the
	 * values view, and puts obj back under its category id in the same owner map. The owner key
	 * stays as it was, so changing the owner id does not move the assignment to another owner or
	 * slot.
	 */
	public void updateCategoryAssigment(CategoryAssigment obj) {
		if (mapCachedCategoryAssigments == null) return;
		synchronized (mapCachedCategoryAssigments) {
		
			
			for(TreeMap<Long, TreeMap<Long, CategoryAssigment> >tree : mapCachedCategoryAssigments) {
			
				for(TreeMap<Long, CategoryAssigment> sub : tree.values()) {
					Collection<CategoryAssigment> values = sub.values();
					
					if (values.contains(obj)) {
						values.remove(obj);
					
						sub.put(obj.getCategoryId(), obj);
						
						return;
					}
				}	
			}
			
		}
	}

	/**
	 * Replaces the card with the same id, then sorts the list in place with CreditCard.comparator.
	 */
	public void updateCreditCard(CreditCard cc) {
		if (arrayCachedCreditCards == null) return;
		synchronized (arrayCachedCreditCards) {
			for (int i = 0; i < arrayCachedCreditCards.size(); i++) {
				if (arrayCachedCreditCards.get(i).getId().longValue() == cc.getId().longValue()) {
					arrayCachedCreditCards.set(i, cc);
					break;
				}
			}
			if (arrayCachedCreditCards.size() > 0) {
				Collections.sort(arrayCachedCreditCards, CreditCard.comparator);
			}
		}
	}

	/**
	 * Replaces the option with the same id, then sorts the list in place with
	 * CustomFormsOption.comparator.
	 */
	public void updateCustomFormsOption(CustomFormsOption obj) {
		if (arrayCachedCustomFormsOptions == null) return;
		synchronized (arrayCachedCustomFormsOptions) {
			for (int i = 0; i < arrayCachedCustomFormsOptions.size(); i++) {
				if (arrayCachedCustomFormsOptions.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedCustomFormsOptions.set(i, obj);
					break;
				}
			}
			if (arrayCachedCustomFormsOptions.size() > 0) {
				Collections.sort(arrayCachedCustomFormsOptions, CustomFormsOption.comparator);
			}
		}
	}

	/**
	 * Locates the entry by binary search with Image.comparator and overwrites it, which works only
	 * while the list is in that order. If nothing is found, nothing changes.
	 */
	public void updateImage(Image obj) {
		if (arrayCachedImages == null) return;
		synchronized (arrayCachedImages)
		{
			int i =  Collections.binarySearch( arrayCachedImages, obj,  Image.comparator);
			if (i >= 0)
				arrayCachedImages.set(i, obj);
		}
	}

    /**
     * Replaces the holding with the same id in place, without sorting.
     */
    void updateInvestmentHolding(InvestmentHolding obj) {
        if (arrayCachedInvestmentHoldings == null) return;
        synchronized (arrayCachedInvestmentHoldings) {
            for (int i = 0; i < arrayCachedInvestmentHoldings.size(); i++) {
                if (arrayCachedInvestmentHoldings.get(i).getId().longValue() == obj.getId().longValue()) {
                    arrayCachedInvestmentHoldings.set(i, obj);
                    break;
                }
            }
        }
    }

	/**
	 * Replaces the bank with the same id in place, without re-sorting.
	 */
	public void updateOnlineBank(OnlineBank obj) {
		if (arrayCachedOnlineBanks == null) return;
		synchronized (arrayCachedOnlineBanks) {
			for (int i = 0; i < arrayCachedOnlineBanks.size(); i++) {
				if (arrayCachedOnlineBanks.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedOnlineBanks.set(i, obj);
					break;
				}
			}
		}
	}

	/**
	 * Replaces the online bank account with the same id in place, without re-sorting.
	 */
	public void updateOnlineBankAccount(OnlineBankAccount obj) {
		if (arrayCachedOnlineBankAccounts == null) return;
		synchronized (arrayCachedOnlineBankAccounts) {
			for (int i = 0; i < arrayCachedOnlineBankAccounts.size(); i++) {
				if (arrayCachedOnlineBankAccounts.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedOnlineBankAccounts.set(i, obj);
					break;
				}
			}
		}
	}

	/**
	 * Replaces the online bank user with the same id in place, without re-sorting.
	 */
	public void updateOnlineBankUser(OnlineBankUser obj) {
		if (arrayCachedOnlineBankUsers == null)	return;
		synchronized (arrayCachedOnlineBankUsers)
		{
			for (int i = 0; i < arrayCachedOnlineBankUsers.size(); i++)	{
				if (arrayCachedOnlineBankUsers.get(i).getId().longValue() == obj.getId().longValue())
				{
					arrayCachedOnlineBankUsers.set(i, obj);
					break;
				}
			}
		}

	}

	/**
	 * Replaces the payee with the same id, then re-sorts by "name" through ArrayHelper into a new
	 * ArrayList.
	 */
	public void updatePayee(Payee obj) {
		if (arrayCachedPayees == null) return;
		synchronized (arrayCachedPayees) {
			for (int i = 0; i < arrayCachedPayees.size(); i++) {
				if (arrayCachedPayees.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedPayees.set(i, obj);
					break;
				}
			}
			if (arrayCachedPayees.size() > 0) {
				List<Payee> result = ArrayHelper.sortPayeeArray(arrayCachedPayees,"name", true);
				ArrayList<Payee> arrayResult = new ArrayList<Payee>();
				arrayResult.addAll(result);
				arrayCachedPayees = arrayResult;
			}
			
		}
		
	}

	/**
	 * Replaces the handler with the same id in place.
	 */
	public void updateScheduledTransactionHandler(ScheduledTransactionHandler obj) {
		if (arrayCachedScheduledTransactionHandlers == null) return;
		synchronized (arrayCachedScheduledTransactionHandlers) {
			for (int i = 0; i < arrayCachedScheduledTransactionHandlers.size(); i++) {
				if (arrayCachedScheduledTransactionHandlers.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedScheduledTransactionHandlers.set(i, obj);
					break;
				}
			}
		}
		
	}

	/**
	 * Replaces the history item with the same id in place, keeping its position in the append
	 * order.
	 */
	public void updateStringHistoryItem(StringHistoryItem obj) {
		if (arrayCachedStringHistoryItem == null) return;
		synchronized (arrayCachedStringHistoryItem) {
			for (int i = 0; i < arrayCachedStringHistoryItem.size(); i++) {
				if (arrayCachedStringHistoryItem.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedStringHistoryItem.set(i, obj);
					break;
				}
			}
		}
	}

    /**
     * Locates the command by binary search with SyncCommand.comparator. If there is no match, the
     * list is left unchanged.
     */
    public void updateSyncCommand(SyncCommand obj) {
        if (arrayCachedSyncCommands == null) return;
        synchronized (arrayCachedSyncCommands) {
            int i = Collections.binarySearch(arrayCachedSyncCommands, obj, SyncCommand.comparator);
            if (i >= 0) {
                arrayCachedSyncCommands.set(i, obj);
            }
        }
    }
	
	/**
	 * Matches by equals rather than by id, so whether an edited tag is found depends on
	 * Tag.equals.
	 */
	public void updateTag(Tag tag) {
		if (arrayCachedTags == null) return;
		synchronized (arrayCachedTags) {
			for (int i =0; i < arrayCachedTags.size(); i++) {
				if (arrayCachedTags.get(i).equals(tag)) {
					arrayCachedTags.set(i, tag);
					break;
				}
			}
		}
	}

	/**
	 * Matches by equals and overwrites the first equal link.
	 */
	public void updateTagSTHandlerLink(TagSTHandlerLink obj) {
		if (arrayCachedTagSTHandlerLinks == null) return;
		synchronized (arrayCachedTagSTHandlerLinks) {
			for (int i =0; i < arrayCachedTagSTHandlerLinks.size(); i++) {
				if (arrayCachedTagSTHandlerLinks.get(i).equals(obj)) {
					arrayCachedTagSTHandlerLinks.set(i, obj);
					break;
				}
			}
		}
	}

	/**
	 * Matches by equals and overwrites the first equal link.
	 */
	public void updateTagTransactionLink(TagTransactionLink obj) {
		if (arrayCachedTagTransactionLinks == null) return;
		synchronized (arrayCachedTagTransactionLinks) {
			for (int i =0; i < arrayCachedTagTransactionLinks.size(); i++) {
				if (arrayCachedTagTransactionLinks.get(i).equals(obj)) {
					arrayCachedTagTransactionLinks.set(i, obj);
					break;
				}
			}
		}
	}

	/**
	 * Locates the transaction by binary search with Transaction.comparator and overwrites it. This
	 * works only while the list is in that order; otherwise nothing changes.
	 */
	public void updateTransaction(Transaction obj) {
		if (arrayCachedTransactions == null) return;
		
		synchronized (arrayCachedTransactions)
		{
			int i =  Collections.binarySearch( arrayCachedTransactions, obj,  Transaction.comparator);
			if (i >= 0)
				arrayCachedTransactions.set(i, obj);
		}
	}

    /**
     * Replaces the user with the same id in place.
     */
    public void updateUser(User obj) {
		if (arrayCachedUsers == null) return;
		synchronized (arrayCachedUsers) {
			for (int i = 0; i < arrayCachedUsers.size(); i++) {
				if (arrayCachedUsers.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedUsers.set(i, obj);
					break;
				}
			}
		}
	}

	/**
	 * Replaces the link with the same id in place.
	 */
	public void updateWithdrawRefundTransactionLink(WithdrawRefundTransactionLink obj) {
		if (arrayCachedWithdrawRefundTransactionLinks == null) return;
		synchronized (arrayCachedWithdrawRefundTransactionLinks) {
			for (int i = 0; i < arrayCachedWithdrawRefundTransactionLinks.size(); i++) {
				if (arrayCachedWithdrawRefundTransactionLinks.get(i).getId().longValue()== obj.getId().longValue()) {
					arrayCachedWithdrawRefundTransactionLinks.set(i, obj);
					break;
				}
			}
		}

	}

}
