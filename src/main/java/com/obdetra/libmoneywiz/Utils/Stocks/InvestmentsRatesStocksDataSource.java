/*
 * Fetches stock quotes and daily price history from Yahoo Finance pages and downloads, then
 * converts quote prices into a requested currency. loadInvestmentObjectInfoForSymbolsArray first
 * reads each symbol's quote page by parsing the JSON page state embedded in its HTML. Symbols it
 * misses fall back to the newest row of a seven-day history from loadInvestmentObjectHistory. That
 * history call first fetches the symbol's history page for its crumb, currency and cookies, then
 * requests the CSV download with them. Pence and cent currencies are scaled to main units, and
 * every request URL passes through quotesURL so a stored preference can point it at another host.
 */
package com.obdetra.libmoneywiz.Utils.Stocks;

import android.content.Context;

import au.com.bytecode.opencsv.CSVReader;

import com.obdetra.libmoneywiz.AppDelegate;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIRequestHandler;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Keeps no state between calls apart from the log tag, so each load builds its own HTTP clients,
 * maps and lists.
 */
public final class InvestmentsRatesStocksDataSource implements InvestmentsRatesDataSource {

    private String TAG = "InvestmentsRatesStocksDataSource";

    /**
     * The "QuotesBaseURL" setting of the "MW_PREFFS" preferences, when set, takes the place of
     * the scheme and host of a quotes URL; otherwise the URL is used as written.
     */
    private static String quotesURL(String url) {
        // With no application context the preference cannot be read, so the URL is used unchanged.
        Context context = AppDelegate.getContext();
        String baseURL = context != null ? context.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).getString("QuotesBaseURL", null) : null;
        // Only the leading scheme and host are replaced; the path and query are kept. The base
        // value is a regex replacement string, so any "$" or backslash in it is interpreted by
        // replaceFirst.
        return baseURL == null || baseURL.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", baseURL);
    }

    /**
     * Returns a factor per currency code that multiplies a price in that currency into
     * inCurrencyLabel. Each factor is the output currency's parser rate divided by that currency's
     * parser rate. For example, rates 0.8 and 1.6 give 0.5, so 10.0 becomes 5.0. Currencies whose
     * rate is null or zero get no entry, and callers leave those prices unconverted.
     */
    private Map<String, Double> _loadCurrenciesRates(Set<String> currenciesSet, String inCurrencyLabel) {
        Map<String, Double> y = new HashMap<>();

        // Missing input yields an empty map rather than null, so callers can look rates up without
        // a null check.
        if (currenciesSet == null || currenciesSet.isEmpty() || inCurrencyLabel == null || inCurrencyLabel.isEmpty()) {
            return y;
        }

        // A set holding only the output currency (compared ignoring case) gets factor 1.0 without
        // consulting any parser.
        if (currenciesSet.size() == 1) {
            String currency = currenciesSet.iterator().next();
            if (currency.compareToIgnoreCase(inCurrencyLabel) == 0) {
                y.put(inCurrencyLabel, 1.0);
                return y;
            }
        }

        Currency baseCurrency = CurrenciesHelper.sharedCurrenciesHelper().getCurrencyForCurrencyCode(inCurrencyLabel);
        Double targetRate = CurrenciesHelper.sharedCurrenciesHelper().getParserFor(inCurrencyLabel).getExchangeRate(baseCurrency);

        // Without a usable target rate, no factor can be formed, so no currency is converted.
        if (targetRate == null || targetRate == 0.0) {
            return y;
        }

        for (String iterator : currenciesSet) {
            Currency curCurrency = CurrenciesHelper.sharedCurrenciesHelper().getCurrencyForCurrencyCode(iterator);
            Double curRate = CurrenciesHelper.sharedCurrenciesHelper().getParserFor(iterator).getExchangeRate(curCurrency);

            if (curRate == null || curRate == 0.0) {
                continue;
            }

            y.put(iterator, targetRate / curRate);
        }

        return y;
    }

    /**
     * Sends one request for all symbols, joined by commas, and parses each returned line
     * separately. Lines that do not parse are dropped. An empty or failed response gives an empty
     * map.
     */
    private Map<String, InvestmentObjectInfo> _loadStockInfoFromYahooCSV(List<String> symbols) {
        Map<String, InvestmentObjectInfo> y = new HashMap<>();

        String combinedList = StringsHelper.implodeList(symbols, ",");
        //f - options - s=symbol, n=name, a=ask, b=bid, l1=last trade, c4=currency
        String yahooURLStr = String.format(Locale.getDefault(), "http://finance.yahoo.com/d/quotes.csv?s=%s&f=snabl1c4", URLHelper.addHTTPSpecialChars(combinedList));

        String htmlSource = URLHelper.stringWithContentsOfURL(quotesURL(yahooURLStr), 10);

        if (htmlSource != null && !htmlSource.isEmpty()) {
            String lines[] = htmlSource.split("\n");

            for (String line : lines) {
                InvestmentObjectInfo curStock = _stockInfoFromCSVLine(line);
                if (curStock != null) {
                    y.put(curStock.getSymbol(), curStock);
                }
            }

            return y;
        } else {
            return y;
        }
    }

    /**
     * Fetches one quote page per symbol and keys the parsed quote by the symbol the page reports,
     * which may differ in case or form from the requested one.
     */
    private Map<String, InvestmentObjectInfo> _loadStockInfoFromYahooHTML(List<String> symbols) {
        Map<String, InvestmentObjectInfo> y = new HashMap<>();

        if (symbols != null) {
            for (String symbol : symbols) {
                String yahooURLStr = String.format("http://finance.yahoo.com/quote/%s?p=%s",
                        URLHelper.addHTTPSpecialChars(symbol),
                        URLHelper.addHTTPSpecialChars(symbol));

                String htmlSource = URLHelper.stringWithContentsOfURL(quotesURL(yahooURLStr), 10);

                // Quotes without a symbol are skipped, because the symbol is the map key.
                if (htmlSource != null && !htmlSource.isEmpty()) {
                    InvestmentObjectInfo curStock = _parseStockInfoFromHtmlPage(htmlSource, true);
                    if (curStock != null && curStock.getSymbol()!=null && !curStock.getSymbol().isEmpty()) {
                        y.put(curStock.getSymbol(), curStock);
                    }
                } else {
                    // An empty response stops the loop, so later symbols are left for the caller's
                    // fallback.
                    return y;
                }
            }
        }

        return y;
    }

    /**
     * Takes the last row of each symbol's history for the past seven days (7 × 24 × 60 × 60 × 1000
     * = 604,800,000 ms, which fits in an int) as its current quote.
     */
    private Map<String, InvestmentObjectInfo> _loadStockInfoFromYahooHistoricalDataCSV(List<String> symbols, String inCurrency) {
        Map<String, InvestmentObjectInfo> y = new HashMap<>();

        for (String symbol : symbols) {
            InvestmentObjectInfo curStock = null;
            List<InvestmentObjectInfo> stocksHistoryArray = loadInvestmentObjectHistory(symbol, new Date(new Date().getTime() - 7 * 24 * 60 * 60 * 1000), new Date());

            if (stocksHistoryArray != null && !stocksHistoryArray.isEmpty()) {
                curStock = stocksHistoryArray.get(stocksHistoryArray.size() - 1);
            }

            // History rows carry the currency of the quote page. When that is missing, the
            // requested output currency is assumed, and that value may itself be null.
            if (curStock != null && (curStock.getCurrency() == null || curStock.getCurrency().isEmpty())) {
                curStock.setCurrency(inCurrency);
            }

            if (curStock != null) {
                y.put(curStock.getSymbol(), curStock);
            }
        }

        return y;
    }

    private String _parseCrumbFromHtmlPage(String htmlPage) {
        if(htmlPage==null) {
            return null;
        }
        // The embedded page state starts at this marker. The first "}}}};" after it is taken as
        // its end. If either marker is absent, the crumb cannot be found and null is returned.
        int startIdx = htmlPage.indexOf("{\"context\":{\"dispatcher\"");
        int endIdx = htmlPage.indexOf("}}}};", startIdx);

        if (startIdx == -1 || endIdx == -1) {
            return null;
        }

        // Adding 4 keeps the four closing braces but drops the semicolon, so the substring is a
        // complete JSON object.
        endIdx += 4;
        String rawJson = htmlPage.substring(startIdx, endIdx);

        try {
            // Any missing key or malformed JSON throws inside the try and ends in the null return
            // below.
            return new JSONObject(rawJson).
                    getJSONObject("context").
                    getJSONObject("dispatcher").
                    getJSONObject("stores").
                    getJSONObject("CrumbStore").
                    getString("crumb");

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads the quote from the page state's QuoteSummaryStore.price object, using the same slicing
     * as the crumb parser. stripCurrency controls whether pence and cent quotes are rescaled.
     * History loading passes false, so it gets the raw currency code and rescales each row itself.
     */
    private InvestmentObjectInfo _parseStockInfoFromHtmlPage(String htmlPage, boolean stripCurrency) {
        if(htmlPage==null) {
            return null;
        }

        int startIdx = htmlPage.indexOf("{\"context\":{\"dispatcher\"");
        int endIdx = htmlPage.indexOf("}}}};", startIdx);
        if (startIdx == -1 || endIdx == -1) {
            return null;
        }

        endIdx += 4;
        String rawJson = htmlPage.substring(startIdx, endIdx);

        try {
            JSONObject theObj = new JSONObject(rawJson).
                    getJSONObject("context").
                    getJSONObject("dispatcher").
                    getJSONObject("stores");

            if (theObj.has("QuoteSummaryStore")) {
                JSONObject stockInfoObj = theObj.getJSONObject("QuoteSummaryStore").getJSONObject("price");

                if (stockInfoObj.has("symbol") && stockInfoObj.has("regularMarketPrice")) {
                    // A quote is built only when the price has a raw numeric value. shortName and
                    // currency must also be present, or getString throws and null is returned.
                    if (stockInfoObj.getJSONObject("regularMarketPrice").has("raw")) {
                        InvestmentObjectInfo curStock = new InvestmentObjectInfo();
                        curStock.setSymbol(stockInfoObj.getString("symbol"));
                        curStock.setCompany(stockInfoObj.getString("shortName"));
                        curStock.setLastTradeAvg(stockInfoObj.getJSONObject("regularMarketPrice").getDouble("raw"));
                        curStock.setCurrency(stockInfoObj.getString("currency"));


                        // regularMarketTime is in seconds, hence the × 1000. A missing or zero
                        // time falls back to the current time.
                        if (stockInfoObj.has("regularMarketTime") && stockInfoObj.getLong("regularMarketTime") != 0) {
                            curStock.setDate(new Date(stockInfoObj.getLong("regularMarketTime") * 1000));
                        } else {
                            curStock.setDate(new Date());
                        }

                        // prices quoted in pence / cents are converted to the main currency unit
                        if (stripCurrency && (curStock.getCurrency().equals("GBp") || curStock.getCurrency().equals("GBX"))) {
                            curStock.setCurrency("GBP");
                            curStock.setLastTradeAvg(curStock.getLastTradeAvg() / 100);
                        }

                        if (stripCurrency && curStock.getCurrency().equals("ZAc")) {
                            curStock.setCurrency("ZAR");
                            curStock.setLastTradeAvg(curStock.getLastTradeAvg() / 100);
                        }

                        return curStock;
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "_parseStockInfoFromHtmlPage: "+e);
        }

        return null;
    }

    /**
     * Expects the field order symbol, name, ask, bid, last trade, currency. A row is accepted only
     * when it has at least six fields and neither the symbol nor the last trade is "n/a" in any
     * letter case. The date is always the time of parsing.
     */
    private InvestmentObjectInfo _stockInfoFromCSVLine(String line) {
        InvestmentObjectInfo curStock = null;

        try {
            CSVReader reader = new CSVReader(new StringReader(line), ',');
            String[] parts = reader.readNext();
            if (parts.length >= 6 && !parts[0].toLowerCase(Locale.getDefault()).equals("n/a") && !parts[4].toLowerCase(Locale.getDefault()).equals("n/a")) {
                curStock = new InvestmentObjectInfo();
                curStock.setSymbol(parts[0]);
                curStock.setCompany(parts[1]);
                curStock.setAsk(parts[2]);
                curStock.setBid(parts[3]);
                curStock.setLastTradeAvg(parts[4]);
                curStock.setCurrency(parts[5]);
                curStock.setDate(new Date());
            }
            if (curStock != null && curStock.getCurrency() != null) {
                // For example, 1234 GBp with bid 1230 becomes 12.34 GBP with bid 12.30. Ask, bid
                // and last trade are all scaled together.
                if (curStock.getCurrency().equals("GBp") || curStock.getCurrency().equals("GBX")) {
                    curStock.setCurrency("GBP");
                    curStock.setAsk(curStock.getAsk() / 100);
                    curStock.setBid(curStock.getBid() / 100);
                    curStock.setLastTradeAvg(curStock.getLastTradeAvg() / 100);
                }
            }
            if (curStock != null && curStock.getCurrency() != null) {
                if (curStock.getCurrency().equals("ZAc")) {
                    curStock.setCurrency("ZAR");
                    curStock.setAsk(curStock.getAsk() / 100);
                    curStock.setBid(curStock.getBid() / 100);
                    curStock.setLastTradeAvg(curStock.getLastTradeAvg() / 100);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "_stockInfoFromCSVLine, Exception: " + e.getMessage());
        }

        return curStock;
    }

    @Override
    public ArrayList<InvestmentObjectInfo> loadInvestmentObjectHistory(String symbol, Date fromDate, Date toDate) {
        ArrayList<InvestmentObjectInfo> y = new ArrayList<>();

        // A start after the end is dropped, so the download's period1 becomes 0.
        if (fromDate != null && fromDate.after(toDate)) {
            fromDate = null; //if fromDate is later than toDate, then skip it
        }

        // Dates are reduced to day starts by DateHelper before being turned into seconds for the
        // download URL.
        if (fromDate != null) {
            fromDate = DateHelper.timelessDateFromDate(fromDate);
        }

        if (toDate != null) {
            toDate = DateHelper.timelessDateFromDate(toDate);
        }

        if (fromDate != null) {
            Calendar fromDateComps = Calendar.getInstance();
            fromDateComps.setTime(fromDate);
        }

        if (toDate != null) {
            Calendar toDateComps = Calendar.getInstance();
            toDateComps.setTime(toDate);
        }
        try {
            BasicHttpParams httpParams = new BasicHttpParams();
            // The history page is fetched first because it supplies the crumb for the download,
            // the quote currency, and cookies that are carried to the second client.
            String historyPageStr = String.format(Locale.getDefault(), "https://finance.yahoo.com/quote/%s/history?p=%s",
                    URLHelper.addHTTPSpecialChars(symbol),
                    URLHelper.addHTTPSpecialChars(symbol));

            HttpUriRequest historyPageRequest = YIRequestHandler.getHandler().getRequestFormattedFor(quotesURL(historyPageStr), "", YIRequestHandler.YIRequestMethod.YIRequestMethodGET);
            URLHelper.addHeadersToRequest(historyPageRequest, null);
            HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
            DefaultHttpClient historyPageClient = new DefaultHttpClient(httpParams);
            HttpResponse historyPageResponse = historyPageClient.execute(historyPageRequest);
            String historyPageServerAnswer = YIRequestHandler.getServerReply(historyPageResponse);

            String crumb = _parseCrumbFromHtmlPage(historyPageServerAnswer);
            // Passing false keeps pence and cent codes, so the per-row conversion below applies
            // the divide-by-100 exactly once.
            InvestmentObjectInfo quoteInfo = _parseStockInfoFromHtmlPage(historyPageServerAnswer, false);
            String quoteCurrency = quoteInfo != null ? quoteInfo.getCurrency() : null;

            // Fetch real price data
            String realPriceDataURLStr = String.format(Locale.US,
                    "https://query1.finance.yahoo.com/v7/finance/download/%s?period1=%d&period2=%d&interval=1d&events=history&crumb=%s",
                    URLHelper.addHTTPSpecialChars(symbol),
                    fromDate != null ? fromDate.getTime()/1000 : 0,
                    toDate != null ? toDate.getTime()/1000 : 0,
                    crumb);

            HttpUriRequest downloadDataRequest = YIRequestHandler.getHandler().getRequestFormattedFor(quotesURL(realPriceDataURLStr), "", YIRequestHandler.YIRequestMethod.YIRequestMethodGET);
            URLHelper.addHeadersToRequest(downloadDataRequest, null);
            HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
            DefaultHttpClient downloadDataClient = new DefaultHttpClient(httpParams);
            // Sharing the cookie store makes the download request carry the cookies set by the
            // history page, which belong with the crumb taken from it.
            downloadDataClient.setCookieStore(historyPageClient.getCookieStore());
            HttpResponse downloadDataResponse = downloadDataClient.execute(downloadDataRequest);
            String downloadServerAnswer = YIRequestHandler.getServerReply(downloadDataResponse);

            if (downloadServerAnswer != null && !downloadServerAnswer.isEmpty()) {
                String lines[] = downloadServerAnswer.split("\n");

                // Each row has its own try, so one bad row is logged and skipped without losing
                // the rest.
                for (String line : lines) {
                    try {
                        // The first line holds column names. Any later line identical to it is
                        // skipped as well.
                        if (lines[0].equals(line)) { //skip first line - columns names
                            continue;
                        }

                        if (line == null) {
                            continue;
                        }

                        if (line.length() <= 0) {
                            continue;
                        }

                        CSVReader reader = new CSVReader(new StringReader(line), ',');
                        String[] parts = reader.readNext();

                        // Column 0 is the date and column 4 is the price used as the last trade,
                        // so at least five columns are needed.
                        if (parts.length < 5) {
                            continue;
                        }

                        Date date = DateHelper.dateFromString(parts[0], "yyyy-MM-dd");
                        Double lastTradeAvg = null;

                        try { lastTradeAvg = Double.parseDouble(parts[4]); } catch (Exception e) { } //parsing trade average

                        // Rows with an unparsable date, an unparsable price or a zero price are
                        // left out of the result.
                        if (date == null || lastTradeAvg == null || lastTradeAvg == 0) {
                            continue;
                        }

                        InvestmentObjectInfo curStock = new InvestmentObjectInfo();
                        curStock.setSymbol(symbol);
                        curStock.setDate(date);
                        curStock.setLastTradeAvg(lastTradeAvg);
                        curStock.setCurrency(quoteCurrency);

                        // Compares against "GBX", as the other parsers do. Pence and cent prices
                        // are divided by 100, so 1234 GBp becomes
                        // 12.34 GBP.
                        if (curStock.getCurrency() != null && (curStock.getCurrency().equals("GBp") || curStock.getCurrency().equals("GBX"))) {
                            curStock.setCurrency("GBP");
                            curStock.setAsk(curStock.getAsk() / 100);
                            curStock.setBid(curStock.getBid() / 100);
                            curStock.setLastTradeAvg(curStock.getLastTradeAvg() / 100);
                        }

                        if (curStock.getCurrency() != null && curStock.getCurrency().equals("ZAc")) {
                            curStock.setCurrency("ZAR");
                            curStock.setAsk(curStock.getAsk() / 100);
                            curStock.setBid(curStock.getBid() / 100);
                            curStock.setLastTradeAvg(curStock.getLastTradeAvg() / 100);
                        }

                        // Rows are appended in the order the download lists them, so callers treat
                        // the last element as the newest.
                        y.add(curStock);
                    } catch (Exception e) {
                        Log.e(TAG, "_loadStockHistory, Exception: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // A failure in either request ends the load and returns whatever rows were gathered,
            // which may be none.
            Log.e(TAG, "Exception: " + e.getMessage(), e);
        }


        return y;
    }

    @Override
    public Map<String, InvestmentObjectInfo> loadInvestmentObjectInfoForSymbolsArray(List<String> symbols, String outputCurrency) {
        // Null, not an empty map, signals that no symbols were given.
        if (symbols == null || symbols.isEmpty()) {
            return null;
        }

        Map<String, InvestmentObjectInfo> y = new HashMap<>();

        Map<String, InvestmentObjectInfo> curRes = _loadStockInfoFromYahooHTML(symbols);
        if (curRes != null) {
            y.putAll(curRes);
        }

        // When the page scrape returned fewer or different keys than requested, the symbols
        // without a quote are retried through the history fallback.
        if(y.size()!=symbols.size()) {
            List<String> missedSymbols = new ArrayList<>(symbols);
            missedSymbols.removeAll(y.keySet());
            Map<String, InvestmentObjectInfo> missedRes = _loadStockInfoFromYahooHistoricalDataCSV(missedSymbols, outputCurrency);
            y.putAll(missedRes);
        }

        // Gathers each distinct quote currency, so one rate lookup per currency serves all stocks.
        Set<String> currenciesSet = new HashSet<>();

        for (InvestmentObjectInfo stockInfo : y.values()) {
            currenciesSet.add(stockInfo.getCurrency());
        }

        // With no output currency, quotes keep their own currencies.
        if (outputCurrency != null) {
            Map<String, Double> currenciesRates = _loadCurrenciesRates(currenciesSet, outputCurrency);

            for (Map.Entry<String, InvestmentObjectInfo> entry : y.entrySet()) {
                InvestmentObjectInfo curStock = entry.getValue();
                // Stocks already in the output currency, or with no rate for their currency, keep
                // their prices and currency code. Otherwise ask, bid and last trade are scaled by
                // the same factor.
                if (!curStock.getCurrency().equals(outputCurrency)) {
                    Double rate = currenciesRates.get(curStock.getCurrency());
                    if (rate != null) {
                        curStock.setAsk(curStock.getAsk() * rate);
                        curStock.setBid(curStock.getBid() * rate);
                        curStock.setCurrency(outputCurrency);
                        curStock.setLastTradeAvg(curStock.getLastTradeAvg() * rate);
                    }
                }
            }
        }

        return y;
    }
}
