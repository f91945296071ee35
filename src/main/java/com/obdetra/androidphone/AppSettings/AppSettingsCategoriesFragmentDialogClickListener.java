/*
 * A DialogInterface click listener that forwards the dialog and the button index, with the stored
 * fragment, to the static onContactUsConfirmed.
 */
package com.obdetra.androidphone.AppSettings;

import android.content.DialogInterface;

public final class AppSettingsCategoriesFragmentDialogClickListener implements DialogInterface.OnClickListener {
    private final AppSettingsCategoriesFragment fragment;

    public AppSettingsCategoriesFragmentDialogClickListener(AppSettingsCategoriesFragment appSettingsCategoriesFragment) {
        this.fragment = appSettingsCategoriesFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The int is the index that DialogInterface.OnClickListener supplies, and it is passed on
        // untouched.
        AppSettingsCategoriesFragment.onContactUsConfirmed(this.fragment, dialogInterface, i);
    }
}
