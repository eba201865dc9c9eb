/*
 * Resends chat messages stored on the device. sendMessage reads the stored JSON's "type" field and
 * sends the message through a DatabaseHelper whose completion handler receives the server's copy.
 * Every successful path deletes the local row by its temporary message id, inserts the server JSON
 * with flag 1, and posts an OnMessageSendCompleted event on the default EventBus. Text and giphy
 * messages are sent in one step, images upload their bitmap first, and videos upload a thumbnail
 * and then the file before the message is created. The job callbacks return false and never call
 * sendMessage.
 */
package com.fendavel.banta.service;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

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
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPendingMessageJobs extends JobService {
    /**
     * Created when the service object is constructed, with the service as context; every
     * completion handler below uses this one instance to replace the pending row with the server's
     * row.
     */
    DatabaseManager databaseManager = DatabaseManager.getInstance(this);

    /**
     * Returning false tells the dispatcher that no work is still running, so the job ends at once
     * without sending anything.
     */
    public boolean onStartJob(JobParameters job) {
        return false;
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        // Integer.MAX_VALUE puts no cap on how many running services are checked.
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            // Compares fully qualified class names, so only the exact given class counts as
            // running.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returning false asks the dispatcher not to reschedule the job when it is stopped.
     */
    public boolean onStopJob(JobParameters job) {
        return false;
    }

    /**
     * Precondition: the JSON must carry a "type" string; a type other than text, image, video or
     * giphy matches no case and sends nothing.
     */
    void sendMessage(JSONObject jsonObject) {
        new ChatMessage(jsonObject);
        MyLog.e("PENDING", jsonObject.toString());

        try {
            // getString throws when "type" is absent, which jumps to the outer catch, so nothing
            // is sent and the stored row stays as it was.
            String type = jsonObject.getString("type");
            switch (type) {
                case "text":
                    // Declared final so the handler can still read the temporary message id once
                    // the server answers.
                    final TextMessageType textMessageType = new TextMessageType(jsonObject);
                    DatabaseHelper dhText = new DatabaseHelper(this);
                    // The handler must be set before createMessageForGroupId is called, because
                    // the result comes back only through this callback.
                    dhText.setCompletionHandler(new CompletionHandler() {
                        public void hande(Object returnData) {
                            MyLog.e("RESPONSE_TEXT_MESSAGE ", returnData.toString());
                            try {
                                JSONObject jsonData = new JSONObject(returnData.toString());
                                TextMessageType newTextMsg = new TextMessageType(jsonData);
                                // The delete uses the id from the locally stored JSON, not from
                                // the response, so the pending row is removed even when the server
                                // assigns a different id.
                                SendPendingMessageJobs.this.databaseManager.deleteMesageByMesssageId(textMessageType.getMessageId());
                                SendPendingMessageJobs.this.databaseManager.insertMessage(new JSONObject(returnData.toString()), 1);
                                // The event carries the old id so listeners can find the pending
                                // entry and swap in the server's message.
                                OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(textMessageType.getMessageId(), newTextMsg);
                                EventBus.getDefault().post(onMessageSendCompleted);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dhText.createMessageForGroupId(textMessageType.getGroupId(), textMessageType);
                    break;
                case "image":
                    this.createImageMessage(jsonObject);
                    break;
                case "video":
                    this.createVideoMessage(jsonObject);
                    break;
                case "giphy":
                    // Follows the same delete, insert and post sequence as the text case, using
                    // the parsed response for both the insert and the event.
                    final GiphyMessageType giphyLocalMsg = new GiphyMessageType(jsonObject);
                    DatabaseHelper dhGiphy = new DatabaseHelper(this);
                    dhGiphy.setCompletionHandler(new CompletionHandler() {
                        public void hande(Object returnData) {
                            try {

                                JSONObject jsonData = new JSONObject(returnData.toString());
                                SendPendingMessageJobs.this.databaseManager.deleteMesageByMesssageId(giphyLocalMsg.getMessageId());
                                SendPendingMessageJobs.this.databaseManager.insertMessage(jsonData, 1);
                                GiphyMessageType giphyMessage = new GiphyMessageType(jsonData);
                                OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(giphyLocalMsg.getMessageId(), giphyMessage);
                                EventBus.getDefault().post(onMessageSendCompleted);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Being the last case, this one needs no break.
                    dhGiphy.createMessageForGroupId(giphyLocalMsg.getGroupId(), giphyLocalMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Makes two chained requests: createAsset uploads the bitmap, and its handler then creates the
     * message with the returned URL, whose own handler swaps the local row.
     */
    private void createImageMessage(JSONObject object) {
        final ImageMessageType imageMessage = new ImageMessageType(object);
        DatabaseHelper assetHelper = new DatabaseHelper(this);
        assetHelper.setCompletionHandler(new CompletionHandler() {
            public void hande(Object returnData) {
                try {
                    JSONObject assetResponse = new JSONObject(returnData.toString());
                    // A response without "url" throws here, so the message is never created and
                    // stays pending.
                    String imageUrl = assetResponse.get("url").toString();
                    if (!imageUrl.contains("http")) {
                        imageUrl = "https:" + imageUrl;
                    }

                    // Before this point imageUrl holds the local file path read in the code below;
                    // it is replaced by the remote URL so the server receives the uploaded
                    // location.
                    imageMessage.setImageUrl(imageUrl);
                    MyLog.e("CALLING WS", "GO GO SERVICE");
                    DatabaseHelper databaseHelper = new DatabaseHelper(SendPendingMessageJobs.this);
                    databaseHelper.setCompletionHandler(new CompletionHandler() {
                        public void hande(Object returnData) {
                            MyLog.e("RESPONSE_IMAGE_MESSAGE", returnData.toString());

                            try {
                                JSONObject jsonData = new JSONObject(returnData.toString());
                                ImageMessageType imgMsg = new ImageMessageType(jsonData);
                                SendPendingMessageJobs.this.databaseManager.deleteMesageByMesssageId(imageMessage.getMessageId());
                                SendPendingMessageJobs.this.databaseManager.insertMessage(jsonData, 1);
                                OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(imageMessage.getMessageId(), imgMsg);
                                // Only the image path also sets the temp message id on the event,
                                // and it uses the same old id passed to the constructor.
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
        // Until the upload handler runs, the image URL holds a local file path; if that file is
        // missing, no upload starts, the handler never fires and the message stays pending.
        File imgFile = new File(imageMessage.getImageUrl());
        if (imgFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            // The bitmap is decoded at full size from the file, and this call starts the chain set
            // up above.
            assetHelper.createAsset(this, bitmap, null, 70, imageMessage.getMessageId());

        }
    }

    /**
     * Makes three chained steps: upload a thumbnail as an asset, upload the video file as
     * multipart, then create the message holding both URLs.
     */
    private void createVideoMessage(JSONObject object) {
        final VideoMessageType dbVideoMsg = new VideoMessageType(object);
        DatabaseHelper assetHelper = new DatabaseHelper(this);
        assetHelper.setCompletionHandler(new CompletionHandler() {
            public void hande(Object returnData) {
                try {
                    JSONObject assetResponse = new JSONObject(returnData.toString());
                    String imageUrl = assetResponse.get("url").toString();
                    if (!imageUrl.contains("http")) {
                        imageUrl = "https:" + imageUrl;
                    }

                    // imageUrl is reassigned above, so a final copy is needed for the anonymous
                    // listener below to capture it.
                    final String finalImageUrl = imageUrl;

                    // Sends the file at the stored video path under the multipart field "url",
                    // with a bearer token from preferences, which is empty if none was saved.
                    AndroidNetworking.upload(Constants.server("https://api.example/asset/create"))
                            .addMultipartFile("url", new File(dbVideoMsg.getVideoUrl()))
                            .addHeaders("Content-type", "multipart/form-data")
                            .addHeaders("Authorization", "Bearer " + CustomPreferences.getInstance().preferences.getString("accessToken", ""))
                            .setPriority(Priority.HIGH)
                            .build()
                            .setUploadProgressListener(new UploadProgressListener() {
                                @Override
                                public void onProgress(long bytesUploaded, long totalBytes) {
                                    // Only logs the progress; nothing is shown to the user or
                                    // stored.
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
                                        // Uses the same "https:" prefix rule as the thumbnail URL.
                                        if (!videoUrl.contains("http")) {
                                            videoUrl = "https:" + videoUrl;
                                        }


                                        // The thumbnail URL from the first upload becomes the
                                        // message's image URL, and the URL from this response
                                        // becomes its video URL.
                                        dbVideoMsg.setImageUrl(finalImageUrl);
                                        dbVideoMsg.setVideoUrl(videoUrl);

                                        DatabaseHelper databaseHelper = new DatabaseHelper(SendPendingMessageJobs.this);
                                        databaseHelper.setCompletionHandler(new CompletionHandler() {
                                            public void hande(Object returnData) {
                                                try {
                                                    JSONObject objRes = new JSONObject(returnData.toString());
                                                    final VideoMessageType videoMessageType = new VideoMessageType(objRes);
                                                    // As in the other paths, the pending row is found by
                                                    // the id from the stored JSON before the server's
                                                    // copy is inserted.
                                                    SendPendingMessageJobs.this.databaseManager.deleteMesageByMesssageId(dbVideoMsg.getMessageId());
                                                    SendPendingMessageJobs.this.databaseManager.insertMessage(objRes, 1);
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
                                    // Failures are only logged, so the local message stays pending
                                    // and no event is posted.
                                    MyLog.e("error", anError.getErrorCode() + anError.getErrorBody());
                                }
                            });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // This returns null when the stored value is not a readable file path, such as a content
        // URI, so that case falls back to the content resolver.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(dbVideoMsg.getVideoUrl(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumb != null) {
            MyLog.e("Fresh video", "ok");
            // The thumbnail is stored on the message object as well as being uploaded below.
            dbVideoMsg.setThumbnail(thumb);

        } else {
            MyLog.e("Gallery Video", "ok");
            try {
                // The stored path is parsed as a URI here, and the full bitmap is loaded through
                // the content resolver.
                thumb = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(dbVideoMsg.getVideoUrl()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If getBitmap throws, thumb is still null, and that null is passed both here and to
            // createAsset.
            dbVideoMsg.setThumbnail(thumb);
        }
        // This runs after the handler is registered; the thumbnail upload's URL is what the
        // handler later passes on to the video upload.
        assetHelper.createAsset(this, thumb, null, 100, dbVideoMsg.getMessageId());
    }

}
