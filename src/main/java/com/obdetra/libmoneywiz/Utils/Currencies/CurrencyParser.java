package com.obdetra.libmoneywiz.Utils.Currencies;

/**
 * Subclasses return a rate for a currency, or null on failure.
 */
public abstract class CurrencyParser {
	
	public CurrencyParser(){
		
	}

	public Double getExchangeRate(Currency currency){
		return parse(currency);
	}

	protected abstract Double parse(Currency currency);

}
