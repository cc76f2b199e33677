/*
 * Stores three time stamps in the default shared preferences: when an interstitial ad was last
 * shown, and when the icon packs and the wallpapers were last updated. Each has a getter that
 * returns 0 when nothing is stored, and a setter.
 */
package com.pririrex.piptec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import bratania.android.underdogs.NonNull;

/**
 * The app's stored time stamps, in milliseconds.
 */
public final class AppSettings {

    private static final String KEY_INTERSTITIAL_ADS_LAST_SHOWN = "interstitial_ads_last_shown";
    private static final String KEY_ICON_PACKS_LAST_UPDATE = "icon_packs_last_update";
    private static final String KEY_WALLPAPERS_LAST_UPDATE = "wallpapers_last_update";

    private AppSettings() {
    }

    /**
     * The default preferences, the same file CommonSettings reads the app theme from.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A stored 0 reads the same as a value that was never set.
     */
    public static long getInterstitialAdsLastShown(@NonNull Context context) {
        return prefs(context).getLong(KEY_INTERSTITIAL_ADS_LAST_SHOWN, 0);
    }

    public static void setInterstitialAdsLastShown(@NonNull Context context, long time) {
        // apply() updates memory at once and writes to disk in the background. A get right after
        // sees the new value, but a process kill before the write may lose it.
        prefs(context).edit().putLong(KEY_INTERSTITIAL_ADS_LAST_SHOWN, time).apply();
    }

    public static long getIconPacksLastUpdate(@NonNull Context context) {
        return prefs(context).getLong(KEY_ICON_PACKS_LAST_UPDATE, 0);
    }

    public static void setIconPacksLastUpdate(@NonNull Context context, long time) {
        prefs(context).edit().putLong(KEY_ICON_PACKS_LAST_UPDATE, time).apply();
    }

    public static long getWallpapersLastUpdate(@NonNull Context context) {
        return prefs(context).getLong(KEY_WALLPAPERS_LAST_UPDATE, 0);
    }

    public static void setWallpapersLastUpdate(@NonNull Context context, long time) {
        prefs(context).edit().putLong(KEY_WALLPAPERS_LAST_UPDATE, time).apply();
    }
}
