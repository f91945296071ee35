/*
 * Hands out one shared arranger for each supported transaction class, creating it on first request
 * and keeping it in a static map. Because the instance is reused, each setTransaction call
 * replaces the object held for the previous cell.
 */
package com.obdetra.libmoneywiz.UI;

import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;

import java.util.HashMap;

public class TransactionCellArrangerFactory {
    /**
     * Keyed by the base class tested below, not by the class passed in, so subclass requests share
     * one entry.
     */
    private static HashMap<Class, TransactionCellArranger> cellArrangers = new HashMap<>();

    public static TransactionCellArranger transactionCellArrangerForTransaction(Class<?> aClass){
        TransactionCellArranger cellArranger = null;
        // isAssignableFrom matches when aClass is Transaction itself or a supertype of it, not a
        // subclass. Object.class therefore lands here, and an unmatched class returns null.
        if (aClass.isAssignableFrom(Transaction.class)){
            if (!cellArrangers.containsKey(Transaction.class)){
                cellArrangers.put(Transaction.class, new TransactionListTVCellArranger());
            }
            cellArranger = cellArrangers.get(Transaction.class);
        } else if (aClass.isAssignableFrom(ScheduledTransactionHandler.class)){
            if (!cellArrangers.containsKey(ScheduledTransactionHandler.class)){
                cellArrangers.put(ScheduledTransactionHandler.class, new TransactionTilesViewCellArranger());
            }
            cellArranger = cellArrangers.get(ScheduledTransactionHandler.class);
        } else if (aClass.isAssignableFrom(TransactionDTO.class)){
            if (!cellArrangers.containsKey(TransactionDTO.class)){
                cellArrangers.put(TransactionDTO.class, new TransactionListDTOCellArranger());
            }
            cellArranger = cellArrangers.get(TransactionDTO.class);
        }
        return cellArranger;
    }
}
