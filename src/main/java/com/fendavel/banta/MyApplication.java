/*
 * Starts app-wide services and watches connectivity to resend pending messages. onCreate sets up
 * crash reporting and networking, clears sticky EventBus events and registers a receiver for
 * connectivity changes. Each change is posted as sticky events; when connected, checkAndRunService
 * enqueues SendPendingMessageService with a ResultReceiver. That receiver rebroadcasts sent
 * messages and records them in a static list, posts RemoveMessage on cancellation, and uses result
 * code 22 to update the running flag. Static fields also expose the application instance, its
 * context and a group JSON object stored by other code.
 */
package com.fendavel.banta;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.crashlytics.android.Crashlytics;
import com.fendavel.banta.model.eventbus.InternectConnectionMessage;
import com.fendavel.banta.model.eventbus.OnMessageSendCompleted;
import com.fendavel.banta.model.eventbus.RemoveMessage;
import com.fendavel.banta.service.OnGoingMessageIds;
import com.fendavel.banta.service.SendPendingMessageJobs;
import com.fendavel.banta.service.SendPendingMessageService;
import com.fendavel.banta.utilities.MyLog;
import com.fendavel.banta.utilities.NetworkUtil;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MyApplication extends Application {

   String TAG = "MYAPP";
   /**
    * Set just before the service is enqueued and cleared on disconnect or by result code 22; while
    * set, no further enqueue happens.
    */
   boolean isPendingServiceRunning = false;
   BroadcastReceiver internetRecv;

   /**
    * Assigned in onCreate; getContext returns null before then.
    */
   private static Context mContext;

   static MyApplication app = null;
   /**
    * Grows by one entry per RESULT_OK; nothing here removes entries, and the setter replaces the
    * whole list.
    */
   static ArrayList<OnMessageSendCompleted> alMsgIdsSentSuccesfully = new ArrayList<>();
   public static JSONObject groupJsonData = new JSONObject();

   public static ArrayList<OnMessageSendCompleted> getAlMsgIdsSentSuccesfully() {
      return alMsgIdsSentSuccesfully;
   }

   public static void setAlMsgIdsSentSuccesfully(ArrayList<OnMessageSendCompleted> al) {
      alMsgIdsSentSuccesfully = al;
   }

   public static MyApplication getInstance(){
      return app;
   }

   @Override
   public void onCreate() {

      super.onCreate();

      mContext = getApplicationContext();
      app = this;

      Fabric.with(this, new Crashlytics());

      AndroidNetworking.initialize(getApplicationContext());

      EventBus.getDefault().removeAllStickyEvents();

      internetRecv = new BroadcastReceiver() {

         @Override
         public void onReceive(final Context context, final Intent intent) {

            String status = NetworkUtil.getConnectivityStatusString(context);

            // The raw status string and the message object are both posted sticky, so subscribers
            // registering later still get the latest state.
            EventBus.getDefault().postSticky(status);
            InternectConnectionMessage msg = new InternectConnectionMessage();
            // Any status other than this exact text is treated as connected.
            if (!status.equals("Not connected to Internet")){
               msg.setConnected(true);
               checkAndRunService();
            }
            else{
               // Clearing the flag lets the next reconnection enqueue the service again.
               isPendingServiceRunning = false;
               msg.setConnected(false);
            }
            EventBus.getDefault().postSticky(msg);

         }
      };

      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      registerReceiver(internetRecv, intentFilter);

   }

   public void checkAndRunService() {
      // The service is started only if ActivityManager does not list it as running and, below, the
      // flag is also clear.
      if (!isServiceRunning(SendPendingMessageService.class)) {

         Intent it = new Intent(mContext, SendPendingMessageService.class);
         // new Handler() binds to the calling thread's Looper, so results are delivered on that
         // thread; the connectivity receiver calls in on the main thread.
         it.putExtra("listener", new ResultReceiver(new Handler()) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
               super.onReceiveResult(resultCode, resultData);

               if (resultCode == Activity.RESULT_OK) {

                  // On success the bundle carries the sent message under "value", which is
                  // rebroadcast with the "com.fendavel.banta.message" action.
                  OnMessageSendCompleted val = (OnMessageSendCompleted) resultData.getSerializable("value");

                  Intent it = new Intent();
                  it.setAction("com.fendavel.banta.message");
                  it.putExtra("value", val);

                  alMsgIdsSentSuccesfully.add(val);

                  sendBroadcast(it);

                  Log.i(TAG, "++++++++++++RESULT_OK+++++++++++ [" + val.getTempMessageId() + "]");
               } else if (resultCode == Activity.RESULT_CANCELED) {
                  Log.i(TAG, "+++++++++++++RESULT_NOT_OK++++++++++++");

                  RemoveMessage val = (RemoveMessage) resultData.getSerializable("removemessage");

                  EventBus.getDefault().post(val);

               }else if (resultCode == 22){
                  MyLog.e("is_running", ""+resultData.getBoolean("is_running"));
                  isPendingServiceRunning  = resultData.getBoolean("is_running");
               }
            }
         });


         // Setting the flag before enqueueing stops repeated connectivity broadcasts from queueing
         // the same work twice.
         if(!isPendingServiceRunning)
         {
            isPendingServiceRunning = true;
            Log.e("APPPPP", "AVAILABLE");

            OnGoingMessageIds.getInstance();
            Log.e("Connected-start", OnGoingMessageIds.getOngoingMessageIds().toString());

            SendPendingMessageService.enqueueWork(MyApplication.getContext(), it);
         }
      }
   }

   /**
    * Returns only the flag, unlike the private overload, which asks ActivityManager.
    */
   public boolean isServiceRunning() {
      return isPendingServiceRunning;
   }

   boolean isNetworkAvailable() {
      ConnectivityManager connectivityManager
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      // getActiveNetworkInfo returns null when no network is active, which counts as unavailable.
      return activeNetworkInfo != null && activeNetworkInfo.isConnected();
   }

   /**
    * Matches by fully qualified class name against the running services reported by
    * ActivityManager.
    */
   private boolean isServiceRunning(Class<?> serviceClass) {
      ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
      for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
         if (serviceClass.getName().equals(service.service.getClassName())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Schedules SendPendingMessageJobs to run whenever any network is present. The fixed tag with
    * replace-current makes a new schedule replace any earlier one, and mustSchedule throws if
    * scheduling fails.
    */
   void startJob(){
      MyLog.e("PENDING_SERVICE","STARTED");
      // Create a new dispatcher using the Google Play driver.
      FirebaseJobDispatcher mDispatcher =new FirebaseJobDispatcher(new GooglePlayDriver(mContext));

      Job myJob = mDispatcher.newJobBuilder()
              .setService(SendPendingMessageJobs.class) // the JobService that will be called
              .setTag("PENDING_MESSAGE")        // uniquely identifies the job
              .setLifetime(Lifetime.FOREVER)
              .setConstraints(Constraint.ON_ANY_NETWORK)
              .setReplaceCurrent(true)
              .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
              .build();

      mDispatcher.mustSchedule(myJob);
   }

   public static Context getContext(){
      return mContext;
   }

   /**
    * Replaces the shared reference without copying, so later changes to the passed object are
    * visible to every reader.
    */
   public static void setGroupDataByTimeStamp(JSONObject jsonObject){
      groupJsonData = jsonObject;
   }

   public static JSONObject getGroupDataByTimeStamp(){
      return groupJsonData;
   }


}
