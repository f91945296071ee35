package com.obdetra.androidphone.CustomUi;

import android.view.View;

/**
 * Click listener that forwards to _lambda$new$1 with the controller it was built with.
 */
public final class _$$Lambda$FilterButtonsController$rzHTiFwgBSjZ_AgTpFidfB__ygc implements View.OnClickListener {
    private final FilterButtonsController controller;

    public _$$Lambda$FilterButtonsController$rzHTiFwgBSjZ_AgTpFidfB__ygc(FilterButtonsController filterButtonsController) {
        this.controller = filterButtonsController;
    }

    @Override
    public final void onClick(View view) {
        FilterButtonsController._lambda$new$1(this.controller, view);
    }
}
