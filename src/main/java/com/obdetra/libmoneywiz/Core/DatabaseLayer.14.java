package com.obdetra.libmoneywiz.Core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import java.util.ArrayList;
import java.util.List;

/**
 * Each lookup first checks whether the matching dbCache array is non-null and, if so, answers from
 * the cache without touching the database. Otherwise it queries through customQuery, swallows and
 * logs any exception, and returns an empty list, null or 0 in its place. A caller therefore cannot
 * tell "no rows" from "query failed".
 */
public class DatabaseLayer {

    /**
     * The cache is public and non-null from construction. Each method switches to the cache only
     * when that method's own array field is non-null.
     */
    public DatabaseCache dbCache = new DatabaseCache();


    /**
     * Returns the exchange transactions whose toInvestmentHoldingId equals the holding's id,
     * ordered by id ascending. A null holding or null id yields an empty list before any cache or
     * database access.
     */
    public ArrayList<Transaction> getExchangeTransactionsToInvestmentHolding(InvestmentHolding holding)
    {
        if (holding == null || holding.getId() == null)
            return new ArrayList<Transaction>();

        if (dbCache.arrayCachedTransactions != null)
            return dbCache.getExchangeTransactionsToInvestmentHolding(holding.getId());

        ArrayList<Transaction> result = new ArrayList<Transaction>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            // The false passed here matches the unlockDatabase(false) in finally. Every method
            // below keeps that pairing, so the release happens even when the query throws.
            db = getCurrentDatabaseHandler(false);

            String table = "Transactions";
            String [] whereArgs = {Long.toString(holding.getId().longValue())};
            String where = "toInvestmentHoldingId=?";
            String order = "id asc";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, order);

            while (cursor.moveToNext()) {
                result.add(getTransactionFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            // The cursor stays null if getting the handler or running the query threw, hence the
            // null check before closing.
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Returns the group with the given id, or null when no row matches or the query fails. The
     * cache path runs before any null check.
     */
    public AccountGroup getGroupByGroupId(Long groupId) {
        if(dbCache.arrayCachedAccountGroups != null)
            return dbCache.getGroupByGroupId(groupId);

        Cursor cursor = null;
        AccountGroup accountGroup = null;

        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);

            String whereClause = "id=?";
            // A null groupId throws here on unboxing. That exception is caught and logged, and the
            // method returns null.
            String[] whereArgs = {Long.toString(groupId)};
            String table = "AccountGroup";
            cursor = customQuery(db, table, null,
                    whereClause, whereArgs,
                    null, null, null);

            if (cursor.moveToNext()) {
                accountGroup = getAccountGroupFromCursor(cursor);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            unlockDatabase(false);
        }
        return accountGroup;
    }

    /**
     * Lists the transaction's images ordered by id ascending. The transaction is passed to the
     * cache whole, but the database path needs a non-null id.
     */
    public List<Image> getImagesForTransaction(Transaction transaction)
    {
        if (dbCache.arrayCachedImages != null)
            return dbCache.getImagesForTransaction(transaction);

        ArrayList<Image> result = new ArrayList<Image>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "Image";
            String [] whereArgs = {Long.toString(transaction.getId().longValue())};
            String where = "transactionid=?";
            String order = "id asc";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, order);

            while (cursor.moveToNext()) {
                result.add(getImageFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Returns images whose imageUrlStr matches any of the given URLs. A null or empty list returns
     * early, which also keeps the query from being built as "in ()", invalid SQL.
     */
    public ArrayList<Image> getImagesForURLs(ArrayList<String> urls)
    {
        if  (urls == null || urls.isEmpty())    return new ArrayList<Image>();

        if (dbCache.arrayCachedImages != null)
            return dbCache.getImagesForURLs(urls);

        ArrayList<Image> result = new ArrayList<Image>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "Image";
            // one placeholder per URL
            String [] whereArgs = urls.toArray(new String[urls.size()]);
            // Builds one "?" per URL so the count matches whereArgs. For example, three URLs give
            // "imageUrlStr in (?,?,?)". Duplicate URLs just repeat a value and do not duplicate
            // rows.
            List<String> qParams = new ArrayList<String>();
            for (int i = 0; i < urls.size(); i++) {
                qParams.add("?");
            }
            String where = String.format("imageUrlStr in (%s)", StringsHelper.implode(qParams, ","));
            String order = "id asc";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, order);

            while (cursor.moveToNext()) {
                result.add(getImageFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Returns only top-level custom form options, those with a null parent, that belong to the
     * given settings, ordered by id.
     */
    public ArrayList<CustomFormsOption> getMainCustomFormOptions(AppSettings appSettings)
    {
        if (dbCache.arrayCachedCustomFormsOptions != null)
            return dbCache.getMainCustomFormOptions(appSettings);

        ArrayList<CustomFormsOption> result = new ArrayList<CustomFormsOption>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "CustomFormsOption";
            String [] whereArgs = {Long.toString(appSettings.getId().longValue())};
            String where = "parent is null and appSettingsId=?";
            String order = "id asc";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, order);

            while (cursor.moveToNext()) {
                result.add(getCustomFormsOptionFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Fetches every column of every row only to read getCount(). This method has no cache path, so
     * it always hits the database. It returns 0 on failure.
     */
    public int getNoTotalRegisteredTransactions()
    {
        int count = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "Transactions";

            cursor = customQuery(db, table, null,
                    null, null,
                    null, null, null);

            // getCount() here is the total row count in Transactions, because no where clause was
            // given.
            count = cursor.getCount();
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return count;
    }

    /**
     * Counts direct children only. A category nested two levels below is not counted.
     */
    public int getNumberOfChildCategoriesOf(Category category)
    {
        if (category == null)
            return 0;

        if (dbCache.arrayCachedCategories != null)
            return dbCache.getNumberOfChildCategoriesOf(category.getId());

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "Category";
            // count(*) always yields exactly one row, so moveToNext succeeds whenever the query
            // itself succeeds.
            String [] columns = {"count(*)"};
            String [] whereArgs = {Long.toString(category.getId())};
            String where = "parentCategory=?";
            // An order clause has no effect on a single aggregate row.
            String order = "id asc";

            cursor = customQuery(db, table, columns,
                    where, whereArgs,
                    null, null, order);

            if (cursor.moveToNext()) {
                // The finally block still runs after this return, so the cursor is closed and the
                // database unlocked.
                return cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return 0;
    }

    /**
     * Counts images for the transaction straight from the database, ignoring the image cache even
     * when it is loaded. A null transaction or id is caught and returns 0.
     */
    public int getNumberOfImagesForTransaction(Transaction transaction)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "Image";
            String [] columns = {"count(id)"};
            String [] whereArgs = {Long.toString(transaction.getId().longValue())};
            String where = "transactionid=?";

            cursor = customQuery(db, table, columns,
                    where, whereArgs,
                    null, null, null);

            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return 0;
    }

    /**
     * Size of the budget-link list. The result depends on getTransactionBudgetLinkByBudget,
     * including its cache use and its handling of null.
     */
    public int getNumberOfTransactionsForBudget(Budget budget)
    {
        return getTransactionBudgetLinkByBudget(budget).size();
    }

    /**
     * Returns null for an account without a linked online bank account.
     */
    public OnlineBankAccount getOnlineBankAccountForMWAccount(Account mwAccount)
    {
        // A null mwAccount is not filtered out here. It reaches the cache, or on the database path
        // fails on the id lookup and is caught, which returns null.
        if ((mwAccount != null && mwAccount.getOnlineBankAccountId() == null))
            return null;

        if (dbCache.arrayCachedOnlineBankAccounts != null)
            return dbCache.getOnlineBankAccountForMWAccount(mwAccount);

        OnlineBankAccount result = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "OnlineBankAccount";
            // getOnlineBankAccountId() is unboxed to a long here. It is non-null at this point
            // whenever mwAccount is non-null.
            String[] whereArgs = {Long.toString(mwAccount.getOnlineBankAccountId())};
            String where = "id =?";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, null);

            if (cursor.moveToNext())
            {
                result = getOnlineBankAccountFromCursor(cursor);
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Counts online bank accounts owned by the user. A null id gives 0.
     */
    public int getOnlineBankAccountsCountForOnlineBankUserId(Long onlineBankUserId)
    {
        if (onlineBankUserId == null)
            return 0;

        if (dbCache.arrayCachedOnlineBankAccounts != null)
            return dbCache.getOnlineBankAccountsCountForOnlineBankUserId(onlineBankUserId);

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "OnlineBankAccount";
            String[] columns = {"count(*)"};
            String[] whereArgs = {Long.toString(onlineBankUserId.longValue())};
            String where = "onlineBankUserId =?";

            cursor = customQuery(db, table, columns,
                    where, whereArgs,
                    null, null, null);

            if (cursor.moveToNext())
            {
                return cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return 0;
    }

    public ArrayList<OnlineBankAccount> getOnlineBankAccountsForOnlineBankUserId(Long onlineBankUserId)
    {
        if (onlineBankUserId == null)
            return new ArrayList<OnlineBankAccount>();

        if (dbCache.arrayCachedOnlineBankAccounts != null)
            return dbCache.getOnlineBankAccountsForOnlineBankUserId(onlineBankUserId);

        ArrayList<OnlineBankAccount> result = new ArrayList<OnlineBankAccount>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "OnlineBankAccount";
            String[] whereArgs = {Long.toString(onlineBankUserId.longValue())};
            String where = "onlineBankUserId =?";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, null);

            while (cursor.moveToNext())
            {
                result.add(getOnlineBankAccountFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Returns the online bank accounts linked to the given accounts through
     * Account.onlineBankAccountId. Accounts with no link produce no row, because the join is
     * inner.
     */
    public ArrayList<OnlineBankAccount> getOnlineBankAccounts_forAccounts(List<Account> accounts)
    {
        if (accounts == null)
            return new ArrayList<OnlineBankAccount>();

        if (dbCache.arrayCachedOnlineBankAccounts != null)
            return dbCache.getOnlineBankAccounts_forAccounts(accounts);

        ArrayList<OnlineBankAccount> result = new ArrayList<OnlineBankAccount>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            // The join keeps only OnlineBankAccount columns through "oba.*", so
            // getOnlineBankAccountFromCursor sees the same column set as a plain table query.
            String table = "OnlineBankAccount oba inner join Account a on oba.id=a.onlineBankAccountId";
            String[] columns = {"oba.*"};
            // An empty list is not returned early as it is in getImagesForURLs, so it produces
            // "a.id in ()". Any resulting exception is caught and the method returns an empty
            // list.
            String[] whereArgs = new String[accounts.size()];
            List<String> qParams = new ArrayList<String>();

            for (int i = 0; i < accounts.size(); i++) {
                // Unboxing a null account id throws. The whole query is then abandoned and an
                // empty list returned.
                whereArgs[i] = Long.toString(accounts.get(i).getId());
                qParams.add("?");
            }

            String where = String.format("a.id in (%s)", StringsHelper.implode(qParams, ","));

            cursor = customQuery(db, table, columns,
                    where, whereArgs,
                    null, null, null);

            while (cursor.moveToNext())
            {
                result.add(getOnlineBankAccountFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Returns the bank with this id, or null for a null id, no match, or a query failure.
     */
    public OnlineBank getOnlineBankById(Long id)
    {
        if (id == null)
            return null;

        if (dbCache.arrayCachedOnlineBanks != null)
            return dbCache.getOnlineBankById(id);

        OnlineBank result = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "OnlineBank";
            String[] whereArgs = {Long.toString(id.longValue())};
            String where = "id =?";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, null);

            if (cursor.moveToNext())
            {
                result = getOnlineBankFromCursor(cursor);
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * There is no null guard here. A null id goes to the cache as-is, or throws on unboxing in the
     * database path, where it is caught and null is returned.
     */
    public OnlineBankUser getOnlineBankUserForId(Long id)
    {
        if (dbCache.arrayCachedOnlineBankUsers != null)
            return dbCache.getOnlineBankUserForId(id);

        OnlineBankUser result = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "OnlineBankUser";
            String[] whereArgs = {Long.toString(id.longValue())};
            String where = "id =?";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, null);

            if (cursor.moveToNext())
            {
                result = getOnlineBankUserFromCursor(cursor);
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Lists the banks with the given userId. A null userId fails on the database path and returns
     * an empty list.
     */
    public ArrayList<OnlineBank> getOnlineBanksByUserId(Long userId)
    {
        if (dbCache.arrayCachedOnlineBanks != null)
            return dbCache.getOnlineBanksByUserId(userId);

        ArrayList<OnlineBank> result = new ArrayList<OnlineBank>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "OnlineBank";
            String[] whereArgs = {Long.toString(userId.longValue())};
            String where = "userId =?";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, null);

            while (cursor.moveToNext())
            {
                result.add(getOnlineBankFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }



}
