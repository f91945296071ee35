package com.obdetra.libmoneywiz.Utils.Stocks;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Source of quotes for one investment object type (0 = stocks, 1 = currencies), used by
 * InvestmentsRatesHelper on a background thread.
 */
public interface InvestmentsRatesDataSource {

    /**
     * Daily prices between the two dates, oldest first. A null fromDate asks for the whole
     * history. Never null.
     */
    List<InvestmentObjectInfo> loadInvestmentObjectHistory(String symbol, Date fromDate, Date toDate);

    /**
     * The latest quote of each symbol, keyed by symbol, priced in outputCurrency where a rate is
     * known.
     */
    Map<String, InvestmentObjectInfo> loadInvestmentObjectInfoForSymbolsArray(List<String> symbols, String outputCurrency);
}
