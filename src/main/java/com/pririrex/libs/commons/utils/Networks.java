/*
 * Reports whether the device has a connected active network, and opens HTTP connections with fixed
 * time-outs; the two helpers share nothing.
 */
package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bratania.android.underdogs.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network helpers.
 */
public final class Networks {

    /**
     * 30,000 ms, used for both the connect and the read time-out.
     */
    public static final int TIMEOUT_MILLIS = 30 * 1000;

    private Networks() {
    }

    public static boolean isInternetAvailable(@NonNull Context context) {
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * A connection to the URL with the connect and read time-outs set; not yet connected.
     */
    @NonNull
    public static HttpURLConnection openHttpConnection(@NonNull String url) throws IOException {
        // A malformed URL throws MalformedURLException, which is an IOException; the cast holds
        // only for http and https URLs.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }
}
