/*
 * Carries the end of an edit-transaction task back to the scheduled transactions fragment as a
 * Runnable.
 */
package com.obdetra.androidphone.ContentArea.Scheduled;

/**
 * Runnable holding one ScheduledTransactionsFragment. When run, it calls the fragment's static
 * finishEditTransactionTask with that instance.
 */
public final class ScheduledTransactionsFragmentEditDoneRunnable implements Runnable {
    private final ScheduledTransactionsFragment fragment;

    public ScheduledTransactionsFragmentEditDoneRunnable(ScheduledTransactionsFragment scheduledTransactionsFragment) {
        this.fragment = scheduledTransactionsFragment;
    }

    @Override
    public final void run() {
        // Edit counterpart of ScheduledTransactionsFragmentDuplicateDoneRunnable; both only
        // forward the fragment.
        ScheduledTransactionsFragment.finishEditTransactionTask(this.fragment);
    }
}
