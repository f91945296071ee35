package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NSNotification;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObdeTraManager implements NotificationObserver {
    public DataAccessor dataAccessor;

    /// MARK: Account
    public Account updateAccount(Account account, Integer value) {
        // The settings snapshot is saved before any account changes; saveData below commits them
        // as one batch.
        getUser().getAppSettings().saveObjectDataXML();
        List<Account> allAccounts = getUser().getAccounts();
        // Moving down, e.g. from 2 to 5: the accounts at 3, 4 and 5 each move up by one to 2, 3
        // and 4, and the account then takes 5. Moving up is the mirror image, shifting the range
        // [value, old) down by one. Equal values take the else branch and change nothing but the
        // account itself.
        if (value > account.getDisplayOrder()) {

            for (Account otherAccount : allAccounts) {
                if (otherAccount.getDisplayOrder() <= value && otherAccount.getDisplayOrder() > account.getDisplayOrder()) {
                    otherAccount.saveObjectDataXML();
                    otherAccount.setDisplayOrder(otherAccount.getDisplayOrder()-1);
                    this.updateEntity(otherAccount);

                    this.postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", otherAccount);
                }
            }

        } else {
            for (Account otherAccount : allAccounts) {
                if (otherAccount.getDisplayOrder() >= value && otherAccount.getDisplayOrder() < account.getDisplayOrder()) {
                    otherAccount.saveObjectDataXML();
                    otherAccount.setDisplayOrder(otherAccount.getDisplayOrder()+1);
                    this.updateEntity(otherAccount);

                    this.postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", otherAccount);
                }
            }
        }

        account.saveObjectDataXML();
        account.setDisplayOrder(value);
        this.updateEntity(account);


        this.postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);
        this.postNotificationName("MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED", account);

        // Returns null when saving fails, even though the in-memory orders have already been
        // shifted.
        return (this.saveData()) ? account : null;
    }

    public Account updateAccount(Account account, Integer newDisplayOrder, AccountGroup newAccountGroup) {

        // The early return only applies when both account and group are given; a null group always
        // falls through and moves the account out of any group.
        if (account != null && newAccountGroup != null) {

            // Unboxed comparisons: comparing the Long and Integer wrappers with == would test
            // identity, not value. newDisplayOrder must not be null here, or intValue throws.
            if (account.getGroupId() != null && account.getGroupId().longValue() == newAccountGroup.getId().longValue() && account.getDisplayOrder().intValue() == newDisplayOrder.intValue()) {
                return account;
            }
        }

        account.saveObjectDataXML();
        // The snapshot is taken once before any change and then locked, so the nested updateObject
        // calls cannot overwrite it with an intermediate state.
        account.lockSaveObjectDataXML();
        Long oldGroupId = account.getGroupId();
        // just set new group with a new display order
        account.setGroupId((newAccountGroup != null) ? newAccountGroup.getId() : -1);

        this.updateEntity(account);

        // The account is already in its new group here, so the list handed to updateObject
        // includes it and its siblings are shifted around it.
        ArrayList<Object> allAccounts = new ArrayList<>(this.accountsFromGroupById(account.getGroupId()));
        this.updateObject(account, newDisplayOrder, allAccounts, "MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED");


        // Runs only when the group really changed; the old group is renumbered afterwards, so it
        // has no hole where the account used to be.
        if (account.getGroupId() != null && oldGroupId != null && account.getGroupId().longValue() != oldGroupId.longValue()) {
            allAccounts = new ArrayList<>(this.accountsFromGroupById(oldGroupId));
            // The 0xFFFFFFFF literal is the int -1; together with a null object it asks
            // updateObject to close the gaps in the old group's order.
            this.updateObject(null, 0xFFFFFFFF, allAccounts, "MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED");
        }
        // Unlock before posting and saving, so later edits can snapshot the account again.
        account.unlockSaveObjectDataXML();

        this.postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);

        this.saveData();

        return account;
    }


    public AccountGroup updateAccountGroup(AccountGroup accountGroup, Integer newDisplayOrder) {

        List<AccountGroup> accountGroups = this.getAccountGroups();
        this.updateObject(accountGroup, newDisplayOrder, new ArrayList<Object>(accountGroups), "MWM_EVENT_ACCOUNTGROUP_CHANGED");

        return (this.saveData()) ? accountGroup : null;
    }

    public AccountGroup updateAccountGroup(AccountGroup accountGroup, String name, String currencyCode, List<Account> accounts) {
        accountGroup.saveObjectDataXML();
        accountGroup.setName(name.trim());
        accountGroup.setGroupCurrency(currencyCode);

        DatabaseLayer.getSharedLayer().updateEntity(accountGroup);

        // This posts a CREATED event even though this is an edit of an existing group.
        this.postNotificationName("MWM_EVENT_ACCOUNTGROUP_CREATED", accountGroup);

        // The copy is needed because updateAccount changes group membership while the loops below
        // run. New members are appended after the existing count, e.g. a group of 3 gives new
        // accounts orders 3, 4 and 5.
        List<Account> oldGroupAccouns = new ArrayList<>(accountGroup.getAccounts());
        int i = oldGroupAccouns.size();

        for (Account account : accounts) {
            if (oldGroupAccouns.contains(account) == false)
            {
                this.updateAccount(account, i++, accountGroup);
            } }

        // Accounts that were removed are appended to the end of the ungrouped list, in the order
        // they appear in the old membership.
        List<Account> unGroupedAccounts = new ArrayList<>(this.accountsFromGroupById(null));
        int j = unGroupedAccounts.size();

        for (Account oldGroupAccount : oldGroupAccouns) {
            if (accounts.contains(oldGroupAccount) == false)
            {
                this.updateAccount(oldGroupAccount, j++, null);
            } }

        return (this.saveData()) ? accountGroup : null;
    }

    public void updateAccountLastViewedByUserDate(Account account, Date date) {
        if (account == null) {
            return;
        }

        account.saveObjectDataXML();

        account.setLastViewedByUserDate(date);

        this.updateEntity(account);

        // Calls the sync handler directly instead of posting a notification. Nothing is saved
        // here, so the caller must call saveData.
        this.syncOnAccountChanged(new NSNotification("MWM_EVENT_ACCOUNT_CHANGED", account));
    }

    public void updateAccountsLastViewedByUserDate(Collection<Account> collection, Date date) {
        if (collection != null) {
            for (Account account : collection) {
                this.updateAccountLastViewedByUserDate(account, date);
            }
        }
    }

    /**
     * Same shift-by-one reordering as updateAccount, except that siblings are not snapshotted one
     * by one and no event is posted for each sibling.
     */
    public Budget updateBudget(Budget budget, Integer newDisplayOrder)
    {
        budget.saveObjectDataXML();

        List<Budget> oldBudgets = this.getUser().getBudgets();

        if (newDisplayOrder > budget.getDisplayOrder()) {
            for (Budget oldBudget : oldBudgets) {
                if (oldBudget.getDisplayOrder() <= newDisplayOrder && oldBudget.getDisplayOrder() > budget.getDisplayOrder() )
                {
                    oldBudget.setDisplayOrder(oldBudget.getDisplayOrder() -1);
                    this.updateEntity(oldBudget);
                }
            }
        } else {
            for (Budget  oldBudget : oldBudgets) {
                if (oldBudget.getDisplayOrder() >= newDisplayOrder &&  oldBudget.getDisplayOrder()< budget.getDisplayOrder() )
                {
                    oldBudget.setDisplayOrder(oldBudget.getDisplayOrder() + 1);
                    this.updateEntity(oldBudget);
                }
            }
        } budget.setDisplayOrder(newDisplayOrder);
        this.updateEntity(budget);

        this.postNotificationName("MWM_EVENT_BUDGET_DISPLAY_ORDER_CHANGED", budget);

        return (this.saveData()) ? budget : null;
    }

    public Budget updateBudget(Budget budget, String name, String periodType, String currencyCode, Number amount, Integer customPeriodLenghtDays, String separateResetDayOfWeek, List<Account> selectedAccounts, List<Category> selectedCategories, String tagsPredicate, Date dateStart, Date dateEnd, String notes)
    {
        budget.saveObjectDataXML();

        Budget resultBudget = this.dataAccessor.updateBudget(budget, name, periodType, currencyCode, amount, customPeriodLenghtDays, separateResetDayOfWeek, selectedAccounts, selectedCategories, dateStart, dateEnd, budget.getDisplayOrder(), notes);

        this.assignTransactionsTagsNamesBasedPredicate(tagsPredicate, budget);
        this.updateChangedBudgetTransactions(budget);

        this.postNotificationName("MWM_EVENT_BUDGET_CHANGED", budget);
        this.checkLowAndExceededBudget(resultBudget);
        this.notifyExceededBudgets();

        this.saveData();

        return resultBudget;
    }

    public Budget updateBudgetAddNewCategoriesToMonitor(Budget budget, List<Category> categoriesToMonitor)
    {
        budget.saveObjectDataXML();

        for (Category monitoredCategory : categoriesToMonitor)
        {
            // Each new assignment gets the current monitored count as its order, so additions
            // append in the list's order, and categories already monitored are skipped.
            if (!budget.categoriesToMonitor().contains(monitoredCategory))
            {
                this.dataAccessor.createCategoryAssigmentForCategory(monitoredCategory, budget.categoriesToMonitor().size(), budget);
            }
        }
        this.updateEntity(budget);
        this.postNotificationName("MWM_EVENT_BUDGET_CHANGED", budget);

        return (this.saveData()) ? budget : null;

    }

    public Budget updateBudgetRemoveCategoriesToMonitor(Budget budget, List<Category> categoriesToMonitor)
    {
        budget.saveObjectDataXML();

        boolean wasTransactionsRemovedFromCategory = false;
        if (categoriesToMonitor != null)
        {
            for (Category monitoredCategory : categoriesToMonitor)
            {
                CategoryAssigment removingCategoryAssigment = null;

                // Only the first assignment matching the category is removed.
                for (CategoryAssigment oldCategoryAssigment : budget.categoriesAssigmentsToMonitor())
                {
                    if (safeEquals(monitoredCategory, oldCategoryAssigment.getCategory()))
                    {
                        removingCategoryAssigment = oldCategoryAssigment;
                        break;
                    }
                }

                if (removingCategoryAssigment != null)
                {
                    // The budget is rebuilt only if a removed category had transactions, since
                    // removing an empty category cannot change any totals.
                    if (monitoredCategory.transactionsArray().size() > 0)
                    {
                        wasTransactionsRemovedFromCategory = true;
                    }

                    this.dataAccessor.deleteManagedObject(removingCategoryAssigment);
                }
            }
        }

        if (wasTransactionsRemovedFromCategory)
        {
            this.clearAndRecalculateBudgetTransactionsAndPeriods(budget);
        }
        this.postNotificationName("MWM_EVENT_BUDGET_CHANGED", budget);

        return (this.saveData()) ? budget : null;


    }

    public void updateBudgetsForCreatedForecastedTransaction(Transaction newForecastedTransaction, List<Budget> appropriateBudgets)
    {
        if (appropriateBudgets != null)
        {
            for (Budget budget : appropriateBudgets)
            {
                // Transfer-budget transactions are never linked here; other transactions need to
                // pass the tag filter and fall in at least one monitored category.
                if (!newForecastedTransaction.getTransactionType().equals("TransferBudgetTransaction") && budget.isTransactionAcceptedByTags(newForecastedTransaction) && budget.monitoredCategoriesFromArray(newForecastedTransaction.categoriesArray()).size() > 0)
                {
                    this.addTransactionToBudget(newForecastedTransaction, budget);
                }
            }
        }
    }

    public Category updateCategory(Category category, int newDisplayOrder) {

        category.saveObjectDataXML();

        Category parentCategory = category.getParentCategory();

        Set<Category> categoriesSet = new HashSet<Category>();
        List<Category> categories = (parentCategory != null) ?  parentCategory.getChildCategories() : category.getUser().getTopCategories();

        // The old orders are recorded by position, so that after normalizing, only the siblings
        // whose order actually changed get notified.
        List<Integer> categoryDisplayOrderSet = new ArrayList<>();
        for (Category c : categories) {
            categoryDisplayOrderSet.add(c.getDisplayOrder());
        }

        int oldNumOfSubcategories = categoryDisplayOrderSet.size();

        if (newDisplayOrder > category.getDisplayOrder()) {
            for (Category sCategory : categories) {
                if (sCategory.getDisplayOrder() <= newDisplayOrder && sCategory.getDisplayOrder() > category.getDisplayOrder()) {
                    sCategory.saveObjectDataXML();

                    sCategory.setDisplayOrder(sCategory.getDisplayOrder() - 1);
                    this.updateEntity(sCategory);

                    categoriesSet.add(sCategory);
                }
            }
        } else {
            for (Category sCategory : categories) {
                if (sCategory.getDisplayOrder() >= newDisplayOrder && sCategory.getDisplayOrder() < category.getDisplayOrder()) {
                    sCategory.saveObjectDataXML();

                    sCategory.setDisplayOrder(sCategory.getDisplayOrder() + 1);
                    this.updateEntity(sCategory);

                    categoriesSet.add(sCategory);
                }
            }
        }

        category.setDisplayOrder(newDisplayOrder);
        this.updateEntity(category);

        // Both counts come from the same list object, so normalizing only happens if that list
        // changed in size during the shift.
        int newNumOfSubcategories = categories.size();

        if (oldNumOfSubcategories != newNumOfSubcategories)
        {
            Category.normalizeDisplayOrder(categories);
            for (int i=0; i<categories.size(); i++) {
                Category c = categories.get(i);
                if (c.getDisplayOrder().intValue() != categoryDisplayOrderSet.get(i).intValue()){
                    categoriesSet.add(c);
                }

            }
        }

        for (Category c : categoriesSet) {
            this.postNotificationName("MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED", c);
        }

        this.postNotificationName("MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED", category);

        return (this.saveData()) ? category : null;
    }

    public Category updateCategory(Category category, Category newParent, int newDisplayOrder) {
        if (category == null) {
            return null;
        }

        // Moving within the same parent is delegated to the sibling reorder. A null newParent,
        // meaning top level, always takes the full move path.
        if ((newParent != null && newParent.equals(category.getParentCategory()) && newDisplayOrder == category.getDisplayOrder())) {
            return category;
        }


        if (newParent != null && newParent.equals(category.getParentCategory())) {
            return this.updateCategory(category, newDisplayOrder);
        }

        int oldCategoryDisplayOrder = category.getDisplayOrder();

        // Both lists are built before the parent changes and the category is removed from each, so
        // the closing and opening of gaps never touch the category itself.
        List<Category> categories = (category.getParentCategory() != null) ? category.getParentCategory().subcategriesSortedByDisplayOrder() : this.getTopCategories();
        categories.remove(category);

        List<Category> newParentCategories = (newParent != null) ? newParent.subcategriesSortedByDisplayOrder() : this.getTopCategories();
        newParentCategories.remove(category);

        Set<Category> categoriesToUpdate = new HashSet<>();
        categoriesToUpdate.add(category);
        Set<Category> categoriesToPostUpdated = new HashSet<>();
        categoriesToPostUpdated.add(category);

        if (newParent != null) {
            newParent.getSavedObjectDataXML();
            categoriesToUpdate.add(newParent);
        }

        if (category.getParentCategory() != null) {
            category.getParentCategory().getSavedObjectDataXML();
            categoriesToUpdate.add(category.getParentCategory());
        }

        category.saveObjectDataXML();

        category.setParentCategory(newParent);
        category.setDisplayOrder(newDisplayOrder);
        this.updateEntity(category);

        // Closes the gap in the old parent: the siblings after the old position each move up by
        // one. The loop below then opens a gap at newDisplayOrder in the new parent.
        for (Category oldCategory : categories) {
            if (oldCategory.getDisplayOrder() > oldCategoryDisplayOrder) {
                oldCategory.saveObjectDataXML();
                oldCategory.setDisplayOrder(oldCategory.getDisplayOrder()-1);
                this.updateEntity(oldCategory);

                categoriesToPostUpdated.add(oldCategory);
            }
        }
        for (Category c : newParentCategories) {
            if (c.getDisplayOrder() >= newDisplayOrder) {
                c.saveObjectDataXML();
                c.setDisplayOrder(c.getDisplayOrder()+1);
                this.updateEntity(c);

                categoriesToPostUpdated.add(c);
            }
        }

        for (Category c : categoriesToUpdate) {
            this.postNotificationName("MWM_EVENT_CATEGORY_UPDATED", c);
        }
        for (Category c : categoriesToPostUpdated) {
            this.postNotificationName("MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED", c);
        }

        // Unlike the other overloads, nothing is saved here; the caller has to call saveData.
        return category;
    }

    /**
     * When the order is unchanged, the siblings are left alone; only the category is rewritten and
     * an event is posted.
     */
    public Category updateCategory(Category category, Integer newDisplayOrder) {
        category.saveObjectDataXML();

        Category parentCategory = category.getParentCategory();

        List<Category> categories = (parentCategory != null) ? parentCategory.getChildCategories() : category.getUser().getTopCategories();

        if (newDisplayOrder > category.getDisplayOrder()) {
            for (Category sCategory : categories) {
                if (sCategory.getDisplayOrder() <= newDisplayOrder && sCategory.getDisplayOrder() > category.getDisplayOrder()) {
                sCategory.setDisplayOrder(sCategory.getDisplayOrder()-1);
                this.updateEntity(sCategory);
                }
            }
        } else if (newDisplayOrder < category.getDisplayOrder()) {
            for (Category sCategory : categories) {
                if (sCategory.getDisplayOrder() >= newDisplayOrder && sCategory.getDisplayOrder() < category.getDisplayOrder()) {

                sCategory.setDisplayOrder(sCategory.getDisplayOrder()+1);
                this.updateEntity(sCategory);

                }
            }
        }

        category.setDisplayOrder(newDisplayOrder);
        this.updateEntity(category);

        this.postNotificationName("MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED", category);


        return (this.saveData()) ? category : null;
    }

    public Category updateCategory(Category category, String categoryName, String categoryImageFileName, Integer categoryColor, Category categoryParent) {
        return this.updateCategory(category, categoryName, categoryImageFileName, categoryColor, categoryParent, false);
    }

    public Category updateCategory(Category category, String categoryName, String categoryImageFileName, Integer categoryColor, Category categoryParent, boolean dontFixConflicts) {
        category.saveObjectDataXML();
        // The lock keeps the pre-edit snapshot while the nested calls below each save their own.
        category.lockSaveObjectDataXML();

        category.setName(categoryName);
        category.setImageFileName(categoryImageFileName);
        category.setColor(categoryColor);

        Category oldParentCategory = category.getParentCategory();
        if (oldParentCategory != null) { oldParentCategory.saveObjectDataXML(); }

        if (categoryParent != category.getParentCategory()) {
            // The sorted target position is computed while the category still sits under its old
            // parent.
            int newDisplayOrder = this.categorySortedDisplayOrder(category.getName(), categoryParent, category.getType(), category.getUser());

            category.setParentCategory(null);

            if (oldParentCategory != null) { oldParentCategory.normalizeChildDisplayOrder(); }

            // The category is parked at the end of the new sibling list, since it is counted among
            // them after the move. The reorder then slides it to the sorted position.
            int count = (categoryParent != null) ? categoryParent.getNumberOfChildCategories() : category.getUser().getTopCategories().size();
            count -= 1;

            category.setDisplayOrder(count);

            if (categoryParent != null) { category.setParentCategory(categoryParent); }

            this.updateEntity(category);

            this.updateCategory(category, newDisplayOrder);
            // A fresh snapshot is taken after the parent move, so the conflict fixing below starts
            // from the moved state.
            category.unlockSaveObjectDataXML();
            category.saveObjectDataXML();
            category.lockSaveObjectDataXML();

        } else {
            int newDisplayOrder = this.categorySortedDisplayOrder(category);
            this.updateCategory(category, newDisplayOrder);
        }

        // The conflict fix may return a different category; its parent decides which parent
        // categories are notified.
        Category newCategory = dontFixConflicts ? category : this.fixCategoryTransactionConflicts(category);
        Category newParentCategory = newCategory.getParentCategory();

        category.unlockSaveObjectDataXML();

        this.postNotificationName("MWM_EVENT_CATEGORY_UPDATED", category);
        this.postNotificationName("MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED", category);

        // This compares by reference, while the method below compares with safeEquals.
        if (oldParentCategory != newParentCategory) {
            if (oldParentCategory != null) {
                this.postNotificationName("MWM_EVENT_CATEGORY_UPDATED", oldParentCategory);
            }
            if (newParentCategory != null) {
                this.postNotificationName("MWM_EVENT_CATEGORY_UPDATED", newParentCategory);
            }
        }

        return (this.saveData()) ? category : null;
    }

    /// MARK: TrasactionBudgetLinks

    public void updateChangedBudgetTransactions(Budget budget) {

        List<TransactionBudgetLink> transactionsLinks = budget.transactionsLinks();
        List<Transaction> transactionBudgets = new ArrayList<>();
        for (TransactionBudgetLink transactionBudgetLink : transactionsLinks) {
            Transaction linkedTransaction = transactionBudgetLink.getTransaction();

            if (linkedTransaction != null) {
                if (linkedTransaction.getTransactionType().equals("TransferBudgetTransaction")) {
                    transactionBudgets.add(linkedTransaction);
                }
            }
        }

        // The surviving transfer-budget transactions are collected before the links are deleted,
        // because the links are the only path to them.
        DatabaseLayer.getSharedLayer().deleteBudgetTransactionsLinks(budget);

        List<TransactionBudgetLink> pastPeriodsLinks = budget.pastPeriodsTransactionsLinks();
        for (TransactionBudgetLink transactionBudgetLink : pastPeriodsLinks) {
            Transaction linkedTransaction = transactionBudgetLink.getTransaction();

            if (linkedTransaction != null) {
                if (linkedTransaction.getTransactionType().equals("TransferBudgetTransaction")) {
                    transactionBudgets.add(linkedTransaction);
                }
            }
        }

        DatabaseLayer.getSharedLayer().deleteBudgetPastPeriodsTransactionsLinks(budget);

        this.populateCreatedBudgetWithTransactions(budget);


        for (Transaction trans : transactionBudgets) {
            // Transfers dated after the budget's start are re-linked; the rest are deleted
            // outright.
            if (DateHelper.isDateEarlierThanDate(budget.getStartDate(), trans.getDate())) {

                this.addTransactionToBudget(trans, budget);

            } else {
                this.deleteTransaction(trans);
            }
        }
        this.updateEntity(budget);
    }

    /**
     * The siblings are not snapshotted one by one. initialSortedArray has to contain every card
     * whose order may shift.
     */
    public void updateCreditCardDisplayOrder(List<CreditCard> initialSortedArray, CreditCard card, int newDisplayOrder) {

        if (card.getAccountId() != null) {
            card.getAccount().savedObjectDataXML();
        }

        if (newDisplayOrder > card.getDisplayOrder()) {
            for (CreditCard c : initialSortedArray) {
                if (c.getDisplayOrder() <= newDisplayOrder && c.getDisplayOrder() > card.getDisplayOrder()) {
                    c.setDisplayOrder(c.getDisplayOrder()-1);
                    this.updateEntity(c);
                }
            }
        } else {
            for (CreditCard c : initialSortedArray) {
                if (c.getDisplayOrder() >= newDisplayOrder && c.getDisplayOrder() < card.getDisplayOrder()) {
                    c.setDisplayOrder(c.getDisplayOrder()+1);
                    this.updateEntity(c);
                }
            }
        }

        card.setDisplayOrder(newDisplayOrder);
        this.updateEntity(card);

        this.postNotificationName("MWM_EVENT_CREDIT_CARD_CHANGED", card);

        this.saveData();
    }

    public Category updateDontChangeOrderCategory(Category category, String categoryName, String categoryImageFileName, Integer categoryColor, Category categoryParent) {
        category.saveObjectDataXML();
        category.lockSaveObjectDataXML();

        category.setName(categoryName);
        category.setImageFileName(categoryImageFileName);
        category.setColor(categoryColor);

        this.updateEntity(category);

        Category oldParentCategory = category.getParentCategory();

        if (!safeEquals(categoryParent, oldParentCategory)) {

            int newDisplayOrder = this.categorySortedDisplayOrder(category.getName(), categoryParent, category.getType(), category.getUser());

            category.setParentCategory(null);
            this.updateEntity(category);

            if (oldParentCategory != null) { oldParentCategory.normalizeChildDisplayOrder(); }

            int count = (categoryParent != null) ? categoryParent.getNumberOfChildCategories() : category.getUser().getTopCategories().size();
            count -= 1;

            category.setDisplayOrder(count);
            if (categoryParent != null) { category.setParentCategory(categoryParent); this.updateEntity(category);}

            this.updateCategory(category, newDisplayOrder);
            category.unlockSaveObjectDataXML();
            category.saveObjectDataXML();
            category.lockSaveObjectDataXML();
        }

        Category newCategory = this.fixCategoryTransactionConflicts(category);
        Category newParentCategory = newCategory.getParentCategory();

        category.unlockSaveObjectDataXML();

        this.postNotificationName("MWM_EVENT_CATEGORY_UPDATED", category);
        this.postNotificationName("MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED", category);

        if (!safeEquals(oldParentCategory, newParentCategory)) {
            if (oldParentCategory != null) {
                this.postNotificationName("MWM_EVENT_CATEGORY_UPDATED", oldParentCategory);
            }
            if (newParentCategory != null) {
                this.postNotificationName("MWM_EVENT_CATEGORY_UPDATED", newParentCategory);
            }
        }
        
        return (this.saveData()) ? category : null;
    }

    /// MARK: General Methods

    public void updateEntity(Object anObject) {
        this.dataAccessor.updateEntity(anObject);
    }

    public void updateEntityId(Object eAccessorManagedObject, Long betterId) {
        this.dataAccessor.updateEntityId(eAccessorManagedObject, betterId);
    }

    // MARK: Investments

    public void updateInvestmentHolding(InvestmentHolding holding, double costBasis) {
        holding.saveObjectDataXML();

        // Whatever the other lots do not explain is assigned to the missing opening-balance
        // shares. For example, a target of 1000 with a current total of 800, of which 100 is
        // missing-share cost, gives 1000 - 700 = 300.
        double missingShareCostLot = costBasis - (holding.costBasis() - holding.getCostBasisOfMissingOBShares());
        holding.setCostBasisOfMissingOBShares(missingShareCostLot);
        this.updateEntity(holding);
        this.postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holding);
        this.saveData();
    }

}
