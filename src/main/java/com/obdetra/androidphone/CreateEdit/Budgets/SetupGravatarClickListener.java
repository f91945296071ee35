package com.obdetra.androidphone.CreateEdit.Budgets;

import android.view.View;

import com.obdetra.androidphone.ObdeTraActivity;

/**
 * Click listener for the fragment's avatar: opens the sync settings of the ObdeTraActivity that
 * hosts the fragment.
 */
public final class SetupGravatarClickListener implements View.OnClickListener {
    private final BudgetsMainPageFragment fragment;

    public SetupGravatarClickListener(BudgetsMainPageFragment budgetsMainPageFragment) {
        this.fragment = budgetsMainPageFragment;
    }

    @Override
    public final void onClick(View view) {
        if (this.fragment.getActivity() instanceof ObdeTraActivity) {
            ((ObdeTraActivity) this.fragment.getActivity()).showSyncbitsSettings();
        }
    }
}
