/*
 * Groups transactions by linked budget and returns exactly one group per budget in groupByObjects,
 * in that list's order. Each budget link keys the transaction by its current budget's GID when the
 * budget id is set and non-zero, and otherwise by the past-period budget's GID. A transaction with
 * several links goes into several groups. Budgets without transactions still get an empty group,
 * while buckets for budgets outside groupByObjects are dropped.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TransactionsGrouperByBudgets extends TransactionsGrouper {


    public TransactionsGrouperByBudgets() {
        super();
    }

    @Override
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactions) {
        List<TransactionsGroup> groups;
        HashMap<Object, Object> dic = new HashMap<>();
        for (Transaction transaction : transactions) {
            for (TransactionBudgetLink bl : transaction.budgetsLinks()) {
                if (bl.getBudgetId() != null && bl.getBudgetId().longValue() != 0L && bl.getBudget().getGID() != null) {
                    addValueToDictionary(dic, bl.getBudget().getGID(), transaction);
                } else if (bl.getPastPeriodsBudgetId() != null) {
                    addValueToDictionary(dic, bl.getPastPeriodsBudget().getGID(), transaction);
                }
            }
        }

        // Adding an empty list for each budget that has no transactions makes sure indexOf below
        // always finds a group for every requested budget.
        for (Budget budget : (List<Budget>)(List<?>)groupByObjects) {
            if (dic.get(budget.getGID()) == null) {
                dic.put(budget.getGID(), new ArrayList<Transaction>());
            }
        }

        List<TransactionsGroup> options = transactionsGroupsFromDictionary(dic, null);

        List<String> budgetGroupNames = new ArrayList<>();
        for (TransactionsGroup tr : options) {
            budgetGroupNames.add(tr.getGroupName());
        }

        groups = new ArrayList<>();
        for (Budget budget : (List<Budget>)(List<?>)groupByObjects) {
            // With a null selector the base class names each group with its GID key, so the
            // position of the GID in the names list locates the budget's group before it is
            // renamed to the budget name.
            TransactionsGroup group = options.get(budgetGroupNames.indexOf(budget.getGID()));
            group.setGroupObject(budget);
            group.setGroupName(budget.getName());
            groups.add(group);
        }

        return groups;
    }
}
