/*
 * Tracks message ids while they are being sent, using two static JSONObjects shared across the
 * process. ongoingMessageIds maps an id to true while that message is in flight. sentMessageIds
 * maps a finished local id to the id reported back. addMsgIdToOngoing marks an id;
 * removeMessageFromOngoing later clears it and either records the returned id or, when none came
 * back, schedules a sticky EventBus event that asks for the sending service to restart. The
 * singleton instance holds no state of its own, because every field and method is static.
 */
package com.fendavel.banta.service;

import android.os.Handler;
import android.util.Log;

import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.MyApplication;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class OnGoingMessageIds implements Serializable {
    public static JSONObject ongoingMessageIds = new JSONObject();
    public static JSONObject sentMessageIds = new JSONObject();


    public static JSONObject getSentMessageIds() {
        return sentMessageIds;
    }

    public static void setSentMessageIds(JSONObject sentMessageIds) {
        OnGoingMessageIds.sentMessageIds = sentMessageIds;
    }

    private static volatile OnGoingMessageIds sSoleInstance;

    //private constructor.
    private OnGoingMessageIds(){

        //Prevent form the reflection api.
        if (sSoleInstance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads from each constructing one.
     */
    public static OnGoingMessageIds getInstance() {
        if (sSoleInstance == null) { //if there is no instance available... create new one
            synchronized (GroupHelper.class) {
                if (sSoleInstance == null) sSoleInstance = new OnGoingMessageIds();
            }
        }

        return sSoleInstance;
    }

    public static JSONObject getOngoingMessageIds() {
        return ongoingMessageIds;
    }

    public static void setOngoingMessageIds(JSONObject ongoingMessageIds) {
        OnGoingMessageIds.ongoingMessageIds = ongoingMessageIds;
    }

    /**
     * Does nothing unless messageId is currently ongoing. With a null REAL_ID, the restart event
     * is posted on the Timer's thread 4000 ms later, and postSticky keeps it for subscribers that
     * register afterwards.
     */
    public static void removeMessageFromOngoing(String messageId,String REAL_ID){
        Timer timer = new Timer();
        new Handler();
        if(ongoingMessageIds.has(messageId)) {
            try {
                ongoingMessageIds.remove(messageId);

                if(REAL_ID == null) {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.e("APPPPP","FROM ONGOING"+ MyApplication.getInstance().isServiceRunning());
                            EventBus.getDefault().postSticky("com.fendavel.banta.message.restartservice");
                        }
                    }, 4000);
                }
                else{
                    sentMessageIds.put(messageId, REAL_ID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Putting an id that is already present just overwrites its true value.
     */
    public static void addMsgIdToOngoing(String realMsgId) {
        try {
            ongoingMessageIds.put(realMsgId,true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
