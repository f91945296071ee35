/*
 * Filter that keeps transactions linked to budgets whose GIDs are in the parameter list, with no
 * display mode or status test. filterTransactions gathers transactions from the selected budgets'
 * current and past-period links. filterTransactionsFromArray narrows a given list by each
 * transaction's budgets. filterTransactionsRemoveTransfers is a separate pass that drops budget
 * transfers. No grouper is built here, so convertToTransactionsGrouper keeps the base result.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransactionsFilterByBudgets extends TransactionsFilter {
	public static TransactionsFilterByBudgets deserializeObject(String jsonString)
    {
        return new GsonBuilder().create().fromJson(jsonString, TransactionsFilterByBudgets.class);
    }
	/**
	 * Return empty filter
	 * @return empty filter
	 */
    public static TransactionsFilterByBudgets transactionFilter()
    {
        return TransactionsFilterByBudgets.transactionFilterForUser(null, null);
    }

    public static TransactionsFilterByBudgets transactionFilterForUser(User user , List<?> filterObjects)
    {
        TransactionsFilterByBudgets instance = new TransactionsFilterByBudgets();
        instance.setUser(user);
        instance.setFilterObjectsArray( new ArrayList<Object>());
        if(filterObjects != null) for(Object o : filterObjects) instance.getFilterObjectsArray().add(o);
        return instance;
    }
    @Override
    public List<Transaction> filterTransactions()
    {
        List<Budget> budgetsArray = new ArrayList<Budget>();
        // Parameters matching no budget are ignored.
        for( Budget b : user.getBudgets() )
            if( filterObjectsArray.contains(b.getGID()) ) budgetsArray.add(b);

        // The set removes repeats of transactions linked to several selected budgets or periods.
        // Its iteration order is unspecified, so the returned list has no guaranteed order.
        Set<Transaction> transactionsArray = new HashSet<Transaction>();
        for( Budget b : budgetsArray )
        {
            for ( TransactionBudgetLink link : b.pastPeriodsTransactionsLinks()) {
                transactionsArray.add(link.getTransaction());
            }
            List<TransactionBudgetLink> links = b.transactionsLinks();
            for ( TransactionBudgetLink link : links) {
                transactionsArray.add(link.getTransaction());
            }
            links.clear();
        }

        // The base pass then removes null entries and void cheques.
        return super.filterTransactionsFromArray( new ArrayList<Transaction>(transactionsArray) );
    }

    @Override
    public List<Transaction> filterTransactionsFromArray(List<Transaction> transactions)
    {
        List<Budget> budgetsArray = new ArrayList<Budget>();
        for( Budget a : user.getBudgets() )
            if( filterObjectsArray.contains(a.getGID()) ) budgetsArray.add(a);

        List<Transaction> transactionsArray = new ArrayList<Transaction>(1000);
        for( Transaction t : transactions )
        {
            List<Budget> budgets = t.getBudgets();
            // Budget.arrayContainsObject returns -1 when the budget is not among the transaction's
            // budgets. The break keeps each transaction at most once.
            for( Budget b : budgetsArray )
                if( Budget.arrayContainsObject(budgets, b) != -1 ) { transactionsArray.add(t); break; }
        }

        return transactionsArray;
    }

    public List<Transaction> filterTransactionsRemoveTransfers(List<Transaction> transactions)
    {
        List<Transaction> result = new ArrayList<Transaction>();
        // A null list yields an empty result.
        if ( transactions != null ) {
            for( Transaction t : transactions )
            {
                // Only transactions whose type text is exactly "TransferBudgetTransaction" are
                // left out; the rest go through the base pass.
                if( !t.getTransactionType().equals("TransferBudgetTransaction")) result.add(t);
            }
        }
        return super.filterTransactionsFromArray(result);
    }

	@Override
    public List<Object> userFilterObjectsArray()
    {
        List<Object> returnArray = new ArrayList<Object>();
        // GIDs become Budget objects for isValid.
        for( Budget a : user.budgetsArray() )
           if( filterObjectsArray.contains(a.getGID()) ) returnArray.add(a);
        return returnArray;
    }

}
