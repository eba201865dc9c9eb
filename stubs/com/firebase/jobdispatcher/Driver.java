// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher) Driver: what runs scheduled jobs.
package com.firebase.jobdispatcher;

public interface Driver {
    void schedule(Job job);
}
