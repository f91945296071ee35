package com.obdetra.androidphone.AppSettings;

import android.view.View;

/**
 * Forwards a click on a settings database view to the fragment's static handler with the captured
 * fragment.
 */
public final class SettingsDatabaseFragmentViewClickListener implements View.OnClickListener {
    private final SettingsDatabaseFragment f$0;

    public SettingsDatabaseFragmentViewClickListener(SettingsDatabaseFragment settingsDatabaseFragment) {
        this.f$0 = settingsDatabaseFragment;
    }

    @Override
    public final void onClick(View view) {
        SettingsDatabaseFragment._lambda$onViewCreated$0(this.f$0, view);
    }
}
