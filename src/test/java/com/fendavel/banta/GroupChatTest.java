package com.fendavel.banta;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;

import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import com.fendavel.banta.classes.messageTypes.ImageMessageType;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;

import java.util.List;

/** Jobs 17-29: the group chat screen driven as a member does, against the stand-in server (real images: native graphics). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatTest extends GroupChatTesting {
    @Test
    public void historyLoadsInPagesWithDayHeaders() throws Exception {
        // Job 17
        threeInGroup();
        for (int i = 0; i < 25; i++) post(bob, gid, "text", text("hello " + i));
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        List<String> page1 = shown(chat);
        assertEquals(22, page1.size());
        assertEquals("hello 24", page1.get(0));
        assertEquals("hello 5", page1.get(19));
        assertEquals("[day]", page1.get(20));
        assertEquals("[Loading...]", page1.get(21));
        RecyclerView list = chat.findViewById(R.id.chatRecyclerView);
        list.scrollToPosition(21);
        scrolled(list);

        await(() -> shown(chat).contains("hello 0"));
        List<String> all = shown(chat);
        assertEquals(page1.subList(0, 21), all.subList(0, 21));
        assertEquals(List.of("hello 4", "hello 3", "hello 2", "hello 1", "hello 0", "[ChatJoinMessage]", "[ChatJoinMessage]"), all.subList(21, 28));
        assertEquals(28, all.size());
    }

    @Test
    public void sendsTextPendingThenSent() throws Exception {
        // Job 18
        threeInGroup();
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        EditText box = chat.findViewById(R.id.editText);
        assertTrue(box.isEnabled());
        box.setText("Hi all");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("Hi all", shown(chat).get(0));
        assertEquals(0, (int) rows(chat).getMessage(0).getMessageStatus());
        assertEquals("", box.getText().toString());
        await(() -> rows(chat).getMessage(0).getMessageStatus() == 1);
        JSONObject last = lastOnServer();
        assertEquals(rows(chat).getMessage(0).getMessageId(), last.getString("_id"));
        assertEquals("Hi all", last.getJSONObject("body").getString("message_final"));
        assertEquals(me[1], last.getString("inserted_user_id"));
    }

    @Test
    public void liveMessagesArriveAndApplyGroupChanges() throws Exception {
        // Job 23
        threeInGroup();
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        post(bob, gid, "text", text("live one"));
        await(() -> shown(chat).get(0).equals("live one"));
        http("POST", "group/" + gid + "/update", me[2], new JSONObject().put("name", "Quartet"));
        TextView title = chat.findViewById(R.id.dateLabel);
        await(() -> title.getText().toString().equals("Quartet"));
        assertEquals("[GroupNameChangedMessage]", shown(chat).get(0));
    }

    @Test
    public void typingIsSentAndShown() throws Exception {
        // Job 24
        threeInGroup();
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        ((EditText) chat.findViewById(R.id.editText)).setText("H");
        await(() -> server.log().contains("POST /group/" + gid + "/typing 200"));
        http("POST", "group/" + gid + "/typing", bob[2], new JSONObject());
        TextView footer = chat.findViewById(R.id.footerLabel);
        await(() -> footer.getText().toString().equals("Nick" + bob[1] + " is typing..."));
    }

    @Test
    public void takesAPhotoAndSendsIt() throws Exception {
        // Job 19
        threeInGroup();
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.imageButton8).performClick();
        ShadowActivity.IntentForResult toCamera = started(chat, 200);
        assertEquals(VideoViewController.class.getName(), toCamera.intent.getComponent().getClassName());
        VideoViewController camera = Robolectric.buildActivity(VideoViewController.class, toCamera.intent).setup().get();
        camera.findViewById(R.id.recordButton).performClick();
        ShadowActivity.IntentForResult toConfirm = started(camera, 22);
        CameraConfirmViewControllerWithoutCrop confirm = Robolectric.buildActivity(CameraConfirmViewControllerWithoutCrop.class, toConfirm.intent).setup().get();
        confirm.confirmImage(null);
        shadowOf(camera).receiveResult(toConfirm.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(camera.isFinishing());
        shadowOf(chat).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals("[ImageMessage]", shown(chat).get(0));
        assertEquals(0, (int) rows(chat).getMessage(0).getMessageStatus());
        await(() -> rows(chat).getMessage(0).getMessageStatus() == 1);
        JSONObject last = lastOnServer();
        assertEquals("image", last.getString("type"));
        String url = last.getJSONObject("body").getString("url");
        assertEquals(url, ((ImageMessageType) rows(chat).getMessage(0)).getImageUrl());
        assertTrue(http("GET", url.substring(server.url().length() + 1), null, null).length() > 100);
    }

    @Test
    public void recordsAVideoAndUploadsIt() throws Exception {
        // Job 20
        threeInGroup();
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        chat.findViewById(R.id.imageButton8).performClick();
        ShadowActivity.IntentForResult toCamera = started(chat, 200);
        VideoViewController camera = Robolectric.buildActivity(VideoViewController.class, toCamera.intent).setup().get();
        View record = camera.findViewById(R.id.recordButton);
        record.performLongClick();
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowActivity.IntentForResult toConfirm = started(camera, 1001);
        String path = ((Uri) toConfirm.intent.getParcelableExtra("videoFile")).getPath();
        videoFrame(path);
        VideoConfirmViewController confirm = Robolectric.buildActivity(VideoConfirmViewController.class, toConfirm.intent).setup().get();
        confirm.confirmVideo(null);
        shadowOf(camera).receiveResult(toConfirm.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        shadowOf(chat).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals("[VideoMessage]", shown(chat).get(0));
        assertEquals(0, (int) rows(chat).getMessage(0).getMessageStatus());
        assertTrue(upload.isUploading());
        assertEquals("Uploading 1 video", shadowOf(shadowOf(upload).getLastForegroundNotification()).getContentText());
        await(() -> rows(chat).getMessage(0).getMessageStatus() == 1);
        JSONObject body = lastOnServer().getJSONObject("body");
        assertTrue(body.getString("url").endsWith(".mp4"));
        assertEquals(((VideoMessageType) rows(chat).getMessage(0)).getVideoUrl(), body.getString("url"));
        assertFalse(upload.isUploading());
    }

    @Test
    public void searchesAndSendsAGif() throws Exception {
        // Job 22
        threeInGroup();
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        chat.findViewById(R.id.imageButton4).performClick();
        withText(chat, "GIF").performClick();
        RecyclerView gifs = chat.findViewById(R.id.giphyRecyclerView);
        await(() -> gifs.isShown() && gifs.getAdapter() != null && gifs.getAdapter().getItemCount() == 6);
        ((EditText) chat.findViewById(R.id.editTextGiphy)).setText("party");
        await(() -> gifs.getAdapter().getItemCount() == 1);
        tap(chat, gifs.getLayoutManager().findViewByPosition(0));
        assertEquals("[GiphyMessage]", shown(chat).get(0));
        await(() -> rows(chat).getMessage(0).getMessageStatus() == 1);
        JSONArray sent = new JSONObject(http("GET", "group/" + gid + "/search?type=giphy", me[2], null)).getJSONArray("models");
        assertEquals(1, sent.length());
        assertEquals(server.url() + "/gifs/3.gif", sent.getJSONObject(0).getJSONObject("body").getString("url"));
        assertFalse(gifs.isShown());
    }
}
