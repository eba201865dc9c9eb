package com.fendavel.banta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.service.VideoUploadService;
import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The stash (jobs 42-47): GroupChat → Stash → search, events, gallery, saved messages, statistics. */
public class StashTest extends BantaTest {
    private String[] owner, max, nia;
    private JSONObject group;

    @Before
    public void seed() throws Exception {
        owner = newUser("Olive");
        max = newUser("Max");
        nia = newUser("Nia");
        group = newGroup("Stash crew", owner, max, nia);
        signInApp(owner, "Olive");
    }

    // 42
    @Test
    public void stashButtonOpensTheHubForThisGroup() throws Exception {
        Activity stash = openStash();
        assertEquals("Stash crew", text(stash, R.id.titleLabel));
        ((EditText) stash.findViewById(R.id.searchTextField)).setText(" pizza ");
        int[] buttons = {R.id.searchButton, R.id.eventsButton, R.id.galleryButton, R.id.savedMessagesButton, R.id.statisticsButton};
        Class[] screens = {GroupSearchViewController.class, EventsViewController.class, GalleryViewController.class,
                SavedMessagesViewController.class, GroupStatisticsViewController.class};
        for (int i = 0; i < buttons.length; i++) {
            stash.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(stash).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(group.getString("_id"), ((GroupChat) next.getSerializableExtra("currentGroup")).getGroupId());
            if (i == 0) assertEquals("pizza", next.getStringExtra("searchPhrase"));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the group's chat as Home does, waits for its members, then presses the stash button. */
    private Activity openStash() {
        // Robolectric binds a service only to a binder it is given: the chat binds the upload service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(context(), VideoUploadService.class),
                Robolectric.buildService(VideoUploadService.class).create().get().onBind(null));
        Intent chatIntent = new Intent(context(), GroupChatViewController.class).putExtra("currentGroup", new GroupChat(group));
        GroupChatViewController chat = Robolectric.buildActivity(GroupChatViewController.class, chatIntent).setup().get();
        waitFor(() -> max[1].equals(GroupHelper.getInstance().getGroupUserForId(max[1]).getUserId()));
        chat.stashButtonPressed(null);
        return next(chat, StashViewController.class);
    }

    /** The screen the activity started last, opened with the intent it was given. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens one of the stash's screens by its button. */
    private <T extends Activity> T fromStash(int button, Class<T> screen) {
        Activity stash = openStash();
        stash.findViewById(button).performClick();
        return next(stash, screen);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The row at the adapter position, after a layout pass. */
    private static View row(RecyclerView rv, int position) {
        idle(50);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.getLayoutManager().findViewByPosition(position);
    }

    /** A tap (or a long press) on a row, through the RecyclerView's touch handling. */
    private static void touch(RecyclerView rv, int position, boolean longPress) {
        View v = row(rv, position);
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) idle(1000);
        else rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(10);
    }

    private String text(String[] user, String message) throws Exception {
        return new JSONObject(http("POST", "message/create", user[2], new JSONObject().put("group_id", group.getString("_id")).put("type", "text")
                .put("body", new JSONObject().put("type", "text").put("message_raw", message).put("message_final", message)))).getString("_id");
    }
}
