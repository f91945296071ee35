package com.obdetra.androidphone.AppSettings;

import android.view.View;

/**
 * Adapter that routes a view click to the fragment's static handler, keeping the listener free of
 * state.
 */
public final class AboutUsSettingsFragmentViewClickListener implements View.OnClickListener {
    private final AboutUsSettingsFragment f$0;

    public AboutUsSettingsFragmentViewClickListener(AboutUsSettingsFragment aboutUsSettingsFragment) {
        this.f$0 = aboutUsSettingsFragment;
    }

    @Override
    public final void onClick(View view) {
        AboutUsSettingsFragment._lambda$onViewCreated$0(this.f$0, view);
    }
}
