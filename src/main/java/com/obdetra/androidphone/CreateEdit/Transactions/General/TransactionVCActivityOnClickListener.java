package com.obdetra.androidphone.CreateEdit.Transactions.General;

import android.view.View;

/**
 * Click listener that forwards to TransactionVCActivity's onCreate handler, keeping a reference to
 * the activity it was built with.
 */
public final class TransactionVCActivityOnClickListener implements View.OnClickListener {
    private final TransactionVCActivity activity;

    public TransactionVCActivityOnClickListener(TransactionVCActivity theActivity) {
        this.activity = theActivity;
    }

    @Override
    public final void onClick(View view) {
        TransactionVCActivity._lambda$onCreate$0(this.activity, view);
    }
}
