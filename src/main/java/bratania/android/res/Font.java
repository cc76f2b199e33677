package bratania.android.res;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import bratania.android.underdogs.ArrayRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.StyleRes;

import java.io.Serializable;

/**
 * A font presentation.
 *
 * @param <Data> type of data.
 */
public class Font<Data> implements Parcelable {

    /**
     * Styles are aligned with {@link android.graphics.Typeface#NORMAL}, etc.
     */
    public static final int STYLE_NORMAL = Typeface.NORMAL;
    /**
     * Style values are bit flags, so BOLD and ITALIC can be combined in one int and tested
     * separately by toTypefaceStyle().
     */
    public static final int STYLE_BOLD = Typeface.BOLD;
    public static final int STYLE_ITALIC = Typeface.ITALIC;

    @NonNull
    public final Uri uri;
    @Nullable
    public final String displayName;
    /**
     * Shift offsets are kept as raw floats and are not converted between units here; callers
     * decide what unit they mean.
     */
    public final float dx;
    public final float dy;
    public final float paddingLeft;
    public final float paddingTop;
    public final float paddingRight;
    public final float paddingBottom;
    public final int style;
    @Nullable
    public final Data data;

    /**
     * Built lazily on the first call to getTypeface() and cached, so the font file or asset is
     * loaded only once per instance. It is not written to the parcel and is rebuilt after
     * unparceling.
     */
    private Typeface typeface;

    /**
     * @param uri         the {@code Font}'s <code>URI</code>.
     * @param displayName the font's display name.
     * @param dx          TextView's canvas shift X.
     * @param dy          TextView's canvas shift Y.
     * @param paddingLeft TextView's padding left (in gravity-respect context).
     * @param paddingTop  TextView's padding top (in gravity-respect context).
     * @param paddingRight TextView's padding right (in gravity-respect context).
     * @param paddingBottom TextView's padding bottom (in gravity-respect context).
     * @param style TextView's font style.
     * @param data        the optional data you want to store.
     */
    public Font(@NonNull Uri uri,
                 @Nullable String displayName,
                 float dx, float dy,
                 float paddingLeft, float paddingTop,
                 float paddingRight, float paddingBottom,
                 int style,
                 @Nullable Data data) {
        this.uri = uri;
        this.displayName = displayName;
        this.dx = dx;
        this.dy = dy;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.style = style;
        this.data = data;
    }

    /**
     * Reads fields in exactly the order writeToParcel() writes them. Reordering, adding or
     * removing a field on one side only will misalign every value that follows it.
     */
    public Font(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        displayName = in.readString();
        dx = in.readFloat();
        dy = in.readFloat();
        paddingLeft = in.readFloat();
        paddingTop = in.readFloat();
        paddingRight = in.readFloat();
        paddingBottom = in.readFloat();
        style = in.readInt();
        // A type tag written before the data decides how to read it back. Any unrecognised tag,
        // including TYPE_UNKNOWN, yields null data.
        switch (in.readInt()) {
            case DataParser.TYPE_PARCELABLE:
                // Font's own class loader is the app's, so app-defined Parcelable data classes
                // are found.
                data = in.readParcelable(Font.class.getClassLoader());
                break;
            case DataParser.TYPE_SERIALIZABLE:
                //noinspection unchecked
                data = (Data) in.readSerializable();
                break;
            default:
                data = null;
                break;
        }
    }

    /**
     * Parses a TypedArray as an array of {@code Font}.
     *
     * @param context         to access resources.
     * @param typedArrayResId the TypedArray's resource id.
     * @return an array of {@code Font}s.
     */
    @NonNull
    public static <Data> Font<Data>[] fromArray(@NonNull Context context, @ArrayRes int typedArrayResId) {
        return fromArray(context, typedArrayResId, null);
    }

    /**
     * Parses a TypedArray as an array of {@code Font}.
     *
     * @param context         to access resources.
     * @param typedArrayResId the TypedArray's resource id.
     * @param parser          to parse your data.
     * @return an array of {@code Font}s.
     */
    @NonNull
    public static <Data> Font<Data>[] fromArray(@NonNull Context context,
                                                @ArrayRes int typedArrayResId,
                                                @Nullable DataParser<Data> parser) {
        // Each array entry is expected to be a style resource id. An entry with no resource id
        // gives 0, which is then passed on to fromStyle().
        final TypedArray styles = context.getResources().obtainTypedArray(typedArrayResId);
        try {
            // A raw array is used because Java cannot create a generic array of Font<Data>. The
            // result has one element per typed array entry and is empty for an empty array.
            final Font[] result = new Font[styles.length()];
            for (int i = 0; i < result.length; i++)
                result[i] = Font.fromStyle(context, styles.getResourceId(i, 0), parser);
            return result;
        } finally {
            styles.recycle();
        }
    }

    /**
     * Creates a {@code Font} object from a style resource.
     *
     * @param context       to access resources.
     * @param styleResource the style's resource id.
     * @return a {@code Font} object.
     * @see #fromStyle(android.content.Context, int, DataParser)
     */
    @NonNull
    public static <Data> Font<Data> fromStyle(@NonNull Context context,
                                              @StyleRes int styleResource) {
        return fromStyle(context, styleResource, null);
    }

    /**
     * Creates a {@code Font} object from a style resource.
     *
     * @param context       to access resources.
     * @param styleResource the style's resource id.
     * @param dataParser    the {@link DataParser data parser} to implement how to parse your data.
     * @return a {@code Font} object.
     * @see #fromStyle(android.content.Context, int)
     */
    @NonNull
    public static <Data> Font<Data> fromStyle(@NonNull Context context,
                                              @StyleRes int styleResource,
                                              @Nullable DataParser<Data> dataParser) {
        // Attribute indices used below are positions in the R.styleable.Res_f869b0ab_Font array,
        // not attribute ids.
        final TypedArray a = context.obtainStyledAttributes(styleResource, R.styleable.Res_f869b0ab_Font);
        try {
            // Missing float attributes default to 0 and a missing style defaults to STYLE_NORMAL.
            // The uri attribute has no default, so a style without it gives null to Uri.parse().
            return new Font<>(
                    Uri.parse(a.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__uri)),
                    a.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__display_name),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dx, 0f),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dy, 0f),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_left, 0f),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_top, 0f),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_right, 0f),
                    a.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_bottom, 0f),
                    a.getInteger(R.styleable.Res_f869b0ab_Font_res_f869b0ab__font__style, STYLE_NORMAL),
                    dataParser != null ? dataParser.parseStyle(context, styleResource) : null);
        } finally {
            // The array is recycled after the Font is built, so every value has to be read from it
            // first.
            a.recycle();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     * <p>Returns {@code true} if and only if the {@code Font}s' URIs are equal.</p>
     */
    @Override
    public boolean equals(Object obj) {
        // Identity is the URI alone: two Fonts with different names, offsets or data still compare
        // equal when their URIs match.
        return obj instanceof Font ? uri.equals(((Font) obj).uri) : false;
    }

    /**
     * {@inheritDoc}
     * <p>The URI's hash code, in step with {@link #equals(Object)}.</p>
     */
    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @NonNull
    public Typeface getTypeface(@NonNull Context context) {
        // The first call picks the loader from the URI scheme. A "file" URI is loaded from its
        // path, and any other URI string is treated as an asset path inside the given context.
        if (typeface == null) {
            if ("file".equals(uri.getScheme()))
                typeface = Typeface.createFromFile(uri.getPath());
            else
                //noinspection ConstantConditions
                typeface = Typeface.createFromAsset(context.getAssets(), uri.toString());
        }
        return typeface;
    }

    /**
     * {@inheritDoc}
     * <p>Returns font display name, which might be {@code null}.</p>
     */
    @Nullable
    @Override
    public String toString() {
        // Returns null when there is no display name, so callers that concatenate or display it
        // must handle null.
        return displayName;
    }

    /**
     * Converts this {@code Font}'s {@link #style} as {@link android.graphics.Typeface}'s style.
     *
     * @return {@link android.graphics.Typeface}'s style.
     * @see android.graphics.Typeface#NORMAL
     * @see android.graphics.Typeface#BOLD
     * @see android.graphics.Typeface#ITALIC
     * @see android.graphics.Typeface#BOLD_ITALIC
     */
    public int toTypefaceStyle() {
        // Only the bold and italic bits are inspected and other bits are ignored. For example,
        // style 3 (BOLD | ITALIC) maps to BOLD_ITALIC.
        final boolean isBold = (style & STYLE_BOLD) == STYLE_BOLD;
        final boolean isItalic = (style & STYLE_ITALIC) == STYLE_ITALIC;
        if (isBold && isItalic) {
            return Typeface.BOLD_ITALIC;
        } else if (isBold) {
            return Typeface.BOLD;
        } else if (isItalic) {
            return Typeface.ITALIC;
        } else {
            return Typeface.NORMAL;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in Font(Parcel), so keep the two in step.
        dest.writeParcelable(uri, flags);
        dest.writeString(displayName);
        dest.writeFloat(dx);
        dest.writeFloat(dy);
        dest.writeFloat(paddingLeft);
        dest.writeFloat(paddingTop);
        dest.writeFloat(paddingRight);
        dest.writeFloat(paddingBottom);
        dest.writeInt(style);
        // Parcelable is checked before Serializable, so data implementing both is written as
        // Parcelable. Data that is neither, and null data, is written only as TYPE_UNKNOWN, so it
        // is lost after a round trip.
        if (data instanceof Parcelable) {
            dest.writeInt(DataParser.TYPE_PARCELABLE);
            dest.writeParcelable((Parcelable) data, flags);
        } else if (data instanceof Serializable) {
            dest.writeInt(DataParser.TYPE_SERIALIZABLE);
            dest.writeSerializable((Serializable) data);
        } else
            dest.writeInt(DataParser.TYPE_UNKNOWN);
    }

    /**
     * Implements how to parse your data.
     */
    public interface DataParser<Data> {

        /**
         * Data type is unknown.
         */
        int TYPE_UNKNOWN = 0x00000000;
        /**
         * Data must be {@link android.os.Parcelable} for it to be transferable between processes.
         */
        int TYPE_PARCELABLE = 0x00000001;
        /**
         * Data must be {@link java.io.Serializable} for it to be transferable between processes.
         */
        int TYPE_SERIALIZABLE = 0x00000002;

        /**
         * Parses data from style resource.
         *
         * @param context       to access resources.
         * @param styleResource the style resource.
         * @return an instance of your data type (this can be {@code null}).
         */
        @Nullable
        Data parseStyle(@NonNull Context context, @StyleRes int styleResource);
    }

    /**
     * Use this creator to create a {@code Font} object from this {@code Font}'s parcelable.
     * <p>Data is only kept if it is {@link android.os.Parcelable} or
     * {@link java.io.Serializable}.</p>
     */
    @SuppressWarnings("unchecked")
    public static final Creator<Font> CREATOR = new Creator<Font>() {

        @Override
        public Font createFromParcel(Parcel source) {
            // Goes through Font(Parcel), which expects the exact layout that writeToParcel()
            // produces.
            return new Font(source);
        }

        @Override
        public Font[] newArray(int size) {
            return new Font[size];
        }
    };

}
