package com.pririrex.libs.commons.providers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import bratania.android.underdogs.NonNull;

/**
 * The base of the app widget providers: an update runs the provider's updater, then schedules the
 * next update; deleted widgets lose their settings; the last widget removed stops the updates.
 */
public abstract class BaseAppWidgetProvider2 extends AppWidgetProvider {

    /**
     * The work that updates the given app widgets.
     */
    protected abstract Runnable newAppWidgetsUpdater(Context context, int[] appWidgetIds);

    /**
     * Called only for the widgets being deleted, not for the rest of the provider's widgets.
     */
    protected abstract void deleteAppWidgetsSettings(Context context, int[] appWidgetIds);

    /**
     * Schedules the next update; by default there is none.
     */
    protected void scheduleNextUpdate(@NonNull Context context) {
    }

    /**
     * Stops the scheduled updates; by default there are none.
     */
    protected void stopUpdating(@NonNull Context context) {
    }

    /**
     * The updater runs on the caller's thread. The next update is scheduled only after it returns,
     * so an updater that throws schedules none.
     */
    public void updateAppWidgets(Context context, int[] appWidgetIds) {
        newAppWidgetsUpdater(context, appWidgetIds).run();
        scheduleNextUpdate(context);
    }

    /**
     * getClass() makes this the concrete subclass's component, so each provider sees only its own
     * widgets.
     */
    @NonNull
    public int[] getAllAppWidgetIds(@NonNull Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass()));
    }

    /**
     * The manager passed in is not used; the update path fetches what it needs from the context.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateAppWidgets(context, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        deleteAppWidgetsSettings(context, appWidgetIds);
    }

    /**
     * Called when the provider's last widget is removed; deleting a single widget only drops its
     * settings.
     */
    @Override
    public void onDisabled(Context context) {
        stopUpdating(context);
    }
}
