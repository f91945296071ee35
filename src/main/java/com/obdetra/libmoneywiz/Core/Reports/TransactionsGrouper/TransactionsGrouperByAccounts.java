/*
 * Groups transactions by the Account object they belong to, one group per distinct account named
 * by Account.getName through the base class, in HashMap order.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import java.util.HashMap;
import java.util.List;

public class TransactionsGrouperByAccounts extends TransactionsGrouper {


    public TransactionsGrouperByAccounts() {
        super();
    }

    @Override
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactions) {
        List<TransactionsGroup> groups;
        HashMap<Object, Object> dic = new HashMap<>();
        for (Transaction transaction : transactions) {
            // The Account itself is the map key, so accounts that compare equal share one group.
            addValueToDictionary(dic, transaction.getAccount(), transaction);
        }
        groups = transactionsGroupsFromDictionary(dic, "getName");
        return groups;
    }
}
