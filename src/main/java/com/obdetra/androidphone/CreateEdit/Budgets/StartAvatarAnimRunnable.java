package com.obdetra.androidphone.CreateEdit.Budgets;

/**
 * Runnable that forwards to BudgetsMainPageFragment.startAvatarAnimOnSyncUpdateStarted,
 * passing the fragment it was built with.
 */
public final class StartAvatarAnimRunnable implements Runnable {
    private final BudgetsMainPageFragment fragment;

    public StartAvatarAnimRunnable(BudgetsMainPageFragment budgetsMainPageFragment) {
        this.fragment = budgetsMainPageFragment;
    }

    @Override
    public final void run() {
        this.fragment.startAvatarAnimOnSyncUpdateStarted(null);
    }
}
