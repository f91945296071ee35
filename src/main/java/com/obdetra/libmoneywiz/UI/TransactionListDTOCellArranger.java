/*
 * Adapts report TransactionDTO objects to the cell arranger. It reads the fields straight from the
 * DTO and looks the account up by GID through the shared database layer.
 */
package com.obdetra.libmoneywiz.UI;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.CategoryDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.List;

public class TransactionListDTOCellArranger extends TransactionCellArranger {
    private TransactionDTO transaction;

    @Override
    protected void retainTransactionObject(Object object) {
        transaction = (TransactionDTO)object;
    }

    public String getDateField(){
        // With time enabled, the date and time strings fill the two slots of the LBL_A_AT_B
        // format. Otherwise only the date is shown.
        if (appSettings.useTimeInForm().getBooleanValue()){
            return String.format(AppDelegate.getContext().getResources().getString(R.string.LBL_A_AT_B),
                    DateHelper.stringDateValue(transaction.getDate()), DateHelper.stringTimeValue(transaction.getDate()));
        } else {
            return DateHelper.stringDateValue(transaction.getDate());
        }
    }

    @Override
    public String getTransactionType(){
        // Null until a transaction is retained. That null would then reach transactionClass in the
        // base class.
        if (transaction == null)
            return null;
        return transaction.getType();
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
        return transaction.getTagsNames();
    }
    @Override
    protected List<CategoryDTO> getTransactionCategoriesArray(){
        return transaction.getCategoriesArray();
    }
    @Override
    protected Account getTransactionAccount(){
        // Runs a database lookup on every call. The check-number test in the base class calls this
        // twice per option.
        return DatabaseLayer.getSharedLayer().getAccountByGID(transaction.getAccountGID());
    }
    @Override
    public String getTransactionCheckbookChartNumber(){
        return transaction.getCheckBookCharNumber();
    }
}
