/*
 * Runs as a bound service that uploads chat videos in two network steps and keeps track of the
 * uploads still in flight. uploadVideo queues a placeholder message in videoMsgs and shows a
 * progress notification. It then has DatabaseHelper.createAsset store the thumbnail; that
 * callback's "url" becomes the image URL while the video file goes up as a multipart upload, and
 * the upload's "url" becomes the video URL sent through createMessageForGroupId. When the created
 * message returns, the local placeholder row is replaced in DatabaseManager and an
 * OnMessageSendCompleted event is posted sticky. The success and error branches remove the
 * placeholder and leave the foreground state once the list is empty, while a connectivity
 * receiver, registered in onCreate and removed in onDestroy, posts each status string and clears
 * the list when offline.
 */
package com.fendavel.banta.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.fendavel.banta.CompletionHandler;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.R;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.model.eventbus.OnMessageSendCompleted;
import com.fendavel.banta.model.eventbus.RemoveMessage;
import com.fendavel.banta.utilities.Constants;
import com.fendavel.banta.utilities.MyLog;
import com.fendavel.banta.utilities.NetworkUtil;
import com.fendavel.banta.utilities.randomiser.Utilities;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoUploadService extends Service {
    private static final String TAG = "VideoUploadService";
    private IBinder myBinder = new MyBinder();
    /**
     * Placeholders for uploads in flight, shared by the network callbacks, the connectivity
     * receiver and the public getters; its size drives the notification text and isUploading.
     */
    ArrayList<VideoMessageType> videoMsgs = new ArrayList<>();
    BroadcastReceiver internetRecv;
    /**
     * A single fixed id, so each startForeground call in uploadVideo replaces the same
     * notification instead of adding another.
     */
    private int NOTIFICATION_ID = 230;
    NotificationManager mManager;
    NotificationCompat.Builder builder;

    @Override
    public void onCreate() {
        MyLog.d(TAG, "onCreate called");

        // Built once here and reconfigured on every uploadVideo call, so the latest call's text
        // wins.
        builder = new NotificationCompat.Builder(this);
        mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //for checking network connectivity
        internetRecv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = NetworkUtil.getConnectivityStatusString(context);
                // Sticky so a subscriber that registers later still receives the most recent
                // status.
                EventBus.getDefault().postSticky(status);
                // Matches the exact status text; when offline the service leaves the foreground
                // and forgets every tracked placeholder.
                if (status.equals("Not connected to Internet")) {
                    stopForeground(true);
                    videoMsgs.clear();
                }
            }
        }; //end of connectivity checker

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(internetRecv, intentFilter);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it;
        // clients reach it by binding.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        MyLog.d(TAG, "onBind done");
        return myBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }

    public void uploadVideo(final Bitmap thumb, final String path, final int currentItemSize, final String groupId, final String messageId) {
        final VideoMessageType videoMsg;
        videoMsg = new VideoMessageType();
        // An empty image URL and status 0 mark this object as pending until the server answers.
        videoMsg.setImageUrl("");
        videoMsg.setVideoUrl(path);
        videoMsg.setMessageId(messageId);
        videoMsg.setTypeString("video");
        videoMsg.setMessageStatus(0);
        videoMsg.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
        videoMsg.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId", ""));
        // Added before the text is built so the count includes this upload: a lone upload reads
        // "Uploading 1 video", a third concurrent one "Uploading 3 videos".
        videoMsgs.add(videoMsg);

        builder.setContentTitle("Banta")
                .setContentText("Uploading " + videoMsgs.size() + (videoMsgs.size() > 1 ? " videos" : " video"))
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.notification_icon)
                .setContentInfo("0%")
                .setProgress(0, 0, true)
                .setOngoing(true);
        // Android O and later need a channel for the notification; creating one with an existing
        // id does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "Banta Messenger Notification Channel";
            NotificationChannel channel = new NotificationChannel(channelId, "BantaMessenger", NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mManager.createNotificationChannel(channel);

            builder.setChannelId(channelId);
        }
        // Only enters the foreground when a network is available.
        if (Utilities.isNetworkConnected(VideoUploadService.this)) {
            startForeground(NOTIFICATION_ID, builder.build());
        }
        MyLog.e("pos_before", " Size:" + videoMsgs.size());
        // The handler below runs once createAsset, called at the end of this method, returns JSON
        // whose "url" is the stored thumbnail.
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                try {
                    final DatabaseManager databaseManager = new DatabaseManager(VideoUploadService.this);
                    JSONObject object = new JSONObject(returnData.toString());
                    String url = object.get("url").toString();
                    // A url that does not contain "http", such as one starting with "//", gets
                    // "https:" prefixed; one that already contains "http" is kept as is.
                    final String finalImageUrl = url.contains("http") ? url : "https:" + url;
                    // Sends the local file at path as the multipart field "url", with the bearer
                    // token read from the stored accessToken preference.
                    ANRequest.MultiPartBuilder b=AndroidNetworking.upload(Constants.server("https://api.example/asset/create"))
                            .addMultipartFile("url", new File(path))
                            .addHeaders("Content-type", "multipart/form-data")
                            .addHeaders("BantaDeviceType", "android")
                            .addHeaders("BantaVersion", "1.2");
                    b.addHeaders("Authorization", "Bearer " + CustomPreferences.getInstance().preferences.getString("accessToken", ""))
                            .setPriority(Priority.HIGH).build().setUploadProgressListener(new UploadProgressListener() {
                        @Override
                        public void onProgress(long bytesUploaded, long totalBytes) {
                            MyLog.e("progresss", "onProgress" + bytesUploaded + "/" + totalBytes);
                        }
                    }).getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject object = new JSONObject(response);
                                String url = object.get("url").toString();
                                url = url.contains("http") ? url : "https:" + url;
                                // A fresh object rather than the placeholder; it carries the
                                // thumbnail URL, no bitmap, and the uploaded video URL.
                                final VideoMessageType videoMessage = new VideoMessageType();
                                videoMessage.setImageUrl(finalImageUrl);
                                videoMessage.setVideoUrl("");
                                videoMessage.setTypeString("video");
                                videoMessage.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
                                videoMessage.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId", ""));
                                videoMessage.setThumbnail(null);
                                videoMessage.setVideoUrl(url);
                                MyLog.e("Got video url", url);
                                MyLog.e("CALLING WS", "GO GO SERVICE");
                                DatabaseHelper databaseHelper=new DatabaseHelper(VideoUploadService.this);
                                databaseHelper.setCompletionHandler(new CompletionHandler() {
                                    @Override
                                    public void hande(Object returnData) {

                                        MyLog.e("RESPONSEVIDEOMSG", returnData.toString());
                                        try {
                                            JSONObject objRes = new JSONObject(returnData.toString());
                                            // This call's placeholder is removed first, so the
                                            // emptiness check decides whether any other upload
                                            // still needs the foreground notification.
                                            videoMsgs.remove(videoMsg);
                                            if(videoMsgs.isEmpty()){
                                                stopForeground(true);
                                            }

                                            MyLog.e("pos_after", " Size:" + videoMsgs.size());
                                            VideoMessageType vms = new VideoMessageType(objRes);
                                            // Passes both the local placeholder id and the id the
                                            // server assigned in the response.
                                            OnGoingMessageIds.getInstance().removeMessageFromOngoing(messageId, vms.getMessageId());
                                            // The placeholder row is deleted before the server
                                            // copy is inserted with status 1, which matches the
                                            // status set on vms below.
                                            databaseManager.deleteMesageByMesssageId(messageId);
                                            databaseManager.insertMessage(objRes,1);
                                            vms.setMessageStatus(1);
                                            OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(messageId, vms);
                                            // Sticky so a chat screen that subscribes after the
                                            // upload finishes still receives the result.
                                            EventBus.getDefault().postSticky(onMessageSendCompleted);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            videoMsgs.remove(videoMsg);
                                            // On a parse failure the ongoing entry is cleared with
                                            // no server id and the local row is left in place.
                                            OnGoingMessageIds.getInstance().removeMessageFromOngoing(messageId, null);
                                            if (videoMsgs.isEmpty())
                                                stopForeground(true);
                                        }
                                    }
                                });
                                databaseHelper.createMessageForGroupId(groupId,videoMessage);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Also reached when the upload response has no "url" or is not
                                // JSON.
                                if (videoMsgs.contains(videoMsg))
                                    videoMsgs.remove(videoMsg);
                                if (videoMsgs.isEmpty())
                                    stopForeground(true);
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            MyLog.e("error", anError.getErrorCode() + anError.getErrorBody());
                            // Any upload error ends tracking for this video, whether or not the
                            // body can be read.
                            if (videoMsgs.contains(videoMsg))
                                videoMsgs.remove(videoMsg);

                            try {
                                // A connection error has no body; it reads as an error without "url".
                                JSONObject object = new JSONObject(anError.getErrorBody() != null ? anError.getErrorBody() : "{}");
                                MyLog.e("errorvideo", object.toString());
                                // Only an error body containing "url" deletes the local message
                                // and broadcasts its removal; otherwise the row stays in the
                                // database.
                                if (object.has("url")) {
                                    databaseManager.deleteMesageByMesssageId(messageId);
                                    RemoveMessage removeMessage = new RemoveMessage(messageId);
                                    EventBus.getDefault().post(removeMessage);
                                    OnGoingMessageIds.getInstance().removeMessageFromOngoing(messageId, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (videoMsgs.isEmpty())
                                stopForeground(true);


                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (videoMsgs.contains(videoMsg))
                        videoMsgs.remove(videoMsg);
                    if (videoMsgs.isEmpty())
                        stopForeground(true);
                }
            }
        });
        // Starts the chain; nothing here waits for it, so uploadVideo returns before any upload
        // has finished.
        databaseHelper.createAsset(VideoUploadService.this, thumb, null,100,messageId);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards the unregister call against a receiver that was never created.
        if (internetRecv != null) {
            unregisterReceiver(internetRecv);
        }
    }

    public class MyBinder extends Binder {
        /**
         * Bound clients use this to call uploadVideo and the upload getters on the running
         * service.
         */
        public VideoUploadService getService() {
            return VideoUploadService.this;
        }
    }

    public boolean isUploading() {
        // True while at least one placeholder is still tracked.
        return videoMsgs.size() == 0 ? false : true;
    }

    public ArrayList<VideoMessageType> getOnGoingVideosUploads() {
        // Returns the live list, so callers see later changes and anything they change alters the
        // service's own state.
        return videoMsgs;
    }

}
