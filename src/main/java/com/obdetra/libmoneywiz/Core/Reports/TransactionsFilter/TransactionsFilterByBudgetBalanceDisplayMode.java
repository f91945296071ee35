/*
 * Filter that keeps transactions linked to chosen budgets, honouring each budget's balance display
 * mode. In the cleared mode only cleared transactions count; otherwise every linked one does.
 * Links to a budget's current period and to its past periods are both considered.
 * filterTransactions starts from the budgets' own links, while filterTransactionsFromArray starts
 * from each transaction's links and then applies the base null and void-cheque pass. Parameter
 * GIDs resolve to Budget objects, which seed the budgets grouper, and the user must be set before
 * filtering.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter;

import com.google.gson.GsonBuilder;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouper;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGrouperByBudgets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransactionsFilterByBudgetBalanceDisplayMode extends TransactionsFilter {
	public static TransactionsFilterByBudgetBalanceDisplayMode deserializeObject(String jsonString)
    {
        return new GsonBuilder().create().fromJson(jsonString, TransactionsFilterByBudgetBalanceDisplayMode.class);
    }
	/**
	 * Return empty filter
	 * @return empty filter
	 */
    public static TransactionsFilterByBudgetBalanceDisplayMode transactionFilter()
    {
        return TransactionsFilterByBudgetBalanceDisplayMode.transactionFilterForUser(null, null);
    }

    public static TransactionsFilterByBudgetBalanceDisplayMode transactionFilterForUser(User user)
    {
        return TransactionsFilterByBudgetBalanceDisplayMode.transactionFilterForUser(user, null);
    }

    public static TransactionsFilterByBudgetBalanceDisplayMode transactionFilterForUser(User user , List<?> filterObjects)
    {
        TransactionsFilterByBudgetBalanceDisplayMode instance = new TransactionsFilterByBudgetBalanceDisplayMode();
        instance.setUser(user);
        instance.setFilterObjectsArray( new ArrayList<Object>());
        if(filterObjects != null) for(Object o : filterObjects) instance.getFilterObjectsArray().add(o);
        return instance;
    }

    @Override
    public TransactionsGrouper convertToTransactionsGrouper()
    {
    	// Groups by the resolved Budget objects, so GIDs that match no budget of the user are left
    	// out.
    	TransactionsGrouperByBudgets grouper = new TransactionsGrouperByBudgets();
        grouper.groupByObjects = userFilterObjectsArray();
        return grouper;
    }

    @Override
    public List<Transaction> filterTransactions()
    {
        List<Budget> budgetsArray = new ArrayList<Budget>();
        // Parameters matching no budget are ignored.
        for( Budget b : user.getBudgets() )
            if( filterObjectsArray.contains(b.getGID()) ) budgetsArray.add(b);
        // Kept duplicate-free by contains checks, so a transaction linked to two selected budgets,
        // or to both a current and a past period, appears once in first-seen order. Each check
        // scans the whole list.
        List<Transaction> transactionsArray = new ArrayList<Transaction>();
        for( Budget b : budgetsArray ) {
            // Budgets in any mode other than cleared take every linked transaction, current-period
            // links first, then past periods.
            if( b.getBalanceDisplayMode() != Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared ) {
                for ( TransactionBudgetLink link : b.transactionsLinks() ) {
                    Transaction transaction = link.getTransaction();
                    if( !transactionsArray.contains(transaction) ) transactionsArray.add(transaction);
                }
                for ( TransactionBudgetLink link : b.pastPeriodsTransactionsLinks() ) {
                    Transaction transaction = link.getTransaction();
                    if( !transactionsArray.contains(transaction) ) transactionsArray.add(transaction);
                }
            } else {
                for ( TransactionBudgetLink link : b.transactionsLinks() ) {
                    Transaction transaction = link.getTransaction();
                    // In mode 2 only status-2 transactions are added, each at most once.
                    if( !transactionsArray.contains(transaction) && transaction.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusCleared)
                        transactionsArray.add(transaction);
                }
                // Past-period links obey the same cleared-status test.
                for ( TransactionBudgetLink link : b.pastPeriodsTransactionsLinks() ) {
                    Transaction transaction = link.getTransaction();
                    if( !transactionsArray.contains(transaction) && transaction.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusCleared)
                        transactionsArray.add(transaction);
                }
            }
        }
        return transactionsArray;
    }
    @Override
    public List<Transaction> filterTransactionsFromArray(List<Transaction> transactions)
    {
    	// Only the user's budgets selected in filterObjectsArray are accepted here.
    	Set<Budget> budgetsArray = new HashSet<Budget>();
    	for( Budget b : user.getBudgets() )
            if( filterObjectsArray.contains(b.getGID()) ) budgetsArray.add(b);
    	

        List<Transaction> filteredTransactionsArray = new ArrayList<Transaction>();

        // Each transaction is handled on its own. Its links are split into current-period and
        // past-period budgets, and each set is cut down to the selected budgets.
        for( Transaction t : transactions )
        {
            Set<Budget> tmp = new HashSet<Budget>();
            Set<Budget> past = new HashSet<Budget>();
            for( TransactionBudgetLink tl : t.budgetsLinks() )
            {
                Budget b = tl.getBudget();
                // A link may carry only one of the two budgets, so nulls are skipped.
                if( b != null ) tmp.add(b);
                b = tl.getPastPeriodsBudget();
                if( b != null ) past.add(b);
            }

            Set<Budget> filteredArray = new HashSet<Budget>();
            Set<Budget> filteredArrayPast = new HashSet<Budget>();

            for( Budget b : tmp ) if( budgetsArray.contains(b) ) filteredArray.add(b);
            for( Budget b : past )  if( budgetsArray.contains(b) ) filteredArrayPast.add(b);

            boolean addTransaction = false;
            // A current-period budget accepts when it is not in cleared mode, or when it is in
            // cleared mode and the transaction is cleared. A budget with a null mode never
            // accepts.
            for( Budget b : filteredArray )
            {
            	if (b != null && b.getBalanceDisplayMode() != null && b.getBalanceDisplayMode() != Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared 
            			|| b != null && b.getBalanceDisplayMode() != null && b.getBalanceDisplayMode() == Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared && t.getStatus() != null && t.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusCleared)
            	{
                    filteredTransactionsArray.add(t);
                    addTransaction = true;
                    break;
                }
            }

            // Past-period budgets are checked only if no current one accepted, so each transaction
            // is added at most once. For example, take a non-cleared transaction linked to
            // selected budget A in cleared mode, and for a past period to selected budget B in
            // another mode. It fails the first loop and is added by the second.
            if( !addTransaction )
            {
                for( Budget b : filteredArrayPast )
                {
                    if (b != null && b.getBalanceDisplayMode() != null && b.getBalanceDisplayMode() != Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared
                            || b != null && b.getBalanceDisplayMode() != null && b.getBalanceDisplayMode() == Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared && t.getStatus() != null && t.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusCleared)
                    {
                        filteredTransactionsArray.add(t);
                        break;
                    }
                }
            }
            
        }
        // The base pass then drops void cheques and null entries from the accepted list.
        return super.filterTransactionsFromArray(filteredTransactionsArray);
    }

	@Override
    public List<Object> userFilterObjectsArray()
    {
        List<Object> returnArray = new ArrayList<Object>();
        // Resolves GIDs to Budget objects for the grouper and for isValid.
        for( Budget a : user.budgetsArray() )
           if( filterObjectsArray.contains(a.getGID()) ) returnArray.add(a);
        return returnArray;
    }

}
