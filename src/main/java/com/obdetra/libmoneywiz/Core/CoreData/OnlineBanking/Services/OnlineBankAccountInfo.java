/*
 * Carries the data for one account reported by an online banking service as a plain mutable bean:
 * each field starts unset, is filled through its setter and read back through its getter. Identity
 * rests on the id alone, since equals and hashCode both read only that field. Two instances
 * describing the same account therefore compare equal even when their balances, names or holdings
 * differ. Investment holdings are kept as a list of OnlineBankInvestmentHoldingInfo objects.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.OnlineBankInvestmentHoldingInfo;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class OnlineBankAccountInfo {
    private String              name                    = null; // Account Name
    /**
     * Balances and the credit limit are boxed Doubles that stay null until set, so a caller must
     * check for null before unboxing or doing arithmetic.
     */
    private Double              balance;                        // Account Balance
    private Double              availableBalance;               // Account Available Balance
    private Double              openingBalance;                 // Yodlee Account Opening Balance
    private String              swift;                          // Account SWIFT Number
    private String              id;                             // Account ID
    private String              iban;                           // Yodlee Account IBAN Number
    private String              className;                      // Account className
    private String              clientName;                     // Account clientName
    private Double              creditLimit;                    // Account creditLimit
    private String              currencyName;                   // Account currencyName
    private String              cardExpireDate;                 // Credit Card Account cardExpireDate
    private Date                investmentCashAsOfDate;         // Yodlee Investment Account investmentCashAsOfDate
    private JSONObject          extra;                          // Account extra
    private String              type;                           // Account Type
    private List<OnlineBankInvestmentHoldingInfo> investmentHoldingsArray;  // Yodlee Investment Account holdings Array
    private String              title;                          // Yodlee Account Title
    private String              connectionId;                   // Account connectionId

    /**
     * Two accounts are equal only when the other one has a non-null id that equals this id. The
     * same instance is always equal to itself even with a null id, but two different instances
     * with null ids are never equal. Example: ids "A1" and "A1" give true; null and null on
     * separate objects give false.
     */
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
        if (!(o instanceof OnlineBankAccountInfo)) {
            return isEqual;
        }

        OnlineBankAccountInfo oAccInfo = (OnlineBankAccountInfo)o;
        isEqual = oAccInfo.getId() != null && oAccInfo.getId().equals(this.getId());
        return isEqual;
    }

    /**
     * Hashes only the id to match equals; a null id hashes to 0, which stays consistent because
     * null-id instances equal only themselves.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public Double getAvailableBalance() {
        return availableBalance;
    }

    public Double getBalance() {
        return balance;
    }

    public String getCardExpireDate() {
        return cardExpireDate;
    }

    public String getClassName() {
        return className;
    }

    public String getClientName() {
        return clientName;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public Double getCreditLimit() {
        return creditLimit;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public JSONObject getExtra() {
        return extra;
    }

    public String getIban() {
        return iban;
    }

    public String getId() {
        return id;
    }

    public Date getInvestmentCashAsOfDate() {
        return investmentCashAsOfDate;
    }

    public List<OnlineBankInvestmentHoldingInfo> getInvestmentHoldingsArray() {
        return investmentHoldingsArray;
    }

    public String getName() {
        return name;
    }

    public Double getOpeningBalance() {
        return openingBalance;
    }

    public String getSwift() {
        return swift;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public void setAvailableBalance(Double availableBalance) {
        this.availableBalance = availableBalance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public void setCardExpireDate(String cardExpireDate) {
        this.cardExpireDate = cardExpireDate;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public void setCreditLimit(Double creditLimit) {
        this.creditLimit = creditLimit;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    /**
     * Stores the given JSONObject reference itself, so later changes to that object show through
     * getExtra.
     */
    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    /**
     * Changing the id after this object is in a HashSet or used as a HashMap key changes its hash,
     * so it would no longer be found there.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setInvestmentCashAsOfDate(Date investmentCashAsOfDate) {
        this.investmentCashAsOfDate = investmentCashAsOfDate;
    }

    /**
     * Keeps the list as given with no copy, so adding to or removing from it changes this
     * account's holdings directly; null is accepted and is then returned by the getter.
     */
    public void setInvestmentHoldingsArray(List<OnlineBankInvestmentHoldingInfo> investmentHoldingsArray) {
        this.investmentHoldingsArray = investmentHoldingsArray;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpeningBalance(Double openingBalance) {
        this.openingBalance = openingBalance;
    }

    public void setSwift(String swift) {
        this.swift = swift;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }
}
