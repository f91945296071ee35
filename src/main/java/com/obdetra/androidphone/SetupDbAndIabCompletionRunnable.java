/*
 * Stateless shared Runnable. Each run makes one static call, with no arguments, to
 * ObdeTraActivity.SetupDbAndIabTask._lambda$null$1.
 */
package com.obdetra.androidphone;

public final class SetupDbAndIabCompletionRunnable implements Runnable
{
    public static final SetupDbAndIabCompletionRunnable INSTANCE = new SetupDbAndIabCompletionRunnable();

    private SetupDbAndIabCompletionRunnable()
    {
    }

    @Override
    public final void run()
    {
        ObdeTraActivity.SetupDbAndIabTask._lambda$null$1();
    }
}
