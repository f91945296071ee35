package com.obdetra.libmoneywiz.Core.CoreData.AuxFiles;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * One initial trade entered while creating an investment or forex account. It travels between
 * activities as a Serializable extra and is turned into buy/sell transactions once the account
 * exists. A negative or zero share count means a sale.
 */
public class InvestmentTransactionDTO implements Serializable {
    /**
     * Fixed so that a trade serialized into an extra still reads back after the class changes. A
     * new value makes those reads fail.
     */
    private static final long serialVersionUID = -3036413744812398911L;

    private String symbol;
    private Date date;
    /**
     * Boxed so that an unset field stays null. getTotalPrice counts null as zero.
     */
    private Double numberOfShares;
    private Double pricePerShare;
    private Double commission;
    private String desc;
    private String assetClass;
    private String holdingType;
    /**
     * Free-form values kept beside the trade, e.g. "currencyName" for the list display.
     */
    private HashMap<String, Object> extraData = new HashMap<String, Object>();

    public String getAssetClass() {
        return assetClass;
    }

    public Double getCommission() {
        return commission;
    }

    public Date getDate() {
        return date;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * This is the live map, so callers change the trade through it. Every value has to be
     * Serializable or the DTO cannot be written as an extra.
     */
    public HashMap<String, Object> getExtraData() {
        return extraData;
    }

    public String getHoldingType() {
        return holdingType;
    }

    public Double getNumberOfShares() {
        return numberOfShares;
    }

    public Double getPricePerShare() {
        return pricePerShare;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Shares times price plus the commission; unset values count as zero.
     */
    public Double getTotalPrice() {
        double shares = numberOfShares != null ? numberOfShares : 0.0;
        double price = pricePerShare != null ? pricePerShare : 0.0;
        double fee = commission != null ? commission : 0.0;
        // For example, 10 shares at 2.5 with a commission of 1 give 26.0. A sale of -10 shares
        // gives -25 + 1 = -24.0, because the commission is always added.
        return shares * price + fee;
    }

    public void setAssetClass(String assetClass) {
        this.assetClass = assetClass;
    }

    public void setCommission(Double commission) {
        this.commission = commission;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setHoldingType(String holdingType) {
        this.holdingType = holdingType;
    }

    public void setNumberOfShares(Double numberOfShares) {
        this.numberOfShares = numberOfShares;
    }

    public void setPricePerShare(Double pricePerShare) {
        this.pricePerShare = pricePerShare;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
