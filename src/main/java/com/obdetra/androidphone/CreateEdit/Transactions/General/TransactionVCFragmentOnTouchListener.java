package com.obdetra.androidphone.CreateEdit.Transactions.General;

import android.view.MotionEvent;
import android.view.View;

public final class TransactionVCFragmentOnTouchListener implements View.OnTouchListener {
    /**
     * Stateless shared instance for TransactionVCFragment's disableTabNavigation.
     */
    public static final TransactionVCFragmentOnTouchListener INSTANCE = new TransactionVCFragmentOnTouchListener();

    private TransactionVCFragmentOnTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Consumes every touch, so the tabs can no longer be switched by hand.
        return true;
    }
}
