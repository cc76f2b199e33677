package bratania.android.wls;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * Receives scheduled commands and services, and runs them.
 */
public class CommandReceiver extends BroadcastReceiver {

    /**
     * Prefix for the action and extra keys and for the dummy URI path, so they are unlikely to
     * clash with other receivers.
     */
    private static final String ID = "3f41afaa-eab3189e-c0ff4bcc-06302bd7.CommandReceiver";

    /**
     * Used only to give each PendingIntent its own data URI; intents that differ only in their
     * extras would otherwise share one PendingIntent.
     */
    private static final Uri DUMMY_URI = new Uri.Builder().authority("wake-lock-service.4c470c59-48c7-4d3b-b9a5-726baad3e29e")
                                                          .appendPath(ID)
                                                          .build();

    private static final String ACTION_RUN_COMMAND =
            ID + "." + "RUN_COMMAND";
    @Param(required = true, dataTypes = PendingIntent.class, type = Param.Type.INPUT)
    private static final String EXTRA_COMMAND =
            ID + "." + "COMMAND";
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    private static final String EXTRA_WAKEUP_TIME =
            ID + "." + "WAKEUP_TIME";
    private static final String ACTION_RUN_FOREGROUND_SERVICE =
            ID + "." + "RUN_FOREGROUND_SERVICE";
    @Param(required = true, dataTypes = Intent.class, type = Param.Type.INPUT)
    private static final String EXTRA_SERVICE =
            ID + "." + "SERVICE";

    /**
     * Cancels schedule for a command, which has been scheduled by
     * {@link #scheduleCommand(Context, PendingIntent, Object, long, long)}.
     *
     * @param context
     *            the {@link Context}.
     * @param command
     *            the command.
     * @param contentTag
     *            content tag, as defined in
     *            {@link #scheduleCommand(Context, PendingIntent, Object, long, long)}.
     * @see #scheduleCommand(Context, PendingIntent, Object, long, long)
     */
    public static void cancelScheduleForCommand(@NonNull Context context,
                                                @NonNull PendingIntent command,
                                                @NonNull Object contentTag) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntentForCommand(context,
                                                                                                   command,
                                                                                                   contentTag,
                                                                                                   0));
    }

    /**
     * The same contentTag gives the same URI, so FLAG_UPDATE_CURRENT replaces the extras of an
     * earlier schedule instead of adding a second one. cancelScheduleForCommand depends on this to
     * find the alarm.
     */
    @NonNull
    public static PendingIntent getPendingIntentForCommand(@NonNull Context context,
                                                           @NonNull PendingIntent command,
                                                           @NonNull Object contentTag,
                                                           long wakeupTime) {
        // Request code 0 for every schedule; the URI alone tells one command from another.
        return PendingIntent.getBroadcast(context,
                            0,
                            new Intent(ACTION_RUN_COMMAND,
                                       DUMMY_URI.buildUpon()
                                                .appendPath(ACTION_RUN_COMMAND)
                                                .appendQueryParameter(EXTRA_COMMAND,
                                                                      contentTag.toString())
                                                .build(),
                                       context,
                                       CommandReceiver.class)
                                    .putExtra(EXTRA_COMMAND, command)
                                    .putExtra(EXTRA_WAKEUP_TIME, wakeupTime),
                            PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Schedules a {@code command} to run at {@code atTime}
     * ({@link System#currentTimeMillis()}-based), using
     * {@link AlarmManager#setExact(int, long, PendingIntent)}.
     *
     * @param context
     *            the {@link Context}.
     * @param command
     *            the command.
     * @param contentTag
     *            the tag to identify the command to be run.
     *            {@link Object#toString()} will be called to build a unique
     *            URI, so make sure two different objects do not return the same
     *            string.
     * @param atTime
     *            time in millis, when the command should be run.
     * @param wakeupTime
     *            time (in millis) to hold a partial wake lock when the command
     *            is received. A negative value schedules a non-wakeup alarm;
     *            values not greater than 0 mean there is no wake lock.
     * @see #cancelScheduleForCommand(Context, PendingIntent, Object)
     */
    public static void scheduleCommand(@NonNull Context context,
                                       @NonNull PendingIntent command,
                                       @NonNull Object contentTag,
                                       long atTime,
                                       long wakeupTime) {
        // Zero counts as a wakeup alarm even though it holds no wake lock; only a negative value
        // gives a non-wakeup RTC alarm.
        int type = wakeupTime >= 0 ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
        PendingIntent pi = getPendingIntentForCommand(context, command, contentTag, wakeupTime);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(type, atTime, pi);
    }

    /**
     * Just like {@link #scheduleCommand(Context, PendingIntent, Object, long, long)},
     * but starts a foreground service.
     *
     * @param context
     *            the {@link Context}.
     * @param service
     *            the service.
     * @param contentTag
     *            the tag to identify the working service. It is used as a
     *            path segment of a unique URI, so make sure two different
     *            services do not use the same tag.
     * @param atTime
     *            time in millis, when the service should be started.
     * @param wakeupLockTime
     *            time (in millis) to hold a partial wake lock when the
     *            schedule is received. A negative value schedules a non-wakeup
     *            alarm; values not greater than 0 mean there is no wake lock.
     */
    public static void scheduleForegroundService(Context context,
                                                 Intent service,
                                                 String contentTag,
                                                 long atTime,
                                                 long wakeupLockTime) {
        // Same rule as scheduleCommand: zero wakes the device, negative does not.
        int type = wakeupLockTime >= 0 ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
        // Here the tag is a path segment, not a query parameter, and onReceive reads it back from
        // the last path segment.
        PendingIntent pi = PendingIntent.getBroadcast(context,
                                        0,
                                        new Intent(ACTION_RUN_FOREGROUND_SERVICE,
                                                   DUMMY_URI.buildUpon()
                                                            .appendPath(ACTION_RUN_FOREGROUND_SERVICE)
                                                            .appendPath(contentTag)
                                                            .build(),
                                                   context,
                                                   CommandReceiver.class)
                                        .putExtra(EXTRA_SERVICE, service)
                                        .putExtra(EXTRA_WAKEUP_TIME, wakeupLockTime),
                                        PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setExact(type, atTime, pi);
    }

    // PUBLIC METHODS

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure is logged and swallowed, so a single bad broadcast does not crash the
        // process.
        try {
            String action = intent.getAction();
            // No wake lock is acquired unless the app holds the WAKE_LOCK permission.
            boolean acquireWakeLock = context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;

            if (ACTION_RUN_COMMAND.equals(action)) {
                PendingIntent command = intent.getParcelableExtra(EXTRA_COMMAND);
                if (acquireWakeLock) {
                    long wakeupTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0);
                    // Only a positive time acquires a lock, matching the rule in the scheduling
                    // docs.
                    if (wakeupTime > 0) {
                        // The wake lock id is the content tag stored in the query parameter.
                        String contentTag = intent.getData().getQueryParameter(EXTRA_COMMAND).trim();
                        Log.i("WLS::AA65E7A2::12.16.0",
                              ID + "#onReceive() >> acquiring partial wake lock in " + wakeupTime + "ms, for " + contentTag);
                        WakeLockService.acquirePartialWakeLock(context, contentTag, wakeupTime);
                    }
                }

                // From Android O the command goes through JobDispatcherService instead of being
                // sent directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    JobDispatcherService.dispatchJob(context, command);
                } else {
                    command.send();
                }
            } else if (ACTION_RUN_FOREGROUND_SERVICE.equals(action)) {
                Intent service = intent.getParcelableExtra(EXTRA_SERVICE);
                if (acquireWakeLock) {
                    long wakeupTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0);
                    if (wakeupTime > 0) {
                        // The last path segment is the contentTag that scheduleForegroundService
                        // appended.
                        String contentTag = intent.getData().getLastPathSegment().trim();
                        Log.i("WLS::AA65E7A2::12.16.0",
                              ID + "#onReceive() >> acquiring partial wake lock in " + wakeupTime + "ms, for " + contentTag);
                        WakeLockService.acquirePartialWakeLock(context, contentTag, wakeupTime);
                    }
                }

                // From Android O background services cannot be started directly, so a foreground
                // start is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(service);
                } else {
                    context.startService(service);
                }
            }
        } catch (Throwable t) {
            Log.e("WLS::AA65E7A2::12.16.0", t.getMessage(), t);
        }
    }
}
