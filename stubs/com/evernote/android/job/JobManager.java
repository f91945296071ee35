// Stand-in for android-job's com.evernote.android.job.JobManager (not served by any registry):
// keeps the pending requests, waits out each one's delay on the main looper's Handler and then runs
// the job its creators make for the tag on a worker thread, giving it the application context.
package com.evernote.android.job;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class JobManager {
    private static final String TAG = "JobManager";
    private static volatile JobManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<JobCreator> creators = new ArrayList<>();
    private final Map<JobRequest, Runnable> pending = new LinkedHashMap<>();
    private int nextJobId = 1;

    private JobManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static JobManager create(Context context) {
        if (instance == null) {
            synchronized (JobManager.class) {
                if (instance == null) {
                    instance = new JobManager(context);
                }
            }
        }
        return instance;
    }

    public static JobManager instance() {
        if (instance == null) {
            throw new IllegalStateException("You need to call create() at least once to create the singleton");
        }
        return instance;
    }

    public void addJobCreator(JobCreator creator) {
        synchronized (creators) {
            creators.add(creator);
        }
    }

    public synchronized Set<JobRequest> getAllJobRequestsForTag(String tag) {
        Set<JobRequest> result = new HashSet<>();
        for (JobRequest request : pending.keySet()) {
            if (request.getTag().equals(tag)) {
                result.add(request);
            }
        }
        return result;
    }

    public synchronized int cancelAllForTag(String tag) {
        int count = 0;
        for (JobRequest request : new ArrayList<>(pending.keySet())) {
            if (request.getTag().equals(tag)) {
                handler.removeCallbacks(pending.remove(request));
                count++;
            }
        }
        return count;
    }

    synchronized int schedule(final JobRequest request) {
        request.setJobId(nextJobId++);
        Runnable due = new Runnable() {
            @Override
            public void run() {
                synchronized (JobManager.this) {
                    if (pending.remove(request) == null) {
                        return;
                    }
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runJob(request);
                    }
                });
            }
        };
        pending.put(request, due);
        // Requests live only in this in-memory map and fire after their start delay on the main
        // looper, unlike android-job, which stores its requests and hands them to the system's job
        // scheduler.
        handler.postDelayed(due, request.getStartMs());
        return request.getJobId();
    }

    private void runJob(JobRequest request) {
        Job job = null;
        synchronized (creators) {
            for (JobCreator creator : creators) {
                job = creator.create(request.getTag());
                if (job != null) {
                    break;
                }
            }
        }
        if (job == null) {
            Log.w(TAG, "No job creator for tag " + request.getTag());
            return;
        }
        job.setContext(context);
        try {
            Job.Result result = job.onRunJob(new Job.Params(request));
            // A RESCHEDULE result is only logged here, while android-job schedules the request
            // again.
            Log.d(TAG, "Job " + request.getTag() + " finished: " + result);
        } catch (RuntimeException e) {
            Log.e(TAG, "Job " + request.getTag() + " crashed", e);
        }
    }
}
