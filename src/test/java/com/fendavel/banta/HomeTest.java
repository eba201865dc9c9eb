/*
 * Tests Home, the contact picker and the invites screen end to end against the test server. Each
 * test creates users and groups over http, signs the app in, builds the activity with Robolectric
 * and waits for loads that finish asynchronously. It then clicks buttons or taps list rows and
 * checks both the views and the membership rows the server keeps. Contacts stands in for the
 * device's contact provider and serves whatever its static rows hold. The helpers tap and read
 * RecyclerView rows by position and look up a user's membership in the server's group list. A user
 * is a String[] holding the mobile at 0, the id at 1 and the token at 2, as the offline test
 * builds one by hand.
 */
package com.fendavel.banta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.model.eventbus.UpdateInvitesCount;
import com.fendavel.banta.service.VideoUploadService;
import com.fendavel.banta.ui.contactPicker.ContactPickerViewController;
import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;
import com.fendavel.banta.ui.homeScreen.HomeViewController;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 11-16: Home, groups and invites. */
public class HomeTest extends BantaTest {

    /** Device contacts for the picker: {name, number} rows of ContactsContract's phone table. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so a test fills it before registering the provider. Each row needs one value per
         * column of the caller's projection, in that order, or MatrixCursor.addRow throws
         * IllegalArgumentException.
         */
        static String[][] rows = {};
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Selection, arguments and sort order are ignored, so every query returns all rows and
            // any narrowing by search text has to happen in the picker.
            MatrixCursor c = new MatrixCursor(p);
            for (String[] r : rows) c.addRow(r);
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static void tapRow(RecyclerView rv, int position) {
        // Rows are laid out some time after the data arrives, so the tap waits until the position
        // has a view.
        waitFor(() -> rv.getLayoutManager().findViewByPosition(position) != null);
        View row = rv.getLayoutManager().findViewByPosition(position);
        long t = SystemClock.uptimeMillis();
        // Both events use time t and land 2 px inside the row's top-left corner. getLeft and
        // getTop are relative to the RecyclerView, the space its dispatchTouchEvent expects.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, row.getLeft() + 2, row.getTop() + 2, 0));
    }

    static String rowText(RecyclerView rv, int position, int id) {
        View row = rv.getLayoutManager().findViewByPosition(position);
        // Null when the row is not laid out, so waitFor conditions can compare it with equals on
        // the constant side and keep polling.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** My membership row in the server's group list, or null. */
    static JSONObject membership(String[] user, String groupId) throws Exception {
        // group_users holds one row per group the user belongs to or is invited to, matched on
        // group_id. A declined or never-invited group gives null, which later tests assert.
        JSONArray rows = new JSONObject(http("GET", "group/", user[2], null)).getJSONArray("group_users");
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("group_id").equals(groupId)) return rows.getJSONObject(i);
        return null;
    }

    static String sendText(String[] from, String groupId, String words) throws Exception {
        // The body carries the same text as raw and final; the new message's "_id" is returned.
        return new JSONObject(http("POST", "message/create", from[2], new JSONObject().put("group_id", groupId).put("type", "text")
                .put("body", new JSONObject().put("message_raw", words).put("message_final", words)))).getString("_id");
    }

    /** GroupChat, with its bound VideoUploadService answering as on a device. */
    static ActivityController<GroupChatViewController> openChat(Intent intent) {
        // The built service is not kept here, unlike GroupChatTesting.openChat.
        bindUploadService();
        return Robolectric.buildActivity(GroupChatViewController.class, intent).setup();
    }

    static HomeViewController home() {
        // visible() attaches the window, so views get laid out and rows can be found by position.
        return Robolectric.buildActivity(HomeViewController.class).setup().visible().get();
    }

    /** A group with one unread message from Ann, seen by me before it was sent. */
    private JSONObject groupWithUnread(String[] me, String[] ann) throws Exception {
        JSONObject g = newGroup("Five a side", ann, me);
        // Setting last_seen to "0" before Ann posts puts the message after my seen time, which
        // gives the unread count of 1 checked below.
        http("POST", "group/" + g.getString("_id") + "/last_seen", me[2], new JSONObject().put("timestamp", "0"));
        sendText(ann, g.getString("_id"), "Kick off at 6");
        return g;
    }

    @Test
    public void homeListsMyGroupsWithLastMessageAndUnreadCount() throws Exception {
        // Job 11
        String[] me = newUser("Me"), ann = newUser("Ann");
        groupWithUnread(me, ann);
        signInApp(me, "Me");
        // The launcher intent is handed to Home as when started from the launcher; Home is built
        // directly whatever component the intent names.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        HomeViewController home = Robolectric.buildActivity(HomeViewController.class, launch).setup().visible().get();
        waitFor(() -> "Kick off at 6".equals(rowText(home.recyclerView, 0, R.id.lastMessageLabel)));
        assertEquals("Five a side", rowText(home.recyclerView, 0, R.id.groupNameLabel));
        assertEquals("1", rowText(home.recyclerView, 0, R.id.unreadCountLabel));
        // The badge count is kept as the string "1" in preferences; the "" default makes the
        // assert fail if it was never written.
        assertEquals("1", CustomPreferences.preferences.getString("badgeCount", ""));
    }

    @Test
    public void homeRowOpensTheGroupChatWhichMarksItSeen() throws Exception {
        // Job 12
        String[] me = newUser("Me"), ann = newUser("Ann");
        String id = groupWithUnread(me, ann).getString("_id");
        signInApp(me, "Me");
        HomeViewController home = home();
        // Waiting for the count makes the tap land after the list has loaded its row.
        waitFor(() -> "1".equals(rowText(home.recyclerView, 0, R.id.unreadCountLabel)));
        tapRow(home.recyclerView, 0);
        // The tap only records the start, so the chat has to be built from this intent by hand.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(GroupChatViewController.class.getName(), next.getComponent().getClassName());
        assertEquals(id, ((GroupChat) next.getSerializableExtra("currentGroup")).getGroupId());
        ActivityController<GroupChatViewController> chat = openChat(next);
        // On the chat screen, dateLabel holds the group's name.
        assertEquals("Five a side", text(chat.get(), R.id.dateLabel));
        // membership throws checked exceptions, which a BooleanSupplier cannot, so they are
        // wrapped. Opening the chat alone must bring the server's unread_count, a string, to "0".
        waitFor(() -> { try { return membership(me, id).getString("unread_count").equals("0"); } catch (Exception e) { throw new RuntimeException(e); } });
        chat.pause();
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        // Jobs 8, 9, 10, 13, 14 (Home's starts)
        signInApp(newUser("Me"), "Me");
        HomeViewController home = home();
        // Each pair is a button id and the screen class that clicking it must start.
        Object[][] buttons = {{R.id.invitesButton, NotificationsViewController.class}, {R.id.statisticsButton, ChatStatisticsViewController.class},
                {R.id.privacyButton, PrivacyPolicyViewController.class}, {R.id.profileButton, UserDetailsViewController.class},
                {R.id.createGroupButton, ContactPickerViewController.class}};
        for (Object[] b : buttons) {
            home.findViewById((Integer) b[0]).performClick();
            // getNextStartedActivity consumes the intent, so each click is checked against its own
            // start.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) b[1]).getName(), next.getComponent().getClassName());
            if (b[1] == UserDetailsViewController.class) assertTrue(next.hasExtra("updatingCurrentUser"));
        }
    }

    @Test
    public void createGroupWithTwoContactsInvitesThem() throws Exception {
        // Job 13
        String[] me = newUser("Me"), bob = newUser("Bob"), cat = newUser("Cat"), dan = newUser("Dan");
        // Bob's contact number swaps the first three characters of his stored number for "0", so
        // it differs in form from the server's copy; the asserts still require him invited. Cat
        // and Dan use their numbers unchanged.
        Contacts.rows = new String[][]{{"Bob", "0" + bob[0].substring(3)}, {"Cat", cat[0]}, {"Dan", dan[0]}};
        // Registered under the "com.android.contacts" authority, so contact queries reach
        // Contacts.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf((android.app.Application) context()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        signInApp(me, "Me");
        Activity picker = Robolectric.buildActivity(ContactPickerViewController.class).setup().visible().get();
        RecyclerView contacts = picker.findViewById(R.id.contactsRecyclerView);
        ((EditText) picker.findViewById(R.id.searchTextField)).setText("a");       // Cat, Dan
        // The adapter updates after the text change, so the test waits for the two matches before
        // tapping.
        waitFor(() -> contacts.getAdapter().getItemCount() == 2);
        tapRow(contacts, 1);                                                      // Dan
        ((EditText) picker.findViewById(R.id.searchTextField)).setText("");
        // With the search cleared, the rows are back in provider order (Bob, Cat, Dan), so
        // position 0 is Bob.
        tapRow(contacts, 0);                                                      // Bob
        picker.findViewById(R.id.nextButton).performClick();
        RecyclerView review = picker.findViewById(R.id.finaliseRecyclerView);
        // Waiting for row 1 makes sure both picks, Dan and Bob, are bound.
        waitFor(() -> review.getLayoutManager().findViewByPosition(1) != null);
        // Dan was picked first, so he heads the review list.
        assertEquals("Dan", rowText(review, 0, R.id.contactNameLabel));
        review.getLayoutManager().findViewByPosition(0).findViewById(R.id.removeButton).performClick();  // drop Dan
        picker.findViewById(R.id.previousButton).performClick();
        // Back on the full list, position 1 is Cat.
        tapRow(contacts, 1);                                                      // Cat
        picker.findViewById(R.id.nextButton).performClick();
        ((EditText) picker.findViewById(R.id.groupNameTextField)).setText("Book club");
        picker.findViewById(R.id.createGroupButton).performClick();
        // The picker finishes after the create button. Membership is then checked on the server,
        // not through the screen.
        waitFor(picker::isFinishing);
        HomeViewController home = home();
        waitFor(() -> "Book club".equals(rowText(home.recyclerView, 0, R.id.groupNameLabel)));
        // Index 0 of models is taken as the new group; Me belongs to no other group in this test.
        String id = new JSONObject(http("GET", "group/", me[2], null)).getJSONArray("models").getJSONObject(0).getString("_id");
        // Both ticked contacts are invited, including Bob matched through his reformatted number.
        assertEquals("invited", membership(bob, id).getString("status"));
        assertEquals("invited", membership(cat, id).getString("status"));
        // Dan was removed on the review page, so he has no membership row at all.
        assertNull(membership(dan, id));
    }

    /** Ann's group "Quiz night" with me invited; Notifications open with its row tapped. */
    private NotificationsViewController invitesWithRowTapped(String[] me, String[] ann) throws Exception {
        JSONObject g = newGroup("Quiz night", ann);
        // The invite is addressed by my mobile, me[0], and sent with Ann's token.
        http("POST", "group/" + g.getString("_id") + "/invite", ann[2], new JSONObject().put("mobiles", new JSONArray().put(me[0])));
        signInApp(me, "Me");
        NotificationsViewController n = Robolectric.buildActivity(NotificationsViewController.class).setup().visible().get();
        RecyclerView list = n.findViewById(R.id.groupChatListView);
        // The adapter is null until the invites load; a count of 1 means only the one invited
        // group is listed.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        tapRow(list, 0);
        return n;
    }

    @Test
    public void invitesListShowsTheInvitedGroupAndItsMembers() throws Exception {
        // Job 14
        String[] me = newUser("Me"), ann = newUser("Ann");
        newGroup("Already in", ann, me);
        NotificationsViewController n = invitesWithRowTapped(me, ann);
        // Tapping the row reveals the details overlay.
        assertEquals(View.VISIBLE, n.findViewById(R.id.groupInviteDetailsConstraintView).getVisibility());
        assertEquals("Quiz night", text(n, R.id.groupNameLabel));
        RecyclerView members = n.findViewById(R.id.groupMemberRecyclerView);
        waitFor(() -> "Ann".equals(rowText(members, 0, R.id.nameLabel)) && "Me".equals(rowText(members, 1, R.id.nameLabel)));
    }

    @Test
    public void acceptInviteWithANameForTheGroupThenHome() throws Exception {
        // Job 15
        String[] me = newUser("Me"), ann = newUser("Ann");
        NotificationsViewController n = invitesWithRowTapped(me, ann);
        n.findViewById(R.id.acceptInviteButton).performClick();
        Intent next = shadowOf(n).getNextStartedActivity();
        assertTrue(next.hasExtra("acceptingGroupInvite"));
        Activity details = Robolectric.buildActivity(UserDetailsViewController.class, next).setup().get();
        ((EditText) details.findViewById(R.id.userNameTextField)).setText("Quizmaster");
        ((UserDetailsViewController) details).doneButtonPressed(null);
        // peekNextStartedActivity does not consume the intent, so the wait can poll it again and
        // again without losing the start.
        waitFor(() -> { Intent i = shadowOf(details).peekNextStartedActivity(); return i != null && i.getComponent().getClassName().equals(HomeViewController.class.getName()); });
        // The group id comes from the same intent that started the details screen.
        String id = ((GroupChat) next.getSerializableExtra("currentGroup")).getGroupId();
        JSONObject mine = membership(me, id);
        assertEquals("active", mine.getString("status"));
        assertEquals("Quizmaster", mine.getString("name"));
        HomeViewController home = home();
        waitFor(() -> "Quiz night".equals(rowText(home.recyclerView, 0, R.id.groupNameLabel)));
    }

    @Test
    public void declineInvitesFromTheRowAndTheOverlayAndHomesCountDrops() throws Exception {
        // Job 16: one invite declined with its row's button, the other from the overlay; Home, resumed, counts each gone
        String[] me = newUser("Me"), ann = newUser("Ann");
        // Used as a map from group name to group id.
        JSONObject ids = new JSONObject();
        for (String name : new String[]{"Landlord", "Promo deals"}) {
            ids.put(name, newGroup(name, ann).getString("_id"));
            http("POST", "group/" + ids.getString(name) + "/invite", ann[2], new JSONObject().put("mobiles", new JSONArray().put(me[0])));
        }
        signInApp(me, "Me");
        ActivityController<HomeViewController> home = Robolectric.buildActivity(HomeViewController.class).setup().visible();
        Button invites = home.get().findViewById(R.id.invitesButton);
        // Both invites count before anything is declined.
        waitFor(() -> invites.getText().toString().equals("Invites (2)"));
        // Home is paused while Notifications works and resumed later, so its count is checked
        // again on resume.
        home.pause();
        NotificationsViewController n = Robolectric.buildActivity(NotificationsViewController.class).setup().visible().get();
        RecyclerView list = n.findViewById(R.id.groupChatListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && rowText(list, 0, R.id.dateLabel) != null);
        // The test does not fix which group takes which row, so the names declined by each route
        // are read from the screen.
        String byRow = rowText(list, 0, R.id.dateLabel), byOverlay = rowText(list, 1, R.id.dateLabel);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.declineButton).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        home.resume();
        waitFor(() -> invites.getText().toString().equals("Invites (1)"));
        settle();   // Home's refresh, still listing the other invite, is stored before that invite is declined
        home.pause();
        tapRow(list, 0);
        n.findViewById(R.id.declineInviteButton).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.GONE, n.findViewById(R.id.groupInviteDetailsConstraintView).getVisibility());
        assertEquals(View.VISIBLE, n.findViewById(R.id.tvNoData).getVisibility());
        // The sticky event holds the last count posted, the one from the overlay decline: 0 left,
        // with that group's id.
        UpdateInvitesCount posted = EventBus.getDefault().getStickyEvent(UpdateInvitesCount.class);
        assertEquals(0, posted.getCount());
        assertEquals(ids.getString(byOverlay), posted.getGroupId());
        home.resume();
        waitFor(() -> invites.getText().toString().equals("Invites (0)"));
        // Both memberships are gone from the server, not just from the list.
        assertNull(membership(me, ids.getString(byRow)));
        assertNull(membership(me, ids.getString(byOverlay)));
    }

    @Test
    public void theRowADeclinedInviteLeavesShowsOnlyTheNextGroupsMembers() throws Exception {
        // Job 16: declining "Big" rebinds its row to "Small", whose only other member is me: Cat's picture goes
        String[] me = newUser("Me"), ann = newUser("Ann"), bob = newUser("Bob"), cat = newUser("Cat");
        for (String[] u : new String[][]{bob, cat})
            http("POST", "user/" + u[1] + "/update", u[2], new JSONObject().put("image_thumbnail", server.url() + "/gifs/0.gif"));
        String small = newGroup("Small", ann).getString("_id");
        Thread.sleep(1000); // Big is the newer, listed first
        // Small is invited first; Big is created inside the array and then invited.
        for (String g : new String[]{small, newGroup("Big", ann, bob, cat).getString("_id")})
            http("POST", "group/" + g + "/invite", ann[2], new JSONObject().put("mobiles", new JSONArray().put(me[0])));
        signInApp(me, "Me");
        NotificationsViewController n = Robolectric.buildActivity(NotificationsViewController.class).setup().visible().get();
        RecyclerView list = n.findViewById(R.id.groupChatListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && "Big".equals(rowText(list, 0, R.id.dateLabel)));
        View row = list.getLayoutManager().findViewByPosition(0);
        // userImageView2 in Big's row is the slot that shows Cat's picture.
        ImageView cats = row.findViewById(R.id.userImageView2);
        // The drawable must load before the decline, or its absence later would prove nothing.
        waitFor(() -> cats.getDrawable() instanceof GlideDrawable);
        row.findViewById(R.id.declineButton).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1 && "Small".equals(rowText(list, 0, R.id.dateLabel)));
        // The same View instance now shows Small: the RecyclerView reused the row instead of
        // creating a new one, so any picture left from Big would still be on it.
        assertEquals(row, list.getLayoutManager().findViewByPosition(0));
        // There is no visible signal for Small's member load, so twenty rounds of 50 ms of real
        // time, about 1 s, are given for it to finish.
        for (int i = 0; i < 20; i++) waitFor(() -> { SystemClock.sleep(50); return true; }); // Small's members come in
        // Small has no member for that slot, so Cat's drawable must not remain.
        assertFalse(cats.getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void homeCountsInvitesApartFromItsListAndReadsThePushedInviteFlag() throws Exception {
        // Jobs 11, 14: a pushed invite (is_invited) counts until a refresh stores it; a stored invite is counted, not listed
        CustomPreferences.getInstance();
        CustomPreferences.editor.putBoolean("is_invited", true).commit();
        // A made-up id and token make the server refuse the refresh, so Home can only count the
        // stored is_invited flag.
        signInApp(new String[]{newMobile(), "u0", "not-a-token"}, "Nobody");    // the refresh fails
        HomeViewController offline = home();
        assertEquals("Invites (1)", ((Button) offline.findViewById(R.id.invitesButton)).getText().toString());

        String[] me = newUser("Me"), ann = newUser("Ann");
        newGroup("Five a side", ann, me);
        signInApp(me, "Me");
        HomeViewController home = home();
        // A successful refresh stores the flag as false. The default of true keeps the wait
        // failing while the key is still set to true or missing.
        waitFor(() -> home.recyclerView.getAdapter().getItemCount() == 1 && !CustomPreferences.preferences.getBoolean("is_invited", true));
        assertEquals("Invites (0)", ((Button) home.findViewById(R.id.invitesButton)).getText().toString());

        JSONObject g = newGroup("Quiz night", ann);
        http("POST", "group/" + g.getString("_id") + "/invite", ann[2], new JSONObject().put("mobiles", new JSONArray().put(me[0])));
        HomeViewController again = home();
        Button invites = again.findViewById(R.id.invitesButton);
        waitFor(() -> invites.getText().toString().equals("Invites (1)"));
        // The invited group adds to the invites count but not to Home's list, which keeps only
        // Five a side.
        assertEquals(1, again.recyclerView.getAdapter().getItemCount());
        assertEquals("Five a side", rowText(again.recyclerView, 0, R.id.groupNameLabel));
    }

    @Test
    public void inviteRowButtonsAcceptAndDecline() throws Exception {
        // Jobs 15, 16: the row's own Accept and Decline buttons
        String[] me = newUser("Me"), ann = newUser("Ann");
        for (String name : new String[]{"Quiz night", "Pub golf"}) {
            JSONObject g = newGroup(name, ann);
            http("POST", "group/" + g.getString("_id") + "/invite", ann[2], new JSONObject().put("mobiles", new JSONArray().put(me[0])));
        }
        signInApp(me, "Me");
        NotificationsViewController n = Robolectric.buildActivity(NotificationsViewController.class).setup().visible().get();
        RecyclerView list = n.findViewById(R.id.groupChatListView);
        // Waiting for row 1's label means both rows are bound before either button is used.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && rowText(list, 1, R.id.dateLabel) != null);
        String accepted = rowText(list, 1, R.id.dateLabel);
        // Accept starts the details screen at once. That screen is never run here, so the invite
        // stays pending and its row stays listed.
        list.getLayoutManager().findViewByPosition(1).findViewById(R.id.acceptButton).performClick();
        Intent next = shadowOf(n).getNextStartedActivity();
        assertEquals(UserDetailsViewController.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("acceptingGroupInvite"));
        assertEquals(accepted, ((GroupChat) next.getSerializableExtra("currentGroup")).getName());
        String declined = rowText(list, 0, R.id.dateLabel);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.declineButton).performClick();
        // After the decline only the accepted group remains, now at position 0.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && accepted.equals(rowText(list, 0, R.id.dateLabel)));
        JSONArray left = new JSONObject(http("GET", "group/", me[2], null)).getJSONArray("models");
        assertEquals(1, left.length());
        assertEquals(accepted, left.getJSONObject(0).getString("name"));
        // Guards that the two buttons acted on different groups.
        assertFalse(accepted.equals(declined));
    }
}
