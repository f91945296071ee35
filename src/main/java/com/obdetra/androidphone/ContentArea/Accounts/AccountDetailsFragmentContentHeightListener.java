/*
 * Reports a view's layout to the account details fragment, keeping the fragment and view paired so
 * the static storeContentViewHeight receives both on each pass.
 */
package com.obdetra.androidphone.ContentArea.Accounts;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Global layout listener that passes the fragment and the captured view to storeContentViewHeight;
 * it fires on every layout pass until removed.
 */
public final class AccountDetailsFragmentContentHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final AccountDetailsFragment fragment;
    /**
     * The view captured at registration; every callback passes this same instance.
     */
    private final View view;

    public AccountDetailsFragmentContentHeightListener(AccountDetailsFragment accountDetailsFragment, View view) {
        this.fragment = accountDetailsFragment;
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        AccountDetailsFragment.storeContentViewHeight(this.fragment, this.view);
    }
}
