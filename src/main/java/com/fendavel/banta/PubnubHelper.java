/*
 * Lazily builds one PubNub client, shared through static fields, with double-checked locking in
 * getInstance. On the first call it sets the keys and an optional origin taken from
 * Constants.server. It uses the device id as the uuid when READ_PHONE_STATE is already granted and
 * asks for the permission otherwise. It then attaches a listener that only logs messages. The
 * static context is replaced on every getInstance call and is used only while building.
 * removeAllListeners needs the client to exist, so getInstance must run first; readResolve keeps
 * the single instance on deserialization.
 */
package com.fendavel.banta;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fendavel.banta.utilities.Constants;
import com.fendavel.banta.utilities.MyLog;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.io.Serializable;
import java.util.ArrayList;

public class PubnubHelper implements Serializable {

    private static final int MY_PERMISSIONS_READ_PHONE_STATE = 2;

    /**
     * Raw list that removeAllListeners casts to SubscribeCallback, so anything else added here
     * throws there. The logging listener added in getInstance is not in it and survives removal.
     */
    public ArrayList currentListeners;
    /**
     * volatile makes the double-checked locking publish a fully built instance to other threads.
     */
    private static volatile PubnubHelper sSoleInstance;
    private static PubNub client;
    private static Context context;

    private PubnubHelper() {

        currentListeners = new ArrayList();

        // Guards against a second construction, such as through reflection; getInstance only
        // constructs after its null check under the lock.
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public void removeAllListeners() {
        // The list is not cleared, so a later call passes the same callbacks to the client again.
        for (Object listener : currentListeners) {
            client.removeListener((SubscribeCallback) listener);
        }
    }

    public static PubnubHelper getInstance(Context parentContext) {
        // Assigned on every call, before the null check, so it always holds the latest caller's
        // context even when the instance already exists.
        context = parentContext;
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (PubnubHelper.class) {
                if (sSoleInstance == null) {
                    sSoleInstance = new PubnubHelper();


                    PNConfiguration pnConfiguration = new PNConfiguration();
                    pnConfiguration.setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY");
                    pnConfiguration.setPublishKey("YOUR_PUBNUB_PUBLISH_KEY");
                    if (!Constants.server("").isEmpty())
                        pnConfiguration.setOrigin(java.net.URI.create(Constants.server("")).getAuthority()).setSecure(false);


                    // The device id is read only when the permission is already granted. Otherwise
                    // the context is cast to Activity for the request, so a first call without the
                    // permission must pass an Activity or the cast throws.
                    TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String m_deviceId = "";

                    int permissionCheck = ContextCompat.checkSelfPermission(context,
                            Manifest.permission.READ_PHONE_STATE);

                    // The permission request answers asynchronously, so the client built below
                    // keeps the device id it has now; when there is none it keeps the SDK's own
                    // random uuid.
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // Phone state permission has not been granted yet.

                        ActivityCompat.requestPermissions((Activity)context,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                MY_PERMISSIONS_READ_PHONE_STATE);
                    } else {
                        m_deviceId = TelephonyMgr.getDeviceId();


                    }

                    MyLog.e("Device ID = ", "OK = " + m_deviceId);

                    // An empty id leaves the uuid unset.
                    if (!TextUtils.isEmpty(m_deviceId))
                        pnConfiguration.setUuid(m_deviceId);
                    client = new PubNub(pnConfiguration);

                    // Logs every message on any subscribed channel. It is added directly to the
                    // client, not through currentListeners.
                    client.addListener(new SubscribeCallback() {
                        @Override
                        public void status(PubNub pubnub, PNStatus status) {
                        }

                        @Override
                        public void message(PubNub pubnub, PNMessageResult message) {

                            if (message.getChannel() != null) {
                            }

                            MyLog.e("GOT MESSAGE", "MASTER LISTENER in channel " + message.getChannel() + " for Message = " + message.getMessage().toString());
                        }

                        @Override
                        public void presence(PubNub pubnub, PNPresenceEventResult presence) {
                        }
                    });
                }
            }
        }
        //always return the unique instance
        return sSoleInstance;
    }

    //this method will prevent from creating new instance during serialization
    protected PubnubHelper readResolve() {
        // Uses the last stored context, which matters only if the instance still has to be built.
        return getInstance(context);
    }

    /**
     * Null until the first getInstance call.
     */
    public static PubNub getClient() {
        return client;
    }

    public static void setClient(PubNub client) {
        // Replaces the client for every user of this class. The logging listener is attached only
        // to the client built in getInstance.
        PubnubHelper.client = client;
    }




    /*

    Permission handling stuff
     */

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Android delivers permission results to the requesting Activity, so this runs only when
        // that Activity forwards them. A grant is logged here, and the client built earlier keeps
        // its uuid.
        switch (requestCode) {
            case MY_PERMISSIONS_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                   MyLog.e("RANDOM TODO","NEED TO CHECK WHY THIS NEEDS SETUP");

                }
                return;
            }
        }
    }


}
