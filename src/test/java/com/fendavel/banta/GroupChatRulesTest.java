package com.fendavel.banta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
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
import com.fendavel.banta.ui.groupChatScreen.GroupChatMessageListViewAdapter;
import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The rules, branches and error paths under jobs 17-29: parsers, row layouts, send checks, day headers, media checks. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatRulesTest extends GroupChatTesting {

    private static JSONObject msg(String type, String user, Object body) throws Exception {
        return new JSONObject().put("_id", "m9").put("message_id", "m9").put("group_id", "g1").put("type", type).put("inserted", 1500000000)
                .put("inserted_user_id", user).put("updated", 1500000000).put("updated_user_id", user).put("body", body);
    }

    private static GroupUser member(String uid, String name) throws Exception {
        return new GroupUser(new JSONObject().put("group_id", "g1").put("user_id", uid).put("muted_users", "[]").put("join_time", "1")
                .put("last_seen", "1").put("status", "active").put("block_expiry", "").put("image_thumbnail", "").put("name", name).put("color", "e53935"));
    }

    @Test
    public void parsersReadEachTypeFromItsJson() throws Exception {
        // Jobs 17, 23 (every history and live row is built by these parsers)
        signInApp(new String[]{"+440", "u1", "t"}, "Ann");
        GroupHelper.getInstance().setupGroupUsersArray(new ArrayList<>(Arrays.asList(member("u1", "Ann"), member("u2", "Bob"))));
        // text: body as a JSON string (the database form), escaped text, message_id over _id, votes and voters, status 1 by default
        TextMessageType t = new TextMessageType(msg("text", "u2", text("Line\\nTwo").toString()).put("_id", "db1")
                .put("votes", new JSONObject().put("up", 2)).put("vote_totals", new JSONObject().put("u1", 1).put("u3", 1)));
        assertEquals("Line\nTwo", t.getFinalMessage());
        assertEquals("m9", t.getMessageId());
        assertEquals("2", t.getUpVotes());
        assertTrue(t.getUsersVoted().containsAll(Arrays.asList("u1", "u3")));
        assertEquals(1, (int) t.getMessageStatus());
        assertEquals(0, (int) new TextMessageType(msg("text", "u1", text("x")).put("message_status", 0)).getMessageStatus());
        // media
        assertEquals("http://h/a.jpg", new ImageMessageType(msg("image", "u2", new JSONObject().put("url", "http://h/a.jpg"))).getImageUrl());
        assertEquals(MessageType.TextMessage, new ImageMessageType(msg("image", "u2", new JSONObject())).getMessageType()); // no url: not an image row
        VideoMessageType v = new VideoMessageType(msg("video", "u2", new JSONObject().put("url", "http://h/v.mp4").put("thumbnail", "http://h/t.jpg")));
        assertEquals(Arrays.asList(MessageType.VideoMessage, "http://h/v.mp4", "http://h/t.jpg"), Arrays.asList(v.getMessageType(), v.getVideoUrl(), v.getImageUrl()));
        assertEquals("200", new GiphyMessageType(msg("giphy", "u2", new JSONObject().put("url", "u").put("height", "0").put("width", ""))).getImageHeight());
        // system rows
        ScreenShotTakenMessageType join = new ScreenShotTakenMessageType(msg("chat-join", "u2", new JSONObject().put("user_id", "u2")));
        assertEquals(Arrays.asList(MessageType.ChatJoinMessage, "Bob has joined the chat."), Arrays.asList(join.getMessageType(), join.getFinalMessage()));
        ScreenShotTakenMessageType unblock = new ScreenShotTakenMessageType(msg("chat-join", "u2", new JSONObject().put("user_id", "u2").put("block_expiry", "1")));
        assertEquals(Arrays.asList(MessageType.ScreenshotAlertMessage, "Bob is no longer blocked.", true),
                Arrays.asList(unblock.getMessageType(), unblock.getFinalMessage(), unblock.isUserUnblocked()));
        assertEquals("Bob has forfeited the chat.", new ScreenShotTakenMessageType(msg("chat-forfeit", "u2", new JSONObject().put("user_id", "u2"))).getFinalMessage());
        assertEquals("Ann has taken a screenshot.", new ScreenShotTakenMessageType(msg("screenshot-alert", "u1", new JSONObject().put("user_id", "u1"))).getFinalMessage());
        ScreenShotTakenMessageType block = new ScreenShotTakenMessageType(msg("poll-created", "u1", new JSONObject().put("owner_user_id", "u1").put("poll_type", "group-block")
                .put("name", "Block?").put("options", new JSONArray("[\"yes\",\"no\"]")).put("user_id", "u2").put("poll_id", "p5")));
        assertEquals(Arrays.asList("p5", "u2", "Ann created a poll to block\nBob for 1 hour"), Arrays.asList(block.getMessageId(), block.getEffectedUser(), block.getFinalMessage()));
        AdminTextChangeMessageType nick = new AdminTextChangeMessageType(msg("user-nickname-changed", "u1", new JSONObject().put("admin_user_id", "u1")
                .put("user_id", "u2").put("name_old", "Bob").put("name_new", "Bobby")));
        assertEquals(Arrays.asList(MessageType.UserNicknameChangedMessage, "Bob's name has been changed to Bobby"), Arrays.asList(nick.getMessageType(), nick.getFinalMessage()));
        assertEquals(MessageType.GroupNameChangedMessage, new AdminTextChangeMessageType(msg("group-name-changed", "u1", new JSONObject().put("admin_user_id", "u1")
                .put("name_old", "A").put("name_new", "B"))).getMessageType());
        assertEquals("Bob's image has been changed", new AdminImageChangeMessageType(msg("user-image-changed", "u1", new JSONObject().put("url", "x").put("user_id", "u2"))).getFinalMessage());
        assertEquals(MessageType.GroupImageChangedMessage, new AdminImageChangeMessageType(msg("group-image-changed", "u1", new JSONObject().put("url", "x"))).getMessageType());
        VoteMessageType decided = new VoteMessageType(msg("poll-decided", "u1", new JSONObject().put("result", "yes").put("name", "Block?").put("poll_type", "group-block")
                .put("metadata", new JSONObject().put("hours", 12)).put("user_id", "u2")));
        assertEquals(Arrays.asList("yes", "group-block", "12", "u2"), Arrays.asList(decided.getResult(), decided.getVoteTypeString(), decided.getDuration(), decided.getEffectedUser()));
        VoteMessageType vote = new VoteMessageType(msg("message-vote", "u2", new JSONObject().put("vote_entity_type", "poll").put("vote_entity_id", "p1").put("vote_option", "Tea"))
                .put("metadata", new JSONObject().put("poll", new JSONObject().put("options", new JSONArray("[\"Tea\",\"Coffee\"]"))
                        .put("votes", new JSONObject().put("u1", "Tea").put("u2", "Tea")))));
        assertEquals(2, vote.getOptionsDictionary().getInt("Tea"));
        assertEquals(0, vote.getOptionsDictionary().getInt("Coffee"));
        EventMessageType going = new EventMessageType(msg("event-response", "u2", new JSONObject().put("event_id", "e1").put("name", "Party")
                .put("start_time", "99").put("response", "accept").put("user_id", "u2")));
        assertEquals(Arrays.asList(MessageType.EventResponseMessage, "Bob is going to Party", "99"), Arrays.asList(going.getMessageType(), going.getFinalMessage(), going.getEndTime()));
        RandomiserMessageType r = new RandomiserMessageType(msg("randomiser-created", "u9", new JSONObject().put("result", "u2").put("name", "Who pays")
                .put("users", new JSONArray("[\"u1\",\"u2\"]")).put("owner_user_id", "u1")));
        assertEquals(Arrays.asList("u2", "Who pays", "u1", false), Arrays.asList(r.getWinnerString(), r.getFinalMessage(), r.getCreatedUserId(), r.isAnimated()));
    }

    @Test
    public void rowLayoutFollowsTypeSenderAndNeighbours() throws Exception {
        // Jobs 17, 18 (which cell each row gets)
        signInApp(new String[]{"+440", "me", "t"}, "Me");
        List<ChatMessage> l = new ArrayList<>();
        for (String u : new String[]{"me", "me", "me", "bob", "bob", "bob"}) l.add(new TextMessageType(msg("text", u, text("hi"))));
        l.add(new ImageMessageType(msg("image", "me", new JSONObject().put("url", "x"))));
        l.add(new VideoMessageType(msg("video", "me", new JSONObject().put("url", "x").put("thumbnail", "y"))));
        l.add(new TextMessageType(msg("text", "bob", text("alone"))));
        l.add(new GiphyMessageType(msg("giphy", "me", new JSONObject().put("url", "x").put("height", "1").put("width", "1"))));
        l.add(new TextMessageType(msg("text", "me", text("alone"))));
        l.add(new ImageMessageType(msg("image", "bob", new JSONObject().put("url", "x"))));
        l.add(new VideoMessageType(msg("video", "bob", new JSONObject().put("url", "x").put("thumbnail", "y"))));
        l.add(new GiphyMessageType(msg("giphy", "bob", new JSONObject().put("url", "x").put("height", "1").put("width", "1"))));
        RandomiserMessageType spin = new RandomiserMessageType(msg("randomiser-created", "bob", new JSONObject().put("result", "me").put("name", "n")
                .put("users", new JSONArray()).put("owner_user_id", "bob")));
        spin.setAnimated(true);
        l.add(spin);
        l.add(new RandomiserMessageType(msg("randomiser-created", "bob", new JSONObject().put("result", "me").put("name", "n").put("users", new JSONArray()).put("owner_user_id", "bob"))));
        l.add(new TimeStampMessageType("1500000000"));
        l.add(new NotificationMessageType("Loading..."));
        l.add(new ScreenShotTakenMessageType(msg("chat-join", "bob", new JSONObject().put("user_id", "bob"))));
        l.add(new VoteMessageType(msg("poll-decided", "bob", new JSONObject().put("result", "a").put("name", "n").put("poll_type", "user").put("user_id", ""))));
        l.add(new EventMessageType(msg("event-created", "bob", new JSONObject().put("name", "Party"))));
        GroupChatViewController host = Robolectric.buildActivity(GroupChatViewController.class).get();
        GroupChatMessageListViewAdapter a = new GroupChatMessageListViewAdapter(new ArrayList<>(l), host);
        int[] codes = new int[l.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = a.getItemViewType(i);
            assertNotNull("cell for " + codes[i], a.onCreateViewHolder(new FrameLayout(host), codes[i]));
        }
        // position 0 is the newest (bottom): a run of my texts is bottom 121, middle 131, top 111; others' 2001, 3001, 1001; a media row between texts breaks a run
        assertArrayEquals(new int[]{121, 131, 111, 2001, 3001, 1001, 102, 2101, 1, 103, 101, 2, 2102, 3, 4, 44, 2103, 0, 6, 10, 11}, codes);
    }

    @Test
    public void blankTextSendsNothingAndARefusedSendStaysPending() throws Exception {
        // Job 18
        threeInGroup();
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        int rows = shown(chat).size(), requests = server.log().size();
        EditText box = chat.findViewById(R.id.editText);
        box.setText("   \n ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        await(() -> true);
        assertEquals(rows, shown(chat).size());
        assertFalse(server.log().subList(requests, server.log().size()).contains("POST /message/create 200"));
        CustomPreferences.editor.putString("accessToken", "revoked").commit();
        box.setText("lost");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        await(() -> server.log().contains("POST /message/create 401"));
        await(() -> true);
        assertEquals("lost", shown(chat).get(0));
        assertEquals(0, (int) rows(chat).getMessage(0).getMessageStatus());
        assertNotNull(DatabaseManager.getInstance(context()).getPendingMessagesByGroupId(gid));
        RecyclerView list = chat.findViewById(R.id.chatRecyclerView);
        touch(chat, list.getLayoutManager().findViewByPosition(0), 1000);
        assertFalse(chat.findViewById(R.id.saveMessageOverlay).isShown()); // only sent messages can be saved
    }

    @Test
    public void storedHistoryGetsAHeaderPerDayAndAShortPageEndsPaging() throws Exception {
        // Job 17
        threeInGroup();
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        long today = day.getTimeInMillis() / 1000, yesterday = today - 86400;
        long[] times = {yesterday, yesterday + 60, yesterday + 120, today, today + 60};
        for (int i = 0; i < times.length; i++)
            DatabaseManager.getInstance(context()).insertMessage(new JSONObject().put("_id", "old" + i).put("type", "text").put("group_id", gid)
                    .put("inserted", times[i]).put("updated", times[i]).put("inserted_user_id", bob[1]).put("updated_user_id", bob[1])
                    .put("body", text("m" + i).toString()), 1);
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        // the newest day's header sits above its messages; the oldest day's is held until an older day turns up
        assertEquals(Arrays.asList("m4", "m3", "[day]", "m2", "m1", "m0"), shown(chat));
        assertEquals(new SimpleDateFormat("hh:mm a EEE dd MMM").format(new Date(today * 1000)),
                ((TimeStampMessageType) rows(chat).getMessage(2)).getFormattedTime());
        scrolled(chat.findViewById(R.id.chatRecyclerView));
        await(() -> server.log().contains("GET /group/" + gid + "/search 200"));
        await(() -> true);
        assertEquals(6, shown(chat).size());
    }

    @Test
    public void mediaWithABadUriOrTooBigIsRefused() throws Exception {
        // Jobs 19, 20
        threeInGroup();
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        int rows = shown(chat).size();
        File big = new File(chat.getCacheDir(), "big.mp4");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(21L * 1024 * 1024); }
        String[][] cases = {{"VideoUri", "http://h/clip.mp4", "Invalid Uri"}, {"VideoUri", Uri.fromFile(big).toString(), "File size must be less than 20MB"},
                {"PhotoUri", "http://h/a.jpg", "Unssuported File"}};
        for (String[] c : cases) {
            chat.findViewById(R.id.imageButton8).performClick();
            shadowOf(chat).receiveResult(started(chat, 200).intent, Activity.RESULT_OK, new Intent().putExtra(c[0], Uri.parse(c[1])));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(rows, shown(chat).size());
    }

    @Test
    public void galleryPicksTheConfirmScreenByKindAndCancelReopensTheCamera() throws Exception {
        // Jobs 20, 21
        threeInGroup();
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        chat.findViewById(R.id.imageButton7).performClick();
        ShadowActivity.IntentForResult chooser = started(chat, 201);
        Uri clip = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "4");
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(clip));
        ShadowActivity.IntentForResult confirm = started(chat, 1001);
        assertEquals(VideoConfirmViewController.class.getName(), confirm.intent.getComponent().getClassName());
        assertEquals(clip, confirm.intent.getParcelableExtra("videoFile"));
        shadowOf(chat).receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
        assertEquals(VideoViewController.class.getName(), started(chat, 200).intent.getComponent().getClassName());
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(savePicture("DCIM", "p.jpg")));
        assertEquals(CameraConfirmViewControllerWithoutCrop.class.getName(), started(chat, 128).intent.getComponent().getClassName());
    }

    @Test
    public void inputNeedsThreeMembersAndIsClosedToABlockedMember() throws Exception {
        // Jobs 18, 28
        me = newUser("Me");
        bob = newUser("Bob");
        group = newGroup("Duo", me, bob);
        signInApp(me, "Me");
        GroupChatViewController duo = openChat().get();
        await(() -> duo.findViewById(R.id.tvPeopleNeeded).isShown());
        assertFalse(duo.findViewById(R.id.editText).isEnabled());
        threeInGroup();
        String mid = post(bob, gid, "text", text("react?")).getString("_id");
        String pid = new JSONObject(http("POST", "poll/create", bob[2], new JSONObject().put("group_id", gid).put("name", "Block Me")
                .put("options", new JSONArray("[\"yes\",\"no\"]")).put("poll_type", "group-block").put("user_id", me[1])
                .put("metadata", new JSONObject().put("hours", 1)))).getString("_id");
        for (String[] u : new String[][]{bob, cat})
            post(u, gid, "message-vote", new JSONObject().put("vote_entity_type", "poll").put("vote_entity_id", pid).put("vote_option", "yes"));
        GroupChatViewController chat = openChat().get();
        await(() -> chat.findViewById(R.id.tvBlockMesssage).isShown() && shown(chat).contains("react?"));
        assertFalse(chat.findViewById(R.id.editText).isEnabled());
        assertFalse(chat.findViewById(R.id.imageButton8).isEnabled());
        RecyclerView list = chat.findViewById(R.id.chatRecyclerView);
        int at = shown(chat).indexOf("react?");
        list.scrollToPosition(at);
        await(() -> list.getLayoutManager().findViewByPosition(at) != null);
        tap(chat, list.getLayoutManager().findViewByPosition(at).findViewById(R.id.reactButton));
        await(() -> true);
        assertEquals(0, new JSONObject(http("GET", "message/" + mid, me[2], null)).getJSONObject("model").getJSONObject("vote_totals").length());
    }

    @Test
    public void typingLabelIgnoresMeNamesSeveralAndClears() throws Exception {
        // Job 24
        threeInGroup();
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        TextView footer = chat.findViewById(R.id.footerLabel);
        http("POST", "group/" + gid + "/typing", me[2], new JSONObject());
        http("POST", "group/" + gid + "/typing", bob[2], new JSONObject());
        await(() -> footer.getText().toString().equals("Nick" + bob[1] + " is typing..."));
        http("POST", "group/" + gid + "/typing", cat[2], new JSONObject());
        await(() -> footer.getText().toString().equals("Multiple people are typing..."));
        await(() -> footer.getText().toString().isEmpty());
    }
}
