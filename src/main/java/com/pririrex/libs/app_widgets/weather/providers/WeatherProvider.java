package com.pririrex.libs.app_widgets.weather.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.DateUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;

import java.util.ArrayList;

/**
 * SimpleProvider class.
 */
@SuppressWarnings("WeakerAccess")
public class WeatherProvider extends SimpleProvider {

  @Override
  public String getDatabaseFileName() {
    // Changing this file name would open a new, empty database and leave the old cached weather
    // behind.
    return "weather-app-widget.weather.3de48709-aa4a-4b07-8f7f-f3a76b854a66";
  }

  /**
   * We update {@link Weather} when needed, but it's stored here for a while. When
   * an item exceeds this time since it's last update, it should be deleted.
   * <p>
   * See also {@link #deleteOutdatedWeatherData(Context)}.
   */
  @SuppressWarnings("JavadocReference")
  public static final long WEATHER_DATA_EXPIRATION_TIME = DateUtils.DAY_IN_MILLIS * 7;

  /**
   * Delete outdated weather data.
   *
   * @param context the context.
   */
  public static void deleteOutdatedWeatherData(final Context context) {
    // A row is deleted only when both timestamps are older than 7 days; e.g. at now =
    // 1,000,000,000 ms the cutoff is 395,200,000 ms. A timestamp never set counts as 0.
    long earliestDate = System.currentTimeMillis() - WEATHER_DATA_EXPIRATION_TIME;
    Uri contentUri = SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
    ArrayList<ContentProviderOperation> cpos = new ArrayList<>();
    // The cutoff is joined into the selection as a number literal, so no selection arguments are
    // passed.
    cpos.add(ContentProviderOperation.newDelete(contentUri)
      .withSelection(Strings.join(
        "ifnull(" + Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE + ", 0)", '<', earliestDate, "AND",
        "ifnull(" + Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE + ", 0)", '<', earliestDate), null)
      .build());
    CPOExecutor.IntentBuilder.newBatchOperations(context, null, contentUri.getAuthority()).addOperations(cpos).start();
  }

  /**
   * Returns the weather of a city.
   *
   * @param context the context.
   * @param cityId  the city ID.
   * @return the weather of this city, or {@code null} if it doesn't exist.
   */
  public static String getWeatherOfDay(final Context context, final long cityId) {
    return getWeather(context, cityId, Weather.COLUMN_WEATHER_OF_DAY);
  }

  /**
   * Returns the 5-day forecast of a city.
   *
   * @param context the context.
   * @param cityId  the city ID.
   * @return the 5-day forecast of this city, or {@code null} if it doesn't exist.
   */
  public static String get5dayForecast(final Context context, final long cityId) {
    return getWeather(context, cityId, Weather.COLUMN_5_DAY_FORECAST);
  }

  /**
   * Sets weather data of a city.
   *
   * @param context      the context.
   * @param cityId       the city ID.
   * @param weatherOfDay new weather data for today.
   */
  public static void setWeatherOfDay(final Context context, final long cityId,
                                     final CharSequence weatherOfDay) {
    ContentValues values = new ContentValues();
    values.put(Weather.COLUMN_WEATHER_OF_DAY, weatherOfDay.toString());
    // The timestamp is what both the 10-minute refresh check and the 7-day expiry compare against.
    values.put(Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, System.currentTimeMillis());

    Uri contentUri = SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
    Uri contentItemUri = SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class,
      cityId);
    ContentResolver contentResolver = context.getContentResolver();
    // This acts as an upsert: when no row has this city ID, one is inserted with the city ID as
    // its _id so later item-URI lookups find it.
    if (contentResolver.update(contentItemUri, values, null, null) <= 0) {
      // Added only for the insert; the update above must not try to change the primary key.
      values.put(Weather._ID, cityId);
      contentResolver.insert(contentUri, values);
    }
  }

  /**
   * Sets the 5-day forecast of a city.
   *
   * @param context       the context.
   * @param cityId        the city ID.
   * @param forecastsData the 5-day forecast.
   */
  public static void set5dayForecast(final Context context, final long cityId,
                                     final CharSequence forecastsData) {
    ContentValues values = new ContentValues();
    values.put(Weather.COLUMN_5_DAY_FORECAST, forecastsData.toString());
    values.put(Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, System.currentTimeMillis());

    Uri contentUri = SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
    Uri contentItemUri = SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class,
      cityId);
    ContentResolver contentResolver = context.getContentResolver();
    // Same upsert as setWeatherOfDay; the other column of an existing row is left as it is.
    if (contentResolver.update(contentItemUri, values, null, null) <= 0) {
      values.put(Weather._ID, cityId);
      contentResolver.insert(contentUri, values);
    }
  }

  private static String getWeather(@NonNull final Context context, final long cityId, @NonNull final String weatherColumn) {
    // Only the two data columns are accepted, so callers cannot read timestamp or other columns
    // through this helper.
    if (!Weather.COLUMN_5_DAY_FORECAST.equals(weatherColumn)
      && !Weather.COLUMN_WEATHER_OF_DAY.equals(weatherColumn)) {
      throw new IllegalArgumentException("Invalid column: " + weatherColumn);
    }
    final String[] projection = {weatherColumn};
    Uri contentItemUri = SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class,
      cityId);
    Cursor cursor = context.getContentResolver().query(contentItemUri,
      projection, null, null, null);
    try {
      // No row, or a null cursor, gives null, as the javadoc says; the cursor is closed in both
      // cases.
      if (cursor != null && cursor.moveToFirst())
        return cursor.getString(cursor.getColumnIndex(weatherColumn));
    } finally {
      if (cursor != null) cursor.close();
    }

    return null;
  }

  // ------------------------------------------------------------------------------------------
  // TABLES
  // ------------------------------------------------------------------------------------------

  @Override
  public int getDatabaseVersion() {
    // Raising this number runs onDatabaseUpgrade; add a matching case there for the old version.
    return 3;
  }

  @Table(Weather.TABLE_NAME)
  public interface Weather extends BaseTable {

    String TABLE_NAME = "weather";

    @Column(type = Column.Type.TEXT)
    String COLUMN_WEATHER_OF_DAY = "weather_of_day";

    /**
     * When updating this data, it should be {@link System#currentTimeMillis()}.
     *
     */
    @Column(type = Column.Type.INTEGER)
    String COLUMN_WEATHER_OF_DAY_LAST_UPDATE = "weather_of_day_last_update";

    @Column(type = Column.Type.TEXT)
    String COLUMN_5_DAY_FORECAST = "five_day_forecast";

    /**
     * When updating this data, it should be {@link System#currentTimeMillis()}.
     *
     */
    @Column(type = Column.Type.INTEGER)
    String COLUMN_5_DAY_FORECAST_LAST_UPDATE = "five_day_forecast_last_update";
  }

  // ------------------------------------------------------------------------------------------
  // UPGRADE
  // ------------------------------------------------------------------------------------------

  @Override
  public void onDatabaseUpgrade(@NonNull final SQLiteDatabase sqliteDatabase,
                                final int oldVersion, final int newVersion) {
    // The super call runs first, so the UPDATEs below act on the table as it stands after the base
    // upgrade.
    super.onDatabaseUpgrade(sqliteDatabase, oldVersion, newVersion);

    switch (oldVersion) {
      case 1: {
        // Reset the stored 5-day forecast data.
        if (newVersion == 2 || newVersion == 3) {
          sqliteDatabase.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME, "SET",
            Weather.COLUMN_5_DAY_FORECAST, '=', "null"));
          sqliteDatabase.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME, "SET",
            Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, '=', '0'));
        }
      }
      // Falls through: from version 1 to 3 the 2 -> 3 step runs too.

      case 2: {
        // From version 2 both kinds of data are cleared, so every city is fetched fresh after
        // upgrading.
        if (newVersion == 3) {
          sqliteDatabase.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME, "SET",
            Weather.COLUMN_WEATHER_OF_DAY, '=', "null"));
          sqliteDatabase.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME, "SET",
            Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, '=', '0'));
          sqliteDatabase.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME, "SET",
            Weather.COLUMN_5_DAY_FORECAST, '=', "null"));
          sqliteDatabase.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME, "SET",
            Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, '=', '0'));
        }
      }
      break;
    }

  }

}
