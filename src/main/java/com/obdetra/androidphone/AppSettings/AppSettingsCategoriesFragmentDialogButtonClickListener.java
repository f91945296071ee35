/*
 * Holds an AlertDialog and, on a click, passes that dialog and the clicked view to
 * AppSettingsCategoriesFragment's static dismissDialog.
 */
package com.obdetra.androidphone.AppSettings;

import android.app.AlertDialog;
import android.view.View;

public final class AppSettingsCategoriesFragmentDialogButtonClickListener implements View.OnClickListener {
    private final AlertDialog dialog;

    public AppSettingsCategoriesFragmentDialogButtonClickListener(AlertDialog alertDialog) {
        // No fragment is kept, so the dialog is the listener's only state.
        this.dialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        AppSettingsCategoriesFragment.dismissDialog(this.dialog, view);
    }
}
