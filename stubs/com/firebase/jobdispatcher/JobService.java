/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no registry here serves:
 * a service that runs a job when GooglePlayDriver starts it with the job's tag and extras.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";

    private int lastStartId;

    /**
     * Runs the job; returns whether work goes on after this returns (then call jobFinished).
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * The job was stopped before it finished; returns whether it should be tried again.
     */
    public abstract boolean onStopJob(JobParameters job);

    /**
     * Ignores needsReschedule; the real service reschedules the job when it is true.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf(lastStartId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            final JobParameters job = new JobParameters(intent.getStringExtra(EXTRA_TAG),
                    intent.getBundleExtra(EXTRA_EXTRAS));
            if (!onStartJob(job)) stopSelf(startId);
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
