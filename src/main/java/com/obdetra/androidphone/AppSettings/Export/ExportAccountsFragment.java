/*
 * Builds an on-screen form for exporting a report of the user's accounts as CSV or PDF, then
 * emails the resulting file. The form starts with every account of the current user selected and
 * with fixed default option values. Once a report is built, populateCreatedReport asks the shared
 * manager to calculate its data, passing this fragment as the delegate. The state callback then,
 * on the UI thread, attaches a hidden, fully expanded report table to the layout and, two seconds
 * later, runs the background export whose file is emailed. Write access to external storage is
 * requested on entry, and refusing it leaves the screen.
 */
package com.obdetra.androidphone.AppSettings.Export;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.ContentArea.Reports.ReportViewFragment;
import com.obdetra.androidphone.ContentArea.Reports.TableView.CustomReportTableViewController;
import com.obdetra.androidphone.CreateEdit.Reports.Forms.CreateAccountBalanceReportFragment;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExportAccountsFragment extends CreateAccountBalanceReportFragment implements View.OnClickListener, CustomReport.MWReportStateDelegate
{
    /**
     * Request code used both when asking for storage write access and when matching the answer in
     * onRequestPermissionsResult.
     */
    private final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0x000C;

    /**
     * Hidden table built from the calculated report; exportDataTask hands it to the exporter, so
     * it must exist before that task runs.
     */
    protected CustomReportTableViewController reportDataTableView;

    /**
     * Holds the delayed export so that onDestroy can remove it while it is still pending.
     */
    private final Handler exportHandler = new Handler();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.layout_export_accounts_activity, container, false);
    }

    @Override
    protected void onReportPopulated(CustomReport report)
    {
        reportToEdit = report;
        // Same hand-off as onReportStateChanged, but with no attached-activity check and no dialog
        // dismissal; the table work runs on the UI thread because it creates and attaches views.
        getActivity().runOnUiThread(prepareTableAndExportDataTask);
    }

    @Override
    public void onReportStateChanged(CustomReport report)
    {
        // Calculation ends asynchronously; if the fragment is no longer attached, there is no
        // activity to run on and the result is dropped.
        if (getActivity() == null)
        {
            return;
        }
        // Closes the non-cancellable loading dialog created in onViewCreated.
        activityIndicator.dismiss();
        reportToEdit = report;
        getActivity().runOnUiThread(prepareTableAndExportDataTask);
    }

    @Override
    public void onDestroy()
    {
        // A screen that is left drops its pending export; coming back shows a new form whose Done
        // starts a new one.
        exportHandler.removeCallbacks(exportDataTask);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[]
                                                   grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // Only a grant simply returns; a denial, or an empty result array, backs out of
                // the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    return;

                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        // The user cannot dismiss this loading dialog; only onReportStateChanged closes it.
        activityIndicator = new ProgressDialog(getContext());
        activityIndicator.setCancelable(false);
        activityIndicator.setMessage(String.format("%s...", getResources()
                .getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));

        screenName = "Settings / Export";
        btnDone = (ImageButton) view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);
        view.findViewById(R.id.btnBack).setOnClickListener((View v) -> {
            getActivity().onBackPressed();
        });

        btnCSV = view.findViewById(R.id.btnCSV);
        btnCSV.setOnClickListener(this);
        btnPDF = view.findViewById(R.id.btnPDF);
        btnPDF.setOnClickListener(this);

        accountButton = (Button) view.findViewById(R.id.accountButton);
        accountButton.setOnClickListener(this);

        periodButton = (Button) view.findViewById(R.id.periodButton);
        periodButton.setOnClickListener(this);
        customPeriodFrameView = view.findViewById(R.id.customPeriodFrameView);

        fromDateButton = (Button) view.findViewById(R.id.fromDateButton);
        fromDateButton.setOnClickListener(this);
        toDateButton = (Button) view.findViewById(R.id.toDateButton);
        toDateButton.setOnClickListener(this);

        pdfOptionsView = view.findViewById(R.id.pdfOptionsView);
        btnPDFQuality = (Button) view.findViewById(R.id.btnPDFQuality);
        btnPDFQuality.setOnClickListener(this);
        chkExportImages = (CheckBoxButton) view.findViewById(R.id.chkExportImags);

        csvOptionsView = view.findViewById(R.id.csvOptionsView);

        btnCSVEncoding = (Button) view.findViewById(R.id.btnCSVEncoding);
        btnCSVEncoding.setOnClickListener(this);
        btnCSVSeparator = (Button) view.findViewById(R.id.btnCSVSeparator);
        btnCSVSeparator.setOnClickListener(this);
        btnCSVDateFormat = (Button) view.findViewById(R.id.btnCSVDateFormat);
        btnCSVDateFormat.setOnClickListener(this);

        // Default form state: export type 1 selects CSV and shows its options panel; the other
        // numbers are indices passed to the inherited setters.
        setExportType(1);
        setEncoding(1);
        setSeparator(1);
        setDateFormat(2);
        setQuality(3);


        periodButton = (Button) view.findViewById(R.id.periodButton);
        periodButton.setOnClickListener(this);

        fromDateButton = (Button) view.findViewById(R.id.fromDateButton);
        fromDateButton.setOnClickListener(this);
        toDateButton = (Button) view.findViewById(R.id.toDateButton);
        toDateButton.setOnClickListener(this);

        setPeriod(2);

        //SELECT ALL ACCOUNTS
        ArrayList<Account> selectedAccounts = new ArrayList<>();
        // Every account of the current user starts out selected, gathered into a new list before
        // it is handed to the form.
        selectedAccounts.addAll(ObdeTraManager.sharedManager().getUser().getAccounts());
        setAccountsArray(selectedAccounts);

        // Asks for write access only when it is not already granted, tagged with the request code
        // that onRequestPermissionsResult checks.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted; request it
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

            ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void populateCreatedReport(CustomReport aReport)
    {
        // Stored in report because exportDataTask passes this object to the exporter; the delegate
        // callbacks store what they receive in reportToEdit, which feeds the table.
        report = aReport;
        ObdeTraManager.sharedManager().calculateDataForReportAsync(aReport, this);
    }

    @Override
    protected void setExportType(int aType)
    {
        type = aType;
        // Type 1 marks CSV as chosen and shows its options, and 0 does the same for PDF; any other
        // value is stored but leaves the buttons and panels unchanged.
        if (type == 1)
        {
            btnCSV.setSelected(true);
            showRightTick((TextView) btnCSV, true);
            btnPDF.setSelected(false);
            showRightTick((TextView) btnPDF, false);
            csvOptionsView.setVisibility(View.VISIBLE);
            pdfOptionsView.setVisibility(View.GONE);
        }
        else if (type == 0)
        {
            btnCSV.setSelected(false);
            showRightTick((TextView) btnCSV, false);
            btnPDF.setSelected(true);
            showRightTick((TextView) btnPDF, true);
            csvOptionsView.setVisibility(View.GONE);
            pdfOptionsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks a format button as chosen by putting the done icon at its right end; an inactive
     * button gets a white drawable with the same bounds, so the text keeps the same space in both
     * states.
     */
    private void showRightTick(TextView button, boolean isActive)
    {
        Drawable rightPointingDownIcon = ContextCompat.getDrawable(getActivity(), R.drawable.navbar_done_button_dark);
        int height = rightPointingDownIcon.getIntrinsicHeight();
        int width = rightPointingDownIcon.getIntrinsicWidth();
        rightPointingDownIcon.setBounds(0, 0, width, height);
        if (!isActive)
        {
            rightPointingDownIcon = ContextCompat.getDrawable(getActivity(), R.color.white);
            rightPointingDownIcon.setBounds(0, 0, width, height);
        }
        button.setCompoundDrawables(null, null, rightPointingDownIcon, null);
    }

    /**
     * Builds the table that the exporter reads; it is INVISIBLE rather than GONE, so it is still
     * laid out inside viewForExportedTable, with every group expanded.
     */
    private Runnable prepareTableAndExportDataTask = new Runnable()
    {
        @Override
        public void run()
        {
            reportDataTableView = new CustomReportTableViewController(getContext(), (View) null);
            reportDataTableView.setVisibility(View.INVISIBLE);
            reportDataTableView.setReport(reportToEdit);
            reportDataTableView.expandAll();

            RelativeLayout viewForExportedTable = (RelativeLayout) getView()
                    .findViewById(R.id.viewForExportedTable);
            viewForExportedTable.addView(reportDataTableView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            // The export runs two seconds after the table is attached rather than at once;
            // onDestroy removes it if the screen closes before then.
            exportHandler.postDelayed(exportDataTask, 2000);
        }
    };

    private Runnable exportDataTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Sends every option whatever the chosen type, all as integers, with the images
            // checkbox as 1 or 0; the keys are the same ones ExportOptionsFragment returns.
            Map<String, Integer> parameters = new HashMap<>();
            parameters.put("reportExporterPDFExportImagesKey", chkExportImages.isChecked() ? 1 : 0);
            parameters.put("reportExporterPDFQualityKey", quality);
            parameters.put("reportExporterFormatKey", type);
            parameters.put("reportExporterCSVDateFormatterKey", dateFormat);
            parameters.put("reportExporterCSVSeparatorKey", separator);
            parameters.put("reportExporterCSVEncodingKey", encoding);
            // Runs the export of the hidden table and report in the background and reports
            // completion through the listener below.
            new ReportViewFragment.ExportReportDataTask(reportDataTableView, report, parameters, new ReportViewFragment.ExportReportDataTask.OnExportReportDataTaskListener()
            {
                @Override
                public void taskFinishedBackgroundProcessing(ReportViewFragment.ExportReportDataTask task)
                {
                    // Runs once background export ends; the produced file is offered through an
                    // email intent from the current activity, unless the screen has been left.
                    if (getActivity() != null)
                    {
                        ReportViewFragment.emailReport(task.getReportFile(), getActivity());
                    }
                }
            }).execute();
        }
    };
}
