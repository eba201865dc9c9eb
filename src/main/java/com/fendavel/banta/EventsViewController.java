/*
 * Lists a group's events on two tabs, upcoming and previous. The group comes from the launching
 * Intent. Each onResume fetches the group's event-created messages and splits them into two lists
 * by comparing start time with now. It then copies the shown tab's list into eventsArrayList and
 * hands that list to a new EventListViewAdapter. The tab buttons refill that same list in place
 * and notify the adapter, and tapping a row opens the event's details only on the upcoming tab.
 */
package com.fendavel.banta;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.messageTypes.EventMessageType;
import com.fendavel.banta.utilities.MyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsViewController extends AppCompatActivity {

    /**
     * When there is no currentGroup extra, an empty GroupChat is used and its id is sent with the
     * events request.
     */
    private GroupChat currentGroup;

    /**
     * The first two lists hold every loaded event of each kind. eventsArrayList holds a copy of
     * the shown tab's list and is the one list shared with the adapter, so it is only cleared and
     * refilled, never replaced.
     */
    private ArrayList previousEventsArrayList = new ArrayList(), upcomingEventsArrayList = new ArrayList();
    private ArrayList eventsArrayList = new ArrayList();
    LinearLayoutManager linearLayoutManager;

    /**
     * True means the upcoming tab is shown. It starts true in onCreate, is changed by the tab
     * buttons, and is read when a load finishes and when a row is tapped.
     */
    private boolean viewingUpcomingEvents;

    private EventMessageType currentEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewingUpcomingEvents = true;
        setContentView(R.layout.events_view_controller);

        if (getIntent().hasExtra("currentGroup")) {

            this.currentGroup = (GroupChat) getIntent().getSerializableExtra("currentGroup");

        } else {

            this.currentGroup = new GroupChat();

        }

        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(linearLayoutManager);


        setRecyclerViewItemTouchListener();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here refreshes the list each time the screen comes back, for example after an
        // event has been created.
        loadEventsData();

    }

    private void loadEventsData() {

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {

                MyLog.e("Asset Data", returnData.toString());

                JSONObject props = null;

                try {

                    props = new JSONObject(returnData.toString());

                    JSONArray propsArray = new JSONArray(props.get("models").toString());

                    // The lists are cleared and rebuilt only when at least one event comes back;
                    // with an empty models array they keep their earlier contents.
                    if (propsArray.length() > 0) {

                        upcomingEventsArrayList.clear();
                        previousEventsArrayList.clear();
                        eventsArrayList.clear();

                        for (int i = 0; i < propsArray.length(); i++) {

                            EventMessageType tempEvent = new EventMessageType(new JSONObject(propsArray.get(i).toString()));

                            // Both values are in seconds: with start 5000 and now 4000 the event
                            // is upcoming, and a start equal to now counts as previous.
                            if (Float.parseFloat(tempEvent.getStartTime()) > System.currentTimeMillis() / 1000L) {

                                upcomingEventsArrayList.add(tempEvent);

                            } else {

                                previousEventsArrayList.add(tempEvent);

                            }

                        }

                    }

                    // The reload keeps the tab that is shown.
                    eventsArrayList.addAll(viewingUpcomingEvents ? upcomingEventsArrayList : previousEventsArrayList);

                    RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerView);
                    // A new adapter is made on each load, bound to the shared eventsArrayList.
                    rv.setAdapter(new EventListViewAdapter(eventsArrayList, EventsViewController.this));

                } catch (JSONException e) {

                    MyLog.e("EXCEPTION = ", e.getLocalizedMessage());

                }

            }
        });

        // Asks for this group's messages of type event-created; the handler above reads the
        // reply's models array.
        databaseHelper.getMessages(currentGroup.getGroupId(), "", "0", "100", "event-created");


    }

    private void setRecyclerViewItemTouchListener() {

        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerView);


        rv.addOnItemTouchListener(new RecyclerItemClickListener(this, rv, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                MyLog.e("Touched Group User", "AT Position" + position);

                // position indexes the shared list, whose contents match the shown tab.
                currentEvent = (EventMessageType) eventsArrayList.get(position);

                eventDetailsbuttonPressed();


            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
    }

    public void backButtonPressed(View view) {

        finish();

    }

    public void createEventButtonPressed(View view) {

        Intent myIntent = new Intent(EventsViewController.this, CreateEventViewController.class);
        myIntent.putExtra("currentGroup", this.currentGroup);
        startActivity(myIntent);

    }

    /**
     * A tap on the previous tab still sets currentEvent, but nothing opens.
     */
    public void eventDetailsbuttonPressed() {

        if (viewingUpcomingEvents) {

            Intent myIntent = new Intent(EventsViewController.this, EventDetailsViewController.class);
            myIntent.putExtra("currentGroup", this.currentGroup);
            myIntent.putExtra("currentEvent", this.currentEvent);
            startActivity(myIntent);

        }
    }


    /**
     * Highlights the upcoming button, greys the other one, and swaps the shared list's contents to
     * the upcoming events.
     */
    public void upcomingButtonPressed(View view) {
        this.viewingUpcomingEvents = true;

        Button upcomingButton = (Button) findViewById(R.id.upcomingButton);
        upcomingButton.setTextColor(Color.WHITE);
        upcomingButton.setBackgroundColor(getResources().getColor(R.color.bantaRed));

        Button previousButton = (Button) findViewById(R.id.previousButton);
        previousButton.setTextColor(Color.WHITE);
        previousButton.setBackgroundColor(getResources().getColor(R.color.lightGray));

        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerView);

        eventsArrayList.clear();
        eventsArrayList.addAll(upcomingEventsArrayList);
        // No adapter is set until the events have loaded.
        if (rv.getAdapter() != null) rv.getAdapter().notifyDataSetChanged();

    }

    public void previousButtonPressed(View view) {

        this.viewingUpcomingEvents = false;

        Button previousButton = (Button) findViewById(R.id.previousButton);
        Button upcomingButton = (Button) findViewById(R.id.upcomingButton);

        previousButton.setTextColor(Color.WHITE);
        previousButton.setBackgroundColor(getResources().getColor(R.color.bantaRed));
        upcomingButton.setTextColor(Color.WHITE);
        upcomingButton.setBackgroundColor(getResources().getColor(R.color.lightGray));

        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerView);

        eventsArrayList.clear();
        eventsArrayList.addAll(previousEventsArrayList);
        if (rv.getAdapter() != null) rv.getAdapter().notifyDataSetChanged();

    }
}
