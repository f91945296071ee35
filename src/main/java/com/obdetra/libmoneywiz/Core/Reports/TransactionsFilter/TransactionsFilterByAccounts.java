/*
 * Filter that keeps transactions belonging to accounts whose GIDs are in the parameter list, with
 * no status check. filterTransactions gathers the full history of each selected account, while
 * filterTransactionsFromArray narrows a given list to those accounts. Both need the user set
 * first. userFilterObjectsArray gives the matching Account objects, which seed the accounts
 * grouper.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouper;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByAccounts;

import java.util.ArrayList;
import java.util.List;

public class TransactionsFilterByAccounts extends TransactionsFilter {
	public static TransactionsFilterByAccounts deserializeObject(String jsonString)
    {
        return new GsonBuilder().create().fromJson(jsonString, TransactionsFilterByAccounts.class);
    }
	/**
	 * Return empty filter
	 * @return empty filter
	 */
    public static TransactionsFilterByAccounts transactionFilter()
    {
        return TransactionsFilterByAccounts.transactionFilterForUser(null, null);
    }

    public static TransactionsFilterByAccounts transactionFilterForUser(User user , List<?> filterObjects)
    {
        TransactionsFilterByAccounts instance = new TransactionsFilterByAccounts();
        instance.setUser(user);
        instance.setFilterObjectsArray( new ArrayList<Object>());
        if(filterObjects != null) for(Object o : filterObjects) instance.getFilterObjectsArray().add(o);
        return instance;
    }
    @Override
    public TransactionsGrouper convertToTransactionsGrouper()
    {
    	TransactionsGrouperByAccounts grouper = new TransactionsGrouperByAccounts();
        grouper.groupByObjects = userFilterObjectsArray();
        return grouper;
    }
    @Override
    public List<Transaction> filterTransactions()
    {
        List<Account> accountsArray = new ArrayList<Account>();
        // Parameters that match no account are ignored.
        for( Account a : user.getAccounts() )
            if( filterObjectsArray.contains(a.getGID()) ) accountsArray.add(a);
        List<Transaction> transactionsArray = new ArrayList<Transaction>();
        // Histories are appended in the order the user's accounts are listed, each in the order
        // its history returns.
        for( Account a : accountsArray ) transactionsArray.addAll(a.transactionsHistory());
        return transactionsArray;
    }

    @Override
    public List<Transaction> filterTransactionsFromArray(List<Transaction> transactions)
    {
        List<Account> accountsArray = new ArrayList<Account>();
        for( Account a : user.getAccounts() )
            if( filterObjectsArray.contains(a.getGID()) ) accountsArray.add(a);

        // 1000 is only an initial capacity.
        List<Transaction> transactionsArray = new ArrayList<Transaction>(1000);
        for( Transaction t : transactions )
        {
            // An empty selection keeps nothing here, since no account matches; arrayContainsObject
            // returns -1 when the account is absent.
            if( Account.arrayContainsObject(accountsArray, t.getAccount()) != -1) transactionsArray.add(t);
        }

        return transactionsArray;
    }

	@Override
    public List<Object> userFilterObjectsArray()
    {
        List<Object> returnArray = new ArrayList<Object>();
        // Resolves GIDs to Account objects for the grouper and for isValid.
        for( Account a : user.accountsArray() )
           if( filterObjectsArray.contains(a.getGID()) ) returnArray.add(a);
        return returnArray;
    }

}
