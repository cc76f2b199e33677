/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher): when a job is due, in seconds
 * from when it is scheduled.
 */
package com.firebase.jobdispatcher;

public final class Trigger {

    public static final Trigger NOW = new Trigger(0, 0);

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart)
            throw new IllegalArgumentException("bad execution window: " + windowStart + ".." + windowEnd);
        return new Trigger(windowStart, windowEnd);
    }
}
