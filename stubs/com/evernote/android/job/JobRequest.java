// Stand-in for android-job's com.evernote.android.job.JobRequest (not served by any registry):
// a one-shot request for the job of a tag, run by JobManager once its exact delay has passed.
package com.evernote.android.job;

public final class JobRequest {
    private final String tag;
    private final long exactInMs;
    private int jobId;

    private JobRequest(Builder builder) {
        this.tag = builder.tag;
        this.exactInMs = builder.exactInMs;
    }

    public String getTag() {
        return tag;
    }

    public int getJobId() {
        return jobId;
    }

    void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public long getStartMs() {
        return exactInMs;
    }

    /**
     * Hands the request to the JobManager, which runs the tag's job after the delay; returns its id.
     */
    public int schedule() {
        return JobManager.instance().schedule(this);
    }

    public static final class Builder {
        private final String tag;
        private long exactInMs;

        public Builder(String tag) {
            if (tag == null || tag.isEmpty()) {
                throw new IllegalArgumentException("tag must not be empty");
            }
            this.tag = tag;
        }

        public Builder setExact(long exactInMs) {
            if (exactInMs <= 0) {
                throw new IllegalArgumentException("exactInMs must be greater than 0");
            }
            this.exactInMs = exactInMs;
            return this;
        }

        public JobRequest build() {
            return new JobRequest(this);
        }
    }
}
