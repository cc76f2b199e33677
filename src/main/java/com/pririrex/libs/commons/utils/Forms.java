package com.pririrex.libs.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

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

    public static CheckBox addCheckBox(LinearLayout form, CharSequence label, boolean checked) {
        final CheckBox checkBox = new CheckBox(form.getContext());
        checkBox.setText(label);
        checkBox.setChecked(checked);
        form.addView(checkBox);
        return checkBox;
    }
}
