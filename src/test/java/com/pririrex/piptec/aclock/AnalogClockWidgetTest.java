/*
 * Tests the analog clock widget. ShadowAppWidgetManager creates a widget for AnalogClockWidget
 * with the given layout, and the test then finds the clock view in it. A click on the clock must
 * start the desk clock's DeskClock activity with ACTION_MAIN.
 */
package com.pririrex.piptec.aclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.pririrex.thegrid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class AnalogClockWidgetTest {

    @Test
    public void addedWidgetShowsClockAndOpensClockApp() {
        final Application context = RuntimeEnvironment.getApplication();
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget instantiates the provider and inflates aclock_appwidget, returning the new
        // widget id used to fetch its view.
        final int id = widgets.createWidget(AnalogClockWidget.class, R.layout.aclock_appwidget);

        final View view = widgets.getViewFor(id);
        final View clock = view.findViewById(R.id.analog_appwidget);
        assertNotNull(clock);
        // The click fires the widget's click intent; its activity start is recorded by the shadow
        // and read back as the next started activity.
        clock.performClick();
        final Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals("com.android.deskclock.DeskClock", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }
}
