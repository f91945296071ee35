/*
 * Models one investment position inside an account and derives its figures: average-cost basis,
 * gain, change percentage, pending and forecasted share counts, and a balance as of a given date.
 * These figures come from transactions fetched through DatabaseLayer. They are kept in four
 * nullable cache fields, which the observer callbacks clear when account, transaction or holding
 * events arrive. Each instance also runs an hourly timer that, on the main thread, asks
 * InvestmentsRatesHelper whether current and historical prices are online, and stores the answers
 * in a field and in SharedPreferences. The position is exported as sync XML, and its manual price
 * map as a Java-serialized blob.
 */
package com.obdetra.libmoneywiz.Core.CoreData.Investment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.SearchHandlers.TransactionsBalanceResults;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Building an instance has side effects beyond setting fields: the constructor registers it for
 * six event names and schedules a repeating recheck task on a scheduler shared by all instances.
 */
public class InvestmentHolding extends SyncObject implements Serializable, NotificationObserver {

    private static final long serialVersionUID = 3121136392159841021L;
    private static final String TAG = "InvestmentHolding";
    /**
     * Database row id. costBasisForex compares it with an exchange's from and to holding ids, and
     * recheckPricePerShareAvailableOnline builds its throttle key from it, skipping the check
     * while it is null.
     */
    private Long id;

    /**
     * Both share fields may be null; the public getters turn null into 0.0, so callers never see
     * null from them.
     */
    private Double numberOfShares;
    private Double pricePerShare;
    private String symbol;
    /**
     * When this equals 1, costBasis takes the forex walk; any other value takes the buy/sell walk.
     * It is also passed to every rates-helper lookup.
     */
    private int investmentObjectType;
    private String assetClass;
    private String holdingType;
    private String cusip;
    private String desc;
    /**
     * Added to the result of both cost-basis walks, including the branch where no shares remain.
     */
    private double costBasisOfMissingOBShares;

    private Boolean isFromOnlineBanking;
    /**
     * Only the id is held; getAccount resolves it through DatabaseLayer on every call, so the
     * account is never cached here.
     */
    private Long investmentAccountId;

    /**
     * Set only by the online recheck or its setter. It is written to the sync XML but is not used
     * in any calculation in this class.
     */
    private boolean isPricePerShareAvailableOnline;
    /**
     * Manual prices keyed by date. Moving the size across 10 changes
     * allowPricePerShareManualUpdate, and the map is stored through the blob methods.
     */
    private HashMap<Date, Double> manualHistoricalPricesPerShare;

    public static final String kInvestmentHoldingTypeStock = "Stock";
    public static final String kInvestmentHoldingTypeMutualFund = "Mutual Fund";
    public static final String kInvestmentHoldingTypeBond = "Bond";
    public static final String kInvestmentHoldingTypeCD = "CD";
    public static final String kInvestmentHoldingTypeOption = "Option";
    public static final String kInvestmentHoldingTypeMoneyMarketFund = "Money Market Fund";
    public static final String kInvestmentHoldingTypeOther = "Other";
    public static final String kInvestmentHoldingTypeRemic = "Remic";
    public static final String kInvestmentHoldingTypeFuture = "Future";
    public static final String kInvestmentHoldingTypeCommodity = "Commodity";
    public static final String kInvestmentHoldingTypeCurrency = "Currency";
    public static final String kInvestmentHoldingTypeUnitInvestmentTrust = "Unit Investment Trust";
    public static final String kInvestmentHoldingTypeEmployeeStockOption = "Employee Stock Option";
    public static final String kInvestmentHoldingTypeInsuranceAnnuity = "Insurance Annuity";
    public static final String kInvestmentHoldingTypePreferredStock = "Preferred Stock";
    public static final String kInvestmentHoldingTypeETF = "ETF";
    public static final String kInvestmentHoldingTypeWarrants = "Warrants";

    /**
     * Built lazily by investmentHoldingTypes(). A type's index in this list is the integer that
     * investmentHoldingTypesValues returns for it.
     */
    private static ArrayList<String> investmentHoldingTypes;

    /**
     * Given in seconds (3600). It sets the timer period and, multiplied by 1000, the staleness
     * limit in milliseconds for cached quotes and for the per-key throttle.
     */
    private static final int ONLINE_AVAILABILITY_RECHECK_TIMEOUT = 60 * 60;

    /**
     * A single thread serves the timers of all instances, so a slow task delays every other
     * holding's tick; the work itself is posted to the main looper.
     */
    private static final ScheduledExecutorService onlineAvailabilityRecheckService = Executors.newSingleThreadScheduledExecutor();

    public boolean objectWasUpdated = false;
    //cached values
    private Double costBasisCachedValue;
    private Double nonInvestmentTransactionsGainCachedValue;
    private Double numberOfPendingSharesCachedValue;
    private Double numberOfForecastedSharesCachedValue;

    /**
     * Requires the account to resolve. The result is a bit mask tested against transaction
     * statuses and against the cleared, pending and scheduled flags.
     */
    public Integer getBalanceDisplayMode(){
        return getInvestmentAccount().getBalanceDisplayMode();
    }

    public InvestmentHolding() {
        // The timer is started before the caches are set. Its first run comes 15 seconds later, so
        // the instance is fully built before the task reads it.
        startOnlineAvailabilityRecheckTimer();

        costBasisCachedValue = null;
        nonInvestmentTransactionsGainCachedValue = null;
        numberOfPendingSharesCachedValue = null;
        numberOfForecastedSharesCachedValue = null;

        // These registrations cover every name that notifDetected dispatches. Events that arrive
        // carry the object that changed as their argument.
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_BULK_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_CHANGED");
    }

    /**
     * Filled on first call and then reused. Callers get the shared list itself, so changing it
     * changes every later result.
     */
    public static ArrayList<String> investmentHoldingTypes() {
        if (investmentHoldingTypes == null) {
            ArrayList<String> array = new ArrayList<>(
                    Arrays.asList(
                            kInvestmentHoldingTypeStock, kInvestmentHoldingTypeMutualFund, kInvestmentHoldingTypeBond, kInvestmentHoldingTypeCD,
                            kInvestmentHoldingTypeOption, kInvestmentHoldingTypeMoneyMarketFund, kInvestmentHoldingTypeOther, kInvestmentHoldingTypeRemic,
                            kInvestmentHoldingTypeFuture, kInvestmentHoldingTypeCommodity, kInvestmentHoldingTypeCurrency, kInvestmentHoldingTypeUnitInvestmentTrust,
                            kInvestmentHoldingTypeEmployeeStockOption, kInvestmentHoldingTypeInsuranceAnnuity, kInvestmentHoldingTypePreferredStock, kInvestmentHoldingTypeETF,
                            kInvestmentHoldingTypeWarrants));
            investmentHoldingTypes = array;
        }

        return investmentHoldingTypes;
    }

    /**
     * Returns the indices 0 to size-1 of the type list; with the 17 types listed this gives 0
     * through 16.
     */
    public static ArrayList<Integer> investmentHoldingTypesValues() {
        ArrayList<Integer> values = new ArrayList<>();
        for (int i = 0; i < investmentHoldingTypes().size(); i++) {
            values.add(i);
        }
        return values;
    }

    /**
     * Every instance schedules a task on a shared single-thread scheduler: first run after 15
     * seconds, then once an hour. The task holds the instance weakly and cancels itself once the
     * instance is gone. Each run is posted to the main looper because
     * recheckPricePerShareAvailableOnline returns early off the main thread.
     */
    private void startOnlineAvailabilityRecheckTimer() {
        // A one-element array lets the runnable reach the future that scheduleAtFixedRate returns
        // only after the runnable has been built. A tick that somehow ran before the assignment
        // would find null and skip the cancel.
        final ScheduledFuture<?>[] future = new ScheduledFuture<?>[1];
        Runnable runnable = createOnlineAvailabilityRecheckRunnable(new WeakReference<InvestmentHolding>(this), future);

        future[0] = onlineAvailabilityRecheckService.scheduleAtFixedRate(runnable, 15, ONLINE_AVAILABILITY_RECHECK_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * Kept static and given only a WeakReference, so the scheduled task does not hold a strong
     * reference to the holding and the holding can be collected.
     */
    private static Runnable createOnlineAvailabilityRecheckRunnable(final WeakReference<InvestmentHolding> holdingRef, final ScheduledFuture<?>[] future) {
        return new Runnable() {
            public void run() {
                // Once the holding is gone, cancel(false) stops later ticks without interrupting
                // one in progress, and this tick ends before posting anything.
                if (holdingRef.get() == null) {
                    if (future[0] != null) {
                        future[0].cancel(false);
                    }
                    return;
                }

                // The real check is posted to the main looper; the reference is read again there
                // because the holding can be collected between the tick and the post.
                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(new Runnable() {
                    public void run() {
                        InvestmentHolding investmentHolding = holdingRef.get();
                        // Skips holdings with no price or with a price whose magnitude is below
                        // 1e-8, which is treated as zero.
                        if (investmentHolding != null && investmentHolding.pricePerShare != null && Math.abs(investmentHolding.pricePerShare) >= 0.00000001) {
                            investmentHolding.recheckPricePerShareAvailableOnline();
                        }
                    }
                });
            }
        };
    }

    /**
     * Gain divided by the magnitude of the cost basis. Example: cost basis 1000, total price 1100
     * and non-investment gain 50 give (1100 - 1000 + 50) / 1000 = 0.15. A zero cost basis returns
     * 0.0 instead of dividing. Uses the full share count, not the display-mode split used by
     * gain().
     */
    public double changePercents() {
        double cb = this.costBasis();
        if (cb != 0)
            return this.gain(cb) / Math.abs(cb);
        return 0.0;
    }

    /**
     * Total price minus the given cost basis, plus the sum of matching deposits, withdrawals and
     * refunds.
     */
    private double gain(double costBasis) {
        return this.getTotalPrice() - costBasis + this.nonInvestmentTransactionsGain();
    }

    /**
     * Sums the amounts of the account's deposit, withdrawal and refund transactions that carry
     * this holding's symbol. The cache is set to 0.0 before the loop, so an account that does not
     * resolve yields a cached 0.0.
     */
    private Double nonInvestmentTransactionsGain() {
        if (nonInvestmentTransactionsGainCachedValue != null) {
            return nonInvestmentTransactionsGainCachedValue;
        } else {
            nonInvestmentTransactionsGainCachedValue = 0.0;

            Account account = this.getAccount();
            if (account != null) {
                for (Transaction t : account.transactionsHistory()) {
                    // Only transactions whose status has a bit in the account's balance display
                    // mode count, the same rule as the cost walks.
                    if ((t.getStatus() & this.getInvestmentAccount().getBalanceDisplayMode()) == 0) {
                        continue;
                    }
                    // Plain case-sensitive comparison; setSymbol stores this holding's symbol
                    // upper-cased, so a transaction symbol in other case will not match.
                    if (t.getInvestmentSymbol() != null && t.getInvestmentSymbol().equals(this.getSymbol()) &&
                            (t.getTransactionType().equals("WithdrawTransaction") || t.getTransactionType().equals("DepositTransaction") ||
                                    t.getTransactionType().equals("RefundTransaction"))) {
                        nonInvestmentTransactionsGainCachedValue = nonInvestmentTransactionsGainCachedValue + t.getAmount();

                    }
                }
            }

        }
        return nonInvestmentTransactionsGainCachedValue;
    }

    /**
     * Fetches the account's forecasted transactions, creates a holding for any forecast symbol the
     * account has none for yet, then returns only the forecasts whose symbol matches this holding.
     * Calling it can therefore add holdings to the account.
     */
    public List<TransactionDTO> forecastedTransactionsDTO() {
        List<TransactionDTO> forecasts = this.getInvestmentAccount().forecastedTransactionsDTO();

        for (Transaction t : forecasts) {
            if (t != null && t.getSymbol() != null && this.getInvestmentAccount() != null && t.getSymbol().length() > 0 && this.getInvestmentAccount().investmentHoldingForSymbol(t.getSymbol()) == null) {
                ObdeTraManager.sharedManager().createInvestmentHoldingForAccount(this.getInvestmentAccount(), t.getSymbol());
            }
        }

        List<TransactionDTO> res = new ArrayList<>();

        for (TransactionDTO t : forecasts) {
            if (ObdeTraManager.safeEquals(t.getSymbol(), this.getSymbol())) {
                res.add(t);
            }
        }

        return res;
    }

    /**
     * Each of these three getters runs a fresh database query on every call; none of them caches.
     */
    public ArrayList<Transaction> getInvestmentTransactions() {
        return DatabaseLayer.getSharedLayer().getTransactionsForInvestmentHolding(this);
    }

    public ArrayList<Transaction> getInvestmentExchangeToTransactions() {
        return DatabaseLayer.getSharedLayer().getExchangeTransactionsToInvestmentHolding(this);
    }

    public ArrayList<Transaction> getInvestmentExchangeFromTransactions() {
        return DatabaseLayer.getSharedLayer().getExchangeTransactionsFromInvestmentHolding(this);
    }

    /**
     * Returns the latest manual-price date on or before the given date, which is first cut to its
     * day and moved to UTC. Going by the sign tests, for keys Jan 1, Jan 5 and Jan 10 and a query
     * on Jan 7, Jan 5 is returned. Returns null when the map is null, empty, or holds only later
     * dates.
     */
    public Date manualHistoricalPastDateClosestToDate(final Date date) {
        final Date timeless = DateHelper.convertDateToUTC(DateHelper.timelessDateFromDate(date));

        Date closest = null;

        if (this.manualHistoricalPricesPerShare != null && this.manualHistoricalPricesPerShare.keySet().size() > 0) {
            for (Date ohlc : this.manualHistoricalPricesPerShare.keySet()) {
                // The first key on or before the date seeds the search. After that, a key replaces
                // it only if it is also on or before the date and no further from it.
                if (closest == null) {
                    if (DateHelper.timeIntervalSinceDate(ohlc, timeless) <= 0) {
                        closest = ohlc;
                    }
                } else {
                    if (DateHelper.timeIntervalSinceDate(timeless, ohlc) >= 0 && DateHelper.timeIntervalSinceDate(timeless, ohlc) <= DateHelper.timeIntervalSinceDate(timeless, closest)) {
                        closest = ohlc;
                    }
                }
            }
        }

        return closest;
    }

    public Double getPricePerShare() {
        return (this.pricePerShare == null) ? 0.0 : this.pricePerShare;
    }

    public Double getNumberOfShares() {
        return (this.numberOfShares == null) ? 0.0 : this.numberOfShares;
    }

    /**
     * Returns 0.0 if either field is null; otherwise shares times price.
     */
    public Double getTotalPrice() {
        return (this.numberOfShares == null || this.pricePerShare == null) ? 0.0 : this.numberOfShares * this.pricePerShare;
    }

    public Double getTotalClearedPrice() {
        return (this.pricePerShare == null) ? 0.0 : this.getNumberOfShares() * this.pricePerShare;
    }

    /**
     * Uses the pending share count, which may query the database and fill its cache.
     */
    public Double getTotalPendingPrice() {
        return (this.pricePerShare == null) ? 0.0 : this.getNumberOfPendingShares() * this.pricePerShare;
    }

    public Double getTotalForecastedPrice() {
        return (this.pricePerShare == null) ? 0.0 : this.getNumberOfForecastedShares() * this.pricePerShare;
    }

    /**
     * Values the pending share counts of direct, exchange-from and exchange-to transactions at the
     * current price, adding each count as stored. It returns 0.0 at once for a null or zero price
     * and is not cached.
     */
    public Double getPendingTransactionsSharesPrice() {
        if (this.pricePerShare == null || this.pricePerShare == 0) return 0.0;

        Double res = 0.0;

        ArrayList<Transaction> transactions = this.getInvestmentTransactions();
        if (transactions != null) {
            for (Transaction t : transactions) {
                if (t.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
                    res = res + t.getNumberOfShares() * this.pricePerShare;
                }
            }
        }

        ArrayList<Transaction> transactionsFrom = this.getInvestmentExchangeFromTransactions();
        if (transactionsFrom != null) {
            for (Transaction t : transactionsFrom) {
                if (t.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
                    res = res + t.getFromNumberOfShares() * this.pricePerShare;
                }
            }
        }

        ArrayList<Transaction> transactionsTo = this.getInvestmentExchangeToTransactions();
        if (transactionsTo != null) {
            for (Transaction t : transactionsTo) {
                if (t.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
                    res = res + t.getToNumberOfShares() * this.pricePerShare;
                }
            }
        }

        return res;
    }

    /**
     * Sum of the share counts of this holding's forecasted transactions, cached until an
     * invalidation. Computing it goes through forecastedTransactionsDTO and can create holdings
     * for other symbols.
     */
    public Double getNumberOfForecastedShares() {
        if (this.numberOfForecastedSharesCachedValue != null) {
            return this.numberOfForecastedSharesCachedValue;
        } else {
            Double res = 0.0;

            for (TransactionDTO t : this.forecastedTransactionsDTO()) {
                res = res + t.getNumberOfShares();
            }

            if (this.numberOfForecastedSharesCachedValue == null || this.numberOfForecastedSharesCachedValue.doubleValue() != res.doubleValue()) {
                this.numberOfForecastedSharesCachedValue = res;
            }

            return this.numberOfForecastedSharesCachedValue;
        }
    }

    /**
     * Net pending shares. Pending sells subtract; pending buys and any other direct type add;
     * exchange legs add their stored from or to counts. Example: a pending buy of 10 and a pending
     * sell of 4 give 6. Accounts that are neither forex nor investment return 0.0 without touching
     * the cache.
     */
    public Double getNumberOfPendingShares() {
        if (this.getAccount() == null || this.getAccount().getAccountType() == null || (!this.getAccount().isForexAccount() && !this.getAccount().isInvestmentAccount())) {
            return 0.0;
        }

        if (this.numberOfPendingSharesCachedValue != null) {
            return this.numberOfPendingSharesCachedValue;
        } else {
            Double res = 0.0;

            ArrayList<Transaction> transactions = this.getInvestmentTransactions();
            if (transactions != null) {
                for (Transaction t : transactions) {
                    if (t.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
                        if (t.getTransactionType().equals("InvestmentSellTransaction")) {
                            res = res - t.getNumberOfShares();

                        } else {
                            res = res + t.getNumberOfShares();
                        }
                    }
                }
            }

            ArrayList<Transaction> transactionsFrom = this.getInvestmentExchangeFromTransactions();
            if (transactionsFrom != null) {
                for (Transaction t : transactionsFrom) {
                    if (t.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
                        res = res + t.getFromNumberOfShares();
                    }
                }
            }

            ArrayList<Transaction> transactionsTo = this.getInvestmentExchangeToTransactions();
            if (transactionsTo != null) {
                for (Transaction t : transactionsTo) {
                    if (t.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
                        res = res + t.getToNumberOfShares();
                    }
                }
            }

            if (this.numberOfPendingSharesCachedValue == null || this.numberOfPendingSharesCachedValue.doubleValue() != res) {
                this.numberOfPendingSharesCachedValue = res;
            }

            return this.numberOfPendingSharesCachedValue;
        }
    }

    /**
     * Average-cost walk over every transaction touching this holding, oldest first. A transaction
     * that appears in more than one list is counted once, as far as Transaction equality allows.
     * Example: +100 units for 120 starts from zero, so price = |120/100| × 100 = 120. Then -40
     * units shrinks the long side at the average 1.2, giving 120 - 48 = 72.
     */
    private Double costBasisForex() {
        double price = 0.0;
        double numberOfShares = 0.0;

        List<Transaction> transactions = this.getInvestmentTransactions();
        ArrayList<Transaction> transactionsFrom = this.getInvestmentExchangeFromTransactions();
        ArrayList<Transaction> transactionsTo = this.getInvestmentExchangeToTransactions();

        // The size given here is only an initial capacity; the set grows as the other lists are
        // added.
        Set<Transaction> allTransactions = new HashSet<>(transactions.size() * 2);
        allTransactions.addAll(transactions);
        allTransactions.addAll(transactionsFrom);
        allTransactions.addAll(transactionsTo);

        List<Transaction> sortedTransactions = ArrayHelper.sortTransactionArray(allTransactions, "date", true);
        for (Transaction t : sortedTransactions) {
            // Only transactions whose status has a bit in the account's balance display mode
            // take part, as in costBasisInvestment.
            if ((t.getStatus() & this.getInvestmentAccount().getBalanceDisplayMode()) == 0) {
                continue;
            }

            double sharesDelta;
            double priceDelta;

            // 128: currency exchange transaction
            if (t.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeInvestmentExchange) {
                // For an exchange, the leg whose holding id matches this holding supplies the
                // share and amount deltas; an exchange naming this holding on neither leg is
                // skipped.
                if (t.getFromInvestmentHoldingId() != null && t.getFromInvestmentHoldingId().longValue() == this.getId()) {
                    sharesDelta = t.getFromNumberOfShares();
                    priceDelta = t.getFromAmount();
                } else if (t.getToInvestmentHoldingId() != null && t.getToInvestmentHoldingId().longValue() == this.getId()) {
                    sharesDelta = t.getToNumberOfShares();
                    priceDelta = t.getToAmount();
                } else {
                    continue;
                }
            } else {
                sharesDelta = t.getNumberOfShares();
                priceDelta = t.getAmount();
            }

            // The average is taken before this transaction is applied, so reductions are priced at
            // the cost held so far.
            double currentAverageUnitPrice = (numberOfShares == 0) ? 0 : price / numberOfShares;

            double resultingNumberOfShares = numberOfShares + sharesDelta;
            // A position that lands exactly on zero drops all its cost.
            if (resultingNumberOfShares == 0) {
                price = 0;
            } else if (numberOfShares >= 0 && resultingNumberOfShares <= 0 || numberOfShares <= 0 && resultingNumberOfShares >= 0) {
                double forexRate = 0.0;

                if (sharesDelta != 0.0) {
                    forexRate = priceDelta / sharesDelta;
                }

                price = Math.abs(forexRate) * resultingNumberOfShares;
            } else if (numberOfShares >= 0) {
                if (resultingNumberOfShares > numberOfShares) {
                    price += priceDelta;
                } else {
                    price += sharesDelta * currentAverageUnitPrice;
                }

            } else {
                if (resultingNumberOfShares < numberOfShares) {
                    price += priceDelta;
                } else {
                    price += sharesDelta * currentAverageUnitPrice;
                }
            }
            numberOfShares = resultingNumberOfShares;
        }

        price = price + this.costBasisOfMissingOBShares;

        return price;
    }

    /**
     * Returns the cached basis if present; otherwise it picks the walk by investmentObjectType and
     * stores the result until the next invalidation.
     */
    public Double costBasis() {
        if (this.costBasisCachedValue != null) {
            return this.costBasisCachedValue;
        } else {
            Double res = 0.0;

            if (this.investmentObjectType == 1) {
                res = this.costBasisForex();
            } else{
                res = this.costBasisInvestment();
            }

            if (this.costBasisCachedValue == null || this.costBasisCachedValue.doubleValue() != res) {
                this.costBasisCachedValue = res;
            }

            return this.costBasisCachedValue;
        }
    }

    /**
     * Average-cost walk over direct buy and sell transactions whose status matches the display
     * mode. Example: buy 10 at 5 from zero takes the crossing branch, giving cost 50; sell 4 at 7
     * leaves 6 shares at cost 50 - 4 × 5 = 30. Types other than buy and sell leave both counters
     * unchanged, because resultingNumberOfShares still equals numberOfShares from the previous
     * step.
     */
    public double costBasisInvestment(){
        Set<Transaction> transactions = new HashSet();
        for(Transaction t : this.getInvestmentTransactions()){
            transactions.add(t);
        }

        double totalCost = 0;
        double resultingNumberOfShares = 0;
        double numberOfShares = 0;
        List<Transaction> sortedTransactions = ArrayHelper.sortTransactionArray(transactions, "date", true);
        for (Transaction t : sortedTransactions) {
            if ((t.getStatus() & getInvestmentAccount().getBalanceDisplayMode()) == 0) {
                continue;
            }

            // Average cost per share before this transaction; 0 when flat, so nothing divides by
            // zero.
            double currentAverageUnitPrice = (numberOfShares == 0) ? 0 : totalCost / numberOfShares;

            if (t.getTransactionType().equals("InvestmentBuyTransaction")) {
                resultingNumberOfShares = numberOfShares + t.getNumberOfShares();

                if (resultingNumberOfShares == 0) {
                    totalCost = 0.0;
                } else if ((numberOfShares >= 0 && resultingNumberOfShares <= 0) || (numberOfShares <= 0 && resultingNumberOfShares >= 0)) {
                    totalCost = resultingNumberOfShares * t.getPricePerShare();
                } else if (numberOfShares < 0) {
                    if (resultingNumberOfShares < numberOfShares) {
                        totalCost = totalCost - (t.getNumberOfShares() * t.getPricePerShare());
                    } else {
                        totalCost = totalCost + (t.getNumberOfShares() * currentAverageUnitPrice);
                    }
                } else {
                    if (resultingNumberOfShares > numberOfShares) {
                        totalCost = totalCost + (t.getNumberOfShares() * t.getPricePerShare());
                    } else {
                        totalCost = totalCost - (t.getNumberOfShares() * currentAverageUnitPrice);
                    }
                }

            } else if (t.getTransactionType().equals("InvestmentSellTransaction")) {
                // A sell lowers the count by its share number, using the same zero, crossing and
                // average-cost rules as a buy with the signs flipped.
                resultingNumberOfShares = numberOfShares - t.getNumberOfShares();

                if (resultingNumberOfShares == 0) {
                    totalCost = 0.0;
                } else if ((numberOfShares >= 0 && resultingNumberOfShares <= 0) || (numberOfShares <= 0 && resultingNumberOfShares >= 0)) {
                    totalCost = resultingNumberOfShares * t.getPricePerShare();
                } else if (numberOfShares <= 0) {
                    if (resultingNumberOfShares < numberOfShares) {
                        totalCost = totalCost - (t.getNumberOfShares() * t.getPricePerShare());
                    } else {
                        totalCost = totalCost + (t.getNumberOfShares() * currentAverageUnitPrice);
                    }
                } else {
                    if (resultingNumberOfShares < numberOfShares) {
                        totalCost = totalCost - (t.getNumberOfShares() * currentAverageUnitPrice);
                    } else {
                        totalCost = totalCost + (t.getNumberOfShares() * t.getPricePerShare());
                    }
                }
            }
            numberOfShares = resultingNumberOfShares;
        }

        // balance display mode bits: 2 = cleared, 1 = pending, 4 = forecasted
        double clearedShares = 0.0;
        if ((this.getInvestmentAccount().getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared) != 0) {
            clearedShares = clearedShares + numberOfShares;
        }

        double pendingShares = 0.0;
        if ((this.getInvestmentAccount().getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModePending) != 0) {
            pendingShares = pendingShares + this.getNumberOfPendingShares();
        }

        double forecastedShares = 0.0;
        if ((this.getInvestmentAccount().getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0) {
            forecastedShares = forecastedShares + this.getNumberOfForecastedShares();
        }

        double res;
        //checking for real account transactions which consumed all shares
        if (Math.abs(numberOfShares - (clearedShares + pendingShares + forecastedShares)) < 0.0000001) {
            res = totalCost;
            res += this.costBasisOfMissingOBShares;
            //be caution of division by zero
        } else if (numberOfShares != 0) {
            res = totalCost * (clearedShares + pendingShares + forecastedShares) / numberOfShares;
            res += this.costBasisOfMissingOBShares;
        } else {
            res = 0.0;
            res += this.costBasisOfMissingOBShares;
        }

        return res;
    }

    /**
     * Clears all four caches; the next getter call recomputes from the database.
     */
    public void invalidateCaches() {
        this.costBasisCachedValue = null;
        this.nonInvestmentTransactionsGainCachedValue = null;
        this.numberOfPendingSharesCachedValue = null;
        this.numberOfForecastedSharesCachedValue = null;
    }

    /**
     * Values the cleared, pending and forecasted shares shown by the display mode at the current
     * price, then subtracts the cost basis and adds non-investment gain. Example: mode with
     * cleared and pending, 10 shares, 2 pending, price 5 gives 50 + 10 = 60; with cost 40 and no
     * other gain the result is 20.
     */
    public double gain() {
        double clearedPrice = 0;
        if ((this.getInvestmentAccount().getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared) != 0) {
            clearedPrice = clearedPrice + this.getTotalClearedPrice();
        }

        double pendingPrice = 0;
        if ((this.getInvestmentAccount().getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModePending) != 0) {
            pendingPrice = pendingPrice + this.getTotalPendingPrice();
        }

        double forecastedPrice = 0;
        if ((this.getInvestmentAccount().getBalanceDisplayMode() & Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0) {
            forecastedPrice = forecastedPrice + this.getTotalForecastedPrice();
        }

        return clearedPrice + pendingPrice + forecastedPrice - this.costBasis() + this.nonInvestmentTransactionsGain();
    }

    /**
     * False only when historical prices are online, consistency is stored as true, and there are
     * at most 10 manual prices; a missing consistency entry counts as permission.
     */
    public boolean allowPricePerShareManualUpdate() {
        return this.isHistoricalPricesPerShareAvailableOnline() == false || this.isHistoricalPricesPerShareConsistent() == null || this.isHistoricalPricesPerShareConsistent() != true || (this.manualHistoricalPricesPerShare != null && this.manualHistoricalPricesPerShare.size() > 10);
    }

    /**
     * Read from the "MW_PREFFS" preferences under a key built from the GID; false when no context
     * is available or the key was never written.
     */
    private boolean isHistoricalPricesPerShareAvailableOnline() {
        boolean res = false;

        String userKey = "isHistoricalPricesPerShareAvailableOnline-" + this.GID;

        if (AppDelegate.getContext() != null) {
            SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
            res = preferences.getBoolean(userKey, false);
        }

        return res;
    }

    public boolean isPricePerShareAvailableOnline() {
        return this.isPricePerShareAvailableOnline;
    }

    public void setIsPricePerShareAvailableOnline(boolean isPricePerShareAvailableOnline) {
        this.isPricePerShareAvailableOnline = isPricePerShareAvailableOnline;
    }

    private void setIsHistoricalPricesPerShareAvailableOnline(boolean isHistoricalPricesPerShareAvailableOnline) {
        if (AppDelegate.getContext() == null) return;

        // The old value is read before writing. apply() updates the in-memory preferences at once,
        // so the re-read below sees the new value and a notification goes out only on a real
        // change.
        boolean currentValue = this.isHistoricalPricesPerShareAvailableOnline();

        String userKey = "isHistoricalPricesPerShareAvailableOnline-" + this.GID;
        SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        preferences.edit().putBoolean(userKey, isHistoricalPricesPerShareAvailableOnline).apply();

        if (currentValue != this.isHistoricalPricesPerShareAvailableOnline()) {
            notifyAllowPricePerShareManualUpdate();
        }
    }

    /**
     * Tri-state: null means never recorded or no context, which allowPricePerShareManualUpdate
     * treats as allowing manual updates.
     */
    public Boolean isHistoricalPricesPerShareConsistent() {
        Boolean res = null;

        String userKey = "isHistoricalPricesPerShareConsistent-" + this.GID;

        if (AppDelegate.getContext() != null) {
            SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);

            if (preferences.contains(userKey)) {
                res = preferences.getBoolean(userKey, false);
            }
        }

        return res;
    }

    private void setIsHistoricalPricesPerShareConsistent(boolean isHistoricalPricesPerShareConsistent) {
        if (AppDelegate.getContext() == null) return;

        Boolean currentValue = this.isHistoricalPricesPerShareConsistent();

        String userKey = "isHistoricalPricesPerShareConsistent-" + this.GID;
        SharedPreferences preferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        preferences.edit().putBoolean(userKey, isHistoricalPricesPerShareConsistent).apply();

        // Going from no entry (null) to any stored value also counts as a change and notifies.
        if (currentValue != this.isHistoricalPricesPerShareConsistent()) {
            notifyAllowPricePerShareManualUpdate();
        }
    }

    /**
     * True only for a non-empty history that is dense over the past year and in date order. Dense
     * means the days within one year of now number at least half the day span between the first
     * and last of them. Example: 200 such dates spanning 365 days pass, since 200 ≥ 182.5. Then
     * every date must be no earlier than the one before it.
     */
    private boolean isStocksHistoryConsistent(List<InvestmentObjectInfo> stocksHistory) {
        boolean res = false;

        if (stocksHistory != null && !stocksHistory.isEmpty()) {
            List<Date> originalDatesArray = new ArrayList<>();
            for (InvestmentObjectInfo info : stocksHistory) {
                Date d = DateHelper.timelessDateFromDate(info.getDate());
                originalDatesArray.add(d);
            }

            List<Date> datesArray = new ArrayList<>(originalDatesArray);
            // Null dates are dropped before counting and ordering, so they neither count toward
            // density nor break the order check.
            datesArray.removeAll(Collections.singletonList(null));

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -1);
            Date minDate = cal.getTime();

            List<Date> lastYearDates = new ArrayList<>();
            for (Date timelessDate : datesArray) {
                if (DateHelper.isDateLaterOrSameAsDate(timelessDate, minDate)) {
                    lastYearDates.add(timelessDate);
                }
            }

            Date lastYearMinDate = lastYearDates.isEmpty() ? null : lastYearDates.get(0);
            Date lastYearMaxDate = lastYearDates.isEmpty() ? null : lastYearDates.get(lastYearDates.size() - 1);

            int datesInterval = DateHelper.daysBetweenDate(lastYearMaxDate, lastYearMinDate);

            if (lastYearDates.size() >= datesInterval * 0.5) {
                res = true;
                // Any date earlier than its predecessor marks the history inconsistent and stops
                // the scan.
                for (int i = 0; i < datesArray.size() - 1 && i != stocksHistory.size() - 1; i++) {
                    Date firstDate = datesArray.get(i);
                    Date secondDate = datesArray.get(i + 1);

                    if (firstDate != null && DateHelper.isDateEarlierThanDate(secondDate, firstDate)) {
                        res = false;
                        break;
                    }
                }
            }
        }

        return res;
    }

    public HashMap<Date, Double> getManualHistoricalPricesPerShare() {
        return this.manualHistoricalPricesPerShare;
    }

    /**
     * Notifies when the map goes from null to non-null or back, or when its size moves from below
     * 10 to above 10 or back. Example: 9 to 11 notifies, while 11 to 12 does not.
     */
    public void setManualHistoricalPricesPerShare(HashMap<Date, Double> manualHistoricalPricesPerShare) {
        int oldSize = 0;
        if (this.manualHistoricalPricesPerShare != null) {
            oldSize = this.manualHistoricalPricesPerShare.size();
        }

        int newSize = 0;
        if (manualHistoricalPricesPerShare != null) {
            newSize = manualHistoricalPricesPerShare.size();
        }

        boolean shouldNotify = (this.manualHistoricalPricesPerShare == null && manualHistoricalPricesPerShare != null) ||
                (this.manualHistoricalPricesPerShare != null && manualHistoricalPricesPerShare == null) ||
                (oldSize < 10 && newSize > 10) ||
                (oldSize > 10 && newSize < 10);

        this.manualHistoricalPricesPerShare = manualHistoricalPricesPerShare;

        if (shouldNotify) {
            notifyAllowPricePerShareManualUpdate();
        }
    }

    /**
     * Posted with this holding as the object, so listeners can tell which holding's permission may
     * have changed.
     */
    private void notifyAllowPricePerShareManualUpdate() {
        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED_ALLOW_PRICE_PER_SHARE_MANUAL_UPDATE", this);
    }

    /**
     * Runs only on the main thread, for a holding with an id, a symbol and a resolvable context.
     * It checks the latest quote first, then historical prices, persisting after each answer. Each
     * key is checked at most once an hour, with the time shared through the rates helper.
     */
    public void recheckPricePerShareAvailableOnline() {
        if (symbol == null || symbol.length() == 0 || getId() == null) {
            return;
        }

        if (AppDelegate.getContext() == null) {
            return;
        }

        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            return;
        }

        // The throttle key combines id and symbol: for id 42 and symbol ABC it is "42-ABC", so a
        // symbol change gets its own hourly slot.
        String key = String.format("%s-%s", getId().toString(), symbol);
        final InvestmentsRatesHelper stocksHelper = InvestmentsRatesHelper.getDefaultHelper();

        Date lastCheckTime = null;

        if (stocksHelper.getInvestmentHoldingsPricesPerShareCheckedTime().containsKey(key)) {
            lastCheckTime = stocksHelper.getInvestmentHoldingsPricesPerShareCheckedTime().get(key);
        }

        // The check time is stored before any asynchronous work starts, so another tick within the
        // hour returns at once instead of starting a second lookup.
        if (lastCheckTime == null || DateHelper.isInPastMoreThan(lastCheckTime, ONLINE_AVAILABILITY_RECHECK_TIMEOUT * 1000)) {
            stocksHelper.getInvestmentHoldingsPricesPerShareCheckedTime().put(key, new Date());

            // An account that does not resolve ends the check after the time was recorded, so it
            // is not retried within the hour.
            final Account account = this.getAccount();
            if (account == null) {
                return;
            }

            // Second stage, run after the quote check. A cached history whose last entry is under
            // an hour old is used directly; otherwise the history is fetched and both preference
            // flags are written on the main thread.
            final CompleteBlock checkHistoricalDataAvailability = new CompleteBlock() {
                public void complete(Object arg1) {
                    InvestmentObjectInfo stocksHistoryLastValue = null;
                    List<InvestmentObjectInfo> stocksHistory = stocksHelper.getStocksInfoHistoryFromCache(symbol, investmentObjectType);

                    if (stocksHistory.size() > 0) {
                        stocksHistoryLastValue = stocksHistory.get(stocksHistory.size() - 1);
                    }

                    if (stocksHistoryLastValue != null && !DateHelper.isInPastMoreThan(stocksHistoryLastValue.getDate(), ONLINE_AVAILABILITY_RECHECK_TIMEOUT * 1000)) {
                        InvestmentHolding.this.setIsHistoricalPricesPerShareAvailableOnline(true);
                        InvestmentHolding.this.setIsHistoricalPricesPerShareConsistent(isStocksHistoryConsistent(stocksHistory));

                        DatabaseLayer.getSharedLayer().updateEntity(InvestmentHolding.this);
                    } else {
                        // The fetch callback posts to the main looper before touching preferences
                        // or the database, whichever thread delivers it.
                        stocksHelper.getStocksInfoHistoryWithSymbol(symbol, investmentObjectType, account.getCurrencyName(), new CompleteBlock<List<InvestmentObjectInfo>>() {
                            public void complete(final List<InvestmentObjectInfo> stocksHistoryArray) {
                                Handler handler = new Handler(Looper.getMainLooper());

                                handler.post(new Runnable() {
                                    public void run() {
                                        InvestmentHolding.this.setIsHistoricalPricesPerShareAvailableOnline(stocksHistoryArray != null && stocksHistoryArray.size() > 0);
                                        InvestmentHolding.this.setIsHistoricalPricesPerShareConsistent(isStocksHistoryConsistent(stocksHistoryArray));

                                        DatabaseLayer.getSharedLayer().updateEntity(InvestmentHolding.this);
                                    }
                                });
                            }
                        });
                    }
                }
            };

            // First stage: a cached quote dated within the hour counts as online without a network
            // call; otherwise a fetch decides, and a null result means not online.
            InvestmentObjectInfo stocksInfoLatestValue = stocksHelper.getStockInfoFromCache(symbol, investmentObjectType, account.getCurrencyName());

            if (stocksInfoLatestValue != null && stocksInfoLatestValue.getDate() != null && !DateHelper.isInPastMoreThan(stocksInfoLatestValue.getDate(), ONLINE_AVAILABILITY_RECHECK_TIMEOUT * 1000)) {
                InvestmentHolding.this.setIsPricePerShareAvailableOnline(true);

                DatabaseLayer.getSharedLayer().updateEntity(InvestmentHolding.this);

                checkHistoricalDataAvailability.complete(null);
            } else {
                stocksHelper.getStockInfoWithSymbol(symbol, investmentObjectType, account.getCurrencyName(), new CompleteBlock<InvestmentObjectInfo>() {
                    public void complete(final InvestmentObjectInfo stocksInfo) {
                        Handler handler = new Handler(Looper.getMainLooper());

                        handler.post(new Runnable() {
                            public void run() {
                                InvestmentHolding.this.setIsPricePerShareAvailableOnline(stocksInfo != null);
                                DatabaseLayer.getSharedLayer().updateEntity(InvestmentHolding.this);
                                checkHistoricalDataAvailability.complete(null);
                            }
                        });
                    }
                });
            }
        }
    }

    public void setFromOnlineBanking(Boolean isFromOnlineBanking) {
        this.isFromOnlineBanking = isFromOnlineBanking;
    }

    /**
     * Stores the symbol upper-cased in the default locale. It rechecks online availability only
     * when both old and new symbols are non-null and differ after upper-casing, so the first
     * assignment does not trigger a check.
     */
    public void setSymbol(String symbol) {
        if (symbol != null && this.symbol != null && !this.symbol.equals(symbol.toUpperCase(Locale.getDefault()))) {
            this.symbol = symbol.toUpperCase(Locale.getDefault());
            this.recheckPricePerShareAvailableOnline();
        } else {
            this.symbol = (symbol != null) ? symbol.toUpperCase(Locale.getDefault()) : null;
        }
    }

    /**
     * Neither share setter clears the caches; values derived from them are refreshed through
     * invalidateCaches or the event handlers.
     */
    public void setNumberOfShares(Double numberOfShares) {
        this.numberOfShares = numberOfShares;
    }

    public void setPricePerShare(Double pricePerShare) {
        this.pricePerShare = pricePerShare;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Each call queries the database by id, so the account is never held here; a null id passes
     * straight to the lookup.
     */
    public Account getAccount() {
        return DatabaseLayer.getSharedLayer().getAccountById(this.investmentAccountId);
    }

    public Account getInvestmentAccount() {
        return this.getAccount();
    }

    /**
     * Keeps only the account's id; a null account clears it.
     */
    public void setInvestmentAccount(Account investmentAccount) {
        if (investmentAccount != null) {
            this.investmentAccountId = investmentAccount.getId();
        } else {
            this.investmentAccountId = null;
        }
    }

    public String getCurrencyName() {
        return this.getInvestmentAccount().getCurrencyName();
    }

    public int getInvestmentObjectType() {
        return this.investmentObjectType;
    }

    public void setInvestmentObjectType(int investmentObjectType) {
        this.investmentObjectType = investmentObjectType;
    }

    public String getHoldingType() {
        return holdingType;
    }

    public void setHoldingType(String holdingType) {
        this.holdingType = holdingType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public double getCostBasisOfMissingOBShares() {
        return costBasisOfMissingOBShares;
    }

    /**
     * Clears the cost cache and recomputes at once, because both walks add this value to their
     * results.
     */
    public void setCostBasisOfMissingOBShares(double costBasisOfMissingOBShares) {
        this.costBasisOfMissingOBShares = costBasisOfMissingOBShares;

        this.costBasisCachedValue = null;
        this.costBasis();
    }

    public Long getInvestmentAccountId() {
        return investmentAccountId;
    }

    public void setInvestmentAccountId(Long investmentAccountId) {
        this.investmentAccountId = investmentAccountId;
    }

    public String getCusip() {
        return cusip;
    }

    public void setCusip(String cusip) {
        this.cusip = cusip;
    }

    public String getAssetClass() {
        return assetClass;
    }

    public void setAssetClass(String assetClass) {
        this.assetClass = assetClass;
    }

    public Boolean isFromOnlineBanking() {
        return isFromOnlineBanking;
    }

    @Override
    public String entityName() {
        return "InvestmentHolding";
    }

    @Override
    public String toString() {
        // Includes the account, which triggers a database lookup each time the text is built.
        return this.symbol + " ;#shares: " + this.numberOfShares + "; price/share: " + this.pricePerShare + "; account: " + this.getAccount();
    }

    /**
     * The argument is cast to Account without a check, and the caches are cleared only when it is
     * this holding's account.
     */
    private void onAccountChanged(Object object) {
        Account account = (Account) object;

        if (account.getId().equals(this.getInvestmentAccountId())) {
            this.invalidateCaches();
        }
    }

    /**
     * Handles a transaction in this holding's account, or one with no account carrying this
     * symbol. Investment transactions clear only the cost basis; other transactions clear the
     * non-investment gain, and in a forex account the cost basis too. Pending and forecasted
     * counts are cleared in every matching case.
     */
    private void onTransactionChanged(Object object) {
        if (object instanceof Transaction) {
            Transaction transaction = (Transaction) object;
            Account transactionAccount = transaction.getAccount();

            if ((transactionAccount != null && transactionAccount.getId().longValue() == this.investmentAccountId) || (transactionAccount == null && transaction.getInvestmentSymbol() != null && transaction.getInvestmentSymbol().equals(this.getSymbol()))) {
                if (transaction.isInvestmentTransaction()) {
                    costBasisCachedValue = null;
                } else {
                    if (transactionAccount != null && transactionAccount.isForexAccount()) {
                        costBasisCachedValue = null;
                        nonInvestmentTransactionsGainCachedValue = null;
                    } else {
                        nonInvestmentTransactionsGainCachedValue = null;
                    }
                }
                numberOfPendingSharesCachedValue = null;
                numberOfForecastedSharesCachedValue = null;
            }

            // Runs for every transaction event, matching or not; these calls refill any empty
            // caches right away so later reads are served from them.
            changePercents();
            this.getNumberOfPendingShares();
        }
    }

    /**
     * The argument is not inspected, so every cache is cleared before the values are rebuilt.
     */
    private void onTransactionBulkChanged(Object object) {
        this.invalidateCaches();
        changePercents();
        this.getNumberOfPendingShares();
    }

    /**
     * Clears the caches only when the changed holding equals this one, yet rebuilds the cached
     * values on every holding event.
     */
    private void onHoldingChanged(Object object) {
        InvestmentHolding holding = (InvestmentHolding) object;

        if (holding.equals(this)) {
            this.invalidateCaches();
        }
        changePercents();
        this.getNumberOfPendingShares();
    }

    @Override
    public void notifDetected(String name, Object arg, Object object) {
        if (name.equals("MWM_EVENT_ACCOUNT_CHANGED")) {
            onAccountChanged(arg);
        } else if (name.equals("MWM_EVENT_TRANSACTION_CREATED") || name.equals("MWM_EVENT_TRANSACTION_DELETED") || name.equals("MWM_EVENT_TRANSACTION_CHANGED")) {
            onTransactionChanged(arg);
        } else if (name.equals("MWM_EVENT_TRANSACTION_BULK_DELETED")) {
            onTransactionBulkChanged(arg);
        } else if (name.equals("MWM_EVENT_INVESTMENT_HOLDING_CHANGED")) {
            onHoldingChanged(arg);
        }
    }

    @Override
    public int syncObjectType() {
        return 19;
    }

    @Override
    public String objectDataXML() {
        StringBuilder objectDataString = new StringBuilder();
        objectDataString.append(String.format(Locale.US, "<objectData objectGID='%s' accountGID='%s' symbol='%s' investmentObjectType='%s' " +
                        "assetClass='%s' holdingType='%s' cusip='%s' desc='%s' numberOfShares='%s' pricePerShare='%s' costBasisOfMissingOBShares='%s' isFromOnlineBanking='%s' isPricePerShareAvailableOnline='%s'>",
                xmlValue(this.GID), xmlValue(this.getAccount().getGID()), xmlValue(this.symbol), xmlValue(this.investmentObjectType), xmlValue(this.assetClass),
                xmlValue(this.holdingType), xmlValue(this.cusip), xmlValue(this.desc), xmlValue(this.numberOfShares), xmlValue(this.pricePerShare), xmlValue(this.costBasisOfMissingOBShares), xmlValue(this.isFromOnlineBanking), xmlValue(this.isPricePerShareAvailableOnline)));

        if (this.manualHistoricalPricesPerShare != null && this.manualHistoricalPricesPerShare.size() > 0) {
            objectDataString.append("<manualHistoricalPricesPerShare>");

            for (Date date : this.manualHistoricalPricesPerShare.keySet()) {
                Double price = this.manualHistoricalPricesPerShare.get(date);
                objectDataString.append(String.format(Locale.US, "<pricePerShare date='%s' price='%s'/>", xmlValue(date), xmlValue(price)));
            }

            objectDataString.append("</manualHistoricalPricesPerShare>");
        }

        objectDataString.append("</objectData>");

        return objectDataString.toString();
    }

    /**
     * Java-serializes the manual price map, and a null map is written as a null object. On an
     * IOException it logs and returns whatever bytes were written, possibly none.
     */
    public byte[] getManualHistoricalPricesPerShareAsBlob() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(this.manualHistoricalPricesPerShare);
        } catch (IOException e) {
            Log.e(TAG, "getManualHistoricalPricesPerShareAsBlob: " + e.getMessage());
        }

        return bos.toByteArray();
    }

    /**
     * Restores the map from a serialized blob. Any failure, including a wrong type, is logged and
     * leaves the current map unchanged.
     */
    public void setManualHistoricalPricesPerShare(byte[] manualHistoricalPricesPerShareBlobData) {
        ByteArrayInputStream bis = new ByteArrayInputStream(manualHistoricalPricesPerShareBlobData);
        try {
            ObjectInput in = new ObjectInputStream(bis);

            Object o = in.readObject();
            this.manualHistoricalPricesPerShare = (HashMap<Date, Double>) o;
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    /**
     * Defaults to grouping transactions by status.
     */
    public Double runningBalanceForDate(Date date) {
        return runningBalanceForDate(date, true);
    }

    /**
     * Finds the latest transaction on or before the date among those shown by the display mode,
     * and asks TransactionsBalanceResults for the balance at it. Example: transactions on Jan 1,
     * Jan 10 and Jan 20 with a query date of Jan 15 pick Jan 10, because the scan stops at the
     * first later transaction.
     */
    public Double runningBalanceForDate(Date date, boolean groupByStatus) {

        // Each getter call runs its query again, so the three lists are fetched twice: once for
        // sizing and once for filling.
        List<Transaction> transactions = new ArrayList<>(this.getInvestmentTransactions().size() + this.getInvestmentExchangeFromTransactions().size() + this.getInvestmentExchangeToTransactions().size());

        transactions.addAll(this.getInvestmentTransactions());
        transactions.addAll(this.getInvestmentExchangeFromTransactions());
        transactions.addAll(this.getInvestmentExchangeToTransactions());

        ArrayList<Transaction> filteredTransactions = new ArrayList<>();

        for (Transaction t : transactions) {
            if ((t.getStatus() & this.getInvestmentAccount().getBalanceDisplayMode()) != 0) {
                filteredTransactions.add(t);
            }
        }

        Collections.sort(filteredTransactions, Transaction.sortTransactionsByDate);

        Transaction nearestBalanceTransaction = null;
        long p = Long.MAX_VALUE;

        for (int i = 0; i < filteredTransactions.size(); i++) {
            Transaction t = filteredTransactions.get(i);

            long timeInterval = DateHelper.timeIntervalSinceDate(date, t.getDate());

            // An exact date match wins at once. Because the list is in date order, the first later
            // transaction ends the search, and equal gaps keep the later of two entries.
            if (timeInterval == 0) {
                nearestBalanceTransaction = t;
                break;
            } else if (timeInterval < 0) {
                break;
            } else if (timeInterval > 0 && timeInterval <= p) {
                nearestBalanceTransaction = t;
                p = timeInterval;
            }
        }

        if (nearestBalanceTransaction != null) {
            TransactionsBalanceResults transactionsBalanceResults = TransactionsBalanceResults.createWithAccountAndInvestmentHolding(this.getInvestmentAccount(), this);
            transactionsBalanceResults.setGroupTransactionsByStatus(groupByStatus);
            transactionsBalanceResults.loadHolding();

            return transactionsBalanceResults.balanceForTransaction(nearestBalanceTransaction);
        } else {
            // No transaction lies on or before the date. For forex accounts the shares of all
            // later transactions are removed from today's count: 100 now with +30 later gives 70.
            // Other accounts return the current count unchanged.
            double futureTransactionsContribution = 0.0;
            if (this.getInvestmentAccount().isForexAccount()) {
                for (Transaction t : filteredTransactions) {
                    long timeInterval = DateHelper.timeIntervalSinceDate(date, t.getDate());

                    if (timeInterval < 0) {
                        futureTransactionsContribution = futureTransactionsContribution + t.getNumberOfShares();
                    }
                }
            }

            return this.getNumberOfShares() - futureTransactionsContribution;
        }
    }
}
