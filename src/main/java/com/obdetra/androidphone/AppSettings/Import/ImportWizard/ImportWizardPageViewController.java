/*
 * Base activity for each import wizard page. It holds the shared importer and a listener that
 * pages call through tapBack, tapPrev, tapCancel or their own next action. The default listener's
 * next-step handler asks controllerClassNextTo which page follows the sender. It runs the
 * transaction duplicate search first when that page is the duplicates page, and otherwise starts
 * the next page or, when none follows, runs ImportAndExitTask to write the data. Every instance
 * observes MWM_EVENT_IMPORT_FINISHED from onCreate until onDestroy and finishes itself when the
 * event arrives, so each open wizard page closes after a successful import.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.CSV_Match.MatchCSVViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.DateFormat.ImportDateFormatSelectViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks.ImportAccountsLinkViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_2_CategoriesLinks.ImportCategoriesLinkViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3_PayeesLink.ImportPayeesLinkViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3a_CategoriesPayeeLink.ImportCategoriesPayeeLinkViewActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_4_DuplicateTransactions.ImportTransactionsDuplicatesViewActivity;
import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterDelegate;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ImportWizardPageViewController extends ProtectedActivity implements NotificationObserver {
    private boolean needTransactionsDuplicatesSearch = false;
    protected ProgressDialog dialogImportFinalStep;
    protected Button backButton;
    protected FinanceDataImporter importer;

    /**
     * Set only for the length of the re-entrant next-step call made by
     * searchTransactionsDuplicatesDelayed and cleared right after it, so each fresh navigation
     * from a page starts as if no search had run.
     */
    private boolean transactionsDuplicatesSearchDone;
    /**
     * True when the last search found duplicates. controllerClassNextTo reads it only when no page
     * matched the sender, which is the case for the null sender of the re-entrant call.
     */
    private boolean transactionsDuplicatesFinded;

    /**
     * When set on the sender, the default next-step handler does not open the computed page and
     * instead calls the next-step handler again with the same sender.
     */
    protected boolean needsToBeSkipped;

    public interface OnImportWizardPageViewControllerListener {
        void importWizardPageViewControllerWantPrevStep(ImportWizardPageViewController sender);

        void importWizardPageViewControllerWantNextStep(ImportWizardPageViewController sender);

        void importWizardPageViewControllerWantCancel(ImportWizardPageViewController sender);
    }

    protected Button nextStepButton;
    protected Button cancelButton;
    protected Button prevStepButton;

    /**
     * Default navigation used until setOnImportWizardPageViewControllerListener replaces it; the
     * back handler only logs and the cancel handler does nothing.
     */
    protected ImportWizardPageViewController.OnImportWizardPageViewControllerListener mOnImportWizardPageViewControllerListener = new ImportWizardPageViewController.OnImportWizardPageViewControllerListener() {

        @Override
        public void importWizardPageViewControllerWantPrevStep(ImportWizardPageViewController sender) {
            Log.e("qwe", "want prev");

        }

        @Override
        public void importWizardPageViewControllerWantNextStep(ImportWizardPageViewController sender) {

            Class controller;
            // Out parameter: controllerClassNextTo sets it to true when the returned page is the
            // duplicates page and the search has not run yet.
            AtomicBoolean needsDuplicatesSearch = new AtomicBoolean(false);
            controller = controllerClassNextTo(sender, needsDuplicatesSearch);

            // In this case the returned class is not started. The search runs first and then
            // re-enters this handler with a null sender, which picks the duplicates page or the
            // final import from the search result.
            if (controller != null && needsDuplicatesSearch.get()) {
                // View.postDelayed runs the runnable on the UI thread after 10 ms, once the
                // current handler has returned.
                nextStepButton.postDelayed(new Runnable() {
                    public void run() {
                        searchTransactionsDuplicatesDelayed();
                    }
                }, 10);
            } else {
                if (controller != null) {
                    Intent i = new Intent(ImportWizardPageViewController.this, controller);
                    if (sender != null && sender.needsToBeSkipped) {
                        mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(sender);
                        return;
                    }
                    // Every page is started with ACTIVITY_RESULT_IMPORTER_BACK as its request
                    // code.
                    startActivityForResult(i, Constants.ACTIVITY_RESULT_IMPORTER_BACK);
                } else {
                    // A null class means no page follows, so the data is written and the wizard
                    // ends.
                    new ImportAndExitTask().execute();
                }
            }
        }

        @Override
        public void importWizardPageViewControllerWantCancel(ImportWizardPageViewController sender) {

        }
    };

    /**
     * Final step: writes the importer's data into the store off the UI thread, showing a progress
     * bar from 0 to 100, and posts MWM_EVENT_IMPORT_FINISHED when it succeeds.
     */
    private class ImportAndExitTask extends AsyncTask<String, Void, Boolean> implements FinanceDataImporterDelegate {

    /**
     * While false, onPostExecute returns before dismissing the dialog or posting the finished
     * event.
     */
    private boolean canContinue = true;

    @Override
    protected Boolean doInBackground(String... params) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        boolean importSucceeded = false;

        int i;

        i = 0;

        // wait up to five seconds for the sync lock
        boolean locked = false;
        // A failed try sleeps one second and counts up; with i running from 0 to 5 that is at most
        // six tries and five sleeps. If none succeeds, the import is skipped and the task returns
        // false.
        while (!(locked = ObdeTraManager.sharedManager().tryLockSyncThread()) && i < 5) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            i++;
        }

        if (locked) {
            // The lock is released right after the import, whatever the import returned.
            importSucceeded = ObdeTraManager.sharedManager().importDataFromImporter(importer);
            ObdeTraManager.sharedManager().unlockSyncThread();
        }

        // The source file is deleted on success and failure alike, using the path of the importer
        // that ImportWizardViewActivity stored in the AppDelegate.
        AppDelegate appDelegate = (AppDelegate)getApplication();
        new File(appDelegate.getImporter().importSourceURL).delete();

        return importSucceeded;
    }

    @Override
    public void financeDataImporterDidFinishDataLoadingWithResult(FinanceDataImporter importer, final boolean result) {

    }

    @Override
    public void financeDataImporterDidFinishImportingWithResult(FinanceDataImporter importer, final boolean result) {
    }

    @Override
    public void financeDataImporterProgress(int currentProgress, int maxProgress) {
        // Scales to a percent for the 0..100 bar: 30 of 120 gives 0.25 times 100, so 25. The 1.0
        // factor makes the division double, so a maxProgress of 0 gives Infinity or NaN instead of
        // throwing, and the int cast turns these into Integer.MAX_VALUE or 0.
        dialogImportFinalStep.setProgress((int) ((1.0 * currentProgress / maxProgress) * 100));
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (!canContinue){
            return;
        }

        dialogImportFinalStep.dismiss();

        // Only a successful import posts the event; a failed one just closes the dialog and leaves
        // the page open.
        if (aBoolean) {
            ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_IMPORT_FINISHED", null);
        }

        super.onPostExecute(aBoolean);
    }

    @Override
    protected void onPreExecute() {
        // Routes the importer's progress callbacks to this task while the dialog is up.
        importer.delegate = this;

        dialogImportFinalStep.setMessage(getResources().getString(R.string.LBL_IMPORT_PLEASE_WAIT));
        dialogImportFinalStep.setIndeterminate(false);
        dialogImportFinalStep.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialogImportFinalStep.setMax(100);
        // Not cancelable, so the dialog cannot be dismissed while the data is being written.
        dialogImportFinalStep.setCancelable(false);

        dialogImportFinalStep.show();
    }
}

    @Override
    public void notifDetected(String notificationName, Object object, Object userInfo) {
        // Shows the success alert through displayDialogOnTop and closes this page; other
        // notifications go to the parent class.
        if (notificationName.equals("MWM_EVENT_IMPORT_FINISHED")) {
            displayDialogOnTop(1000, getResources().getString(R.string.ALERT_IMPORT_SUCCESSFULL), R.string.BTN_DISMISS);
            finish();
        }
        else {
            super.notifDetected(notificationName, object, userInfo);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the password screen of ProtectedActivity is showing.
        if (passwordScreenVisible) return;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs.
        screenName = "Settings / Import / Wizard";
        super.onCreate(savedInstanceState);

        // One progress dialog per page, later configured and shown by ImportAndExitTask.
        dialogImportFinalStep = new ProgressDialog(ImportWizardPageViewController.this);

        // Keeps the display on for as long as this page is in front, through loading and
        // importing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_FINISHED");
    }

    @Override
    public void onDestroy() {
        ObdeTraManager.removeObserver(this);

        super.onDestroy();
    }

    protected void reloadData() {
    }

    /**
     * Stores the importer and lets a subclass refresh its views through reloadData, which does
     * nothing here.
     */
    protected void setImporter(FinanceDataImporter importer) {
        this.importer = importer;
        reloadData();
    }

    public void setOnImportWizardPageViewControllerListener(OnImportWizardPageViewControllerListener listener) {
        mOnImportWizardPageViewControllerListener = listener;
    }

    protected void tapBack() {
        mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantPrevStep(this);
    }

    protected void tapNext() {
    }

    protected void tapCancel() {
        mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantCancel(this);
    }

    /**
     * Same effect as tapBack.
     */
    protected void tapPrev() {
        mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantPrevStep(this);
    }

    // Get class for view for next step
    private Class<?> controllerClassNextTo(ImportWizardPageViewController sender, AtomicBoolean needDuplicatesSearch) {
        // csv
        boolean match = false;

        // CSV date check: with exactly one acceptable format that the importer accepts, the dates
        // are recalculated with it and the accounts page follows.
        if (sender instanceof MatchCSVViewActivity) {
            if (this.importer.transactionsAcceptableDatesFormats != null && this.importer.transactionsAcceptableDatesFormats.size() == 1 && this.importer.isDateFormatAcceptable(this.importer.transactionsAcceptableDatesFormats.get(this.importer.transactionsAcceptableDatesFormats.size() - 1))) {
                this.importer.recalculateDatesUsingFormat(this.importer.transactionsAcceptableDatesFormats.get(this.importer.transactionsAcceptableDatesFormats.size() - 1));
                return ImportAccountsLinkViewActivity.class;
            }

            // Also goes to the accounts page when a format is already set and at most one
            // acceptable format exists, recalculating only when there is exactly one. Two or more
            // acceptable formats, or no format set, lead to the date format page.
            if (this.importer.transactionsDatesFormat != null && (this.importer.transactionsAcceptableDatesFormats == null || this.importer.transactionsAcceptableDatesFormats.size() <= 1)) {
                if (this.importer.transactionsAcceptableDatesFormats != null && this.importer.transactionsAcceptableDatesFormats.size() == 1){
                    this.importer.recalculateDatesUsingFormat(this.importer.transactionsAcceptableDatesFormats.get(this.importer.transactionsAcceptableDatesFormats.size() - 1));
                }
                return ImportAccountsLinkViewActivity.class;
            }

            return ImportDateFormatSelectViewActivity.class;
        }

        if (sender instanceof ImportDateFormatSelectViewActivity) {
            return ImportAccountsLinkViewActivity.class;
        }

        // After accounts, the categories page comes first if there are categories, else the payees
        // page if there are payees. With neither, match carries the decision on to the duplicates
        // step.
        if (sender instanceof ImportAccountsLinkViewActivity) {
            match = true;

            if (this.importer.categoriesArray != null && this.importer.categoriesArray.size() > 0) {
                return ImportCategoriesLinkViewActivity.class;
            }

            if (this.importer.payeesArray != null && this.importer.payeesArray.size() > 0) {
                return ImportPayeesLinkViewActivity.class;
            }
        }

        if (sender instanceof ImportCategoriesLinkViewActivity) {
            match = true;

            if (this.importer.payeesArray != null && this.importer.payeesArray.size() > 0) {
                return ImportPayeesLinkViewActivity.class;
            }
        }

        if (sender instanceof ImportPayeesLinkViewActivity) {
            match = true;

            // The category-to-payee page is shown only when there are no categories, that is, when
            // the categories page was skipped.
            if (this.importer.categoriesArray == null || (this.importer.categoriesArray != null && this.importer.categoriesArray.size() == 0)) {
                return ImportCategoriesPayeeLinkViewActivity.class;
            }
        }

        if (sender instanceof ImportCategoriesPayeeLinkViewActivity) {
            match = true;
        }

        // A matched page goes to the duplicates page with the search flag raised unless the search
        // is done. An unmatched sender, such as the null sender of the re-entrant call or the
        // duplicates page itself, goes there only if duplicates were found; otherwise the result
        // is null.
        if (match) {
            if (!transactionsDuplicatesSearchDone) {
                needDuplicatesSearch.getAndSet(true);

                return ImportTransactionsDuplicatesViewActivity.class;
            }
        } else {
            if (transactionsDuplicatesFinded) {
                return ImportTransactionsDuplicatesViewActivity.class;
            }
        }

        return null;
    }

    /**
     * Runs on the UI thread from the posted runnable. The flags are set before re-entering through
     * the current listener, so controllerClassNextTo sees the result, and are cleared once that
     * call returns. If the listener was replaced, as ImportWizardViewActivity does, the re-entry
     * reaches the replacement instead.
     */
    private void searchTransactionsDuplicatesDelayed() {
        transactionsDuplicatesFinded = this.importer.findTransactionsDuplicates();
        transactionsDuplicatesSearchDone = true;

        mOnImportWizardPageViewControllerListener.importWizardPageViewControllerWantNextStep(null);

        transactionsDuplicatesSearchDone= false;
        transactionsDuplicatesFinded = false;
    }
}
