package com.obdetra.androidphone.CreateEdit.Budgets;

/**
 * Runnable that forwards to BudgetsMainPageFragment._lambda$startAvatarAnimOnSyncUpdateStarted$3,
 * passing the fragment it was built with.
 */
public final class StartAvatarAnimRunnable implements Runnable {
    private final BudgetsMainPageFragment fragment;

    public StartAvatarAnimRunnable(BudgetsMainPageFragment budgetsMainPageFragment) {
        this.fragment = budgetsMainPageFragment;
    }

    @Override
    public final void run() {
        BudgetsMainPageFragment._lambda$startAvatarAnimOnSyncUpdateStarted$3(this.fragment);
    }
}
