package com.obdetra.androidphone.ContentArea.Accounts.Investment;

/**
 * Runnable that loads the finished chart script into the chart's WebView on the main thread,
 * hides the loading indicator and allows the next reload, as ChartHtmlCallback's completion does.
 */
public final class InvestmentAccountChartCompleteRunnable implements Runnable {
    private final ChartHtmlCallback owner;
    private final String text;

    public InvestmentAccountChartCompleteRunnable(ChartHtmlCallback owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final void run() {
        this.owner.loadCallback.task.runnable.chartView.stocksRatesChartWebView.loadUrl(this.text);
        this.owner.loadCallback.task.runnable.chartView.stocksRatesChartLoadingIndicator.setVisibility(android.view.View.INVISIBLE);
        this.owner.loadCallback.task.runnable.chartView.chartViewUpdateAlreadyScheduled = false;
    }
}
