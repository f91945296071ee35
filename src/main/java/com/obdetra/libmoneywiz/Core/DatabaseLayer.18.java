package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Utils.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseLayer {
    public DatabaseCache dbCache = new DatabaseCache();

    /**
     * Returns null for a null id, when no row matches, or when the query fails. Once users are
     * cached, the cache answers instead.
     */
    public User getUserWithId(Long userId) {
        if (userId == null)
            return null;

        if (dbCache.arrayCachedUsers != null)
            return dbCache.getUserWithId(userId);

        Cursor c = null;
        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            c = customQuery(db, "User", null,
                    "id=?", new String[]{Long.toString(userId)},
                    null, null, "id asc");

            List<User> result = new java.util.ArrayList<User>();

            while (c.moveToNext()) {
                User item = getUserFromCursor(c);

                result.add(item);
            }

            // The id is unique, so at most one row is expected. Only the first row is returned.
            if (result.size() > 0)
                return result.get(0);
            else
                return null;
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            // The database lock is released on every path, including early returns and exceptions,
            // because this runs in finally.
            unlockDatabase(false);
        }

        return null;
    }
    public void handleBadTransferWithdrawTransaction() {
        SQLiteDatabase db = getCurrentDatabaseHandler(true);

        // Every TransferWithdrawTransaction row gets its recipientTransaction rewritten from the
        // deposit row whose senderTransaction points back at it, and senderTransaction is cleared.
        // If no such deposit exists, the subquery yields null, so recipientTransaction becomes
        // null for that withdraw row.
        String sql = "update "
                + "Transactions"
                + " \nset recipientTransaction = (select old.id from "
                + "Transactions"
                + " old where old.senderTransaction=id and transactionType='TransferDepositTransaction'), senderTransaction=null"
                + "\nwhere transactionType='TransferWithdrawTransaction'";
        db.execSQL(sql);
    }
    public void handleDuplicateTransactionBudgetLinks() {
        SQLiteDatabase db = getCurrentDatabaseHandler(true);
        // The first subquery matches rows that share both budget and transactionid with another
        // row. Grouping collapses them, so only one id per group comes back from SQLite.
        String where = " id in (select id from "
                + "TransactionBudgetLink"
                + " group by budget, transactionid having count(budget) > 1";
        where += " union select id from "
                + "TransactionBudgetLink"
                + " group by pastPeriodsBudget, transactionid having count(pastPeriodsBudget) > 1)";
        // Deletion goes by the ids the grouped subqueries return, so some rows in each duplicate
        // group are removed rather than every matching row.
        db.delete("TransactionBudgetLink", where, null);
    }
    public void handleEmptyAccountBudgetLinks() {
        SQLiteDatabase db = getCurrentDatabaseHandler(true);
        // Links whose account row no longer exists are removed. This runs before the budget check,
        // but the two deletes do not depend on each other's order.
        db.delete(
                "AccountBudgetLink",
                "account"
                        + " not in (select id from "
                        + "account" + ")", null);
        db.delete(
                "AccountBudgetLink",
                "budget" + " not in (select id from "
                        + "budget" + ")", null);
    }
    public void handleEmptyStringHistoryItems() {
        SQLiteDatabase db = getCurrentDatabaseHandler(true);
        String where = null;
        String[] whereArgs = null;

        ContentValues values = new ContentValues();
        values.putNull("payee");
        // A reference stored as 0 is turned into a real null before the empty-string rows are
        // deleted below. The same reset is repeated for each lookup column.
        db.update("StringHistoryItem", values, "payee" + "=0", null);
        // The same ContentValues object is reused, so it must be cleared before each column.
        // Otherwise earlier nulled columns would be written again under the next where clause.
        values.clear();
        values.putNull("appSettingsLastUsedDepositHistoryString");
        db.update("StringHistoryItem", values, "appSettingsLastUsedDepositHistoryString" + "=0", null);
        values.clear();
        values.putNull("appSettingsLastUsedReconcileHistoryString");
        db.update("StringHistoryItem", values, "appSettingsLastUsedReconcileHistoryString" + "=0", null);
        values.clear();
        values.putNull("appSettingsLastUsedTransferHistoryString");
        db.update("StringHistoryItem", values, "appSettingsLastUsedTransferHistoryString" + "=0", null);
        values.clear();
        values.putNull("appSettingsLastUsedWithdrawHistoryString");
        db.update("StringHistoryItem", values, "appSettingsLastUsedWithdrawHistoryString" + "=0", null);
        values.clear();
        values.putNull("appSettingsLastUsedBudgetTransferHistoryString");
        db.update("StringHistoryItem", values, "appSettingsLastUsedBudgetTransferHistoryString" + "=0", null);

        where = "string" + " is null or "
                + "string" + "=\"\"";
        db.delete("StringHistoryItem", where, whereArgs);
    }
    public void handleEmptyPayees() {
        SQLiteDatabase db = getCurrentDatabaseHandler(true);
        // Names that are empty after trimming count as empty, so a payee named only with spaces is
        // also collected and removed.
        String where = "trim(" + "name" + ")=\"\"";
        List<Payee> payees = new java.util.ArrayList<Payee>();
        Cursor c = null;

        try {
            // The empty payees are read into memory first, so their ids can be cleared from every
            // referencing table before the payee rows themselves are deleted.
            c = customQuery(db, "Payee", null, where,
                    null, null, null, "id" + " asc");

            while (c.moveToNext()) {
                Payee item = getPayeeFromCursor(c);
                payees.add(item);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        ContentValues values = new ContentValues();
        values.putNull("payee");
        ContentValues linksValues = new ContentValues();
        linksValues.putNull("payeeId");

        // Every table that refers to a payee is set to null for each collected id. PaymentPlan
        // stores the reference under payeeId, so it gets its own ContentValues.
        for (Payee payee : payees) {
            db.update("Transactions", values,
                    "payee" + "=?",
                    new String[]{Long.toString(payee.getId())});
            db.update("ScheduledTransactionHandler", values,
                    "payee" + "=?",
                    new String[]{Long.toString(payee.getId())});
            db.update("PaymentPlan", linksValues,
                    "payeeId" + "=?",
                    new String[]{Long.toString(payee.getId())});
            db.update("StringHistoryItem",
                    values, "payee"
                            + "=?", new String[]{Long.toString(payee.getId())});
        }
        // The same where clause as the query is reused. It must stay identical to the select, so
        // that the rows deleted are exactly the ones whose references were just cleared.
        db.delete("Payee", where, null);
    }

    /**
     * Returns the earliest transaction date for the account, or null if the query fails. When the
     * transaction cache is loaded, the answer comes from the cache instead of SQLite.
     */
    public Date getTransactionMinDate(Account account)
    {
        if (dbCache.arrayCachedTransactions != null)
            return dbCache.getTransactionMinDate(account.getId());

        Cursor c = null;
        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            c = customQuery(db, "Transactions",
                    new String[] { "min(date)" },
                    "account" + "=?",
                    new String[] { Long.toString(account.getId()) }, null,
                    null, "id" + " asc");

            if (c.moveToNext()) {
                // The date column is read as epoch milliseconds.
                return new Date(c.getLong(0));
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return null;
    }
    /**
     * This count always goes to SQLite, even when transactions are cached. It returns 0 on any
     * error.
     */
    public int getTransactionsCount() {
        Cursor c = null;
        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            c = customQuery(db, "Transactions", new String[]{"count(" + "id" + ") as noTransactions"},
                    null, null, null, null, "id" + " asc");

            if (c.moveToNext()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return 0;
    }
    public int getTransactionsCountForAccount(Account account) {
        // When cached, the count comes from the size of the cached list for the account, not from
        // a query.
        if (dbCache.arrayCachedTransactions != null)
            return dbCache.getTransactionsForAccount(account.getId()).size();

        Cursor c = null;
        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            c = customQuery(db, "Transactions",
                    new String[]{"count(" + "id" + ") as number"},
                    "account" + "=?", new String[]{Long.toString(account.getId())},
                    null, null, "id" + " asc");

            if (c.moveToNext()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return 0;
    }
    public List<Transaction> getTransactionsForAccount(Account account) {
        // A missing account or an unsaved one with no id gives an empty list rather than null, so
        // callers can iterate without checking.
        if ((account == null) || (account.getId() == null))
            return new java.util.ArrayList<Transaction>();

        // Once the transaction cache is loaded, it answers this call and the database is not read.
        if (dbCache.arrayCachedTransactions != null)
            return dbCache.getTransactionsForAccount(account
                    .getId());

        List<Transaction> result = new java.util.ArrayList<Transaction>();
        Cursor c = null;

        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            // Rows come back ordered by id, which is the insertion order for autoincremented ids.
            c = customQuery(db, "Transactions", null,
                    "account" + "=?",
                    new String[] { Long.toString(account.getId()) }, null,
                    null, "id" + " asc");

            while (c.moveToNext()) {
                Transaction item = getTransactionFromCursor(c);
                result.add(item);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }
        return result;
    }

    public ArrayList<Transaction>
    getTransactionsForInvestmentHolding(InvestmentHolding investmentHolding) {
        // A null holding or one without an id gives an empty list.
        if ((investmentHolding == null) || (investmentHolding.getId() == null))
            return new ArrayList<Transaction>();

        if (dbCache.arrayCachedTransactions != null)
            return dbCache.getTransactionsForInvestmentHolding(investmentHolding.getId());

        ArrayList<Transaction> result = new ArrayList<Transaction>();
        Cursor c = null;

        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            c = customQuery(db, "Transactions", null,
                    "investmentHoldingId" + "=?",
                    new String[] { Long.toString(investmentHolding.getId()) }, null,
                    null, "id" + " asc");

            while (c.moveToNext()) {
                Transaction item = getTransactionFromCursor(c);
                result.add(item);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }
        return result;
    }
    public List<Transaction> getTransactionsForPayee(Payee payee) {
        // A null payee or one without an id gives an empty list.
        if ((payee == null) || (payee.getId() == null))
            return new ArrayList<Transaction>();

        if (dbCache.arrayCachedTransactions != null)
            return dbCache.getTransactionsForPayee(payee.getId());

        List<Transaction> result = new java.util.ArrayList<Transaction>();
        Cursor c = null;

        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            c = customQuery(db, "Transactions", null,
                    "payee" + "=?",
                    new String[]{Long.toString(payee.getId())}, null, null,
                    "id" + " asc");

            while (c.moveToNext()) {
                Transaction item = getTransactionFromCursor(c);
                result.add(item);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }
        return result;
    }
    public ArrayList<Transaction> getTransactionsForTag(Tag tag) {
        if ((tag == null) || (tag.getId() == null))
            return new ArrayList<Transaction>();

        // This method checks the tag-link cache, not the transaction cache, before querying.
        if (dbCache.arrayCachedTagTransactionLinks != null)
            return dbCache.getTransactionsForTag(tag);

        ArrayList<Transaction> result = new ArrayList<Transaction>();
        Cursor c = null;

        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            // The join returns only transaction columns (t.*), so getTransactionFromCursor sees
            // the same column layout as a plain Transactions query.
            c = customQuery(db, "Transactions"
                                    + " t inner join "
                                    + "TagTransactionLink"
                                    + " ttl on t.id = ttl.transactionId",
                            new String[]{"t.*"},
                            "ttl." + "transactionId" + "=?",
                            new String[]{Long.toString(tag.getId())}, null, null,
                            "t." + "id");

            while (c.moveToNext()) {
                Transaction item = getTransactionFromCursor(c);
                result.add(item);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }
        return result;
    }
    public double getTransactionsPendingSumForAccount(Account account) {
        // A null account or one without an id counts as a pending sum of 0.
        if ((account == null) || (account.getId() == null))
            return 0;

        if (dbCache.arrayCachedTransactions != null)
            return dbCache.getTransactionsPendingSumForAccount(account.getId());

        // The sum stays 0.0 if the query fails or returns no row.
        Double result = 0.0;
        Cursor c = null;

        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);

            // status 1 marks pending transactions
            c = customQuery(
                    db,
                    "Transactions",
                    new String[] { "sum(" + "amount"
                            + ") as pendingSum" },
                    String.format(
                            "account=? and status=%d and isVoidCheque=0",
                            Integer.valueOf(1)),
                    new String[] { Long.toString(account.getId()) }, null,
                    null, "id" + " asc");

            if (c.moveToNext()) {
                // sum() over no matching rows gives SQL null, and that is read back here as a
                // double.
                result = c.getDouble(0);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }
        return result;
    }

    public List<WithdrawRefundTransactionLink>
    getWithdrawRefundTransactionLinkByTransactionRefund(Transaction refundTransaction) {
        // A null refundTransaction is not handled here. getId is called on it on both the cache
        // path and the query path.
        if (dbCache.arrayCachedWithdrawRefundTransactionLinks != null)
            return dbCache.getWithdrawRefundTransactionLinkByTransactionRefund(refundTransaction.getId());

        List<WithdrawRefundTransactionLink> result = new java.util.ArrayList<WithdrawRefundTransactionLink>();
        Cursor c = null;

        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            c = customQuery(db,
                    "WithdrawRefundTransactionLink", null,
                    "refundTransaction"
                            + "=?", new String[]{Long.toString(refundTransaction
                            .getId())}, null, null,
                    "id"
                            + " asc");

            while (c.moveToNext()) {
                WithdrawRefundTransactionLink item = getWithdrawRefundTransactionLinkFromCursor(c);
                result.add(item);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }
        return result;
    }

    public List<WithdrawRefundTransactionLink>
    getWithdrawRefundTransactionLinkByTransactionWithdraw(Transaction withdrawTransaction) {
        // As with refunds, withdrawTransaction must not be null.
        if (dbCache.arrayCachedWithdrawRefundTransactionLinks != null)
            return dbCache.getWithdrawRefundTransactionLinkByTransactionWithdraw(withdrawTransaction.getId());

        List<WithdrawRefundTransactionLink> result = new java.util.ArrayList<WithdrawRefundTransactionLink>();
        Cursor c = null;

        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            c = customQuery(
                    db,
                    "WithdrawRefundTransactionLink",
                    null,
                    "withdrawTransaction"
                            + "=?",
                    new String[]{Long.toString(withdrawTransaction.getId())},
                    null, null,
                    "id"
                            + " asc");

            while (c.moveToNext()) {
                WithdrawRefundTransactionLink item = getWithdrawRefundTransactionLinkFromCursor(c);
                result.add(item);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }
        return result;
    }

    public List<WithdrawRefundTransactionLink> getWithdrawRefundTransactionLinks() {
        // Returns the cached list itself, not a copy, so changes made by the caller affect the
        // cache.
        if (dbCache.arrayCachedWithdrawRefundTransactionLinks != null)
            return dbCache.arrayCachedWithdrawRefundTransactionLinks;

        List<WithdrawRefundTransactionLink> result = new java.util.ArrayList<WithdrawRefundTransactionLink>();
        Cursor c = null;

        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            c = customQuery(
                    db,
                    "WithdrawRefundTransactionLink",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "id"
                            + " asc");

            while (c.moveToNext()) {
                WithdrawRefundTransactionLink item = getWithdrawRefundTransactionLinkFromCursor(c);
                result.add(item);
            }

            // After a full read, the loaded links are handed to the cache. Later calls to this and
            // the two lookups above are then served from memory. This only happens when the whole
            // loop finished without an exception.
            dbCache.addAllWithdrawRefundTransactionLinks(result);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return result;
    }
}
