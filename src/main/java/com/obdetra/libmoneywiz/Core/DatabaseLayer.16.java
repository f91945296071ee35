package com.obdetra.libmoneywiz.Core;

import android.database.Cursor;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Utils.Log;
import java.util.ArrayList;
import java.util.List;

/**
 * Every lookup here reads from dbCache once the matching cached list is non-null, and queries the
 * database only otherwise. Each query path releases its cursor and calls unlockDatabase(false) in
 * a finally block, so the lock is released on every path, including a return from inside the try
 * block.
 */
public class DatabaseLayer {

	public DatabaseCache dbCache = new DatabaseCache();


	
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
				ScheduledTransactionHandler item = (ScheduledTransactionHandler)list.get(0);
				return item;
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
				StringHistoryItem item = getStringHistoryItemFromCursor(cursor);
				return item;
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
}
