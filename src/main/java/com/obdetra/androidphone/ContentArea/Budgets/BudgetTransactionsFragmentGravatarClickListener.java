/*
 * Forwards a click on a view to BudgetTransactionsFragment.onGravatarClicked, passing the fragment
 * given at construction along with the clicked view.
 */
package com.obdetra.androidphone.ContentArea.Budgets;

import android.view.View;

public final class BudgetTransactionsFragmentGravatarClickListener implements View.OnClickListener {
    private final BudgetTransactionsFragment fragment;

    public BudgetTransactionsFragmentGravatarClickListener(BudgetTransactionsFragment budgetTransactionsFragment) {
        this.fragment = budgetTransactionsFragment;
    }

    @Override
    public final void onClick(View view) {
        BudgetTransactionsFragment.onGravatarClicked(this.fragment, view);
    }
}
