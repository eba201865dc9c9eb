// Stand-in for Firebase Messaging (com.google.firebase:firebase-messaging)
// com.google.firebase.messaging.FirebaseMessagingService: each push is an Intent started on this service
// (manifest action com.google.firebase.MESSAGING_EVENT); its extras become the message's data map and
// "from" its sender, and it is handed to onMessageReceived (here on the main thread).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) if (!key.equals("from")) data.put(key, String.valueOf(extras.get(key)));
            // The notification is always null here, so every push looks data-only, unlike
            // Firebase's notification messages.
            onMessageReceived(new RemoteMessage(extras.getString("from"), data, null));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
