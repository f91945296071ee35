package com.obdetra.androidphone.CustomUi;

import android.view.View;

/**
 * Click listener that forwards to onCheckedChanged with the controller it was built with.
 */
public final class _$$Lambda$FilterButtonsController$_asK_gHMFma0y8WrtmtupiCs9VA implements View.OnClickListener {
    private final FilterButtonsController controller;

    public _$$Lambda$FilterButtonsController$_asK_gHMFma0y8WrtmtupiCs9VA(FilterButtonsController filterButtonsController) {
        this.controller = filterButtonsController;
    }

    @Override
    public final void onClick(View view) {
        this.controller.onCheckedChanged(view, view.isSelected());
    }
}
