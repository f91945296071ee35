/*
 * Captures one activity reference in a final field so that a static ObdeTraActivity method can be
 * posted and run later as a plain Runnable.
 */
package com.obdetra.androidphone;

/**
 * Runs the sync-started handling for the captured ObdeTraActivity.
 */
public final class SyncUpdateStartedRunnable implements Runnable
{
    private final ObdeTraActivity activity;

    public SyncUpdateStartedRunnable(ObdeTraActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        ObdeTraActivity.showInitialSyncProgress(this.activity);
    }
}
