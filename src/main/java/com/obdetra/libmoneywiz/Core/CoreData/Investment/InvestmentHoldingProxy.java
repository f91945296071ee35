/*
 * Presents one or several InvestmentHolding objects as a single holding. fromInvestmentHolding
 * copies one holding's values as they are. fromInvestmentHoldings sums the money totals of several
 * holdings into one currency and takes descriptive fields from the first holding. The values are
 * computed once at construction and later getters return them unchanged, so a change to a wrapped
 * holding is not reflected until a new proxy is built.
 */
package com.obdetra.libmoneywiz.Core.CoreData.Investment;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

public class InvestmentHoldingProxy {
	
	private boolean allowPricePerShareManualUpdate;
	private Account account;
	private int investmentObjectType;
	private String symbol;
	private Double pricePerShare;
	private Double totalPrice;
	private Double totalClearedPrice;
	private Double totalPendingPrice;
	private Double totalForecastedPrice;
	private Double gain;
	private Double changePercents;
	private Double numberOfShares;
	private String holdingType;
	private Double numberOfPendingShares;
	private Double numberOfForecastedShares;
	private Integer balanceDisplayMode;
	private Long id;
	private Double costBasis;
	private String currencyName;
	/**
	 * Each factory fills a new list, so adding to or removing from the caller's list afterwards
	 * does not change what the proxy wraps.
	 */
	private ArrayList<InvestmentHolding> investmentHoldings;
	
	/**
	 * Copies a single holding's values directly, with no currency conversion; costBasis and
	 * currencyName stay null on this path.
	 */
	public static InvestmentHoldingProxy fromInvestmentHolding(InvestmentHolding holding){
		InvestmentHoldingProxy proxy = new InvestmentHoldingProxy();
		proxy.investmentHoldings = new ArrayList<InvestmentHolding>();
		proxy.investmentHoldings.add(holding);
		proxy.allowPricePerShareManualUpdate = holding.allowPricePerShareManualUpdate();
		proxy.account = holding.getAccount();
		proxy.investmentObjectType = holding.getInvestmentObjectType();
		proxy.symbol = holding.getSymbol();
		proxy.pricePerShare = holding.getPricePerShare();
		proxy.totalPrice = holding.getTotalPrice();
		proxy.totalClearedPrice = holding.getTotalClearedPrice();
		proxy.totalPendingPrice = holding.getTotalPendingPrice();
		proxy.totalForecastedPrice = holding.getTotalForecastedPrice();
		proxy.gain = holding.gain();
		proxy.changePercents = holding.changePercents();
		proxy.numberOfShares = holding.getNumberOfShares();
		proxy.holdingType = holding.getHoldingType();
		proxy.numberOfPendingShares = holding.getNumberOfPendingShares();
		proxy.numberOfForecastedShares = holding.getNumberOfForecastedShares();
		proxy.balanceDisplayMode = holding.getBalanceDisplayMode();
		proxy.id = holding.getId();
		return proxy;
	}
	
	/**
	 * Only the more-than-one branch fills the fields: for an empty list or a single holding, the
	 * proxy wraps the list but every other field keeps its default (null, false or 0).
	 */
	public static InvestmentHoldingProxy fromInvestmentHoldings(ArrayList<InvestmentHolding> holdings){
		InvestmentHoldingProxy proxy = new InvestmentHoldingProxy();
		proxy.investmentHoldings = new ArrayList<InvestmentHolding>();
		proxy.investmentHoldings.addAll(holdings);
		if(holdings.size() > 1){
			// Starts true and becomes false as soon as any holding disallows manual price updates,
			// so the result is the AND of all holdings' flags.
			proxy.allowPricePerShareManualUpdate = true;
			HashSet<String> currencies = new HashSet<String>();
			for(InvestmentHolding holding : holdings){
				currencies.add(holding.getCurrencyName());
			}
			// All holdings share one currency, so it is used; with mixed currencies (e.g. USD and
			// EUR) the default currency from the first holding's user settings is used instead.
			if(currencies.size() == 1)
				proxy.currencyName = currencies.iterator().next();
			else proxy.currencyName = holdings.get(0).getInvestmentAccount().getUser().getAppSettings().getDefaultCurrency();
			Double totalPrice = 0., totalPendingPrice = 0., totalForecastedPrice = 0., gain = 0., costBasis = 0., numberOfShares = 0., numberOfPendingShares = 0., numberOfForecastedShares = 0.;
			for(InvestmentHolding holding : holdings){
				if(!holding.allowPricePerShareManualUpdate()) proxy.allowPricePerShareManualUpdate = false;
				// Each amount is converted between the holding's investment-account currency and
				// proxy.currencyName before being added, so the sums are in one currency.
				totalPrice += CurrencyConverter.convertCurrency(proxy.currencyName, holding.getInvestmentAccount().getCurrencyName(), holding.getTotalPrice());
				totalPendingPrice += CurrencyConverter.convertCurrency(proxy.currencyName, holding.getInvestmentAccount().getCurrencyName(), holding.getTotalPendingPrice());
				totalForecastedPrice += CurrencyConverter.convertCurrency(proxy.currencyName, holding.getInvestmentAccount().getCurrencyName(), holding.getTotalForecastedPrice());
				gain += CurrencyConverter.convertCurrency(proxy.currencyName, holding.getInvestmentAccount().getCurrencyName(), holding.gain());
				costBasis += CurrencyConverter.convertCurrency(proxy.currencyName, holding.getInvestmentAccount().getCurrencyName(), holding.costBasis());
				// Share counts are summed as they are, without currency conversion.
				numberOfShares += holding.getNumberOfShares();
				numberOfPendingShares += holding.getNumberOfPendingShares();
				numberOfForecastedShares += holding.getNumberOfForecastedShares();
			}
			proxy.account = null;
			proxy.investmentObjectType = holdings.get(0).getInvestmentObjectType();
			proxy.symbol = holdings.get(0).getSymbol();
			// The price per share comes from the first holding only and is converted from that
			// holding's own currency, not its account's.
			proxy.pricePerShare = CurrencyConverter.convertCurrency(proxy.currencyName, holdings.get(0).getCurrencyName(), holdings.get(0).getPricePerShare());
			proxy.totalPrice = totalPrice;
			proxy.totalPendingPrice = totalPendingPrice;
			proxy.totalForecastedPrice = totalForecastedPrice;
			proxy.gain = gain;
			proxy.costBasis = costBasis;
			// Gain is divided by the absolute cost basis so that the sign follows the gain; e.g.
			// gain -50 on cost basis 200 gives -0.25. A fraction, not multiplied by 100; a zero
			// cost basis gives 0 instead of a division by zero.
			proxy.changePercents = proxy.costBasis != 0. ? proxy.gain()/Math.abs(proxy.costBasis) : 0.;
			proxy.numberOfShares = numberOfShares;
			proxy.numberOfPendingShares = numberOfPendingShares;
			proxy.numberOfForecastedShares = numberOfForecastedShares;
			proxy.holdingType = holdings.get(0).getHoldingType();
			proxy.balanceDisplayMode = holdings.get(0).getBalanceDisplayMode();
			// The grouped proxy takes the first holding's id, type, display mode and account as
			// its own.
			proxy.id = holdings.get(0).getId();
			// This overrides the null assigned above, so a grouped proxy ends up with the first
			// holding's account.
			proxy.account = holdings.get(0).getAccount();
		}
		return proxy;
	}
	
	public boolean allowPricePerShareManualUpdate(){
		return allowPricePerShareManualUpdate;
	}
	
	public Double changePercents(){
		return changePercents;
	}
	
	/**
	 * Ids are Long objects, so they are compared by value.
	 */
	public boolean containsHolding(InvestmentHolding holding){
		// A match needs the same id and an equal account. Every wrapped holding must have a
		// non-null account, because equals is called on it.
		for(InvestmentHolding h : investmentHoldings){
			if(Objects.equals(h.getId(), holding.getId()) && h.getAccount().equals(holding.getAccount())) return true;
		}
		return false;
	}
	
	public Double gain(){
		return gain;
	}
	
	public Account getAccount() {
		return account;
	}
	
	public Integer getBalanceDisplayMode() {
		return balanceDisplayMode;
	}

	public Double getCostBasis() {
		return costBasis;
	}
	
	public String getHoldingType() {
		return holdingType;
	}
	
	public Long getId() {
		return id;
	}

	public ArrayList<InvestmentHolding> getInvestmentHoldings() {
		return investmentHoldings;
	}
	
	public int getInvestmentObjectType() {
		return investmentObjectType;
	}
	
	public Double getNumberOfForecastedShares() {
		return numberOfForecastedShares;
	}
	
	public Double getNumberOfPendingShares() {
		return numberOfPendingShares;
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
	
	public Double getTotalClearedPrice() {
		return totalClearedPrice;
	}
	
	public Double getTotalForecastedPrice() {
		return totalForecastedPrice;
	}
	
	public Double getTotalPendingPrice() {
		return totalPendingPrice;
	}
	
	public Double getTotalPrice() {
		return totalPrice;
	}
	
	/**
	 * Takes the given holding's flag first. With more than one wrapped holding, the flag is forced
	 * to false and the loop stops as soon as any of the remaining holdings disallows manual
	 * updates. E.g. the given holding allows and another does not, so the result is false.
	 */
	public void setAllowPricePerShareManualUpdate(InvestmentHolding holding){
		this.allowPricePerShareManualUpdate = holding.allowPricePerShareManualUpdate();
		if(this.investmentHoldings.size() > 1)
			for(InvestmentHolding h : this.investmentHoldings){
				if(h.getId() != holding.getId())
					if(!h.allowPricePerShareManualUpdate()){
						this.allowPricePerShareManualUpdate = false;
						return;
					}
			}
	}
}
