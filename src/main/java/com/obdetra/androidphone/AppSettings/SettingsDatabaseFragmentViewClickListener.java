/*
 * Forwards clicks, with the stored fragment and the clicked view, to SettingsDatabaseFragment's
 * static onBackClicked.
 */
package com.obdetra.androidphone.AppSettings;

import android.view.View;

public final class SettingsDatabaseFragmentViewClickListener implements View.OnClickListener {
    private final SettingsDatabaseFragment fragment;

    public SettingsDatabaseFragmentViewClickListener(SettingsDatabaseFragment settingsDatabaseFragment) {
        // The field is final, so the listener cannot be pointed at another fragment.
        this.fragment = settingsDatabaseFragment;
    }

    @Override
    public final void onClick(View view) {
        SettingsDatabaseFragment.onBackClicked(this.fragment, view);
    }
}
