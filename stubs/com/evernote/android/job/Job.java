// Stand-in for android-job's com.evernote.android.job.Job (not served by any registry):
// the unit of work a JobCreator makes for a tag; JobManager runs onRunJob when its request is due.
package com.evernote.android.job;

import android.content.Context;

public abstract class Job {
    public enum Result {
        SUCCESS,
        FAILURE,
        RESCHEDULE
    }

    public static final class Params {
        private final JobRequest request;

        Params(JobRequest request) {
            this.request = request;
        }

        public int getId() {
            return request.getJobId();
        }

        public String getTag() {
            return request.getTag();
        }
    }

    private Context context;

    final void setContext(Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return context;
    }

    protected abstract Result onRunJob(Params params);
}
