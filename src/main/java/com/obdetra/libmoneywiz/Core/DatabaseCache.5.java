package com.obdetra.libmoneywiz.Core;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Cache that holds lists of database objects and offers lookups over them.
 */
public class DatabaseCache {

    // --- Budgets

    /**
     * Returns the transactions linked to the given budget through the cached
     * transaction budget links.
     */
    List<Transaction> getBudgetTransactions(Budget budget) {

        // A set is used so a transaction reached through several links to the same budget is
        // returned once; the resulting list order follows the set's iteration order, not any sort.
        Set<Transaction> result = new HashSet<>();
        Set<TransactionBudgetLink> budgetLinks = new HashSet<>();
        if (mapCachedTransactionBudgetLinks != null) {
            synchronized(mapCachedTransactionBudgetLinks) {
                // The map list is indexed by link type:
                // mapCachedTransactionBudgetLinks.get(TBL_BUDGET) is used as a list index, so the
                // enum value passed here must match the position of the by-budget tree; the
                // returned tree must be non-null or containsKey throws.
                TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> tree = mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET);
                // The outer key is the budget id and the inner map holds the links for it keyed by
                // a second id; only the inner values are collected.
                if (tree.containsKey(budget.getId())) {
                    budgetLinks.addAll(tree.get(budget.getId()).values());
                };
            }
        }
        for (TransactionBudgetLink tBL : budgetLinks) {
            // A link without a transaction id is skipped before resolving it, and a null resolved
            // transaction is also dropped, so the result never holds nulls.
            if (tBL.getTransactionId() != null) {
                Transaction tmpTR = tBL.getTransaction();
                if (tmpTR != null) {
                    result.add(tmpTR);
                }
            }
        }
        // Returns a fresh list; callers can change it without touching the cache.
        return new ArrayList<>(result);
    }

    /**
     * Returns the budgets whose user id equals userId, sorted by name ascending; userId must be
     * non-null when any cached budget has a user id, or the unboxing throws.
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

        // Sorting is skipped for an empty list, and the empty list itself is returned; a non-empty
        // result is copied into a new ArrayList because the sorter returns a plain List.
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
        ArrayList<Category> categories = new ArrayList<Category>();
        if (arrayCachedCategories != null) {
            synchronized(arrayCachedCategories) {
                for (Category category : arrayCachedCategories) {
                    // Unlike the budget lookup, a null userId or null entry yields an empty result
                    // instead of throwing.
                    if (category != null && category.getUserId() != null && userId != null && category.getUserId().longValue() == userId.longValue()) {
                        categories.add(category);
                    }
                }
            }
        }

        if (categories.size() > 0) {
            // Categories are ordered by id ascending, not by name.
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

        List<CategoryAssigment> categoryAssigmentArray = new ArrayList<CategoryAssigment>();
        if (mapCachedCategoryAssigments != null) {
            synchronized(mapCachedCategoryAssigments) {
                // The list is indexed by assignment type; CA_BUDGET_ID selects the tree keyed by
                // budget id, whose inner map holds the assignments for that budget.
                TreeMap<Long, TreeMap<Long, CategoryAssigment>> tree = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_BUDGET_ID);
                if (tree.containsKey(budgetId)) {
                    categoryAssigmentArray.addAll(tree.get(budgetId).values());
                };
            }
        }
        // Returned in the inner map's key order; no extra sort is applied here, unlike the
        // transaction and scheduled-transaction lookups.
        return categoryAssigmentArray;
    }

    public List<CategoryAssigment> getCategoryAssigmentForCategory(Long categoryId) {

        List<CategoryAssigment> categoryAssigmentArray = new ArrayList<CategoryAssigment>();
        if (mapCachedCategoryAssigments != null) {
            synchronized(mapCachedCategoryAssigments) {
                // Category ids are the inner keys, so every type tree and every outer key is
                // scanned; one assignment is added per outer key that contains the category, which
                // can return the same category across several budgets, transactions or other
                // owners.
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

    public List<CategoryAssigment> getCategoryAssigmentForScheduledTransactionHandler(Long scheduledTransactionHandlerId) {

        List<CategoryAssigment> categoryAssigmentArray = new ArrayList<CategoryAssigment>();
        if (mapCachedCategoryAssigments != null) {
            synchronized(mapCachedCategoryAssigments) {
                // Same layout as the budget lookup, selected by CA_SCHEDULED_TRANSACTION_ID; the
                // result is then sorted by id ascending.
                TreeMap<Long, TreeMap<Long, CategoryAssigment>> tree = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_SCHEDULED_TRANSACTION_ID);
                if (tree.containsKey(scheduledTransactionHandlerId)) {
                    categoryAssigmentArray.addAll(tree.get(scheduledTransactionHandlerId).values());
                };
            }
        }
        return ArrayHelper.sortCategoryAssigmentArray(categoryAssigmentArray, "id", true);
    }

    public List<CategoryAssigment> getCategoryAssigmentForStringHistoryItem(Long stringHistoryItemId) {

        List<CategoryAssigment> categoryAssigmentArray = new ArrayList<CategoryAssigment>();
        if (mapCachedCategoryAssigments != null) {
            synchronized(mapCachedCategoryAssigments) {
                // Selected by CA_STRING_HISTORY_ITEM_ID; left in inner map key order.
                TreeMap<Long, TreeMap<Long, CategoryAssigment>> tree = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_STRING_HISTORY_ITEM_ID);
                if (tree.containsKey(stringHistoryItemId)) {
                    categoryAssigmentArray.addAll(tree.get(stringHistoryItemId).values());
                };
            }
        }
        return categoryAssigmentArray;
    }

    List<CategoryAssigment> getCategoryAssigmentForTransaction(Long transactionId) {

        List<CategoryAssigment> categoryAssigmentArray = new ArrayList<CategoryAssigment>();
        if (mapCachedCategoryAssigments != null) {
            synchronized(mapCachedCategoryAssigments) {
                // Selected by CA_TRANSACTION_ID; the result is then sorted by id ascending.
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

    public Category getCategoryWithId(Long id) {
        if (arrayCachedCategories != null) {
            synchronized(arrayCachedCategories) {
                for (Category category : arrayCachedCategories) {
                    // Compares unboxed values, so equal ids in different Long objects still match;
                    // a null id argument throws.
                    if (category.getId().longValue() == id.longValue()) {
                        return category;
                    }
                }
            }
        }
        return null;
    }

    public List<Category> getChildCategoriesOf(Long categoryId) {
        ArrayList<Category> children = new ArrayList<Category>();

        if (arrayCachedCategories != null) {
            synchronized(arrayCachedCategories) {
                for (Category category : arrayCachedCategories) {
                    // Returns the direct children of categoryId only, sorted by id ascending; a
                    // null categoryId throws once a child with a parent is met.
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
     * Returns a copy of the cached credit cards; the cached list must be non-null here, and it is
     * read without taking its lock.
     */
    public ArrayList<CreditCard> getCreditCards() {
        ArrayList<CreditCard> result = new ArrayList<CreditCard>();
        result.addAll(arrayCachedCreditCards);
        return result;
    }

    // --- Custom form options

    public ArrayList<CustomFormsOption> getCustomFormOptionsChildren(CustomFormsOption customFormsOption) {
        ArrayList<CustomFormsOption> children = new ArrayList<CustomFormsOption>();
        if (arrayCachedCustomFormsOptions != null) {
            synchronized(arrayCachedCustomFormsOptions) {
                for (CustomFormsOption cFOChild : arrayCachedCustomFormsOptions) {
                    // Collects options whose parent id equals the given option's id, that is its
                    // direct children.
                    if (cFOChild.getParentId() != null && cFOChild.getParentId().longValue() == customFormsOption.getId().longValue()) {
                        children.add(cFOChild);
                    }
                }
            }
        }
        return children;
    }

    public int getCustomFormOptionsCount(AppSettings settings) {
        int customFormOptionsCount = 0;
        if (arrayCachedCustomFormsOptions != null) {
            synchronized(arrayCachedCustomFormsOptions) {
                for (CustomFormsOption customFormsOption : arrayCachedCustomFormsOptions) {
                    // Counts every option, top-level or child, that belongs to the given settings.
                    if (settings.getId().longValue() == customFormsOption.getAppSettingsId().longValue()) {
                        customFormOptionsCount++;
                    }
                }
            }
        }

        return customFormOptionsCount;
    }

    public CustomFormsOption getCustomFormsOptionForOption(String optionName, AppSettings settings) {
        if (arrayCachedCustomFormsOptions != null) {
            synchronized(arrayCachedCustomFormsOptions) {
                for (CustomFormsOption cFOpt : arrayCachedCustomFormsOptions) {
                    // Only options of the given settings are checked; the name match is exact and
                    // case-sensitive, and the first match wins.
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

    public CustomFormsOption getCustomFormsOptionParent(CustomFormsOption customFormsOption) {
        if (customFormsOption != null && arrayCachedCustomFormsOptions != null) {
            synchronized(arrayCachedCustomFormsOptions) {
                for (CustomFormsOption parent : arrayCachedCustomFormsOptions) {
                    // This returns the first option whose parent id is the given option's id, the
                    // same test used for children, so the result is a child of the argument.
                    if (parent.getParentId() != null && parent.getParentId().longValue() == customFormsOption.getId().longValue()) {
                        return parent;
                    }
                }
            }
        }

        return null;
    }

    public ArrayList<Transaction> getExchangeTransactionsFromInvestmentHolding(Long holdingId) {
        ArrayList<Transaction> result = new ArrayList<Transaction>();
        if (arrayCachedTransactions != null) {
            synchronized(arrayCachedTransactions) {
                for (Transaction transaction : arrayCachedTransactions) {
                    // Exchange transactions moving out of the holding; a transaction with no
                    // source holding is skipped.
                    if (transaction.getFromInvestmentHoldingId() != null && transaction.getFromInvestmentHoldingId().longValue() == holdingId.longValue()) {
                        result.add(transaction);
                    }
                }
            }
        }
        return result;
    }

    public ArrayList<Transaction> getExchangeTransactionsToInvestmentHolding(Long holdingId) {
        ArrayList<Transaction> result = new ArrayList<Transaction>();
        if (arrayCachedTransactions != null) {
            synchronized(arrayCachedTransactions) {
                for (Transaction transaction : arrayCachedTransactions) {
                    // Exchange transactions moving into the holding; a transaction with no target
                    // holding is skipped.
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

        List<Image> images = new ArrayList<Image>();
        // A null transaction gives an empty list rather than an error.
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

    public ArrayList<Image> getImagesForURLs(ArrayList<String> urls)
    {
        ArrayList<Image> images = new ArrayList<Image>();

        if (arrayCachedImages != null) {
            synchronized(arrayCachedImages) {
                for (Image image : arrayCachedImages) {
                    // Matches by exact URL string; several images sharing a URL are all returned,
                    // in cache order.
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

    ArrayList<InvestmentHolding> getInvestmentHoldings(long inAccountId) {

        ArrayList<InvestmentHolding> result = new ArrayList<InvestmentHolding>();

        if (arrayCachedInvestmentHoldings != null) {
            synchronized(arrayCachedInvestmentHoldings) {
                for (InvestmentHolding investmentHolding : arrayCachedInvestmentHoldings) {
                    // Holdings without an investment account id are never returned.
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

        ArrayList<CustomFormsOption> mainCFOpts = new ArrayList<CustomFormsOption>();
        if (arrayCachedCustomFormsOptions != null) {
            synchronized(arrayCachedCustomFormsOptions) {
                for (CustomFormsOption cFOpts : arrayCachedCustomFormsOptions) {
                    // Top-level options only: those with no parent that belong to the given
                    // settings.
                    if (cFOpts.getParentId() == null && cFOpts.getAppSettingsId().longValue() == settings.getId().longValue()) {
                        mainCFOpts.add(cFOpts);
                    }
                }
            }
        }

        return mainCFOpts;
    }

    public int getNumberOfChildCategoriesOf(Long parentId) {
        int result = 0;
        if (arrayCachedCategories != null) {
            synchronized(arrayCachedCategories) {
                for (Category category : arrayCachedCategories) {
                    // A null parentId yields zero instead of throwing.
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

    public OnlineBankAccount getOnlineBankAccountForMWAccount(Account account) {
        if (arrayCachedOnlineBankAccounts != null) {
            synchronized(arrayCachedOnlineBankAccounts) {
                for (OnlineBankAccount oBA : arrayCachedOnlineBankAccounts) {
                    // The account's own online bank account id selects the entry; an account
                    // without one returns null after the scan.
                    if (account.getOnlineBankAccountId() != null && account.getOnlineBankAccountId().longValue() == oBA.getId().longValue()) {
                        return oBA;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts the same entries that getOnlineBankAccountsForOnlineBankUserId returns.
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

    public ArrayList<OnlineBankAccount> getOnlineBankAccounts_forAccounts(List<Account> accounts) {
        ArrayList<OnlineBankAccount> onlineBankAccounts = new ArrayList<OnlineBankAccount>();

        // Both cached lists must be loaded, yet the lookup goes through each account's own
        // getOnlineBankAccount and takes no lock; accounts without one are left out.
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



    /** Held lists of objects */
    public List<Category> arrayCachedCategories = null;
    public List<Account> arrayCachedAccounts = null;
    public List<Budget> arrayCachedBudgets = null;
    public List<Transaction> arrayCachedTransactions = null;
    /**
     * Indexed by assignment type; each entry maps an owner id to the assignments of that owner
     * keyed by category id.
     */
    public List<TreeMap<Long, TreeMap<Long, CategoryAssigment>>> mapCachedCategoryAssigments = null;
    /**
     * Indexed by link type; each entry maps an owner id, such as a budget id, to its links.
     */
    public List<TreeMap<Long, TreeMap<Long, TransactionBudgetLink>>> mapCachedTransactionBudgetLinks = null;
    public List<Image> arrayCachedImages = null;
    public List<CreditCard> arrayCachedCreditCards = null;
    public List<CustomFormsOption> arrayCachedCustomFormsOptions = null;
    public List<AccountGroup> arrayCachedAccountGroups = null;
    public List<OnlineBankAccount> arrayCachedOnlineBankAccounts = null;
    public List<OnlineBank> arrayCachedOnlineBanks = null;
    public List<InvestmentHolding> arrayCachedInvestmentHoldings = null;
}
