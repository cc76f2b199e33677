/*
 * Builds a settings form in code for one clock widget, filled from the widget's stored settings
 * and the selected theme. The spinner positions are stored as they are for theme, font and
 * background-image indexes. For colours the positions are turned into values from a colour table,
 * and the app entry becomes its flattened component name. Per-widget values and the two format
 * indexes shared by every clock are saved separately. Then the widget's update is scheduled and
 * the activity finishes.
 */
package com.pririrex.libs.app_widgets.digital_clock;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.digital_clock.services.DigitalClockAppWidgetsUpdaterService;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.DigitalClockAppWidgets;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.utils.Forms;

import bratania.android.res.Font;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Configures a digital clock widget: theme, fonts, background, text colour, the app its tap starts,
 * what it shows, and the time and date formats of all digital clocks.
 */
public class ActivityAppWidgetSettings extends Activity {

    /**
     * Which widget this form edits; every stored value read or saved here is keyed on it, apart
     * from the time and date formats.
     */
    private int appWidgetId;
    /**
     * Given to the app-shortcut spinner; save reads it by that spinner's position, so its order
     * must match the spinner's entries.
     */
    private final List<ComponentName> apps = new ArrayList<>();
    private Spinner theme, font, ampmFont, dateFont, background, textColor, appShortcut, timeFormat, dateFormat;
    private CheckBox buttonSettings, dateShown, highlightDay;

    public static Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
        return AppWidgetUtils.newIntentToConfigure(context, ActivityAppWidgetSettings.class, appWidgetId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appWidgetId = Forms.getAppWidgetId(this);
        // If the activity is already finishing after the widget id was read, no form is built.
        if (isFinishing()) return;

        final DigitalClockAppWidgets settings = DigitalClockAppWidgets.i;
        final LibSettings.AppWidgets.Theme[] themes = LibSettings.AppWidgets.getThemes(this, false);
        final int themeIndex = settings.getThemeIndex(this, appWidgetId);
        // A stored index past the end of the themes falls back to the first theme; for example,
        // index 5 with 3 themes uses theme 0.
        final LibSettings.AppWidgets.Theme current = themes[themeIndex < themes.length ? themeIndex : 0];
        final List<String> themeNames = new ArrayList<>(), fontNames = new ArrayList<>();
        for (LibSettings.AppWidgets.Theme t : themes) themeNames.add(t.name);
        for (Font f : current.fonts) fontNames.add(f.toString());
        // The colour names and values are read by the same position, so both arrays must list
        // their colours in the same order.
        final List<String> colorNames = Arrays.asList(getResources().getStringArray(R.array.nw__digital_clock__color_names));
        final int[] colors = getResources().getIntArray(R.array.nw__digital_clock__colors);

        final LinearLayout form = Forms.newForm(this);
        theme = Forms.addSpinner(form, getString(R.string.nw__digital_clock__theme), themeNames, themeIndex);
        font = Forms.addSpinner(form, getString(R.string.nw__digital_clock__font), fontNames, settings.getFontIndex(this, appWidgetId));
        ampmFont = Forms.addSpinner(form, getString(R.string.nw__digital_clock__ampm_font), fontNames,
                settings.getAmpmFontIndex(this, appWidgetId));
        dateFont = Forms.addSpinner(form, getString(R.string.nw__digital_clock__date_font), fontNames,
                settings.getDateFontIndex(this, appWidgetId));
        // A theme with background images offers those images by number; any other theme offers the
        // colour list.
        if (current.backgroundDrawableResIds != null) {
            final List<String> backgrounds = new ArrayList<>();
            // The labels are numbered from 1, so 3 images give the background label followed by 1,
            // 2 and 3, while spinner position 0 still means the first image.
            for (int i = 1; i <= current.backgroundDrawableResIds.length; i++)
                backgrounds.add(getString(R.string.nw__digital_clock__background) + " " + i);
            background = Forms.addSpinner(form, getString(R.string.nw__digital_clock__background), backgrounds,
                    settings.getBackgroundIndex(this, appWidgetId));
        } else {
            background = Forms.addSpinner(form, getString(R.string.nw__digital_clock__background), colorNames,
                    Forms.indexOf(colors, settings.getBackgroundColor(this, appWidgetId, current.backgroundColor)));
        }
        textColor = Forms.addSpinner(form, getString(R.string.nw__digital_clock__text_color), colorNames,
                Forms.indexOf(colors, settings.getTextColor(this, appWidgetId)));

        appShortcut = Forms.addAppShortcutSpinner(form, getString(R.string.nw__digital_clock__app_shortcut),
                getString(R.string.nw__digital_clock__none), apps, settings.getAppShortcut(this, appWidgetId));

        buttonSettings = Forms.addCheckBox(form, getString(R.string.nw__digital_clock__button_settings),
                settings.isButtonSettingsShown(this, appWidgetId));
        dateShown = Forms.addCheckBox(form, getString(R.string.nw__digital_clock__date_shown),
                settings.isDateShown(this, appWidgetId));
        highlightDay = Forms.addCheckBox(form, getString(R.string.nw__digital_clock__highlight_day),
                settings.isHighlightDay(this, appWidgetId));
        timeFormat = Forms.addSpinner(form, getString(R.string.nw__digital_clock__time_format),
                Arrays.asList(getResources().getStringArray(R.array.nw__digital_clock__time_formats)),
                settings.getTimeFormatIndex(this));
        dateFormat = Forms.addSpinner(form, getString(R.string.nw__digital_clock__date_format),
                Arrays.asList(getResources().getStringArray(R.array.nw__digital_clock__date_format_names)),
                settings.getDateFormatIndex(this));

        final Button save = new Button(this);
        save.setId(R.id.nw__digital_clock__button_save);
        save.setText(R.string.nw__digital_clock__save);
        // The lambda captures the theme and colour table the form was built from, so save reads
        // positions against the same lists.
        save.setOnClickListener(v -> save(current, colors));
        form.addView(save);
    }

    private void save(LibSettings.AppWidgets.Theme current, int[] colors) {
        final ContentValues values = new ContentValues();
        // Positions are stored as indexes, so they depend on the order of themes and fonts staying
        // the same.
        values.put(DigitalClockAppWidgets.COLUMN_THEME, theme.getSelectedItemPosition());
        values.put(DigitalClockAppWidgets.COLUMN_FONT, font.getSelectedItemPosition());
        values.put(DigitalClockAppWidgets.COLUMN_AMPM_FONT, ampmFont.getSelectedItemPosition());
        values.put(DigitalClockAppWidgets.COLUMN_DATE_FONT, dateFont.getSelectedItemPosition());
        if (current.backgroundDrawableResIds != null)
            values.put(DigitalClockAppWidgets.COLUMN_BACKGROUND_INDEX, background.getSelectedItemPosition());
        else if (background.getSelectedItemPosition() > 0) // "Default" stores none: the theme's own colour
            values.put(DigitalClockAppWidgets.COLUMN_BACKGROUND_COLOR, colors[background.getSelectedItemPosition()]);
        // Unlike the background, position 0 of the text colour is stored as the first colour
        // value.
        values.put(DigitalClockAppWidgets.COLUMN_TEXT_COLOR, colors[textColor.getSelectedItemPosition()]);
        // A null entry stores a null app shortcut column; any other entry is stored as its
        // flattened component name.
        final ComponentName app = apps.get(appShortcut.getSelectedItemPosition());
        values.put(DigitalClockAppWidgets.COLUMN_APP_SHORTCUT, app != null ? app.flattenToString() : null);
        // The check boxes are stored as 1 or 0.
        values.put(DigitalClockAppWidgets.COLUMN_BUTTON_SETTINGS_SHOWN, buttonSettings.isChecked() ? 1 : 0);
        values.put(DigitalClockAppWidgets.COLUMN_DATE_SHOWN, dateShown.isChecked() ? 1 : 0);
        values.put(DigitalClockAppWidgets.COLUMN_HIGHLIGHT_DAY, highlightDay.isChecked() ? 1 : 0);
        DigitalClockAppWidgets.i.saveSettings(this, appWidgetId, values);
        // The time and date formats are not tied to a widget id; saving here changes them for
        // every digital clock.
        DigitalClockAppWidgets.i.setFormatIndexes(this, timeFormat.getSelectedItemPosition(),
                dateFormat.getSelectedItemPosition());

        // Only this widget is scheduled for a redraw, right after its settings are written.
        DigitalClockAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(this, new int[]{appWidgetId});
        Forms.finishSaved(this, appWidgetId);
    }
}
