/*
 * Passes each value emitted to a stream subscription on to
 * CurrenciesFiatFragment.handleNotification, along with the stored fragment and name. The value is
 * cast to Integer, so any other type throws.
 */
package com.obdetra.androidphone.AppSettings.Currencies.Fiat;

import io.reactivex.functions.Consumer;

/**
 * Should be used as argument in .subscribe(Consumer) method
 */
public final class NotifDetectedConsumer implements Consumer {

    private final CurrenciesFiatFragment fragment;
    private final String name;

    public NotifDetectedConsumer(final CurrenciesFiatFragment fragment, final String name) {
        this.fragment = fragment;
        this.name = name;
    }

    @Override
    public final void accept(final Object o) throws Exception {
        CurrenciesFiatFragment.handleNotification(fragment, name, (Integer) o);
    }


}
