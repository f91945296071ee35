package com.obdetra.libmoneywiz.Core;

import android.database.Cursor;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Utils.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Read-through data access for tags, categories, budget links and transactions. Each getter first
 * checks whether the matching collection in dbCache is loaded (non-null); if so it answers from
 * the cache and never opens a cursor or takes the database lock. Otherwise it queries the
 * database, and query errors are only logged, so callers get an empty list or null rather than an
 * exception.
 */
public class DatabaseLayer {
    public DatabaseCache dbCache = new DatabaseCache();
    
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
                Date d= new Date(cursor.getLong(0));  
                return d;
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
    
}
