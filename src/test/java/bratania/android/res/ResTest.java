/*
 * Robolectric tests for the res helpers. Font survives a Parcel round trip and maps its style bits
 * to Typeface styles, and Font.fromArray reads fonts from an array resource. Ru converts dip and
 * sp sizes, builds asset and resource URIs, and renders simple HTML as text.
 */
package bratania.android.res;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fontParcelRoundTripKeepsFieldsAndSerializableData() {
        // The constructor takes a URI, a name, six floats, the style bits, then the attached data.
        final Font<String> font = new Font<>(Uri.parse("fonts/a.ttf"), "A", 1f, 2f, 3f, 4f, 5f, 6f,
                Font.STYLE_BOLD | Font.STYLE_ITALIC, "data");
        final Parcel parcel = Parcel.obtain();
        font.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading; otherwise the read would start
        // past the written data.
        parcel.setDataPosition(0);
        final Font<?> copy = Font.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(font, copy);
        assertEquals("equal fonts, one hash", font.hashCode(), copy.hashCode());
        // toString gives the font's name.
        assertEquals("A", copy.toString());
        // The sixth float lands in paddingBottom.
        assertEquals(6f, copy.paddingBottom, 0f);
        assertEquals("data", copy.data);
        assertEquals(Typeface.BOLD_ITALIC, copy.toTypefaceStyle());
        // STYLE_BOLD alone maps to BOLD and no bits map to NORMAL; both bits together gave
        // BOLD_ITALIC above.
        assertEquals(Typeface.BOLD, new Font<>(font.uri, null, 0, 0, 0, 0, 0, 0, Font.STYLE_BOLD, null).toTypefaceStyle());
        assertEquals(Typeface.NORMAL, new Font<>(font.uri, null, 0, 0, 0, 0, 0, 0, 0, null).toTypefaceStyle());
    }

    @Test
    public void fontsFromStylesInAnArray() {
        // The array resource lists two font styles. The first has a URI under fonts/ and no style
        // bits; the second has a left padding of 0.05, dy 0 and bold.
        final Font<?>[] fonts = Font.fromArray(context, R.array.nw__digital_clock__fonts);
        assertEquals(2, fonts.length);
        assertEquals("Thin", fonts[0].toString());
        assertEquals(Uri.parse("fonts/dcaw_thin.ttf"), fonts[0].uri);
        assertEquals(Typeface.NORMAL, fonts[0].toTypefaceStyle());
        assertEquals(0.05f, fonts[1].paddingLeft, 1e-6);
        assertEquals(0f, fonts[1].dy, 0f);
        assertEquals(Typeface.BOLD, fonts[1].toTypefaceStyle());
        // Two calls for the same font give equal typefaces.
        assertEquals(fonts[1].getTypeface(context), fonts[1].getTypeface(context));
    }

    @Test
    public void ruDimensionsUrisAndHtml() {
        final DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2f;
        metrics.scaledDensity = 3f;
        // 10 dip times density 2 gives 20 px, and 10 sp times scaledDensity 3 gives 30 px.
        assertEquals(20f, Ru.applyDimensionDip(metrics, 10f), 0f);
        assertEquals(30f, Ru.applyDimensionSp(metrics, 10f), 0f);

        assertEquals("file:///android_asset/fonts/a.ttf", Ru.getAssetUri(context, "fonts/a.ttf").toString());
        // The id form puts the numeric resource id after the package; the name form below uses
        // type/entry instead.
        assertEquals("android.resource://com.pririrex.thegrid/" + R.dimen.fad7_f5f48ccd__padding_large,
                Ru.getResIdUri(context, R.dimen.fad7_f5f48ccd__padding_large).toString());
        assertEquals("android.resource://com.pririrex.thegrid/dimen/fad7_f5f48ccd__padding_large",
                Ru.getResNameUri(context, R.dimen.fad7_f5f48ccd__padding_large).toString());
        // Tags are dropped and only the text stays.
        assertEquals("bold text", Ru.fromHtml("<b>bold</b> text").toString());
    }
}
