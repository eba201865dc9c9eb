/*
 * Robolectric tests, with native graphics, for the chat's rules and error paths. The first group
 * builds message objects and the adapter directly from hand-made JSON, checking each parser's
 * fields and the view-type code each row gets. The rest open a real chat against the test server
 * and read its request log, such as "POST /message/create 200", to learn what was sent. Those
 * tests use server.drop to leave a path unanswered until drop(null), and set a revoked accessToken
 * so sends come back 401. The inherited helpers threeInGroup, opened, shown, rows and row set up
 * the group, open the chat and read its rows, with index 0 the newest.
 */
package com.fendavel.banta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.classes.messageTypes.*;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.service.OnGoingMessageIds;
import com.fendavel.banta.ui.groupChatScreen.GroupChatMessageListViewAdapter;
import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;
import com.fendavel.banta.utilities.Constants;
import com.fendavel.banta.utilities.SharePref;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The rules, branches and error paths under jobs 17-29: parsers, row cells, send checks, day headers, media checks, members, typing. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatRulesTest extends GroupChatTesting {

    private static JSONObject msg(String type, String user, Object body) throws Exception {
        // Fills every envelope field, with _id and message_id both "m9" and equal inserted and
        // updated times; a test overrides _id to show that message_id wins. The body is passed
        // through as given, so both the object and the string form can be tried.
        return json("_id", "m9", "message_id", "m9", "group_id", "g1", "type", type, "inserted", 1500000000, "inserted_user_id", user,
                "updated", 1500000000, "updated_user_id", user, "body", body);
    }

    private static GroupUser member(String uid, String name) throws Exception {
        // Builds an active member with an empty block_expiry; only the id and name vary, and they
        // let the parsers turn u1 and u2 into names.
        return new GroupUser(json("group_id", "g1", "user_id", uid, "muted_users", "[]", "join_time", "1", "last_seen", "1", "status", "active",
                "block_expiry", "", "image_thumbnail", "", "name", name, "color", "e53935"));
    }

    @Test
    public void parsersReadEachTypeFromItsJson() throws Exception {
        // Jobs 17, 23 (every history and live row is built by these parsers)
        signInApp(new String[]{"+440", "u1", "t"}, "Ann");
        // Registering Ann as u1 and Bob as u2 is what makes texts such as "Bob has joined the
        // chat." come out with names.
        GroupHelper.getInstance().setupGroupUsersArray(new ArrayList<>(List.of(member("u1", "Ann"), member("u2", "Bob"))));
        // text: body as a JSON string (the stored form), escaped text, message_id over _id, voters and votes, status 1 unless given
        TextMessageType t = new TextMessageType(msg("text", "u2", text("Line\\nTwo").toString()).put("_id", "db1")
                .put("votes", json("up", 2)).put("vote_totals", json("u1", 1, "u3", 1)));
        // The source literal holds a backslash followed by n, which the parser turns into a real
        // line break. message_id "m9" beats the overridden _id "db1", the up vote count 2 comes
        // back as the text "2", and the status is 1 because none was given.
        assertEquals(List.of("Line\nTwo", "m9", "2", 1), List.of(t.getFinalMessage(), t.getMessageId(), t.getUpVotes(), t.getMessageStatus()));
        // The voters are the keys of vote_totals, here u1 and u3.
        assertTrue(t.getUsersVoted().containsAll(List.of("u1", "u3")));
        assertEquals(0, (int) new TextMessageType(msg("text", "u1", text("x")).put("message_status", 0)).getMessageStatus());
        // An explicit message_status of 0 is kept by both the subclass and the base ChatMessage.
        assertEquals(0, (int) new ChatMessage(msg("text", "u1", text("x")).put("message_status", 0)).getMessageStatus());
        JSONObject anon = msg("text", "u1", text("x"));
        anon.remove("inserted_user_id");                 // no sender: "-1", the rest still read
        assertEquals(List.of("-1", "g1", 1), List.of(new ChatMessage(anon).getCreatedUserId(), new ChatMessage(anon).getGroupId(), new ChatMessage(anon).getMessageStatus()));
        // A body that is already an object with message_final, rather than raw text, still gives
        // the text, status 1 and the text type.
        TextMessageType noRaw = new TextMessageType(msg("text", "u1", json("type", "text", "message_final", "hi"))); // as getMessageBody gives for a null raw text
        assertEquals(List.of("hi", 1, MessageType.TextMessage), List.of(noRaw.getFinalMessage(), noRaw.getMessageStatus(), noRaw.getMessageType()));
        assertEquals("http://h/a.jpg", new ImageMessageType(msg("image", "u2", json("url", "http://h/a.jpg"))).getImageUrl());
        // An image body without a url is read as a text message, so no image row is drawn for it.
        assertEquals(MessageType.TextMessage, new ImageMessageType(msg("image", "u2", json())).getMessageType()); // no url: no image row
        VideoMessageType v = new VideoMessageType(msg("video", "u2", json("url", "http://h/v.mp4", "thumbnail", "http://h/t.jpg")));
        // A video's thumbnail is what getImageUrl returns.
        assertEquals(List.of(MessageType.VideoMessage, "http://h/v.mp4", "http://h/t.jpg"), List.of(v.getMessageType(), v.getVideoUrl(), v.getImageUrl()));
        ScreenShotTakenMessageType join = new ScreenShotTakenMessageType(msg("chat-join", "u2", json("user_id", "u2")));
        assertEquals(List.of(MessageType.ChatJoinMessage, "Bob has joined the chat."), List.of(join.getMessageType(), join.getFinalMessage()));
        // The same chat-join type with a block_expiry in its body becomes an unblock alert with
        // its own text and isUserUnblocked true.
        ScreenShotTakenMessageType unblock = new ScreenShotTakenMessageType(msg("chat-join", "u2", json("user_id", "u2", "block_expiry", "1")));
        assertEquals(List.of(MessageType.ScreenshotAlertMessage, "Bob is no longer blocked.", true),
                List.of(unblock.getMessageType(), unblock.getFinalMessage(), unblock.isUserUnblocked()));
        ScreenShotTakenMessageType block = new ScreenShotTakenMessageType(msg("poll-created", "u1", json("owner_user_id", "u1", "poll_type", "group-block",
                "name", "Block?", "options", new JSONArray("[\"yes\",\"no\"]"), "user_id", "u2", "poll_id", "p5")));
        // For a block poll, getMessageId returns poll_id "p5" rather than "m9"; with no metadata
        // the block reads as 1 hour, singular.
        assertEquals(List.of("p5", "u2", "Ann created a poll to block\nBob for 1 hour"), List.of(block.getMessageId(), block.getEffectedUser(), block.getFinalMessage()));
        block = new ScreenShotTakenMessageType(msg("poll-created", "u1", json("owner_user_id", "u1", "poll_type", "group-block",
                "name", "Block?", "options", new JSONArray("[\"yes\",\"no\"]"), "user_id", "u2", "poll_id", "p6", "metadata", json("hours", 3))));
        // With metadata hours 3 the text uses the number and the plural "hours".
        assertEquals(List.of("p6", "Ann created a poll to block\nBob for 3 hours"), List.of(block.getMessageId(), block.getFinalMessage()));
        AdminTextChangeMessageType nick = new AdminTextChangeMessageType(msg("user-nickname-changed", "u1",
                json("admin_user_id", "u1", "user_id", "u2", "name_old", "Bob", "name_new", "Bobby")));
        assertEquals(List.of(MessageType.UserNicknameChangedMessage, "Bob's name has been changed to Bobby"), List.of(nick.getMessageType(), nick.getFinalMessage()));
        assertEquals("Bob's image has been changed", new AdminImageChangeMessageType(msg("user-image-changed", "u1", json("url", "x", "user_id", "u2"))).getFinalMessage());
        VoteMessageType decided = new VoteMessageType(msg("poll-decided", "u1", json("result", "yes", "name", "Block?", "poll_type", "group-block",
                "metadata", json("hours", 12), "user_id", "u2")));
        // The decided poll's hours come back as the text "12", and the blocked user from user_id.
        assertEquals(List.of("yes", "group-block", "12", "u2"), List.of(decided.getResult(), decided.getVoteTypeString(), decided.getDuration(), decided.getEffectedUser()));
        VoteMessageType vote = new VoteMessageType(msg("message-vote", "u2", json("vote_entity_type", "poll", "vote_entity_id", "p1", "vote_option", "Tea"))
                .put("metadata", json("poll", json("options", new JSONArray("[\"Tea\",\"Coffee\"]"), "votes", json("u1", "Tea", "u2", "Tea")))));
        assertEquals(2, vote.getOptionsDictionary().getInt("Tea"));
        EventMessageType going = new EventMessageType(msg("event-response", "u2", json("event_id", "e1", "name", "Party", "start_time", "99",
                "response", "accept", "user_id", "u2")));
        // The name in the text comes from the body's user_id u2, and getEndTime returns start_time
        // "99".
        assertEquals(List.of(MessageType.EventResponseMessage, "Bob is going to Party", "99"), List.of(going.getMessageType(), going.getFinalMessage(), going.getEndTime()));
        RandomiserMessageType r = new RandomiserMessageType(msg("randomiser-created", "u9", json("result", "u2", "name", "Who pays",
                "users", new JSONArray("[\"u1\",\"u2\"]"), "owner_user_id", "u1")));
        // getCreatedUserId returns owner_user_id u1 rather than the sender u9, and a freshly
        // parsed randomiser is not animated.
        assertEquals(List.of("u2", "Who pays", "u1", false), List.of(r.getWinnerString(), r.getFinalMessage(), r.getCreatedUserId(), r.isAnimated()));
    }

    @Test
    public void rowCellFollowsTypeSenderAndNeighbours() throws Exception {
        // Jobs 17, 18 (which cell each row gets)
        signInApp(new String[]{"+440", "me", "t"}, "Me");
        List<ChatMessage> l = new ArrayList<>();
        // Three of my texts, then three of bob's: two runs of three, each with a bottom, a middle
        // and a top cell.
        for (String u : new String[]{"me", "me", "me", "bob", "bob", "bob"}) l.add(new TextMessageType(msg("text", u, text("hi"))));
        JSONObject media = json("url", "x", "thumbnail", "y", "height", "1", "width", "1"), spin = json("result", "me", "name", "n", "users", new JSONArray(), "owner_user_id", "bob");
        for (String u : new String[]{"me", "bob"}) {
            l.add(new ImageMessageType(msg("image", u, media)));
            l.add(new VideoMessageType(msg("video", u, media)));
            // Between each image, video and GIF pair, a text from the other sender sits in the
            // middle, so the rows around it are not part of the same run.
            l.add(new TextMessageType(msg("text", u.equals("me") ? "bob" : "me", text("between"))));
            l.add(new GiphyMessageType(msg("giphy", u, media)));
        }
        RandomiserMessageType animated = new RandomiserMessageType(msg("randomiser-created", "bob", spin));
        // Two randomisers that differ only in the animated flag, so both of their codes are
        // checked.
        animated.setAnimated(true);
        l.addAll(List.of(animated, new RandomiserMessageType(msg("randomiser-created", "bob", spin)), new TimeStampMessageType("1500000000"),
                new NotificationMessageType("Loading..."), new ScreenShotTakenMessageType(msg("chat-join", "bob", json("user_id", "bob"))),
                new VoteMessageType(msg("poll-decided", "bob", json("result", "a", "name", "n", "poll_type", "user", "user_id", ""))),
                new EventMessageType(msg("event-created", "bob", json("name", "Party")))));
        // The activity is built but never set up; it serves only as the adapter's host and as a
        // context for the parents.
        GroupChatViewController host = Robolectric.buildActivity(GroupChatViewController.class).get();
        GroupChatMessageListViewAdapter a = new GroupChatMessageListViewAdapter(new ArrayList<>(l), host);
        int[] codes = new int[l.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = a.getItemViewType(i);
            // Every code must also create a holder, so a code with no matching cell fails with
            // that code in the message.
            assertNotNull("cell for " + codes[i], a.onCreateViewHolder(new FrameLayout(host), codes[i]));
        }
        // 0 is the newest (bottom): my run is 121 bottom, 131 middle, 111 top; others' 2001, 3001, 1001; a media row breaks a run
        assertArrayEquals(new int[]{121, 131, 111, 2001, 3001, 1001, 102, 2101, 1, 103, 2, 2102, 101, 3, 4, 44, 2103, 0, 6, 10, 11}, codes);
    }

    @Test
    public void anUnsentVideoWhoseFileGivesNoFrameShowsWithoutOne() throws Exception {
        // Job 20: the row of a video still to be uploaded draws its frame from the file
        signInApp(new String[]{"+440", "me", "t"}, "Me");
        File clip = File.createTempFile("clip", ".mp4");
        Files.write(clip.toPath(), "no frames".getBytes());
        // The file holds bytes with no video frames, the status is 0 and the thumbnail is empty,
        // so the row has to try, and fail, to draw its frame from the file.
        ChatMessage video = new VideoMessageType(msg("video", "me", json("url", clip.getPath(), "thumbnail", "")).put("message_status", 0));
        GroupChatViewController host = Robolectric.buildActivity(GroupChatViewController.class).get();
        // A text row at position 0 puts the video at position 1.
        GroupChatMessageListViewAdapter a = new GroupChatMessageListViewAdapter(new ArrayList<>(List.of(new TextMessageType(msg("text", "me", text("hi"))), video)), host);
        RecyclerView.ViewHolder row = a.onCreateViewHolder(new FrameLayout(host), a.getItemViewType(1));
        a.onBindViewHolder(row, 1);
        // Idling the main looper for 200 ms lets the row's posted work finish before its views are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.ivStatus).getVisibility());
    }

    @Test
    public void blankTextSendsNothingAndARefusedSendStaysPending() throws Exception {
        // Job 18
        threeInGroup();
        GroupChatViewController chat = opened();
        int rows = shown(chat).size(), requests = server.log().size();
        EditText box = chat.findViewById(R.id.editText);
        // Spaces and a line break only count as blank: no row is added and no create request is
        // logged after the count taken above.
        box.setText("   \n ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        await(() -> true);
        assertEquals(rows, shown(chat).size());
        assertFalse(server.log().subList(requests, server.log().size()).contains("POST /message/create 200"));
        // A revoked token makes the next send come back 401 while the chat stays open.
        CustomPreferences.editor.putString("accessToken", "revoked").commit();
        box.setText("lost");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        await(() -> server.log().subList(requests, server.log().size()).contains("POST /message/create 401"));
        await(() -> true);
        // The refused text still shows as the newest row, with status 0, and a pending entry is
        // stored for the group.
        assertEquals("lost", shown(chat).get(0));
        assertEquals(0, (int) rows(chat).getMessage(0).getMessageStatus());
        assertNotNull(DatabaseManager.getInstance(context()).getPendingMessagesByGroupId(gid));
        // A long press on the unsent row.
        touch(chat, row(chat, 0), 1000);
        assertFalse(chat.findViewById(R.id.saveMessageOverlay).isShown()); // only sent messages can be saved
    }

    /** The GIF panel opened, once its six GIFs show. */
    private static RecyclerView gifs(GroupChatViewController chat) {
        // The GIF panel is reached through imageButton4 and then the "GIF" entry.
        chat.findViewById(R.id.imageButton4).performClick();
        withText(chat, "GIF").performClick();
        RecyclerView gifs = chat.findViewById(R.id.giphyRecyclerView);
        // Waits until the panel shows and its adapter holds exactly six GIFs.
        await(() -> gifs.isShown() && gifs.getAdapter() != null && gifs.getAdapter().getItemCount() == 6);
        return gifs;
    }

    @Test
    public void aGifSentWhileOlderHistoryArrivesIsMarkedSentInItsOwnRow() throws Exception {
        // Jobs 17, 22: the older page's reply is handled after the tap and before the send's reply
        threeInGroup();
        // 25 messages, more than one page, so scrolling near the top asks the server for an older
        // page.
        for (int i = 0; i < 25; i++) post(bob, gid, "text", text("hello " + i));
        GroupChatViewController chat = opened();
        RecyclerView gifs = gifs(chat), list = chat.findViewById(R.id.chatRecyclerView);
        int requests = server.log().size();
        list.scrollToPosition(21);
        scrolled(list);
        // The wait runs on real time, up to ten seconds, for the older page's search reply to
        // appear in the log.
        long end = System.currentTimeMillis() + 10000;
        while (!server.log().subList(requests, server.log().size()).contains("GET /group/" + gid + "/search 200") && System.currentTimeMillis() < end) Thread.sleep(20);
        // A further 300 ms so the page's reply is waiting on the main thread when the tap arrives.
        Thread.sleep(300);
        Rect r = new Rect();
        // The first GIF's centre on screen is where the down and up events are sent.
        gifs.getLayoutManager().findViewByPosition(0).getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();  // a tap that leaves the main thread's queue (the page's reply) waiting
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        // The up event comes 50 ms after the down, so the pair reads as a tap.
        chat.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        // Waits for both the full history, down to "hello 0", and the GIF row marked sent with
        // status 1.
        await(() -> shown(chat).contains("hello 0") && rows(chat).getMessage(0).getMessageStatus() == 1);
        assertEquals(List.of("[GiphyMessage]", "hello 24"), shown(chat).subList(0, 2));
        // The GIF row carries the id of the newest message stored on the server, so the send's
        // reply updated the GIF's own row.
        assertEquals(lastOnServer().getString("_id"), rows(chat).getMessage(0).getMessageId());
    }

    @Test
    public void aRefusedGifOrPhotoStaysPendingForTheResender() throws Exception {
        // Jobs 19, 22, 48: stored unsent, and no longer marked as being sent, which the resender would skip
        threeInGroup();
        GroupChatViewController chat = opened();
        RecyclerView gifs = gifs(chat);
        File jpg = new File(chat.getCacheDir(), "p.jpg");
        // A real 8 by 8 JPEG in the cache directory, so the photo passes the file checks and
        // reaches the send.
        try (OutputStream o = new FileOutputStream(jpg)) { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o); }
        // With the token revoked, both the GIF send and the photo send are refused.
        CustomPreferences.editor.putString("accessToken", "revoked").commit();
        tap(chat, gifs.getLayoutManager().findViewByPosition(0));
        chat.findViewById(R.id.imageButton8).performClick();
        // The photo is handed back as the result of the camera button's request, under the
        // PhotoUri extra.
        shadowOf(chat).receiveResult(started(chat, 200).intent, Activity.RESULT_OK, new Intent().putExtra("PhotoUri", Uri.fromFile(jpg)));
        assertEquals(List.of("[ImageMessage]", "[GiphyMessage]"), shown(chat).subList(0, 2));
        List<String> ids = List.of(rows(chat).getMessage(0).getMessageId(), rows(chat).getMessage(1).getMessageId());
        // Waits until neither id is still listed as being sent.
        await(() -> ids.stream().noneMatch(OnGoingMessageIds.getOngoingMessageIds()::has));
        String pending = DatabaseManager.getInstance(context()).getPendingMessagesByGroupId(gid).toString();
        // Both refused messages are kept among the group's pending messages.
        assertTrue(pending.contains(ids.get(0)) && pending.contains(ids.get(1)));
    }

    @Test
    public void aLiveVoteOnAnOlderMessageNotLoadedYetIsPassedOver() throws Exception {
        // Jobs 23, 28
        threeInGroup();
        // The oldest message; the 20 that follow push it beyond the first loaded page.
        String oldest = post(bob, gid, "text", text("first")).getString("_id");
        for (int i = 0; i < 20; i++) post(bob, gid, "text", text("hello " + i));
        GroupChatViewController chat = opened();
        // A live vote on that message, which the chat has not loaded.
        post(cat, gid, "message-vote", json("vote_entity_type", "message", "vote_entity_id", oldest, "vote_option", "yes"));
        post(bob, gid, "text", text("still here"));
        // A later text still arrives on top, so the vote on an unloaded message did not stop live
        // handling.
        await(() -> shown(chat).get(0).equals("still here"));
    }

    @Test
    public void storedHistoryGetsAHeaderPerDayAndAShortPageEndsPaging() throws Exception {
        // Job 17
        threeInGroup();
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // Noon today and noon yesterday, in seconds; starting at noon keeps the 60 and 120 second
        // steps on the same day.
        long today = noon.getTimeInMillis() / 1000, yesterday = today - 86400;
        long[] times = {yesterday, yesterday + 60, yesterday + 120, today, today + 60};
        for (int i = 0; i < times.length; i++) // as the download of old data stores them
            DatabaseManager.getInstance(context()).insertMessage(json("_id", "old" + i, "type", "text", "group_id", gid, "inserted", times[i], "updated", times[i],
                    "inserted_user_id", bob[1], "updated_user_id", bob[1], "body", text("m" + i).toString()), 1);
        // Marking the group as fetched makes the chat read its history from the database.
        SharePref.updateStringPref(context(), Constants.IS_DATA_FETCH_FOR_THE_GHROUP, json(gid, true).toString());  // and marks the group fetched
        GroupChatViewController chat = opened();
        // a day's header sits above its messages; the oldest day's is held back until an older day turns up
        assertEquals(List.of("m4", "m3", "[day]", "m2", "m1", "m0"), shown(chat));
        // The header carries the time of today's first message, m3, in the pattern "hh:mm a EEE dd
        // MMM".
        assertEquals(new SimpleDateFormat("hh:mm a EEE dd MMM").format(new Date(today * 1000)), ((TimeStampMessageType) rows(chat).getMessage(2)).getFormattedTime());
        // Scrolling to the top asks the server for an older page.
        scrolled(chat.findViewById(R.id.chatRecyclerView));
        await(() -> server.log().contains("GET /group/" + gid + "/search 200"));
        await(() -> true);
        assertEquals(6, shown(chat).size()); // fewer than 20: no "Loading..." row
    }

    @Test
    public void anOlderPageThatGotNoReplyIsAskedForAgain() throws Exception {
        // Job 17
        threeInGroup();
        for (int i = 0; i < 25; i++) post(bob, gid, "text", text("hello " + i));
        GroupChatViewController chat = opened();
        RecyclerView list = chat.findViewById(R.id.chatRecyclerView);
        // Search requests for this group now get no reply.
        server.drop("/group/" + gid + "/search");
        list.scrollToPosition(21);
        scrolled(list);
        // The no-connection label appears once the unanswered page request gives up.
        await(() -> chat.findViewById(R.id.tvNoIntenetConnection).isShown());
        server.drop(null);
        // With replies allowed again, scrolling once more asks for the same page and loads the
        // oldest message.
        scrolled(list);
        await(() -> shown(chat).contains("hello 0"));
    }

    @Test
    public void mediaWithABadUriOrTooBigIsRefused() throws Exception {
        // Jobs 19, 20
        threeInGroup();
        GroupChatViewController chat = opened();
        int rows = shown(chat).size();
        File big = new File(chat.getCacheDir(), "big.mp4");
        // setLength gives a 21 MB file without writing its bytes, over the 20 MB limit.
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(21L * 1024 * 1024); }
        // Each case is the extra's key, the uri handed back and the toast expected: a remote
        // video, the oversized file and a remote photo.
        String[][] cases = {{"VideoUri", "http://h/clip.mp4", "Invalid Uri"}, {"VideoUri", Uri.fromFile(big).toString(), "File size must be less than 20MB"},
                {"PhotoUri", "http://h/a.jpg", "Unssuported File"}};
        for (String[] c : cases) {
            chat.findViewById(R.id.imageButton8).performClick();
            shadowOf(chat).receiveResult(started(chat, 200).intent, Activity.RESULT_OK, new Intent().putExtra(c[0], Uri.parse(c[1])));
            // Toast texts are matched exactly.
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // No refused pick adds a row.
        assertEquals(rows, shown(chat).size());
    }

    @Test
    public void galleryPicksTheConfirmScreenByKindAndCancelReopensTheCamera() throws Exception {
        // Jobs 20, 21
        threeInGroup();
        GroupChatViewController chat = opened();
        chat.findViewById(R.id.imageButton7).performClick();
        // The gallery button starts its pick under request code 201, and each result below is fed
        // back to that same request.
        IntentForResult chooser = started(chat, 201);
        Uri clip = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "4");
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(clip));
        // A MediaStore video uri leads to the video confirm screen, which gets the uri as its
        // videoFile extra.
        IntentForResult confirm = started(chat, 1001);
        assertEquals(VideoConfirmViewController.class.getName(), confirm.intent.getComponent().getClassName());
        assertEquals(clip, confirm.intent.getParcelableExtra("videoFile"));
        shadowOf(chat).receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
        // Cancelling the confirm screen opens VideoViewController under request code 200.
        assertEquals(VideoViewController.class.getName(), started(chat, 200).intent.getComponent().getClassName());
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(savePicture("DCIM", "p.jpg")));
        // A picture saved under DCIM leads to the confirm screen without cropping, under request
        // code 128.
        assertEquals(CameraConfirmViewControllerWithoutCrop.class.getName(), started(chat, 128).intent.getComponent().getClassName());
        ContentValues v = new ContentValues();  // a file manager's pick: the kind is in its type only
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4");
        v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // A files-table uri whose only clue is its mime type must still reach the video confirm
        // screen.
        Uri file = context().getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, started(chat, 1001).intent.getParcelableExtra("videoFile"));
    }

    @Test
    public void inputNeedsThreeMembersAndIsClosedToABlockedMember() throws Exception {
        // Jobs 18, 28
        me = newUser("Me");
        bob = newUser("Bob");
        group = newGroup("Duo", me, bob);
        signInApp(me, "Me");
        GroupChatViewController duo = openChat().get();
        // With two members the people-needed label shows and the text box stays disabled.
        await(() -> duo.findViewById(R.id.tvPeopleNeeded).isShown());
        assertFalse(duo.findViewById(R.id.editText).isEnabled());
        // The group is built again with three members, so the block below is the only reason input
        // would be closed.
        threeInGroup();
        String mid = post(bob, gid, "text", text("react?")).getString("_id");
        // A one-hour block poll naming me; bob's and cat's yes votes then carry it.
        String pid = new JSONObject(http("POST", "poll/create", bob[2], json("group_id", gid, "name", "Block Me", "options", new JSONArray("[\"yes\",\"no\"]"),
                "poll_type", "group-block", "user_id", me[1], "metadata", json("hours", 1)))).getString("_id");
        for (String[] u : new String[][]{bob, cat}) post(u, gid, "message-vote", json("vote_entity_type", "poll", "vote_entity_id", pid, "vote_option", "yes"));
        GroupChatViewController chat = openChat().get();
        // Waits for the block message and for the history, so the checks below run on a loaded,
        // blocked chat.
        await(() -> chat.findViewById(R.id.tvBlockMesssage).isShown() && shown(chat).contains("react?"));
        assertFalse(chat.findViewById(R.id.editText).isEnabled());
        assertFalse(chat.findViewById(R.id.imageButton8).isEnabled());
        int at = shown(chat).indexOf("react?");
        ((RecyclerView) chat.findViewById(R.id.chatRecyclerView)).scrollToPosition(at);
        await(() -> row(chat, at) != null);
        tap(chat, row(chat, at).findViewById(R.id.reactButton));
        await(() -> true);
        // The tap records nothing: the message's vote_totals stay empty on the server.
        assertEquals(0, new JSONObject(http("GET", "message/" + mid, me[2], null)).getJSONObject("model").getJSONObject("vote_totals").length());
    }

    @Test
    public void aReactionWithoutAConnectionIsUndoneAndOneNotCheckedBackStays() throws Exception {
        // Job 28: the button works again either way
        threeInGroup();
        String mid = post(bob, gid, "text", text("Goal!!")).getString("_id");
        GroupChatViewController chat = opened();
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Clearing the active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(chat, row(chat, 0).findViewById(R.id.reactButton));
        // The reaction is undone: the button is enabled again and the count label is hidden.
        await(() -> row(chat, 0).findViewById(R.id.reactButton).isEnabled() && !row(chat, 0).findViewById(R.id.reactionCountLabel).isShown());
        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, but the check that reads the message back gets no reply.
        server.drop("/message/" + mid);
        tap(chat, row(chat, 0).findViewById(R.id.reactButton));
        await(() -> server.log().contains("GET /message/" + mid + " dropped") && row(chat, 0).findViewById(R.id.reactButton).isEnabled());
        server.drop(null);
        // With the read-back unanswered, the reaction is kept: the count shows 1 and the server
        // holds my vote.
        assertEquals("1", ((TextView) row(chat, 0).findViewById(R.id.reactionCountLabel)).getText().toString());
        assertTrue(new JSONObject(http("GET", "message/" + mid, me[2], null)).getJSONObject("model").getJSONObject("vote_totals").has(me[1]));
    }

    @Test
    public void typingLabelIgnoresMeNamesSeveralAndClears() throws Exception {
        // Job 24
        threeInGroup();
        GroupChatViewController chat = opened();
        TextView footer = chat.findViewById(R.id.footerLabel);
        // Both me and bob send typing; the label must name only bob.
        for (String[] u : new String[][]{me, bob}) http("POST", "group/" + gid + "/typing", u[2], json());
        // The expected text is built as "Nick" followed by bob's id.
        await(() -> footer.getText().toString().equals("Nick" + bob[1] + " is typing..."));
        http("POST", "group/" + gid + "/typing", cat[2], json());
        // A third typist, cat, turns the label into the several-people text.
        await(() -> footer.getText().toString().equals("Multiple people are typing..."));
        // With no further typing posts, the label goes empty again.
        await(() -> footer.getText().toString().isEmpty());
    }
}
