/*
 * Fetches one currency's rate as a JSON document over HTTP and turns its USD price into the rate
 * the converter stores. parse gives USD 1.0 without a request and retries other codes up to five
 * times while the fetch returns null.
 */
package com.obdetra.libmoneywiz.Utils.Currencies;

import com.obdetra.libmoneywiz.Utils.URLHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MWCurrencyParser extends CurrencyParser {

    private static String API_URL = "https://rates.example/get_crypto_rate.php?id=%s";
    private static final int INTERNET_CHECKING_TIMEOUT_PERIOD = 5;

    private Double fetchExchangeRate(Currency c) {
        // The currency's id fills the %s in the URL; ratesURL may swap its scheme and host, and
        // INTERNET_CHECKING_TIMEOUT_PERIOD is passed as the request timeout.
        String responseString = URLHelper.stringWithContentsOfURL(ratesURL(String.format(API_URL, c.coinMarketCapId)), INTERNET_CHECKING_TIMEOUT_PERIOD);
        if (responseString == null || (responseString != null && responseString.length() <= 0) || (responseString != null && responseString.equals("null"))) {
            return null;
        }

        try {
            JSONObject resultJSONObject = new JSONObject(responseString);

            if (resultJSONObject.has("cmc_id")) {
                // Only a response whose "cmc_id" matches the requested id is used; anything else
                // returns null.
                if (c.coinMarketCapId.equals(resultJSONObject.getString("cmc_id"))) {
                    Double exchangeRate = resultJSONObject.getDouble("price_USD");

                    // A zero price returns 0 instead of dividing; for example, a price of 50000
                    // gives 1.0 / 50000 = 2.0E-5.
                    if (exchangeRate == 0) {
                        return 0d;
                    }

                    // price is given in USD; the rate is its inverse
                    return 1.0 / exchangeRate;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected Double parse(Currency currency) {
        if (currency.code.equals("USD")) return 1.0;

        Double exchangeRate = null;
        // At most five attempts; a 0 result is not null, so it ends the retries.
        int loopCounter = 5;
        do {
            loopCounter--;
            exchangeRate = fetchExchangeRate(currency);
        } while (loopCounter > 0 && exchangeRate == null);

        return exchangeRate;
    }

}
