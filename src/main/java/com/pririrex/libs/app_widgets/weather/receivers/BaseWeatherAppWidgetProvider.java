/*
 * Shared base for the weather widget providers: it removes per-widget settings in one batch,
 * schedules or stops the weather worker for every widget of the concrete subclass, and supplies a
 * Runnable that redraws widgets. The updater first checks whether any widget needs fresh weather,
 * meaning no city is set or the weather-of-day data is older than ten minutes; if so, it starts
 * the worker once for all of its ids. It then redraws each widget that is still bound: it attaches
 * the list to the items service, optionally sends taps to the settings screen, swaps the progress
 * bar for the list and asks the list to reload. Last, it queues the deletion of weather rows older
 * than seven days.
 */
package com.pririrex.libs.app_widgets.weather.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.services.WeatherAppWidgetItemsUpdaterService;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.app_widgets.weather.workers.WeatherUpdaterWorker;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.underdogs.NonNull;

import java.util.ArrayList;

/**
 * Base class for all implementations.
 */
@SuppressWarnings("WeakerAccess")
public abstract class BaseWeatherAppWidgetProvider extends BaseAppWidgetProvider2 {

    /**
     * Lists both concrete provider classes; the alternative class extends the main one and only
     * adds marking of ids before updating.
     */
    public static final Class<? extends AppWidgetProvider>[] ALL_APP_WIDGET_PROVIDER_CLASSES = new Class[] {

        WeatherAppWidgetProvider.class, WeatherAppWidgetProvider__Alt.class
    };

    @Override
    public void deleteAppWidgetsSettings(Context context, int[] ids) {
        // Settings live in the LibSettings provider, so its authority is used, and one delete
        // operation per widget id is sent as a single batch.
        String authority = SimpleProvider.getAuthorities(context, LibSettings.class);
        ArrayList<ContentProviderOperation> cpos = new ArrayList<>();
        for (int appWidgetId : ids) cpos.add(LibSettings.AppWidgets.getCpoToDeleteSettings(context, appWidgetId));
        CPOExecutor.IntentBuilder.newBatchOperations(context, null, authority).addOperations(cpos).start();
    }

    @Override
    @NonNull
    public AppWidgetsUpdater newAppWidgetsUpdater(Context context, int[]
        appWidgetIds) {
        // getClass() passes the runtime subclass, so later worker runs target the same concrete
        // provider that created this updater.
        return new AppWidgetsUpdater(context, appWidgetIds, getClass());
    }

    @Override
    public void scheduleNextUpdate(@NonNull Context context) {
        // Scheduling covers every widget of this provider class, not only the ids of the current
        // update.
        int[] appWidgetIds = getAllAppWidgetIds(context);
        WeatherUpdaterWorker.schedule(context, getClass(), appWidgetIds);
    }

    @Override
    public void stopUpdating(@NonNull Context context) {
        int[] appWidgetIds = getAllAppWidgetIds(context);
        WeatherUpdaterWorker.stopAll(context, getClass(), appWidgetIds);
    }

    public class AppWidgetsUpdater implements Runnable {

        private final Context        mContext;
        /**
         * A null or empty array makes run return without drawing anything or cleaning up old
         * weather data.
         */
        private       int[]          mAppWidgetIds;
        private Class<? extends AppWidgetProvider> mProviderClazz;

        public AppWidgetsUpdater(Context context, int[] appWidgetIds, Class<? extends AppWidgetProvider> providerClazz) {
            mContext = context;
            mAppWidgetIds = appWidgetIds;
            mProviderClazz = providerClazz;
        }

        @Override
        public void run() {
            if (mAppWidgetIds == null || mAppWidgetIds.length == 0) return;

            // The staleness check runs before any widget is drawn, and it can start the worker for
            // all ids at once.
            updateWeatherWhenNeeded();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);

            for (int appWidgetId : mAppWidgetIds) {
                // An interruption stops the loop for the remaining widgets and also skips the
                // cleanup of outdated weather data at the end.
                if (Thread.currentThread().isInterrupted()) return;

                boolean isOpenSettingsOnTap = LibSettings.AppWidgets.getOpenSettingsOnTap(mContext,
                  appWidgetId);

                // A null info means the id is no longer bound to a widget, so that id is skipped.
                AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);

                if (info != null) {
                    RemoteViews rv = new RemoteViews(mContext.getPackageName(), info.initialLayout);

                    // Intent.filterEquals ignores extras, so without the distinct data Uri set
                    // below, the adapter intents of different widgets would match, and one list
                    // service binding could be reused for all of them.
                    Intent intent = new Intent(mContext, WeatherAppWidgetItemsUpdaterService.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // TRICK: make the intent unique by using Uri's scheme
                    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                    rv.setRemoteAdapter(R.id.nw__weather_app_widget__list, intent);

                    if (isOpenSettingsOnTap) {
                        // Using the widget id as the request code keeps a separate PendingIntent
                        // per widget. FLAG_MUTABLE is needed from Android 12 onward because list
                        // items fill in this template, and that requires a mutable intent.
                        PendingIntent pendingInt = PendingIntent.getActivity(mContext,
                          appWidgetId,
                          ActivityAppWidgetSettings.newIntentToUpdateAppWidget(mContext,
                            appWidgetId), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent
                              .FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent
                                .FLAG_UPDATE_CURRENT);
                        rv.setPendingIntentTemplate(R.id.nw__weather_app_widget__list,
                          pendingInt);
                        // The progress bar gets the same tap action, so a widget still showing it
                        // also opens settings.
                        rv.setOnClickPendingIntent(R.id.nw__weather_app_widget__progress_bar,
                          pendingInt);
                    }

                    // Hiding the progress bar and showing the list happens on every redraw, even
                    // if no weather data has arrived yet.
                    rv.setViewVisibility(R.id.nw__weather_app_widget__progress_bar, View.GONE);
                    rv.setViewVisibility(R.id.nw__weather_app_widget__list, View.VISIBLE);

                    appWidgetManager.updateAppWidget(appWidgetId, rv);
                    // This makes the list's remote views factory reload its items; updateAppWidget
                    // alone would not refresh the list data.
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id
                      .nw__weather_app_widget__list);
                }
            }

            // Runs after all widgets are drawn and deletes only rows whose two timestamps are both
            // older than the expiration window.
            WeatherProvider.deleteOutdatedWeatherData(mContext);
        }

        /**
         * Stops at the first widget that needs data, so the worker is started at most once per
         * run.
         */
        private void updateWeatherWhenNeeded() {
            /*
             * Start the weather updater worker when any widget has no city data, or its
             * weather-of-day data is older than 10 minutes.
             */
            long nowTime = System.currentTimeMillis();
            for (int appWidgetId : mAppWidgetIds) {
                long cityId = LibSettings.AppWidgets.getCityId(mContext, appWidgetId);
                // A city id of -1 means no city is set, so control falls through to starting the
                // worker.
                if (cityId != -1L) {
                    Uri contentItemUri = SimpleContract.getContentItemUri(mContext,
                            WeatherProvider.class,
                            WeatherProvider.Weather.class, cityId);
                    Cursor cursor = mContext.getContentResolver().query(contentItemUri,
                            null, null,
                            null, null);
                    if (cursor != null) {
                        try {
                            // A city with no stored row also falls through and starts the worker.
                            if (cursor.moveToFirst()) {
                                long lastUpdateTime = cursor.getLong(cursor
                                        .getColumnIndex(WeatherProvider.Weather
                                                .COLUMN_WEATHER_OF_DAY_LAST_UPDATE));
                                // 600000 ms is ten minutes. A row updated 300,000 ms ago is
                                // skipped, while one updated 700,000 ms ago, or with a timestamp
                                // of 0, triggers an update.
                                if ((nowTime - lastUpdateTime) < 600000) continue;
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }

                // The worker receives all ids, not only the stale one, and the break stops any
                // further checks.
                WeatherUpdaterWorker.startNow(mContext, mProviderClazz, mAppWidgetIds);
                break;
            }
        }

    }
}
