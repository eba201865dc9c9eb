/*
 * Drives the group chat screen through Robolectric the way a member would, with a real server
 * reached over `http`, and checks both what the screen shows and what the server stored. Each test
 * starts with `threeInGroup()` and mostly opens the chat through `opened()`; helpers from
 * `GroupChatTesting` read the rows newest first through `shown` and `rows`. Camera, gallery and
 * confirmation screens are built by hand from the intents the previous screen started, and their
 * results are handed back from the innermost screen outwards. `await` and `waitFor` poll
 * conditions because sending, uploads and live updates finish asynchronously. `server.log()` lines
 * take the form "METHOD /path STATUS" and are searched to confirm that requests were made.
 */
package com.fendavel.banta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fendavel.banta.classes.messageTypes.ImageMessageType;
import com.fendavel.banta.classes.messageTypes.ScreenShotTakenMessageType;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;
import com.fendavel.banta.ui.homeScreen.HomeViewController;
import com.fendavel.banta.ui.reacted_user.ViewLikedMessagesDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Jobs 17-29: the group chat screen driven as a member does, against the stand-in server (native graphics: real images). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatTest extends GroupChatTesting {
    @Test
    public void historyLoadsInPagesWithDayHeaders() throws Exception {
        // Jobs 12, 17: opened from Home's row once Home has stored the last message; the group's history was never fetched
        threeInGroup();
        // Twenty-five messages are posted, one more than the first page holds plus a second,
        // shorter page: "hello 0" is oldest and "hello 24" newest.
        for (int i = 0; i < 25; i++) post(bob, gid, "text", text("hello " + i));
        HomeViewController home = HomeTest.home();
        // The chat is opened only once Home's first row shows the newest text and the database has
        // a `group_last_msg`, so the chat starts from stored state rather than a fetched history.
        waitFor(() -> "hello 24".equals(HomeTest.rowText(home.recyclerView, 0, R.id.lastMessageLabel))
                && DatabaseManager.getInstance(context()).getGroupDataByGroupId(gid, "group_last_msg") != null);
        HomeTest.tapRow(home.recyclerView, 0);
        GroupChatViewController chat = HomeTest.openChat(shadowOf(home).getNextStartedActivity()).get();
        await(() -> shown(chat).size() > 0);
        List<String> page1 = shown(chat);
        // Rows run newest first: indices 0 to 19 are "hello 24" down to "hello 5", a page of 20,
        // then a day header at 20 and the loading row at 21, giving the 22 rows checked next.
        assertEquals(List.of("hello 24", "hello 5", "[day]", "[Loading...]"), List.of(page1.get(0), page1.get(19), page1.get(20), page1.get(21)));
        assertEquals(22, page1.size());
        RecyclerView list = chat.findViewById(R.id.chatRecyclerView);
        // Scrolling to the loading row at index 21 is what asks for the next page.
        list.scrollToPosition(21);
        scrolled(list);
        await(() -> shown(chat).contains("hello 0"));
        List<String> all = shown(chat);
        // The first 21 rows must be unchanged, so the older page is appended after the day header
        // and replaces only the loading row.
        assertEquals(page1.subList(0, 21), all.subList(0, 21));
        // The second page adds "hello 4" to "hello 0" at 21 to 25 and the two join rows at 26 and
        // 27: 20 + 1 + 5 + 2 = 28 rows in all.
        assertEquals(List.of("hello 4", "hello 3", "hello 2", "hello 1", "hello 0", "[ChatJoinMessage]", "[ChatJoinMessage]"), all.subList(21, 28));
        assertEquals(28, all.size());
    }

    @Test
    public void sendsTextPendingThenSent() throws Exception {
        // Job 18
        threeInGroup();
        GroupChatViewController chat = opened();
        EditText box = chat.findViewById(R.id.editText);
        box.setText("Hi all");
        // Sending goes through the keyboard's send action rather than a button.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("Hi all", shown(chat).get(0));
        // Status 0 is the value just after sending, before the server answers; the wait below
        // expects it to become 1.
        assertEquals(0, (int) rows(chat).getMessage(0).getMessageStatus());
        assertEquals("", box.getText().toString());
        await(() -> rows(chat).getMessage(0).getMessageStatus() == 1);
        JSONObject last = lastOnServer();
        // The id the row holds locally must be the `_id` the server stored, with the text under
        // `body.message_final` and the sender in `inserted_user_id` as `me[1]`.
        assertEquals(List.of(rows(chat).getMessage(0).getMessageId(), "Hi all", me[1]),
                List.of(last.getString("_id"), last.getJSONObject("body").getString("message_final"), last.getString("inserted_user_id")));
    }

    @Test
    public void takesAPhotoAndSendsIt() throws Exception {
        // Job 19
        threeInGroup();
        GroupChatViewController chat = opened();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.imageButton8).performClick();
        // `started` returns the activity launched for result with the given request code; its
        // intent is used to build the camera screen.
        IntentForResult toCamera = started(chat, 200);
        VideoViewController camera = Robolectric.buildActivity(VideoViewController.class, toCamera.intent).setup().get();
        camera.findViewById(R.id.recordButton).performClick();
        IntentForResult toConfirm = started(camera, 22);
        CameraConfirmViewControllerWithoutCrop confirm = Robolectric.buildActivity(CameraConfirmViewControllerWithoutCrop.class, toConfirm.intent).setup().get();
        confirm.confirmImage(null);
        // Results go back in the reverse of launch order, confirmation to camera first and then
        // camera to chat, matching how the screens were stacked.
        returnResult(confirm, camera, toConfirm);
        returnResult(camera, chat, toCamera);
        assertEquals("[ImageMessage]", shown(chat).get(0));
        assertEquals(0, (int) rows(chat).getMessage(0).getMessageStatus());
        await(() -> rows(chat).getMessage(0).getMessageStatus() == 1);
        JSONObject last = lastOnServer();
        String url = last.getJSONObject("body").getString("url");
        assertEquals(List.of("image", url), List.of(last.getString("type"), ((ImageMessageType) rows(chat).getMessage(0)).getImageUrl()));
        // Removing the server base and its slash turns the absolute URL into the relative path
        // `http` takes; more than 100 characters back means the upload holds real image data.
        assertTrue(http("GET", url.substring(server.url().length() + 1), null, null).length() > 100);
    }

    @Test
    public void recordsAVideoAndUploadsIt() throws Exception {
        // Job 20
        threeInGroup();
        GroupChatViewController chat = opened();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.imageButton8).performClick();
        IntentForResult toCamera = started(chat, 200);
        VideoViewController camera = Robolectric.buildActivity(VideoViewController.class, toCamera.intent).setup().get();
        View record = camera.findViewById(R.id.recordButton);
        // Without the camera permission a held press asks for it with the other two; lifting the finger takes no photo.
        touch(camera, record, 1000);
        // With only two permissions granted, the held press must ask for exactly
        // `camera.videoPermissions`.
        assertEquals(List.of(camera.videoPermissions), List.of(shadowOf(camera).getLastRequestedPermission().requestedPermissions));
        // Wall-clock time is allowed to pass for one second so that any delayed capture would have
        // had a chance to start.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        // Drains every activity started for result and asserts none targets a component, so
        // neither a confirmation screen nor any other screen of the app was opened.
        for (IntentForResult r; (r = shadowOf(camera).getNextStartedActivityForResult()) != null; ) assertNull(r.intent.getComponent());
        grant(Manifest.permission.CAMERA);
        // Held, it records until the finger lifts.
        touch(camera, record, 1000);
        // With the camera granted, the held press ends in request code 1001, the one this test and
        // the next use for the video confirmation.
        IntentForResult toConfirm = started(camera, 1001);
        // The file named by the `videoFile` extra is passed to `videoFrame` before the
        // confirmation screen is built from the same intent.
        videoFrame(((Uri) toConfirm.intent.getParcelableExtra("videoFile")).getPath());
        VideoConfirmViewController confirm = Robolectric.buildActivity(VideoConfirmViewController.class, toConfirm.intent).setup().get();
        confirm.confirmVideo(null);
        returnResult(confirm, camera, toConfirm);
        returnResult(camera, chat, toCamera);
        assertEquals("[VideoMessage]", shown(chat).get(0));
        assertEquals(0, (int) rows(chat).getMessage(0).getMessageStatus());
        // While the message still has status 0, the foreground notification of `upload` reports
        // one video in progress.
        assertEquals("Uploading 1 video", shadowOf(shadowOf(upload).getLastForegroundNotification()).getContentText());
        await(() -> rows(chat).getMessage(0).getMessageStatus() == 1);
        String url = lastOnServer().getJSONObject("body").getString("url");
        assertTrue(url.endsWith(".mp4"));
        assertEquals(url, ((VideoMessageType) rows(chat).getMessage(0)).getVideoUrl());
        assertFalse(upload.isUploading());
    }

    @Test
    public void cameraScreenTakesAPickedVideoByItsType() throws Exception {
        // Job 20: a video picked from a provider whose address doesn't say "video" goes to the video confirmation
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        Uri clip = context().getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
        // Guarantees the picked item's path has no "video" in it, so the routing below can only
        // come from the MIME type stored in the provider.
        assertFalse(clip.getPath().contains("video"));
        VideoViewController camera = Robolectric.buildActivity(VideoViewController.class).setup().get();
        camera.galleryButtonPressed(null);
        // Returns the clip as the result of request 1210, the gallery request, which must lead on
        // to request 1001 carrying the same URI.
        shadowOf(camera).receiveResult(started(camera, 1210).intent, Activity.RESULT_OK, new Intent().setData(clip));
        assertEquals(clip, started(camera, 1001).intent.getParcelableExtra("videoFile"));
    }

    @Test
    public void sendsAPhotoFromTheGallery() throws Exception {
        // Job 21
        threeInGroup();
        GroupChatViewController chat = opened();
        Uri picked = savePicture("DCIM/Camera", "IMG_7.jpg");
        chat.findViewById(R.id.imageButton7).performClick();
        IntentForResult chooser = started(chat, 201);
        // The gallery button must wrap its pick in a chooser; its result, not a camera result, is
        // what leads to request 128.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult toConfirm = started(chat, 128);
        CameraConfirmViewControllerWithoutCrop confirm = Robolectric.buildActivity(CameraConfirmViewControllerWithoutCrop.class, toConfirm.intent).setup().get();
        confirm.confirmImage(null);
        returnResult(confirm, chat, toConfirm);
        assertEquals("[ImageMessage]", shown(chat).get(0));
        await(() -> rows(chat).getMessage(0).getMessageStatus() == 1);
        assertEquals("image", lastOnServer().getString("type"));
        assertEquals(((ImageMessageType) rows(chat).getMessage(0)).getImageUrl(), lastOnServer().getJSONObject("body").getString("url"));
    }

    @Test
    public void searchesAndSendsAGif() throws Exception {
        // Job 22
        threeInGroup();
        GroupChatViewController chat = opened();
        chat.findViewById(R.id.imageButton4).performClick();
        withText(chat, "GIF").performClick();
        RecyclerView gifs = chat.findViewById(R.id.giphyRecyclerView);
        // The GIF list must be visible and filled with six items before searching, and the search
        // for "party" must narrow it to one.
        await(() -> gifs.isShown() && gifs.getAdapter() != null && gifs.getAdapter().getItemCount() == 6);
        ((EditText) chat.findViewById(R.id.editTextGiphy)).setText("party");
        await(() -> gifs.getAdapter().getItemCount() == 1);
        tap(chat, gifs.getLayoutManager().findViewByPosition(0));
        assertEquals("[GiphyMessage]", shown(chat).get(0));
        await(() -> rows(chat).getMessage(0).getMessageStatus() == 1);
        // The server's type search for the group must hold exactly one giphy message, whose URL is
        // the third GIF the server serves, and the GIF list must then be hidden.
        JSONArray sent = new JSONObject(http("GET", "group/" + gid + "/search?type=giphy", me[2], null)).getJSONArray("models");
        assertEquals(1, sent.length());
        assertEquals(server.url() + "/gifs/3.gif", sent.getJSONObject(0).getJSONObject("body").getString("url"));
        assertFalse(gifs.isShown());
    }

    @Test
    public void liveMessagesArriveAndApplyGroupChanges() throws Exception {
        // Job 23
        threeInGroup();
        GroupChatViewController chat = opened();
        // Posted by another member after the chat opened, so it can reach the screen only as a
        // live message.
        post(bob, gid, "text", text("live one"));
        await(() -> shown(chat).get(0).equals("live one"));
        assertFalse(PubnubHelper.getClient().getConfiguration().getUuid().isEmpty()); // no phone-state permission: the SDK's own uuid
        // Renaming the group must change both the title label and the newest row.
        http("POST", "group/" + gid + "/update", me[2], json("name", "Quartet"));
        TextView title = chat.findViewById(R.id.dateLabel);
        await(() -> title.getText().toString().equals("Quartet"));
        assertEquals("[GroupNameChangedMessage]", shown(chat).get(0));
        for (String name : new String[]{"Zed", "Yan"}) {                  // not members when the chat opened
            String[] u = newUser(name);
            // `u[0]` is passed in `mobiles` for the invite, `u[1]` as `user_id` and `u[2]` as the
            // third `http` argument when the invited user accepts.
            http("POST", "group/" + gid + "/invite", me[2], json("mobiles", new JSONArray().put(u[0])));
            http("POST", "group/" + gid + "/respond", u[2], json("user_id", u[1], "response", "accept", "image_thumbnail", "", "name", ""));
            // Waits per user so each join is seen in turn; the newest row must be a join whose
            // final message starts with that user's name.
            await(() -> shown(chat).get(0).equals("[ChatJoinMessage]") && ((ScreenShotTakenMessageType) rows(chat).getMessage(0)).getFinalMessage().startsWith(name));
        }
        assertTrue(withText(chat, "Zed has joined the chat.").isShown());
        // Newest first, Yan's join sits above Zed's and both sit above the rename.
        assertEquals(List.of("[ChatJoinMessage]", "[ChatJoinMessage]", "[GroupNameChangedMessage]"), shown(chat).subList(0, 3));
    }

    @Test
    public void typingIsSentAndShown() throws Exception {
        // Job 24
        threeInGroup();
        GroupChatViewController chat = opened();
        ((EditText) chat.findViewById(R.id.editText)).setText("H");
        // Typing one character must make the chat post to the group's typing endpoint with status
        // 200.
        await(() -> server.log().contains("POST /group/" + gid + "/typing 200"));
        http("POST", "group/" + gid + "/typing", bob[2], json());
        TextView footer = chat.findViewById(R.id.footerLabel);
        // Another member's typing call must show up in the footer as their nickname followed by "
        // is typing...".
        await(() -> footer.getText().toString().equals("Nick" + bob[1] + " is typing..."));
    }

    @Test
    public void screenshotIsAnnounced() throws Exception {
        // Job 25
        threeInGroup();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GroupChatViewController chat = opened();
        // Remembering the log size limits the search below to requests made after the screenshot
        // file appears, so an earlier create call cannot satisfy it.
        int requests = server.log().size();
        savePicture("Pictures/Screenshots", "Screenshot_1.jpg");
        await(() -> shown(chat).get(0).equals("[ScreenshotAlertMessage]"));
        await(() -> server.log().subList(requests, server.log().size()).contains("POST /message/create 200"));
        JSONObject alert = lastOnServer();
        assertEquals(List.of("screenshot-alert", me[1]), List.of(alert.getString("type"), alert.getString("inserted_user_id")));
    }

    @Test
    public void opensImagesFullScreenAndPlaysVideos() throws Exception {
        // Job 26
        threeInGroup();
        post(bob, gid, "video", json("type", "video", "url", server.url() + "/assets/v.mp4", "thumbnail", server.url() + "/gifs/1.gif"));
        post(bob, gid, "image", json("type", "image", "url", server.url() + "/gifs/0.gif"));
        GroupChatViewController chat = opened();
        // Row 0 is the image because it was posted last; row 1 is the video.
        tap(chat, row(chat, 0).findViewById(R.id.backgroundView));
        View full = fullImage(chat);
        assertTrue(full.isShown());
        // The first back press only closes the full-screen image and leaves the chat open; after
        // the video is started, the next back press finishes the chat.
        chat.onBackPressed();
        assertFalse(full.isShown());
        assertFalse(chat.isFinishing());
        tap(chat, row(chat, 1).findViewById(R.id.backgroundView));
        assertEquals(server.url() + "/assets/v.mp4", startedScreen(chat, VideoPlayerController.class).getStringExtra("videoUrl"));
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void savesAnImageToTheDevice() throws Exception {
        // Job 27
        threeInGroup();
        post(bob, gid, "image", json("type", "image", "url", server.url() + "/gifs/2.gif"));
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GroupChatViewController chat = opened();
        tap(chat, row(chat, 0).findViewById(R.id.imageButton9));
        await(() -> "Image Saved".equals(ShadowToast.getTextOfLatestToast()));
        // Only files in the public DCIM folder whose names start with "BANTA_IMG_" count, and
        // exactly one must exist.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles((d, n) -> n.startsWith("BANTA_IMG_"));
        assertEquals(1, saved.length);
        // Both sides are decoded as text the same way, so equal strings mean the saved file has
        // the bytes the server served.
        assertEquals(http("GET", "gifs/2.gif", null, null), new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
        assertFalse(fullImage(chat).isShown());
    }

    /** The requests for Cat's picture since the log had this many lines. */
    private static List<String> catPictures(int from) {
        List<String> log = server.log();
        // Keeps only the log lines for that picture from index `from` on, so requests made before
        // the count was taken are ignored.
        return log.subList(from, log.size()).stream().filter(l -> l.startsWith("GET /gifs/0.gif")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void reactsUnreactsAndShowsWhoReacted() throws Exception {
        // Job 28: I react, Cat reacts live; the count lists exactly the two of us
        threeInGroup();
        // Taken before the user in `cat` accepts with `/gifs/0.gif` as their thumbnail, so every
        // later fetch of that picture is counted.
        int logged = server.log().size();
        http("POST", "group/" + gid + "/respond", cat[2], json("user_id", cat[1], "response", "accept",
                "name", "Nick" + cat[1], "image_thumbnail", server.url() + "/gifs/0.gif"));
        String mid = post(bob, gid, "text", text("Goal!!")).getString("_id");
        GroupChatViewController chat = opened();
        tap(chat, row(chat, 0).findViewById(R.id.reactButton));
        // Waits for the server's vote totals to include `me[1]` and for the react button to be
        // enabled again, which it must be before the count is read.
        await(() -> votes(mid).has(me[1]) && row(chat, 0).findViewById(R.id.reactButton).isEnabled());
        TextView count = row(chat, 0).findViewById(R.id.reactionCountLabel);
        assertEquals("1", count.getText().toString());
        // A vote sent by `cat` must reach the open chat live and raise the count from 1 to 2.
        post(cat, gid, "message-vote", json("vote_entity_type", "message", "vote_entity_id", mid, "vote_option", "yes"));
        await(() -> "2".equals(((TextView) row(chat, 0).findViewById(R.id.reactionCountLabel)).getText().toString()));
        tap(chat, row(chat, 0).findViewById(R.id.reactionCountLabel));
        Dialog who = ShadowDialog.getLatestDialog();
        assertTrue(who instanceof ViewLikedMessagesDialog && who.isShowing());
        RecyclerView people = who.findViewById(R.id.groupUserRecyclerView);
        // The dialog's list is measured and laid out at 1000 by 300 by hand so that its rows exist
        // as children and can be read.
        people.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        people.layout(0, 0, 1000, 300);
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < people.getChildCount(); i++) names.add(((TextView) people.getChildAt(i).findViewById(R.id.nameLabel)).getText().toString().trim());
        // The list must name exactly the two voters, the current user first as "Me".
        assertEquals(List.of("Me", "Nick" + cat[1]), names);
        await(() -> catPictures(logged).size() == 2); // the chat's and the dialog's, each at its own address
        assertEquals(List.of("GET /gifs/0.gif 200", "GET /gifs/0.gif 200"), catPictures(logged));
        who.dismiss();
        tap(chat, row(chat, 0).findViewById(R.id.reactButton));
        // A second tap withdraws the current user's vote; the count drops to 1 and the other vote
        // stays.
        await(() -> !votes(mid).has(me[1]) && row(chat, 0).findViewById(R.id.reactButton).isEnabled());
        assertEquals("1", ((TextView) row(chat, 0).findViewById(R.id.reactionCountLabel)).getText().toString());  // Cat's stays
        // The same yes vote sent again by `cat` must leave no count, so the label is expected to
        // be hidden.
        post(cat, gid, "message-vote", json("vote_entity_type", "message", "vote_entity_id", mid, "vote_option", "yes"));
        await(() -> !row(chat, 0).findViewById(R.id.reactionCountLabel).isShown());
    }

    @Test
    public void savesAMessageByLongPress() throws Exception {
        // Job 29
        threeInGroup();
        String mid = post(bob, gid, "text", text("keep this")).getString("_id");
        GroupChatViewController chat = opened();
        // A press held for 1000 ms on the row must show the save overlay, and tapping the save
        // button must hide it.
        touch(chat, row(chat, 0), 1000);
        View overlay = chat.findViewById(R.id.saveMessageOverlay);
        assertTrue(overlay.isShown());
        chat.findViewById(R.id.saveMessageButton).performClick();
        assertFalse(overlay.isShown());
        // The saved item must come back from the server wrapped with the original message's `_id`
        // under `message`.
        await(() -> server.log().contains("POST /user/" + me[1] + "/saved_messages 200"));
        JSONArray saved = new JSONObject(http("GET", "user/" + me[1] + "/saved_messages", me[2], null)).getJSONArray("models");
        assertEquals(mid, saved.getJSONObject(0).getJSONObject("message").getString("_id"));
    }

    /**
     * Reads `model.vote_totals` for a message, keyed by user id, and wraps checked exceptions so
     * it can be called inside the `await` lambdas.
     */
    private JSONObject votes(String mid) {
        try {
            return new JSONObject(http("GET", "message/" + mid, me[2], null)).getJSONObject("model").getJSONObject("vote_totals");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
