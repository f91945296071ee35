/*
 * A settings screen for the app's database with three actions: export, replace from a picked file,
 * and email. Export opens an action sheet in a dialog held in the dialog field; that sheet's
 * button callbacks, and the dialog's dismiss listener, dismiss that dialog and clear the inherited
 * isPerformingTask flag, so they depend on exportDatabase having run first. Replacing starts a
 * system file picker with ACTIVITY_RESULT_SELECT_FILE, and onActivityResult passes the returned
 * intent to DataBaseHelper to copy it in.
 */
package com.obdetra.androidphone.AppSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.obdetra.androidphone.ObjectTables.Files.FileDialog;
import com.obdetra.libmoneywiz.Core.DataBaseHelper;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Utils.FSHelper;

import java.io.File;
import java.util.List;

import com.brivivik.androidphone_free.R;

public class SettingsDatabaseFragment extends MainScreenFragment implements View.OnClickListener, ActionSheetLikeViewButtons.OnActionSheetListener {

    /**
     * Request code that links the file picker started in replaceDatabase to its result in
     * onActivityResult.
     */
    private static final int ACTIVITY_RESULT_SELECT_FILE = 540;

    private Button btnExternal;
    private Button btnInternal;
    private Button btnEmail;

    /**
     * Dialog holding the export action sheet; it is set in exportDatabase and dismissed by the
     * sheet callbacks.
     */
    private AlertDialog dialog;

    /**
     * Does nothing when the database file at the path from getLocationAndPrepareDatabase is
     * missing. Otherwise it shares the file through a FileProvider URI in an email intent whose
     * subject is the app name followed by the database label, or shows an alert when no app can
     * handle the intent.
     */
    private void emailDatabase() {
        File location = new File(DataBaseHelper.getInstance().getLocationAndPrepareDatabase());

        if (!location.exists())
            return;


        Intent mIntent = new Intent(Intent.ACTION_SEND);

        mIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s %s", getResources().getString(R.string.app_name), getResources().getString(com.obdetra.libmoneywiz.R.string.DATABASE)));

        String authority = String.format("%s.fileprovider", "com.brivivik.androidphone_free");
        mIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), authority, location));

        mIntent.putExtra(Intent.EXTRA_TEXT, "Database export");

        mIntent.setType("message/rfc822");

        List<ResolveInfo> appsInfo = getActivity().getPackageManager().queryIntentActivities(mIntent, 0);

        if (appsInfo != null && appsInfo.size() > 0) {
            this.startActivity(android.content.Intent.createChooser(mIntent, this.getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_SHARE_WITH)));
        } else {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(com.obdetra.libmoneywiz.R.string.MSG_ERROR_NO_APP_FOUND)
                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null).show();
        }
    }

    /**
     * Button titles are listed in the order that onActionSheetClickedButtonAtIndex relies on:
     * index 0 saves on the device and index 1 sends the file to an outside location.
     */
    private void exportDatabase() {
        ActionSheetLikeViewButtons actionSheetButtons = new ActionSheetLikeViewButtons(getContext());
        actionSheetButtons.setButtonTitles(new int[]{com.obdetra.libmoneywiz.R.string.SAVE_ON_DEVICE, com.obdetra.libmoneywiz.R.string.SAVE_TO_EXTERNAL_LOCATION});
        actionSheetButtons.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
        actionSheetButtons.setOnActionSheetListener(this);
        actionSheetButtons.setTag("CUSTOM");

        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setTitle(com.obdetra.libmoneywiz.R.string.MSG_SELECT_SAVE_LOCATION)
                .setView(actionSheetButtons)
                .show();

        // Also covers dismissal by back press or an outside tap, so the busy flag is cleared even
        // when no sheet button was pressed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * CATEGORY_OPENABLE limits the picker to content that can be opened as a stream. The chosen
     * file arrives in onActivityResult under ACTIVITY_RESULT_SELECT_FILE.
     */
    private void replaceDatabase() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*"); // intent type to filter application based on your requirement
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        List<ResolveInfo> appsInfo = getActivity().getPackageManager().queryIntentActivities(intent, 0);

        if (appsInfo != null && appsInfo.size() > 0) {
            startActivityForResult(android.content.Intent.createChooser(intent, getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_SELECT_FILE_MANAGEMENT_APP)), ACTIVITY_RESULT_SELECT_FILE);
        } else {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(com.obdetra.libmoneywiz.R.string.MSG_IMPORT_NO_FILE_MANAGER_FOUND)
                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null).show();
        }
    }


    /**
     * Index 0 opens a directory picker and writes a backup into the chosen directory. Index 1
     * shares the live database file through a send intent. Any other index only closes the sheet.
     */
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int index) {
        DataBaseHelper dbHelper = DataBaseHelper.getInstance();

        if (index == 0) {

            File file = new File(Environment.getExternalStorageDirectory() + "//DIR//");
            FileDialog fileDialog = new FileDialog(this.getActivity(), file);

            fileDialog.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
                @Override
                public void directorySelected(File directory) {
                    // makeDatabaseBackup returns the backup's absolute path, which fills the
                    // placeholder in the success message.
                    String absolutePath = dbHelper.makeDatabaseBackup(directory.toString());
                    // The layer's cache is reset right after the backup, before the confirmation
                    // is shown.
                    DatabaseLayer.getSharedLayer().resetCache();
                    // show ok
                    new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                            .setMessage(String.format(getResources().getString(com.obdetra.libmoneywiz.R.string.MSG_COPIED_DATABASE_TO_LOCATION), absolutePath))
                            .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_OK, null).show();
                }
            });

            // Puts the picker into directory-selection mode, which is what triggers the directory
            // listener added above.
            fileDialog.setSelectDirectoryOption(true);
            fileDialog.showDialog();

        } else if (index == 1) {


            File location = new File(dbHelper.getLocationAndPrepareDatabase());

            // attach file dir
            Intent i = new Intent(Intent.ACTION_SEND);

            String authority = String.format("%s.fileprovider", "com.brivivik.androidphone_free");
            i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), authority, location));

            String mimeType = FSHelper.getMimeType(location.getAbsolutePath());
            // A null MIME type from FSHelper falls back to the generic binary type, so the intent
            // always carries a type.
            if (mimeType != null)
                i.setType(mimeType);
            else
                i.setType("application/octet-stream");

            List<ResolveInfo> appsInfo = getActivity().getPackageManager().queryIntentActivities(i, 0);

            if (appsInfo != null && appsInfo.size() > 0) {
                this.startActivity(android.content.Intent.createChooser(i, this.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_SELECT_FILE_MANAGEMENT_APP)));
            } else {
                new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                        .setMessage(com.obdetra.libmoneywiz.R.string.MSG_IMPORT_NO_FILE_MANAGER_FOUND)
                        .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null).show();
            }
        }

        // The sheet dialog closes whatever the branch; the directory picker opened for index 0 is
        // a separate dialog and stays up.
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        isPerformingTask = false;
        dialog.dismiss();
    }

    /**
     * Only a successful result for the file-picker request is handled. copyDatabaseFromExternal
     * returns an error string or null, and only the invalid-database message leads to an alert.
     * Other request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DataBaseHelper dbHelper = DataBaseHelper.getInstance();

        switch (requestCode) {
            case ACTIVITY_RESULT_SELECT_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    String error = dbHelper.copyDatabaseFromExternal(data);
                    if (error != null && error.equals(getResources().getString(com.brivivik.androidphone_free.R.string.ERR_INVALID_DATABASE_FILE))) {
                        new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                                .setMessage(getResources().getString(com.brivivik.androidphone_free.R.string.ERR_INVALID_DATABASE_FILE))
                                .setNegativeButton(getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_CANCEL), null).show();
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * btnExternal exports, btnInternal replaces the database from a picked file, and btnEmail
     * mails it.
     */
    @Override
    public void onClick(View v) {
        if (v == btnExternal) {
            exportDatabase();
        } else if (v == btnInternal) {
            replaceDatabase();
        } else if (v == btnEmail) {
            emailDatabase();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_settings_database_activity, container, false);
    }

    static void onBackClicked(SettingsDatabaseFragment fragment, View v) {
        fragment.getActivity().onBackPressed();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back button uses its own listener object; the three database buttons are routed
        // through UiHelper.preventRepeatedClick to this fragment's onClick.
        view.findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener(new SettingsDatabaseFragmentViewClickListener(this));

        // set references to DB buttons
        btnExternal = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.btnExternal);
        UiHelper.preventRepeatedClick(btnExternal, this);
        btnInternal = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.btnInternal);
        UiHelper.preventRepeatedClick(btnInternal, this);
        btnEmail = (Button) view.findViewById(com.brivivik.androidphone_free.R.id.btnEmail);
        UiHelper.preventRepeatedClick(btnEmail, this);
    }
}
