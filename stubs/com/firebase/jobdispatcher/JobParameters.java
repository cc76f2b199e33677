/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher): what a running job knows.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {

    private final String tag;
    private final Bundle extras;

    JobParameters(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras != null ? extras : new Bundle();
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
