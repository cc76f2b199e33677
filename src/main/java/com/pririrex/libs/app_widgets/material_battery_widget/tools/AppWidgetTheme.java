package com.pririrex.libs.app_widgets.material_battery_widget.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;

import com.pririrex.libs.app_widgets.material_battery_widget.R;

import bratania.android.underdogs.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * A battery widget's look. Each widget provider names its theme, an array in resources, in the
 * meta-data {@link #METADATA_THEME} of its receiver; the array's items are, in order: style (0 circle,
 * 1..3 rectangles, 4 custom circle, 5 custom rectangle), base colour, asset font (or null),
 * background, border, text, background colour range, background padding ratio, border and progress
 * padding ratio, background shadow colour, font dx, font dy, % sign gravity, text stroke ratio, top
 * cap width and height ratios, custom background, progress, progress start and end drawables,
 * settings icon.
 */
public class AppWidgetTheme {

    public static final String METADATA_THEME = "mbw_31f102d8__theme";

    /**
     * One theme per provider, read once and kept for the life of the process; only getInstance
     * touches this map, under its lock.
     */
    private static final Map<ComponentName, AppWidgetTheme> THEMES = new HashMap<>();

    public final int appWidgetStyle;
    public final int baseColor;
    public final String assetFont;
    public final boolean hasBackground;
    public final boolean hasBorder;
    public final boolean hasText;
    public final boolean supportRangeOfBackgroundColors;
    public final float backgroundPaddingRatio;
    public final float borderAndProgressPaddingRatio;
    public final int backgroundShadowColor;
    public final float fontDx;
    public final float fontDy;
    public final int percentSymbolVerticalGravity;
    public final float textStrokeRatio;
    public final float topCapWidthRatio;
    public final float topCapHeightRatio;
    public final int customBackgroundDrawableId;
    public final int customProgressDrawableId;
    public final int customProgressStartDrawableId;
    public final int customProgressEndDrawableId;
    public final int resIcAppWidgetSettings;

    private AppWidgetTheme(Context context, int themeArrayRes) {
        // The item indexes below must follow the order given in the class comment; an item the
        // array lacks reads as the default passed here.
        final TypedArray a = context.getResources().obtainTypedArray(themeArrayRes);
        try {
            appWidgetStyle = a.getInt(0, 0);
            baseColor = a.getColor(1, 0);
            assetFont = a.getString(2);
            hasBackground = a.getBoolean(3, false);
            hasBorder = a.getBoolean(4, false);
            hasText = a.getBoolean(5, false);
            supportRangeOfBackgroundColors = a.getBoolean(6, false);
            backgroundPaddingRatio = a.getFloat(7, 0);
            borderAndProgressPaddingRatio = a.getFloat(8, 0);
            backgroundShadowColor = a.getColor(9, 0);
            fontDx = a.getFloat(10, 0);
            fontDy = a.getFloat(11, 0);
            percentSymbolVerticalGravity = a.getInt(12, 0);
            textStrokeRatio = a.getFloat(13, 0);
            topCapWidthRatio = a.getFloat(14, 0);
            topCapHeightRatio = a.getFloat(15, 0);
            customBackgroundDrawableId = a.getResourceId(16, 0);
            customProgressDrawableId = a.getResourceId(17, 0);
            customProgressStartDrawableId = a.getResourceId(18, 0);
            customProgressEndDrawableId = a.getResourceId(19, 0);
            resIcAppWidgetSettings = a.getResourceId(20, 0);
        } finally {
            // Recycled in finally, so the array goes back even when a read throws.
            a.recycle();
        }
    }

    /**
     * The theme of the widgets of that provider (the circle theme if it names none).
     */
    @NonNull
    public static synchronized AppWidgetTheme getInstance(@NonNull Context context, @NonNull ComponentName provider) {
        // A provider's resources are read only on its first lookup; later calls return the same
        // object.
        AppWidgetTheme theme = THEMES.get(provider);
        if (theme == null) {
            int themeRes = R.array.mbw_31f102d8__theme_circle;
            try {
                final ActivityInfo info = context.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
                // metaData is null when the receiver declares no meta-data at all, and a missing
                // key keeps the circle theme.
                if (info.metaData != null) themeRes = info.metaData.getInt(METADATA_THEME, themeRes);
            } catch (PackageManager.NameNotFoundException e) {
                // not a declared provider: the default theme
            }
            // Cached even after a failed lookup, so an undeclared provider keeps the default theme
            // without asking the package manager again.
            theme = new AppWidgetTheme(context, themeRes);
            THEMES.put(provider, theme);
        }
        return theme;
    }
}
