/*
 * Robolectric tests for the battery widget across its six provider styles. A sticky
 * ACTION_BATTERY_CHANGED broadcast sets the level, a widget is added with one style provider, and
 * after the started services run the drawn bitmap is read from the widget's image view. Per-widget
 * colours and the app shortcut are written to the AppWidgetsSettings preferences for that id, and
 * then an update is scheduled or started. The checks cover a changed level per style, text that
 * fits its width, picture sizes, the effect of settings, taps, and the colour mixing the updater
 * uses.
 */
package com.pririrex.libs.app_widgets.material_battery_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.ImageView;

import com.pririrex.libs.app_widgets.material_battery_widget.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.material_battery_widget.receivers.MaterialBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.material_battery_widget.services.MaterialBatteryAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;

import java.util.HashSet;
import java.util.Set;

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
public class BatteryWidgetTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /**
     * Scale 100 makes the level a percentage. The broadcast is sticky, so a receiver registered
     * later still gets it, and idling the main looper delivers it.
     */
    private void batteryAt(int level) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Hosts.idleMain();
    }

    private Bitmap drawing(int id) {
        final ImageView image = widgets.getViewFor(id).findViewById(R.id.mbw_31f102d8__image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Counts exact ARGB matches only, so anti-aliased pixels in nearby shades are left out.
     */
    private static int countPixels(Bitmap bitmap, int color) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color) count++;
        return count;
    }

    /**
     * The base provider plus five nested style subclasses, each a receiver of its own.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends AppWidgetProvider>[] STYLES = new Class[]{
            MaterialBatteryAppWidgetProvider.class, MaterialBatteryAppWidgetProvider.Rectangle.class,
            MaterialBatteryAppWidgetProvider.RectangleOutlined.class, MaterialBatteryAppWidgetProvider.RectangleFilled.class,
            MaterialBatteryAppWidgetProvider.CustomCircle.class, MaterialBatteryAppWidgetProvider.CustomRectangle.class};

    @Test
    public void everyStyleDrawsTheReportedBatteryLevel() throws Exception {
        final Set<CharSequence> labels = new HashSet<>();
        for (Class<? extends AppWidgetProvider> provider : STYLES) {
            // Each receiver's label is collected; the size of the set later shows the labels are
            // all different.
            labels.add(context.getPackageManager().getReceiverInfo(new ComponentName(context, provider), 0)
                    .loadLabel(context.getPackageManager()));
            batteryAt(20);
            final int id = Hosts.addWidget(provider, R.layout.mbw_31f102d8__app_widget);
            Hosts.runStartedServices();
            // Copies the bitmap so the 20% drawing stays intact after the view's image is replaced
            // by the next update.
            final Bitmap low = drawing(id).copy(Bitmap.Config.ARGB_8888, false);

            batteryAt(80);
            MaterialBatteryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, new int[]{id});
            Hosts.runStartedServices();
            // For every style, the drawings at 20% and at 80% must differ.
            assertFalse(provider.getSimpleName() + ": 20% and 80% look the same", low.sameAs(drawing(id)));
        }
        assertEquals("each style its own label in the widget picker", STYLES.length, labels.size());
    }

    @Test
    public void rectanglesDrawTheirLevelWholeAtDefaultSizes() {
        // A level of 23 is drawn as text; low and full text colours are both set to 0xff2196f3, so
        // every text pixel has that one value.
        batteryAt(23);
        for (Class<? extends AppWidgetProvider> provider : new Class[]{MaterialBatteryAppWidgetProvider.Rectangle.class,
                MaterialBatteryAppWidgetProvider.RectangleFilled.class}) {
            final int id = Hosts.addWidget(provider, R.layout.mbw_31f102d8__app_widget);
            AppWidgetsSettings.getPreferences(context, id).edit()
                    .putInt(AppWidgetsSettings.TEXT_COLOR_LOW, 0xff2196f3)
                    .putInt(AppWidgetsSettings.TEXT_COLOR_FULL, 0xff2196f3).commit();
            Hosts.runStartedServices();
            final Bitmap bitmap = drawing(id);
            assertTrue(countPixels(bitmap, 0xff2196f3) > 0);
            // Neither the leftmost nor the rightmost column may hold a text-coloured pixel, or the
            // number was clipped at a side.
            for (int y = 0; y < bitmap.getHeight(); y++)
                for (int x : new int[]{0, bitmap.getWidth() - 1})
                    assertFalse(provider.getSimpleName() + ": text cut off at the edge", bitmap.getPixel(x, y) == 0xff2196f3);
        }
    }

    @Test
    public void pictureStylesDrawManyWidgetsAtThePicturesOwnSize() {
        batteryAt(50);
        // The options report a minimum of 96 by 96; the drawing must come out 96 pixels high and
        // look the same for two widgets of the same style.
        final Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 96);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 96);
        for (Class<? extends AppWidgetProvider> provider : new Class[]{MaterialBatteryAppWidgetProvider.CustomCircle.class,
                MaterialBatteryAppWidgetProvider.CustomRectangle.class}) {
            final int[] ids = new int[2];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = Hosts.addWidget(provider, R.layout.mbw_31f102d8__app_widget);
                AppWidgetManager.getInstance(context).updateAppWidgetOptions(ids[i], options);
            }
            // Both ids are passed in a single update call.
            MaterialBatteryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, ids);
            Hosts.runStartedServices();
            assertEquals(96, drawing(ids[0]).getHeight());
            assertTrue(provider.getSimpleName() + ": drawn alike", drawing(ids[0]).sameAs(drawing(ids[1])));
        }
    }

    @Test
    public void savedSettingChangesNextDrawing() {
        batteryAt(50);
        final int id = Hosts.addWidget(MaterialBatteryAppWidgetProvider.class, R.layout.mbw_31f102d8__app_widget);
        Hosts.runStartedServices();
        // Measured before blue is set, and asserted to be 0 below.
        final int blueBefore = countPixels(drawing(id), 0xff2196f3);

        AppWidgetsSettings.getPreferences(context, id).edit()
                .putInt(AppWidgetsSettings.PROGRESS_COLOR_LOW, 0xff2196f3)
                .putInt(AppWidgetsSettings.PROGRESS_COLOR_FULL, 0xff2196f3).commit();
        // An updater started with no widget ids redraws nothing, so the blue progress does not
        // show yet.
        MaterialBatteryAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context).start();
        Hosts.runStartedServices();
        assertEquals("no ids, no work", 0, countPixels(drawing(id), 0xff2196f3));
        // setAppWidgetIds names the widget, so this run redraws it with blue progress.
        MaterialBatteryAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(context).setAppWidgetIds(id).start();
        Hosts.runStartedServices();
        assertEquals(0, blueBefore);
        assertTrue(countPixels(drawing(id), 0xff2196f3) > 0);
    }

    @Test
    public void tapStartsShortcutOrOpensSettings() {
        // With checkActivities on, startActivity throws for an intent that no activity resolves,
        // so the unknown shortcut later would throw if it were started.
        shadowOf(context).checkActivities(true);
        final ComponentName app = new ComponentName("com.example.app", "com.example.app.Main");
        // Registers a launchable activity that the shortcut below resolves to.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, launcher);
        batteryAt(50);
        final int id = Hosts.addWidget(MaterialBatteryAppWidgetProvider.class, R.layout.mbw_31f102d8__app_widget);
        Hosts.runStartedServices();
        widgets.getViewFor(id).performClick();
        assertEquals(ActivityAppWidgetSettings.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        // The package/.Class form, where the dot makes the class relative to the package.
        AppWidgetsSettings.getPreferences(context, id).edit()
                .putString(AppWidgetsSettings.APP_SHORTCUT, "com.example.app/.Main").commit();
        MaterialBatteryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, new int[]{id});
        Hosts.runStartedServices();
        widgets.getViewFor(id).performClick();
        Hosts.runStartedServices();
        assertEquals(app, shadowOf(context).getNextStartedActivity().getComponent());

        // This package is not registered: a tap must start nothing and must not throw.
        AppWidgetsSettings.getPreferences(context, id).edit()
                .putString(AppWidgetsSettings.APP_SHORTCUT, "com.example.gone/.Main").commit();
        MaterialBatteryAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, new int[]{id});
        Hosts.runStartedServices();
        widgets.getViewFor(id).performClick();
        Hosts.runStartedServices();
        assertNull("an uninstalled app's shortcut starts nothing and throws nothing",
                shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void averageColorMixesByRatio() {
        // Each channel mixes linearly: red is 200 * 0.5 + 100 * 0.5 = 150 and green is 0 * 0.5 +
        // 100 * 0.5 = 50. A ratio of 0 keeps the first colour and 1 gives the second.
        assertEquals(Color.argb(255, 150, 50, 0),
                Mixer.mix(Color.argb(255, 200, 0, 0), Color.argb(255, 100, 100, 0), 0.5f));
        assertEquals(Color.RED, Mixer.mix(Color.RED, Color.BLUE, 0f));
        assertEquals(Color.BLUE, Mixer.mix(Color.RED, Color.BLUE, 1f));
    }

    /** Reaches the updater's protected colour mixing. */
    private static class Mixer extends MaterialBatteryAppWidgetsUpdaterService {
        /**
         * Static pass-through to the inherited averageColor; Mixer itself is never instantiated.
         */
        static int mix(int color1, int color2, float ratio) {
            return averageColor(color1, color2, ratio);
        }
    }
}
