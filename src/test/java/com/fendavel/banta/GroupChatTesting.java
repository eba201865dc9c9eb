/*
 * Sets up shared fixtures for group-chat tests and helpers that drive and read the chat screen.
 * threeInGroup creates three users and a group on the test server, signs the app in as the first
 * user, and stores the group locally. openChat or opened then launches the chat with a built
 * upload service. The other helpers act as a user would: taps and holds sent through the activity,
 * scroll notifications, media-store pictures and decoder frames. They read the screen back as
 * short strings or views, moving the main looper so posted work runs. The fields are filled by
 * threeInGroup and openChat, so threeInGroup must run before lastOnServer or openChat reads them.
 */
package com.fendavel.banta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.messageTypes.NotificationMessageType;
import com.fendavel.banta.classes.messageTypes.TextMessageType;
import com.fendavel.banta.classes.messageTypes.TimeStampMessageType;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.service.VideoUploadService;
import com.fendavel.banta.ui.groupChatScreen.GroupChatMessageListViewAdapter;
import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers for the group chat tests: three members, the app signed in as the first, the chat opened. */
public abstract class GroupChatTesting extends BantaTest {
    /**
     * Each user is the String[] from newUser; index 2 is what post, threeInGroup and lastOnServer
     * pass to http as the token.
     */
    protected String[] me, bob, cat;
    /**
     * Set by threeInGroup from newGroup; openChat turns it into the GroupChat extra, so it must be
     * set before the chat opens.
     */
    protected JSONObject group;
    /**
     * The group's "_id", which lastOnServer uses to build its search path.
     */
    protected String gid;
    /**
     * Replaced on every openChat call and null before the first one.
     */
    protected VideoUploadService upload;

    /** Me (admin), Bob and Cat in a group stored in the app as the app's own refresh does; me signed in. */
    protected void threeInGroup() throws Exception {
        me = newUser("Me");
        bob = newUser("Bob");
        cat = newUser("Cat");
        group = newGroup("Trio", me, bob, cat);
        gid = group.getString("_id");
        signInApp(me, "Me");
        // This runs after newGroup, so the list fetched with my token already holds Trio when it
        // is stored.
        DatabaseManager.getInstance(context()).addGroup(http("GET", "group/", me[2], null));
    }

    /** A message posted to the group on the server by user u. */
    protected static JSONObject post(String[] u, String gid, String type, JSONObject body) throws Exception {
        // The body is nested under "body" beside group_id and type, and the server's reply is
        // parsed as the created message.
        return new JSONObject(http("POST", "message/create", u[2], json("group_id", gid, "type", type, "body", body)));
    }

    /** The group's newest message as the server keeps it. */
    protected JSONObject lastOnServer() throws Exception {
        // An empty query searches everything, and index 0 of "models" is taken as the newest, so
        // this depends on the search listing newest first.
        return new JSONObject(http("GET", "group/" + gid + "/search?query=", me[2], null)).getJSONArray("models").getJSONObject(0);
    }

    /**
     * The text body as the server stores a text message, with the raw and final text both set to s
     * and no formatting applied.
     */
    protected static JSONObject text(String s) throws Exception {
        return json("type", "text", "message_raw", s, "message_final", s);
    }

    /** A JSON object of the given keys and values. */
    protected static JSONObject json(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        // Keys sit at even positions and values at odd ones, e.g. json("a", 1, "b", 2) gives
        // {"a":1,"b":2}. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a
        // non-String key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    protected static GroupChatMessageListViewAdapter rows(GroupChatViewController chat) {
        // This is null until the chat sets its adapter, which is why shown checks it.
        return (GroupChatMessageListViewAdapter) ((RecyclerView) chat.findViewById(R.id.chatRecyclerView)).getAdapter();
    }

    /** The shown rows, newest first, as short strings: text words, "[day]", "[Loading...]", or the type name. */
    protected static List<String> shown(GroupChatViewController chat) {
        List<String> l = new ArrayList<>();
        GroupChatMessageListViewAdapter a = rows(chat);
        // A null adapter gives an empty list, so await can poll shown(chat).size() before the chat
        // has bound its list.
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            ChatMessage m = a.getMessage(i);
            // Text rows give their final text. A notification reading Loading... gives
            // "[Loading...]". Any other type gives its getMessageType value in brackets.
            l.add(m instanceof TextMessageType ? ((TextMessageType) m).getFinalMessage() : m instanceof TimeStampMessageType ? "[day]"
                    : m instanceof NotificationMessageType ? "[" + ((NotificationMessageType) m).getNotificationMessage() + "]" : "[" + m.getMessageType() + "]");
        }
        return l;
    }

    /** As waitFor, but the main looper's clock also moves on (by 100 ms a round), so delayed posts run. */
    protected static void await(BooleanSupplier condition) {
        waitFor(() -> {
            // The clock moves 100 ms on every poll, so a handler posted with a 1 s delay comes due
            // after ten rounds of the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The next activity started for a result with this request code, waiting for it; the others before it are dropped. */
    protected static ShadowActivity.IntentForResult started(Activity a, int requestCode) {
        // A one-element array, because the lambda can only capture effectively final locals yet
        // must hand the match out.
        ShadowActivity.IntentForResult[] found = {null};
        await(() -> {
            // This drains the queue, so activities started with other request codes are discarded
            // and a later call cannot see them.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
                if (r.requestCode == requestCode) { found[0] = r; return true; }
            return false;
        });
        return found[0];
    }

    /** What the device's decoder would read from a recorded video file: a 320x240 frame at 0 s. */
    protected static void videoFrame(String path) {
        // Values are given as strings, the form MediaMetadataRetriever.extractMetadata returns
        // them in.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
    }

    /** The next screen of class c that the activity started; fails if there is none. */
    protected static Intent startedScreen(Activity a, Class<?> c) {
        // Earlier intents are consumed along the way, and intents with no component are skipped
        // rather than matched.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        // Running out of started intents without a match fails the test.
        throw new AssertionError(c.getSimpleName() + " not started");
    }

    /** A tap on the middle of the view's part on screen, delivered to the activity as the system does. */
    protected static void tap(Activity a, View v) {
        touch(a, v, 0);
    }

    /** Touch down on the view, hold for the given milliseconds, lift. */
    protected static void touch(Activity a, View v, long holdMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // a while after any earlier tap, so no double tap
        Rect r = new Rect();
        // The rect covers only the visible part, so a view partly scrolled off is tapped at the
        // middle of what shows.
        if (!v.getGlobalVisibleRect(r)) throw new AssertionError("not on screen: " + v);
        float x = r.exactCenterX(), y = r.exactCenterY();
        // Down and up share the down time t. The up's event time comes holdMs of looper clock
        // later, so for example a 600 ms hold reaches gesture detectors as a long press.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> true);
    }

    /** The shown view of the activity whose text is exactly s. */
    protected static View withText(Activity a, String s) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT);
        // FIND_VIEWS_WITH_TEXT matches text that contains s regardless of case, so only an exact
        // match is accepted; the first one in tree order is returned.
        for (View v : found) if (((TextView) v).getText().toString().equals(s)) return v;
        throw new AssertionError("no view with text " + s);
    }

    /** A small real picture saved in the device's media store (Robolectric's fake provider) as an app or the camera does. */
    protected static Uri savePicture(String relativePath, String name) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The insert returns the new row's uri in the fake provider, and the picture bytes are
        // written to that uri.
        Uri u = context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        // Try-with-resources closes the stream, so the JPEG is complete before observers are told
        // of the change.
        try (OutputStream o = context().getContentResolver().openOutputStream(u)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        context().getContentResolver().notifyChange(u, null); // the real media store tells its observers; the fake does not
        return u;
    }

    /** Lays the list out after a scroll and tells its scroll listeners, as a drawn frame does (Robolectric draws none). */
    protected static void scrolled(View v) throws Exception {
        waitFor(() -> true);
        // dispatchOnScrollChanged is not public API, so it is reached by reflection;
        // getDeclaredMethod throws NoSuchMethodException if the platform has no such method.
        Method m = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        m.setAccessible(true);
        m.invoke(v.getViewTreeObserver());
    }

    /** The chat opened, once its first rows show. */
    protected GroupChatViewController opened() {
        // setup runs create, start and resume. The wait uses await rather than waitFor, so rows
        // loaded through delayed posts can still arrive.
        GroupChatViewController chat = openChat().get();
        await(() -> shown(chat).size() > 0);
        return chat;
    }

    /** The row view laid out at this position (0 = newest, at the bottom). */
    protected static View row(GroupChatViewController chat, int position) {
        // Null when that position is not laid out, for example when it has been scrolled off.
        return ((RecyclerView) chat.findViewById(R.id.chatRecyclerView)).getLayoutManager().findViewByPosition(position);
    }

    /** The screen-wide image view (rows have image views with the same id). */
    protected static View fullImage(GroupChatViewController chat) {
        ViewGroup root = chat.findViewById(R.id.wrapper);
        // Only direct children of the wrapper are searched, so the row image views deeper in the
        // list are never returned.
        for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i).getId() == R.id.imageView) return root.getChildAt(i);
        throw new AssertionError("no full-screen image view");
    }

    protected static void grant(String... permissions) {
        // The grant goes on the application, so permission checks made through the app context
        // pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Hands the finished screen's result back to the screen that started it. */
    protected static void returnResult(Activity finished, Activity caller, ShadowActivity.IntentForResult started) {
        // Only a finishing screen has a final result, so the assert stops a test from passing on
        // an unset one.
        assertTrue(finished.isFinishing());
        // The result code and intent set by the finished screen reach the caller's
        // onActivityResult with the original request's intent.
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Opens the chat as Home does; the system's binding of the upload service is played by a built service. */
    protected ActivityController<GroupChatViewController> openChat() {
        upload = bindUploadService();
        // The group JSON travels as a GroupChat in the "currentGroup" extra, the same key Home's
        // start carries.
        Intent i = new Intent(context(), GroupChatViewController.class).putExtra("currentGroup", new GroupChat(group));
        return Robolectric.buildActivity(GroupChatViewController.class, i).setup();
    }
}
