/*
 * Builds a settings form for one inventory widget from the slot rows the provider already holds
 * for it, then writes the choices back. onCreate loads the stored apps by item_order into an
 * array, then adds a theme spinner and one app spinner per slot. save stores the theme index in
 * the default preferences under a key ending in the widget id, replaces all of the widget's slot
 * rows, schedules an update for that widget and finishes.
 */
package com.pririrex.libs.app_widgets.inventory.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.services.InventoryAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;
import com.pririrex.libs.commons.utils.Forms;
import com.pririrex.thegrid.R;

import bratania.android.simpleprovider.SimpleContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Configures an inventory widget: its theme and the app in each of its slots.
 */
public class ActivityAppWidgetSettings extends Activity {

    private int appWidgetId;
    private Spinner theme;
    /**
     * slots and slotApps are parallel lists: entry i holds the spinner and the app list of slot i,
     * and i is saved as item_order.
     */
    private final List<Spinner> slots = new ArrayList<>();
    private final List<List<ComponentName>> slotApps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appWidgetId = Forms.getAppWidgetId(this);
        // If the activity is already finishing after the id lookup, nothing else is built.
        if (isFinishing()) return;

        int slotCount = 0;
        // The form shows as many slots as the theme with the most slots, so themes with 3 and 5
        // slots give 5 spinners.
        for (InventoryAppWidgetTheme t : InventoryAppWidgetTheme.getThemes(this))
            slotCount = Math.max(slotCount, t.slots.length);
        final ComponentName[] stored = new ComponentName[slotCount];
        try (Cursor cursor = getContentResolver().query(getUri(), null,
                InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID + "=?", new String[]{String.valueOf(appWidgetId)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                final int order = cursor.getInt(cursor.getColumnIndexOrThrow(InventoryAppWidgetActivities.COLUMN_ITEM_ORDER));
                // Rows whose order falls outside 0 to slotCount-1 are skipped, and when two rows
                // share an order the later one is kept in stored.
                if (order >= 0 && order < slotCount)
                    stored[order] = new ComponentName(
                            cursor.getString(cursor.getColumnIndexOrThrow(InventoryAppWidgetActivities.COLUMN_PACKAGE)),
                            cursor.getString(cursor.getColumnIndexOrThrow(InventoryAppWidgetActivities.COLUMN_CLASS)));
            }
        }

        final LinearLayout form = Forms.newForm(this);
        theme = Forms.addSpinner(form, getString(R.string.nw__inventory__theme),
                Arrays.asList(getResources().getStringArray(R.array.nw__inventory__theme_names)),
                LibSettings.InventoryAppWidgets.getThemeIndex(this, appWidgetId));
        for (int i = 0; i < slotCount; i++) {
            final List<ComponentName> apps = new ArrayList<>();
            // save looks up apps by the spinner's selected position, so this list must line up
            // with the spinner's items; stored[i] is null for a slot that has no row.
            slots.add(Forms.addAppShortcutSpinner(form, getString(R.string.nw__inventory__slot, i + 1),
                    getString(R.string.nw__inventory__none), apps, stored[i]));
            slotApps.add(apps);
        }

        final Button save = new Button(this);
        save.setId(R.id.nw__inventory__button_save);
        save.setText(R.string.nw__inventory__save);
        save.setOnClickListener(v -> save());
        form.addView(save);
    }

    private Uri getUri() {
        return SimpleContract.getContentUri(this,
                InventoryAppWidgetActivitiesProvider.class, InventoryAppWidgetActivities.class);
    }

    private void save() {
        // commit writes synchronously, so the theme is stored before the update is scheduled
        // below.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(LibSettings.InventoryAppWidgets.KEY_THEME_INDEX + appWidgetId, theme.getSelectedItemPosition())
                .commit();

        final List<ContentValues> rows = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            final ComponentName app = slotApps.get(i).get(slots.get(i).getSelectedItemPosition());
            // A null entry stands for the none item, and that slot gets no row.
            if (app == null) continue;
            final ContentValues values = new ContentValues();
            values.put(InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID, appWidgetId);
            values.put(InventoryAppWidgetActivities.COLUMN_ITEM_ORDER, i);
            values.put(InventoryAppWidgetActivities.COLUMN_PACKAGE, app.getPackageName());
            values.put(InventoryAppWidgetActivities.COLUMN_CLASS, app.getClassName());
            values.put(InventoryAppWidgetActivities.COLUMN_ICON_URI, getIconUri(app));
            rows.add(values);
        }
        // The widget's old rows are removed before the insert, so slots emptied in this form lose
        // their app; when there are no rows to insert, the widget is left with none.
        getContentResolver().delete(getUri(), InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID + "=?",
                new String[]{String.valueOf(appWidgetId)});
        getContentResolver().bulkInsert(getUri(), rows.toArray(new ContentValues[0]));

        // Schedules an update for this widget only.
        InventoryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(this, new int[]{appWidgetId},
                InventoryAppWidgetsUpdaterService.ACTION_UPDATE_APP_WIDGETS);
        Forms.finishSaved(this, appWidgetId);
    }

    /**
     * The app's icon as an {@code android.resource} URI in its own package, {@code null} if it has none.
     */
    private String getIconUri(ComponentName app) {
        try {
            final ActivityInfo info = getPackageManager().getActivityInfo(app, 0);
            final int icon = info.getIconResource();
            return icon == 0 ? null : new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(info.packageName).appendPath(Integer.toString(icon)).build().toString();
        } catch (PackageManager.NameNotFoundException e) {
            // The app may have been removed since it was picked, in which case its row is stored
            // with no icon.
            return null;
        }
    }
}
