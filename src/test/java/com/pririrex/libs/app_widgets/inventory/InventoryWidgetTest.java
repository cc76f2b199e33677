/*
 * Robolectric tests for the inventory widget, which shows app icons in four slots over a themed
 * background. Slot rows go into the provider's table, either through putApp or by direct insert,
 * or they are built by the settings screen; the theme index lives in default shared preferences. A
 * test then schedules InventoryAppWidgetsUpdaterService and runs the started services before
 * reading the widget's view. addWidget drops whatever the provider started, so no update runs
 * until a test asks for one. The checks cover slot icons, the chosen and fallback themes, launches
 * from slot taps, and update-all versus an unknown action.
 */
package com.pririrex.libs.app_widgets.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.inventory.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.services.InventoryAppWidgetsUpdaterService;
import com.pririrex.thegrid.R;

import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import testsupport.Hosts;
import testsupport.ShadowHostAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowHostAppWidgetManager.class)
public class InventoryWidgetTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    /**
     * Image view ids of slots 0 to 3 in order; slotBitmap indexes this array by slot number.
     */
    private static final int[] SLOTS = {R.id.nw__inventory__slot_0, R.id.nw__inventory__slot_1,
            R.id.nw__inventory__slot_2, R.id.nw__inventory__slot_3};

    /**
     * Inserts one slot row for a widget. order picks the slot, the icon is stored as a resource
     * URI built by Ru, and package and class name the activity that a tap starts.
     */
    private void putApp(int appWidgetId, int order, int icon, String pkg, String cls) {
        final ContentValues values = new ContentValues();
        values.put(InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID, appWidgetId);
        values.put(InventoryAppWidgetActivities.COLUMN_ITEM_ORDER, order);
        values.put(InventoryAppWidgetActivities.COLUMN_ICON_URI, Ru.getResIdUri(context, icon).toString());
        values.put(InventoryAppWidgetActivities.COLUMN_PACKAGE, pkg);
        values.put(InventoryAppWidgetActivities.COLUMN_CLASS, cls);
        context.getContentResolver().insert(SimpleContract.getContentUri(context,
                InventoryAppWidgetActivitiesProvider.class, InventoryAppWidgetActivities.class), values);
    }

    private int addWidget() {
        final int id = Hosts.addWidget(InventoryAppWidgetProvider.class, R.layout.nw__inventory__app_widget);
        // Clears the services the provider started on adding, so the host holds no view until a
        // test schedules an update; the last test relies on this.
        shadowOf(context).clearStartedServices();
        return id;
    }

    /**
     * Gives the drawable resource a background was created from, so themes are compared by
     * resource id rather than by pixels.
     */
    private static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Registers an activity in the context's package with an icon, a label and a MAIN/LAUNCHER
     * filter, so it can be offered as a launchable app under its name.
     */
    private ComponentName launcherApp(String name, int icon) {
        final ComponentName app = new ComponentName(context, "com.example." + name);
        final ActivityInfo info = shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        info.icon = icon;
        info.nonLocalizedLabel = name;
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, launcher);
        return app;
    }

    /**
     * Selects the last item whose text equals the label; if none matches, the selection is left as
     * it was.
     */
    private static void choose(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (label.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
    }

    @Test
    public void settingsScreenFillsSlotsAndPicksThemeAndSlotsStartTheirApps() {
        launcherApp("Camera", R.drawable.camera);
        final ComponentName mail = launcherApp("Mail", R.drawable.mail);
        final int id = addWidget();
        final Activity screen = Robolectric.buildActivity(ActivityAppWidgetSettings.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, ActivityAppWidgetSettings.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The form is the first child of the first child of the content frame, so this depends on
        // how the settings layout is nested.
        final ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        final ArrayList<Spinner> spinners = new ArrayList<>();
        for (int i = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof Spinner) spinners.add((Spinner) form.getChildAt(i));
        // Spinner 0 picks the theme, and spinners 1 to 4 pick slots 0 to 3.
        assertEquals("theme and four slots", 5, spinners.size());
        choose(spinners.get(0), "Dark");
        // Camera goes to slot 0 and Mail to slot 2 (spinner 3); slots 1 and 3 stay empty.
        choose(spinners.get(1), "Camera");
        choose(spinners.get(3), "Mail");
        screen.findViewById(R.id.nw__inventory__button_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Runs the update the save started, so the widget view reflects the new rows and theme.
        Hosts.runStartedServices();

        final View view = widgets.getViewFor(id);
        assertEquals(R.drawable.nw__inventory__bg_dark, backgroundOf(view.findViewById(R.id.nw__inventory__content)));
        // Only slots 0 and 2 may carry a bitmap.
        for (int slot = 0; slot < SLOTS.length; slot++)
            assertEquals("slot " + slot, slot == 0 || slot == 2, slotBitmap(view, slot) != null);

        // Slot 2's container must start Mail once the work behind the click has run.
        view.findViewById(R.id.nw__inventory__slot_container_2).performClick();
        Hosts.runStartedServices();
        assertEquals(mail, shadowOf(context).getNextStartedActivity().getComponent());
    }

    /**
     * The slot image must hold a BitmapDrawable, which yields null for an empty slot; a missing
     * drawable would throw here.
     */
    private static Bitmap slotBitmap(View view, int slot) {
        return ((BitmapDrawable) ((ImageView) view.findViewById(SLOTS[slot])).getDrawable()).getBitmap();
    }

    @Test
    public void rowWithoutIconShowsNoIconNotThePreviousRows() {
        final int id = addWidget();
        putApp(id, 0, R.drawable.camera, "com.example.camera", "com.example.camera.Main");
        // Same widget, order 1, with no icon column, to show that a row without an icon leaves its
        // slot empty and does not reuse the previous row's icon.
        final ContentValues values = new ContentValues();
        values.put(InventoryAppWidgetActivities.COLUMN_APP_WIDGET_ID, id);
        values.put(InventoryAppWidgetActivities.COLUMN_ITEM_ORDER, 1);
        values.put(InventoryAppWidgetActivities.COLUMN_PACKAGE, "com.example.mail");
        values.put(InventoryAppWidgetActivities.COLUMN_CLASS, "com.example.mail.Inbox");
        context.getContentResolver().insert(SimpleContract.getContentUri(context,
                InventoryAppWidgetActivitiesProvider.class, InventoryAppWidgetActivities.class), values);
        // ACTION_UPDATE_APP_WIDGETS updates only the ids passed.
        InventoryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, new int[]{id},
                InventoryAppWidgetsUpdaterService.ACTION_UPDATE_APP_WIDGETS);
        Hosts.runStartedServices();

        final View view = widgets.getViewFor(id);
        assertNotNull(slotBitmap(view, 0));
        assertNull(slotBitmap(view, 1));
    }

    @Test
    public void themeIndexOutOfRangeFallsBackToFirstTheme() {
        final int id = addWidget();
        // The theme index is stored per widget under KEY_THEME_INDEX followed by the id; index 1
        // selects the dark background.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(LibSettings.InventoryAppWidgets.KEY_THEME_INDEX + id, 1).commit();
        InventoryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, new int[]{id},
                InventoryAppWidgetsUpdaterService.ACTION_UPDATE_APP_WIDGETS);
        Hosts.runStartedServices();
        assertEquals(R.drawable.nw__inventory__bg_dark,
                backgroundOf(widgets.getViewFor(id).findViewById(R.id.nw__inventory__content)));

        // Index 7 is out of range, so the updater falls back to the first theme, which has the
        // light background.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(LibSettings.InventoryAppWidgets.KEY_THEME_INDEX + id, 7).commit();
        InventoryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, new int[]{id},
                InventoryAppWidgetsUpdaterService.ACTION_UPDATE_APP_WIDGETS);
        Hosts.runStartedServices();
        assertEquals(R.drawable.nw__inventory__bg_light,
                backgroundOf(widgets.getViewFor(id).findViewById(R.id.nw__inventory__content)));
    }

    @Test
    public void updateAllReachesEveryWidgetAndUnknownActionNone() {
        final int first = addWidget();
        final int second = addWidget();
        // Null ids with an unknown action do no work, so the host still has no view for the
        // widget.
        InventoryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, null, "unknown");
        Hosts.runStartedServices();
        assertNull("no update: the host has no view yet", widgets.getViewFor(first));

        // Update-all needs no ids and must reach both widgets.
        InventoryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, null,
                InventoryAppWidgetsUpdaterService.ACTION_UPDATE_ALL_APP_WIDGETS);
        Hosts.runStartedServices();
        assertNotNull(widgets.getViewFor(first).findViewById(R.id.nw__inventory__content).getBackground());
        assertNotNull(widgets.getViewFor(second).findViewById(R.id.nw__inventory__content).getBackground());
    }
}
