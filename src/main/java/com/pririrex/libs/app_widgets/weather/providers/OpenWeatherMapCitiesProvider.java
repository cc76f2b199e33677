/*
 * Holds the read-only table of cities, each with an id, name, country and coordinates, which the
 * weather widgets search by name or by distance. When the provider first makes its database it
 * reads the CSV asset line by line and inserts each well-formed line as a row; later reads go
 * through the content resolver. City wraps one cursor row, and findNearestCity scans the whole
 * table for the row closest to a given location.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import bratania.android.simpleprovider.ReadOnlyProvider;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The cities the weather server knows, read-only, filled from the app's data file
 * {@value #CITIES_ASSET} (id, name, country, latitude, longitude a line) when the database is made.
 */
public class OpenWeatherMapCitiesProvider extends ReadOnlyProvider {

    public static final String CITIES_ASSET = "nw__weather__cities.csv";

    /**
     * Queries given no sort order come back sorted by name.
     */
    @Table(value = "cities", readOnly = true, defaultSortOrder = "name")
    public interface Cities extends BaseTable {
        @Column(type = Column.Type.TEXT)
        String COLUMN_NAME = "name";
        @Column(type = Column.Type.TEXT)
        String COLUMN_COUNTRY = "country";
        @Column(type = Column.Type.REAL)
        String COLUMN_LATITUDE = "latitude";
        @Column(type = Column.Type.REAL)
        String COLUMN_LONGITUDE = "longitude";
    }

    public static class City {
        public final long id;
        public final String name;
        public final String country;
        public final double latitude;
        public final double longitude;

        /**
         * Reads the cursor's current row; the cursor must include all five columns, as a query
         * with a null projection does, or getColumnIndexOrThrow throws.
         */
        City(Cursor cursor) {
            id = cursor.getLong(cursor.getColumnIndexOrThrow(Cities._ID));
            name = cursor.getString(cursor.getColumnIndexOrThrow(Cities.COLUMN_NAME));
            country = cursor.getString(cursor.getColumnIndexOrThrow(Cities.COLUMN_COUNTRY));
            latitude = cursor.getDouble(cursor.getColumnIndexOrThrow(Cities.COLUMN_LATITUDE));
            longitude = cursor.getDouble(cursor.getColumnIndexOrThrow(Cities.COLUMN_LONGITUDE));
        }

        @Override
        public String toString() {
            return name + ", " + country;
        }
    }

    @Override
    public String getDatabaseFileName() {
        return "weather_cities.db";
    }

    @Override
    public void onAfterDatabaseCreated(@NonNull SQLiteDatabase db) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getContext().getAssets().open(CITIES_ASSET), StandardCharsets.UTF_8))) {
            // Lines are split on plain commas with no quoting, so a name containing a comma yields
            // six fields and its line is skipped, as is a blank line, which yields a single field.
            for (String line; (line = reader.readLine()) != null; ) {
                final String[] fields = line.split(",");
                if (fields.length != 5) continue;
                final ContentValues values = new ContentValues();
                // The id and the coordinates must parse as numbers; a five-field line with a
                // non-numeric one throws NumberFormatException out of the database creation.
                values.put(Cities._ID, Long.parseLong(fields[0].trim()));
                values.put(Cities.COLUMN_NAME, fields[1].trim());
                values.put(Cities.COLUMN_COUNTRY, fields[2].trim());
                values.put(Cities.COLUMN_LATITUDE, Double.parseDouble(fields[3].trim()));
                values.put(Cities.COLUMN_LONGITUDE, Double.parseDouble(fields[4].trim()));
                // SQLiteDatabase.insert returns -1 instead of throwing when a row is rejected,
                // such as one with a repeated id, so that line is dropped and loading goes on.
                db.insert("cities", null, values);
            }
        } catch (IOException e) {
            // A missing or unreadable asset makes the database creation fail instead of leaving
            // the table empty.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The city nearest to the location, {@code null} when there is none.
     */
    @Nullable
    public static City findNearestCity(@NonNull Context context, @NonNull Location location) {
        // Starts at Float.MAX_VALUE so that the first city read always becomes the nearest.
        City nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        // One array reused for every city; distanceBetween writes the distance in metres into
        // element 0.
        final float[] distance = new float[1];
        try (Cursor cursor = context.getContentResolver().query(SimpleContract.getContentUri(context,
                OpenWeatherMapCitiesProvider.class, Cities.class), null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                final City city = new City(cursor);
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), city.latitude,
                        city.longitude, distance);
                // Strictly less keeps the earlier of two cities that lie at the same distance.
                if (distance[0] < nearestDistance) {
                    nearestDistance = distance[0];
                    nearest = city;
                }
            }
        }
        // Null when the table is empty or the query returns no cursor.
        return nearest;
    }
}
