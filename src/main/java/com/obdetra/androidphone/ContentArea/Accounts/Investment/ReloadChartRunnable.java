/*
 * Starts one chart reload on the UI thread. It guards with the view's scheduled flag, shows the
 * loading indicator, loads the chart page and launches ReloadChartViewDataTask.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

import android.annotation.SuppressLint;
import android.view.View;

class ReloadChartRunnable implements Runnable {

    final InvestmentAccountChartVC chartView;

    ReloadChartRunnable(InvestmentAccountChartVC chartView) {
        this.chartView = chartView;
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void run() {
        // The flag is cleared only by ChartHtmlCallback or by the task's onPostExecute.
        if (chartView.chartViewUpdateAlreadyScheduled) {
            return;
        }

        chartView.chartViewUpdateAlreadyScheduled = true;

        // An older task still running is cancelled before it is replaced.
        if (chartView.taskReloadChartViewData != null) {
            chartView.taskReloadChartViewData.cancel(true);
        }

        chartView.stocksRatesChartLoadingIndicator.setVisibility(View.VISIBLE);

        chartView.stocksRatesChartWebView.getSettings().setJavaScriptEnabled(true);
        // The page defines createChart, which the javascript: URL built in ChartHtmlCallback calls
        // later.
        chartView.stocksRatesChartWebView.loadUrl("file:///android_asset/HighCharts/HTMLCharts/InvestmentSharesPrices.html");

        chartView.taskReloadChartViewData = new ReloadChartViewDataTask(this);
        chartView.taskReloadChartViewData.execute();
    }
}
