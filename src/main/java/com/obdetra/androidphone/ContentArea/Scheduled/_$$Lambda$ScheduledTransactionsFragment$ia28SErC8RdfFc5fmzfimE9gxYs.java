package com.obdetra.androidphone.ContentArea.Scheduled;

/**
 * Runnable capturing a fragment and a string at construction. When run, it passes both to
 * _lambda$notifDetected$2.
 */
public final class _$$Lambda$ScheduledTransactionsFragment$ia28SErC8RdfFc5fmzfimE9gxYs implements Runnable {
    private final ScheduledTransactionsFragment f$0;
    private final String f$1;

    public _$$Lambda$ScheduledTransactionsFragment$ia28SErC8RdfFc5fmzfimE9gxYs(ScheduledTransactionsFragment scheduledTransactionsFragment, String str) {
        this.f$0 = scheduledTransactionsFragment;
        this.f$1 = str;
    }

    @Override
    public final void run() {
        ScheduledTransactionsFragment._lambda$notifDetected$2(this.f$0, this.f$1);
    }
}
