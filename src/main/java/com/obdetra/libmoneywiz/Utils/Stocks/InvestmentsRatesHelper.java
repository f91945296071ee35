/*
 * Keeps current prices and per-symbol price history for investment objects of two kinds, stocks
 * (type 0) and currencies (type 1), each served by its own data source chosen by type. Current
 * quotes live in a map keyed by symbol, type and currency; the singleton's constructor loads it
 * from a serialized file in the app's files directory, and it is rewritten after every network
 * fetch. Requests whose cached quotes are older than the expiry interval are fetched on a
 * background thread, and results are posted to the main looper. History is stored as one
 * serialized list per symbol under a folder for its type, refreshed when it is missing or more
 * than a day old, then scaled into the requested currency. Code that touches the quote map mostly
 * synchronizes on the helper instance, and a static semaphore lets at most two history loads run
 * at once.
 */
package com.obdetra.libmoneywiz.Utils.Stocks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.FSHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

/**
 * Singleton reached through getDefaultHelper; the private constructor reads the quote cache file
 * from disk.
 */
public class InvestmentsRatesHelper {
    private final static String TAG = "InvestmentsRatesHelper";
    /**
     * Created lazily by getDefaultHelper with no locking.
     */
    private static InvestmentsRatesHelper defaultHelper;

    private final static String STOCKS_FILE_NAME = "StocksData.dat";
    /**
     * Joins the parts of a quote cache key, e.g. stock "AAPL" in "USD" gives "AAPL:-:USD" and
     * currency "EUR" in "USD" gives "1:-:EUR:-:USD".
     */
    private final static String kSymbolCurrencySeparator = ":-:";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms; a cached quote whose date is older than this counts as stale
     * in the default lookup.
     */
    private final static int kDefaultStockExpireTimeInterval = 30 * 60 * 1000; // half an hour


    //Loaded from StocksData.dat.
    //on startup
    private Map<String, InvestmentObjectInfo> stocksInfoCache;

    /**
     * Keys are boxed Integers, so get(type) with an int matches only 0 and 1 and returns null for
     * any other type.
     */
    private Map<Number, InvestmentsRatesDataSource> investmentRatesDataSources;

    /**
     * The getter returns this TreeMap itself, so callers share and may change it; entries are
     * ordered by symbol key.
     */
    private Map<String, Date> investmentHoldingsPricesPerShareCheckedTime = new TreeMap<String, Date>();

    /**
     * loadStocksInfoCache returns false only when the file is missing, leaving the map unset, so
     * an empty one is created here.
     */
    private InvestmentsRatesHelper() {
        if (!loadStocksInfoCache()) {
            stocksInfoCache = new HashMap<String, InvestmentObjectInfo>();
        }

        investmentRatesDataSources = new HashMap<Number, InvestmentsRatesDataSource>();
        // These type codes also choose the history subfolder in
        // stockHistoryFolderForInvestmentObjectType.
        investmentRatesDataSources.put(0, new InvestmentsRatesStocksDataSource());
        investmentRatesDataSources.put(1, new InvestmentsRatesCurrenciesDataSource());

    }

    /**
     * Serializes the whole quote map over StocksData.dat; errors are only logged, so callers carry
     * on. The fetch path calls it from a worker thread after leaving the synchronized block.
     */
    private boolean _saveStocksInfoCache() {
        boolean success = true;

        File file = stocksInfoCacheFilePath();
        if (file != null && file.exists()) {
            // The old file is deleted first and the stream then opened with append set to false,
            // so each save holds a single map.
            file.delete();
        }

        ObjectOutputStream out = null;
        try{
            FileOutputStream f = new FileOutputStream(file, false);
            out = new ObjectOutputStream(f);
            out.writeObject(stocksInfoCache);

        }catch (Exception e){
            Log.e(TAG, "Exception:" + e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Log.e(TAG, "IOException closing file:"+ex.getMessage(), ex);
                }
            }
        }

        return success;

    }

    /**
     * Removes per-symbol history files (names containing ".dat") from the stocks and currencies
     * folders; subdirectories and the quote cache file are left alone.
     */
    public static void deleteStocksHistoricalCacheData() {
        try {
            ArrayList<Integer> types = new ArrayList<Integer>();
            types.add(0);
            types.add(1);
            for (Integer type : types) {
                // A null path, when the data directory is unavailable, makes new File throw, which
                // the catch below logs.
                String path = InvestmentsRatesHelper.stockHistoryFolderForInvestmentObjectType(type);

                File folder = new File(path);
                if (folder.exists()) {
                    for (File file : folder.listFiles()) {
                        if (!file.isDirectory() && file.getName().contains(".dat")) {
                            file.delete();
                        }
                    }
                }

            }

        } catch (Exception ex) {
            com.obdetra.libmoneywiz.Utils.Log.e(TAG, "stockHistoryFilePath: " + ex.getMessage());
        }
    }
    /**
     * The first call builds the helper and so reads the cache file on the calling thread.
     */
    public static InvestmentsRatesHelper getDefaultHelper() {
        if (defaultHelper == null) {
            defaultHelper = new InvestmentsRatesHelper();

        }
        return defaultHelper;
    }


    /**
     * Uses the default half-hour expiry.
     */
    private void getStocksInfoWithSymbolsArray(List<String> symbolsArray, int investmentObjectType, String currency, final CompleteBlock<Map<String, InvestmentObjectInfo>> completeBlock ) {
        getStocksInfoWithSymbolsArray(symbolsArray, investmentObjectType, currency,kDefaultStockExpireTimeInterval, completeBlock);

    }

    /**
     * Returns a mutable list that callers append to. A file that fails to deserialize, or whose
     * first element is not the currency name String, is deleted and replaced by an empty list.
     */
    private List<Object> loadStocksHistoryFromFileForSymbol(String symbol, int investmentObjectType) {
        String path = stockHistoryFilePath(symbol, investmentObjectType);
        List<Object> stocksHistoryArray = null;
        try {
            stocksHistoryArray = (List<Object>)readProvidersFromSource(new File(path));
        } catch (Exception exp){
            exp.printStackTrace();
        }

        // unreadable or malformed history file: drop it and start over
        if(stocksHistoryArray == null || stocksHistoryArray.size() > 0 && !(stocksHistoryArray.get(0) instanceof String)){
            new File(path).delete();
            stocksHistoryArray = new ArrayList<Object>();
        }

        if(stocksHistoryArray == null) stocksHistoryArray = new ArrayList<Object>();
        return stocksHistoryArray;
    }



    /**
     * Returns false only when the file does not exist; a read failure is logged and leaves an
     * empty map, returning true.
     */
    private boolean loadStocksInfoCache() {
        boolean success = false;
        try {
            final File file = stocksInfoCacheFilePath();
            if (!file.exists()) {
                return success;
            }

            stocksInfoCache = (Map<String, InvestmentObjectInfo>)readProvidersFromSource(file);
            if(stocksInfoCache == null) stocksInfoCache = new HashMap<String, InvestmentObjectInfo>();
        } catch (Exception exception){
            com.obdetra.libmoneywiz.Utils.Log.e(TAG,"Exception: "+exception.getMessage(),exception);

            if (stocksInfoCache == null) stocksInfoCache = new HashMap<String, InvestmentObjectInfo>();
        }

        if (stocksInfoCache != null) {
            success = true;
        }
        return success;
    }





    /**
     * Deserializes a single object. Returns null when the file is null or missing, and rethrows
     * read errors after logging them; the stream is closed in finally either way.
     */
    private Object readProvidersFromSource( File file) throws Exception{
        ObjectInputStream in = null;
        if(file == null || !file.exists()) return null;
        try
        {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Exception:" + ex.getMessage(), ex);
            throw ex;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ex)
                {
                    Log.e(TAG, "IOException closing file:"+ex.getMessage(), ex);
                }
            }
        }
    }
    /**
     * Writes while holding the instance lock, so two history saves do not interleave.
     */
    private boolean saveStocksHistoryToFileForSymbol(String symbol, int investmentObjectType, List<Object> stocksHistoryArray) {

        String path = stockHistoryFilePath(symbol, investmentObjectType);

        synchronized (this) {
            File targetFile = new File(path);
            targetFile.mkdirs();
            writeToFile(targetFile, stocksHistoryArray);
            return true;
        }
    }

    /**
     * Returns null for an empty symbol; e.g. "aapl" with type 0 gives "<data
     * dir>/stocks/AAPL.dat", uppercased in the default locale.
     */
    private String stockHistoryFilePath(String symbol, int investmentObjectType) {
        if (symbol == null || symbol.length() == 0) {
            return null;
        }

        String uppercaseSymbol = symbol.toUpperCase(Locale.getDefault());
        String fileName = String.format(Locale.getDefault(), "%s.dat", uppercaseSymbol);
        String path = stockHistoryFolderForInvestmentObjectType(investmentObjectType);

        return path + "/" + fileName;
    }

    /**
     * Types other than 0 and 1 fall back to "stocks_unknown"; returns null when
     * applicationDataDirectory throws.
     */
    public static String stockHistoryFolderForInvestmentObjectType(int investmentObjectType) {
        String subfolderName;
        switch (investmentObjectType) {
            case 0 : subfolderName = "stocks"; break;
            case 1 : subfolderName = "currencies"; break;
            default: subfolderName = "stocks_unknown";
        }


        try {
            String path = FSHelper.applicationDataDirectory();
            return String.format("%s/%s", path, subfolderName);

        } catch (Exception ex) {
            // data directory unavailable
        }
        return null;

    }

    /**
     * Type 0 uses the two-part key, while other types get a numeric prefix, so a stock and a
     * currency with the same symbol and currency never share an entry.
     */
    private String stockInfoCacheKey(String stockSymbol, int investmentObjectType, String currency) {
        if (investmentObjectType == 0) {
            return String.format(Locale.getDefault(), "%s%s%s", stockSymbol, kSymbolCurrencySeparator, currency);
        } else {
            return String.format(Locale.getDefault(), "%d%s%s%s%s", investmentObjectType, kSymbolCurrencySeparator, stockSymbol, kSymbolCurrencySeparator, currency);
        }
    }
    /**
     * The file sits in the app's internal files directory; replace collapses a doubled slash where
     * the directory already ends with one.
     */
    private File stocksInfoCacheFilePath() {
        Context context = AppDelegate.getContext();
        String filepath = context.getFilesDir().toString() + '/' + STOCKS_FILE_NAME;
        return new File(filepath.replace("//", "/"));
    }
    /**
     * Deletes and rewrites the file with one serialized object; failures are only logged.
     */
    private void writeToFile(File file, Object stocksHistoryArray) {
        ObjectOutputStream out = null;
        try
        {
            if (file != null && file.exists()) {
                file.delete();
            }

            FileOutputStream f = new FileOutputStream(file, false);
            out = new ObjectOutputStream(f);
            out.writeObject(stocksHistoryArray);

        }
        catch (Exception ex)
        {
            Log.e(TAG, "Exception:"+ex.getMessage(), ex);

        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex2)
                {
                    Log.e(TAG, "IOException closing file:"+ex2.getMessage(), ex2);
                }
            }
        }

    }

    /**
     * Hands out the live map rather than a copy.
     */
    public Map<String, Date> getInvestmentHoldingsPricesPerShareCheckedTime() {
        return investmentHoldingsPricesPerShareCheckedTime;
    }

    /**
     * Returns null on a miss, and unlike the fetch path it ignores how old the entry is.
     */
    public InvestmentObjectInfo getStockInfoFromCache(String symbol, int investmentObjectType, String currency) {
        synchronized(this) {
            InvestmentObjectInfo stockInfo = null;
            String cacheStockKey = stockInfoCacheKey(symbol, investmentObjectType, currency);

            if (this.stocksInfoCache != null && this.stocksInfoCache.containsKey(cacheStockKey)) {
                //stock (symbol, currency) exists in cache
                stockInfo = this.stocksInfoCache.get(cacheStockKey);
            }

            return stockInfo;
        }
    }

    /**
     * An empty or null symbol completes at once with null on the calling thread. Otherwise the
     * uppercased symbol goes through the default-expiry lookup, and the first value of the result
     * map, or null if it is empty, is passed on.
     */
    public void getStockInfoWithSymbol(String symbol, int investmentObjectType, String currency, final CompleteBlock<InvestmentObjectInfo> completeBlock) {

        if(symbol != null && symbol.length() > 0) {
            getStocksInfoWithSymbolsArray(Arrays.asList(symbol.toUpperCase(Locale.getDefault())), investmentObjectType, currency, new CompleteBlock<Map<String, InvestmentObjectInfo>>() {
                @Override
                public void complete(Map<String, InvestmentObjectInfo> stockInfoDict) {
                    InvestmentObjectInfo stockInfo = null;

                    if (stockInfoDict != null && !stockInfoDict.isEmpty()) {
                        stockInfo = stockInfoDict.values().iterator().next();
                    }

                    if (completeBlock != null) {
                        completeBlock.complete(stockInfo);
                    }
                }
            });
        } else if(completeBlock != null)
            completeBlock.complete(null);
    }

    /**
     * Reads only the file, never the data source, and prices stay in the stored currency; e.g.
     * ["USD", d1, 10.0, d2, 11.0] yields two entries.
     */
    public List<InvestmentObjectInfo> getStocksInfoHistoryFromCache(String symbol, int investmentObjectType) {
        List<Object> cacheStocksHistoryArray = loadStocksHistoryFromFileForSymbol(symbol, investmentObjectType);
        List<InvestmentObjectInfo> stocksInfoHistoryArray = new ArrayList<InvestmentObjectInfo>();

        // element 0 is the currency, followed by (date, price) pairs
        for (int i = 1; i < cacheStocksHistoryArray.size(); i+=2) {
            InvestmentObjectInfo stockInfo = new InvestmentObjectInfo();
            stockInfo.setSymbol(symbol);
            stockInfo.setDate((Date) cacheStocksHistoryArray.get(i));
            stockInfo.setLastTradeAvg((Double)cacheStocksHistoryArray.get(i+1));

            stocksInfoHistoryArray.add(stockInfo);
        }

        return stocksInfoHistoryArray;
    }

    /**
     * Shared by every history request; with two permits, a third concurrent history load waits for
     * a permit.
     */
    static Semaphore semaphore = null;

    /**
     * Does its work on a new thread: loads the stored list, refreshes it from the data source when
     * it is empty, holds only the currency, has no file, or the file changed over a day ago, saves
     * it, then converts prices to the requested currency.
     */
    public void getStocksInfoHistoryWithSymbol(final String symbol, final int investmentObjectType, final String currency, final CompleteBlock<List<InvestmentObjectInfo>> completeBlock) {
        if(semaphore == null) semaphore = new Semaphore(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    semaphore.acquire();
                    List<InvestmentObjectInfo> stockInfoHistoryArray = new ArrayList<InvestmentObjectInfo>();

                    final List<Object> finalCacheStocksHistoryArray = loadStocksHistoryFromFileForSymbol(symbol, investmentObjectType);
                    String stockFileUrlPath = stockHistoryFilePath(symbol, investmentObjectType);
                    File stockFile = new File(stockFileUrlPath);
                    Date lastUpdateDate = null;

                    if(stockFile.exists()){
                        lastUpdateDate = new Date(stockFile.lastModified());
                    }
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                    if (finalCacheStocksHistoryArray.isEmpty() || (finalCacheStocksHistoryArray.size() == 1 && finalCacheStocksHistoryArray.get(0) instanceof String)
                            || (lastUpdateDate == null) || ((new Date().getTime() - lastUpdateDate.getTime()) > 1000 * 60 * 60 * 24) ) {

                        Date now = new Date();
                        Date startDate = null;
                        // For an incremental fetch the start is the day after the last file write
                        // with its time removed; with no file it stays null and the data source
                        // gets a null start.
                        if(lastUpdateDate != null && ((now.getTime() - lastUpdateDate.getTime()) > 1000 * 60 * 60 * 24))
                            startDate = DateHelper.timelessDateFromDate(new Date(lastUpdateDate.getTime() + 1000 * 60 * 60 * 24));

                        List<InvestmentObjectInfo> stocksInfoHistory = investmentsRatesDataSourceForInvestmentObjectType(investmentObjectType).loadInvestmentObjectHistory(symbol,
                                startDate,
                                now);

                        String receivedCurrencyName = null;
                        if (stocksInfoHistory != null && !stocksInfoHistory.isEmpty()) {
                            InvestmentObjectInfo firstObject = stocksInfoHistory.get(0);
                            receivedCurrencyName = firstObject.getCurrency();
                        }

                        // The currency header is written only into an empty list; later pairs are
                        // appended under the currency already stored.
                        if (finalCacheStocksHistoryArray.size() <= 0) {
                            // Falls back to "USD" when the data source returned no entries.
                            finalCacheStocksHistoryArray.add(receivedCurrencyName != null ? receivedCurrencyName : "USD");
                        }

                        if (stocksInfoHistory != null) {
                            for (InvestmentObjectInfo infoData : stocksInfoHistory) {
                                // Entries without a date are skipped so that dates and prices stay
                                // paired at odd and even indexes.
                                if (infoData.getDate() != null) {
                                    finalCacheStocksHistoryArray.add(infoData.getDate());
                                    finalCacheStocksHistoryArray.add(infoData.pricePerShare());
                                }
                            }
                        }

                        saveStocksHistoryToFileForSymbol(symbol, investmentObjectType, finalCacheStocksHistoryArray);
                    }

                    if (completeBlock != null) {
                        // Element 0 is the currency String, which the loader check and the header
                        // step above keep in place.
                        String originalCurrencyName = finalCacheStocksHistoryArray.isEmpty() ? null : (String) finalCacheStocksHistoryArray.get(0);
                        // Obtains a per-unit factor by converting 1.0 between the requested
                        // currency and the stored one; every stored price is multiplied by it.
                        CurrencyConverter.convertCurrency(currency, originalCurrencyName, 1.0, new CompleteBlock<Double>() {
                            @Override
                            public void complete(Double exchangeRate) {
                                // For non-crypto currencies the factor is inverted, e.g. 0.5
                                // becomes 2.0; a zero factor is left as is, so no division by zero
                                // happens.
                                if (exchangeRate != 0 && investmentObjectType == 1 && !CurrenciesHelper.isCryptoCurrency(symbol)) {
                                    // non-crypto currencies use the inverse rate
                                    exchangeRate = 1 / exchangeRate;
                                }
                                for (int i = 1; i < finalCacheStocksHistoryArray.size(); i+=2) {
                                    InvestmentObjectInfo infoData = new InvestmentObjectInfo();
                                    infoData.setSymbol(symbol);
                                    infoData.setInvestmentObjectType(investmentObjectType);
                                    infoData.setDate((Date) finalCacheStocksHistoryArray.get(i));
                                    // E.g. a stored 100.0 with factor 0.9 is reported as 90.0 in
                                    // the requested currency.
                                    infoData.setLastTradeAvg((Double)finalCacheStocksHistoryArray.get(i+1) * exchangeRate);
                                    infoData.setCurrency(currency);
                                    stockInfoHistoryArray.add(infoData);
                                }

                                completeBlock.complete(stockInfoHistoryArray);
                            }
                        });



                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Runs after the try, so the permit is returned before the thread ends.
                semaphore.release();
            }
        }).start();
    }

    /**
     * Fetches current quotes first, then on a new thread loads each returned symbol's history in
     * turn. The result map, keyed by symbol, goes to completeBlock, which is not checked for null.
     */
    public void getStocksInfoHistoryWithSymbolsArray(List<String> symbolsArray, final int investmentObjectType, final String currency, final CompleteBlock completeBlock) {
        getStocksInfoWithSymbolsArray(symbolsArray, investmentObjectType, currency, new CompleteBlock<Map<String, InvestmentObjectInfo>>() {
            @Override
            public void complete(final Map<String, InvestmentObjectInfo> stockInfoDict) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Map<String, List<InvestmentObjectInfo>> historyDict = new HashMap<String, List<InvestmentObjectInfo>>();
                        // Starts at zero permits, so each acquire below waits until that symbol's
                        // history callback releases it; this local instance shadows the static
                        // field.
                        final Semaphore semaphore = new Semaphore(0);
                        for (final InvestmentObjectInfo stockInfo : stockInfoDict.values()) {

                            getStocksInfoHistoryWithSymbol(stockInfo.getSymbol(), investmentObjectType, currency, new CompleteBlock<List<InvestmentObjectInfo>>() {
                                @Override
                                public void complete(List<InvestmentObjectInfo> stockInfoArray) {
                                    historyDict.put(stockInfo.getSymbol(), stockInfoArray);

                                    semaphore.release();
                                }
                            });

                            try {
                                semaphore.acquire();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        completeBlock.complete(historyDict);
                    }
                }).start();

            }
        });
    }

    /**
     * Under the lock, collects cached quotes whose age is below expireTimeInterval. If every
     * requested symbol is fresh, the answer comes from the cache; otherwise all symbols are
     * fetched again, merged into the cache and saved. Both branches post the result to the main
     * looper.
     */
    public void getStocksInfoWithSymbolsArray(final List<String> symbolsArray, final int investmentObjectType, final String currency, int expireTimeInterval, final CompleteBlock<Map<String, InvestmentObjectInfo>> completeBlock) {

        List cacheStockInfos = null;
        synchronized(this) {
            if (symbolsArray != null) {
                cacheStockInfos = new ArrayList();

                Date now = new Date();
                for (String symbol: symbolsArray) {
                    String cacheStockKey = stockInfoCacheKey(symbol, investmentObjectType, currency);

                    if (stocksInfoCache.containsKey(cacheStockKey)) {
                        InvestmentObjectInfo stockInfo = stocksInfoCache.get(cacheStockKey);

                        // -(date - now) is the entry's age; e.g. a quote from 10 minutes ago has
                        // age 600,000 ms, below 1,800,000, so it is fresh.
                        if (stockInfo != null && stockInfo.getDate() != null && -(stockInfo.getDate().getTime() - now.getTime()) < expireTimeInterval) {

                            cacheStockInfos.add(stockInfo);
                        }
                    }
                }
            }
        }

        // Compares counts only, so a repeated symbol is counted each time it appears; a null
        // symbolsArray leaves cacheStockInfos null and takes the fetch branch.
        if (cacheStockInfos != null && cacheStockInfos.size() == symbolsArray.size()) {
            //nothing to update.
            //gather data from cache and complete
            if (completeBlock != null) {
                final Map<String, InvestmentObjectInfo> stocksDict = new HashMap<String, InvestmentObjectInfo>();
                if (cacheStockInfos != null) {
                    for(Object stockInfo : cacheStockInfos) {
                        InvestmentObjectInfo object = (InvestmentObjectInfo)stockInfo;
                        // Keyed by plain symbol rather than by cache key.
                        stocksDict.put(object.getSymbol(), object);
                    }
                }
                // Cached results are also delivered later on the main thread, so callers get the
                // same threading as on the fetch path.
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        if (completeBlock != null)
                            completeBlock.complete(stocksDict);
                    }
                });
            }
        } else {
            // Resolved before the thread starts; null for types other than 0 and 1.
            final InvestmentsRatesDataSource ratesSource = investmentsRatesDataSourceForInvestmentObjectType(investmentObjectType);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Map<String, InvestmentObjectInfo> stockInfoDict = ratesSource.loadInvestmentObjectInfoForSymbolsArray(symbolsArray, currency);
                    synchronized(InvestmentsRatesHelper.this) {
                        for (InvestmentObjectInfo stockInfo : stockInfoDict.values()) {
                            stockInfo.setInvestmentObjectType(investmentObjectType);

                            // Built from the returned info's own symbol and currency, so later
                            // lookups hit only when these match the requested values.
                            String cacheStockInfoKey = stockInfoCacheKey(stockInfo.getSymbol(), stockInfo.getInvestmentObjectType(), stockInfo.getCurrency());
                            stocksInfoCache.put(cacheStockInfoKey, stockInfo);
                        }
                    }
                    // Saved after the lock is released.
                    _saveStocksInfoCache();
                    new Handler(Looper.getMainLooper()).post(new Runnable(){
                        @Override
                        public void run() {
                            if (completeBlock != null)
                                completeBlock.complete(stockInfoDict);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Package-private; returns null for types other than 0 and 1.
     */
    InvestmentsRatesDataSource investmentsRatesDataSourceForInvestmentObjectType(int type) {
        return investmentRatesDataSources.get(type);
    }

    /**
     * For each symbol, finds the quote cached in "USD" and sets its last trade average to the
     * reciprocal of the given price, e.g. 4.0 becomes 0.25. Missing entries and entries with a
     * zero average are skipped, no new entries are made, and the cache is saved afterwards;
     * exceptions are printed.
     */
    public void updateInvestmentObjectsRatesCache(int type, Map<String, Double> pricesDict) {
        try {

            for (Map.Entry<String, Double> entry : pricesDict.entrySet()) {
                String key = stockInfoCacheKey(entry.getKey(), type, "USD");
                InvestmentObjectInfo stockInfo = stocksInfoCache.get(key);
                if (stockInfo != null && stockInfo.getLastTradeAvg() != 0) {
                    stockInfo.setLastTradeAvg(1 / entry.getValue());
                }
            }

            _saveStocksInfoCache();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
