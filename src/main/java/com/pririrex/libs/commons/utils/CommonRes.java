package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.graphics.Typeface;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.StringRes;

/**
 * Resource helpers.
 */
public final class CommonRes {

    private CommonRes() {
    }

    /**
     * The font in the assets at the path the string resource holds.
     */
    @NonNull
    public static Typeface loadTypeface(@NonNull Context context, @StringRes int assetPath) {
        return Typeface.createFromAsset(context.getAssets(), context.getString(assetPath));
    }
}
