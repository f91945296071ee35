package com.obdetra.androidphone.ContentArea.Reports;

import android.view.View;

/**
 * Forwards clicks to a static handler on ReportViewFragment, passing the fragment it was built
 * with and the clicked view.
 */
public final class ReportViewFragmentClickListener implements View.OnClickListener {
    private final ReportViewFragment fragment;

    public ReportViewFragmentClickListener(ReportViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The fragment passed to the constructor is forwarded each time and is held until this
        // listener is released.
        ReportViewFragment._lambda$onCreateView$0(this.fragment, view);
    }
}
