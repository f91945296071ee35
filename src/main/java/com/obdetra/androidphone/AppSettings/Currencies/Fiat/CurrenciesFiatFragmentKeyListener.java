/*
 * Passes each key event from the view it is attached to on to CurrenciesFiatFragment.onSearchKey,
 * together with the fragment given at construction, and returns that method's result as the
 * consumed flag.
 */
package com.obdetra.androidphone.AppSettings.Currencies.Fiat;

import android.view.KeyEvent;
import android.view.View;

/**
 * Should be used as argument in View.setOnKeyListener method
 */
public final class CurrenciesFiatFragmentKeyListener implements View.OnKeyListener {

    private final CurrenciesFiatFragment fragment;

    public CurrenciesFiatFragmentKeyListener(final CurrenciesFiatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
        return CurrenciesFiatFragment.onSearchKey(fragment, view, keyCode, keyEvent);
    }


}
