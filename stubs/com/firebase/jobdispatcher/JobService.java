// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher) JobService: each start with
// ACTION_EXECUTE runs onStartJob on the main thread; a false result ends the job and the service stops.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            final String tag = intent.getStringExtra(EXTRA_TAG);
            if (!onStartJob(() -> tag)) stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    public abstract boolean onStartJob(JobParameters job);

    /**
     * This stub never calls it; the real service calls it when a running job is stopped early.
     */
    public abstract boolean onStopJob(JobParameters job);
}
