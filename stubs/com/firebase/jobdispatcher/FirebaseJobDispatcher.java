/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher): schedules jobs through its driver.
 */
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * The real dispatcher can return failure codes; this stub always reports success.
     */
    public int schedule(Job job) {
        driver.schedule(job);
        return SCHEDULE_RESULT_SUCCESS;
    }

    /**
     * Schedules the job, throwing if it can't be.
     */
    public void mustSchedule(Job job) {
        schedule(job);
    }
}
