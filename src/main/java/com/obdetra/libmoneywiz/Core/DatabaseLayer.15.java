package com.obdetra.libmoneywiz.Core;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Read access to the database layer. Every query method first serves from dbCache when the
 * matching cache collection is non-null, and falls back to SQLite only when it is null. Each
 * SQLite path releases its cursor and calls unlockDatabase(false) in finally, pairing the
 * getCurrentDatabaseHandler(false) call, so the lock is released even when the query throws.
 */
public class DatabaseLayer {

    public DatabaseCache dbCache = new DatabaseCache();

    // ======================================================================
    // Public Methods
    // ======================================================================

    // ----------------------------------------------------------------------
    // [ Online Bank User ]
    // ----------------------------------------------------------------------

    public ArrayList<OnlineBankUser> getOnlineUsersByBankId(Long bankId)
    {
        // A null bankId returns an empty list before the cache is consulted. Otherwise
        // Long.toString would unbox null and throw.
        if (bankId == null)
            return new ArrayList<OnlineBankUser>();

        if (dbCache.arrayCachedOnlineBankUsers != null)
            return dbCache.getOnlineUsersByBankId(bankId);

        ArrayList<OnlineBankUser> ret = new ArrayList<OnlineBankUser>();
        Cursor c = null;
        SQLiteDatabase db;
        try {
            db = getCurrentDatabaseHandler(false);
            // One OnlineBankUser is built per matching row. Rows come back in whatever order
            // SQLite returns, since no orderBy is given.
            c = customQuery(db, "OnlineBankUser", null, "onlineBankId =?", new String[] { Long.toString(bankId) }, null, null, null);

            while (c.moveToNext())
            {
                OnlineBankUser res = getOnlineBankUserFromCursor(c);
                ret.add(res);
            }

        }
        catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return ret;
    }

    public int getOnlineUsersCountByBankId(Long bankId)
    {
        int ret = 0;

        // There is no null check here. A null bankId goes to the cache as is, or on the SQL path
        // fails in Long.toString and is logged, so 0 is returned.
        if (dbCache.arrayCachedOnlineBankUsers != null)
            return dbCache.getOnlineUsersCountByBankId(bankId);

        SQLiteDatabase db ;
        Cursor c = null;
        try {
            db = getCurrentDatabaseHandler(false);
            c = customQuery(db, "OnlineBankUser", new String[] { "count(*)" }, "onlineBankId =?", new String[] { Long.toString(bankId) }, null, null, null);

            // count(*) always yields one row, and 0 stays as the result only if the query fails.
            if (c.moveToNext()) {
                ret = c.getInt(0);
            }

        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return ret;
    }

    public ArrayList<OnlineBankUser> getOnlineUsers_byOnlineBanks(ArrayList<OnlineBank> onlineBanks)
    {
        if (onlineBanks == null)
            return new ArrayList<OnlineBankUser>();

        if (dbCache.arrayCachedOnlineBankUsers != null)
            return dbCache.getOnlineUsers_byOnlineBanks(onlineBanks);

        ArrayList<OnlineBankUser> ret = new ArrayList<OnlineBankUser>();
        Cursor c = null;
        SQLiteDatabase db;
        try {
            // Each bank id becomes one bound parameter and one "?" placeholder, so params and
            // queryArgs stay the same length and order. For example, three banks give
            // "onlineBankId in (?,?,?)" with three ids.
            String[] params = new String[onlineBanks.size()];
            List<String> queryArgs = new ArrayList<String>();
            for (int i = 0 ; i < onlineBanks.size() ; i++)
            {
                params[i] = Long.toString(onlineBanks.get(i).getId());
                queryArgs.add("?");
            }

            db = getCurrentDatabaseHandler(false);
            // With an empty onlineBanks list this builds "onlineBankId in ()" with no parameters.
            // Any exception from the query is logged below and an empty list is returned.
            c = customQuery(db, "OnlineBankUser", null, String.format("onlineBankId in (%s)", StringsHelper.implode(queryArgs, ",")), params, null, null, null);

            while (c.moveToNext())
            {
                OnlineBankUser res = getOnlineBankUserFromCursor(c);
                ret.add(res);
            }

        }
        catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return ret;
    }

    public List<TransactionBudgetLink> getPastPeriodsTransactionsLinksByBudget(Budget budget)
    {
        // The cache lookup takes the budget id directly, so a null budget throws here before any
        // database access.
        if (dbCache.mapCachedTransactionBudgetLinks != null)
            return dbCache.getPastPeriodsTransactionsLinksByBudget(budget.getId());

        List<TransactionBudgetLink> ret = new ArrayList<TransactionBudgetLink>();
        Cursor c = null;
        SQLiteDatabase db ;
        try {
            db = getCurrentDatabaseHandler(false);
            // Links are returned in ascending id order on the SQL path.
            c = customQuery(db, "TransactionBudgetLink", null, "pastPeriodsBudget=?", new String[] { Long.toString(budget.getId()) }, null, null, "id asc");

            while (c.moveToNext())
            {
                TransactionBudgetLink tr = getTransactionBudgetLinkFromCursor(c);
                ret.add(tr);
            }

        }
        catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return ret;
    }

    // ----------------------------------------------------------------------
    // [ Payee ]
    // ----------------------------------------------------------------------

    public Payee getPayeeById(Long id)
    {
        // A null id returns null without touching the cache or the database.
        if (id == null)
            return null;

        if (dbCache.arrayCachedPayees != null)
            return dbCache.getPayeeWithId(id);

        Cursor c = null;
        try {
            SQLiteDatabase db ;
            db = getCurrentDatabaseHandler(false);
            c = customQuery(db, "Payee", null, "id=?", new String[] { Long.toString(id) }, null, null, "id asc");

            // Only the first row is used. Returning from inside try still runs finally, so the
            // cursor is closed and the lock released.
            if (c.moveToNext())
            {
                return getPayeeFromCursor(c);
            }

        }
        catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }
        // Reached when no row matches or the query threw.
        return null;
    }

    public Payee getPayeeWithName(User user, String payeeName)
    {
        // The name is trimmed before the cache lookup so the cache and SQL paths compare the same
        // trimmed text.
        if (payeeName != null)
            payeeName = payeeName.trim();

        if (dbCache.arrayCachedPayees != null)
            return dbCache.getPayeeWithName(user, payeeName, false);

        Payee ret = null;
        Cursor c = null;
        SQLiteDatabase db ;
        try {
            db = getCurrentDatabaseHandler(false);
            // The name is matched against lower(name) and the argument is lowercased with the
            // default locale, so the match ignores case as far as those two lowercasings agree. A
            // null payeeName throws NullPointerException here, which is caught and logged, so the
            // result is null.
            c = customQuery(db, "Payee", new String[]{"id", "GID", "dateGID", "lower(name)", "importLinkIDArray", "user"},
                    "user=? and lower(name)=?",
                    new String[]{ Long.toString(user.getId()), payeeName.toLowerCase(Locale.getDefault()).trim() }, null, null, null);

            if (c.moveToNext()) {
                ret = getPayeeFromCursor(c);
            }
        }
        catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return ret;
    }

    public Payee getPayeeWithNameCaseSensitive(User user, String payeeName)
    {
        if (dbCache.arrayCachedPayees != null)
            return dbCache.getPayeeWithName(user, payeeName, true);

        Payee ret = null;
        Cursor c = null;
        SQLiteDatabase db ;
        try {
            db = getCurrentDatabaseHandler(false);
            // Unlike getPayeeWithName, the stored name is compared as-is, while only the argument
            // is trimmed. The cache path receives the untrimmed name.
            c = customQuery(db, "Payee", new String[]{"id", "GID", "dateGID", "name", "importLinkIDArray", "user"},
                    "user=? and name=?",
                    new String[]{ Long.toString(user.getId()), payeeName.trim() }, null, null, null);

            if (c.moveToNext()) {
                ret = getPayeeFromCursor(c);
            }
        }
        catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return ret;
    }

    public ArrayList<Payee> getPayees(User user)
    {

        if (dbCache.arrayCachedPayees != null)
            return dbCache.getPayeesForUser(user.getId());

        ArrayList<Payee> ret = new ArrayList<Payee>();
        Cursor c = null;
        SQLiteDatabase db ;
        try {
            db = getCurrentDatabaseHandler(false);
            // On the SQL path payees are sorted by name ascending.
            c = customQuery(db, "Payee", null, "user=?", new String[] { Long.toString(user.getId()) }, null, null, "name asc");

            while (c.moveToNext()) {
                Payee payee = getPayeeFromCursor(c);
                ret.add(payee);
            }
        }
        catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return ret;
    }

    // ----------------------------------------------------------------------
    // [ Payment Plan ]
    // ----------------------------------------------------------------------

    public PaymentPlan getPaymentPlanById(Long id)
    {
        // There is no dbCache branch here, so payment plans are always read from SQLite.
        if (id == null)
            return null;

        Cursor c = null;
        SQLiteDatabase db ;
        try {
            db = getCurrentDatabaseHandler(false);
            c = customQuery(db, "PaymentPlan", null, "id=?", new String[] { Long.toString(id) }, null, null, "id asc");

            if (c.moveToNext())
            {
                return getPaymentPlanFromCursor(c);
            }

        }
        catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }
        return null;
    }

    public ArrayList<PaymentPlanItem> getPaymentPlanItemsByPaymentPlanId(Long id)
    {
        // A null id makes Long.toString throw inside try. The error is logged and an empty list is
        // returned.
        ArrayList<PaymentPlanItem> ret = new ArrayList<PaymentPlanItem>();
        Cursor c = null;
        SQLiteDatabase db ;
        try {
            db = getCurrentDatabaseHandler(false);
            // Items are ordered by id descending, so the highest id comes first.
            c = customQuery(db, "PaymentPlanItem", null, "paymentPlanId =?", new String[] { Long.toString(id) }, null, null, "id desc");

            while (c.moveToNext())
            {
                PaymentPlanItem res = getPaymentPlanItemFromCursor(c);
                ret.add(res);
            }

        }
        catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return ret;
    }

    public ArrayList<PaymentPlan> getPaymentPlansForAccounts(List<Account> accounts)
    {
        // A null list yields an empty result. Null elements in the list would throw inside try and
        // produce an empty result as well.
        if (accounts == null)
            return new ArrayList<PaymentPlan>();

        Cursor c = null;
        ArrayList<PaymentPlan> ret = new ArrayList<PaymentPlan>();
        SQLiteDatabase db ;
        try {
            Account account;
            List<String> loanAccountIds = new ArrayList<String>();
            List<String> queryArgs = new ArrayList<String>();
            for (int i = 0 ; i < accounts.size() ; i++ )
            {
                account = accounts.get(i);
                // Only accounts whose type string is exactly "LoanAccount" contribute ids. Other
                // accounts are skipped, so the placeholder count can be smaller than
                // accounts.size().
                if (account.getAccountType().equals("LoanAccount"))
                {
                    loanAccountIds.add(Long.toString(account.getId()));
                    queryArgs.add("?");
                }
            }

            // The id strings are copied into an array because the selection arguments are passed
            // as String[].
            String[] queryParams = new String[loanAccountIds.size()];

            for (int y = 0; y < loanAccountIds.size() ; y++)
            {
                queryParams[y] = loanAccountIds.get(y);
            }

            db = getCurrentDatabaseHandler(false);
            // When no loan accounts are present the clause becomes "loanAccountId in ()" with zero
            // parameters. Whatever the query does then, failures end in the catch block and an
            // empty list is returned.
            c = customQuery(db, "PaymentPlan", null, "loanAccountId in (" + StringsHelper.implode(queryArgs, ",") + ")", queryParams, null, null, null);

            while (c.moveToNext()) {
                ret.add(getPaymentPlanFromCursor(c));
            }
        }
        catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return ret;
    }

    // ----------------------------------------------------------------------
    // [ Custom Report ]
    // ----------------------------------------------------------------------

    public List<CustomReport> getReportsForUser(User user) {
        // This always queries SQLite. Reports are sorted by name ascending, and a query failure
        // yields an empty list.
        ArrayList<CustomReport> ret = new ArrayList<CustomReport>();
        Cursor c = null;
        SQLiteDatabase db ;
        try {
            db = getCurrentDatabaseHandler(false);
            c = customQuery(db, "CustomReport", null, "user=?", new String[] { Long.toString(user.getId()) }, null, null, "name asc");

            while (c.moveToNext()) {
                CustomReport custom = getCustomReportFromCursor(c);
                ret.add(custom);
            }
        }
        catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return ret;
    }

    // ----------------------------------------------------------------------
    // [ Scheduled Transaction Handler ]
    // ----------------------------------------------------------------------

    public List<ScheduledTransactionHandler> getReverseScheduledTransferRecipientAccount(Account account)
    {
        // Both paths select handlers whose recipientAccount is this account. SQL results are in
        // ascending id order.
        if (dbCache.arrayCachedScheduledTransactionHandlers != null)
            return dbCache.getReverseScheduledTransferRecipientAccount(account.getId());

        List<ScheduledTransactionHandler> ret = new ArrayList<ScheduledTransactionHandler>();
        Cursor c = null;
        SQLiteDatabase db ;
        try {
            db = getCurrentDatabaseHandler(false);
            c = customQuery(db, "ScheduledTransactionHandler", null, "recipientAccount=?", new String[] { Long.toString(account.getId()) }, null, null, "id asc");

            while (c.moveToNext())
            {
                ScheduledTransactionHandler tr = getScheduledTransactionHandlerFromCursor(c);
                ret.add(tr);
            }

        }
        catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            unlockDatabase(false);
        }

        return ret;
    }

}
