package com.obdetra.libmoneywiz.Utils.Stocks;

import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Quotes for currency holdings (investment object type 1). The symbol is a currency code and the
 * price is the value of one unit of it in the output currency, taken from the same exchange rate
 * parsers the currency converter uses (a rate is the amount of a currency per one USD).
 */
public final class InvestmentsRatesCurrenciesDataSource implements InvestmentsRatesDataSource {

    /**
     * History for currencies is fetched as ordinary quotes through this stocks source.
     */
    private final InvestmentsRatesStocksDataSource quotesDataSource = new InvestmentsRatesStocksDataSource();

    private Double rateForCurrencyCode(String currencyCode) {
        Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(currencyCode);
        if (currency == null) {
            return null;
        }
        // Null when the code is unknown. Otherwise this is the amount of that currency per one
        // USD.
        return CurrenciesHelper.sharedCurrenciesHelper().getParserFor(currencyCode).getExchangeRate(currency);
    }

    /**
     * The daily history comes from the quotes service as the currency's price in USD
     * ("BTC-USD" for crypto currencies, "EURUSD=X" for the others); the helper converts it to the
     * requested currency.
     */
    @Override
    public List<InvestmentObjectInfo> loadInvestmentObjectHistory(String symbol, Date fromDate, Date toDate) {
        List<InvestmentObjectInfo> y = new ArrayList<>();
        // A missing symbol gives an empty list, never null.
        if (symbol == null || symbol.isEmpty()) {
            return y;
        }

        String quoteSymbol = CurrenciesHelper.isCryptoCurrency(symbol) ? symbol + "-USD" : symbol + "USD=X";
        for (InvestmentObjectInfo info : quotesDataSource.loadInvestmentObjectHistory(quoteSymbol, fromDate, toDate)) {
            info.setSymbol(symbol);
            // Marks the rows as currency quotes even though they came from the stocks source.
            info.setInvestmentObjectType(1);
            if (info.getCurrency() == null || info.getCurrency().isEmpty()) {
                // The quote symbol is priced in USD, so that is the currency to assume when the
                // service gives none.
                info.setCurrency("USD");
            }
            y.add(info);
        }
        return y;
    }

    @Override
    public Map<String, InvestmentObjectInfo> loadInvestmentObjectInfoForSymbolsArray(List<String> symbols, String outputCurrency) {
        Map<String, InvestmentObjectInfo> y = new HashMap<>();

        // Missing input gives an empty map, never null.
        if (symbols == null || symbols.isEmpty() || outputCurrency == null || outputCurrency.isEmpty()) {
            return y;
        }

        Double outputRate = rateForCurrencyCode(outputCurrency);
        // A zero rate would make every price below infinite or NaN.
        if (outputRate == null || outputRate == 0.0) {
            return y;
        }

        for (String symbol : symbols) {
            // A symbol equal to the output currency reuses its rate, which gives a price of
            // exactly 1.
            Double symbolRate = symbol.equalsIgnoreCase(outputCurrency) ? outputRate : rateForCurrencyCode(symbol);
            // A currency without a rate is left out, as the stocks source leaves out unknown symbols.
            if (symbolRate == null || symbolRate == 0.0) {
                continue;
            }

            InvestmentObjectInfo info = new InvestmentObjectInfo();
            info.setSymbol(symbol);
            Currency currency = CurrenciesHelper.getCurrencyForCurrencyCode(symbol);
            info.setCompany(currency != null ? currency.desc : symbol);
            info.setCurrency(outputCurrency);
            info.setInvestmentObjectType(1);
            // Rates are per USD, so the price is output rate over symbol rate. With EUR at 0.9 and
            // GBP at 0.8, one GBP is 0.9 / 0.8 = 1.125 EUR.
            info.setLastTradeAvg(outputRate / symbolRate);
            // Stamped with the time of the call, not the time the rate was fetched.
            info.setDate(new Date());
            // Keyed by the symbol as given, so a repeated symbol leaves one entry.
            y.put(symbol, info);
        }

        return y;
    }
}
