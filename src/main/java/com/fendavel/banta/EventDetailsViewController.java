/*
 * Shows one event's name, time and place, lists group members by their response, and lets the
 * current user answer going or not going. onCreate reads the event from the intent, fills the
 * header labels and starts loadEventDetails. That method fetches the event through DatabaseHelper
 * and builds the member list in its completion handler. The accept and decline buttons keep their
 * state in their view tags, where 1 marks the chosen response. loadEventDetails seeds these tags
 * from the stored response, and the two press handlers flip them before sending an event-response
 * message. Each DatabaseHelper call reports back through a CompletionHandler that is set before
 * the request is made.
 */
package com.fendavel.banta;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.classes.messageTypes.EventMessageType;
import com.fendavel.banta.utilities.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailsViewController extends AppCompatActivity {

    /**
     * Event shown on this screen; an empty EventMessageType is used when the intent carries none.
     */
    EventMessageType currentEvent;
    /**
     * Flat list handed to the adapter, mixing String section titles with GroupUser entries.
     */
    private ArrayList groupUsersArrayList = new ArrayList();
    /**
     * Last response this screen sent successfully, "accept" or "decline"; it stays empty until a
     * send succeeds.
     */
    String userEventResponse = "";
    LinearLayoutManager groupUsersLinearLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_details_view_controller);

        if(this.getIntent().hasExtra("currentEvent"))
        {
            this.currentEvent = (EventMessageType)this.getIntent().getSerializableExtra("currentEvent");
            MyLog.e("setup event", "With data");
        }else{
            this.currentEvent = new EventMessageType();
            MyLog.e("setup event", "Without data");
        }

        // The layout manager is attached now, but the adapter is only set later, when the event
        // data arrives in the callback.
        RecyclerView groupMemberRecyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        groupUsersLinearLayoutManager = new LinearLayoutManager(this);
        groupMemberRecyclerView.setLayoutManager(groupUsersLinearLayoutManager);

        loadEventDetails();

        ((TextView)findViewById(R.id.eventNameLabel)).setText(currentEvent.getEventName());

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The start time is a count of seconds, so it is multiplied by 1000 to give the
        // milliseconds Date expects. For example, "90" becomes 90000 ms.
        Date s = new Date(Long.parseLong(currentEvent.getStartTime())*1000);

        DateFormat df = new DateFormat();

        ((TextView)findViewById(R.id.eventDateLabel)).setText("At "+DateFormat.format("h:mmaa",s).toString() + " on " +DateFormat.format("d MMM yyyy", s).toString());

        ((TextView)findViewById(R.id.eventLocationLabel)).setText(currentEvent.getLocation());
    }

    private void loadEventDetails() {
        // The handler must be set before getEvent is called, because getEvent delivers its result
        // through it.
        DatabaseHelper databaseHelper = new DatabaseHelper(this);


        databaseHelper.setCompletionHandler(new CompletionHandler() {

            @Override
            public void hande(Object returnData)
            {
                MyLog.e("User Data", returnData.toString());
                try {

                    // The returned data is read as a JSON object whose user_responses array holds
                    // one object per user, each with a user_id and a response.
                    JSONObject jsonObject = new JSONObject(returnData.toString());
                    JSONArray array = new JSONArray(jsonObject.get("user_responses").toString());

                    MyLog.e("RESPONSE ARRAY = ", array.toString());

                    ArrayList goingArrayList  = new ArrayList();
                    ArrayList notGoingArrayList = new ArrayList();
                    ArrayList noResponseArrayList = new ArrayList();

                    // Used as a set of user ids. Every user already placed in a list is added as a
                    // key, so the pass over active users below can skip them.
                    JSONObject goingOrNotGoingObj = new JSONObject();

                    for(int row=0;row<array.length();row++) {

                        JSONObject eventObj = new JSONObject(array.get(row).toString());
                        // GroupHelper resolves the id to a member of the group.
                        GroupUser user = GroupHelper.getInstance().getGroupUserForId(eventObj.get("user_id").toString());

                        CustomPreferences.getInstance();

                        // The current user's own entry also sets the two buttons. The chosen one
                        // gets tag 1, a red fill and white text; the other gets tag 0, a red
                        // border and red text.
                        if(eventObj.get("user_id").equals(CustomPreferences.preferences.getString("userId","")))
                        {
                            if(eventObj.get("response").equals("accept"))
                            {
                                ((Button)findViewById(R.id.acceptButton)).setTag(1);
                                ((Button)findViewById(R.id.declineButton)).setTag(0);

                                ((Button)findViewById(R.id.declineButton)).setBackground(getResources().getDrawable(R.drawable.border_box_red));
                                ((Button)findViewById(R.id.acceptButton)).setBackgroundColor(getResources().getColor(R.color.bantaRed));
                                ((Button)findViewById(R.id.acceptButton)).setTextColor(Color.WHITE);
                                ((Button)findViewById(R.id.declineButton)).setTextColor(getResources().getColor(R.color.bantaRed));
                                goingArrayList.add(user);

                                goingOrNotGoingObj.put(user.getUserId(),true);

                            }else if(eventObj.get("response").equals("decline"))
                            {
                                MyLog.e("USER ISN'T GOING!","THANKS!");
                                ((Button)findViewById(R.id.declineButton)).setTag(1);
                                ((Button)findViewById(R.id.acceptButton)).setTag(0);

                                ((Button)findViewById(R.id.acceptButton)).setBackground(getResources().getDrawable(R.drawable.border_box_red));
                                ((Button)findViewById(R.id.declineButton)).setBackgroundColor(getResources().getColor(R.color.bantaRed));
                                ((Button)findViewById(R.id.declineButton)).setTextColor(Color.WHITE);
                                ((Button)findViewById(R.id.acceptButton)).setTextColor(getResources().getColor(R.color.bantaRed));
                                notGoingArrayList.add(user);

                                goingOrNotGoingObj.put(user.getUserId(),true);

                            }else{
                                // Any response other than accept or decline leaves both tags at 0.
                                // The user is still recorded, so the active-user pass does not add
                                // them a second time.
                                MyLog.e("not responded!","THANKS!");
                                ((Button)findViewById(R.id.acceptButton)).setTag(0);
                                ((Button)findViewById(R.id.declineButton)).setTag(0);
                                noResponseArrayList.add(user);

                                goingOrNotGoingObj.put(user.getUserId(),true);
                            }
                        }else {

                            // Other users are placed only if they answered accept or decline.
                            // Anyone else is not recorded here and is picked up below as not
                            // responded.
                            if (eventObj.get("response").equals("accept")) {
                                goingArrayList.add(user);

                                goingOrNotGoingObj.put(user.getUserId(),true);

                            } else if (eventObj.get("response").equals("decline")) {
                                MyLog.e("USER ISN'T GOING!", "THANKS!");

                                notGoingArrayList.add(user);

                                goingOrNotGoingObj.put(user.getUserId(),true);

                            } else {
                                MyLog.e("not responded!", "THANKS!");
                            }
                        }
                    }

                    // Active users with no recorded entry go under Haven't Responded. For example,
                    // responses "A accept" and "B decline" with active users A, B and C give the
                    // list Going, A, Not Going, B, Haven't Responded, C.
                    for (Object o : GroupHelper.getInstance().getActiveUsers()) {
                        GroupUser groupUser = (GroupUser) o;

                        if(!goingOrNotGoingObj.has(groupUser.getUserId()))
                        {
                            noResponseArrayList.add(groupUser);
                        }

                    }

                    // Each section title is added even when its section is empty.
                    groupUsersArrayList.add("Going");
                    groupUsersArrayList.addAll(goingArrayList);
                    groupUsersArrayList.add("Not Going");
                    groupUsersArrayList.addAll(notGoingArrayList);
                    groupUsersArrayList.add("Haven't Responded");
                    groupUsersArrayList.addAll(noResponseArrayList);

                    RecyclerView groupMemberRecyclerView = (RecyclerView) EventDetailsViewController.this.findViewById(R.id.recyclerView);
                    // The adapter is only set here, so the list stays blank until the data
                    // arrives.
                    groupMemberRecyclerView.setAdapter(new GroupUsersPreviewListViewAdapter(groupUsersArrayList, EventDetailsViewController.this));

                } catch (JSONException e) {
                    // A parse failure is only logged, and the member list and button states are
                    // left as they were.
                    MyLog.e("EXCEPTION = ", e.getLocalizedMessage());
                }
            }
        });

        databaseHelper.getEvent(currentEvent.getEventId(), currentEvent.getGroupId());
    }

    /**
     * Restyles the buttons at once so the press shows immediately, even when no response is sent.
     */
    public void goingButtonPressed(final View view) {
        MyLog.e("Accept Pressed", "Ok");
        ((Button)findViewById(R.id.declineButton)).setBackground(getResources().getDrawable(R.drawable.border_box_red));
        ((Button)findViewById(R.id.acceptButton)).setBackgroundColor(getResources().getColor(R.color.bantaRed));
        ((Button)findViewById(R.id.acceptButton)).setTextColor(Color.WHITE);
        ((Button)findViewById(R.id.declineButton)).setTextColor(getResources().getColor(R.color.bantaRed));

        // Logs the accept tag and whether it compares equal to 1.
        Log.d("ACCEPT_PRESSED",""+((Button)findViewById(R.id.acceptButton)).getTag()+" | "+(((Button)findViewById(R.id.acceptButton)).getTag()==Integer.valueOf(1)));

        // Sends only when accept is not already marked; pressing it again after a successful
        // accept changes only the styling.
        if(((Button)findViewById(R.id.acceptButton)).getTag() != Integer.valueOf(1))
        {
            ((Button)findViewById(R.id.acceptButton)).setTag(1);
            ((Button)findViewById(R.id.declineButton)).setTag(0);

            // Tags are switched before the reply arrives so another press does not resend; a
            // failed request clears the tag again. The button stays disabled until the handler runs.
            view.setEnabled(false);

            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            databaseHelper.setCompletionHandler(new CompletionHandler() {

                @Override
                public void hande(Object returnData) {
                    view.setEnabled(true);
                    // Any result other than DatabaseHelper.NETWORK_ERROR counts as sent.
                    if(returnData.toString() != DatabaseHelper.NETWORK_ERROR)
                    {
                        userEventResponse = "accept";
                    }
                    else
                    {
                        // Not stored, so a later press sends it again.
                        ((Button)findViewById(R.id.acceptButton)).setTag(0);
                    }
                }
            });

            // The response message names the event and carries the stored userId as both the
            // current user and the creator.
            EventMessageType responseEventMessage = new EventMessageType();
            responseEventMessage.setMessageType(MessageType.EventResponseMessage);
            responseEventMessage.setTypeString("event-response");
            responseEventMessage.setEventId(currentEvent.getEventId());
            responseEventMessage.setResponse("accept");
            CustomPreferences.getInstance();
            responseEventMessage.setCurrentUser(CustomPreferences.preferences.getString("userId", ""));
            CustomPreferences.getInstance();
            responseEventMessage.setCreatedUserId(CustomPreferences.preferences.getString("userId",""));

            // Sends the message to the event's group; the handler above runs with the result.
            databaseHelper.createMessageForGroupId(currentEvent.getGroupId(), responseEventMessage);
        }
    }

    /**
     * Mirrors goingButtonPressed with the two buttons' roles swapped and the response "decline".
     */
    public void notGoingButtonPressed(final View view) {
        MyLog.e("Decline Pressed", "Ok");
        ((Button)findViewById(R.id.acceptButton)).setBackground(getResources().getDrawable(R.drawable.border_box_red));
        ((Button)findViewById(R.id.declineButton)).setBackgroundColor(getResources().getColor(R.color.bantaRed));
        ((Button)findViewById(R.id.declineButton)).setTextColor(Color.WHITE);
        ((Button)findViewById(R.id.acceptButton)).setTextColor(getResources().getColor(R.color.bantaRed));

        // Sends only when decline is not already marked, so repeated presses after a successful
        // decline do not send again.
        if(((Button)findViewById(R.id.declineButton)).getTag() != Integer.valueOf(1))
        {
            ((Button)findViewById(R.id.acceptButton)).setTag(0);
            ((Button)findViewById(R.id.declineButton)).setTag(1);

            // Stays disabled until the handler runs, so a double tap cannot send two decline
            // messages.
            view.setEnabled(false);

            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            databaseHelper.setCompletionHandler(new CompletionHandler() {

                @Override
                public void hande(Object returnData) {
                    view.setEnabled(true);
                    if(returnData.toString() != DatabaseHelper.NETWORK_ERROR)
                    {
                        userEventResponse = "decline";
                    }
                    else
                    {
                        // Not stored, so a later press sends it again.
                        ((Button)findViewById(R.id.declineButton)).setTag(0);
                    }
                }
            });

            EventMessageType responseEventMessage = new EventMessageType();
            responseEventMessage.setMessageType(MessageType.EventResponseMessage);
            responseEventMessage.setTypeString("event-response");
            responseEventMessage.setEventId(currentEvent.getEventId());
            responseEventMessage.setResponse("decline");
            CustomPreferences.getInstance();
            responseEventMessage.setCurrentUser(CustomPreferences.preferences.getString("userId", ""));
            CustomPreferences.getInstance();
            responseEventMessage.setCreatedUserId(CustomPreferences.preferences.getString("userId",""));

            databaseHelper.createMessageForGroupId(currentEvent.getGroupId(), responseEventMessage);
        }

    }

    /**
     * Closes the screen without further requests.
     */
    public void backButtonPressed(View view) {
        finish();
    }
}
