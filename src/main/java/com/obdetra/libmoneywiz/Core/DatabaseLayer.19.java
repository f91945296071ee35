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
import com.obdetra.libmoneywiz.Utils.Log;
import java.util.Date;

/**
 * Data access layer over the app's SQLite database. Each operation takes the handle from
 * getCurrentDatabaseHandler and releases it with unlockDatabase in a finally block. The boolean
 * passed to both is true for writes and false for reads, and each pair must match. The insert
 * methods also update dbCache, so the in-memory copy follows the table.
 */
public class DatabaseLayer {
    /**
     * Public and shared by every method here. The insert methods write to it after the row is
     * stored, and imageForURL reads from it once its image list is loaded.
     */
    public DatabaseCache dbCache = new DatabaseCache();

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
}
