package com.obdetra.libmoneywiz.Core;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Utils.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * Every reader checks its cache field first and only queries the database when that field is null.
 * A cache hit returns before any database handle is taken, so no unlock is needed on that path.
 */
public class DatabaseLayer
{
    public DatabaseCache dbCache = new DatabaseCache();
    
	public List<OnlineBankUser> getAllOnlineBankUsers()
	{		
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedOnlineBankUsers!=null)
			return dbCache.arrayCachedOnlineBankUsers;
		
		List<OnlineBankUser> arrayCategories = new ArrayList<OnlineBankUser>(); 
		Cursor c = null;
		
		try
		{
			// The false passed here matches the unlockDatabase(false) in the finally block, which
			// runs on every path after this point.
			SQLiteDatabase db = getCurrentDatabaseHandler(false);
			c = customQuery(db, "OnlineBankUser", null, null, null, null, null, "id asc");
			
			while(c.moveToNext())
				arrayCategories.add(getOnlineBankUserFromCursor(c));
			
			// Save in the cache array
			dbCache.addAllOnlineBankUsers(arrayCategories);
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			// This also runs when the handler or the query throws, so it must tolerate being
			// called without a successful query.
			unlockDatabase(false);
		}
		
		return arrayCategories;
	}
	
	public List<OnlineBank> getAllOnlineBanks()
	{
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedOnlineBanks!=null)
			return dbCache.arrayCachedOnlineBanks;
		
		List<OnlineBank> arrayCategories = new ArrayList<OnlineBank>(); 
		Cursor c = null;
		
		try
		{
			SQLiteDatabase db = getCurrentDatabaseHandler(false);
			c = customQuery(db, "OnlineBank", null, null, null, null, null, "id asc");
			
			while(c.moveToNext())
				arrayCategories.add(getOnlineBankFromCursor(c));
			
			// Save in the cache array
			dbCache.addAllOnlineBanks(arrayCategories);
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategories;
	}
	
	public List<Transaction> getAllTransactions()
	{		
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedTransactions!=null)
			return dbCache.arrayCachedTransactions;
		
		List<Transaction> arrayCategories = new ArrayList<Transaction>(); 
		Cursor c = null;
		
		try
		{
			SQLiteDatabase db = getCurrentDatabaseHandler(false);
			c = customQuery(db, "Transactions", null, null, null, null, null, "id asc");
			
			while(c.moveToNext())
				arrayCategories.add(getTransactionFromCursor(c));
			
			// Save in the cache array
			dbCache.addAllTransactions(arrayCategories);
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategories;
	}
	
	public List<User> getAllUsers()
	{
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedUsers!=null)
			return dbCache.arrayCachedUsers;		
		
		List<User> arrayCategories = new ArrayList<User>(); 
		Cursor c = null;
		
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "User", null, null, null, null, null, "id asc");
			
			while(c.moveToNext())
				arrayCategories.add(getUserFromCursor(c));
			
			// Save in the cache array
			dbCache.addAllUsers(arrayCategories);
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategories;
	}
	
	public AppSettings getAppSettings(User user)
	{
		// Once any settings are cached, the database is not consulted, so a user with no cached
		// entry gets whatever the cache lookup returns. A null user throws here, before the try
		// block.
		if(dbCache.arrayCachedAppSettings!=null)
			return dbCache.getAppSettingsByUser(user.getId());
		
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "AppSettings", null, "user=?", new String[]{Long.toString(user.getId())}, null, null, "id asc");
			ArrayList<AppSettings> arrayAppSettings = new ArrayList<AppSettings>();
			
			while(c.moveToNext())
				arrayAppSettings.add(getAppSettingsFromCursor(c));
			
			// Only the first row by ascending id is used if a user has several settings rows.
			if(arrayAppSettings.size()>0)
				return arrayAppSettings.get(0);
			else
				return null;
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return null;
	}
	
	public Budget getBudgetById(Long budgetId)
	{
		// A null id returns null without touching the cache or the database.
		if(budgetId==null)
			return null;
		
		if(dbCache.arrayCachedBudgets!=null)
			return dbCache.getBudgetById(budgetId);
		
		Cursor c = null;
		try
		{
			// Ordering by name does not matter when matching a single id.
			c = customQuery(getCurrentDatabaseHandler(false), "Budget", null, "id=?", new String[]{Long.toString(budgetId)}, null, null, "name asc");
			ArrayList<Budget> arrayBudgets = new ArrayList<Budget>();
			
			while(c.moveToNext())
				arrayBudgets.add(getBudgetFromCursor(c));
			
			if(arrayBudgets.size()>0)
				return arrayBudgets.get(0);
			else
				return null;
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return null;
	}
	
	public List<Transaction> getBudgetTransactions(Budget budget)
	{
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();
		
		if(budget == null)
			return transactions;
		
		// The cache path needs both the account-budget links and the transactions. If either is
		// missing, the join below is used.
		if(dbCache.mapCachedAccountBudgetLinks!=null && dbCache.arrayCachedTransactions!=null)
			return dbCache.getBudgetTransactions(budget);
		
		Cursor c = null;
		try
		{
			// Only t.* is selected, so the cursor holds Transactions columns alone, as
			// getTransactionFromCursor reads them. A transaction appears once per matching link
			// row, so an account linked twice to the same budget yields duplicates.
			c = customQuery(getCurrentDatabaseHandler(false), 
                    "AccountBudgetLink abl inner join Transactions t on t.account = abl.account", 
                    new String[] {"t.*"}, 
                    "abl.budget = ?", 
                    new String[] { Long.toString(budget.getId()) }, 
                    null, null, 
                    "t.id asc");
			
			while(c.moveToNext())
				transactions.add(getTransactionFromCursor(c));
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return transactions;
	}
	
	public List<Budget> getBudgets()
	{
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedBudgets!=null)
			return dbCache.arrayCachedBudgets;		
		
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "Budget", null, null, null, null, null, "name asc");
			ArrayList<Budget> arrayBudgets = new ArrayList<Budget>();
			while(c.moveToNext())
				arrayBudgets.add(getBudgetFromCursor(c));
			
			// Save in the cache array
			dbCache.addAllBudgets(arrayBudgets);
			
			return arrayBudgets;
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		// Unlike the other list readers, this returns null rather than an empty list when the
		// query fails.
		return null;
	}
	
	public int getBudgetsCountForUser(User u)
	{		
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedBudgets!=null)
			return dbCache.getBudgetsForUser(u.getId()).size();
		
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "Budget", new String[] {"count(*)"}, "user=?", new String[]{Long.toString(u.getId())}, null, null, null);

			// count(*) without grouping yields exactly one row, so the else branch is a guard
			// only.
			if(c.moveToNext())
				return c.getInt(0);
			else
				return 0;
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return 0;
	}
	
	public List<Budget> getBudgetsForUser(User u)
	{
		// A null user returns an empty list, whereas getCategoriesForUser has no such check and
		// throws.
		if(u==null)
			return new ArrayList<Budget>();
		
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedBudgets!=null)
			return dbCache.getBudgetsForUser(u.getId());
		
		ArrayList<Budget> arrayBudgets = new ArrayList<Budget>();
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "Budget", null, "user=?", new String[]{Long.toString(u.getId())}, null, null, "name asc");
			
			while(c.moveToNext())
				arrayBudgets.add(getBudgetFromCursor(c));
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayBudgets;
	}
	
	public List<Category> getCategoriesForUser(User u)
	{
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedCategories!=null)
			return dbCache.getCategoriesForUser(u.getId());
		
		// Get categories from db
		Cursor c = null;
		ArrayList<Category> arrayCategories = new ArrayList<Category> ();
		
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "Category", null, "user=?", new String[]{Long.toString(u.getId())}, null, null, "id asc");
			
			while(c.moveToNext())
			{
				arrayCategories.add(getCategoryFromCursor(c));
			}
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategories;
	}
	
	public List<Long> getCategoriesIDsForTransaction(Transaction t)
	{
		Cursor c = null;
		List<Long> arrCategoryIDs = new ArrayList<Long>();
		
		try
		{
			// This always queries the database and never uses the category-assignment cache.
			c = customQuery(getCurrentDatabaseHandler(false), "CategoryAssigment", null, "transactionid = ?", new String[]{Long.toString(t.getId())}, null, null, "category asc");
			
			while(c.moveToNext())
			{
				// Column index 3 is read as the category id, so this depends on the
				// CategoryAssigment column order.
				arrCategoryIDs.add(c.getLong(3));
			}
			
			return arrCategoryIDs;
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		// Reached only after an exception, so callers get null on failure but an empty list when
		// there are no rows.
		return null;
	}
	
	public int getCategoryAssigmentCountForTransaction(Long transactionId)
	{
		// The size is taken directly, so a null list from getCategoryAssigmentForTransaction would
		// throw here.
		List<CategoryAssigment> arrayCategoryAssigments = getCategoryAssigmentForTransaction(transactionId);
		return arrayCategoryAssigments.size();
	}
	
	public List<CategoryAssigment> getCategoryAssigmentForBudget(Budget budget)
	{		
		// Do we have this info in the cache ?
		if(dbCache.mapCachedCategoryAssigments!=null)
			return dbCache.getCategoryAssigmentForBudget(budget.getId());
		
		List<CategoryAssigment> arrayCategoryAssigments = new ArrayList<CategoryAssigment>(); 
		
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "CategoryAssigment", null, "budget=?", new String[]{Long.toString(budget.getId())}, null, null, "id asc");
			while(c.moveToNext())
				arrayCategoryAssigments.add(getCategoryAssigmentFromCursor(c));
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategoryAssigments;
	}
	
	public List<CategoryAssigment> getCategoryAssigmentForCategory(Category category)
	{		
		// Do we have this info in the cache ?
		if(dbCache.mapCachedCategoryAssigments!=null)
			return dbCache.getCategoryAssigmentForCategory(category.getId());
		
		List<CategoryAssigment> arrayCategoryAssigments = new ArrayList<CategoryAssigment>(); 
		
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "CategoryAssigment", null, "category=?", new String[]{Long.toString(category.getId())}, null, null, "id asc");
			while(c.moveToNext())
				arrayCategoryAssigments.add(getCategoryAssigmentFromCursor(c));
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategoryAssigments;
	}
	
	public List<CategoryAssigment> getCategoryAssigmentForScheduledTransactionHandler(ScheduledTransactionHandler schTransaction)
	{		
		// Do we have this info in the cache ?
		if(dbCache.mapCachedCategoryAssigments!=null)
			return dbCache.getCategoryAssigmentForScheduledTransactionHandler(schTransaction.getId());
		
		List<CategoryAssigment> arrayCategoryAssigments = new ArrayList<CategoryAssigment>(); 
		
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "CategoryAssigment", null, "scheduledTransaction=?", new String[]{Long.toString(schTransaction.getId())}, null, null, "id asc");
			while(c.moveToNext())
				arrayCategoryAssigments.add(getCategoryAssigmentFromCursor(c));
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategoryAssigments;
	}
	
}
