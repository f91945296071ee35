package com.obdetra.androidphone.CreateEdit.Budgets;

/**
 * Runnable that forwards to BudgetsMainPageFragment.updateBudgetValues for the fragment
 * it holds, whenever it is run.
 */
public final class UpdateBudgetValuesRunnable implements Runnable {
    private final BudgetsMainPageFragment fragment;

    public UpdateBudgetValuesRunnable(BudgetsMainPageFragment budgetsMainPageFragment) {
        this.fragment = budgetsMainPageFragment;
    }

    @Override
    public final void run() {
        this.fragment.updateBudgetValues();
    }
}
