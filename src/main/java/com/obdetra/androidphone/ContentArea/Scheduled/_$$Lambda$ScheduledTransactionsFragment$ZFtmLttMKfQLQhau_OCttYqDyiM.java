package com.obdetra.androidphone.ContentArea.Scheduled;

/**
 * Runnable holding one ScheduledTransactionsFragment. When run, it calls the fragment's static
 * _lambda$tapEditTransaction$3 with that instance.
 */
public final class _$$Lambda$ScheduledTransactionsFragment$ZFtmLttMKfQLQhau_OCttYqDyiM implements Runnable {
    private final ScheduledTransactionsFragment f$0;

    public _$$Lambda$ScheduledTransactionsFragment$ZFtmLttMKfQLQhau_OCttYqDyiM(ScheduledTransactionsFragment scheduledTransactionsFragment) {
        this.f$0 = scheduledTransactionsFragment;
    }

    @Override
    public final void run() {
        ScheduledTransactionsFragment._lambda$tapEditTransaction$3(this.f$0);
    }
}
