package com.obdetra.libmoneywiz.Utils.Stocks;

import java.io.Serializable;
import java.util.Date;

/**
 * One quote of an investment object (a stock, or a currency for type 1): the last trade price,
 * ask and bid in the given currency at the given date. Kept in the serialized quote cache
 * (StocksData.dat), so it stays Serializable.
 */
public class InvestmentObjectInfo implements Serializable, Cloneable {
    /**
     * Changing this makes the saved quote cache fail to deserialize.
     */
    private static final long serialVersionUID = 8112395236013364871L;

    private String symbol;
    private String company;
    private String currency;
    private Date date;
    private double ask;
    private double bid;
    /**
     * Boxed so that "never set" can be told apart from 0, although the getter reads both as 0.
     */
    private Double lastTradeAvg;
    /**
     * 0 for stocks, 1 for currencies.
     */
    private int investmentObjectType;

    /**
     * A shallow copy; the date is replaced, not changed, by the callers.
     */
    @Override
    public InvestmentObjectInfo clone() {
        try {
            // The copy shares the Date object with the original.
            return (InvestmentObjectInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public double getAsk() {
        return ask;
    }

    public double getBid() {
        return bid;
    }

    public String getCompany() {
        return company;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getDate() {
        return date;
    }

    public int getInvestmentObjectType() {
        return investmentObjectType;
    }

    /**
     * An unset price reads as 0.
     */
    public double getLastTradeAvg() {
        return lastTradeAvg != null ? lastTradeAvg : 0.0;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * The price of one share (or one unit of the currency) in this quote's currency: the last
     * trade price, 0 when unknown.
     */
    public double pricePerShare() {
        return getLastTradeAvg();
    }

    public void setAsk(double ask) {
        this.ask = ask;
    }

    /**
     * Text as read from a quotes CSV; a value that is not a number (e.g. "N/A") counts as 0.
     */
    public void setAsk(String ask) {
        this.ask = parseNumber(ask);
    }

    public void setBid(double bid) {
        this.bid = bid;
    }

    /**
     * Same parsing as setAsk: null or non-numeric text gives 0.
     */
    public void setBid(String bid) {
        this.bid = parseNumber(bid);
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setInvestmentObjectType(int investmentObjectType) {
        this.investmentObjectType = investmentObjectType;
    }

    public void setLastTradeAvg(Double lastTradeAvg) {
        this.lastTradeAvg = lastTradeAvg;
    }

    public void setLastTradeAvg(String lastTradeAvg) {
        // Unparseable text stores 0.0, not null, so "N/A" and an unset price both read as 0.
        this.lastTradeAvg = parseNumber(lastTradeAvg);
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    private static double parseNumber(String value) {
        if (value == null) {
            return 0.0;
        }
        try {
            // Trimmed, so " 12.5\n" reads 12.5. "NaN" and "Infinity" parse as those values, not 0.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}
