/*
 * Carries the end of a duplicate-transaction task back to the scheduled transactions fragment; the
 * fragment captured at construction receives the finishing call.
 */
package com.obdetra.androidphone.ContentArea.Scheduled;

/**
 * Runnable holding one ScheduledTransactionsFragment. When run, it calls the static
 * finishDuplicateTransactionTask with that instance.
 */
public final class ScheduledTransactionsFragmentDuplicateDoneRunnable implements Runnable {
    private final ScheduledTransactionsFragment fragment;

    public ScheduledTransactionsFragmentDuplicateDoneRunnable(ScheduledTransactionsFragment scheduledTransactionsFragment) {
        this.fragment = scheduledTransactionsFragment;
    }

    @Override
    public final void run() {
        // Runs on the thread that calls run; this class does not post itself anywhere.
        ScheduledTransactionsFragment.finishDuplicateTransactionTask(this.fragment);
    }
}
