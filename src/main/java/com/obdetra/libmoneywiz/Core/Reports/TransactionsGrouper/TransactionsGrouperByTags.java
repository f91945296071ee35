/*
 * Makes one group per selected tag in groupByObjects that a transaction carries. A transaction
 * with several selected tags goes into each of their groups. Groups are keyed by tag GID, then
 * renamed to the tag's name with the Tag as group object. Order follows HashMap iteration, and
 * selected tags no transaction uses get no group.
 */
package com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper;

import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionsGrouperByTags extends TransactionsGrouper {


    public TransactionsGrouperByTags() {
        super();
    }

    @Override
    public List<TransactionsGroup> groupTransactions(List<Transaction> transactions) {
        List<TransactionsGroup> groups;
        HashMap<Object, Object> dic = new HashMap<>();
        Map<Object,Object> tagnames = new HashMap<>();
        for (Transaction transaction : transactions) {
            for (Tag tag : transaction.getTags()) {
                if (groupByObjects.contains(tag)) {
                    addValueToDictionary(dic, tag.getGID(), transaction);
                    // Keeps the Tag for each GID, because after the base class step a group only
                    // holds its GID as its name.
                    tagnames.put(tag.getGID(), tag);
                }
            }
        }

        groups = transactionsGroupsFromDictionary(dic, null);
        if (groups != null) {
            for (TransactionsGroup groupee : groups) {
                Tag tag = (Tag)tagnames.get(groupee.getGroupName());
                groupee.setGroupName(tag.getName());
                groupee.setGroupObject(tag);
            }
        }

        return groups;
    }
}
