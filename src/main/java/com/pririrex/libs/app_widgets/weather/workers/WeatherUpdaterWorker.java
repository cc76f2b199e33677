package com.pririrex.libs.app_widgets.weather.workers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.pririrex.libs.app_widgets.weather.services.WeatherAppWidgetsUpdaterService;

/**
 * Keeps the weather widgets of a provider up to date: at once through the updater, and on a period
 * by updating the provider's widgets while it has any.
 */
public final class WeatherUpdaterWorker {

    public static final long PERIOD_MILLIS = AlarmManager.INTERVAL_HALF_HOUR;

    private WeatherUpdaterWorker() {
    }

    private static PendingIntent newPeriodicUpdate(Context context, Class<? extends AppWidgetProvider> provider,
                                                   int[] appWidgetIds, int flags) {
        // Intent equality ignores extras, so each provider has one PendingIntent whatever ids are
        // passed. FLAG_UPDATE_CURRENT replaces the ids, and stopAll finds it with any ids.
        return PendingIntent.getBroadcast(context, 0, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null,
                        context, provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds),
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Updates the provider's widgets again every {@link #PERIOD_MILLIS} while there are any.
     */
    public static void schedule(Context context, Class<? extends AppWidgetProvider> provider, int[] appWidgetIds) {
        // With no widgets left, the periodic update is cancelled instead of scheduled.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            stopAll(context, provider, appWidgetIds);
            return;
        }
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + PERIOD_MILLIS, PERIOD_MILLIS,
                newPeriodicUpdate(context, provider, appWidgetIds, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Downloads and shows the weather of the widgets now.
     */
    public static void startNow(Context context, Class<? extends AppWidgetProvider> provider, int[] appWidgetIds) {
        WeatherAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, appWidgetIds);
    }

    /**
     * Stops the periodic updates of the provider's widgets.
     */
    public static void stopAll(Context context, Class<? extends AppWidgetProvider> provider, int[] appWidgetIds) {
        // FLAG_NO_CREATE gives null when no update was ever scheduled, so there is nothing to
        // cancel.
        final PendingIntent update = newPeriodicUpdate(context, provider, appWidgetIds, PendingIntent.FLAG_NO_CREATE);
        if (update != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(update);
            // Also cancels the PendingIntent itself, so a later FLAG_NO_CREATE lookup finds none.
            update.cancel();
        }
    }
}
