package com.pririrex.libs.app_widgets.weather.receivers;

/**
 * The weather widget: a list of the current weather and the coming days of its city.
 */
public class WeatherAppWidgetProvider extends BaseWeatherAppWidgetProvider {
}
