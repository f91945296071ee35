/*
 * Forwards a view click, together with the stored fragment and the clicked view, to the fragment's
 * static onBackClicked method.
 */
package com.obdetra.androidphone.AppSettings;

import android.view.View;

public final class AboutUsSettingsFragmentViewClickListener implements View.OnClickListener {
    private final AboutUsSettingsFragment fragment;

    /**
     * The field is final, so this listener always targets the same fragment.
     */
    public AboutUsSettingsFragmentViewClickListener(AboutUsSettingsFragment aboutUsSettingsFragment) {
        this.fragment = aboutUsSettingsFragment;
    }

    @Override
    public final void onClick(View view) {
        AboutUsSettingsFragment.onBackClicked(this.fragment, view);
    }
}
