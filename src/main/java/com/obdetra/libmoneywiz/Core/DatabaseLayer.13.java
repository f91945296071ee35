package com.obdetra.libmoneywiz.Core;
import android.database.Cursor;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Utils.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * Read side of the data layer: each lookup answers from dbCache when the matching cache collection
 * is non-null, otherwise it queries the database and closes the cursor and unlocks in finally.
 * Query failures are logged, not thrown.
 */
public class DatabaseLayer {
    public DatabaseCache dbCache = new DatabaseCache();

    public List<CategoryAssigment> getCategoryAssigmentForStringHistoryItem(StringHistoryItem inItem) {
        // The category assignment cache counts as loaded only once mapCachedCategoryAssigments is
        // non-null; from then on the database is not read again here, so rows written without
        // updating the cache stay invisible.
        if (this.dbCache.mapCachedCategoryAssigments != null) {
            return this.dbCache.getCategoryAssigmentForStringHistoryItem(inItem.getId());
        }
        ArrayList<CategoryAssigment> aList = new ArrayList();
        Cursor cursor = null;
        try {
            // Ordered by id so callers get assignments in insertion order. A failed query yields
            // an empty list, which callers cannot tell apart from "no assignments".
            cursor = customQuery(getCurrentDatabaseHandler(false), "CategoryAssigment", null, "stringHistoryItem=?", new String[]{Long.toString(inItem.getId().longValue())}, null, null, "id asc");
            while (cursor.moveToNext()) {
                aList.add(getCategoryAssigmentFromCursor(cursor));
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // unlockDatabase(false) sits in finally so it runs on success, on an exception and on
            // early return, pairing with getCurrentDatabaseHandler(false); moving it out of
            // finally would leave the read lock held after a failure.
            unlockDatabase(false);
        }
        return aList;
    }

    /**
     * Builds the full list just to count it; with the cache loaded this costs no database access.
     */
    public int getCategoryAssigmentForStringHistoryItemCount(StringHistoryItem inItem) {
        return getCategoryAssigmentForStringHistoryItem(inItem).size();
    }

    public List<CategoryAssigment> getCategoryAssigmentForTransaction(Long inTransactionId) {
        if (this.dbCache.mapCachedCategoryAssigments != null) {
            return this.dbCache.getCategoryAssigmentForTransaction(inTransactionId);
        }
        ArrayList<CategoryAssigment> aList = new ArrayList();
        Cursor cursor = null;
        try {
            // Ordered by assigmentNumber so split assignments of a transaction come back in their
            // defined sequence, not by row id.
            cursor = customQuery(getCurrentDatabaseHandler(false), "CategoryAssigment", null, "transactionid=?", new String[]{Long.toString(inTransactionId.longValue())}, null, null, "assigmentNumber asc");
            while (cursor.moveToNext()) {
                aList.add(getCategoryAssigmentFromCursor(cursor));
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }
        return aList;
    }

    /**
     * The only assignment read that fills the cache: a successful full load installs the list in
     * dbCache, and every assignment lookup after that is served from memory.
     */
    public List<CategoryAssigment> getCategoryAssigments() {
        if (this.dbCache.mapCachedCategoryAssigments != null) {
            return this.dbCache.getAllCategoryAssigments();
        }
        Cursor cursor = null;
        try {
            // Grouped by owner columns so assignments belonging to the same budget, report,
            // scheduled transaction, history item or transaction are adjacent.
            cursor = customQuery(getCurrentDatabaseHandler(false), "CategoryAssigment", null, null, null, null, null, "budget, reportTransaction, scheduledTransaction, stringHistoryItem, transactionid");
            ArrayList<CategoryAssigment> aList = new ArrayList();
            while (cursor.moveToNext()) {
                aList.add(getCategoryAssigmentFromCursor(cursor));
            }
            this.dbCache.addAllCategoryAssigments(aList);
            return aList;
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
            // Unlike the per-item lookups, a failure here returns null rather than an empty list,
            // and nothing is cached, so the next call retries the query.
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }
    }

    /**
     * A null gid returns null before touching cache or database. With several rows sharing a GID,
     * the lowest id wins because of the "id asc" order.
     */
    public Category getCategoryWithGID(String gid) {
        if (gid == null) {
            return null;
        }
        if (this.dbCache.arrayCachedCategories != null) {
            return this.dbCache.getCategoryWithGID(gid);
        }
        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "Category", null, "GID=?", new String[]{gid}, null, null, "id asc");
            if (cursor.moveToNext()) {
                return getCategoryFromCursor(cursor);
            }
            return null;
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }
    }

    /**
     * Null id short-circuits to null; the cache path is used whenever arrayCachedCategories is
     * non-null.
     */
    public Category getCategoryWithId(Long inId) {
        if (inId == null) {
            return null;
        }
        if (this.dbCache.arrayCachedCategories != null) {
            return this.dbCache.getCategoryWithId(inId);
        }
        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "Category", null, "id=?", new String[]{Long.toString(inId.longValue())}, null, null, "id asc");
            if (cursor.moveToNext()) {
                return getCategoryFromCursor(cursor);
            }
            return null;
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }
    }

    /**
     * inCategory and its id must be non-null on both paths; only direct children are returned, not
     * deeper descendants.
     */
    public List<Category> getChildCategoriesOf(Category inCategory) {
        if (this.dbCache.arrayCachedCategories != null) {
            return this.dbCache.getChildCategoriesOf(inCategory.getId());
        }
        ArrayList<Category> aList = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "Category", null, "parentCategory=?", new String[]{Long.toString(inCategory.getId().longValue())}, null, null, "id asc");
            while (cursor.moveToNext()) {
                aList.add(getCategoryFromCursor(cursor));
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }
        return aList;
    }

    /**
     * Returns the cached list object itself, so callers that modify it change the cache.
     */
    public List<CommonSettings> getCommonSettings() {
        if (this.dbCache.arrayCachedCommonSettings != null) {
            return this.dbCache.arrayCachedCommonSettings;
        }
        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "CommonSettings", null, null, null, null, null, "id asc");
            ArrayList<CommonSettings> aList = new ArrayList();
            while (cursor.moveToNext()) {
                aList.add(getCommonSettingsFromCursor(cursor));
            }
            // Only a successful read is cached; after a failure null is returned and the next call
            // queries again.
            this.dbCache.addAllCommonSettings(aList);
            return aList;
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }
    }

    /**
     * Read failures give an empty or partial list, never null.
     */
    public List<CreditCard> getCreditCards() {
        if (this.dbCache.arrayCachedCreditCards != null) {
            return this.dbCache.getCreditCards();
        }
        ArrayList<CreditCard> aList = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "CreditCard", null, null, null, null, null, "displayOrder asc");
            while (cursor.moveToNext()) {
                aList.add(getCreditCardFromCursor(cursor));
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }
        return aList;
    }

    /**
     * A null account gives a fresh empty list. This lookup never consults the cache, so it always
     * reflects the database.
     */
    public List<CreditCard> getCreditCardsByAccount(Account inAccount) {
        if (inAccount == null) {
            return new ArrayList();
        }
        ArrayList<CreditCard> aList = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "CreditCard", null, "account=?", new String[]{Long.toString(inAccount.getId().longValue())}, null, null, "displayOrder asc");
            while (cursor.moveToNext()) {
                aList.add(getCreditCardFromCursor(cursor));
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }
        return aList;
    }

    public ArrayList<CustomFormsOption> getCustomFormOptionsChildren(CustomFormsOption inCustomFormsOption) {
        if (this.dbCache.arrayCachedCustomFormsOptions != null) {
            return this.dbCache.getCustomFormOptionsChildren(inCustomFormsOption);
        }
        ArrayList<CustomFormsOption> aList = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "CustomFormsOption", null, "parent=?", new String[]{Long.toString(inCustomFormsOption.getId().longValue())}, null, null, "id asc");
            while (cursor.moveToNext()) {
                aList.add(getCustomFormsOptionFromCursor(cursor));
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }
        return aList;
    }

    /**
     * Counts rows only. A failed query returns 0, which looks the same as having no options.
     */
    public int getCustomFormOptionsCount(AppSettings inAppSettins) {
        if (this.dbCache.arrayCachedCustomFormsOptions != null) {
            return this.dbCache.getCustomFormOptionsCount(inAppSettins);
        }
        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "CustomFormsOption", null, "appSettingsId=?", new String[]{Long.toString(inAppSettins.getId().longValue())}, null, null, "id asc");
            return cursor.getCount();
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
            return 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }
    }

    public CustomFormsOption getCustomFormsOptionForOption(String inOption, AppSettings inAppSettings) {
        if (this.dbCache.arrayCachedCustomFormsOptions != null) {
            return this.dbCache.getCustomFormsOptionForOption(inOption, inAppSettings);
        }
        Cursor cursor = null;
        CustomFormsOption aCustomFormsOption = null;
        try {
            // No ordering is given, so if several rows match, which one is returned is up to the
            // database. inOption is bound as a parameter, not built into the SQL.
            cursor = customQuery(getCurrentDatabaseHandler(false), "CustomFormsOption", null, "optionName=? and appSettingsId=?", new String[]{inOption, Long.toString(inAppSettings.getId().longValue())}, null, null, null);
            if (cursor.moveToNext()) {
                aCustomFormsOption = getCustomFormsOptionFromCursor(cursor);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }
        return aCustomFormsOption;
    }

    public CustomFormsOption getCustomFormsOptionParent(CustomFormsOption inCustomFormsOption) {
        // The parent check comes first so root options return null without a cache lookup or
        // query.
        if (inCustomFormsOption.getParentId() == null) {
            return null;
        }
        if (this.dbCache.arrayCachedCustomFormsOptions != null) {
            return this.dbCache.getCustomFormsOptionParent(inCustomFormsOption);
        }
        Cursor cursor = null;
        CustomFormsOption aCustomFormsOption = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "CustomFormsOption", null, "id=?", new String[]{Long.toString(inCustomFormsOption.getParentId().longValue())}, null, null, "id asc");
            if (cursor.moveToNext()) {
                aCustomFormsOption = getCustomFormsOptionFromCursor(cursor);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }
        return aCustomFormsOption;
    }

    public ArrayList<Transaction> getExchangeTransactionsFromInvestmentHolding(InvestmentHolding holding) {
        // A null holding or an unsaved holding with no id yields an empty list instead of a query
        // with a null argument.
        if (holding == null || holding.getId() == null) {
            return new ArrayList();
        }
        if (this.dbCache.arrayCachedTransactions != null) {
            // Served from the transaction cache when it is loaded; only transactions whose
            // fromInvestmentHoldingId matches are returned.
            return this.dbCache.getExchangeTransactionsFromInvestmentHolding(holding.getId());
        }
        ArrayList<Transaction> aList = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "Transactions", null, "fromInvestmentHoldingId=?", new String[]{Long.toString(holding.getId().longValue())}, null, null, "id asc");
            while (cursor.moveToNext()) {
                aList.add(getTransactionFromCursor(cursor));
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            unlockDatabase(false);
        }
        return aList;
    }
}
