/*
 * A started service that resends messages still stored as pending. onStartCommand reads them from
 * the DatabaseManager on a new thread, parses the "models" array, and hands each entry to
 * sendMessage, which routes it by its "type" field. Each route builds a typed message, registers a
 * CompletionHandler on a DatabaseHelper, and then starts the create call. When a handler receives
 * the server's JSON, it deletes the local row by the pending message id, inserts the server copy
 * through insertMessage(…, 1), and posts an OnMessageSendCompleted event pairing the old id with
 * the new message. Image and video messages first create an asset and put its returned "url" on
 * the message.
 */
package com.fendavel.banta.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.fendavel.banta.CompletionHandler;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.messageTypes.GiphyMessageType;
import com.fendavel.banta.classes.messageTypes.ImageMessageType;
import com.fendavel.banta.classes.messageTypes.TextMessageType;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.model.eventbus.OnMessageSendCompleted;
import com.fendavel.banta.utilities.Constants;
import com.fendavel.banta.utilities.MyLog;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingMessages extends Service {

    DatabaseManager databaseManager;
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        databaseManager = new DatabaseManager(this);
        MyLog.e("ssssssss","started");

        Runnable r = new Runnable() {
            public void run() {
                MyLog.e("ssssssss","started inside");



                // This thread has no Looper, so the toast is shown from the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(PendingMessages.this, "SERVICE START", Toast.LENGTH_SHORT).show();
                    }
                });

                // Expected shape: an object whose "models" entry holds an array of message
                // objects. A null result stops the service without sending anything.
                Object allPendingMessage = databaseManager.getPendingMessages();
                if (allPendingMessage != null) {

                    try {
                        JSONObject jsonObject = new JSONObject(allPendingMessage.toString());
                        // Any JSONException, such as a missing "models" key or an entry that is
                        // not an object, ends the loop and stops the service, so entries after the
                        // failing one are not sent.
                        JSONArray jsonArray = new JSONArray(jsonObject.get("models").toString());

                        for (int i = 0; i < jsonArray.length(); i++) {
                            sendMessage(jsonArray.getJSONObject(i));
                        }
                        // stopSelf is called once every entry has been passed to sendMessage; this
                        // code does not wait for the completion handlers.
                        stopSelf();
                    }catch (JSONException e){
                        e.printStackTrace();
                        stopSelf();
                    }
                }
                else{
                    stopSelf();
                }
                stopSelf();
            }
        };

        Thread t = new Thread(r);
        t.start();



        return START_STICKY;
    }

    /**
     * Routes one pending message by its "type" string. "text" and "giphy" are created directly
     * with DatabaseHelper.createMessageForGroupId; "image" and "video" go through their helper
     * methods. Any other type is skipped silently, and an entry with no "type" field only has its
     * JSONException printed.
     */
    void sendMessage(JSONObject jsonObject) {

        new ChatMessage(jsonObject);

            MyLog.e("PENDINGMESSAGES", jsonObject.toString());

            try {
                String typeString = jsonObject.getString("type");
                switch (typeString) {
                    case "text":

                        final TextMessageType textMessageType = new TextMessageType(jsonObject);

                        DatabaseHelper databaseHelper = new DatabaseHelper(this);
                        // The handler is registered before createMessageForGroupId is called. It
                        // parses the returned message, swaps the local row for the server copy,
                        // and posts OnMessageSendCompleted with the pending id and the parsed
                        // server message.
                        databaseHelper.setCompletionHandler(new CompletionHandler() {
                            @Override
                            public void hande(Object returnData) {
                                MyLog.e("RESPONSE_TEXT_MESSAGE ", returnData.toString());


                                try {
                                    JSONObject jsonData = new JSONObject(returnData.toString());
                                    TextMessageType newTextMsg = new TextMessageType(jsonData);
                                    // The row to delete is named by the id from the pending entry,
                                    // held in textMessageType; the inserted row comes from the
                                    // server JSON.
                                    databaseManager.deleteMesageByMesssageId(textMessageType.getMessageId());
                                    databaseManager.insertMessage(new JSONObject(returnData.toString()), 1);
                                    OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(textMessageType.getMessageId(), newTextMsg);
                                    EventBus.getDefault().post(onMessageSendCompleted);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }



                            }
                        });


                        databaseHelper.createMessageForGroupId(textMessageType.getGroupId(), textMessageType);
                        break;

                    case "image":

                        createImageMessage(jsonObject);

                        break;

                    case "video":

                        createVideoMessage(jsonObject);


                        break;

                    case "giphy":

                        final GiphyMessageType giphyLocalMsg = new GiphyMessageType(jsonObject);
                        DatabaseHelper giphyDatabaseHelper = new DatabaseHelper(PendingMessages.this);
                        giphyDatabaseHelper.setCompletionHandler(new CompletionHandler() {
                            @Override
                            public void hande(Object returnData) {

                                try {
                                    JSONObject jsonData = new JSONObject(returnData.toString());
                                    // The local row is swapped for the server copy before the
                                    // event with the server message is posted.
                                    databaseManager.deleteMesageByMesssageId(giphyLocalMsg.getMessageId());
                                    databaseManager.insertMessage(jsonData, 1);
                                    GiphyMessageType giphyMessage = new GiphyMessageType(jsonData);

                                    OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(giphyLocalMsg.getMessageId(), giphyMessage);
                                    EventBus.getDefault().post(onMessageSendCompleted);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                        giphyDatabaseHelper.createMessageForGroupId(giphyLocalMsg.getGroupId(), giphyLocalMsg);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


    }
    /**
     * Sends an image in two steps. createAsset is called with the bitmap decoded from the local
     * file, and its handler reads the "url" of the created asset. The handler puts that URL on the
     * message, then creates the message through a second DatabaseHelper, whose handler swaps the
     * local row and posts the event.
     */
    private void createImageMessage(JSONObject jsonObject) {
        final ImageMessageType imageMessage = new ImageMessageType(jsonObject);
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {

                try {
                    JSONObject jsonObject = new JSONObject(returnData.toString());
                    String imageUrl = jsonObject.get("url").toString();
                    if (!imageUrl.contains("http")) {
                        imageUrl = "https:"+imageUrl;
                    }
                    // This replaces the local file path held in imageUrl, so the message is
                    // created with the remote asset URL.
                    imageMessage.setImageUrl(imageUrl);
                    MyLog.e("CALLING WS","GO GO SERVICE");
                    DatabaseHelper databaseHelper = new DatabaseHelper(PendingMessages.this);
                    databaseHelper.setCompletionHandler(new CompletionHandler() {
                        @Override
                        public void hande(Object returnData) {
                            MyLog.e("RESPONSE_IMAGE_MESSAGE", returnData.toString());
                            try {
                                JSONObject jsonData = new JSONObject(returnData.toString());
                                ImageMessageType imgMsg = new ImageMessageType(jsonData);
                                databaseManager.deleteMesageByMesssageId(imageMessage.getMessageId());
                                databaseManager.insertMessage(jsonData, 1);
                                OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(imageMessage.getMessageId(), imgMsg);
                                // Only the image route also sets the temp message id on the event;
                                // here it is the same value passed to the constructor.
                                onMessageSendCompleted.setTempMessageId(imageMessage.getMessageId());
                                EventBus.getDefault().post(onMessageSendCompleted);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    databaseHelper.createMessageForGroupId(imageMessage.getGroupId(), imageMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // The pending row's imageUrl is read as a local file path. If no file exists there,
        // createAsset is not called, neither handler runs, and the pending row stays in the
        // database.
        File imgFile = new File(imageMessage.getImageUrl());
        if (imgFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            databaseHelper.createAsset(this, bitmap, null, 70, imageMessage.getMessageId());
        }
    }

    /**
     * Sends a video in three chained steps. First, createAsset is given the thumbnail, and its
     * handler reads the returned "url" as the thumbnail URL. That handler then uploads the video
     * file as the multipart field "url" to asset/create. The upload response gives the video URL;
     * both URLs are set on the message before createMessageForGroupId, whose handler swaps the
     * local row and posts the event.
     */
    private void createVideoMessage(JSONObject jsonObject) {
        final VideoMessageType dbVideoMsg = new VideoMessageType(jsonObject);
        MyLog.e("VideoMsgIdService", dbVideoMsg.getMessageId());

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {

                try {
                    JSONObject jsonObject = new JSONObject(returnData.toString());
                    String imageUrl = jsonObject.get("url").toString();
                    if (!imageUrl.contains("http")) {
                        imageUrl = "https:" + imageUrl;
                    }
                    // imageUrl is reassigned above, so Java will not let the anonymous listener
                    // capture it; the upload callback uses this final copy instead.
                    final String finalImageUrl = imageUrl;

                    // At this point getVideoUrl() still returns the local file path; it is
                    // replaced only after the upload succeeds.
                    AndroidNetworking.upload(Constants.server("https://api.chatservice.example/asset/create"))
                            .addMultipartFile("url", new File(dbVideoMsg.getVideoUrl()))
                            .addHeaders("Content-type", "multipart/form-data")
                            .addHeaders("Authorization", "Bearer " + CustomPreferences.getInstance().preferences.getString("accessToken", ""))
                            .setPriority(Priority.HIGH)
                            .build()
                            .setUploadProgressListener(new UploadProgressListener() {
                                @Override
                                public void onProgress(long bytesUploaded, long totalBytes) {
                                    MyLog.e("progresss", "onProgress" + bytesUploaded + "/" + totalBytes);
                                }
                            })
                            .getAsString(new StringRequestListener() {
                                @Override
                                public void onResponse(String response) {
                                    MyLog.e("RESPONSEVIDEO", response);
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        String videoUrl = jsonObject.get("url").toString();
                                        // Same scheme rule as for the thumbnail: a URL without
                                        // "http" gets "https:" prepended.
                                        if (!videoUrl.contains("http")) {
                                            videoUrl = "https:" + videoUrl;
                                        }

                                        // The remote URLs replace the local values only here, so a
                                        // failed upload leaves the message's URLs unchanged.
                                        dbVideoMsg.setImageUrl(finalImageUrl);
                                        dbVideoMsg.setVideoUrl(videoUrl);

                                        DatabaseHelper databaseHelper = new DatabaseHelper(PendingMessages.this);
                                        databaseHelper.setCompletionHandler(new CompletionHandler() {
                                            @Override
                                            public void hande(Object returnData) {

                                                try {
                                                    JSONObject objRes = new JSONObject(returnData.toString());
                                                    VideoMessageType videoMessageType = new VideoMessageType(objRes);
                                                    databaseManager.deleteMesageByMesssageId(dbVideoMsg.getMessageId());
                                                    databaseManager.insertMessage(objRes, 1);


                                                    OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(dbVideoMsg.getMessageId(), videoMessageType);
                                                    EventBus.getDefault().post(onMessageSendCompleted);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                        databaseHelper.createMessageForGroupId(dbVideoMsg.getGroupId(), dbVideoMsg);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onError(ANError anError) {
                                    // A failed upload is only logged: the message is not created,
                                    // the local row is not deleted, and no event is posted.
                                    MyLog.e("error", anError.getErrorCode() + anError.getErrorBody());
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

        // createVideoThumbnail takes a file path and returns null when it cannot produce a frame.
        // The fallback then parses the same string as a URI and loads it through the content
        // resolver. If that throws IOException, thumb stays null, and null is set as the thumbnail
        // and passed to createAsset.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(dbVideoMsg.getVideoUrl(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumb != null) {
            MyLog.e("Fresh video", "ok");
            dbVideoMsg.setThumbnail(thumb);
        } else {
            MyLog.e("Gallery Video", "ok");
            try {
                thumb = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(dbVideoMsg.getVideoUrl()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            dbVideoMsg.setThumbnail(thumb);
        }
        databaseHelper.createAsset(this, thumb, null, 100, dbVideoMsg.getMessageId());
    }

}
