/*
 * Routes every system update for the battery widgets to the updater service. The empty nested
 * subclasses give each widget variant its own provider class while sharing this onUpdate.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.receivers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.pririrex.libs.app_widgets.material_battery_widget.services.MaterialBatteryAppWidgetsUpdaterService;

/**
 * The battery widgets: each nested provider is declared in the manifest with its own theme (see
 * AppWidgetTheme); all are updated by MaterialBatteryAppWidgetsUpdaterService.
 */
public class MaterialBatteryAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids are passed on as given, including a null array.
        MaterialBatteryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, appWidgetIds);
    }

    /**
     * Declared with no body: each subclass only gives a distinct class name and inherits onUpdate.
     */
    public static class Rectangle extends MaterialBatteryAppWidgetProvider {
    }

    public static class RectangleOutlined extends MaterialBatteryAppWidgetProvider {
    }

    public static class RectangleFilled extends MaterialBatteryAppWidgetProvider {
    }

    public static class CustomCircle extends MaterialBatteryAppWidgetProvider {
    }

    public static class CustomRectangle extends MaterialBatteryAppWidgetProvider {
    }
}
