package com.obdetra.libmoneywiz.Utils.Currencies;

import android.content.Context;

import com.obdetra.libmoneywiz.AppDelegate;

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

	/**
	 * The "RatesBaseURL" setting of the "MW_PREFFS" preferences, when set, takes the place of the
	 * scheme and host of a rates URL; otherwise the URL is used as written.
	 */
	protected static String ratesURL(String url) {
		Context context = AppDelegate.getContext();
		String baseURL = context != null ? context.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).getString("RatesBaseURL", null) : null;
		return baseURL == null || baseURL.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", baseURL);
	}

}
