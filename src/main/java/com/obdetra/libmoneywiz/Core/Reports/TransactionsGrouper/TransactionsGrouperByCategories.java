/*
 * Makes one group per category in groupByObjects that at least one transaction uses, skipping void
 * cheques. A transaction with several selected categories goes into each of their groups. Groups
 * are keyed by GID, then given the category, its full name and its icon, and finally sorted by
 * group name through ArrayHelper. Selected categories with no transactions get no group.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionsGrouperByCategories extends TransactionsGrouper {


    public TransactionsGrouperByCategories() {
        super();
    }

    @Override
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactions) {
        List<TransactionsGroup> groups;
        HashMap<Object, Object> dic = new HashMap<>();
        Map<Object,Object> categoryGidNamePairs = new HashMap<>();
        for (Transaction transaction : transactions) {
            if (transaction.isVoidCheque()) {
                continue;
            }
            for (Category category : transaction.categoriesArray()) {
                if (groupByObjects.contains(category)) {
                    addValueToDictionary(dic, category.getGID(), transaction);
                    // Remembers the Category for each GID, because after the base class step a
                    // group only knows its GID through its name.
                    categoryGidNamePairs.put(category.getGID(), category);
                }
            }
        }
        groups = transactionsGroupsFromDictionary(dic, null);
        for (TransactionsGroup tgroup : groups) {
            Category cat = (Category) categoryGidNamePairs.get(tgroup.getGroupName());
            tgroup.setGroupObject(cat);
            tgroup.setGroupName(cat.fullName());
            tgroup.setGroupIconFilename(cat.getImageFileName());
        }
        return ArrayHelper.sortTransactionsGroup(groups, "groupName", true);
    }
}
