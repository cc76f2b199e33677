/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry here serves:
 * a tracker that logs each hit it is sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String name;

    public Tracker(String name) {
        this.name = name;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", name + " " + hit);
    }
}
