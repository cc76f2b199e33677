/*
 * Sends every widget update of the digital clock to the updater service, and tells that service to
 * delete the settings of deleted widgets. The provider holds no state of its own; its class list
 * has this provider as its only entry.
 */
package com.pririrex.libs.app_widgets.digital_clock.receivers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.pririrex.libs.app_widgets.digital_clock.services.DigitalClockAppWidgetsUpdaterService;

/**
 * The digital clock widget: its updates go to DigitalClockAppWidgetsUpdaterService.
 */
public class DigitalClockAppWidgetProvider extends AppWidgetProvider {

    @SuppressWarnings("unchecked")
    public static final Class<? extends AppWidgetProvider>[] ALL_APP_WIDGET_PROVIDER_CLASSES = new Class[]{
            DigitalClockAppWidgetProvider.class
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The widget ids the system gives are passed on unchanged, so only those widgets are
        // scheduled.
        DigitalClockAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Clears the stored settings of the removed widgets.
        DigitalClockAppWidgetsUpdaterService.deleteAppWidgetSettings(context, appWidgetIds);
    }
}
