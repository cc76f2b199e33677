package com.pririrex.libs.app_widgets.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities;
import com.pririrex.libs.app_widgets.inventory.providers.LibSettings;
import com.pririrex.libs.app_widgets.inventory.receivers.InventoryAppWidgetProvider;
import com.pririrex.libs.app_widgets.inventory.services.InventoryAppWidgetsUpdaterService;
import com.pririrex.thegrid.R;

import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;

import org.junit.Test;
import org.junit.runner.RunWith;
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
    private static final int[] SLOTS = {R.id.nw__inventory__slot_0, R.id.nw__inventory__slot_1,
            R.id.nw__inventory__slot_2, R.id.nw__inventory__slot_3};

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
        shadowOf(context).clearStartedServices();
        return id;
    }

    private static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void slotsShowTheirAppsAndStartThemThroughIntentExecutor() {
        final int id = addWidget();
        putApp(id, 0, R.drawable.camera, "com.example.camera", "com.example.camera.Main");
        putApp(id, 1, R.drawable.mail, "com.example.mail", "com.example.mail.Inbox");
        InventoryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, new int[]{id},
                InventoryAppWidgetsUpdaterService.ACTION_UPDATE_APP_WIDGETS);
        Hosts.runStartedServices();

        final View view = widgets.getViewFor(id);
        assertNotNull(((ImageView) view.findViewById(SLOTS[0])).getDrawable());
        assertNotNull(((ImageView) view.findViewById(SLOTS[1])).getDrawable());
        for (int empty : new int[]{SLOTS[2], SLOTS[3]})
            assertNull(((BitmapDrawable) ((ImageView) view.findViewById(empty)).getDrawable()).getBitmap());

        view.findViewById(R.id.nw__inventory__slot_container_1).performClick();
        Hosts.runStartedServices();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Inbox"),
                shadowOf(context).getNextStartedActivity().getComponent());
    }

    @Test
    public void themeIndexOutOfRangeFallsBackToFirstTheme() {
        final int id = addWidget();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(LibSettings.InventoryAppWidgets.KEY_THEME_INDEX + id, 1).commit();
        InventoryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, new int[]{id},
                InventoryAppWidgetsUpdaterService.ACTION_UPDATE_APP_WIDGETS);
        Hosts.runStartedServices();
        assertEquals(R.drawable.nw__inventory__bg_dark,
                backgroundOf(widgets.getViewFor(id).findViewById(R.id.nw__inventory__content)));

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
        InventoryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, null, "unknown");
        Hosts.runStartedServices();
        assertNull("no update: the host has no view yet", widgets.getViewFor(first));

        InventoryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, null,
                InventoryAppWidgetsUpdaterService.ACTION_UPDATE_ALL_APP_WIDGETS);
        Hosts.runStartedServices();
        assertNotNull(widgets.getViewFor(first).findViewById(R.id.nw__inventory__content).getBackground());
        assertNotNull(widgets.getViewFor(second).findViewById(R.id.nw__inventory__content).getBackground());
    }
}
