/*
 * Lists the finance files stored in the app and lets the user start an import from one of them. A
 * file gets into the list in one of several ways: it is picked through a system file chooser, it
 * arrives with an ACTION_VIEW launch intent, or it is text from the clipboard or from the
 * CLIPBOARD_TEXT extra. In each case FinanceDataImporterFactory.saveFileToApp copies it into app
 * storage, FilesTableViewController reloads, and the new file is selected on a posted runnable.
 * tapImport checks that at least one account exists and that a file is chosen, then opens
 * ImportWizardViewActivity with the file path. The activity observes MWM_EVENT_IMPORT_FINISHED
 * from onCreate until onDestroy and finishes itself when that event arrives.
 */
package com.obdetra.androidphone.AppSettings.Import;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdetra.androidphone.AppSettings.Import.ImportWizard.ImportWizardViewActivity;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.ObjectTables.Files.FilesTableViewController;
import com.obdetra.androidphone.services.APNSchedTransAlarmReceiver;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FinanceDataImporterFactory;
import com.obdetra.libmoneywiz.R;

import java.io.File;
import java.util.List;

public class ImportSettingsViewActivity extends ProtectedActivity implements View.OnClickListener, FilesTableViewController.OnFilesTableViewController{

    private FilesTableViewController filesTableViewController;
    private Button btnImportFromClipboard;
    private ImageButton btnDone;
    private TextView noFilesLabel;

    /**
     * Holds the URI path of the last file received through saveFileToApp. The empty string means
     * nothing was picked. tapImport treats a non-empty value as a selection even when no table row
     * is selected.
     */
    private String filePathPickedWithFileExplorer = "";

    /**
     * Request code for the file chooser. onActivityResult handles only this code and passes any
     * other code to the superclass.
     */
    private static final int ACTIVITY_RESULT_SELECT_FILE = 540;

    /**
     * Intent extra key. onCreate reads it only on first creation and imports its text as clipboard
     * content.
     */
    public static final String BUNDLE_CLIPBOARD_TEXT = "CLIPBOARD_TEXT";

    /**
     * Returns true when the current user has at least one account. Otherwise it shows an alert and
     * returns false, so callers only need to return.
     */
    private boolean canPerformImportWithAlert()
    {
        if (ObdeTraManager.sharedManager().getUser().getAccounts().size() > 0)
        {
            return true;
        }
        else
        {
            new AlertDialog.Builder(this)
                .setMessage(R.string.ALERT_NEED_ACCOUNTS_FOR_IMPORT)
                .setNegativeButton(R.string.BTN_CANCEL, null)
                .show();
            return false;
        }
    }

    /**
     * Returns "" when the intent or its data URI is null. Otherwise it returns the factory's
     * result, which may be null on failure. Success requires both a non-null path and an empty
     * error message filled in by the factory.
     */
    private String saveFileToApp(Intent data) {
        if (data != null && data.getData() != null)
        {
            Uri uri = data.getData();
            // Assigned before the save is attempted, so the picked path is kept even when saving
            // reports an error.
            filePathPickedWithFileExplorer = uri.getPath();
            StringBuilder errorMessage = new StringBuilder();
            String pathStr = FinanceDataImporterFactory.saveFileToApp(data, errorMessage);

            //no error, popoulate fileTableView by simulating user tap on the file
            if (pathStr != null && errorMessage.toString().equals(""))
            {
                filesTableViewController.reloadData();
                final File filePathToBeSavedTo = new File(pathStr);
                // Selection is posted to the view's queue so that it runs after the current UI
                // pass, once the reloaded rows exist.
                filesTableViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        filesTableViewController.selectFile(filePathToBeSavedTo);
                    }
                });
            }
            else
            {
                // The factory's error text is shown as the dialog title, not as the message.
                new AlertDialog.Builder(ImportSettingsViewActivity.this)
                    .setTitle(errorMessage)
                    .setNegativeButton(R.string.BTN_DISMISS, null)
                    .show();
            }

            return pathStr;
        }
        return "";
    }

    private void tapImport(){
        if (!canPerformImportWithAlert()) return;

        // An index of -1 means no row is selected. The alert appears only when neither a row nor a
        // picked file exists.
        if (filesTableViewController.getSelectedCellIndexPath() == -1 &&
                filePathPickedWithFileExplorer.equals("")){
            new AlertDialog.Builder(this)
                    .setMessage(R.string.LBL_IMPORT_SELECT_FILE)
                    .setNegativeButton(R.string.BTN_DISMISS, null)
                    .show();
            return;
        }

        String selectedFilePath = filesTableViewController.getSelectedFilePath();

        // When the table reports no selected path, nothing is started and no alert is shown.
        if (selectedFilePath != null){
            Intent intent = new Intent(this, ImportWizardViewActivity.class);
            // The wizard receives the absolute stored path under the key fileURLWithPath.
            intent.putExtra("fileURLWithPath",selectedFilePath);
            startActivity(intent);
        }
    }

    private void tapImportFromClipboard(){
        String clipboardTxt;
        // Before HONEYCOMB only the legacy text ClipboardManager exists. From HONEYCOMB on, the
        // content ClipboardManager and its primary clip are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);

            if (!clipboard.hasText()){
                new AlertDialog.Builder(this)
                        .setMessage(R.string.MSG_ERROR_IMPORT_FROM_CLIPBOARD)
                        .setNegativeButton(R.string.BTN_DISMISS, null)
                        .show();
                return;
            }
            clipboardTxt = (String) clipboard.getText();

        } else {
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            if (!clipboard.hasPrimaryClip()){
                new AlertDialog.Builder(this)
                        .setMessage(R.string.MSG_ERROR_IMPORT_FROM_CLIPBOARD)
                        .setNegativeButton(R.string.BTN_DISMISS, null)
                        .show();
                return;
            }
            clipboardTxt = clipboard.getText().toString();

            StringBuilder errorMessage = new StringBuilder();
            // The clipboard text is written into app storage as a file, so it goes through the
            // same table and wizard path as a picked file.
            String pathStr = FinanceDataImporterFactory.saveFileToApp(clipboardTxt, errorMessage);

            //no error, popoulate fileTableView by simulating user tap on the file
            if (pathStr != null && errorMessage.toString().equals(""))
            {
                filesTableViewController.reloadData();
                filesTableViewController.reloadTableData();
                filesTableViewController.reloadData();
                final File filePathToBeSavedTo = new File(pathStr);
                // The posted runnable selects the saved file and then calls tapImport, so pasted
                // data goes straight to the wizard when an account exists.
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
                // The error alert is also posted, so it appears after the current UI pass, the
                // same timing as the success path.
                filesTableViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(ImportSettingsViewActivity.this)
                                .setMessage(errorMessage)
                                .setNegativeButton(R.string.BTN_CANCEL, null)
                                .show();
                    }
                });
            }
        }
        
    }

    /**
     * Called by the table after a deletion and also from onResume. It refreshes the rows and shows
     * the "no files" label only when the list is empty.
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
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Handlers are checked first, so the chooser is never launched when no file manager can
        // answer the intent; an alert is shown instead.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        if (list != null && list.size() > 0) {
            Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.LBL_SELECT_FILE_MANAGEMENT_APP));
        	startActivityForResult(chooser, ACTIVITY_RESULT_SELECT_FILE);
        } else {
            new AlertDialog.Builder(this)
                .setMessage(R.string.MSG_IMPORT_NO_FILE_MANAGER_FOUND)
                .setNegativeButton(R.string.BTN_DISMISS, null)
                .show();
        }
    }

    @Override
    public void notifDetected(String notificationName, Object sender, Object payload) {
        // A finished import closes this screen. Every other notification goes to the superclass.
        if (notificationName.equals("MWM_EVENT_IMPORT_FINISHED")) {
            finish();
        } else {
            super.notifDetected(notificationName, sender, payload);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode){
            case ACTIVITY_RESULT_SELECT_FILE:

                // A cancelled or failed chooser result is ignored, so no save or alert happens.
                if (resultCode == RESULT_OK){
                    saveFileToApp(data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // While the protected password screen is shown, back presses are swallowed.
        if (passwordScreenVisible) return;
        super.onBackPressed();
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
    public void onCreate(Bundle savedInstanceState) {
    
    	// screenName is assigned before super.onCreate, so it is already set when the superclass's
    	// onCreate runs.
    	screenName = "Settings / Import";

        super.onCreate(savedInstanceState);
        setContentView(com.brivivik.androidphone_free.R.layout.layout_import_settings_activity);
        findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener(v -> onBackPressed());
        
        // When the activity is entered with no AppDelegate context, the context, scheduled-alarm
        // receiver class, database and manager are set up here, in that order. This happens before
        // any account or table access.
        if (AppDelegate.getContext() == null){
			AppDelegate.setContext(getApplicationContext());
    		AppDelegate.currentAPNClass = APNSchedTransAlarmReceiver.class;
    		AppDelegate.initializeDB();
    		ObdeTraManager.sharedManager().complexInit();
    		ObdeTraManager.sharedManager().getUser();
        }

        filesTableViewController = (FilesTableViewController) findViewById(com.brivivik.androidphone_free.R.id.filesTableViewController);
        filesTableViewController.setOnFilesTableViewController(this);
        // Limits the listed files to extensions that some importer accepts.
        filesTableViewController.setAllowedExtensionsArray(FinanceDataImporterFactory.allowedExtensionFromAllImporters());
        btnImportFromClipboard = (Button) findViewById(com.brivivik.androidphone_free.R.id.btnImportFromClipboard);
        btnImportFromClipboard.setOnClickListener(this);
        btnDone = (ImageButton) findViewById(com.brivivik.androidphone_free.R.id.btnDone);
        btnDone.setOnClickListener(this);
        noFilesLabel = (TextView) findViewById(com.brivivik.androidphone_free.R.id.noFilesLabel);

        ObdeTraManager.addObserver(this, "MWM_EVENT_IMPORT_FINISHED");

        //if app was opened via intent to pick the file
        Intent receivedIntent = getIntent();
        String receivedAction = receivedIntent.getAction();
        // The savedInstanceState check keeps a recreated activity, for example after rotation,
        // from saving the viewed file a second time.
        if (savedInstanceState == null && receivedAction != null && receivedAction.equals(Intent.ACTION_VIEW)){
            saveFileToApp(receivedIntent);
        }

        Bundle bundle = getIntent().getExtras();


        // Same first-creation guard as the ACTION_VIEW case. The extra's text is saved and
        // imported exactly as in tapImportFromClipboard.
        if (savedInstanceState == null && bundle != null && bundle.containsKey(BUNDLE_CLIPBOARD_TEXT)){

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
                        // Starts the import right after selection, so a launch with clipboard text
                        // goes directly to the wizard.
                        tapImport();
                    }
                });
            }
            else
            {
                filesTableViewController.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(ImportSettingsViewActivity.this)
                                .setMessage(errorMessage)
                                .setNegativeButton(R.string.BTN_CANCEL, null)
                                .show();
                    }
                });
            }
        }

    }

    @Override
    public void onDestroy() {
        // Unregisters the observer added in onCreate, so finish is not requested on a destroyed
        // activity.
        ObdeTraManager.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reuses the deletion callback to refresh the list and the empty label whenever the screen
        // returns, for example after the wizard or the file chooser.
        fileWasDeleted(filesTableViewController);
    }
}
