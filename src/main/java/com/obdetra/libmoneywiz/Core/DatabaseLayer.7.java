package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Utils.Log;
import java.util.ArrayList;
import java.util.List;

public class DatabaseLayer {
    public DatabaseCache dbCache = new DatabaseCache();

    /**
     * Maps every persisted Transaction field to its column, including nulls, so that an update
     * also clears columns whose value was removed from the object.
     */
    private ContentValues parseTransaction(Transaction obj) {
        ContentValues args = new ContentValues();
        // The id is added only when present, so a new object without an id leaves that column out
        // of the insert.
        if (obj.getId() != null)
            args.put("id", obj.getId());

        if (obj.getGID() == null) {
            args.putNull("GID");
        } else {
            args.put("GID", obj.getGID());
        }

        if (obj.getDateGID() == null) {
            args.putNull("dateGID");
        } else {
            // Dates are stored as epoch milliseconds from Date.getTime(). For example,
            // 1970-01-01T00:00:01Z is stored as 1000.
            args.put("dateGID", obj.getDateGID().getTime());
        }

        if (obj.getAmount() == null) {
            args.putNull("amount");
        } else {
            args.put("amount", obj.getAmount());
        }

        if (obj.getCheckbookChartNumber() == null) {
            args.putNull("checkbookNumber");
        } else {
            args.put("checkbookNumber", obj.getCheckbookChartNumber());
        }

        if (obj.getCurrencyExchangeRate() == null) {
            args.putNull("currencyExchangeRate");
        } else {
            args.put("currencyExchangeRate", obj.getCurrencyExchangeRate());
        }

        if (obj.getDate() == null) {
            args.putNull("date");
        } else {
            // The transaction date uses the same epoch-millisecond form as dateGID, so both
            // columns can be compared and sorted numerically.
            args.put("date", obj.getDate().getTime());
        }

        if (obj.getDesc() == null) {
            args.putNull("desc");
        } else {
            args.put("desc", obj.getDesc());
        }

        if (obj.getFee() == null) {
            args.putNull("fee");
        } else {
            args.put("fee", obj.getFee());
        }

        if (obj.getFlags() == null) {
            args.putNull("flags");
        } else {
            args.put("flags", obj.getFlags());
        }

        if (obj.isVoidCheque() == null) {
            args.putNull("isVoidCheque");
        } else {
            args.put("isVoidCheque", obj.isVoidCheque());
        }

        if (obj.getNotes() == null) {
            args.putNull("notes");
        } else {
            args.put("notes", obj.getNotes());
        }

        if (obj.getReconciled() == null) {
            args.putNull("reconciled");
        } else {
            args.put("reconciled", obj.getReconciled());
        }

        if (obj.getStatus() == null) {
            args.putNull("status");
        } else {
            args.put("status", obj.getStatus());
        }

        if (obj.getReconcileAmount() == null) {
            args.putNull("reconcileAmount");
        } else {
            args.put("reconcileAmount", obj.getReconcileAmount());
        }

        if (obj.getTransactionType() == null) {
            args.putNull("transactionType");
        } else {
            args.put("transactionType", obj.getTransactionType());
        }

        if (obj.getAccountId() == null) {
            args.putNull("account");
        } else {
            args.put("account", obj.getAccountId());
        }

        if (obj.getPayeeId() == null) {
            args.putNull("payee");
        } else {
            args.put("payee", obj.getPayeeId());
        }

        if (obj.getRecipientAccountId() == null) {
            args.putNull("recipientAccount");
        } else {
            args.put("recipientAccount", obj.getRecipientAccountId());
        }

        if (obj.getRecipientTransactionId() == null) {
            args.putNull("recipientTransaction");
        } else {
            args.put("recipientTransaction", obj.getRecipientTransactionId());
        }

        if (obj.getSenderAccountId() == null) {
            args.putNull("senderAccount");
        } else {
            args.put("senderAccount", obj.getSenderAccountId());
        }

        if (obj.getSenderTransactionId() == null) {
            args.putNull("senderTransaction");
        } else {
            args.put("senderTransaction", obj.getSenderTransactionId());
        }

        if (obj.getRecipientBudgetId() == null) {
            args.putNull("recipientBudgetId");
        } else {
            args.put("recipientBudgetId", obj.getRecipientBudgetId());
        }

        if (obj.getSenderBudgetId() == null) {
            args.putNull("senderBudgetId");
        } else {
            args.put("senderBudgetId", obj.getSenderBudgetId());
        }

        if (obj.getOriginalAmount() == null) {
            args.putNull("originalAmount");
        } else {
            args.put("originalAmount", obj.getOriginalAmount());
        }

        if (obj.getOriginalCurrency() == null) {
            args.putNull("originalCurrency");
        } else {
            args.put("originalCurrency", obj.getOriginalCurrency());
        }

        if (obj.getOriginalExchangeRate() == null) {
            args.putNull("originalExchangeRate");
        } else {
            args.put("originalExchangeRate", obj.getOriginalExchangeRate());
        }

        if (obj.getNumberOfShares() == null) {
            args.putNull("numberOfShares");
        } else {
            args.put("numberOfShares", obj.getNumberOfShares());
        }

        if (obj.getPricePerShare() == null) {
            args.putNull("pricePerShare");
        } else {
            args.put("pricePerShare", obj.getPricePerShare());
        }

        if (obj.getSymbol() == null) {
            args.putNull("symbol");
        } else {
            args.put("symbol", obj.getSymbol());
        }

        if (obj.getInvestmentHoldingId() == null) {
            args.putNull("investmentHoldingId");
        } else {
            args.put("investmentHoldingId", obj.getInvestmentHoldingId());
        }

        if (obj.getInvestmentSymbol() == null) {
            args.putNull("investmentSymbol");
        } else {
            args.put("investmentSymbol", obj.getInvestmentSymbol());
        }

        if (obj.getMarkedAsNewSinceDate() == null) {
            args.putNull("markedAsNewSinceDate");
        } else {
            // markedAsNewSinceDate is stored as epoch milliseconds, like the other date columns.
            args.put("markedAsNewSinceDate", obj.getMarkedAsNewSinceDate().getTime());
        }

        if (obj.getAutoSkipLinkedScheduledTransactionGID() == null) {
            args.putNull("autoSkipLinkedScheduledTransactionGID");
        } else {
            args.put("autoSkipLinkedScheduledTransactionGID", obj.getAutoSkipLinkedScheduledTransactionGID());
        }

        if (obj.getOriginalFee() == null) {
            args.putNull("originalFee");
        } else {
            args.put("originalFee", obj.getOriginalFee());
        }

        if (obj.getOriginalFeeCurrency() == null) {
            args.putNull("originalFeeCurrency");
        } else {
            args.put("originalFeeCurrency", obj.getOriginalFeeCurrency());
        }

        if (obj.getReconcileNumberOfShares() == null) {
            args.putNull("reconcileNumberOfShares");
        } else {
            args.put("reconcileNumberOfShares", obj.getReconcileNumberOfShares());
        }

        if (obj.getOriginalSenderAmount() == null) {
            args.putNull("originalSenderAmount");
        } else {
            args.put("originalSenderAmount", obj.getOriginalSenderAmount());
        }

        if (obj.getOriginalSenderCurrency() == null) {
            args.putNull("originalSenderCurrency");
        } else {
            args.put("originalSenderCurrency", obj.getOriginalSenderCurrency());
        }

        if (obj.getOriginalRecipientAmount() == null) {
            args.putNull("originalRecipientAmount");
        } else {
            args.put("originalRecipientAmount", obj.getOriginalRecipientAmount());
        }

        if (obj.getOriginalRecipientCurrency() == null) {
            args.putNull("originalRecipientCurrency");
        } else {
            args.put("originalRecipientCurrency", obj.getOriginalRecipientCurrency());
        }

        if (obj.getFromSymbol() == null) {
            args.putNull("fromSymbol");
        } else {
            args.put("fromSymbol", obj.getFromSymbol());
        }

        if (obj.getFromNumberOfShares() == null) {
            args.putNull("fromNumberOfShares");
        } else {
            args.put("fromNumberOfShares", obj.getFromNumberOfShares());
        }

        if (obj.getFromInvestmentHoldingId() == null) {
            args.putNull("fromInvestmentHoldingId");
        } else {
            args.put("fromInvestmentHoldingId", obj.getFromInvestmentHoldingId());
        }

        if (obj.getToSymbol() == null) {
            args.putNull("toSymbol");
        } else {
            args.put("toSymbol", obj.getToSymbol());
        }

        if (obj.getToNumberOfShares() == null) {
            args.putNull("toNumberOfShares");
        } else {
            args.put("toNumberOfShares", obj.getToNumberOfShares());
        }

        if (obj.getToInvestmentHoldingId() == null) {
            args.putNull("toInvestmentHoldingId");
        } else {
            args.put("toInvestmentHoldingId", obj.getToInvestmentHoldingId());
        }
        return args;
    }

    /**
     * Builds the column values for a TransactionBudgetLink. A null field becomes an explicit SQL
     * NULL, not an omitted column.
     */
    private ContentValues parseTransactionBudgetLink(TransactionBudgetLink obj) {
        ContentValues args = new ContentValues();
        if (obj.getId() != null)
            args.put("id", obj.getId());

        if (obj.getCategoriesExpenses() == null) {
            args.putNull("categoriesExpenses");
        } else {
            args.put("categoriesExpenses", obj.getCategoriesExpenses());
        }

        if (obj.getExchangeRate() == null) {
            args.putNull("exchangeRate");
        } else {
            args.put("exchangeRate", obj.getExchangeRate());
        }

        if (obj.getBudgetId() == null) {
            args.putNull("budget");
        } else {
            args.put("budget", obj.getBudgetId());
        }

        if (obj.getPastPeriodsBudgetId() == null) {
            args.putNull("pastPeriodsBudget");
        } else {
            args.put("pastPeriodsBudget", obj.getPastPeriodsBudgetId());
        }

        if (obj.getTransactionId() == null) {
            // The column name here is lowercase "transactionid", unlike the camel-case names used
            // elsewhere. Queries on this table must use it as written.
            args.putNull("transactionid");
        } else {
            args.put("transactionid", obj.getTransactionId());
        }

        return args;
    }

    /**
     * Builds the column values for a User. Password columns receive the encrypted form from the
     * getters, not the plain value.
     */
    private ContentValues parseUser(User obj) {
        ContentValues args = new ContentValues();
        if (obj.getId() != null)
            args.put("id", obj.getId());
        // The null check is on getProtectionPassword, but the stored value comes from
        // getProtectionPasswordEncrypted. A user with no protection password therefore gets NULL
        // in the column.
        if (obj.getProtectionPassword() == null) {
            args.putNull("protectionPassword");
        } else {
            args.put("protectionPassword", obj.getProtectionPasswordEncrypted());
        }

        if (obj.getSyncEnabled() == null) {
            args.putNull("syncEnabled");
        } else {
            args.put("syncEnabled", obj.getSyncEnabled());
        }

        if (obj.getSyncInitialImportDone() == null) {
            args.putNull("syncInitialImportDone");
        } else {
            args.put("syncInitialImportDone", obj.getSyncInitialImportDone());
        }

        if (obj.getSyncLogin() == null) {
            args.putNull("syncLogin");
        } else {
            args.put("syncLogin", obj.getSyncLogin());
        }

        // The column name is "syncPassword", but the value written is the encrypted form.
        if (obj.getSyncPasswordEncrypted() == null) {
            args.putNull("syncPassword");
        } else {
            args.put("syncPassword", obj.getSyncPasswordEncrypted());
        }

        if (obj.getSyncOperationsEnabled() == null) {
            args.putNull("syncOperationsEnabled");
        } else {
            args.put("syncOperationsEnabled", obj.getSyncOperationsEnabled());
        }

        if (obj.getSyncRevision() == null) {
            args.putNull("syncRevision");
        } else {
            args.put("syncRevision", obj.getSyncRevision());
        }

        if (obj.getSyncUserId() == null) {
            args.putNull("syncUserId");
        } else {
            args.put("syncUserId", obj.getSyncUserId());
        }

        if (obj.getSyncMigrationState() == null) {
            args.putNull("syncMigrationState");
        } else {
            args.put("syncMigrationState", obj.getSyncMigrationState());
        }

        if (obj.getTouchIDEnabled() == null) {
            args.putNull("touchIDEnabled");
        } else {
            args.put("touchIDEnabled", obj.getTouchIDEnabled());
        }

        return args;
    }

    /**
     * Builds the column values for a WithdrawRefundTransactionLink. Either side of the link may be
     * stored as NULL.
     */
    private ContentValues parseWithdrawRefundTransactionLink(WithdrawRefundTransactionLink obj) {
        ContentValues args = new ContentValues();
        if (obj.getId() != null)
            args.put("id", obj.getId());

        if (obj.getRefundTransactionId() == null) {
            args.putNull("refundTransaction");
        } else {
            args.put("refundTransaction", obj.getRefundTransactionId());
        }

        if (obj.getWithdrawTransactionId() == null) {
            args.putNull("withdrawTransaction");
        } else {
            args.put("withdrawTransaction", obj.getWithdrawTransactionId());
        }

        return args;
    }

    private void unlockDatabase(boolean modificationPerformed) {
    }

    /**
     * Removes category assignments from the cache when their transaction, scheduled handler and
     * budget all fail to resolve in the cache. The database pass then deletes rows whose
     * transactionId is not among the Transactions ids.
     */
    public void cleanupCategoryAssigments() {
        List<CategoryAssigment> listCashedObjectsToDelete = new ArrayList<CategoryAssigment>();
        List<CategoryAssigment> cachedObjects = dbCache.getAllCategoryAssigments();

        for (CategoryAssigment categoryAssigment : cachedObjects) {
            // All three lookups must return null before an assignment counts as orphaned. An
            // assignment still tied to a live handler or budget is kept in the cache.
            if (dbCache.getTransactionById(categoryAssigment.getTransactionId()) == null &&
                    dbCache.getScheduledTransactionHandlerWithId(categoryAssigment.getScheduledTransactionId()) == null &&
                    dbCache.getBudgetById(categoryAssigment.getBudgetId()) == null)
                listCashedObjectsToDelete.add(categoryAssigment);
        }

        // Orphans are first collected and then removed in one call, so the cached list is not
        // changed while it is being iterated.
        dbCache.mapCachedCategoryAssigments.removeAll(listCashedObjectsToDelete);

        Log.e("db layer", "deleted from cache: " + listCashedObjectsToDelete.size());
        int rowsAffected = 0;
        try {
            SQLiteDatabase database = getCurrentDatabaseHandler(false);
            // The NOT IN subquery is evaluated against the current Transactions table. An empty
            // table makes every row with a non-null transactionId match, while a NULL
            // transactionId never matches NOT IN.
            rowsAffected = database.delete("CategoryAssigment", "transactionId not in (select id from Transactions)", null);
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            unlockDatabase(false);
            // Runs in finally, so the count is logged even on failure. In that case it reports 0.
            Log.e("db layer", "deleted from db: " + rowsAffected);
        }
    }

    /**
     * Drops the unique index on categories. If the index does not exist, the resulting exception
     * is only logged at debug level and the method returns normally.
     */
    public void clearIndex() {
        SQLiteDatabase database;
        try {
            database = getCurrentDatabaseHandler(false);
            database.execSQL("DROP index \"idx_category_unique\"");
        } catch (Exception e) {
            Log.d("DBLayer", "clearIndex: " + e.toString());
        } finally {
            unlockDatabase(false);
        }
    }

    /**
     * The first argument selects the filter column. Only the exact string "categoryInterestId"
     * picks the interest column; any other value, including an unrecognised one, filters on
     * categoryPrincipalId.
     */
    public ArrayList<PaymentPlan> connectedPaymentPlansForCategoryType(String string, Long categoryId) {
        ArrayList<PaymentPlan> paymentPlanArrayList = new ArrayList<PaymentPlan>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database;
            database = getCurrentDatabaseHandler(false);
            // categoryId is bound as a selection argument, not concatenated into the SQL. A null
            // categoryId produces the text "null", so that call would return no rows.
            cursor = customQuery(database, "PaymentPlan", null, string.equals("categoryInterestId") ? "categoryInterestId =?" : "categoryPrincipalId=?", new String[]{Long.toString(categoryId)}, null, null, null);

            while (cursor.moveToNext()) {
                paymentPlanArrayList.add(getPaymentPlanFromCursor(cursor));
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            // The cursor is closed in finally so it is released even when reading a row throws. On
            // error the method returns the plans collected before the failure.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            unlockDatabase(false);
        }

        return paymentPlanArrayList;
    }

    /**
     * Filter choice follows the same rule as connectedPaymentPlansForCategoryType. The result is
     * read from column 0 of the first row, and 0 is returned when no row exists or the query
     * fails.
     */
    public int connectedPaymentPlansForCategoryTypeCount(String string, Long categoryId) {
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase database;
            database = getCurrentDatabaseHandler(false);
            cursor = customQuery(database, "PaymentPlan", null, string.equals("categoryInterestId") ? "categoryInterestId =?" : "categoryPrincipalId=?", new String[]{Long.toString(categoryId)}, null, null, null);

            if (cursor.moveToNext())
                count = cursor.getInt(0);
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            unlockDatabase(false);
        }

        return count;
    }

    /**
     * Deletes each category assignment linked to the history item through deleteManagedObject. A
     * null item is ignored.
     */
    public void deleteAllCategoriesAssigmentsFromTransactionDescHistoryItem(StringHistoryItem obj) {
        if (obj == null)
            return;

        for (CategoryAssigment categoryAssigment : getCategoryAssigmentForStringHistoryItem(obj)) {
            deleteManagedObject(categoryAssigment);
        }
    }

    /**
     * Deletes each category assignment of the scheduled handler one by one through
     * deleteManagedObject. A null handler is ignored.
     */
    public void deleteAllCategoryAssigmentsFromScheduledTransactionHandler(ScheduledTransactionHandler obj) {
        if (obj == null)
            return;

        for (CategoryAssigment categoryAssigment : getCategoryAssigmentForScheduledTransactionHandler(obj)) {
            deleteManagedObject(categoryAssigment);
        }

    }

    /**
     * Deletes by the transaction's id. A transaction with a null id is passed through to the
     * lookup unchanged.
     */
    public void deleteAllCategoryAssigmentsFromTransaction(Transaction obj) {
        if (obj == null)
            return;

        for (CategoryAssigment categoryAssigment : getCategoryAssigmentForTransaction(obj.getId())) {
            deleteManagedObject(categoryAssigment);
        }
    }

    /**
     * Empties every listed table in one write-mode handle and then drops the whole cache. A table
     * added to the schema must also be added here, or its rows will survive a reset.
     */
    public void deleteAllData() {
        try {
            SQLiteDatabase database = getCurrentDatabaseHandler(true);
            database.delete("Account", null, null);
            database.delete("AccountBudgetLink", null, null);
            database.delete("AppSettings", null, null);
            database.delete("Budget", null, null);
            database.delete("Category", null, null);
            database.delete("CategoryAssigment", null, null);
            database.delete("CommonSettings", null, null);
            database.delete("CustomReport", null, null);
            database.delete("Image", null, null);
            database.delete("Payee", null, null);
            database.delete("ReportTransaction", null, null);
            database.delete("ScheduledTransactionHandler", null, null);
            database.delete("StringHistoryItem", null, null);
            database.delete("SyncCommand", null, null);
            database.delete("TransactionBudgetLink", null, null);
            database.delete("Transactions", null, null);
            database.delete("User", null, null);
            database.delete("WithdrawRefundTransactionLink", null, null);
            database.delete("AccountDashboardLink", null, null);
            database.delete("AccountGroup", null, null);
            database.delete("CustomFormsOption", null, null);
            database.delete("CreditCard", null, null);
            database.delete("MWDashboard", null, null);
            database.delete("OnlineBank", null, null);
            database.delete("OnlineBankAccount", null, null);
            database.delete("OnlineBankUser", null, null);
            database.delete("PaymentPlanItem", null, null);
            database.delete("PaymentPlan", null, null);
            database.delete("Tag", null, null);
            database.delete("TagTransactionLink", null, null);
            database.delete("TagSTHandlerLink", null, null);

            // A failure to yield is only logged, so the deletes already done still count and cache
            // invalidation still runs.
            try {
                database.yieldIfContendedSafely();
            } catch (Exception e) {
                Log.d("DBLayer", "deleteAllData: " + e.toString());
            }

            // The cache is invalidated only after all deletes succeed. If any delete throws, the
            // cache is kept and may still describe rows that are gone.
            dbCache.invalidateCache();
        } catch (Exception ex) {
            Log.e("DBLayer", "error cleaning database: " + ex.getMessage(), ex);
        } finally {
            unlockDatabase(true);
        }
    }

    /**
     * Matches objectGID case-insensitively, so GIDs differing only in letter case are deleted
     * together.
     */
    public void deleteAllDuplicateSyncCommandsWithGID(String syncCommandGID) {
        try {
            SQLiteDatabase database = getCurrentDatabaseHandler(true);
            database.delete("SyncCommand", "lower(objectGID)=lower(?)", new String[]{syncCommandGID});

            try {
                database.yieldIfContendedSafely();
            } catch (Exception e) {
                Log.d("DBLayer", "deleteAllDuplicateSyncCommandsWithGID: " + e.toString());
            }

            // The cached list is cleared and then rebuilt from the database at once, so later
            // readers see the rows that remain after the delete.
            dbCache.arrayCachedSyncCommands = null;
            getSyncCommands();
        } catch (Exception ex) {
            Log.e("DBLayer", "error cleaning database: " + ex.getMessage(), ex);
        } finally {
            unlockDatabase(true);
        }
    }

    /**
     * Removes the scheduled handler's tag links from the cache and the TagSTHandlerLink table. A
     * null handler is ignored.
     */
    public void deleteAllTagSTHandlerLinksFromScheduledTransactionHandler(ScheduledTransactionHandler sth) {
        if (sth == null)
            return;

        // This cache removal runs only when the cached tag transaction links are loaded. The
        // second removal, after the database delete, runs in every case.
        if (dbCache.arrayCachedTagTransactionLinks != null) {
            dbCache.deleteAllTagSTHandlerLinksFromScheduledTransactionHandler(sth);
        }

        try {
            SQLiteDatabase database = getCurrentDatabaseHandler(true);
            // sth.getId() is converted with Long.toString, so it must not be null here.
            database.delete("TagSTHandlerLink", "scheduledTransactionHandlerId=?", new String[]{Long.toString(sth.getId())});

            try {
                database.yieldIfContendedSafely();
            } catch (Exception e) {
                Log.d("DBLayer", "deleteAllTagSTHandlerLinksFromScheduledTransactionHandler: " + e.toString());
            }

            // Runs after the database delete, so the cache is brought in line with the table even
            // when the earlier cache step was skipped.
            dbCache.deleteAllTagSTHandlerLinksFromScheduledTransactionHandler(sth);
        } catch (Exception ex) {
            Log.e("DBLayer", "error cleaning database: " + ex.getMessage(), ex);
        } finally {
            unlockDatabase(true);
        }
    }

}
