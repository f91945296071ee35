/*
 * Last step of the chart reload: it merges the share and forex price histories into a JavaScript
 * series array and runs it in the chart WebView on the main thread. ChartDataLoadCallback supplies
 * the holdings and the share result, and this class supplies the forex result. Holdings with
 * manual prices get their series built from those prices instead of the fetched ones. Finishing
 * clears the view's scheduled flag so the next reload can start.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Investment;

import android.os.Handler;
import android.view.View;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ChartHtmlCallback implements CompleteBlock {

    final ChartDataLoadCallback loadCallback;
    final Object investmentInfoDict;

    ChartHtmlCallback(ChartDataLoadCallback loadCallback, Object investmentInfoDict) {
        this.loadCallback = loadCallback;
        this.investmentInfoDict = investmentInfoDict;
    }

    @Override
    public void complete(Object forexInfoDict) {
        String html = "";

        // The screen width in pixels is scaled by the dpFromPx factor for one pixel.
        // setActualGraphHeight scales mActualGraphHeight the same way, so both chart dimensions
        // are in the same units.
        int width = (int) (loadCallback.task.runnable.chartView.getContext().getResources().getDisplayMetrics().widthPixels * GraphicsHelper.dpFromPx(loadCallback.task.runnable.chartView.getContext(), 1));

        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // Shares come first, then currencies, so the series order matches this order.
        List<InvestmentHolding> list = new ArrayList<>();
        list.addAll(loadCallback.investmentHoldings);
        list.addAll(loadCallback.forexHoldings);

        if (list.size() > 0) {
            try {
                html = "[";
                for (InvestmentHolding investmentHolding : list) {
                    Object obj = investmentInfoDict;
                    // Type 1 holdings are looked up in the forex result and all others in the
                    // share result. A result that is not a Map makes the holding produce no
                    // series.
                    if (investmentHolding.getInvestmentObjectType() == 1) {
                        obj = forexInfoDict;
                    }

                    if (obj != null && obj instanceof Map) {
                        Map<String, List> _investmentInfoDict = (Map<String, List>) obj;
                        String symbol = investmentHolding.getSymbol();
                        List<InvestmentObjectInfo> infoArray = _investmentInfoDict.get(symbol);

                        // Manual prices replace the fetched history entirely. Future-dated prices
                        // are dropped, and each remaining price becomes a UTC, time-free point in
                        // the account's currency.
                        if (investmentHolding.isHistoricalPricesPerShareConsistent() != null && investmentHolding.allowPricePerShareManualUpdate()) {

                            HashMap<Date, Double> historicalPrices = investmentHolding.getManualHistoricalPricesPerShare();
                            List<Date> historicalDates = new ArrayList<>();
                            if (historicalPrices != null) {
                                historicalDates.addAll(historicalPrices.keySet());
                            }
                            Collections.sort(historicalDates);

                            infoArray = new ArrayList<>();

                            Account account = investmentHolding.getAccount();
                            Date today = new Date();

                            for (Date historicalDate : historicalDates) {
                                if (historicalDate.after(today)) {
                                    continue;
                                }

                                InvestmentObjectInfo info = new InvestmentObjectInfo();
                                info.setCurrency(account.getCurrencyName());
                                info.setDate(DateHelper.convertDateToUTC(DateHelper.timelessDateFromDate(historicalDate)));
                                info.setLastTradeAvg(historicalPrices != null && historicalPrices.containsKey(historicalDate) ? historicalPrices.get(historicalDate) : null);
                                infoArray.add(info);
                            }
                            // The first and last prices are copied to the distant past and to
                            // today so the line spans the whole chart. For example, manual prices
                            // 10 and 12 give four points: 10, 10, 12, 12. An empty manual series
                            // is not padded and still emits a series with empty data, because only
                            // the fetched branch below skips empty holdings.
                            if (!infoArray.isEmpty()) {
                                try {
                                    InvestmentObjectInfo firstInfo = infoArray.get(0).clone();
                                    firstInfo.setDate(DateHelper.convertDateToUTC(DateHelper.timelessDateFromDate(DateHelper.distantPast())));
                                    InvestmentObjectInfo lastInfo = infoArray.get(infoArray.size() - 1).clone();
                                    lastInfo.setDate(DateHelper.convertDateToUTC(DateHelper.timelessDateFromDate(new Date())));

                                    infoArray.add(0, firstInfo);
                                    infoArray.add(lastInfo);
                                } catch (Exception e) {
                                    Log.e(InvestmentAccountChartVC.TAG, "reloadChartViewData: " + e.getMessage());
                                }
                            }
                        } else if (infoArray == null || infoArray.isEmpty()) {
                            continue;
                        }

                        html += "{";

                        // Escape the symbol so it stays inside the quoted JavaScript string
                        String escapedSymbol = symbol != null ? symbol.replace("\\", "\\\\").replace("'", "\\'") : null;
                        html += "name: '" + escapedSymbol + "',";

                        List<String> pairs = new ArrayList<>();
                        // The data is sorted by date before output, since both the manual points
                        // and the fetched lists need ascending time for the chart.
                        Collections.sort(infoArray, new DateComparator(this));

                        for (InvestmentObjectInfo historyInfo : infoArray) {
                            if (historyInfo == null || historyInfo.getDate() == null) {
                                continue;
                            }

                            // Each point is [epoch milliseconds, price per share]. Points with a
                            // null date were already skipped above.
                            String pair = "[" + historyInfo.getDate().getTime() + "," + historyInfo.pricePerShare() + "]";
                            pairs.add(pair);
                        }

                        html += "data:[" + StringsHelper.implode(pairs, ",") + "]";

                        pairs.clear();

                        html += "},";
                    }
                }

                // This drops the trailing comma after the last series. If no holding produced a
                // series, the result is just "[]".
                if (html.endsWith(",")) {
                    html = html.substring(0, html.length() - 1);
                }

                html += "]";

                // Locale.US keeps the %d digits plain ASCII for JavaScript. The call has the form
                // createChart(width, height, seriesArray, false).
                html = String.format(Locale.US, "javascript:createChart(%d, %d, %s, %s)", width, loadCallback.task.runnable.chartView.mActualGraphHeight, html, "false");
            } catch (Exception e) {
                Log.e(InvestmentAccountChartVC.TAG, "reloadChartViewData, getStocksInfoHistoryWithSymbolsArray: " + e.getMessage(), e);
            }
        }

        // If the holding list was empty, html is still "" here, but the main-thread reset below
        // still runs.
        final String html2 = html;

        // The WebView and views may only be touched on the main looper, and this callback's thread
        // is not guaranteed.
        Handler handler = new Handler(loadCallback.task.runnable.chartView.getContext().getMainLooper());
        handler.post(() -> {
            loadCallback.task.runnable.chartView.stocksRatesChartWebView.loadUrl(html2);
            loadCallback.task.runnable.chartView.stocksRatesChartLoadingIndicator.setVisibility(View.INVISIBLE);
            // Clearing the flag lets the next ReloadChartRunnable run start a new reload.
            loadCallback.task.runnable.chartView.chartViewUpdateAlreadyScheduled = false;
        });
    }
}
