package com.pririrex.libs.app_widgets.material_battery_widget.tools;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Each battery widget's settings, stored by widget id: colours at a low and a full battery (the
 * drawing mixes them by the level), the sizes of border, progress and text as ratios of the widget
 * (their defaults follow the widget's style),
 * the app its tap starts, and whether it shows the settings button.
 */
public final class AppWidgetsSettings {

    public static final String BACKGROUND_COLOR_LOW = "background_color_low";
    public static final String BACKGROUND_COLOR_FULL = "background_color_full";
    public static final String BORDER_COLOR_LOW = "border_color_low";
    public static final String BORDER_COLOR_FULL = "border_color_full";
    public static final String PROGRESS_COLOR_LOW = "progress_color_low";
    public static final String PROGRESS_COLOR_FULL = "progress_color_full";
    public static final String TEXT_COLOR_LOW = "text_color_low";
    public static final String TEXT_COLOR_FULL = "text_color_full";
    public static final String BORDER_SIZE_RATIO = "border_size_ratio";
    public static final String PROGRESS_SIZE_RATIO = "progress_size_ratio";
    public static final String TEXT_SIZE_RATIO = "text_size_ratio";
    public static final String APP_SHORTCUT = "app_shortcut";
    public static final String BUTTON_SETTINGS_SHOWN = "button_settings_shown";

    private AppWidgetsSettings() {
    }

    @NonNull
    public static SharedPreferences getPreferences(@NonNull Context context, int appWidgetId) {
        // One preferences file a widget, so widgets never share keys; widget 7 reads the file
        // ending in "_7".
        return context.getSharedPreferences("mbw_31f102d8__app_widget_" + appWidgetId, Context.MODE_PRIVATE);
    }

    public static int getBackgroundColorLow(Context context, int appWidgetId) {
        // Until the user picks colours, every getter returns its default, and low and full are
        // equal except for progress.
        return getPreferences(context, appWidgetId).getInt(BACKGROUND_COLOR_LOW, 0x33000000);
    }

    public static int getBackgroundColorFull(Context context, int appWidgetId) {
        return getPreferences(context, appWidgetId).getInt(BACKGROUND_COLOR_FULL, 0x33000000);
    }

    public static int getBorderColorLow(Context context, int appWidgetId) {
        return getPreferences(context, appWidgetId).getInt(BORDER_COLOR_LOW, 0xffffffff);
    }

    public static int getBorderColorFull(Context context, int appWidgetId) {
        return getPreferences(context, appWidgetId).getInt(BORDER_COLOR_FULL, 0xffffffff);
    }

    public static int getProgressColorLow(Context context, int appWidgetId) {
        // The progress defaults differ at low and full, so by default only the progress changes
        // colour with the level.
        return getPreferences(context, appWidgetId).getInt(PROGRESS_COLOR_LOW, 0xfff44336);
    }

    public static int getProgressColorFull(Context context, int appWidgetId) {
        return getPreferences(context, appWidgetId).getInt(PROGRESS_COLOR_FULL, 0xff4caf50);
    }

    public static int getTextColorLow(Context context, int appWidgetId) {
        return getPreferences(context, appWidgetId).getInt(TEXT_COLOR_LOW, 0xffffffff);
    }

    public static int getTextColorFull(Context context, int appWidgetId) {
        return getPreferences(context, appWidgetId).getInt(TEXT_COLOR_FULL, 0xffffffff);
    }

    public static float getBorderSizeRatio(Context context, int appWidgetId) {
        return getPreferences(context, appWidgetId).getFloat(BORDER_SIZE_RATIO, 0.04f);
    }

    /**
     * The progress ring's width in a circle; a rectangle's body width, so its default is wider there.
     */
    public static float getProgressSizeRatio(Context context, int appWidgetId) {
        // A stored ratio always wins; only an unset one depends on the style, read through the
        // provider's theme.
        return getPreferences(context, appWidgetId).getFloat(PROGRESS_SIZE_RATIO,
                isRectangle(context, appWidgetId) ? 0.4f : 0.08f);
    }

    /**
     * The text's width as a ratio of the widget's height; in a rectangle it stays inside the body.
     */
    public static float getTextSizeRatio(Context context, int appWidgetId) {
        return getPreferences(context, appWidgetId).getFloat(TEXT_SIZE_RATIO,
                isRectangle(context, appWidgetId) ? 0.2f : 0.3f);
    }

    private static boolean isRectangle(Context context, int appWidgetId) {
        // info is null for an id no provider holds, for example a deleted widget; that case takes
        // style 0 and the circle defaults.
        final AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
        final int style = info != null ? AppWidgetTheme.getInstance(context, info.provider).appWidgetStyle : 0;
        // Only styles 1 to 3 count; the custom styles 4 and 5 get the circle defaults.
        return style >= 1 && style <= 3;
    }

    /**
     * The app the widget's tap starts, {@code null} for none (the tap opens the settings).
     */
    @Nullable
    public static ComponentName getAppShortcut(Context context, int appWidgetId) {
        final String shortcut = getPreferences(context, appWidgetId).getString(APP_SHORTCUT, null);
        // unflattenFromString gives null for a string without a '/', so a malformed stored value
        // also means no shortcut.
        return shortcut != null ? ComponentName.unflattenFromString(shortcut) : null;
    }

    public static boolean isButtonSettingsShown(Context context, int appWidgetId) {
        // Shown until the user hides it.
        return getPreferences(context, appWidgetId).getBoolean(BUTTON_SETTINGS_SHOWN, true);
    }
}
