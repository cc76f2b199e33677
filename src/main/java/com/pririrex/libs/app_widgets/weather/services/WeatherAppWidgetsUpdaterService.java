/*
 * Refreshes OpenWeatherMap list widgets: it downloads stale weather data into WeatherProvider and
 * then rebinds each widget's list. scheduleAppWidgetsUpdater queues a job carrying widget ids, and
 * onStartJob runs AppWidgetUpdater on a new thread, calling jobFinished once the thread ends. For
 * each id, the updater first runs updateWeather, which may wait for a location fix to pick the
 * nearest city and refetches current weather and the 5-day forecast when their timestamps are old.
 * It then points the widget's list at WeatherAppWidgetItemsUpdaterService and its click template
 * at WidgetsActionService. After every id it deletes outdated weather rows.
 */
package com.pririrex.libs.app_widgets.weather.services;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.services.JobSchedulerService;
import com.pririrex.libs.commons.utils.Networks;

import bratania.android.simpleprovider.SimpleContract;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Service to update OpenWeatherMap app widget. Call {@link #scheduleAppWidgetsUpdater(Context, int[]) scheduleAppWidgetsUpdater()}
 * to schedule to update.
 *
 */
public class WeatherAppWidgetsUpdaterService extends JobService {

    /**
     * The class name prefixes the extra's key and serves as the log tag in downloadUri.
     */
    private static final String CLASSNAME = WeatherAppWidgetsUpdaterService.class.getName();

    /**
     * Boolean extra: whether show progress bar at the middle of app widget.
     */
    public static final String EXTRA_SHOW_UPDATE_PROGRESS = CLASSNAME + ".SHOW_UPDATE_PROGRESS";

    /**
     * Start updater service.
     *
     * @param context      a context.
     * @param appWidgetIds array contains app widget id(s) to update. If this parameter is {@code null} or empty, nothing is
     *                     updated.
     */
    public static void scheduleAppWidgetsUpdater(Context context, int[] appWidgetIds) {
        // No action is set, because this service has a single task, refreshing the given ids.
        new JobSchedulerService.Builder(context, WeatherAppWidgetsUpdaterService.class)//
                .appWidgetIds(appWidgetIds)//
                .schedule();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The array may be null if the extra is missing, and run() treats null or empty as nothing
        // to do.
        final int[] appWidgetIds = params.getExtras()//
                .getIntArray(JobSchedulerService.EXTRA_APP_WIDGET_IDS);
        // Network and location waits can take tens of seconds, so the work runs on its own thread
        // and onStartJob returns true to keep the job alive until jobFinished.
        final Runnable updater = new AppWidgetUpdater(this, appWidgetIds);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    updater.run();
                } finally {
                    // jobFinished runs in finally, so the job is released even if the updater
                    // throws; false means no reschedule.
                    jobFinished(params, false);
                }
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the dispatcher to reschedule the job when it is stopped early.
        return true;
    }

    /**
     * Class to update app widget(s). If you want to update the presentation of app widgets, change this code.
     */
    private class AppWidgetUpdater implements Runnable {

        private final Context mContext;
        /**
         * This is volatile because the location listener writes it on the main looper thread while
         * the worker thread polls it.
         */
        private volatile Location mLocation;
        private int[] mAppWidgetIds;

        public AppWidgetUpdater(@NonNull Context context, int[] appWidgetIds) {
            mContext = context;
            mAppWidgetIds = appWidgetIds;
        }

        @Override
        public void run() {
            Context context = mContext;
            int[] appWidgetIds = mAppWidgetIds;
            if (appWidgetIds == null || appWidgetIds.length == 0) return;

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            boolean openSettingsOnTap;
            AppWidgetProviderInfo appWidgetInfo;
            RemoteViews views;
            Intent intent;
            for (int appWidgetId : appWidgetIds) {
                // Each widget is checked for interruption, so an interrupted thread stops before
                // starting the next widget.
                if (Thread.currentThread().isInterrupted()) return;
                openSettingsOnTap = LibSettings.AppWidgets
                        .getOpenSettingsOnTap(context, appWidgetId);
                // The weather is refreshed before the views are built, so the list adapter reads
                // the new rows when it is notified below.
                updateWeather(appWidgetId);
                appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                if (appWidgetInfo == null) continue;

                views = new RemoteViews(WeatherAppWidgetsUpdaterService.this.getPackageName()//
                        , appWidgetInfo.initialLayout);

                intent = new Intent(context, WeatherAppWidgetItemsUpdaterService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Setting the data to the intent's own URI makes the intents differ per widget id,
                // because intent matching ignores extras; without it, widgets could share one list
                // adapter.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                // Before Ice Cream Sandwich, only the overload that also takes the widget id is
                // available.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    views.setRemoteAdapter(R.id.nw__weather_app_widget__list, intent);
                else views.setRemoteAdapter(appWidgetId, R.id.nw__weather_app_widget__list, intent);

                // When opening settings on tap is off, the template intent has no action or data,
                // so every widget shares it and WidgetsActionService hands it to its superclass.
                intent = new Intent(context, WidgetsActionService.class);
                if (openSettingsOnTap) {
                    intent.setAction(WidgetsActionService.ACTION_APP_WIDGET_LIST_CLICK);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                }
                views.setPendingIntentTemplate(R.id.nw__weather_app_widget__list//
                        , PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                // The progress bar is hidden and the list shown together, because the pushed views
                // replace whatever state the widget showed before.
                views.setViewVisibility(R.id.nw__weather_app_widget__progress_bar, View.GONE);
                views.setViewVisibility(R.id.nw__weather_app_widget__list, View.VISIBLE);

                appWidgetManager.updateAppWidget(appWidgetId, views);
                // This makes the host reload the list items from the remote adapter.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.nw__weather_app_widget__list);
            }

            // Outdated rows are removed once, after every widget has been refreshed.
            WeatherProvider.deleteOutdatedWeatherData(context);
        }

        private void updateWeather(int appWidgetId) {
            /* Check internet availability */
            if (!Networks.isInternetAvailable(mContext)) return;

            // -1 means no city, and the check after the location step ends the update in that
            // case.
            long cityId = LibSettings.AppWidgets.getCityId(mContext, appWidgetId);

            /* If this widget is set to get weather at current location... */
            if (LibSettings.AppWidgets.isUsingAutoFindCity(mContext, appWidgetId)) {
                getCurrentLocationInMax30Seconds();
                // If no fix arrives, the stored city is kept; otherwise the nearest city is saved,
                // so later runs use it.
                if (mLocation != null) {
                    cityId = OpenWeatherMapCitiesProvider.findNearestCity(mContext, mLocation).id;
                    /* Store it */
                    LibSettings.AppWidgets.setCityId(mContext, appWidgetId, cityId);
                }
            }
            if (cityId == -1) return;

            // A missing row leaves these at 0, so now minus 0 exceeds both intervals and both
            // downloads happen.
            long lastUpdateWeatherOfDay = 0;
            long lastUpdate5dayForecast = 0;
            Uri weatherUri = SimpleContract.getContentItemUri(mContext//
                    , WeatherProvider.class//
                    , WeatherProvider.Weather.class//
                    , cityId);
            Cursor weather = getContentResolver().query(weatherUri, null, null, null, null);
            if (weather != null) {
                if (weather.moveToFirst()) {
                    lastUpdateWeatherOfDay = weather.getLong(weather.getColumnIndex(//
                            WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE));
                    lastUpdate5dayForecast = weather.getLong(weather.getColumnIndex(//
                            WeatherProvider.Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE));
                }
                weather.close();
            }

            long now = System.currentTimeMillis();

            StringBuilder data;
            /* Update data if needed: weather of day every 10 minutes, 5-day forecast every 3 hours */
            if (now - lastUpdateWeatherOfDay >= 600000L) {
                // An empty or failed download stores nothing, so the provider keeps its old data
                // and its old timestamp, and the next run tries again.
                data = downloadUri(LibSettings.OpenWeatherMap.buildCurrentWeatherUri(cityId));
                if (!TextUtils.isEmpty(data))
                    WeatherProvider.setWeatherOfDay(mContext, cityId, data);
            }
            if (now - lastUpdate5dayForecast >= 10800000L) {
                data = downloadUri(LibSettings.OpenWeatherMap.build5dayForecastUri(cityId));
                if (!TextUtils.isEmpty(data))
                    WeatherProvider.set5dayForecast(mContext, cityId, data);
            }
        }

        /**
         * Try to get current location of device. Within max 30s.
         */
        private void getCurrentLocationInMax30Seconds() {
            // A location found earlier in this run is reused, so with several auto-find widgets
            // the 30 s wait happens at most once after a fix arrives.
            if (mLocation != null) return;
            // From Android M on, a missing fine-location permission returns at once, leaving
            // mLocation null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;

            // Only onLocationChanged matters: it stores the first fix, which the polling loop
            // below watches for.
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mLocation = location;
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // One update is requested from every provider, with callbacks on the main looper, so
            // this worker thread stays free to poll.
            for (String provider : locationManager.getAllProviders())
                locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());

            try {
                // The loop polls every 500 ms until a fix arrives, the thread is interrupted or 30
                // 000 ms pass, which is at most about 60 sleeps.
                long start = System.currentTimeMillis();
                while (mLocation == null && !Thread.currentThread().isInterrupted()
                        && System.currentTimeMillis() - start < 30000) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } finally {
                // The listener is unregistered in finally, so a late fix after the timeout is not
                // delivered to it.
                locationManager.removeUpdates(listener);
            }
        }

        private StringBuilder downloadUri(Uri uri) {
            // canceled marks a read that was stopped by interruption, so the partial body is
            // dropped at the end.
            boolean canceled = false;
            StringBuilder result = null;

            HttpURLConnection conn = null;
            try {
                conn = Networks.openHttpConnection(uri.toString());
                // Firefox
                conn.addRequestProperty("User-Agent", "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:45.0)" +
                        " Gecko/20100101 Firefox/45.0");
                conn.connect();

                InputStream in = null;
                try {
                    in = conn.getInputStream();
                    // A status other than 200 is logged and leaves result null.
                    int serverResponse = conn.getResponseCode();
                    if (serverResponse == HttpURLConnection.HTTP_OK) {
                        byte[] buffer = new byte[8192];
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        int bytesRead;
                        // read returns -1 at end of stream, and a read of 0 bytes is written as
                        // nothing.
                        while ((bytesRead = in.read(buffer)) >= 0) {
                            if (Thread.currentThread().isInterrupted()) {
                                canceled = true;
                                break;
                            }
                            // The bytes are decoded once at the end, so a multi-byte character split
                            // across two reads stays whole.
                            body.write(buffer, 0, bytesRead);
                        }
                        // The body is decoded as UTF-8 into a StringBuilder, which the provider
                        // setters take as the raw response.
                        result = new StringBuilder(body.toString("UTF-8"));
                    } else Log.e(CLASSNAME, "downloadUri() >> response=" + serverResponse);
                } finally {
                    if (in != null)
                        in.close();
                }

            } catch (Throwable t) {
                // Any failure while connecting or reading discards the result, so the caller gets
                // null.
                result = null;
                t.printStackTrace();
            } finally {
                if (conn != null)
                    try {
                        conn.disconnect();
                    } catch (Throwable t) {
                        // A failure in disconnect also discards a body that was already read.
                        result = null;
                        t.printStackTrace();
                    }
            }

            // A read cut short by interruption returns null, even though result holds the partial
            // body.
            return !canceled ? result : null;
        }
    }
}
