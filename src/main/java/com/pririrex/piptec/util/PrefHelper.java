/*
 * Reads and writes one integer setting, the list's column count, in the app's default
 * SharedPreferences under one key, so a value set here is what the getter returns next.
 */
package com.pririrex.piptec.util;

import android.content.Context;
import android.preference.PreferenceManager;

import bratania.android.underdogs.NonNull;

/**
 * The user's view settings.
 */
public final class PrefHelper {

    private static final String KEY_CONFIG_COLUMNS = "config_columns";

    private PrefHelper() {
    }

    /**
     * Columns of the wallpapers list: 1, 2 or 3 (the default).
     */
    public static int getConfigColumns(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_CONFIG_COLUMNS, 3);
    }

    public static void setConfigColumns(@NonNull Context context, int columns) {
        // apply() updates the in-memory value at once and writes to disk in the background; the
        // count is stored exactly as given.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_CONFIG_COLUMNS, columns).apply();
    }
}
