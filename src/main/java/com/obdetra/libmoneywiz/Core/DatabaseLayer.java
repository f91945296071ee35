package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import android.content.Context;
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
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseLayer
{
    private static DatabaseLayer instance = null;
    private DataBaseHelper dbh;
    
    private static final String TAG = "DBLayer";
    
    private boolean transactionDBWasInitialised = false;
    
    public DatabaseCache dbCache = new DatabaseCache();

    /**
     * Counts changes made through this layer. It is an Integer, so it is boxed.
     */
    private Integer changesCounter = 0;
    /**
     * Records which thread opened the current transaction.
     */
    private String threadThatOpenedTransaction = "";
    
    private DatabaseLayer(Context context)
    {
        dbh = DataBaseHelper.getInstance();

        // Failures while creating or opening the database are only logged, so the instance is
        // still built and later calls run against whatever state dbh is in.
        try {
            dbh.createDataBase(false);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            dbh.openDataBase();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    // writes back every cached object that is marked as updated
    private void addToUpdateTransactionCachedObjects()
    {
        // Each cached list is copied before it is walked, so the loop keeps working even if
        // updateEntity adds to or removes from that list while writing it back. A list that is
        // still null has never been loaded and is skipped.
        if (dbCache.arrayCachedUsers != null)
            for (User user : new ArrayList<User>(dbCache.arrayCachedUsers))
                if (user.objectWasUpdated)
                    updateEntity(user, false);
        if (dbCache.arrayCachedCommonSettings != null)
            for (CommonSettings appSettings : new ArrayList<CommonSettings>(dbCache.arrayCachedCommonSettings))
                if (appSettings != null)
                    if (appSettings.objectWasUpdated)
                        updateEntity(appSettings, false);
        if (dbCache.arrayCachedCategories != null)
            for (Category category : new ArrayList<Category>(dbCache.arrayCachedCategories))
                if (category.objectWasUpdated)
                    updateEntity(category, false);
        if (dbCache.arrayCachedAccounts != null)
            for (Account account : new ArrayList<Account>(dbCache.arrayCachedAccounts))
                if (account.objectWasUpdated)
                    updateEntity(account, false);
        if (dbCache.arrayCachedTransactions != null)
            for (Transaction trx : new ArrayList<Transaction>(dbCache.arrayCachedTransactions))
                if (trx.objectWasUpdated)
                    updateEntity(trx, false);
        if (dbCache.arrayCachedAppSettings != null)
            for (AppSettings appSettings : new ArrayList<AppSettings>(dbCache.arrayCachedAppSettings))
                if (appSettings.objectWasUpdated)
                    updateEntity(appSettings, false);
        if (dbCache.arrayCachedStringHistoryItem != null)
            for (StringHistoryItem historyItem : new ArrayList<StringHistoryItem>(dbCache.arrayCachedStringHistoryItem))
                if (historyItem.objectWasUpdated)
                    updateEntity(historyItem, false);
        if (dbCache.arrayCachedBudgets != null)
            for (Budget budget : new ArrayList<Budget>(dbCache.arrayCachedBudgets))
                if (budget.objectWasUpdated)
                    updateEntity(budget, false);
        if (dbCache.arrayCachedPayees != null)
            for (Payee payee : new ArrayList<Payee>(dbCache.arrayCachedPayees))
                if (payee.objectWasUpdated)
                    updateEntity(payee, false);
        if (dbCache.arrayCachedWithdrawRefundTransactionLinks != null)
            for (WithdrawRefundTransactionLink link : new ArrayList<WithdrawRefundTransactionLink>(dbCache.arrayCachedWithdrawRefundTransactionLinks))
                if (link.objectWasUpdated)
                    updateEntity(link, false);
        // The map itself is tested for null, but iteration goes through getAllAccountBudgetLinks,
        // and its result is copied.
        if (dbCache.mapCachedAccountBudgetLinks != null)
            for (AccountBudgetLink link : new ArrayList<AccountBudgetLink>(dbCache.getAllAccountBudgetLinks()))
                if (link.objectWasUpdated)
                    updateEntity(link, false);
        // Unlike the other caches, the result of getAllCategoryAssigments is walked directly
        // rather than copied first.
        if (dbCache.mapCachedCategoryAssigments != null)
            for (CategoryAssigment assigment : dbCache.getAllCategoryAssigments())
                if (assigment.objectWasUpdated)
                    updateEntity(assigment, false);
        if (dbCache.arrayCachedScheduledTransactionHandlers != null)
            for (ScheduledTransactionHandler handler : new ArrayList<ScheduledTransactionHandler>(dbCache.arrayCachedScheduledTransactionHandlers))
                if (handler.objectWasUpdated)
                    updateEntity(handler, false);
        // Like the category assignments above, the link collection from the cache is walked
        // directly rather than copied first.
        if (dbCache.mapCachedTransactionBudgetLinks != null)
            for (TransactionBudgetLink link : dbCache.getAllTransactionBudgetLinks())
                if (link.objectWasUpdated)
                    updateEntity(link, false);
        if (dbCache.arrayCachedSyncCommands != null)
            for (SyncCommand command : new ArrayList<SyncCommand>(dbCache.arrayCachedSyncCommands))
                if (command.objectWasUpdated)
                    updateEntity(command, false);
        if (dbCache.arrayCachedAccountGroups != null)
            for (AccountGroup group : new ArrayList<AccountGroup>(dbCache.arrayCachedAccountGroups))
                if (group.objectWasUpdated)
                    updateEntity(group, false);
        if (dbCache.arrayCachedCreditCards != null)
            for (CreditCard card : new ArrayList<CreditCard>(dbCache.arrayCachedCreditCards))
                if (card.objectWasUpdated)
                    updateEntity(card, false);
        if (dbCache.arrayCachedCustomFormsOptions != null)
            for (CustomFormsOption option : new ArrayList<CustomFormsOption>(dbCache.arrayCachedCustomFormsOptions))
                if (option.objectWasUpdated)
                    updateEntity(option, false);
        if (dbCache.arrayCachedOnlineBankAccounts != null)
            for (OnlineBankAccount obAccount : new ArrayList<OnlineBankAccount>(dbCache.arrayCachedOnlineBankAccounts))
                if (obAccount.objectWasUpdated)
                    updateEntity(obAccount, false);
        if (dbCache.arrayCachedOnlineBanks != null)
            for (OnlineBank onlineBank : new ArrayList<OnlineBank>(dbCache.arrayCachedOnlineBanks))
                if (onlineBank.objectWasUpdated)
                    updateEntity(onlineBank, false);
        if (dbCache.arrayCachedOnlineBankUsers != null)
            for (OnlineBankUser user : new ArrayList<OnlineBankUser>(dbCache.arrayCachedOnlineBankUsers))
                if (user.objectWasUpdated)
                    updateEntity(user, false);
        if (dbCache.arrayCachedTags != null)
            for (Tag tag : new ArrayList<Tag>(dbCache.arrayCachedTags))
                if (tag.objectWasUpdated)
                    updateEntity(tag, false);
        if (dbCache.arrayCachedTagTransactionLinks != null)
            for (TagTransactionLink link : new ArrayList<TagTransactionLink>(dbCache.arrayCachedTagTransactionLinks))
                if (link.objectWasUpdated)
                    updateEntity(link, false);
        if (dbCache.arrayCachedTagSTHandlerLinks != null)
            for (TagSTHandlerLink link : new ArrayList<TagSTHandlerLink>(dbCache.arrayCachedTagSTHandlerLinks))
                if (link.objectWasUpdated)
                    updateEntity(link, false);
        if (dbCache.arrayCachedInvestmentHoldings != null)
            for (InvestmentHolding holding : new ArrayList<InvestmentHolding>(dbCache.arrayCachedInvestmentHoldings))
                if (holding.objectWasUpdated)
                    updateEntity(holding, false);
    }

    private long customInsert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values)
    {
        // SQLiteDatabase.insert returns the new row id, or -1 if the row could not be inserted.
        long retVal = db.insert(table, nullColumnHack, values);
        try {
            // Lets other threads that are waiting on the database run between inserts inside a
            // long transaction. A failure here is only logged, and the insert result is still
            // returned.
            db.yieldIfContendedSafely();
        } catch (Exception e) { Log.d(TAG, "customInsert: " + e.toString()); }
        
        return retVal;
    }

    private Cursor customQuery(SQLiteDatabase db, String table, String[] columns, String selection,
                               String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    private Cursor customQuery(SQLiteDatabase db, boolean distinct, String table, String[] columns,
                               String selection, String[] selectionArgs, String groupBy,
                               String having, String orderBy, String limit)
    {
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    private void endTransaction() {
        // Holds the instance lock so that marking success, ending the transaction and releasing
        // the database lock happen as one step.
        synchronized (this) {
            try {
                // The transaction is always marked successful, so everything written since it
                // began is committed unless setTransactionSuccessful itself throws.
                dbh.getReadableDatabase().setTransactionSuccessful();
            }
            catch (Exception ex)
            {
                Log.e(TAG, ex.getMessage(), ex);
            } finally {
                try {
                    dbh.getReadableDatabase().endTransaction();
                }
                catch (Exception ex)
                {
                    Log.e(TAG, ex.getMessage(), ex);
                }
                // Runs in the finally block, so the database lock is released even when ending the
                // transaction fails.
                unlockDatabase(true);
            }
        }
    }

    private AccountBudgetLink getAccountBudgetLinkFromCursor(Cursor cursor)
    {
        AccountBudgetLink budgetLink = new AccountBudgetLink();
        budgetLink.setId(cursor.getInt(0));
        budgetLink.setAccountId(cursor.getLong(1));
        budgetLink.setBudgetId(cursor.getLong(2));
        return budgetLink;
    }

    /**
     * Columns are read by position, so this mapping depends on the exact column order of the
     * Account table and must change with it. Index 33 is not read.
     */
    private Account getAccountFromCursor(Cursor cursor)
    {
        Account account = new Account();
        account.setId(cursor.getInt(0));
        account.setGID(parseDBStringField(cursor.getString(1)));
        // Dates are stored as epoch milliseconds. A NULL column becomes a null Date, because
        // getLong would return 0, which is the 1970 epoch.
        account.setDateGID(cursor.isNull(2) ? null : new Date(cursor.getLong(2)));
        account.setBalanceDisplayMode(cursor.getInt(3));
        account.setBallance(cursor.getDouble(4));
        // Flags are stored as integers, and only the value 1 counts as true.
        account.setClearTransactionOnCreation(cursor.getInt(5) == 1);
        account.setCurrencyName(parseDBStringField(cursor.getString(6)));
        account.setDisplayOrder(cursor.getInt(7));
        account.setEnableCheckbookRegister(cursor.getInt(8) == 1);
        account.setFee(cursor.getDouble(9));
        account.setFeePeriod(cursor.isNull(10) ? null : new Date(cursor.getLong(10)));
        account.setGroupId(cursor.getLong(11));
        account.setImportLinkIDArray(cursor.getBlob(12));
        account.setInfo(parseDBStringField(cursor.getString(13)));
        account.setInterest(cursor.getDouble(14));
        account.setInterestPeriod(cursor.getDouble(15));
        account.setLastUsedDepositFee(cursor.getDouble(16));
        account.setLastUsedTransferFee(cursor.getDouble(17));
        account.setLastUsedWithdrawFee(cursor.getDouble(18));
        account.setName(parseDBStringField(cursor.getString(19)));
        account.setOpeningBalance(cursor.getDouble(20));
        account.setTransactionsHistorySortAsc(cursor.getInt(21) == 1);
        account.setTransactionsHistorySortAttr(parseDBStringField(cursor.getString(22)));
        account.setAccountType(parseDBStringField(cursor.getString(23)));
        account.setCardCCV(parseDBStringField(cursor.getString(24)));
        account.setCardExpirationDate(cursor.isNull(25) ? null : new Date(cursor.getLong(25)));
        account.setCardNumber(parseDBStringField(cursor.getString(26)));
        account.setCardOwnerName(parseDBStringField(cursor.getString(27)));
        account.setCardPIN(parseDBStringField(cursor.getString(28)));
        account.setCardType(cursor.getInt(29));
        account.setStartChequeNumber(cursor.getInt(30));
        account.setDepositDuration(cursor.isNull(31) ? null : new Date(cursor.getLong(31)));
        account.setCreditLimit(cursor.getDouble(32));
        account.setInfoDisplayMode(cursor.getInt(34));
        account.setUserId(cursor.getLong(35));
        account.setIncludeInNetworth(cursor.getInt(36) == 1);
        account.setIconFileName(cursor.getString(37));
        account.setAlertBalanceFallUnderAmount(cursor.getDouble(38));
        account.setAlertCreditCardsExpire(cursor.getInt(39) == 1);
        account.setOnlineBankAccountId(cursor.getLong(40));
        account.setPaymentPlanId(cursor.getLong(41));
        account.setScheduledTransferTransactionHandlerId(cursor.getLong(42));
        account.setAutoCategorizeOBTransactions(cursor.getLong(43) == 1);
        account.setAutoCreateNewOBCategories(cursor.getLong(44) == 1);
        account.setType(cursor.isNull(45) ? null : cursor.getString(45));
        account.setLastUpdated(cursor.isNull(46) ? null : new Date(cursor.getLong(46)));
        account.setCashAsOfDate(cursor.isNull(47) ? null : new Date(cursor.getLong(47)));
        account.setLastViewedByUserDate(cursor.isNull(48) ? null : new Date(cursor.getLong(48)));
        return account;
    }
    
    /**
     * Fields are read by position, and the id in column 0 is read last.
     */
    private AccountGroup getAccountGroupFromCursor(Cursor cursor)
    {
        AccountGroup accountsGroup = new AccountGroup();

        accountsGroup.setGID(parseDBStringField(cursor.getString(1)));
        accountsGroup.setDisplayOrder(cursor.getInt(2));
        accountsGroup.setGroupCurrency(parseDBStringField(cursor.getString(3)));
        accountsGroup.setIsCollapsed(cursor.getInt(4) == 1);
        accountsGroup.setName(parseDBStringField(cursor.getString(5)));
        accountsGroup.setUserId(cursor.getLong(6));
        accountsGroup.setId(cursor.getLong(0));
        return accountsGroup;
    }
    
    private List<CreditCard> getAllCreditCards()
    {
        // A hit returns the cached list itself, not a copy, so a caller that changes it also
        // changes the cache. The return comes before the try block, so no handler is taken and
        // unlockDatabase is not called.
        if (dbCache.arrayCachedCreditCards != null)
            return dbCache.arrayCachedCreditCards;

        List<CreditCard> arrayCreditCards = new ArrayList<CreditCard>();  
        Cursor cursor = null;  
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "CreditCard", null, null, null, null, null, "id asc");

            while (cursor.moveToNext()) {
                arrayCreditCards.add(getCreditCardFromCursor(cursor));  
            }
            // Only a complete read is cached. If an exception stops the loop, the rows read so far
            // are returned but not cached, so the next call queries again.
            dbCache.addAllCreditCards(arrayCreditCards);
            
            return arrayCreditCards;  
        }  
        catch (Exception ex)  
        {  
            Log.e(TAG, ex.getMessage(), ex);  
            return arrayCreditCards;
        }
        finally {
            if (cursor != null)
                if (!cursor.isClosed())
                    cursor.close();

            // Runs on every path after the cache check, releasing the lock that pairs with
            // getCurrentDatabaseHandler(false), including when the query throws.
            unlockDatabase(false);
        }
    }

    private List<CustomFormsOption> getAllCustomFormsOptions()
    {
        if (dbCache.arrayCachedCustomFormsOptions != null)
            return dbCache.arrayCachedCustomFormsOptions;    

        List<CustomFormsOption> arrayCustomFormsOptions = new ArrayList<CustomFormsOption>();
        Cursor cursor = null;  
        try {  
            // Rows are ordered by appSettingsId, then page, then position, so the options of one
            // settings object come out together in page and position order.
            cursor = customQuery(getCurrentDatabaseHandler(false), "CustomFormsOption", null, null, null, null, null, "appSettingsId asc, page, position");
  
            while (cursor.moveToNext()) {  
                arrayCustomFormsOptions.add(getCustomFormsOptionFromCursor(cursor));
            }
            // Only a complete read is cached. A partial result returned after an exception leaves
            // the cache null.
            dbCache.addAllCustomFormsOptions(arrayCustomFormsOptions);
            
            return arrayCustomFormsOptions;

        } catch (Exception ex)  
        {  
            Log.e(TAG, ex.getMessage(), ex);
            return arrayCustomFormsOptions;
        }
        finally {
            if (cursor != null)
                if (!cursor.isClosed())
                    cursor.close();

            // Releases the read lock on every path after the cache check, including when the query
            // throws.
            unlockDatabase(false);
        }
    }
    
    private List<InvestmentHolding> getAllInvestmentHoldings()
    {
        // A hit returns the cached list instance, not a copy.
        if (dbCache.arrayCachedInvestmentHoldings != null)
            return dbCache.arrayCachedInvestmentHoldings;

        List<InvestmentHolding> arrayInvestmentHoldings = new ArrayList<InvestmentHolding>();
        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "InvestmentHolding", null, null, null, null, null, "id asc");

            while (cursor.moveToNext()) {
                arrayInvestmentHoldings.add(getInvestmentHoldingFromCursor(cursor));
            }
            // Only a complete read is cached. After an exception, the holdings read so far are
            // returned uncached.
            dbCache.addAllInvestmentHoldings(arrayInvestmentHoldings);

            return arrayInvestmentHoldings;

        } catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
            return arrayInvestmentHoldings;
        }
        finally {
            if (cursor != null)
                if (!cursor.isClosed())
                    cursor.close();

            // Releases the read lock on every path after the cache check.
            unlockDatabase(false);
        }
    }
    
    private List<Payee> getAllPayees()
    { 
        // A hit returns the cached list instance, not a copy.
        if (dbCache.arrayCachedPayees != null)
            return dbCache.arrayCachedPayees;

        Cursor cursor = null;
        try {
            cursor = customQuery(getCurrentDatabaseHandler(false), "Payee", null, null, null, null, null, "id asc");  

            List<Payee> arrayPayees = new ArrayList<Payee>();
            while (cursor.moveToNext()) {
                arrayPayees.add(getPayeeFromCursor( cursor));  
            }
            dbCache.addAllPayees(arrayPayees);
              
            return arrayPayees;  
        }
        catch (Exception ex)  
        {  
            Log.e(TAG, ex.getMessage(), ex);
            // Unlike the other getAll methods, a failure here returns null instead of a partial
            // list, so callers must handle null. The cache stays unset and the next call retries
            // the query.
            return null;
        }
        finally {
            if (cursor != null)
                if (!cursor.isClosed())
                    cursor.close();
            
            // Releases the read lock on every path after the cache check, including the failure
            // path.
            unlockDatabase(false);
        }
    }

}
