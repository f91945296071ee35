package com.obdetra.libmoneywiz.Core;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Utils.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every lookup in this class is cache-first: when the matching DatabaseCache collection is
 * non-null it answers alone and SQLite is never queried, so a loaded cache must be kept in step
 * with the tables.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class DatabaseLayer
{
	private DataBaseHelper dbh = DataBaseHelper.getInstance();
	
	public DatabaseCache dbCache = new DatabaseCache();
	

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
        	if ( status == 3 )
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
					new String[] {Long.toString(account.getId().longValue()), Long.toString(2)}, 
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
}
