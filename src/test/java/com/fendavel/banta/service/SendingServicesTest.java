/*
 * Runs the stored-message senders (SendPendingMessageService, PendingMessages,
 * SendPendingMessageJobs) and VideoUploadService under Robolectric against the test server. Each
 * test signs a user in and queues work. Messages are first put into DatabaseManager with status 0;
 * videos are handed straight to uploadVideo. The test then polls with waitFor until the background
 * work has finished. Results arrive through a ResultReceiver built by work(), or through EventBus
 * events collected in the lists below. The outcome is confirmed two ways: by the local store and
 * by the server's per-type search for that group. JUnit creates a new instance for each test, so
 * the lists start empty every time.
 */
package com.fendavel.banta.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.fendavel.banta.BantaTest;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.model.eventbus.InternectConnectionMessage;
import com.fendavel.banta.model.eventbus.OnMessageSendCompleted;
import com.fendavel.banta.model.eventbus.RemoveMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Job 48 (resend unsent messages) and job 50 (background video upload). */
public class SendingServicesTest extends BantaTest {

    /** Results SendPendingMessageService reports, by code. */
    private final List<Object[]> results = new ArrayList<>();
    /**
     * Filled only in tests that register this instance with EventBus.
     */
    private final List<RemoveMessage> removed = new ArrayList<>();
    /**
     * EventBus posts one of these when a subscriber throws; an empty list means delivery caused no
     * subscriber failure.
     */
    private final List<SubscriberExceptionEvent> failed = new ArrayList<>();

    @Subscribe
    public void onEvent(RemoveMessage m) {
        removed.add(m);
    }

    @Subscribe
    public void onEvent(SubscriberExceptionEvent e) {
        failed.add(e);
    }

    private Intent work() {
        return new Intent().putExtra(SendPendingMessageService.BUNDLED_LISTENER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                // Code 22 is skipped. The other codes are recorded as {code, payload}: RESULT_OK
                // carries an OnMessageSendCompleted under "value", and other codes carry a
                // RemoveMessage under "removemessage".
                if (code != 22) results.add(new Object[]{code, data.getSerializable(code == Activity.RESULT_OK ? "value" : "removemessage")});
            }
        });
    }

    private static JSONArray messages(String[] user, String groupId, String type) throws Exception {
        // Asks the server for the group's messages of one type as the given user; user[2] is what
        // http takes for calls made as that user.
        return new JSONObject(http("GET", "group/" + groupId + "/search?type=" + type, user[2], null)).getJSONArray("models");
    }

    private static JSONObject gif(String id, String groupId) throws Exception {
        // The body is serialised JSON whose url points at a GIF served by the test server, so
        // sending needs no local file.
        return new JSONObject().put("_id", id).put("group_id", groupId).put("type", "giphy")
                .put("body", new JSONObject().put("type", "image").put("url", server.url() + "/gifs/0.gif").put("height", "200").put("width", "200").toString());
    }

    @Test
    public void unsentMessagesAreResentWhenTheConnectionReturns() throws Exception {
        // Job 48
        String[] me = newUser("Me"), ann = newUser("Ann");
        String id = newGroup("Five a side", ann, me).getString("_id");
        signInApp(me, "Me");
        DatabaseManager db = DatabaseManager.getInstance(context());
        db.insertMessage(new JSONObject().put("_id", "local-1").put("group_id", id).put("type", "text").put("inserted_user_id", me[1])
                .put("body", new JSONObject().put("type", "text").put("message_raw", "Sorry I'm \"late\"").put("message_final", "Sorry I'm \"late\"").toString()), 0);
        // A connectivity broadcast should make the app schedule job 50, which the next two
        // statements wait for and then check.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> ((JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(50) != null);
        assertEquals(SendPendingMessageService.class.getName(),
                ((JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(50).getService().getClassName());
        // The system hands the queued work to the service.
        Robolectric.buildService(SendPendingMessageService.class).create().get().onHandleWork(work());
        waitFor(() -> !results.isEmpty());
        assertEquals(Activity.RESULT_OK, results.get(0)[0]);
        // The result carries the local temporary id, so the sent message can be matched to the one
        // queued.
        assertEquals("local-1", ((OnMessageSendCompleted) results.get(0)[1]).getTempMessageId());
        assertNull(db.getPendingMessages());
        JSONObject sent = messages(me, id, "text").getJSONObject(0);
        // The quotes in the text survive the trip to the server unchanged.
        assertEquals("Sorry I'm \"late\"", sent.getJSONObject("body").getString("message_final"));
        assertEquals(me[1], sent.getString("inserted_user_id"));
        // The message is now stored locally under the id the server gave it.
        assertTrue(db.isMessageExist(sent.getString("_id")));
    }

    @Test
    public void aPendingImageWhoseFileIsGoneIsDropped() throws Exception {
        // Job 48: the missing-file branch
        String[] me = newUser("Me");
        String id = newGroup("Solo", me).getString("_id");
        signInApp(me, "Me");
        DatabaseManager db = DatabaseManager.getInstance(context());
        db.insertMessage(new JSONObject().put("_id", "local-2").put("group_id", id).put("type", "image")
                .put("body", new JSONObject().put("type", "image").put("url", "/nowhere/photo.jpg").toString()), 0);
        Robolectric.buildService(SendPendingMessageService.class).create().get().onHandleWork(work());
        waitFor(() -> !results.isEmpty());
        // A missing file ends in RESULT_CANCELED with a RemoveMessage for the local id, not in a
        // send.
        assertEquals(Activity.RESULT_CANCELED, results.get(0)[0]);
        assertEquals("local-2", ((RemoveMessage) results.get(0)[1]).getMessageId());
        assertNull(db.getPendingMessages());
        // Nothing reached the server, yet the pending row has still been removed.
        assertEquals(0, messages(me, id, "image").length());
    }

    @Test
    public void aPendingGifIsStoredAsSentAndAnEmptyPassEnds() throws Exception {
        // Job 48: a lost connection posted before the service starts, a GIF, then a pass that finds nothing
        String[] me = newUser("Me");
        String id = newGroup("Solo", me).getString("_id");
        signInApp(me, "Me");
        EventBus.getDefault().register(this);
        // The sticky event is already posted before the service is created, so it can be delivered
        // as the service starts; the check below shows this raised no subscriber exception.
        EventBus.getDefault().postSticky(new InternectConnectionMessage());
        SendPendingMessageService service = Robolectric.buildService(SendPendingMessageService.class).create().get();
        assertTrue(failed.isEmpty());
        DatabaseManager db = DatabaseManager.getInstance(context());
        db.insertMessage(gif("local-3", id), 0);
        service.onHandleWork(work());
        // Waiting for isSending as well makes sure the pass has fully ended before a second one
        // starts.
        waitFor(() -> !results.isEmpty() && !service.isSending);
        assertEquals(Activity.RESULT_OK, results.get(0)[0]);
        assertNull(db.getPendingMessages());
        assertTrue(db.isMessageExist(messages(me, id, "giphy").getJSONObject(0).getString("_id")));
        // A pass that finds nothing pending leaves isSending false.
        service.onHandleWork(work());
        assertFalse(service.isSending); // the restart handler waits for this before another pass
    }

    @Test
    public void theJobAndTheStartedSenderSendStoredGifs() throws Exception {
        // Job 48: the other two senders of stored messages
        String[] me = newUser("Me");
        String id = newGroup("Solo", me).getString("_id");
        signInApp(me, "Me");
        DatabaseManager db = DatabaseManager.getInstance(context());
        db.insertMessage(gif("local-4", id), 0);
        // Delivers a start command to PendingMessages, the started-service path, which should
        // drain the queue on its own.
        Robolectric.buildService(PendingMessages.class).create().startCommand(0, 1);
        waitFor(() -> db.getPendingMessages() == null);
        db.insertMessage(gif("local-5", id), 0);
        Robolectric.buildService(SendPendingMessageJobs.class).create().get()
                .sendMessage(((JSONObject) db.getPendingMessages()).getJSONArray("models").getJSONObject(0));
        // SendPendingMessageJobs is handed the one pending message directly; waiting until the
        // queue is empty shows it was sent and its status updated.
        waitFor(() -> db.getPendingMessages() == null);
        JSONArray sent = messages(me, id, "giphy");
        // Both GIFs, one from each sender, reached the server, and each is stored locally under
        // its server id.
        assertEquals(2, sent.length());
        for (int i = 0; i < 2; i++) assertTrue(db.isMessageExist(sent.getJSONObject(i).getString("_id")));
    }

    private static File file(byte[] content) throws Exception {
        // Writes the given bytes to a temporary .mp4 in the cache directory; the content need not
        // be a real video.
        File f = File.createTempFile("clip", ".mp4", context().getCacheDir());
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(content); }
        return f;
    }

    @Test
    public void aVideoUploadsInTheBackgroundThenIsSent() throws Exception {
        // Job 50
        String[] me = newUser("Me");
        String id = newGroup("Solo", me).getString("_id");
        signInApp(me, "Me");
        VideoUploadService uploads = Robolectric.buildService(VideoUploadService.class).create().get();
        // The arguments are a thumbnail, the file path, a count or index, the group, and the
        // temporary message id reported when the upload completes.
        uploads.uploadVideo(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), file("not really a movie".getBytes()).getPath(), 1, id, "local-video");
        Notification n = shadowOf(uploads).getLastForegroundNotification();
        // While uploading, the service runs in the foreground with an indeterminate progress
        // notification.
        assertEquals("Uploading 1 video", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertTrue(uploads.isUploading());
        // The sticky completion event is the signal that the upload and the send have both
        // finished.
        waitFor(() -> EventBus.getDefault().getStickyEvent(OnMessageSendCompleted.class) != null);
        assertEquals("local-video", EventBus.getDefault().getStickyEvent(OnMessageSendCompleted.class).getTempMessageId());
        assertFalse(uploads.isUploading());
        // With no uploads left, the service leaves the foreground.
        assertTrue(shadowOf(uploads).isForegroundStopped());
        JSONObject body = messages(me, id, "video").getJSONObject(0).getJSONObject("body");
        // Fetches the uploaded file back by its url minus the server prefix and slash, and checks
        // it holds the bytes that were written.
        assertEquals("not really a movie", http("GET", body.getString("url").substring(server.url().length() + 1), null, null));
        assertTrue(body.getString("thumbnail").endsWith(".jpg"));
    }

    @Test
    public void aRejectedVideoIsRemoved() throws Exception {
        // Job 50: the server refuses the file (empty), so the message is dropped
        String[] me = newUser("Me");
        String id = newGroup("Solo", me).getString("_id");
        signInApp(me, "Me");
        EventBus.getDefault().register(this);
        VideoUploadService uploads = Robolectric.buildService(VideoUploadService.class).create().get();
        uploads.uploadVideo(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), file(new byte[0]).getPath(), 1, id, "local-video");
        // The rejection is reported only as a RemoveMessage event, which is why this test
        // registers before uploading.
        waitFor(() -> !removed.isEmpty());
        assertEquals("local-video", removed.get(0).getMessageId());
        assertFalse(uploads.isUploading());
        assertEquals(0, messages(me, id, "video").length());
    }

    @Test
    public void anUploadThatEndsLeavesAnotherInTheForeground() throws Exception {
        // Job 50: another upload still under way while one is sent and one fails for want of its file
        String[] me = newUser("Me");
        String id = newGroup("Solo", me).getString("_id");
        signInApp(me, "Me");
        VideoUploadService uploads = Robolectric.buildService(VideoUploadService.class).create().get();
        // A placeholder entry stands for another upload still under way, so the service has to
        // stay in the foreground after the real one ends.
        uploads.getOnGoingVideosUploads().add(new VideoMessageType());
        Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        uploads.uploadVideo(thumb, file("a movie".getBytes()).getPath(), 1, id, "local-a");
        waitFor(() -> EventBus.getDefault().getStickyEvent(OnMessageSendCompleted.class) != null);
        assertFalse(shadowOf(uploads).isForegroundStopped());
        File gone = file(new byte[1]);
        // Deleting the temp file leaves a path with nothing behind it, so this second upload
        // fails.
        assertTrue(gone.delete());
        uploads.uploadVideo(thumb, gone.getPath(), 2, id, "local-b");
        // The failed upload is removed from the ongoing list, leaving only the placeholder.
        waitFor(() -> uploads.getOnGoingVideosUploads().size() == 1);
        assertFalse(shadowOf(uploads).isForegroundStopped());
        // Only local-a reached the server; local-b was never sent.
        assertEquals(1, messages(me, id, "video").length());
    }
}
