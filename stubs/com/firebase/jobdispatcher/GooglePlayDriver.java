/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher): the driver that runs jobs. A job
 * due now starts its service at once; a later one is an alarm that starts it at the window's start.
 */
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

public final class GooglePlayDriver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    private Intent newIntent(Class<?> service, String tag) {
        return new Intent(JobService.ACTION_EXECUTE, new Uri.Builder().scheme("job")
                .authority(context.getPackageName()).appendPath(tag).build(), context, service)
                .putExtra(JobService.EXTRA_TAG, tag);
    }

    private PendingIntent pendingIntent(Intent intent, int flags) {
        return PendingIntent.getService(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    void schedule(Job job) {
        final Intent intent = newIntent(job.service, job.tag).putExtra(JobService.EXTRA_EXTRAS, job.extras);
        if (job.replaceCurrent) cancel(job.service, job.tag);
        // Unlike the real driver, which hands jobs to Google Play services, this stub starts the
        // service at once or sets one alarm at windowStart, ignoring windowEnd.
        if (job.trigger.windowStart == 0) {
            context.startService(intent);
        } else {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + job.trigger.windowStart * 1000L,
                    pendingIntent(intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    void cancel(Class<?> service, String tag) {
        final PendingIntent scheduled = pendingIntent(newIntent(service, tag), PendingIntent.FLAG_NO_CREATE);
        if (scheduled != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(scheduled);
            scheduled.cancel();
        }
    }
}
