package com.obdetra.androidphone.CreateEdit.Transactions.General;

import android.view.MotionEvent;
import android.view.View;

public final class TransactionVCActivityOnTouchListener implements View.OnTouchListener {
    /**
     * Stateless, so one shared instance serves every view; it delegates to TransactionVCActivity's
     * disableTabNavigation handler.
     */
    public static final TransactionVCActivityOnTouchListener INSTANCE = new TransactionVCActivityOnTouchListener();

    private TransactionVCActivityOnTouchListener() {
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return TransactionVCActivity._lambda$disableTabNavigation$2(view, motionEvent);
    }
}
