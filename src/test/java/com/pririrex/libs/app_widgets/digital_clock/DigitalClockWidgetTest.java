/*
 * Robolectric tests that drive the digital clock widget as a host would. Each test adds a widget,
 * runs the services that step started, and then reads the view held for that id from the widget
 * manager's shadow. The assertions cover the drawn time bitmap, the next-minute alarm, how a saved
 * setting changes the next drawing, per-widget alternate flags, removal of settings on delete, and
 * where a tap leads. Every step that starts work is followed by Hosts.runStartedServices before
 * any view or setting is read.
 */
package com.pririrex.libs.app_widgets.digital_clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider;
import com.pririrex.libs.app_widgets.digital_clock.services.DigitalClockAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.DigitalClockAppWidgets;
import com.pririrex.libs.commons.utils.CommonSettings;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import testsupport.Hosts;
import testsupport.ShadowHostAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowHostAppWidgetManager.class)
public class DigitalClockWidgetTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * getViewFor on this shadow gives the view last applied for a widget id; all view checks go
     * through it.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /**
     * Registers a widget of the clock provider with its layout, then runs what the provider
     * started, so the first drawing is in place when the id is returned.
     */
    private int addWidget() {
        final int id = Hosts.addWidget(DigitalClockAppWidgetProvider.class, R.layout.nw__digital_clock_app_widget);
        Hosts.runStartedServices();
        return id;
    }

    /**
     * Fails first if the image is hidden; the cast requires the image to hold a BitmapDrawable.
     */
    private Bitmap rendered(int id) {
        final ImageView image = widgets.getViewFor(id).findViewById(R.id.nw__digital_clock_app_widget__image);
        assertEquals(View.VISIBLE, image.getVisibility());
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void addedWidgetShowsRenderedTimeAndIsUpdatedNextMinute() {
        final int id = addWidget();
        final Bitmap withDate = rendered(id);
        // Counts exact white pixels; any one of them shows the time text was drawn over the
        // background.
        int white = 0;
        for (int y = 0; y < withDate.getHeight(); y++)
            for (int x = 0; x < withDate.getWidth(); x++)
                if (withDate.getPixel(x, y) == android.graphics.Color.WHITE) white++;
        assertTrue("white time text drawn", white > 0);
        // A hidden progress bar means drawing has finished.
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.nw__digital_clock_app_widget__progress_bar)
                .getVisibility());

        final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // The next update is due at the start of the next minute: at 42 seconds past, (60 - 42) *
        // 1000 gives 18000 ms after the current elapsed time.
        final long expected = SystemClock.elapsedRealtime() + (60 - Calendar.getInstance().get(Calendar.SECOND)) * 1000L;
        // One second of tolerance covers the clock moving between scheduling and this check.
        assertEquals(expected, alarms.getNextScheduledAlarm().getTriggerAtMs(), 1000);
    }

    @Test
    public void savedSettingChangesNextRendering() {
        final int id = addWidget();
        final Bitmap shown = rendered(id);
        final int before = shown.getHeight();
        // One row below the top edge, at mid width, samples the background rather than the text.
        final int background = shown.getPixel(shown.getWidth() / 2, 1);
        // An alpha of 0x66, which is 102 of 255, marks the theme's translucent background.
        assertEquals("the theme's background", 0x66, android.graphics.Color.alpha(background));

        // setup drives the settings screen through create, start and resume for this widget id.
        final ActivityController<ActivityAppWidgetSettings> settings = Robolectric.buildActivity(
                ActivityAppWidgetSettings.class, ActivityAppWidgetSettings.newIntentToUpdateAppWidget(context, id)).setup();
        final Activity activity = settings.get();
        final android.widget.CheckBox dateShown = findCheckBox(activity, getString(R.string.nw__digital_clock__date_shown));
        dateShown.setChecked(false);
        // Saving must finish the screen with RESULT_OK and the widget id, and must store the
        // cleared date flag.
        activity.findViewById(R.id.nw__digital_clock__button_save).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertFalse(DigitalClockAppWidgets.i.isDateShown(context, id));

        // Runs the update the save started; with no date line the bitmap is shorter.
        Hosts.runStartedServices();
        assertTrue("no date, less height", rendered(id).getHeight() < before);
        // The sample x comes from the old bitmap's width, so this check needs the new bitmap to be
        // at least that wide.
        assertEquals("\"Default\" keeps the theme's background", background, rendered(id).getPixel(shown.getWidth() / 2, 1));
    }

    @Test
    public void alternateModeStaysWithItsOwnWidget() {
        final int first = addWidget();
        final int second = addWidget();
        CommonSettings.setAppWidgetAlternate(first, true);
        try {
            // Updating both widgets in one call must keep each widget's own flag.
            DigitalClockAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, new int[]{first, second});
            Hosts.runStartedServices();
            assertTrue(CommonSettings.isAppWidgetAlternate(first));
            assertFalse(CommonSettings.isAppWidgetAlternate(second));
        } finally {
            // Resets both flags even when an assertion fails, so they cannot stay set for later
            // tests.
            CommonSettings.setAppWidgetAlternate(first, false);
            CommonSettings.setAppWidgetAlternate(second, false);
        }
    }

    private String getString(int res) {
        return context.getString(res);
    }

    /**
     * Takes the first view in the window whose text contains the label, so the label must match
     * only the intended box; no match throws IndexOutOfBoundsException.
     */
    private static android.widget.CheckBox findCheckBox(Activity activity, String label) {
        final java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return (android.widget.CheckBox) found.get(0);
    }

    @Test
    public void deletedWidgetLosesItsSettings() {
        final int id = addWidget();
        // Empty ContentValues are enough to create a settings entry for the id.
        DigitalClockAppWidgets.i.saveSettings(context, id, new android.content.ContentValues());
        assertNotNull(DigitalClockAppWidgets.i.getSettings(context, id));

        // Calls the delete callback directly, as the host would on removal, then runs the work it
        // started.
        new DigitalClockAppWidgetProvider().onDeleted(context, new int[]{id});
        Hosts.runStartedServices();
        assertNull(DigitalClockAppWidgets.i.getSettings(context, id));
    }

    @Test
    public void tapStartsChosenAppOrSettings() {
        final int id = addWidget();
        // With no shortcut saved, a tap opens the settings screen.
        widgets.getViewFor(id).performClick();
        Intent launched = runTap();
        assertEquals(ActivityAppWidgetSettings.class.getName(), launched.getComponent().getClassName());

        final android.content.ContentValues values = new android.content.ContentValues();
        // The shortcut is stored as package/class, where a leading dot makes the class relative to
        // the package.
        values.put(DigitalClockAppWidgets.COLUMN_APP_SHORTCUT, "com.example.app/.Main");
        DigitalClockAppWidgets.i.saveSettings(context, id, values);
        // The update rebuilds the tap action from the newly saved shortcut.
        DigitalClockAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(context, new int[]{id});
        Hosts.runStartedServices();
        widgets.getViewFor(id).performClick();
        launched = runTap();
        assertEquals(new ComponentName("com.example.app", "com.example.app.Main"), launched.getComponent());
    }

    /**
     * Runs started services before reading the next started activity, which is null if nothing was
     * started.
     */
    private Intent runTap() {
        Hosts.runStartedServices();
        return shadowOf(context).getNextStartedActivity();
    }
}
