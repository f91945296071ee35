/*
 * A custom layout that inflates a WebView chart of investment prices and reloads it whenever the
 * accounts are set or a relevant notification arrives. Each trigger posts the shared
 * ReloadChartRunnable with a 400 ms delay. That runnable, ReloadChartViewDataTask and the two
 * callbacks then read and write this view's package-private fields to load data and draw the
 * chart.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

/**
 * Chart vc
 * It shows investment accounts rates chart
 *
 * @see RelativeLayout
 * @see NotificationObserver
 */
public class InvestmentAccountChartVC extends RelativeLayout implements NotificationObserver {

    static final String TAG = "InvestmentAccountChartVC";

    WebView stocksRatesChartWebView;
    View stocksRatesChartLoadingIndicator;
    ArrayList<Account> accounts;

    /**
     * This flag is true from the start of a reload until the chart is drawn or the task finds no
     * holdings. While it is set, further reload runs return at once.
     */
    boolean chartViewUpdateAlreadyScheduled;
    AsyncTask<Void, Void, Integer> taskReloadChartViewData = null;
    private Runnable reloadChartViewData = new ReloadChartRunnable(this);
    /**
     * The chart height in the units createChart expects. It is set through setActualGraphHeight
     * and read by ChartHtmlCallback.
     */
    int mActualGraphHeight;

    public InvestmentAccountChartVC(Context context) {
        super(context);
        commonInit();
    }

    public InvestmentAccountChartVC(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public InvestmentAccountChartVC(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    private void commonInit() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView(inflater.inflate(R.layout.layout_investment_account_chart, this, false));

        stocksRatesChartWebView = (WebView) findViewById(R.id.stocksRatesChartWebView);
        stocksRatesChartLoadingIndicator = findViewById(R.id.stocksRatesChartLoadingIndicator);

        // Any account, holding, transaction or online bank change queues a reload.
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
     * This casts the context to Activity, so the view must be created with an Activity context.
     * Notifications may come from any thread, so the delayed post is made from the UI thread.
     */
    @Override
    public void notifDetected(String notificationName, Object publisher, Object data) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Several quick notifications can each post the runnable. The scheduled flag makes
                // every run after the first return while a reload is in progress.
                postDelayed(reloadChartViewData, 400);
            }
        });
    }

    public void setAccounts(ArrayList<Account> accounts) {
        // This copies the list, so later changes to the caller's list do not affect the chart. A
        // null argument throws in addAll.
        this.accounts = new ArrayList<>();
        this.accounts.addAll(accounts);

        postDelayed(reloadChartViewData, 400);
    }


    /**
     * The same dpFromPx factor is used for the width in ChartHtmlCallback.
     */
    public void setActualGraphHeight(int actualGraphHeight) {
        this.mActualGraphHeight = (int) (actualGraphHeight * GraphicsHelper.dpFromPx(getContext(), 1));
    }
}
