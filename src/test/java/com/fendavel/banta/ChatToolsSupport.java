package com.fendavel.banta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.service.VideoUploadService;
import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers for the tests of the chat's tools (events, polls, randomiser, members, leaving). */
public abstract class ChatToolsSupport extends BantaTest {
    /** Three members who all joined; the first owns (and is admin of) the group. */
    protected String[] ann, bob, cy;
    protected JSONObject group;

    protected void threeMembers() throws Exception {
        ann = newUser("Ann");
        bob = newUser("Bob");
        cy = newUser("Cy");
        group = newGroup("Trip", ann, bob, cy);
    }

    protected String gid() throws Exception {
        return group.getString("_id");
    }

    protected Intent withGroup(Class<?> screen) {
        return new Intent(context(), screen).putExtra("currentGroup", new GroupChat(group));
    }

    /** The chat opened by a signed-in user, after its members have loaded. */
    protected GroupChatViewController openChat(String[] me, String name) {
        signInApp(me, name);
        // as the home screen does first: the groups are fetched and stored
        boolean[] loaded = {false};
        DatabaseHelper groups = new DatabaseHelper(context());
        groups.setCompletionHandler(data -> loaded[0] = true);
        groups.getGroups();
        waitFor(() -> loaded[0]);
        VideoUploadService service = Robolectric.setupService(VideoUploadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), VideoUploadService.class), service.onBind(null));
        GroupChatViewController chat = Robolectric.buildActivity(GroupChatViewController.class, withGroup(GroupChatViewController.class)).setup().get();
        waitFor(() -> chat.findViewById(R.id.imageButton3).isEnabled());
        return chat;
    }

    /** Like waitFor, but lets the main looper's clock run on, for work posted with a delay. */
    protected static void waitRunning(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    protected static void touch(View v, int action, float x, float y, long down, long at) {
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger put down and lifted at the view's centre. */
    protected static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, t, t);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, t, t + 50);
    }

    /** The first view under root (depth first) of the class whose id is id, or null. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, int id, Class<T> type) {
        if (root.getId() == id && type.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), id, type);
                if (t != null) return t;
            }
        return null;
    }

    protected static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    protected static boolean finishing(Activity a) {
        return a.isFinishing();
    }

    /** The chat list's row holding a view id showing text, scrolling the list to it; null if none. */
    protected static View row(View list, int id, String text) {
        android.support.v7.widget.RecyclerView rows = (android.support.v7.widget.RecyclerView) list;
        for (int i = 0; ; i++) {
            for (int k = 0; k < rows.getChildCount(); k++) {
                android.widget.TextView label = find(rows.getChildAt(k), id, android.widget.TextView.class);
                if (label != null && label.getText().toString().equals(text)) return rows.getChildAt(k);
            }
            if (rows.getAdapter() == null || i >= rows.getAdapter().getItemCount()) return null;
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A poll made on the server: a block poll on target when target is not null. */
    protected String newPoll(String[] owner, String name, String[] target, String... options) throws Exception {
        JSONObject p = new JSONObject().put("name", name).put("group_id", gid()).put("options", new org.json.JSONArray(options))
                .put("poll_type", target == null ? "user" : "group-block");
        if (target != null) p.put("user_id", target[1]).put("metadata", "{\"hours\":1}");
        return json(http("POST", "poll/create", owner[2], p)).getString("_id");
    }

    protected void vote(String[] user, String pollId, String option) throws Exception {
        http("POST", "message/create", user[2], new JSONObject().put("group_id", gid()).put("type", "message-vote")
                .put("body", new JSONObject().put("vote_entity_type", "poll").put("vote_entity_id", pollId).put("vote_option", option)));
    }

    /** How many messages the server was asked to create. */
    protected static int sentMessages() {
        int n = 0;
        for (String line : server.log()) if (line.startsWith("POST /message/create")) n++;
        return n;
    }

    /** A finger down and up at the view's corner (for rows that act on touch). */
    protected static void press(View button) {
        touch(button, MotionEvent.ACTION_DOWN, 1, 1, 0, 0);
        touch(button, MotionEvent.ACTION_UP, 1, 1, 0, 10);
    }

    /** The next screen the activity started, or null, left for getNextStartedActivity; permission requests are passed over. */
    protected static Intent peekScreen(Activity a) {
        Intent next;
        while ((next = shadowOf(a).peekNextStartedActivity()) != null && next.getComponent() == null) shadowOf(a).getNextStartedActivity();
        return next;
    }

    /** A tap on a list's row, as the list's item-click listener sees it. */
    protected static void tapRow(View list, View row) {
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y, t, t);
        touch(list, MotionEvent.ACTION_UP, x, y, t, t + 50);
    }

    /** Drags the chat list down a little, which shows the member strip, then taps the tile of the member named name. */
    protected static void tapMember(GroupChatViewController chat, String name) {
        View list = chat.findViewById(R.id.chatRecyclerView);
        long t = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, 100, 100, t, t);
        touch(list, MotionEvent.ACTION_MOVE, 100, 200, t, t + 50);
        touch(list, MotionEvent.ACTION_UP, 100, 200, t, t + 100);
        ViewGroup strip = chat.findViewById(R.id.groupUserRecyclerView);
        waitFor(() -> row(strip, R.id.nameLabel, name) != null);
        tapRow(strip, row(strip, R.id.nameLabel, name));
        waitFor(() -> chat.findViewById(R.id.selectedUserExtraOptionsConstraintView).getVisibility() == View.VISIBLE);
    }

    protected static String nick(String[] user) {
        return "Nick" + user[1];
    }

    /** The button on the screen showing text, or null. */
    protected static android.widget.Button button(View root, String text) {
        if (root instanceof android.widget.Button && ((android.widget.Button) root).getText().toString().equals(text)) return (android.widget.Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }
}
