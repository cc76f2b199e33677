/*
 * Builds a form for one battery widget from the values AppWidgetsSettings reads for it, and writes
 * the choices back to that widget's own preferences. Colours and ratios are chosen from resource
 * lists by position. onCreate finds each stored value's position, and save maps the selected
 * positions back through the same colorValues and ratioNames. After a synchronous commit, save
 * starts the updater for this widget and finishes. IntentBuilder builds the intent that opens this
 * screen for a given widget.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.services.MaterialBatteryAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.utils.Forms;

import bratania.android.res.intents.ActivityBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configures a battery widget: its colours at a low and a full battery, the sizes of border,
 * progress and text, the app its tap starts and the settings button.
 */
public class ActivityAppWidgetSettings extends Activity {

    private int appWidgetId;
    /**
     * Each map holds a preference key and the spinner that chooses its value; save writes each
     * entry under its key.
     */
    private final Map<String, Spinner> colors = new LinkedHashMap<>();
    private final Map<String, Spinner> ratios = new LinkedHashMap<>();
    /**
     * save reads apps by the shortcut spinner's selected position, so this list must line up with
     * that spinner's items.
     */
    private final List<ComponentName> apps = new ArrayList<>();
    private Spinner appShortcut;
    private CheckBox buttonSettings;

    public static class IntentBuilder extends ActivityBuilder {

        /**
         * The constructor is private, so instances come only from newAppWidgetUpdater.
         */
        private IntentBuilder(Context context, Intent intent) {
            super(context, intent);
        }

        /**
         * The builder of the intent that opens this screen for the widget.
         */
        public static IntentBuilder newAppWidgetUpdater(Context context, int appWidgetId) {
            return new IntentBuilder(context,
                    AppWidgetUtils.newIntentToConfigure(context, ActivityAppWidgetSettings.class, appWidgetId));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appWidgetId = Forms.getAppWidgetId(this);
        if (isFinishing()) return;

        final LinearLayout form = Forms.newForm(this);
        final List<String> colorNames = Arrays.asList(getResources().getStringArray(R.array.mbw_31f102d8__color_names));
        final int[] colorValues = getResources().getIntArray(R.array.mbw_31f102d8__colors);
        // colorKeys, currentColors and colorLabels are parallel: entry i holds one setting's key,
        // its stored value and its label, so colorLabels needs at least eight items.
        final String[] colorKeys = {AppWidgetsSettings.BACKGROUND_COLOR_LOW, AppWidgetsSettings.BACKGROUND_COLOR_FULL,
                AppWidgetsSettings.BORDER_COLOR_LOW, AppWidgetsSettings.BORDER_COLOR_FULL,
                AppWidgetsSettings.PROGRESS_COLOR_LOW, AppWidgetsSettings.PROGRESS_COLOR_FULL,
                AppWidgetsSettings.TEXT_COLOR_LOW, AppWidgetsSettings.TEXT_COLOR_FULL};
        final int[] currentColors = {AppWidgetsSettings.getBackgroundColorLow(this, appWidgetId),
                AppWidgetsSettings.getBackgroundColorFull(this, appWidgetId),
                AppWidgetsSettings.getBorderColorLow(this, appWidgetId), AppWidgetsSettings.getBorderColorFull(this, appWidgetId),
                AppWidgetsSettings.getProgressColorLow(this, appWidgetId),
                AppWidgetsSettings.getProgressColorFull(this, appWidgetId),
                AppWidgetsSettings.getTextColorLow(this, appWidgetId), AppWidgetsSettings.getTextColorFull(this, appWidgetId)};
        final String[] colorLabels = getResources().getStringArray(R.array.mbw_31f102d8__color_labels);
        for (int i = 0; i < colorKeys.length; i++)
            colors.put(colorKeys[i], Forms.addSpinner(form, colorLabels[i], colorNames, Forms.indexOf(colorValues, currentColors[i])));

        final List<String> ratioNames = Arrays.asList(getResources().getStringArray(R.array.mbw_31f102d8__ratios));
        final String[] ratioKeys = {AppWidgetsSettings.BORDER_SIZE_RATIO, AppWidgetsSettings.PROGRESS_SIZE_RATIO,
                AppWidgetsSettings.TEXT_SIZE_RATIO};
        final float[] currentRatios = {AppWidgetsSettings.getBorderSizeRatio(this, appWidgetId),
                AppWidgetsSettings.getProgressSizeRatio(this, appWidgetId), AppWidgetsSettings.getTextSizeRatio(this, appWidgetId)};
        final String[] ratioLabels = getResources().getStringArray(R.array.mbw_31f102d8__ratio_labels);
        for (int i = 0; i < ratioKeys.length; i++)
            ratios.put(ratioKeys[i], Forms.addSpinner(form, ratioLabels[i], ratioNames,
                    ratioNames.indexOf(String.valueOf(currentRatios[i]))));

        appShortcut = Forms.addAppShortcutSpinner(form, getString(R.string.mbw_31f102d8__app_shortcut),
                getString(R.string.mbw_31f102d8__settings), apps, AppWidgetsSettings.getAppShortcut(this, appWidgetId));
        buttonSettings = Forms.addCheckBox(form, getString(R.string.mbw_31f102d8__button_settings),
                AppWidgetsSettings.isButtonSettingsShown(this, appWidgetId));

        final Button save = new Button(this);
        save.setId(R.id.mbw_31f102d8__button_save);
        save.setText(R.string.mbw_31f102d8__save);
        // The same colorValues and ratioNames are handed to save, so selected positions map back
        // to the values that were shown.
        save.setOnClickListener(v -> save(colorValues, ratioNames));
        form.addView(save);
    }

    private void save(int[] colorValues, List<String> ratioNames) {
        // Edits the preferences of this widget only, obtained from
        // AppWidgetsSettings.getPreferences.
        final SharedPreferences.Editor editor = AppWidgetsSettings.getPreferences(this, appWidgetId).edit();
        for (Map.Entry<String, Spinner> e : colors.entrySet())
            editor.putInt(e.getKey(), colorValues[e.getValue().getSelectedItemPosition()]);
        for (Map.Entry<String, Spinner> e : ratios.entrySet())
            editor.putFloat(e.getKey(), Float.parseFloat(ratioNames.get(e.getValue().getSelectedItemPosition())));
        final ComponentName app = apps.get(appShortcut.getSelectedItemPosition());
        // Putting null removes the key, so when no app is chosen the shortcut is left unset.
        editor.putString(AppWidgetsSettings.APP_SHORTCUT, app != null ? app.flattenToString() : null);
        editor.putBoolean(AppWidgetsSettings.BUTTON_SETTINGS_SHOWN, buttonSettings.isChecked());
        // commit is synchronous, so the updater started next reads the new values.
        editor.commit();

        // Starts the updater for this widget only.
        MaterialBatteryAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(this).setAppWidgetIds(appWidgetId).start();
        Forms.finishSaved(this, appWidgetId);
    }
}
