/*
 * Supplies the rows of a weather widget's collection view, each row a title and a detail line. The
 * factory is bound to one widget id; on each data change it looks up the widget's city, turns the
 * stored current-weather JSON into a first row and each entry of the stored forecast's list into a
 * further row. getViewAt builds an item view from that cached list, so onDataSetChanged must have
 * run before any row is shown.
 */
package com.pririrex.libs.app_widgets.weather.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The rows of a weather widget's list: the current weather of its city, then the forecast, from the
 * JSON that WeatherProvider stores (the weather server's "weather" and "forecast" answers).
 */
public class WeatherAppWidgetItemsUpdaterService extends RemoteViewsService {

    private static final String CLASSNAME = WeatherAppWidgetItemsUpdaterService.class.getName();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The application context is kept rather than the service; a missing widget id extra gives
        // INVALID_APPWIDGET_ID.
        return new ItemsFactory(getApplicationContext(),
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }

    private static class ItemsFactory implements RemoteViewsFactory {

        private final Context mContext;
        private final int mAppWidgetId;
        /**
         * Each row holds its title at index 0 and its detail at index 1.
         */
        private final List<String[]> mRows = new ArrayList<>();

        ItemsFactory(Context context, int appWidgetId) {
            mContext = context;
            mAppWidgetId = appWidgetId;
        }

        /**
         * Rounds main.temp and adds the first weather description when there is one: temp 21.6
         * with description "clear sky" gives "22°C, clear sky", and with no weather array just
         * "22°C". A missing main object or temp throws JSONException.
         */
        private static String describe(JSONObject item) throws JSONException {
            final JSONArray weather = item.optJSONArray("weather");
            return Math.round(item.getJSONObject("main").getDouble("temp")) + "°C"
                    + (weather != null && weather.length() > 0 ? ", " + weather.getJSONObject(0).getString("description") : "");
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            // Cleared first, so a widget whose city was removed shows no stale rows.
            mRows.clear();
            final long cityId = LibSettings.AppWidgets.getCityId(mContext, mAppWidgetId);
            if (cityId == -1) return;
            try {
                final String weatherOfDay = WeatherProvider.getWeatherOfDay(mContext, cityId);
                if (!TextUtils.isEmpty(weatherOfDay)) {
                    final JSONObject json = new JSONObject(weatherOfDay);
                    // The current-weather row is titled with the JSON's name field, empty when
                    // that field is absent.
                    mRows.add(new String[]{json.optString("name"), describe(json)});
                }
                final String forecast = WeatherProvider.get5dayForecast(mContext, cityId);
                if (!TextUtils.isEmpty(forecast)) {
                    final JSONArray list = new JSONObject(forecast).getJSONArray("list");
                    // Made for each refresh with the default locale, so day names follow the
                    // device's language.
                    final SimpleDateFormat day = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
                    for (int i = 0; i < list.length(); i++) {
                        final JSONObject item = list.getJSONObject(i);
                        // dt counts seconds since the epoch while Date takes milliseconds, hence
                        // the factor 1000: a dt of 86400 becomes 86,400,000 ms, one day after the
                        // epoch.
                        mRows.add(new String[]{day.format(new Date(item.getLong("dt") * 1000)), describe(item)});
                    }
                }
            } catch (JSONException e) {
                // A parse error ends the refresh but keeps the rows already added, such as the
                // current weather when only the forecast cannot be read.
                Log.e(CLASSNAME, e.getMessage(), e);
            }
        }

        @Override
        public void onDestroy() {
            mRows.clear();
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            final RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.nw__weather_app_widget__item);
            views.setTextViewText(R.id.nw__weather_app_widget__item__title, mRows.get(position)[0]);
            views.setTextViewText(R.id.nw__weather_app_widget__item__detail, mRows.get(position)[1]);
            // An empty fill-in intent makes each row clickable while adding no extras of its own.
            views.setOnClickFillInIntent(R.id.nw__weather_app_widget__item, new Intent());
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, which change whenever the rows are refilled, hence
            // hasStableIds returns false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
