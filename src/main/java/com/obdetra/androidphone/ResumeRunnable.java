package com.obdetra.androidphone;

/**
 * Runs ObdeTraActivity's resume work for the captured activity.
 */
public final class ResumeRunnable implements Runnable
{
    private final ObdeTraActivity activity;

    public ResumeRunnable(ObdeTraActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        ObdeTraActivity.showSignupOrLoginIfPending(this.activity);
    }
}
