/*
 * Shows a group's events in a RecyclerView, one cell per EventMessageType, with its name, its
 * start time and accept and decline buttons. Binding a cell first resets its look, then starts a
 * DatabaseHelper request for that event's responses. The reply fills the button matching the
 * current user's answer and loads up to eight responders' thumbnails with Glide. Tapping a button
 * restyles the cell at once and posts an event-response message to the event's group. The adapter
 * keeps the caller's list itself, so the owner can change its contents and then call
 * notifyDataSetChanged.
 */
package com.fendavel.banta;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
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

public class EventListViewAdapter extends RecyclerView.Adapter<EventListViewAdapter.EventViewHolder> {

    /**
     * This is the caller's own list, not a copy; getItemCount and every bind read it live, so
     * whoever changes its contents must call notifyDataSetChanged afterwards.
     */
    private ArrayList<EventMessageType> eventsArrayList = null;
    /**
     * Used for resources, for each DatabaseHelper and for Glide; when it is an Activity,
     * isValidContextForGlide checks that it is still alive before any image load.
     */
    private Context context;

    public EventListViewAdapter(ArrayList<EventMessageType> eventsArrayList, Context context) {
        this.eventsArrayList = eventsArrayList;
        this.context = context;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the cell to the parent itself.
        View cellView = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.event_list_view_cell, viewGroup, false);
        return new EventViewHolder(cellView);
    }

    @Override
    public void onBindViewHolder(final EventViewHolder eventViewHolder, final int position) {

        MyLog.e("Binding View", "View = " + position);

        // position indexes eventsArrayList and runs from 0 to getItemCount() minus one.
        final EventMessageType tempEvent = eventsArrayList.get(position);
        eventViewHolder.nameLabel.setText(tempEvent.getEventName().toString());
        // The cell is marked with the event it now shows, and a recycled cell goes back to the
        // layout's look (no answer chosen, placeholder faces) until this event's responses arrive.
        eventViewHolder.itemView.setTag(tempEvent);
        eventViewHolder.acceptButton.setBackground(context.getResources().getDrawable(R.drawable.border_box_red));
        eventViewHolder.declineButton.setBackground(context.getResources().getDrawable(R.drawable.border_box_red));
        eventViewHolder.acceptButton.setTextColor(context.getResources().getColor(R.color.bantaRed));
        eventViewHolder.declineButton.setTextColor(context.getResources().getColor(R.color.bantaRed));
        // Glide.clear cancels any load still pending on this view from an earlier bind, so an
        // image meant for another event cannot replace the placeholder later.
        for (ImageView imageView : new ImageView[]{eventViewHolder.adminImageView, eventViewHolder.user1ImageView, eventViewHolder.user2ImageView, eventViewHolder.user3ImageView,
                eventViewHolder.user4ImageView, eventViewHolder.user5ImageView, eventViewHolder.user6ImageView, eventViewHolder.user7ImageView}) {
            Glide.clear(imageView);
            imageView.setImageResource(R.drawable.profile_image_placeholder);
        }

        // The start time is a string of seconds since the epoch, and now is turned from
        // milliseconds into seconds. With start 5000 and now 4000 the buttons show; a start equal
        // to or before now hides them, so a past event cannot be answered from this list.
        if (Float.parseFloat(tempEvent.getStartTime()) > System.currentTimeMillis() / 1000L) {

            eventViewHolder.declineButton.setVisibility(View.VISIBLE);
            eventViewHolder.acceptButton.setVisibility(View.VISIBLE);

        } else {

            eventViewHolder.declineButton.setVisibility(View.GONE);
            eventViewHolder.acceptButton.setVisibility(View.GONE);

        }

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The seconds are multiplied by 1000 because Date takes milliseconds; the label reads "At
        // ", then hour and minutes with AM or PM, then " on " with day, short month and year.
        Date d = new Date((Long.parseLong(tempEvent.getStartTime()) * 1000L));
        String formattedStartDate = "At " + DateFormat.format("h:mmaa", d).toString() + " on " + DateFormat.format("d MMM yyyy", d).toString();

        eventViewHolder.dateLabel.setText(formattedStartDate);

        // The listeners capture this bind's event, position and holder; each bind sets new ones,
        // so a recycled cell does not answer for the event it showed before.
        eventViewHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                goingButtonPressed(tempEvent, position, eventViewHolder);

            }
        });

        eventViewHolder.declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                notGoingButtonPressed(tempEvent, position, eventViewHolder);

            }
        });


        // Each bind starts its own request for the event's responses. The handler below styles the
        // buttons and fills the thumbnails of the holder captured here, if it still shows this event.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {

                // The tag set during bind is compared by reference, so an equal but different
                // event object also counts as a rebound holder, and the stale reply is dropped.
                if (eventViewHolder.itemView.getTag() != tempEvent) {
                    return;
                }

                MyLog.e("User Data", returnData.toString());

                JSONObject props = null;

                try {

                    props = new JSONObject(returnData.toString());

                    // user_responses holds one object per responder with user_id and response; the
                    // order of that array decides which thumbnail slot each responder gets.
                    JSONArray responsesArray = new JSONArray(props.get("user_responses").toString());

                    MyLog.e("RESPONSE ARRAY = ", responsesArray.toString());

                    for (int i = 0; i < responsesArray.length(); i++) {
                        JSONObject response = new JSONObject(responsesArray.get(i).toString());

                        // Only the current user's own entry styles the buttons: the chosen one is
                        // filled red with white text and the other is outlined. Any response text
                        // other than "accept" counts as declined.
                        if (response.get("user_id").equals(CustomPreferences.getInstance().preferences.getString("userId", "")))

                        {
                            if (response.get("response").equals("accept")) {

                                MyLog.e("USER IS GOING!", "THANKS!");

                                eventViewHolder.declineButton.setBackground(context.getResources().getDrawable(R.drawable.border_box_red));
                                eventViewHolder.acceptButton.setBackgroundColor(context.getResources().getColor(R.color.bantaRed));
                                eventViewHolder.acceptButton.setTextColor(Color.WHITE);
                                eventViewHolder.declineButton.setTextColor(context.getResources().getColor(R.color.bantaRed));

                            } else {

                                MyLog.e("USER ISN'T GOING!", "THANKS!");

                                eventViewHolder.acceptButton.setBackground(context.getResources().getDrawable(R.drawable.border_box_red));
                                eventViewHolder.declineButton.setBackgroundColor(context.getResources().getColor(R.color.bantaRed));
                                eventViewHolder.declineButton.setTextColor(Color.WHITE);
                                eventViewHolder.acceptButton.setTextColor(context.getResources().getColor(R.color.bantaRed));

                            }
                        }

                        // Every responder, the current user included, takes a slot by index: 0
                        // goes to adminImageView and 1 to 7 go to user1ImageView through
                        // user7ImageView. From the ninth response on, no case matches and that
                        // face is not shown.
                        GroupUser tempUser = GroupHelper.getInstance().getGroupUserForId(response.get("user_id").toString());

                        // When the context is no longer valid, the return ends the whole handler,
                        // so the remaining responses are neither styled nor loaded.
                        if (isValidContextForGlide(context)) {

                            switch (i) {
                                case 0:

                                    MyLog.e("Loading image = ", "Go! = " + tempUser.getImageThumbnail());

                                    // The signature is the current time, so each load gets a new
                                    // cache key and the image is fetched again instead of reused.
                                    // dontAnimate swaps out the placeholder without a fade.
                                    Glide.with(context).load(tempUser.getImageThumbnail())
                                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                            .centerCrop()
                                            .placeholder(R.drawable.profile_image_placeholder)
                                            .dontAnimate()
                                            .into(eventViewHolder.adminImageView);


                                    break;

                                case 1:

                                    Glide.with(context).load(tempUser.getImageThumbnail())
                                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                            .centerCrop()
                                            .placeholder(R.drawable.profile_image_placeholder)
                                            .dontAnimate()
                                            .into(eventViewHolder.user1ImageView);
                                    break;

                                case 2:

                                    Glide.with(context).load(tempUser.getImageThumbnail())
                                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                            .centerCrop()
                                            .placeholder(R.drawable.profile_image_placeholder)
                                            .dontAnimate()
                                            .into(eventViewHolder.user2ImageView);
                                    break;

                                case 3:

                                    Glide.with(context).load(tempUser.getImageThumbnail())
                                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                            .centerCrop()
                                            .placeholder(R.drawable.profile_image_placeholder)
                                            .dontAnimate()
                                            .into(eventViewHolder.user3ImageView);
                                    break;

                                case 4:

                                    Glide.with(context).load(tempUser.getImageThumbnail())
                                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                            .centerCrop()
                                            .placeholder(R.drawable.profile_image_placeholder)
                                            .dontAnimate()
                                            .into(eventViewHolder.user4ImageView);
                                    break;


                                case 5:

                                    Glide.with(context).load(tempUser.getImageThumbnail())
                                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                            .centerCrop()
                                            .placeholder(R.drawable.profile_image_placeholder)
                                            .dontAnimate()
                                            .into(eventViewHolder.user5ImageView);
                                    break;

                                case 6:

                                    Glide.with(context).load(tempUser.getImageThumbnail())
                                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                            .centerCrop()
                                            .placeholder(R.drawable.profile_image_placeholder)
                                            .dontAnimate()
                                            .into(eventViewHolder.user6ImageView);
                                    break;

                                case 7:

                                    Glide.with(context).load(tempUser.getImageThumbnail())
                                            .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                            .centerCrop()
                                            .placeholder(R.drawable.profile_image_placeholder)
                                            .dontAnimate()
                                            .into(eventViewHolder.user7ImageView);
                                    break;
                            }
                        } else {

                            return;

                        }

                    }

                } catch (JSONException e) {

                    // A reply that does not parse is only logged, and the cell keeps the reset
                    // look it was given during bind.
                    MyLog.e("EXCEPTION = ", e.getLocalizedMessage());

                }

            }
        });


        // The handler is set before this call because the reply is delivered to it. The request is
        // keyed by the event's id and its group's id.
        databaseHelper.getEvent(tempEvent.getEventId(), tempEvent.getGroupId());

    }

    /**
     * Marks accept as chosen at once, before any reply, then sends an event-response message
     * answering "accept" to the event's group. The empty completion handler discards the reply, so
     * the buttons keep this look until a later bind restyles them from the server's list.
     */
    private void goingButtonPressed(EventMessageType tempEvent, int position, EventViewHolder eventViewHolder) {
        MyLog.e("Accept Pressed", "Ok");

        eventViewHolder.declineButton.setBackground(context.getResources().getDrawable(R.drawable.border_box_red));
        eventViewHolder.acceptButton.setBackgroundColor(context.getResources().getColor(R.color.bantaRed));
        eventViewHolder.acceptButton.setTextColor(Color.WHITE);
        eventViewHolder.declineButton.setTextColor(context.getResources().getColor(R.color.bantaRed));


        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {


            }
        });

        // The stored user id is set as both the answering user and the message's creator, and the
        // event id ties the answer to this event.
        EventMessageType responseEventMessage = new EventMessageType();
        responseEventMessage.setMessageType(MessageType.EventResponseMessage);
        responseEventMessage.setTypeString("event-response");
        responseEventMessage.setEventId(tempEvent.getEventId());
        responseEventMessage.setResponse("accept");
        responseEventMessage.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId", ""));
        responseEventMessage.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
        databaseHelper.createMessageForGroupId(tempEvent.getGroupId(), responseEventMessage);


    }

    /**
     * Works like goingButtonPressed with the roles swapped: it outlines accept, fills decline and
     * sends the answer "decline".
     */
    private void notGoingButtonPressed(EventMessageType tempEvent, int position, EventViewHolder eventViewHolder) {
        MyLog.e("Decline Pressed", "Ok");

        eventViewHolder.acceptButton.setBackground(context.getResources().getDrawable(R.drawable.border_box_red));
        eventViewHolder.declineButton.setBackgroundColor(context.getResources().getColor(R.color.bantaRed));
        eventViewHolder.declineButton.setTextColor(Color.WHITE);
        eventViewHolder.acceptButton.setTextColor(context.getResources().getColor(R.color.bantaRed));


        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {


            }
        });

        EventMessageType responseEventMessage = new EventMessageType();
        responseEventMessage.setMessageType(MessageType.EventResponseMessage);
        responseEventMessage.setTypeString("event-response");
        responseEventMessage.setEventId(tempEvent.getEventId());
        responseEventMessage.setResponse("decline");
        responseEventMessage.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId", ""));
        responseEventMessage.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId", ""));
        databaseHelper.createMessageForGroupId(tempEvent.getGroupId(), responseEventMessage);


    }

    @Override
    public int getItemCount() {
        return eventsArrayList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Looks up the cell's views once per inflated cell, so binds need no findViewById calls. The
     * eight ImageViews are the thumbnail slots that onBindViewHolder fills in response order.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {

        TextView dateLabel, nameLabel;
        ImageView adminImageView, user1ImageView, user2ImageView, user3ImageView, user4ImageView, user5ImageView, user6ImageView, user7ImageView;
        Button acceptButton, declineButton;


        EventViewHolder(View itemView) {
            super(itemView);

            dateLabel = (TextView) itemView.findViewById(R.id.dateLabel);
            nameLabel = (TextView) itemView.findViewById(R.id.nameLabel);

            adminImageView = (ImageView) itemView.findViewById(R.id.adminImageView);
            user1ImageView = (ImageView) itemView.findViewById(R.id.userImageView1);
            user2ImageView = (ImageView) itemView.findViewById(R.id.userImageView2);
            user3ImageView = (ImageView) itemView.findViewById(R.id.userImageView3);
            user4ImageView = (ImageView) itemView.findViewById(R.id.userImageView4);
            user5ImageView = (ImageView) itemView.findViewById(R.id.userImageView5);
            user6ImageView = (ImageView) itemView.findViewById(R.id.userImageView6);
            user7ImageView = (ImageView) itemView.findViewById(R.id.userImageView7);

            acceptButton = (Button) itemView.findViewById(R.id.acceptButton);
            declineButton = (Button) itemView.findViewById(R.id.declineButton);

        }
    }

    /**
     * Returns false for null and for an Activity that is finishing or destroyed, so no Glide load
     * starts on it; any other Context passes. It is static, so other classes can call it too.
     */
    public static boolean isValidContextForGlide(final Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }
}
