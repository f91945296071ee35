package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.AppDelegate;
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
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.BytesUtil;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"rawtypes","unchecked"})
public class DatabaseLayer
{
    private static DatabaseLayer instance = null;

    private DataBaseHelper dbh = DataBaseHelper.getInstance(); // DataBaseHelper singleton
    
    private static final String TAG = "DBLayer";
    
    private boolean transactionDBWasInitialised = false;

    /**
     * The cache is public and non-null from construction. Each method switches to the cache only
     * when that method's own array field is non-null.
     */
    /**
     * Public and shared by every method here. The insert methods write to it after the row is
     * stored, and imageForURL reads from it once its image list is loaded.
     */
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
        budgetLink.setId(cursor.getLong(0));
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
        account.setId(cursor.getLong(0));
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

    private List<TagSTHandlerLink> getAllTagSTHandlerLinks()
    {
        // A cached list, even an empty one, is returned as is without touching the database. Only
        // a null cache triggers a load.
        if (dbCache.arrayCachedTagSTHandlerLinks != null)
            return dbCache.arrayCachedTagSTHandlerLinks;

        Cursor cur = null;
        ArrayList<TagSTHandlerLink> tagSTHandlerLinks = new ArrayList<>();
        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            cur = customQuery(db, "TagSTHandlerLink", null, null, null, null, null, "id asc");

            while (cur.moveToNext()) {
                tagSTHandlerLinks.add(getTagSTHandlerLinkFromCursor(cur));
            }

            // The cache is filled only after every row has been read. If reading fails, the cache
            // stays unset, the next call retries, and this call returns the rows gathered before
            // the failure.
            dbCache.addAllTagSTHandlerLinks(tagSTHandlerLinks);

        } catch (Exception e) {
            // Errors are logged and swallowed, so callers cannot tell a failed read from an empty
            // table.
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            // This runs even when getCurrentDatabaseHandler or the query threw, so the unlock
            // matches the lock taken in getCurrentDatabaseHandler(false).
            unlockDatabase(false);
        }

        return tagSTHandlerLinks;
    }

    private List<TagTransactionLink> getAllTagTransactionLinks()
    {
        if (dbCache.arrayCachedTagTransactionLinks != null)
            return dbCache.arrayCachedTagTransactionLinks;

        Cursor cur = null;
        ArrayList<TagTransactionLink> tagTransactionLinks = new ArrayList<>();
        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            cur = customQuery(db, "TagTransactionLink", null, null, null, null, null, "id asc");

            while (cur.moveToNext()) {
                tagTransactionLinks.add(getTagTransactionLinkFromCursor(cur));
            }

            // The cache is filled only after a full read. On failure the partial list is still
            // returned, but it is not cached.
            dbCache.addAllTagTransactionLinks(tagTransactionLinks);

        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }

            unlockDatabase(false);
        }

        return tagTransactionLinks;
    }

    private List<Tag> getAllTags()
    {
        if (dbCache.arrayCachedTags != null)
            return dbCache.arrayCachedTags;

        Cursor cur = null;
        ArrayList<Tag> tags = new ArrayList<>();
        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            cur = customQuery(db, "Tag", null, null, null, null, null, "id asc");

            while (cur.moveToNext()) {
                tags.add(getTagFromCursor(cur));
            }
            // The cache is filled only after a full read. On failure the partial list is still
            // returned, but it is not cached.
            dbCache.addAllTags(tags);

        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            unlockDatabase(false);
        }

        return tags;
    }

    /**
     * Columns are read by position, so this method depends on the exact column order of the query
     * that produced the cursor. Adding or reordering columns means updating every index here.
     */
    private com.obdetra.libmoneywiz.Core.CoreData.AppSettings getAppSettingsFromCursor(Cursor c)
    {
        AppSettings appSettings = new AppSettings();
        appSettings.setId((long) c.getInt(0));
        appSettings.setGID(parseDBStringField((c.getString(1))));
        appSettings.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        appSettings.setAppMode(c.getInt(3));
        appSettings.setBudgetLowWarningPercent(c.getDouble(4));
        appSettings.setBudgetTransactionsPanel1Mode(c.getInt(5));
        appSettings.setBudgetTransactionsPanel2Mode(c.getInt(6));
        appSettings.setClearTransactionOnCreation((c.getInt(7)) == 1);
        appSettings.setCurrenciesToDisplay(parseDBStringField((c.getString(8))));
        appSettings.setCurrentSelectedLanguage(parseDBStringField((c.getString(9))));
        appSettings.setDefaultCurrency(parseDBStringField((c.getString(10))));
        appSettings.setIsAccountExcideWarningEnabled((c.getInt(11)) == 1);
        appSettings.setIsBudgetExcideWarningEnabled((c.getInt(12)) == 1);
        appSettings.setIsBudgetLowWarningEnabled((c.getInt(13)) == 1);
        appSettings.setIsDeleteDataOn10PasswordRetries((c.getInt(14)) == 1);
        appSettings.setIsPushNotificationsEnabled((c.getInt(15)) == 1);
        appSettings.setLastUsedDestCurrency(parseDBStringField((c.getString(16))));
        appSettings.setLastUsedSourceCurrency(parseDBStringField((c.getString(17))));
        appSettings.setProtectionTimeout(c.getInt(18));

        appSettings.setScheduledTransactionsHistorySortAsc((c.getInt(19)) == 1);
        appSettings.setScheduledTransactionsHistorySortAttr(parseDBStringField((c.getString(20))));
        appSettings.setScheduledTransactionsPanel1TimePeriod(c.getInt(21));
        appSettings.setScheduledTransactionsPanel2TimePeriod(c.getInt(22));
        appSettings.setShowCurrencySymbol((c.getInt(23)) == 1);
        appSettings.setShowMinusSignForNegative((c.getInt(24)) == 1);
        appSettings.setShowRunningBalance((c.getInt(25)) == 1);
        appSettings.setThemeNumber(c.getInt(26));
        appSettings.setTransactionDescriptionDisplayMode(c.getInt(27));
        // The id columns are read as int and widened to long, so ids above Integer.MAX_VALUE would
        // not survive this read.
        appSettings.setUserId((long) c.getInt(28));
        appSettings.setAccountId((long)c.getInt(29));
        appSettings.setBudgetId((long)c.getInt(30));
        // These columns may be NULL in rows that predate them. A NULL value reads as false here
        // and for the next flag.
        appSettings.setShouldCombineNotifications(!c.isNull(31) && c.getInt(31) == 1);
        appSettings.setShouldShowSeparateDepositWithdrawals(!c.isNull(32) && (c.getInt(32) == 1));
        // NULL panel modes fall back to defaults: 1 for the first three panels and 4 for the forex
        // second panel.
        appSettings.setInvestmentAccountPanel1Mode(!c.isNull(33) ? c.getInt(33) : 1);
        appSettings.setInvestmentAccountPanel2Mode(!c.isNull(34) ? c.getInt(34) : 1);
        appSettings.setForexAccountPanel1Mode(!c.isNull(35) ? c.getInt(35) : 1);
        appSettings.setForexAccountPanel2Mode(!c.isNull(36) ? c.getInt(36) : 4);
        return appSettings;
    }

    /**
     * Dates are stored as epoch milliseconds, and a NULL date column becomes a null Date. The same
     * rule applies in every reader below.
     */
    private Budget getBudgetFromCursor(Cursor c)
    {
        Budget budget = new Budget();

        budget.setId((long) c.getInt(0));
        budget.setGID(parseDBStringField(c.getString(1)));
        budget.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        budget.setBalance(c.getDouble(3));
        budget.setCurrencyName(parseDBStringField(c.getString(4)));
        budget.setDisplayOrder(c.getInt(5));
        budget.setDuration(c.getInt(6));
        budget.setDurationUnits(c.getInt(7));
        budget.setEndDate(c.isNull(8) ? null : new Date(c.getLong(8)));
        budget.setIsPeriodMoneyTransferEnabled((c.getInt(9)) == 1);
        budget.setIsRepeatable((c.getInt(10)) == 1);
        budget.setLastPeriodCheckDate(c.isNull(11) ? null : new Date(c.getLong(11)));
        budget.setName(parseDBStringField(c.getString(12)));
        budget.setNotes(parseDBStringField(c.getString(13)));
        budget.setOpeningBalance(c.getDouble(14));

        // These blobs hold serialized double lists, decoded by BytesUtil.
        budget.setPastPeriodsClearedOnlyExpensesArray(BytesUtil.convertByteArrayToArrayListOfDouble(c.getBlob(15)));
        budget.setPastPeriodsExpensesArray(BytesUtil.convertByteArrayToArrayListOfDouble(c.getBlob(16)));
        budget.setStartDate(c.isNull(17) ? null : new Date(c.getLong(17)));
        budget.setTransactionsHistorySortAsc((c.getInt(18) == 1));
        budget.setTransactionsHistorySortAttr(parseDBStringField(c.getString(19)));
        budget.setUserId((long) c.getInt(20));
        budget.setBalanceDisplayMode(c.getInt(21));
        budget.setCarriedBalance(c.getDouble(22));
        // Unlike the other text fields, the icon file name is taken raw without
        // parseDBStringField.
        budget.setIconFileName(c.getString(23));
        budget.setTagsPredicateToMonitor(parseDBStringField(c.getString(24)));

        return budget;
    }

    private CategoryAssigment getCategoryAssigmentFromCursor(Cursor c)
    {
        CategoryAssigment categoryAssigment = new CategoryAssigment();
        categoryAssigment.setId((long) c.getInt(0));
        categoryAssigment.setAmount(c.getDouble(1));
        categoryAssigment.setAssigmentNumber(c.getInt(2));
        categoryAssigment.setCategoryId(c.getLong(3));

        // The owner ids are optional. A NULL column leaves the field at the object's default
        // rather than setting 0.
        if (!c.isNull(4))
            categoryAssigment.setBudgetId(c.getLong(4));
        if (!c.isNull(5))
            categoryAssigment.setReportTransactionId(c.getLong(5));
        if (!c.isNull(6))
            categoryAssigment.setScheduledTransactionId(c.getLong(6));
        if (!c.isNull(7))
            categoryAssigment.setStringHistoryItemId(c.getLong(7));
        if (!c.isNull(8))
            categoryAssigment.setTransactionId(c.getLong(8));

        return categoryAssigment;
    }

    private Category getCategoryFromCursor(Cursor c)
    {
        Category category = new Category();

        category.setId((long) c.getInt(0));
        category.setGID(parseDBStringField(c.getString(1)));
        category.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        category.setDisplayOrder(c.getInt(3));
        category.setImageFileName(parseDBStringField(c.getString(4)));
        category.setImportLinkIDArray(c.getBlob(5));
        category.setName(c.getString(6));
        category.setType(c.getInt(7));
        category.setUserId(c.getLong(8));
        category.setParentId((long) c.getInt(9));
        category.setColor(c.getInt(10));

        return category;
    }

    private CommonSettings getCommonSettingsFromCursor(Cursor c)
    {
        CommonSettings commonSettings = new CommonSettings();
        commonSettings.setId((long) c.getInt(0));
        commonSettings.setNeedMigrationDecisiong((c.getInt(1)) == 1);
        commonSettings.setUserId((long) c.getInt(2));
        // The blob is deserialized as an object and cast to ArrayList. A blob holding a different
        // type throws ClassCastException here.
        commonSettings.setSyncedPaidSubscriptions((ArrayList) BytesUtil.toObject(c.getBlob(3)));

        return  commonSettings;
    }

    private CreditCard getCreditCardFromCursor(Cursor c)
    {
        CreditCard creditCard = new CreditCard();

        creditCard.setId((long) c.getInt(0));
        creditCard.setGID(parseDBStringField(c.getString(1)));
        creditCard.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        creditCard.setType(c.getInt(3));
        creditCard.setNumber(parseDBStringField(c.getString(4)));
        creditCard.setHolderName(parseDBStringField(c.getString(5)));
        creditCard.setExpireDate(c.isNull(6) ? null : new Date(c.getLong(6)));
        creditCard.setCcvCode(parseDBStringField(c.getString(7)));
        creditCard.setImageURL(parseDBStringField(c.getString(8)));
        creditCard.setAccountId(c.getLong(9));
        creditCard.setDisplayOrder(c.getInt(10));

        return creditCard;
    }

    private SQLiteDatabase getCurrentDatabaseHandler(boolean asWritable)
    {
        synchronized (this)
        {
           // Only writable requests increase changesCounter, but both modes lock through
           // lockDatabase(asWritable) and return the same readable handle from dbh.
           if(asWritable) {
               // count write accesses, guarded by this layer's lock (a boxed Integer is shared and replaced)
               synchronized (this) {
                   changesCounter = changesCounter + 1;
               }
           }
           // Every call locks the database. Each caller must call unlockDatabase with the same
           // flag once it is done, which is why the getAll methods unlock in their finally blocks.
           lockDatabase(asWritable);

           return dbh.getReadableDatabase();
        }
    }

    private CustomFormsOption getCustomFormsOptionFromCursor(Cursor c)
    {
        CustomFormsOption customFormsOption = new CustomFormsOption();

        customFormsOption.setId((long) c.getInt(0));
        customFormsOption.setCellType(c.getInt(1));
        customFormsOption.setLocalizedTitle(parseDBStringField(c.getString(2)));
        customFormsOption.setOptionName(parseDBStringField(c.getString(3)));
        customFormsOption.setPage(c.getInt(4));
        customFormsOption.setPosition(c.getInt(5));
        customFormsOption.setValue(parseDBStringField(c.getString(6)));

        if (!c.isNull(7))
            customFormsOption.setParentId(c.getLong(7));

        // Possible values are stored as a comma-separated string. Each entry that parses as an
        // integer is kept as an Integer and every other entry as its String. For example,
        // "1,2,abc" becomes [1, 2, "abc"].
        if(!c.isNull(8))
        {
            String[] possibleValuesArray = c.getString(8).split(",");
            ArrayList<Object> possibleValues = new ArrayList<>();

            for (String val : possibleValuesArray)
            {
                try {
                    possibleValues.add(Integer.parseInt(val));// if parse to int is ok
                } catch (Exception e) {
                    possibleValues.add(val);
                    Log.d("DBLayer", "error parsing possible values from cursor: " + e.toString());
                }
            }
            customFormsOption.setPossibleValues(possibleValues);
        }

        customFormsOption.setAppSettingsId(c.getLong(9));

        return customFormsOption;
    }

    private CustomReport getCustomReportFromCursor(Cursor c)
    {
        CustomReport customReport = new CustomReport();

        customReport.setId((long) c.getInt(0));
        customReport.setGID(parseDBStringField(c.getString(1)));
        customReport.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        // These optional report settings stay null when the column is NULL, instead of defaulting
        // to 0.
        customReport.setBreakdownPeriod(c.isNull(3) ? null : c.getInt(3));
        customReport.setChartOptions(c.isNull(4) ? null : c.getInt(4));
        customReport.setChartType(c.isNull(5) ? null : c.getInt(5));
        customReport.setCreationDate(c.isNull(6) ? null : new Date(c.getLong(6)));
        customReport.setFiltersArray(c.getBlob(7));
        customReport.setFromDate(c.isNull(8) ? null : new Date(c.getLong(8)));
        customReport.setIncludeSheduledTransactions((c.getInt(9)) == 1);
        customReport.setReportSaved((c.getInt(10)) == 1);
        customReport.setMainDataType(c.isNull(11) ? null : c.getInt(11));
        customReport.setName(parseDBStringField(c.getString(12)));
        customReport.setPredefinedDatesPeriod(c.isNull(13) ? null : c.getInt(13));

        customReport.setPredefinedReportType(c.isNull(14) ? null : c.getInt(14));
        customReport.setToDate(c.isNull(15) ? null : new Date(c.getLong(15)));
        customReport.setUserId(c.getLong(16));
        customReport.setReportSortingType(parseDBStringField(c.getString(17)));

        return customReport;
    }

    private Image getImageFromCursor(Cursor c)
    {
        Image image = new Image();
        image.setId((long) c.getInt(0));
        image.setImageUrlStr(parseDBStringField(c.getString(1)));
        image.setTransactionId(c.getLong(2));
        image.setReportTransactionId(c.getLong(3));

        return image;
    }

    private InvestmentAccountTotalValue getInvestmentAccountTotalValueFromCursor(Cursor c)
    {
        InvestmentAccountTotalValue iatv = new InvestmentAccountTotalValue();

        iatv.setId(c.getLong(0));
        // There is no null check here, so a NULL date column becomes the epoch (0 ms), not null.
        iatv.setDate(new Date(c.getLong(1)));

        iatv.setCashValue(c.getDouble(2));
        iatv.setHoldingsValue(c.getDouble(3));
        iatv.setInvestmentAccountId(c.getLong(4));

        return iatv;
    }

    private InvestmentHolding getInvestmentHoldingFromCursor(Cursor c)
    {
        InvestmentHolding investmentHolding = new InvestmentHolding();
        investmentHolding.setId((long) c.getInt(0));
        investmentHolding.setGID(parseDBStringField(c.getString(1)));
        // Column 14 is read out of order. Indices still map by position, not by the order of the
        // calls.
        investmentHolding.setInvestmentObjectType(c.getInt(14));
        investmentHolding.setAssetClass(parseDBStringField(c.getString(2)));
        investmentHolding.setCusip(c.getString(3));
        investmentHolding.setDesc(c.getString(4));
        investmentHolding.setHoldingType(c.getString(5));
        investmentHolding.setFromOnlineBanking((c.getInt(6)) == 1);
        investmentHolding.setNumberOfShares(c.getDouble(7));
        investmentHolding.setPricePerShare(c.getDouble(8));
        investmentHolding.setSymbol(c.getString(9));
        investmentHolding.setInvestmentAccountId(c.getLong(10));

        // A NULL cost basis is treated as 0.
        investmentHolding.setCostBasisOfMissingOBShares(c.isNull(11) ? 0 : c.getDouble(11));
        // The historical-prices blob is read only when the column is not stored as an integer. Any
        // other type, NULL included, is passed to getBlob.
        if(c.getType(12) != Cursor.FIELD_TYPE_INTEGER)
        {
            investmentHolding.setManualHistoricalPricesPerShare(c.getBlob(12));
        }

        investmentHolding.setIsPricePerShareAvailableOnline((c.getInt(13)) == 1);

        return investmentHolding;
    }

    /**
     * Columns 6 and 11 are skipped. The listed indices match the getters below.
     */
    private OnlineBankAccount getOnlineBankAccountFromCursor(Cursor c)
    {
        //0 - id
        //1 - gid
        //2 - date_gid
        //3 account_id_online_bank
        //4 -last success fetch date
        //5 -last fetch date
        //7 -account online data info
        //8 - opening balance valid
        //9 - flags
        //10 - online bank user id
        //12 - syncing
        //13 - wants manual sync
        //14 - deleted ob transactions ids array
        //15 - last fetch balance check failed

        OnlineBankAccount onlineBankAccount = new OnlineBankAccount();

        onlineBankAccount.setId((long) c.getInt(0));
        onlineBankAccount.setGID(parseDBStringField(c.getString(1)));
        onlineBankAccount.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));

        onlineBankAccount.setAccountId_onlineBank(c.getString(3));

        onlineBankAccount.setLastSuccessFetchDate(c.isNull(4) ? null : new Date(c.getLong(4)));
        onlineBankAccount.setLastFetchDate(c.isNull(5) ? null : new Date(c.getLong(5)));

        onlineBankAccount.setOnlineDataFetchInfo(c.getString(7));
        onlineBankAccount.setOpeningBalanceValid((c.getInt(8) == 1));
        onlineBankAccount.setFlags(c.getInt(9));
        onlineBankAccount.setOnlineBankUserId(c.getLong(10));
        onlineBankAccount.setSyncing(c.getInt(12) == 1);

        onlineBankAccount.setWantManualSync(c.getInt(13) == 1);
        onlineBankAccount.setDeletedOBTransactionsIDsArray(c.getBlob(14));

        onlineBankAccount.setLastFetchBalanceCheckFailed((c.getInt(15)) == 1);

        return onlineBankAccount;
    }

    private OnlineBank getOnlineBankFromCursor(Cursor c)
    {
        OnlineBank onlineBank = new OnlineBank();
        onlineBank.setId(c.getLong(0));
        // Here the GID is read raw, not through parseDBStringField as the other readers do.
        onlineBank.setGID(c.getString(1));
        onlineBank.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));

        onlineBank.setUserId(c.getLong(3));
        onlineBank.setServiceId(c.getString(4));
        onlineBank.setBankName(c.getString(5));
        onlineBank.setBankId(c.getString(6));

        return onlineBank;
    }

	/**
	 * Reads one row by column position, so the query's column order must match these indexes
	 * exactly. Booleans are stored as integers, and only the value 1 counts as true; 0, 2 or any
	 * other value reads as false.
	 */
	private OnlineBankUser getOnlineBankUserFromCursor(Cursor cursor) {
		OnlineBankUser user = new OnlineBankUser();
		user.setId(cursor.getLong(0));
		user.setGID(cursor.getString(1));
		user.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		user.setUserId(cursor.getString(3));
		user.setLoginHash(cursor.getString(4));
		user.setOnlineDataFetchInfo(cursor.getString(5));
		user.setStatus(cursor.getInt(6));
		user.setFetchRequareUserInteraction(cursor.getInt(7) == 1);
		// Unlike the GID date, these two dates have no null check. A NULL reads as 0 and becomes
		// the 1970 epoch rather than null.
		user.setLastRefreshDate(new Date(cursor.getLong(8)));
		user.setNextPossibleRefreshDate(new Date(cursor.getLong(9)));
		user.setOnlineBankId(cursor.getLong(10));
		// a user loaded from the database is never in the middle of a refresh
		user.setIsRefreshing(false);
		user.setNeedUpdateLastRefreshDate(cursor.getInt(12) == 1);

		return user;
	}

	/**
	 * Reads a payee row by position. The import link ids stay as the raw blob and are not decoded
	 * here.
	 */
	private Payee getPayeeFromCursor(Cursor cursor) {
		Payee payee = new Payee();
		payee.setId(cursor.getLong(0));
		payee.setGID(parseDBStringField(cursor.getString(1)));
		payee.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		payee.setName(parseDBStringField(cursor.getString(3)));
		payee.setImportLinkIDArray(cursor.getBlob(4));
		payee.setUserId(cursor.getLong(5));

		return payee;
	}

	/**
	 * Reads a payment plan row by position. First due date and start date have no null check, so a
	 * NULL becomes the 1970 epoch. A NULL foreign key reads as 0.
	 */
	private PaymentPlan getPaymentPlanFromCursor(Cursor cursor) {
		PaymentPlan plan = new PaymentPlan();
		plan.setId(cursor.getLong(0));
		plan.setGID(parseDBStringField(cursor.getString(1)));
		plan.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		plan.setApr(cursor.getDouble(3));
		plan.setDurationMonths(cursor.getInt(4));
		plan.setFirstDueDate(new Date(cursor.getLong(5)));
		plan.setPlanType(cursor.getInt(6));
		plan.setPrincipalAmount(cursor.getDouble(7));
		plan.setStartDate(new Date(cursor.getLong(8)));
		plan.setAccountPaymentsId(cursor.getLong(9));
		plan.setCategoryInterestId(cursor.getLong(10));
		plan.setCategoryPrincipalId(cursor.getLong(11));
		plan.setPayeeId(cursor.getLong(12));
		plan.setLoanAccountId(cursor.getLong(13));

		return plan;
	}

	/**
	 * Reads one plan item by position. Paid is kept as an int, not turned into a boolean. The
	 * item's date has no null check, so a NULL becomes the epoch.
	 */
	private PaymentPlanItem getPaymentPlanItemFromCursor(Cursor cursor) {
		PaymentPlanItem item = new PaymentPlanItem();
		item.setId(cursor.getLong(0));
		item.setGID(parseDBStringField(cursor.getString(1)));
		item.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		item.setCurrencyName(parseDBStringField(cursor.getString(3)));
		item.setInterestAmount(cursor.getDouble(4));
		item.setPrincipalAmount(cursor.getDouble(5));
		item.setDate(new Date(cursor.getLong(6)));
		item.setPaid(cursor.getInt(7));
		item.setLastP(cursor.getDouble(8));
		item.setPaymentAmount(cursor.getDouble(9));
		item.setPaymentPlanId(cursor.getLong(10));

		return item;
	}

	/**
	 * Reads a scheduled handler row by position, so the query's column order must match these
	 * indexes. The optional dates (creation, execute, first and last execute) become null when
	 * their column is NULL, instead of the epoch.
	 */
	private ScheduledTransactionHandler getScheduledTransactionHandlerFromCursor(Cursor cursor){
		ScheduledTransactionHandler handler = new ScheduledTransactionHandler();
		handler.setId(cursor.getLong(0));
		handler.setGID(parseDBStringField(cursor.getString(1)));
		handler.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		handler.setAmount(cursor.getDouble(3));

		// Flags stored as integers count as true only when equal to 1.
		handler.setAutoPay(cursor.getInt(4) == 1);
		handler.setCreationDate(cursor.isNull(5)?null:new Date(cursor.getLong(5)));
		handler.setCurrencyName(parseDBStringField(cursor.getString(6)));
		handler.setDesc(parseDBStringField(cursor.getString(7)));
		handler.setDisableExecution(cursor.getInt(8) == 1);
		handler.setDuration(cursor.getInt(9));
		handler.setDurationUnits(cursor.getInt(10));
		handler.setExecuteDate(cursor.isNull(11)?null:new Date(cursor.getLong(11)));
		handler.setExecutedTransactionsDatesArray(cursor.getBlob(12));
		handler.setExecutesCount(cursor.getInt(13));
		handler.setFee(cursor.getDouble(14));
		handler.setFirstExecuteDate(cursor.isNull(15)?null:new Date(cursor.getLong(15)));
		handler.setIsAPNNeedUpdate(cursor.getInt(16) == 1);
		handler.setIsAPNRegistered(cursor.getInt(17)==1);
		handler.setIsRepeatable(cursor.getInt(18)==1);
		handler.setLastExecuteDate(cursor.isNull(19)? null : new Date(cursor.getLong(19)));
		handler.setNotes(parseDBStringField(cursor.getString(20)));
		handler.setUpdatesCount(cursor.getInt(21));
		handler.setWaitingExecutesCount(cursor.getInt(22));
		handler.setCreationExchangeRate(cursor.getDouble(23));
		handler.setTransactionHandlerType(parseDBStringField(cursor.getString(24)));
		handler.setAccountId(cursor.getLong(25));
		handler.setRecipientAccountId(cursor.getLong(26));
		handler.setPayeeId(cursor.getLong(28));
		handler.setPaymentPlanId(cursor.getLong(29));
		handler.setLoanAccountId(cursor.getLong(30));

		return handler;
	}

	/**
	 * Lazily creates one shared instance from the application context. The class lock makes
	 * concurrent first calls build only one instance. Later calls still take the lock before
	 * returning it.
	 */
	public static DatabaseLayer getSharedLayer() {
		synchronized (DatabaseLayer.class) {
			if (instance == null) {
				instance = new DatabaseLayer(AppDelegate.getContext());
			}
			return instance;
		}
	}

	/**
	 * Reads a history string by position. Columns 4 to 8 are app-settings references for the
	 * last-used string of each entry kind, and a NULL reference reads as 0.
	 */
	private StringHistoryItem getStringHistoryItemFromCursor(Cursor cursor) {
		StringHistoryItem stringHistoryItem = new StringHistoryItem();
		stringHistoryItem.setId(cursor.getLong(0));
		stringHistoryItem.setDate(cursor.isNull(1)?null:new Date(cursor.getLong(1)));
		stringHistoryItem.setString(parseDBStringField(cursor.getString(2)));
		stringHistoryItem.setPayeeId(cursor.getLong(3));
		stringHistoryItem.setAppSettingsLastUsedDepositHistoryStringId(cursor.getLong(4));
		stringHistoryItem.setAppSettingsLastUsedReconcileHistoryStringId(cursor.getLong(5));
		stringHistoryItem.setAppSettingsLastUsedTransferHistoryStringId(cursor.getLong(6));
		stringHistoryItem.setAppSettingsLastUsedWithdrawHistoryStringId(cursor.getLong(7));
		stringHistoryItem.setAppSettingsLastUsedBudgetTransferHistoryStringId(cursor.getLong(8));

		return stringHistoryItem;
	}

	/**
	 * Reads a pending sync command by position. Only a stored 1 marks it pending. The object XML
	 * is passed through parseDBStringField like the other text fields.
	 */
	private SyncCommand getSyncCommandFromCursor(Cursor cursor) {
		SyncCommand syncCommand = new SyncCommand();
		syncCommand.setId(cursor.getLong(0));
		syncCommand.setCommandId(cursor.getInt(1));
		syncCommand.setIsPending(cursor.getInt(2) == 1);
		syncCommand.setObjectGID(parseDBStringField(cursor.getString(3)));
		syncCommand.setObjectType(cursor.getInt(4));
		syncCommand.setObjectXMLData(parseDBStringField(cursor.getString(5)));
		syncCommand.setOrder(cursor.getInt(6));
		syncCommand.setRevision(cursor.getInt(7));
		syncCommand.setUserId(cursor.getLong(8));
		syncCommand.setObjectXMLDataType(cursor.getInt(9));

		return syncCommand;
	}

	/**
	 * Reads a tag by position. The owning user id is read as an int.
	 */
	private Tag getTagFromCursor(Cursor cursor) {
		Tag tag = new Tag();

		tag.setId(cursor.getLong(0));
		tag.setGID(parseDBStringField(cursor.getString(1)));
		tag.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		tag.setName(parseDBStringField(cursor.getString(3)));
		tag.setUserId(cursor.getLong(4));

		return tag;
	}

	/**
	 * Pairs a tag with a scheduled transaction handler. Both ids are read as longs, and a NULL
	 * reads as 0.
	 */
	private TagSTHandlerLink getTagSTHandlerLinkFromCursor(Cursor cursor) {
		TagSTHandlerLink link = new TagSTHandlerLink();
		link.setId(cursor.getLong(0));
		link.setTagId(cursor.getLong(1));
		link.setScheduledTransactionHandlerId(cursor.getLong(2));

		return link;
	}

	/**
	 * Pairs a tag with a transaction. A NULL id reads as 0.
	 */
	private TagTransactionLink getTagTransactionLinkFromCursor(Cursor cursor) {
		TagTransactionLink tagTransactionLink = new TagTransactionLink();
		tagTransactionLink.setId(cursor.getLong(0));
		tagTransactionLink.setTagId(cursor.getLong(1));
		tagTransactionLink.setTransactionId(cursor.getLong(2));

		return tagTransactionLink;
	}

	/**
	 * The two budget ids are set only when their columns are non-null. For a NULL column the
	 * setter is skipped, so the object keeps its own default instead of receiving 0.
	 */
	private TransactionBudgetLink getTransactionBudgetLinkFromCursor(Cursor cursor) {
		TransactionBudgetLink tbl = new TransactionBudgetLink();
		tbl.setId(cursor.getLong(0));
		tbl.setCategoriesExpenses(cursor.getDouble(1));
		tbl.setExchangeRate(cursor.getDouble(2));

		if (!cursor.isNull(3)) {
			tbl.setBudgetId(cursor.getLong(3));
		}
		if (!cursor.isNull(4)) {
			tbl.setPastPeriodsBudgetId(cursor.getLong(4));
		}
		tbl.setTransactionId(cursor.getLong(5));

		return tbl;
	}

	/**
	 * Columns 0 to 32 are read without null checks, so a NULL number arrives as 0 and a NULL text
	 * as null. From column 33 on, each value is checked first so that a missing value reaches the
	 * boxed setter as null, not 0.
	 */
	private Transaction getTransactionFromCursor(Cursor cursor) {
		Transaction transaction = new Transaction();
		transaction.setId(cursor.getLong(0));
		transaction.setGID(parseDBStringField(cursor.getString(1)));
		transaction.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		transaction.setAmount(cursor.getDouble(3));
		transaction.setCheckbookChartNumber(cursor.getString(4));
		transaction.setCurrencyExchangeRate(cursor.getDouble(5));
		transaction.setDate(cursor.isNull(6)?null:new Date(cursor.getLong(6)));
		transaction.setDesc(parseDBStringField(cursor.getString(7)));
		transaction.setFee(cursor.getDouble(8));
		transaction.setFlags(cursor.getInt(9));
		transaction.setNotes(parseDBStringField(cursor.getString(10)));
		transaction.setReconciled(cursor.getInt(11)==1);
		transaction.setStatus(cursor.getInt(12));
		transaction.setReconcileAmount(cursor.getDouble(13));
		transaction.setTransactionType(parseDBStringField(cursor.getString(14)));
		transaction.setAccountId(cursor.getLong(15));
		transaction.setPayeeId(cursor.getLong(16));
		transaction.setRecipientAccountId(cursor.getLong(17));
		transaction.setRecipientTransactionId(cursor.getLong(18));
		transaction.setSenderAccountId(cursor.getLong(19));
		transaction.setSenderTransactionId(cursor.getLong(20));
		transaction.setIsVoidCheque(cursor.getInt(21) == 1);
		transaction.setRecipientBudgetId(cursor.getLong(22));
		transaction.setSenderBudgetId(cursor.getLong(23));
		transaction.setOriginalAmount(cursor.getDouble(25));
		transaction.setOriginalCurrency(cursor.getString(26));
		transaction.setOriginalExchangeRate(cursor.getDouble(27));
		transaction.setNumberOfShares(cursor.getDouble(28));
		transaction.setPricePerShare(cursor.getDouble(29));
		transaction.setSymbol(cursor.getString(30));
		transaction.setInvestmentHoldingId(cursor.getLong(31));
		transaction.setInvestmentSymbol(cursor.getString(32));
		transaction.setMarkedAsNewSinceDate(cursor.isNull(33)?null:new Date(cursor.getLong(33)));
		transaction.setAutoSkipLinkedScheduledTransactionGID(cursor.isNull(34)?null:cursor.getString(34));
		// The isNull check is what keeps an absent original fee apart from a real fee of 0.
		transaction.setOriginalFee(cursor.isNull(35)?null:cursor.getDouble(35));
		transaction.setOriginalFeeCurrency(cursor.isNull(36)?null:cursor.getString(36));
		transaction.setReconcileNumberOfShares(cursor.isNull(37)?null:cursor.getDouble(37));
		transaction.setOriginalSenderAmount(cursor.isNull(38)?null:cursor.getDouble(38));
		transaction.setOriginalSenderCurrency(cursor.isNull(39)?null:cursor.getString(39));
		transaction.setOriginalRecipientAmount(cursor.isNull(40)?null:cursor.getDouble(40));
		transaction.setOriginalRecipientCurrency(cursor.isNull(41)?null:cursor.getString(41));

		// The "from" and "to" triples, symbol, share count and holding id, describe the two sides
		// of a holding exchange. Each field is null when its column is NULL.
		transaction.setFromSymbol(cursor.isNull(42)?null:cursor.getString(42));
		transaction.setFromNumberOfShares(cursor.isNull(43)?null:cursor.getDouble(43));
		transaction.setFromInvestmentHoldingId(cursor.isNull(44)?null:cursor.getLong(44));

		transaction.setToSymbol(cursor.isNull(45)?null:cursor.getString(45));
		transaction.setToNumberOfShares(cursor.isNull(46)?null:cursor.getDouble(46));
		transaction.setToInvestmentHoldingId(cursor.isNull(47)?null:cursor.getLong(47));


		return transaction;
	}
	/**
	 * Builds a User from a row whose columns come in a fixed order, 0 to 10. The sync password
	 * column is handed to a different setter depending on a migration flag in private shared
	 * preferences.
	 */
	private User getUserFromCursor(Cursor cursor) {
		SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);

		User user = new User();
		user.setId(cursor.getLong(0));
		user.setProtectionPassword(parseDBStringField(cursor.getString(1)));
		user.setSyncEnabled(cursor.getInt(2) == 1);
		user.setSyncInitialImportDone(cursor.getInt(3) == 1);
		user.setSyncLogin(parseDBStringField(cursor.getString(4)));

		// before the migration the stored password is not yet encrypted
		if (prefs.getBoolean("PREFS_MIGRATION_TO_V7_NEEDED_USERS", false)){
			user.setSyncPassword(parseDBStringField(cursor.getString(5)));
		}else {
			user.setSyncPasswordEncrypted(parseDBStringField(cursor.getString(5)));
		}
		user.setSyncOperationsEnabled(cursor.getInt(6) == 1);
		user.setSyncRevision(cursor.getInt(7));
        user.setSyncUserId(cursor.getInt(8));
		user.setSyncMigrationState(cursor.getInt(9));
		user.setTouchIDEnabled(cursor.getInt(10) == 1);
		return user;
	}
	/**
	 * Links a refund transaction to the withdrawal it refunds. Column 1 is the refund and column 2
	 * the withdrawal, so swapping them would reverse the link.
	 */
	private WithdrawRefundTransactionLink getWithdrawRefundTransactionLinkFromCursor(Cursor cursor) {
		WithdrawRefundTransactionLink withdrawRefundTransactionLink = new WithdrawRefundTransactionLink();
		withdrawRefundTransactionLink.setId(cursor.getLong(0));
		withdrawRefundTransactionLink.setRefundTransactionId(cursor.getLong(1));
		withdrawRefundTransactionLink.setWithdrawTransactionId(cursor.getLong(2));

		return withdrawRefundTransactionLink;
	}

	private void lockDatabase(boolean lock) {
	}

	/**
	 * Maps an entity name to the string form of that object's id. The name must match the object's
	 * runtime class, or the cast throws ClassCastException, and getId() must not be null. An
	 * unrecognised name returns an empty string. The builder is an in/out parameter: for
	 * "Transaction" it is rewritten to "Transactions", so callers must read it back after this
	 * call instead of using the name they passed in.
	 */
	private String idOfObject(StringBuilder strClassName, Object obj) {
		String id = "";

		if (strClassName.toString().equals("AppSettings")) {
			id = ((AppSettings) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Payee")) {
			id = ((Payee) obj).getId().toString();
		}
		else if (strClassName.toString().equals("CommonSettings")) {
			id = ((CommonSettings) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Category")) {
			id = ((Category) obj).getId().toString();
		}
		else if (strClassName.toString().equals("User")) {
			id = ((User) obj).getId().toString();
		}
		else if (strClassName.toString().equals("CategoryAssigment")) {
			id = ((CategoryAssigment) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Account")) {
			id = ((Account) obj).getId().toString();
		}
		else if (strClassName.toString().equals("AccountBudgetLink")) {
			id = ((AccountBudgetLink) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Budget")) {
			id = ((Budget) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Image")) {
			id = ((Image) obj).getId().toString();
		}
		else if (strClassName.toString().equals("CustomReport")) {
			id = ((CustomReport) obj).getId().toString();
		}
		else if (strClassName.toString().equals("ScheduledTransactionHandler")) {
			id = ((ScheduledTransactionHandler) obj).getId().toString();
		}
		else if (strClassName.toString().equals("StringHistoryItem")) {
			id = ((StringHistoryItem) obj).getId().toString();
		}
		else if (strClassName.toString().equals("SyncCommand")) {
			id = ((SyncCommand) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Transaction")) {
			id = ((Transaction) obj).getId().toString();
			// the caller's name for transactions is replaced by "Transactions"
			strClassName.delete(0, strClassName.length());
			strClassName.append("Transactions");
		}
		else if (strClassName.toString().equals("TransactionBudgetLink")) {
			id = ((TransactionBudgetLink) obj).getId().toString();
		}
		else if (strClassName.toString().equals("WithdrawRefundTransactionLink")) {
			id = ((WithdrawRefundTransactionLink) obj).getId().toString();
		}
		else if (strClassName.toString().equals("CreditCard")) {
			id = ((CreditCard) obj).getId().toString();
		}
		else if (strClassName.toString().equals("AccountGroup")) {
			id = ((AccountGroup) obj).getId().toString();
		}
		else if (strClassName.toString().equals("OnlineBank")) {
			id = ((OnlineBank) obj).getId().toString();
		}
		else if (strClassName.toString().equals("OnlineBankAccount")) {
			id = ((OnlineBankAccount) obj).getId().toString();
		}
		else if (strClassName.toString().equals("OnlineBankUser")) {
			id = ((OnlineBankUser) obj).getId().toString();
		}
		else if (strClassName.toString().equals("PaymentPlanItem")) {
			id = ((PaymentPlanItem) obj).getId().toString();
		}
		else if (strClassName.toString().equals("PaymentPlan")) {
			id = ((PaymentPlan) obj).getId().toString();
		}
		else if (strClassName.toString().equals("CustomFormsOption")) {
			id = ((CustomFormsOption) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Tag")) {
			id = ((Tag) obj).getId().toString();
		}
		else if (strClassName.toString().equals("TagTransactionLink")) {
			id = ((TagTransactionLink) obj).getId().toString();
		}
		else if (strClassName.toString().equals("TagSTHandlerLink")) {
			id = ((TagSTHandlerLink) obj).getId().toString();
		}
		else if (strClassName.toString().equals("InvestmentAccountTotalValue")) {
			id = ((InvestmentAccountTotalValue) obj).getId().toString();
		}
		else if (strClassName.toString().equals("InvestmentHolding")) {
			id = ((InvestmentHolding) obj).getId().toString();
		}

		return id;
	}

    /**
     * Builds ContentValues rows from core data objects, one method per entity; keys are the column
     * names the values are written under, so renaming a key here changes which column is filled.
     */

    /**
     * Every column except "id" is always present in the result, either with the field's value or
     * as an explicit SQL NULL, so an update built from this row clears columns whose field is null
     * instead of leaving their old contents in place.
     */
    private ContentValues parseAccount(Account account) {
        ContentValues values = new ContentValues();

        // The id is added only when it is set, so a new account with no id yet leaves the key out
        // and the row can be inserted without an id value; an existing account carries its id so
        // the row can be matched on it.
        if (account.getId() != null)
            values.put("id", account.getId());

        if (account.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", account.getGID());

        if (account.getBalanceDisplayMode() == null)
            values.putNull("balanceDisplayMode");
        else
            values.put("balanceDisplayMode", account.getBalanceDisplayMode());

        if (account.getBallance() == null)
            values.putNull("ballance");
        else
            values.put("ballance", account.getBallance());

        if (account.getClearTransactionOnCreation() == null)
            values.putNull("clearTransactionOnCreation");
        else
            values.put("clearTransactionOnCreation", account.getClearTransactionOnCreation());

        if (account.getCurrencyName() == null)
            values.putNull("currencyName");
        else
            values.put("currencyName", account.getCurrencyName());

        if (account.getDisplayOrder() == null)
            values.putNull("displayOrder");
        else
            values.put("displayOrder", account.getDisplayOrder());

        if (account.getEnableCheckbookRegister() == null)
            values.putNull("enableCheckbookRegister");
        else
            values.put("enableCheckbookRegister", account.getEnableCheckbookRegister());

        if (account.getFee() == null)
            values.putNull("fee");
        else
            values.put("fee", account.getFee());

        // Dates are stored as their getTime() value, milliseconds since the epoch, so a reader
        // must rebuild the Date from a long; for example a Date at 1,000 milliseconds after the
        // epoch is stored as 1000.
        if(account.getFeePeriod() == null)
            values.putNull("feePeriod");
        else
            values.put("feePeriod", account.getFeePeriod().getTime());

        if (account.getGroupId() == null)
            values.putNull("groupId");
        else
            values.put("groupId", account.getGroupId());

        if (account.getImportLinkIDArray() == null)
            values.putNull("importLinkIDArray");
        else
            values.put("importLinkIDArray", account.getImportLinkIDArray());

        if (account.getInfo() == null)
            values.putNull("info");
        else
            values.put("info", account.getInfo());

        if (account.getInterest() == null)
            values.putNull("interest");
        else
            values.put("interest", account.getInterest());

        // Unlike feePeriod, interestPeriod is put as it is returned with no getTime() call, so the
        // two period columns are not written in the same form.
        if (account.getInterestPeriod() == null)
            values.putNull("interestPeriod");
        else
            values.put("interestPeriod", account.getInterestPeriod());

        if (account.getLastUsedDepositFee() == null)
            values.putNull("lastUsedDepositFee");
        else
            values.put("lastUsedDepositFee", account.getLastUsedDepositFee());

        if (account.getLastUsedTransferFee() == null)
            values.putNull("lastUsedTransferFee");
        else
            values.put("lastUsedTransferFee", account.getLastUsedTransferFee());

        if (account.getLastUsedWithdrawFee() == null)
            values.putNull("lastUsedWithdrawFee");
        else
            values.put("lastUsedWithdrawFee", account.getLastUsedWithdrawFee());

        if (account.getName() == null)
            values.putNull("name");
        else
            values.put("name", account.getName());

        if (account.getOpeningBalance() == null)
            values.putNull("openingBalance");
        else
            values.put("openingBalance", account.getOpeningBalance());

        if (account.getTransactionsHistorySortAsc() == null)
            values.putNull("transactionsHistorySortAsc");
        else
            values.put("transactionsHistorySortAsc", account.getTransactionsHistorySortAsc());

        if (account.getTransactionsHistorySortAttr() == null)
            values.putNull("transactionsHistorySortAttr");
        else
            values.put("transactionsHistorySortAttr", account.getTransactionsHistorySortAttr());

        if (account.getAccountType() == null)
            values.putNull("accountType");
        else
            values.put("accountType", account.getAccountType());

        if (account.getCardCCV() == null)
            values.putNull("cardCCV");
        else
            values.put("cardCCV", account.getCardCCV());

        // The expiration date goes through getTime() like the other date fields and is stored as
        // milliseconds, not as a formatted month and year.
        if(account.getCardExpirationDate() == null)
            values.putNull("cardExpirationDate");
        else
            values.put("cardExpirationDate", account.getCardExpirationDate().getTime());

        if (account.getCardNumber() == null)
            values.putNull("cardNumber");
        else
            values.put("cardNumber", account.getCardNumber());

        if (account.getCardOwnerName() == null)
            values.putNull("cardOwnerName");
        else
            values.put("cardOwnerName", account.getCardOwnerName());

        if (account.getCardPIN() == null)
            values.putNull("cardPIN");
        else
            values.put("cardPIN", account.getCardPIN());

        if (account.getCardType() == null)
            values.putNull("cardType");
        else
            values.put("cardType", account.getCardType());

        if (account.getStartChequeNumber() == null)
            values.putNull("startChequeNumber");
        else
            values.put("startChequeNumber", account.getStartChequeNumber());

        // depositDuration is read with getTime() as well, so it is stored as an epoch millisecond
        // value and not as a count of days or months.
        if(account.getDepositDuration() == null)
            values.putNull("depositDuration");
        else
            values.put("depositDuration", account.getDepositDuration().getTime());

        if (account.getCreditLimit() == null)
            values.putNull("creditLimit");
        else
            values.put("creditLimit", account.getCreditLimit());

        if (account.getInfoDisplayMode() == null)
            values.putNull("infoDisplayMode");
        else
            values.put("infoDisplayMode", account.getInfoDisplayMode());

        // The user id is written under the column "user", not "userId"; the key must match the
        // column name, not the getter name.
        if (account.getUserId() == null)
            values.putNull("user");
        else
            values.put("user", account.getUserId());

        if (account.getIncludeInNetworth() == null)
            values.putNull("includeInNetworth");
        else
            values.put("includeInNetworth", account.getIncludeInNetworth());

        if (account.getIconFileName() == null)
            values.putNull("iconFileName");
        else
            values.put("iconFileName", account.getIconFileName());

        if (account.getAlertBalanceFallUnderAmount() == null)
            values.putNull("alertBalanceFallUnderAmount");
        else
            values.put("alertBalanceFallUnderAmount", account.getAlertBalanceFallUnderAmount());

        if (account.getAlertCreditCardsExpire() == null)
            values.putNull("alertCreditCardsExpire");
        else
            values.put("alertCreditCardsExpire", account.getAlertCreditCardsExpire());

        if (account.getOnlineBankAccountId() == null)
            values.putNull("onlineBankAccountId");
        else
            values.put("onlineBankAccountId", account.getOnlineBankAccountId());

        if (account.getPaymentPlanId() == null)
            values.putNull("paymentPlanId");
        else
            values.put("paymentPlanId", account.getPaymentPlanId());

        if (account.getScheduledTransferTransactionHandlerId() == null)
            values.putNull("scheduledTransferTransactionHandlerId");
        else
            values.put("scheduledTransferTransactionHandlerId", account.getScheduledTransferTransactionHandlerId());

        if (account.getAutoCategorizeOBTransactions() == null)
            values.putNull("autoCategorizeOBTransactions");
        else
            values.put("autoCategorizeOBTransactions", account.getAutoCategorizeOBTransactions());

        if (account.getAutoCreateNewOBCategories() == null)
            values.putNull("autoCreateNewOBCategories");
        else
            values.put("autoCreateNewOBCategories", account.getAutoCreateNewOBCategories());

        if (account.getType() == null)
            values.putNull("type");
        else
            values.put("type", account.getType());

        // lastUpdated, cashAsOfDate and lastViewedByUserDate follow the same pattern: null becomes
        // SQL NULL, any other Date becomes its epoch milliseconds.
        if(account.getLastUpdated() == null)
            values.putNull("lastUpdated");
        else
            values.put("lastUpdated", account.getLastUpdated().getTime());

        if(account.getCashAsOfDate() == null)
            values.putNull("cashAsOfDate");
        else
            values.put("cashAsOfDate", account.getCashAsOfDate().getTime());

        if(account.getLastViewedByUserDate() == null)
            values.putNull("lastViewedByUserDate");
        else
            values.put("lastViewedByUserDate", account.getLastViewedByUserDate().getTime());

        return values;
    }

    /**
     * Maps a link between one account and one budget; the foreign keys go under "account" and
     * "budget", and a missing side is written as SQL NULL rather than being left out.
     */
    private ContentValues parseAccountBudgetLink(AccountBudgetLink link) {
        ContentValues values = new ContentValues();

        // As with accounts, the id key is present only when the link already has an id.
        if (link.getId() != null)
            values.put("id", link.getId());

        if (link.getAccountId() == null)
            values.putNull("account");
        else
            values.put("account", link.getAccountId());

        if (link.getBudgetId() == null)
            values.putNull("budget");
        else
            values.put("budget", link.getBudgetId());

        return values;
    }

    /**
     * Maps an account group to its row, using the same rule: "id" only when set, every other
     * column either filled or explicitly NULL.
     */
    private ContentValues parseAccountGroup(AccountGroup group) {
        ContentValues values = new ContentValues();

        if (group.getId() != null)
            values.put("id", group.getId());

        if (group.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", group.getGID());

        if (group.getDisplayOrder() == null)
            values.putNull("displayOrder");
        else
            values.put("displayOrder", group.getDisplayOrder());

        if (group.getGroupCurrency() == null)
            values.putNull("groupCurrency");
        else
            values.put("groupCurrency", group.getGroupCurrency());

        // isCollapsed is turned into 1 or 0 by hand, so the column always holds an integer flag
        // when the field is set; null still becomes SQL NULL rather than 0.
        if (group.getIsCollapsed() == null)
            values.putNull("isCollapsed");
        else
            values.put("isCollapsed", (group.getIsCollapsed() == true) ? 1 : 0);

        if (group.getName() == null)
            values.putNull("name");
        else
            values.put("name", group.getName());

        // The owning user id is stored under "user", the same key the account and settings rows
        // use.
        if (group.getUserId() == null)
            values.putNull("user");
        else
            values.put("user", group.getUserId());

        return values;
    }

    /**
     * Maps the settings object to its row; all columns except "id" are always present, so saving
     * these values overwrites every stored setting, and a null field clears its column.
     */
    private ContentValues parseAppSettings(AppSettings settings) {
        ContentValues values = new ContentValues();

        if (settings.getId() != null)
            values.put("id", settings.getId());

        if (settings.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", settings.getGID());

        // dateGID is a Date and is stored as epoch milliseconds through getTime().
        if (settings.getDateGID() == null)
            values.putNull("dateGID");
        else
            values.put("dateGID", settings.getDateGID().getTime());

        if (settings.getAppMode() == null)
            values.putNull("appMode");
        else
            values.put("appMode", settings.getAppMode());

        if (settings.getBudgetLowWarningPercent() == null)
            values.putNull("budgetLowWarningPercent");
        else
            values.put("budgetLowWarningPercent", settings.getBudgetLowWarningPercent());

        if (settings.getBudgetTransactionsPanel1Mode() == null)
            values.putNull("budgetTransactionsPanel1Mode");
        else
            values.put("budgetTransactionsPanel1Mode", settings.getBudgetTransactionsPanel1Mode());

        if (settings.getBudgetTransactionsPanel2Mode() == null)
            values.putNull("budgetTransactionsPanel2Mode");
        else
            values.put("budgetTransactionsPanel2Mode", settings.getBudgetTransactionsPanel2Mode());

        if (settings.getClearTransactionOnCreation() == null)
            values.putNull("clearTransactionOnCreation");
        else
            values.put("clearTransactionOnCreation", settings.getClearTransactionOnCreation());

        if (settings.getCurrenciesToDisplay() == null)
            values.putNull("currenciesToDisplay");
        else
            values.put("currenciesToDisplay", settings.getCurrenciesToDisplay());

        if (settings.getCurrentSelectedLanguage() == null)
            values.putNull("currentSelectedLanguage");
        else
            values.put("currentSelectedLanguage", settings.getCurrentSelectedLanguage());

        if (settings.getDefaultCurrency() == null)
            values.putNull("defaultCurrency");
        else
            values.put("defaultCurrency", settings.getDefaultCurrency());

        if (settings.getIsAccountExcideWarningEnabled() == null)
            values.putNull("isAccountExcideWarningEnabled");
        else
            values.put("isAccountExcideWarningEnabled", settings.getIsAccountExcideWarningEnabled());

        if (settings.getIsBudgetExcideWarningEnabled() == null)
            values.putNull("isBudgetExcideWarningEnabled");
        else
            values.put("isBudgetExcideWarningEnabled", settings.getIsBudgetExcideWarningEnabled());

        if (settings.getIsBudgetLowWarningEnabled() == null)
            values.putNull("isBudgetLowWarningEnabled");
        else
            values.put("isBudgetLowWarningEnabled", settings.getIsBudgetLowWarningEnabled());

        if (settings.getIsDeleteDataOn10PasswordRetries() == null)
            values.putNull("isDeleteDataOn10PasswordRetries");
        else
            values.put("isDeleteDataOn10PasswordRetries", settings.getIsDeleteDataOn10PasswordRetries());

        if (settings.getIsPushNotificationsEnabled() == null)
            values.putNull("isPushNotificationsEnabled");
        else
            values.put("isPushNotificationsEnabled", settings.getIsPushNotificationsEnabled());

        if (settings.getLastUsedDestCurrency() == null)
            values.putNull("lastUsedDestCurrency");
        else
            values.put("lastUsedDestCurrency", settings.getLastUsedDestCurrency());

        if (settings.getLastUsedSourceCurrency() == null)
            values.putNull("lastUsedSourceCurrency");
        else
            values.put("lastUsedSourceCurrency", settings.getLastUsedSourceCurrency());

        if (settings.getProtectionTimeout() == null)
            values.putNull("protectionTimeout");
        else
            values.put("protectionTimeout", settings.getProtectionTimeout());

        if (settings.getScheduledTransactionsHistorySortAsc() == null)
            values.putNull("scheduledTransactionsHistorySortAsc");
        else
            values.put("scheduledTransactionsHistorySortAsc", settings.getScheduledTransactionsHistorySortAsc());

        if (settings.getScheduledTransactionsHistorySortAttr() == null)
            values.putNull("scheduledTransactionsHistorySortAttr");
        else
            values.put("scheduledTransactionsHistorySortAttr", settings.getScheduledTransactionsHistorySortAttr());

        if (settings.getScheduledTransactionsPanel1TimePeriod() == null)
            values.putNull("scheduledTransactionsPanel1TimePeriod");
        else
            values.put("scheduledTransactionsPanel1TimePeriod", settings.getScheduledTransactionsPanel1TimePeriod());

        if (settings.getScheduledTransactionsPanel2TimePeriod() == null)
            values.putNull("scheduledTransactionsPanel2TimePeriod");
        else
            values.put("scheduledTransactionsPanel2TimePeriod", settings.getScheduledTransactionsPanel2TimePeriod());

        if (settings.getShowCurrencySymbol() == null)
            values.putNull("showCurrencySymbol");
        else
            values.put("showCurrencySymbol", settings.getShowCurrencySymbol());

        if (settings.getShowMinusSignForNegative() == null)
            values.putNull("showMinusSignForNegative");
        else
            values.put("showMinusSignForNegative", settings.getShowMinusSignForNegative());

        if (settings.getShowRunningBalance() == null)
            values.putNull("showRunningBalance");
        else
            values.put("showRunningBalance", settings.getShowRunningBalance());

        if (settings.getThemeNumber() == null)
            values.putNull("themeNumber");
        else
            values.put("themeNumber", settings.getThemeNumber());

        if (settings.getTransactionDescriptionDisplayMode() == null)
            values.putNull("transactionDescriptionDisplayMode");
        else
            values.put("transactionDescriptionDisplayMode", settings.getTransactionDescriptionDisplayMode());

        if (settings.getUserId() == null)
            values.putNull("user");
        else
            values.put("user", settings.getUserId());

        // The getter is getAccountId but the column is "selectedAccount"; keep this key if the
        // getter is renamed.
        if (settings.getAccountId() == null)
            values.putNull("selectedAccount");
        else
            values.put("selectedAccount", settings.getAccountId());

        // Likewise the budget id goes under "selectedBudget", not "budget".
        if (settings.getBudgetId() == null)
            values.putNull("selectedBudget");
        else
            values.put("selectedBudget", settings.getBudgetId());

        if (settings.getShouldCombineNotifications() == null)
            values.putNull("shouldCombineNotifications");
        else
            values.put("shouldCombineNotifications", settings.getShouldCombineNotifications());

        if (settings.getShouldShowSeparateDepositWithdrawals() == null)
            values.putNull("shouldShowSeparateDepositWithdrawals");
        else
            values.put("shouldShowSeparateDepositWithdrawals", settings.getShouldShowSeparateDepositWithdrawals());

        if (settings.getInvestmentAccountPanel1Mode() == null)
            values.putNull("investmentAccountPanel1Mode");
        else
            values.put("investmentAccountPanel1Mode", settings.getInvestmentAccountPanel1Mode());

        if (settings.getInvestmentAccountPanel2Mode() == null)
            values.putNull("investmentAccountPanel2Mode");
        else
            values.put("investmentAccountPanel2Mode", settings.getInvestmentAccountPanel2Mode());

        if (settings.getForexAccountPanel1Mode() == null)
            values.putNull("forexAccountPanel1Mode");
        else
            values.put("forexAccountPanel1Mode", settings.getForexAccountPanel1Mode());

        if (settings.getForexAccountPanel2Mode() == null)
            values.putNull("forexAccountPanel2Mode");
        else
            values.put("forexAccountPanel2Mode", settings.getForexAccountPanel2Mode());

        return values;
    }

    /**
     * Maps each model object to the ContentValues row written to its table. Keys are table column
     * names, so they must match the schema exactly, including spellings such as "gid",
     * "transactionid", "assigmentNumber" and "includeSheduledTransactions", and the differing user
     * columns "user", "userId" and "currentUser".
     */

    private ContentValues parseBudget(Budget value) {
        ContentValues values = new ContentValues();

        // The id goes in only when the object has one. On insert this lets the database assign the
        // key, and on update it leaves the key column alone. Every other field below is written
        // even when null, so an update clears that column instead of keeping the old value.
        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", value.getGID());
        // Dates here and in the other mappers are stored as epoch milliseconds from Date.getTime.
        if (value.getDateGID() == null)
            values.putNull("dateGID");
        else
            values.put("dateGID", value.getDateGID().getTime());
        if (value.getBalance() == null)
            values.putNull("balance");
        else
            values.put("balance", value.getBalance());
        if (value.getBalanceDisplayMode() == null)
            values.putNull("balanceDisplayMode");
        else
            values.put("balanceDisplayMode", value.getBalanceDisplayMode());
        if (value.getCarriedBalance() == null)
            values.putNull("carriedBalance");
        else
            values.put("carriedBalance", value.getCarriedBalance());
        if (value.getCurrencyName() == null)
            values.putNull("currencyName");
        else
            values.put("currencyName", value.getCurrencyName());
        if (value.getDisplayOrder() == null)
            values.putNull("displayOrder");
        else
            values.put("displayOrder", value.getDisplayOrder());
        if (value.getDuration() == null)
            values.putNull("duration");
        else
            values.put("duration", value.getDuration());
        if (value.getDurationUnits() == null)
            values.putNull("durationUnits");
        else
            values.put("durationUnits", value.getDurationUnits());
        if (value.getEndDate() == null)
            values.putNull("endDate");
        else
            values.put("endDate", value.getEndDate().getTime());
        if (value.getIsPeriodMoneyTransferEnabled() == null)
            values.putNull("isPeriodMoneyTransferEnabled");
        else
            values.put("isPeriodMoneyTransferEnabled", value.getIsPeriodMoneyTransferEnabled());
        if (value.getIsRepeatable() == null)
            values.putNull("isRepeatable");
        else
            values.put("isRepeatable", value.getIsRepeatable());
        if (value.getLastPeriodCheckDate() == null)
            values.putNull("lastPeriodCheckDate");
        else
            values.put("lastPeriodCheckDate", value.getLastPeriodCheckDate().getTime());
        if (value.getName() == null)
            values.putNull("name");
        else
            values.put("name", value.getName());
        if (value.getNotes() == null)
            values.putNull("notes");
        else
            values.put("notes", value.getNotes());
        if (value.getOpeningBalance() == null)
            values.putNull("openingBalance");
        else
            values.put("openingBalance", value.getOpeningBalance());
        // Both expense history lists are stored as blobs of doubles by BytesUtil. Reading them
        // back must use the matching decoding in the same order.
        if (value.getPastPeriodsClearedOnlyExpensesArray() == null)
            values.putNull("pastPeriodsClearedOnlyExpensesArray");
        else
            values.put("pastPeriodsClearedOnlyExpensesArray", BytesUtil.convertArrayListToByteArrayOfDouble(value.getPastPeriodsClearedOnlyExpensesArray()));
        if (value.getPastPeriodsExpensesArray() == null)
            values.putNull("pastPeriodsExpensesArray");
        else
            values.put("pastPeriodsExpensesArray", BytesUtil.convertArrayListToByteArrayOfDouble(value.getPastPeriodsExpensesArray()));
        if (value.getStartDate() == null)
            values.putNull("startDate");
        else
            values.put("startDate", value.getStartDate().getTime());
        if (value.getTransactionsHistorySortAsc() == null)
            values.putNull("transactionsHistorySortAsc");
        else
            values.put("transactionsHistorySortAsc", value.getTransactionsHistorySortAsc());
        if (value.getTransactionsHistorySortAttr() == null)
            values.putNull("transactionsHistorySortAttr");
        else
            values.put("transactionsHistorySortAttr", value.getTransactionsHistorySortAttr());
        // The user reference is stored in the "user" column as the user's id, not as the object.
        if (value.getUserId() == null)
            values.putNull("user");
        else
            values.put("user", value.getUserId());
        if (value.getIconFileName() == null)
            values.putNull("iconFileName");
        else
            values.put("iconFileName", value.getIconFileName());
        if (value.getTagsPredicateToMonitor() == null)
            values.putNull("tagsPredicateToMonitor");
        else
            values.put("tagsPredicateToMonitor", value.getTagsPredicateToMonitor());

        return values;
    }

    private ContentValues parseCategory(Category value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", value.getGID());
        if (value.getDateGID() == null)
            values.putNull("dateGID");
        else
            values.put("dateGID", value.getDateGID().getTime());
        if (value.getDisplayOrder() == null)
            values.putNull("displayOrder");
        else
            values.put("displayOrder", value.getDisplayOrder());
        if (value.getImageFileName() == null)
            values.putNull("imageFileName");
        else
            values.put("imageFileName", value.getImageFileName());
        // The import link IDs are passed as returned, with no encoding here.
        if (value.getImportLinkIDArray() == null)
            values.putNull("importLinkIDArray");
        else
            values.put("importLinkIDArray", value.getImportLinkIDArray());
        if (value.getName() == null)
            values.putNull("name");
        else
            values.put("name", value.getName());
        if (value.getType() == null)
            values.putNull("type");
        else
            values.put("type", value.getType());
        if (value.getUserId() == null)
            values.putNull("user");
        else
            values.put("user", value.getUserId());
        // The parent link is stored as the parent's id. A null id makes this a top-level category.
        if (value.getParentId() == null)
            values.putNull("parentCategory");
        else
            values.put("parentCategory", value.getParentId());

        if (value.getColor() == null)
            values.putNull("color");
        else {
            // An invalid color is never stored as it is. A random valid color is saved instead, so
            // the row can differ from the object. Saving the same invalid object twice can also
            // give two different colors.
            int colorInt = value.getColor();
            // an invalid stored color is replaced with a random one
            if (Category.isValidColor(colorInt)) {
                values.put("color", colorInt);
            } else {
                values.put("color", Category.getRandomColor());
            }
        }
        return values;
    }

    private ContentValues parseCategoryAssigment(CategoryAssigment value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getAmount() == null)
            values.putNull("amount");
        else
            values.put("amount", value.getAmount());
        if (value.getAssigmentNumber() == null)
            values.putNull("assigmentNumber");
        else
            values.put("assigmentNumber", value.getAssigmentNumber());
        // Each assignment column holds the id of a related row. Columns that do not apply are
        // written as NULL, so updating to a different owner clears the old link.
        if (value.getCategoryId() == null)
            values.putNull("category");
        else
            values.put("category", value.getCategoryId());
        if (value.getBudgetId() == null)
            values.putNull("budget");
        else
            values.put("budget", value.getBudgetId());
        if (value.getReportTransactionId() == null)
            values.putNull("reportTransaction");
        else
            values.put("reportTransaction", value.getReportTransactionId());
        if (value.getScheduledTransactionId() == null)
            values.putNull("scheduledTransaction");
        else
            values.put("scheduledTransaction", value.getScheduledTransactionId());
        if (value.getStringHistoryItemId() == null)
            values.putNull("stringHistoryItem");
        else
            values.put("stringHistoryItem", value.getStringHistoryItemId());
        if (value.getTransactionId() == null)
            values.putNull("transactionid");
        else
            values.put("transactionid", value.getTransactionId());

        return values;
    }

    private ContentValues parseCommonSettings(CommonSettings value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getNeedMigrationDecision() == null)
            values.putNull("needMigrationDecision");
        else
            values.put("needMigrationDecision", value.getNeedMigrationDecision());
        // Common settings keep the active user in "currentUser".
        if (value.getUserId() == null)
            values.putNull("currentUser");
        else
            values.put("currentUser", value.getUserId());
        if (value.getSyncedPaidSubscriptions() == null)
            values.putNull("syncedPaidSubscriptions");
        else
            values.put("syncedPaidSubscriptions", BytesUtil.toByteArray(value.getSyncedPaidSubscriptions()));

        return values;
    }

    private ContentValues parseCreditCard(CreditCard value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getAccountId() == null)
            values.putNull("account");
        else
            values.put("account", value.getAccountId());
        if (value.getCcvCode() == null)
            values.putNull("ccvCode");
        else
            values.put("ccvCode", value.getCcvCode());
        if (value.getDisplayOrder() == null)
            values.putNull("displayOrder");
        else
            values.put("displayOrder", value.getDisplayOrder());
        if (value.getExpiryDate() == null)
            values.putNull("expiryDate");
        else
            values.put("expiryDate", value.getExpiryDate().getTime());
        // This table's key column is lowercase "gid", unlike the "GID" used by the other tables
        // here.
        if (value.getGID() == null)
            values.putNull("gid");
        else
            values.put("gid", value.getGID());
        if (value.getDateGID() == null)
            values.putNull("dateGID");
        else
            values.put("dateGID", value.getDateGID().getTime());
        if (value.getImageURL() == null)
            values.putNull("imageUrl");
        else
            values.put("imageUrl", value.getImageURL());
        if (value.getNumber() == null)
            values.putNull("number");
        else
            values.put("number", value.getNumber());
        if (value.getType() == null)
            values.putNull("type");
        else
            values.put("type", value.getType());
        if (value.getHolderName() == null)
            values.putNull("holderName");
        else
            values.put("holderName", value.getHolderName());

        return values;
    }

    private ContentValues parseCustomFormsOption(CustomFormsOption value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        // Option fields are copied as they are, apart from possibleValues. Null values are written
        // as NULL so updates clear them.
        if (value.getCellType() == null)
            values.putNull("cellType");
        else
            values.put("cellType", value.getCellType());
        // The localized title is stored as returned, with no further localization here.
        if (value.getLocalizedTitle() == null)
            values.putNull("localizedTitle");
        else
            values.put("localizedTitle", value.getLocalizedTitle());
        if (value.getOptionName() == null)
            values.putNull("optionName");
        else
            values.put("optionName", value.getOptionName());
        if (value.getPage() == null)
            values.putNull("page");
        else
            values.put("page", value.getPage());
        if (value.getPosition() == null)
            values.putNull("position");
        else
            values.put("position", value.getPosition());
        if (value.getValue() == null)
            values.putNull("value");
        else
            values.put("value", value.getValue());
        if (value.getParentId() == null)
            values.putNull("parent");
        else
            values.put("parent", value.getParentId());
        // The null check is on getPossibleValues, but the stored text comes from
        // getPossibleValuesForSavingInDB, so both must agree on whether a list exists.
        if (value.getPossibleValues() == null)
            values.putNull("possibleValues");
        else
            // stored as a comma-separated list without brackets or spaces
            values.put("possibleValues", value
                    .getPossibleValuesForSavingInDB()
                    .toString()
                    .replace("[", "")
                    .replace("]", "")
                    .replace(" ", ""));
        if (value.getAppSettingsId() == null)
            values.putNull("appSettingsId");
        else
            values.put("appSettingsId", value.getAppSettingsId());

        return values;
    }

    private ContentValues parseCustomReport(CustomReport value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", value.getGID());
        if (value.getDateGID() == null)
            values.putNull("dateGID");
        else
            values.put("dateGID", value.getDateGID().getTime());
        if (value.getBreakdownPeriod() == null)
            values.putNull("breakdownPeriod");
        else
            values.put("breakdownPeriod", value.getBreakdownPeriod());
        if (value.getChartOptions() == null)
            values.putNull("chartOptions");
        else
            values.put("chartOptions", value.getChartOptions());
        if (value.getChartType() == null)
            values.putNull("chartType");
        else
            values.put("chartType", value.getChartType());
        if (value.getCreationDate() == null)
            values.putNull("creationDate");
        else
            values.put("creationDate", value.getCreationDate().getTime());
        // An empty filters array is stored as NULL, the same as a missing one. Reading the row
        // back gives no array, not an empty one.
        if (value.getFiltersArray() == null || value.getFiltersArray().length == 0)
            values.putNull("filtersArray");
        else
            values.put("filtersArray", value.getFiltersArray());
        if (value.getFromDate() == null)
            values.putNull("fromDate");
        else
            values.put("fromDate", value.getFromDate().getTime());
        if (value.isIncludeSheduledTransactions() == null)
            values.putNull("includeSheduledTransactions");
        else
            values.put("includeSheduledTransactions", value.isIncludeSheduledTransactions());
        if (value.isReportSaved() == null)
            values.putNull("isReportSaved");
        else
            values.put("isReportSaved", value.isReportSaved());
        if (value.getMainDataType() == null)
            values.putNull("mainDataType");
        else
            values.put("mainDataType", value.getMainDataType());
        if (value.getName() == null)
            values.putNull("name");
        else
            values.put("name", value.getName());
        if (value.getPredefinedDatesPeriod() == null)
            values.putNull("predefinedDatesPeriod");
        else
            values.put("predefinedDatesPeriod", value.getPredefinedDatesPeriod());
        if (value.getPredefinedReportType() == null)
            values.putNull("predefinedReportType");
        else
            values.put("predefinedReportType", value.getPredefinedReportType());
        if (value.getToDate() == null)
            values.putNull("toDate");
        else
            values.put("toDate", value.getToDate().getTime());
        if (value.getUserId() == null)
            values.putNull("user");
        else
            values.put("user", value.getUserId());
        if (value.getReportSortingType() == null)
            values.putNull("reportSortingType");
        else
            values.put("reportSortingType", value.getReportSortingType());

        return values;
    }

    /**
     * Null becomes the empty string and anything else is trimmed. A caller cannot tell a null
     * column from a blank one.
     */
    private String parseDBStringField(String string) {
        if (string == null)
            return "";
        else
            return string.trim();
    }

    private ContentValues parseImage(Image value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getImageUrlStr() == null)
            values.putNull("imageUrlStr");
        else
            values.put("imageUrlStr", value.getImageUrlStr());
        // An image can be linked to a transaction, a report transaction, or both. Each link is
        // stored as an id and cleared when null.
        if (value.getTransactionId() == null)
            values.putNull("transactionid");
        else
            values.put("transactionid", value.getTransactionId());
        if (value.getReportTransactionId() == null)
            values.putNull("reportTransaction");
        else
            values.put("reportTransaction", value.getReportTransactionId());

        return values;
    }

    private ContentValues parseInvestmentAccountTotalValue(InvestmentAccountTotalValue value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getDate() == null)
            values.putNull("date");
        else
            values.put("date", value.getDate().getTime());
        // Cash and holdings values are stored as separate columns, not as one total. Each can be
        // null on its own.
        if (value.getCashValue() == null)
            values.putNull("cashValue");
        else
            values.put("cashValue", value.getCashValue());

        if (value.getHoldingsValue() == null)
            values.putNull("holdingsValue");
        else
            values.put("holdingsValue", value.getHoldingsValue());

        // The owning investment account is linked by its id.
        if (value.getInvestmentAccountId() == null)
            values.putNull("investmentAccountId");
        else
            values.put("investmentAccountId", value.getInvestmentAccountId());

        return values;
    }

    private ContentValues parseInvestmentHolding(InvestmentHolding value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());

        if (value.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", value.getGID());

        if (value.getAssetClass() == null)
            values.putNull("assetClass");
        else
            values.put("assetClass", value.getAssetClass());

        if (value.getCusip() == null)
            values.putNull("cusip");
        else
            values.put("cusip", value.getCusip());

        if (value.getDesc() == null)
            values.putNull("desc");
        else
            values.put("desc", value.getDesc());

        if (value.getHoldingType() == null)
            values.putNull("holdingType");
        else
            values.put("holdingType", value.getHoldingType());

        if (value.isFromOnlineBanking() == null)
            values.putNull("isFromOnlineBanking");
        else
            values.put("isFromOnlineBanking", value.isFromOnlineBanking());

        if (value.getNumberOfShares() == null)
            values.putNull("numberOfShares");
        else
            values.put("numberOfShares", value.getNumberOfShares());

        if (value.getPricePerShare() == null)
            values.putNull("pricePerShare");
        else
            values.put("pricePerShare", value.getPricePerShare());

        if (value.getSymbol() == null)
            values.putNull("symbol");
        else
            values.put("symbol", value.getSymbol());

        // The holding is linked to its investment account by id. A null id clears the link on
        // update.
        if (value.getInvestmentAccountId() == null)
            values.putNull("investmentAccountId");
        else
            values.put("investmentAccountId", value.getInvestmentAccountId());

        // From here on, fields are put without a null check. Whatever the getters return goes
        // straight into the row.
        values.put("costBasisOfMissingOBShares", value.getCostBasisOfMissingOBShares());

        values.put("isPricePerShareAvailableOnline", value.isPricePerShareAvailableOnline());

        // The historical prices are already encoded as a blob by the holding. A null blob clears
        // the column.
        final byte[] data = value.getManualHistoricalPricesPerShareAsBlob();
        if (data == null) {
            values.putNull("manualHistoricalPricesPerShare");
        } else {
            values.put("manualHistoricalPricesPerShare", data);
        }

        // The object type is written on every save, so an update always rewrites it.
        values.put("investmentObjectType", value.getInvestmentObjectType());

        return values;
    }

    private ContentValues parseOnlineBank(OnlineBank value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", value.getGID());
        if (value.getDateGID() == null)
            values.putNull("dateGID");
        else
            values.put("dateGID", value.getDateGID().getTime());
        // Online banks use "userId" as the user column, unlike the "user" column in budgets,
        // categories and reports.
        if (value.getUserId() == null)
            values.putNull("userId");
        else
            values.put("userId", value.getUserId());
        if (value.getServiceId() == null)
            values.putNull("serviceId");
        else
            values.put("serviceId", value.getServiceId());
        if (value.getBankName() == null)
            values.putNull("bankName");
        else
            values.put("bankName", value.getBankName());
        if (value.getBankId() == null)
            values.putNull("bankId");
        else
            values.put("bankId", value.getBankId());

        return values;
    }

    /**
     * Converts model objects into ContentValues whose keys are the table column names, ready for an
     * insert or update. Each helper builds and returns a new ContentValues on every call, so the
     * caller owns it and can add to it or change it freely.
     */

	private ContentValues parseOnlineBankAccount(OnlineBankAccount onlineBankAccount) {
		ContentValues cv = new ContentValues();

		// The id key is left out entirely when null, rather than stored as NULL. An insert then
		// leaves the column to the database's own default, and an update leaves the stored id as
		// it is. Every other column gets an explicit NULL, so an update clears those columns
		// instead of keeping their old values.
		if(onlineBankAccount.getId()!=null)
			cv.put("id", onlineBankAccount.getId());

		// GID and dateGID are handled the same way in each helper below. Keep the key names
		// identical across tables, because every helper writes them under these exact names.
		if(onlineBankAccount.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", onlineBankAccount.getGID());

		// Dates are stored as epoch milliseconds from Date.getTime(). For example, one second
		// after 1970-01-01 00:00 UTC is stored as 1000. Reading code has to rebuild the Date from
		// a long with the same unit.
		if(onlineBankAccount.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", onlineBankAccount.getDateGID().getTime());

		if(onlineBankAccount.getAccountId_onlineBank() == null)
			cv.putNull("accountId_onlineBank");
		else
			cv.put("accountId_onlineBank", onlineBankAccount.getAccountId_onlineBank());

		if(onlineBankAccount.getLastSuccessFetchDate() == null)
			cv.putNull("lastSuccessFetchDate");
		else
			cv.put("lastSuccessFetchDate", onlineBankAccount.getLastSuccessFetchDate().getTime());

		if(onlineBankAccount.getLastFetchDate() == null)
			cv.putNull("lastFetchDate");
		else
			cv.put("lastFetchDate", onlineBankAccount.getLastFetchDate().getTime());

		if(onlineBankAccount.getOnlineDataFetchInfo() == null)
			cv.putNull("onlineDataFetchInfo");
		else
			cv.put("onlineDataFetchInfo", onlineBankAccount.getOnlineDataFetchInfo());

		if(onlineBankAccount.getOpeningBalanceValid() == null)
			cv.putNull("openingBalanceValid");
		else
			cv.put("openingBalanceValid", onlineBankAccount.getOpeningBalanceValid());

		if(onlineBankAccount.getFlags() == null)
			cv.putNull("flags");
		else
			cv.put("flags", onlineBankAccount.getFlags());

		if(onlineBankAccount.getOnlineBankUserId() == null)
			cv.putNull("onlineBankUserId");
		else
			cv.put("onlineBankUserId", onlineBankAccount.getOnlineBankUserId());

		// These flags come from primitive booleans, so they are never null. They are always
		// written as 1 or 0 and never as NULL.
		cv.put("isSyncing", onlineBankAccount.isSyncing() ? 1 : 0);
		cv.put("wantManualSync", onlineBankAccount.getWantManualSync() ? 1 : 0);

		// The byte array is stored as a BLOB exactly as the getter returns it. It is read once so
		// the null check and the put see the same array.
		byte[] deletedOBTransactionsIDsArrayBytes = onlineBankAccount.getDeletedOBTransactionsIDsArrayBytes();
		if(deletedOBTransactionsIDsArrayBytes==null)
			cv.putNull("deletedOBTransactionsIDsArray");
		else
			cv.put("deletedOBTransactionsIDsArray", deletedOBTransactionsIDsArrayBytes);

		cv.put("lastFetchBalanceCheckFailed", onlineBankAccount.getLastFetchBalanceCheckFailed() ? 1 : 0);

		return cv;
	}

	/**
	 * Builds the row for an OnlineBankUser, following the same null rules as the account helper
	 * above.
	 */
	private ContentValues parseOnlineBankUser(OnlineBankUser onlineBankUser) {
		ContentValues cv = new ContentValues();
		if(onlineBankUser.getId()!=null)
			cv.put("id", onlineBankUser.getId());

		if(onlineBankUser.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", onlineBankUser.getGID());

		if(onlineBankUser.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", onlineBankUser.getDateGID().getTime());

		if(onlineBankUser.getUserId() == null)
			cv.putNull("userId");
		else
			cv.put("userId", onlineBankUser.getUserId());

		if(onlineBankUser.getLoginHash() == null)
			cv.putNull("loginHash");
		else
			cv.put("loginHash", onlineBankUser.getLoginHash());

		if(onlineBankUser.getOnlineDataFetchInfo() == null)
			cv.putNull("onlineDataFetchInfo");
		else
			cv.put("onlineDataFetchInfo", onlineBankUser.getOnlineDataFetchInfo());

		if(onlineBankUser.getStatus() == null)
			cv.putNull("status");
		else
			cv.put("status", onlineBankUser.getStatus());

		// This flag can be null, so it has three states. Null is written as NULL, and a set value
		// is written as 1 or 0. Code that reads it back must keep NULL apart from 0.
		if(onlineBankUser.getFetchRequareUserInteraction() == null)
			cv.putNull("fetchRequareUserInteraction");
		else
			cv.put("fetchRequareUserInteraction", onlineBankUser.getFetchRequareUserInteraction() ? 1 : 0);

		if(onlineBankUser.getLastRefreshDate() == null)
			cv.putNull("lastRefreshDate");
		else
			cv.put("lastRefreshDate", onlineBankUser.getLastRefreshDate().getTime());

		if(onlineBankUser.getNextPossibleRefreshDate()==null)
			cv.putNull("nextPossibleRefreshDate");
		else
			cv.put("nextPossibleRefreshDate", onlineBankUser.getNextPossibleRefreshDate().getTime());

		if(onlineBankUser.getOnlineBankId() == null)
			cv.putNull("onlineBankId");
		else
			cv.put("onlineBankId", onlineBankUser.getOnlineBankId());

		// This value goes through the put overload for its own type, with no 1/0 conversion here,
		// unlike the flags next to it.
		if(onlineBankUser.isRefreshing() == null)
			cv.putNull("isRefreshing");
		else
			cv.put("isRefreshing", onlineBankUser.isRefreshing());

		if(onlineBankUser.getNeedUpdateLastRefreshDate() == null)
			cv.putNull("needUpdateLastRefreshDate");
		else
			cv.put("needUpdateLastRefreshDate", onlineBankUser.getNeedUpdateLastRefreshDate() ? 1:0);


		return cv;
	}
	
	/**
	 * Builds a Payee row. The owner is written under the column "user", not "userId".
	 */
	private ContentValues parsePayee(Payee payee) {
		ContentValues cv = new ContentValues();
		if(payee.getId() != null)
			cv.put("id", payee.getId());

		if(payee.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", payee.getGID());

		if(payee.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", payee.getDateGID().getTime());

		if(payee.getName() == null)
			cv.putNull("name");
		else
			cv.put("name", payee.getName());

		if(payee.getImportLinkIDArray() == null)
			cv.putNull("importLinkIDArray");
		else
			cv.put("importLinkIDArray", payee.getImportLinkIDArray());

		// The column is named "user" even though the getter returns an id. The Tag and SyncCommand
		// helpers use the same column name.
		if(payee.getUserId() == null)
			cv.putNull("user");
		else
			cv.put("user", payee.getUserId());

		return cv;
	}
	
	/**
	 * Builds a PaymentPlan row. Amounts and rates are passed through with their own types, with no
	 * scaling or rounding applied here.
	 */
	private ContentValues parsePaymentPlan(PaymentPlan paymentPlan) {
		ContentValues cv = new ContentValues();
		if(paymentPlan.getId() != null)
			cv.put("id", paymentPlan.getId());

		if(paymentPlan.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", paymentPlan.getGID());

		if(paymentPlan.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", paymentPlan.getDateGID().getTime());

		if(paymentPlan.getApr() == null)
			cv.putNull("apr");
		else
			cv.put("apr", paymentPlan.getApr());

		if(paymentPlan.getDurationMonths() == null)
			cv.putNull("durationMonths");
		else
			cv.put("durationMonths", paymentPlan.getDurationMonths());

		if(paymentPlan.getFirstDueDate() == null)
			cv.putNull("firstDueDate");
		else
			cv.put("firstDueDate", paymentPlan.getFirstDueDate().getTime());

		if(paymentPlan.getPlanType() == null)
			cv.putNull("planType");
		else
			cv.put("planType", paymentPlan.getPlanType());

		if(paymentPlan.getPrincipalAmount() == null)
			cv.putNull("principalAmount");
		else
			cv.put("principalAmount", paymentPlan.getPrincipalAmount());

		if(paymentPlan.getStartDate() == null)
			cv.putNull("startDate");
		else
			cv.put("startDate", paymentPlan.getStartDate().getTime());

		if(paymentPlan.getAccountPaymentsId() == null)
			cv.putNull("accountPaymentsId");
		else
			cv.put("accountPaymentsId", paymentPlan.getAccountPaymentsId());

		if(paymentPlan.getCategoryInterestId() == null)
			cv.putNull("categoryInterestId");
		else
			cv.put("categoryInterestId", paymentPlan.getCategoryInterestId());

		if(paymentPlan.getCategoryPrincipalId() == null)
			cv.putNull("categoryPrincipalId");
		else
			cv.put("categoryPrincipalId", paymentPlan.getCategoryPrincipalId());

		if(paymentPlan.getPayeeId() == null)
			cv.putNull("payeeId");
		else
			cv.put("payeeId", paymentPlan.getPayeeId());

		if(paymentPlan.getLoanAccountId() == null)
			cv.putNull("loanAccountId");
		else
			cv.put("loanAccountId", paymentPlan.getLoanAccountId());

		return cv;
	}
	
	/**
	 * Builds a PaymentPlanItem row. The paymentPlanId key ties the item to its plan row.
	 */
	private ContentValues parsePaymentPlanItem(PaymentPlanItem paymentPlanItem) {
		ContentValues cv = new ContentValues();
		if(paymentPlanItem.getId() != null)
			cv.put("id", paymentPlanItem.getId());

		if(paymentPlanItem.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", paymentPlanItem.getGID());

		if(paymentPlanItem.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", paymentPlanItem.getDateGID().getTime());

		if(paymentPlanItem.getCurrencyName() == null)
			cv.putNull("currencyName");
		else
			cv.put("currencyName", paymentPlanItem.getCurrencyName());

		if(paymentPlanItem.getInterestAmount() == null)
			cv.putNull("interestAmount");
		else
			cv.put("interestAmount", paymentPlanItem.getInterestAmount());

		if(paymentPlanItem.getPrincipalAmount() == null)
			cv.putNull("principalAmount");
		else
			cv.put("principalAmount", paymentPlanItem.getPrincipalAmount());

		if(paymentPlanItem.getDate() == null)
			cv.putNull("date");
		else
			cv.put("date", paymentPlanItem.getDate().getTime());

		// paid is a nullable Boolean. Null is stored as NULL, and otherwise it becomes 1 or 0.
		if(paymentPlanItem.getPaid() == null)
			cv.putNull("paid");
		else
			cv.put("paid", paymentPlanItem.getPaid() ? 1 : 0);

		if(paymentPlanItem.getLastP() == null)
			cv.putNull("lastP");
		else
			cv.put("lastP", paymentPlanItem.getLastP());

		if(paymentPlanItem.getPaymentAmount() == null)
			cv.putNull("paymentAmount");
		else
			cv.put("paymentAmount", paymentPlanItem.getPaymentAmount());

		if(paymentPlanItem.getPaymentPlanId() == null)
			cv.putNull("paymentPlanId");
		else
			cv.put("paymentPlanId", paymentPlanItem.getPaymentPlanId());

		return cv;
	}
	
	/**
	 * Builds a ScheduledTransactionHandler row. Account and payee links use the bare column names
	 * "account", "recipientAccount" and "payee", while the plan and loan links keep the "Id"
	 * suffix.
	 */
	private ContentValues parseScheduledTransactionHandler(ScheduledTransactionHandler scheduledTransactionHandler) {
		ContentValues cv = new ContentValues();
		if(scheduledTransactionHandler.getId() != null)
			cv.put("id", scheduledTransactionHandler.getId());

		if(scheduledTransactionHandler.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", scheduledTransactionHandler.getGID());

		if(scheduledTransactionHandler.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", scheduledTransactionHandler.getDateGID().getTime());

		if(scheduledTransactionHandler.getAmount() == null)
			cv.putNull("amount");
		else
			cv.put("amount", scheduledTransactionHandler.getAmount());

		// The flags in this helper go through the put overload for their own type, with no
		// explicit 1/0 mapping here.
		if(scheduledTransactionHandler.getAutoPay() == null)
			cv.putNull("autoPay");
		else
			cv.put("autoPay", scheduledTransactionHandler.getAutoPay());

		if(scheduledTransactionHandler.getCreationDate() == null)
			cv.putNull("creationDate");
		else
			cv.put("creationDate", scheduledTransactionHandler.getCreationDate().getTime());

		if(scheduledTransactionHandler.getCurrencyName() == null)
			cv.putNull("currencyName");
		else
			cv.put("currencyName", scheduledTransactionHandler.getCurrencyName());

		if(scheduledTransactionHandler.getDesc() == null)
			cv.putNull("desc");
		else
			cv.put("desc", scheduledTransactionHandler.getDesc());

		if(scheduledTransactionHandler.getDisableExecution() == null)
			cv.putNull("disableExecution");
		else
			cv.put("disableExecution", scheduledTransactionHandler.getDisableExecution());

		if(scheduledTransactionHandler.getDuration() == null)
			cv.putNull("duration");
		else
			cv.put("duration", scheduledTransactionHandler.getDuration());

		if(scheduledTransactionHandler.getDurationUnits() == null)
			cv.putNull("durationUnits");
		else
			cv.put("durationUnits", scheduledTransactionHandler.getDurationUnits());

		if(scheduledTransactionHandler.getExecuteDate() == null)
			cv.putNull("executeDate");
		else
			cv.put("executeDate", scheduledTransactionHandler.getExecuteDate().getTime());

		// This value is stored as the getter returns it, and its stored form depends on that
		// getter's type.
		if(scheduledTransactionHandler.getExecutedTransactionsDatesArray() == null)
			cv.putNull("executedTransactionsDatesArray");
		else
			cv.put("executedTransactionsDatesArray", scheduledTransactionHandler.getExecutedTransactionsDatesArray());

		if(scheduledTransactionHandler.getExecutesCount() == null)
			cv.putNull("executesCount");
		else
			cv.put("executesCount", scheduledTransactionHandler.getExecutesCount());

		if(scheduledTransactionHandler.getFee() == null)
			cv.putNull("fee");
		else
			cv.put("fee", scheduledTransactionHandler.getFee());

		if(scheduledTransactionHandler.getFirstExecuteDate() == null)
			cv.putNull("firstExecuteDate");
		else
			cv.put("firstExecuteDate", scheduledTransactionHandler.getFirstExecuteDate().getTime());

		if(scheduledTransactionHandler.getIsAPNNeedUpdate() == null)
			cv.putNull("isAPNNeedUpdate");
		else
			cv.put("isAPNNeedUpdate", scheduledTransactionHandler.getIsAPNNeedUpdate());

		if(scheduledTransactionHandler.getIsAPNRegistered() == null)
			cv.putNull("isAPNRegistered");
		else
			cv.put("isAPNRegistered", scheduledTransactionHandler.getIsAPNRegistered());

		if(scheduledTransactionHandler.getIsRepeatable() == null)
			cv.putNull("isRepeatable");
		else
			cv.put("isRepeatable", scheduledTransactionHandler.getIsRepeatable());

		if(scheduledTransactionHandler.getLastExecuteDate() == null)
			cv.putNull("lastExecuteDate");
		else
			cv.put("lastExecuteDate", scheduledTransactionHandler.getLastExecuteDate().getTime());

		if(scheduledTransactionHandler.getNotes() == null)
			cv.putNull("notes");
		else
			cv.put("notes", scheduledTransactionHandler.getNotes());

		if(scheduledTransactionHandler.getUpdatesCount() == null)
			cv.putNull("updatesCount");
		else
			cv.put("updatesCount", scheduledTransactionHandler.getUpdatesCount());

		if(scheduledTransactionHandler.getWaitingExecutesCount() == null)
			cv.putNull("waitingExecutesCount");
		else
			cv.put("waitingExecutesCount", scheduledTransactionHandler.getWaitingExecutesCount());

		if(scheduledTransactionHandler.getCreationExchangeRate() == null)
			cv.putNull("creationExchangeRate");
		else
			cv.put("creationExchangeRate", scheduledTransactionHandler.getCreationExchangeRate());

		if(scheduledTransactionHandler.getTransactionHandlerType() == null)
			cv.putNull("transactionHandlerType");
		else
			cv.put("transactionHandlerType", scheduledTransactionHandler.getTransactionHandlerType());

		if(scheduledTransactionHandler.getAccountId() == null)
			cv.putNull("account");
		else
			cv.put("account", scheduledTransactionHandler.getAccountId());

		if(scheduledTransactionHandler.getRecipientAccountId() == null)
			cv.putNull("recipientAccount");
		else
			cv.put("recipientAccount", scheduledTransactionHandler.getRecipientAccountId());

		if(scheduledTransactionHandler.getPayeeId() == null)
			cv.putNull("payee");
		else
			cv.put("payee", scheduledTransactionHandler.getPayeeId());

		if(scheduledTransactionHandler.getPaymentPlanId() == null)
			cv.putNull("paymentPlanId");
		else
			cv.put("paymentPlanId", scheduledTransactionHandler.getPaymentPlanId());

		if(scheduledTransactionHandler.getLoanAccountId() == null)
			cv.putNull("loanAccountId");
		else
			cv.put("loanAccountId", scheduledTransactionHandler.getLoanAccountId());

		return cv;
	}
	
	/**
	 * Builds a StringHistoryItem row. Each appSettingsLastUsed*HistoryString column holds the id
	 * returned by the matching getter.
	 */
	private ContentValues parseStringHistoryItem(StringHistoryItem stringHistoryItem) {
		ContentValues cv = new ContentValues();
		if(stringHistoryItem.getId() != null)
			cv.put("id", stringHistoryItem.getId());

		if(stringHistoryItem.getDate() == null)
			cv.putNull("date");
		else
			cv.put("date", stringHistoryItem.getDate().getTime());

		// The text goes through parseDBStringField before it is stored, so reading code has to
		// account for that step rather than assume the raw string was saved.
		if(stringHistoryItem.getString() == null)
			cv.putNull("string");
		else
			cv.put("string", parseDBStringField(stringHistoryItem.getString()));

		if(stringHistoryItem.getPayeeId() == null)
			cv.putNull("payee");
		else
			cv.put("payee", stringHistoryItem.getPayeeId());

		if(stringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId() == null)
			cv.putNull("appSettingsLastUsedDepositHistoryString");
		else
			cv.put("appSettingsLastUsedDepositHistoryString", stringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId());

		if(stringHistoryItem.getAppSettingsLastUsedReconcileHistoryStringId() == null)
			cv.putNull("appSettingsLastUsedReconcileHistoryString");
		else
			cv.put("appSettingsLastUsedReconcileHistoryString", stringHistoryItem.getAppSettingsLastUsedReconcileHistoryStringId());

		if(stringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId() == null)
			cv.putNull("appSettingsLastUsedTransferHistoryString");
		else
			cv.put("appSettingsLastUsedTransferHistoryString", stringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId());

		if(stringHistoryItem.getAppSettingsLastUsedWithdrawHistoryStringId() == null)
			cv.putNull("appSettingsLastUsedWithdrawHistoryString");
		else
			cv.put("appSettingsLastUsedWithdrawHistoryString", stringHistoryItem.getAppSettingsLastUsedWithdrawHistoryStringId());

		return cv;
	}
	
	/**
	 * Builds a SyncCommand row. SyncCommand has no GID or dateGID columns; it refers to its object
	 * through objectGID and objectType instead.
	 */
	private ContentValues parseSyncCommand(SyncCommand syncCommand) {
		ContentValues cv = new ContentValues();
		if(syncCommand.getId() != null)
			cv.put("id", syncCommand.getId());

		if(syncCommand.getCommandId() == null)
			cv.putNull("commandId");
		else
			cv.put("commandId", syncCommand.getCommandId());

		if(syncCommand.getIsPending() == null)
			cv.putNull("isPending");
		else
			cv.put("isPending", syncCommand.getIsPending());

		if(syncCommand.getObjectGID() == null)
			cv.putNull("objectGID");
		else
			cv.put("objectGID", syncCommand.getObjectGID());

		if(syncCommand.getObjectType() == null)
			cv.putNull("objectType");
		else
			cv.put("objectType", syncCommand.getObjectType());

		if(syncCommand.getObjectXMLData() == null)
			cv.putNull("objectXMLData");
		else
			cv.put("objectXMLData", syncCommand.getObjectXMLData());

		// The getter is getOrder, but the column is "displayOrder". ORDER is a reserved word in
		// SQL, so a column with that name would need quoting in every query.
		if(syncCommand.getOrder() == null)
			cv.putNull("displayOrder");
		else
			cv.put("displayOrder", syncCommand.getOrder());

		if(syncCommand.getRevision() == null)
			cv.putNull("revision");
		else
			cv.put("revision", syncCommand.getRevision());

		if(syncCommand.getUserId() == null)
			cv.putNull("user");
		else
			cv.put("user", syncCommand.getUserId());

		if(syncCommand.getObjectXMLDataType() == null)
			cv.putNull("objectXMLDataType");
		else
			cv.put("objectXMLDataType", syncCommand.getObjectXMLDataType());
		return cv;
	}
	
	/**
	 * Builds a Tag row with the same GID, dateGID and user columns as Payee.
	 */
	private ContentValues parseTag(Tag tag) {
		ContentValues cv = new ContentValues();
		if(tag.getId() != null)
			cv.put("id", tag.getId());

		if(tag.getGID() == null)
			cv.putNull("GID");
		else
			cv.put("GID", tag.getGID());

		if(tag.getDateGID() == null)
			cv.putNull("dateGID");
		else
			cv.put("dateGID", tag.getDateGID().getTime());

		if(tag.getName() == null)
			cv.putNull("name");
		else
			cv.put("name", tag.getName());

		if(tag.getUserId() == null)
			cv.putNull("user");
		else
			cv.put("user", tag.getUserId());
		return cv;
	}
	
	/**
	 * Builds a row that links a tag to a scheduled transaction handler. A null on either side is
	 * written as NULL rather than left out.
	 */
	private ContentValues parseTagSTHandlerLink(TagSTHandlerLink tagSTHandlerLink) {
		ContentValues cv = new ContentValues();
		if(tagSTHandlerLink.getId() != null)
			cv.put("id", tagSTHandlerLink.getId());

		if(tagSTHandlerLink.getTagId() == null)
			cv.putNull("tagId");
		else
			cv.put("tagId", tagSTHandlerLink.getTagId());

		if(tagSTHandlerLink.getScheduledTransactionHandlerId() == null)
			cv.putNull("scheduledTransactionHandlerId");
		else
			cv.put("scheduledTransactionHandlerId", tagSTHandlerLink.getScheduledTransactionHandlerId());
		return cv;
	}
	
	/**
	 * Builds a row that links a tag to a transaction, with the same null handling as the handler
	 * link above.
	 */
	private ContentValues parseTagTransactionLink(TagTransactionLink tagTransactionLink) {
		ContentValues cv = new ContentValues();
		if(tagTransactionLink.getId() != null)
			cv.put("id", tagTransactionLink.getId());

		if(tagTransactionLink.getTagId() == null)
			cv.putNull("tagId");
		else
			cv.put("tagId", tagTransactionLink.getTagId());

		if(tagTransactionLink.getTransactionId() == null)
			cv.putNull("transactionId");
		else
			cv.put("transactionId", tagTransactionLink.getTransactionId());
		return cv;
	}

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

    /**
     * Data-access layer for the sync objects. Lookups go through the in-memory DatabaseCache where it
     * has been loaded and fall back to SQLite where it has not.
     */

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

    /**
     * Every lookup in this class is cache-first: when the matching DatabaseCache collection is
     * non-null it answers alone and SQLite is never queried, so a loaded cache must be kept in step
     * with the tables.
     */
	

    public List<Transaction> fetchTransactionsFromAccount(Account account, Date dateFrom,  Date dateTo, int status)
    {
        // The cache path uses the same arguments, so callers get the same filtering whether or not
        // the cache is loaded.
        if ( this.dbCache.arrayCachedTransactions != null )
        {
            return this.dbCache.fetchTransactionsFromAccount(account.getId(), dateFrom, dateTo, status);
        }

        ArrayList<Transaction> ret = new ArrayList<Transaction>();
        Cursor cursor = null;
        
        try
        {
        	SQLiteDatabase db = getCurrentDatabaseHandler(false);
        	
        	// status 3 applies no status filter
        	if ( status == Transaction.TransactionStatusEnum.TransactionStatusAll )
        	{
        		// Ranges are half-open: dateFrom inclusive, dateTo exclusive, both compared as
        		// epoch milliseconds. Each null bound drops that side of the filter, and with both
        		// null every transaction of the account is returned.
        		if ( dateFrom != null && dateTo != null )
        		{
        			cursor = customQuery(db,
        					"Transactions", null,
        					"account=? AND date>=? AND date<?",
        					new String[] {Long.toString(account.getId().longValue()),Long.toString(dateFrom.getTime()),Long.toString(dateTo.getTime())}, 
        					null, null,
        					"id asc");
        		} else
        		if ( dateFrom == null && dateTo != null )
        		{
        			cursor = customQuery(db,
        					"Transactions", null,
        					"account=? AND date<?",
        					new String[] {Long.toString(account.getId().longValue()),Long.toString(dateTo.getTime())}, 
        					null, null,
        					"id asc");
        		} else
        		if ( dateFrom != null && dateTo == null )
        		{
        			cursor = customQuery(db,
        					"Transactions", null,
        					"account=? AND date>=?",
        					new String[] {Long.toString(account.getId().longValue()),Long.toString(dateFrom.getTime())}, 
        					null, null,
        					"id asc");
        		} else
        		{
	        		cursor = customQuery(db,
	        				"Transactions", null,
	        				"account=?",
	        				new String[] {Long.toString(account.getId().longValue())}, 
	        				null, null,
	        				"id asc");
        		}
        	} else
        	{
        		if ( dateFrom != null && dateTo != null )
        		{
        			cursor = customQuery(db,
        					"Transactions", null,
        					"account=? AND status=? AND date>=? AND date<?",
        					new String[] {Long.toString(account.getId().longValue()),Long.toString(status),Long.toString(dateFrom.getTime()),Long.toString(dateTo.getTime())}, 
        					null, null,
        					"id asc");
        		} else
        		if ( dateFrom == null && dateTo != null )
        		{
        			cursor = customQuery(db,
        					"Transactions", null,
        					"account=? AND status=? AND date<?",
        					new String[] {Long.toString(account.getId().longValue()),Long.toString(status),Long.toString(dateTo.getTime())}, 
        					null, null,
        					"id asc");
        		} else
        		if ( dateFrom != null && dateTo == null )
        		{
        			cursor = customQuery(db,
        					"Transactions", null,
        					"account=? AND status=? AND date>=?",
        					new String[] {Long.toString(account.getId().longValue()),Long.toString(status),Long.toString(dateFrom.getTime())}, 
        					null, null,
        					"id asc");
        		} else
        		{
		        	cursor = customQuery(db,
		        			"Transactions", null,
		        			"account=? AND status=?",
		        			new String[] {Long.toString(account.getId().longValue()),Long.toString(status)}, 
		        			null, null,
		        			"id asc");
        		}
        	}
            // Any exception, including a null account, is logged and whatever rows were read so
            // far are returned, so callers may get a partial or empty list instead of an error.
            while (cursor.moveToNext())
            {
            	Transaction item = getTransactionFromCursor(cursor);
                ret.add(item);
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
        	if ( cursor != null && !cursor.isClosed() )
        	{
        		cursor.close();
        	}
        	// Every query path releases the read lock in finally, paired with
        	// getCurrentDatabaseHandler(false), including early returns and failures.
        	unlockDatabase(false);
        }
        
        return ret;
    }
    
    
    public List<Transaction> fetchTransferTransactionFromAccountType1(Account senderAccount, Account recipientAccount, Date date)
    {
        if ( this.dbCache.arrayCachedTransactions != null )
        {
            // Argument order differs from the SQL below: the sender id is passed first here, while
            // the query binds it to recipientAccount; keep both paths consistent when changing
            // either.
            return this.dbCache.fetchTransferTransactionFromAccountType1(senderAccount.getId(), recipientAccount.getId(), date.getTime());
        }

        ArrayList<Transaction> ret = new ArrayList<Transaction>();
        Cursor cursor = null;
        
        try
        {
	    	// The sender's id is bound to recipientAccount and the recipient's id to account, so
	    	// this matches the row booked on the recipient side whose counterpart is the sender,
	    	// at exactly the same millisecond.
	    	cursor = customQuery(getCurrentDatabaseHandler(false),
					"Transactions", null,
					"recipientAccount=? AND account= ? AND date=?",
					new String[] {Long.toString(senderAccount.getId().longValue()),Long.toString(recipientAccount.getId().longValue()), Long.toString(date.getTime())}, 
					null, null,
					"id asc");
	        
            while (cursor.moveToNext())
            {
                ret.add(getTransactionFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
        	if ( cursor != null && !cursor.isClosed() )
        	{
        		cursor.close();
        	}
        	unlockDatabase(false);
        }
        
        return ret;
    }

   public List<Transaction> fetchTransferTransactionFromAccountType2(Account senderAccount, Account recipientAccount, Date date)
   {
	   if ( this.dbCache.arrayCachedTransactions != null )
       {
           return this.dbCache.fetchTransferTransactionFromAccountType2(senderAccount.getId(), recipientAccount.getId(), date.getTime());
       }
	   
       ArrayList<Transaction> ret = new ArrayList<Transaction>();
       Cursor cursor = null;
       
       try
       {
	       	// Mirror of Type1: sender id goes to senderAccount and recipient id to account, so
	       	// this matches the recipient-side row that names its sender, again requiring an exact
	       	// timestamp match.
	       	cursor = customQuery(getCurrentDatabaseHandler(false),
	       		"Transactions", null,
	       		"senderAccount=? AND account=? AND date=?",
	       		new String[] {Long.toString(senderAccount.getId().longValue()),Long.toString(recipientAccount.getId().longValue()), Long.toString(date.getTime())}, 
	       		null, null,
	       		"id asc");
	       	
           while (cursor.moveToNext())
           {
               ret.add(getTransactionFromCursor(cursor));
           }
       }
       catch (Exception e)
       {
           Log.e("DBLayer", e.getMessage(), e);
       }
       finally
       {
       	if ( cursor != null && !cursor.isClosed() )
       	{
       		cursor.close();
       	}
       	unlockDatabase(false);
       }
       
       return ret;
   }

    
    public List<Transaction> fetchTransactionsBeforeDate(Date date, Account account, int status)
    {
        // Delegates with dateTo = date, so transactions exactly at date are excluded.
        return fetchTransactionsFromAccount(account, null, date, status);
    }

    public List<Transaction> fetchTransactionsAfterDate(Date date, Account account, int status)
    {
        // Delegates with dateFrom = date, so transactions exactly at date are included.
        return fetchTransactionsFromAccount(account, date, null, status);
    }
	
    
    @Override
    protected void finalize()
    {
    	try
		{
    		// Closing the shared helper when this layer is collected affects every other user of
    		// DataBaseHelper.getInstance().
    		dbh.close ();
		} catch ( Exception e )
		{
			Log.e("DBLayer", e.getMessage(), e);
		}
    }
    
    public List<AccountBudgetLink> getAccountBudgetLinks()
    {
    	// Unlike the other lookups, a database read here also fills the account-budget-link cache,
    	// so later calls are served from memory.
    	if ( this.dbCache.mapCachedAccountBudgetLinks != null )
        {
            return this.dbCache.getAllAccountBudgetLinks();
        }
    	ArrayList<AccountBudgetLink> list = new ArrayList<AccountBudgetLink>();
    	Cursor cursor = null;

    	try
    	{
    		cursor = customQuery(getCurrentDatabaseHandler(false),
    				"AccountBudgetLink", null,
    				null,
    				null, 
    				null, null,
    				"id asc");

    		while (cursor.moveToNext())
    		{
    			list.add(getAccountBudgetLinkFromCursor(cursor));
    		}

    		// Reached only after all rows are read; a failure mid-read leaves the cache untouched
    		// while the partial list is still returned.
    		this.dbCache.addAllAccountBudgetLink(list);
    	}
    	catch (Exception e)
    	{
    		Log.e("DBLayer", e.getMessage(), e);
    	}
    	finally
    	{
        	if ( cursor != null && !cursor.isClosed() )
        	{
        		cursor.close();
        	}
        	unlockDatabase(false);
    	}

    	return list;
    }

    public List<AccountBudgetLink> getAccountBudgetLinkByAccount(Account account)
    {
    	ArrayList<AccountBudgetLink> list = new ArrayList<AccountBudgetLink>();

    	// A null account or budget gives an empty list before the cache is consulted.
    	if ( account == null )
    	{
    		return list;
    	}

    	if ( this.dbCache.mapCachedAccountBudgetLinks != null )
        {
            return this.dbCache.getAccountBudgetLinkByAccount(account.getId());
        }

    	Cursor cursor = null;
    	
    	try
    	{
    		cursor = customQuery(getCurrentDatabaseHandler(false),
    				"AccountBudgetLink", null,
    				"account=?", 
    				new String[] {Long.toString(account.getId().longValue())}, 
    				null, null,
    				"id asc");

    		while (cursor.moveToNext())
    		{
    			list.add(getAccountBudgetLinkFromCursor(cursor));
    		}
    	}
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
        	if ( cursor != null && !cursor.isClosed() )
        	{
        		cursor.close();
        	}
        	unlockDatabase(false);
        }

        return list;
    }

    public List<AccountBudgetLink> getAccountBudgetLinkByBudget(Budget budget)
    {
    	ArrayList<AccountBudgetLink> list = new ArrayList<AccountBudgetLink>();

    	if ( budget == null )
    	{
    		return list;
    	}

    	if ( this.dbCache.mapCachedAccountBudgetLinks != null )
        {
            return this.dbCache.getAccountBudgetLinkByBudget(budget.getId());
        }
    	
    	Cursor cursor = null;
    	
    	try
    	{
    		cursor = customQuery(getCurrentDatabaseHandler(false),
    				"AccountBudgetLink", null,
    				"budget=?", 
    				new String[] {Long.toString(budget.getId().longValue())}, 
    				null, null,
    				"id asc");

    		while (cursor.moveToNext())
    		{
    			list.add(getAccountBudgetLinkFromCursor(cursor));
    		}
    	}
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
        	if ( cursor != null && !cursor.isClosed() )
        	{
        		cursor.close();
        	}
        	unlockDatabase(false);
        }

        return list;
    }
    
    public double getAccountBallance(Account account)
    {
    	double balance = 0;
    	
    	// A null account or one without an id, such as one not yet saved, reports a zero balance.
    	if ( account == null || account.getId() == null )
    	{
    		return 0;
    	}

    	if ( this.dbCache.arrayCachedTransactions != null )
        {
            return this.dbCache.getAccountBallance(account.getId());
        }
    	
    	Cursor cursor = null;
    	
    	try
    	{
	    	// Only status 2 rows count, and void cheques are excluded; sum() over no rows yields
	    	// SQL NULL, which getDouble reads as 0, so an account with no matching transactions
	    	// reports 0.
	    	cursor = customQuery(getCurrentDatabaseHandler(false),
					"Transactions", new String[] {"sum(amount)"},
					"account=? AND status=? and isVoidCheque=0",
					new String[] {Long.toString(account.getId().longValue()), Long.toString(Transaction.TransactionStatusEnum.TransactionStatusCleared)}, 
					null, null,
					null);
	        
	        if (cursor.moveToNext() )
	        {
	        	balance = cursor.getDouble(0);
	        }
      	}
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
        	if ( cursor != null && !cursor.isClosed() )
        	{
        		cursor.close();
        	}
        	unlockDatabase(false);
        }
        
		return balance;
    }
    
    public Account getAccountByGID(String GID)
    {
    	if ( GID == null )
    	{
    		return null;
    	}
    	
    	if (this.dbCache.arrayCachedAccounts != null)
    	{
    		return this.dbCache.getAccountByGID(GID);
    	}
    	
    	Cursor cursor = null;
    	
    	try
    	{
    		// If several accounts share a GID, the one with the lowest displayOrder is returned.
    		cursor = customQuery(getCurrentDatabaseHandler(false),
    				"Account", null,
    				"GID=?",
    				new String[] {GID}, 
    				null, null,
    				"displayOrder asc");

    		// The return inside try still runs the finally block, so the cursor is closed and the
    		// lock released before the caller sees the account.
    		if (cursor.moveToNext() )
    		{
    			return getAccountFromCursor(cursor);
    		}
    		else
    		{
    			return null;
    		}
    	}
    	catch (Exception e)
    	{
    		Log.e("DBLayer", e.getMessage(), e);
    	}
    	finally
    	{
        	if ( cursor != null && !cursor.isClosed() )
        	{
        		cursor.close();
        	}
        	unlockDatabase(false);
    	}

    	return null;
    }
    
    public TransactionBudgetLink findTransactionBudgetLink (Budget inputBudget,Transaction inputTransaction, Budget pastPeriodsBudget)
    {
    	if ( dbCache.mapCachedTransactionBudgetLinks != null )
        {
            return dbCache.findTransactionBudgetLink(inputBudget, inputTransaction, pastPeriodsBudget);
        }
    	Cursor cursor = null;
		try
		{
			SQLiteDatabase db = getCurrentDatabaseHandler(false);
	    	// Without a past-periods budget the lookup is by inputBudget, which must then be
	    	// non-null or the getId call throws and is logged, returning null.
	    	if ( pastPeriodsBudget == null )
	    	{
		    	cursor = customQuery(db, "TransactionBudgetLink", null, 
		    			"budget=? and transactionid=?",
		    			new String[] {Long.toString(inputBudget.getId().longValue()),Long.toString(inputTransaction.getId().longValue())}, null, null, "id asc");
	    	} 
	    	else 
	    	{
	    		// With a past-periods budget, inputBudget only gates the query and is not bound;
	    		// if it is null no query runs, cursor stays null and the method returns null.
	    		if ( inputBudget != null )
	    		{
	    			cursor = customQuery(db,"TransactionBudgetLink", null, 
		    			"pastPeriodsBudget=? and transactionid=?",
		    			new String[] {Long.toString(pastPeriodsBudget.getId().longValue()),Long.toString(inputTransaction.getId().longValue())}, null, null, "id asc");
	    		} 
		    }
	    	// Only the first link, lowest id, is returned even when several rows match.
	    	if ( cursor != null && cursor.moveToNext())
	    	{
	    		return getTransactionBudgetLinkFromCursor(cursor);
	    	}
		}
		catch (Exception e)
		{
			Log.e("DBLayer", e.getMessage(), e);
		}
		finally
		{
        	if ( cursor != null && !cursor.isClosed() )
        	{
        		cursor.close();
        	}
        	unlockDatabase(false);
		}

		return null;
    }
    
    public Account getAccountById(Long blId)
    {
    	if ( blId == null )
    	{
    		return null;
    	}
    	if (dbCache.arrayCachedAccounts != null)
    	{
    		return dbCache.getAccountById(blId);
    	}
    	
    	Cursor cursor = null;
    	
    	try
    	{
    		cursor = customQuery(getCurrentDatabaseHandler(false),
    				"Account", null,
    				"id=?",
    				new String[] {Long.toString(blId.longValue())}, 
    				null, null,
    				null);
 
    		if (cursor.moveToNext() )
    		{
    			return getAccountFromCursor(cursor);
    		}
    		else
    		{
    			return null;
    		}
    	}
    	catch (Exception e)
    	{
    		Log.e("DBLayer", e.getMessage(), e);
    	}
    	finally
    	{
        	if ( cursor != null && !cursor.isClosed() )
        	{
        		cursor.close();
        	}
        	unlockDatabase(false);
    	}

    	return null;
    }
    
    public StringHistoryItem findDuplicateHistoryStringForAccount(Long accountId, String entityName, String string, Payee payee)
    {
    	if ( string == null )
    	{
    		return null;
    	}
    	
    	// Lowercasing uses the device locale, and the SQL side compares with lower(string);
    	// characters whose case mapping differs between the two may fail to match.
    	string = string.toLowerCase(Locale.getDefault());
    	
    	if ( this.dbCache.arrayCachedStringHistoryItem != null )
        {
            return this.dbCache.findDuplicateHistoryStringForAccount(accountId, entityName, string, payee);
        }

    	Cursor cursor = null;
    	
    	try
    	{
    		SQLiteDatabase db = getCurrentDatabaseHandler(false);
    		if ( payee != null )
    		{
    			cursor = customQuery(db,
    					"StringHistoryItem", null,
    					entityName +"=? and payee = ? and lower(string) = ?",
    					new String[] {Long.toString(accountId.longValue()), Long.toString(payee.getId().longValue()), string}, 
    					null, null,
    					"id asc");
    		} else
    		{
    			cursor = customQuery(db,
    					"StringHistoryItem", null,
    					entityName +"=? and lower(string) = ?",
    					new String[] {Long.toString(accountId.longValue()), string}, 
    					null, null,
    					"id asc");
    		}


    		if (cursor.moveToNext() )
    		{
    			return getStringHistoryItemFromCursor(cursor);
    		}
    	}
    	catch (Exception e)
    	{
    		Log.e("DBLayer", e.getMessage(), e);
    	}
    	finally
    	{
        	if ( cursor != null && !cursor.isClosed() )
        	{
        		cursor.close();
        	}
        	unlockDatabase(false);
    	}

    	return null;
    }

    /**
     * Each read method checks the matching DatabaseCache array first and queries the database only
     * while that array is null; several of them fill the cache from the full result so later calls
     * skip the query.
     */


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
                return getAccountFromCursor(cursor);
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
                return getAccountFromCursor(cursor);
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
                return getAccountGroupFromCursor(cursor);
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

    /**
     * Every reader checks its cache field first and only queries the database when that field is null.
     * A cache hit returns before any database handle is taken, so no unlock is needed on that path.
     */
    
	public List<OnlineBankUser> getAllOnlineBankUsers()
	{		
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedOnlineBankUsers!=null)
			return dbCache.arrayCachedOnlineBankUsers;
		
		List<OnlineBankUser> arrayCategories = new ArrayList<OnlineBankUser>(); 
		Cursor c = null;
		
		try
		{
			// The false passed here matches the unlockDatabase(false) in the finally block, which
			// runs on every path after this point.
			SQLiteDatabase db = getCurrentDatabaseHandler(false);
			c = customQuery(db, "OnlineBankUser", null, null, null, null, null, "id asc");
			
			while(c.moveToNext())
				arrayCategories.add(getOnlineBankUserFromCursor(c));
			
			// Save in the cache array
			dbCache.addAllOnlineBankUsers(arrayCategories);
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			// This also runs when the handler or the query throws, so it must tolerate being
			// called without a successful query.
			unlockDatabase(false);
		}
		
		return arrayCategories;
	}
	
	public List<OnlineBank> getAllOnlineBanks()
	{
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedOnlineBanks!=null)
			return dbCache.arrayCachedOnlineBanks;
		
		List<OnlineBank> arrayCategories = new ArrayList<OnlineBank>(); 
		Cursor c = null;
		
		try
		{
			SQLiteDatabase db = getCurrentDatabaseHandler(false);
			c = customQuery(db, "OnlineBank", null, null, null, null, null, "id asc");
			
			while(c.moveToNext())
				arrayCategories.add(getOnlineBankFromCursor(c));
			
			// Save in the cache array
			dbCache.addAllOnlineBanks(arrayCategories);
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategories;
	}
	
	public List<Transaction> getAllTransactions()
	{		
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedTransactions!=null)
			return dbCache.arrayCachedTransactions;
		
		List<Transaction> arrayCategories = new ArrayList<Transaction>(); 
		Cursor c = null;
		
		try
		{
			SQLiteDatabase db = getCurrentDatabaseHandler(false);
			c = customQuery(db, "Transactions", null, null, null, null, null, "id asc");
			
			while(c.moveToNext())
				arrayCategories.add(getTransactionFromCursor(c));
			
			// Save in the cache array
			dbCache.addAllTransactions(arrayCategories);
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategories;
	}
	
	public List<User> getAllUsers()
	{
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedUsers!=null)
			return dbCache.arrayCachedUsers;		
		
		List<User> arrayCategories = new ArrayList<User>(); 
		Cursor c = null;
		
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "User", null, null, null, null, null, "id asc");
			
			while(c.moveToNext())
				arrayCategories.add(getUserFromCursor(c));
			
			// Save in the cache array
			dbCache.addAllUsers(arrayCategories);
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategories;
	}
	
	public AppSettings getAppSettings(User user)
	{
		// Once any settings are cached, the database is not consulted, so a user with no cached
		// entry gets whatever the cache lookup returns. A null user throws here, before the try
		// block.
		if(dbCache.arrayCachedAppSettings!=null)
			return dbCache.getAppSettingsByUser(user.getId());
		
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "AppSettings", null, "user=?", new String[]{Long.toString(user.getId())}, null, null, "id asc");
			ArrayList<AppSettings> arrayAppSettings = new ArrayList<AppSettings>();
			
			while(c.moveToNext())
				arrayAppSettings.add(getAppSettingsFromCursor(c));
			
			// Only the first row by ascending id is used if a user has several settings rows.
			if(arrayAppSettings.size()>0)
				return arrayAppSettings.get(0);
			else
				return null;
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return null;
	}
	
	public Budget getBudgetById(Long budgetId)
	{
		// A null id returns null without touching the cache or the database.
		if(budgetId==null)
			return null;
		
		if(dbCache.arrayCachedBudgets!=null)
			return dbCache.getBudgetById(budgetId);
		
		Cursor c = null;
		try
		{
			// Ordering by name does not matter when matching a single id.
			c = customQuery(getCurrentDatabaseHandler(false), "Budget", null, "id=?", new String[]{Long.toString(budgetId)}, null, null, "name asc");
			ArrayList<Budget> arrayBudgets = new ArrayList<Budget>();
			
			while(c.moveToNext())
				arrayBudgets.add(getBudgetFromCursor(c));
			
			if(arrayBudgets.size()>0)
				return arrayBudgets.get(0);
			else
				return null;
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return null;
	}
	
	public List<Transaction> getBudgetTransactions(Budget budget)
	{
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();
		
		if(budget == null)
			return transactions;
		
		// The cache path needs both the account-budget links and the transactions. If either is
		// missing, the join below is used.
		if(dbCache.mapCachedAccountBudgetLinks!=null && dbCache.arrayCachedTransactions!=null)
			return dbCache.getBudgetTransactions(budget);
		
		Cursor c = null;
		try
		{
			// Only t.* is selected, so the cursor holds Transactions columns alone, as
			// getTransactionFromCursor reads them. A transaction appears once per matching link
			// row, so an account linked twice to the same budget yields duplicates.
			c = customQuery(getCurrentDatabaseHandler(false), 
                    "AccountBudgetLink abl inner join Transactions t on t.account = abl.account", 
                    new String[] {"t.*"}, 
                    "abl.budget = ?", 
                    new String[] { Long.toString(budget.getId()) }, 
                    null, null, 
                    "t.id asc");
			
			while(c.moveToNext())
				transactions.add(getTransactionFromCursor(c));
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return transactions;
	}
	
	public List<Budget> getBudgets()
	{
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedBudgets!=null)
			return dbCache.arrayCachedBudgets;		
		
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "Budget", null, null, null, null, null, "name asc");
			ArrayList<Budget> arrayBudgets = new ArrayList<Budget>();
			while(c.moveToNext())
				arrayBudgets.add(getBudgetFromCursor(c));
			
			// Save in the cache array
			dbCache.addAllBudgets(arrayBudgets);
			
			return arrayBudgets;
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		// Unlike the other list readers, this returns null rather than an empty list when the
		// query fails.
		return null;
	}
	
	public int getBudgetsCountForUser(User u)
	{		
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedBudgets!=null)
			return dbCache.getBudgetsForUser(u.getId()).size();
		
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "Budget", new String[] {"count(*)"}, "user=?", new String[]{Long.toString(u.getId())}, null, null, null);

			// count(*) without grouping yields exactly one row, so the else branch is a guard
			// only.
			if(c.moveToNext())
				return c.getInt(0);
			else
				return 0;
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return 0;
	}
	
	public List<Budget> getBudgetsForUser(User u)
	{
		// A null user returns an empty list, whereas getCategoriesForUser has no such check and
		// throws.
		if(u==null)
			return new ArrayList<Budget>();
		
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedBudgets!=null)
			return dbCache.getBudgetsForUser(u.getId());
		
		ArrayList<Budget> arrayBudgets = new ArrayList<Budget>();
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "Budget", null, "user=?", new String[]{Long.toString(u.getId())}, null, null, "name asc");
			
			while(c.moveToNext())
				arrayBudgets.add(getBudgetFromCursor(c));
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayBudgets;
	}
	
	public List<Category> getCategoriesForUser(User u)
	{
		// Do we have this info in the cache ?
		if(dbCache.arrayCachedCategories!=null)
			return dbCache.getCategoriesForUser(u.getId());
		
		// Get categories from db
		Cursor c = null;
		ArrayList<Category> arrayCategories = new ArrayList<Category> ();
		
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "Category", null, "user=?", new String[]{Long.toString(u.getId())}, null, null, "id asc");
			
			while(c.moveToNext())
			{
				arrayCategories.add(getCategoryFromCursor(c));
			}
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategories;
	}
	
	public List<Long> getCategoriesIDsForTransaction(Transaction t)
	{
		Cursor c = null;
		List<Long> arrCategoryIDs = new ArrayList<Long>();
		
		try
		{
			// This always queries the database and never uses the category-assignment cache.
			c = customQuery(getCurrentDatabaseHandler(false), "CategoryAssigment", null, "transactionid = ?", new String[]{Long.toString(t.getId())}, null, null, "category asc");
			
			while(c.moveToNext())
			{
				// Column index 3 is read as the category id, so this depends on the
				// CategoryAssigment column order.
				arrCategoryIDs.add(c.getLong(3));
			}
			
			return arrCategoryIDs;
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		// Reached only after an exception, so callers get null on failure but an empty list when
		// there are no rows.
		return null;
	}
	
	public int getCategoryAssigmentCountForTransaction(Long transactionId)
	{
		// The size is taken directly, so a null list from getCategoryAssigmentForTransaction would
		// throw here.
		List<CategoryAssigment> arrayCategoryAssigments = getCategoryAssigmentForTransaction(transactionId);
		return arrayCategoryAssigments.size();
	}
	
	public List<CategoryAssigment> getCategoryAssigmentForBudget(Budget budget)
	{		
		// Do we have this info in the cache ?
		if(dbCache.mapCachedCategoryAssigments!=null)
			return dbCache.getCategoryAssigmentForBudget(budget.getId());
		
		List<CategoryAssigment> arrayCategoryAssigments = new ArrayList<CategoryAssigment>(); 
		
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "CategoryAssigment", null, "budget=?", new String[]{Long.toString(budget.getId())}, null, null, "id asc");
			while(c.moveToNext())
				arrayCategoryAssigments.add(getCategoryAssigmentFromCursor(c));
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategoryAssigments;
	}
	
	public List<CategoryAssigment> getCategoryAssigmentForCategory(Category category)
	{		
		// Do we have this info in the cache ?
		if(dbCache.mapCachedCategoryAssigments!=null)
			return dbCache.getCategoryAssigmentForCategory(category.getId());
		
		List<CategoryAssigment> arrayCategoryAssigments = new ArrayList<CategoryAssigment>(); 
		
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "CategoryAssigment", null, "category=?", new String[]{Long.toString(category.getId())}, null, null, "id asc");
			while(c.moveToNext())
				arrayCategoryAssigments.add(getCategoryAssigmentFromCursor(c));
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategoryAssigments;
	}
	
	public List<CategoryAssigment> getCategoryAssigmentForScheduledTransactionHandler(ScheduledTransactionHandler schTransaction)
	{		
		// Do we have this info in the cache ?
		if(dbCache.mapCachedCategoryAssigments!=null)
			return dbCache.getCategoryAssigmentForScheduledTransactionHandler(schTransaction.getId());
		
		List<CategoryAssigment> arrayCategoryAssigments = new ArrayList<CategoryAssigment>(); 
		
		Cursor c = null;
		try
		{
			c = customQuery(getCurrentDatabaseHandler(false), "CategoryAssigment", null, "scheduledTransaction=?", new String[]{Long.toString(schTransaction.getId())}, null, null, "id asc");
			while(c.moveToNext())
				arrayCategoryAssigments.add(getCategoryAssigmentFromCursor(c));
		}
		catch(Exception ex)
		{
			Log.e("DBLayer", ex.getMessage(), ex);
		}
		finally
		{
			if(c != null && !c.isClosed())
				c.close();
			unlockDatabase(false);
		}
		
		return arrayCategoryAssigments;
	}

    /**
     * Read side of the data layer: each lookup answers from dbCache when the matching cache collection
     * is non-null, otherwise it queries the database and closes the cursor and unlocks in finally.
     * Query failures are logged, not thrown.
     */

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

    /**
     * Each lookup first checks whether the matching dbCache array is non-null and, if so, answers from
     * the cache without touching the database. Otherwise it queries through customQuery, swallows and
     * logs any exception, and returns an empty list, null or 0 in its place. A caller therefore cannot
     * tell "no rows" from "query failed".
     */


    /**
     * Returns the exchange transactions whose toInvestmentHoldingId equals the holding's id,
     * ordered by id ascending. A null holding or null id yields an empty list before any cache or
     * database access.
     */
    public ArrayList<Transaction> getExchangeTransactionsToInvestmentHolding(InvestmentHolding holding)
    {
        if (holding == null || holding.getId() == null)
            return new ArrayList<Transaction>();

        if (dbCache.arrayCachedTransactions != null)
            return dbCache.getExchangeTransactionsToInvestmentHolding(holding.getId());

        ArrayList<Transaction> result = new ArrayList<Transaction>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            // The false passed here matches the unlockDatabase(false) in finally. Every method
            // below keeps that pairing, so the release happens even when the query throws.
            db = getCurrentDatabaseHandler(false);

            String table = "Transactions";
            String [] whereArgs = {Long.toString(holding.getId().longValue())};
            String where = "toInvestmentHoldingId=?";
            String order = "id asc";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, order);

            while (cursor.moveToNext()) {
                result.add(getTransactionFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            // The cursor stays null if getting the handler or running the query threw, hence the
            // null check before closing.
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Returns the group with the given id, or null when no row matches or the query fails. The
     * cache path runs before any null check.
     */
    public AccountGroup getGroupByGroupId(Long groupId) {
        if(dbCache.arrayCachedAccountGroups != null)
            return dbCache.getGroupByGroupId(groupId);

        Cursor cursor = null;
        AccountGroup accountGroup = null;

        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);

            String whereClause = "id=?";
            // A null groupId throws here on unboxing. That exception is caught and logged, and the
            // method returns null.
            String[] whereArgs = {Long.toString(groupId)};
            String table = "AccountGroup";
            cursor = customQuery(db, table, null,
                    whereClause, whereArgs,
                    null, null, null);

            if (cursor.moveToNext()) {
                accountGroup = getAccountGroupFromCursor(cursor);
            }
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            unlockDatabase(false);
        }
        return accountGroup;
    }

    /**
     * Lists the transaction's images ordered by id ascending. The transaction is passed to the
     * cache whole, but the database path needs a non-null id.
     */
    public List<Image> getImagesForTransaction(Transaction transaction)
    {
        if (dbCache.arrayCachedImages != null)
            return dbCache.getImagesForTransaction(transaction);

        ArrayList<Image> result = new ArrayList<Image>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "Image";
            String [] whereArgs = {Long.toString(transaction.getId().longValue())};
            String where = "transactionid=?";
            String order = "id asc";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, order);

            while (cursor.moveToNext()) {
                result.add(getImageFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Returns images whose imageUrlStr matches any of the given URLs. A null or empty list returns
     * early, which also keeps the query from being built as "in ()", invalid SQL.
     */
    public ArrayList<Image> getImagesForURLs(ArrayList<String> urls)
    {
        if  (urls == null || urls.isEmpty())    return new ArrayList<Image>();

        if (dbCache.arrayCachedImages != null)
            return dbCache.getImagesForURLs(urls);

        ArrayList<Image> result = new ArrayList<Image>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "Image";
            // one placeholder per URL
            String [] whereArgs = urls.toArray(new String[urls.size()]);
            // Builds one "?" per URL so the count matches whereArgs. For example, three URLs give
            // "imageUrlStr in (?,?,?)". Duplicate URLs just repeat a value and do not duplicate
            // rows.
            List<String> qParams = new ArrayList<String>();
            for (int i = 0; i < urls.size(); i++) {
                qParams.add("?");
            }
            String where = String.format("imageUrlStr in (%s)", StringsHelper.implode(qParams, ","));
            String order = "id asc";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, order);

            while (cursor.moveToNext()) {
                result.add(getImageFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Returns only top-level custom form options, those with a null parent, that belong to the
     * given settings, ordered by id.
     */
    public ArrayList<CustomFormsOption> getMainCustomFormOptions(AppSettings appSettings)
    {
        if (dbCache.arrayCachedCustomFormsOptions != null)
            return dbCache.getMainCustomFormOptions(appSettings);

        ArrayList<CustomFormsOption> result = new ArrayList<CustomFormsOption>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "CustomFormsOption";
            String [] whereArgs = {Long.toString(appSettings.getId().longValue())};
            String where = "parent is null and appSettingsId=?";
            String order = "id asc";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, order);

            while (cursor.moveToNext()) {
                result.add(getCustomFormsOptionFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Fetches every column of every row only to read getCount(). This method has no cache path, so
     * it always hits the database. It returns 0 on failure.
     */
    public int getNoTotalRegisteredTransactions()
    {
        int count = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "Transactions";

            cursor = customQuery(db, table, null,
                    null, null,
                    null, null, null);

            // getCount() here is the total row count in Transactions, because no where clause was
            // given.
            count = cursor.getCount();
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return count;
    }

    /**
     * Counts direct children only. A category nested two levels below is not counted.
     */
    public int getNumberOfChildCategoriesOf(Category category)
    {
        if (category == null)
            return 0;

        if (dbCache.arrayCachedCategories != null)
            return dbCache.getNumberOfChildCategoriesOf(category.getId());

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "Category";
            // count(*) always yields exactly one row, so moveToNext succeeds whenever the query
            // itself succeeds.
            String [] columns = {"count(*)"};
            String [] whereArgs = {Long.toString(category.getId())};
            String where = "parentCategory=?";
            // An order clause has no effect on a single aggregate row.
            String order = "id asc";

            cursor = customQuery(db, table, columns,
                    where, whereArgs,
                    null, null, order);

            if (cursor.moveToNext()) {
                // The finally block still runs after this return, so the cursor is closed and the
                // database unlocked.
                return cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return 0;
    }

    /**
     * Counts images for the transaction straight from the database, ignoring the image cache even
     * when it is loaded. A null transaction or id is caught and returns 0.
     */
    public int getNumberOfImagesForTransaction(Transaction transaction)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "Image";
            String [] columns = {"count(id)"};
            String [] whereArgs = {Long.toString(transaction.getId().longValue())};
            String where = "transactionid=?";

            cursor = customQuery(db, table, columns,
                    where, whereArgs,
                    null, null, null);

            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return 0;
    }

    /**
     * Size of the budget-link list. The result depends on getTransactionBudgetLinkByBudget,
     * including its cache use and its handling of null.
     */
    public int getNumberOfTransactionsForBudget(Budget budget)
    {
        return getTransactionBudgetLinkByBudget(budget).size();
    }

    /**
     * Returns null for an account without a linked online bank account.
     */
    public OnlineBankAccount getOnlineBankAccountForMWAccount(Account mwAccount)
    {
        // A null mwAccount is not filtered out here. It reaches the cache, or on the database path
        // fails on the id lookup and is caught, which returns null.
        if ((mwAccount != null && mwAccount.getOnlineBankAccountId() == null))
            return null;

        if (dbCache.arrayCachedOnlineBankAccounts != null)
            return dbCache.getOnlineBankAccountForMWAccount(mwAccount);

        OnlineBankAccount result = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "OnlineBankAccount";
            // getOnlineBankAccountId() is unboxed to a long here. It is non-null at this point
            // whenever mwAccount is non-null.
            String[] whereArgs = {Long.toString(mwAccount.getOnlineBankAccountId())};
            String where = "id =?";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, null);

            if (cursor.moveToNext())
            {
                result = getOnlineBankAccountFromCursor(cursor);
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Counts online bank accounts owned by the user. A null id gives 0.
     */
    public int getOnlineBankAccountsCountForOnlineBankUserId(Long onlineBankUserId)
    {
        if (onlineBankUserId == null)
            return 0;

        if (dbCache.arrayCachedOnlineBankAccounts != null)
            return dbCache.getOnlineBankAccountsCountForOnlineBankUserId(onlineBankUserId);

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "OnlineBankAccount";
            String[] columns = {"count(*)"};
            String[] whereArgs = {Long.toString(onlineBankUserId.longValue())};
            String where = "onlineBankUserId =?";

            cursor = customQuery(db, table, columns,
                    where, whereArgs,
                    null, null, null);

            if (cursor.moveToNext())
            {
                return cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return 0;
    }

    public ArrayList<OnlineBankAccount> getOnlineBankAccountsForOnlineBankUserId(Long onlineBankUserId)
    {
        if (onlineBankUserId == null)
            return new ArrayList<OnlineBankAccount>();

        if (dbCache.arrayCachedOnlineBankAccounts != null)
            return dbCache.getOnlineBankAccountsForOnlineBankUserId(onlineBankUserId);

        ArrayList<OnlineBankAccount> result = new ArrayList<OnlineBankAccount>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "OnlineBankAccount";
            String[] whereArgs = {Long.toString(onlineBankUserId.longValue())};
            String where = "onlineBankUserId =?";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, null);

            while (cursor.moveToNext())
            {
                result.add(getOnlineBankAccountFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Returns the online bank accounts linked to the given accounts through
     * Account.onlineBankAccountId. Accounts with no link produce no row, because the join is
     * inner.
     */
    public ArrayList<OnlineBankAccount> getOnlineBankAccounts_forAccounts(List<Account> accounts)
    {
        if (accounts == null)
            return new ArrayList<OnlineBankAccount>();

        if (dbCache.arrayCachedOnlineBankAccounts != null)
            return dbCache.getOnlineBankAccounts_forAccounts(accounts);

        ArrayList<OnlineBankAccount> result = new ArrayList<OnlineBankAccount>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            // The join keeps only OnlineBankAccount columns through "oba.*", so
            // getOnlineBankAccountFromCursor sees the same column set as a plain table query.
            String table = "OnlineBankAccount oba inner join Account a on oba.id=a.onlineBankAccountId";
            String[] columns = {"oba.*"};
            // An empty list is not returned early as it is in getImagesForURLs, so it produces
            // "a.id in ()". Any resulting exception is caught and the method returns an empty
            // list.
            String[] whereArgs = new String[accounts.size()];
            List<String> qParams = new ArrayList<String>();

            for (int i = 0; i < accounts.size(); i++) {
                // Unboxing a null account id throws. The whole query is then abandoned and an
                // empty list returned.
                whereArgs[i] = Long.toString(accounts.get(i).getId());
                qParams.add("?");
            }

            String where = String.format("a.id in (%s)", StringsHelper.implode(qParams, ","));

            cursor = customQuery(db, table, columns,
                    where, whereArgs,
                    null, null, null);

            while (cursor.moveToNext())
            {
                result.add(getOnlineBankAccountFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Returns the bank with this id, or null for a null id, no match, or a query failure.
     */
    public OnlineBank getOnlineBankById(Long id)
    {
        if (id == null)
            return null;

        if (dbCache.arrayCachedOnlineBanks != null)
            return dbCache.getOnlineBankById(id);

        OnlineBank result = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "OnlineBank";
            String[] whereArgs = {Long.toString(id.longValue())};
            String where = "id =?";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, null);

            if (cursor.moveToNext())
            {
                result = getOnlineBankFromCursor(cursor);
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * There is no null guard here. A null id goes to the cache as-is, or throws on unboxing in the
     * database path, where it is caught and null is returned.
     */
    public OnlineBankUser getOnlineBankUserForId(Long id)
    {
        if (dbCache.arrayCachedOnlineBankUsers != null)
            return dbCache.getOnlineBankUserForId(id);

        OnlineBankUser result = null;

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "OnlineBankUser";
            String[] whereArgs = {Long.toString(id.longValue())};
            String where = "id =?";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, null);

            if (cursor.moveToNext())
            {
                result = getOnlineBankUserFromCursor(cursor);
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Lists the banks with the given userId. A null userId fails on the database path and returns
     * an empty list.
     */
    public ArrayList<OnlineBank> getOnlineBanksByUserId(Long userId)
    {
        if (dbCache.arrayCachedOnlineBanks != null)
            return dbCache.getOnlineBanksByUserId(userId);

        ArrayList<OnlineBank> result = new ArrayList<OnlineBank>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = getCurrentDatabaseHandler(false);

            String table = "OnlineBank";
            String[] whereArgs = {Long.toString(userId.longValue())};
            String where = "userId =?";

            cursor = customQuery(db, table, null,
                    where, whereArgs,
                    null, null, null);

            while (cursor.moveToNext())
            {
                result.add(getOnlineBankFromCursor(cursor));
            }
        }
        catch (Exception e)
        {
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())    cursor.close();
            unlockDatabase(false);
        }

        return result;
    }

    /**
     * Read access to the database layer. Every query method first serves from dbCache when the
     * matching cache collection is non-null, and falls back to SQLite only when it is null. Each
     * SQLite path releases its cursor and calls unlockDatabase(false) in finally, pairing the
     * getCurrentDatabaseHandler(false) call, so the lock is released even when the query throws.
     */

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

    /**
     * Every lookup here reads from dbCache once the matching cached list is non-null, and queries the
     * database only otherwise. Each query path releases its cursor and calls unlockDatabase(false) in
     * a finally block, so the lock is released on every path, including a return from inside the try
     * block.
     */


	
	public ScheduledTransactionHandler getScheduledTransactionHandlerById(Long scheduledTransactionHandlerId) {
		// A null id returns null at once, before the cache or the database lock is touched.
		if(scheduledTransactionHandlerId == null) {
			return null;
		}
		
		// Once handlers are cached, a missing id is answered from the cache alone, without falling
		// back to the database.
		if(dbCache.arrayCachedScheduledTransactionHandlers != null) {
			return dbCache.getScheduledTransactionHandlerWithId(scheduledTransactionHandlerId);
		}
		
		Cursor cursor = null;
		try {
			cursor = customQuery(getCurrentDatabaseHandler(false),"ScheduledTransactionHandler", null, "id=?", new String[] {Long.toString(scheduledTransactionHandlerId)}, null, null, "id asc");
			List<ScheduledTransactionHandler> list = new ArrayList<ScheduledTransactionHandler>();
			while (cursor.moveToNext()) {
				list.add(getScheduledTransactionHandlerFromCursor(cursor));				
			}
			// Rows are ordered by id, so the first match is returned if more than one row is
			// found.
			if (list.size() > 0) {
				return list.get(0);
			}
			
		} catch (Exception e) {
            Log.e("DBLayer",e.getMessage(), e);
		} finally {			
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			unlockDatabase(false);
		}
		return null;
	}
		
	
	/**
	 * The account must be non-null, because getId() is called on both the cache path and the query
	 * path. When the query fails, the handlers collected before the exception are returned.
	 */
	public List<ScheduledTransactionHandler> getScheduledTransactionHandlerForAccount(Account account) {
		if(dbCache.arrayCachedScheduledTransactionHandlers != null) {
			return dbCache.getScheduledTransactionHandlerForAccount(account.getId());
		}
		
		List<ScheduledTransactionHandler> list = new ArrayList<ScheduledTransactionHandler>();
		Cursor cursor = null;
		try {
			cursor = customQuery(getCurrentDatabaseHandler(false),"ScheduledTransactionHandler", null, "account=?", new String[] { Long.toString(account.getId())}, null, null, "id asc");
			while (cursor.moveToNext()) {
				list.add(getScheduledTransactionHandlerFromCursor(cursor));
			}
		} catch (Exception e) {
			Log.e("DBLayer",e.getMessage(), e);
		} finally {			
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			unlockDatabase(false);
		}
		return list;
	}
	
	
	/**
	 * The payee must be non-null. On the query path, failures are logged and the partial list is
	 * returned.
	 */
	public List<ScheduledTransactionHandler> getScheduledTransactionHandlerForPayee(Payee payee) {
		if(dbCache.arrayCachedScheduledTransactionHandlers != null) {
			return dbCache.getScheduledTransactionHandlerForPayee(payee.getId());
		}
		
		List<ScheduledTransactionHandler> list = new ArrayList<ScheduledTransactionHandler>();

		Cursor cursor = null;
		try {
			cursor = customQuery(getCurrentDatabaseHandler(false),"ScheduledTransactionHandler", null, "payee=?", new String[] { Long.toString(payee.getId())}, null, null, "id asc");
			while (cursor.moveToNext()) {
				list.add(getScheduledTransactionHandlerFromCursor(cursor));
			}			
		} catch (Exception e) {
			Log.e("DBLayer", e.getMessage(), e);
		} finally {			
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			unlockDatabase(false);
		}
		return list;
	}
	
	public List<ScheduledTransactionHandler> getScheduledTransactionHandlers() {
		if(dbCache.arrayCachedScheduledTransactionHandlers != null) {
			return dbCache.arrayCachedScheduledTransactionHandlers;
		}
		
		Cursor cursor = null;
		try {
			cursor = customQuery(getCurrentDatabaseHandler(false),"ScheduledTransactionHandler", null, null, null, null, null, "id asc");
			List<ScheduledTransactionHandler> list = new ArrayList<ScheduledTransactionHandler>();
			while (cursor.moveToNext()) {
				list.add(getScheduledTransactionHandlerFromCursor(cursor));				
			}
			// Filling the cache here means later calls to every ScheduledTransactionHandler lookup
			// skip the database until the cached list is cleared.
			dbCache.addAllScheduledTransactionHandlers(list);
			return list;
		} catch (Exception e) {
            Log.e("DBLayer",e.getMessage(), e);
		} finally {			
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			unlockDatabase(false);
		}
		// Reached only after an exception, so callers get null rather than an empty list when the
		// full load fails; an empty table still returns an empty list.
		return null;
	}


	public ArrayList<ScheduledTransactionHandler> getScheduledTransactionsForTag(Tag tag) {
		// A missing tag or an unsaved tag yields a new empty list and never reaches the cache or
		// the database.
		if (tag == null || tag.getId() == null) {
			return new ArrayList<ScheduledTransactionHandler>();
		}
		
		// The cached tag links decide this result whenever they are loaded, even if the handler
		// cache is not.
		if(dbCache.arrayCachedTagSTHandlerLinks != null) {
			return dbCache.getScheduledTransactionsForTag(tag);
		}
		
		Cursor cursor = null;
        
        ArrayList<ScheduledTransactionHandler> scheduledTransactionHandlers = new ArrayList<ScheduledTransactionHandler>();
        try
        {
        	// Only handler columns are selected through t.*, so
        	// getScheduledTransactionHandlerFromCursor sees the same layout as a plain table
        	// query.
        	cursor = customQuery(getCurrentDatabaseHandler(false),"ScheduledTransactionHandler t inner join TagSTHandlerLink ttl on t.id = ttl.scheduledTransactionHandlerId", new String[] {"t.*"}, "ttl.scheduledTransactionHandlerId=?", new String[] {Long.toString(tag.getId())}, null, null, "t.id");
            while (cursor.moveToNext()) {
            	scheduledTransactionHandlers.add(getScheduledTransactionHandlerFromCursor(cursor));
    		} 
        } catch (Exception e) {
        	Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
    			cursor.close();
    		}
            unlockDatabase(false);
        }
		return scheduledTransactionHandlers;
	}
	
	
	public StringHistoryItem getStringHistoryItemById(Long stringHistoryItemId) {		
		// A null id returns null without locking the database.
		if(stringHistoryItemId == null) {
			return null;
		}
		if(dbCache.arrayCachedStringHistoryItem != null) {
			return dbCache.getStringHistoryItemById(stringHistoryItemId);
		}
		
		Cursor cursor = null;
		try {
			cursor = customQuery(getCurrentDatabaseHandler(false),"StringHistoryItem", null, "id=?", new String[] {Long.toString(stringHistoryItemId)}, null, null, null);
			// At most one row is read, so only the first row with this id is used.
			if (cursor.moveToNext()) {
				return getStringHistoryItemFromCursor(cursor);
			}
		} catch (Exception e) {
			Log.e("DBLayer", e.getMessage(), e);
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			unlockDatabase(false);
		}
		return null;
	}
	
	public List<StringHistoryItem> getStringHistoryItems() {
		if(dbCache.arrayCachedStringHistoryItem != null) {
			return dbCache.arrayCachedStringHistoryItem;
		}
		
		List<StringHistoryItem> list = new ArrayList<StringHistoryItem>();
		Cursor cursor = null;
		try {
			cursor = customQuery(getCurrentDatabaseHandler(false),"StringHistoryItem", null, null, null, null, null, "id asc");
			while (cursor.moveToNext()) {
				list.add(getStringHistoryItemFromCursor(cursor));
			}
			// The list is cached even when it is empty, so an empty table is not queried again.
			dbCache.addAllStringHistoryItem(list);
		} catch (Exception e) {
			Log.e("DBLayer", e.getMessage(), e);
		} finally {			
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			unlockDatabase(false);
		}
		return list;
	}
	
	/**
	 * The account must be non-null; on the cache path, filter is handed to dbCache unchanged.
	 */
	public List<StringHistoryItem> getStringHistoryItemsByAccountAndFilter(Account account, String filter) {
		if(dbCache.arrayCachedStringHistoryItem != null) {
			return dbCache.getStringHistoryItemsByAccountAndFilter(account, filter);
		}
		
		List<StringHistoryItem> list = new ArrayList<StringHistoryItem>();
		Cursor cursor = null;
		try {
			// The filter argument is used as a column name, and account.getId() is bound to it.
			cursor = customQuery(getCurrentDatabaseHandler(false),"StringHistoryItem", null, filter + "=?", new String[] {Long.toString(account.getId())}, null, null, "id asc");							
			while (cursor.moveToNext()) {
				list.add(getStringHistoryItemFromCursor(cursor));
			}
		} catch (Exception e) {
		   Log.e("DBLayer", e.getMessage(), e);
		} finally {			
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			unlockDatabase(false);
		}
		return list;
	}
	
	public List<StringHistoryItem> getStringHistoryItemsByAccountAndFilter(Long filterId1, Long filterId2, String filter) {
		if(dbCache.arrayCachedStringHistoryItem != null) {
			return dbCache.getStringHistoryItemsByAccountAndFilter(filterId1, filterId2, filter);
		}
		
		List<StringHistoryItem> list = new ArrayList<StringHistoryItem>();
		Cursor cursor = null;
		try {
			
			String[] filterArray;
			
			// With no second id, only the column named by filter is matched. filterId1 must be
			// non-null, because Long.toString unboxes it.
			if(filterId2 == null) {
				filterArray = new String[] {Long.toString(filterId1)};
				filter = filter + "=?";
			} else {
				
				filterArray = new String[]{Long.toString(filterId1), Long.toString(filterId2)};				
				// With a second id, rows must match both the named column and
				// appSettingsLastUsedDepositHistoryString. For example, filterId1=5 and
				// filterId2=9 bind "5" and "9" in that order.
				filter = String.format("%s=? and appSettingsLastUsedDepositHistoryString=?", filter);
			}
			
			cursor = customQuery(getCurrentDatabaseHandler(false),"StringHistoryItem", 
					null,
					filter, 
					filterArray, 
					null, null, "id desc");
			
			
			
			while (cursor.moveToNext()) {
				list.add(getStringHistoryItemFromCursor(cursor));
			}
		} catch (Exception e) {
			Log.e("DBLayer", e.getMessage(), e);
		} finally {			
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			unlockDatabase(false);
		}
		return list;
	}
	
	/**
	 * The payee must be non-null; matches are returned in ascending id order.
	 */
	public List<StringHistoryItem> getStringHistoryItemsByPayee(Payee payee) {
		if(dbCache.arrayCachedStringHistoryItem != null) {
			return dbCache.getStringHistoryItemsByPayee(payee);
		}
		
    	List<StringHistoryItem> list = new ArrayList<StringHistoryItem>();
    	Cursor cursor = null;
		try {
			cursor = customQuery(getCurrentDatabaseHandler(false),"StringHistoryItem", null, "payee=?", new String[] { Long.toString(payee.getId())}, null, null, "id asc");
			while (cursor.moveToNext()) {
				list.add(getStringHistoryItemFromCursor(cursor));
			}
		} catch (Exception e) {
			Log.e("DBLayer", e.getMessage(), e);
		} finally {			
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			unlockDatabase(false);
		}
		return list;
	}
	
	/**
	 * The user must be non-null; failures are logged and the rows read so far are returned.
	 */
	public List<SyncCommand> getSyncCommandByUser(User user) {
		if(dbCache.arrayCachedSyncCommands != null) {
			return dbCache.getSyncCommandByUser(user);
		}
		
		Cursor cursor = null;
		List<SyncCommand> list = new ArrayList<SyncCommand>();
		try {			
			cursor = customQuery(getCurrentDatabaseHandler(false),"SyncCommand", null, "user=?", new String[] { Long.toString(user.getId())}, null, null, "id asc");
			while (cursor.moveToNext()) {
				list.add(getSyncCommandFromCursor(cursor));
			}			
		} catch (Exception e) {
			Log.e("DBLayer", e.getMessage(), e);
		} finally {			
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			unlockDatabase(false);
		}
		return list;
	}


	public List<SyncCommand> getSyncCommands() {
		if(dbCache.arrayCachedSyncCommands != null) {
			return dbCache.arrayCachedSyncCommands;
		}
		
		Cursor cursor = null;
		try {
			cursor = customQuery(getCurrentDatabaseHandler(false),"SyncCommand", null, null, null, null, null, "id asc");
			List<SyncCommand> list = new ArrayList<SyncCommand>();
			while (cursor.moveToNext()) {
				list.add(getSyncCommandFromCursor(cursor));				
			}
			// Only a complete load is cached; an exception skips this step and returns null below.
			dbCache.addAllSyncCommand(list);
			return list;
		} catch (Exception e) {
            Log.e("DBLayer",e.getMessage(), e);
		} finally {			
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			unlockDatabase(false);
		}
		return null;
	}
	
	/**
	 * The id must be non-null on the query path, because Long.toString unboxes it, and the
	 * resulting exception is thrown before the try block. The cache path passes it through
	 * unchanged.
	 */
	public Tag getTagById(Long id) {
		if(dbCache.arrayCachedTags != null) {
			return dbCache.getTagById(id);
		}
		
		Cursor cursor = null;
		try {
			cursor = customQuery(getCurrentDatabaseHandler(false),"Tag", null, "id=?", new String[] { Long.toString(id)}, null, null, null);
			if (cursor.moveToNext()) {				
				return getTagFromCursor(cursor);
			}
		} catch (Exception e) {
			Log.e("DBLayer", e.getMessage(), e);
		} finally {			
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
			unlockDatabase(false);
		}
		return null;
	}

    /**
     * Read-through data access for tags, categories, budget links and transactions. Each getter first
     * checks whether the matching collection in dbCache is loaded (non-null); if so it answers from
     * the cache and never opens a cursor or takes the database lock. Otherwise it queries the
     * database, and query errors are only logged, so callers get an empty list or null rather than an
     * exception.
     */
    
    public  ArrayList<TagSTHandlerLink> getTagSTHandlerLinks(ScheduledTransactionHandler scheduledTransactionHandler) {		
        ArrayList<TagSTHandlerLink> links = new ArrayList<TagSTHandlerLink>();                

        // Null input yields an empty list, not null, and is checked before the cache so the cache
        // never sees a null handler.
        if(scheduledTransactionHandler == null)
            return links;

        // A non-null cache array means the cache is authoritative: an empty result from it is
        // returned as is and the database is not consulted as a fallback.
        if(dbCache.arrayCachedTagSTHandlerLinks != null)
            return dbCache.getTagSTHandlerLinks(scheduledTransactionHandler.getId());
		
        Cursor cursor = null;
        try{			
            cursor = customQuery(getCurrentDatabaseHandler(false), "TagSTHandlerLink", 
                    null,
                    "scheduledTransactionHandlerId=?",
                    new String[]{Long.toString(scheduledTransactionHandler.getId())},
                    null,
                    null,
                    null);            

            while(cursor.moveToNext()){
                TagSTHandlerLink link = getTagSTHandlerLinkFromCursor(cursor);
                links.add(link);
            }
        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();

            // Runs in finally, so the read lock taken by getCurrentDatabaseHandler(false) is
            // released on every path, including a failed query or a thrown mapping error. Removing
            // it would leave the database locked after any exception.
            unlockDatabase(false);
        }                
        return links;
    }
    
    public  ArrayList<TagTransactionLink> getTagTransactionLinks(Transaction transaction) {
        ArrayList<TagTransactionLink> links = new ArrayList<TagTransactionLink>();
        
        if(transaction == null)
            return links;

        if(dbCache.arrayCachedTagTransactionLinks != null){
            return dbCache.getTagTransactionLinks(transaction.getId());
        }


        Cursor cursor = null;
        try{            
            cursor = customQuery(getCurrentDatabaseHandler(false), "TagTransactionLink", 
                    null,
                    "transactionId=?",
                    new String[]{Long.toString(transaction.getId())},
                    null,
                    null,
                    null);            

            while(cursor.moveToNext()){
                TagTransactionLink link = getTagTransactionLinkFromCursor(cursor);
                links.add(link);
            }
        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();
            unlockDatabase(false);
        }                
        return links;
    }
    
    public  Tag getTagWithName(User user, String tagName, boolean caseSensitive) {
        Tag tag = null;
        // Trimming happens before both the cache lookup and the query, so "  food " and "food"
        // match the same tag. A null name passes through untouched; on the case-insensitive
        // database path tagName.toLowerCase would then throw, which the catch turns into a logged
        // error and a null result.
        tagName = tagName != null? tagName.trim() : tagName;
        if(dbCache.arrayCachedTags != null){
            return dbCache.getTagWithName(user, tagName, caseSensitive);
        }

        Cursor cursor = null;
        try{	                                 
            // Case-insensitive matching lowercases only the argument with the default locale while
            // SQLite's lower() folds ASCII only, so names with non-ASCII letters may not match
            // without caseSensitive.
            cursor = customQuery(getCurrentDatabaseHandler(false), "Tag", 
                    null,
                    caseSensitive? "user=? and name=?" : "user=? and lower(name)=?",
                    new String[]{Long.toString(user.getId()), caseSensitive ? tagName : tagName.toLowerCase(Locale.getDefault())},
                    null,
                    null,
                    null);

            // Only the first matching row is used; if duplicates exist, which one comes back
            // depends on SQLite's row order since no ORDER BY is given.
            while(cursor.moveToNext()){
                tag = getTagFromCursor(cursor);
                break;                    
            }
        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();
            unlockDatabase(false);
        }                
        return tag;            
    }
    
    public  ArrayList<Tag> getTags(ScheduledTransactionHandler scheduledTransactionHandler) {
        ArrayList<Tag> tags = new ArrayList<Tag>();                

        if(scheduledTransactionHandler == null)
            return tags;

        if(dbCache.arrayCachedTags != null)
            return dbCache.getTags(scheduledTransactionHandler);


        Cursor cursor = null;
        try{			
            // The join selects all columns from both tables; getTagFromCursor must resolve Tag
            // columns such as id and name from this combined row, so adding a same-named column to
            // TagSTHandlerLink could change what it reads.
            cursor = customQuery(getCurrentDatabaseHandler(false), "Tag t\n" +
                    "inner join TagSTHandlerLink ttl on t.id = ttl.tagId", 
                    null,
                    "ttl.scheduledTransactionHandlerId=?",
                    new String[]{Long.toString(scheduledTransactionHandler.getId())},
                    null,
                    null,
                    "name asc");            

            while(cursor.moveToNext()){
                Tag tag = getTagFromCursor(cursor);
                tags.add(tag);
            }
        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();
            unlockDatabase(false);
        }                
        return tags;
    }
    
    public  ArrayList<Tag> getTags(Transaction transaction) {
        ArrayList<Tag> tags = new ArrayList<Tag>();                

        if(transaction == null)
            return tags;

        if(dbCache.arrayCachedTags != null){
            return dbCache.getTags(transaction);
        }

        Cursor cursor = null;
        try{			
            cursor = customQuery(getCurrentDatabaseHandler(false), "Tag t\n" +
                    "inner join TagTransactionLink ttl on t.id = ttl.tagId", 
                    null,
                    "ttl.transactionId=?",
                    new String[]{Long.toString(transaction.getId())},
                    null,
                    null,
                    "name asc");            

            while(cursor.moveToNext()){
                Tag tag = getTagFromCursor(cursor);
                tags.add(tag);
            }
        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();
            unlockDatabase(false);
        }                
        return tags;
    }
    
    /**
     * Unlike the other getters, a null user is not guarded here and throws NullPointerException
     * before the try block, on both the cache and the database path.
     */
    public  ArrayList<Tag> getTags(User user) {
    	if(dbCache.arrayCachedTags != null){
            return dbCache.getTagsForUser(user.getId());
        }

        ArrayList<Tag> tags = new ArrayList<Tag>();                
        
        Cursor cursor = null;
        try{			
            cursor = customQuery(getCurrentDatabaseHandler(false), "Tag", 
                                 null,
                                 "user=?",
                                 new String[]{Long.toString(user.getId())},
                                 null,
                                 null,
                                 "name asc");            

            while(cursor.moveToNext()){
                Tag tag = getTagFromCursor(cursor);
                tags.add(tag);
            }
        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();
            unlockDatabase(false);
        }        
        return tags;
    }
    
    public List<Category> getTopCategoriesWithDeletedCategories() {
        if(dbCache.arrayCachedCategories != null)
            return dbCache.getTopCategoriesWithDeletedCategories();

        ArrayList<Category> categories=new ArrayList<Category>();
        Cursor cursor = null;
        // The subquery also catches orphans whose parent row was deleted, so they appear as
        // top-level categories instead of vanishing from the tree.
        try{		
            // top categories are those without a parent or whose parent no longer exists
            cursor = customQuery(getCurrentDatabaseHandler(false), "category", 
                    null,
                    "parentCategory is null or parentCategory not in (select id from category)",
                    null,
                    null,
                    null,
                    "id asc");            

            while(cursor.moveToNext()){
                Category category = getCategoryFromCursor(cursor);
                categories.add(category);                
            }
        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();

            unlockDatabase(false);
        }                
        return categories;
    }
    
    /**
     * A null id is not checked; Long.toString(id) unboxes it inside the try, so the database path
     * logs the error and returns null.
     */
    public  TransactionBudgetLink getTransactionBudgetLink(Long id) {
        if(dbCache.mapCachedTransactionBudgetLinks != null)
            return dbCache.getTransactionBudgetLink(id);

        TransactionBudgetLink tbl = null;
        Cursor cursor = null;
        try{		
            cursor = customQuery(getCurrentDatabaseHandler(false), "TransactionBudgetLink", 
                    null,
                    "id=?",
                    new String[]{Long.toString(id)},
                    null,
                    null,
                    "id asc");            

            while(cursor.moveToNext()){
                tbl = getTransactionBudgetLinkFromCursor(cursor);                
                break;
            }
        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();

            unlockDatabase(false);
        }                
        return tbl;
    }
    
    public  List<TransactionBudgetLink> getTransactionBudgetLinkByBudget(Budget budget) {
        if(dbCache.mapCachedTransactionBudgetLinks != null)
            return dbCache.getTransactionBudgetLinkByBudget(budget.getId());

        ArrayList<TransactionBudgetLink> list = new ArrayList<TransactionBudgetLink>();
        Cursor cursor = null;
        try{		
            cursor = customQuery(getCurrentDatabaseHandler(false), "TransactionBudgetLink", 
                    null,
                    "budget=?",
                    new String[]{Long.toString(budget.getId())},
                    null,
                    null,
                    "id asc");            

            while(cursor.moveToNext()){
                TransactionBudgetLink tbl = getTransactionBudgetLinkFromCursor(cursor);                
                list.add(tbl);
            }
        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();

            unlockDatabase(false);
        }                
        return list;
    }
    
    public  List<TransactionBudgetLink> getTransactionBudgetLinkByTransaction(Transaction transaction) {
        if(dbCache.mapCachedTransactionBudgetLinks != null)
            return dbCache.getTransactionBudgetLinkByTransaction(transaction.getId());


        ArrayList<TransactionBudgetLink> list = new ArrayList<TransactionBudgetLink>();
        Cursor cursor = null;
        try{		
            cursor = customQuery(getCurrentDatabaseHandler(false), "TransactionBudgetLink", 
                    null,
                    "transactionid=?",
                    new String[]{Long.toString(transaction.getId())},
                    null,
                    null,
                    "id asc");            

            while(cursor.moveToNext()){
                TransactionBudgetLink tbl = getTransactionBudgetLinkFromCursor(cursor);
                list.add(tbl);
            }
        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();

            unlockDatabase(false);
        }                
        return list;
    }
    
    /**
     * This is the only getter here that populates its cache; once it has run, all other
     * TransactionBudgetLink lookups are served from memory.
     */
    public List<TransactionBudgetLink> getTransactionBudgetLinks() {
        if(dbCache.mapCachedTransactionBudgetLinks != null)
            return dbCache.getAllTransactionBudgetLinks();

        ArrayList<TransactionBudgetLink> list = new ArrayList<TransactionBudgetLink>();
        Cursor cursor = null;
        try{		
            cursor = customQuery(getCurrentDatabaseHandler(false), "TransactionBudgetLink", 
                    null,
                    null,
                    null,
                    null,
                    null,
                    "id asc");            

            while(cursor.moveToNext()){
                TransactionBudgetLink tbl = getTransactionBudgetLinkFromCursor(cursor);
                list.add(tbl);
            }
            // Fills the cache only after every row has mapped successfully; if mapping throws
            // midway, the cache stays unloaded and this method returns the partial list gathered
            // so far.
            dbCache.addAllTransactionBudgetLinks(list);
        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();

            unlockDatabase(false);
        }                
        return list;
    }

    /**
     * @param transactionId of a Transaction
     * @return Transaction object  from DB if it exists, otherwise null;
     */
    public  Transaction getTransactionById(Long transactionId) {
        // Null is rejected up front because Long.toString would otherwise unbox it and fail inside
        // the query.
        if(transactionId == null)
            return null;

        if(dbCache.arrayCachedTransactions != null)
            return dbCache.getTransactionById(transactionId);


        Cursor cursor = null;
        Transaction transaction=null;
        try{		
            cursor = customQuery(getCurrentDatabaseHandler(false), "Transactions", 
                    null,
                    "id=?",
                    new String[]{Long.toString(transactionId)},
                    null,
                    null,
                    "id asc");

            ArrayList<Transaction> transactions = new ArrayList<>();

            while(cursor.moveToNext()){
                final Transaction transactionFromCursor = getTransactionFromCursor(cursor);
                transactions.add(transactionFromCursor);
            }

            // The id is expected to be unique, so at most one row arrives; with no rows the result
            // stays null.
            if (transactions.size() > 0) {
                transaction = transactions.get(0);
            }

        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();

            unlockDatabase(false);
        }

        return transaction;
    }
    
    /**
     * Gets the transaction object that reference that image url.
     *
     * @param imageUrl -> value of the imageUrlStr column in the Image table.
     * @return Null if not found, otherwise the Transaction
     */
    public  Transaction getTransactionForImageUrl(String imageUrl) {
        if(imageUrl == null || imageUrl.isEmpty()){
            return null;
        }

        if(dbCache.arrayCachedImages != null){
            return dbCache.getTransactionForImageUrl(imageUrl);
        }

        Cursor cursor = null;
        try{

            // The Image row itself is fed to getTransactionFromCursor, so that mapper must be able
            // to read a transaction from Image's columns; the first row wins if several images
            // share the URL.
            cursor = customQuery(getCurrentDatabaseHandler(false), "Image",
                                 null,
                                 "imageUrlStr = ?",
                                 new String[]{imageUrl},
                                 null,
                                 null,
                                 null);

            Transaction tr = null;

            while(cursor.moveToNext()){
                tr = getTransactionFromCursor(cursor);
                break;
            }

            // Returning inside try still runs the finally block, so the cursor is closed and the
            // lock released before the value reaches the caller.
            return tr;
        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();

            unlockDatabase(false);
        }

        return null;
    }

    public  Date getTransactionMaxDate(Account account) {
        if(dbCache.arrayCachedTransactions != null)
            return dbCache.getTransactionMaxDate(account.getId());

        Cursor cursor = null;
        try{
            // An aggregate query always returns exactly one row; with no transactions for the
            // account max(date) is SQL NULL and getLong(0) reads it as 0, giving the epoch Date
            // rather than null. The ORDER BY has no effect on a single aggregate row.
            cursor = customQuery(getCurrentDatabaseHandler(false), "Transactions", 
                    new String[]{"max(date)"},
                    "account=?",
                    new String[]{Long.toString(account.getId())},
                    null,
                    null,
                    "id asc");

            while(cursor.moveToNext()){
                // The date column holds milliseconds since the epoch, e.g. 86400000 becomes one
                // day after 1970-01-01 UTC.
                return new Date(cursor.getLong(0));  
            }
        }
        catch(Exception e){
            Log.e("DBLayer", e.getMessage(), e);
        }
        finally{
            if(cursor != null && !cursor.isClosed())
                cursor.close();

            unlockDatabase(false);
        }
        return null;
    }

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
                            Integer.valueOf(Transaction.TransactionStatusEnum.TransactionStatusPending)),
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

    /**
     * Data access layer over the app's SQLite database. Each operation takes the handle from
     * getCurrentDatabaseHandler and releases it with unlockDatabase in a finally block. The boolean
     * passed to both is true for writes and false for reads, and each pair must match. The insert
     * methods also update dbCache, so the in-memory copy follows the table.
     */

    /**
     * Removes TransactionBudgetLink rows that point at a transaction or budget that no longer
     * exists. It takes the write handle, but no unlockDatabase call follows here, so the caller is
     * left holding it.
     */
    public void handleEmptyTransactionBudgetLinks() {
        SQLiteDatabase database = this.getCurrentDatabaseHandler(true);
        // Table names are case-insensitive in SQLite, so "transactions" matches the "Transactions"
        // table used by insertTransaction.
        database.delete("TransactionBudgetLink","transactionid not in (select id from transactions)",null);
        database.delete("TransactionBudgetLink","budget not in (select id from budget)",null);
        // A row whose pastPeriodsBudget is NULL is kept, because "NULL not in (...)" is NULL
        // rather than true in SQL. Only non-null references to missing budgets are deleted.
        database.delete("TransactionBudgetLink","pastPeriodsBudget not in (select id from budget)",null);
    }

    /**
     * Returns the image stored under the given URL string, or null if none is found or the lookup
     * fails. An exception is logged and returned as null, never rethrown.
     */
    public Image imageForURL(String imageURL) {
        // A null or empty URL returns before any cache or database access, so no lock is taken in
        // that case.
        if (imageURL == null || imageURL.length() == 0) {
            return null;
        }

        Image returnImage = null;

        // Once dbCache has loaded its image list, the answer comes only from the cache, and the
        // database is not queried or locked. An image missing from the cache therefore reads as
        // absent, even if a row exists.
        if (dbCache.arrayCachedImages != null) {
            returnImage = dbCache.imageForURL(imageURL);
        } else {
            Cursor c = null;
            try {
                SQLiteDatabase db = this.getCurrentDatabaseHandler(false);
                String where = "imageUrlStr = ?";
                String[] whereArgs ={imageURL};

                // Ordering by id ascending makes the result deterministic when several rows share
                // a URL: the lowest id wins. For example, rows with ids 7 and 3 for the same URL
                // return id 3.
                c = customQuery(db, "Image", null, where, whereArgs, null, null, "id asc");
                // Only the first row is read. The break makes the loop act as a single "if
                // moveToNext".
                while (c.moveToNext()) {
                    returnImage = this.getImageFromCursor(c);
                    break;
                }
            } catch (Exception e) {
                Log.e("DBLayer", e.getMessage(), e);
            } finally {
                // The cursor is closed before the read lock is released, so it is never left open
                // after unlockDatabase.
                if (c != null && !c.isClosed()){
                    c.close();
                }
                // Releases the read-mode lock (false), matching getCurrentDatabaseHandler(false)
                // above.
                this.unlockDatabase(false);
            }
        }

        return returnImage;
    }

    /**
     * Inserts the account, stores the new row id on the same object and adds it to dbCache.
     * Returns the same instance on success and null if anything in the try block throws.
     */
    public Account insertAccount(Account account) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseAccount(account);

            // The id is assigned only after the insert succeeds. If customInsert throws, the
            // object keeps whatever id it had before.
            long insertedId = this.customInsert(db, "Account", null, values);
            account.setId(insertedId);
            // The cache insert comes after setId, so the cached object already carries its
            // database id. If this call throws, the row and id stay in place, but the method still
            // returns null.
            dbCache.insertAccount(account);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            // Runs on both success and failure, so the write lock is released even when the insert
            // throws.
            this.unlockDatabase(true);
        }

        if (result)
            return account;
        else
            return null;
    }

    public AccountBudgetLink insertAccountBudgetLink(AccountBudgetLink budgetLink) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseAccountBudgetLink(budgetLink);

            long insertedId = this.customInsert(db, "AccountBudgetLink", null, values);
            budgetLink.setId(insertedId);
            dbCache.insertAccountBudgetLink(budgetLink);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return budgetLink;
        else
            return null;
    }

    public AccountGroup insertAccountGroup(AccountGroup group) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseAccountGroup(group);

            long insertedId = this.customInsert(db, "AccountGroup", null, values);
            group.setId(insertedId);
            dbCache.insertAccountGroup(group);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return group;
        else
            return null;
    }

    /**
     * Unlike the other insert methods, this one reports the outcome as a boolean instead of
     * returning the object. The object's id is still set on success.
     */
    public boolean insertAppSettings(AppSettings appSettings) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);

            long insertedId = this.customInsert(db, "AppSettings", null, parseAppSettings(appSettings));
            appSettings.setId(insertedId);
            dbCache.insertAppSettings(appSettings);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        return result;
    }

    public Budget insertBudget(Budget budget) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);

            long insertedId = this.customInsert(db, "Budget", null, parseBudget(budget));
            budget.setId(insertedId);
            dbCache.insertBudget(budget);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return budget;
        else
            return null;
    }

    public Category insertCategory(Category category) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseCategory(category);

            long insertedId = this.customInsert(db, "Category", null, values);
            category.setId(insertedId);
            dbCache.insertCategory(category);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return category;
        else
            return null;
    }

    public CategoryAssigment insertCategoryAssigment(CategoryAssigment categoryAssigment) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseCategoryAssigment(categoryAssigment);

            long insertedId = this.customInsert(db, "CategoryAssigment", null, values);
            categoryAssigment.setId(insertedId);
            dbCache.insertCategoryAssigment(categoryAssigment);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return categoryAssigment;
        else
            return null;
    }

    public CommonSettings insertCommonSettings(CommonSettings commonSettings) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseCommonSettings(commonSettings);

            long insertedId = this.customInsert(db, "CommonSettings", null, values);
            commonSettings.setId(insertedId);
            dbCache.insertCommonSetting(commonSettings);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return commonSettings;
        else
            return null;
    }

    /**
     * Only sets the new id. Nothing is added to dbCache here, unlike most other insert methods.
     */
    public CreditCard insertCreditCard(CreditCard creditCard) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseCreditCard(creditCard);

            long insertedId = this.customInsert(db, "CreditCard", null, values);
            creditCard.setId(insertedId);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return creditCard;
        else
            return null;
    }

    /**
     * Inserts the option and adds it to dbCache. When the cached options list has not been loaded
     * yet, it is loaded first.
     */
    public CustomFormsOption insertCustomFormsOption(CustomFormsOption formsOption) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseCustomFormsOption(formsOption);

            long insertedId = this.customInsert(db, "CustomFormsOption", null, values);
            formsOption.setId(insertedId);

            // getAllCustomFormsOptions runs only when the cached list is null. It is called while
            // this method still holds the write handle, and before the new option is put into
            // dbCache.
            if (dbCache.arrayCachedCustomFormsOptions == null) {
                this.getAllCustomFormsOptions();
            }
            dbCache.insertCustomFormsOption(formsOption);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return formsOption;
        else
            return null;
    }

    /**
     * Only sets the new id. No dbCache call is made for custom reports.
     */
    public CustomReport insertCustomReport(CustomReport customReport) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseCustomReport(customReport);

            long insertedId = this.customInsert(db, "CustomReport", null, values);
            customReport.setId(insertedId);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return customReport;
        else
            return null;
    }

    public Image insertImage(Image image) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseImage(image);

            long insertedId = this.customInsert(db, "Image", null, values);
            image.setId(insertedId);
            dbCache.insertImage(image);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return image;
        else
            return null;
    }

    /**
     * Only sets the new id. No dbCache call is made for these values.
     */
    public InvestmentAccountTotalValue insertInvestmentAccountTotalValue(InvestmentAccountTotalValue totalValue) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseInvestmentAccountTotalValue(totalValue);

            long insertedId = this.customInsert(db, "InvestmentAccountTotalValue", null, values);
            totalValue.setId(insertedId);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return totalValue;
        else
            return null;
    }

    public InvestmentHolding insertInvestmentHolding(InvestmentHolding holding) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseInvestmentHolding(holding);

            long insertedId = this.customInsert(db, "InvestmentHolding", null, values);
            holding.setId(insertedId);
            dbCache.insertInvestmentHolding(holding);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return holding;
        else
            return null;
    }

    public OnlineBank insertOnlineBank(OnlineBank bank) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseOnlineBank(bank);

            long insertedId = this.customInsert(db, "OnlineBank", null, values);
            bank.setId(insertedId);
            dbCache.insertOnlineBank(bank);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return bank;
        else
            return null;
    }

    public OnlineBankAccount insertOnlineBankAccount(OnlineBankAccount bankAccount) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseOnlineBankAccount(bankAccount);

            long insertedId = this.customInsert(db, "OnlineBankAccount", null, values);
            bankAccount.setId(insertedId);
            dbCache.insertOnlineBankAccount(bankAccount);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return bankAccount;
        else
            return null;
    }

    public OnlineBankUser insertOnlineBankUser(OnlineBankUser bankUser) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseOnlineBankUser(bankUser);

            long insertedId = this.customInsert(db, "OnlineBankUser", null, values);
            bankUser.setId(insertedId);
            dbCache.insertOnlineBankUser(bankUser);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return bankUser;
        else
            return null;
    }

    public Payee insertPayee(Payee payee) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parsePayee(payee);

            long insertedId = this.customInsert(db, "Payee", null, values);
            payee.setId(insertedId);
            dbCache.insertPayee(payee);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return payee;
        else
            return null;
    }

    /**
     * Only sets the new id. Payment plans are not added to dbCache here.
     */
    public PaymentPlan insertPaymentPlan(PaymentPlan paymentPlan) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parsePaymentPlan(paymentPlan);

            long insertedId = this.customInsert(db, "PaymentPlan", null, values);
            paymentPlan.setId(insertedId);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return paymentPlan;
        else
            return null;
    }

    /**
     * Only sets the new id. Payment plan items are not added to dbCache here.
     */
    public PaymentPlanItem insertPaymentPlanItem(PaymentPlanItem paymentPlanItem) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parsePaymentPlanItem(paymentPlanItem);

            long insertedId = this.customInsert(db, "PaymentPlanItem", null, values);
            paymentPlanItem.setId(insertedId);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return paymentPlanItem;
        else
            return null;
    }

    public ScheduledTransactionHandler insertScheduledTransactionHandler(ScheduledTransactionHandler handler) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseScheduledTransactionHandler(handler);

            long insertedId = this.customInsert(db, "ScheduledTransactionHandler", null, values);
            handler.setId(insertedId);
            dbCache.insertScheduledTransactionHandler(handler);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return handler;
        else
            return null;
    }

    public StringHistoryItem insertStringHistoryItem(StringHistoryItem historyItem) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseStringHistoryItem(historyItem);

            long insertedId = this.customInsert(db, "StringHistoryItem", null, values);
            historyItem.setId(insertedId);
            dbCache.insertStringHistoryItem(historyItem);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return historyItem;
        else
            return null;
    }

    public SyncCommand insertSyncCommand(SyncCommand command) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseSyncCommand(command);

            long insertedId = this.customInsert(db, "SyncCommand", null, values);
            command.setId(insertedId);
            dbCache.insertSyncCommand(command);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return command;
        else
            return null;
    }

    public Tag insertTag(Tag tag) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseTag(tag);

            long insertedId = this.customInsert(db, "Tag", null, values);
            tag.setId(insertedId);
            dbCache.insertTag(tag);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return tag;
        else
            return null;
    }

    public TagSTHandlerLink insertTagSTHandlerLink(TagSTHandlerLink tagSTHandlerLink) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseTagSTHandlerLink(tagSTHandlerLink);

            long insertedId = this.customInsert(db, "TagSTHandlerLink", null, values);
            tagSTHandlerLink.setId(insertedId);
            dbCache.insertTagSTHandlerLink(tagSTHandlerLink);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return tagSTHandlerLink;
        else
            return null;
    }

    public TagTransactionLink insertTagTransactionLink(TagTransactionLink link) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseTagTransactionLink(link);

            long insertedId = this.customInsert(db, "TagTransactionLink", null, values);
            link.setId(insertedId);
            dbCache.insertTagTransactionLink(link);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return link;
        else
            return null;
    }

    /**
     * Note the table name is the plural "Transactions", unlike the singular names used for the
     * other entities.
     */
    public Transaction insertTransaction(Transaction transaction) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseTransaction(transaction);

            long insertedId = this.customInsert(db, "Transactions", null, values);
            transaction.setId(insertedId);
            dbCache.insertTransaction(transaction);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return transaction;
        else
            return null;
    }

    /**
     * Same pattern as the other inserts: the row is stored, the id is set on the link, and the
     * link is added to dbCache. It returns null on any exception. Links left pointing at deleted
     * transactions or budgets are removed later by handleEmptyTransactionBudgetLinks.
     */
    public TransactionBudgetLink insertTransactionBudgetLink(TransactionBudgetLink link) {
        boolean result = true;

        try {
            // The constructed Date is not stored or used.
            new Date();
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseTransactionBudgetLink(link);

            long insertedId = this.customInsert(db, "TransactionBudgetLink", null, values);
            link.setId(insertedId);
            dbCache.insertTransactionBudgetLink(link);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return link;
        else
            return null;
    }

    /**
     * Inserts the user and adds it to dbCache. Returns null if the insert or the cache update
     * throws.
     */
    public User insertUser(User user) {
        boolean result = true;

        try {
            SQLiteDatabase db = this.getCurrentDatabaseHandler(true);
            ContentValues values = parseUser(user);

            long insertedId = this.customInsert(db, "User", null, values);
            user.setId(insertedId);
            dbCache.insertUser(user);
        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);

            result = false;
        } finally {
            this.unlockDatabase(true);
        }

        if (result)
            return user;
        else
            return null;
    }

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

    public void saveData()
    {
        synchronized (this) {

            // Only the thread that opened the transaction may end it. Calls from any other thread,
            // or when no transaction is open, do nothing.
            if (transactionDBWasInitialised && threadThatOpenedTransaction.equals(Thread.currentThread().getName())) {

                // Cached objects changed during the transaction are flushed before endTransaction,
                // so their writes land inside the same transaction.
                synchronized (this) {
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
