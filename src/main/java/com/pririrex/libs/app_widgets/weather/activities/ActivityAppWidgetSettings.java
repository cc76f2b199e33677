/*
 * Builds a weather widget's settings form in code, prefilled from the widget's stored row, and
 * writes the choices back when Save is pressed. A search fills two parallel lists, one of city ids
 * and one of "name, country" labels, and the labels back the city spinner, so the spinner's
 * selected position is also the index into the id list. Saving stores the city, the auto-find flag
 * and the tap flag under the widget id, asks the updater to refresh that one widget and closes the
 * form.
 */
package com.pririrex.libs.app_widgets.weather.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.weather.R;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider;
import com.pririrex.libs.app_widgets.weather.providers.OpenWeatherMapCitiesProvider.Cities;
import com.pririrex.libs.app_widgets.weather.services.WeatherAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.weather.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.utils.Forms;

import bratania.android.simpleprovider.SimpleContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Configures a weather widget: its city (searched by name), or the city nearest to the device, and
 * whether a tap opens these settings.
 */
public class ActivityAppWidgetSettings extends Activity {

    private int appWidgetId;
    /**
     * Paired by index with cityNames: entry i here is the id of the city labelled by entry i
     * there, so the two lists are always cleared and filled together.
     */
    private final List<Long> cityIds = new ArrayList<>();
    private final List<String> cityNames = new ArrayList<>();
    private EditText search;
    private Spinner city;
    private CheckBox autoFindCity, openSettingsOnTap;

    public static Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
        return AppWidgetUtils.newIntentToConfigure(context, ActivityAppWidgetSettings.class, appWidgetId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The widget id comes from the launching intent; if reading it left the activity
        // finishing, no form is built.
        appWidgetId = Forms.getAppWidgetId(this);
        if (isFinishing()) return;

        final LinearLayout form = Forms.newForm(this);
        search = new EditText(this);
        search.setId(R.id.nw__weather__settings__search);
        search.setHint(R.string.nw__weather__city_name);
        form.addView(search);
        final Button find = new Button(this);
        find.setId(R.id.nw__weather__settings__button_search);
        find.setText(R.string.nw__weather__search);
        // The search uses the field's text at the moment of the click, not as it is typed.
        find.setOnClickListener(v -> searchCities(search.getText().toString()));
        form.addView(find);

        // A stored city that is found in the cities table becomes the only spinner entry, at
        // position 0, so the spinner's first selection maps back to the same id on save.
        final long cityId = LibSettings.AppWidgets.getCityId(this, appWidgetId);
        if (cityId != -1) {
            try (Cursor cursor = getContentResolver().query(SimpleContract.getContentItemUri(this,
                    OpenWeatherMapCitiesProvider.class, Cities.class, cityId), null, null, null, null)) {
                // An id with no matching row adds nothing, which leaves the spinner empty until a
                // search is made.
                if (cursor != null && cursor.moveToFirst()) {
                    cityIds.add(cityId);
                    cityNames.add(cursor.getString(cursor.getColumnIndexOrThrow(Cities.COLUMN_NAME)) + ", "
                            + cursor.getString(cursor.getColumnIndexOrThrow(Cities.COLUMN_COUNTRY)));
                }
            }
        }
        city = Forms.addSpinner(form, getString(R.string.nw__weather__city), cityNames, 0);
        city.setId(R.id.nw__weather__settings__city);
        autoFindCity = Forms.addCheckBox(form, getString(R.string.nw__weather__auto_find_city),
                LibSettings.AppWidgets.isUsingAutoFindCity(this, appWidgetId));
        autoFindCity.setId(R.id.nw__weather__settings__auto_find_city);
        // Checking the box on API 23 or later asks for fine location when it is not yet granted;
        // unchecking, or a permission already granted, asks nothing, and the box's state is saved
        // either way.
        autoFindCity.setOnCheckedChangeListener((button, checked) -> {
            if (checked && Build.VERSION.SDK_INT >= 23
                    && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        });
        openSettingsOnTap = Forms.addCheckBox(form, getString(R.string.nw__weather__open_settings_on_tap),
                LibSettings.AppWidgets.getOpenSettingsOnTap(this, appWidgetId));

        final Button save = new Button(this);
        save.setId(R.id.nw__weather__settings__button_save);
        save.setText(R.string.nw__weather__save);
        save.setOnClickListener(v -> save());
        form.addView(save);
    }

    /**
     * Lists the cities whose name starts with the text.
     */
    private void searchCities(String name) {
        // Both lists are cleared first, so a search with no matches leaves the spinner empty and
        // save then writes no city.
        cityIds.clear();
        cityNames.clear();
        // The trimmed text plus % makes a prefix LIKE pattern: " Ber " becomes "Ber%", matching
        // names that begin with Ber, and an empty field gives "%", which lists every city. Passing
        // it as a selection argument keeps the typed text out of the SQL itself.
        try (Cursor cursor = getContentResolver().query(SimpleContract.getContentUri(this,
                OpenWeatherMapCitiesProvider.class, Cities.class), null, Cities.COLUMN_NAME + " LIKE ?",
                new String[]{name.trim() + "%"}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                cityIds.add(cursor.getLong(cursor.getColumnIndexOrThrow(Cities._ID)));
                cityNames.add(cursor.getString(cursor.getColumnIndexOrThrow(Cities.COLUMN_NAME)) + ", "
                        + cursor.getString(cursor.getColumnIndexOrThrow(Cities.COLUMN_COUNTRY)));
            }
        }
        ((ArrayAdapter<?>) city.getAdapter()).notifyDataSetChanged();
        // Selects the first result so that, after a new search, save takes that result's id rather
        // than an old position.
        city.setSelection(0);
    }

    private void save() {
        final ContentValues values = new ContentValues();
        // Only a position inside the id list is written; with nothing listed (position -1 or an
        // empty list) no city_id goes into the values.
        if (city.getSelectedItemPosition() >= 0 && city.getSelectedItemPosition() < cityIds.size())
            values.put(LibSettings.AppWidgets.COLUMN_CITY_ID, cityIds.get(city.getSelectedItemPosition()));
        values.put(LibSettings.AppWidgets.COLUMN_AUTO_FIND_CITY, autoFindCity.isChecked() ? 1 : 0);
        values.put(LibSettings.AppWidgets.COLUMN_OPEN_SETTINGS_ON_TAP, openSettingsOnTap.isChecked() ? 1 : 0);
        // The widget id is the row key; save updates that row or inserts it.
        LibSettings.AppWidgets.save(this, appWidgetId, values);

        // Refreshes only this widget once its settings are stored, then closes the form through
        // Forms.finishSaved with the same id.
        WeatherAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(this, new int[]{appWidgetId});
        Forms.finishSaved(this, appWidgetId);
    }
}
