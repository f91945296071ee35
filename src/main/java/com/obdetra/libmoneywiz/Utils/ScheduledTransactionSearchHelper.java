/*
 * Filters scheduled transaction handlers against a search string. The caller sets the public
 * fields, then calls searchTransactions or searchScheduledTransactions. isTransactionAccepted
 * first applies the type bitmask. It then looks, in order, at payee, description, notes, tags and
 * categories, but only at those switched on in the user's search-field settings, and accepts on
 * the first match. isScheduledTransactionAccepted adds a fallback match on the account name, and
 * for transfers on the recipient account. Both searches read the field settings once per call and
 * stop early, returning partial results, when the thread is interrupted.
 */
package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ScheduledTransactionSearchHelper {

    public String searchString = "";
    public int transactionStatusMask = Transaction.TransactionStatusEnum.TransactionStatusAll;
    public int transactionTypeMask = Transaction.TransactionTypeEnum.TransactionTypeAll;
    public int transReconcile = 1;

    private boolean isTransactionAccepted(ScheduledTransactionHandler scheduledtrans, HashMap<String, CustomFormsOption> fields){
        boolean result = false;
        Locale locale = Locale.getDefault();

        //filter by type
        if ((scheduledtrans.transactionType() & transactionTypeMask) == 0) {
            return false;
        }

        //filter by content
        if (searchString == null || searchString.trim().length() == 0) {
            return true;
        }

        // This overwrites the shared field, so later calls and isScheduledTransactionAccepted see
        // the upper-cased text.
        searchString = searchString.toUpperCase(locale);

        //search in Payee and check "none" special case
        if (fields.get("usePayeeInForm").getBooleanValue()) {
            Payee payee = scheduledtrans.getPayee();
            if (payee!=null) {
                result = (payee.getName().toUpperCase().indexOf(searchString) != -1) && (payee.getName().length() > 0);
            }

            //search for none
            if (!result && searchString.equals(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE))) {
                if (payee != null) {
                    result = payee.getName().length() == 0;
                } else {
                    result = true;
                }
            }
            //if found return true
            if (result) {
                return true;
            }
        }

        //search in Description
        //case sensitive for none
        if (fields.get("useDescriptionInForm").getBooleanValue()) {
            result = (scheduledtrans.getDesc().toUpperCase(locale).indexOf(searchString) != -1) && (scheduledtrans.getDesc().length() > 0);

            // For descriptions, the "none" search matches an empty description.
            if (!result && searchString.equals(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE))) {
                result = (scheduledtrans.getDesc().length() == 0);
            }
            //if found return true
            if (result) {
                return true;
            }
        }


        //search in Notes
        if (fields.get("useMemo") .getBooleanValue()) {
            result = (scheduledtrans.getNotes().toUpperCase(locale).indexOf(searchString) != -1) && (scheduledtrans.getNotes().length() > 0);

            //if found return true
            if (result) {
                return true;
            }
        }

        //search in Tags
        if (fields.get("tags").getBooleanValue()) {
            //per tag
            for (String tagName : scheduledtrans.tagsNames())
            {

                // Tags need an exact, case-insensitive name match, unlike the substring match used
                // for the other fields.
                if (tagName.toUpperCase(locale).equals(searchString))
                {
                    return true;
                }
            }
        }


        //search in Category
        if (fields.get("useCategoryInForm").getBooleanValue()) {
            //check category
            for (Category catItem : scheduledtrans.categoriesArray())
            {
                // Category matching is by substring of the full name, so a search for a parent's
                // name also hits its subcategories.
                if (catItem.fullName().toUpperCase(locale).indexOf(searchString) != -1)
                {
                    return true;
                }
            }

            //none
            if ((!result) && (searchString.equals(AppDelegate.getContext().getResources().getString(R.string.BTN_NONE)))) {
                // "None" here means the transaction has no categories at all.
                result = (scheduledtrans.categoriesArray().size() == 0);

            }

            //if found return true
            if (result) {
                return true;
            }
        }


        return false;
    }


    public boolean isScheduledTransactionAccepted(ScheduledTransactionHandler scheduledtrans,HashMap<String, CustomFormsOption> fields){
        boolean result  = isTransactionAccepted(scheduledtrans, fields);
        // This runs whenever the field search failed, including items the type mask rejected. Such
        // an item can still be accepted through its account name.
        if(!result && searchString.length() > 0){
            result = scheduledtrans.getAccount().getName().toUpperCase().contains(searchString.toUpperCase());
            // Only handlers whose type string is exactly "ScheduledTransferTransactionHandler"
            // also match on the recipient account.
            if(scheduledtrans.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler") && !result)
            {
                result = scheduledtrans.getRecipientAccount().getName().toUpperCase().contains(searchString.toUpperCase());
            }
        }
        return result;
    }


    /**
     * Uses only the field search, without the account-name fallback.
     */
    public List<ScheduledTransactionHandler> searchTransactions(List<ScheduledTransactionHandler> items){
        List<ScheduledTransactionHandler> result = new ArrayList<>();
        if(items == null){return result;}

        HashMap<String, CustomFormsOption> fields = ObdeTraManager.sharedManager().getUser().getAppSettings().useFieldsForSearchInForm();

        for (ScheduledTransactionHandler scheduledTransactionItem: items)
        {
            if (isTransactionAccepted(scheduledTransactionItem, fields))
            {
                result.add(scheduledTransactionItem);
            }
            // Checking after each item lets a cancelled background search return what it has
            // matched so far.
            if(Thread.currentThread().isInterrupted() || !Thread.currentThread().isAlive()){
                return result;
            }
        }
        return  result;
    }


    /**
     * search in the search fields and in the accounts (Account Name AND Recipent Account Name)
     */
    public List<ScheduledTransactionHandler> searchScheduledTransactions(List<ScheduledTransactionHandler> allBills){
        List<ScheduledTransactionHandler> result = new ArrayList<>();
        if(allBills != null){
            HashMap<String, CustomFormsOption> fields = ObdeTraManager.sharedManager().getUser().getAppSettings().useFieldsForSearchInForm();
            for (int i = 0; i < allBills.size(); i++)
            {
                ScheduledTransactionHandler scheduledHandler = allBills.get(i);
                if (isScheduledTransactionAccepted(scheduledHandler, fields))
                {
                    result.add(scheduledHandler);
                }
                if(Thread.currentThread().isInterrupted() || !Thread.currentThread().isAlive()){
                    return result;
                }
            }
        }
        return result;
    }
}
