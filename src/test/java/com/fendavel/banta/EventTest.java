package com.fendavel.banta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class EventTest extends ChatToolsSupport {

    /** Taps the calendar's cell for the day (cells of the months on either side are built too). */
    private static boolean clickDay(View v, CalendarDay day) throws Exception {
        if (v.getClass().getSimpleName().equals("DayView")) {
            java.lang.reflect.Method m = v.getClass().getMethod("getDate");
            m.setAccessible(true);
            if (day.equals(m.invoke(v))) return v.performClick();
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickDay(((ViewGroup) v).getChildAt(i), day)) return true;
        return false;
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private CreateEventViewController openCreateEvent() {
        signInApp(ann, "Ann");
        CreateEventViewController a = Robolectric.buildActivity(CreateEventViewController.class, withGroup(CreateEventViewController.class)).setup().get();
        waitFor(() -> true);
        return a;
    }

    private static void pickPlace(CreateEventViewController a, String address, double lat, double lng) {
        EditText location = a.findViewById(R.id.locationTextBox);
        touch(location, MotionEvent.ACTION_DOWN, 5, 5, 0, 0);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaceAutocomplete.ACTION, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PlaceAutocomplete.EXTRA_ADDRESS, address)
                .putExtra(PlaceAutocomplete.EXTRA_LAT, lat).putExtra(PlaceAutocomplete.EXTRA_LNG, lng));
    }

    @Test
    public void createsAnEventThatTheGroupSees() throws Exception {
        // Job 30
        threeMembers();
        CreateEventViewController a = openCreateEvent();
        ((EditText) a.findViewById(R.id.eventNameTextField)).setText("Picnic");
        assertTrue(clickDay(a.findViewById(R.id.calender), CalendarDay.today()));
        TimePicker time = a.findViewById(R.id.timepicker);
        assertEquals(View.VISIBLE, time.getVisibility());
        time.setHour(23);
        time.setMinute(45);
        pickPlace(a, "1 Park Lane, London", 51.5, -0.15);
        assertEquals("1 Park Lane, London", ((EditText) a.findViewById(R.id.locationTextBox)).getText().toString());
        a.createEventButtonPressed(a.findViewById(R.id.button30));
        waitFor(a::isFinishing);
        JSONArray found = json(http("GET", "group/" + gid() + "/search?type=event-created", bob[2], null)).getJSONArray("models");
        assertEquals(1, found.length());
        JSONObject body = found.getJSONObject(0).getJSONObject("body");
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 23);
        start.set(Calendar.MINUTE, 45);
        assertEquals("Picnic", body.getString("name"));
        assertEquals(start.getTimeInMillis() / 60000, body.getLong("start_time") / 60);
        assertEquals("1 Park Lane, London", body.getString("location"));
        assertEquals("51.5", body.getString("location_lat"));
    }

    @Test
    public void refusesAnEventWithoutNameDayOrPlace() throws Exception {
        // Job 30: the three error dialogs, in order; a past day is refused
        threeMembers();
        CreateEventViewController a = openCreateEvent();
        Button create = a.findViewById(R.id.button30);
        a.createEventButtonPressed(create);
        assertEquals("Event name is empty", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) a.findViewById(R.id.eventNameTextField)).setText("Picnic");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertTrue(clickDay(a.findViewById(R.id.calender), CalendarDay.from(yesterday)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.calender).getVisibility());
        a.createEventButtonPressed(create);
        assertEquals("Event date and time is empty", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(clickDay(a.findViewById(R.id.calender), CalendarDay.today()));
        a.createEventButtonPressed(create);
        assertEquals("Event location is empty.", dialogMessage());
        assertFalse(a.isFinishing());
        assertTrue(create.isEnabled());
        assertEquals(0, json(http("GET", "group/" + gid() + "/search?type=event-created", bob[2], null)).getJSONArray("models").length());
    }

    private String newEvent(String name) throws Exception {
        return json(http("POST", "event/create", ann[2], new JSONObject().put("name", name).put("group_id", gid())
                .put("start_time", System.currentTimeMillis() / 1000 + 86400).put("location", "Hall"))).getString("_id");
    }

    private String responseOf(String eventId, String[] user) throws Exception {
        JSONArray rs = json(http("GET", "event/" + eventId, user[2], null)).getJSONArray("user_responses");
        for (int i = 0; i < rs.length(); i++)
            if (rs.getJSONObject(i).getString("user_id").equals(user[1])) return rs.getJSONObject(i).getString("response");
        return null;
    }

    private static View eventRow(View list, String name) {
        return row(list, R.id.nameLabel, name);
    }

    @Test
    public void answersAnEventFromItsChatRow() throws Exception {
        // Job 31
        threeMembers();
        String eventId = newEvent("Quiz night");
        android.app.Activity chat = openChat(bob, "Bob");
        View list = chat.findViewById(R.id.chatRecyclerView);
        waitFor(() -> eventRow(list, "Quiz night") != null);
        Button going = find(eventRow(list, "Quiz night"), R.id.goingButton, Button.class);
        press(going);
        waitFor(() -> { try { return "accept".equals(responseOf(eventId, bob)) && going.isEnabled(); } catch (Exception e) { throw new RuntimeException(e); } });
        assertEquals(android.graphics.Color.WHITE, going.getCurrentTextColor());
        Button notGoing = find(eventRow(list, "Quiz night"), R.id.notGoingButton, Button.class);
        press(notGoing);
        waitFor(() -> { try { return "decline".equals(responseOf(eventId, bob)); } catch (Exception e) { throw new RuntimeException(e); } });
        assertEquals(android.graphics.Color.WHITE, notGoing.getCurrentTextColor());
    }

    @Test
    public void eventRowShowsMyAnswerAndIgnoresTheChosenOption() throws Exception {
        // Job 31: the saved answer comes back from the event; tapping the chosen option sends nothing
        threeMembers();
        String eventId = newEvent("Quiz night");
        http("POST", "message/create", bob[2], new JSONObject().put("group_id", gid()).put("type", "event-response")
                .put("body", new JSONObject().put("event_id", eventId).put("response", "accept")));
        View list = openChat(bob, "Bob").findViewById(R.id.chatRecyclerView);
        waitFor(() -> eventRow(list, "Quiz night") != null
                && find(eventRow(list, "Quiz night"), R.id.goingButton, Button.class).getCurrentTextColor() == android.graphics.Color.WHITE);
        int sent = sentMessages();
        press(find(eventRow(list, "Quiz night"), R.id.goingButton, Button.class));
        waitFor(() -> true);
        assertEquals(sent, sentMessages());
    }

    @Test
    public void blockedMemberCannotAnswerAnEvent() throws Exception {
        // Job 31: a member blocked in the group is ignored
        threeMembers();
        String eventId = newEvent("Quiz night");
        String pid = newPoll(ann, "spam", cy, "yes", "no");
        vote(ann, pid, "yes");
        vote(bob, pid, "yes");
        View list = openChat(cy, "Cy").findViewById(R.id.chatRecyclerView);
        waitFor(() -> eventRow(list, "Quiz night") != null);
        int sent = sentMessages();
        press(find(eventRow(list, "Quiz night"), R.id.notGoingButton, Button.class));
        waitFor(() -> true);
        assertEquals(sent, sentMessages());
        assertNull(responseOf(eventId, cy));
    }

    private static com.fendavel.banta.classes.messageTypes.EventMessageType parse(String type, Object body) throws Exception {
        return new com.fendavel.banta.classes.messageTypes.EventMessageType(new JSONObject().put("_id", "m1").put("group_id", "g1").put("type", type)
                .put("inserted", 1700000000).put("inserted_user_id", "u1").put("updated", 1700000000).put("body", body));
    }

    @Test
    public void parsesEventMessages() throws Exception {
        // Jobs 30, 31: the chat's event rows read created, response and deleted messages
        com.fendavel.banta.classes.messageTypes.EventMessageType created = parse("event-created",
                new JSONObject().put("event_id", "e1").put("name", "Quiz").put("start_time", 1700003600).put("location", "Hall"));
        assertEquals(com.fendavel.banta.classes.MessageType.EventCreatedMessage, created.getMessageType());
        assertEquals("Quiz", created.getFinalMessage());
        assertEquals("1700003600", created.getEndTime());
        assertEquals("e1", created.getEventId());
        assertEquals("Hall", created.getLocation());
        com.fendavel.banta.classes.messageTypes.EventMessageType going = parse("event-response",
                new JSONObject().put("event_id", "e1").put("name", "Quiz").put("response", "accept").put("user_id", "u2").toString());
        assertEquals(com.fendavel.banta.classes.MessageType.EventResponseMessage, going.getMessageType());
        assertTrue(going.getFinalMessage().endsWith(" is going to Quiz"));
        assertEquals("0", going.getStartTime());
        assertTrue(parse("event-response", new JSONObject().put("name", "Quiz").put("response", "decline")).getFinalMessage().endsWith(" is not going to Quiz"));
        assertEquals(com.fendavel.banta.classes.MessageType.EventDeletedMessage, parse("event-deleted", new JSONObject()).getMessageType());
    }
}
