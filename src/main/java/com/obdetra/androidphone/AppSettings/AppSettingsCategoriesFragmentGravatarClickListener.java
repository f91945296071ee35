/*
 * A view click listener that hands the stored fragment and the clicked view to
 * AppSettingsCategoriesFragment's static onGravatarClicked.
 */
package com.obdetra.androidphone.AppSettings;

import android.view.View;

public final class AppSettingsCategoriesFragmentGravatarClickListener implements View.OnClickListener {
    private final AppSettingsCategoriesFragment fragment;

    public AppSettingsCategoriesFragmentGravatarClickListener(AppSettingsCategoriesFragment appSettingsCategoriesFragment) {
        // The reference is final, so a given listener always acts on the same fragment.
        this.fragment = appSettingsCategoriesFragment;
    }

    @Override
    public final void onClick(View view) {
        AppSettingsCategoriesFragment.onGravatarClicked(this.fragment, view);
    }
}
