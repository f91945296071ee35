/*
 * Shows a summary card for a list of investment accounts: a stats page with cash, market value,
 * total and today's change, and a WebView chart of price history per holding. setAccounts supplies
 * the accounts and must run before anything else is shown. It chooses between a two-page ViewPager
 * (exactly one securities account) and a chart-only layout, then posts a label refresh and a
 * delayed chart reload. Change events registered at construction reach reloadData on the UI
 * thread. reloadData refreshes the labels and, when an event concerns the shown account, schedules
 * the reload runnable, whose AsyncTask builds a JavaScript data array and passes it to createChart
 * in a bundled HTML page.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Listens to its own ViewPager so the dot indicator and the saved page index follow the visible
 * page, and observes model notifications so its figures and chart stay current.
 */
public class InvestmentAccountSummaryVC extends RelativeLayout implements ViewPager.OnPageChangeListener, NotificationObserver {

    private static final String TAG = "InvestmentAccountSummar";
    private View baseView;
    private TextView changeTitleLabel;
    private TextView changeTodayLabel;
    private TextView totalTitleLabel;
    private TextView totalValueLabel;
    private TextView marketTitleLabel;
    private TextView marketValueLabel;
    private TextView cashTitleLabel;
    private TextView cashValueLabel;
    /**
     * These two chart fields are filled either by initSecondPage in the adapter or by the layout
     * lookup in setAccounts when there is no ViewPager; the chart reload uses them without a null
     * check.
     */
    private WebView stocksRatesChartWebView;
    private ProgressBar stocksRatesChartLoadingIndicator;
    /**
     * Chart height after scaling by GraphicsHelper.dpFromPx; it is 0 until setActualGraphHeight is
     * called, and it is read only when the createChart call string is built.
     */
    private int mActualGraphHeight;
    /**
     * Set while a chart reload is in flight so that overlapping runs of reloadChartViewData return
     * early; it is cleared on the main thread once the result is handed to the WebView or the task
     * finds no holdings.
     */
    private boolean chartViewUpdateAlreadyScheduled = false;
    private ViewPager viewPager;

    /**
     * Private copy made by setAccounts; null before that call, after which the adapter, reloadData
     * and the background chart task all read it.
     */
    private ArrayList<Account> accounts;

    /**
     * Supplies either the inflated stats page or the chart page, depending on how many accounts
     * there are and their investment object type.
     */
    private class InnerViewPagerAdapter extends PagerAdapter {

        /**
         * The chart page is built once and then reused, so the WebView and progress bar fields
         * keep pointing at the views that are on screen.
         */
        private ViewGroup page2 = null;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page;
            // investment object type 0: securities, 1: forex
            if (accounts.size() == 1 && accounts.get(0).getInvestmentObjectType() == 0 && position == 0) {
                // attachToRoot is false because the page is added to the container explicitly
                // below.
                page = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.card_investments_account_summary_page1, container, false);
                findAndInitStatsLabels(page);
            } else {
                initSecondPage();
                page = page2;
            }
            // The page is inserted at index 0 of the container before it is returned, as
            // PagerAdapter expects of instantiateItem.
            container.addView(page, 0);
            return page;
        }

        private void initSecondPage() {
            // Skipping a rebuild keeps the existing WebView, so a chart already loaded is not lost
            // when the pager asks for the page again.
            if (page2 != null) return;
            page2 = new RelativeLayout(getContext());
            stocksRatesChartWebView = new WebView(getContext());
            page2.addView(stocksRatesChartWebView);

            // The small progress style is applied through a ContextThemeWrapper because this
            // ProgressBar is created in code rather than from XML.
            stocksRatesChartLoadingIndicator = new ProgressBar(new ContextThemeWrapper(getContext(), android.R.style.Widget_ProgressBar_Small));
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            page2.addView(stocksRatesChartLoadingIndicator, progressParams);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The returned object is the page view itself, so removing it is all the cleanup a
            // page needs.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are their own keys, as instantiateItem returns the view it added.
            return view == o;
        }

        @Override
        public int getCount() {
            // Page count by case: an empty list gives 1, more than one account or a forex account
            // gives 1, one securities account gives 2, and one account of any other type gives 0.
            int cnt = 1;
            if (accounts.size() != 0) {
                if (accounts.size() > 1 || accounts.get(0).getInvestmentObjectType() == 1) {
                    cnt = 1;
                } else if (accounts.get(0).getInvestmentObjectType() == 0) {
                    cnt = 2;
                } else {
                    cnt = 0;
                }
            }
            Log.i(TAG, "ViewPagerAdapter.getCount = " + cnt);
            return cnt;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager stores no adapter state to restore; the page index is
            // kept in SharedPreferences instead.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever the data set changes,
            // which is why initSecondPage reuses page2.
            return PagerAdapter.POSITION_NONE;
        }
    }

    public InvestmentAccountSummaryVC(Context context) {
        super(context);
        commonInit();
    }

    public InvestmentAccountSummaryVC(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public InvestmentAccountSummaryVC(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Inflates the base layout, finds the optional ViewPager and subscribes to every account,
     * holding, transaction and online-bank event that can alter the figures or the chart.
     */
    private void commonInit() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        baseView = inflater.inflate(R.layout.view_investments_account_summary, this, false);
        addView(baseView);

        // findViewById returns null when the layout has no viewPager id; setAccounts checks for
        // this and falls back to views in the base layout.
        viewPager = (ViewPager) baseView.findViewById(R.id.viewPager);

        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_INVESTMENT_HOLDING_DELETED");
    }

    /**
     * Gives each title label its text followed by a colon and each value label a loading
     * placeholder; these fields must be set before reloadData writes figures into them.
     */
    private void findAndInitStatsLabels(View view) {
        cashTitleLabel = (TextView) view.findViewById(R.id.cashTitleLabel);
        cashTitleLabel.setText(String.format(Locale.getDefault(), "%s:", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CASH)));
        cashValueLabel = (TextView) view.findViewById(R.id.cashValueLabel);
        cashValueLabel.setText(String.format(Locale.getDefault(), "%s...", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));

        marketTitleLabel = (TextView) view.findViewById(R.id.marketTitleLabel);
        marketTitleLabel.setText(String.format(Locale.getDefault(), "%s:", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_MARKET_VALUE)));
        marketValueLabel = (TextView) view.findViewById(R.id.marketValueLabel);
        marketValueLabel.setText(String.format(Locale.getDefault(), "%s...", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));

        totalTitleLabel = (TextView) view.findViewById(R.id.totalTitleLabel);
        totalTitleLabel.setText(String.format(Locale.getDefault(), "%s:", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_TOTAL_VALUE)));
        totalValueLabel = (TextView) view.findViewById(R.id.totalValueLabel);
        totalValueLabel.setText(String.format(Locale.getDefault(), "%s...", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));

        changeTitleLabel = (TextView) view.findViewById(R.id.changeTitleLabel);
        changeTitleLabel.setText(String.format(Locale.getDefault(), "%s:", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHANGE)));
        changeTodayLabel = (TextView) view.findViewById(R.id.changeTodayLabel);
        changeTodayLabel.setText(String.format(Locale.getDefault(), "%s...", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));

        // If the chart page already exists, its spinner is hidden when the stats page is built.
        if (stocksRatesChartLoadingIndicator != null)
            stocksRatesChartLoadingIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Works only when exactly one account is shown; the labels change only for a securities
     * account, and the notification decides whether the chart reloads.
     */
    void reloadData(String notifName, Object notifObj) {
        Account acc = null;
        if (accounts != null && accounts.size() == 1) {
            acc = accounts.get(0);
        }
        if (acc == null) return;

        if (acc.getInvestmentObjectType() == 0) {
            cashValueLabel.setText(NumberFormatHelper.formatSideBarBalance(acc.getBallance(), acc.getCurrencyName()));
            // The market label shows the holdings' total cost from the account; the total adds the
            // cash balance to it, so a balance of 1000 and a cost of 2500 display a total of 3500.
            Double totalCost = acc.investmentHoldingsTotalCost();
            marketValueLabel.setText(NumberFormatHelper.formatSideBarBalance(totalCost, acc.getCurrencyName()));
            double totalValue = acc.getBallance() + totalCost;
            totalValueLabel.setText(NumberFormatHelper.formatSideBarBalance(totalValue, acc.getCurrencyName()));
            Double changeTodayPercents = acc.totalChangeTodayPercents();
            // A missing percentage is treated as 0, which then shows as a gain in green.
            if (changeTodayPercents == null) changeTodayPercents = 0d;
            // The percentage gets two decimals in the default locale and is followed by an arrow,
            // so 1.234 becomes "1.23%↑" and -0.5 becomes "-0.50%↓".
            changeTodayLabel.setText(String.format(Locale.getDefault(), "%.2f%%", changeTodayPercents));
            // Zero counts as non-negative, so it takes the green colour and the up arrow.
            if (changeTodayPercents >= 0) {
                changeTodayLabel.setTextColor(getResources().getColor(R.color.green_accounts_filter));
                changeTodayLabel.setText(changeTodayLabel.getText().toString() + "\u2191");
            } else if (changeTodayPercents < 0) {
                changeTodayLabel.setTextColor(getResources().getColor(R.color.red_accounts_filter));
                changeTodayLabel.setText(changeTodayLabel.getText().toString() + "\u2193");
            } else {
                changeTodayLabel.setTextColor(getResources().getColor(R.color.grey85));
            }
        }

        // A null name comes from the initial post in setAccounts, which refreshes the labels only;
        // the chart is scheduled there separately.
        if (notifName == null) return;

        boolean needToUpdateChart = false;

        // Each event family is matched to the shown account through its payload: the account
        // itself, or the account of the holding, transaction or online bank account.
        if (notifName.equals("MWM_EVENT_ACCOUNT_CHANGED") ||
                notifName.equals("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED")) {
            needToUpdateChart = acc.equals(notifObj);
        } else if (notifName.equals("MWM_EVENT_INVESTMENT_HOLDING_CREATED") ||
                notifName.equals("MWM_EVENT_INVESTMENT_HOLDING_CHANGED") ||
                notifName.equals("MWM_EVENT_INVESTMENT_HOLDING_DELETED")) {
            needToUpdateChart = notifObj instanceof InvestmentHolding && acc.equals(((InvestmentHolding) notifObj).getAccount());
        } else if (notifName.equals("MWM_EVENT_TRANSACTION_CREATED") ||
                notifName.equals("MWM_EVENT_TRANSACTION_CHANGED") ||
                notifName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
            needToUpdateChart = notifObj instanceof Transaction && acc.equals(((Transaction) notifObj).getAccount());
        } else if (notifName.equals("MWM_EVENT_ONLINE_BANK_ACCOUNT_CHANGED")) {
            needToUpdateChart = notifObj instanceof OnlineBankAccount && acc.equals(((OnlineBankAccount) notifObj).getAccount());
        }

        if (needToUpdateChart) {
            // The 400 ms delay lets a burst of related events settle first; a run that starts
            // while a reload is still in flight returns at once because of the flag.
            postDelayed(reloadChartViewData, 400);
        }
    }

    /**
     * Kept so that a new reload can cancel the previous task.
     */
    private AsyncTask<Void, Void, Integer> taskReloadChartViewData = null;

    /**
     * Loads the chart page, gathers holdings in the background, requests history for securities
     * and forex symbols one after the other, and finally sends a createChart call to the WebView.
     */
    private Runnable reloadChartViewData = new Runnable() {
        @Override
        @SuppressLint("StaticFieldLeak")
        public void run() {
            // The flag is cleared either by the main-thread post at the end of the callbacks or by
            // onPostExecute when there are no holdings.
            if (chartViewUpdateAlreadyScheduled)
                return;

            chartViewUpdateAlreadyScheduled = true;

            if (taskReloadChartViewData != null) {
                // cancel(true) asks the previous task to stop and may interrupt its thread.
                taskReloadChartViewData.cancel(true);
            }

            // Loading the HTML page again resets the WebView, and JavaScript must be on for the
            // later javascript: URL to call createChart.
            stocksRatesChartLoadingIndicator.setVisibility(View.VISIBLE);

            stocksRatesChartWebView.getSettings().setJavaScriptEnabled(true);
            stocksRatesChartWebView.loadUrl("file:///android_asset/HighCharts/HTMLCharts/InvestmentSharesPrices.html");

            taskReloadChartViewData = new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... voids) {
                    // Lowers this worker thread's priority so that gathering data yields to UI
                    // work.
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                    // Holdings come from every shown account, so several accounts share a single
                    // chart.
                    List<InvestmentHolding> holdingsForChart = new ArrayList<>();
                    for (Account acc : accounts) {
                        holdingsForChart.addAll(acc.investmentHoldingsForChart());
                    }

                    // Returning 0 lets onPostExecute hide the spinner and clear the flag, because
                    // no rates callback will run to do it.
                    if (holdingsForChart.isEmpty())
                        return 0;

                    List<String> holdingsSymbols = new ArrayList<>();
                    for (InvestmentHolding holding : holdingsForChart) {
                        holdingsSymbols.add(holding.getSymbol());
                    }

                    // Holdings without a symbol do not add a currency. When all others share one
                    // currency the chart uses it, while mixed currencies such as USD and EUR fall
                    // back to the user's default currency.
                    HashSet<String> accountsCurrencies = new HashSet<>();
                    for (InvestmentHolding holding : holdingsForChart) {
                        if (holding.getSymbol() == null) {
                            continue;
                        }

                        accountsCurrencies.add(holding.getInvestmentAccount().getCurrencyName());
                    }
                    String chartCurrencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
                    if (accountsCurrencies.size() == 1) {
                        chartCurrencyName = accountsCurrencies.iterator().next();
                    }

                    // Holdings are split by investment object type into securities (0) and forex
                    // (1); holdings of any other type go into neither list and are not charted.
                    final ArrayList<InvestmentHolding> investmentHoldings = new ArrayList<>();
                    final ArrayList<String> investmentHoldingsSymbols = new ArrayList<>();
                    for (InvestmentHolding holding : holdingsForChart) {
                        if (holding.getInvestmentObjectType() == 0) {
                            investmentHoldings.add(holding);
                            investmentHoldingsSymbols.add(holding.getSymbol());
                        }
                    }

                    final ArrayList<InvestmentHolding> forexHoldings = new ArrayList<>();
                    final ArrayList<String> forexHoldingsSymbols = new ArrayList<>();
                    for (InvestmentHolding holding : holdingsForChart) {
                        if (holding.getInvestmentObjectType() == 1) {
                            forexHoldings.add(holding);
                            forexHoldingsSymbols.add(holding.getSymbol());
                        }
                    }

                    // An effectively final copy is needed so the anonymous callbacks can capture
                    // the currency.
                    final String finalChartCurrencyName = chartCurrencyName;

                    // The forex request is issued from inside the securities callback, so both
                    // result maps are available when the chart string is built.
                    InvestmentsRatesHelper.getDefaultHelper().getStocksInfoHistoryWithSymbolsArray(investmentHoldingsSymbols,
                            0,
                            finalChartCurrencyName,
                            new CompleteBlock() {
                        @Override
                        public void complete(final Object invStockInfoDict) {

                            InvestmentsRatesHelper.getDefaultHelper().getStocksInfoHistoryWithSymbolsArray(forexHoldingsSymbols,
                                    1,
                                    finalChartCurrencyName,
                                    new CompleteBlock() {
                                        @Override
                                        public void complete(final Object forexInfoDict) {
                                            String jsChartData = "";
                                            // Screen width in pixels is scaled by the factor
                                            // GraphicsHelper.dpFromPx returns for one pixel, the
                                            // same scaling setActualGraphHeight applies to the
                                            // height.
                                            int viewWidth = (int) (getContext().getResources().getDisplayMetrics().widthPixels * GraphicsHelper.dpFromPx(getContext(), 1));

                                            // Lowers the priority of whichever thread runs this
                                            // callback, as it may not be the task's worker.
                                            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                                            ArrayList<InvestmentHolding> allHoldings = new ArrayList<>();
                                            allHoldings.addAll(investmentHoldings);
                                            allHoldings.addAll(forexHoldings);

                                            // With no holdings of either type, jsChartData stays
                                            // the empty string and that is what gets posted to the
                                            // WebView.
                                            if (allHoldings.size() > 0) {
                                                try {

                                                    jsChartData += "[";

                                                    for (InvestmentHolding holding : allHoldings) {

                                                        // Each holding reads its history from the map that
                                                        // matches its type, keyed by its symbol.
                                                        Map m;
                                                        if (holding.getInvestmentObjectType() == 1)
                                                            m = (Map) forexInfoDict;
                                                        else
                                                            m = (Map) invStockInfoDict;

                                                        // A missing or non-map response skips the holding
                                                        // rather than failing the whole chart.
                                                        if (m == null || !(m instanceof Map))
                                                            continue;

                                                        String holdingSymbol = holding.getSymbol();
                                                        List<InvestmentObjectInfo> historyInfo = (List<InvestmentObjectInfo>) m.get(holdingSymbol);

                                                        // For holdings whose prices may be entered manually
                                                        // and whose consistency flag is set, the manual
                                                        // price table replaces any fetched history.
                                                        if (holding.isHistoricalPricesPerShareConsistent() != null &&
                                                                holding.allowPricePerShareManualUpdate()) {

                                                            HashMap<Date, Double> mPricesPerShares = holding.getManualHistoricalPricesPerShare();
                                                            List<Date> mDates = new ArrayList<>();
                                                            if (mPricesPerShares != null)
                                                                mDates.addAll(mPricesPerShares.keySet());
                                                            // Dates are sorted ascending so that the first and
                                                            // last entries are the earliest and latest prices
                                                            // used for padding below.
                                                            Collections.sort(mDates);

                                                            historyInfo = new ArrayList<>();
                                                            Account holdingAcc = holding.getAccount();
                                                            Date now = new Date();
                                                            for (Date date : mDates) {

                                                                // Manual prices dated in the future are left off the
                                                                // chart.
                                                                if (date.after(now))
                                                                    continue;

                                                                InvestmentObjectInfo oi = new InvestmentObjectInfo();
                                                                oi.setCurrency(holdingAcc.getCurrencyName());
                                                                // Each date loses its time part and is converted to
                                                                // UTC, so points fall on whole days.
                                                                Date timelessDate = DateHelper.timelessDateFromDate(date);
                                                                Date utcDate = DateHelper.convertDateToUTC(timelessDate);
                                                                oi.setDate(utcDate);
                                                                Double price = null;
                                                                if (mPricesPerShares != null && mPricesPerShares.containsKey(date))
                                                                    price = mPricesPerShares.get(date);
                                                                oi.setLastTradeAvg(price);
                                                                historyInfo.add(oi);
                                                            }

                                                            // Copies of the first and last prices are added at
                                                            // the distant past and today, so the series spans
                                                            // the whole axis as flat lines. Manual prices of 10
                                                            // and 12 give the points 10, 10, 12, 12.
                                                            if (!historyInfo.isEmpty()) {

                                                                try {
                                                                    InvestmentObjectInfo oi0 = historyInfo.get(0).clone();
                                                                    Date timelessDate0 = DateHelper.timelessDateFromDate(DateHelper.distantPast());
                                                                    Date utcDate0 = DateHelper.convertDateToUTC(timelessDate0);
                                                                    oi0.setDate(utcDate0);

                                                                    InvestmentObjectInfo oi1 = historyInfo.get(historyInfo.size() - 1).clone();
                                                                    Date timelessDate1 = DateHelper.timelessDateFromDate(new Date());
                                                                    Date utcDate1 = DateHelper.convertDateToUTC(timelessDate1);
                                                                    oi1.setDate(utcDate1);

                                                                    historyInfo.add(0, oi0);
                                                                    historyInfo.add(oi1);
                                                                } catch (Exception e) {
                                                                    Log.e(TAG, "reloadChartViewData: " + e.getMessage());
                                                                }
                                                            }
                                                        } else {
                                                            // A holding with no fetched history is left out of
                                                            // the chart.
                                                            if (historyInfo == null || historyInfo.isEmpty())
                                                                continue;
                                                        }

                                                        // escape the symbol for the single-quoted JS string literal
                                                        String escapedSymbol = holdingSymbol == null ? null : holdingSymbol.replace("\\", "\\\\").replace("'", "\\'");
                                                        // Each holding adds an object of the form {name:
                                                        // 'SYM',data:[[millis,price],...]}, followed by a
                                                        // comma.
                                                        jsChartData += "{";
                                                        jsChartData += "name: '" + escapedSymbol + "',";

                                                        List<String> data = new ArrayList<>();
                                                        // Points are sorted by date; the comparator treats a
                                                        // pair as equal when either side or its date is
                                                        // null.
                                                        Collections.sort(historyInfo, new Comparator<InvestmentObjectInfo>() {
                                                            @Override
                                                            public int compare(InvestmentObjectInfo invObj1, InvestmentObjectInfo invObj2) {
                                                                if (invObj1 == null || invObj1.getDate() == null ||
                                                                        invObj2 == null || invObj2.getDate() == null) {
                                                                    return 0;
                                                                }
                                                                return invObj1.getDate().compareTo(invObj2.getDate());
                                                            }
                                                        });
                                                        for (InvestmentObjectInfo validPrice : historyInfo) {
                                                            if (validPrice == null || validPrice.getDate() == null)
                                                                continue;

                                                            // Each point is the date as epoch milliseconds and
                                                            // the holding's price per share.
                                                            data.add("[" + validPrice.getDate().getTime() + "," + validPrice.pricePerShare() + "]");
                                                        }
                                                        jsChartData += "data:[" + StringsHelper.implode(data, ",") + "]";
                                                        data.clear();
                                                        jsChartData += "},";
                                                    }

                                                    // The trailing comma left by the last holding is
                                                    // removed before the array is closed.
                                                    if (jsChartData.endsWith(","))
                                                        jsChartData = jsChartData.substring(0, jsChartData.length() - 1);

                                                    jsChartData += "]";

                                                    // Locale.US keeps the integers free of locale
                                                    // grouping in the JavaScript call, which looks like
                                                    // javascript:createChart(360, 200, [{name:
                                                    // 'ABC',data:[...]}], false).
                                                    jsChartData = String.format(Locale.US,
                                                            "javascript:createChart(%d, %d, %s, %s)",
                                                            viewWidth,
                                                            mActualGraphHeight,
                                                            jsChartData,
                                                            "false");
                                                } catch (Exception e) {
                                                    // Errors are logged with their stack trace instead
                                                    // of being propagated into the rates helper's
                                                    // callback.
                                                    Log.e(TAG, "reloadChartViewData, getStocksInfoHistoryWithSymbolsArray: " + e.getMessage(), e);
                                                }
                                            }

                                            final String finalJsChartData = jsChartData;
                                            // The WebView is touched only on the main looper.
                                            // Clearing the flag here, after the call string is
                                            // loaded, lets the next scheduled reload run.
                                            new Handler(getContext().getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    stocksRatesChartWebView.loadUrl(finalJsChartData);
                                                    stocksRatesChartLoadingIndicator.setVisibility(INVISIBLE);
                                                    chartViewUpdateAlreadyScheduled = false;
                                                }
                                            });
                                        }
                                    });
                        }
                    });
                    // Returning null tells onPostExecute that the rates callbacks, not the task
                    // itself, will finish the update.
                    return null;
                }

                @Override
                protected void onPostExecute(Integer integer) {
                    // Only the no-holdings path returns a value, so only that path finishes here.
                    if (integer != null) {
                        stocksRatesChartLoadingIndicator.setVisibility(View.INVISIBLE);
                        chartViewUpdateAlreadyScheduled = false;
                    }
                }
            };
            taskReloadChartViewData.execute();
        }
    };

    @Override
    public void notifDetected(final String notifName, final Object notifObj, Object extra) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadData(notifName, notifObj);
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The dot matching the selected page gets the selected drawable; this listener is attached
        // only in the single-securities layout, where layoutPageControls is set.
        for (int j = 0; j < layoutPageControls.getChildCount(); j++) {
            layoutPageControls.getChildAt(j).setBackgroundResource(j == position ? R.drawable.dot_pad_selected_01 : R.drawable.dot_pad_unselected_01);
        }
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        // The index is saved so that setAccounts can reopen the same page later.
        sharedPreferences.edit().putInt("investmentAccountSummaryViewActivePageNum", position).apply();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The page-indicator row is found in setAccounts and used by onPageSelected.
     */
    private LinearLayout layoutPageControls;
    /**
     * Copies the given list, configures either the pager or the plain layout, then posts a label
     * refresh and a chart reload.
     */
    public void setAccounts(ArrayList<Account> accounts) {
        this.accounts = new ArrayList<>();
        this.accounts.addAll(accounts);
        if (viewPager != null) {
            layoutPageControls = (LinearLayout) findViewById(R.id.layoutPageControls);
            // Dots and page tracking are only used when the pager has two pages, which is exactly
            // the single-securities case in getCount.
            if (this.accounts.size() == 1 && this.accounts.get(0).getInvestmentObjectType() == 0) {
                layoutPageControls.setVisibility(VISIBLE);
                viewPager.addOnPageChangeListener(this);
            } else {
                layoutPageControls.setVisibility(GONE);
            }

            // The adapter and SharedPreferences are skipped in the layout editor's preview.
            if (!this.isInEditMode()) {
                viewPager.setAdapter(new InnerViewPagerAdapter());
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
                // Restores the last viewed page without animation; 0 is used when nothing has been
                // saved yet.
                viewPager.setCurrentItem(sharedPreferences.getInt("investmentAccountSummaryViewActivePageNum", 0), false);
            }
        } else {
            // Without a ViewPager, the chart and stats views come straight from the base layout.
            stocksRatesChartWebView = (WebView) findViewById(R.id.stocksRatesChartWebView);
            stocksRatesChartLoadingIndicator = (ProgressBar) findViewById(R.id.stocksRatesChartLoadingIndicator);
            View layoutButtons = findViewById(R.id.viewButtons);
            if (accounts.size() == 1 && accounts.get(0).getInvestmentObjectType() == 0) {
                findAndInitStatsLabels(baseView);
            } else {
                // The buttons row is hidden when there are several accounts or the single account
                // is not a securities account.
                layoutButtons.setVisibility(GONE);
            }
        }
        // Posting defers the first label refresh until the views added above have been attached.
        post(new Runnable() {
            @Override
            public void run() {
                reloadData(null, null);
            }
        });
        // Schedules the first chart reload 400 ms later, the same delay used for events.
        postDelayed(reloadChartViewData, 400);
    }

    /**
     * Scales the given height by the dpFromPx factor for one pixel; it affects only chart reloads
     * that build their call string after this point.
     */
    public void setActualGraphHeight(int newHeight) {
        mActualGraphHeight = (int)(newHeight * GraphicsHelper.dpFromPx(getContext(), 1));
    }
}
