package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryFake;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankTransactionCategoryMapping;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Facade over the data layer for categories, account groups, budgets, users and date ranges; every
 * lookup here goes through dataAccessor or the shared DatabaseLayer.
 */
public class ObdeTraManager implements NotificationObserver
{
	private List<String> objectsGIDsToForceResyncArray;
	public DataAccessor dataAccessor;

	public OnlineBankTransactionCategoryMapping findLinkedSECategoryFromPlist(Category category, OnlineBankService service)
	{
        ArrayList<OnlineBankTransactionCategoryMapping> mappings = service.serviceTransactionsCategoriesMappings();
        if (category != null)
        {
            Category parentCategory = category.getParentCategory();
            if (parentCategory != null && category.equals(getOthersCategoryInCategory(parentCategory)))
            {
                category = parentCategory;
            }
            for(OnlineBankTransactionCategoryMapping mapping : mappings)
            {
                String mwCategoryName = LSTR(mapping.getMwCategoryNameStringId());
                String mwCategoryParentName = LSTR(mapping.getMwCategoryParentNameStringId());

                Category currentParent = category.getParentCategory();

                if (mwCategoryName.equals(category.getName()) && (currentParent != null && mwCategoryParentName.equals(currentParent.getName())    ||
                    (mwCategoryParentName == null || mwCategoryParentName.length() <= 0) && (currentParent == null || currentParent.getName().length() <= 0)))
                {
                    return mapping;
                }
            }
        }

        return null;
	}

	public Category fixCategoryTransactionConflicts(Category category)
	{
	    // Sync commit queue optimization stays off for the whole restructuring and is turned back
	    // on only at the end, so every intermediate updateEntity is queued as it happens. An
	    // exception before the end leaves it disabled.
	    disableSyncCommitQueueOptimization();

	    // category is dereferenced here, so the later null check on category never protects
	    // anything; callers must pass a non-null category.
	    User user = category.getUser();

	    Category parentCategory = category.getParentCategory();

	    if (parentCategory != null)
        {
            // Both categories save their object data before any field changes, so the stored state
            // reflects them as they were before the restructuring.
            parentCategory.saveObjectDataXML();
        }

        if (category != null)
        {
            category.saveObjectDataXML();
        }

	    // Type, name and icon are captured now because the no-transactions branch overwrites
	    // category's name and icon and then creates a new category from these saved values.
	    int categoryType = category.getType();
	    String categoryName = category.getName();
	    String categoryImageName = category.getImageFileName();

	    // Only a subcategory whose parent already holds transactions needs fixing; a root category
	    // or a parent with no transactions passes through and is returned unchanged.
	    if (parentCategory != null)
        {
            List<Transaction> parentCategoryTransactions = parentCategory.transactionsArray();
            if (parentCategoryTransactions != null && parentCategoryTransactions.size() > 0)
            {
               Category othersCategoryInBaseCategory = getOthersCategoryInCategory(parentCategory);
               if (othersCategoryInBaseCategory != null)
               {
                   // Move the parent's transactions to its Other subcategory
                   for(Transaction otherTransaction : parentCategoryTransactions)
                   {
                       // Tracks whether this transaction had at least one assignment moved, so a
                       // single change notification is posted per transaction even when a split
                       // has several matching assignments.
                       boolean didFixAssignments = false;

                       List<CategoryAssigment> assignments = otherTransaction.categoriesAssigments();
                       for(CategoryAssigment assignment : assignments)
                       {
                           // Only assignments pointing at the parent itself are moved; assignments
                           // to other categories on the same transaction are kept.
                           if (safeEquals(assignment.getCategory(), parentCategory))
                           {
                               assignment.setCategory(othersCategoryInBaseCategory);
                               updateEntity(assignment);

                               didFixAssignments = true;
                           }
                       }

                       if (didFixAssignments == true)
                       {
                           postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", otherTransaction);
                       }
                   }
               }
               else
               {
                   // With no Other subcategory yet, the fix depends on whether the new subcategory
                   // already holds transactions. If it holds none, category and parent swap roles
                   // so the parent's transactions stay on the same object.
                   if (category.transactionsArray().size() <= 0)
                   {
                       // The category takes the parent's place and the parent becomes its Other subcategory
                       category.setParentCategory(parentCategory.getParentCategory());
                       category.setDisplayOrder(parentCategory.getDisplayOrder());
                       category.setImageFileName(parentCategory.getImageFileName());
                       category.setName(parentCategory.getName());
                       updateEntity(category);
                       postNotificationName("MWM_EVENT_CATEGORY_UPDATED", category);

                       // The old parent object keeps its transactions and becomes the Other child,
                       // at display order 0, under the object that now carries the parent's name.
                       parentCategory.setName(AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Other));
                       parentCategory.setParentCategory(category);
                       parentCategory.setImageFileName("category_icon_077.png");
                       parentCategory.setDisplayOrder(0);
                       updateEntity(parentCategory);
                       postNotificationName("MWM_EVENT_CATEGORY_UPDATED", parentCategory);

                       // The position is computed against parentCategory, which at this point is
                       // the Other child, so it ranks the new category among that branch.
                       int categoryPosition = categorySortedDisplayOrder(categoryName, parentCategory, categoryType, user);
                       int categoryAssignments = category.getNumberOfChildCategories();
                       // A fresh category is created with the captured original name, type and
                       // icon as a child of the relabelled object, and it is the object returned
                       // to the caller. Its display order argument is the child count of the
                       // relabelled node.
                       category = dataAccessor.createCategoryWithName(categoryName, categoryImageName, category, categoryAssignments, categoryType);
                       category.setUser(user);
                       updateEntity(category);

                       // Notifications are suppressed while the position is applied, so observers
                       // see one MWM_EVENT_CATEGORY_CREATED instead of intermediate updates.
                       disableNotifications();
                       updateCategory(category, categoryPosition);
                       enableNotifications();

                       postNotificationName("MWM_EVENT_CATEGORY_CREATED", category);
                   }
                   else
                   {
                       // The parent is renamed to Other and moved, together with the category, under a new node with its old name
                       String parentCategoryName = parentCategory.getName();
                       parentCategory.setName(AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Other));
                       updateEntity(parentCategory);
                       postNotificationName("MWM_EVENT_CATEGORY_UPDATED", parentCategory);

                       // The name was captured before the rename, and the image, parent and order
                       // are read from parentCategory before it is reparented, so the new node
                       // inherits the old position.
                       Category categoryForRenamedNode = dataAccessor.createCategoryWithName(parentCategoryName, parentCategory.getImageFileName(), parentCategory.getParentCategory(), parentCategory.getDisplayOrder(), parentCategory.getType());
                       categoryForRenamedNode.setUser(user);
                       updateEntity(categoryForRenamedNode);
                       postNotificationName("MWM_EVENT_CATEGORY_CREATED", categoryForRenamedNode);

                       parentCategory.setParentCategory(categoryForRenamedNode);
                       parentCategory.setName(AppDelegate.getContext().getResources().getString(R.string.CATEGORY_NAME_Other));
                       parentCategory.setImageFileName("category_icon_077.png");
                       parentCategory.setDisplayOrder(1);

                       updateEntity(parentCategory);
                       postNotificationName("MWM_EVENT_CATEGORY_UPDATED", parentCategory);

                       category.setParentCategory(categoryForRenamedNode);
                       category.setDisplayOrder(0);
                       updateEntity(category);
                       postNotificationName("MWM_EVENT_CATEGORY_UPDATED", category);
                   }
               }
            }
        }

        enableSyncCommitQueueOptimization();

        return category;
	}

	public void forceSyncLatestObjects(int objectsCount)
	{
		// Does nothing for a user without a sync login. Otherwise it queues the GIDs of up to
		// objectsCount latest sync objects for a forced resync and then triggers a sync.
		User user = getUser();
		if (user.getSyncLogin() != null && user.getSyncLogin().length() > 0)
		{
			List<SyncObject> syncObjects = dataAccessor.fetchLatestSyncObjectsForUser(user, objectsCount);
			if (syncObjects != null && syncObjects.size() > 0)
			{
				for(SyncObject syncObject : syncObjects)
				{
					objectsGIDsToForceResyncArray.add(syncObject.getGID());
				}
			}

			// The sync runs even when no objects were queued.
			syncOnPasswordProtectionChanged(null);
		}
	}

	public Account getAccountById(Long accountId)
    {
        return dataAccessor.getAccountById(accountId);
    }

    public AccountGroup getAccountGroupById(Long groupId, User user)
    {
        if (groupId != null)
        {
            // The user argument is ignored and the current user from getUser() is used instead; a
            // null groupId yields null without a query.
            return DatabaseLayer.getSharedLayer().fetchAccountGroupById(groupId, getUser());
        }

        return null;
    }

    public AccountGroup getAccountGroupWithName(String accountGroupName, User user)
    {
        // Matching is trimmed and case-insensitive in the default locale, so " Savings " finds
        // "savings"; a null name is treated as empty. The first match in display order wins.
        accountGroupName = (accountGroupName == null ? "" : accountGroupName).trim();

        for (final AccountGroup accountGroup : getAccountGroups(user))
        {
            String name = accountGroup.getName().trim().toLowerCase(Locale.getDefault());
            if (name.equals(accountGroupName.toLowerCase(Locale.getDefault())))
            {
                return accountGroup;
            }
        }

        return null;
    }

    public ArrayList<AccountGroup> getAccountGroups()
    {
        return getAccountGroups(getUser());
    }

    public ArrayList<AccountGroup> getAccountGroups(User user)
    {
        ArrayList groups = DatabaseLayer.getSharedLayer().fetchAccountGroupsForUser(user);
        // Sorted in place by display order and then name, so callers and getAccountGroupWithName
        // see a stable order.
        Collections.sort(groups, AccountGroup.comparatorByDisplayOrderAndName);
        return groups;
    }

    public List<Account> getAccounts(User user)
    {
        return dataAccessor.getAccounts(user);
    }

    public List<Category> getAllCategoriesWithType(int categoryType)
    {
        // Builds a depth-first flat list: each top category of the type is followed by its
        // matching descendants, with children in display order.
        List<Category> tempCategoryArray = getTopCategoriesWithType(categoryType);

        ArrayList<Category> categoryArrayResult = new ArrayList<Category>();
        Category uncategorizedTransactionsCategory = null;

        for(Category topCategory : tempCategoryArray)
        {
            if (topCategory.getType() == categoryType)
            {
                categoryArrayResult.add(topCategory);
                categoryArrayResult.addAll(getAllSubCategoriesOfCategory(topCategory, categoryType));
            }

            // Detects whether a real category is already named with the localized uncategorized
            // label, comparing by name only.
            if (uncategorizedTransactionsCategory == null
                && topCategory != null && topCategory.getName() != null && topCategory.getName().length() > 0
                && topCategory.getName().equals(AppDelegate.getContext().getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS)))
            {
                uncategorizedTransactionsCategory = topCategory;
            }
        }

        if (uncategorizedTransactionsCategory == null)
        {
            // Without such a category, a placeholder of type 65535 is put at index 0 so the list
            // always starts with an uncategorized entry. Callers must not treat it as a stored
            // category.
            CategoryFake categoryFake = new CategoryFake();
            categoryFake.setName(AppDelegate.getContext().getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS));
            categoryFake.setDisplayOrder(0);
            categoryFake.setType(65535);

            categoryArrayResult.add(0, categoryFake);
        }

        return categoryArrayResult;
    }

    /**
     * Get the top categories of given type whose name contains given string
     */
    public List<Category> getAllCategoriesWithType(int categoryType, String filterString)
    {
        List<Category> tempCategoryArray = getTopCategoriesWithType(categoryType);

        List<Category> categoryArrayResult = new ArrayList<>();

        for(Category topCategory : tempCategoryArray)
        {
            // The match is case-sensitive and only top categories are searched. A null
            // filterString throws, and an empty one matches every category.
            if (topCategory.getName().contains(filterString))
            {
                categoryArrayResult.add(topCategory);
            }
        }

        return categoryArrayResult;
    }

    /**
     * Get flat list of categories
     */
    public List<Category> getAllCategoriesWithType(int categoryType, boolean selectableCategoriesOnly)
    {
        List<Category> dbCategories = getAllCategoriesWithType(categoryType);
        List<Category> categories = new ArrayList<>(dbCategories.size());

        if(selectableCategoriesOnly)
        {
            // filter only those, which can be assigned
            for(Category category : dbCategories)
            {
                // Only leaves are assignable; the uncategorized placeholder counts as one when its
                // child count is zero.
                if(category.getNumberOfChildCategories()==0)
                {
                    categories.add(category);
                }
            }
        }
        else
        {
            categories.addAll(dbCategories);
        }

        return categories;
    }

    public List<Category> getAllSubCategoriesOfCategory(Category category, int categoryType)
    {
        ArrayList<Category> subcategories = new ArrayList<Category>();

        // Recursion stops at a child whose type differs, so its descendants are skipped even if
        // they match the type.
        List<Category> childsArray = ArrayHelper.sortCategoryArray(category.getChildCategories(), "displayOrder", true);
        for(Category subcategory : childsArray)
        {
            if (subcategory.getType() == categoryType)
            {
                subcategories.add(subcategory);
                subcategories.addAll(getAllSubCategoriesOfCategory(subcategory, categoryType));
            }
        }

        return subcategories;
    }

    public List<String> getAllSyncLogins()
    {
        List<String> syncLogins = new ArrayList<>();
        List<User> users = dataAccessor.getAllUsers();
        if (users != null && users.size() > 0)
        {
            for (User user : users)
            {
                if (user.getSyncLogin() != null && user.getSyncLogin().length() > 0)
                {
                    syncLogins.add(user.getSyncLogin());
                }
            }
        }

        return syncLogins;
    }

    public List<Transaction> getAllTransactions()
    {
        List<Transaction> transactions = new ArrayList<Transaction>();

        // Uses the shared manager's current user and not this instance's user, and concatenates
        // the histories account by account without re-sorting them by date.
        User user = ObdeTraManager.sharedManager().getUser();
        List<Account> accounts = user.getAccounts();

        for(Account account : accounts)
        {
            transactions.addAll(account.transactionsHistory());
        }

        return transactions;
    }

    public int getAllTransactionsCount()
    {
        int transactionsCount = 0;

        User user = ObdeTraManager.sharedManager().getUser();
        List<Account> userAccounts = user.getAccounts();

        for(Account account: userAccounts)
        {
            transactionsCount += account.transactionsHistoryCount();
        }

        return transactionsCount;
    }

    public AppSettings getAppSettings(User user)
    {
        return dataAccessor.getAppSettings(user);
    }

    public Budget getBudgetById(Long budgetId)
    {
        return dataAccessor.getBudgetById(budgetId);
    }

    public List<Budget> getBudgets(User user)
    {
        return dataAccessor.getBudgets(user);
    }

    public int getBudgetsCount(User user)
    {
        return dataAccessor.getBudgetsCount(user);
    }

    public List<Category> getCategories(User user)
    {
        return dataAccessor.getCategories(user);
    }

    public Category getCategoryUser(User user, String categoryName, Category parentCategory, int categoryType)
    {
        if (parentCategory != null)
        {
            // With a parent, the lookup is delegated to the parent and categoryType is not
            // checked.
            return parentCategory.childCategoryWithName(categoryName, false);
        }
        else
        {
            List<Category> categories = user.getCategories();
            ArrayList<Category> filteredCategories = new ArrayList<Category>();

            for(Category category : categories)
            {
                boolean haveSameParentCategory = true;
                Category category_parentCategory = category.getParentCategory();
                // In this branch parentCategory is null, so only root categories survive this
                // test, and the loop then matches on type and a case-insensitive name; break keeps
                // the first hit.
                if (category_parentCategory != null || parentCategory != null)
                {
                    if (category.getParentCategory() == null || parentCategory == null || !safeEquals(category.getParentCategory(), parentCategory))
                    {
                        haveSameParentCategory = false;
                    }
                }

                if (haveSameParentCategory && category.getType() == categoryType)
                {
                    if (safeEquals(category.getName().toLowerCase(), categoryName.toLowerCase()))
                    {
                        filteredCategories.add(category);
                        break;
                    }
                }
            }

            if (filteredCategories != null && filteredCategories.size() > 0)
            {
                return filteredCategories.get(0);
            }
        }

        return null;
    }

    public Category getCategoryWithMaxAmount(List<Category> categories, List<Double> amounts)
    {
        // amounts must be at least as long as categories and be index-aligned with them. The
        // category at the first index holding the largest amount is returned; with equal amounts,
        // the first one wins.
        if (categories.isEmpty()) { return null; }

        Double maxAmount = null;
        Double minAmount = null;

        for (Double amount : amounts)
        {
            if (maxAmount == null || amount > maxAmount)
            {
                maxAmount = amount;
            }

            if (minAmount == null || amount < minAmount)
            {
                minAmount = amount;
            }
        }

        Category categoryWithMaxAmount = null;
        if (maxAmount != null) categoryWithMaxAmount = categories.get(amounts.indexOf(maxAmount));
        // An empty amounts list falls back to the first category.
        if (categoryWithMaxAmount == null && categories.size() > 0) categoryWithMaxAmount = categories.get(0);
        return categoryWithMaxAmount;
    }

    public CommonSettings getCommonSettings()
    {
        return dataAccessor.getCommonSettings();
    }

    public DataAccessor getCurrentDataAccessor()
    {
        return dataAccessor;
    }

    public Category getExpenseOthersCategory()
    {
        User user = getUser();
        List<Category> rootCategories = user.getRootCategories();
        for(Category rootCategory : rootCategories)
        {
            // GIDs are built from a prefix plus a fixed suffix. With sync, the login or the
            // "<syncUserId>_" prefix is removed before comparing; without sync, the bare suffix or
            // "_"+suffix is accepted. A null sync login throws here.
            if (user.getSyncLogin().length() > 0)
            {
                if (rootCategory.getGID().replace(user.getSyncLogin(),"").equals("064"))
                {
                    return rootCategory;
                }
                else if (user.getSyncUserId() != null && user.getSyncUserId().intValue() > 0)
                {
                    String userIdPrefix = user.getSyncUserId().intValue() + "_";
                    if (rootCategory.getGID().replace(userIdPrefix, "").equals("064"))
                    {
                        return rootCategory;
                    }
                }
            }
            else
            {
                if (rootCategory.getGID().equals("064") || rootCategory.getGID().equals("_" + "064"))
                {
                    return rootCategory;
                }
            }

            // Roots are checked before their descendants, and the first match in root order is
            // returned.
            List<Category> subcategories = rootCategory.allChildCategories();

            for(Category subcategory : subcategories)
            {
                if (user.getSyncLogin().length() > 0)
                {
                    if (subcategory.getGID().replace(user.getSyncLogin(), "").equals("064"))
                    {
                        return subcategory;
                    }
                    else if (user.getSyncUserId() != null && user.getSyncUserId() > 0)
                    {
                        String userIdPrefix = user.getSyncUserId() + "_";
                        if (subcategory.getGID().replace(userIdPrefix, "").equals("064"))
                        {
                            return subcategory;
                        }
                    }
                }
                else
                {
                    if (subcategory.getGID().equals("064" )|| subcategory.getGID().equals("_" + "064"))
                    {
                        return subcategory;
                    }
                }
            }
        }

        return null;
    }

    public AccountGroup getGroupByGroupId(Long groupId)
    {
        return DatabaseLayer.getSharedLayer().getGroupByGroupId(groupId);
    }

    public Category getIncomeOthersCategory()
    {
        User user = getUser();
        List<Category> rootCategories = user.getRootCategories();
        for(Category rootCategory : rootCategories)
        {
            // Same GID matching as getExpenseOthersCategory, with the income suffix.
            if (user.getSyncLogin().length() > 0)
            {
                if (rootCategory.getGID().replace(user.getSyncLogin(), "").equals("002"))
                {
                    return rootCategory;
                }
                else if (user.getSyncUserId() != null && user.getSyncUserId() > 0)
                {
                    String userIdPrefix = user.getSyncUserId() + "_";
                    if (rootCategory.getGID().replace(userIdPrefix, "").equals("002"))
                    {
                        return rootCategory;
                    }
                }
            }
            else
            {
                if (rootCategory.getGID().equals("002") || rootCategory.getGID().equals("_" + "002"))
                {
                    return rootCategory;
                }
            }

            List<Category> subcategories = rootCategory.allChildCategories();

            for(Category subcategory : subcategories)
            {
                if (user.getSyncLogin().length() > 0)
                {
                    if (subcategory.getGID().replace(user.getSyncLogin(), "").equals("002"))
                    {
                        return subcategory;
                    }
                    else if (user.getSyncUserId() != null && user.getSyncUserId() > 0)
                    {
                        String userIdPrefix = user.getSyncUserId() + "_";
                        if (subcategory.getGID().replace(userIdPrefix, "").equals("002"))
                        {
                            return subcategory;
                        }
                    }
                }
                else
                {
                    if (subcategory.getGID().equals("002") || subcategory.getGID().equals("_" + "002"))
                    {
                        return subcategory;
                    }
                }
            }
        }

        return null;
    }

    public User getLocalUser()
    {
        ArrayList<User> allUsers = (ArrayList<User>)dataAccessor.getAllUsers();
        if (allUsers != null)
        {
            for(User user : allUsers)
            {
                // Returns the first user with sync disabled, or null if there is none.
                if (user.getSyncEnabled() == false)
                {
                    return user;
                }
            }
        }

        return null;
    }

    public ArrayList<Date> getMinMaxDatesFromAccounts(List<Account> accounts)
    {
        ArrayList<Date> minMaxDates = new ArrayList<>();
        ArrayList<Transaction> transactionsToCheck = new ArrayList<>();

        // Calendar months are zero-based, so MONTH 1 is February and MONTH 12 rolls over into the
        // next year. These bounds only need to lie far outside any real transaction date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.MONTH, 1);
        cal.set(Calendar.YEAR, 1500);
        Date startData = cal.getTime();

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(new Date());
        cal2.set(Calendar.DATE, 31);
        cal2.set(Calendar.MONTH, 12);
        cal2.set(Calendar.YEAR, 2500);
        Date endData = cal2.getTime();

        for(int i = 0; i < accounts.size(); i++)
        {
            Account ac = (Account)accounts.get(i);
            List<Transaction> trans = ArrayHelper.sortTransactionArray(DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(ac, startData, endData, 3), "date", true);
            // Keeps only the earliest and latest transaction of each account, which is enough to
            // find the overall range.
            if(trans.size()>=1)
            {
                transactionsToCheck.add(trans.get(0));

                if(trans.size() >= 2) transactionsToCheck.add(trans.get(trans.size() - 1));
            }
        }

        List<Transaction> sortedTransactions = ArrayHelper.sortTransactionArray(transactionsToCheck,"date", true);
        if(sortedTransactions.size()>=1)
        {
            minMaxDates.clear();
            Date dateMin = new Date(sortedTransactions.get(0).getDate().getTime());
            minMaxDates.add(dateMin);

            if(sortedTransactions.size()>=2)
            {
                // The 1000 ms padding makes the latest transaction fall inside an end-exclusive
                // range.
                long time = sortedTransactions.get(sortedTransactions.size() -1).getDate().getTime() + 1000L;
                Date dateMax = new Date(time);
                minMaxDates.add(dateMax);
            }
            else
            {
                // With a single transaction, the end is pushed about 27.8 hours later (100000000
                // ms) so the range is not empty.
                long time  = sortedTransactions.get(sortedTransactions.size() -1).getDate().getTime() + 100000000L;
                Date dateMax = new Date(time);
                minMaxDates.add(dateMax);
            }

            return minMaxDates;
        }
        else
        {
            Calendar myCal = Calendar.getInstance();

            // Without transactions the range is today: midnight to 23:59:59, a one-day add and
            // then one second taken off.
            myCal.setTime(DateHelper.timelessDateFromDate(new Date()));
            minMaxDates.add(myCal.getTime());
            myCal.add(Calendar.DAY_OF_WEEK, 1);
            myCal.add(Calendar.SECOND, -1);

            minMaxDates.add(myCal.getTime());
        }

        return minMaxDates;
    }

    public List<Date> getMinMaxDatesFromBudgets(List<Budget> budgets)
    {
        // A null list, or a list holding a single null budget, returns null and not a range.
        if (budgets != null && !(budgets.size() == 1 && budgets.get(0) == null))
        {
            List<Transaction> transactionsToCheck = new ArrayList<>();

            Calendar client = Calendar.getInstance();
            client.set(Calendar.DATE, 1);
            client.set(Calendar.MONTH, 1);
            client.set(Calendar.YEAR, 1500);
            Date startData = client.getTime();

            client = Calendar.getInstance();
            client.set(Calendar.DATE, 31);
            client.set(Calendar.MONTH, 12);
            client.set(Calendar.YEAR, 2500);
            Date endData = client.getTime();

            for(int i = 0; i < budgets.size(); i++)
            {
                List<Account> selectedAccounts = (List<Account>)budgets.get(i).accountsToMonitor();

                for(int j = 0; j < selectedAccounts.size(); j++)
                {
                    Account ac = (Account)selectedAccounts.get(j);
                    List<Transaction> trans = ArrayHelper.sortTransactionArray(DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(ac, startData, endData, 2), "date", true);
                    if(trans.size()>=1)
                    {
                        transactionsToCheck.add(trans.get(0));
                        if(trans.size()>=2) transactionsToCheck.add(trans.get(trans.size()-1));
                    }
                }
            }

            List<Transaction> transactionsToCheckFinal = new ArrayList<Transaction>();
            transactionsToCheckFinal.addAll(ArrayHelper.sortTransactionArray(transactionsToCheck,"date", true));

            if(transactionsToCheckFinal.size()>=1)
            {
                List<Date> minMaxDates = new ArrayList<>();

                // The start is moved back one day (86400000 ms) so the first transaction day is
                // fully included.
                long time = transactionsToCheckFinal.get(0).getDate().getTime() - 86400000L;
                Date fd = new Date(time);
                minMaxDates.add(fd);

                if(transactionsToCheckFinal.size()>=2)
                {
                    long maxDateTime = transactionsToCheckFinal.get(transactionsToCheckFinal.size()-1).getDate().getTime() + 1000L;
                    Date md =new Date(maxDateTime);
                    minMaxDates.add(md);
                }
                else
                {
                    long maxDateTime = transactionsToCheckFinal.get(transactionsToCheckFinal.size()-1).getDate().getTime() + 100000000L;
                    Date md =new Date(maxDateTime);
                    minMaxDates.add(md);
                }

                return minMaxDates;
            }
        }

        return null;
    }

    public List<Date> getMinMaxDatesFromCategories(List<Account> accounts, List<Category> categories, boolean isExpense)
    {
        List<Transaction> transactionsToCheck = new ArrayList<>();

        Calendar c = Calendar.getInstance();
        c.set(Calendar.DATE, 1);
        c.set(Calendar.MONTH, 1);
        c.set(Calendar.YEAR, 1500);
        Date startDate = c.getTime();

        c = Calendar.getInstance();
        c.set(Calendar.DATE, 31);
        c.set(Calendar.MONTH, 12);
        c.set(Calendar.YEAR, 2500);
        Date endDate = c.getTime();

        List<Account> selectedAccounts = accounts;
        // With no accounts given, all accounts of the first category's user are scanned. If
        // accounts is null and categories is empty, the loop throws.
        if ((accounts == null || accounts.isEmpty()) && categories != null && !categories.isEmpty())
        {
            selectedAccounts = categories.get(0).getUser().accountsArray();
        }

        for(int i = 0; i < selectedAccounts.size(); i++)
        {
            Account ac = (Account)selectedAccounts.get(i);
            int settings = 3;


            List<Transaction> trans = ArrayHelper.sortTransactionArray(DatabaseLayer.getSharedLayer().fetchTransactionsFromAccount(ac, startDate, endDate, settings), "date", true);

            for(int j = 0; j < trans.size(); j++)
            {
                Transaction t = (Transaction)trans.get(j);
                List<CategoryAssigment> cas = t.categoriesAssigments();
                for(int n = 0;n < cas.size();n++)
                {
                    CategoryAssigment cat = (CategoryAssigment)cas.get(n);

                    if(categories.contains(cat.getCategory()))
                    {

                        // Only dated transactions strictly before the end bound are kept, and the
                        // amount sign picks expenses (below 0) or income (above 0); zero amounts
                        // are never counted.
                        if(DateHelper.isDateLaterOrSameAsDate(t.getDate(), startDate) && DateHelper.isDateEarlierThanDate(t.getDate(), endDate))
                        {
                            // add transaction if:
                            // * checking Expense category and Transaction is an Expense
                            // * checking Income category and Transaction is an Income
                            if(isExpense == true && t.getAmount() < 0)
                            {
                                // A split transaction with several matching assignments is added
                                // once per assignment; duplicates do not change the min/max.
                                transactionsToCheck.add(t);
                            }
                            else if(isExpense == false && t.getAmount() > 0)
                            {
                                transactionsToCheck.add(t);
                            }
                        }
                    }
                }
            }
        }

        List<Transaction> transactionsToCheckFinal = new ArrayList<Transaction>();
        transactionsToCheckFinal.addAll(ArrayHelper.sortTransactionArray(transactionsToCheck,"date", true));

        if(transactionsToCheckFinal.size()>=1)
        {
            List<Date> minMaxDates = new ArrayList<>();
            Transaction mint = (Transaction)transactionsToCheckFinal.get(0);
            long mintime = mint.getDate().getTime() + -86400000L;
            Date fd = new Date(mintime);

            minMaxDates.add(fd);

            if(transactionsToCheckFinal.size()>=2)
            {
                long maxt = ((Transaction)transactionsToCheckFinal.get(transactionsToCheckFinal.size()-1)).getDate().getTime() + 1000L;
                Date md =new Date(maxt);
                minMaxDates.add(md);
            }
            else
            {
                long maxt = mint.getDate().getTime() + 100000000L;
                Date md =new Date(maxt);
                minMaxDates.add(md);
            }

            return minMaxDates;
        }

        return null;
    }
}
