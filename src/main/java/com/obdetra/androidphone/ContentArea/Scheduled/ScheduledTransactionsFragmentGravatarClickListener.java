/*
 * Routes gravatar clicks in the scheduled transactions screen to the fragment, unlike the account
 * details version, whose handler takes only the view.
 */
package com.obdetra.androidphone.ContentArea.Scheduled;

import android.view.View;

/**
 * Click listener holding one ScheduledTransactionsFragment. It passes the clicked view to the
 * static onGravatarClicked handler.
 */
public final class ScheduledTransactionsFragmentGravatarClickListener implements View.OnClickListener {
    /**
     * Needed because this onGravatarClicked also takes the fragment, so one shared stateless
     * instance would not do.
     */
    private final ScheduledTransactionsFragment fragment;

    public ScheduledTransactionsFragmentGravatarClickListener(ScheduledTransactionsFragment scheduledTransactionsFragment) {
        this.fragment = scheduledTransactionsFragment;
    }

    @Override
    public final void onClick(View view) {
        ScheduledTransactionsFragment.onGravatarClicked(this.fragment, view);
    }
}
