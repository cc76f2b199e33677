package bratania.android.fad7.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;

import bratania.android.fad7.R;
import bratania.android.underdogs.IdRes;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;

/**
 * Utilities for managing themes.
 * <p/>
 * <p>This class provides a set of methods to get stuffs from theme attributes defined in
 * {@link bratania.android.fad7.R.styleable fad7 styleable attributes}.</p>
 */
public final class Themes {
    private Themes() {
    }

    /**
     * Applies the action bar style, defined by attribute {@code actionBarStyle} of the context's
     * theme, to the given toolbar: background, title and subtitle text appearances, and popup theme.
     *
     * @param context a context to access resources.
     * @param toolbar a toolbar to apply.
     * @return the given toolbar.
     */
    @NonNull
    public static Toolbar applyActionBarTheme(@NonNull Context context, @NonNull Toolbar toolbar) {
        // With no attribute set, values come only from the style named by actionBarStyle in the
        // context's theme. The typed array must be recycled in the finally block even if a setter
        // throws.
        final TypedArray styledAttrs = context.obtainStyledAttributes(null, R.styleable.ActionBar,
                R.attr.actionBarStyle, 0);
        try {
            int resource = styledAttrs.getResourceId(R.styleable.ActionBar_background, 0);
            // A resource ID of 0 means the attribute is unset, so each property is applied only
            // when the style defines it. Otherwise the toolbar keeps its current value.
            if (resource != 0) toolbar.setBackgroundResource(resource);
            resource = styledAttrs.getResourceId(R.styleable.ActionBar_titleTextStyle, 0);
            if (resource != 0) {
                toolbar.setTitleTextAppearance(context, resource);
            }
            resource = styledAttrs.getResourceId(R.styleable.ActionBar_subtitleTextStyle, 0);
            if (resource != 0) {
                toolbar.setSubtitleTextAppearance(context, resource);
            }
            resource = styledAttrs.getResourceId(R.styleable.ActionBar_popupTheme, 0);
            if (resource != 0) toolbar.setPopupTheme(resource);
        } finally {
            styledAttrs.recycle();
        }

        return toolbar;
    }

    /**
     * Inflates toolbar.
     * <p/>
     * <p>If {@code applyPalettes} is {@code true}, it first looks for attribute
     * {@link bratania.android.fad7.R.styleable#AppCompatTheme_actionBarTheme actionBarTheme}
     * from the context. If it is set, the associated theme will be used for inflating, and the
     * action bar style will be applied to the toolbar.</p>
     *
     * @param context           a context will be used.
     * @param toolbarLayoutRes  the layout of your toolbar.
     * @param toolbarResourceId the ID of toolbar in your layout.
     * @param applyPalettes     whether the action bar theme should be applied.
     * @return an array that contains in order: the toolbar layout and toolbar view.
     * @throws IllegalArgumentException if cannot find a toolbar in your layout with the given ID.
     */
    @NonNull
    public static View[] inflateToolbar(@NonNull Context context,
                                        @LayoutRes int toolbarLayoutRes,
                                        @IdRes int toolbarResourceId,
                                        boolean applyPalettes) {
        // This runs before inflating, so the wrapped theme affects how the layout is inflated. The
        // wrapped context is also the one applyActionBarTheme reads from later.
        if (applyPalettes) {
            final TypedArray styledAttrs = context.obtainStyledAttributes(null,
                    R.styleable.AppCompatTheme, R.attr.theme, 0);
            try {
                final int resource = styledAttrs.getResourceId(
                        R.styleable.AppCompatTheme_actionBarTheme, 0);
                // If actionBarTheme is unset, the original context and its theme are used
                // unchanged.
                if (resource != 0) {
                    context = new ContextThemeWrapper(context, resource);
                }
            } finally {
                styledAttrs.recycle();
            }
        }

        // Inflating with a null root means layout parameters on the layout's root element are not
        // resolved here. The caller attaches the layout.
        final View toolbarLayout = LayoutInflater.from(context).inflate(toolbarLayoutRes, null);
        final Toolbar toolbar = (Toolbar) toolbarLayout.findViewById(toolbarResourceId);
        if (toolbar == null) {
            // getResourceName throws Resources.NotFoundException when the ID is not a known
            // resource, which replaces this exception.
            throw new IllegalArgumentException("Cannot find '"
                    + context.getResources().getResourceName(toolbarResourceId)
                    + "' from your toolbar layout");
        }

        // This must use the wrapped context, so the style is read from the action bar theme rather
        // than the outer one.
        if (applyPalettes) applyActionBarTheme(context, toolbar);

        // Index 0 is the inflated layout and index 1 is the toolbar inside it. They are the same
        // view when the toolbar is the layout root.
        return new View[]{toolbarLayout, toolbar};
    }

}
