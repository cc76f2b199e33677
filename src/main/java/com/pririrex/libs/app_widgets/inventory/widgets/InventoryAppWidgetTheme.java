/*
 * Loads the inventory widget themes from a top-level resource array whose entries each point to a
 * flat theme array. The private constructor parses each theme array into fixed fields and a list
 * of slots. Each typed array is recycled right after it is parsed.
 */
package com.pririrex.libs.app_widgets.inventory.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.pririrex.thegrid.R;

/**
 * An inventory widget's look: its layout, the view holding the slots and its background, and the
 * slots. Themes are arrays in resources: layout, content view id, background, then for each slot
 * its container id, image id and background.
 */
public class InventoryAppWidgetTheme {

    public final int appWidgetLayoutRes;
    public final int contentViewId;
    public final int backgroundRes;
    public final Slot[] slots;

    public static class Slot {
        public final int containerId;
        public final int slotId;
        public final int backgroundRes;

        Slot(int containerId, int slotId, int backgroundRes) {
            this.containerId = containerId;
            this.slotId = slotId;
            this.backgroundRes = backgroundRes;
        }
    }

    private InventoryAppWidgetTheme(TypedArray a) {
        appWidgetLayoutRes = a.getResourceId(0, 0);
        contentViewId = a.getResourceId(1, 0);
        backgroundRes = a.getResourceId(2, 0);
        // The array holds three header items, then three items per slot, and integer division
        // drops a trailing partial group: 12 items give 3 slots, and 13 items also give 3.
        slots = new Slot[(a.length() - 3) / 3];
        for (int i = 0; i < slots.length; i++)
            slots[i] = new Slot(a.getResourceId(3 + 3 * i, 0), a.getResourceId(4 + 3 * i, 0), a.getResourceId(5 + 3 * i, 0));
    }

    public static InventoryAppWidgetTheme[] getThemes(Context context) {
        final Resources res = context.getResources();
        final TypedArray themes = res.obtainTypedArray(R.array.nw__inventory__themes);
        try {
            final InventoryAppWidgetTheme[] result = new InventoryAppWidgetTheme[themes.length()];
            for (int i = 0; i < result.length; i++) {
                // Each theme array is recycled in its own finally block, even if the constructor
                // throws.
                final TypedArray theme = res.obtainTypedArray(themes.getResourceId(i, 0));
                try {
                    result[i] = new InventoryAppWidgetTheme(theme);
                } finally {
                    theme.recycle();
                }
            }
            return result;
        } finally {
            themes.recycle();
        }
    }
}
