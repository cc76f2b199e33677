/*
 * Builds the analog clock widget's views and makes a tap on them open the desk clock app's
 * launcher activity, applying one shared view to every widget id passed in.
 */
package com.pririrex.piptec.aclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;
import com.pririrex.thegrid.R;

public class AnalogClockWidget extends BaseAppWidgetProvider2 {

    @Override
    protected Runnable newAppWidgetsUpdater(final Context context, final int[] ids) {
        return new Runnable() {
            @Override
            public void run() {
                RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutResId());
                ComponentName cn = new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock");
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cn);
                // Request code 0 and flags 0 mean each update builds an equal PendingIntent for
                // the same activity intent.
                rv.setOnClickPendingIntent(R.id.analog_appwidget, PendingIntent.getActivity(context, 0, intent, 0));
                // A single RemoteViews is pushed to all ids in one call.
                AppWidgetManager.getInstance(context).updateAppWidget(ids, rv);
            }
        };
    }

    @Override
    protected void deleteAppWidgetsSettings(Context context, int[] ids) {
    }

    /**
     * An overriding layout must still contain analog_appwidget, or the click binding has no
     * target.
     */
    protected int getLayoutResId() {
        return R.layout.aclock_appwidget;
    }
}
