/*
 * Keeps each weather widget's settings in a table keyed by widget id behind a content provider,
 * and builds the weather server's request URIs. Reads go through get, which queries one column of
 * the widget's row and falls back to a default when the row or value is missing; writes go through
 * save, which updates the row and inserts it when none exists yet. The URI builders use an
 * application context that the provider's onCreate stores, so they work only once the provider has
 * been created.
 */
package com.pririrex.libs.app_widgets.weather.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pririrex.libs.app_widgets.weather.R;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

/**
 * The weather widgets' settings, one row a widget (its id is the row's _id), and the weather
 * server's URIs.
 */
public class LibSettings extends SimpleProvider {

    @Override
    public String getDatabaseFileName() {
        return "weather_app_widgets.db";
    }

    @Table("weather_app_widgets")
    public static class AppWidgets implements BaseTable {

        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_CITY_ID = "city_id";
        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_AUTO_FIND_CITY = "auto_find_city";
        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_OPEN_SETTINGS_ON_TAP = "open_settings_on_tap";

        private AppWidgets() {
        }

        /**
         * The item URI ends in the widget id, which serves as the row's _id.
         */
        private static Uri getUri(Context context, int appWidgetId) {
            return SimpleContract.getContentItemUri(context, LibSettings.class, AppWidgets.class, appWidgetId);
        }

        private static long get(Context context, int appWidgetId, String column, long defaultValue) {
            try (Cursor cursor = context.getContentResolver().query(getUri(context, appWidgetId),
                    new String[]{column}, null, null, null)) {
                // With a one-column projection the value sits at index 0; a missing row, no cursor
                // or a NULL cell all give the default, so getCityId for an unconfigured widget
                // returns -1.
                return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : defaultValue;
            }
        }

        /**
         * Stores the given settings of the widget, keeping the others.
         */
        public static void save(Context context, int appWidgetId, ContentValues values) {
            // Update comes first; when it changes no rows the widget has none yet, so the id is
            // added as _ID and the row inserted: the first save for widget 7 inserts a row with
            // _id 7. The _ID is added to the caller's own ContentValues.
            if (context.getContentResolver().update(getUri(context, appWidgetId), values, null, null) <= 0) {
                values.put(_ID, appWidgetId);
                context.getContentResolver().insert(SimpleContract.getContentUri(context, LibSettings.class,
                        AppWidgets.class), values);
            }
        }

        /**
         * The widget's city, -1 when it has none.
         */
        public static long getCityId(Context context, int appWidgetId) {
            // -1 marks that no city is set; callers test for it before looking up a city.
            return get(context, appWidgetId, COLUMN_CITY_ID, -1);
        }

        public static void setCityId(Context context, int appWidgetId, long cityId) {
            final ContentValues values = new ContentValues();
            values.put(COLUMN_CITY_ID, cityId);
            save(context, appWidgetId, values);
        }

        /**
         * Whether the widget takes the city nearest to the device.
         */
        public static boolean isUsingAutoFindCity(Context context, int appWidgetId) {
            // An unset value reads as 0, so auto-find is off until chosen.
            return get(context, appWidgetId, COLUMN_AUTO_FIND_CITY, 0) != 0;
        }

        /**
         * Whether a tap on the widget opens its settings.
         */
        public static boolean getOpenSettingsOnTap(Context context, int appWidgetId) {
            // An unset value reads as 1, so a new widget opens its settings on tap.
            return get(context, appWidgetId, COLUMN_OPEN_SETTINGS_ON_TAP, 1) != 0;
        }

        public static ContentProviderOperation getCpoToDeleteSettings(Context context, int appWidgetId) {
            // Only builds the delete; it takes effect when the caller applies it, for example in a
            // batch through the content resolver.
            return ContentProviderOperation.newDelete(getUri(context, appWidgetId)).build();
        }
    }

    /**
     * The weather server's URIs, on the base URL of {@code R.string.nw__weather__config_base_url}.
     */
    public static class OpenWeatherMap {

        /**
         * Set in the provider's onCreate; it is null until then, and base() would throw
         * NullPointerException.
         */
        private static Context appContext;

        private OpenWeatherMap() {
        }

        private static Uri.Builder base() {
            // The base URL comes from resources; each builder appends its path and query to it.
            return Uri.parse(appContext.getString(R.string.nw__weather__config_base_url)).buildUpon();
        }

        public static Uri buildCurrentWeatherUri(long cityId) {
            // For city 123 this appends "/weather?id=123&units=metric" to the base URL, asking for
            // metric values.
            return base().appendPath("weather").appendQueryParameter("id", String.valueOf(cityId))
                    .appendQueryParameter("units", "metric").build();
        }

        public static Uri build5dayForecastUri(long cityId) {
            // Same shape with the forecast path: city 123 gives "/forecast?id=123&units=metric".
            return base().appendPath("forecast").appendQueryParameter("id", String.valueOf(cityId))
                    .appendQueryParameter("units", "metric").build();
        }
    }

    @Override
    public boolean onCreate() {
        // Stored before super.onCreate so the URI builders are ready as soon as the provider
        // exists; the application context outlives any single component.
        OpenWeatherMap.appContext = getContext().getApplicationContext();
        return super.onCreate();
    }
}
