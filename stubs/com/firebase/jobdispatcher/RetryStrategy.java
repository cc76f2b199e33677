/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher): how a failed job is tried again.
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy();

    private RetryStrategy() {
    }
}
