package bratania.android.res;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import bratania.android.underdogs.AnyRes;
import bratania.android.underdogs.AttrRes;
import bratania.android.underdogs.BoolRes;
import bratania.android.underdogs.ColorInt;
import bratania.android.underdogs.ColorRes;
import bratania.android.underdogs.DrawableRes;
import bratania.android.underdogs.IntegerRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.RawRes;
import bratania.android.underdogs.StringRes;
import bratania.android.underdogs.XmlRes;

/**
 * Resource utilities.
 */
public final class Ru {

    /**
     * Constants for constructing Android resource URI.
     *
     * @see #getResIdUri(Context, int)
     */
    public static final char URI_PATH_SEPARATOR = '/';
    /**
     * Android asset constant.
     * <p>
     * Used by:
     * <ul>
     * <li>{@link #getAssetUri(Context, String)}.</li>
     * </ul>
     * </p>
     */
    public static final String ANDROID_ASSET = "android_asset";
    /**
     * Android file constant for constructing Android resource URI.
     *
     * @see #getAssetUri(Context, String)
     */
    public static final char ASSET_PATH_SEPARATOR = '/';
    /**
     * Android resource folder name constants.
     */
    public static final String DIR_ANIM = "anim";
    /**
     * Android resource folder name constants.
     */
    public static final String DIR_ANIMATOR = "animator";
    /**
     * Android resource folder name constants.
     */
    public static final String DIR_COLOR = "color";
    /**
     * Android resource folder name constants.
     */
    public static final String DIR_DRAWABLE = "drawable";
    /**
     * Android resource folder name constants.
     */
    public static final String DIR_INTERPOLATOR = "interpolator";
    /**
     * Android resource folder name constants.
     */
    public static final String DIR_LAYOUT = "layout";
    /**
     * Android resource folder name constants.
     */
    public static final String DIR_MENU = "menu";
    /**
     * Android resource folder name constants.
     */
    public static final String DIR_MIPMAP = "mipmap";
    /**
     * Android resource folder name constants.
     */
    public static final String DIR_RAW = "raw";
    /**
     * Android resource folder name constants.
     */
    public static final String DIR_TRANSITION = "transition";
    /**
     * Android resource folder name constants.
     */
    public static final String DIR_VALUES = "values";
    /**
     * Android resource folder name constants.
     */
    public static final String DIR_XML = "xml";

    private Ru() {
    }//hide constructor

    /**
     * Applies <code>dip</code> dimension to <code>px</code>.
     *
     * @param context to access resources.
     * @param dip     dimension in <code>dp</code>.
     * @return dimension in <code>px</code>.
     */
    public static float applyDimensionDip(@NonNull Context context, float dip) {
        return applyDimensionDip(context.getResources(), dip);
    }

    /**
     * Applies <code>dip</code> dimension to <code>px</code>.
     *
     * @param resources to access resources.
     * @param dip       dimension in <code>dp</code>.
     * @return dimension in <code>px</code>.
     */
    public static float applyDimensionDip(@NonNull Resources resources, float dip) {
        return applyDimensionDip(resources.getDisplayMetrics(), dip);
    }

    /**
     * Applies <code>dip</code> dimension to <code>px</code>.
     *
     * @param metrics to access resources.
     * @param dip     dimension in <code>dp</code>.
     * @return dimension in <code>px</code>.
     */
    public static float applyDimensionDip(@NonNull DisplayMetrics metrics, float dip) {
        // dp values scale with screen density only. For example, 16 dp at a density of 2.0 gives
        // 32 px.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    /**
     * Applies <code>sp</code> dimension to <code>px</code>.
     *
     * @param context to access resources.
     * @param sp      dimension in <code>sp</code>.
     * @return dimension in <code>px</code>.
     */
    public static float applyDimensionSp(@NonNull Context context, float sp) {
        return applyDimensionSp(context.getResources(), sp);
    }

    /**
     * Applies <code>sp</code> dimension to <code>px</code>.
     *
     * @param resources to access resources.
     * @param sp        dimension in <code>sp</code>.
     * @return dimension in <code>px</code>.
     */
    public static float applyDimensionSp(@NonNull Resources resources, float sp) {
        return applyDimensionSp(resources.getDisplayMetrics(), sp);
    }

    /**
     * Applies <code>sp</code> dimension to <code>px</code>.
     *
     * @param metrics to access resources.
     * @param sp      dimension in <code>sp</code>.
     * @return dimension in <code>px</code>.
     */
    public static float applyDimensionSp(@NonNull DisplayMetrics metrics, float sp) {
        // Unlike dp, sp values also follow the user's font scale, because they are multiplied by
        // the scaled density.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

    /**
     * Gets {@link android.text.Spanned} from a HTML string.
     * <p>
     * This method will call either {@link Html#fromHtml(String)} (for platforms under API level 24) or
     * {@link Html#fromHtml(String, int)} (equal or above API level 24).
     * </p>
     *
     * @param context  to access resources.
     * @param resource the HTML string resource.
     * @return a {@link android.text.Spanned}.
     */
    @NonNull
    public static Spanned fromHtml(@NonNull Context context, @StringRes int resource) {
        return fromHtml(context.getString(resource));
    }

    /**
     * Gets {@link android.text.Spanned} from a HTML string.
     * <p>
     * This method will call either {@link Html#fromHtml(String, int)} (equal or above API level 24) or
     * {@link Html#fromHtml(String)} (for platforms under API level 24).
     * </p>
     *
     * @param context    to access resources.
     * @param resource   the HTML string resource.
     * @param formatArgs to format HTML string.
     * @return a {@link android.text.Spanned}.
     */
    @NonNull
    public static Spanned fromHtml(@NonNull Context context, @StringRes int resource, @NonNull Object... formatArgs) {
        return fromHtml(context.getString(resource, formatArgs));
    }

    /**
     * Gets {@link android.text.Spanned} from a HTML string.
     * <p>
     * This method will call either {@link Html#fromHtml(String, int)} (equal or above API level 24) or
     * {@link Html#fromHtml(String)} (for platforms under API level 24).
     * </p>
     *
     * @param source the HTML string.
     * @return a {@link android.text.Spanned}.
     */
    @NonNull
    public static Spanned fromHtml(@NonNull String source) {
        // API level 24 added flag-based HTML parsing, so it is used with FROM_HTML_MODE_LEGACY. Older
        // levels use the single-argument Html.fromHtml().
        if (Build.VERSION.SDK_INT >= 24)
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(source);
    }

    /**
     * Gets URI of a file that is in Android's assets folder.
     *
     * @param context to access resources, or create object.
     * @param file    the file (this is <code>name</code>, not <code>path</code>).
     * @return {@link Uri} of the file.
     * @see #ANDROID_ASSET
     */
    @NonNull
    public static Uri getAssetUri(@NonNull @SuppressWarnings("unused") Context context,
                                  @NonNull String file) {
        return Uri.parse("file:///" + ANDROID_ASSET + ASSET_PATH_SEPARATOR + file);
    }

    /**
     * Gets color associated with an attribute.
     *
     * @param context    to access resources.
     * @param attribute  the color attribute.
     * @param errorColor default color if there is an error, or if the attribute doesn't exist.
     * @return the color associated with the attribute.
     */
    @ColorInt
    public static int getAttrColor(@NonNull Context context, @AttrRes int attribute,
                                   @ColorInt int errorColor) {
        // This holds a resource id, not a color. It is 0 when the attribute cannot be resolved, or
        // when it resolves to a literal value rather than to a resource.
        final int color = resolveResourceId(context, attribute);
        // A zero id cannot be looked up, so the fallback color is returned instead of calling
        // getColor().
        if (color == 0)
            return errorColor;
        return getColor(context, color);
    }

    /**
     * Gets drawable associated with an attribute.
     *
     * @param context   to access resources.
     * @param attribute the drawable attribute.
     * @return the drawable associated with the attribute.
     */
    @Nullable
    public static Drawable getAttrDrawable(@NonNull Context context, @AttrRes int attribute) {
        // A default of 0 means no fallback drawable, so an unresolved attribute gives null.
        return getAttrDrawable(context, attribute, 0);
    }//getAttrDrawable()

    /**
     * Gets drawable associated with an attribute.
     *
     * @param context        to access resources.
     * @param attribute      the drawable attribute.
     * @param defDrawableRes default drawable's resource id to be used in case the attribute is not defined.
     * @return the drawable associated with the attribute.
     */
    @Nullable
    public static Drawable
    getAttrDrawable(@NonNull Context context,
                    @AttrRes int attribute,
                    @DrawableRes int defDrawableRes) {
        final int drawableRes
                = resolveResourceId(context, attribute, defDrawableRes);
        // A zero id means neither the attribute nor the default gave a drawable.
        if (drawableRes == 0)
            return null;
        return getDrawable(context, drawableRes);
    }//getAttrDrawable()

    /**
     * Gets color.
     *
     * @param context  to access resources.
     * @param colorRes the color resource.
     * @return color's value.
     */
    @ColorInt
    public static int getColor(@NonNull Context context, @ColorRes int colorRes) {
        return context.getColor(colorRes);
    }

    /**
     * Gets Drawable.
     *
     * @param context  to access resources.
     * @param drawable the drawable resource.
     * @return <code>Drawable</code> refer to the resource, or <code>null</code>.
     */
    @Nullable
    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int drawable) {
        return context.getDrawable(drawable);
    }

    /**
     * Gets URI of a resource. The URI has following pattern:
     * <p>
     * <code>android.resource://<i>package_name</i>/<i>resource_id</i></code>
     * </p>
     *
     * @param context         to access resources, or create object.
     * @param drawableRawXmlId the resource's id.
     * @return {@link Uri} of the resource.
     * @see #URI_PATH_SEPARATOR
     */
    @NonNull
    public static Uri getResIdUri(@NonNull Context context, @DrawableRes @RawRes @XmlRes int drawableRawXmlId) {
        // Built from the numeric id, so the URI stays valid when resources are renamed but changes
        // whenever ids are regenerated.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(Integer.toString(drawableRawXmlId))
                .build();
    }

    /**
     * Gets URI of a resource. The URI has following pattern:
     * <p>
     * <code>android.resource://<i>package_name</i>/<i>resource_name</i></code>
     * </p>
     * <p>
     * This method is more readable but less maintainable than {@link #getResIdUri(Context, int)}. This uses resource
     * name instead of resource id. You should remember to update (or at least review) the URI when resources are
     * modified.
     * </p>
     *
     * @param context         to access resources, or create object.
     * @param drawableRawXmlId the resource's id.
     * @return {@link Uri} of the resource.
     * @see #URI_PATH_SEPARATOR
     */
    @NonNull
    public static Uri getResNameUri(@NonNull Context context, @DrawableRes @RawRes @XmlRes int drawableRawXmlId) {
        // getResourceName() returns "package:type/entry". Replacing ':' with '/' turns that into
        // "package/type/entry" for the URI path.
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getResources().getResourceName(drawableRawXmlId).replace(':', '/'));
    }

    /**
     * Checks if app has specific permissions.
     * <p>
     * This method uses {@link android.content.Context#checkCallingOrSelfPermission(String)} of context.
     * </p>
     *
     * @param permissions permissions to be checked.
     * @return if all permissions are granted.
     */
    public static boolean hasPermissions(@NonNull Context context, @NonNull String... permissions) {
        // Stops at the first denied permission. With no permissions given, the loop does not run
        // and the result is true.
        for (String permission : permissions) {
            // Only an explicit PERMISSION_DENIED counts as a refusal; every other result is
            // treated as granted.
            if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED)
                return false;
        }
        return true;
    }

    /**
     * Extracts colors from {@link TypedArray typed array} and resolves it from theme.
     *
     * @param context      to access resources.
     * @param typedArray   the TypedArray.
     * @param index        the index to be read.
     * @param defaultColor default color if the value is not defined.
     * @return the color value.
     * @see TypedArray#getColor(int, int)
     */
    @ColorInt
    public static int resolveColor(@NonNull Context context,
                                   @NonNull TypedArray typedArray,
                                   int index,
                                   @ColorInt int defaultColor) {
        final TypedValue value = typedArray.peekValue(index);
        // A null value means the index has no value in the typed array, so the default color is
        // used.
        if (value == null)
            return defaultColor;
        // Only theme attribute references, such as ?attr values, need resolving through the theme.
        // Literal colors and color resources are read directly.
        if (value.type != TypedValue.TYPE_ATTRIBUTE)
            return typedArray.getColor(index, defaultColor);
        final TypedValue resolvedValue = new TypedValue();
        // For a TYPE_ATTRIBUTE value, data holds the attribute id. Passing true follows
        // references, so resolvedValue.data holds the final value.
        if (context.getTheme().resolveAttribute(value.data, resolvedValue, true))
            return resolvedValue.data;
        return defaultColor;
    }

    /**
     * Gets resource id from an attribute.
     *
     * @param context      to access resources.
     * @param resourceAttr the resource attribute.
     * @return the resource id (<code>0</code> if the attribute doesn't exist, or there is any error).
     */
    @AnyRes
    public static int resolveResourceId(@NonNull Context context, @AttrRes int resourceAttr) {
        return resolveResourceId(context, resourceAttr, 0);
    }//resolveResourceId()

    /**
     * Gets resource id from an attribute.
     *
     * @param context            to access resources.
     * @param resourceAttr       the resource attribute.
     * @param defaultResourceRes default resource's resource id to be used in case the attribute is not defined.
     * @return the resource id.
     */
    @AnyRes
    public static int resolveResourceId(@NonNull Context context,
                                        @AttrRes int resourceAttr,
                                        @AnyRes int defaultResourceRes) {
        final TypedValue typedValue = new TypedValue();
        // Passing true follows references to their final value. The resourceId is 0 when that
        // value is a literal rather than a resource, so callers cannot tell it apart from a failed
        // lookup.
        if (context.getTheme().resolveAttribute(resourceAttr, typedValue, true))
            return typedValue.resourceId;
        // Used only when the theme does not define the attribute at all.
        return defaultResourceRes;
    }//resolveResourceId()

    /**
     * Checks if 2 boolean resources have the same value. This method assumes that if 2 given resource ids are valid,
     * they are boolean resources, not checks this.
     *
     * @param context   to access resources.
     * @param boolRes1  the first boolean resource.
     * @param boolRes2  tye second boolean resource.
     * @return <code>true</code> if and only if the first boolean is the same as the second boolean.
     */
    public static boolean sameBool(@NonNull Context context, @BoolRes int boolRes1, @BoolRes int boolRes2) {
        return sameBool(context.getResources(), boolRes1, boolRes2);
    }

    /**
     * Checks if 2 boolean resources have the same value. This method assumes that if 2 given resource ids are valid,
     * they are boolean resources, not checks this.
     *
     * @param resources to access resources.
     * @param boolRes1  the first boolean resource.
     * @param boolRes2  tye second boolean resource.
     * @return <code>true</code> if and only if the first boolean is the same as the second boolean.
     */
    public static boolean sameBool(@NonNull Resources resources, @BoolRes int boolRes1, @BoolRes int boolRes2) {
        // Each id must name an existing boolean resource. A missing or mistyped id makes
        // getBoolean() throw instead of returning false.
        return resources.getBoolean(boolRes1) == resources.getBoolean(boolRes2);
    }

    /**
     * Checks if 2 int resources have the same value. This method assumes that if 2 given resource ids are valid, they
     * are int resources, not checks this.
     *
     * @param context   to access resources.
     * @param intRes1   the first int resources.
     * @param intRes2   the second int resources.
     * @return <code>true</code> if and only if the first int value is the same as the second.
     */
    public static boolean sameInt(@NonNull Context context, @IntegerRes int intRes1, @IntegerRes int intRes2) {
        return sameInt(context.getResources(), intRes1, intRes2);
    }

    /**
     * Checks if 2 int resources have the same value. This method assumes that if 2 given resource ids are valid, they
     * are int resources, not checks this.
     *
     * @param resources to access resources.
     * @param intRes1   the first int resources.
     * @param intRes2   the second int resources.
     * @return <code>true</code> if and only if the first int value is the same as the second.
     */
    public static boolean sameInt(@NonNull Resources resources, @IntegerRes int intRes1, @IntegerRes int intRes2) {
        // Each id must name an existing integer resource. A missing or mistyped id makes
        // getInteger() throw instead of returning false.
        return resources.getInteger(intRes1) == resources.getInteger(intRes2);
    }

}
