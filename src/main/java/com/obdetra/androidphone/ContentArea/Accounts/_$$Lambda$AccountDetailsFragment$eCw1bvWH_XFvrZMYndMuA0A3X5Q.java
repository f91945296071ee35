package com.obdetra.androidphone.ContentArea.Accounts;

import android.view.View;

/**
 * Stateless click listener shared as one INSTANCE, since it captures nothing; it only hands the
 * clicked view to setupGravatar's lambda body.
 */
public final class _$$Lambda$AccountDetailsFragment$eCw1bvWH_XFvrZMYndMuA0A3X5Q implements View.OnClickListener {
    public static final _$$Lambda$AccountDetailsFragment$eCw1bvWH_XFvrZMYndMuA0A3X5Q INSTANCE = new _$$Lambda$AccountDetailsFragment$eCw1bvWH_XFvrZMYndMuA0A3X5Q();

    private _$$Lambda$AccountDetailsFragment$eCw1bvWH_XFvrZMYndMuA0A3X5Q() {
    }

    @Override
    public final void onClick(View view) {
        AccountDetailsFragment._lambda$setupGravatar$5(view);
    }
}
