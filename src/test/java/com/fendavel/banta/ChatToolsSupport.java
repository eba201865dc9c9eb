/*
 * Shared fixture and view-driving helpers for the chat tool tests. threeMembers fills ann, bob, cy
 * and group, and gid, withGroup, newPoll, vote and memberRow all read those fields, so it must run
 * first in each test. openChat repeats the group fetch that Home makes before it opens a chat, so
 * the chat starts with data. The touch helpers build MotionEvents by hand, and find, button and
 * row walk the view tree to reach views inside lists.
 */
package com.fendavel.banta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers for the tests of the chat's tools: events, polls, randomiser, members, leaving. */
public abstract class ChatToolsSupport extends BantaTest {
    /** Three members who all joined; ann made the group and is its admin. */
    protected String[] ann, bob, cy;
    /**
     * The group's server JSON; null until threeMembers runs.
     */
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
        // The screen receives the group as a GroupChat built from the server JSON under the
        // "currentGroup" extra, as the app passes it.
        return new Intent(context(), screen).putExtra("currentGroup", new GroupChat(group));
    }

    protected static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    /** The chat opened by a signed-in user after the groups were fetched (as Home does), once its members have loaded. */
    protected GroupChatViewController openChat(String[] me, String name) {
        signInApp(me, name);
        boolean[] loaded = {false};
        DatabaseHelper groups = new DatabaseHelper(context());
        // The completion handler is the only signal that getGroups has finished, so the flag is
        // polled until it fires.
        groups.setCompletionHandler(data -> loaded[0] = true);
        groups.getGroups();
        waitFor(() -> loaded[0]);
        // The upload service is bound before the activity is built, so the bind that GroupChat
        // makes during setup connects.
        bindUploadService();
        GroupChatViewController chat = Robolectric.buildActivity(GroupChatViewController.class, withGroup(GroupChatViewController.class)).setup().get();
        // imageButton3 being enabled is taken as the sign that the members have loaded.
        waitFor(() -> chat.findViewById(R.id.imageButton3).isEnabled());
        return chat;
    }

    protected interface Check {
        /**
         * Unlike BooleanSupplier, this check may throw checked exceptions, such as those from
         * http.
         */
        boolean holds() throws Exception;
    }

    /** waitFor for a check that may throw, such as one asking the server. */
    protected static void until(Check c) {
        // An exception ends the wait at once as a RuntimeException instead of being retried until
        // the ten-second limit.
        waitFor(() -> { try { return c.holds(); } catch (Exception e) { throw new RuntimeException(e); } });
    }

    /** Like waitFor, but lets the main looper's clock run on, for work posted with a delay. */
    protected static void waitRunning(BooleanSupplier condition) {
        waitFor(() -> {
            // Each round moves the looper's clock 100 ms on, so delayed posts come due. The
            // ten-second limit still counts real time, not looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The next screen the activity started, or null, left for getNextStartedActivity; permission requests are passed over. */
    protected static Intent peekScreen(Activity a) {
        Intent next;
        while ((next = shadowOf(a).peekNextStartedActivity()) != null && next.getComponent() == null) shadowOf(a).getNextStartedActivity();
        return next;
    }

    /** A poll made on the server; a block poll on target when target is not null. */
    protected String newPoll(String[] owner, String name, String[] target, String... options) throws Exception {
        // Without a target this is a "user" poll. With a target it is "group-block" naming that
        // user, and its metadata is a JSON string giving 1 hour.
        JSONObject p = new JSONObject().put("name", name).put("group_id", gid()).put("options", new JSONArray(options))
                .put("poll_type", target == null ? "user" : "group-block");
        if (target != null) p.put("user_id", target[1]).put("metadata", "{\"hours\":1}");
        return json(http("POST", "poll/create", owner[2], p)).getString("_id");
    }

    protected void vote(String[] user, String pollId, String option) throws Exception {
        // A vote is sent as a message-vote message whose body names the poll and the chosen
        // option.
        http("POST", "message/create", user[2], new JSONObject().put("group_id", gid()).put("type", "message-vote")
                .put("body", new JSONObject().put("vote_entity_type", "poll").put("vote_entity_id", pollId).put("vote_option", option)));
    }

    /** The user's membership row on the server. */
    protected JSONObject memberRow(String[] user) throws Exception {
        // Always asks with Ann's token. Returns null when the user has no row in the group.
        JSONArray rows = json(http("GET", "group/" + gid() + "/users", ann[2], null)).getJSONArray("group_users");
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("user_id").equals(user[1])) return rows.getJSONObject(i);
        return null;
    }

    /** How many messages the server has been asked to create. */
    protected static int sentMessages() {
        // Counted from the server log, so it includes requests from the app and from the tests'
        // own http calls.
        return (int) server.log().stream().filter(l -> l.startsWith("POST /message/create")).count();
    }

    protected static String nick(String[] user) {
        return "Nick" + user[1];
    }

    protected static void touch(View v, int action, float x, float y, long down, long at) {
        // obtain takes the down time and event time, the action, the coordinates and meta state 0.
        // The event is recycled after dispatch because obtain draws it from a shared pool.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger down and up on the view (for views that act on touch). */
    protected static void press(View v) {
        // Down and up share down time 0 and come 10 ms apart, which reads as a short tap.
        touch(v, MotionEvent.ACTION_DOWN, 1, 1, 0, 0);
        touch(v, MotionEvent.ACTION_UP, 1, 1, 0, 10);
    }

    /** A tap on a list's row, as the list's item-click listener sees it. */
    protected static void tapRow(View list, View row) {
        long t = SystemClock.uptimeMillis();
        // The row's centre in the list's own coordinates. The times come from uptimeMillis so the
        // gesture looks current, and the 50 ms gap keeps it a tap rather than a long press.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y, t, t);
        touch(list, MotionEvent.ACTION_UP, x, y, t, t + 50);
    }

    /** Drags the chat list a little, which shows the member strip, then taps the tile of the member named name. */
    protected static void tapMember(GroupChatViewController chat, String name) {
        View list = chat.findViewById(R.id.chatRecyclerView);
        long t = SystemClock.uptimeMillis();
        // Down, a 100 px move down, then up make a drag rather than a tap, which is what brings
        // the member strip into view.
        touch(list, MotionEvent.ACTION_DOWN, 100, 100, t, t);
        touch(list, MotionEvent.ACTION_MOVE, 100, 200, t, t + 50);
        touch(list, MotionEvent.ACTION_UP, 100, 200, t, t + 100);
        ViewGroup strip = chat.findViewById(R.id.groupUserRecyclerView);
        waitFor(() -> row(strip, R.id.nameLabel, name) != null);
        tapRow(strip, row(strip, R.id.nameLabel, name));
        waitFor(() -> chat.findViewById(R.id.selectedUserExtraOptionsConstraintView).getVisibility() == View.VISIBLE);
    }

    /** The first view under root (depth first) of the type with the id, or null. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, int id, Class<T> type) {
        // Checks the root before its children, in child order, so the first match in that order
        // wins. A view with the right id but the wrong type is passed over.
        if (root.getId() == id && type.isInstance(root)) return (T) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T t = find(((ViewGroup) root).getChildAt(i), id, type);
            if (t != null) return t;
        }
        return null;
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return find(root, id, TextView.class).getText().toString();
    }

    /** The button on the screen showing text, or null. */
    protected static Button button(View root, String text) {
        // The text must match exactly, case included.
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Button b = button(((ViewGroup) root).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    /** The list's row whose first view with the id shows text, scrolling the list to it; null if none. */
    protected static View row(View list, int id, String text) {
        // The list must be a RecyclerView. Each round checks the rows now attached. If none match,
        // it scrolls to position i and idles 50 ms so the new rows are laid out. For three items
        // with the match in item 2, rounds 0 to 2 scroll to positions 0, 1 and 2, and round 3
        // finds it. It gives up once i reaches the item count, or at once if there is no adapter.
        RecyclerView rows = (RecyclerView) list;
        for (int i = 0; ; i++) {
            for (int k = 0; k < rows.getChildCount(); k++) {
                TextView label = find(rows.getChildAt(k), id, TextView.class);
                if (label != null && label.getText().toString().equals(text)) return rows.getChildAt(k);
            }
            if (rows.getAdapter() == null || i >= rows.getAdapter().getItemCount()) return null;
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
