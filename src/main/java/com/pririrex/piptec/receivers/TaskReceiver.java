/*
 * Runs a caller's PendingIntent at a set wall-clock time. scheduleTask wraps the task in a
 * broadcast aimed at this receiver and registers that broadcast with AlarmManager, and onReceive
 * takes a partial wake lock before firing the wrapped task. cancelScheduleForTask rebuilds the
 * same wrapper from the same identifier so that the alarm can be matched and removed.
 */
package com.pririrex.piptec.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import bratania.android.underdogs.NonNull;
import bratania.android.wls.WakeLockService;

public class TaskReceiver extends BroadcastReceiver
{
    private static final String CLASSNAME = TaskReceiver.class.getName();

    /**
     * Each identifier is appended to this URI as a path segment, so every identifier gets its own
     * intent data; because PendingIntent matching compares data, different identifiers keep
     * separate alarms while a repeated identifier hits the earlier one.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

    private static final String ACTION_RUN_TASK = CLASSNAME + ".RUN_TASK";
    private static final String EXTRA_TASK      = CLASSNAME + ".TASK";

    public static final PendingIntent getPendingIntentForTask(
            @NonNull final Context context,
            @NonNull final PendingIntent task,
            @NonNull final Object identifier)
    {
        final Intent intent =
                new Intent(ACTION_RUN_TASK, DUMMY_URI.buildUpon().appendPath(identifier.toString()).build(), context, TaskReceiver.class)
                        .putExtra(EXTRA_TASK, task);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent but replaces its extras, so
        // scheduling again under the same identifier swaps in the new task; the request code 0 is
        // shared, and distinctness comes only from the data URI.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Schedule a task at a given time.
     * <p/>
     * {@link WakeLockService#acquirePartialWakeLock(Context, String, long)} will be executed to acquire wake-lock before
     * running the task, so don't need to run it.
     *
     * @param context    the context.
     * @param task       the task.
     * @param identifier the identifier.
     * @param atTime     the time to run.
     */
    public static final void scheduleTask(@NonNull final Context context,
            @NonNull final PendingIntent task,
            @NonNull final Object identifier,
            final long atTime)
    {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads atTime as milliseconds since the epoch and wakes the device; calling
        // set() again with a matching PendingIntent replaces the earlier alarm.
        am.set(AlarmManager.RTC_WAKEUP, atTime, getPendingIntentForTask(context, task, identifier));
    }

    public static final void cancelScheduleForTask(@NonNull final Context context,
                                                   @NonNull final PendingIntent task,
                                                   @NonNull final Object identifier)
    {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager matches by intent equality (action, data and component) and ignores extras,
        // so cancelling depends on the identifier rather than on the task passed in.
        am.cancel(getPendingIntentForTask(context, task, identifier));
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if (ACTION_RUN_TASK.equals(intent.getAction()))
        {
            // Holds the device awake for up to 60000 ms (one minute) under this class name while
            // the task is delivered, which is why the scheduled task need not acquire its own wake
            // lock.
            WakeLockService.acquirePartialWakeLock(context, CLASSNAME, 60000);

            final PendingIntent task = intent.getParcelableExtra(EXTRA_TASK);

            try
            {
                // If the wrapped PendingIntent has already been cancelled, the exception is only
                // printed and nothing is retried.
                task.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                e.printStackTrace();
            }
        }
    }
}
