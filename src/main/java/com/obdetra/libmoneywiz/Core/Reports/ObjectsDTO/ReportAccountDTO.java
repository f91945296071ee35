/*
 * Per-account report holder. The constructor copies an Account's name, id, currency name and
 * current balance, while the start balance and transaction list stay null until their setters are
 * called. equals and hashCode let collections treat entries with the same name and id as one.
 */
package com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import java.util.List;

public class ReportAccountDTO {

    private String                  GID;
    private String                  name;
    private String                  currencyName;
    private Double                  reportStartBalance;
    private Double                  balance;
    private List<TransactionDTO>    transactionsDTOArray;

    /**
     * A null account throws NullPointerException at the first call.
     */
    public ReportAccountDTO(Account account) {
        setName(account.getName());
        setGID(account.getGID());
        setCurrencyName(account.getCurrencyName());
        setBalance(account.getBallance());
    }

    /**
     * Returns the stored Double widened to Number, so callers that need a double call
     * doubleValue().
     */
    public Number getBalance() {
        return balance;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public String getGID() {
        return GID;
    }

    public String getName() {
        return name;
    }

    public Double getReportStartBalance() {
        return reportStartBalance;
    }

    /**
     * Returns the very list passed to setTransactionsDTOArray, or null if none was set.
     */
    public List<TransactionDTO> getTransactionsDTOArray() {
        return transactionsDTOArray;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public void setGID(String gID) {
        GID = gID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReportStartBalance(Double reportStartBalance) {
        this.reportStartBalance = reportStartBalance;
    }

    public void setTransactionsDTOArray(List<TransactionDTO> transactionsDTOArray) {
        this.transactionsDTOArray = transactionsDTOArray;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;
        if (!(o instanceof ReportAccountDTO))
            return false;
        ReportAccountDTO other = (ReportAccountDTO) o;
        // Name and GID must both match; the currency, balances and transactions are ignored.
        return (ObdeTraManager.safeEquals(other.name, name)) && (ObdeTraManager.safeEquals(other.GID, GID));
    }

    @Override
    public int hashCode() {
        final int prime = 113;
        // Hashes only GID, which equals also checks; a null GID gives 113.
        return prime + ((GID == null) ? 0 : GID.hashCode());
    }
}
