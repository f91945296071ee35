/*
 * Adapts ScheduledTransactionHandler objects for the tiles view, delegating each accessor to the
 * retained handler. The date shown is the first execution date, with no time part.
 */
package com.obdetra.libmoneywiz.UI;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.List;

public class TransactionTilesViewCellArranger extends TransactionCellArranger {
    private ScheduledTransactionHandler transaction;

    @Override
    protected void retainTransactionObject(Object object) {
        transaction = (ScheduledTransactionHandler) object;
    }

    public String getDateField(){
        return DateHelper.stringDateValue(transaction.getFirstExecuteDate());
    }

    @Override
    public String getTransactionType(){
        // Strings such as "ScheduledTransferTransactionHandler" are matched in the base class,
        // both in the filter and in the check-number exclusions.
        return transaction.getTransactionHandlerType();
    }
    @Override
    protected Object getTransactionObject(){
        return transaction;
    }
    @Override
    protected String getTransactionNotes(){
        return transaction.getNotes();
    }
    @Override
    protected ArrayList<String> getTagsNames(){
        return transaction.tagsNames();
    }
    @Override
    protected List<Category> getTransactionCategoriesArray(){
        return transaction.categoriesArray();
    }
    @Override
    protected Account getTransactionAccount(){
        return transaction.getAccount();
    }
    @Override
    public String getTransactionCheckbookChartNumber(){
        // Always null, so the check-number branch never yields text here, and that row is dropped.
        return null;
    }
}
