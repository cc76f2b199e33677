/*
 * Searches for cities by name through the Open-Meteo geocoding endpoint and turns each JSON result
 * into a parcelable City value. search builds the query URL, reads the whole response body into
 * memory, parses the "results" array and fills in defaults for missing fields. Any exception is
 * logged, and the method then returns whatever cities were collected up to that point, which may
 * be none. City holds a name, region, country, coordinates and timezone, and it writes and reads
 * these through a Parcel in one fixed field order.
 */
package com.pririrex.libs.app_widgets.weather.providers;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service for searching cities using Open-Meteo Geocoding API.
 */
public class GeocodingProvider {

    private static final String TAG = GeocodingProvider.class.getSimpleName();

    /**
     * search appends the encoded name plus count=10, language=en and format=json to this base URL,
     * so one call returns at most the ten results the API sends.
     */
    private static final String GEOCODING_URL =
        "https://geocoding-api.open-meteo.com/v1/search";

    /**
     * A city result from the geocoding API.
     */
    public static class City implements Parcelable {
        public final String name;
        public final String admin1;   // State/region
        public final String country;
        public final double latitude;
        public final double longitude;
        public final String timezone;

        public City(String name, String admin1, String country,
                    double latitude, double longitude, String timezone) {
            this.name = name;
            this.admin1 = admin1;
            this.country = country;
            this.latitude = latitude;
            this.longitude = longitude;
            this.timezone = timezone;
        }

        /**
         * Returns a display string like "New York, New York, US"
         */
        public String getDisplayName() {
            // JSON parsing stores a missing admin1 as "", so this check picks the two-part form,
            // e.g. name "Paris" and country "France" give "Paris, France".
            if (admin1 != null && !admin1.isEmpty()) {
                return name + ", " + admin1 + ", " + country;
            }
            return name + ", " + country;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the reads in the private Parcel constructor; if latitude
            // and longitude were swapped in only one place, the coordinates would come back
            // exchanged.
            dest.writeString(name);
            dest.writeString(admin1);
            dest.writeString(country);
            dest.writeDouble(latitude);
            dest.writeDouble(longitude);
            dest.writeString(timezone);
        }

        private City(Parcel in) {
            name = in.readString();
            admin1 = in.readString();
            country = in.readString();
            latitude = in.readDouble();
            longitude = in.readDouble();
            timezone = in.readString();
        }

        /**
         * Android uses this Creator to rebuild City objects and arrays when it unmarshals a
         * Parcel.
         */
        public static final Creator<City> CREATOR = new Creator<City>() {
            @Override
            public City createFromParcel(Parcel in) {
                return new City(in);
            }

            @Override
            public City[] newArray(int size) {
                return new City[size];
            }
        };
    }

    /**
     * Search for cities by name. Blocking call — call from background thread.
     *
     * @param query City name search text
     * @return List of matching cities (may be empty)
     */
    public static List<City> search(String query) {
        // This list is returned on every path; it stays empty on a non-200 response, on a body
        // without "results", or on an exception before the first city is added.
        List<City> results = new ArrayList<>();

        HttpURLConnection conn = null;
        try {
            // Encoding keeps spaces and non-ASCII letters from breaking the query string; a null
            // query throws here and ends in the catch below.
            String encodedQuery = URLEncoder.encode(query, "UTF-8");
            String urlStr = GEOCODING_URL + "?name=" + encodedQuery +
                "&count=10&language=en&format=json";

            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Both the connect and read steps give up after 10 seconds; the resulting timeout
            // exception is caught below, so the caller gets an empty list instead of blocking
            // indefinitely.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.connect();

            // Any other status is skipped silently: nothing is logged and the list stays empty.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                // Collect all bytes first so multi-byte characters are not split between reads
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int len;
                // read returns -1 only at end of stream, so a read that returns 0 bytes just loops
                // again.
                while ((len = is.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
                is.close();

                JSONObject json = new JSONObject(out.toString("UTF-8"));
                JSONArray arr = json.optJSONArray("results");
                // The API leaves out "results" when nothing matches, which yields an empty list
                // instead of a parse error.
                if (arr == null) return results;

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject loc = arr.getJSONObject(i);
                    // Missing coordinates become 0 and a missing timezone becomes "UTC"; if a
                    // later array entry fails to parse, the cities already added are still
                    // returned.
                    results.add(new City(
                        loc.optString("name", ""),
                        loc.optString("admin1", ""),
                        loc.optString("country", ""),
                        loc.optDouble("latitude", 0),
                        loc.optDouble("longitude", 0),
                        loc.optString("timezone", "UTC")
                    ));
                }
            }
        } catch (Exception e) {
            // I/O, HTTP and JSON errors all end up here and are logged only; they are never passed
            // back to the caller.
            Log.e(TAG, "search() error", e);
        } finally {
            // Disconnecting also closes a stream left open by a failed read.
            if (conn != null) conn.disconnect();
        }

        return results;
    }
}
