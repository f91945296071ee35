/*
 * Runnable wrapper that, when run, hands its stored action to
 * SyncLoginToAccountFragment.runLoginAction instead of running it directly.
 */
package com.obdetra.androidphone.AppSettings.Sync.SignIn;

public final class LoginEmailRunnable implements Runnable
{
    private final Runnable action;

    public LoginEmailRunnable(Runnable action)
    {
        this.action = action;
    }

    @Override
    public final void run()
    {
        SyncLoginToAccountFragment.runLoginAction(this.action);
    }
}
