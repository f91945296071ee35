package com.obdetra.libmoneywiz.Core;
import android.database.Cursor;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Utils.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * Each read method checks the matching DatabaseCache array first and queries the database only
 * while that array is null; several of them fill the cache from the full result so later calls
 * skip the query.
 */
public class DatabaseLayer {

    public DatabaseCache dbCache = new DatabaseCache();


    public Account getAccountByPaymentPlanId(Long paymentPlanId) {
        if (paymentPlanId == null)
            return null;
        if (dbCache.arrayCachedAccounts != null)
            return dbCache.getAccountByPaymentPlanId(paymentPlanId);

        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "Account", null,
                    "paymentPlanId=?", new String[]{Long.toString(paymentPlanId)}, null, null, null);

            // Only the first matching row is used; any further accounts with the same payment plan
            // id are ignored.
            if (cursor.moveToNext()) {
                Account resultAccount = getAccountFromCursor(cursor);
                return resultAccount;
            }
            return null;
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // The finally block runs on every exit, including the early return of a found row and
            // a caught exception, so the cursor is closed and the database unlocked exactly once
            // per query.
            unlockDatabase(false);
        }

        return null;
    }

    public Account getAccountForOnlineBankAccount(OnlineBankAccount onlineBankAccount) {
        if (dbCache.arrayCachedAccounts != null) {
            return dbCache.getAccountForOnlineBankAccount(onlineBankAccount);
        }

        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "Account", null,
                    "onlineBankAccountId = ?", new String[]{Long.toString(onlineBankAccount.getId())}, null, null, "id asc");
            if (cursor.moveToNext()) {
                Account resultAccount = getAccountFromCursor(cursor);
                return resultAccount;
            }
            return null;
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }

        return null;
    }

    public AccountGroup getAccountGroupForAccount(Account account) {
        if (dbCache.arrayCachedAccountGroups != null) {
            return dbCache.getAccountGroupForAccount(account);
        }

        Cursor cursor = null;
        try {
            // Looks up the group by the account's groupId; a group id with no matching row gives
            // null.
            cursor = customQuery(getCurrentDatabaseHandler(false), "AccountGroup", null, "id=?", new String[]{Long.toString(account.getGroupId())}, null, null, null);
            if (cursor.moveToNext()) {
                AccountGroup resultAccountGroup = getAccountGroupFromCursor(cursor);
                return resultAccountGroup;
            }
            return null;
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }

        return null;
    }

    /**
     * Searches the user's loaded groups in memory, with no database query. A group whose GID is
     * null never matches, so a null gid argument returns null.
     */
    public AccountGroup getAccountGroupWithGID(String gid, User user) {
        for (AccountGroup accountGroup : user.getAccountGroups()) {
            if (accountGroup.getGID() != null && accountGroup.getGID().equals(gid))
                return accountGroup;
        }

        return null;
    }

    public List<AccountGroup> getAccountGroupsByUser(User user) {
        // A null user gives an empty list instead of null, so callers can iterate the result
        // directly.
        if (user == null) {
            return new ArrayList<AccountGroup>();
        }

        if (dbCache.arrayCachedAccountGroups != null) {
            return dbCache.fetchAccountGroupsForUser(user);
        }

        List<AccountGroup> result = new ArrayList<AccountGroup>();

        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "AccountGroup", null, "user=?", new String[]{Long.toString(user.getId())}, null, null, "displayOrder asc");
            while (cursor.moveToNext()) {
                AccountGroup resultAccountGroup = getAccountGroupFromCursor(cursor);
                result.add(resultAccountGroup);
            }

        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Same in-memory search as getAccountGroupWithGID, over the user's accounts.
     */
    public Account getAccountWithGID(String gid, User user) {
        for (Account account : user.getAccounts()) {
            if (account.getGID() != null && account.getGID().equals(gid))
                return account;
        }

        return null;
    }

    public List<Account> getAccounts() {
        if (dbCache.arrayCachedAccounts != null) {
            // The cached list itself is returned, not a copy, so a caller that changes it changes
            // the cache for every later caller.
            return dbCache.arrayCachedAccounts;
        }

        List<Account> result = null;
        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "Account", null, null, null, null, null, "groupId asc, displayOrder asc");
            result = new ArrayList<Account>();
            while (cursor.moveToNext()) {
                Account resultAccount = getAccountFromCursor(cursor);
                result.add(resultAccount);
            }
            // The full account list goes into the cache, so from now on every account lookup in
            // this class (by user, payment plan or online bank account) is answered from the
            // cache.
            dbCache.addAllAccounts(result);
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
            // On failure this returns null rather than an empty list, and the cache is left
            // unfilled, so the next call queries again.
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }

        return result;
    }

    public List<Account> getAccountsByUser(User user) {
        // A null user gives an empty list, matching getAccountGroupsByUser.
        if (user == null) {
            return new ArrayList<Account>();
        }

        if (dbCache.arrayCachedAccounts != null) {
            return dbCache.getAccountsByUser(user.getId());
        }

        List<Account> result = new ArrayList<Account>();
        Cursor cursor = null;
        try {
            // Sorting by groupId and then displayOrder keeps the accounts of each group together,
            // in their display order.
            cursor = customQuery(getCurrentDatabaseHandler(false), "Account", null, "user=?", new String[]{Long.toString(user.getId())}, null, null, "groupId asc, displayOrder asc");
            while (cursor.moveToNext()) {
                Account resultAccount = getAccountFromCursor(cursor);
                result.add(resultAccount);
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }

        return result;
    }

    public ArrayList<AccountGroup> getAllAccountGroups() {
        if (dbCache.arrayCachedAccountGroups != null) {
            // Unlike the other cached getters, this returns a fresh copy, so a caller may change
            // the list without touching the cache.
            return new ArrayList<AccountGroup>(dbCache.arrayCachedAccountGroups);
        }

        ArrayList<AccountGroup> result = null;
        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "AccountGroup", null, null, null, null, null, "id asc");
            result = new ArrayList<AccountGroup>();
            while (cursor.moveToNext()) {
                AccountGroup resultAccountGroup = getAccountGroupFromCursor(cursor);
                result.add(resultAccountGroup);
            }
            dbCache.addAllAccountGroups(result);
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
            // As in getAccounts, a failure returns null and leaves the cache unfilled so the next
            // call retries the query.
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }

        return result;
    }

    public List<AppSettings> getAllAppSettings() {
        if (dbCache.arrayCachedAppSettings != null)
            return dbCache.arrayCachedAppSettings;


        List<AppSettings> result = new ArrayList<AppSettings>();
        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "AppSettings", null, null, null, null, null, "id asc");
            while (cursor.moveToNext()) {
                AppSettings resultAppSettings = getAppSettingsFromCursor(cursor);
                result.add(resultAppSettings);
            }
            // The list is cached even when it is empty, so a table with no rows is not queried
            // again.
            dbCache.addAllAppSettings(result);
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }

        return result;
    }

    public List<Category> getAllCategories() {
        if (dbCache.arrayCachedCategories != null)
            return dbCache.arrayCachedCategories;

        List<Category> result = new ArrayList<Category>();

        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "Category", null, null, null, null, null, "id asc");
            while (cursor.moveToNext()) {
                Category resultCategory = getCategoryFromCursor(cursor);
                result.add(resultCategory);
            }
            dbCache.addAllCategories(result);
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }

        return result;
    }

    public ArrayList<CustomFormsOption> getAllCustomFormOptions(AppSettings appSettings) {
        // Once the options cache is filled, options are taken from it for the given settings;
        // otherwise only rows whose appSettingsId matches are read, and nothing is added to the
        // cache.
        if (dbCache.arrayCachedCustomFormsOptions != null)
            return dbCache.getAllCustomFormsOptions(appSettings);

        ArrayList<CustomFormsOption> result = new ArrayList<CustomFormsOption>();

        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "CustomFormsOption", null, "appSettingsId=?", new String[]{Long.toString(appSettings.getId())}, null, null, "id asc");
            while (cursor.moveToNext()) {
                CustomFormsOption resultCustomFormsOption = getCustomFormsOptionFromCursor(cursor);
                result.add(resultCustomFormsOption);
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }

        return result;
    }

    public List<Image> getAllImages() {
        if (dbCache.arrayCachedImages != null)
            return dbCache.arrayCachedImages;
        List<Image> result = new ArrayList<Image>();

        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "Image", null, null, null, null, null, "id asc");
            while (cursor.moveToNext()) {
                Image resultImage = getImageFromCursor(cursor);
                result.add(resultImage);
            }
            dbCache.addAllImages(result);
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Gathers holdings only from accounts whose type is "InvestmentAccount"; other accounts add
     * nothing. A null list gives an empty result.
     */
    public ArrayList<InvestmentHolding> getAllInvestmentHoldingsForAccounts(List<Account> accountsArray) {
        if (accountsArray == null)
            return new ArrayList<InvestmentHolding>();

        ArrayList<InvestmentHolding> allHoldings = new ArrayList<InvestmentHolding>();

        try {
            ArrayList<Long> result = new ArrayList<Long>();
            ArrayList<Long> result2 = new ArrayList<Long>();

            for (int i = 0; i < accountsArray.size(); i++) {
                Account a = accountsArray.get(i);
                if (a.getAccountType().equals("InvestmentAccount")) {
                    allHoldings.addAll(investmentHoldingForAccount(a));
                }
            }

        } catch (Exception ex) {
            // An exception partway through ends the loop early, so the holdings already gathered
            // are still returned.
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            unlockDatabase(false);
        }

        return allHoldings;
    }

    /**
     * The cached list itself is returned, as in getAccounts, so changes by a caller reach the
     * cache.
     */
    public List<OnlineBankAccount> getAllOnlineBankAccounts() {
        if (dbCache.arrayCachedOnlineBankAccounts != null) {
            return dbCache.arrayCachedOnlineBankAccounts;
        }

        List<OnlineBankAccount> result = new ArrayList<OnlineBankAccount>();

        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "OnlineBankAccount", null, null, null, null, null, "id asc");
            while (cursor.moveToNext()) {
                OnlineBankAccount resultOnlineBankAccount = getOnlineBankAccountFromCursor(cursor);
                result.add(resultOnlineBankAccount);
            }
            dbCache.addAllOnlineBankAccounts(result);
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }

        return result;
    }

    public int getAllOnlineBankAccountsCount(Long userRowId) {
        int result = 0;
        Cursor cursor = null;
        try {
            // Counts the online bank accounts that belong to the user by joining each
            // OnlineBankAccount through its OnlineBankUser to the OnlineBank that carries the
            // userId.
            cursor = customQuery(getCurrentDatabaseHandler(false), "OnlineBank ob inner join OnlineBankUser obu on obu.onlineBankId = ob.id inner join OnlineBankAccount oba on oba.onlineBankUserId = obu.id", new String[]{"count(*)"}, "ob.userId =?", new String[]{Long.toString(userRowId)}, null, null, null);
            if (cursor.moveToNext()) {
                // count(*) always gives one row, so the result is 0 when the user has no online
                // accounts and also when the query fails.
                result = cursor.getInt(0);
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }

        return result;
    }

}
