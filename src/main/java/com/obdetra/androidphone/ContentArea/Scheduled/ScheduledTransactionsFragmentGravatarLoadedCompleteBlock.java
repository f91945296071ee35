/*
 * Receives a finished gravatar load and hands its result to the scheduled transactions fragment,
 * letting the library's CompleteBlock interface reach a static handler.
 */
package com.obdetra.androidphone.ContentArea.Scheduled;

import com.obdetra.libmoneywiz.Utils.CompleteBlock;

/**
 * Completion callback holding one ScheduledTransactionsFragment. It forwards the result object to
 * its static onGravatarLoaded handler.
 */
public final class ScheduledTransactionsFragmentGravatarLoadedCompleteBlock implements CompleteBlock {
    private final ScheduledTransactionsFragment fragment;

    public ScheduledTransactionsFragmentGravatarLoadedCompleteBlock(ScheduledTransactionsFragment scheduledTransactionsFragment) {
        this.fragment = scheduledTransactionsFragment;
    }

    @Override
    public final void complete(Object obj) {
        // The result is passed on as a plain Object, with no type or null check here.
        ScheduledTransactionsFragment.onGravatarLoaded(this.fragment, obj);
    }
}
