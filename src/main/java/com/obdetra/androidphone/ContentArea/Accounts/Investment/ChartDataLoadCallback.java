/*
 * Second step of the chart reload: once the share price history has been fetched, it requests
 * forex history for the currency holdings in the same chart currency. It then hands both results
 * to ChartHtmlCallback, and keeps the task and both holding lists so that step can reach them.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;

import java.util.ArrayList;

class ChartDataLoadCallback implements CompleteBlock {

    final ReloadChartViewDataTask task;
    final ArrayList forexSymbols;
    final String chartCurrencyName;
    final ArrayList investmentHoldings;
    final ArrayList forexHoldings;

    ChartDataLoadCallback(ReloadChartViewDataTask task, ArrayList forexSymbols, String chartCurrencyName, ArrayList investmentHoldings, ArrayList forexHoldings) {
        this.task = task;
        this.forexSymbols = forexSymbols;
        this.chartCurrencyName = chartCurrencyName;
        this.investmentHoldings = investmentHoldings;
        this.forexHoldings = forexHoldings;
    }

    @Override
    public void complete(Object investmentInfoDict) {
        // Type 1 asks the rates helper for currency history, where type 0 was used for shares. The
        // share result goes to the next callback unchanged.
        InvestmentsRatesHelper.getDefaultHelper()
                .getStocksInfoHistoryWithSymbolsArray(forexSymbols, 1, chartCurrencyName, new ChartHtmlCallback(this, investmentInfoDict));
    }
}
