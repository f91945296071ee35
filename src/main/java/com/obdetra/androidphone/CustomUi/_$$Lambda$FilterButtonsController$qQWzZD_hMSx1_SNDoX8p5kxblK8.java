package com.obdetra.androidphone.CustomUi;

import android.view.View;

/**
 * Click listener that forwards to onCheckedChanged with the controller it was built with.
 */
public final class _$$Lambda$FilterButtonsController$qQWzZD_hMSx1_SNDoX8p5kxblK8 implements View.OnClickListener {
    private final FilterButtonsController controller;

    public _$$Lambda$FilterButtonsController$qQWzZD_hMSx1_SNDoX8p5kxblK8(FilterButtonsController filterButtonsController) {
        this.controller = filterButtonsController;
    }

    @Override
    public final void onClick(View view) {
        this.controller.onCheckedChanged(view, view.isSelected());
    }
}
