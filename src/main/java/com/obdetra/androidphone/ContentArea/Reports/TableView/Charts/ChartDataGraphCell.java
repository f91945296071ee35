/*
 * Shows a report chart in a WebView inside a layout cell, with buttons to zoom, merge series and
 * pin it. setReport picks a chart helper for the report and loads its page. The first finished
 * page load runs a background task, and its completion calls setupWebViewData on the UI thread.
 * That method either shows the no-data label or calls the page's displayChart script with a width
 * and height in dp and the helper's series command. The zoom, merge and pin buttons flip the
 * isFullScreen, isMergedState and isPinnedState flags, report the new state to the listener, and
 * send script calls sized from those flags, pxToDpRatio and chartDataDefaultHeight; setReport must
 * run before any tap or setGroupSortAttr, and a listener must be set before any button is tapped.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView.Charts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartViews.ChartViewDataHelper;
import com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartViews.ChartViewDataHelperFactory;
import com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartViews.DateNumberChartView;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

import java.io.FileOutputStream;
import java.util.Locale;

@SuppressLint({"JavascriptInterface", "DefaultLocale"})
public class ChartDataGraphCell extends RelativeLayout implements View.OnClickListener {

        private CustomReport report;
        private WebView mWebView;
        private TextView txtNoData;
        private ImageView btnZoom,btnMerge,btnPin;
        private View viewPin;
        private CustomWebViewClient webViewClient;
        private ChartViewDataHelper chartDataHelper;
        // Created in a field initializer, which runs after super(context), so getContext() already
        // returns the constructor's context; the same dialog is reused for every load.
        private final ProgressDialog activityIndicator = new ProgressDialog(getContext());

        // Chart height in pixels: the screen height minus a fixed dp allowance. It is converted
        // back to dp before being passed to the chart script, while the cell's own layout height
        // comes from a dimension resource instead.
        private final int chartDataDefaultHeight;

        private boolean isFullScreen = false;
        private boolean isMergedState = false;

        private OnChartDataGraphListener mOnChartDataGraphListener;

        // Starts pinned, so the pin icon is first drawn in blue.
        private boolean isPinnedState = true;
        // Pixels per dp, set in commonInit; pixel widths are divided by it to get the dp values
        // the chart script takes. It stays 1 if commonInit fails before setting it.
        private float pxToDpRatio = 1.0f;

        public ChartDataGraphCell(final Context context) {
                super(context);

                // The context must be an Activity; the cast fails otherwise.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // An activity that reports a visible ad banner reserves 220 dp; every other case
                // reserves 170 dp. Example: on a 1920 px tall screen where 220 dp is 440 px, the
                // height is 1480 px.
                if (getContext() instanceof ProtectedActivity) {
                        final boolean isAdBannedShouldBeVisible = ((ProtectedActivity) getContext()).isAdBannedShouldBeVisible();
                        if (isAdBannedShouldBeVisible) {
                                chartDataDefaultHeight = displayMetrics.heightPixels - (int) GraphicsHelper.pxFromDp(getContext(), 220);
                        } else {
                                chartDataDefaultHeight = displayMetrics.heightPixels - (int) GraphicsHelper.pxFromDp(getContext(), 170);
                        }
                } else {
                        chartDataDefaultHeight = displayMetrics.heightPixels - (int) GraphicsHelper.pxFromDp(getContext(), 170);
                }

                commonInit();
        }

        @SuppressLint("SetJavaScriptEnabled")
        @TargetApi(11)
        private void commonInit() {

                setId(R.id.viewReportChartCell);

                // Any exception while inflating or wiring the views is logged and swallowed, so
                // later fields such as mWebView may stay null.
                try {
                        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View mContents = mInflater.inflate(R.layout.header_report_graph_cell, this, false);
                        addView(mContents);

                        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.chartDataDefaultHeight)));

                        mWebView = (WebView) mContents.findViewById(R.id.mWebView);
                        MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(getContext());
                        // Registers the interface object for scripts in the loaded page under the
                        // name AndroidFunction.
                        mWebView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");

                        webViewClient = new CustomWebViewClient();
                        mWebView.setWebViewClient(webViewClient);

                        WebSettings webSettings = mWebView.getSettings();
                        webSettings.setJavaScriptEnabled(true);

                        mWebView.setHorizontalScrollBarEnabled(false);
                        mWebView.setVerticalScrollBarEnabled(false);

                        mWebView.setOnTouchListener(new OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                        // Consuming only move events stops the WebView from
                                        // scrolling or panning the chart, while down and up events
                                        // still reach it so taps work.
                                        return event.getAction() == MotionEvent.ACTION_MOVE;
                                }
                        });

                        viewPin = mContents.findViewById(R.id.viewPin);

                        btnPin = (ImageView) mContents.findViewById(R.id.btnPin);
                        btnPin.setOnClickListener(this);
                        GraphicsHelper.filledImageFrom(btnPin, getResources().getColor(isPinnedState ? R.color.blue_mw2 : R.color.grey85));

                        ImageView btnPinFrame = (ImageView) findViewById(R.id.btnPinFrame);
                        btnPinFrame.setImageResource(R.drawable.iphone_budget_icon_border);

                        btnZoom = (ImageView) mContents.findViewById(R.id.btnZoom);
                        btnZoom.setOnClickListener(this);
                        GraphicsHelper.filledImageFrom(btnZoom, getResources().getColor(R.color.blue_mw2));

                        ImageView btnZoomFrame = (ImageView) findViewById(R.id.btnZoomFrame);
                        btnZoomFrame.setImageResource(R.drawable.iphone_budget_icon_border);

                        btnMerge = (ImageView) findViewById(R.id.btnMerge);
                        btnMerge.setOnClickListener(this);
                        // Kept hidden until setReport finds a date chart with more than one
                        // series.
                        btnMerge.setVisibility(View.INVISIBLE);

                        txtNoData = (TextView) mContents.findViewById(R.id.txtNoData);
                        txtNoData.setVisibility(View.INVISIBLE);

                        // Example: if GraphicsHelper reports 1 px as 0.5 dp, the ratio is 2 pixels
                        // per dp.
                        pxToDpRatio = 1.0f / GraphicsHelper.dpFromPx(getContext(), 1.0f);

                } catch (Exception e) {
                        Log.e("ChartDataGraphCell", "https://issues.example/tracker/issues/1858");
                }
        }

        private void setupWebViewData() {
                final Handler handler = new Handler(Looper.getMainLooper());
                // The progress dialog is closed one second after setup starts, whichever branch
                // follows; the main-looper handler keeps the dismissal on the UI thread.
                handler.postDelayed(closeProgressViewTask, 1000);

                if (chartDataHelper.isNoDataMessageDisplayNecessary()) {
                        txtNoData.setVisibility(View.VISIBLE);
                        mWebView.setVisibility(View.INVISIBLE);
                } else {
                        final DisplayMetrics displayMetrics = new DisplayMetrics();
                        Activity activity = (Activity) getContext();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        // Converts the stored pixel height to dp; 1480 px at 2 px per dp gives
                        // 740.
                        int normalizedDefaultHeight = (int) GraphicsHelper.dpFromPx(getContext(), chartDataDefaultHeight);

                        final int margin = (int) GraphicsHelper.pxFromDp(getContext(), 20);
                        final int predefinedReportStacked100PercentType = 4;
                        int extra = 0;

                        // When the report's chart type equals the constant above, the full screen
                        // width is used; all others lose a 20 dp margin. Example: 1080 px wide
                        // with a 40 px margin at 2 px per dp gives (1080 - 40) / 2 = 520 dp.
                        if (report != null && report.getChartType().intValue() == predefinedReportStacked100PercentType) {
                                extra = 0;
                        } else {
                                extra = margin;
                        }

                        // The net worth report starts with the merged-series command; every other
                        // report starts with the normal command.
                        final String command = String.format(
                                Locale.US,
                                "javascript:displayChart(%d,%d,%s)",
                                (int) ((getResources().getDisplayMetrics().widthPixels - extra) / pxToDpRatio),
                                normalizedDefaultHeight,
                                (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth) ? chartDataHelper.getCommandMergedState() :chartDataHelper.getCommandNormalState()
                                );

                        txtNoData.setVisibility(View.INVISIBLE);

                        // report type 7 loads the chart after a short delay
                        if (report != null && report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories) {
                                postDelayed(new Runnable() {
                                        public void run() {
                                                mWebView.loadUrl(command);
                                        }
                                }, 200);
                        } else {
                                mWebView.loadUrl(command);
                        }
                }
        }

        // Flips the merged flag, tells the listener, and redraws the chart at the current size
        // with the series command that matches the new flag.
        private void tapMerge() {
                Activity activity = (Activity) getContext();
                if (activity == null) {
                        return;
                }
                isMergedState = !isMergedState;

                mOnChartDataGraphListener.chartDataGraphCellRequestedMergedDataDisplay(this, isMergedState);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // The width here always subtracts the 20 dp margin, unlike setupWebViewData, and
                // is cast to whole dp.
                final int width = (int) ((getResources().getDisplayMetrics().widthPixels - (int) GraphicsHelper.pxFromDp(activity, 20)) / pxToDpRatio);

                int height = (int) GraphicsHelper.dpFromPx(activity, chartDataDefaultHeight);

                // Full screen uses the whole display height in dp less 40; otherwise the default
                // chart height is used. Example: 1920 px at 2 px per dp gives 960 - 40 = 920.
                if (isFullScreen) {
                        height = ((int) GraphicsHelper.dpFromPx(activity, displayMetrics.heightPixels)) - 40;
                }

                if (isMergedState) {
                        final String command = String.format(
                                Locale.US,
                                "javascript:displayChart(%d,%d,%s)",
                                width,
                                height,
                                chartDataHelper.getCommandMergedState()
                                );
                        mWebView.loadUrl(command);
                } else {
                        final String command = String.format(
                                Locale.US,
                                "javascript:displayChart(%d,%d,%s)",
                                width,
                                height,
                                chartDataHelper.getCommandNormalState()
                                );
                        mWebView.loadUrl(command);
                }
        }

        // Flips the pinned flag, reports it, and recolors the pin icon: blue when pinned, grey
        // otherwise.
        private void tapPin() {
                isPinnedState = !isPinnedState;

                mOnChartDataGraphListener.chartDataGraphCellRequestedPinnedStateChange(this, isPinnedState);

                GraphicsHelper.filledImageFrom(btnPin, getResources().getColor(isPinnedState ? R.color.blue_mw2 : R.color.grey85));
        }

        // Turns on the WebView's drawing cache and returns it; caching stays enabled after the
        // call.
        public Bitmap getChartScreenShot() {
                mWebView.refreshDrawableState();
                mWebView.setDrawingCacheEnabled(true);
                return mWebView.getDrawingCache();
        }

        public boolean isFullScreen() {
                return isFullScreen;
        }

        @Override
        public void onClick(View v) {
                // Buttons are matched by identity; clicks from any other view are ignored.
                if (v == btnZoom) {
                        tapBtnZoom();
                } else if (v == btnMerge) {
                        tapMerge();
                } else if (v == btnPin) {
                        tapPin();
                }
        }

        // Resizes the chart already on the page through the toggleSize script instead of redrawing
        // its data, using the same height rules as tapMerge.
        public void redraw() {
                final DisplayMetrics displayMetrics = new DisplayMetrics();
                Activity activity = (Activity) getContext();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                int normalizedDefaultHeight = (int) GraphicsHelper.dpFromPx(getContext(), chartDataDefaultHeight);

                int height = normalizedDefaultHeight;

                if (isFullScreen) {
                        height = ((int) GraphicsHelper.dpFromPx(getContext(), displayMetrics.heightPixels)) - 40;
                }

                final int width = getResources().getDisplayMetrics().widthPixels - (int) GraphicsHelper.pxFromDp(getContext(), 20);

                // The width is divided by a float, so it appears with a decimal part, such as
                // 520.0, while the height is a whole number.
                final String command = "javascript:toggleSize(" + width / pxToDpRatio + "," + height + ")";

                // This check also allows for a missing predefined type before choosing the 200 ms
                // delay.
                if (report != null && report.getPredefinedReportType() != null && report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories) {
                        postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                        mWebView.loadUrl(command);
                                }
                        }, 200);
                } else {
                        mWebView.loadUrl(command);
                }
        }

        // Writes the current chart as a PNG to reporttempchart.png in the application data
        // directory, replacing any earlier file. PNG is lossless, so the quality value 90 has no
        // effect; errors are printed and not passed on.
        public void saveChartScreenShot() {
                Bitmap b = getChartScreenShot();

                FileOutputStream out;

                try {
                        out = new FileOutputStream(FSHelper.applicationDataDirectory() + "/reporttempchart.png");
                        b.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        // Needs setReport to have created the helper first.
        public void setGroupSortAttr(String sortAttr) {
                this.chartDataHelper.setGroupSortAttr(sortAttr);
        }

        public void setOnChartDataGraphListener(OnChartDataGraphListener mOnChartDataGraphListener) {
                this.mOnChartDataGraphListener = mOnChartDataGraphListener;
        }

        // Marks the next page load as the first, so its completion triggers data setup again, then
        // loads the page named by the helper the factory picks for this report. If the factory
        // returns null, the previous page stays loaded.
        public void setReport(CustomReport report) {
                this.report = report;
                webViewClient.setFirstLoad(true);

                chartDataHelper = ChartViewDataHelperFactory.chartViewDataHelperForCustomReport(getContext(), report);

                if (chartDataHelper == null) {
                        return;
                }

                mWebView.loadUrl(chartDataHelper.getFileName());

                // Merge is offered only for date charts of reports other than net worth that have
                // more than one series; other helpers leave the button as it was.
                if (chartDataHelper instanceof DateNumberChartView) {
                        btnMerge.setVisibility(((report.getPredefinedReportType().intValue() != CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth) && (report.chartViewData != null) && (report.chartViewData.seriesArray != null) && (report.chartViewData.seriesArray.size() > 1)) ? View.VISIBLE : View.GONE);
                }
        }

        // Toggles full screen, disables the zoom button for 300 ms so repeated taps are dropped,
        // dims and disables pin while in full screen, and passes both flags to the listener.
        public void tapBtnZoom() {
                isFullScreen = !isFullScreen;
                btnZoom.setEnabled(false);

                if (isFullScreen) {
                        viewPin.setAlpha(0.6f);
                        btnPin.setEnabled(false);
                } else {
                        viewPin.setAlpha(1.0f);
                        btnPin.setEnabled(true);
                }

                final ChartDataGraphCell cell = this;

                btnZoom.postDelayed(
                        new Runnable() {

                                @Override
                                public void run() {
                                        cell.btnZoom.setEnabled(true);
                                }
                        }, 300);
                mOnChartDataGraphListener.chartDataGraphCellRequestedFullScreenStateChange(this, isFullScreen, isPinnedState);

                // Half a second later, asks the page to draw min and max value lines on its chart
                // object using the helper's formatter options.
                mWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                String functionExecComm = "javascript:drawMinMaxDataValuesLines(chart, " + chartDataHelper.objectFormatterOptions.toString() + ")";
                                mWebView.loadUrl(functionExecComm);
                        }
                }, 500);
        }

        // Tracks whether the current page load is the first for the current report, so the
        // progress dialog and data setup run once per setReport.
        private class CustomWebViewClient extends WebViewClient {

                private boolean isFirstLoad = true;


                @Override
                public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // The flag is cleared after every finished page, so only the first finish
                        // after setReport starts the background task.
                        if (isFirstLoad) {
                                final SetupWebViewDataTask setupWebViewDataTask = new SetupWebViewDataTask();

                                setupWebViewDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        isFirstLoad = false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // Only the first load shows the dialog, and only while the activity is not
                        // finishing; the check is repeated inside the runnable because the
                        // activity may start finishing before it runs.
                        if (!isFirstLoad || getContext() == null) return;

                        final Activity context = (Activity) getContext();
                        if(context == null || context.isFinishing()) return;

                        context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        activityIndicator.setMessage(String.format(Locale.US, "%s...", getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));
                                        activityIndicator.setCancelable(false);
                                        if(context != null && !context.isFinishing())
                                                activityIndicator.show();
                                }
                        });
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Closes the dialog right away instead of waiting for the one-second close
                        // task.
                        if (activityIndicator != null && activityIndicator.isShowing()) {
                                activityIndicator.dismiss();
                        }
                        Log.e("webview, onReceivedError", "description: " + description);
                }

                void setFirstLoad(boolean isFirstLoad) {
                        this.isFirstLoad = isFirstLoad;
                }

        }

        // Passed to the WebView in commonInit; it holds the context and declares no methods of its
        // own.
        public class MyJavaScriptInterface {

                Context mContext;

                MyJavaScriptInterface(Context c) {
                        mContext = c;
                }
        }

        // Runs the helper's no-data check on a pool thread and discards its result. Then, on the
        // UI thread, it calls setupWebViewData, which runs the check again.
        private class SetupWebViewDataTask extends AsyncTask<String, Integer, Boolean> {

                @Override
                protected Boolean doInBackground(String... params) {
                        chartDataHelper.isNoDataMessageDisplayNecessary();
                        return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        setupWebViewData();
                }
        }

        // Each callback receives the cell and the state after it was toggled.
        public interface OnChartDataGraphListener {
                void chartDataGraphCellRequestedFullScreenStateChange(ChartDataGraphCell cell, boolean isFullScreen, boolean isPinnedState);

                void chartDataGraphCellRequestedMergedDataDisplay(ChartDataGraphCell cell, boolean isMergedDataDisplay);

                void chartDataGraphCellRequestedPinnedStateChange(ChartDataGraphCell cell, boolean isPinnedState);
        }

        // Dismisses the dialog only if it is showing, so running after an error has already closed
        // it does nothing.
        private Runnable closeProgressViewTask = new Runnable() {
                @Override
                public void run() {
                        if (activityIndicator != null && activityIndicator.isShowing()) {
                                activityIndicator.dismiss();
                        }
                }
        };
}
