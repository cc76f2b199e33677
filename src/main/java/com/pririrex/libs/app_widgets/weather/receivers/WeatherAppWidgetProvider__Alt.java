package com.pririrex.libs.app_widgets.weather.receivers;

import android.content.Context;

import com.pririrex.libs.commons.utils.CommonSettings;

/**
 * TIRICKS: This alternative implementation is basically similar to {@link WeatherAppWidgetProvider}.
 * The only difference is in the method {@link #updateAppWidgets(Context, int[]) updateAppWidgets()},
 * which always marks the given app widgets in {@code CommonSettings.s_mShowDataImmediately}.
 */
public class WeatherAppWidgetProvider__Alt extends WeatherAppWidgetProvider {

  @Override
  public void updateAppWidgets(Context context, int[] appWidgetIds) {
    if (appWidgetIds != null && appWidgetIds.length != 0) {
      // Each widget is marked before the base update runs so it reads the flag; with null or empty
      // IDs nothing is marked and no update is done.
      for (int id : appWidgetIds) CommonSettings.s_mShowDataImmediately.append(id, true);
      super.updateAppWidgets(context, appWidgetIds);
    }
  }
}
