/*
 * A click listener for ReportsContentViewFragment: each click passes the fragment it was built
 * with and the clicked view to the fragment's static onGravatarClicked.
 */
package com.obdetra.androidphone.ContentArea.Reports;

import android.view.View;

public final class ReportsContentViewFragmentClickListener implements View.OnClickListener {
    private final ReportsContentViewFragment fragment;

    public ReportsContentViewFragmentClickListener(ReportsContentViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ReportsContentViewFragment.onGravatarClicked(this.fragment, view);
    }
}
