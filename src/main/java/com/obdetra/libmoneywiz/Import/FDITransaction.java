/*
 * Holds one transaction read during an import: raw text (dateStr, amountStr) next to typed values
 * (date, amount), plus payee, memo, category, tag and investment details. Each instance receives a
 * generated ID on construction, and equality uses only that ID, which is what lets FDIAccount
 * compare transaction lists. Many fields are public, while ID, date, amount and the
 * original-currency values are private behind accessors. Setters store values as given, with no
 * conversion or checks.
 */
package com.obdetra.libmoneywiz.Import;

import com.obdetra.libmoneywiz.Core.Sync.GIDGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FDITransaction {

    private String  ID;
    public  String  desc;
    /**
     * The parsed date and amount are kept apart from dateStr and amountStr; setting one never
     * updates the other, so code that fills both must keep them in step.
     */
    private Date    date;
    public  int     flags;
    private double  amount;
    public  int     categoriesNamesMeaning;
    public  Date    dateOrdered;

    /**
     * The three category lists start empty; their setters replace the list reference, and passing
     * null makes the matching getter return null.
     */
    public  ArrayList<String>   categoriesNames = new ArrayList<String>();   // the names of all categories associated with this transaction
    /**
     * Element type is Object, so readers must check or cast each entry before using it as a
     * number.
     */
    public  ArrayList<Object>   categoriesMoney = new ArrayList<Object>();
    public  ArrayList<String>   categoriesMemo = new ArrayList<String>();    // categories memo

    public	String	payeeName;					// the payee name (associated with this transaction
    public  String  transferAccountName;
    public	String	memo;						// the memo of payee

    public	String	tagNames;					// tag names associated with this transaction

    public  String  investmentTransactionType;
    /**
     * Primitive doubles here default to 0.0, so an unset price or commission looks the same as
     * zero; investmentNumberOfShares is a boxed Double and can stay null to mark it absent.
     */
    public  double  investmentPricePerShare;
    public  double  investmentCommission;

    public  String  investmentCommissionCurrency;
    public  double  investmentCommissionAmount;

    public  String  investmentTransactionSymbol;
    public  double  investmentExchangeToNumberOfShares;
    public  String  investmentExchangeTransactionToSymbol;
    public  Double  investmentNumberOfShares;

    public  String dateStr;
    public  String amountStr;

    public  boolean markedAsDuplicateByOBService;

    private String  originalCurrency;                   // the original currency;
    private double  originalAmount;                     // the original amount;
    private double  originalAmountStr;

    public  String  mode;
    public  String  checkbookNumber;

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o == null) {
            return isEqual;
        }
        if (o == this) {
            isEqual = true;
            return isEqual;
        }
        if (!(o instanceof FDITransaction)) {
            return isEqual;
        }

        FDITransaction obj = (FDITransaction)o;
        // Calls equals on the other object's ID, so an ID cleared with setID(null) on that side
        // throws NullPointerException. Two transactions sharing an ID are equal whatever their
        // other fields hold.
        isEqual = obj.getID().equals(this.getID());
        return isEqual;
    }

    /**
     * Gives each new transaction an ID from GIDGenerator so equals has something to compare;
     * amount starts at 0.0.
     */
    public FDITransaction() {
        this.ID = GIDGenerator.generateGID();
        this.amount = 0.0;
    }

    public double getAmount() {
        return amount;
    }

    public String getAmountStr() {
        return amountStr;
    }

    public ArrayList<String> getCategoriesMemo() {
        return categoriesMemo;
    }

    public ArrayList<Object> getCategoriesMoney() {
        return categoriesMoney;
    }

    public ArrayList<String> getCategoriesNames() {
        return categoriesNames;
    }

    public String getCheckbookNumber() {
        return checkbookNumber;
    }

    public Date getDate() {
        return date;
    }

    public String getDateStr() {
        return dateStr;
    }

    public String getDesc() {
        return desc;
    }

    public String getID() {
        return ID;
    }

    public String getMemo() {
        return memo;
    }

    public double getOriginalAmount() {
        return originalAmount;
    }

    public double getOriginalAmountStr() {
        return originalAmountStr;
    }

    public String getOriginalCurrency() {
        return originalCurrency;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public String getTransferAccountName() {
        return transferAccountName;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setAmountStr(String amountStr) {
        this.amountStr = amountStr;
    }

    public void setCategoriesMemo(ArrayList<String> categoriesMemo) {
        this.categoriesMemo = categoriesMemo;
    }

    public void setCategoriesMoney(ArrayList<Object> categoriesMoney) {
        this.categoriesMoney = categoriesMoney;
    }

    public void setCategoriesNames(ArrayList<String> categoriesNames) {
        this.categoriesNames = categoriesNames;
    }

    public void setCheckbookNumber(String checkbookNumber) {
        this.checkbookNumber = checkbookNumber;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setOriginalAmount(double originalAmount) {
        this.originalAmount = originalAmount;
    }

    public void setOriginalAmountStr(double originalAmountStr) {
        this.originalAmountStr = originalAmountStr;
    }

    public void setOriginalCurrency(String originalCurrency) {
        this.originalCurrency = originalCurrency;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    public void setTransferAccountName(String transferAccountName) {
        this.transferAccountName = transferAccountName;
    }

    @Override
    public String toString() {
        // Uses the default locale, so the decimal separator follows the device; %f prints six
        // decimals, e.g. desc Coffee, dateStr null and amount 3.5 give "Coffee; null; 3.500000" in
        // an English locale.
        return String.format(Locale.getDefault(), "%s; %s; %f", desc, dateStr, amount);
    }
}
