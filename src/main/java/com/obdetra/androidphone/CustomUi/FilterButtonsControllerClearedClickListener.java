/*
 * Forwards every click to the controller's onCheckedChanged, passing the clicked view and whether
 * that view is selected.
 */
package com.obdetra.androidphone.CustomUi;

import android.view.View;

/**
 * Click listener that forwards to onCheckedChanged with the controller it was built with.
 */
public final class FilterButtonsControllerClearedClickListener implements View.OnClickListener {
    private final FilterButtonsController controller;

    public FilterButtonsControllerClearedClickListener(FilterButtonsController filterButtonsController) {
        this.controller = filterButtonsController;
    }

    @Override
    public final void onClick(View view) {
        // The selected state is read at click time; this listener never changes it.
        this.controller.onCheckedChanged(view, view.isSelected());
    }
}
