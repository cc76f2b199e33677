package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;

import bratania.android.underdogs.NonNull;

/**
 * Settings shared by the app and its widgets.
 */
public final class CommonSettings {

    public static final String KEY_APP_THEME = "app_theme";

    /**
     * The app widgets in alternate mode (their data shown at once); set by the __Alt providers,
     * kept while the process lives.
     */
    public static final SparseBooleanArray s_mShowDataImmediately = new SparseBooleanArray();

    private CommonSettings() {
    }

    /**
     * The app's theme: 0 is light (the default), any other value dark.
     */
    public static int getAppTheme(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_APP_THEME, 0);
    }

    /**
     * An id that was never set reads as false, the normal mode.
     */
    public static boolean isAppWidgetAlternate(int appWidgetId) {
        synchronized (s_mShowDataImmediately) {
            return s_mShowDataImmediately.get(appWidgetId);
        }
    }

    /**
     * Putting false keeps the entry rather than removing it.
     */
    public static void setAppWidgetAlternate(int appWidgetId, boolean alternate) {
        synchronized (s_mShowDataImmediately) {
            s_mShowDataImmediately.put(appWidgetId, alternate);
        }
    }
}
