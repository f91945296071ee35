/*
 * Groups transactions by payee GID, then names each group after the payee of its first transaction
 * and stores that payee as the group object. Every transaction must have a payee, because
 * getPayee() is dereferenced for each transaction.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import java.util.HashMap;
import java.util.List;

public class TransactionsGrouperByPayee extends TransactionsGrouper {


    public TransactionsGrouperByPayee() {
        super();
    }

    @Override
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactions) {
        List<TransactionsGroup> groups;
        HashMap<Object, Object> dic = new HashMap<>();
        for (Transaction transaction : transactions) {
            addValueToDictionary(dic, transaction.getPayee().getGID(), transaction);
        }

        groups = transactionsGroupsFromDictionary(dic, null);

        for (TransactionsGroup groupee: groups) {
            // Every bucket was created by adding a transaction, so each group holds at least one
            // and get(0) exists.
            Transaction tr = (Transaction) groupee.getTransactionsArray().get(0);
            groupee.setGroupObject(tr.getPayee());
            groupee.setGroupName(tr.getPayee().getName());
        }
        return groups;
    }
}
