package bratania.android.wls;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * This service mainly aims at replacing {@link android.app.AlarmManager AlarmManager} when
 * scheduling jobs with the help of {@link android.app.job.JobScheduler JobScheduler}.
 * <p>
 * Use method {@link #dispatchJob(Context, PendingIntent) dispatchJob()} or
 * {@link #enqueueJob(Context, PendingIntent, JobInfo) enqueueJob()} to schedule a
 * {@link #EXTRA_PENDING_INTENT Pending Intent}, depending on the situation.
 */
@Api(level = 26)
public final class JobDispatcherService extends JobService {

    private static final String ID = "4c470c59-48c7-4d3b-b9a5-726baad3e29e.JobDispatcherService";

    /**
     * Action of the work items enqueued by this service.
     */
    public static final String ACTION_DISPATCH_JOB = ID + ".DISPATCH_JOB";

    /**
     * When scheduling a job with this service, you must add a {@link android.app.PendingIntent Pending Intent} to the
     * input of the job as the value of this parameter.
     */
    @Param(dataTypes = PendingIntent.class, type = Param.Type.INPUT, required = true)
    public static final String EXTRA_PENDING_INTENT = ID + ".PENDING_INTENT";

    /**
     * The only job ID handled by this service.
     */
    public static final int JOB_ID = 38254664;

    /**
     * Dispatches a job.
     *
     * @param context         operational context.
     * @param pendingIntent   the {@link android.app.PendingIntent Pending Intent} to send.
     * @return on API 26+ the result of {@link #enqueueJob(Context, PendingIntent, JobInfo) enqueueJob()};
     *         otherwise {@code RESULT_SUCCESS} if the pending intent is sent, {@code RESULT_FAILURE}
     *         if it was cancelled.
     * @see #enqueueJob(Context, PendingIntent, JobInfo)
     */
    public static int dispatchJob(@NonNull Context context, @NonNull PendingIntent pendingIntent) {
        // From API 26 the intent goes through the job scheduler with a zero deadline, so it runs
        // as soon as possible instead of being sent directly from the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return enqueueJob(context, pendingIntent, newJobInfoBuilder(context)
                    .setOverrideDeadline(0L)
                    .build());
        // Below API 26 there is no JobWorkItem support, so the pending intent is sent right away
        // on the calling thread.
        try {
            pendingIntent.send();
            return JobScheduler.RESULT_SUCCESS;
        } catch (PendingIntent.CanceledException e) {
            // A cancelled pending intent is logged and reported as a failure rather than thrown, so
            // callers must check the return value.
            Log.e("WLS::AA65E7A2::12.16.0", ID + ": pending intent was cancelled: " + pendingIntent);
        }
        return JobScheduler.RESULT_FAILURE;
    }

    /**
     * Enqueues a job.
     *
     * @param context         context.
     * @param pendingIntent   the {@link android.app.PendingIntent Pending Intent} to send.
     * @param info            the {@link JobInfo Job Info}.
     * @return if {@code RESULT_FAILURE} then there is an error, or value of method
     *         {@link android.app.job.JobScheduler#enqueue(JobInfo, JobWorkItem)
     *         android.app.job.JobScheduler.enqueue()}.
     */
    public static int enqueueJob(@NonNull Context context, @NonNull PendingIntent pendingIntent,
                                 @NonNull JobInfo info) {
        // Returns the scheduler's failure value, so callers cannot tell an old platform
        // from a rejected job.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return JobScheduler.RESULT_FAILURE;

        // The work item carries the pending intent under ACTION_DISPATCH_JOB; JobRunner skips
        // items without that action or extra but still completes them.
        int result = context.getSystemService(JobScheduler.class).enqueue(info, new JobWorkItem(
                                                                         new Intent(ACTION_DISPATCH_JOB).putExtra(EXTRA_PENDING_INTENT, pendingIntent)));
        // A failure is logged here and passed back unchanged.
        if (result == JobScheduler.RESULT_FAILURE)
            Log.e("WLS::AA65E7A2::12.16.0", ID + "#enqueueJob() failed for: " + pendingIntent);

        return result;
    }

    /**
     * Creates new Job Info builder. This has the default settings and you can customize it with
     * any settings you need. Make sure to use it properly though, or you may encounter an
     * exception on invoking method {@code build()}.
     *
     * @param context the context.
     * @return the Job Info builder.
     */
    @NonNull
    public static JobInfo.Builder newJobInfoBuilder(@NonNull Context context) {
        // Every job uses the same JOB_ID, so all enqueued work shares one job and onStartJob
        // rejects any other ID.
        return new JobInfo.Builder(JOB_ID, new ComponentName(context, JobDispatcherService.class));
    }

    /**
     * Holds the runner of the current job so onStopJob can cancel it; it is replaced on each
     * onStartJob.
     */
    private JobRunner jobRunner;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Jobs with another ID are refused by returning false, which tells the system no work is
        // running for them.
        if (params.getJobId() != JOB_ID) {
            Log.e("WLS::AA65E7A2::12.16.0", ID + ": Job ID not supported: " + params.getJobId());
            return false;
        }

        // Work is drained off the main thread because sending pending intents may block; returning
        // true keeps the job alive until its work queue is empty.
        jobRunner = new JobRunner(params);
        jobRunner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Cancelling stops the loop before the next dequeue; returning true asks the system to
        // reschedule the job so work not yet completed is retried.
        jobRunner.cancel(true);
        return true;
    }

    /**
     * Drains the job's work queue, sending each dispatched pending intent in order.
     */
    public final class JobRunner extends AsyncTask<Void, Void, Void> {

        private final JobParameters jobParams;

        public JobRunner(JobParameters jobParams) {
            this.jobParams = jobParams;
        }

        @Override
        public Void doInBackground(Void... params) {
            // The loop ends when the runner is cancelled or the queue returns null; a null dequeue
            // also lets the system finish the job.
            for (JobWorkItem jobWorkItem; !isCancelled() && (jobWorkItem = jobParams.dequeueWork()) != null; ) {
                Intent intent = jobWorkItem.getIntent();
                String action = intent != null ? intent.getAction() : null;
                if (action != null && action.equals(ACTION_DISPATCH_JOB)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
                    if (pendingIntent != null)
                        try {
                            // A failed send is only logged, so one cancelled intent never blocks
                            // the rest of the queue.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            Log.e("WLS::AA65E7A2::12.16.0", ID + ": pending intent was cancelled: " + pendingIntent);
                        }
                }
                // Every dequeued item is completed, even one with an unknown action or no pending
                // intent, so it is not delivered again.
                jobParams.completeWork(jobWorkItem);
            }
            return null;
        }

    }

}
