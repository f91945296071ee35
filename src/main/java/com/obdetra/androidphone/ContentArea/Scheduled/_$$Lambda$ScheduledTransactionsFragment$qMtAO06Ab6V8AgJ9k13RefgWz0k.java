package com.obdetra.androidphone.ContentArea.Scheduled;

/**
 * Runnable holding one ScheduledTransactionsFragment. When run, it calls the static
 * _lambda$doDuplicateTransaction$4 with that instance.
 */
public final class _$$Lambda$ScheduledTransactionsFragment$qMtAO06Ab6V8AgJ9k13RefgWz0k implements Runnable {
    private final ScheduledTransactionsFragment f$0;

    public _$$Lambda$ScheduledTransactionsFragment$qMtAO06Ab6V8AgJ9k13RefgWz0k(ScheduledTransactionsFragment scheduledTransactionsFragment) {
        this.f$0 = scheduledTransactionsFragment;
    }

    @Override
    public final void run() {
        ScheduledTransactionsFragment._lambda$doDuplicateTransaction$4(this.f$0);
    }
}
