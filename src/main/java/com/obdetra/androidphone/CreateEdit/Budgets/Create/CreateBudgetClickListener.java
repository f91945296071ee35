package com.obdetra.androidphone.CreateEdit.Budgets.Create;

import android.view.View;

/**
 * Click listener that hands the clicked view and the activity to
 * CreateBudgetActivity.onBackClicked.
 */
public final class CreateBudgetClickListener implements View.OnClickListener {
    private final CreateBudgetActivity activity;

    public CreateBudgetClickListener(CreateBudgetActivity createBudgetActivity) {
        this.activity = createBudgetActivity;
    }

    @Override
    public final void onClick(View view) {
        CreateBudgetActivity.onBackClicked(this.activity, view);
    }
}
