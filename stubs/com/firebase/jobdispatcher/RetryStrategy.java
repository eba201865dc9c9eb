// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher) RetryStrategy (recorded, not applied).
package com.firebase.jobdispatcher;

public class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();
}
