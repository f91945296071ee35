package com.obdetra.androidphone.CreateEdit.Transactions.General;

import android.view.MotionEvent;
import android.view.View;

public final class TransactionVCFragmentOnTouchListener implements View.OnTouchListener {
    /**
     * Stateless shared instance delegating to TransactionVCFragment's disableTabNavigation
     * handler.
     */
    public static final TransactionVCFragmentOnTouchListener INSTANCE = new TransactionVCFragmentOnTouchListener();

    private TransactionVCFragmentOnTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return TransactionVCFragment._lambda$disableTabNavigation$1(view, motionEvent);
    }
}
