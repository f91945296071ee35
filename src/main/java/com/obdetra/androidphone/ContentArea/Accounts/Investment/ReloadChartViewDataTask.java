/*
 * A background task that collects the non-empty holdings of the view's accounts and picks a chart
 * currency. It splits the holdings into shares (type 0) and currencies (type 1) and starts the
 * chain that fetches share history, then forex history, then draws the chart. The loading state is
 * cleared here only when there are no holdings; otherwise ChartHtmlCallback clears it.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

import android.os.AsyncTask;
import android.view.View;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class ReloadChartViewDataTask extends AsyncTask<Void, Void, Integer> {

    final ReloadChartRunnable runnable;

    ReloadChartViewDataTask(ReloadChartRunnable runnable) {
        super();

        this.runnable = runnable;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        List<InvestmentHolding> investmentHoldings = new ArrayList<>();
        // This reads the view's accounts list from a background thread. setAccounts must have run
        // first, or the loop throws on null.
        for (Account account : runnable.chartView.accounts) {
            investmentHoldings.addAll((List<InvestmentHolding>) account.notEmptyInvestmentHoldings());
        }

        // With no holdings, 0 makes onPostExecute hide the indicator and clear the flag, leaving
        // the chart page empty.
        if (investmentHoldings.isEmpty()) {
            return 0;
        }

        List<String> symbols = new ArrayList<>();
        for (InvestmentHolding investmentHolding : investmentHoldings) {
            symbols.add(investmentHolding.getSymbol());
        }

        HashSet<String> holdingCurrencies = new HashSet<>();
        for (InvestmentHolding investmentHolding : investmentHoldings) {
            if (investmentHolding.getSymbol() != null) {
                holdingCurrencies.add(investmentHolding.getInvestmentAccount().getCurrencyName());
            }
        }

        // The default currency comes from the user's settings. If every account with a currency
        // uses the same one, that currency is used instead.
        String chartCurrencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
        HashSet<String> holdingsSameCurrencies = new HashSet<>();
        for (Account account : runnable.chartView.accounts) {
            if (account.getCurrencyName() != null) {
                holdingsSameCurrencies.add(account.getCurrencyName());
            }
        }
        if (holdingsSameCurrencies.size() == 1) {
            chartCurrencyName = holdingsSameCurrencies.iterator().next();
        }

        // When there are several accounts and all non-null group ids are one group that exists,
        // the group currency wins. For example, a USD account and an EUR account in a group whose
        // currency is EUR give EUR. Accounts without a group are ignored in this check.
        if (runnable.chartView.accounts.size() > 1) {
            HashSet<Long> groups = new HashSet<>();
            for (Account account : runnable.chartView.accounts) {
                if (account.getGroupId() != null) {
                    groups.add(account.getGroupId());
                }
            }

            if (groups.size() == 1) {
                Long group_id = groups.iterator().next();
                if (ObdeTraManager.sharedManager().getGroupByGroupId(group_id) != null) {
                    chartCurrencyName = ObdeTraManager.sharedManager().getGroupByGroupId(group_id).getGroupCurrency();
                }
            }
        }

        // Type 0: shares
        ArrayList<InvestmentHolding> investmentHoldings2 = new ArrayList<>();
        // Shares are fetched first here. Currency holdings are fetched later by
        // ChartDataLoadCallback.
        ArrayList<String> symbols2 = new ArrayList<>();
        for (InvestmentHolding investmentHolding : investmentHoldings) {
            if (investmentHolding.getInvestmentObjectType() == 0) {
                investmentHoldings2.add(investmentHolding);
                symbols2.add(investmentHolding.getSymbol());
            }
        }

        // Type 1: currencies
        ArrayList<InvestmentHolding> forexHoldings = new ArrayList<>();
        ArrayList<String> forexSymbols = new ArrayList<>();
        for (InvestmentHolding investmentHolding : investmentHoldings) {
            if (investmentHolding.getInvestmentObjectType() == 1) {
                forexHoldings.add(investmentHolding);
                forexSymbols.add(investmentHolding.getSymbol());
            }
        }

        // The rest of the reload runs in the callbacks, with the chosen currency used for both
        // fetches.
        InvestmentsRatesHelper.getDefaultHelper()
                .getStocksInfoHistoryWithSymbolsArray(symbols2, 0, chartCurrencyName, new ChartDataLoadCallback(this, forexSymbols, chartCurrencyName, investmentHoldings2, forexHoldings));

        // Null makes onPostExecute skip the reset, because the reset happens only after the chart
        // has been drawn.
        return null;
    }

    @Override
    protected void onPostExecute(Integer integer) {

        // onPostExecute runs on the UI thread, and Android does not call it for a cancelled task.
        if (integer != null) {
            runnable.chartView.stocksRatesChartLoadingIndicator.setVisibility(View.INVISIBLE);
            runnable.chartView.chartViewUpdateAlreadyScheduled = false;
        }
    }
}
