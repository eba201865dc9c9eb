// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid) com.google.firebase.iid.FirebaseInstanceIdService:
// each start (manifest action com.google.firebase.INSTANCE_ID_EVENT) is a token refresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}
