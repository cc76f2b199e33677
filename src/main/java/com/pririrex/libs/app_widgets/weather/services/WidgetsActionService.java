package com.pririrex.libs.app_widgets.weather.services;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.pririrex.libs.app_widgets.weather.activities.ActivityAppWidgetSettings;

import bratania.android.wls.WakeLockService;

/**
 * Service to execute action done by any of the app widgets.
 */
public class WidgetsActionService extends WakeLockService {

    private static final String CLASSNAME = WidgetsActionService.class.getName();

    /**
     * Action: whenever an item in the list app widget is clicked.
     */
    public static final String ACTION_APP_WIDGET_LIST_CLICK = CLASSNAME + ".APP_WIDGET_LIST_CLICK";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        if (ACTION_APP_WIDGET_LIST_CLICK.equals(intent.getAction())) {
            // A pending self-stop is cancelled first so the service is not torn down while
            // starting the activity.
            cancelScheduleToStopSelf();
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                startActivity(ActivityAppWidgetSettings.newIntentToUpdateAppWidget(getContext(), appWidgetId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // An idle service schedules its stop again after handling the click.
            if (getServiceState() == SERVICE_STATE_IDLE)
                scheduleToStopSelf();

            return START_NOT_STICKY;
        } else return super.onStartCommand(intent, flags, startId);
    }
}
