// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher) GooglePlayDriver: with no Google Play
// scheduler, a job's service is started at once (constraints, lifetime and retries are not applied).
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public void schedule(Job job) {
        context.startService(new Intent(JobService.ACTION_EXECUTE).setClass(context, job.getService())
                .putExtra(JobService.EXTRA_TAG, job.getTag()));
    }
}
