/*
 * Shows a dialog-themed screen with a close button, an HTML changelog read from the app's assets
 * in a transparent WebView, and an icon grid for group id 0. Both fragments are added in one
 * transaction, and only on first creation. On recreation the fragment manager restores them, so
 * adding them again would create duplicates.
 */
package com.pririrex.piptec;

import android.content.ContentResolver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StyleRes;
import android.view.View;

import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.fragment.IconsGrid;

import bratania.android.fad7.fragments.WebViewFragment;

public class ChangeLogActivity extends BaseActivity {

    private final View.OnClickListener commandButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the close button's id is handled; clicks from any other view reach no case and
            // are ignored.
            switch (v.getId()) {
                case R.id.button__close:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__change_log);
        findViewById(R.id.button__close).setOnClickListener(commandButtonsOnClickListener);

        if (savedInstanceState == null) {
            Uri changelogUri;
            // Builds a file-scheme URI with the path android_asset/changelog_light.html when
            // CommonSettings.getAppTheme returns 0, and android_asset/changelog_dark.html for any
            // other value.
            changelogUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_FILE)
                    .appendPath("android_asset")
                    .appendPath((CommonSettings.getAppTheme(this)
                            == 0) //
                            ? "changelog_light.html" //
                            : "changelog_dark.html")
                    .build();

            WebViewFragment webViewFragment = new ChangeLogFragment().setTarget(changelogUri);

            IconsGrid iconsGridFragment = new IconsGrid().setGroupId(0);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment__change_log, webViewFragment)//
                    .add(R.id.fragment__new_icons, iconsGridFragment)//
                    .commit();
        }

    }

    /**
     * The light and dark theme overrides both return dialog styles, one for each variant.
     */
    @Override
    @StyleRes
    protected int getThemeLight() {
        return R.style.AppTheme_Dialog_Light;
    }

    @Override
    @StyleRes
    protected int getThemeDark() {
        return R.style.AppTheme_Dialog_Dark;
    }

    /**
     * Clearing the WebView background lets the page draw over the activity's dialog background
     * instead of an opaque WebView fill.
     */
    public static class ChangeLogFragment extends WebViewFragment {
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            getWebView().setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
