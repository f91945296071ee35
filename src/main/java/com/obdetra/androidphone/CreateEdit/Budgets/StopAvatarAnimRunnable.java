package com.obdetra.androidphone.CreateEdit.Budgets;

/**
 * Runnable that forwards to BudgetsMainPageFragment.stopAvatarAnimOnSyncUpdateEnded for
 * the fragment captured at construction.
 */
public final class StopAvatarAnimRunnable implements Runnable {
    private final BudgetsMainPageFragment fragment;

    public StopAvatarAnimRunnable(BudgetsMainPageFragment budgetsMainPageFragment) {
        this.fragment = budgetsMainPageFragment;
    }

    @Override
    public final void run() {
        this.fragment.stopAvatarAnimOnSyncUpdateEnded();
    }
}
