/*
 * Sends the locally stored queue of unsent chat messages to the server from a JobIntentService,
 * and reports progress to a ResultReceiver that each work intent carries. onHandleIntent stores
 * that receiver and reports is_running true under result code 22. checkPendingMessageAndSend then
 * waits five seconds, re-reads the queue and hands each entry to sendMessage. sendMessage posts
 * text directly, creates giphy messages through DatabaseHelper, uploads an image before creating
 * its message, and for video uploads a thumbnail, then the video, then creates the message. The
 * OnGoingMessageIds singleton is the shared in-flight set, so a later pass skips an entry whose
 * request is still open. EventBus events stop the service when connectivity is lost and start a
 * new pass when the restart tag string arrives.
 */
package com.fendavel.banta.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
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
import com.fendavel.banta.model.eventbus.InternectConnectionMessage;
import com.fendavel.banta.model.eventbus.OnMessageSendCompleted;
import com.fendavel.banta.model.eventbus.RemoveMessage;
import com.fendavel.banta.network.ApiClientRetrofitMessage;
import com.fendavel.banta.network.ApiInterface;
import com.fendavel.banta.utilities.Constants;
import com.fendavel.banta.utilities.MyLog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPendingMessageService extends JobIntentService {
    /**
     * Extra key under which the caller must put the ResultReceiver; onHandleIntent reads it from
     * every work intent.
     */
    public static final String BUNDLED_LISTENER = "listener";
    Handler mHandler = new Handler();
    /**
     * Shared store used by sendMessage, the upload helpers and all their callbacks.
     * checkPendingMessageAndSend declares its own local DatabaseManager instead, and its timer
     * task uses that local one.
     */
    DatabaseManager databaseManager = DatabaseManager.getInstance(this);
    ApiInterface apiInterface;
    /**
     * Replaced by each work intent, so every callback reports to whichever receiver is current
     * when it fires. Codes used: 22 with is_running, RESULT_OK with "value", and RESULT_CANCELED
     * with "removemessage".
     */
    ResultReceiver receiver;
    /**
     * Set at the start of a pass and cleared when the pass ends: at once when nothing is pending,
     * else by the delayed task after it has issued its requests, found the queue empty or failed
     * to parse. The restart handler polls it so that passes do not overlap.
     */
    boolean isSending;

    /**
     * Registers with EventBus as soon as the instance is built, not in onCreate, so a sticky
     * connectivity event can arrive before any work. onDestroy undoes this registration.
     */
    public SendPendingMessageService() {
        EventBus.getDefault().register(this);
    }

    /**
     * All work for this class is queued under job id 50, which JobIntentService expects to stay
     * the same for one service class.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SendPendingMessageService.class, 50, work);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sticky, so a connectivity state posted before this instance registered is delivered on
     * registration, before any work intent has set the receiver. On loss it cancels every
     * AndroidNetworking request in the process, not only this service's, then reports is_running
     * false (when there is a receiver to report to) and stops.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(InternectConnectionMessage event) {
        // Only a loss of connectivity acts here; an event reporting a connection is ignored.
        if (!event.isConnected()) {
            AndroidNetworking.forceCancelAll();
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_running", false);

            // The receiver is null until the first work intent has been handled, so the state
            // report is skipped then.
            if (receiver != null)
                receiver.send(22, bundle);
            stopSelf();
        }
    }

    /**
     * Runs on the JobIntentService worker thread. The work counts as finished once this returns,
     * while the actual sending happens afterwards on a Timer thread and in network callbacks.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }

    protected void onHandleIntent(@Nullable Intent intent) {
        apiInterface = ApiClientRetrofitMessage.getClient().create(ApiInterface.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_running", true);
        // Every intent must carry the listener extra, because this line and the next use the
        // receiver with no null check.
        receiver = intent.getParcelableExtra(BUNDLED_LISTENER);
        // is_running true is reported before the queue is even read, so the caller sees a pass
        // start in every case.
        receiver.send(22, bundle);
        checkPendingMessageAndSend();
    }


    /**
     * One send pass: it marks isSending, reads the queue once to decide, and either finishes at
     * once or schedules the real work. The scheduled task reports is_running false as soon as it
     * has issued the requests, not when they complete; results come later through the callbacks.
     * For example, with three pending models and a live network, there are three sendMessage
     * calls, then is_running false, and up to three RESULT_OK reports afterwards.
     */
    void checkPendingMessageAndSend() {
        isSending = true;
        Bundle bundle = new Bundle();
        // This local shadows the field; the anonymous TimerTask below captures this one.
        DatabaseManager databaseManager = new DatabaseManager(this);
        Object jobj = databaseManager.getPendingMessages();
        if (jobj != null) {
            // Give pending work a moment before re-reading and sending the queue
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    try {
                        // The queue is read again because it may have been emptied during the five
                        // second wait.
                        Object jObject = databaseManager.getPendingMessages();
                        if (jObject == null) {
                            bundle.putBoolean("is_running", false);

                            receiver.send(22, bundle);
                            isSending = false;
                            // Only this branch stops the service; the other end-of-pass branches
                            // clear the flag but leave it running.
                            stopSelf();
                        } else {
                            // The stored result is parsed from its string form as an object whose
                            // "models" array holds one message object per pending entry.
                            JSONObject jsonObject = new JSONObject(jObject.toString());
                            JSONArray jArr = new JSONArray(jsonObject.get("models").toString());
                            for (int i = 0; i < jArr.length(); i++) {
                                // Connectivity is checked before each entry. If it drops partway
                                // through, the remaining entries are not sent this pass but stay
                                // in the database for a later one.
                                if (isConnected()) {
                                    sendMessage(jArr.getJSONObject(i));
                                }
                            }
                            // Reached right after the requests are issued, so is_running false can
                            // precede every server response.
                            bundle.putBoolean("is_running", false);

                            receiver.send(22, bundle);
                            isSending = false;
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        bundle.putBoolean("is_running", false);
                        receiver.send(22, bundle);
                        isSending = false;
                    }
                }
            }, 5000);

        } else {

            // Nothing pending: the end of the pass is reported and the flag cleared at once, with
            // no timer and no stopSelf.
            bundle.putBoolean("is_running", false);
            receiver.send(22, bundle);
            isSending = false;
        }
	}

    public boolean isOnline()
    {
        boolean flag = false;
        try {
            int timeoutMs = 1500;
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress("8.8.8.8", 53);
            socket.connect(socketAddress, timeoutMs);
            socket.close();
            Log.e("RunnableStatus","Online");
            flag = true;
        } catch (IOException e) {
        }

       return flag;
    }

    /**
     * Dispatches one pending entry by its "type": text, image, video or giphy; any other type is
     * left untouched in the database. Each branch adds the local id to OnGoingMessageIds before
     * its request. On success it removes the id together with the server id, after swapping the
     * local row for the server copy. Failures remove it with null, so a later pass can retry the
     * row.
     */
    void sendMessage(JSONObject jsonObject) {
        final ChatMessage chatLocalMsg = new ChatMessage(jsonObject);
        OnGoingMessageIds ongoingmsgids = OnGoingMessageIds.getInstance();
        JSONObject ongoingmsgIdsArray = ongoingmsgids.getOngoingMessageIds();
        // Skip messages already being sent or no longer stored locally
        if (!ongoingmsgIdsArray.has(chatLocalMsg.getMessageId()) && databaseManager.isMessageExist(chatLocalMsg.getMessageId())) {
            try {
                // A missing "type" throws JSONException, which the outer catch absorbs, so the
                // entry is neither sent nor marked.
                switch (jsonObject.getString("type")) {
                    case "text":
                        final TextMessageType textLocalMsg = new TextMessageType(jsonObject);
                        OnGoingMessageIds.getInstance();
                        // The id is marked before the request starts, so a pass started by a
                        // restart event while this request is open skips this entry.
                        OnGoingMessageIds.addMsgIdToOngoing(textLocalMsg.getMessageId());
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");
                        headers.put("Current-Type", "raw");
                        headers.put("Authorization", "Bearer " + CustomPreferences.getInstance().preferences.getString("accessToken", ""));
                        headers.put("BantaVersion", "1.2");
                        headers.put("BantaDeviceType", "android");
                        // The body holds the group id, the type name taken from ChatMessage, and
                        // the message text.
                        JSONObject body = new JSONObject();
                        try {
                            body.put("group_id", chatLocalMsg.getGroupId());
                            body.put("type", chatLocalMsg.getChatMessageTypeName());
                            // Only the "\/" that JSONObject.toString writes for a slash is undone;
                            // the escapes of quotes and backslashes stay, so the body is still JSON.
                            // JSONObject escapes it again when serialised.
                            body.put("body", textLocalMsg.getMessageBody().toString().replace("\\/", "/"));
                            Log.e("requestbody", body.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The request is tagged with the local message id, which identifies it
                        // among AndroidNetworking's open requests.
                        AndroidNetworking.post(Constants.server("https://api.chatapp.example/message/create"))
                                .addHeaders(headers).addJSONObjectBody(body)
                                .setTag(textLocalMsg.getMessageId())
                                .build().getAsString(new StringRequestListener() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    MyLog.e("RetroResponse", response);
                                    JSONObject jsonObject = new JSONObject(response.toString());
                                    TextMessageType textServerMsg = new TextMessageType(jsonObject);
                                    // The local row is deleted only after the response parsed, so
                                    // an unparseable response leaves it in the queue.
                                    databaseManager.deleteMesageByMesssageId(textLocalMsg.getMessageId());
                                    JSONObject res = new JSONObject(response.toString());
                                    databaseManager.insertMessage(res, 1);
                                    OnGoingMessageIds.getInstance();
                                    // Passing both ids lets the in-flight store link the local id
                                    // to the one the server assigned.
                                    OnGoingMessageIds.removeMessageFromOngoing(textLocalMsg.getMessageId(), textServerMsg.getMessageId());
                                    // This pairs the local id with the server message so the
                                    // receiver can replace the row it shows.
                                    final OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(textLocalMsg.getMessageId(), textServerMsg);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("value", onMessageSendCompleted);
                                    receiver.send(Activity.RESULT_OK, bundle);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // The response did not parse, so the mark is cleared and the
                                    // untouched local row is retried in a later pass.
                                    OnGoingMessageIds.getInstance();
                                    OnGoingMessageIds.removeMessageFromOngoing(textLocalMsg.getMessageId(), null);
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                // Only an error with code 0 clears the in-flight mark. With any
                                // other code the id stays marked, so later passes in this process
                                // skip the entry.
                                if (anError.getErrorCode() == 0) {
                                    Log.e("ERRORR", anError.getErrorDetail());
                                    OnGoingMessageIds.getInstance();
                                    OnGoingMessageIds.removeMessageFromOngoing(textLocalMsg.getMessageId(), null);
                                }
                            }
                        });
                        break;
                    case "image":
                        createImageMessage(jsonObject);
                        break;
                    case "video":
                        createVideoMessage(jsonObject);
                        break;
                    case "giphy":
                        // Giphy has nothing to upload, so the message is created directly through
                        // DatabaseHelper, and its completion handler receives the server's reply.
                        final GiphyMessageType giphyLocalMsg = new GiphyMessageType(jsonObject);
                        OnGoingMessageIds.getInstance();
                        OnGoingMessageIds.addMsgIdToOngoing(giphyLocalMsg.getMessageId());
                        DatabaseHelper dhGiphy = new DatabaseHelper(this);
                        dhGiphy.setCompletionHandler(new CompletionHandler() {
                            @Override
                            public void hande(Object returnData) {
                                try {
                                    // The handler's result is parsed from its string form. A
                                    // failure here leaves the local row and clears the mark in the
                                    // catch below.
                                    JSONObject obj = new JSONObject(returnData.toString());
                                    // The local copy is swapped for the server copy, as for text.
                                    databaseManager.deleteMesageByMesssageId(giphyLocalMsg.getMessageId());
                                    databaseManager.insertMessage(obj, 1);
                                    GiphyMessageType message = new GiphyMessageType(obj);
                                    OnGoingMessageIds.getInstance();
                                    OnGoingMessageIds.removeMessageFromOngoing(giphyLocalMsg.getMessageId(), message.getMessageId());
                                    final OnMessageSendCompleted onMessageSendCompleted = new OnMessageSendCompleted(giphyLocalMsg.getMessageId(), message);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("value", onMessageSendCompleted);
                                    receiver.send(Activity.RESULT_OK, bundle);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    OnGoingMessageIds.getInstance();
                                    OnGoingMessageIds.removeMessageFromOngoing(giphyLocalMsg.getMessageId(), null);
                                }
                            }
                        });
                        // The handler is installed before the create call starts, so the reply
                        // always finds it.
                        dhGiphy.createMessageForGroupId(giphyLocalMsg.getGroupId(), giphyLocalMsg);
                        break;
                    // Unknown types are never marked in flight and stay stored, so each pass meets
                    // them again.
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every String posted on EventBus reaches this method; only the restart tag acts. Each such
     * event gets its own timer, so two events in a row give two pollers, and each may start a pass
     * once isSending is false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String tag)
    {
        if(tag.equals("com.fendavel.banta.message.restartservice"))
        {
            // Wait 4s, then poll every 3s until the current send pass has finished
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, reading the flag that checkPendingMessageAndSend
                    // and its task set.
                    if(!isSending)
                    {
                        // The timer is cancelled before starting the pass, so each restart event
                        // triggers at most one pass.
                        timer.cancel();
                        // The new pass reports to the receiver left by the last work intent.
                        checkPendingMessageAndSend();
                    }
                }
            },4000,3000);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * If the local image file is gone, the row is deleted and the receiver is told to drop it,
     * without marking the id in flight. Otherwise the file is uploaded as an asset, and the "url"
     * returned becomes the image URL. The message is then created through DatabaseHelper, whose
     * handler swaps the local row for the server copy.
     */
    private void createImageMessage(JSONObject ob) {
        ImageMessageType imageLocalMsg = new ImageMessageType(ob);
        MyLog.e("REFRESH_ADAPTER_BEFORE",imageLocalMsg.getMessageId()+"");
        // Before upload, getImageUrl holds the local file path; it is replaced by the remote URL
        // after a successful upload.
        File file = new File(imageLocalMsg.getImageUrl());
        if(!file.exists())
        {
            databaseManager.deleteMesageByMesssageId(imageLocalMsg.getMessageId());
            RemoveMessage removemessage = new RemoveMessage(imageLocalMsg.getMessageId());
            Bundle bundle = new Bundle();
            bundle.putSerializable("removemessage", removemessage);
            // RESULT_CANCELED with a RemoveMessage under "removemessage" tells the receiver to
            // remove the message rather than update it.
            receiver.send(Activity.RESULT_CANCELED,bundle);
        }
        else
        {
            OnGoingMessageIds.getInstance();
            OnGoingMessageIds.addMsgIdToOngoing(imageLocalMsg.getMessageId());
            final ImageMessageType imageMessage = imageLocalMsg;
            // The file goes in the multipart field "url", with the bearer token from preferences
            // and high priority.
            ANRequest.MultiPartBuilder anRequest = AndroidNetworking.upload(Constants.server("https://api.chatapp.example/asset/create"))
                    .addMultipartFile("url", new File(imageMessage.getImageUrl()))
                    .addHeaders("Content-type", "multipart/form-data")
                    .addHeaders("Authorization", "Bearer " + CustomPreferences.getInstance().preferences.getString("accessToken", ""))
                    .setPriority(Priority.HIGH);
            anRequest.build()
                    .setUploadProgressListener(new UploadProgressListener() {
                        @Override
                        public void onProgress(long bytesUploaded, long totalBytes) {
                            MyLog.e("progresss", "onProgress" + bytesUploaded + "/" + totalBytes);
                        }
                    }).getAsString(new StringRequestListener() {
                @Override
                public void onResponse(String response) {
                    MyLog.e("RESPONSEVIDEO", response);

                    MyLog.e("RESPONSE_IMAGE_MSG", response.toString());
                    try {
                        JSONObject jsonResponse = new JSONObject(response.toString());
                        String url = jsonResponse.get("url").toString();
                        // Any value that lacks "http" anywhere gets "https:" in front, so a value
                        // beginning with "//" becomes an https URL. A value that already contains
                        // "http" is kept as is.
                        if (!url.contains("http"))
                            url = "https:" + url;
                        // The message object is changed in place so that createMessageForGroupId
                        // sends the remote URL, not the local path.
                        imageMessage.setImageUrl(url);
                        DatabaseHelper dhImage = new DatabaseHelper(SendPendingMessageService.this);
                        dhImage.setCompletionHandler(new CompletionHandler() {
                            @Override
                            public void hande(Object returnData) {
                                MyLog.e("RESPONSE_IMAGE_MESSAGE", returnData.toString());
                                try {
                                    JSONObject obj = new JSONObject(returnData.toString());
                                    ImageMessageType message = new ImageMessageType(obj);
                                    databaseManager.deleteMesageByMesssageId(imageMessage.getMessageId());
                                    databaseManager.insertMessage(obj, 1);
                                    OnGoingMessageIds.getInstance();
                                    OnGoingMessageIds.removeMessageFromOngoing(imageMessage.getMessageId(), message.getMessageId());
                                    final OnMessageSendCompleted osmc = new OnMessageSendCompleted(imageMessage.getMessageId(), message);
                                    // Only the image path also sets the temporary id on the
                                    // completion event.
                                    osmc.setTempMessageId(imageMessage.getMessageId());
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("value", osmc);
                                    receiver.send(Activity.RESULT_OK, bundle);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        dhImage.createMessageForGroupId(imageMessage.getGroupId(), imageMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An unparseable upload reply clears the mark; the local row stays, so a
                        // later pass uploads again.
                        OnGoingMessageIds.getInstance();
                        OnGoingMessageIds.removeMessageFromOngoing(imageMessage.getMessageId(), null);
                    }
                }

                @Override
                public void onError(ANError anError) {
                    // Every upload error clears the mark and keeps the row, so the image is
                    // retried in a later pass.
                    MyLog.e("error", anError.getErrorCode() + anError.getErrorBody());
                    OnGoingMessageIds.getInstance();
                    OnGoingMessageIds.removeMessageFromOngoing(imageMessage.getMessageId(), null);
                }
            });
        }
	}

    /**
     * If the local video file is gone, the row is removed as for images. Otherwise the id is
     * marked and a thumbnail bitmap is built. createAsset uploads the thumbnail, and its handler
     * then uploads the video file. A nested handler creates the message with both remote URLs and
     * swaps the stored rows. The handler is installed before createAsset runs at the end, so the
     * thumbnail reply finds it.
     */
    private void createVideoMessage(JSONObject ob) {
        final VideoMessageType dbVideoMsg = new VideoMessageType(ob);
        File file = new File(dbVideoMsg.getVideoUrl());
        if(!file.exists())
        {
            databaseManager.deleteMesageByMesssageId(dbVideoMsg.getMessageId());
            RemoveMessage removemessage = new RemoveMessage(dbVideoMsg.getMessageId());
            Bundle bundle = new Bundle();
            bundle.putSerializable("removemessage", removemessage);
            receiver.send(Activity.RESULT_CANCELED,bundle);
        }
        else
        {
            OnGoingMessageIds.getInstance();
            OnGoingMessageIds.addMsgIdToOngoing(dbVideoMsg.getMessageId());


            // Upload the thumbnail first; its URL is then used when uploading the video
            DatabaseHelper dhImage = new DatabaseHelper(this);
            dhImage.setCompletionHandler(new CompletionHandler() {
                // Kept as a field of the anonymous handler so the nested upload callback can read
                // the thumbnail URL once it is set.
                String thumbnailUrl = "";

                @Override
                public void hande(Object returnData) {
                    try {
                        JSONObject jsonResponse = new JSONObject(returnData.toString());
                        String url = jsonResponse.get("url").toString();
                        if(!url.contains("http")) {
                            url = "https:"+url;
                        }
                        thumbnailUrl = url;
                        ANRequest.MultiPartBuilder anRequest = AndroidNetworking.upload(Constants.server("https://api.chatapp.example/asset/create"))
                                .addMultipartFile("url", new File(dbVideoMsg.getVideoUrl()))
                                .addHeaders("Content-type", "multipart/form-data")
                                .addHeaders("Authorization", "Bearer " + CustomPreferences.getInstance().preferences.getString("accessToken", ""))
                                .setPriority(Priority.HIGH);
                        anRequest.build()
                                .setUploadProgressListener(new UploadProgressListener() {
                                    @Override
                                    public void onProgress(long bytesUploaded, long totalBytes) {
                                        MyLog.e("progresss", "onProgress" + bytesUploaded + "/" + totalBytes);
                                    }
                                }).getAsString(new StringRequestListener() {
                            @Override
                            public void onResponse(String response) {
                                MyLog.e("RESPONSEVIDEO", response);

                                try {


                                    JSONObject jsonResponse = new JSONObject(response);
                                    String videoUrl = jsonResponse.get("url").toString();
                                    if(!videoUrl.contains("http")) {
                                        videoUrl = "https:"+videoUrl;
                                    }
                                    DatabaseHelper dhVideo = new DatabaseHelper(SendPendingMessageService.this);
                                    // The image URL carries the thumbnail, and the video URL
                                    // carries the uploaded video.
                                    dbVideoMsg.setImageUrl(thumbnailUrl);
                                    dbVideoMsg.setVideoUrl(videoUrl);
                                    dhVideo.setCompletionHandler(new CompletionHandler() {
                                        @Override
                                        public void hande(Object returnData) {
                                            try {
                                                JSONObject objRes = new JSONObject(returnData.toString());
                                                VideoMessageType message = new VideoMessageType(objRes);
                                                // Here the server row is inserted before the local
                                                // row is deleted, the reverse of the other message
                                                // types.
                                                databaseManager.insertMessage(objRes,1);
                                                databaseManager.deleteMesageByMesssageId(dbVideoMsg.getMessageId());
                                                OnGoingMessageIds.getInstance();
                                                OnGoingMessageIds.removeMessageFromOngoing(dbVideoMsg.getMessageId(), message.getMessageId());
                                                final OnMessageSendCompleted osmc = new OnMessageSendCompleted(dbVideoMsg.getMessageId(),message);
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable("value", osmc);
                                                receiver.send(Activity.RESULT_OK, bundle);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    dhVideo.createMessageForGroupId(dbVideoMsg.getGroupId(), dbVideoMsg);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(ANError anError) {
                                MyLog.e("error", anError.getErrorCode() + anError.getErrorBody());
                                try {
                                    // A connection error has no body; it reads as an error without "url".
                                    JSONObject error = new JSONObject(anError.getErrorBody() != null ? anError.getErrorBody() : "{}");
                                    // Only an error body with a "url" key removes the message and
                                    // clears the mark. Any other error leaves both the row and the
                                    // in-flight mark as they are.
                                    if(error.has("url")) {
                                        databaseManager.deleteMesageByMesssageId(dbVideoMsg.getMessageId());
                                        RemoveMessage removemessage = new RemoveMessage(dbVideoMsg.getMessageId());
                                        OnGoingMessageIds.getInstance();
                                        OnGoingMessageIds.removeMessageFromOngoing(dbVideoMsg.getMessageId(), null);
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("removemessage", removemessage);
                                        receiver.send(Activity.RESULT_CANCELED, bundle);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // This builds a thumbnail from a file path. It returns null when the stored location
            // cannot be read as a video file, which leads to the fallback below.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(dbVideoMsg.getVideoUrl(), MediaStore.Video.Thumbnails.MINI_KIND);
            if(thumb!=null)
            {
                MyLog.e("Fresh video","ok");
                dbVideoMsg.setThumbnail(thumb);
            }
            else
            {
                MyLog.e("Gallery Video","ok");
                try {
                    // The fallback parses the stored location as a URI and loads it as an image
                    // through the content resolver. If that throws, thumb stays null and is still
                    // passed on.
                    thumb = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(dbVideoMsg.getVideoUrl()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                dbVideoMsg.setThumbnail(thumb);
            }
            dhImage.createAsset(this,thumb,null,100,dbVideoMsg.getMessageId());
        }
	}

    /**
     * A network that is only connecting also counts, so a send can start before the link is fully
     * up. With no active network the result is false.
     */
    boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }
    /**
     * Despite its name, this cancels every AndroidNetworking request in the process and leaves
     * OnGoingMessageIds unchanged.
     */
    void removeMessageFromOnGoing() {
        AndroidNetworking.forceCancelAll();
    }


}
