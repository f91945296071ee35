package com.obdetra.androidphone.CreateEdit.Budgets;

/**
 * Runnable that forwards to BudgetsMainPageFragment._lambda$stopAvatarAnimOnSyncUpdateEnded$4 for
 * the fragment captured at construction.
 */
public final class StopAvatarAnimRunnable implements Runnable {
    private final BudgetsMainPageFragment fragment;

    public StopAvatarAnimRunnable(BudgetsMainPageFragment budgetsMainPageFragment) {
        this.fragment = budgetsMainPageFragment;
    }

    @Override
    public final void run() {
        BudgetsMainPageFragment._lambda$stopAvatarAnimOnSyncUpdateEnded$4(this.fragment);
    }
}
