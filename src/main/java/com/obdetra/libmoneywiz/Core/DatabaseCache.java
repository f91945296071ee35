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
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/*
 * Holds the cached lists and maps, and the methods that fill them from incoming
 * collections, sorting where needed.
 */
public class DatabaseCache {

    /**
     * Links grouped by budget id, then by account id. A later link with the same budget and
     * account pair replaces the earlier one.
     */
    public TreeMap<Long, TreeMap<Long, AccountBudgetLink>> mapCachedAccountBudgetLinks = null;

    public List<Account> arrayCachedAccounts = null;

    public List<AppSettings> arrayCachedAppSettings = null;

    public List<Budget> arrayCachedBudgets = null;

    public List<TreeMap<Long, TreeMap<Long, CategoryAssigment>>> mapCachedCategoryAssigments = null;

    public List<Category> arrayCachedCategories = null;

    public List<CommonSettings> arrayCachedCommonSettings = null;

    public List<CreditCard> arrayCachedCreditCards = null;

    public List<CustomFormsOption> arrayCachedCustomFormsOptions = null;

    public List<Image> arrayCachedImages = null;

    public List<InvestmentHolding> arrayCachedInvestmentHoldings = null;

    public List<OnlineBankAccount> arrayCachedOnlineBankAccounts = null;

    public List<OnlineBankUser> arrayCachedOnlineBankUsers = null;

    public List<OnlineBank> arrayCachedOnlineBanks = null;

    public List<AccountGroup> arrayCachedAccountGroups = null;

    public List<Payee> arrayCachedPayees = null;

    public List<ScheduledTransactionHandler> arrayCachedScheduledTransactionHandlers = null;

    public List<StringHistoryItem> arrayCachedStringHistoryItem = null;

    public List<SyncCommand> arrayCachedSyncCommands = null;

    public List<Tag> arrayCachedTags = null;

    public List<TagSTHandlerLink> arrayCachedTagSTHandlerLinks = null;

    public List<TagTransactionLink> arrayCachedTagTransactionLinks = null;

    /**
     * Always holds two maps, indexed by the TBL_BUDGET and TBL_PAST_PERIODS_BUDGET constants. Each
     * map is keyed by budget id, then by transaction id.
     */
    public List<TreeMap<Long, TreeMap<Long, TransactionBudgetLink>>> mapCachedTransactionBudgetLinks = null;

    public List<Transaction> arrayCachedTransactions = null;

    public List<User> arrayCachedUsers = null;

    public List<WithdrawRefundTransactionLink> arrayCachedWithdrawRefundTransactionLinks = null;

    private void addAccountBudgetLinksToMap(List<AccountBudgetLink> links)
    {
        // Created only on first use. Later calls merge into the existing map instead of replacing
        // it, unlike the addAll list methods, which start a fresh list each time.
        if (mapCachedAccountBudgetLinks == null)
        {
            mapCachedAccountBudgetLinks = new TreeMap<Long, TreeMap<Long, AccountBudgetLink>>();
        }

        // Locks on the map object itself, so other code touching this map should lock the same
        // object.
        synchronized (mapCachedAccountBudgetLinks)
        {
            for (AccountBudgetLink link : links)
            {
                // A budget id seen for the first time gets its own empty inner map before the link
                // is stored.
                if (!mapCachedAccountBudgetLinks.containsKey(link.getBudgetId()))
                {
                    mapCachedAccountBudgetLinks.put(link.getBudgetId(), new TreeMap<Long, AccountBudgetLink>());
                }

                TreeMap<Long, AccountBudgetLink> budgetLinks = mapCachedAccountBudgetLinks.get(link.getBudgetId());
                budgetLinks.put(link.getAccountId(), link);
            }
        }
    }

    private void addTransactionBudgetLinksToMap(List<TransactionBudgetLink> links)
    {
        if (mapCachedTransactionBudgetLinks == null)
        {
            // Both slots are filled as soon as the list is made, so the two get calls below always
            // find a map at their index.
            mapCachedTransactionBudgetLinks = Collections.synchronizedList(new ArrayList<TreeMap<Long, TreeMap<Long, TransactionBudgetLink>>>());
            mapCachedTransactionBudgetLinks.add(new TreeMap<Long, TreeMap<Long, TransactionBudgetLink>>());
            mapCachedTransactionBudgetLinks.add(new TreeMap<Long, TreeMap<Long, TransactionBudgetLink>>());
        }

        // Locks the synchronized list as a whole so the two maps are read and changed together.
        synchronized (mapCachedTransactionBudgetLinks)
        {
            TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> budgetsMap =
                mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET);
            TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> pastPeriodsBudgetsMap =
                mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_PAST_PERIODS_BUDGET);

            for (TransactionBudgetLink link : links)
            {
                // The budget id wins. A link with both ids set goes only into the budget map, and
                // a link with neither id is not stored at all.
                if (link.getBudgetId() != null)
                {
                    if (!budgetsMap.containsKey(link.getBudgetId()))
                    {
                        budgetsMap.put(link.getBudgetId(), new TreeMap<Long, TransactionBudgetLink>());
                    }

                    TreeMap<Long, TransactionBudgetLink> transactionsMap = budgetsMap.get(link.getBudgetId());
                    // The transaction id is the inner key, so a second link for the same
                    // transaction under the same budget replaces the first.
                    transactionsMap.put(link.getTransactionId(), link);
                }
                else if (link.getPastPeriodsBudgetId() != null)
                {
                    if (!pastPeriodsBudgetsMap.containsKey(link.getPastPeriodsBudgetId()))
                    {
                        pastPeriodsBudgetsMap.put(link.getPastPeriodsBudgetId(), new TreeMap<Long, TransactionBudgetLink>());
                    }

                    TreeMap<Long, TransactionBudgetLink> transactionsMap = pastPeriodsBudgetsMap.get(link.getPastPeriodsBudgetId());
                    transactionsMap.put(link.getTransactionId(), link);
                }
            }

            // These writes put back the same map objects that were read above and changed in
            // place, so the list contents stay the same objects.
            mapCachedTransactionBudgetLinks.set(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET, budgetsMap);
            mapCachedTransactionBudgetLinks.set(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_PAST_PERIODS_BUDGET, pastPeriodsBudgetsMap);
        }
    }

    /**
     * Returns null when the map is null or has no entry for the transaction's id.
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
     * Replaces the cached entry whose id matches, keeping its position. Nothing is added when no
     * id matches or when the cache was never filled.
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
                    // Ids are compared by their long values, so two different Long objects with
                    // equal numbers still match. Null entries in the list are skipped.
                    if (cached != null && cached.getId().longValue() == settings.getId().longValue())
                    {
                        arrayCachedCommonSettings.set(i, settings);
                        // Only the first matching entry is replaced.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Finds the cached link equal to the given one and copies its fields onto it. Objects already
     * holding that cached link see the new values.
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
                            // Equality is decided by TransactionBudgetLink.equals. The search
                            // covers both link types and stops at the first match.
                            if (cached.equals(link))
                            {
                                cached.setBudgetId(link.getBudgetId());
                                cached.setCategoriesExpenses(link.getCategoriesExpenses());
                                cached.setExchangeRate(link.getExchangeRate());
                                cached.setPastPeriodsBudgetId(link.getPastPeriodsBudgetId());
                                cached.setTransactionId(link.getTransactionId());
                                // Returning here ends all three loops at once, so at most one
                                // cached link is updated.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges into the existing map; earlier links for other budget and account pairs stay.
     */
    public void addAllAccountBudgetLink(ArrayList<AccountBudgetLink> arrayCachedAccountBudgetLinks)
    {
        addAccountBudgetLinksToMap(arrayCachedAccountBudgetLinks);
    }

    public void addAllAccountGroups(ArrayList<AccountGroup> arrayCachedAccountGroups)
    {
        // Each call discards the previous list and copies the input into a new one. Later changes
        // to the caller's list do not reach the cache, and an empty input leaves an empty,
        // non-null list.
        this.arrayCachedAccountGroups = new ArrayList<AccountGroup>();
        synchronized (this.arrayCachedAccountGroups)
        {
            this.arrayCachedAccountGroups.addAll(arrayCachedAccountGroups);
            // Sorting is skipped for an empty list.
            if (this.arrayCachedAccountGroups.size() > 0)
            {
                Collections.sort(this.arrayCachedAccountGroups, AccountGroup.comparator);
            }
        }
    }

    public void addAllAccounts(ArrayList<Account> arrayCachedAccounts)
    {
        this.arrayCachedAccounts = new ArrayList<Account>();
        synchronized (this.arrayCachedAccounts)
        {
            this.arrayCachedAccounts.addAll(arrayCachedAccounts);
            if (this.arrayCachedAccounts.size() > 0)
            {
                // The sort runs on a copy, and the field is then pointed at the sorted copy. Code
                // still holding the earlier list keeps the unsorted contents, and the lock taken
                // above was on that earlier list.
                List<Account> result = new ArrayList<Account>(this.arrayCachedAccounts);
                // Ordered by display order and then by name, according to the comparator's name.
                Collections.sort(result, Account.comparatorByDisplayOrderAndName);
                this.arrayCachedAccounts = result;
            }
        }
    }

    public void addAllAppSettings(ArrayList<AppSettings> arrayCachedAppSettings)
    {
        this.arrayCachedAppSettings = new ArrayList<AppSettings>();
        synchronized (this.arrayCachedAppSettings)
        {
            this.arrayCachedAppSettings.addAll(arrayCachedAppSettings);
        }
    }

    public void addAllBudgets(ArrayList<Budget> arrayCachedBudgets)
    {
        this.arrayCachedBudgets = new ArrayList<Budget>();
        synchronized (this.arrayCachedBudgets)
        {
            this.arrayCachedBudgets.addAll(arrayCachedBudgets);
            if (this.arrayCachedBudgets.size() > 0)
            {
                // Sorted by name in ascending order through ArrayHelper. The result is copied into
                // a new ArrayList, so the field always holds an ArrayList whatever list type the
                // helper returns.
                List<Budget> result = ArrayHelper.sortBudgetArray(this.arrayCachedBudgets, "name", true);
                ArrayList<Budget> resultChecked = new ArrayList<Budget>();
                resultChecked.addAll(result);
                this.arrayCachedBudgets = resultChecked;
            }
        }
    }

    public void addAllCategories(ArrayList<Category> arrayCachedCategories)
    {
        this.arrayCachedCategories = new ArrayList<Category>();
        synchronized (this.arrayCachedCategories)
        {
            this.arrayCachedCategories.addAll(arrayCachedCategories);
            if (this.arrayCachedCategories.size() > 0)
            {
                // Categories are kept in ascending id order; the result is copied into a new
                // ArrayList and that copy becomes the cache.
                List<Category> result = ArrayHelper.sortCategoryArray(this.arrayCachedCategories, "id", true);
                ArrayList<Category> resultChecked = new ArrayList<Category>();
                resultChecked.addAll(result);
                this.arrayCachedCategories = resultChecked;
            }
        }
    }

    /**
     * Delegates to the map builder for category assignments instead of filling a list.
     */
    public void addAllCategoryAssigments(ArrayList<CategoryAssigment> arrayCachedCategoryAssigments)
    {
        addCategoryAssigmentsToMap(arrayCachedCategoryAssigments);
    }

    /**
     * No sorting is done, so entries keep the order of the input. updateCommonSetting relies on
     * this list to replace entries by id.
     */
    public void addAllCommonSettings(ArrayList<CommonSettings> arrayCachedCommonSettings)
    {
        this.arrayCachedCommonSettings = new ArrayList<CommonSettings>();
        synchronized (this.arrayCachedCommonSettings)
        {
            this.arrayCachedCommonSettings.addAll(arrayCachedCommonSettings);
        }
    }

    public void addAllCreditCards(ArrayList<CreditCard> arrayCachedCreditCards)
    {
        this.arrayCachedCreditCards = new ArrayList<CreditCard>();
        synchronized (this.arrayCachedCreditCards)
        {
            this.arrayCachedCreditCards.addAll(arrayCachedCreditCards);
            this.arrayCachedCreditCards.size();
        }
    }

    public void addAllCustomFormsOptions(ArrayList<CustomFormsOption> arrayCachedCustomFormsOptions)
    {
        this.arrayCachedCustomFormsOptions = new ArrayList<CustomFormsOption>();
        synchronized (this.arrayCachedCustomFormsOptions)
        {
            this.arrayCachedCustomFormsOptions.addAll(arrayCachedCustomFormsOptions);
            if (this.arrayCachedCustomFormsOptions.size() > 0)
            {
                // Sorted in place, so the field keeps pointing at the same list that is locked.
                Collections.sort(this.arrayCachedCustomFormsOptions, CustomFormsOption.comparator);
            }
        }
    }

    public void addAllImages(ArrayList<Image> arrayCachedImages)
    {
        this.arrayCachedImages = new ArrayList<Image>();
        synchronized (this.arrayCachedImages)
        {
            this.arrayCachedImages.addAll(arrayCachedImages);
        }
    }

    /**
     * Package-private, unlike the other fillers, so only code in this package can refill holdings.
     */
    void addAllInvestmentHoldings(ArrayList<InvestmentHolding> arrayCachedInvestmentHoldings)
    {
        this.arrayCachedInvestmentHoldings = new ArrayList<InvestmentHolding>();
        synchronized (this.arrayCachedInvestmentHoldings)
        {
            this.arrayCachedInvestmentHoldings.addAll(arrayCachedInvestmentHoldings);
        }
    }

    public void addAllOnlineBankAccounts(ArrayList<OnlineBankAccount> arrayCachedOnlineBankAccounts)
    {
        this.arrayCachedOnlineBankAccounts = new ArrayList<OnlineBankAccount>();
        synchronized (this.arrayCachedOnlineBankAccounts)
        {
            this.arrayCachedOnlineBankAccounts.addAll(arrayCachedOnlineBankAccounts);
            if (this.arrayCachedOnlineBankAccounts.size() > 0)
            {
                // Sorted in place with the type's own comparator; an empty list is left as is.
                Collections.sort(this.arrayCachedOnlineBankAccounts, OnlineBankAccount.comparator);
            }
        }
    }

    public void addAllOnlineBankUsers(ArrayList<OnlineBankUser> arrayCachedOnlineBankUsers)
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

    public void addAllOnlineBanks(ArrayList<OnlineBank> arrayCachedOnlineBanks)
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

    public void addAllPayees(ArrayList<Payee> arrayCachedPayees)
    {
        this.arrayCachedPayees = new ArrayList<Payee>();
        synchronized (this.arrayCachedPayees)
        {
            this.arrayCachedPayees.addAll(arrayCachedPayees);
            if (this.arrayCachedPayees.size() > 0)
            {
                // Payees are kept in ascending name order; a fresh ArrayList copy of the helper's
                // result replaces the field.
                List<Payee> result = ArrayHelper.sortPayeeArray(this.arrayCachedPayees, "name", true);
                ArrayList<Payee> resultChecked = new ArrayList<Payee>();
                resultChecked.addAll(result);
                this.arrayCachedPayees = resultChecked;
            }
        }
    }

    public void addAllScheduledTransactionHandlers(
        ArrayList<ScheduledTransactionHandler> arrayCachedScheduledTransactionHandlers)
    {
        this.arrayCachedScheduledTransactionHandlers = new ArrayList<ScheduledTransactionHandler>();
        synchronized (this.arrayCachedScheduledTransactionHandlers)
        {
            this.arrayCachedScheduledTransactionHandlers.addAll(arrayCachedScheduledTransactionHandlers);
        }
    }

    public void addAllStringHistoryItem(ArrayList<StringHistoryItem> arrayCachedStringHistoryItem)
    {
        this.arrayCachedStringHistoryItem = new ArrayList<StringHistoryItem>();
        synchronized (this.arrayCachedStringHistoryItem)
        {
            this.arrayCachedStringHistoryItem.addAll(arrayCachedStringHistoryItem);
        }
    }

    public void addAllSyncCommand(ArrayList<SyncCommand> arrayCachedSyncCommands)
    {
        this.arrayCachedSyncCommands = new ArrayList<SyncCommand>();
        synchronized (this.arrayCachedSyncCommands)
        {
            this.arrayCachedSyncCommands.addAll(arrayCachedSyncCommands);
        }
    }

    public void addAllTagSTHandlerLinks(ArrayList<TagSTHandlerLink> arrayCachedTagSTHandlerLinks)
    {
        this.arrayCachedTagSTHandlerLinks = new ArrayList<TagSTHandlerLink>();
        synchronized (this.arrayCachedTagSTHandlerLinks)
        {
            this.arrayCachedTagSTHandlerLinks.addAll(arrayCachedTagSTHandlerLinks);

            if (this.arrayCachedTagSTHandlerLinks.size() > 0)
            {
                // Kept in ascending id order; the sorted result is copied into a new ArrayList
                // that becomes the cache.
                List<TagSTHandlerLink> result = ArrayHelper.sortTagSTHandlerLinkArray(this.arrayCachedTagSTHandlerLinks, "id", true);
                ArrayList<TagSTHandlerLink> resultChecked = new ArrayList<TagSTHandlerLink>();
                resultChecked.addAll(result);
                this.arrayCachedTagSTHandlerLinks = resultChecked;
            }
        }
    }

    public void addAllTagTransactionLinks(ArrayList<TagTransactionLink> arrayCachedTagTransactionLinks)
    {
        this.arrayCachedTagTransactionLinks = new ArrayList<TagTransactionLink>();
        synchronized (this.arrayCachedTagTransactionLinks)
        {
            this.arrayCachedTagTransactionLinks.addAll(arrayCachedTagTransactionLinks);

            if (this.arrayCachedTagTransactionLinks.size() > 0)
            {
                // Same id ordering and copy as for the schedule tag links above.
                List<TagTransactionLink> result = ArrayHelper.sortTagTransactionLinkArray(this.arrayCachedTagTransactionLinks, "id", true);
                ArrayList<TagTransactionLink> resultChecked = new ArrayList<TagTransactionLink>();
                resultChecked.addAll(result);
                this.arrayCachedTagTransactionLinks = resultChecked;
            }
        }
    }

    public void addAllTags(ArrayList<Tag> arrayCachedTags)
    {
        this.arrayCachedTags = new ArrayList<Tag>();
        synchronized (this.arrayCachedTags)
        {
            this.arrayCachedTags.addAll(arrayCachedTags);

            if (this.arrayCachedTags.size() > 0)
            {
                // Tags are kept in ascending id order, again as a fresh ArrayList copy of the
                // helper's result.
                List<Tag> result = ArrayHelper.sortTagArray(this.arrayCachedTags, "id", true);
                ArrayList<Tag> resultChecked = new ArrayList<Tag>();
                resultChecked.addAll(result);
                this.arrayCachedTags = resultChecked;
            }
        }
    }

    /**
     * Merges into the two existing link maps; it does not clear them first.
     */
    public void addAllTransactionBudgetLinks(ArrayList<TransactionBudgetLink> arrayCachedTransactionBudgetLinks)
    {
        addTransactionBudgetLinksToMap(arrayCachedTransactionBudgetLinks);
    }

    public void addAllTransactions(ArrayList<Transaction> arrayCachedTransactions)
    {
        this.arrayCachedTransactions = new ArrayList<Transaction>();
        synchronized (this.arrayCachedTransactions)
        {
            // Transactions keep the input order, since no sort is applied.
            this.arrayCachedTransactions.addAll(arrayCachedTransactions);
        }
    }

    public void addAllUsers(ArrayList<User> arrayCachedUsers)
    {
        this.arrayCachedUsers = new ArrayList<User>();
        synchronized (this.arrayCachedUsers)
        {
            this.arrayCachedUsers.addAll(arrayCachedUsers);
        }
    }

    public void addAllWithdrawRefundTransactionLinks(
        ArrayList<WithdrawRefundTransactionLink> arrayCachedWithdrawRefundTransactionLinks)
    {
        this.arrayCachedWithdrawRefundTransactionLinks = new ArrayList<WithdrawRefundTransactionLink>();
        synchronized (this.arrayCachedWithdrawRefundTransactionLinks)
        {
            this.arrayCachedWithdrawRefundTransactionLinks.addAll(arrayCachedWithdrawRefundTransactionLinks);
        }
    }

}
