package bratania.android.res.intents;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.AttrRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.StringRes;
import bratania.android.underdogs.StyleRes;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class is provided for the sake of convenience. You can use it to build an {@linkplain Intent} to start an
 * {@linkplain Activity}, then start it. In addition, it provides method to build a {@linkplain PendingIntent} to start
 * an {@linkplain Activity} later.
 */
public class ActivityBuilder extends IntentBuilder {

    /**
     * The constructor.
     *
     * @param context
     *         context.
     * @param intent
     *         an existing intent. The builder will be built upon this.
     */
    public ActivityBuilder(@NonNull Context context, @NonNull Intent intent) {
        // Delegates to IntentBuilder, which holds this intent and context; every setter below
        // writes its extras into that same intent.
        super(context, intent);
    }// ActivityBuilder()

    /**
     * The constructor.
     *
     * @param context
     *         context.
     * @param activityClass
     *         the destination activity.
     */
    public ActivityBuilder(@NonNull Context context, @NonNull Class<? extends Activity> activityClass) {
        // The explicit component targets activityClass directly, so no intent resolution by action
        // or category is needed.
        this(context, new Intent(context, activityClass));
    }// ActivityBuilder()

    //
    // ~ Static fields/initializers ====================================================================================
    //

    private static final String CLASSNAME     = ActivityBuilder.class.getName();
    /**
     * {@code CharSequence} or string resource ID extra, use it to set the activity's title.
     */
    public static final  String EXTRA_TITLE   = CLASSNAME + ".TITLE";
    /**
     * {@code int} extra, use it to set the activity's theme.
     */
    @Param(dataTypes = int.class,
            type = Param.Type.INPUT)
    public static final  String EXTRA_THEME   = CLASSNAME + ".THEME";
    /**
     * {@code ArrayList<Integer>} extra, use it to set the activity's styles.
     */
    @Param(dataTypes = ArrayList.class,
            itemDataTypes = Integer.class,
            type = Param.Type.INPUT)
    public static final  String EXTRA_STYLES  = CLASSNAME + ".STYLES";
    /**
     * {@code ArrayList<Integer>} extra, use this extra to set activity's attributes for styles.
     */
    @Param(dataTypes = ArrayList.class,
            itemDataTypes = Integer.class,
            type = Param.Type.INPUT)
    public static final  String EXTRA_ATTR_STYLES
                                              = CLASSNAME + ".ATTR_STYLES";

    //
    // ~ Methods =======================================================================================================
    //

    /**
     * Adds attribute styles.
     *
     * @param attrStyles
     *         the attribute styles to be added. make sure that these values are positive.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     * @see #setAttrStyles(int...)
     * @see #insertAttrStyles(int, int...)
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T addAttrStyles(@NonNull @StyleRes int... attrStyles) {
        // Reads the list already stored in the intent so existing attribute styles are kept and
        // the new ones go after them.
        ArrayList<Integer> tmpAttrStyles = getIntent().getIntegerArrayListExtra(EXTRA_ATTR_STYLES);
        // An intent without this extra yields null, so start from an empty list in that case.
        if (tmpAttrStyles == null)
            tmpAttrStyles = new ArrayList<Integer>();

        for (int value : attrStyles)
            tmpAttrStyles.add(value);

        // Storing through setAttrStyles means an empty result removes the extra instead of leaving
        // an empty list behind.
        return setAttrStyles(tmpAttrStyles);
    }// addAttrStyles()

    /**
     * Adds styles.
     *
     * @param styles
     *         the styles to be added. make sure that these values are positive.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     * @see #setStyles(int...)
     * @see #insertStyles(int, int...)
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T addStyles(@NonNull @StyleRes int... styles) {
        // Reads the styles already stored so new ones are appended after them rather than
        // replacing them.
        ArrayList<Integer> tmpStyles = getIntent().getIntegerArrayListExtra(EXTRA_STYLES);
        // An intent without this extra yields null, so start from an empty list in that case.
        if (tmpStyles == null)
            tmpStyles = new ArrayList<Integer>();

        for (int value : styles)
            tmpStyles.add(value);

        // Storing through setStyles means an empty result removes the extra instead of leaving an
        // empty list behind.
        return setStyles(tmpStyles);
    }// addStyles()

    /**
     * Builds a {@link PendingIntent} to start an {@link Activity}.
     *
     * @param requestCode
     *         the request code.
     * @param flags
     *         flags.
     * @return the {@linkplain PendingIntent}. It never returns {@code null}.
     * @see PendingIntent#getActivity(Context, int, Intent, int)
     */
    @NonNull
    public PendingIntent buildPendingIntent(int requestCode, int flags) {
        // A null options bundle requests no activity options.
        return buildPendingIntent(requestCode, flags, null);
    }// buildPendingIntent()

    /**
     * Builds a {@link PendingIntent} to start an {@link Activity}.
     *
     * @param requestCode
     *         the request code.
     * @param flags
     *         flags.
     * @param options
     *         options.
     * @return the {@linkplain PendingIntent}. It never returns {@code null}.
     * @see PendingIntent#getActivity(Context, int, Intent, int, Bundle)
     */
    @NonNull
    public PendingIntent buildPendingIntent(int requestCode, int flags,
                                            @Api(level = 16,
                                                    required = false) @Nullable Bundle options) {
        // Delegates to IntentBuilder so the pending intent wraps the same intent that the setters
        // have been filling.
        return buildActivityPendingIntent(requestCode, flags, options);
    }// buildPendingIntent()

    /**
     * Inserts attribute styles.
     *
     * @param index
     *         index to insert.
     * @param attrStyles
     *         the attribute styles to be inserted. make sure that these values are positive.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     * @see #setAttrStyles(int...)
     * @see #addAttrStyles(int...)
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T insertAttrStyles(int index, @NonNull @StyleRes int... attrStyles) {
        // Reads the stored attribute styles so the inserted values land among the existing ones.
        ArrayList<Integer> tmpAttrStyles = getIntent().getIntegerArrayListExtra(EXTRA_ATTR_STYLES);
        if (tmpAttrStyles == null)
            tmpAttrStyles = new ArrayList<Integer>();

        // Incrementing index keeps the inserted values in their given order. For example,
        // inserting 7 and 8 at 1 into [1, 2] gives [1, 7, 8, 2]. ArrayList.add throws
        // IndexOutOfBoundsException when index is negative or larger than the current size.
        for (int value : attrStyles)
            tmpAttrStyles.add(index++, value);

        return setAttrStyles(tmpAttrStyles);
    }// insertAttrStyles()

    /**
     * Inserts styles.
     *
     * @param index
     *         index to insert.
     * @param styles
     *         the styles to be inserted. make sure that these values are positive.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     * @see #setStyles(int...)
     * @see #addStyles(int...)
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T insertStyles(int index, @NonNull @StyleRes int... styles) {
        // Reads the stored styles so the inserted values land among the existing ones.
        ArrayList<Integer> tmpStyles = getIntent().getIntegerArrayListExtra(EXTRA_STYLES);
        if (tmpStyles == null)
            tmpStyles = new ArrayList<Integer>();

        // Incrementing index keeps the inserted values in their given order. An index outside
        // 0..size makes ArrayList.add throw IndexOutOfBoundsException.
        for (int value : styles)
            tmpStyles.add(index++, value);

        return setStyles(tmpStyles);
    }// insertStyles()

    /**
     * Makes it a launcher (for a launcher of your app).
     *
     * @param <T>
     *         type of builder.
     * @return This builder to include the whole chain calling to a single line.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T makeLauncher() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the pair the platform uses for an app's launcher
        // entry.
        return (T) setAction(Intent.ACTION_MAIN).addCategories(Intent.CATEGORY_LAUNCHER);
    }// makeLauncher()

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK to the flags already set, which is needed when starting from a
     * context that is not an Activity.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T makeNewTask() {
        return (T) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }// makeNewTask()

    /**
     * Clears any existing task and starts the activity as the root of a new one. CLEAR_TASK only
     * takes effect together with NEW_TASK.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T makeRestartTask() {
        return (T) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }// makeRestartTask()

    /**
     * Sets attribute styles.
     *
     * @param attrStyles
     *         the attribute styles to set.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     * @see #setAttrStyles(ArrayList)
     * @see #addAttrStyles(int...)
     * @see #insertAttrStyles(int, int...)
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T setAttrStyles(@AttrRes @Nullable ArrayList<Integer> attrStyles) {
        // A null or empty list removes the extra, so readers never see an empty list. A non-empty
        // list is stored as the given instance.
        if (attrStyles != null && attrStyles.size() > 0)
            getIntent().putIntegerArrayListExtra(EXTRA_ATTR_STYLES, attrStyles);
        else getIntent().removeExtra(EXTRA_ATTR_STYLES);

        return (T) this;
    }// setAttrStyles()

    /**
     * Sets attribute styles.
     *
     * @param attrStyles
     *         the attribute styles to set.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     * @see #addAttrStyles(int...)
     * @see #insertAttrStyles(int, int...)
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T setAttrStyles(@AttrRes @Nullable Collection<Integer> attrStyles) {
        // An ArrayList, even an empty one, is passed through as is and the overload below removes
        // the extra when it is empty. Other collections are copied, and a null or empty one
        // becomes null.
        return setAttrStyles(attrStyles instanceof ArrayList<?> ? (ArrayList<Integer>) attrStyles
                : (attrStyles != null && attrStyles.size() > 0 ? new ArrayList<Integer>(attrStyles) : null));
    }// setAttrStyles()

    /**
     * Sets attribute styles.
     *
     * @param attrStyles
     *         the attribute styles to be added. make sure that these values are positive.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     * @see #addAttrStyles(int...)
     * @see #insertAttrStyles(int, int...)
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T setAttrStyles(@AttrRes @Nullable int... attrStyles) {
        ArrayList<Integer> intArrayList = null;
        // Null or empty varargs leave the list null, which clears the extra.
        if (attrStyles != null && attrStyles.length > 0) {
            intArrayList = new ArrayList<Integer>();
            for (int value : attrStyles)
                intArrayList.add(value);
        }

        return setAttrStyles(intArrayList);
    }// setAttrStyles()

    /**
     * Sets styles.
     *
     * @param styles
     *         the styles to set.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     * @see #setStyles(ArrayList)
     * @see #addStyles(int...)
     * @see #insertStyles(int, int...)
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T setStyles(@Nullable @StyleRes ArrayList<Integer> styles) {
        // A null or empty list removes the extra, so readers never see an empty list.
        if (styles != null && styles.size() > 0)
            getIntent().putIntegerArrayListExtra(EXTRA_STYLES, styles);
        else getIntent().removeExtra(EXTRA_STYLES);

        return (T) this;
    }// setStyles()

    /**
     * Sets styles.
     *
     * @param styles
     *         the styles to be set.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     * @see #setStyles(ArrayList)
     * @see #addStyles(int...)
     * @see #insertStyles(int, int...)
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T setStyles(@Nullable @StyleRes Collection<Integer> styles) {
        // An ArrayList is passed through as is. Other non-empty collections are copied, and a null
        // or empty one becomes null so the extra is removed.
        return setStyles(styles instanceof ArrayList<?> ? (ArrayList<Integer>) styles
                : (styles != null && styles.size() > 0 ? new ArrayList<Integer>(styles) : null));
    }// setStyles()

    /**
     * Sets styles.
     *
     * @param styles
     *         the styles to be added. make sure that these values are positive.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     * @see #setStyles(ArrayList)
     * @see #addStyles(int...)
     * @see #insertStyles(int, int...)
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T setStyles(@Nullable @StyleRes int... styles) {
        ArrayList<Integer> intArrayList = null;
        // Null or empty varargs leave the list null, which clears the extra.
        if (styles != null && styles.length > 0) {
            intArrayList = new ArrayList<Integer>();
            for (int value : styles)
                intArrayList.add(value);
        }

        return setStyles(intArrayList);
    }// setStyles()

    /**
     * Sets the int extra EXTRA_THEME. A resource ID of 0 removes the extra, since 0 is never a
     * valid resource ID.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T setTheme(@StyleRes int themeResId) {
        // Zero is never a valid resource ID, so it clears the theme.
        if (themeResId == 0x0)
            getIntent().removeExtra(EXTRA_THEME);
        else getIntent().putExtra(EXTRA_THEME, themeResId);
        return (T) this;
    }// setTheme()

    /**
     * Sets {@link #EXTRA_TITLE}.
     *
     * @param titleResId
     *         string resource id.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T setTitle(@StringRes int titleResId) {
        // Zero clears the title, since it is not a valid string resource ID. A stored int and a
        // CharSequence share EXTRA_TITLE, so readers must accept either type.
        if (titleResId == 0x0) getIntent().removeExtra(EXTRA_TITLE);
        else getIntent().putExtra(EXTRA_TITLE, titleResId);
        return (T) this;
    }// setTitle()

    /**
     * Sets {@link #EXTRA_TITLE}.
     *
     * @param title
     *         title.
     * @param <T>
     *         type of this builder.
     * @return This builder to include the whole chain calling to a single line.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends ActivityBuilder> T setTitle(@Nullable CharSequence title) {
        // A null title is stored as a null value, not removed, so the key stays present in the
        // intent.
        getIntent().putExtra(EXTRA_TITLE, title);
        return (T) this;
    }// setTitle()

    /**
     * Builds the intent, then starts the activity.
     */
    public void start() {
        // Goes through IntentBuilder, using the builder's context. EmailBuilder overrides start()
        // to catch ActivityNotFoundException.
        startActivity();
    }// start()

    /**
     * Builds the intent, then starts the activity for result.
     *
     * @param startingActivity
     *         the activity that starting parameter calls this method.
     * @param requestCode
     *         the request code.
     * @see #startForResult(Activity, int, Bundle)
     */
    public void startForResult(@NonNull Activity startingActivity, int requestCode) {
        // A null options bundle requests no activity options.
        startForResult(startingActivity, requestCode, null);
    }// startForResult()

    /**
     * Builds the intent, then starts the activity for result.
     *
     * @param startingActivity
     *         the activity that starting parameter calls this method.
     * @param requestCode
     *         the request code.
     * @param options
     *         options.
     * @see Activity#startActivityForResult(Intent, int, Bundle)
     */
    public void startForResult(@NonNull Activity startingActivity, int requestCode,
                               @Api(level = 16,
                                       required = false) @Nullable Bundle options) {
        // Results are delivered to onActivityResult of startingActivity, matched by requestCode.
        startingActivity.startActivityForResult(build(), requestCode, options);
    }// startForResult()

    /**
     * Builds the intent, then starts the activity for result.
     *
     * @param startingFragment
     *         the fragment that starting parameter calls this method.
     * @param requestCode
     *         the request code.
     */
    @TargetApi(11)
    public void startForResult(@NonNull Fragment startingFragment, int requestCode) {
        // Results are delivered to onActivityResult of the fragment, not of its host activity.
        startingFragment.startActivityForResult(build(), requestCode);
    }// startForResult()

    /**
     * Builds the intent, then starts the activity for result.
     *
     * @param startingFragment
     *         the fragment that starting parameter calls this method.
     * @param requestCode
     *         the request code.
     * @param options
     *         options.
     */
    @TargetApi(16)
    public void startForResult(@NonNull Fragment startingFragment, int requestCode, @Nullable Bundle options) {
        // Uses the Fragment overload that takes an options Bundle.
        startingFragment.startActivityForResult(build(), requestCode, options);
    }// startForResult()

}
