// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher) JobParameters: the job being run.
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
