/*
 * Rebuilds the inventory home-screen widgets, each a grid of slots that hold an app icon and
 * launch that app when tapped. A caller schedules a job through JobSchedulerService with widget
 * ids and an action, and onStartJob reads them back and runs AppWidgetsUpdater before returning.
 * The updater picks either every widget bound to InventoryAppWidgetProvider or the given ids, and
 * picks a theme for each widget. It then queries the activities provider for that widget's rows,
 * fills the matching slots with an icon and a launch intent, blanks the slots that got no row, and
 * pushes the RemoteViews.
 */
package com.pririrex.libs.app_widgets.inventory.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;
import com.pririrex.libs.commons.services.JobSchedulerService;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.wls.IntentExecutorService;

import java.io.InputStream;

/**
 * Service to update inventory app widgets.
 */
public class InventoryAppWidgetsUpdaterService extends JobService {

    private static final String CLASSNAME = InventoryAppWidgetsUpdaterService.class.getName();
    private static final Uri DUMMY_URI = new Uri.Builder()//
            .authority(CLASSNAME)//
            .build();

    /**
     * Action: to update selected app widget(s).
     */
    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";

    /**
     * Action: to update all registered app widgets.
     */
    public static final String ACTION_UPDATE_ALL_APP_WIDGETS = CLASSNAME + ".UPDATE_ALL_APP_WIDGETS";

    /**
     * Start updater service.
     *
     */
    public static void scheduleAppWidgetsUpdater(Context context, int[] appWidgetIds, String action) {
        // The ids and action travel as job extras under JobSchedulerService.EXTRA_APP_WIDGET_IDS
        // and EXTRA_ACTION, which onStartJob reads back. The action must be one of the two
        // constants above, or run() returns without updating anything.
        new JobSchedulerService.Builder(context, InventoryAppWidgetsUpdaterService.class)//
                .appWidgetIds(appWidgetIds)//
                .action(action)//
                .schedule();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // With ACTION_UPDATE_ALL_APP_WIDGETS the ids are never read, so the extra may be absent
        // and this array null.
        final int[] appWidgetIds = params.getExtras()//
                .getIntArray(JobSchedulerService.EXTRA_APP_WIDGET_IDS);
        final String action = params.getExtras()//
                .getString(JobSchedulerService.EXTRA_ACTION);
        new AppWidgetsUpdater(this, appWidgetIds, action).run();

        // run() has already completed on this thread, so false tells the dispatcher there is no
        // outstanding work.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the dispatcher to reschedule the job if it is stopped early.
        return true;
    }

    /**
     * Class to update app widget(s). If you want to update the presentation of app widgets, change this code.
     *
     */
    protected class AppWidgetsUpdater implements Runnable {

        private final Context mContext;
        /**
         * The ids from the job extras, used only for ACTION_UPDATE_APP_WIDGETS.
         */
        private int[] mAppWidgetIds;
        private String mAction;

        public AppWidgetsUpdater(@NonNull Context context, @NonNull int[] appWidgetIds, @NonNull String action) {
            mContext = context;
            mAppWidgetIds = appWidgetIds;
            mAction = action;
        }

        @Override
        public void run() {
            Context context = mContext;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds;
            // The action decides where the ids come from: the manager's list of every widget bound
            // to the provider, or the ids passed in.
            if (ACTION_UPDATE_ALL_APP_WIDGETS.equals(mAction)) {
                appWidgetIds = appWidgetManager.getAppWidgetIds(//
                        new ComponentName(context, InventoryAppWidgetProvider.class));
            } else if (ACTION_UPDATE_APP_WIDGETS.equals(mAction)) {
                appWidgetIds = mAppWidgetIds;
            } else return; // don't accept any other actions

            // A null id array, such as a missing extra with the selective action, ends the update.
            if (appWidgetIds == null) return;

            final InventoryAppWidgetTheme[] themes = InventoryAppWidgetTheme.getThemes(context);
            Uri inventoryAppWidgetActivitiesUri = SimpleContract.getContentUri(context//
                    , InventoryAppWidgetActivitiesProvider.class//
                    , InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities.class);

            for (int appWidgetId : appWidgetIds) {
                // Invalid ids, and ids whose widget is no longer bound (null info), are skipped
                // without touching any view.
                if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) continue;
                AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                if (appWidgetInfo == null) continue;
                int themeIndex = LibSettings.InventoryAppWidgets//
                        .getThemeIndex(context, appWidgetId);
                // A stored index outside the theme array falls back to the first theme, e.g. index
                // 5 with 3 themes gives theme 0; this needs at least one theme to exist.
                if (themeIndex < 0 || themeIndex >= themes.length) themeIndex = 0;

                InventoryAppWidgetTheme theme = themes[themeIndex];
                RemoteViews views = new RemoteViews(//
                        InventoryAppWidgetsUpdaterService.this.getPackageName()//
                        , themes[themeIndex].appWidgetLayoutRes);
                // The content and slot backgrounds are set on every pass because each update sends
                // a complete new RemoteViews.
                views.setInt(theme.contentViewId, "setBackgroundResource", theme.backgroundRes);
                for (InventoryAppWidgetTheme.Slot slot : theme.slots)
                    views.setInt(slot.containerId, "setBackgroundResource", slot.backgroundRes);

                // This records which slots received a row, so that the loop after the query can
                // blank every other slot.
                boolean[] slotIsFilled = new boolean[theme.slots.length];
                // The query asks for the icon, order, package and class columns of rows whose
                // widget-id column equals this widget's id.
                Cursor cr = getContentResolver().query(inventoryAppWidgetActivitiesUri//
                        , new String[]{InventoryAppWidgetActivities.COLUMN_ICON_URI
                                , InventoryAppWidgetActivities.COLUMN_ITEM_ORDER
                                , InventoryAppWidgetActivities.COLUMN_PACKAGE
                                , InventoryAppWidgetActivities.COLUMN_CLASS}//
                        , Strings.join(InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID, '=', appWidgetId)//
                        , null, null);

                int slotIndex;
                String iconUri;
                String packageName;
                String className;
                Bitmap bm = null;
                InputStream in;
                try {
                    if (cr != null && cr.moveToFirst()) {
                        do {
                            slotIndex = cr.getInt(cr.getColumnIndex(InventoryAppWidgetActivities.COLUMN_ITEM_ORDER));
                            // The item order is used directly as the slot index, and rows whose
                            // order is at or beyond the slot count are ignored, e.g. with 4 slots
                            // a row with order 4 is dropped.
                            if (slotIndex < theme.slots.length) {
                                slotIsFilled[slotIndex] = true;
                                iconUri = cr.getString(cr.getColumnIndex(InventoryAppWidgetActivities.COLUMN_ICON_URI));
                                packageName = cr.getString(cr.getColumnIndex(InventoryAppWidgetActivities.COLUMN_PACKAGE));
                                className = cr.getString(cr.getColumnIndex(InventoryAppWidgetActivities.COLUMN_CLASS));
                                // The bitmap is reset for each row, so a missing or undecodable
                                // icon leaves that slot with a null image instead of the previous
                                // row's icon.
                                bm = null;

                                // Errors while opening or decoding the icon are printed and
                                // swallowed, so one bad icon does not stop the widget update.
                                if (!TextUtils.isEmpty(iconUri))
                                    try {
                                        in = null;
                                        try {
                                            in = getContentResolver().openInputStream(Uri.parse(iconUri));
                                            bm = BitmapFactory.decodeStream(in);
                                        } finally {
                                            if (in != null) in.close();
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                views.setImageViewBitmap(theme.slots[slotIndex].slotId, bm);

                                // A slot needs both package and class to get a click action, and
                                // otherwise its click handler is cleared. The target is a launcher
                                // MAIN intent for that component, with NEW_TASK because it starts
                                // outside an activity, and FLAG_UPDATE_CURRENT refreshes any
                                // matching pending intent.
                                if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
                                    ComponentName activity = new ComponentName(packageName, className);
                                    PendingIntent pendingIntent = //
                                            new IntentExecutorService.IntentBuilder(context//
                                                    , Strings.join(CLASSNAME, appWidgetId, activity))//
                                                    .setTargetIntent(new Intent(Intent.ACTION_MAIN)//
                                                                    .setComponent(activity)//
                                                                    .addCategory(Intent.CATEGORY_LAUNCHER)//
                                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)//
                                                            , IntentExecutorService.IntentType.ACTIVITY)//
                                                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                                    views.setOnClickPendingIntent(theme.slots[slotIndex].containerId, pendingIntent);
                                } else views.setOnClickPendingIntent(theme.slots[slotIndex].containerId, null);
                            }
                        } while (cr.moveToNext());
                    }
                    // Slots with no row lose their image and click handler, so icons left from an
                    // earlier update do not remain.
                    for (slotIndex = 0; slotIndex < slotIsFilled.length; slotIndex++) {
                        if (slotIsFilled[slotIndex]) continue;
                        views.setImageViewBitmap(theme.slots[slotIndex].slotId, null);
                        views.setOnClickPendingIntent(theme.slots[slotIndex].containerId, null);
                    }

                    // The views are sent only after every slot is set, because each call replaces
                    // the widget's whole view.
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                } finally {
                    if (cr != null) cr.close();
                    // The cursor and the bitmap are released in finally, after updateAppWidget, so
                    // they are released even when building the views throws.
                    if (bm != null) bm.recycle();
                }
            }// for (int appWidgetId: appWidgetIds)
        }// run()
    }
}
