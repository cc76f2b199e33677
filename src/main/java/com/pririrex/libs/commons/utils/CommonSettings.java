package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import bratania.android.underdogs.NonNull;

/**
 * Settings shared by the app and its widgets.
 */
public final class CommonSettings {

    public static final String KEY_APP_THEME = "app_theme";

    private CommonSettings() {
    }

    /**
     * The app's theme: 0 is light (the default), any other value dark.
     */
    public static int getAppTheme(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_APP_THEME, 0);
    }
}
