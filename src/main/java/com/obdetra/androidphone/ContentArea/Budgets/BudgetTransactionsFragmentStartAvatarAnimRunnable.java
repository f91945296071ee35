/*
 * A Runnable that, when run, calls BudgetTransactionsFragment.runAvatarAnimStart on the fragment
 * it was built with, so the avatar animation can start later.
 */
package com.obdetra.androidphone.ContentArea.Budgets;

public final class BudgetTransactionsFragmentStartAvatarAnimRunnable implements Runnable {
    private final BudgetTransactionsFragment fragment;

    public BudgetTransactionsFragmentStartAvatarAnimRunnable(BudgetTransactionsFragment budgetTransactionsFragment) {
        this.fragment = budgetTransactionsFragment;
    }

    @Override
    public final void run() {
        BudgetTransactionsFragment.runAvatarAnimStart(this.fragment);
    }
}
