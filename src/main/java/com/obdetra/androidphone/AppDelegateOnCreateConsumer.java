package com.obdetra.androidphone;

import io.reactivex.functions.Consumer;

/**
 * Passes the emitted value, cast to AppDelegate, into initializeAsyncFromOnCreate along with the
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
        AppDelegate.initializeAsyncFromOnCreate(this.appDelegate, (AppDelegate) value);
    }
}
