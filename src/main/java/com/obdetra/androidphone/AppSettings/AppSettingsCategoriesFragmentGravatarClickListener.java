package com.obdetra.androidphone.AppSettings;

import android.view.View;

/**
 * Click listener that hands taps on the Gravatar view to the fragment's static handler with the
 * captured fragment.
 */
public final class AppSettingsCategoriesFragmentGravatarClickListener implements View.OnClickListener {
    private final AppSettingsCategoriesFragment f$0;

    public AppSettingsCategoriesFragmentGravatarClickListener(AppSettingsCategoriesFragment appSettingsCategoriesFragment) {
        this.f$0 = appSettingsCategoriesFragment;
    }

    @Override
    public final void onClick(View view) {
        AppSettingsCategoriesFragment._lambda$setupGravatar$7(this.f$0, view);
    }
}
