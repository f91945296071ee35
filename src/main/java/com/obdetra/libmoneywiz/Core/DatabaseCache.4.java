package com.obdetra.libmoneywiz.Core;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * In-memory lookup cache over loaded entities; every collection starts null and stays null until
 * populated elsewhere, and each reader treats null as "nothing cached". Readers lock on the
 * collection object itself, so any writer must lock on the same instance for the scans to be
 * consistent.
 */
public class DatabaseCache {
	
	public List<Account>arrayCachedAccounts = null;
	public List<AppSettings>arrayCachedAppSettings = null;
	public List<StringHistoryItem>arrayCachedStringHistoryItem = null;
	public List<Budget>arrayCachedBudgets = null;
	public List<Transaction>arrayCachedTransactions = null;
	/**
	 * Outer key is the budget id, inner key is the account id, as getAccountBudgetLinkByBudget and
	 * getAccountBudgetLinkByAccount read it.
	 */
	public TreeMap<Long, TreeMap<Long, AccountBudgetLink>> mapCachedAccountBudgetLinks = null;
	/**
	 * Indexed by link type, then by an outer key, then by an inner key; the inner maps hold the
	 * actual entities.
	 */
	public List<TreeMap<Long, TreeMap<Long, CategoryAssigment>>> mapCachedCategoryAssigments = null;
	/**
	 * Indexed by TransactionBudgetLinkTypeEnum.intValue(), then budget id, then an inner key;
	 * findTransactionBudgetLink relies on the list holding an entry for each type it asks for.
	 */
	public List<TreeMap<Long, TreeMap<Long, TransactionBudgetLink>>> mapCachedTransactionBudgetLinks = null;
	public List<CustomFormsOption> arrayCachedCustomFormsOptions = null;
	public List<AccountGroup> arrayCachedAccountGroups =null;
    
	
	public AccountGroup fetchAccountGroupById(Long _id, User _selectedUser)
	{
        AccountGroup result = null;
        
		if (arrayCachedAccountGroups!=null)
			synchronized (arrayCachedAccountGroups)
			{
				for (AccountGroup accountGroup : arrayCachedAccountGroups) {
					// Matches on both id and owning user, so a group id belonging to another user
					// yields null. _id and _selectedUser must not be null.
					if (accountGroup.getId().longValue() == _id.longValue() && accountGroup.getUserId().longValue()==_selectedUser.getId().longValue())
					{
						result = accountGroup;
						break;
					}
				}
			}
		
		return result;
	}
	
	public AccountGroup fetchAccountGroupWithName(String _name, User _selectedUser)
	{
        AccountGroup result = null;
        
		if (arrayCachedAccountGroups!=null)
			synchronized (arrayCachedAccountGroups)
			{
				for (AccountGroup accountGroup : arrayCachedAccountGroups) {
					// Name match ignores case using the default locale on both sides, so "Cash"
					// and "CASH" are the same group; the first match in list order wins.
					if (accountGroup.getName().toLowerCase(Locale.getDefault())
							.equals(_name.toLowerCase(Locale.getDefault()))
							&& accountGroup.getUserId().longValue() == _selectedUser
									.getId().longValue()) {
						result = accountGroup;
						break;
					}
				}
			}
		
		return result;

	}

	public ArrayList<AccountGroup> fetchAccountGroupsForUser(User _user)
	{
		ArrayList<AccountGroup> accountGroupsList = new ArrayList<AccountGroup>();
		
        // A null user or user id gives an empty list rather than an exception.
        if (_user != null && _user.getId() != null)
		if (arrayCachedAccountGroups!=null)
			synchronized (arrayCachedAccountGroups)
			{
				for (AccountGroup cachedInstance : arrayCachedAccountGroups) {
					if (cachedInstance != null && cachedInstance.getUserId() != null
							&& cachedInstance.getUserId().equals(_user.getId()))
						accountGroupsList.add(cachedInstance);
				}
			}
		
		return accountGroupsList;
	}

    /**
     * An account counts as active when any cached transaction on it is dated on or after this
     * moment ten days ago, down to the millisecond.
     */
    public boolean fetchIsAccountActive(Long _accountId)
    {
        Calendar beforeDate = Calendar.getInstance();
        beforeDate.setTime(new Date());
        beforeDate.add(Calendar.DATE, -10);

		boolean result = false;
		
		if (arrayCachedTransactions!=null)
			synchronized (arrayCachedTransactions)
			{
				for (Transaction nextInstance : arrayCachedTransactions) {
					if (nextInstance.getAccountId() != null && nextInstance.getAccountId().longValue() == _accountId.longValue() && nextInstance.getDate().getTime() >=beforeDate.getTime().getTime())
					{
						result = true;
						break;
					}
				}
			}
		
		return result;
	}
	
	public ArrayList<Transaction> fetchTransactionsFromAccount(Long _accountId, Date _dateFrom, Date _dateTo, int _statusMask)
	{
		ArrayList<Transaction>transactionList = new ArrayList<Transaction>();
		
		if (arrayCachedTransactions!=null)
			synchronized (arrayCachedTransactions)
			{
				for (Transaction nextInstance : arrayCachedTransactions) {
					
					if (nextInstance.getAccountId() == null) //no account, skip
						continue;
					
					// From is inclusive and to is exclusive, so consecutive ranges never share a
					// transaction. A null bound leaves that side open; both null means all dates.
					if (_dateFrom!=null && _dateTo!=null)
					{
						// _statusMask is a bit set: a transaction passes if its status shares any
						// bit with it, so a mask of 0 matches nothing.
						if (nextInstance.getAccountId().longValue()==_accountId.longValue() && nextInstance.getDate().getTime() >= _dateFrom.getTime() && nextInstance.getDate().getTime()<_dateTo.getTime() && (nextInstance.getStatus() & _statusMask)!=0)
							transactionList.add(nextInstance);
					}
					else if (_dateFrom==null && _dateTo!=null) //only end date, before
					{
						if (nextInstance.getAccountId().longValue()==_accountId.longValue() && nextInstance.getDate().getTime()<_dateTo.getTime() && (nextInstance.getStatus() & _statusMask)!=0)
							transactionList.add(nextInstance);
					}
					else if (_dateFrom!=null && _dateTo==null) //only start date, after
					{
						if (nextInstance.getAccountId().longValue()==_accountId.longValue() && nextInstance.getDate().getTime()>=_dateFrom.getTime() && (nextInstance.getStatus() & _statusMask)!=0)
							transactionList.add(nextInstance);
					}
					else
					{
						if (nextInstance.getAccountId().longValue()==_accountId.longValue() && (nextInstance.getStatus() & _statusMask)!=0)
							transactionList.add(nextInstance);
					}
					
				}
			}
		
		return transactionList;
	}
	
	
	public ArrayList<Transaction> fetchTransferTransactionFromAccountType1(Long _recipientAccountId, Long _accountId, long _transactionTimestamp)
	{
		ArrayList<Transaction>foundTransactions = new ArrayList<Transaction>();
	
		if (arrayCachedTransactions!=null)
			synchronized (arrayCachedTransactions)
			{
				for (Transaction transaction : arrayCachedTransactions) {
					
					// Null ids match only null, so passing null asks for transactions with no
					// recipient or no account. The timestamp must equal the transaction date to
					// the millisecond.
					if (
							((transaction.getRecipientAccountId()==null && _recipientAccountId==null) || (transaction.getRecipientAccountId()!=null && transaction.getRecipientAccountId().longValue()==_recipientAccountId.longValue())) &&
							((transaction.getAccountId()==null && _accountId==null) || (transaction.getAccountId()!=null && transaction.getAccountId().longValue()==_accountId.longValue())) &&
							transaction.getDate().getTime()==_transactionTimestamp
							)
						foundTransactions.add(transaction);
				}
			}

		return foundTransactions;
	}
	
	
	public ArrayList<Transaction> fetchTransferTransactionFromAccountType2(Long _senderAccountId, Long _accountId, long _transactionTimestamp)
	{
		ArrayList<Transaction>foundTransactions = new ArrayList<Transaction>();
	
		if (arrayCachedTransactions!=null)
			synchronized (arrayCachedTransactions)
			{
				for (Transaction transaction : arrayCachedTransactions) {
					
					// Same matching as the recipient-side lookup, using the sender account id
					// instead.
					if ( 
							((transaction.getSenderAccountId()==null && _senderAccountId==null) || (transaction.getSenderAccountId()!=null && transaction.getSenderAccountId().longValue()==_senderAccountId.longValue())) &&
							((transaction.getAccountId()==null && _accountId==null) || (transaction.getAccountId()!=null && transaction.getAccountId().longValue()==_accountId.longValue())) &&
							transaction.getDate().getTime()==_transactionTimestamp
						)
						foundTransactions.add(transaction);
				}
			}

		
		return foundTransactions;
	}
	
	
	/*
	 * find the cached history string of the given history class for an account and optional payee
	 */
	
	StringHistoryItem findDuplicateHistoryStringForAccount(Long _accountId, String _historyClass, String _historyString, Payee _payee)
	{
        if (arrayCachedStringHistoryItem!=null)
        	synchronized (arrayCachedStringHistoryItem)
        	{
        		for (StringHistoryItem historyItem : arrayCachedStringHistoryItem) {
        			if(historyItem != null && historyItem.getString()!=null)
        		{
        			// Only these four history classes are searched; any other value returns null.
        			// _historyString is compared as given against the lower-cased item text, so
        			// the caller must pass it lower-cased for a match.
        			if (_historyClass.equals("appSettingsLastUsedDepositHistoryString"))
        			{
        				if (historyItem.getString().toLowerCase(Locale.getDefault()).equals(_historyString))
        				{
        					if ((historyItem.getAppSettingsLastUsedDepositHistoryStringId()!=null) && (historyItem.getAppSettingsLastUsedDepositHistoryStringId().longValue()==_accountId.longValue()))
        					{
        				        // With no payee, the first item with matching text and account is
        				        // returned whatever its payee; with a payee, the item must carry
        				        // that same payee id.
        				        if (_payee!=null)
        				        {
        				        	if ((historyItem.getPayeeId()!=null) && (historyItem.getPayeeId().longValue()==_payee.getId()))
        				        	{
        				        		return historyItem;
        				        	}
        				        }	
        				        else
        				        {
        				        	return historyItem;
        				        }	
        				     }
        				}
        			}
        			else if (_historyClass.equals("appSettingsLastUsedTransferHistoryString"))
        			{

        				if (historyItem.getString().toLowerCase(Locale.getDefault()).equals(_historyString))
        				{
        					if ((historyItem.getAppSettingsLastUsedTransferHistoryStringId()!=null) && (historyItem.getAppSettingsLastUsedTransferHistoryStringId().longValue()==_accountId.longValue()))
        				     {
        				        if (_payee!=null)
        				        {		
        				        	if ((historyItem.getPayeeId()!=null) && (historyItem.getPayeeId().longValue()==_payee.getId()))
        				        	{
        				        		return historyItem;
        				        	}
        				        }
        				        else
        				        {
        				        	return historyItem;
        		        		}
        			        }
        				}
        			}
        			else if (_historyClass.equals("appSettingsLastUsedReconcileHistoryString"))
        			{
        				if (historyItem.getString().toLowerCase(Locale.getDefault()).equals(_historyString))
        				{
        					// Compared through auto-unboxing of _accountId, so a null _accountId
        					// throws here as in the other branches.
        					if ((historyItem.getAppSettingsLastUsedReconcileHistoryStringId()!=null) && (historyItem.getAppSettingsLastUsedReconcileHistoryStringId().longValue())==_accountId)
        					{
        						if (_payee!=null)
        						{
        							if ((historyItem.getPayeeId()!=null) && (historyItem.getPayeeId().longValue()==_payee.getId()))
        							{
        								return historyItem;
        							}
        						}
        						else 
        						{
    				        		return historyItem;
    			        		}
        					}
        				}
        			}
        			else if (_historyClass.equals("appSettingsLastUsedWithdrawHistoryString"))
        			{
        				if (historyItem.getString().toLowerCase(Locale.getDefault()).equals(_historyString))
        				{
        					if ((historyItem.getAppSettingsLastUsedWithdrawHistoryStringId()!=null) && (historyItem.getAppSettingsLastUsedWithdrawHistoryStringId().longValue()==_accountId.longValue()))
        					{
        						if (_payee!=null)
        						{
        							if ((historyItem.getPayeeId()!=null) && (historyItem.getPayeeId().longValue()==_payee.getId()))
        							{
        								return historyItem;
        							}
        						}
        						else 
        						{
    				        		return historyItem;
    			        		}
        					}
        				}
        			}
        		}
        	}	
        }
                    
        return null;
    }


    TransactionBudgetLink findTransactionBudgetLink(Budget _budget, Transaction _transaction, Budget _parentBudget)
	{
    	
    	if (mapCachedTransactionBudgetLinks!=null)
    		synchronized (mapCachedTransactionBudgetLinks)
    		{
		    // The budget takes priority over the parent budget; when both are null the result is
		    // null. A budget id with no entry in its type map is passed on as null to the
		    // two-argument overload.
		    if (_budget != null)
		       return findTransactionBudgetLink(mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET.intValue()).get(_budget.getId()), _transaction);
		    else if (_parentBudget != null)
		       return findTransactionBudgetLink(mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_PAST_PERIODS_BUDGET.intValue()).get(_parentBudget.getId()), _transaction);
	        }
	        
        return null;                
    }
    
    
    
	public double getAccountBallance(Long _accountId)
	{
		double result = 0.0;
		
		if (arrayCachedTransactions!=null)
		synchronized (arrayCachedTransactions)
		{
			for (Transaction transaction : arrayCachedTransactions) {
				// Only transactions with status 2 are summed, using realAmount(); the total is a
				// double, so rounding may accumulate over many transactions.
				if (transaction.getAccountId()!=null && transaction.getAccountId().longValue()==_accountId.longValue() && transaction.getStatus().intValue()==2)
					result +=transaction.realAmount();
			}
		}
		
		return result;
	}
	
	public ArrayList<AccountBudgetLink> getAccountBudgetLinkByAccount(Long _accountId)
	{
		ArrayList<AccountBudgetLink> accountBudgetLinkTree = new ArrayList<AccountBudgetLink>();
		
		if (mapCachedAccountBudgetLinks!=null)
		synchronized (mapCachedAccountBudgetLinks)
		{
			// Collects at most one link per budget, the one keyed by this account id.
			for (TreeMap<Long, AccountBudgetLink> map : mapCachedAccountBudgetLinks.values()) {
				if (map.containsKey(_accountId))
					accountBudgetLinkTree.add(map.get(_accountId));
			}
		}
		
		return accountBudgetLinkTree;
		
	}
	
	public ArrayList<AccountBudgetLink> getAccountBudgetLinkByBudget(Long _budgetId)
	{
        ArrayList<AccountBudgetLink> accountBudgetLinkList = new ArrayList<AccountBudgetLink>();
        
        if (mapCachedAccountBudgetLinks!=null)
        	synchronized (mapCachedAccountBudgetLinks)
        	{
		        // An unknown budget id gives an empty list.
		        if (mapCachedAccountBudgetLinks.containsKey(_budgetId)) {
		            accountBudgetLinkList.addAll(mapCachedAccountBudgetLinks.get(_budgetId).values());
		        }
        	}
        
        return accountBudgetLinkList;
	}

	public Account getAccountByGID(String _accountGID)
	{
		if (_accountGID==null) return null;

		// GID lookups ignore case using toLowerCase() in the default locale; a null GID returns
		// null.
		String searchQueryLowerCase = _accountGID.toLowerCase();
		
		if (arrayCachedAccounts!=null)
		synchronized (arrayCachedAccounts)
		{
			for (Account accountInstance : arrayCachedAccounts) {
				if (accountInstance.getGID()!=null && accountInstance.getGID().toLowerCase().equals(searchQueryLowerCase)) return accountInstance;
			}
		}
		
		return null;
	}
	
	
	public Account getAccountById(Long _accountId)
	{
        Account result = null;
		
		if (arrayCachedAccounts!=null)
		synchronized (arrayCachedAccounts)
		{
			for (Account nextInstance : arrayCachedAccounts) {
				// Only the first account with this id is returned; _accountId must not be null.
				if (nextInstance.getId()!=null && nextInstance.getId().longValue()==_accountId.longValue())
				{
					result = nextInstance;
					break;
				}
			}
		}
		
		return result;
	}
	
	public Account getAccountByPaymentPlanId(Long _paymentPlanId)
	{
        Account account = null;
		
		if (arrayCachedAccounts!=null)
		synchronized (arrayCachedAccounts)
		{
			for (Account nextInstance : arrayCachedAccounts) {
				// A null payment plan id always returns null.
				if (nextInstance.getPaymentPlanId()!=null && _paymentPlanId!=null && nextInstance.getPaymentPlanId().longValue()==_paymentPlanId.longValue())
				{
					account = nextInstance;
					break;
				}
			}
		}
		
		return account;
	}

	public Account getAccountForOnlineBankAccount(OnlineBankAccount _onlineBankAccount)
	{
        Account result = null;
		
		if (arrayCachedAccounts!=null)
		synchronized (arrayCachedAccounts)
		{
			for (Account nextInstance : arrayCachedAccounts) {
				if (nextInstance.getOnlineBankAccountId()!=null && nextInstance.getOnlineBankAccountId().longValue()==_onlineBankAccount.getId().longValue())
				{
					result = nextInstance;
					break;
				}
			}
		}
		
		return result;
	}
	
	
	public AccountGroup getAccountGroupByGID(String _accountGroupGID)
	{
		if (_accountGroupGID==null) return null;

		String searchQueryLowerCase = _accountGroupGID.toLowerCase();
		
		if (arrayCachedAccountGroups!=null)
		synchronized (arrayCachedAccountGroups)
		{
			for (AccountGroup accountGroup : arrayCachedAccountGroups) {
				if (accountGroup.getGID()!=null && accountGroup.getGID().toLowerCase().equals(searchQueryLowerCase)) return accountGroup;
			}
		}
		
		return null;
	}
	
	public AccountGroup getAccountGroupForAccount(Account _account)
	{
        AccountGroup result = null;
		
		if (arrayCachedAccountGroups!=null)
			synchronized (arrayCachedAccountGroups)
			{
				for (AccountGroup nextInstance : arrayCachedAccountGroups) {
					// An account with no group id yields null without comparing any group.
					if (_account.getGroupId()!=null && (nextInstance.getId().longValue()==_account.getGroupId().longValue()))
					{
						result = nextInstance;
						break;
					}
				}
			}
		
		return result;
	}
	
	public List<Account> getAccountsByUser(Long _userId)
	{
		ArrayList<Account>userAccounts = new ArrayList<Account>();
		
		if (arrayCachedAccounts!=null)
		synchronized (arrayCachedAccounts)
		{
			for (Account account : arrayCachedAccounts) {
				if (account.getUserId()!=null && account.getUserId().longValue()==_userId.longValue())
					userAccounts.add(account);
			}
		}
		
		ArrayList<Account> result;
		// Sorted by display order, then name, through Account.comparatorByDisplayOrderAndName.
		if (userAccounts.size() > 0)
        {
            result = new ArrayList<Account>(userAccounts);
            Collections.sort(result, Account.comparatorByDisplayOrderAndName);
        }
        else
        {
            result = userAccounts;
        }
		
		return result;
	}
	
	
	ArrayList<AccountBudgetLink> getAllAccountBudgetLinks()
	{
		ArrayList<AccountBudgetLink> result = new ArrayList<AccountBudgetLink>();
		
		if (mapCachedAccountBudgetLinks!=null)
	    synchronized (mapCachedAccountBudgetLinks)
		{		
           for (TreeMap<Long, AccountBudgetLink> innerTreeMap : mapCachedAccountBudgetLinks.values())
           {
        	   result.addAll(innerTreeMap.values());
           }
		}
		
		return result;
	}
	

	public ArrayList<AccountGroup> getAllAccountGroups()
	{
		// Returns a copy made outside any lock; throws if the group list is still null.
		return new ArrayList<AccountGroup>(arrayCachedAccountGroups);
	}
	
	ArrayList<CategoryAssigment> getAllCategoryAssigments()
	{
		ArrayList<CategoryAssigment> result = new ArrayList<CategoryAssigment>();
		
		if (mapCachedCategoryAssigments!=null)
			synchronized (mapCachedCategoryAssigments)
			{		
				for (TreeMap<Long, TreeMap<Long, CategoryAssigment>> map : mapCachedCategoryAssigments) {
			            
			            for (TreeMap<Long, CategoryAssigment> innerTreeMap : map.values())
			            {
			         	   result.addAll(innerTreeMap.values());
			            }
				}
			}
		
		return result;
	}
	
	
    public ArrayList<CustomFormsOption> getAllCustomFormsOptions(AppSettings _appSettings)
	{
        ArrayList<CustomFormsOption> resultArray = new ArrayList<CustomFormsOption>();
        
		if (arrayCachedCustomFormsOptions!=null)
                synchronized (arrayCachedCustomFormsOptions)
                {

                    for (CustomFormsOption object : arrayCachedCustomFormsOptions) {
                        // Keeps only options whose settings id equals the given settings id; both
                        // ids must be non-null.
                        if (_appSettings.getId().longValue() == (object).getAppSettingsId().longValue())
                        {
                           resultArray.add(object);
                        }
                    }
                }
        
        return resultArray;
    }
    
    
	
	List<TransactionBudgetLink> getAllTransactionBudgetLinks()
	{
		List<TransactionBudgetLink> transactionLinks = new ArrayList<TransactionBudgetLink>();
		
		if (mapCachedTransactionBudgetLinks!=null)
		 synchronized (mapCachedTransactionBudgetLinks)
		{	
		   for (TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> nextTreeMap : mapCachedTransactionBudgetLinks) {
			
			    for (TreeMap<Long, TransactionBudgetLink> innerTreeMap : nextTreeMap.values())
			    {
			   	   transactionLinks.addAll(innerTreeMap.values());
			    }  
		   }
		}
		
		return transactionLinks;
		
	}
	
	
    public AppSettings getAppSettingsByGID(String _gid)
    {
        if (_gid==null) return null;

		String searchQueryLowerCase = _gid.toLowerCase();
		
		if (arrayCachedAppSettings!=null)
			synchronized (arrayCachedAppSettings)
			{
				for (AppSettings appSettings : arrayCachedAppSettings) {
					if (appSettings.getGID()!=null && appSettings.getGID().toLowerCase().equals(searchQueryLowerCase)) return appSettings;
				}
			}
		
		return null;
    }
	
	public AppSettings getAppSettingsByUser(Long _userId)
	{
		if (arrayCachedAppSettings!=null)
			synchronized (arrayCachedAppSettings)
			{
				for (AppSettings appSettings : arrayCachedAppSettings) {
					// Returns the first settings object for the user.
					if (appSettings.getUserId()!=null && (appSettings.getUserId().longValue()==_userId.longValue())) return appSettings;
				}
			}
		
		return null;
	}

	public Budget getBudgetByGID(String _budgetGID)
	{
		if (_budgetGID==null) return null;

		String searchQueryLowerCase = _budgetGID.toLowerCase();
		
		if (arrayCachedBudgets!=null)
		synchronized (arrayCachedBudgets)
		{	
			for (Budget budget : arrayCachedBudgets) {
				if (budget.getGID()!=null && budget.getGID().toLowerCase().equals(searchQueryLowerCase)) return budget;
			}
		}
		
		
		return null;
	}
	
	
	
	public Budget getBudgetById(Long _budgetId)
	{
		Budget result = null;
		
		if (arrayCachedBudgets!=null)
		synchronized (arrayCachedBudgets)
		{
			for (Budget nextInstance : arrayCachedBudgets) {
				// Assumes every cached budget has a non-null id; _budgetId must not be null.
				if (nextInstance.getId().longValue()==_budgetId.longValue())
				{
					result = nextInstance;
					break;
				}
			}
		}
		
		
		return result;
	}	

}
