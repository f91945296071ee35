/*
 * A runnable that, when run, calls ReportsContentViewFragment.runAvatarAnimStop for the fragment
 * given at construction; it holds no other state.
 */
package com.obdetra.androidphone.ContentArea.Reports;

public final class ReportsContentViewFragmentSyncEndedRunnable implements Runnable {
    private final ReportsContentViewFragment fragment;

    public ReportsContentViewFragmentSyncEndedRunnable(ReportsContentViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ReportsContentViewFragment.runAvatarAnimStop(this.fragment);
    }
}
