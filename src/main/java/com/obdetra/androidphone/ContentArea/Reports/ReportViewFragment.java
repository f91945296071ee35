/*
 * Shows one custom report as a chart page and a table page, and lets the user save it under a
 * name, export it for sharing by email, or render it for printing. The report reaches the fragment
 * in two ways: from the application object, picked up after onResume by bundleProcessor, or from
 * the kept report field when the view is recreated. setReport then builds the table controller on
 * the UI thread, sets up the pager and passes the report in. Transaction notifications trigger a
 * debounced asynchronous recalculation, and onReportStateChanged applies the report again once its
 * state reaches 3. Export and print both run ExportReportDataTask, which writes the exporter
 * output to a file and returns it through a listener.
 */
package com.obdetra.androidphone.ContentArea.Reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Export.ExportOptionsFragment;
import com.obdetra.androidphone.AppSettings.Export.PrintDialogActivity;
import com.obdetra.androidphone.ContentArea.Reports.TableView.Charts.ChartDataGraphCell;
import com.obdetra.androidphone.ContentArea.Reports.TableView.CustomReportTableViewController;
import com.obdetra.androidphone.ContentArea.Reports.TableView.ReportTableViewController;
import com.obdetra.androidphone.CreateEdit.Transactions.General.TransactionVCActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Export.ReportExporter;
import com.obdetra.libmoneywiz.Export.ReportExporterFactory;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens to its own save button, the save/export action sheet, the table controller, the
 * notification centre and the report's state changes. The table controller is created lazily and
 * supplies the content of every pager page.
 */
public final class ReportViewFragment extends MainScreenFragment implements
        View.OnClickListener,
        ActionSheetLikeViewButtons.OnActionSheetListener,
        ReportTableViewController.OnReportTableViewControllerListener,
        NotificationObserver,
        CustomReport.MWReportStateDelegate
{
    /**
     * Turns a report into file bytes with a ReportExporter. Each phase runs where AsyncTask places
     * it: the progress dialog and the reads from the table view run on the main thread in
     * onPreExecute, the export runs in doInBackground, and the file write and listener call run on
     * the main thread in onPostExecute. The info map must contain reportExporterFormatKey, which
     * selects the exporter.
     */
    public static class ExportReportDataTask extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Called on the main thread after the file write has been attempted and the progress
         * dialog dismissed; the implementation reads the outcome through getReportFile.
         */
        public interface OnExportReportDataTaskListener {
            void taskFinishedBackgroundProcessing(ExportReportDataTask exportTask);
        }

        private ReportTableViewController reportDataTableView;
        private CustomReport report;
        /**
         * Export options keyed by name; the map is read here for the format key and passed to the
         * exporter as given.
         */
        private Map<String, Integer> info;
        /**
         * Filled in doInBackground and written to disk in onPostExecute.
         */
        private byte[] exportedData = null;
        /**
         * Taken from the table controller in onPreExecute, so the background thread works from
         * this list and never reads the view.
         */
        private List<Object> exportUserData = null;

        private ProgressDialog dialog;
        /**
         * Created in onPreExecute, so doInBackground depends on onPreExecute having run first,
         * which AsyncTask.execute guarantees.
         */
        private ReportExporter exporter;

        /**
         * Stays null until onPostExecute builds the path.
         */
        private File reportFile;

        private OnExportReportDataTaskListener mOnExportReportDataTaskListener;

        public ExportReportDataTask(ReportTableViewController reportDataTableView, CustomReport report, Map<String, Integer> info, OnExportReportDataTaskListener onExportReportDataTaskListener) {
            this.reportDataTableView = reportDataTableView;
            this.report = report;
            this.info = info;
            mOnExportReportDataTaskListener = onExportReportDataTaskListener;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Raises the worker thread to the highest priority while the export runs.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            // Builds the whole file content in memory, using the sort attribute, sort direction
            // and user data prepared in onPreExecute.
            exportedData =  exporter.exportCustomReport(this.report, null, this.exportUserData, info);

            // Always returns true; the listener learns the outcome only through getReportFile.
            return true;
        }

        public File getReportFile() {
            return this.reportFile;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // The path is the application data directory plus "report." and the exporter's
                // extension; an extension of csv gives "<data dir>/report.csv". Each export
                // therefore overwrites the previous file that has the same extension.
                reportFile = new File(String.format("%s/report.%s",
                        FSHelper.applicationDataDirectory(), exporter.exportFileExt()));
                reportFile.createNewFile();
                OutputStream os = new FileOutputStream(reportFile);
                os.write(exportedData);
                os.close();
            } catch (Exception e) {
                // Write errors are only logged; the dialog is still dismissed and the listener is
                // still called.
                Log.e("ReportViewFragment", "error exporting file", e);
            }

            // The dialog is dismissed before the listener runs, so it no longer covers the chooser
            // or the print screen the listener opens.
            dialog.dismiss();

            if (mOnExportReportDataTaskListener != null) {
                mOnExportReportDataTaskListener.taskFinishedBackgroundProcessing(this);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Non-cancelable progress dialog built on the table view's context; it stays up until
            // onPostExecute.
            dialog = new ProgressDialog(reportDataTableView.getContext());
            dialog.setMessage(reportDataTableView.getContext().getResources().getString(R.string.GENERATING_REPORT_FILE));
            dialog.setCancelable(false);
            dialog.show();

            // The format key must be present, because a missing entry fails when it is unboxed
            // through intValue.
            exporter = ReportExporterFactory.reportExporterForFormat(
                    info.get("reportExporterFormatKey").intValue(),
                    AppDelegate.categoriesMapResources
            );
            // If the table view cannot supply its sort settings, the export falls back to sorting
            // by "date" in ascending order.
            try {
                exporter.setSortAttr(reportDataTableView.getSortByFieldName());
                exporter.setSortIsAsc(reportDataTableView.isAscending());
            } catch (Exception ex) {
                exporter.setSortAttr("date");
                exporter.setSortIsAsc(true);
            }

            // Read here on the main thread so that doInBackground uses this list rather than the
            // view.
            exportUserData = reportDataTableView.exportUserData();
        }
    }

    private static final String REPORT = "report";

    /**
     * Null until the first report is applied. onCreateView drops it when the view is recreated, so
     * a new controller is attached to the new pager.
     */
    private ReportTableViewController reportDataTableView;
    private CustomReport report;

    private RelativeLayout viewContent;
    private RelativeLayout  viewFullscreen;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private ActionSheetLikeViewButtons actionSheetSaveExport;
    private AlertDialog dialogActionSheet;

    /**
     * -1 means no saved state. Otherwise it holds the expand state copied from the previous
     * controller in onCreateView, which setReport applies to the new controller.
     */
    private int transactionExpandedState = -1;

    protected TextView reportTitle;
    protected View saveButton;

    /**
     * Runs shortly after onResume. It loads the report from the application object only while the
     * reportAddedInAppDelegate flag is set, then removes the flag so later resumes do not load it
     * again. The title argument is applied on every resume.
     */
    private Runnable bundleProcessor = new Runnable()
    {
        @Override
        public void run() {
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.getBoolean("reportAddedInAppDelegate", false)) {
                    AppDelegate appDelegate = (AppDelegate) getActivity().getApplication();
                    setReport(appDelegate.getReport());
                    bundle.remove("reportAddedInAppDelegate");
                }

                if (bundle.containsKey("reportTitle")) {
                    String title = bundle.getString("reportTitle");

                    reportTitle.setText(title);
                }
            }
        }
    };

    /**
     * Returns the statistics controller only when the report has the statistics predefined type. A
     * null report, a null type or any other type gets the general CustomReportTableViewController.
     */
    private ReportTableViewController createApropriateTableViewControllerForCustomReport() {
        ReportTableViewController controller = null;

        if (report != null && report.getPredefinedReportType() != null) {
            // type 9: transaction statistics report
            if (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics) {
                controller = new CustomReportStatisticsTableViewController(getContext(), (View) null);
            }
        }

        return controller != null ? controller : new CustomReportTableViewController(getContext(), (View) null);
    }

    /**
     * Builds the subject from the file name with its first character upper-cased, so "report.pdf"
     * becomes "Report.pdf"; the name must be non-empty for the substring call. The file is
     * attached as a content URI from FileProvider, whose authority is a fixed package name
     * followed by ".fileprovider". The message/rfc822 type limits the chooser to mail handlers; if
     * no activity resolves, an error dialog is shown instead.
     */
    public static void emailReport(File filePath, Activity activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                filePath.getName().substring(0, 1).toUpperCase(Locale.getDefault()) + filePath.getName().substring(1)
        );

        emailIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                        activity,
                        String.format(
                                "%s.fileprovider",
                                "com.brivivik.androidphone_free"
                        ),
                        filePath
                )
        );
        emailIntent.setType("message/rfc822");

        List<ResolveInfo> infos = activity.getPackageManager().queryIntentActivities(emailIntent, 0);

        if ((infos != null) && (infos.size() > 0)) {
            activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.BTN_SHARE_WITH)));
        } else {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(activity)
                    .setMessage(R.string.MSG_ERROR_NO_APP_FOUND)
                    .setNegativeButton(R.string.BTN_DISMISS, null)
                    .show();
        }
    }

    public static ReportViewFragment newInstance(Bundle bundle) {
        ReportViewFragment fragment = new ReportViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Ignores a null report. The report is stored even when there is no activity yet, so
     * onCreateView can apply it later. The view work runs on the UI thread because the
     * report-state callback that leads here may arrive from another thread.
     */
    private void setReport(CustomReport report) {
        if (report == null) {
            return;
        }

        this.report = report;

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new controller needs one-time setup and a pager adapter. An existing
                // controller only needs the new report and a refresh.
                boolean newReportTableController = reportDataTableView == null;

                if (newReportTableController) {
                    // The controller must exist before the adapter is installed, because getCount
                    // and instantiateItem read reportDataTableView.
                    reportDataTableView = createApropriateTableViewControllerForCustomReport();
                    updatePageViewer();
                }

                reportDataTableView.setReport(report);

                if (newReportTableController) {
                    reportDataTableView.setupTable();
                    reportDataTableView.setOnReportTableViewControllerListener(ReportViewFragment.this);

                    // Charted reports get a raised elevation on the header control buttons.
                    if ((reportDataTableView instanceof CustomReportTableViewController) ==true &&
                            report.getChartType().intValue() != CustomReport.CustomReportChartType.CustomReportChartNone) {

                        CustomReportTableViewController customReportTableViewController = (CustomReportTableViewController)reportDataTableView;

                        ViewCompat.setElevation(customReportTableViewController.getCustomReportHeaderControlButtons(), getResources().getDimension(com.brivivik.androidphone_free.R.dimen.elevationDefault));
                        RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, (int)getResources().getDimension(com.brivivik.androidphone_free.R.dimen.chartDataDefaultHeight), 0, 0);
                    }
                }else {
                    // Applies the controller's own current expand state again after the new report
                    // is set.
                    reportDataTableView.setExpandButtonState(reportDataTableView.getExpandState());
                }

                // A state saved from a destroyed view takes precedence over the controller's own
                // state.
                if (transactionExpandedState != -1) {
                    reportDataTableView.setExpandButtonState(transactionExpandedState);
                }

                // The adapter returns POSITION_NONE, so this rebuilds every page with the
                // refreshed views.
                if (viewPager.getAdapter() != null) {
                    viewPager.getAdapter().notifyDataSetChanged();
                }

            }
        });
    }

    /**
     * Uses the same capitalised-name title as emailReport and opens PrintDialogActivity with a
     * file URI typed as application/pdf.
     */
    public static void printPDFData(File path, Activity activity) {
        File file = path;
        String title = file.getName().substring(0, 1).toUpperCase(Locale.getDefault()) + file.getName().substring(1);

        Intent i = new Intent(activity, PrintDialogActivity.class);
        Uri uri = Uri.fromFile(file);
        i.setDataAndType(uri, "application/pdf");
        i.putExtra("title", title);
        activity.startActivity(i);
    }

    /**
     * Copies the table's current group sort order into the report first, so saving and exporting
     * use the order shown on screen. Only an unsaved report gets the extra "save locally" button,
     * and only then is actionSheetSaveExport set. The click handler relies on that field to shift
     * indices: unsaved gives Save=0, Export=1, Print=2, which become Export=0 and Print=1 once
     * Save is removed, the same indices a saved report uses directly.
     */
    private void tapSaveReport() {
        final ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(getContext());

        if (this.reportDataTableView instanceof CustomReportTableViewController) {
            CustomReportTableViewController customReportTableViewController = (CustomReportTableViewController)this.reportDataTableView;
            report.setReportSortingType(customReportTableViewController.groupSortAttr());
        }

        int []reportView;
        if (report.isReportSaved()) {
            reportView = new int[]{R.string.MENU_ITEM_EXPORT, R.string.BTN_PRINT_REPORT};
        }else{
            this.actionSheetSaveExport = actionSheet;
            reportView = new int[]{R.string.BTN_SAVE_REPORT_LOCALY,R.string.MENU_ITEM_EXPORT, R.string.BTN_PRINT_REPORT};
        }
        actionSheet.setButtonTitles(reportView);
        actionSheet.setCancelButtonTitle(R.string.BTN_CANCEL);
        actionSheet.setOnActionSheetListener(this);
        actionSheet.setTag("CUSTOM");

        dialogActionSheet = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).setTitle(R.string.LBL_REPORT_SAVE_OPTIONS).setView(actionSheet).show();
        // Clears the inherited isPerformingTask flag whenever the sheet closes, including through
        // back press or an outside tap.
        dialogActionSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isPerformingTask = false;
                dialogActionSheet.dismiss();
            }
        });

    }
    /**
     * Asks for a report name, rejects empty input and saves the report through the shared manager.
     */
    private void tapSaveReportLocally() {
        AppDelegate.getAnalyticsTracker().setScreenName("Reports Section / Save Reports");
        // show save alert
        if (getActivity() == null)
            return;


        final EditText reportNameTextField = new EditText(getActivity());
        reportNameTextField.setTag("CUSTOM");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        reportNameTextField.setLayoutParams(layoutParams);
        reportNameTextField.setLines(1);
        reportNameTextField.setSingleLine(true);

        // The positive button is given no listener here and is wired in onShow instead. That keeps
        // the dialog from closing on its own when the name is invalid, since only the replacement
        // listener decides whether to dismiss.
        final AlertDialog dialogSave = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getActivity()).setTitle(R.string.LBL_SAVE_REPORT_TITLE)
                .setView(reportNameTextField)
                .setPositiveButton(R.string.BTN_SAVE, null)
                .setNegativeButton(R.string.BTN_CANCEL, null)
                .create();

        // getButton returns the button only once the dialog is shown, which is why the wiring
        // happens here.
        dialogSave.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(reportNameTextField, 0);

                final Button btnPositive = dialogSave.getButton(AlertDialog.BUTTON_POSITIVE);

                reportNameTextField.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Enter takes the same path as tapping Save. callOnClick needs API level
                        // 15, so on older versions the key is not consumed.
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                btnPositive.callOnClick();
                                return true;
                            }
                        }
                        return false;
                    }
                });

                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<View> invalidViews = new ArrayList<View>();

                        // Empty text keeps the dialog open and highlights the field instead of
                        // saving.
                        if (reportNameTextField.getText().toString().length() == 0) {
                            invalidViews.add(reportNameTextField);
                        }

                        if (invalidViews.size() > 0) {
                            DataValidatorHelper.highlightInvalidDataViewArray(invalidViews);

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(reportNameTextField, 0);

                            DataValidatorHelper.highlightInvalidDataViewArray(invalidViews);
                        } else {
                            dialogSave.dismiss();

                            // Trims the name and turns line breaks into spaces, so " Q1\nTotals "
                            // is saved as "Q1 Totals".
                            String name = reportNameTextField.getText().toString().
                                    trim().replace("\n", " ").replace("\r", " ");

                            ObdeTraManager.sharedManager().saveCustomReport(report, name);

                            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.LBL_REPORT_SAVED)
                                    .setNegativeButton(R.string.BTN_OK, null)
                                    .show();
                        }
                    }
                });
            }
        });

        dialogSave.show();
    }

    /**
     * Installs a new adapter whose page count depends on the report and the controller.
     * Profit-and-loss reports and non-custom controllers get one page. A
     * CustomReportTableViewController otherwise gets two pages, the chart cell at position 0 and
     * the table at position 1. A single page hides the tab bar; with two, pager swipes select tabs
     * and the tab listener from onCreateView moves the pager.
     */
    private void updatePageViewer()
    {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                int pages = 0;

                // report type 13 only has a single page
                if (report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss) {
                    pages =1;
                } else {
                    pages = reportDataTableView instanceof CustomReportTableViewController ? 2 : 1;
                }

                return pages;
            }

            @Override
            public int getItemPosition(Object object) {
                // Makes notifyDataSetChanged destroy and recreate every page instead of keeping
                // stale views.
                return POSITION_NONE;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position)  {

                // Defaults to the table, which is the only page when the layout has one page.
                ViewGroup selectedPage = reportDataTableView;

                if (report.getPredefinedReportType().intValue() != CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeProfitAndLoss) {
                    if (reportDataTableView instanceof CustomReportTableViewController) {

                        selectedPage = reportDataTableView.getChartDataGraphCell();

                        if (position == 1) {
                            selectedPage = reportDataTableView;
                        }
                    }
                }
                ((ViewPager) container).addView(selectedPage, 0);

                return selectedPage;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }
        });

        if (viewPager.getAdapter().getCount() == 1) {
            tabLayout.setVisibility(View.GONE);
        } else {
            // Only called when a new controller is created, so the tab sync listener is added once
            // per controller.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        }
    }

    /**
     * True while a recalculation is scheduled but has not run; it collapses bursts of
     * notifications into one recalculation.
     */
    AtomicBoolean delayedCalled = new AtomicBoolean();

    /**
     * Ignores events while detached, while no report is shown, or while the report is still
     * calculating. A change waits 300 ms and a deletion 0 ms before recalculating. Later events
     * inside that window are dropped because the pending run will recalculate anyway.
     */
    @Override
    public void notifDetected(String notificationName, Object sender, Object userInfo)
    {
        if (getActivity() == null || isDetached()) {
            return;
        }

        // only recalculate once the report data processing has finished (state 3)
        if (this.report.getState() != 3) {
            return;
        }

        int delay = 300;
        if (notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")) {
            delay = 0;
        }

        if (!delayedCalled.get()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Resetting the state to 0 makes later notifications fail the state check
                    // until the asynchronous calculation ends and onReportStateChanged sees state
                    // 3 again.
                    ReportViewFragment.this.report.setState(0);
                    ObdeTraManager.sharedManager().calculateDataForReportAsync(
                            ReportViewFragment.this.report, ReportViewFragment.this
                    );
                    delayedCalled.set(false);
                }
            }, delay);
            // Marks a recalculation as pending so that further notifications before it runs do not
            // schedule another.
            delayedCalled.set(true);
        }
    }

    /**
     * Removes the "save locally" entry when this is the unsaved-report sheet, so the switch sees 0
     * for Export and 1 for Print in both sheet layouts. Saving closes the sheet itself and returns
     * early because it opens its own dialog.
     */
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex)
    {
        if (actionSheet == actionSheetSaveExport) {
            if (buttonIndex == 0) {
                isPerformingTask = false;
                dialogActionSheet.dismiss();
                tapSaveReportLocally();
                return;
            }
            buttonIndex--;
        }

        switch (buttonIndex) {
            case 0: {
                // Non-statistics reports always use a CustomReportTableViewController, so the cast
                // holds. A chart screenshot is saved before the export options open.
                if (report.getPredefinedReportType().intValue() != CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeStatistics) {
                    ((CustomReportTableViewController) reportDataTableView).saveChartScreenShot();

                }
                // The chosen options come back through onActivityResult, which runs the export and
                // emails the file.
                startFragmentForResult(new Intent(getContext(), ExportOptionsFragment.class), ExportOptionsFragment.ACTIVITY_RESULT_EXPORT_OPTIONS);
                break;
            }

            case 1: {
                // Printing skips the options screen and passes a fixed option set to the exporter.
                // The resulting file goes to printPDFData.
                Map<String, Integer> printInfo = new HashMap<>();
                printInfo.put("reportExporterPDFQualityKey", 3);
                printInfo.put("reportExporterPDFExportImagesKey", 1);
                printInfo.put("reportExporterFormatKey", 0);
                ExportReportDataTask task = new ExportReportDataTask(reportDataTableView, report, printInfo, new ExportReportDataTask.OnExportReportDataTaskListener() {
                    @Override
                    public void taskFinishedBackgroundProcessing(ExportReportDataTask exportTask) {
                        File reportFile = exportTask.getReportFile();
                        if (reportFile != null) {
                            printPDFData(reportFile, getActivity());
                        } else {
                            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                                    .setTitle(R.string.MSG_ERROR_GENERATING_REPORT)
                                    .setNegativeButton(R.string.BTN_OK, null)
                                    .show();
                        }
                    }
                });
                task.execute();
                break;
            }

            default:
                break;
        }
        isPerformingTask = false;
        dialogActionSheet.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        isPerformingTask = false;
        dialogActionSheet.dismiss();
    }

    /**
     * Handles three result codes. Export options start an export whose file is emailed. A created
     * transaction shows a dialog whose message and button string resources come from the result
     * extras. A refund optionally opens the edit screen and then refreshes the transaction list.
     * Any other code is passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ExportOptionsFragment.ACTIVITY_RESULT_EXPORT_OPTIONS) {
            if (resultCode == Activity.RESULT_OK) {
                // The options screen returns its settings as a serialized HashMap under "info"; it
                // is passed to the task unchanged.
                Map<String, Integer> exportInfo = (HashMap<String, Integer>) data.getSerializableExtra("info");

                ExportReportDataTask task = new ExportReportDataTask(reportDataTableView, report, exportInfo, new ExportReportDataTask.OnExportReportDataTaskListener() {
                    @Override
                    public void taskFinishedBackgroundProcessing(ExportReportDataTask exportTask) {
                        File reportFile = exportTask.getReportFile();
                        if (reportFile != null) {
                            emailReport(reportFile, getActivity());
                        } else {
                            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                                    .setTitle(R.string.MSG_ERROR_GENERATING_REPORT)
                                    .setNegativeButton(R.string.BTN_OK, null)
                                    .show();
                        }
                    }
                });
                task.execute();
            }
        } else if (requestCode == TransactionVCActivity.ACTIVITY_RESULT_CREATE_TRANSACTION) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                            .setMessage(data.getIntExtra("dialog_message", 0))
                            .setNegativeButton(data.getIntExtra("dialog_negative", 0), null)
                            .show();
                }
            }
        } else if (requestCode == TransactionVCActivity.ACTIVITY_RESULT_REFUND_FROM_INCOME) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("showEditDialogForTransaction")){
                    reportDataTableView.tapEditTransaction((Transaction)data.getSerializableExtra("showEditDialogForTransaction"));
                }
                // The refresh is posted 50 ms later on the current thread's looper rather than run
                // at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportDataTableView.updateTransactionsArray();
                    }
                }, 50);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == this.saveButton) {
            tapSaveReport();
        }
    }

    /**
     * Inflates the layout and wires the back button, the save button and the tab listener. A
     * controller left from an earlier view is dropped after its expand state is saved, so
     * setReport builds a new one for the new pager. Observers registered here are removed in
     * onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppDelegate.getAnalyticsTracker().setScreenName("Reports Section / View Report");

        View view = inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_report_view_controller, container, false);

        View btnBack = view.findViewById(com.brivivik.androidphone_free.R.id.btnBack);
        btnBack.setOnClickListener(v -> ReportViewFragment.this.getActivity().onBackPressed());

        reportTitle = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.reportTitle);

        saveButton = view.findViewById(com.brivivik.androidphone_free.R.id.saveButton);
        saveButton.setOnClickListener(this);

        viewContent = (RelativeLayout) view.findViewById(com.brivivik.androidphone_free.R.id.viewContent);
        viewFullscreen = (RelativeLayout) view.findViewById(com.brivivik.androidphone_free.R.id.viewFullscreen);

        tabLayout = (TabLayout) view.findViewById(com.brivivik.androidphone_free.R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.isSelected()) {
                    viewPager.setCurrentItem(tab.getPosition(), true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        if (reportDataTableView != null) {
            transactionExpandedState = reportDataTableView.getExpandState();

            reportDataTableView.setOnReportTableViewControllerListener(null);
            reportDataTableView = null;
        } else {
            transactionExpandedState = -1;
        }

        // viewPager must be assigned before setReport, because the UI runnable in setReport reads
        // it.
        viewPager = (ViewPager) view.findViewById(com.brivivik.androidphone_free.R.id.viewPager);

        CustomReport defaultReport = report;
        if (defaultReport != null) {
            setReport(defaultReport);
        }

        // All three transaction events lead to notifDetected, which schedules a recalculation.
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes every registration this fragment made in onCreateView.
        ObdeTraManager.removeObserver(this);
    }

    /**
     * Acts only when calculation has finished. The ascending flag is read before setReport and
     * written back after it, so the table keeps its sort direction across the refresh.
     */
    @Override
    public void onReportStateChanged(CustomReport report)
    {
        if (report.getState() != 3) {
            return;
        }

        boolean lastAscendingState = reportDataTableView.isAscending();
        setReport(report);
        reportDataTableView.setAscending(lastAscendingState);
    }

    /**
     * Full-screen requests from the table controller are accepted and ignored.
     */
    @Override
    public void reportTableViewControllerRequestedFullScreenStateChange(ReportTableViewController reportTableViewController,
                                                           boolean isExpandOverlay, boolean isOverlayShown,
                                                           ChartDataGraphCell chartDataGraphCell, int scrollViewPosition)
    {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs bundleProcessor 10 ms later on the main looper, after onResume has returned.
        new Handler(Looper.getMainLooper()).postDelayed(bundleProcessor, 10);
    }
}
