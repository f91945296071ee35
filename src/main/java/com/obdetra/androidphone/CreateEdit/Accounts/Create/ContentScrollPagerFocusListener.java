/*
 * Forwards each focus change, with the view and its new focus state, to the wizard pager adapter's
 * static onAccountNameFocusChange, along with the adapter given at construction.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create;

import android.view.View;

public final class ContentScrollPagerFocusListener
        implements View.OnFocusChangeListener {
    private final CreateAccountWizardPageViewActivity.ContentScrollPagerAdapter adapter;

    public ContentScrollPagerFocusListener(CreateAccountWizardPageViewActivity.ContentScrollPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        CreateAccountWizardPageViewActivity.ContentScrollPagerAdapter.onAccountNameFocusChange(adapter, view, hasFocus);
    }
}
