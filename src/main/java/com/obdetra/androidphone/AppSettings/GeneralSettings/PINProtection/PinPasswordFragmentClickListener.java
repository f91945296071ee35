/*
 * Forwards every click on the view it is attached to into PinPasswordFragment.onBackClicked,
 * passing along the fragment given at construction and the clicked view.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection;

import android.view.View;

public final class PinPasswordFragmentClickListener implements View.OnClickListener {

    private final PinPasswordFragment fragment;

    public PinPasswordFragmentClickListener(PinPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        PinPasswordFragment.onBackClicked(fragment, view);
    }
}
