/*
 * Adapts Transaction model objects to the cell arranger, with each accessor delegating straight to
 * the retained transaction. The date can include the time, depending on the user's form setting.
 */
package com.obdetra.libmoneywiz.UI;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.List;

public class TransactionListTVCellArranger extends TransactionCellArranger {
    private Transaction transaction;

    @Override
    protected void retainTransactionObject(Object object) {
        transaction = (Transaction)object;
    }

    public String getDateField(){
        // Same date rule as the DTO arranger: the date and time are combined through LBL_A_AT_B
        // when time is enabled.
        if (appSettings.useTimeInForm().getBooleanValue()){
            return String.format(AppDelegate.getContext().getResources().getString(R.string.LBL_A_AT_B),
                            DateHelper.stringDateValue(transaction.getDate()), DateHelper.stringTimeValue(transaction.getDate()));
        } else {
            return DateHelper.stringDateValue(transaction.getDate());
        }
    }

    @Override
    public String getTransactionType(){
        // The returned string is compared in the base class against names such as
        // "TransferDepositTransaction" and "ReconcileTransaction".
        return transaction.getTransactionType();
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
        return transaction.getCheckbookChartNumber();
    }
}
