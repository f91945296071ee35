package com.obdetra.libmoneywiz.Core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Utils.Log;

/**
 * Data-access layer for the sync objects. Lookups go through the in-memory DatabaseCache where it
 * has been loaded and fall back to SQLite where it has not.
 */
public class DatabaseLayer {

    public DatabaseCache dbCache = new DatabaseCache();

    /*
     * Looks up a sync object by its global ID, checking the in-memory caches first and
     * then querying each table in turn until a match is found.
     */
    public Object fetchSyncObjectWithGID(final String gid)
    {
        // A null or empty GID returns null at once, so no handle is taken and no query runs.
        if (gid == null || gid.length() <= 0)
            return null;

        Cursor c = null;
        Object resultObject = null;
        // dbLocked is passed by value and never reassigned, so the same false value reaches both
        // getCurrentDatabaseHandler and unlockDatabase in finally.
        boolean dbLocked = false;
        try
        {
            SQLiteDatabase dbHandler = getCurrentDatabaseHandler(dbLocked);

            // When a cache array exists, the cache answer is final for that table. A cache miss
            // does not fall back to the database, so a row missing from a loaded cache is not
            // found here. The database is queried only when the array is null.
            if (dbCache.arrayCachedAccounts != null) {
                Account account = dbCache.getAccountByGID(gid);
                if (account != null)
                {
                    resultObject = account;
                }
            } else {
                // lower() on both sides makes the match case-insensitive, so "AbC" and "abc" find
                // the same row. Only the first matching row is read.
                c = customQuery(dbHandler, "Account", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getAccountFromCursor(c);
                }
            }

            // Each cursor is closed and set to null before the next block may reassign c. This
            // keeps only one cursor open at a time and leaves finally nothing to close on the
            // normal path.
            if (c != null)
            {
                c.close();
                c = null;
            }

            // Every later block also requires resultObject == null. Once a match is found, no
            // further cache lookup or query runs, and the remaining close checks see a null
            // cursor.
            if (dbCache.arrayCachedAccountGroups != null && resultObject == null)
            {
                AccountGroup accGroup = dbCache.getAccountGroupByGID(gid);
                if (accGroup != null)
                {
                    resultObject = accGroup;
                }
            } else if (resultObject == null) {
                c = customQuery(dbHandler, "AccountGroup", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getAccountGroupFromCursor(c);
                }
            }

            if (c != null)
            {
                c.close();
                c = null;
            }

            if (dbCache.arrayCachedAppSettings != null && resultObject == null) {
                AppSettings appSettings = dbCache.getAppSettingsByGID(gid);
                if (appSettings != null)
                {
                    resultObject = appSettings;
                }
            } else if (resultObject == null) {
                c = customQuery(dbHandler, "AppSettings", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getAppSettingsFromCursor(c);
                }
            }

            if (c != null)
            {
                c.close();
                c = null;
            }

            if (dbCache.arrayCachedBudgets != null && resultObject == null) {
                Budget bdgtObject = dbCache.getBudgetByGID(gid);
                if (bdgtObject != null)
                {
                    resultObject = bdgtObject;
                }
            } else if (resultObject == null) {
                c = customQuery(dbHandler, "Budget", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getBudgetFromCursor(c);
                }
            }

            if (c != null)
            {
                c.close();
                c = null;
            }

            if (dbCache.arrayCachedCategories != null && resultObject == null) {
                Category categObject = dbCache.getCategoryWithGID(gid);
                if (categObject != null)
                {
                    resultObject = categObject;
                }
            } else if (resultObject == null) {
                c = customQuery(dbHandler, "Category", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getCategoryFromCursor(c);
                }
            }

            if (c != null)
            {
                c.close();
                c = null;
            }

            if (dbCache.arrayCachedPayees != null && resultObject == null) {
                Payee payObject = dbCache.getPayeeWithGID(gid);
                if (payObject != null)
                {
                    resultObject = payObject;
                }
            } else if (resultObject == null) {
                c = customQuery(dbHandler, "Payee", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getPayeeFromCursor(c);
                }
            }

            if (c != null)
            {
                c.close();
                c = null;
            }

            // CustomReport has no cache path, so it is always read from the database when nothing
            // earlier matched.
            if (resultObject == null) {
                c = customQuery(dbHandler, "CustomReport", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getCustomReportFromCursor(c);
                }
            }

            if (c != null)
            {
                c.close();
                c = null;
            }

            if (dbCache.arrayCachedScheduledTransactionHandlers != null && resultObject == null)
            {
                ScheduledTransactionHandler stHandlerObject = dbCache.getScheduledTransactionHandlerByGID(gid);
                if (stHandlerObject != null)
                {
                    resultObject = stHandlerObject;
                }
            } else if (resultObject == null) {
                c = customQuery(dbHandler, "ScheduledTransactionHandler", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getScheduledTransactionHandlerFromCursor(c);
                }
            }

            if (c != null)
            {
                c.close();
                c = null;
            }

            if (dbCache.arrayCachedTransactions != null && resultObject == null) {
                Transaction transObject = dbCache.getTransactionByGID(gid);
                if (transObject != null)
                {
                    resultObject = transObject;
                }
            } else if (resultObject == null) {
                // The table is named "Transactions", not "Transaction". The search string must
                // keep this name.
                c = customQuery(dbHandler, "Transactions", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getTransactionFromCursor(c);
                }
            }

            if (c != null) {
                c.close();
                c = null;
            }

            if (dbCache.arrayCachedCreditCards != null && resultObject == null)
            {
                CreditCard crCardObject = dbCache.getCreditCardByGID(gid);
                if (crCardObject != null)
                {
                    resultObject = crCardObject;
                }
            } else if (resultObject == null) {
                c = customQuery(dbHandler, "CreditCard", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getCreditCardFromCursor(c);
                }
            }

            if (c != null) {
                c.close();
                c = null;
            }

            if (dbCache.arrayCachedOnlineBanks != null && resultObject == null)
            {
                OnlineBank obObject = dbCache.getOnlineBankByGID(gid);
                if (obObject != null)
                {
                    resultObject = obObject;
                }
            } else if (resultObject == null) {
                c = customQuery(dbHandler, "OnlineBank", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getOnlineBankFromCursor(c);
                }
            }

            if (c != null) {
                c.close();
                c = null;
            }

            if (dbCache.arrayCachedOnlineBankUsers != null && resultObject == null)
            {
                OnlineBankUser obUserObject = dbCache.getOnlineBankUserByGID(gid);
                if (obUserObject != null)
                {
                    resultObject = obUserObject;
                }
            } else if (resultObject == null) {
                c = customQuery(dbHandler, "OnlineBankUser", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getOnlineBankUserFromCursor(c);
                }
            }

            if (c != null) {
                c.close();
                c = null;
            }

            if (dbCache.arrayCachedOnlineBankAccounts != null && resultObject == null)
            {
                OnlineBankAccount obankAccObject = dbCache.getOnlineBankAccountByGID(gid);
                if (obankAccObject != null)
                {
                    resultObject = obankAccObject;
                }
            } else if (resultObject == null) {
                c = customQuery(dbHandler, "OnlineBankAccount", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getOnlineBankAccountFromCursor(c);
                }
            }

            if (c != null) {
                c.close();
                c = null;
            }
            if (c != null) {
                c.close();
                c = null;
            }

            // PaymentPlan and PaymentPlanItem, like CustomReport, are looked up only in the
            // database.
            if (resultObject == null) {
                c = customQuery(dbHandler, "PaymentPlan", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getPaymentPlanFromCursor(c);
                }
            }

            if (c != null)
            {
                c.close();
                c = null;
            }

            if (resultObject == null) {
                c = customQuery(dbHandler, "PaymentPlanItem", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getPaymentPlanItemFromCursor(c);
                }
            }

            if (c != null)
            {
                c.close();
                c = null;
            }

            if (dbCache.arrayCachedTags != null && resultObject == null)
            {
                Tag tagObject = dbCache.getTagByGID(gid);
                if (tagObject != null)
                {
                    resultObject = tagObject;
                }
            } else if (resultObject == null) {
                c = customQuery(dbHandler, "Tag", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getTagFromCursor(c);
                }
            }

            if (c != null)
            {
                c.close();
                c = null;
            }

            if (dbCache.arrayCachedInvestmentHoldings != null && resultObject == null)
            {
                InvestmentHolding invHoldingObject = dbCache.getInvestmentHoldingByGID(gid);
                if (invHoldingObject != null)
                {
                    resultObject = invHoldingObject;
                }
            } else if (resultObject == null) {
                c = customQuery(dbHandler, "InvestmentHolding", null, "lower(GID)=lower(?)", new String[] { gid }, null, null, null);
                if (c.moveToNext()) {
                    resultObject = getInvestmentHoldingFromCursor(c);
                }
            }

            if (c != null)
            {
                c.close();
                c = null;
            }
        }
        catch(Exception ex)
        {
            Log.e("DBLayer", "fetchSyncObjectWithGID: " + ex.getMessage(), ex);
            return null;
        }
        finally
        {
            // Covers the exception path, where a cursor may still be open when a query or mapper
            // throws.
            if (c != null)
                c.close();
            // Runs on every exit after the early GID check, including the error return, so the
            // unlock pairs with getCurrentDatabaseHandler.
            unlockDatabase(dbLocked);
        }
        return resultObject;
    }

}
