/*
 * Tests the app's background entry points under Robolectric: pushes delivered to
 * MyFirebaseMessagingService, a token refresh in MyFirebaseInstanceIDService, and the UI test
 * activity. Each push test first signs a user in against the stub server and creates real messages
 * there with sendText. It reads them back with message and hands them to push, which starts the
 * service with an Intent whose extras copy FCM's data map. Results are then checked in three
 * places: the Home list rows through the HomeTest helpers, the local DatabaseManager, and the
 * notifications kept by the shadow NotificationManager. waitFor runs the main looper, so that work
 * the service posts reaches Home before the assertions read it.
 */
package com.fendavel.banta;

import static com.fendavel.banta.HomeTest.home;
import static com.fendavel.banta.HomeTest.rowText;
import static com.fendavel.banta.HomeTest.sendText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Button;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;
import com.fendavel.banta.ui.homeScreen.HomeViewController;
import com.fendavel.banta.ui.uitest.HorizonProgressbarWithText;
import com.fendavel.banta.ui.uitest.UiTestActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Job 49 (a push message), job 51 (FCM token refresh) and job 52 (the UI test screen). */
public class BackgroundTest extends BantaTest {

    /** Delivers a push as FCM does: an Intent to the service whose extras are the data map (no title: no notification entry). */
    static void push(String groupId, String title, String body, JSONObject message) throws Exception {
        // The action and the "from" extra make the Intent look like an FCM delivery, and each
        // argument that is null leaves its extra out.
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "fcm");
        // With a title, the notification part travels as one JSON string holding title and body.
        // With no title, the Intent carries only data.
        if (title != null) i.putExtra("notification", new JSONObject().put("title", title).put("body", body).toString());
        if (groupId != null) i.putExtra("group_id", groupId);
        if (message != null) i.putExtra("message", message.toString());
        // startCommand(0, 1) runs the service's start handling once, with no flags and start id 1,
        // as a single delivery would.
        Robolectric.buildService(MyFirebaseMessagingService.class, i).create().startCommand(0, 1);
    }

    /**
     * Reads the server's stored copy of a message as the given user (user[2] is the token) and
     * unwraps "model", so the push carries the same JSON the server holds.
     */
    static JSONObject message(String[] user, String id) throws Exception {
        return new JSONObject(http("GET", "message/" + id, user[2], null)).getJSONObject("model");
    }

    /**
     * Every notification posted through the shadowed NotificationManager. The tests below expect
     * this list to hold only what the current test posted.
     */
    static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * One titled push should store the message, raise Home's unread count to 1, show its text as
     * the last message and post one notification. A second push with data only should be stored
     * and counted but add no notification.
     */
    @Test
    public void pushStoresTheMessageNotifiesAndRefreshesHome() throws Exception {
        // Job 49
        String[] me = newUser("Me"), ann = newUser("Ann");
        String id = newGroup("Five a side", ann, me).getString("_id");
        signInApp(me, "Me");
        HomeViewController home = home();
        // rowText reads row 0, so the group's row has to exist before anything is pushed.
        waitFor(() -> home.recyclerView.getAdapter().getItemCount() == 1);
        JSONObject m = message(ann, sendText(ann, id, "Kick off at 6"));
        push(id, "Five a side", "Ann: Kick off at 6", m);
        // The count reaches Home through the main looper, so it is polled with waitFor rather than
        // read at once.
        waitFor(() -> "1".equals(rowText(home.recyclerView, 0, R.id.unreadCountLabel)));
        assertEquals("Kick off at 6", rowText(home.recyclerView, 0, R.id.lastMessageLabel));
        assertTrue(DatabaseManager.getInstance(context()).isMessageExist(m.getString("_id")));
        assertEquals(1, notifications().size());
        assertEquals("Ann: Kick off at 6", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        push(id, null, null, message(ann, sendText(ann, id, "Bring boots"))); // a data message alone is stored and counted
        waitFor(() -> "2".equals(rowText(home.recyclerView, 0, R.id.unreadCountLabel)));
        // The count is still 1 because the title-less push added no notification.
        assertEquals(1, notifications().size());
    }

    /**
     * With the group's chat resumed on screen, a push for that group updates Home's last message
     * but leaves the unread count at 0 and posts no notification.
     */
    @Test
    public void aPushForTheChatOnScreenIsStoredButNeitherShownNorCounted() throws Exception {
        // Job 49: the group open in GroupChat
        String[] me = newUser("Me"), ann = newUser("Ann");
        String id = newGroup("Five a side", ann, me).getString("_id");
        signInApp(me, "Me");
        HomeViewController home = home();
        waitFor(() -> home.recyclerView.getAdapter().getItemCount() == 1);
        // Tapping the row makes Home start GroupChat, and openChat builds that activity from the
        // Intent Home started, so the chat is the one the app itself opened.
        HomeTest.tapRow(home.recyclerView, 0);
        ActivityController<GroupChatViewController> chat = HomeTest.openChat(shadowOf(home).getNextStartedActivity());
        JSONObject m = message(ann, sendText(ann, id, "Look up"));
        push(id, "Five a side", "Ann: Look up", m);
        waitFor(() -> "Look up".equals(rowText(home.recyclerView, 0, R.id.lastMessageLabel)));
        // The unread label is hidden (INVISIBLE), not showing a count, because the open chat's
        // messages count as read.
        assertEquals(View.INVISIBLE, home.recyclerView.getLayoutManager().findViewByPosition(0).findViewById(R.id.unreadCountLabel).getVisibility());
        assertEquals(0, DatabaseManager.getInstance(context()).getUnreadCount(id));
        assertEquals(0, notifications().size());
        // Pausing the chat takes it off screen before the last push is sent.
        chat.pause();
        push(id, "Five a side", "Ann: ping", null); // no message: nothing shown, as before any chat was opened
        assertEquals(0, notifications().size());
    }

    @Test
    public void aMutedSendersPushIsStoredWithoutANotification() throws Exception {
        // Job 49: the muted-sender branch
        String[] me = newUser("Me"), ann = newUser("Ann");
        String id = newGroup("Five a side", ann, me).getString("_id");
        // "remove" set to "false" adds Ann to my muted list on the server, before the app has
        // fetched anything.
        http("POST", "group/" + id + "/mute", me[2], new JSONObject().put("user_id", ann[1]).put("remove", "false"));
        signInApp(me, "Me");
        home();
        // Loads the group's members, and with them the mute, into the local database and waits for
        // the completion handler. The push must not arrive before the app knows Ann is muted.
        DatabaseHelper members = new DatabaseHelper(context());
        // This is a one-element array because the lambda can only capture effectively final
        // locals, but it still has to record the callback.
        boolean[] stored = {false};
        members.setCompletionHandler(r -> stored[0] = true);
        members.getUsersForGroupId(id, "true");
        waitFor(() -> stored[0]);
        JSONObject m = message(ann, sendText(ann, id, "Psst"));
        push(id, "Five a side", "Ann: Psst", m);
        DatabaseManager db = DatabaseManager.getInstance(context());
        assertTrue(db.isMessageExist(m.getString("_id")));
        // Muting removes only the notification: the message is still counted as unread.
        assertEquals(1, db.getUnreadCount(id));
        assertEquals(0, notifications().size());
    }

    /**
     * An invite pushed before Home exists must set the invited flag and show on the Invites
     * button. A rename pushed while Home is open must change the row's name in place.
     */
    @Test
    public void pushedGroupChangesReachHome() throws Exception {
        // Job 49: an invite pushed before Home opens, then a group-name-changed push while it is open
        String[] me = newUser("Me"), ann = newUser("Ann");
        String id = newGroup("Five a side", ann, me).getString("_id");
        signInApp(me, "Me");
        String quiz = newGroup("Quiz night", ann).getString("_id");
        JSONObject invited = new JSONObject(http("POST", "group/" + quiz + "/invite", ann[2], new JSONObject().put("mobiles", new JSONArray().put(me[0]))));
        // The push body wraps the server's real invite answer, but the message's _id is one of its
        // own, not one the server made.
        push(quiz, "Quiz night", "Ann invited you", new JSONObject().put("_id", "push-invite").put("type", "invite").put("group_id", quiz).put("updated", "1").put("body", invited));
        // This is read straight after push with no waitFor, so the service must write the flag
        // before its start handling returns.
        assertTrue(context().getSharedPreferences("MyPreferences", 0).getBoolean("is_invited", false));
        HomeViewController home = home();
        Button invites = home.findViewById(R.id.invitesButton);
        // The invited group is counted on the button but gets no row, so the list still holds only
        // Five a side.
        waitFor(() -> invites.getText().toString().equals("Invites (1)") && "Five a side".equals(rowText(home.recyclerView, 0, R.id.groupNameLabel)));
        assertEquals(1, home.recyclerView.getAdapter().getItemCount());

        // The rename is a real group-name-changed message that Ann created on the server, with the
        // old and new names in its body.
        JSONObject renamed = new JSONObject(http("POST", "message/create", ann[2], new JSONObject().put("group_id", id).put("type", "group-name-changed")
                .put("body", new JSONObject().put("type", "group-name-changed").put("admin_user_id", ann[1]).put("name_old", "Five a side").put("name_new", "Six a side"))));
        // The body text is empty; the new name comes from the message, not from the notification.
        push(id, "Six a side", "", renamed);
        waitFor(() -> "Six a side".equals(rowText(home.recyclerView, 0, R.id.groupNameLabel)));
    }

    @Test
    public void aPushWithoutAGroupOpensItsClickAction() throws Exception {
        // Job 49: no group_id, the notification opens click_action (default Home)
        signInApp(newUser("Me"), "Me");
        // No group id and no message: only the notification itself is expected.
        push(null, "Banta", "Welcome back", null);
        assertEquals(1, notifications().size());
        // The shadow of the notification's PendingIntent gives back the Intents it wraps; the
        // first is the one a tap would send.
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntents()[0];
        assertEquals(".HomeViewController", open.getAction());
        // The action resolves to HomeViewController, so the app's manifest must map
        // ".HomeViewController" to that activity.
        assertEquals(HomeViewController.class.getName(), context().getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }

    /**
     * A token refresh should log the signed-in user's push channel under "PN REGISTER" and then
     * stop the service by itself.
     */
    @Test
    public void tokenRefreshLogsTheUsersPushChannel() throws Exception {
        // Job 51
        String[] me = newUser("Me");
        signInApp(me, "Me");
        // The debug flag is turned on so the service writes its logs. ShadowLog is cleared so that
        // only logs from this start are read.
        CustomPreferences.editor.putBoolean("is_debug_on", true).commit();
        ShadowLog.clear();
        android.app.Service s = Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1).get();
        assertTrue(shadowOf(s).isStoppedBySelf());
        // The channel is "dev_1_user_" followed by the user id, taken from the preferences that
        // signInApp wrote.
        assertEquals("dev_1_user_" + me[1], ShadowLog.getLogsForTag("PN REGISTER").get(0).msg);
        assertFalse(ShadowLog.getLogsForTag("MyFirebaseIIDService").isEmpty());
    }

    @Test
    public void uiTestScreenShowsFiveProgressBars() {
        // Job 52
        Intent open = new Intent().setClassName(context(), UiTestActivity.class.getName());
        assertEquals(UiTestActivity.class.getName(), context().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // setup() runs create, start and resume, so the bars are built and their texts filled
        // before they are read.
        LinearLayout bars = Robolectric.buildActivity(UiTestActivity.class, open).setup().get().findViewById(R.id.llWrapper);
        assertEquals(5, bars.getChildCount());
        for (int i = 0; i < 5; i++) {
            View bar = bars.getChildAt(i);
            assertTrue(bar instanceof HorizonProgressbarWithText);
            int progress = ((ProgressBar) bar.findViewById(R.id.progressBar2)).getProgress();
            assertEquals("Drink", ((TextView) bar.findViewById(R.id.tvLeft)).getText().toString());
            // The right label shows what is left of the bar, 100 minus its progress: a progress of
            // 30 must read "70%".
            assertEquals((100 - progress) + "%", ((TextView) bar.findViewById(R.id.tvRight)).getText().toString());
        }
    }
}
