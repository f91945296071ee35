package com.obdetra.androidphone.CustomUi;

import android.view.View;

/**
 * Click listener that forwards to onCheckedChanged with the controller it was built with.
 */
public final class _$$Lambda$FilterButtonsController$rzHTiFwgBSjZ_AgTpFidfB__ygc implements View.OnClickListener {
    private final FilterButtonsController controller;

    public _$$Lambda$FilterButtonsController$rzHTiFwgBSjZ_AgTpFidfB__ygc(FilterButtonsController filterButtonsController) {
        this.controller = filterButtonsController;
    }

    @Override
    public final void onClick(View view) {
        this.controller.onCheckedChanged(view, view.isSelected());
    }
}
