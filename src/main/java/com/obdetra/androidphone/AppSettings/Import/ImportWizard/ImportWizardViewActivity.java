/*
 * Entry activity of the import wizard. After onCreate it posts ImportAndGoForwardTask, which
 * builds an importer for the path in the "fileURLWithPath" extra and starts loading it. The loader
 * reports back through financeDataImporterDidFinishDataLoadingWithResult. That method either shows
 * a failure alert, whose buttons onClick handles, or stores the importer in the AppDelegate and
 * opens the first page: CSV column matching, the date format choice or the account links. It
 * registers itself as page listener with empty handlers, and it closes when a started page returns
 * or when MWM_EVENT_IMPORT_FINISHED arrives.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.CSV_Match.MatchCSVViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.DateFormat.ImportDateFormatSelectViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks.ImportAccountsLinkViewActivity;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Import.CSV.CSVImporter;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterDelegate;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterFactory;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.File;

public class ImportWizardViewActivity extends ImportWizardPageViewController implements
        DialogInterface.OnClickListener,
        FinanceDataImporterDelegate,
        ImportWizardPageViewController.OnImportWizardPageViewControllerListener,
        NotificationObserver {

    /**
     * Replaced by a new dialog in the task's onPreExecute and dismissed when loading ends.
     */
    private ProgressDialog dialog;

    /**
     * Null until the task reads the path; used only in the failure message.
     */
    private File importFileUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        screenName = "Settings / Import";
        super.onCreate(savedInstanceState);
        setContentView(com.brivivik.androidphone_free.R.layout.layout_import_wizard_view_activity);

        // Replaces the base class's default navigation for this activity with the empty handlers
        // below.
        setOnImportWizardPageViewControllerListener(this);

        dialog = new ProgressDialog(this);

        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_FINISHED");

        Handler handler = new Handler();
        // Posting defers the task until after onCreate has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ImportWizardViewActivity.ImportAndGoForwardTask task = new ImportWizardViewActivity.ImportAndGoForwardTask();
                task.execute();
            }
        });
    }

    @Override
    public void onDestroy() {
        ObdeTraManager.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void notifDetected(String notificationName, Object object, Object userInfo) {
        if (notificationName.equals("MWM_EVENT_IMPORT_FINISHED")) {
            finish();
        }
        else {
            super.notifDetected(notificationName, object, userInfo);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for this request code, whatever the result code, closes this activity through
        // onBackPressed, so returning from the first page leaves the wizard.
        if (requestCode == Constants.ACTIVITY_RESULT_IMPORTER_BACK) {
            onBackPressed();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(DialogInterface dlg, int button) {
        // Cancel leaves through the inherited back handling. Contact us first opens a chooser for
        // an email with the import-problems subject and then leaves the same way.
        if (button == DialogInterface.BUTTON_NEGATIVE) {
            super.onBackPressed();
        }
        else if (button == DialogInterface.BUTTON_POSITIVE) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@importhelp.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.MAIL_SUBJECT_IMPORT_PROBLEMS));
            // The message/rfc822 type limits the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.BTN_SHARE_WITH)));

            super.onBackPressed();
        }
    }


    @Override
    public void financeDataImporterDidFinishDataLoadingWithResult(FinanceDataImporter sender, boolean result){
        // Also reached with a null sender from the task's onPostExecute. The loading dialog is
        // closed and the alert is built on the UI thread, with both buttons handled by onClick.
        if (!result) {
            dialog.dismiss();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(ImportWizardViewActivity.this);
                alert.setTitle(R.string.ALERT_TITLE_IMPORT_FAILED);
                // The File is formatted through toString, so the path appears in the message, or
                // "null" when it was never set.
                alert.setMessage(String.format(getResources().getString(R.string.ALERT_MSG_IMPORT_FAILED_A), importFileUrl));
                alert.setNegativeButton(R.string.BTN_CANCEL, ImportWizardViewActivity.this);
                alert.setPositiveButton(getResources().getString(R.string.BTN_CONTACT_US), ImportWizardViewActivity.this);
                alert.show();
    }
            });
        }
        else {
            ((AppDelegate)getApplication()).setImporter(sender);

            // The importer has just been stored in the AppDelegate, where the final import step
            // reads its source path. CSV data goes to column matching, and the page controller
            // makes the date decision after that page.
            if (sender instanceof CSVImporter) {
                dialog.dismiss();
                Intent i = new Intent(this, MatchCSVViewActivity.class);
                startActivityForResult(i, Constants.ACTIVITY_RESULT_IMPORTER_BACK);
            }
            else {
                boolean match = false;

                // Same date rule as the page controller: a single acceptable format that the
                // importer accepts is applied at once. Otherwise the date format page follows when
                // no format is set or more than one is acceptable. A set format with one format
                // that is not accepted goes straight to the account links with no recalculation.
                if (sender != null && sender.transactionsAcceptableDatesFormats != null && sender.transactionsAcceptableDatesFormats.size() == 1 && sender.isDateFormatAcceptable(sender.transactionsAcceptableDatesFormats.get(0))) { // acceptable dates
                    sender.recalculateDatesUsingFormat(sender.transactionsAcceptableDatesFormats.get(sender.transactionsAcceptableDatesFormats.size() - 1));
                } else {
                    if (sender != null && (sender.transactionsDatesFormat == null || (sender.transactionsAcceptableDatesFormats != null && sender.transactionsAcceptableDatesFormats.size() > 1))) {
                        match = true;
                    }
                }

                if (match) {
                    dialog.dismiss();
                    Intent i = new Intent(this, ImportDateFormatSelectViewActivity.class);
                    startActivityForResult(i, Constants.ACTIVITY_RESULT_IMPORTER_BACK);
                }
                else {
                    dialog.dismiss();
                    Intent i = new Intent(this, ImportAccountsLinkViewActivity.class);
                    startActivityForResult(i, Constants.ACTIVITY_RESULT_IMPORTER_BACK);
                }
            }
        }


    }

    @Override
    public void financeDataImporterDidFinishImportingWithResult(FinanceDataImporter sender, boolean result) {

    }

    @Override
    public void financeDataImporterProgress(int currentProgress, int maxProgress) {

    }

    /**
     * These handlers are empty, so navigation calls routed through this activity's own listener do
     * nothing.
     */
    @Override
    public void importWizardPageViewControllerWantPrevStep(ImportWizardPageViewController sender) {

    }

    @Override
    public void importWizardPageViewControllerWantNextStep(ImportWizardPageViewController sender) {

    }

    @Override
    public void importWizardPageViewControllerWantCancel(ImportWizardPageViewController sender) {

    }

    private class ImportAndGoForwardTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            boolean result = false;

            // Without extras nothing is loaded and true is returned, so no loading callback
            // follows.
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                String fileURLWithPath = extras.getString("fileURLWithPath");

                try {
                    importFileUrl = new File(fileURLWithPath);
                    // The delegate is set before loading starts, so the load callback reaches this
                    // activity.
                    importer = FinanceDataImporterFactory.importerForURL(fileURLWithPath);
                    importer.delegate = ImportWizardViewActivity.this;

                    // The result arrives through
                    // financeDataImporterDidFinishDataLoadingWithResult, so onPostExecute only
                    // reports a failure to start loading.
                    importer.loadFromSourceDataInBackgroundThread();

                    result = true;
                } catch (Exception ex) {
                    // Any exception here, including one from a missing path, leaves the result
                    // false.
                    Log.e("ImportWizardViewActivity", "Exception", ex);
                }
            } else {
                result = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // A false result means loading never started, so the failure alert is shown directly
            // with a null sender.
            if (!aBoolean) {
                financeDataImporterDidFinishDataLoadingWithResult(null, false);
            }
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ImportWizardViewActivity.this);
            dialog.setMessage(getResources().getString(R.string.LBL_IMPORT_LOADING_DATA));
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
