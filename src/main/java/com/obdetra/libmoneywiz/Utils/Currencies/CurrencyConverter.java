/*
 * Converts amounts between currency codes using per-code rates held in an in-memory map that is
 * persisted to a serialized file in the app data directory. One shared instance loads that file,
 * queues the display and default currencies, and starts a background thread that polls the queue
 * every second, fetches each queued rate through the code's parser, stores it, saves the file and
 * forwards the new rates to the investments rate cache. Conversions read the map first and fetch a
 * missing rate on demand. Two lists serve as locks; every nested acquisition takes
 * currenciesToUpdate before currencyDict.
 */
package com.obdetra.libmoneywiz.Utils.Currencies;

import android.os.Looper;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CurrencyConverter {

	public static final String CURRENCIES_DATA_FILE_NAME = "CurrencyData.dat";

	private static CurrencyConverter cc;
	private ArrayList<ArrayList<Object>> cachedCurrencyArray;
	
	private Date lastUpdateDate;
	/**
	 * Gates every Log.e call in this class; it starts false and nothing here sets it.
	 */
	private boolean showStatistics = false;
	
	/**
	 * The first call builds the instance, which reads the saved file, queues currencies and starts
	 * the updater thread; later calls reuse it.
	 */
	public static CurrencyConverter sharedCurrencyConverter(){
		
		if (cc == null) {
			cc = new CurrencyConverter();
		}
		return cc;
	}
	
	public static Double convertCurrency(String fromCurrencyName, String toCurrencyName, double amount){
		return convertCurrency(fromCurrencyName, toCurrencyName, amount, false);
	}
	
	/**
	 * A null result becomes 0.0, e.g. when called on the main thread for a code with no stored
	 * rate, since the fetch is then only queued.
	 */
	public static Double convertCurrency(final String fromCurrencyName, final String toCurrencyName, final double amount, final boolean useRx){

        Double result = sharedCurrencyConverter().convertCurrencyLocal(fromCurrencyName, toCurrencyName, amount, useRx);

        if (result == null) {
            return 0.0d;
        }

        return result;
    }

	/**
	 * The conversion runs on a new thread, so loadCurrencyRate takes its fetching branch; complete
	 * receives the raw result, null included, on that thread.
	 */
	public static void convertCurrency(final String fromCurrencyName, final String toCurrencyName, final double amount, final CompleteBlock<Double> complete){

        new Thread(new Runnable() {

            @Override
            public void run() {

                Double result = sharedCurrencyConverter().convertCurrencyLocal(fromCurrencyName, toCurrencyName, amount, false);

                if (complete != null) {
                    complete.complete(result);
                }

            }
        }).start();

    }

	/**
	 * Rates keyed by currency code, also used as a lock; a 0 value is a placeholder for a code
	 * that is queued but has no rate yet.
	 */
	private HashMap<String, Double> currencyDict;


    /**
     * Saves the file even for an empty batch, then passes only the non-null, non-zero rates of the
     * batch to the investments cache.
     */
    private void currenciesDidUpdated(List<String> updatedCurrencies){
        saveData();

        if(updatedCurrencies != null && updatedCurrencies.size() > 0) {
            HashMap<String, Double> ratesToCache = new HashMap<>(updatedCurrencies.size());

            for (String currencyName : updatedCurrencies){

                Double rate = currencyDict.get(currencyName);

                if (rate == null || rate == 0) {
                    continue;
                }

                ratesToCache.put(currencyName, rate);
            }

            InvestmentsRatesHelper.getDefaultHelper().updateInvestmentObjectsRatesCache(1, ratesToCache);
        }
		
	}

    /**
     * On the main thread this only queues the code and returns null; elsewhere it fetches the rate
     * synchronously.
     */
    private Double loadCurrencyRate(String currencyCode){

        Double rate = null;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            // no network on the main thread: queue it for the updater thread
            updateCurrency(currencyCode);
        } else {

            // Locking the instance lets only one fetch through this method run at a time.
            synchronized (this) {

                Currency c = CurrenciesHelper.sharedCurrenciesHelper().getCurrencyForCurrencyCode(currencyCode);
                rate = CurrenciesHelper.sharedCurrenciesHelper().getParserFor(currencyCode).getExchangeRate(c);
            }

        }

        return rate;
    }

    /**
     * Fetches on whatever thread calls it, including the main thread, and skips the updater queue.
     */
    private Double loadCurrencyRateRx(String currencyCode){
        Double rate;

        synchronized (currencyDict) {
            rate = get(currencyCode);
        }

        if (rate != null && rate != 0) {
            return rate;
        }

        // The fetch runs outside the lock, so other threads can read the map meanwhile.
        Currency c = CurrenciesHelper.sharedCurrenciesHelper().getCurrencyForCurrencyCode(currencyCode);
        rate = CurrenciesHelper.sharedCurrenciesHelper().getParserFor(currencyCode).getExchangeRate(c);

        synchronized (currencyDict) {
            // The result is stored even when null, replacing the cached value.
            put(currencyCode, rate);
        }

        return rate;
    }

	private Double get(String currencyCode) {
        return currencyDict.get(currencyCode);
    }

    private void put(String currencyCode, Double rate){
        currencyDict.put(currencyCode, rate);
    }

	/**
	 * Loops over batches: wait until the queue is non-empty, snapshot it, fetch each code, record
	 * the time, trim the queue, then save and publish the batch.
	 */
	private Thread currencyUpdaterThreadFunc = new Thread(){

		@Override
		public void run() {

			while (isAlive()) {

				int currenciesToUpdateCount;

				// Checks the queue size under the lock and sleeps 1000 ms between checks while it
				// is empty.
				for (;;) {
					
					synchronized (CurrencyConverter.this.currenciesToUpdate) {
						currenciesToUpdateCount = CurrencyConverter.this.currenciesToUpdate.size();
					}
					
					if (currenciesToUpdateCount == 0) {
						
						try {
							sleep(1000);
						} catch (Exception e) {
							
							if (CurrencyConverter.this.showStatistics) {
								Log.e("CurrencyConverter", e.getLocalizedMessage(), e);
							}
						}
					} else {
						break;
					}
				}
				
				List<String> list = new ArrayList<String>();
				List<String> updatedCurrencies = new ArrayList<>();

				synchronized (CurrencyConverter.this.currenciesToUpdate) {
					list.clear();
					list.addAll(CurrencyConverter.this.currenciesToUpdate);
					updatedCurrencies.clear();
					// The snapshot list can hold a code twice; this set gives each code once for
					// the notification and cache steps.
					HashSet<String> updateList = new HashSet<String>(list);
					updatedCurrencies.addAll(updateList);	// get unique currencies
					
				}
				
				if (list.size() > 0) {
					
					if (CurrencyConverter.this.showStatistics) {
						Log.e("CurrencyConverter", "Currencies update started...");
					}
				}
				
				// Iterates the snapshot with duplicates, so a code queued twice is fetched twice.
				for (String currencyCode : list) {
					
					Double rate = loadCurrencyRate(currencyCode);

					synchronized (currencyDict) {
						
						// Writing only when the key still exists keeps a code removed by
						// removeCurrency during the fetch from coming back.
						if (rate != null && get(currencyCode) != null) {
							put(currencyCode, rate);
						}
					}
				}
				
				if (updatedCurrencies.size() > 0) {
					
					if (CurrencyConverter.this.showStatistics) {
						Log.e("CurrencyConverter", "Currencies update done.");
					}
					
					// Runs only when the batch was non-empty, after all its rates are stored.
					ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_DELETED", null);
					
					CurrencyConverter.this.lastUpdateDate = new Date();
				}
				
				// Removes the processed codes and keeps any that were queued during the batch and
				// not part of it.
				synchronized (CurrencyConverter.this.currenciesToUpdate) {

					ArrayList<String> tempCurrenciesToUpdateCopyList = new ArrayList<String>(CurrencyConverter.this.currenciesToUpdate);
					
					tempCurrenciesToUpdateCopyList.removeAll(list);
					
					CurrencyConverter.this.currenciesToUpdate.clear();
					CurrencyConverter.this.currenciesToUpdate.addAll(tempCurrenciesToUpdateCopyList);	
				}

                currenciesDidUpdated(updatedCurrencies);
			}
		}
	};
	
	/**
	 * Codes waiting for the updater thread, also used as a lock; duplicates are allowed.
	 */
	private ArrayList<String> currenciesToUpdate;
	
	/**
	 * The field initializer has already built the thread, but it reads these lists, so it is
	 * started only after they exist.
	 */
	public CurrencyConverter() {
		
		currencyDict = new HashMap<String, Double>();
		currenciesToUpdate = new ArrayList<String>();
        cachedCurrencyArray = new ArrayList<>();
		
		// Loading first matters: loadData clears the map, which would drop the placeholders
		// reloadCurrencies adds if the order were reversed.
		loadData();

		reloadCurrencies();

		currencyUpdaterThreadFunc.start();
	}

	/**
	 * Replaces the queue with the display currencies plus the default currency, and adds a 0
	 * placeholder for any code with no map entry, so stored rates survive and the updater will
	 * store the fetched ones.
	 */
	private void reloadCurrencies() {
		
		synchronized (currenciesToUpdate) {
			
			currenciesToUpdate.clear();

			ArrayList<String> currencies = ObdeTraManager.sharedManager().currenciesToDisplayArray();
			currenciesToUpdate.addAll(currencies);

			String defaultCurrency = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
			if (!currenciesToUpdate.contains(defaultCurrency)) {
				currenciesToUpdate.add(defaultCurrency);
			}

            synchronized (currencyDict) {

                for (String currency : currenciesToUpdate) {

                    Double rate = get(currency);

                    if (rate == null) {
                        currencyDict.put(currency, 0d);
                    }

                }

            }
		}
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	/**
	 * Example: an update 3,700,000 ms ago exceeds 1000*60*60 = 3,600,000 and counts as outdated; a
	 * null date always does.
	 */
	public boolean isOutdated() {

		if (lastUpdateDate == null) {
			return true;
		}

		Date currentDate = new Date();
		
		long differenceInMilliseconds = currentDate.getTime() - lastUpdateDate.getTime();
		
		if (differenceInMilliseconds > 1000*60*60) {	// 1 hour
			
			return true;
		}else{
			
			return false;
		}
	}

	/**
	 * Returns null for a null or empty code or when a needed rate cannot be obtained; otherwise
	 * amount times the source rate divided by the target rate.
	 */
	public Double convertCurrencyLocal(String fromCurrencyName, String toCurrencyName, double amount, boolean useRx){		
		
		Double exchangeRateFrom = null;
		Double exchangeRateTo = null;

		if (fromCurrencyName == null || fromCurrencyName.length() == 0) {
			return null;
		}
		
		if (toCurrencyName == null || toCurrencyName.length() == 0) {
			return null;
		}
		
		synchronized (currencyDict) {

			// Identical codes return the amount unchanged, with no lookup.
			if(ObdeTraManager.safeEquals(fromCurrencyName, toCurrencyName)){

				return amount;
			}

			String sourceCurrencyCode = fromCurrencyName;
			String resultCurrencyCode = toCurrencyName;

			// A cached entry with a non-zero price wins over the map: price 1.1 and amount 10 give
			// 11.
			InvestmentObjectInfo investmentObjectInfo = InvestmentsRatesHelper.getDefaultHelper().getStockInfoFromCache(resultCurrencyCode, 1, sourceCurrencyCode);
			if (investmentObjectInfo != null && investmentObjectInfo.pricePerShare() != 0){
				return amount*investmentObjectInfo.pricePerShare();
			}

			exchangeRateFrom = currencyDict.get(fromCurrencyName);
			exchangeRateTo = currencyDict.get(toCurrencyName);
		}
						
			// A null or 0 (placeholder) rate triggers a fetch through the chosen loader.
			if (exchangeRateFrom == null || exchangeRateFrom == 0) {

                if (!useRx) {
                    exchangeRateFrom = loadCurrencyRate(fromCurrencyName);
                } else {
                    exchangeRateFrom = loadCurrencyRateRx(fromCurrencyName);
                }

				synchronized (currencyDict) {

					// Only fills a missing entry; an existing placeholder is left for the updater
					// thread to overwrite.
					if (exchangeRateFrom != null && get(fromCurrencyName) == null) {
                        put(fromCurrencyName, exchangeRateFrom);
					}
				}

				if(exchangeRateFrom == null){
					return null;
				}
			}
			
			if (exchangeRateTo == null || exchangeRateTo == 0) {

                if (!useRx) {
                    exchangeRateTo = loadCurrencyRate(toCurrencyName);
                } else {
                    exchangeRateTo = loadCurrencyRateRx(toCurrencyName);
                }

                synchronized (currencyDict) {

                    if (exchangeRateTo != null && get(toCurrencyName) == null) {
                        put(toCurrencyName, exchangeRateTo);
                    }

                }

				if(exchangeRateTo == null){
					return null;
				}
			}
		
		// Example: amount 10, source rate 2.0, target rate 4.0 give 10 * 2.0 / 4.0 = 5.0.
		return amount*exchangeRateFrom / exchangeRateTo;
	}

	/**
	 * Reads the map written by saveData under the keys "currencyDict" and "lastUpdateDate";
	 * returns false when the file is absent, unreadable or empty.
	 */
	@SuppressWarnings("unchecked")
	public boolean loadData() {
		
		synchronized (currencyDict) {
		
			try {
				
				String fileName = FSHelper.applicationDataDirectory().concat("/" + CURRENCIES_DATA_FILE_NAME);
				
				File file = new File(fileName);
				
				if (file.exists() == false) {
					
					return false;
				}
				
				FileInputStream fis = new FileInputStream(file);			
				ObjectInputStream ois = new ObjectInputStream(fis);
		    
				HashMap<String, Object> aData = (HashMap<String, Object>)ois.readObject();
			     
			    ois.close();
				
				if (aData == null) {
					return false;
				}
				
				lastUpdateDate = (Date)aData.get("lastUpdateDate");
                HashMap<String, Double> dictFromFile = (HashMap<String, Double>)aData.get("currencyDict");
				
				// A file with no rate map keeps the current entries but still sets lastUpdateDate.
				if (dictFromFile != null) {
					
					currencyDict.clear();
					currencyDict.putAll(dictFromFile);
				}
			    
			} catch (Exception e) {

			    if (showStatistics) {
			    	Log.e("CurrencyConverter", e.getMessage(), e);
				}

                return false;
			}
		}
	    
		return true;		
	}

	/**
	 * Overwrites the whole file with the current map and update time; any exception makes it
	 * return false.
	 */
	private boolean saveData() {
		
		synchronized (currencyDict) {
		
			try {
				
				String fileName = FSHelper.applicationDataDirectory().concat("/" + CURRENCIES_DATA_FILE_NAME);
				HashMap<String, Object> aData = new HashMap<String, Object>();
				aData.put("currencyDict", currencyDict);
				aData.put("lastUpdateDate", lastUpdateDate);

				File file = new File(fileName);
			        
				FileOutputStream fos = new FileOutputStream(file);
				
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				
				oos.writeObject(aData);
				
				oos.close();
				
			} catch (Exception e) {

				if (showStatistics) {
					Log.e("CurrencyConverter", e.getMessage(), e);
				}
			    
				return false;
			}
		
		}
		
		return true;
	}

	/**
	 * USD is never removed; every call returns true.
	 */
	public boolean removeCurrency(String currencyCode){

		if (ObdeTraManager.safeEquals(currencyCode, "USD")) {
			return true;
		}else{
			
			synchronized (currenciesToUpdate) {
				
				synchronized (currencyDict){
					
					currencyDict.remove(currencyCode);
					currenciesToUpdate.remove(currencyCode);
				}
				
				return true;
			}
		}
	}

	/**
	 * Appends the code even if already queued and adds a 0 placeholder when the map has no entry,
	 * so the updater will store its rate.
	 */
	public boolean updateCurrency(String currencyCode){

		synchronized (currenciesToUpdate) {
			currenciesToUpdate.add(currencyCode);

			synchronized (currencyDict) {
				Double amount = currencyDict.get(currencyCode);
				if (amount == null) {
					currencyDict.put(currencyCode, 0d);
				}
			}
		}
		
		return true;
	}

	/**
	 * Only requeues the currencies; lastUpdateDate changes when the updater finishes a non-empty
	 * batch.
	 */
	public boolean updateIfNeeded(){
		
		if (isOutdated() == true) {
			
			reloadCurrencies();
			
			return true;
		}
		
		return false;
	}


}
