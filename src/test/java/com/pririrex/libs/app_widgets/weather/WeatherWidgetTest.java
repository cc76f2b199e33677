/*
 * Robolectric tests for the weather widget, run against a local WeatherServer that is started on
 * port 18081 from the cities CSV before each test and stopped after it. Widgets are added with a
 * city id or with auto-find on. Updates are awaited by comparing the per-widget update count kept
 * by ShadowHostAppWidgetManager, because the updater finishes its work off the test thread. Stored
 * weather is read and written through WeatherProvider's content URIs to check refresh rules,
 * removal of old data and the version-1 upgrade. List rows are read by driving the items service's
 * RemoteViewsFactory directly.
 */
package com.pririrex.libs.app_widgets.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.pririrex.libs.app_widgets.weather.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.weather.providers.WeatherProvider;
import com.pririrex.libs.app_widgets.weather.receivers.WeatherAppWidgetProvider;
import com.pririrex.libs.app_widgets.weather.services.WeatherAppWidgetItemsUpdaterService;
import com.pririrex.libs.app_widgets.weather.services.WeatherAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;

import bratania.android.simpleprovider.SimpleContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.Hosts;
import testsupport.ShadowHostAppWidgetManager;
import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostAppWidgetManager.class)
public class WeatherWidgetTest {

    /**
     * City id that the name search for "Lon" must also store.
     */
    private static final long LONDON = 2643743;
    private final Application context = RuntimeEnvironment.getApplication();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        server = new WeatherServer("src/main/assets/nw__weather__cities.csv");
        server.start(18081);
        // UPDATES is static, so counts left by earlier tests are cleared and each test counts from
        // zero.
        ShadowHostAppWidgetManager.UPDATES.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Adds a widget with those settings; its provider starts the updater, whose work is awaited. */
    private int addWidget(long cityId, boolean autoFindCity) {
        final int id = Hosts.addWidget(WeatherAppWidgetProvider.class, R.layout.nw__weather_app_widget);
        final ContentValues values = new ContentValues();
        values.put(LibSettings.AppWidgets.COLUMN_CITY_ID, cityId);
        values.put(LibSettings.AppWidgets.COLUMN_AUTO_FIND_CITY, autoFindCity ? 1 : 0);
        LibSettings.AppWidgets.save(context, id, values);
        // An auto-find widget gets no update until a location arrives, so the caller drives it.
        if (!autoFindCity) runUpdater(id);
        return id;
    }

    /** Runs the started updater and waits for it to update the widget. */
    private void runUpdater(int id) {
        // Takes the update count before running the services; awaitUpdate then waits for an update
        // beyond it.
        final int count = ShadowHostAppWidgetManager.updates(id);
        Hosts.runStartedServices();
        ShadowHostAppWidgetManager.awaitUpdate(id, count);
        Hosts.runStartedServices();
    }

    private void update(int id) {
        WeatherAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, new int[]{id});
        runUpdater(id);
    }

    private List<String> rows(int id) {
        // Calls onCreate and onDataSetChanged on the factory, as a host would before reading it.
        // Each row is applied into a FrameLayout parent and read as "title: detail".
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(
                WeatherAppWidgetItemsUpdaterService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onCreate();
        factory.onDataSetChanged();
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            final RemoteViews views = factory.getViewAt(i);
            final android.view.View view = views.apply(context, new FrameLayout(context));
            rows.add(((TextView) view.findViewById(R.id.nw__weather_app_widget__item__title)).getText() + ": "
                    + ((TextView) view.findViewById(R.id.nw__weather_app_widget__item__detail)).getText());
        }
        return rows;
    }

    /**
     * Returns the update times of the day's weather and of the forecast for the city, or null when
     * the provider has no row for it.
     */
    private long[] lastUpdates(long cityId) {
        try (Cursor c = context.getContentResolver().query(SimpleContract.getContentItemUri(context,
                WeatherProvider.class, WeatherProvider.Weather.class, cityId), null, null, null, null)) {
            if (!c.moveToFirst()) return null;
            return new long[]{c.getLong(c.getColumnIndexOrThrow(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE)),
                    c.getLong(c.getColumnIndexOrThrow(WeatherProvider.Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE))};
        }
    }

    private void setLastUpdates(long cityId, long weatherOfDay, long forecast) {
        final ContentValues values = new ContentValues();
        values.put(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, weatherOfDay);
        values.put(WeatherProvider.Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, forecast);
        context.getContentResolver().update(SimpleContract.getContentItemUri(context, WeatherProvider.class,
                WeatherProvider.Weather.class, cityId), values, null, null);
    }

    @Test
    public void widgetWithCityListsDownloadedWeather() throws InterruptedException {
        final int id = addWidget(LONDON, false);
        final List<String> rows = rows(id);
        assertEquals(6, rows.size());
        // The first row is titled with the city and shows a Celsius temperature.
        assertTrue(rows.get(0), rows.get(0).startsWith("London: ") && rows.get(0).contains("°C"));
        assertEquals(android.view.View.VISIBLE, Hosts.widgetView(id).findViewById(R.id.nw__weather_app_widget__list)
                .getVisibility());

        final int count = ShadowHostAppWidgetManager.updates(id);
        WeatherAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, new int[]{id});
        // Runs the started job itself, so the test can see whether it stops itself.
        final Service job = Hosts.runService(shadowOf(context).getNextStartedService());
        ShadowHostAppWidgetManager.awaitUpdate(id, count);
        // Polls up to 1000 times at 10 ms, about ten seconds, for the job to call stopSelf.
        for (int i = 0; i < 1000 && !shadowOf(job).isStoppedBySelf(); i++) Thread.sleep(10);
        assertTrue("the job tells it has finished", shadowOf(job).isStoppedBySelf());
    }

    @Test
    public void autoFindCityTakesNearestCityToReportedLocation() throws Exception {
        // The fine-location permission lets the updater ask for the device location.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final int id = addWidget(-1, true);
        final int count = ShadowHostAppWidgetManager.updates(id);
        Hosts.runStartedServices();
        final LocationManager locationManager = context.getSystemService(LocationManager.class);
        final Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8);
        paris.setLongitude(2.4);
        paris.setTime(System.currentTimeMillis());
        // Feeds the same fix again and again until an update lands, for up to 3000 tries 10 ms
        // apart, because a listener registered after a fix would miss it.
        for (int i = 0; i < 3000 && ShadowHostAppWidgetManager.updates(id) == count; i++) {
            shadowOf(locationManager).simulateLocation(paris);
            Hosts.idleMain();
            Thread.sleep(10);
        }
        ShadowHostAppWidgetManager.awaitUpdate(id, count);
        // A fix at 48.8, 2.4 must store this city id for the widget.
        assertEquals(2988507L, LibSettings.AppWidgets.getCityId(context, id));
    }

    @Test
    public void freshWeatherIsNotDownloadedAgain() {
        final int id = addWidget(LONDON, false);
        final long now = System.currentTimeMillis();
        // The day's weather is 5 minutes old and the forecast 2 hours old, so neither is
        // downloaded again.
        setLastUpdates(LONDON, now - 5 * 60000, now - 2 * 3600000);
        update(id);
        assertEquals(now - 5 * 60000, lastUpdates(LONDON)[0]);
        assertEquals(now - 2 * 3600000, lastUpdates(LONDON)[1]);

        // The day's weather at 11 minutes old is downloaded again; the forecast at 2 hours is not,
        // being younger than 3 hours.
        setLastUpdates(LONDON, now - 11 * 60000, now - 2 * 3600000);
        update(id);
        assertTrue("downloaded again", lastUpdates(LONDON)[0] >= now);
        assertEquals("forecast younger than 3 hours", now - 2 * 3600000, lastUpdates(LONDON)[1]);
    }

    @Test
    public void weatherOlderThanSevenDaysIsDeleted() {
        final int id = addWidget(LONDON, false);
        // Eight days back from now, past the seven-day limit for stored weather.
        final long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600000L;
        setLastUpdates(LONDON, eightDaysAgo, eightDaysAgo);
        WeatherProvider.deleteOutdatedWeatherData(context);
        Hosts.runStartedServices();
        assertNull(lastUpdates(LONDON));
    }

    @Test
    public void upgradeFromFirstVersionClearsStoredWeather() {
        // Builds the provider's database file by hand, with the weather table and one filled row,
        // and marks it version 1. Opening it through the provider then runs the upgrade.
        final SQLiteDatabase db = context.openOrCreateDatabase(new WeatherProvider().getDatabaseFileName(), 0, null);
        db.execSQL(SimpleContract.buildSqlCreator(WeatherProvider.Weather.class, new boolean[1]));
        final ContentValues old = new ContentValues();
        old.put("_id", 1);
        old.put(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY, "old");
        old.put(WeatherProvider.Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, 5);
        db.insert(WeatherProvider.Weather.TABLE_NAME, null, old);
        db.setVersion(1);
        db.close();
        // After the upgrade, the row for id 1 is still there, but its weather is null and its
        // update time reads 0.
        assertNull(WeatherProvider.getWeatherOfDay(context, 1));
        assertEquals(0, lastUpdates(1)[0]);
    }

    @Test
    public void deletedWidgetLosesItsSettings() {
        final int id = addWidget(LONDON, false);
        // The delete callback clears the widget's settings, after which the city id reads -1, the
        // value addWidget uses for none.
        new WeatherAppWidgetProvider().onDeleted(context, new int[]{id});
        Hosts.runStartedServices();
        assertEquals(-1, LibSettings.AppWidgets.getCityId(context, id));
    }

    @Test
    public void settingsScreenStoresCityChosenByName() {
        final int id = addWidget(-1, false);
        final Activity activity = Robolectric.buildActivity(ActivityAppWidgetSettings.class,
                ActivityAppWidgetSettings.newIntentToUpdateAppWidget(context, id)).setup().get();
        ((EditText) activity.findViewById(R.id.nw__weather__settings__search)).setText("Lon");
        // A search for "Lon" followed by save must store LONDON and turn auto-find off.
        activity.findViewById(R.id.nw__weather__settings__button_search).performClick();
        activity.findViewById(R.id.nw__weather__settings__button_save).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(LONDON, LibSettings.AppWidgets.getCityId(context, id));
        assertFalse(LibSettings.AppWidgets.isUsingAutoFindCity(context, id));
    }
}
