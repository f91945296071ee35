/*
 * Gives the job library a BackgroundSyncJob for that job's tag and null for any other tag.
 */
package com.obdetra.androidphone.BackgroundSync;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class BackgroundSyncJobCreator implements JobCreator {

    @Override
    @Nullable
    public Job create(@NonNull String tag) {
        switch (tag) {
            case BackgroundSyncJob.TAG:
                return new BackgroundSyncJob();
            default: return null;
        }
    }
}
