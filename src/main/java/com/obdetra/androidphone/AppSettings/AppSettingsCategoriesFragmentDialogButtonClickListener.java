package com.obdetra.androidphone.AppSettings;

import android.app.AlertDialog;
import android.view.View;

/**
 * Captures only the dialog, not a fragment, so the handler can act on that dialog when its button
 * is tapped.
 */
public final class AppSettingsCategoriesFragmentDialogButtonClickListener implements View.OnClickListener {
    private final AlertDialog f$0;

    public AppSettingsCategoriesFragmentDialogButtonClickListener(AlertDialog alertDialog) {
        this.f$0 = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        AppSettingsCategoriesFragment.dismissDialog(this.f$0, view);
    }
}
