package com.pririrex.libs.commons.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import bratania.android.res.Font;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Bitmap helpers.
 */
public final class Bitmaps {

    private Bitmaps() {
    }

    /**
     * Draws the text into a bitmap just big enough for it with the paint's typeface, size and colour.
     * The font's paddings and shifts (dx, dy) are fractions of the text size: a padding widens the
     * bitmap on its side, a shift moves the text.
     */
    @NonNull
    public static Bitmap drawText(@NonNull String text, @Nullable Font<?> font, @NonNull Paint paint) {
        final float size = paint.getTextSize();
        final Paint.FontMetrics metrics = paint.getFontMetrics();
        final float left = font != null ? font.paddingLeft * size : 0;
        final float top = font != null ? font.paddingTop * size : 0;
        final float right = font != null ? font.paddingRight * size : 0;
        final float bottom = font != null ? font.paddingBottom * size : 0;
        final int width = Math.max(1, (int) Math.ceil(left + paint.measureText(text) + right));
        // Ascent is negative, so descent minus ascent is the full line height. The minimum of 1
        // keeps empty text from asking for a zero-sized bitmap.
        final int height = Math.max(1, (int) Math.ceil(top + metrics.descent - metrics.ascent + bottom));

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The baseline sits at top minus ascent, so the highest glyph part starts at the top
        // padding before the shift is applied.
        new Canvas(bitmap).drawText(text, left + (font != null ? font.dx * size : 0),
                top - metrics.ascent + (font != null ? font.dy * size : 0), paint);
        return bitmap;
    }
}
