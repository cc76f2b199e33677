/*
 * Keeps one process-wide registry that creates a tracker for a Target on first request and returns
 * that same tracker on later calls.
 */
package com.pririrex.piptec;

import com.google.android.gms.analytics.Tracker;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's analytics trackers, one a target.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static final AnalyticsTrackers INSTANCE = new AnalyticsTrackers();

    private final Map<Target, Tracker> trackers = new EnumMap<>(Target.class);

    private AnalyticsTrackers() {
    }

    public static AnalyticsTrackers getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two threads asking for the same target at once cannot each create and
     * store their own tracker.
     */
    public synchronized Tracker get(Target target) {
        Tracker tracker = trackers.get(target);
        if (tracker == null) {
            tracker = new Tracker(target.name());
            trackers.put(target, tracker);
        }
        return tracker;
    }
}
