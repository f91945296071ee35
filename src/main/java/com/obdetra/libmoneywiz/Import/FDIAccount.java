/*
 * Describes one account read during an import: ID, name, type, balance and its FDITransaction
 * list. Accounts are found in a list by exact name and sorted by case-insensitive name. They are
 * keyed through importLinkID, which falls back to name and type when no ID was read.
 */
package com.obdetra.libmoneywiz.Import;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FDIAccount {

    public  String ID = null;
    public  String name = "";
    public  String type = "";

    public double balance;
    public ArrayList<FDITransaction> transactionsArray = new ArrayList<FDITransaction>();

    /**
     * Sorts ignoring case, so "cash" and "Cash" tie; a null name on either side throws
     * NullPointerException.
     */
    public static final Comparator<FDIAccount> comparatorByName = new Comparator<FDIAccount>() {
        @Override
        public int compare(FDIAccount obj1, FDIAccount obj2) {
            return obj1.name.compareToIgnoreCase(obj2.name);
        }
    };

    /**
     * Returns the index of the first element whose name equals obj's name exactly, or -1 when the
     * list or obj is null or nothing matches. Unlike comparatorByName this is case-sensitive: for
     * names ["Cash", "cash"] and obj "cash" it returns 1.
     */
    public static int arrayContainsObject(List<FDIAccount> lst, FDIAccount obj) {
        if (lst != null && obj != null) {
            for (int idx = 0; idx < lst.size(); idx++) {
                if (lst.get(idx).name != null && lst.get(idx).name.equals(obj.name)) {
                    return idx;
                }
            }
        }

        return -1;
    }

    public FDIAccount() {
        this.transactionsArray = new ArrayList<FDITransaction>();
    }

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
        if (!(o instanceof FDIAccount)) {
            return isEqual;
        }

        FDIAccount obj = (FDIAccount)o;
        // Transaction lists compare with ArrayList.equals, which walks both lists in order using
        // FDITransaction.equals. A match thus means the same transaction IDs in the same order,
        // and a null list on one side only matches a null list on the other.
        isEqual = ObdeTraManager.safeEquals(obj.ID, this.ID)
                && ObdeTraManager.safeEquals(obj.name, this.name)
                && ((this.transactionsArray == null && obj.transactionsArray == null)
                || (this.transactionsArray != null && this.transactionsArray.equals(obj.transactionsArray)));
        return isEqual;
    }

    public double getBalance() {
        return balance;
    }

    public String getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public List<FDITransaction> getTransactionsArray() {
        return transactionsArray;
    }

    public String getType() {
        return type;
    }

    /**
     * With no ID the key becomes name, a dash, then type: name Checking and type Bank give
     * "Checking-Bank".
     */
    public String importLinkID() {
        if (this.ID != null) {
            return this.ID;
        }

        return this.name + "-" + this.type;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTransactionsArray(ArrayList<FDITransaction> transactionsArray) {
        this.transactionsArray = transactionsArray;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Name: " + this.name;
    }
}
