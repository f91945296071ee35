package com.obdetra.androidphone;

import io.reactivex.functions.Consumer;

/**
 * Passes the emitted value, cast to AppDelegate, into the onCreate lambda body along with the
 * captured delegate.
 */
public final class AppDelegateOnCreateConsumer implements Consumer
{
    private final AppDelegate appDelegate;

    public AppDelegateOnCreateConsumer(AppDelegate appDelegate)
    {
        this.appDelegate = appDelegate;
    }

    @Override
    public final void accept(Object value) throws Exception
    {
        AppDelegate._lambda$onCreate$0(this.appDelegate, (AppDelegate) value);
    }
}
