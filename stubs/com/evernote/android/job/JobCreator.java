// Stand-in for android-job's com.evernote.android.job.JobCreator (not served by any registry):
// maps a request's tag to a new Job, or null when the tag is not this creator's.
package com.evernote.android.job;

public interface JobCreator {
    Job create(String tag);
}
