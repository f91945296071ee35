/*
 * Fetches one currency's rate against USD from an online conversion service, asking first for USD
 * to the currency and, if that yields nothing usable, for the currency to USD and inverting it.
 * Each request tries the primary endpoint and falls back to a second host when the response is
 * null or empty. A null currency returns 0.0; a failed parse leaves null.
 */
package com.obdetra.libmoneywiz.Utils.Currencies;

import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.util.Locale;

import org.json.JSONObject;

class CSVCurrencyParser extends CurrencyParser {
    /**
     * The %s slot receives a "FROM/TO" path built from the URLS patterns below.
     */
    private static final String onlineConvertorURL = "https://openexchangerates.org/api/convert/1/%s?app_id=YOUR_APP_ID";
    private static final String onlineConvertorURL_NOSSL = "https://oer.rates-mirror.example/api/convert/1/%s?app_id=YOUR_APP_ID";
    private boolean showStatistics = false;

    @Override
    protected Double parse(Currency currency) {
        String URL;
        if (showStatistics)
            Log.e("loadCurrencyRate", "start retrieve");

        Double result = 0.0;

        if(currency != null) {
            Locale locale = Locale.getDefault();
            boolean isBYR = currency.code.equalsIgnoreCase("BYR");
            // BYR rates are derived from the BYN rate
            final String currencyCode = isBYR ? "BYN" : currency.code;
            final String[] URLS = {"USD/%s", "%s/USD"}; // parse usd -> other or other -> usd

            for (int j = 0; j < URLS.length; j++) {
                final String finalURL = String.format(locale, URLS[j], currencyCode);
                URL = URLHelper.stringWithContentsOfURL(ratesURL(String.format(locale, onlineConvertorURL, finalURL)), 5);
                if (URL == null || URL.length() == 0) {
                    URL = URLHelper.stringWithContentsOfURL(ratesURL(String.format(locale, onlineConvertorURL_NOSSL, finalURL)), 5);
                }
                Double dResult;
                try {
                    // USD short-circuits to 1.0, although the requests above still run.
                    if (currencyCode.equals("USD")) {
                        dResult = 1.0;
                    } else {
                        JSONObject json = new JSONObject(URL);
                        dResult = json.getDouble("response");
                        // Second direction gives currency-to-USD, so it is inverted: a response of
                        // 0.5 becomes 2.0 units per USD.
                        if (j >= 1)
                            dResult = 1 / dResult;
                    }
                } catch (Exception e) {
                    Log.e("CSVCurrencyParser", "parse: " + e.getMessage());
                    dResult = null;
                }
                // Overwritten each pass, so after the loop it holds the last attempt's value.
                result = dResult;

                // Null or zero means this direction failed; try the other.
                if (dResult != null && dResult != 0.0)
                    break;
            }
            // Scales the BYN rate by 10000, so 3.2 becomes 32000.
            if (isBYR && result != null)
                result = result * 10000.0;
        }

        if (showStatistics)
            Log.e("loadCurrencyRate", "end retrieve");

        return result;
    }
}
