package com.obdetra.androidphone.CreateEdit.Transactions.General;

import android.view.MotionEvent;
import android.view.View;

public final class TransactionVCActivityOnTouchListener implements View.OnTouchListener {
    /**
     * Stateless, so one shared instance serves every view; used by TransactionVCActivity's
     * disableTabNavigation.
     */
    public static final TransactionVCActivityOnTouchListener INSTANCE = new TransactionVCActivityOnTouchListener();

    private TransactionVCActivityOnTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Consumes every touch, so the tabs can no longer be switched by hand.
        return true;
    }
}
