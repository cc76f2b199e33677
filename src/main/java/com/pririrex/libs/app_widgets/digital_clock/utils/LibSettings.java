/*
 * Keeps per-widget digital clock settings as rows of one provider table whose _id is the widget
 * id, keeps the time and date format choices for all widgets in the default shared preferences,
 * and builds themes from resource arrays. Reads go through getSettings, which copies the row into
 * ContentValues. Each typed getter takes one column from those values, or falls back to its own
 * default when the row or the column is absent. getThemes reads the top-level theme array and
 * hands each entry to Theme. Theme splits each date pattern into parts and tags each part with the
 * Calendar field it shows, so that part can be highlighted.
 */
package com.pririrex.libs.app_widgets.digital_clock.utils;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pririrex.libs.app_widgets.digital_clock.R;

import bratania.android.res.Font;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The digital clock widgets' settings: one row a widget (its id is the row's _id), the time and
 * date formats for all of them, and the themes from resources.
 */
public class LibSettings extends SimpleProvider {

    /**
     * These keys are not widget-specific: one time format index and one date format index serve
     * every digital clock widget.
     */
    private static final String KEY_TIME_FORMAT_INDEX = "nw__digital_clock__time_format_index";
    private static final String KEY_DATE_FORMAT_INDEX = "nw__digital_clock__date_format_index";

    /**
     * Names the database file in which the provider keeps the table declared below.
     */
    @Override
    public String getDatabaseFileName() {
        return "digital_clock_app_widgets.db";
    }

    /**
     * A date format as the widget draws it: each part on its own, the part of {@link Calendar}'s
     * field {@code patternFields[i]} (-1 for none) may be highlighted.
     */
    public static class DateFormat {
        /**
         * The two arrays are parallel, since entry i of each describes the same part, so both must
         * keep the same length.
         */
        public final String[] patternParts;
        public final int[] patternFields;

        public DateFormat(String[] patternParts, int[] patternFields) {
            this.patternParts = patternParts;
            this.patternFields = patternFields;
        }
    }

    @Table("digital_clock_app_widgets")
    public static class DigitalClockAppWidgets implements BaseTable {

        /**
         * The methods below are instance methods, and this is the one shared instance to call them
         * on.
         */
        public static final DigitalClockAppWidgets i = new DigitalClockAppWidgets();

        /**
         * Each annotated constant declares a column with the type given in its annotation; a
         * column left unset in the row reads back as the getter's default.
         */
        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_THEME = "theme";
        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_FONT = "font";
        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_AMPM_FONT = "ampm_font";
        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_DATE_FONT = "date_font";
        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_BACKGROUND_INDEX = "background_index";
        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_BACKGROUND_COLOR = "background_color";
        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_TEXT_COLOR = "text_color";
        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_APP_SHORTCUT = "app_shortcut";
        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_BUTTON_SETTINGS_SHOWN = "button_settings_shown";
        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_DATE_SHOWN = "date_shown";
        @Column(type = Column.Type.INTEGER)
        public static final String COLUMN_HIGHLIGHT_DAY = "highlight_day";

        /**
         * Builds the item URI whose id is the widget id, so each widget's row is addressed by its
         * own id.
         */
        private Uri getUri(Context context, int appWidgetId) {
            return SimpleContract.getContentItemUri(context, LibSettings.class, DigitalClockAppWidgets.class, appWidgetId);
        }

        /**
         * The widget's stored settings, or {@code null} when it has none yet.
         */
        public ContentValues getSettings(Context context, int appWidgetId) {
            // The try-with-resources closes the cursor on every return path, including the null
            // return below.
            try (Cursor cursor = context.getContentResolver().query(getUri(context, appWidgetId), null, null, null, null)) {
                // A null cursor and an empty result are treated alike, as no settings.
                if (cursor == null || !cursor.moveToFirst()) return null;
                final ContentValues values = new ContentValues();
                // Only INTEGER and STRING columns are copied. NULL, float and blob columns are
                // left out, so getAsLong returns null for them and get falls back to its default.
                for (int c = 0; c < cursor.getColumnCount(); c++) {
                    if (cursor.getType(c) == Cursor.FIELD_TYPE_INTEGER)
                        values.put(cursor.getColumnName(c), cursor.getLong(c));
                    else if (cursor.getType(c) == Cursor.FIELD_TYPE_STRING)
                        values.put(cursor.getColumnName(c), cursor.getString(c));
                }
                return values;
            }
        }

        /**
         * Stores the widget's settings, replacing what it had.
         */
        public void saveSettings(Context context, int appWidgetId, ContentValues values) {
            // Writes the widget id into the caller's values as _id, so the insert targets that
            // widget's row; the caller's ContentValues object is changed by this call.
            values.put(_ID, appWidgetId);
            // Saving goes through insert on the table URI with the replace parameter set to
            // "true", not through update on the item URI, so callers pass the full set of values
            // they want kept.
            context.getContentResolver().insert(SimpleContract.getContentUri(context, LibSettings.class,
                    DigitalClockAppWidgets.class).buildUpon().appendQueryParameter(PARAM_REPLACE, "true").build(), values);
        }

        /**
         * Each call runs a full query through getSettings, so reading several columns costs one
         * query each; a caller that needs many columns can call getSettings once instead. A
         * missing row and a null column both yield defaultValue.
         */
        private long get(Context context, int appWidgetId, String column, long defaultValue) {
            final ContentValues values = getSettings(context, appWidgetId);
            return values != null && values.getAsLong(column) != null ? values.getAsLong(column) : defaultValue;
        }

        /**
         * Indexes default to 0, the first entry of the matching list, when unset.
         */
        public int getThemeIndex(Context context, int appWidgetId) {
            return (int) get(context, appWidgetId, COLUMN_THEME, 0);
        }

        public int getFontIndex(Context context, int appWidgetId) {
            return (int) get(context, appWidgetId, COLUMN_FONT, 0);
        }

        public int getAmpmFontIndex(Context context, int appWidgetId) {
            return (int) get(context, appWidgetId, COLUMN_AMPM_FONT, 0);
        }

        public int getDateFontIndex(Context context, int appWidgetId) {
            return (int) get(context, appWidgetId, COLUMN_DATE_FONT, 0);
        }

        public int getBackgroundIndex(Context context, int appWidgetId) {
            return (int) get(context, appWidgetId, COLUMN_BACKGROUND_INDEX, 0);
        }

        /**
         * The (int) cast keeps the low 32 bits of the stored long, so an ARGB colour comes back
         * unchanged whether it was stored sign-extended or not: 0xFF102030L and -15720400L both
         * give the int 0xFF102030.
         */
        public int getBackgroundColor(Context context, int appWidgetId, int defaultColor) {
            return (int) get(context, appWidgetId, COLUMN_BACKGROUND_COLOR, defaultColor);
        }

        /**
         * The text colour; fully transparent (the default) means the theme's colour.
         */
        public int getTextColor(Context context, int appWidgetId) {
            return (int) get(context, appWidgetId, COLUMN_TEXT_COLOR, 0);
        }

        /**
         * The app the widget's tap starts, {@code null} for none.
         */
        public ComponentName getAppShortcut(Context context, int appWidgetId) {
            final ContentValues values = getSettings(context, appWidgetId);
            // A missing row or column gives null, and unflattenFromString returns null for a
            // string without "/", so a malformed value also reads as no app.
            final String shortcut = values != null ? values.getAsString(COLUMN_APP_SHORTCUT) : null;
            return shortcut != null ? ComponentName.unflattenFromString(shortcut) : null;
        }

        public boolean isButtonSettingsShown(Context context, int appWidgetId) {
            // The settings button and the date default to shown (1) when unset, and day
            // highlighting defaults to off (0); any non-zero stored value counts as true.
            return get(context, appWidgetId, COLUMN_BUTTON_SETTINGS_SHOWN, 1) != 0;
        }

        public boolean isDateShown(Context context, int appWidgetId) {
            return get(context, appWidgetId, COLUMN_DATE_SHOWN, 1) != 0;
        }

        public boolean isHighlightDay(Context context, int appWidgetId) {
            return get(context, appWidgetId, COLUMN_HIGHLIGHT_DAY, 0) != 0;
        }

        /**
         * The time format of all digital clocks: an index in the theme's time formats.
         */
        public int getTimeFormatIndex(Context context) {
            // Read from the default preferences rather than from the widget row, and 0 when never
            // set.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_TIME_FORMAT_INDEX, 0);
        }

        /**
         * The date format of all digital clocks: an index in the theme's date formats.
         */
        public int getDateFormatIndex(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_DATE_FORMAT_INDEX, 0);
        }

        public void setFormatIndexes(Context context, int timeFormatIndex, int dateFormatIndex) {
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // Both indexes are written by one editor; apply updates the in-memory values at once
            // and writes to disk in the background, so a getter called right after sees the new
            // values.
            editor.putInt(KEY_TIME_FORMAT_INDEX, timeFormatIndex).putInt(KEY_DATE_FORMAT_INDEX, dateFormatIndex).apply();
        }

        public ContentProviderOperation getCpoToDeleteSettings(Context context, int appWidgetId) {
            // Only builds the delete operation; nothing is removed until the caller applies it,
            // for example in ContentResolver.applyBatch together with other operations.
            return ContentProviderOperation.newDelete(getUri(context, appWidgetId)).build();
        }
    }

    public static class AppWidgets {

        /**
         * The themes in resources ({@code R.array.nw__digital_clock__themes}); alternate widgets draw
         * them with no background.
         */
        public static Theme[] getThemes(Context context, boolean alternate) {
            final Resources res = context.getResources();
            // Each item of the top-level array is the resource id of one theme array, and a
            // missing id reads as 0. The typed array is recycled in the finally block even if a
            // Theme constructor throws.
            final TypedArray themes = res.obtainTypedArray(R.array.nw__digital_clock__themes);
            try {
                final Theme[] result = new Theme[themes.length()];
                for (int t = 0; t < result.length; t++)
                    result[t] = new Theme(context, themes.getResourceId(t, 0), alternate);
                return result;
            } finally {
                themes.recycle();
            }
        }

        public static class ColorScheme {
            public final int color;

            ColorScheme(int color) {
                this.color = color;
            }
        }

        /**
         * A theme: an array in resources whose items are, in order: name, fonts, highlight fonts,
         * time formats, date formats ("|" between parts), text colour, background colour, background
         * drawables, background shadow colour, shadow gravity (0 top, 1 bottom), themecraft shape,
         * its corner radius, settings icon.
         */
        public static class Theme {
            public final String name;
            public final Font[] fonts;
            public final Font[] highlightFonts;
            /**
             * Fully qualified because the nested DateFormat above shadows java.text.DateFormat
             * inside this class.
             */
            public final java.text.DateFormat[] timeFormats;
            public final DateFormat[] dateFormats;
            public final ColorScheme colorScheme;
            public final int backgroundColor;
            public final int[] backgroundDrawableResIds;
            public final int backgroundShadowColor;
            public final int backgroundShadowColorVerticalGravity;
            public final boolean backgroundThemecraftShape;
            public final float backgroundThemecraftShapeCornerRadius;
            public final int resIcAppWidgetSettings;

            Theme(Context context, int themeArrayRes, boolean alternate) {
                final Resources res = context.getResources();
                final TypedArray a = res.obtainTypedArray(themeArrayRes);
                try {
                    name = a.getString(0);
                    fonts = Font.fromArray(context, a.getResourceId(1, 0));
                    // Highlight fonts are optional: a 0 resource id leaves the field null, so
                    // readers of highlightFonts must handle null.
                    highlightFonts = a.getResourceId(2, 0) != 0 ? Font.fromArray(context, a.getResourceId(2, 0)) : null;
                    final String[] timePatterns = res.getStringArray(a.getResourceId(3, 0));
                    timeFormats = new java.text.DateFormat[timePatterns.length];
                    // Each time pattern becomes a SimpleDateFormat in the default locale at load
                    // time; an invalid pattern throws IllegalArgumentException here.
                    for (int i = 0; i < timePatterns.length; i++) timeFormats[i] = new SimpleDateFormat(timePatterns[i]);
                    final String[] datePatterns = res.getStringArray(a.getResourceId(4, 0));
                    dateFormats = new DateFormat[datePatterns.length];
                    for (int i = 0; i < datePatterns.length; i++) dateFormats[i] = toDateFormat(datePatterns[i]);
                    colorScheme = new ColorScheme(a.getColor(5, 0));
                    // Alternate themes get colour 0, which is fully transparent, whatever the
                    // resources hold.
                    backgroundColor = alternate ? 0 : a.getColor(6, 0);
                    // The field is null either for alternate themes or when item 7 is absent.
                    backgroundDrawableResIds = alternate || a.getResourceId(7, 0) == 0 ? null
                            : toResIds(res, a.getResourceId(7, 0));
                    backgroundShadowColor = a.getColor(8, 0);
                    // Shadow gravity defaults to 1 (bottom) when item 9 is absent, while the shape
                    // flag defaults to false and its radius to 0.
                    backgroundShadowColorVerticalGravity = a.getInt(9, 1);
                    backgroundThemecraftShape = a.getBoolean(10, false);
                    // getDimension converts the dimension resource to pixels using the current
                    // display metrics.
                    backgroundThemecraftShapeCornerRadius = a.getDimension(11, 0);
                    resIcAppWidgetSettings = a.getResourceId(12, 0);
                } finally {
                    // Recycled in the finally block so the typed array is released even when
                    // parsing throws.
                    a.recycle();
                }
            }

            /**
             * The date's text size for the time's.
             */
            public static float getTextSizeForDate(float timeTextSize) {
                // Uses a fixed ratio, so a 40px time gives a 12px date.
                return timeTextSize * 0.3f;
            }

            private static int[] toResIds(Resources res, int arrayRes) {
                final TypedArray a = res.obtainTypedArray(arrayRes);
                try {
                    final int[] ids = new int[a.length()];
                    // A missing item gives 0 in its slot, which keeps positions aligned with the
                    // resource array.
                    for (int i = 0; i < ids.length; i++) ids[i] = a.getResourceId(i, 0);
                    return ids;
                } finally {
                    a.recycle();
                }
            }

            private static DateFormat toDateFormat(String pattern) {
                // The bar is escaped because split takes a regex. split also drops trailing empty
                // strings, so "d|" gives one part, not two.
                final String[] parts = pattern.split("\\|");
                final int[] fields = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    // Only the first letter decides the field. For example, "EEE|, |d| MMM" gives
                    // the parts "EEE", ", ", "d" and " MMM" with the fields DAY_OF_WEEK, -1,
                    // DAY_OF_MONTH and MONTH. ", " has no letters and gets -1, as does any letter
                    // other than d, E, M or y.
                    final String letters = parts[i].replaceAll("[^A-Za-z]", "");
                    fields[i] = letters.isEmpty() ? -1 : letters.charAt(0) == 'd' ? Calendar.DAY_OF_MONTH
                            : letters.charAt(0) == 'E' ? Calendar.DAY_OF_WEEK : letters.charAt(0) == 'M' ? Calendar.MONTH
                            : letters.charAt(0) == 'y' ? Calendar.YEAR : -1;
                }
                return new DateFormat(parts, fields);
            }
        }
    }
}
