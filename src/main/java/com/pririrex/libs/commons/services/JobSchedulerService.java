package com.pririrex.libs.commons.services;

import android.content.Context;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.pririrex.libs.commons.utils.JobUtils;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Schedules the app widgets' job services: a job for a set of app widget ids, with an action and
 * extras, now or after a delay. A new job replaces the pending one of the same service and ids.
 */
public final class JobSchedulerService {

    private static final String CLASSNAME = JobSchedulerService.class.getName();

    /** {@code int[]}: the app widget ids of the job; none for all. */
    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    /** {@code String}: what the job is to do. */
    public static final String EXTRA_ACTION = CLASSNAME + ".ACTION";

    private JobSchedulerService() {
    }

    /**
     * The extras bundle collects the ids, the action and any added flags. The ids and the delay
     * also go into the tag and the trigger.
     */
    public static final class Builder {

        private final Context context;
        private final Class<? extends JobService> jobService;
        private final Bundle extras = new Bundle();
        private int[] appWidgetIds;
        private int delayInSecs;

        public Builder(@NonNull Context context, @NonNull Class<? extends JobService> jobService) {
            this.context = context;
            this.jobService = jobService;
        }

        /**
         * Null stores a null array under the ids key, which the job reads as all widgets, and
         * makes the tag end in "*".
         */
        public Builder appWidgetIds(@Nullable int[] appWidgetIds) {
            this.appWidgetIds = appWidgetIds;
            extras.putIntArray(EXTRA_APP_WIDGET_IDS, appWidgetIds);
            return this;
        }

        public Builder action(@Nullable String action) {
            extras.putString(EXTRA_ACTION, action);
            return this;
        }

        /**
         * Zero or less means run now. Otherwise the window opens and closes at the same second, so
         * the job runs at that delay.
         */
        public Builder delay(int delayInSecs) {
            this.delayInSecs = delayInSecs;
            return this;
        }

        public Builder addExtra(@NonNull String key, boolean value) {
            extras.putBoolean(key, value);
            return this;
        }

        /**
         * The tag is built from the service name and the sorted ids, so with replace-current a new
         * job for the same service and widget set replaces the pending one. mustSchedule throws
         * instead of returning a failure code.
         */
        public void schedule() {
            final FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            dispatcher.mustSchedule(dispatcher.newJobBuilder()
                    .setService(jobService)
                    .setTag(JobUtils.createTag(jobService.getName(), appWidgetIds))
                    .setTrigger(delayInSecs > 0 ? Trigger.executionWindow(delayInSecs, delayInSecs) : Trigger.NOW)
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                    .setExtras(extras)
                    .build());
        }
    }
}
