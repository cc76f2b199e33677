/*
 * Asks the updater service to redraw inventory widgets whenever the system sends an update.
 */
package com.pririrex.libs.app_widgets.inventory.receivers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.pririrex.libs.app_widgets.inventory.services.InventoryAppWidgetsUpdaterService;

/**
 * The inventory widget: a few app slots; InventoryAppWidgetsUpdaterService draws them.
 */
public class InventoryAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // When ids are given, only those widgets are updated; a null array asks for all inventory
        // widgets instead.
        InventoryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, appWidgetIds, appWidgetIds != null
                ? InventoryAppWidgetsUpdaterService.ACTION_UPDATE_APP_WIDGETS
                : InventoryAppWidgetsUpdaterService.ACTION_UPDATE_ALL_APP_WIDGETS);
    }
}
