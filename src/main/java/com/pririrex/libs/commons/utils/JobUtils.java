package com.pririrex.libs.commons.utils;

import java.util.Arrays;

/**
 * Helpers for scheduled jobs.
 */
public final class JobUtils {

    private JobUtils() {
    }

    /**
     * A job's tag: the name, then the app widget ids it is for (sorted; "*" for all).
     */
    public static String createTag(String name, int[] appWidgetIds) {
        if (appWidgetIds == null) return name + ":*";
        // The caller's array is sorted as a copy, so its order is kept. Sorting makes the same set
        // give the same tag in any order.
        final int[] ids = appWidgetIds.clone();
        Arrays.sort(ids);
        final StringBuilder tag = new StringBuilder(name).append(':');
        for (int i = 0; i < ids.length; i++) tag.append(i == 0 ? "" : ",").append(ids[i]);
        return tag.toString();
    }
}
