/*
 * Defers a balance update of the scheduled transactions fragment for one notification, keeping the
 * notification name so the handler receives which notification it was.
 */
package com.obdetra.androidphone.ContentArea.Scheduled;

/**
 * Runnable capturing a fragment and a string at construction. When run, it passes both to
 * updateBalanceOnNotification.
 */
public final class ScheduledTransactionsFragmentNotificationRunnable implements Runnable {
    private final ScheduledTransactionsFragment fragment;
    /**
     * Final, so the name seen by run is the one given at construction, even when run happens on
     * another thread.
     */
    private final String notificationName;

    public ScheduledTransactionsFragmentNotificationRunnable(ScheduledTransactionsFragment scheduledTransactionsFragment, String notificationName) {
        this.fragment = scheduledTransactionsFragment;
        this.notificationName = notificationName;
    }

    @Override
    public final void run() {
        ScheduledTransactionsFragment.updateBalanceOnNotification(this.fragment, this.notificationName);
    }
}
