/*
 * A view click listener that passes the stored fragment and the clicked view to
 * SubscriptionsSettingsFragment._lambda$onViewCreated$0.
 */
package com.obdetra.androidphone.AppSettings;

import android.view.View;

public final class SubscriptionsSettingsFragmentViewClickListener implements View.OnClickListener {
    private final SubscriptionsSettingsFragment f$0;

    public SubscriptionsSettingsFragmentViewClickListener(SubscriptionsSettingsFragment subscriptionsSettingsFragment) {
        // The field is final, so this listener's target never changes.
        this.f$0 = subscriptionsSettingsFragment;
    }

    @Override
    public final void onClick(View view) {
        SubscriptionsSettingsFragment._lambda$onViewCreated$0(this.f$0, view);
    }
}
