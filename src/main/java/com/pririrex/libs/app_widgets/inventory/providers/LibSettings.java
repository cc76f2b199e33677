package com.pririrex.libs.app_widgets.inventory.providers;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The inventory widgets' settings.
 */
public final class LibSettings {

    /**
     * Holds only static members; never created.
     */
    private LibSettings() {
    }

    public static final class InventoryAppWidgets {

        /** Followed by the widget id: the widget's theme index. */
        public static final String KEY_THEME_INDEX = "nw__inventory__theme_index__";

        private InventoryAppWidgets() {
        }

        /**
         * The widget's theme, an index in InventoryAppWidgetTheme.getThemes (0 when unset).
         */
        public static int getThemeIndex(Context context, int appWidgetId) {
            // One key per widget: widget 12 uses "nw__inventory__theme_index__12". The value is
            // not checked against the theme count.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_THEME_INDEX + appWidgetId, 0);
        }
    }
}
