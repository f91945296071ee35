package com.obdetra.libmoneywiz.Core;

import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/*
 Cache structure:
 mapCachedCategoryAssigments:
 one map per CategoryAssigmentTypeEnum index, each entityId -> categoryId -> CategoryAssigment
 */
public class DatabaseCache {

    public List<TreeMap<Long, TreeMap<Long, CategoryAssigment>>> mapCachedCategoryAssigments = null;
    public List<TreeMap<Long, TreeMap<Long, TransactionBudgetLink>>> mapCachedTransactionBudgetLinks = null;
    /**
     * Flattens every cached budget link from all type maps and owners into one list. The HashSet
     * drops a link reached through more than one path, so the result has no fixed order. A cache
     * never built gives an empty list, not null.
     */
    public List<TransactionBudgetLink> budgetLinkList() {
        Set<TransactionBudgetLink> links = new HashSet<TransactionBudgetLink>();

        if (mapCachedTransactionBudgetLinks==null) return new ArrayList<>();
        synchronized (mapCachedTransactionBudgetLinks) {
            for (TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> value1 : mapCachedTransactionBudgetLinks) {
                for (TreeMap<Long, TransactionBudgetLink> value2 : value1.values()) {
                    links.addAll(value2.values());
                }
            }
        }

        // A new list is returned, so callers can change it without touching the cache.
        return new ArrayList<TransactionBudgetLink>(links);
    }

    public List<TagTransactionLink> arrayCachedTagTransactionLinks = null;
    public List<TagSTHandlerLink> arrayCachedTagSTHandlerLinks = null;

    public void addCategoryAssigmentsToMap(List<CategoryAssigment> newCAs){
        if (mapCachedCategoryAssigments == null){
            // Lazily builds five empty per-type maps, indexed by the CategoryAssigmentTypeEnum
            // constants read below. Each constant must be an index from 0 to 4, or get and set
            // throw. The null check and creation are not inside any lock.
            mapCachedCategoryAssigments = Collections.synchronizedList(new ArrayList<TreeMap<Long, TreeMap<Long, CategoryAssigment>>>());
            mapCachedCategoryAssigments.add(new TreeMap<Long, TreeMap<Long, CategoryAssigment>>());
            mapCachedCategoryAssigments.add(new TreeMap<Long, TreeMap<Long, CategoryAssigment>>());
            mapCachedCategoryAssigments.add(new TreeMap<Long, TreeMap<Long, CategoryAssigment>>());
            mapCachedCategoryAssigments.add(new TreeMap<Long, TreeMap<Long, CategoryAssigment>>());
            mapCachedCategoryAssigments.add(new TreeMap<Long, TreeMap<Long, CategoryAssigment>>());
        }

        // Locks on the synchronized list itself, the same monitor that list uses, so the whole
        // batch of updates is seen as one step by other code that locks on it.
        synchronized (mapCachedCategoryAssigments) {
            TreeMap<Long, TreeMap<Long, CategoryAssigment>> budgetMap = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_BUDGET_ID);
            TreeMap<Long, TreeMap<Long, CategoryAssigment>> reportMap = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_REPORT_TRANSACTION_ID);
            TreeMap<Long, TreeMap<Long, CategoryAssigment>> schedMap = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_SCHEDULED_TRANSACTION_ID);
            TreeMap<Long, TreeMap<Long, CategoryAssigment>> historyMap = mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_STRING_HISTORY_ITEM_ID);
            TreeMap<Long, TreeMap<Long, CategoryAssigment>> transactionMap= mapCachedCategoryAssigments.get(CategoryAssigment.CategoryAssigmentTypeEnum.CA_TRANSACTION_ID);

            // Each assignment is filed under the first non-null owner id in this order:
            // transaction, string history item, scheduled transaction, budget, report transaction.
            // One with several owner ids lands only in the first matching map; one with none is
            // dropped without notice.
            for (CategoryAssigment ca: newCAs) {
                if (ca.getTransactionId() != null){
                    if (!transactionMap.containsKey(ca.getTransactionId())) transactionMap.put(ca.getTransactionId(), new TreeMap<Long, CategoryAssigment>());
                    TreeMap<Long, CategoryAssigment> subTransactionMap = transactionMap.get(ca.getTransactionId());
                    // Keyed by category id, so a second assignment for the same owner and category
                    // replaces the earlier one instead of being added beside it.
                    subTransactionMap.put(ca.getCategoryId(), ca);
                } else if (ca.getStringHistoryItemId() !=null){
                    if (!historyMap.containsKey(ca.getStringHistoryItemId())) historyMap.put(ca.getStringHistoryItemId(), new TreeMap<Long, CategoryAssigment>());
                    TreeMap<Long, CategoryAssigment> subHistoryMap = historyMap.get(ca.getStringHistoryItemId());
                    subHistoryMap.put(ca.getCategoryId(), ca);
                } else if (ca.getScheduledTransactionId() != null){
                    if (!schedMap.containsKey(ca.getScheduledTransactionId())) schedMap.put(ca.getScheduledTransactionId(), new TreeMap<Long, CategoryAssigment>());
                    TreeMap<Long, CategoryAssigment> subSchedMap = schedMap.get(ca.getScheduledTransactionId());
                    subSchedMap.put(ca.getCategoryId(), ca);
                } else if (ca.getBudgetId() != null){
                    if (!budgetMap.containsKey(ca.getBudgetId())) budgetMap.put(ca.getBudgetId(), new TreeMap<Long, CategoryAssigment>());
                    TreeMap<Long, CategoryAssigment> subBudgetMap = budgetMap.get(ca.getBudgetId());
                    subBudgetMap.put(ca.getCategoryId(), ca);
                }else  if (ca.getReportTransactionId() != null){
                    if (!reportMap.containsKey(ca.getReportTransactionId())) reportMap.put(ca.getReportTransactionId(), new TreeMap<Long, CategoryAssigment>());
                    TreeMap<Long, CategoryAssigment> subreportMap = reportMap.get(ca.getReportTransactionId());
                    subreportMap.put(ca.getCategoryId(), ca);
                }
            }

            // The five maps were changed in place, so these set calls store the same objects back
            // and leave the list contents as they were.
            mapCachedCategoryAssigments.set(CategoryAssigment.CategoryAssigmentTypeEnum.CA_BUDGET_ID, budgetMap);
            mapCachedCategoryAssigments.set(CategoryAssigment.CategoryAssigmentTypeEnum.CA_REPORT_TRANSACTION_ID, reportMap);
            mapCachedCategoryAssigments.set(CategoryAssigment.CategoryAssigmentTypeEnum.CA_SCHEDULED_TRANSACTION_ID, schedMap);
            mapCachedCategoryAssigments.set(CategoryAssigment.CategoryAssigmentTypeEnum.CA_STRING_HISTORY_ITEM_ID, historyMap);
            mapCachedCategoryAssigments.set(CategoryAssigment.CategoryAssigmentTypeEnum.CA_TRANSACTION_ID, transactionMap);

        }
    }

    /**
     * Removes every cached tag-transaction link whose tag id equals this tag's id. Ids are
     * compared as long values, because comparing the Long objects with == would check identity
     * rather than value. Does nothing if the cache was never loaded.
     */
    public void deleteAllTagTransactionLinksFromTag(Tag tag) {
        if (arrayCachedTagTransactionLinks == null) return;

        synchronized (arrayCachedTagTransactionLinks) {
            // Matches are collected first and removed afterwards, because removing from the list
            // while the for-each loop walks it would throw ConcurrentModificationException.
            List<TagTransactionLink> linksToRemove = new ArrayList<TagTransactionLink>();

            for (TagTransactionLink tml : arrayCachedTagTransactionLinks) {
                if (tml.getTagId().longValue() == tag.getId().longValue()) linksToRemove.add(tml);
            }

            arrayCachedTagTransactionLinks.removeAll(linksToRemove);
        }
    }

    /**
     * Same pattern as above, for tag links to scheduled transaction handlers, matched by tag id.
     */
    public void deleteAllTagSTHandlerLinksFromTag(Tag tag) {
        if (arrayCachedTagSTHandlerLinks == null) return;

        synchronized (arrayCachedTagSTHandlerLinks) {
            List<TagSTHandlerLink> linksToRemove = new ArrayList<TagSTHandlerLink>();

            for (TagSTHandlerLink tml : arrayCachedTagSTHandlerLinks) {
                if (tml.getTagId().longValue() == tag.getId().longValue()) linksToRemove.add(tml);
            }

            arrayCachedTagSTHandlerLinks.removeAll(linksToRemove);
        }
    }

    /**
     * Removes handler tag links whose handler id equals this handler's id. A link with a null
     * handler id would throw on unboxing.
     */
    public void deleteAllTagSTHandlerLinksFromScheduledTransactionHandler(ScheduledTransactionHandler sth) {
        if (arrayCachedTagSTHandlerLinks == null) return;

        synchronized (arrayCachedTagSTHandlerLinks) {
            List<TagSTHandlerLink> linksToRemove = new ArrayList<TagSTHandlerLink>();

            for (TagSTHandlerLink tml : arrayCachedTagSTHandlerLinks) {
                if (tml.getScheduledTransactionHandlerId().longValue() == sth.getId().longValue()) linksToRemove.add(tml);
            }

            arrayCachedTagSTHandlerLinks.removeAll(linksToRemove);
        }
    }

    /**
     * Removes tag links whose transaction id equals this transaction's id.
     */
    public void deleteAllTagTransactionLinksFromTransaction(Transaction transaction) {
        if (arrayCachedTagTransactionLinks == null) return;

        synchronized (arrayCachedTagTransactionLinks) {
            List<TagTransactionLink> linksToRemove = new ArrayList<TagTransactionLink>();

            for (TagTransactionLink tml : arrayCachedTagTransactionLinks) {
                if (tml.getTransactionId().longValue() == transaction.getId().longValue()) linksToRemove.add(tml);
            }

            arrayCachedTagTransactionLinks.removeAll(linksToRemove);
        }
    }

}
