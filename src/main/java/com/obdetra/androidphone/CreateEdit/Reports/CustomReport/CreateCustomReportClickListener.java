/*
 * Forwards any click to the back-press handling of the activity that hosts the given fragment, so
 * the fragment must be attached when a click arrives.
 */
package com.obdetra.androidphone.CreateEdit.Reports.CustomReport;

import android.view.View;

public final  class CreateCustomReportClickListener implements View.OnClickListener {

    private final CreateCustomReportFragment tmp;

    public CreateCustomReportClickListener(CreateCustomReportFragment tmp) {
        this.tmp = tmp;
    }

    @Override
    public final void onClick(View v) {
        tmp.getActivity().onBackPressed();
    }
}
