package com.obdetra.androidphone.CreateEdit.Budgets;

import android.view.View;

/**
 * Click listener that passes both the fragment and the clicked view on to
 * BudgetsMainPageFragment._lambda$setupGravatar$2.
 */
public final class SetupGravatarClickListener implements View.OnClickListener {
    private final BudgetsMainPageFragment fragment;

    public SetupGravatarClickListener(BudgetsMainPageFragment budgetsMainPageFragment) {
        this.fragment = budgetsMainPageFragment;
    }

    @Override
    public final void onClick(View view) {
        BudgetsMainPageFragment._lambda$setupGravatar$2(this.fragment, view);
    }
}
