package com.pririrex.libs.commons.utils;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain controls of the widgets' settings screens, one under another.
 */
public final class Forms {

    private Forms() {
    }

    /**
     * A vertical form in a scroll view, set as the activity's content.
     */
    public static LinearLayout newForm(Activity activity) {
        final LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        final int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);
        final ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(form);
        activity.setContentView(scrollView);
        return form;
    }

    /**
     * A labelled spinner of the items with the item at {@code selected} chosen (the first when out of range).
     */
    public static Spinner addSpinner(LinearLayout form, CharSequence label, List<? extends CharSequence> items, int selected) {
        final Context context = form.getContext();
        final TextView text = new TextView(context);
        text.setText(label);
        form.addView(text);
        final Spinner spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items));
        spinner.setSelection(selected >= 0 && selected < items.size() ? selected : 0);
        form.addView(spinner);
        return spinner;
    }

    /**
     * A spinner of the launcher apps, after {@code none} (the apps go into {@code apps}, with
     * {@code null} first for none), with {@code selected} chosen.
     */
    public static Spinner addAppShortcutSpinner(LinearLayout form, CharSequence label, CharSequence none,
                                                List<ComponentName> apps, ComponentName selected) {
        final PackageManager pm = form.getContext().getPackageManager();
        final List<CharSequence> names = new ArrayList<>();
        names.add(none);
        apps.add(null);
        for (ResolveInfo info : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            apps.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            names.add(info.loadLabel(pm));
        }
        // A null selection finds the null entry at 0. An app that is no longer installed gives -1,
        // which addSpinner turns into "none".
        return addSpinner(form, label, names, apps.indexOf(selected));
    }

    /**
     * Returns 0, not -1, when the value is absent, so a spinner given the result falls back to its
     * first item.
     */
    public static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return 0;
    }

    /**
     * The app widget a settings screen is for; the screen answers "cancelled" until it saves, and
     * finishes at once without a widget id.
     */
    public static int getAppWidgetId(Activity activity) {
        activity.setResult(Activity.RESULT_CANCELED);
        final int appWidgetId = activity.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) activity.finish();
        return appWidgetId;
    }

    /**
     * Ends a settings screen that saved: the widget is configured.
     */
    public static void finishSaved(Activity activity, int appWidgetId) {
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        activity.finish();
    }

    public static CheckBox addCheckBox(LinearLayout form, CharSequence label, boolean checked) {
        final CheckBox checkBox = new CheckBox(form.getContext());
        checkBox.setText(label);
        checkBox.setChecked(checked);
        form.addView(checkBox);
        return checkBox;
    }
}
