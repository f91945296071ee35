/*
 * Builds the text rows and icon names shown in a transaction cell, driven by the user's form field
 * options. A caller passes a transaction to setTransaction, which lets the subclass keep the
 * object and then caches its type string in transactionClass. getLabelsAndImagesForAllOptions then
 * walks the options gathered in the constructor, asks the private helpers for each option's text
 * and icon name, and returns them as two lists paired by index. Subclasses supply the accessors
 * for notes, tags, categories, account, check number and date that these helpers read.
 */
package com.obdetra.libmoneywiz.UI;

import android.content.Context;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.CategoryDTO;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class TransactionCellArranger {
    protected String transactionClass;
    /**
     * Read when the instance is created, from the shared manager's current user, and used by the
     * constructor and by the tags separator lookup.
     */
    protected AppSettings appSettings = ObdeTraManager.sharedManager().getUser().getAppSettings();
    protected List<CustomFormsOption> customFormOptions = new ArrayList<>();

    public TransactionCellArranger(){
        // Basic options go in before extended ones, so this order decides the order of rows in the
        // cell.
        customFormOptions.addAll(appSettings.basicFieldsOptionsArray());
        customFormOptions.addAll(appSettings.extendedFieldsOptions());
    }

    /**
     * The order matters: getTransactionType reads the retained object, so it must be stored first.
     * transactionClass must be set before labels are built, because the filter calls
     * transactionClass.equals and would throw NullPointerException while it is still null.
     */
    public void setTransaction(Object transaction){
        this.retainTransactionObject(transaction);
        this.setupTransactionData();
    }

    abstract protected void retainTransactionObject(Object object);

    protected void setupTransactionData(){
        // A non-null transaction must have been set. Otherwise the DTO subclass returns null here,
        // and the label filter can then throw.
        transactionClass = getTransactionType();
    }

     public abstract String getDateField();

     /**
      * Returns a list of two lists: index 0 holds the display texts and index 1 the drawable names
      * for the same rows. For example, with only memo enabled and notes "Lunch", it gives
      * [["Lunch"], ["mw2_category_icon_261"]].
      */
     public List<List<String>>  getLabelsAndImagesForAllOptions(){
        List<String> texts = new ArrayList<String>();
        List<String> images = new ArrayList<String>();
        for (CustomFormsOption option : this.customFormOptions) {
            // An option is shown when it is enabled, is the check number, or the transaction is a transfer-like type,
            // and only if it is one of the known displayable options
            if ((option.getBooleanValue() || option.getOptionName().equals("useCheckNumber") ||
                    transactionClass.equals("TransferBudgetTransaction") || transactionClass.equals("TransferDepositTransaction")
                            || transactionClass.equals("TransferWithdrawTransaction") || transactionClass.equals("ReconcileTransaction")
                            || transactionClass.equals("ScheduledTransferTransactionHandler")) &&
                    (option.getOptionName().equals("useDescriptionInForm") || option.getOptionName().equals("usePayeeInForm") ||
                            option.getOptionName().equals("tags") || option.getOptionName().equals("useCategoryInForm") ||
                            option.getOptionName().equals("useMemo") || option.getOptionName().equals("useCheckNumber"))) {
                String text = this.getTextForOption(option);
                // An empty text means there is nothing to show. Skipping both adds keeps the two
                // lists the same length and aligned.
                if (text.length() > 0) {
                    texts.add(text);
                    images.add(getImageForOption(option));
                }
            }
        }
        List<List<String>> returnData = new ArrayList<>();
        returnData.add(texts);
        returnData.add(images);
        return returnData;
    }

    public abstract String getTransactionType();
    protected abstract Object getTransactionObject();
    protected abstract String getTransactionNotes();
    protected abstract ArrayList<String> getTagsNames();
    protected abstract List<?> getTransactionCategoriesArray();
    protected abstract Account getTransactionAccount();

    public abstract String getTransactionCheckbookChartNumber();


    /**
     * Each block acts only on its own option name. When its checks fail, control falls through
     * blocks whose names cannot match and ends at the empty string, which the caller drops.
     */
    private String getTextForOption(CustomFormsOption option) {
        Context context = AppDelegate.getContext();
        if (option.getOptionName().equals("useDescriptionInForm")){
            String result = Transaction.tableViewCellDescriptionString(this.getTransactionObject());
            if (result != null && result.length() > 0 &&
                    !result.equals(String.format("%s: %s", context.getResources().getString(R.string.BTN_DESCRIPTION),
                            context.getResources().getString(R.string.BTN_NONE)))){
                return result;
            }
        }

        if (option.getOptionName().equals("usePayeeInForm")){
            // The payee option is filled from the notes cell string, and the not-entered label is
            // treated as no value.
            String result = Transaction.tableViewCellNotesString(this.getTransactionObject());
            if (result != null && result.length() > 0 &&
                    !result.equals(context.getResources().getString(R.string.LBL_NOTES_NOT_ENTERED))){
                return result;
            }
        }

        if (option.getOptionName().equals("tags")){
            // The user's separator plus a space, so "," and tags Food and Work give "Food, Work".
            String separator = appSettings.tagsSeparator() + " ";
            String result = StringsHelper.implode(this.getTagsNames(), separator);
            if (result != null && result.length() > 0 &&
                    !result.equals(context.getResources().getString(R.string.LBL_NOTES_NOT_ENTERED))){
                return result;
            }
        }

        if (option.getOptionName().equals("useCategoryInForm")){
            List<?> array = this.getTransactionCategoriesArray();
            if (array.size() > 0){
                if (array.get(0) instanceof Category){
                    return StringsHelper.transactionCellCategoriesString((ArrayList<Category>)array);
                } else if (array.get(0) instanceof CategoryDTO){
                    return StringsHelper.transactionCellCategoriesDTOString((ArrayList<CategoryDTO>)array);
                }
            }
        }

        if (option.getOptionName().equals("useMemo") && this.getTransactionNotes() != null && this.getTransactionNotes().length() > 0){
            return this.getTransactionNotes();
        }

        // Shown only for non-reconcile, non-scheduled types whose account has the checkbook
        // register enabled, and only with a number that is not null, empty or "-1". For example,
        // "1042" gives "<checkbook label>: 1042".
        if (option.getOptionName().equals("useCheckNumber") &&
                (!transactionClass.equals("ReconcileTransaction") && !transactionClass.equals("ScheduledTransactionHandler") &&
                    !transactionClass.equals("ScheduledWithdrawTransactionHandler") && !transactionClass.equals("ScheduledDepositTransactionHandler") &&
                        !transactionClass.equals("ScheduledTransferTransactionHandler") && !transactionClass.equals("ScheduledTransferTransactionHandler") &&
                                this.getTransactionAccount() != null && this.getTransactionAccount().getEnableCheckbookRegister()) &&
                this.getTransactionCheckbookChartNumber() != null && !this.getTransactionCheckbookChartNumber().equals("") &&
                !this.getTransactionCheckbookChartNumber().equals("-1") && this.getTransactionCheckbookChartNumber().length() > 0){
            return String.format("%s: %s", context.getResources().getString(R.string.LBL_CHECKBOOK_NUMBER), this.getTransactionCheckbookChartNumber());
        }

        return "";
    }

    /**
     * Returns the drawable name paired with each option. It returns null for any other name, but
     * the label loop only calls it for the six names listed here.
     */
    private String getImageForOption(CustomFormsOption option) {
        if (option.getOptionName().equals("useDescriptionInForm")){
            return "mw2_category_icon_125";
        }
        if (option.getOptionName().equals("usePayeeInForm")){
            return "mw2_category_icon_145";
        }
        if (option.getOptionName().equals("tags")){
            return "mw2_category_icon_220";
        }
        if (option.getOptionName().equals("useCategoryInForm")){
            return "mw2_category_icon_269";
        }
        if (option.getOptionName().equals("useMemo")){
        return "mw2_category_icon_261";
        }
        if (option.getOptionName().equals("useCheckNumber")){
        return "mw2_category_icon_260";
        }
        return null;
    }

}
