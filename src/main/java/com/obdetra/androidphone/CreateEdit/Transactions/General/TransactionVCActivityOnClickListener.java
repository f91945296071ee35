package com.obdetra.androidphone.CreateEdit.Transactions.General;

import android.view.View;

/**
 * Back button listener set up in TransactionVCActivity's onCreate: goes back from the activity it
 * was built with.
 */
public final class TransactionVCActivityOnClickListener implements View.OnClickListener {
    private final TransactionVCActivity activity;

    public TransactionVCActivityOnClickListener(TransactionVCActivity theActivity) {
        this.activity = theActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onBackPressed();
    }
}
