/*
 * Runs one full background sync pass on the calling thread, one step after another: user data,
 * exchange rates for the displayed currencies, holding share prices, then online bank accounts.
 * Each step starts asynchronous work and blocks until it finishes, using a latch, a busy-wait
 * flag, or a notification paired with a 30-second timeout thread. All state comes from the shared
 * ObdeTraManager singleton captured when the engine is built. syncData is the only public entry
 * and needs a Looper prepared on its thread, because it reads Looper.myLooper() before doing
 * anything else.
 */
package com.obdetra.androidphone.BackgroundSync;

import android.os.Looper;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrenciesHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.Currency;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackgroundSyncEngine {
    private static final String TAG = "job_background_sync";

    /**
     * 30000 ms; the timeout thread spends it in 100 ms steps, so it wakes about 300 times before
     * giving up on the sync-ended event.
     */
    public static final long SYNCBITS_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    private final ObdeTraManager mwm = ObdeTraManager.sharedManager();

    /**
     * Starts one io-thread task per displayed currency code, so the rate lookups run concurrently,
     * and blocks on a latch sized to the list. Every found rate is stored under its code, and the
     * map goes to the investments rate cache in one call.
     */
    private void syncFiatCurrencies() {
        Log.d(TAG, "Fiat currencies background sync");
        final ArrayList<String> currencies = mwm.currenciesToDisplayArray();

        // Written from several io threads at once; puts are synchronized on the map.
        final HashMap<String, Double> ratesMap = new HashMap<>();
        CurrenciesHelper currenciesHelper = CurrenciesHelper.sharedCurrenciesHelper();

        // An empty list fetches nothing and leaves the cache as it was.
        if (currencies.size() > 0) {
            final CountDownLatch currencyParserCountDownLatch = new CountDownLatch(currencies.size());

            for (final String currencyCode : currencies) {
                // The single emitted item only moves the work onto an io thread; each currency
                // gets its own subscription.
                Observable
                        .just(currencies.size())
                        .observeOn(Schedulers.io())
                        .subscribeOn(Schedulers.io())
                        .subscribe(totalRates -> {
                            Log.d(TAG, "Refresh exchange rate for currency: " + currencyCode);

                            Currency mainCurrency = CurrenciesHelper.getCurrencyForCurrencyCode(currencyCode);

                            Double rate = currenciesHelper.getParserFor(currencyCode).getExchangeRate(mainCurrency);
                            // A null or 0.0 rate counts as a failed lookup and is not stored, so
                            // it cannot overwrite a cached rate with zero.
                            if ((rate == null) || (rate == 0)) {
                                Log.d(TAG, String.format("Could not parse exchange rate for: %s", currencyCode));
                            } else {
                                Log.d(TAG, String.format("Found exchange rate for: %s (%.4f)", currencyCode, rate));
                                synchronized (ratesMap) {
                                    ratesMap.put(currencyCode, rate);
                                }
                            }

                            // Counted down on both paths. RxJava routes an exception thrown in the
                            // success lambda to the error callback, which also counts down, so a
                            // throwing parser still frees its latch slot.
                            currencyParserCountDownLatch.countDown();
                        }, error -> {
                            Log.e(TAG, error.getMessage(), error);
                            currencyParserCountDownLatch.countDown();
                        });
            }

            try {
                // Waits until every currency has counted down. If interrupted, it carries on with
                // whatever rates arrived so far. The latch also makes the map writes visible here
                // without locking.
                currencyParserCountDownLatch.await();
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            // Skipped when no rate was found, so a pass with no network leaves the rate cache
            // alone.
            if (ratesMap.size() > 0) {
                InvestmentsRatesHelper.getDefaultHelper().updateInvestmentObjectsRatesCache(1, ratesMap);
            }
        }
        Log.d(TAG, "Fiat currencies background sync finished");
    }

    /**
     * Refreshes share prices one account at a time, waiting on a fresh single-count latch for each
     * account's callback before moving to the next.
     */
    private void syncInvestmentHoldings() {
        Log.d(TAG, "Investment holdings background sync");
        for (Account account : mwm.getUser().getAccounts()) {
            CountDownLatch holdingsCountDownLatch = new CountDownLatch(1);
            Log.d(TAG, "Refresh holdings for account: " + account.getName());
            account.refreshHoldingsSharesPricesComplete(o -> {
                Log.d(TAG, "Refresh holdings for account: " + account.getName() + " finished");
                holdingsCountDownLatch.countDown();
            });

            try {
                holdingsCountDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        Log.d(TAG, "Investment holdings background sync finished");
    }

    /**
     * Refreshes each online account whose bank user is linked and needs no manual login. It blocks
     * on each account until one of the delegate callbacks reports completion.
     */
    private void syncOnlineBanking() {
        Log.d(TAG, "Online banking background sync");
        for (Account account : mwm.getUser().getAccounts()) {
            if (!account.isOnlineAccount()) {
                continue;
            }

            OnlineBankUser onlineBankUser = account.getOnlineBankAccount().getOnlineUser();
            boolean userLinked = false;
            boolean manualLoginNeeded = false;

            // With no online user both flags stay false, so the account is skipped.
            if (onlineBankUser != null) {
                // Status 0 is the only value treated as linked.
                userLinked = onlineBankUser.getStatus().intValue() == 0;
                manualLoginNeeded = onlineBankUser.getFetchRequareUserInteraction();
            }

            if (userLinked && !manualLoginNeeded) {
                final AtomicBoolean processed = new AtomicBoolean();
                processed.set(false);
                Log.d(TAG, "Refresh online bank account " + account.getName());
                mwm.refreshOnlineBankAccount(account, new OnlineBankService.OnlineBankServiceDelegate() {
                    @Override
                    public boolean completeBlock(int i, Object o) {
                        Log.d(TAG, "Refresh online bank account " + account.getName() + " finished with result OK");
                        processed.set(true);
                        return false;
                    }

                    @Override
                    public void completeBlockError(int i, NSError nsError) {
                        Log.d(TAG, "Refresh online bank account " + account.getName() + " finished with result ERROR");
                        processed.set(true);
                    }
                });

                // Polls every 10 ms until either completeBlock or completeBlockError sets the
                // flag. The AtomicBoolean makes a write from the callback thread visible here.
                while (!processed.get()) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }

        Log.d(TAG, "Online banking sync finished");
    }

    /**
     * Runs one user data sync and waits until the manager posts MWM_EVENT_SYNC_UPDATE_ENDED or
     * SYNCBITS_TIMEOUT passes, whichever comes first. An already running sync thread is stopped
     * first so this pass starts a fresh one.
     */
    private void syncUserData() {
        boolean wasSyncRunning = mwm.isSyncRunning();
        if (wasSyncRunning) {
            mwm.stopSyncThreadForUser(mwm.getUser());
        }

        final CountDownLatch latch = new CountDownLatch(1);

        final Thread timeoutThread = new Thread(() -> {
            long timeoutMillis = SYNCBITS_TIMEOUT;
            // Counts the budget down in 100 ms sleeps, e.g. 30000 ms gives 300 iterations unless
            // the thread is interrupted between sleeps.
            while (!Thread.interrupted() && timeoutMillis > 0) {
                timeoutMillis -= 100;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    //ignore
                }
            }

            Log.d(TAG, "Timeout ended.");
            // Locking on the latch keeps this check-and-release from interleaving with the
            // observer's release-and-interrupt. A timeout arriving after the event then finds the
            // count at zero and does nothing.
            synchronized (latch) {
                if (Thread.interrupted()) {
                    return;
                }
                if (latch.getCount() > 0) {
                    Log.d(TAG, "Timeout detected. Release wait lock.");
                    latch.countDown();
                }
            }
        });
        timeoutThread.start();

        // Releases the waiting caller and interrupts the timeout thread, all under the latch lock.
        final NotificationObserver observer = (name, object, userInfo) -> {
            Log.d(TAG, "Sync update ended event detected. Release wait lock.");
            synchronized (latch) {
                latch.countDown();
                try {
                    timeoutThread.interrupt();
                } catch (Exception e) {
                    //ignore
                }
            }
        };
        // Registered before the sync thread starts, so an ended event posted right away is not
        // missed.
        ObdeTraManager.addObserver(observer, "MWM_EVENT_SYNC_UPDATE_ENDED");

        Log.d(TAG, "Start user data sync.");
        User user = mwm.getUser();
        mwm.startSyncThreadForUser(user);

        try {
            latch.await();
        } catch (Exception e) {
            //ignore
        }
        // Restores the earlier state: a sync thread started only for this pass is stopped and its
        // observer removed. A thread that was already running keeps running.
        if (!wasSyncRunning) {
            Log.d(TAG, "Stop sync thread.");
            mwm.stopSyncThreadForUser(user);
            ObdeTraManager.removeObserver(observer);
        }
        Log.d(TAG, "User data sync finished.");
    }

    /**
     * Steps run in this fixed order, each returning only after its own work is done.
     */
    public void syncData() {
        Log.d(TAG, "Thread name: " + Looper.myLooper().getThread().getName());
        syncUserData();
        syncFiatCurrencies();
        syncInvestmentHoldings();
        syncOnlineBanking();
    }

}
