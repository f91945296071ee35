package com.obdetra.androidphone.ContentArea.Accounts;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Global layout listener that passes the fragment and the captured view to the onCreateView lambda
 * body; it fires on every layout pass until removed.
 */
public final class _$$Lambda$AccountDetailsFragment$YwZK5gY8_d6tfZlUUguTIX0XNwo implements ViewTreeObserver.OnGlobalLayoutListener {
    private final AccountDetailsFragment fragment;
    private final View view;

    public _$$Lambda$AccountDetailsFragment$YwZK5gY8_d6tfZlUUguTIX0XNwo(AccountDetailsFragment accountDetailsFragment, View view) {
        this.fragment = accountDetailsFragment;
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        AccountDetailsFragment._lambda$onCreateView$0(this.fragment, this.view);
    }
}
