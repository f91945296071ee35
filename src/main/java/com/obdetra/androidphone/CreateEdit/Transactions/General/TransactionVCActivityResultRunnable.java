package com.obdetra.androidphone.CreateEdit.Transactions.General;

import android.content.Intent;

/**
 * Holds one activity result and, when run, hands it to the activity's current fragment. All four
 * values are captured at construction.
 */
public final class TransactionVCActivityResultRunnable implements Runnable {
    private final TransactionVCActivity activity;
    private final int requestCode;
    private final int resultCode;
    private final Intent data;

    public TransactionVCActivityResultRunnable(TransactionVCActivity theActivity, int theRequestCode, int theResultCode, Intent theData) {
        this.activity = theActivity;
        this.requestCode = theRequestCode;
        this.resultCode = theResultCode;
        this.data = theData;
    }

    @Override
    public final void run() {
        // currentFragment is read when run() executes, so the result goes to whichever fragment is
        // current at that moment.
        this.activity.currentFragment.onActivityResult(this.requestCode, this.resultCode, this.data);
    }
}
