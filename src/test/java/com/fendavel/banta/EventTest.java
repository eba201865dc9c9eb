/*
 * Robolectric tests for creating an event on CreateEventViewController and for answering events
 * from their chat rows. The creation tests fill the name field, tap a calendar day, set the time
 * picker and feed a place back through the place picker. They then check the form's error dialogs
 * or search the group on the server for the new event. The answer tests create events through the
 * API and tap Going or Not going in a member's chat, then read that member's entry in the event's
 * user_responses. The parser test builds EventMessageType values from hand-made message JSON
 * without any screen.
 */
package com.fendavel.banta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.classes.messageTypes.EventMessageType;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * Every test except parsesEventMessages calls threeMembers() before it touches gid() or the member
 * arrays, because every helper below reads them.
 */
public class EventTest extends ChatToolsSupport {

    /** Taps the calendar's cell for the day (cells of the months on either side are built too). */
    private static boolean clickDay(View v, CalendarDay day) throws Exception {
        // The cell is matched by its simple class name, and getDate is fetched by reflection, so
        // the walk needs no compile-time reference to the calendar library's cell type.
        if (v.getClass().getSimpleName().equals("DayView")) {
            java.lang.reflect.Method m = v.getClass().getMethod("getDate");
            // getMethod only returns public methods, but invoke can still be refused when the
            // declaring class is not public; setAccessible lifts that check.
            m.setAccessible(true);
            // A cell whose date differs is not clicked; it falls through to the child loop below,
            // which finds nothing in a leaf cell.
            if (day.equals(m.invoke(v))) return v.performClick();
        }
        // Depth-first over the children, stopping at the first true, so at most one cell is
        // clicked even if the same date appears in two month pages.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (clickDay(((ViewGroup) v).getChildAt(i), day)) return true;
        // False when no cell carries the date, for example when the day's month is not built;
        // callers wrap the call in assertTrue.
        return false;
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null both when no dialog was ever shown and when the latest one was dismissed, so a
        // stale message is never read back; a dialog without the standard message view would end
        // in a NullPointerException.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private CreateEventViewController openCreateEvent() {
        signInApp(ann, "Ann");
        // Signing in comes before building, so the activity already sees the signed-in user during
        // setup(), which runs create, start and resume so every view can be found.
        return Robolectric.buildActivity(CreateEventViewController.class, withGroup(CreateEventViewController.class)).setup().get();
    }

    private static void pickPlace(CreateEventViewController a, String address, double lat, double lng) {
        // A touch-down on the location box is what opens the place picker; the started intent is
        // then answered as PlaceAutocomplete would answer it, with the address and coordinates as
        // extras.
        touch(a.findViewById(R.id.locationTextBox), MotionEvent.ACTION_DOWN, 5, 5, 0, 0);
        Intent pick = shadowOf(a).getNextStartedActivity();
        // Checking the action makes sure the next started activity is the picker and not some
        // other screen before a result is fed to it.
        assertEquals(PlaceAutocomplete.ACTION, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PlaceAutocomplete.EXTRA_ADDRESS, address)
                .putExtra(PlaceAutocomplete.EXTRA_LAT, lat).putExtra(PlaceAutocomplete.EXTRA_LNG, lng));
    }

    @Test
    public void createsAnEventThatTheGroupSees() throws Exception {
        // Job 30 (quotes, a backslash and a slash reach the server as typed)
        threeMembers();
        CreateEventViewController a = openCreateEvent();
        ((EditText) a.findViewById(R.id.eventNameTextField)).setText("Picnic \"in the park\" \\o/");
        // Today is used because a past day is refused (see the next test).
        assertTrue(clickDay(a.findViewById(R.id.calender), CalendarDay.today()));
        TimePicker time = a.findViewById(R.id.timepicker);
        time.setHour(23);
        time.setMinute(45);
        pickPlace(a, "1 Park Lane, London", 51.5, -0.15);
        a.createEventButtonPressed(a.findViewById(R.id.button30));
        // The screen finishing is taken as the sign that the create went through, before the
        // server is searched.
        waitFor(a::isFinishing);
        // The search runs with bob's credential, not ann's, so the event is seen by another group
        // member.
        JSONArray found = json(http("GET", "group/" + gid() + "/search?type=event-created", bob[2], null)).getJSONArray("models");
        assertEquals(1, found.length());
        JSONObject body = found.getJSONObject(0).getJSONObject("body");
        // Only hour and minute are set on today's date, so seconds and milliseconds are whatever
        // the clock gives.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 45);
        assertEquals("Picnic \"in the park\" \\o/", body.getString("name"));
        // Both sides are cut down to whole minutes: millis / 60000 against start_time / 60, with
        // start_time in seconds. For example, 23:45:10 and 23:45:52 both give the same minute
        // count, so differing seconds do not fail the check.
        assertEquals(start.getTimeInMillis() / 60000, body.getLong("start_time") / 60);
        assertEquals("1 Park Lane, London", body.getString("location"));
        // The coordinate is read with getString, so 51.5 has to come back with exactly that text.
        assertEquals("51.5", body.getString("location_lat"));
    }

    @Test
    public void refusesAnEventWithoutNameDayOrPlace() throws Exception {
        // Job 30: the three error dialogs, in order; a past day is refused
        threeMembers();
        CreateEventViewController a = openCreateEvent();
        Button create = a.findViewById(R.id.button30);
        // Pressed with every field empty, so the name check, the first of the three, is the one
        // that fires.
        a.createEventButtonPressed(create);
        assertEquals("Event name is empty", dialogMessage());
        // Dismissing matters: if a later press showed no dialog, dialogMessage would then return
        // null instead of this stale text.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) a.findViewById(R.id.eventNameTextField)).setText("Picnic");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The tap on yesterday's cell is still handled; the refusal only shows up later, when the
        // form reports no date.
        assertTrue(clickDay(a.findViewById(R.id.calender), CalendarDay.from(yesterday)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.calender).getVisibility());
        a.createEventButtonPressed(create);
        // The name is filled in now, so this message shows that the past day was not kept as the
        // event's date.
        assertEquals("Event date and time is empty", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(clickDay(a.findViewById(R.id.calender), CalendarDay.today()));
        a.createEventButtonPressed(create);
        // With a name and today's date but no picked place, the last check fires; its text is
        // matched exactly, including the full stop.
        assertEquals("Event location is empty.", dialogMessage());
        assertFalse(a.isFinishing());
        assertTrue(create.isEnabled());
        // A refused form sends nothing: the group search still finds zero events.
        assertEquals(0, json(http("GET", "group/" + gid() + "/search?type=event-created", bob[2], null)).getJSONArray("models").length());
    }

    private String newEvent(String name) throws Exception {
        // The event is created through the API as ann, starting one day ahead, with start_time in
        // seconds (86400 seconds after now), the same unit the create test reads back.
        return json(http("POST", "event/create", ann[2], new JSONObject().put("name", name).put("group_id", gid())
                .put("start_time", System.currentTimeMillis() / 1000 + 86400).put("location", "Hall"))).getString("_id");
    }

    private String responseOf(String eventId, String[] user) throws Exception {
        // Reads the event as the given user and picks that user's own entry by matching user[1]
        // against user_id.
        JSONArray rs = json(http("GET", "event/" + eventId, user[2], null)).getJSONArray("user_responses");
        for (int i = 0; i < rs.length(); i++)
            if (rs.getJSONObject(i).getString("user_id").equals(user[1])) return rs.getJSONObject(i).getString("response");
        // Null when the user has not answered, which the blocked-member test relies on.
        return null;
    }

    @Test
    public void answersAnEventFromItsChatRow() throws Exception {
        // Job 31
        threeMembers();
        String eventId = newEvent("Quiz night");
        Activity chat = openChat(bob, "Bob");
        View list = chat.findViewById(R.id.chatRecyclerView);
        // The row only appears once the event's created message reaches the chat; row() finds it
        // by the text of its name label.
        waitFor(() -> row(list, R.id.nameLabel, "Quiz night") != null);
        Button going = find(row(list, R.id.nameLabel, "Quiz night"), R.id.goingButton, Button.class);
        press(going);
        // Waits for both the server's stored answer and the button being enabled again, so the
        // colour check runs after the round trip.
        until(() -> "accept".equals(responseOf(eventId, bob)) && going.isEnabled());
        // White text marks the option that is currently chosen.
        assertEquals(Color.WHITE, going.getCurrentTextColor());
        // The row is looked up again rather than reused, because the list may have rebound it
        // meanwhile.
        Button notGoing = find(row(list, R.id.nameLabel, "Quiz night"), R.id.notGoingButton, Button.class);
        press(notGoing);
        // Changing the answer replaces accept with decline, since responseOf returns bob's single
        // entry.
        until(() -> "decline".equals(responseOf(eventId, bob)));
        assertEquals(Color.WHITE, notGoing.getCurrentTextColor());
    }

    /** Bob's chat, once the row of the Quiz night event, which he has answered Going, shows his answer. */
    private RecyclerView chatWithQuizNightAnswered(String quiz) throws Exception {
        // The answer is posted straight to message/create before the chat opens, so the row gets
        // it from the saved event rather than from a tap.
        http("POST", "message/create", bob[2], new JSONObject().put("group_id", gid()).put("type", "event-response")
                .put("body", new JSONObject().put("event_id", quiz).put("response", "accept")));
        RecyclerView list = openChat(bob, "Bob").findViewById(R.id.chatRecyclerView);
        // Waits until the Going button turns white, which means the saved answer has been applied
        // to the row.
        waitFor(() -> row(list, R.id.nameLabel, "Quiz night") != null
                && find(row(list, R.id.nameLabel, "Quiz night"), R.id.goingButton, Button.class).getCurrentTextColor() == Color.WHITE);
        return list;
    }

    @Test
    public void eventRowShowsMyAnswerAndIgnoresTheChosenOption() throws Exception {
        // Job 31: the saved answer comes back from the event; tapping the chosen option sends nothing
        threeMembers();
        String eventId = newEvent("Quiz night");
        RecyclerView list = chatWithQuizNightAnswered(eventId);
        // The count of sent messages is taken before the tap, to be compared after it.
        int sent = sentMessages();
        press(find(row(list, R.id.nameLabel, "Quiz night"), R.id.goingButton, Button.class));
        // A condition that holds at once; it only gives any send queued by the tap a chance to
        // happen before the count is compared.
        waitFor(() -> true);
        assertEquals(sent, sentMessages());
    }

    @Test
    public void aRowReusedForAnotherEventStartsUnanswered() throws Exception {
        // Job 31: the list hands the holder of an answered event to one not answered yet
        threeMembers();
        String quiz = newEvent("Quiz night"), picnic = newEvent("Picnic");
        RecyclerView list = chatWithQuizNightAnswered(quiz);
        // The holder of the answered Quiz night row is bound by hand to Picnic's position, as the
        // list does when it recycles a row.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, R.id.nameLabel, "Quiz night"));
        list.getAdapter().bindViewHolder(holder, list.getChildAdapterPosition(row(list, R.id.nameLabel, "Picnic")));
        waitFor(() -> true);
        Button going = find(holder.itemView, R.id.goingButton, Button.class);
        // Quiz night's white Going state must not carry over to Picnic, which nobody has answered.
        assertNotEquals(Color.WHITE, going.getCurrentTextColor());
        press(going);
        // The press on the reused holder must record accept for Picnic, not for Quiz night.
        until(() -> "accept".equals(responseOf(picnic, bob)));
    }

    @Test
    public void anAnsweredRowRedrawnForItsEventKeepsItsAnswer() throws Exception {
        // Job 31: a redraw (a new message) rebinds the row for the same event before its reply comes
        threeMembers();
        String quiz = newEvent("Quiz night");
        RecyclerView list = chatWithQuizNightAnswered(quiz);
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, R.id.nameLabel, "Quiz night"));
        int sent = sentMessages();
        // Rebinding the holder to its own position is what a redraw does.
        list.getAdapter().bindViewHolder(holder, holder.getAdapterPosition());
        Button going = find(holder.itemView, R.id.goingButton, Button.class);
        // The answer survives the rebind, so tapping the already chosen option must still send
        // nothing.
        assertEquals(Color.WHITE, going.getCurrentTextColor());
        press(going);
        waitFor(() -> true);
        assertEquals(sent, sentMessages());
    }

    @Test
    public void blockedMemberCannotAnswerAnEvent() throws Exception {
        // Job 31: a member blocked in the group is ignored
        threeMembers();
        String eventId = newEvent("Quiz night");
        // A poll naming cy, which ann and bob then both vote yes on; this is what leaves cy
        // blocked for the rest of the test.
        String pid = newPoll(ann, "spam", cy, "yes", "no");
        vote(ann, pid, "yes");
        vote(bob, pid, "yes");
        // The chat is opened as cy, the blocked member.
        View list = openChat(cy, "Cy").findViewById(R.id.chatRecyclerView);
        waitFor(() -> row(list, R.id.nameLabel, "Quiz night") != null);
        int sent = sentMessages();
        press(find(row(list, R.id.nameLabel, "Quiz night"), R.id.notGoingButton, Button.class));
        waitFor(() -> true);
        assertEquals(sent, sentMessages());
        // Besides nothing being sent, the event holds no answer from cy.
        assertNull(responseOf(eventId, cy));
    }

    private static EventMessageType parse(String type, Object body) throws Exception {
        // Wraps the body in a full message with fixed ids and times; the body may be a JSONObject
        // or its string form, and the tests below use both.
        return new EventMessageType(new JSONObject().put("_id", "m1").put("group_id", "g1").put("type", type)
                .put("inserted", 1700000000).put("inserted_user_id", "u1").put("updated", 1700000000).put("body", body));
    }

    @Test
    public void parsesEventMessages() throws Exception {
        // Jobs 30, 31: created, response (body object or text) and deleted messages
        EventMessageType created = parse("event-created", new JSONObject().put("event_id", "e1").put("name", "Quiz").put("start_time", 1700003600));
        assertEquals(MessageType.EventCreatedMessage, created.getMessageType());
        assertEquals("Quiz", created.getFinalMessage());
        // getEndTime gives the body's start_time back as text.
        assertEquals("1700003600", created.getEndTime());
        EventMessageType going = parse("event-response", new JSONObject().put("name", "Quiz").put("response", "accept").toString());
        assertEquals(MessageType.EventResponseMessage, going.getMessageType());
        // Only the tail is checked, because the sender's name comes before it and no members are
        // set up in this test.
        assertTrue(going.getFinalMessage().endsWith(" is going to Quiz"));
        // This body has no start_time, and getStartTime then reads "0".
        assertEquals("0", going.getStartTime());
        assertTrue(parse("event-response", new JSONObject().put("name", "Quiz").put("response", "decline")).getFinalMessage().endsWith(" is not going to Quiz"));
        // A deleted message with an empty body still parses to its type.
        assertEquals(MessageType.EventDeletedMessage, parse("event-deleted", new JSONObject()).getMessageType());
    }
}
