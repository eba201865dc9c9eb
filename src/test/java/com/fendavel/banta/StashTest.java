/*
 * Tests the group stash hub and the screens it opens: search, events and event details, gallery,
 * saved messages and statistics. Each screen is built from the intent the previous one started.
 * seed makes three members and a group and signs the app in as the owner. Data is then put on the
 * server directly with http (messages, events, responses, media), and screens are checked by
 * reading their RecyclerView rows after a forced layout. Navigation always goes through openStash
 * and next, which assert the started component before building it. LegacyMediaStore is registered
 * as the media provider so that gallery saves can be read back.
 */
package com.fendavel.banta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The stash (jobs 42-47): GroupChat → Stash → search, events, gallery, saved messages, statistics. */
public class StashTest extends BantaTest {
    /**
     * Members as newUser returns them. Element 1 is used as the user id in paths and bodies, and
     * element 2 goes to http with each request.
     */
    private String[] owner, max, nia;

    /**
     * The device's media store as this app (target SDK 28, legacy storage) has it: a row keeps the DATA path it is
     * given, where Robolectric's own store refuses one; a row without one gets a file of its own.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Every inserted row across all tables, in insertion order. A row's index here is the id
         * in the Uri that insert returns, and openFile and update look rows up by that index.
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Copies the values so the caller's object is left as it was, tags the row with the Uri
         * path as its table so query can filter by it, and gives a row without DATA a cache file
         * named after the row count, e.g. media0 for the first insert.
         */
        @Override public Uri insert(Uri u, ContentValues v) {
            v = new ContentValues(v);
            v.put("table", u.getPath());
            if (!v.containsKey(MediaStore.MediaColumns.DATA))
                v.put(MediaStore.MediaColumns.DATA, new File(getContext().getCacheDir(), "media" + rows.size()).getPath());
            rows.add(v);
            // The id is the row's list index, so the first insert gets id 0.
            return ContentUris.withAppendedId(u, rows.size() - 1);
        }
        /**
         * Ignores projection, selection and sort order. It returns DISPLAY_NAME and DATA only for
         * rows whose table matches this Uri path, so images and videos are listed apart.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
            MatrixCursor c = new MatrixCursor(columns);
            for (ContentValues v : rows) if (u.getPath().equals(v.getAsString("table"))) c.addRow(new Object[]{v.get(columns[0]), v.get(columns[1])});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // Opens the file at the row's DATA path in the requested mode. An id past the end of
            // the list throws IndexOutOfBoundsException from the list lookup.
            return ParcelFileDescriptor.open(new File(rows.get((int) ContentUris.parseId(u)).getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) {
            // Merges the new values into the row, keeping its table tag unless a value overwrites
            // it. It always reports one row changed.
            rows.get((int) ContentUris.parseId(u)).putAll(v);
            return 1;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }
    /**
     * The group from newGroup. Its "_id" is sent with every request and expected in the
     * currentGroup extra of each started screen.
     */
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
        // The phrase typed above is padded with spaces, and the search screen must receive it
        // trimmed to "pizza".
        int[] buttons = {R.id.searchButton, R.id.eventsButton, R.id.galleryButton, R.id.savedMessagesButton, R.id.statisticsButton};
        Class[] screens = {GroupSearchViewController.class, EventsViewController.class, GalleryViewController.class,
                SavedMessagesViewController.class, GroupStatisticsViewController.class};
        // Each button must start its own screen with this group. getNextStartedActivity consumes
        // the intent, so each round sees only the start its own click caused.
        for (int i = 0; i < buttons.length; i++) {
            stash.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(stash).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(group.getString("_id"), ((GroupChat) next.getSerializableExtra("currentGroup")).getGroupId());
            if (i == 0) assertEquals("pizza", next.getStringExtra("searchPhrase"));
        }
    }

    // 43
    @Test
    public void searchShowsTheGroupsMessagesWithThePhrase() throws Exception {
        // Two of the three messages contain the phrase in different case, so the search must
        // ignore case and return exactly two.
        say(max, "Pizza tonight?");
        say(nia, "no thanks");
        say(owner, "pizza is great");
        Activity stash = openStash();
        ((EditText) stash.findViewById(R.id.searchTextField)).setText("pizza");
        stash.findViewById(R.id.searchButton).performClick();
        RecyclerView rv = next(stash, GroupSearchViewController.class).findViewById(R.id.chatRecyclerView);
        waitFor(() -> rv.getAdapter() != null);
        // The listed rows are passed as the assertion message, so a failure shows what the screen
        // held.
        String rows = rows(rv).toString();
        assertEquals(rows, 2, rv.getAdapter().getItemCount());
        assertTrue(rows, rows.contains("Pizza tonight?") && rows.contains("pizza is great"));
    }

    // 44
    @Test
    public void eventsListAndDetailsSendTheRsvp() throws Exception {
        // 86400 seconds puts the event one day ahead, so it is upcoming.
        String eid = event(max, "Picnic", 86400);
        EventsViewController events = fromStash(R.id.eventsButton, EventsViewController.class);
        RecyclerView rv = events.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        assertEquals("Picnic", text(row(rv, 0), R.id.nameLabel));
        // Accept on the list row sends the RSVP. Olive's stored response is polled until it reads
        // accept.
        row(rv, 0).findViewById(R.id.acceptButton).performClick();
        waitFor(() -> response(eid, owner).equals("accept"));
        // A plain tap opens the details screen, where decline must change the stored answer.
        touch(rv, 0, false);
        EventDetailsViewController details = next(events, EventDetailsViewController.class);
        assertEquals("Picnic", text(details, R.id.eventNameLabel));
        waitFor(() -> ((RecyclerView) details.findViewById(R.id.recyclerView)).getAdapter() != null);
        details.findViewById(R.id.declineButton).performClick();
        waitFor(() -> response(eid, owner).equals("decline"));
    }

    // 45
    @Test
    public void galleryGridSavesTheSelectedMediaToTheDevice() throws Exception {
        // Two images and a video, each pointing at a file the test server serves, so the gallery
        // has three items.
        media(max, "image", server.url() + "/gifs/0.gif");
        media(max, "image", server.url() + "/gifs/2.gif");
        media(nia, "video", server.url() + "/gifs/1.gif");
        // Registers LegacyMediaStore under the media authority, so the app's saves land in its
        // rows.
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        GalleryViewController gallery = fromStash(R.id.galleryButton, GalleryViewController.class);
        RecyclerView rv = gallery.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        // Select mode shows the save button. All three rows are then selected, and saving hides
        // the button again.
        gallery.findViewById(R.id.selectButton).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.saveButton).getVisibility());
        for (int i = 0; i < 3; i++) row(rv, i).performClick();
        gallery.findViewById(R.id.saveButton).performClick();
        assertEquals(View.GONE, gallery.findViewById(R.id.saveButton).getVisibility());
        // Images are identified by display name and the video by its DATA path. The store is
        // polled until both images and the video have been written.
        waitFor(() -> stored(gallery, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DISPLAY_NAME)
                .equals(List.of("Stash crew Gallery Photo", "Stash crew Gallery Photo")) && stored(gallery, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA).size() == 1);
        // The video file on disk must hold the same bytes the server returns for gifs/1.gif,
        // compared as UTF-8 text.
        File video = new File(stored(gallery, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA).get(0));
        assertEquals(http("GET", "gifs/1.gif", null, null), new String(Files.readAllBytes(video.toPath()), "UTF-8"));
    }

    // 46
    @Test
    public void savedMessagesListsWhatISaved() throws Exception {
        // Olive saves Max's message through the API, and Nia's unsaved message must not be listed.
        String mid = say(max, "remember the milk");
        say(nia, "not saved");
        http("POST", "user/" + owner[1] + "/saved_messages", owner[2], new JSONObject().put("message_id", mid).put("saved", "true"));
        RecyclerView rv = fromStash(R.id.savedMessagesButton, SavedMessagesViewController.class).findViewById(R.id.chatRecyclerView);
        waitFor(() -> rv.getAdapter() != null);
        String rows = rows(rv).toString();
        assertEquals(rows, 1, rv.getAdapter().getItemCount());
        assertTrue(rows, rows.contains("remember the milk"));
    }

    // 47: ranked highest first; a period picked on the first page reaches the fifth, shown before
    @Test
    public void statisticsRankTheMembersHighestFirst() throws Exception {
        // Max sends three messages, Nia two and Olive one, which gives the expected first page of
        // Max|3, Nia|2, Olive|1.
        for (String m : new String[]{"a", "b", "c"}) say(max, m);
        say(nia, "d");
        say(nia, "e");
        say(owner, "f");
        // Max accepts an event two days past, so the attended page (index 4) shows Max with 1 over
        // the default period.
        respond(max, event(owner, "Old BBQ", -2 * 86400), "accept");
        GroupStatisticsViewController stats = fromStash(R.id.statisticsButton, GroupStatisticsViewController.class);
        assertEquals(5, stats.viewPager.getAdapter().getCount());
        waitFor(() -> attended(stats).startsWith("[Max|1"));
        RecyclerView rv = statList(stats, 0);
        waitFor(() -> rv.getAdapter() != null);
        assertEquals("[Max|3, Nia|2, Olive|1]", rows(rv).toString());
        // Day is picked while the first page is showing and must reach page five. The old event
        // falls outside the last day, so every member shows 0 there.
        pick(stats, "Day");
        waitFor(() -> attended(stats).matches("\\[\\w+\\|0, \\w+\\|0, \\w+\\|0\\]"));
    }

    // ---------------------------------------------------------------- rules and branches

    // 43: no hits leave the list empty; a long-pressed hit is saved for me
    @Test
    public void searchWithoutHitsIsEmptyAndAHitCanBeSaved() throws Exception {
        String mid = say(max, "Pizza tonight?");
        Activity stash = openStash();
        // zebra matches nothing, so the adapter is set but holds no rows.
        assertEquals(0, ((RecyclerView) search(stash, "zebra").findViewById(R.id.chatRecyclerView)).getAdapter().getItemCount());
        GroupSearchViewController found = search(stash, "pizza");
        RecyclerView rv = found.findViewById(R.id.chatRecyclerView);
        assertEquals(1, rv.getAdapter().getItemCount());
        // A long press shows the save overlay, and its button hides the overlay and saves the
        // message for Olive. Her saved list on the server is polled until it contains the message
        // id.
        touch(rv, 0, true);
        assertEquals(View.VISIBLE, found.findViewById(R.id.saveMessageOverlay).getVisibility());
        found.findViewById(R.id.saveMessageButton).performClick();
        assertEquals(View.GONE, found.findViewById(R.id.saveMessageOverlay).getVisibility());
        waitFor(() -> savedIds(owner).contains(mid));
    }

    // 44: past events are only on the Previous tab, without RSVP buttons and without details
    @Test
    public void eventsSplitIntoUpcomingAndPrevious() throws Exception {
        // One event two days past and one a day ahead. Upcoming must list only Party, with RSVP
        // buttons, and Previous only Old BBQ, without them.
        event(owner, "Old BBQ", -2 * 86400);
        event(owner, "Party", 86400);
        EventsViewController events = fromStash(R.id.eventsButton, EventsViewController.class);
        RecyclerView rv = events.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter() != null);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Party", text(row(rv, 0), R.id.nameLabel));
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.acceptButton).getVisibility());
        events.findViewById(R.id.previousButton).performClick();
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Old BBQ", text(row(rv, 0), R.id.nameLabel));
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.acceptButton).getVisibility());
        // Tapping a past event must start no activity.
        touch(rv, 0, false);
        assertNull(shadowOf(events).getNextStartedActivity());
        events.findViewById(R.id.upcomingButton).performClick();
        assertEquals("Party", text(row(rv, 0), R.id.nameLabel));
    }

    // 44: a tab tapped before the events have loaded, and kept when they load again on return from another screen
    @Test
    public void eventsTabPickedBeforeLoadingIsKept() throws Exception {
        event(owner, "Old BBQ", -2 * 86400);
        event(owner, "Party", 86400);
        Activity stash = openStash();
        stash.findViewById(R.id.eventsButton).performClick();
        // The screen is only created and started, so the Previous tab is tapped before resume
        // begins the load.
        ActivityController<EventsViewController> screen = Robolectric.buildActivity(EventsViewController.class, shadowOf(stash).getNextStartedActivity()).create().start();
        EventsViewController events = screen.get();
        events.findViewById(R.id.previousButton).performClick();
        screen.resume();
        RecyclerView rv = events.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter() != null);
        assertEquals("Old BBQ", text(row(rv, 0), R.id.nameLabel));
        RecyclerView.Adapter first = rv.getAdapter();
        // Pausing and resuming loads the events again and sets a new adapter. The tab picked
        // earlier must still limit it to Old BBQ.
        screen.pause().resume();
        waitFor(() -> rv.getAdapter() != first);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Old BBQ", text(row(rv, 0), R.id.nameLabel));
    }

    // 44: a reused event cell shows its own event's answer only, even when the earlier event's reply comes late
    @Test
    public void reusedEventCellShowsOnlyItsOwnAnswer() throws Exception {
        String party = event(max, "Party", 86400);
        event(max, "Quiz", 2 * 86400);
        respond(owner, party, "accept");
        EventsViewController events = fromStash(R.id.eventsButton, EventsViewController.class);
        RecyclerView rv = events.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        // No list order is assumed. answered is the position of Party, the event Olive accepted.
        int answered = text(row(rv, 0), R.id.nameLabel).equals("Party") ? 0 : 1;
        RecyclerView.Adapter adapter = rv.getAdapter();
        // One holder is bound first to the answered event and then to the other, as a scrolling
        // list reuses a cell. White accept text marks an accepted answer in these checks.
        RecyclerView.ViewHolder cell = adapter.createViewHolder(rv, 0);
        TextView accept = cell.itemView.findViewById(R.id.acceptButton);
        adapter.bindViewHolder(cell, answered);
        adapter.bindViewHolder(cell, 1 - answered);
        // Waits until the network client has no running calls and lets the main looper run, so a
        // late reply for the first binding has been handled. The cell must still not show white
        // for the other event.
        waitFor(() -> AndroidNetworking.getClient().dispatcher().runningCallsCount() == 0);
        idle(50);
        assertNotEquals(Color.WHITE, accept.getCurrentTextColor());
        // Binding back to Party turns the accept text white once its answer is read. Rebinding to
        // the other event must clear it at once.
        adapter.bindViewHolder(cell, answered);
        waitFor(() -> accept.getCurrentTextColor() == Color.WHITE);
        adapter.bindViewHolder(cell, 1 - answered);
        assertNotEquals(Color.WHITE, accept.getCurrentTextColor());
    }

    // 44: an answer whose sending failed is sent on the next press
    @Test
    public void eventDetailsSendAgainAnAnswerThatFailed() throws Exception {
        String eid = event(max, "Party", 86400);
        EventsViewController events = fromStash(R.id.eventsButton, EventsViewController.class);
        RecyclerView list = events.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        touch(list, 0, false);
        EventDetailsViewController details = next(events, EventDetailsViewController.class);
        waitFor(() -> ((RecyclerView) details.findViewById(R.id.recyclerView)).getAdapter() != null);
        // For each answer, the press fails with no server and must hand the button back enabled.
        // With the server restored, the next press sends that same answer.
        for (String answer : new String[]{"accept", "decline"}) {
            View button = details.findViewById(answer.equals("accept") ? R.id.acceptButton : R.id.declineButton);
            retryClientAt(null);
            button.performClick();
            waitFor(button::isEnabled);
            retryClientAt(server.url());
            button.performClick();
            waitFor(() -> response(eid, owner).equals(answer));
        }
    }

    // 44: details list members under their answer; the answer already given is not sent again
    @Test
    public void eventDetailsShowTheAnswersAndSendOnlyAChange() throws Exception {
        String eid = event(max, "Party", 86400);
        respond(max, eid, "decline");
        respond(owner, eid, "accept");
        EventsViewController events = fromStash(R.id.eventsButton, EventsViewController.class);
        RecyclerView list = events.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        touch(list, 0, false);
        EventDetailsViewController details = next(events, EventDetailsViewController.class);
        RecyclerView rv = details.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter() != null);
        // Rows are headed Going, Not Going and Haven't Responded, with each member under the
        // heading of their stored answer. [^,]* allows extra text after a name within the same
        // row.
        assertTrue(rows(rv).toString(), rows(rv).toString().matches("\\[Going, Olive[^,]*, Not Going, Max[^,]*, Haven't Responded, Nia[^,]*\\]"));
        // The count of event-response messages shows that pressing accept, the answer already
        // given, sends nothing, while decline adds exactly one.
        int sent = responses();
        details.findViewById(R.id.acceptButton).performClick();
        // Half a second of looper time lets any request sent by mistake land before counting.
        idle(500);
        assertEquals(sent, responses());
        details.findViewById(R.id.declineButton).performClick();
        waitFor(() -> response(eid, owner).equals("decline"));
        assertEquals(sent + 1, responses());
    }

    // 47, issue 9: the interval picked in SelectionPopup reaches the statistics request; Cancel keeps it
    @Test
    public void intervalPickedInThePopupFiltersTheStatistics() throws Exception {
        String eid = event(owner, "Old BBQ", -2 * 86400);
        respond(max, eid, "accept");
        GroupStatisticsViewController stats = fromStash(R.id.statisticsButton, GroupStatisticsViewController.class);
        waitFor(() -> attended(stats).startsWith("[Max|1"));
        // pick returns the popup's options in the order listed.
        assertEquals("[Day, Week, Month, Year, Overall]", pick(stats, "Day").toString());
        assertEquals("Day", text(stats, R.id.filterLabel));
        // Max's accept is for an event two days old, which falls outside Day, so Max shows 0
        // wherever he is ranked.
        waitFor(() -> attended(stats).startsWith("[Max|0") || attended(stats).contains(", Max|0"));
        // Backing out of the popup sets RESULT_CANCELED. Handing that result back must leave the
        // filter at Day.
        stats.intervalButtonPressed(null);
        SelectionPopupViewController popup = next(stats, SelectionPopupViewController.class);
        popup.backButtonPressed(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
        shadowOf(stats).receiveResult(popup.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("Day", text(stats, R.id.filterLabel));
        // Overall takes the old event in again, so Max shows 1.
        pick(stats, "Overall");
        waitFor(() -> attended(stats).startsWith("[Max|1"));
    }

    // 47: pages the framework rebuilds after a rotation still ask for this group's figures
    @Test
    public void statisticsPagesKeepTheirGroupWhenRebuilt() throws Exception {
        say(max, "a");
        respond(max, event(owner, "Old BBQ", -2 * 86400), "accept");
        Activity stash = openStash();
        stash.findViewById(R.id.statisticsButton).performClick();
        // recreate tears down and rebuilds the activity as a rotation does, and the framework
        // restores the pager's fragments. Each of the five pages must still list Max from this
        // group.
        ActivityController<GroupStatisticsViewController> c = Robolectric.buildActivity(GroupStatisticsViewController.class,
                shadowOf(stash).getNextStartedActivity()).setup();
        c.recreate();
        GroupStatisticsViewController stats = c.get();
        for (int page = 0; page < 5; page++) {
            RecyclerView rv = statList(stats, page);
            waitFor(() -> rv.getAdapter() != null);
            assertTrue(page + ": " + rows(rv), rows(rv).toString().contains("Max|"));
        }
    }

    // 45: out of select mode a tap opens the video player or the full-screen image; in it a tap only selects
    @Test
    public void galleryTapOpensMediaOrSelectsIt() throws Exception {
        media(max, "image", server.url() + "/gifs/0.gif");
        String video = media(nia, "video", server.url() + "/gifs/1.gif");
        GalleryViewController gallery = fromStash(R.id.galleryButton, GalleryViewController.class);
        RecyclerView rv = gallery.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // The test expects the video at row 0 and the image at row 1. The video tap starts the
        // player with the message url, and the image tap shows it full screen.
        row(rv, 0).performClick();
        assertEquals(video, next(gallery, VideoPlayerController.class).getIntent().getStringExtra("videoUrl"));
        row(rv, 1).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.imageView).getVisibility());
        // Back first closes the full-screen image without finishing the screen.
        gallery.onBackPressed();
        assertEquals(View.GONE, gallery.findViewById(R.id.imageView).getVisibility());
        assertTrue(!gallery.isFinishing());
        // In select mode taps start nothing and mark rows selected. Leaving select mode hides
        // save, and back then finishes the screen.
        gallery.findViewById(R.id.selectButton).performClick();
        row(rv, 0).performClick();
        row(rv, 1).performClick();
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertEquals(View.GONE, gallery.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.selectedImageView).getVisibility());
        gallery.findViewById(R.id.selectButton).performClick();
        assertEquals(View.GONE, gallery.findViewById(R.id.saveButton).getVisibility());
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the group's chat as Home does, waits for its members, then presses the stash button. */
    private Activity openStash() {
        bindUploadService();
        // The chat is built with the same currentGroup extra that Home passes.
        Intent chatIntent = new Intent(context(), GroupChatViewController.class).putExtra("currentGroup", new GroupChat(group));
        GroupChatViewController chat = Robolectric.buildActivity(GroupChatViewController.class, chatIntent).setup().get();
        // Waits until GroupHelper knows Max by his id, showing the chat has loaded its members
        // before the stash button is pressed.
        waitFor(() -> max[1].equals(GroupHelper.getInstance().getGroupUserForId(max[1]).getUserId()));
        chat.stashButtonPressed(null);
        Activity stash = next(chat, StashViewController.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the chat's permission request
        return stash;
    }

    /** The screen the activity started last, opened with the intent it was given. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Consumes the started intent, fails if it names another screen, and runs the target
        // through setup so it is created, started and resumed.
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
        // Advances the paused main looper by the given time, running posted work that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The row at the adapter position, after a layout pass. */
    private static View row(RecyclerView rv, int position) {
        // Lets pending work run, then measures and lays out at 480 by 1600 so the layout manager
        // has views attached. A position outside that area gives null.
        idle(50);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.getLayoutManager().findViewByPosition(position);
    }

    /** An event of the group starting in the given number of seconds (negative: past): its id. */
    private String event(String[] user, String name, long inSeconds) throws Exception {
        // start_time is Unix seconds, now plus the offset, so -2 * 86400 is two days ago.
        return new JSONObject(http("POST", "event/create", user[2], new JSONObject().put("group_id", group.getString("_id")).put("name", name)
                .put("start_time", String.valueOf(System.currentTimeMillis() / 1000 + inSeconds)).put("location", "The park"))).getString("_id");
    }

    /** The user's stored response to the event, or "". */
    private static String response(String eid, String[] user) {
        // Checked exceptions are rethrown unchecked so the method can be used inside a waitFor
        // condition. An empty string means the user has not responded yet.
        try {
            JSONArray rs = new JSONObject(http("GET", "event/" + eid, user[2], null)).getJSONArray("user_responses");
            for (int i = 0; i < rs.length(); i++) if (rs.getJSONObject(i).getString("user_id").equals(user[1])) return rs.getJSONObject(i).getString("response");
            return "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** An image or video message with the url: the url. */
    private String media(String[] user, String type, String url) throws Exception {
        // The url is also the thumbnail, and returning it lets a test compare it with the player's
        // videoUrl extra.
        http("POST", "message/create", user[2], new JSONObject().put("group_id", group.getString("_id")).put("type", type)
                .put("body", new JSONObject().put("type", type).put("url", url).put("thumbnail", url)));
        return url;
    }

    /** Types the phrase in the stash and searches: the result list once loaded. */
    private static GroupSearchViewController search(Activity stash, String phrase) {
        ((EditText) stash.findViewById(R.id.searchTextField)).setText(phrase);
        stash.findViewById(R.id.searchButton).performClick();
        GroupSearchViewController found = next(stash, GroupSearchViewController.class);
        waitFor(() -> ((RecyclerView) found.findViewById(R.id.chatRecyclerView)).getAdapter() != null);
        return found;
    }

    private static String savedIds(String[] user) {
        try {
            // Returns the raw response body; callers only check whether a message id appears in
            // it.
            return http("GET", "user/" + user[1] + "/saved_messages", user[2], null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void respond(String[] user, String eid, String answer) throws Exception {
        // A response is posted as an event-response message in the group, naming the event and the
        // responding user.
        http("POST", "message/create", user[2], new JSONObject().put("group_id", group.getString("_id")).put("type", "event-response")
                .put("body", new JSONObject().put("type", "event-response").put("event_id", eid).put("response", answer).put("user_id", user[1])));
    }

    /** How many event-response messages the group has. */
    private int responses() throws Exception {
        // Only the first page, of up to 100, is counted.
        return new JSONObject(http("GET", "group/" + group.getString("_id") + "/search?type=event-response&per-page=100", owner[2], null))
                .getJSONArray("models").length();
    }

    /** Opens the interval popup, taps the option and hands its result back: the options it listed. */
    private static List<String> pick(GroupStatisticsViewController stats, String option) {
        // Option names are the row texts with "|" removed. An option that is not listed gives
        // index -1 and a null row, so touch throws. The tap must set RESULT_OK, and the result is
        // handed back by hand because the two activities were built separately.
        stats.intervalButtonPressed(null);
        SelectionPopupViewController popup = next(stats, SelectionPopupViewController.class);
        RecyclerView rv = popup.findViewById(R.id.recyclerView);
        List<String> options = new ArrayList<>();
        for (String r : rows(rv)) options.add(r.replace("|", ""));
        touch(rv, options.indexOf(option), false);
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        shadowOf(stats).receiveResult(popup.getIntent(), Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        return options;
    }

    /** The rows of the events-attended page. */
    private static String attended(GroupStatisticsViewController stats) {
        // Page index 4 is the events-attended list. It returns an empty string until its adapter
        // is set, so conditions keep polling.
        RecyclerView rv = statList(stats, 4);
        return rv.getAdapter() == null ? "" : rows(rv).toString();
    }

    /** The list of the statistics page at the index, after swiping to it. */
    private static RecyclerView statList(GroupStatisticsViewController stats, int page) {
        // Selecting the page and idling lets the pager create its fragment, which is then found by
        // the tag FragmentPagerAdapter gives it: android:switcher, the pager id and the position.
        stats.viewPager.setCurrentItem(page);
        idle(10);
        Fragment f = stats.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page);
        return f.getView().findViewById(R.id.groupStatsRecyclerView);
    }

    /** One column of the rows of the device's media store under the Uri. */
    private static List<String> stored(Activity a, Uri uri, String column) {
        // All rows for the Uri are queried, and a null cursor gives an empty list.
        List<String> values = new ArrayList<>();
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            while (c != null && c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return values;
    }

    /** Each row's shown texts joined by "|". */
    private static List<String> rows(RecyclerView rv) {
        List<String> rows = new ArrayList<>();
        // row(rv, 0) forces a layout first. Every position must then be within the laid-out area,
        // or findViewByPosition returns null and texts throws.
        row(rv, 0);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) rows.add(texts(rv.getLayoutManager().findViewByPosition(i)));
        return rows;
    }

    private static String texts(View v) {
        // Walks the view tree depth first, skipping views that are not visible and empty texts,
        // and joins the rest with "|". A row with a name and a count reads, for example, Max|3.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) s += (s.isEmpty() ? "" : "|") + t;
            }
        return s;
    }

    /** A tap (or a long press) on a row, through the RecyclerView's touch handling. */
    private static void touch(RecyclerView rv, int position, boolean longPress) {
        View v = row(rv, position);
        // Touches the row's centre. A long press holds DOWN for 1000 ms of looper time with no UP,
        // so the long-press timeout fires.
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) idle(1000);
        else rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(10);
    }

    /** A text message from the user: its id. */
    private String say(String[] user, String message) throws Exception {
        // message_raw and message_final both carry the text. The new message's id is returned.
        return new JSONObject(http("POST", "message/create", user[2], new JSONObject().put("group_id", group.getString("_id")).put("type", "text")
                .put("body", new JSONObject().put("type", "text").put("message_raw", message).put("message_final", message)))).getString("_id");
    }
}
