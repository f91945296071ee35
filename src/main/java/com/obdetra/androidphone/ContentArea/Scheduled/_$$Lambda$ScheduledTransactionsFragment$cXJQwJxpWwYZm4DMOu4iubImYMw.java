package com.obdetra.androidphone.ContentArea.Scheduled;

import android.view.View;

/**
 * Click listener holding one ScheduledTransactionsFragment. It passes the clicked view to the
 * static _lambda$setupGravatar$1 handler.
 */
public final class _$$Lambda$ScheduledTransactionsFragment$cXJQwJxpWwYZm4DMOu4iubImYMw implements View.OnClickListener {
    private final ScheduledTransactionsFragment f$0;

    public _$$Lambda$ScheduledTransactionsFragment$cXJQwJxpWwYZm4DMOu4iubImYMw(ScheduledTransactionsFragment scheduledTransactionsFragment) {
        this.f$0 = scheduledTransactionsFragment;
    }

    @Override
    public final void onClick(View view) {
        ScheduledTransactionsFragment._lambda$setupGravatar$1(this.f$0, view);
    }
}
