package com.obdetra.libmoneywiz.Core;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DatabaseLayer {
    public DatabaseCache dbCache = new DatabaseCache();

    /**
     * Inserts the link into the database and the cache.
     *
     * @return the inserted link, or null if the insert failed
     */
    public WithdrawRefundTransactionLink insertWithdrawRefundTransactionLink(WithdrawRefundTransactionLink entry) {
        boolean success = true;
        try {
            SQLiteDatabase currentDB = getCurrentDatabaseHandler(true);

            long id = customInsert(currentDB, "WithdrawRefundTransactionLink", null, parseWithdrawRefundTransactionLink(entry));

            // The generated id is set before the entry goes into the cache, so the cached copy
            // carries its database id.
            entry.setId(id);
            dbCache.insertWithdrawRefundTransactionLink(entry);
        } catch (Exception ex) {
            success = false;
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            unlockDatabase(true);
        }

        // On any failure the entry is not cached and null is returned; the lock is released in
        // either case.
        return (success) ? entry : null;
    }

    /**
     * Clears the entity cache and the common settings held by the data accessor together, so the
     * two stay in step.
     */
    public void invalidateCache() {
        dbCache.invalidateCache();
        ObdeTraManager.sharedManager().dataAccessor.invalidateCommonSettings();
    }

    /**
     * A null id returns null without touching the database or the cache.
     */
    public InvestmentHolding investmentHoldingById(Long holdingId) {
        if (holdingId == null) {
            return null;
        }

        // Once holdings are cached, the cache alone answers and the database is not queried.
        if (dbCache.arrayCachedInvestmentHoldings != null) {
            return dbCache.investmentHoldingById(holdingId);
        }

        Cursor cursor = null;

        try {
            SQLiteDatabase currentDB = getCurrentDatabaseHandler(false);

            cursor = customQuery(currentDB, "InvestmentHolding", null, "id=?",
                    new String[]{Long.toString(holdingId)}, null, null, null);

            if (cursor.moveToNext()) {
                return getInvestmentHoldingFromCursor(cursor);
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            // The cursor is closed and the read lock released on every path, including early
            // returns and exceptions.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            unlockDatabase(false);
        }

        return null;
    }

    public InvestmentHolding investmentHoldingForAccount(Account account, String symbol) {
        if (account == null || symbol == null) {
            return null;
        }

        if (dbCache.arrayCachedInvestmentHoldings != null) {
            return dbCache.investmentHoldingForAccount(account.getId(), symbol);
        }

        Cursor cursor = null;

        try {
            SQLiteDatabase currentDB = getCurrentDatabaseHandler(false);

            // The stored symbol is lowercased and the argument is trimmed and lowercased in the
            // default locale, so " AAPL " finds a row saved as "aapl". Only the first matching row
            // is returned.
            cursor = customQuery(currentDB, "InvestmentHolding", null, "investmentAccountId=? and lower(symbol) = ?",
                    new String[]{Long.toString(account.getId()), symbol.trim().toLowerCase(Locale.getDefault())},
                    null, null, null);

            if (cursor.moveToNext()) {
                return getInvestmentHoldingFromCursor(cursor);
            }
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
     * Never returns null: a null account or a failed query gives an empty list.
     */
    public ArrayList<InvestmentHolding> investmentHoldingForAccount(Account account) {
        ArrayList<InvestmentHolding> holdings = new ArrayList<>();
        if (account == null) {
            return holdings;
        }

        if (dbCache.arrayCachedInvestmentHoldings != null) {
            return dbCache.getInvestmentHoldings(account.getId());
        }

        Cursor cursor = null;

        try {
            SQLiteDatabase currentDB = getCurrentDatabaseHandler(false);

            cursor = customQuery(currentDB, "InvestmentHolding", null, "investmentAccountId=?",
                    new String[]{Long.toString(account.getId())}, null, null, null);

            while (cursor.moveToNext()) {
                holdings.add(getInvestmentHoldingFromCursor(cursor));
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            unlockDatabase(false);
        }

        return holdings;
    }

    // top 5 non-empty holdings by value
    public ArrayList<InvestmentHolding> investmentHoldingForAccount_chart(Account account) {
        ArrayList<InvestmentHolding> holdings = new ArrayList<>();
        if (account == null) {
            return holdings;
        }

        if (dbCache.arrayCachedInvestmentHoldings != null) {
            return dbCache.investmentHoldingForAccount_chart(account.getId());
        }

        Cursor cursor = null;

        try {
            SQLiteDatabase currentDB = getCurrentDatabaseHandler(false);

            // Holdings whose share count is within 0.00000001 of zero are treated as empty and
            // left out. The rest are ordered by current value (shares times price), and the limit
            // of "5" keeps only the five largest.
            cursor = customQuery(currentDB, false, "InvestmentHolding", null,
                    "investmentAccountId=? and abs(numberOfShares) > 0.00000001",
                    new String[]{Long.toString(account.getId())}, null, null,
                    "numberOfShares * pricePerShare desc", "5");

            while (cursor.moveToNext()) {
                holdings.add(getInvestmentHoldingFromCursor(cursor));
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            unlockDatabase(false);
        }

        return holdings;
    }

    public ArrayList<String> investmentHoldingSymbolsForAccount(Account account) {
        ArrayList<String> symbols = new ArrayList<>();
        if (account == null) {
            return symbols;
        }

        // With holdings cached, the symbols are taken from the cached holdings through
        // investmentHoldingForAccount, so no database lock is taken.
        if (dbCache.arrayCachedInvestmentHoldings != null) {
            for (InvestmentHolding holding : investmentHoldingForAccount(account)) {
                symbols.add(holding.getSymbol());
            }
            return symbols;
        }

        Cursor cursor = null;

        try {
            SQLiteDatabase currentDB = getCurrentDatabaseHandler(false);

            cursor = customQuery(currentDB, false, "InvestmentHolding", new String[]{"symbol"},
                    "investmentAccountId=?", new String[]{Long.toString(account.getId())},
                    null, null, null, null);

            while (cursor.moveToNext()) {
                symbols.add(parseDBStringField(cursor.getString(0)));
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            unlockDatabase(false);
        }

        return symbols;
    }

    public Double investmentHoldingsTotalCost(Account account) {
        if (account == null) {
            return 0.0;
        }

        // The in-memory path runs whenever accounts are cached and sums the holdings from the
        // cache. For example, 10 shares at 2.5 plus 4 shares at 5.0 gives 45.0.
        if (dbCache.arrayCachedAccounts != null) {
            ArrayList<InvestmentHolding> holdings = dbCache.getInvestmentHoldings(account.getId());
            Double totalCost = 0.0;
            for (InvestmentHolding holding : holdings) {
                totalCost = totalCost + holding.getNumberOfShares() * holding.getPricePerShare();
            }
            return totalCost;
        }

        Cursor cursor = null;

        try {
            SQLiteDatabase currentDB = getCurrentDatabaseHandler(false);

            // SQLite computes the same sum itself. When the account has no holdings, sum() yields
            // NULL, which getDouble reads as 0.
            cursor = customQuery(currentDB, "InvestmentHolding",
                    new String[]{"sum(numberOfShares * pricePerShare) as investmentHoldingsTotalCost"},
                    "investmentAccountId=?", new String[]{Long.toString(account.getId())}, null, null, null);

            if (cursor.moveToNext()) {
                return cursor.getDouble(0);
            }
        } catch (Exception ex) {
            Log.e("DBLayer", ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            unlockDatabase(false);
        }

        return 0.0;
    }

    public boolean isAccountMonitoredByBudget(Budget budget, Long accountId) {
        if (budget == null) {
            return false;
        }

        if (dbCache.mapCachedAccountBudgetLinks != null) {
            return dbCache.isAccountMonitoredByBudget(budget.getId(), accountId);
        }

        // This starts as true, so if the query throws, the account is reported as monitored. Only
        // a query that runs and finds no AccountBudgetLink row returns false.
        boolean monitored = true;
        Cursor cursor = null;

        try {
            SQLiteDatabase currentDB = getCurrentDatabaseHandler(false);

            cursor = customQuery(currentDB, "AccountBudgetLink", null, "budget=? and account=?",
                    new String[]{Long.toString(budget.getId()), Long.toString(accountId)}, null, null, null);

            // Any number of matching link rows counts as monitored; only zero rows means the
            // account is not linked.
            if (cursor.getCount() == 0) {
                monitored = false;
            }
        } catch (Exception ex) {
            Log.e("DBLayer", "isAccountMonitoredByBudget: " + ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            unlockDatabase(false);
        }

        return monitored;
    }

    /**
     * Neither argument is checked for null, so both must be non-null. A query failure is logged
     * and reported as false.
     */
    public boolean isBudgetContainTransaction(Budget budget, Transaction transaction) {
        if (dbCache.mapCachedTransactionBudgetLinks != null) {
            return dbCache.isBudgetContainTransaction(budget.getId(), transaction.getId());
        }

        Cursor cursor = null;

        try {
            SQLiteDatabase currentDB = getCurrentDatabaseHandler(false);

            cursor = customQuery(currentDB, "TransactionBudgetLink", null, "budget=? and transactionid=?",
                    new String[]{Long.toString(budget.getId()), Long.toString(transaction.getId())},
                    null, null, "id asc");

            // The result is read before the finally block runs, so closing the cursor and
            // unlocking still happen after the return value is taken.
            return cursor.moveToNext();
        } catch (Exception ex) {
            Log.e("DBLayer", "isBudgetContainTransaction: " + ex.getMessage(), ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            unlockDatabase(false);
        }

        return false;
    }

    public OnlineBank onlineBankForOnlineBankingServiceId(String serviceId, String bankId) {
        if (dbCache.arrayCachedOnlineBanks != null) {
            return dbCache.onlineBankForOnlineBankingServiceId(serviceId, bankId);
        }

        Cursor cursor = null;

        try {
            // The lookup is limited to the current user's banks; with several matches, the lowest
            // id wins.
            User user = ObdeTraManager.sharedManager().getUser();
            SQLiteDatabase currentDB = getCurrentDatabaseHandler(false);

            cursor = customQuery(currentDB, "OnlineBank", null, "serviceId = ? and bankId = ? and userId = ?",
                    new String[]{serviceId, bankId, Long.toString(user.getId())}, null, null, "id asc");

            if (cursor.moveToNext()) {
                return getOnlineBankFromCursor(cursor);
            }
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

    public OnlineBankUser onlineBankUserForOnlineBankingServiceId(String serviceId, String bankId, String loginHash) {
        Cursor cursor = null;

        try {
            SQLiteDatabase currentDB = getCurrentDatabaseHandler(false);

            // Only the user columns are selected from the join, so getOnlineBankUserFromCursor
            // sees the OnlineBankUser row layout. The bank table is used just to filter by
            // serviceId and bankId.
            cursor = customQuery(currentDB,
                    "OnlineBankUser user inner join OnlineBank bank on user.onlineBankId = bank.id",
                    new String[]{"user.*"},
                    "bank.serviceId = ? and bank.bankId = ? and user.loginHash=?",
                    new String[]{serviceId, bankId, loginHash}, null, null, "user.id asc");

            if (cursor.moveToNext()) {
                return getOnlineBankUserFromCursor(cursor);
            }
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

    public void removePaymentPlan_paymentPlanItems(Long paymentPlanId) {
        try {
            SQLiteDatabase currentDB = getCurrentDatabaseHandler(true);

            // Every item belonging to the payment plan is deleted in a single statement.
            currentDB.delete("PaymentPlanItem", "paymentPlanId=?", new String[]{Long.toString(paymentPlanId)});

            try {
                // Yielding lets other threads waiting on the database run. A failure here is only
                // logged at debug level because the delete has already happened.
                currentDB.yieldIfContendedSafely();
            } catch (Exception ex) {
                Log.d("DBLayer", "removePaymentPlan_paymentPlanItems: " + ex.toString());
            }
        } catch (Exception ex) {
            Log.e("DBLayer", "error cleaning database: " + ex.getMessage(), ex);
        } finally {
            unlockDatabase(false);
        }
    }

    public void removeTagSTHandlerLinks(ArrayList<TagSTHandlerLink> array) {
        if (array == null) {
            return;
        }

        try {
            String whereClause;
            // Each id is bound as its own argument, with one "?" per link. For example, three
            // links give "id in (?,?,?)" with three id strings.
            String[] ids = new String[array.size()];
            List<String> args = new ArrayList<String>();

            int index = 0;
            for (TagSTHandlerLink link : array) {
                ids[index] = Long.toString(link.getId());

                args.add("?");
                index++;
            }

            whereClause = String.format("id in (%s)", StringsHelper.implode(args, ","));

            SQLiteDatabase currentDB = getCurrentDatabaseHandler(false);

            currentDB.delete("TagSTHandlerLink", whereClause, ids);

            // The cache is updated only after the database delete returns without throwing, so a
            // failed delete leaves the cache unchanged.
            dbCache.removeTagSTHandlerLinks(array);
        } catch (Exception ex) {
            Log.e("DBLayer", "error cleaning database: " + ex.getMessage(), ex);
        } finally {
            unlockDatabase(true);
        }
    }

    public void removeTagTransactionLinks(ArrayList<TagTransactionLink> array) {
        if (array == null) {
            return;
        }

        try {
            String whereClause;
            String[] ids = new String[array.size()];
            List<String> args = new ArrayList<String>();

            int index = 0;
            for (TagTransactionLink link : array) {
                ids[index] = Long.toString(link.getId());

                args.add("?");
                index++;
            }

            whereClause = String.format("id in (%s)", StringsHelper.implode(args, ","));

            SQLiteDatabase currentDB = getCurrentDatabaseHandler(false);

            currentDB.delete("TagTransactionLink", whereClause, ids);

            // As with the handler links, the cache follows the database only when the delete
            // succeeds.
            dbCache.removeTagTransactionLinks(array);
        } catch (Exception ex) {
            Log.e("DBLayer", "error cleaning database: " + ex.getMessage(), ex);
        } finally {
            unlockDatabase(true);
        }
    }

    // drops the cache and reloads every cached entity type
    public void resetCache() {
        invalidateCache();
        getAllAppSettings();
        getCommonSettings();
        getAllUsers();
        getAllCategories();
        getAccounts();
        getAllAccountGroups();
        getBudgets();
        getStringHistoryItems();
        getWithdrawRefundTransactionLinks();
        getAllPayees();
        getAllTransactions();
        getAccountBudgetLinks();
        getScheduledTransactionHandlers();
        getCategoryAssigments();
        getTransactionBudgetLinks();
        getSyncCommands();
        getAllCustomFormsOptions();
        getAllCreditCards();
        getAllOnlineBankAccounts();
        getAllOnlineBanks();
        getAllOnlineBankUsers();
        getAllImages();
        getAllTags();
        getAllTagSTHandlerLinks();
        getAllTagTransactionLinks();
        getAllInvestmentHoldings();
    }
}
