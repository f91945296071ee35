/*
 * Passes each value emitted to a stream subscription on to
 * CurrenciesFiatFragment.showDefaultCurrencyName, along with the fragment and name fixed at
 * construction. The value must be an Integer or the cast throws.
 */
package com.obdetra.androidphone.AppSettings.Currencies.Fiat;

import io.reactivex.functions.Consumer;

/**
 * Should be used as argument in .subscribe(Consumer) method
 */
public final class SetDefaultCurrencyNameConsumer implements Consumer {

    private final CurrenciesFiatFragment fragment;
    private final String name;

    public SetDefaultCurrencyNameConsumer(final CurrenciesFiatFragment fragment, final String name) {
        this.fragment = fragment;
        this.name = name;
    }

    @Override
    public final void accept(final Object o) throws Exception {
        CurrenciesFiatFragment.showDefaultCurrencyName(fragment, name, (Integer) o);
    }


}
