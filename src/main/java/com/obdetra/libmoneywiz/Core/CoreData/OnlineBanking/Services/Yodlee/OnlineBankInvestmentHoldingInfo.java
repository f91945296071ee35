/*
 * Plain mutable record of one investment position, held in the holdings list of
 * OnlineBankAccountInfo. Each field is set and read through a matching setter and getter, with no
 * checks and no derived values.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee;

public class OnlineBankInvestmentHoldingInfo {

    /**
     * Numeric fields are boxed Doubles left null until their setter runs, so readers must
     * null-check before unboxing.
     */
    private Double      costBasis;
    private String      cusip;
    private String      desc;
    private String      holdingType;
    /**
     * Share count and per-share price are stored separately; no market value or gain is computed
     * here, so any total must be derived by the caller.
     */
    private Double      numberOfShares;
    private Double      pricePerShare;
    private String      pricePerShareCurrency;
    private String      symbol;
    private String      assetClass;
    
    public String getAssetClass() {
		return assetClass;
	}

	public Double getCostBasis() {
        return costBasis;
    }

    public String getCusip() {
        return cusip;
    }

    public String getDesc() {
        return desc;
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

    public String getPricePerShareCurrency() {
        return pricePerShareCurrency;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setAssetClass(String assetClass) {
		this.assetClass = assetClass;
	}
    
    public void setCostBasis(Double costBasis) {
        this.costBasis = costBasis;
    }

    public void setCusip(String cusip) {
        this.cusip = cusip;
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

    public void setPricePerShareCurrency(String pricePerShareCurrency) {
        this.pricePerShareCurrency = pricePerShareCurrency;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
