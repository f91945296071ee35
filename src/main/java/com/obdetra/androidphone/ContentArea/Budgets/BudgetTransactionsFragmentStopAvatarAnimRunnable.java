/*
 * A Runnable that, when run, calls BudgetTransactionsFragment.runAvatarAnimStop on the fragment
 * held since construction, so stopping can be scheduled.
 */
package com.obdetra.androidphone.ContentArea.Budgets;

public final class BudgetTransactionsFragmentStopAvatarAnimRunnable implements Runnable {
    private final BudgetTransactionsFragment fragment;

    public BudgetTransactionsFragmentStopAvatarAnimRunnable(BudgetTransactionsFragment budgetTransactionsFragment) {
        this.fragment = budgetTransactionsFragment;
    }

    @Override
    public final void run() {
        BudgetTransactionsFragment.runAvatarAnimStop(this.fragment);
    }
}
