package com.obdetra.libmoneywiz.Core;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DatabaseLayer {

    public DatabaseCache dbCache = new DatabaseCache();

    /**
     * Removes every TagSTHandlerLink row for the tag from the database and from the cache. Does
     * nothing for a null tag. Errors are logged, not thrown.
     */
    public void deleteAllTagSTHandlerLinksFromTag(Tag tag) {
        if (tag == null) return;
        if (dbCache.arrayCachedTagSTHandlerLinks != null) {
            // The cache is cleared before the delete and again after it. The second pass also runs
            // when the cache was not loaded at first but got loaded while the delete ran.
            dbCache.deleteAllTagSTHandlerLinksFromTag(tag);
        }
        try {
            SQLiteDatabase dbHandler = getCurrentDatabaseHandler(true);
            String deleteQueryString = "tagId=?";
            String[] deleteWithPrimaryKeyQueryParams = new String[] { Long.toString(tag.getId()) };
            dbHandler.delete("TagSTHandlerLink", deleteQueryString, deleteWithPrimaryKeyQueryParams);
            try {
                // This gives other threads a chance at the database during a long run of deletes.
                // A failure here is only logged at debug level, because the delete itself has
                // already run.
                dbHandler.yieldIfContendedSafely();
            } catch (Exception ex) {
                Log.d("DBLayer", "deleteAllTagSTHandlerLinksFromTag: " + ex.toString());
            }
            dbCache.deleteAllTagSTHandlerLinksFromTag(tag);
        } catch (Exception ex) {
            Log.e("DBLayer", "error cleaning database: " + ex.getMessage(), ex);

        } finally {
            unlockDatabase(true);
        }
    }

    /**
     * Same pattern as the TagSTHandlerLink delete, for TagTransactionLink rows keyed by tag.
     */
    public void deleteAllTagTransactionLinksFromTag(Tag tag) {
        if (tag == null) return;
        if (dbCache.arrayCachedTagTransactionLinks != null) {
            dbCache.deleteAllTagTransactionLinksFromTag(tag);
        }
        try {
            SQLiteDatabase dbHandler = getCurrentDatabaseHandler(true);
            String deleteQueryString = "tagId=?";
            String[] deleteWithPrimaryKeyQueryParams = new String[] { Long.toString(tag.getId()) };
            dbHandler.delete("TagTransactionLink", deleteQueryString, deleteWithPrimaryKeyQueryParams);
            try {
                dbHandler.yieldIfContendedSafely();
            } catch (Exception ex) {
                Log.d("DBLayer", "deleteAllTagTransactionLinksFromTag: " + ex.toString());
            }
            dbCache.deleteAllTagTransactionLinksFromTag(tag);
        } catch (Exception ex) {
            Log.e("DBLayer", "error cleaning database: " + ex.getMessage(), ex);

        } finally {
            unlockDatabase(true);
        }
    }

    /**
     * Same as the tag variant but keyed by transaction, so it removes all tag links of one
     * transaction.
     */
    public void deleteAllTagTransactionLinksFromTransaction(Transaction transaction) {
        if (transaction == null) return;
        if (dbCache.arrayCachedTagTransactionLinks != null) {
            dbCache.deleteAllTagTransactionLinksFromTransaction(transaction);
        }
        try {
            SQLiteDatabase dbHandler = getCurrentDatabaseHandler(true);
            String deleteQueryString = "transactionId=?";
            String[] deleteWithPrimaryKeyQueryParams = new String[] { Long.toString(transaction.getId()) };
            dbHandler.delete("TagTransactionLink", deleteQueryString, deleteWithPrimaryKeyQueryParams);
            try {
                dbHandler.yieldIfContendedSafely();
            } catch (Exception ex) {
                Log.d("DBLayer", "deleteAllTagTransactionLinksFromTransaction: " + ex.toString());
            }
            dbCache.deleteAllTagTransactionLinksFromTransaction(transaction);
        } catch (Exception ex) {
            Log.e("DBLayer", "error cleaning database: " + ex.getMessage(), ex);

        } finally {
            unlockDatabase(true);
        }
    }

    /**
     * Removes the TransactionBudgetLink rows whose pastPeriodsBudget column points at this budget.
     * Returns false for a null budget, an unsaved budget with a null id, or a database error.
     * Unlike the tag deletes, the cache is only updated before the delete.
     */
    public boolean deleteBudgetPastPeriodsTransactionsLinks(Budget budget) {
        if (budget == null || budget.getId() == null) { return false; }
        if (dbCache.mapCachedTransactionBudgetLinks != null) {
            dbCache.deletePastPeriodsTransactionsLinksFromBudget(budget);
        }
        boolean result = true;
        try {
            SQLiteDatabase dbHandler = getCurrentDatabaseHandler(true);
            String deleteQueryString = "pastPeriodsBudget =?";
            String[] deleteWithPrimaryKeyQueryParams = new String[] { Long.toString(budget.getId()) };
            dbHandler.delete("TransactionBudgetLink", deleteQueryString, deleteWithPrimaryKeyQueryParams);
            try {
                dbHandler.yieldIfContendedSafely();
            } catch (Exception ex) {
                Log.d("DBLayer", "deleteBudgetPastPeriodsTransactionsLinks: " + ex.toString());
            }

        }catch(Exception ex){
            Log.e("DBLayer", ex.getMessage(), ex);
            result = false;
        }finally {
            unlockDatabase(true);
        }
        return result;
    }


    /**
     * Same as the past-periods variant but matches the budget column, so the two clear different
     * link sets.
     */
    public boolean deleteBudgetTransactionsLinks(Budget budget) {
        if (budget == null || budget.getId() == null) { return false; }
        if (dbCache.mapCachedTransactionBudgetLinks != null) {
            dbCache.deleteTransactionBudgetLinkFromBudget(budget);
        }
        boolean result = true;
        try {
            SQLiteDatabase dbHandler = getCurrentDatabaseHandler(true);
            String deleteQueryString = "budget =?";
            String[] deleteWithPrimaryKeyQueryParams = new String[] { Long.toString(budget.getId()) };
            dbHandler.delete("TransactionBudgetLink", deleteQueryString, deleteWithPrimaryKeyQueryParams);
            try {
                dbHandler.yieldIfContendedSafely();
            } catch (Exception ex) {
                Log.d("DBLayer", "deleteBudgetTransactionsLinks: " + ex.toString());
            }

        }catch(Exception ex){
            Log.e("DBLayer", ex.getMessage(), ex);
            result = false;
        }finally {
            unlockDatabase(true);
        }
        return result;
    }

    /**
     * Wipes everything owned by the user, children before parents. Online accounts go before their
     * bank users, and bank users before their banks.
     */
    public void deleteLocalUserData(User user) {
        if (user == null) return;
        try {
            ObdeTraManager obdeTraManager = ObdeTraManager.sharedManager();
            for (CustomReport r: user.customReports() ) {
                obdeTraManager.deleteCustomReport(r);
            }
            for (OnlineBank ob: user.getOnlineBanks()) {
                for (OnlineBankUser obu: ob.getOnlineUsers()) {
                  for (OnlineBankAccount oba: obu.getOnlineAccounts()) {
                    deleteManagedObject(oba);
                  }
                  deleteManagedObject(obu);
                }
                deleteManagedObject(ob);
            }


            // Budget transfer transactions are deleted before the budgets themselves, while
            // transactionsForBudget can still find them through each budget.
            ArrayList<Transaction> transactions = new ArrayList<Transaction>();
            for (Budget b : user.getBudgets()) {
                for (Transaction t : obdeTraManager.transactionsForBudget(b)) {
                    if (t.getTransactionType().equals("TransferBudgetTransaction"))
                    transactions.add(t);
                }
            }
            obdeTraManager.deleteTransactions(transactions);

            for (Budget b : user.getBudgets()) {
                obdeTraManager.deleteBudget(b);
            }

            for (Account a : user.getAccounts()) {
                obdeTraManager.deleteAccount(a);
            }
            for (AccountGroup a : user.getAccountGroups()) {
                obdeTraManager.deleteAccountGroup(a);
            }
            for (Category a : user.getCategories()) {
                obdeTraManager.deleteCategory(a);
            }
            for (Tag a : user.getTags()) {
                obdeTraManager.deleteTag(a);
            }
            for (Payee a : user.getPayees()) {
                obdeTraManager.deletePayee(a);
            }

            for (CustomFormsOption o : user.getAppSettings().getCustomFormOptions()) {
                deleteManagedObject(o);
            }
            // This runs after the custom form options are gone, so the app settings get configured
            // again without them. Any exception stops the wipe partway, leaving the rest of the
            // data in place, and is only logged.
            user.getAppSettings().configure();
        } catch (Exception ex) {
            Log.e("DBLayer", "error cleaning database: " + ex.getMessage(), ex);
        }
    }

    /**
     * Deletes one row by id from the table named after the object's class, after removing it from
     * the cache. Null input counts as success; any failure returns false and is logged. The write
     * lock is always released in the finally block.
     */
    public boolean deleteManagedObject(Object object) {
        if (object == null) return true;
        boolean result = true;
        StringBuilder tableNameStringBuilder = new StringBuilder(object.getClass().getSimpleName());
        // A class with an empty simple name (anonymous) has no table to delete from, so it counts
        // as success without touching the database.
        if (tableNameStringBuilder.length() == 0) return true;

        // The table name is the class name up to the first '$'
        if (tableNameStringBuilder.indexOf("$") > 0) {
            tableNameStringBuilder.delete(0, tableNameStringBuilder.length());
            // Example: a simple name "Account$1" maps to table "Account". Only a '$' after the
            // first character triggers this, because the test is index > 0.
            tableNameStringBuilder.append(object.getClass().getSimpleName().substring(0, object.getClass().getSimpleName().indexOf("$")));
        }

        try {
            // The cache entry goes first, so the cache no longer holds the object even when the
            // database delete then fails.
            dbCache.deleteCacheObject(object);
            String objectId = idOfObject(tableNameStringBuilder, object);
            SQLiteDatabase dbHandler = getCurrentDatabaseHandler(true);
            String deleteQueryString = "id = ?";
            String[] deleteWithPrimaryKeyQueryParams = new String[] { objectId };
            dbHandler.delete(tableNameStringBuilder.toString(), deleteQueryString, deleteWithPrimaryKeyQueryParams);
            try {
                dbHandler.yieldIfContendedSafely();
            } catch (Exception ex) {
                Log.d("DBLayer", "deleteManagedObject: " + ex.toString());
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
            result = false;
        } finally {
            unlockDatabase(true);
        }

        return result;
    }

    public boolean deleteManagedObjects(List<?> objects) {
        return deleteManagedObjects(objects, true);
    }

    /**
     * The table is taken from the first element's class only, so every element must map to the
     * same table; mixed lists delete ids from the wrong table. Empty or null lists are a no-op
     * that returns true.
     */
    public boolean deleteManagedObjects(List<?> objects, boolean updateCache) {
        if (objects == null || objects.isEmpty()) {return true;}
        boolean result = true;
        StringBuilder tableNameStringBuilder = new StringBuilder(objects.get(0).getClass().getSimpleName());

        // The table name is the class name up to the first '$'
        if (tableNameStringBuilder.indexOf("$") > 0) {
            tableNameStringBuilder.delete(0, tableNameStringBuilder.length());
            tableNameStringBuilder.append(objects.get(0).getClass().getSimpleName().substring(0, objects.get(0).getClass().getSimpleName().indexOf("$")));
        }

        List<String> objectIds = new LinkedList<String>();
        for (Object o : objects) {
            // Passing false leaves cache entries in place, for callers that already updated or
            // will rebuild the cache themselves.
            if (updateCache) {
                dbCache.deleteCacheObject(o);
            }
            String objectId = idOfObject(tableNameStringBuilder, o);
            objectIds.add(objectId);
        }
        try {
            SQLiteDatabase dbHandler = getCurrentDatabaseHandler(true);
            String deleteQueryFormat = "id in (%s)";
            // Ids are joined straight into the SQL text rather than bound, so this relies on
            // idOfObject returning plain numeric ids. Example: ids 3, 7, 9 give "id in (3,7,9)".
            String deleteQueryCondition = StringsHelper.implode(objectIds, ",");
            String deleteQueryString = String.format(Locale.getDefault(), deleteQueryFormat, deleteQueryCondition);
            // No bound arguments are passed, because the ids are already inside the where clause.
            String[] deleteWithPrimaryKeyQueryParams = null;
            dbHandler.delete(tableNameStringBuilder.toString(), deleteQueryString, deleteWithPrimaryKeyQueryParams);
            try {
                dbHandler.yieldIfContendedSafely();
            } catch (Exception ex) {
                Log.d("DBLayer", "deleteManagedObjects: " + ex.toString());
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
            result = false;
        } finally {
            unlockDatabase(true);
        }

        return result;
    }

    public void deleteWithdrawTransactionsFromRefundTransaction(Transaction refundTransaction) {
        if (refundTransaction == null) {return;}
        for (WithdrawRefundTransactionLink wrtLink : getWithdrawRefundTransactionLinkByTransactionRefund(refundTransaction)) {
            deleteManagedObject(wrtLink);
        }
    }

    public void deleteWithdrawTransactionsFromRefundTransactionType2(Transaction withdrawTransaction) {
        if (withdrawTransaction == null) {return;}
        for (WithdrawRefundTransactionLink wrtLink : getWithdrawRefundTransactionLinkByTransactionWithdraw(withdrawTransaction)) {
            deleteManagedObject(wrtLink);
        }
    }

    /**
     * Removes CategoryAssigment rows whose category is null or no longer exists in the category
     * table.
     */
    public void deteleWrongCategoryAssigment(){
        try {
            // This takes the handler and unlock with false even though it writes, unlike the other
            // deletes, which use true.
            SQLiteDatabase dbHandler = getCurrentDatabaseHandler(false);
            String query = "delete from CategoryAssigment where category is null or category not in (select id from category)";
            dbHandler.execSQL(query);
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            unlockDatabase(false);
        }
    }

    /**
     * When the account group cache is loaded, the answer comes only from the cache, even if it
     * returns null. Otherwise the first matching row is returned, or null if there is none or an
     * error occurs. A null user throws before the try block.
     */
    public AccountGroup fetchAccountGroupById(Long objectId, User user) {
        if (dbCache.arrayCachedAccountGroups != null) {
            return dbCache.fetchAccountGroupById(objectId, user);
        }

        Cursor queryCursor = null;
        AccountGroup result = null;
        try {
            String tableName = "AccountGroup";
            String[] columns = null;
            String selection = "id=? and user=?";
            String[] selectionArgs = new String[] { Long.toString(objectId), Long.toString(user.getId()) };
            String groupBy = null;
            String having = null;
            String orderBy = null;

            queryCursor = customQuery(getCurrentDatabaseHandler(false), tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
            while (queryCursor.moveToNext()) {
                result = getAccountGroupFromCursor(queryCursor);
                break; // Only one object should be returned
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (queryCursor != null && !queryCursor.isClosed()) {
                queryCursor.close();
            }
            unlockDatabase(false);
        }
        return result;
    }

    /**
     * The name match in SQL is case-sensitive, unlike the GID lookup. The first row wins if
     * several groups share a name.
     */
    public AccountGroup fetchAccountGroupWithName(String accountGroupName, User user) {
        if (dbCache.arrayCachedAccountGroups != null) {
            return dbCache.fetchAccountGroupWithName(accountGroupName, user);
        }

        Cursor queryCursor = null;
        AccountGroup result = null;
        try {
            String tableName = "AccountGroup";
            String[] columns = null;
            String selection = "user=? and name=?";
            String[] selectionArgs = new String[] { Long.toString(user.getId()), accountGroupName };
            String groupBy = null;
            String having = null;
            String orderBy = null;

            queryCursor = customQuery(getCurrentDatabaseHandler(false), tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
            while (queryCursor.moveToNext()) {
                result = getAccountGroupFromCursor(queryCursor);
                break; // Only one object should be returned
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (queryCursor != null && !queryCursor.isClosed()) {
                queryCursor.close();
            }
            unlockDatabase(false);
        }
        return result;
    }

    /**
     * Always returns a list; on a database error it holds whatever rows were read before the
     * failure.
     */
    public ArrayList<AccountGroup> fetchAccountGroupsForUser(User user) {
        if (dbCache.arrayCachedAccountGroups != null) {
            return dbCache.fetchAccountGroupsForUser(user);
        }

        Cursor queryCursor = null;
        ArrayList<AccountGroup> result = new ArrayList<AccountGroup>();
        try {
            String tableName = "AccountGroup";
            String[] columns = null;
            String selection = "user=?";
            String[] selectionArgs = new String[] { Long.toString(user.getId()) };
            String groupBy = null;
            String having = null;
            String orderBy = null;

            queryCursor = customQuery(getCurrentDatabaseHandler(false), tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
            while (queryCursor.moveToNext()) {
                AccountGroup group = getAccountGroupFromCursor(queryCursor);
                result.add(group);
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (queryCursor != null && !queryCursor.isClosed()) {
                queryCursor.close();
            }
            unlockDatabase(false);
        }
        return result;
    }

    /**
     * Returns true if the account has at least one transaction. A query error returns false.
     */
    public boolean fetchAccountsHaveTransactions(Account account) {
        if (dbCache.arrayCachedTransactions != null) {
            return (dbCache.getTransactionsForAccount(account.getId()).size() > 0 ? true : false);
        }

        Cursor queryCursor = null;
        long transactionsCount = 0;
        try {
            String tableName = "Transactions";
            String[] columns = { "count(id)" };
            String selection = "account=?";
            String[] selectionArgs = new String[] { Long.toString(account.getId()) };
            String groupBy = null;
            String having = null;
            String orderBy = null;
            queryCursor = customQuery(getCurrentDatabaseHandler(false), tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
            while (queryCursor.moveToNext()) {
                transactionsCount = queryCursor.getInt(0);
                break;
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (queryCursor != null && !queryCursor.isClosed()) {
                queryCursor.close();
            }
            unlockDatabase(false);
        }
        return transactionsCount > 0;
    }

    /**
     * Collects every stored object, type by type. Payment plans and investment holdings are
     * fetched for the same account list that is added here.
     */
    public List<Object> fetchAllObjects() {
        List<Object> all = new ArrayList<Object>();
        all.addAll(getAllAppSettings());
        all.addAll(getCommonSettings());
        all.addAll(getAllUsers());
        all.addAll(getAllCategories());
        List<Account> accounts = getAccounts();
        all.addAll(accounts);
        all.addAll(getPaymentPlansForAccounts(accounts));
        all.addAll(getAllInvestmentHoldingsForAccounts(accounts));
        all.addAll(getAllAccountGroups());
        all.addAll(getBudgets());
        all.addAll(getStringHistoryItems());
        all.addAll(getWithdrawRefundTransactionLinks());
        all.addAll(getAllPayees());
        all.addAll(getAllTransactions());
        all.addAll(getAccountBudgetLinks());
        all.addAll(getScheduledTransactionHandlers());
        all.addAll(getCategoryAssigments());
        all.addAll(getTransactionBudgetLinks());
        all.addAll(getSyncCommands());
        all.addAll(getAllCustomFormsOptions());
        all.addAll(getAllCreditCards());
        all.addAll(getAllOnlineBankAccounts());
        all.addAll(getAllOnlineBanks());
        all.addAll(getAllOnlineBankUsers());
        all.addAll(getAllImages());
        all.addAll(getAllTags());
        all.addAll(getAllTagSTHandlerLinks());
        all.addAll(getAllTagTransactionLinks());
        all.addAll(getAllInvestmentHoldings());
        return all;
    }

    /**
     * GIDs are matched case-insensitively in SQL. Null or empty input returns null without
     * touching the database.
     */
    public Category fetchCategoryWithGID(String gid){
        if (gid == null) return null;
        if (gid.length() <= 0) return null;

        Cursor queryCursor = null;
        Category result = null;
        try {
            // The handler is taken before the cache check so that the finally block's unlock
            // always pairs with it, even on the early cache return.
            SQLiteDatabase dbHandler = getCurrentDatabaseHandler(false);

            if (dbCache.arrayCachedCategories != null) {
                result = dbCache.getCategoryWithGID(gid);
                return result;
            }


            String tableName = "Category";
            String[] columns = null;
            String selection = "lower(GID)=lower(?)";
            String[] selectionArgs = new String[] { gid };
            String groupBy = null;
            String having = null;
            String orderBy = null;

            queryCursor = customQuery(dbHandler, tableName, columns, selection,
                    selectionArgs, groupBy, having, orderBy);
            while (queryCursor.moveToNext()) {
                result = getCategoryFromCursor(queryCursor);
                break; // Only one object should be returned
            }

        } catch (Exception ex) {
            Log.e("DBLayer", "fetchSyncObjectWithGID" + ex.getMessage(), ex);
        } finally {
            if (queryCursor != null) queryCursor.close();
            unlockDatabase(false);
        }
        return result;
    }

    /**
     * An account counts as active if it has a transaction dated within the last 10 days. Dates are
     * compared as epoch milliseconds; with the clock at 1,000,000,000,000 ms the cutoff is
     * 1,000,000,000,000 minus 864,000,000 ms.
     */
    public boolean fetchIsAccountActive(Account account) {
        if (dbCache.arrayCachedTransactions != null) {
            return dbCache.fetchIsAccountActive(account.getId());
        }

        Cursor queryCursor = null;
        long inactivePeriodDays = 10;
        long transactionsCount = 0;
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.add(Calendar.DAY_OF_MONTH, (int)(-inactivePeriodDays));
            String tableName = "Transactions";
            String[] columns = { "count(id)" };
            String selection = "date>=? and account=?";
            String[] selectionArgs = new String[] { Long.toString(c.getTime().getTime()), Long.toString(account.getId()) };
            String groupBy = null;
            String having = null;
            String orderBy = null;
            queryCursor = customQuery(getCurrentDatabaseHandler(false), tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
            while (queryCursor.moveToNext()) {
                transactionsCount = queryCursor.getInt(0);
                break;
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (queryCursor != null && !queryCursor.isClosed()) {
                queryCursor.close();
            }
            unlockDatabase(false);
        }
        return transactionsCount > 0;
    }
}
