/*
 * Filter that keeps transactions of chosen accounts, and only those whose status shares a bit with
 * the owning account's balance display mode and that are not forecasted. The parameter list holds
 * account GIDs. userFilterObjectsArray resolves them to Account objects, which also become the
 * group keys of the accounts grouper. The user must be set before filtering, because every method
 * reads its accounts.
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

public class TransactionsFilterByAccountBalanceDisplayMode extends TransactionsFilter {
	public static TransactionsFilterByAccountBalanceDisplayMode deserializeObject(String jsonString)
    {
        return new GsonBuilder().create().fromJson(jsonString, TransactionsFilterByAccountBalanceDisplayMode.class);
    }
	/**
	 * Return empty filter
	 * @return empty filter
	 */
    public static TransactionsFilterByAccountBalanceDisplayMode transactionFilter()
    {
        return TransactionsFilterByAccountBalanceDisplayMode.transactionFilterForUser(null, null);
    }

    public static TransactionsFilterByAccountBalanceDisplayMode transactionFilterForUser(User user , List<?> filterObjects)
    {
        TransactionsFilterByAccountBalanceDisplayMode instance = new TransactionsFilterByAccountBalanceDisplayMode();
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
        // Accounts are selected by GID membership in the parameter list; parameters that match no
        // account are ignored.
        for( Account a : user.getAccounts() )
            if( filterObjectsArray.contains(a.getGID()) ) accountsArray.add(a);
        List<Transaction> transactionsArray = new ArrayList<Transaction>();
        for( Account a : accountsArray )
        {
            List<Transaction> a2 = new ArrayList<Transaction>();
            // A transaction passes when its status shares a bit with the account's mode. Status 2
            // with mode 3 gives 2 & 3 = 2 and passes, while mode 1 gives 0 and drops it.
            // Forecasted ones are dropped whatever the mode.
            for( Transaction t : a.transactionsHistory() )
                if ((t.getStatus().intValue() & a.getBalanceDisplayMode().intValue()) != 0 && t.getStatus().intValue() != Transaction.TransactionStatusEnum.TransactionStatusForecasted) a2.add(t);
            transactionsArray.addAll(a2);
        }
        return transactionsArray;
    }

    @Override
    public List<Transaction> filterTransactionsFromArray(List<Transaction> transactions)
    {
        List<Account> accountsArray = new ArrayList<Account>();
        for( Account a : user.getAccounts() )
            if( filterObjectsArray.contains(a.getGID()) ) accountsArray.add(a);

        // With no matching GID every account of the user is accepted, so an empty selection means
        // no account restriction in this method.
        if( accountsArray.isEmpty()) accountsArray = user.getAccounts();
        List<Transaction> transactionsArray = new ArrayList<Transaction>(1000);
        for( Transaction t : transactions )
        {
            // The mode is read from each transaction's own account, not from the selected list.
            if ((t.getStatus().intValue() & t.getAccount().getBalanceDisplayMode().intValue()) != 0 && t.getStatus().intValue() != Transaction.TransactionStatusEnum.TransactionStatusForecasted) {
                // Account.arrayContainsObject returns -1 for an account outside the selection.
                if (Account.arrayContainsObject(accountsArray, t.getAccount()) != -1) transactionsArray.add(t);
            }
        }

        return transactionsArray;
    }

	@Override
    public List<Object> userFilterObjectsArray()
    {
        List<Object> returnArray = new ArrayList<Object>();
        // Same GID match as the filters, giving the Account objects the grouper groups by and
        // isValid counts.
        for( Account a : user.accountsArray() )
           if( filterObjectsArray.contains(a.getGID()) ) returnArray.add(a);
        return returnArray;
    }

}
