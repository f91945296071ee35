/*
 * A fragment version of the import settings screen that lists stored finance files and imports one
 * of them. Files arrive through the system chooser (onActivityResult), from the clipboard, or from
 * the CLIPBOARD_TEXT fragment argument. Each one is saved by
 * FinanceDataImporterFactory.saveFileToApp, the FilesTableViewController reloads, and the new file
 * is selected on a posted runnable. tapImport checks that an account and a selection exist before
 * opening ImportWizardViewActivity with the path. Setup happens in onViewCreated rather than
 * onCreate, and MWM_EVENT_IMPORT_FINISHED makes the host activity go back after a short delay.
 */
package com.obdetra.androidphone.AppSettings.Import;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardViewActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.ObjectTables.Files.FilesTableViewController;
import com.obdetra.androidphone.services.APNSchedTransAlarmReceiver;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterFactory;
import com.obdetra.libmoneywiz.R;

import java.io.File;
import java.util.List;

public class ImportSettingsViewFragment extends MainScreenFragment implements View.OnClickListener, FilesTableViewController.OnFilesTableViewController, NotificationObserver {

    private FilesTableViewController filesTableViewController;
    private Button btnImportFromClipboard;
    private ImageButton btnDone;
    private TextView noFilesLabel;

    /**
     * The URI path of the last chooser result. The empty string means nothing was picked. A
     * non-empty value counts as a selection in tapImport even when no row is selected.
     */
    private String filePathPickedWithFileExplorer = "";

    /**
     * Request code passed to startActivityForResult. Results with other codes go to the
     * superclass.
     */
    private static final int ACTIVITY_RESULT_SELECT_FILE = 540;

    /**
     * Argument key read in onViewCreated. Its text is saved and imported like clipboard content.
     */
    public static final String BUNDLE_CLIPBOARD_TEXT = "CLIPBOARD_TEXT";

    /**
     * Returns true when the user has at least one account. Otherwise it shows an alert built on
     * getContext() and returns false.
     */
    private boolean canPerformImportWithAlert()
    {
        if (ObdeTraManager.sharedManager().getUser().getAccounts().size() > 0)
        {
            return true;
        }
        else
        {
            new AlertDialog.Builder(getContext())
                .setMessage(R.string.ALERT_NEED_ACCOUNTS_FOR_IMPORT)
                .setNegativeButton(R.string.BTN_CANCEL, null)
                .show();
            return false;
        }
    }

    /**
     * Expects an intent with a non-null data URI, because getData() and getPath() are used
     * directly. Its only caller passes a RESULT_OK chooser result. It returns the factory's path,
     * which is null on failure.
     */
    private String saveFileToApp(Intent data) {

            Uri uri = data.getData();
            filePathPickedWithFileExplorer = uri.getPath();
            StringBuilder errorMessage = new StringBuilder();
            // Success is a non-null path together with an error buffer left empty by the factory.
            String pathStr = FinanceDataImporterFactory.saveFileToApp(data, errorMessage);

            //no error, popoulate fileTableView by simulating user tap on the file
            if (pathStr != null && errorMessage.toString().equals(""))
            {
                filesTableViewController.reloadData();
                final File filePathToBeSavedTo = new File(pathStr);
                // The selection is posted so that it runs after the reload, in a later UI pass.
                filesTableViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        filesTableViewController.selectFile(filePathToBeSavedTo);
                    }
                });
            }
            else
            {
                // The error text becomes the dialog title.
                new AlertDialog.Builder(getContext())
                    .setTitle(errorMessage)
                    .setNegativeButton(R.string.BTN_DISMISS, null)
                    .show();
            }

            return pathStr;

    }

    private void tapImport(){
        if (!canPerformImportWithAlert()) return;

        // No row selected (index -1) and no chooser path means there is nothing to import, so the
        // user is asked to pick a file.
        if (filesTableViewController.getSelectedCellIndexPath() == -1 &&
                filePathPickedWithFileExplorer.equals("")){
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.LBL_IMPORT_SELECT_FILE)
                    .setNegativeButton(R.string.BTN_DISMISS, null)
                    .show();
            return;
        }

        String selectedFilePath = filesTableViewController.getSelectedFilePath();

        // A null selected path ends the tap silently.
        if (selectedFilePath != null){
            Intent intent = new Intent(getContext(), ImportWizardViewActivity.class);
            intent.putExtra("fileURLWithPath",selectedFilePath);
            startActivity(intent);
        }
    }

    private void tapImportFromClipboard(){
        String clipboardTxt;
        // The legacy text clipboard is used before HONEYCOMB and the content clipboard from
        // HONEYCOMB on. Clipboard services are reached through the host activity, so this requires
        // the fragment to be attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                    getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            if (!clipboard.hasText()){
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.MSG_ERROR_IMPORT_FROM_CLIPBOARD)
                        .setNegativeButton(R.string.BTN_DISMISS, null)
                        .show();
                return;
            }
            clipboardTxt = (String) clipboard.getText();

        } else {
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            if (!clipboard.hasPrimaryClip()){
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.MSG_ERROR_IMPORT_FROM_CLIPBOARD)
                        .setNegativeButton(R.string.BTN_DISMISS, null)
                        .show();
                return;
            }
            clipboardTxt = clipboard.getText().toString();

            StringBuilder errorMessage = new StringBuilder();
            // The pasted text is saved to app storage as a file so the wizard can read it like any
            // other file.
            String pathStr = FinanceDataImporterFactory.saveFileToApp(clipboardTxt, errorMessage);

            //no error, popoulate fileTableView by simulating user tap on the file
            if (pathStr != null && errorMessage.toString().equals(""))
            {
                filesTableViewController.reloadData();
                filesTableViewController.reloadTableData();
                filesTableViewController.reloadData();
                final File filePathToBeSavedTo = new File(pathStr);
                // After the reloads, the posted runnable selects the new file and calls tapImport,
                // going straight to the wizard.
                filesTableViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        filesTableViewController.selectFile(filePathToBeSavedTo);
                        tapImport();
                    }
                });
            }
            else
            {
                // The error alert is posted too, so it shows after the current UI pass.
                filesTableViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getContext())
                                .setMessage(errorMessage)
                                .setNegativeButton(R.string.BTN_CANCEL, null)
                                .show();
                    }
                });
            }
        }
        
    }

    /**
     * Runs after a deletion and from onResume. It refreshes the rows and shows the "no files"
     * label only when no files remain.
     */
    @Override
    public void fileWasDeleted(FilesTableViewController filesTableViewController) {
        this.filesTableViewController.reloadTableData();

        if (this.filesTableViewController.getFilesPathArray().size() > 0){
            noFilesLabel.setVisibility(View.GONE);
        }
        else{
            noFilesLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void filesTablewViewControllerDidPressAdd(FilesTableViewController filesTablewViewController) {
        // Requests any openable file. Extension filtering is left to the table.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Queries for handlers first, so the chooser is started only when at least one app can
        // answer; otherwise an alert is shown.
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        if (list != null && list.size() > 0) {
            Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.LBL_SELECT_FILE_MANAGEMENT_APP));
        	startActivityForResult(chooser, ACTIVITY_RESULT_SELECT_FILE);
        } else {
            new AlertDialog.Builder(getContext())
                .setMessage(R.string.MSG_IMPORT_NO_FILE_MANAGER_FOUND)
                .setNegativeButton(R.string.BTN_DISMISS, null)
                .show();
        }
    }

    @Override
    public void notifDetected(String notificationName, Object sender, Object payload) {

        // The check runs 200 ms later on the main looper, so a notification from any thread ends
        // up on the UI thread. The host activity is only told to go back if the fragment is still
        // attached at that point.
        new Handler(Looper.getMainLooper()).postDelayed (()-> {
            if (notificationName.equals("MWM_EVENT_IMPORT_FINISHED")) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        }, 200);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode){
            case ACTIVITY_RESULT_SELECT_FILE:

                // Only an OK result is saved. A cancelled chooser leaves everything unchanged.
                if (resultCode == Activity.RESULT_OK){
                    saveFileToApp(data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnDone){
            tapImport();
        }
        else if (v == btnImportFromClipboard){
            tapImportFromClipboard();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The activity's layout is reused, and attachToRoot is false because the fragment manager
        // adds the view itself.
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_import_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set after super.onViewCreated has run.
        screenName = "Settings / Import";

        // Back is forwarded to the host activity, which decides whether to pop the fragment or
        // close.
        view.findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener(v -> getActivity().onBackPressed());
        
        // When AppDelegate has no context, the database and manager are initialized here through
        // the application context, before the table or accounts are touched.
        if (AppDelegate.getContext() == null){
			AppDelegate.setContext(getActivity().getApplicationContext());
    		AppDelegate.currentAPNClass = APNSchedTransAlarmReceiver.class;
    		AppDelegate.initializeDB();
    		ObdeTraManager.sharedManager().complexInit();
    		ObdeTraManager.sharedManager().getUser();
        }

        filesTableViewController = (FilesTableViewController) view.findViewById(com.brivivik.androidphone_free.R.id.filesTableViewController);
        filesTableViewController.setOnFilesTableViewController(this);
        // Only files with extensions that some importer accepts are listed.
        filesTableViewController.setAllowedExtensionsArray(FinanceDataImporterFactory.allowedExtensionFromAllImporters());
        btnImportFromClipboard = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.btnImportFromClipboard);
        btnImportFromClipboard.setOnClickListener(this);
        btnDone = (ImageButton) view.findViewById(com.brivivik.androidphone_free.R.id.btnDone);
        btnDone.setOnClickListener(this);
        noFilesLabel = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.noFilesLabel);

        // Registers for the import-finished event that notifDetected handles.
        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_FINISHED");

        Bundle bundle = getArguments();
    

        // Unlike the activity, there is no savedInstanceState guard, so this branch runs whenever
        // the view is created with these arguments.
        if (bundle != null && bundle.containsKey(BUNDLE_CLIPBOARD_TEXT)){

            StringBuilder errorMessage = new StringBuilder();
            String pathStr = FinanceDataImporterFactory.saveFileToApp(bundle.getString(BUNDLE_CLIPBOARD_TEXT), errorMessage);

            //no error, popoulate fileTableView by simulating user tap on the file
            if (pathStr != null && errorMessage.toString().equals(""))
            {
                filesTableViewController.reloadData();
                filesTableViewController.reloadTableData();
                filesTableViewController.reloadData();
                final File filePathToBeSavedTo = new File(pathStr);
                filesTableViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        filesTableViewController.selectFile(filePathToBeSavedTo);
                        // Selecting and then importing in the same posted runnable sends argument
                        // text directly to the wizard.
                        tapImport();
                    }
                });
            }
            else
            {
                filesTableViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getContext())
                                .setMessage(errorMessage)
                                .setNegativeButton(R.string.BTN_CANCEL, null)
                                .show();
                    }
                });
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the list and the empty label each time the fragment resumes, for example after
        // returning from the wizard or the chooser.
        fileWasDeleted(filesTableViewController);
    }
}
