/*
 * Picks the light or dark theme from the shared app-theme setting before each activity builds
 * itself. Subclasses may override either theme getter.
 */
package com.pririrex.piptec;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pririrex.libs.commons.utils.CommonSettings;

import bratania.android.underdogs.StyleRes;

/**
 * The app's activities: light or dark theme by {@link CommonSettings#getAppTheme}.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so the theme is in place when the window and its views
        // are created.
        setTheme(CommonSettings.getAppTheme(this) == 0 ? getThemeLight() : getThemeDark());
        super.onCreate(savedInstanceState);
    }

    @StyleRes
    protected int getThemeLight() {
        return R.style.AppTheme;
    }

    @StyleRes
    protected int getThemeDark() {
        return R.style.AppTheme_Dark;
    }
}
