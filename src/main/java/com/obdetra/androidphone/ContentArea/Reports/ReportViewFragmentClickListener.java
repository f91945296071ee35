package com.obdetra.androidphone.ContentArea.Reports;

import android.view.View;

/**
 * Back button listener: a click goes back from the activity of the fragment it was built with.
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
        this.fragment.getActivity().onBackPressed();
    }
}
