/*
 * Builds the intent that opens an app widget's settings activity, and gathers the ids of all
 * placed widgets of several provider classes into one array. Both are static helpers with no
 * shared state.
 */
package com.pririrex.libs.commons.appwidgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import bratania.android.underdogs.NonNull;

import java.util.Arrays;

/**
 * App widget helpers.
 */
public final class AppWidgetUtils {

    private AppWidgetUtils() {
    }

    /**
     * The intent that opens the settings screen of the app widget.
     */
    @NonNull
    public static Intent newIntentToConfigure(@NonNull Context context, @NonNull Class<? extends Activity> settingsScreen,
                                              int appWidgetId) {
        // The data URI carries the widget id, so intents for different widgets differ under
        // Intent.filterEquals, which ignores extras; for id 7 the URI is "appwidget:7".
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE,
                Uri.fromParts("appwidget", String.valueOf(appWidgetId), null), context, settingsScreen)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    }

    /**
     * The ids of every app widget of the given providers.
     */
    @NonNull
    public static int[] getAppWidgetIdsAsArray(@NonNull Context context,
                                               @NonNull Class<? extends AppWidgetProvider>[] providerClasses) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Starting from an empty array means an empty providerClasses gives an empty result, never
        // null.
        int[] result = new int[0];
        for (Class<? extends AppWidgetProvider> cls : providerClasses) {
            final int[] ids = manager.getAppWidgetIds(new ComponentName(context, cls));
            final int length = result.length;
            // Each pass grows the array by this provider's count and copies its ids after the
            // earlier ones: 2 ids, then 3, give length 5 with the second set at indices 2 to 4.
            // Nothing is sorted or de-duplicated.
            result = Arrays.copyOf(result, length + ids.length);
            System.arraycopy(ids, 0, result, length, ids.length);
        }
        return result;
    }
}
