package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentAccountTotalValue;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Utils.Log;

import java.lang.reflect.Method;

public class DatabaseLayer {

    public DatabaseCache dbCache = new DatabaseCache();

    private Integer changesCounter = 0;
    private String threadThatOpenedTransaction = "";

    private  boolean transactionDBWasInitialised = false;

    private DataBaseHelper dbh = DataBaseHelper.getInstance();

    public void saveData()
    {
        synchronized (this) {

            // Only the thread that opened the transaction may end it. Calls from any other thread,
            // or when no transaction is open, do nothing.
            if (transactionDBWasInitialised && threadThatOpenedTransaction.equals(Thread.currentThread().getName())) {

                // Cached objects changed during the transaction are flushed before endTransaction,
                // so their writes land inside the same transaction.
                synchronized (changesCounter) {
                    if (changesCounter > 0) {
                        changesCounter = 0;
                        addToUpdateTransactionCachedObjects();
                    }
                }

                endTransaction();

                // Clearing the owner lets a thread waiting in startTransaction begin its own
                // transaction.
                transactionDBWasInitialised = false;
                threadThatOpenedTransaction = "";
            }
        }
    }

    /**
     * Opens one database transaction per owning thread. A repeat call while a transaction is open
     * does nothing, so nesting is not counted, and the first saveData ends it.
     */
    public void startTransaction()
    {
        synchronized (this) {

            if (!transactionDBWasInitialised)
            {
                // wait until no other thread owns an open transaction
                while (!threadThatOpenedTransaction.equals(""))
                {
                    try {

                        Thread.currentThread().sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        Log.e("DBLayer", e.getMessage(),e);
                    }

                }

                // The lock is taken before beginTransaction and is left held. saveData ends the
                // transaction.
                lockDatabase(true);
                dbh.getReadableDatabase().beginTransaction();

                transactionDBWasInitialised = true;
                threadThatOpenedTransaction = Thread.currentThread().getName();
            }
        }
    }

    /**
     * Percentage change of holdings against their net buy cost. For example, a cost of 1000 and a
     * current value of 1100 give 10.0. A null account, zero cost or any error gives 0.0.
     */
    public Double totalChangeTodayPercents(Account account){
        if(account == null)
            return 0.0;

            double initialCost = 0;
            Double totalPrice = 0d;
            Cursor c = null;

            try {

                // Aggregate sums always return one row. A sum over no rows is SQL NULL, which
                // getDouble reads as 0, so the zero-cost guard applies.
                c = customQuery(getCurrentDatabaseHandler(false), "InvestmentHolding", new String[]{"sum(numberOfShares * pricePerShare) as currentCost, sum(totalBuy - totalSell) as initialCost"}, "investmentAccountId=?", new String[]{Long.toString(account.getId())}, null, null, null);

                if (c.moveToNext()) {

                    initialCost = c.getDouble(1);
                    totalPrice = c.getDouble(0);

                    return initialCost == 0 ? 0 : ((totalPrice - initialCost) * 100) / initialCost;
                }

            } catch (Exception ex) {
                Log.e("DBLayer", ex.getMessage(),ex);
            } finally {
                if (c != null) if (!c.isClosed()) c.close();

                // Every query path ends by releasing the read lock, whether it returns early or
                // fails.
                unlockDatabase(false);
            }
        return 0.0;
    }

    /**
     * Returns true when the transaction has at least one assignment to this category. A null
     * category or a category without an id is never contained.
     */
    public boolean transactionCategoriesArrayContainsCategory(Long transactionId, Category category)
    {
        if (category == null || category.getId() == null)
            return  false;

        // When assignments are cached, the cache answers and the database is not queried.
        if (dbCache.mapCachedCategoryAssigments != null)
            return dbCache.transactionCategoriesArrayContainsCategory(transactionId,category);
        else {
            Cursor c = null;

            try {

                c = customQuery(getCurrentDatabaseHandler(false),"CategoryAssigment",
                        new String[] {"count(*)"},"transactionid=? and category=?",new String[] {Long.toString(transactionId),Long.toString(category.getId())},null,null,null);

                if (c.moveToNext())
                {
                    if (c.getInt(0) != 0)
                        return  true;
                }
            }
            catch (Exception ex)
            {
                Log.e("DBLayer",ex.getMessage(),ex);
            }
            finally {
                if (c != null) if (!c.isClosed()) c.close();

                unlockDatabase(false);
            }

            return false;
        }
    }


    /**
     * Writes through the cache only while the calling thread owns the open transaction. Otherwise
     * the row is written at once.
     */
    public boolean updateEntity(Object obj)
    {
        return updateEntity(obj,transactionDBWasInitialised && threadThatOpenedTransaction.equals(Thread.currentThread().getName()));
    }

    /**
     * Writes obj to the table named after its class. When lockDatabase is true and the cache
     * accepted the object, the row write is deferred. The deferred write happens when saveData
     * flushes the cache.
     */
    public boolean updateEntity(Object obj,boolean lockDatabase)
    {
        ContentValues cv = null;
        boolean success = true;
        String tn = obj.getClass().getSimpleName();
        // Names such as "Account$1" from subclasses are cut back to "Account" so they match the
        // table and the names checked below.
        if (tn.indexOf("$")>0)
            tn = tn.substring(0,tn.indexOf("$"));

        try
        {
            boolean updateCache = this.dbCache.updateCacheObject(obj);

            // inside an open transaction a cached object is written later, when the transaction is saved
            if (!lockDatabase || !updateCache)
            {

                // A type missing from this list leaves cv null. The resulting exception is caught
                // below, and false is returned.
                if (obj instanceof  AppSettings) cv = parseAppSettings((AppSettings)obj);
                else if (obj instanceof Payee) cv = parsePayee((Payee)obj);
                else if (obj instanceof  CommonSettings) cv = parseCommonSettings((CommonSettings)obj);
                else if (obj instanceof  Category) cv = parseCategory((Category)obj);
                else if (obj instanceof  User) cv = parseUser((User)obj);
                else if (obj instanceof  CategoryAssigment) cv = parseCategoryAssigment((CategoryAssigment) obj);
                else if (obj instanceof  Account) cv = parseAccount((Account)obj);
                else if (obj instanceof AccountBudgetLink) cv = parseAccountBudgetLink((AccountBudgetLink)obj);
                else if (obj instanceof  Budget) cv = parseBudget((Budget) obj);
                else if (obj instanceof  Image) cv = parseImage((Image) obj);
                else if (obj instanceof  CustomReport) cv = parseCustomReport((CustomReport)obj);
                else if (obj instanceof  ScheduledTransactionHandler) cv = parseScheduledTransactionHandler((ScheduledTransactionHandler)obj);
                else if (obj instanceof  StringHistoryItem) cv = parseStringHistoryItem((StringHistoryItem) obj);
                else if (obj instanceof  SyncCommand) cv = parseSyncCommand((SyncCommand)obj);
                else if (obj instanceof  Transaction) { cv = parseTransaction((Transaction) obj); tn = "Transactions"; }
                else if (obj instanceof  TransactionBudgetLink) cv = parseTransactionBudgetLink((TransactionBudgetLink) obj);
                else if (obj instanceof  WithdrawRefundTransactionLink) cv = parseWithdrawRefundTransactionLink((WithdrawRefundTransactionLink) obj);
                else if (obj instanceof  CreditCard) cv = parseCreditCard((CreditCard) obj);
                else if (obj instanceof  CustomFormsOption) cv = parseCustomFormsOption((CustomFormsOption) obj);
                else if (obj instanceof  AccountGroup) cv = parseAccountGroup((AccountGroup) obj);
                else if (obj instanceof OnlineBankAccount) cv = parseOnlineBankAccount((OnlineBankAccount)obj);
                else if (obj instanceof OnlineBank) cv = parseOnlineBank((OnlineBank)obj);
                else if (obj instanceof OnlineBankUser) cv = parseOnlineBankUser((OnlineBankUser)obj);
                else if (obj instanceof PaymentPlanItem)  cv = parsePaymentPlanItem((PaymentPlanItem)obj);
                else if (obj instanceof PaymentPlan)  cv = parsePaymentPlan((PaymentPlan)obj);
                else if (obj instanceof  Tag) cv = parseTag((Tag) obj);

                else if (obj instanceof TagSTHandlerLink)  cv = parseTagSTHandlerLink((TagSTHandlerLink)obj);

                else if (obj instanceof TagTransactionLink)  cv = parseTagTransactionLink((TagTransactionLink)obj);
                else if (obj instanceof InvestmentHolding)  cv = parseInvestmentHolding((InvestmentHolding)obj);
                else if (obj instanceof InvestmentAccountTotalValue)  cv = parseInvestmentAccountTotalValue((InvestmentAccountTotalValue)obj);

                // The dirty flag is cleared only on an immediate write. A deferred write keeps it
                // set for the later flush.
                if (!lockDatabase) {
                    if (tn.equals("User"))
                        ((User)obj).objectWasUpdated = false;
                    else if (tn.equals("CommonSettings"))
                        ((CommonSettings)obj).objectWasUpdated = false;
                    else if (tn.equals("Category"))
                        ((Category)obj).objectWasUpdated = false;
                    else if (tn.equals("Account"))
                        ((Account)obj).objectWasUpdated = false;
                    else if (tn.equals("AppSettings"))
                        ((AppSettings)obj).objectWasUpdated = false;
                    else if (tn.equals("StringHistoryItem"))
                        ((StringHistoryItem)obj).objectWasUpdated = false;
                    else if (tn.equals("Budget"))
                        ((Budget)obj).objectWasUpdated = false;
                    else if (tn.equals("Transactions") || tn.equals("Transaction"))
                        ((Transaction)obj).objectWasUpdated = false;
                    else if (tn.equals("WithdrawRefundTransactionLink"))
                        ((WithdrawRefundTransactionLink)obj).objectWasUpdated = false;
                    else if (tn.equals("Payee"))
                        ((Payee)obj).objectWasUpdated = false;
                    else if (tn.equals("AccountBudgetLink"))
                        ((AccountBudgetLink)obj).objectWasUpdated = false;
                    else if (tn.equals("CategoryAssigment"))
                        ((CategoryAssigment)obj).objectWasUpdated = false;
                    else if (tn.equals("ScheduledTransactionHandler"))
                        ((ScheduledTransactionHandler)obj).objectWasUpdated = false;
                    else if (tn.equals("SyncCommand"))
                        ((SyncCommand)obj).objectWasUpdated = false;
                    else if (tn.equals("TransactionBudgetLink"))
                        ((TransactionBudgetLink)obj).objectWasUpdated = false;
                    else if (tn.equals("CustomFormsOption"))
                        ((CustomFormsOption)obj).objectWasUpdated = false;
                    else if (tn.equals("AccountGroup"))
                        ((AccountGroup)obj).objectWasUpdated = false;
                    else if (obj instanceof  OnlineBankAccount)
                        ((OnlineBankAccount)obj).objectWasUpdated = false;
                    else if (obj instanceof  OnlineBank)
                        ((OnlineBank)obj).objectWasUpdated = false;
                    else if (obj instanceof  OnlineBankUser)
                        ((OnlineBankUser)obj).objectWasUpdated = false;
                    else if (obj instanceof  Image)
                        ((Image)obj).objectWasUpdated = false;
                    else if (obj instanceof  Tag)
                        ((Tag)obj).objectWasUpdated = false;
                    else if (obj instanceof  TagSTHandlerLink)
                        ((TagSTHandlerLink)obj).objectWasUpdated = false;
                    else if (obj instanceof  TagTransactionLink)
                        ((TagTransactionLink)obj).objectWasUpdated = false;
                    else if (obj instanceof  InvestmentHolding)
                        ((InvestmentHolding)obj).objectWasUpdated = false;
                    else if (obj instanceof  InvestmentAccountTotalValue)
                        ((InvestmentAccountTotalValue)obj).objectWasUpdated = false;
                }

                SQLiteDatabase myDB = getCurrentDatabaseHandler(true);

                // Rows without an id are not written. Only existing rows are updated; no row is
                // ever inserted here.
                if (cv.containsKey("id"))
                {
                    myDB.update(tn, cv, "id = ?", new String[] { cv.get("id").toString() });
                    if (this.transactionDBWasInitialised) {
                        try {
                            // During a long transaction this lets other threads reach the
                            // database. A failure to yield does not fail the update.
                            myDB.yieldIfContendedSafely();
                        } catch (Exception ex) {
                            Log.d("DBLayer", "updateEntity: " + ex.toString());
                        }
                    }
                }

                // Reached only on the immediate-write path. The deferred path takes no lock here.
                unlockDatabase(true);

            }
        }
        catch (Exception ex) {
            success = false;
            Log.e("DBLayer", "db layer update: " + ex.getMessage(),ex);
        }
        return  success;
    }

    /**
     * Renumbers an entity's row from its current id to newId. The cache is renumbered first. Then
     * the table row whose id matches the old id is updated.
     */
    public boolean updateEntityId(Object entity, long newId,boolean lockDatabase)
    {
        boolean success = true;

        String tn = entity.getClass().getSimpleName();
        if (tn.indexOf("$")>0)
            tn = tn.substring(0,tn.indexOf("$"));

        try
        {
            String oldIdStr = "";

            try
            {
                // The old id is read by reflection because entity types share no common interface
                // here. Failures are swallowed.
                Method m = entity.getClass().getMethod("getId");
                if (m != null) {
                    m.setAccessible(true);
                    oldIdStr = m.invoke(entity).toString();
                }
            }
            catch (Exception e) {}

            // The old id must be captured above, before this call, because the cache update may
            // change the entity's id.
            dbCache.updateCacheObjectId(entity, newId);

            // Transaction rows live in "Transactions", and the old id is read directly from the
            // entity.
            if (tn.equals("Transaction")) { oldIdStr = ((Transaction) entity).getId().toString(); tn = "Transactions"; }

            SQLiteDatabase myDB = getCurrentDatabaseHandler(true);
            ContentValues cv = new ContentValues();

            cv.put("id",newId);

            myDB.update(tn, cv, "id = ?", new String[] { oldIdStr });
            try {
                // Unlike updateEntity, this yields whether or not a transaction is open.
                myDB.yieldIfContendedSafely();
            } catch (Exception ex) {
                Log.d("DBLayer", "updateEntityId(" + tn +"): " + ex.toString());
            }

            unlockDatabase(true);
        }
        catch (Exception ex) {
            success = false;
            Log.e("DBLayer", "db layer update: " + ex.getMessage(),ex);
        }

        return  success;
    }


    /**
     * Same ownership rule as updateEntity(Object): lockDatabase is true only for the thread
     * holding the open transaction.
     */
    public boolean updateEntityId(Object entity, Long newId)
    {
        return updateEntityId(entity,newId,transactionDBWasInitialised && threadThatOpenedTransaction.equals(Thread.currentThread().getName()));
    }

}
