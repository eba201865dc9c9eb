/*
 * Shows a group chat's messages in a RecyclerView, using a different row layout for each kind of
 * message. getItemViewType turns each message into an integer code from its MessageType. For text
 * it also looks at whether the entries on either side are text from the same sender, and for text,
 * image, video and giphy rows at whether the current user sent the message. onCreateViewHolder
 * inflates the layout for that code, and onBindViewHolder casts the holder back and fills it. A
 * reaction tap changes the message's count and voter list in memory, redraws the row, sends a vote
 * through DatabaseHelper and copies the stored counts back once the server answers; event rows
 * load and post going or not-going answers, randomiser rows spin a carousel once before showing a
 * fixed strip of seven faces, and refreshItem moves a sent message from its temporary id to the
 * server's. The message list is the caller's own object, so both sides see every change, and the
 * host context must implement GroupChatInterface.
 */
package com.fendavel.banta.ui.groupChatScreen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.fendavel.banta.CompletionHandler;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.R;
import com.fendavel.banta.VoteResultListViewAdapter;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.classes.messageTypes.AdminImageChangeMessageType;
import com.fendavel.banta.classes.messageTypes.AdminTextChangeMessageType;
import com.fendavel.banta.classes.messageTypes.EventMessageType;
import com.fendavel.banta.classes.messageTypes.GiphyMessageType;
import com.fendavel.banta.classes.messageTypes.ImageMessageType;
import com.fendavel.banta.classes.messageTypes.NotificationMessageType;
import com.fendavel.banta.classes.messageTypes.RandomiserMessageType;
import com.fendavel.banta.classes.messageTypes.ScreenShotTakenMessageType;
import com.fendavel.banta.classes.messageTypes.TextMessageType;
import com.fendavel.banta.classes.messageTypes.TimeStampMessageType;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.classes.messageTypes.VoteMessageType;
import com.fendavel.banta.model.eventbus.OnMessageSendCompleted;
import com.fendavel.banta.network.ApiClientRetrofit;
import com.fendavel.banta.network.ApiInterface;
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.ui.randomiser.RandomiserAdapter;
import com.fendavel.banta.ui.reacted_user.ViewLikedMessagesDialog;
import com.fendavel.banta.utilities.MyLog;
import com.fendavel.banta.utilities.randomiser.CarouselLayoutManager;
import com.fendavel.banta.utilities.randomiser.CarouselZoomPostLayoutListener;
import com.fendavel.banta.utilities.randomiser.CenterScrollListener;
import com.fendavel.banta.utilities.randomiser.RecyclerViewTouchDisable;
import com.fendavel.banta.utilities.randomiser.Utilities;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Adapter whose rows are the ChatMessage entries of a list it holds but does not own. Every
 * position it receives indexes that list, so for each MessageType the code from getItemViewType
 * and the holder cast in onBindViewHolder must stay paired.
 */
public class GroupChatMessageListViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Held by reference from the constructor, not copied. The caller's insertions and this
     * adapter's edits to vote counts, statuses and message ids therefore all land in one list, and
     * positions seen by listeners refer to it.
     */
    private ArrayList<ChatMessage> groupMessagesArrayList = null;
    /**
     * Host context used for Glide loads, resources, toasts, the voters dialog, DatabaseHelper and
     * DatabaseManager instances and the media-scanner broadcast; the row layouts themselves are
     * inflated from the parent view's context.
     */
    private Context context;
    /**
     * The host context, cast in the constructor. Its onImageLoaded receives a row's bind-time
     * position once an image row's picture or a video row's thumbnail is ready; giphy rows never
     * call it.
     */
    GroupChatInterface groupChatInterface;

    /**
     * Assigned only when the host's simple class name is GroupChatViewController. A press on an
     * image, video or giphy background sends true, while the download button and the image and
     * giphy reaction and count presses, as well as the video count press, send false.
     */
    GroupChatInterfaceForDisableTouchEvent disableTouchEvent;

    ApiInterface apiInterface;
    /**
     * Local database, asked for the current user's status in a message's group; a status of
     * "blocked" turns reaction taps and event answer taps into no-ops.
     */
    DatabaseManager databaseManager;
    /**
     * Read once when the adapter is built, from preference key "userId" with an empty default.
     * Touch handlers compare against this copy, while the display code and the vote request read
     * the preference again each time.
     */
    String currentUserId;

    /**
     * Changed only through setUsers. Vote rows show its size plus one as the number of people who
     * could vote, and the randomiser branch logs its size and contents.
     */
    ArrayList<GroupUser> users = new ArrayList<>();


    /**
     * The cast throws ClassCastException unless the context implements GroupChatInterface, so the
     * adapter must be created with a host that does.
     */
    public GroupChatMessageListViewAdapter(ArrayList<ChatMessage> groupMessages, Context context) {


        this.groupChatInterface = ((GroupChatInterface) context);

        this.groupMessagesArrayList = groupMessages;
          this.context = context;

          this.apiInterface = ApiClientRetrofit.getClient().create(ApiInterface.class);

          this.databaseManager = new DatabaseManager(context);

          // getInstance is called before the static preferences field is read; the id then
          // defaults to an empty string when no "userId" entry exists, and an empty id matches no
          // sender.
          CustomPreferences.getInstance();
          currentUserId = CustomPreferences.preferences.getString("userId","");

          // The match is on the exact simple name of the runtime class, so a host of any other
          // class, a subclass included, leaves disableTouchEvent null.
          if(context.getClass().getSimpleName().equals("GroupChatViewController")){

              this.disableTouchEvent = (GroupChatInterfaceForDisableTouchEvent)context;
          }

    }

    /**
     * Builds the holder for a code returned by getItemViewType. Several codes share one holder
     * class and differ only in layout, such as the eleven codes that give a TextMessageViewHolder,
     * so the bind step can fill them the same way.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

        MyLog.e("CREATE VIEW HOLDER", "OKOK for type = " + viewType);

        // Each case must give the holder class that onBindViewHolder casts to for the same
        // MessageType. Code 10, a decided poll, yields a VoteMessageViewHolder because that is
        // what the decided-poll branch casts to.
        switch (viewType){

            // getItemViewType returns 0 for any MessageType it has no branch for, so this
            // notification cell is also the fallback for unknown types, and the bind's final else
            // branch casts to its holder.
            case 0:
                //Notification

                View v0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_message_list_view_cell, parent, false);
                holder = new NotificationMessageViewHolder(v0);
                break;

            case 1:
                //Default

                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_chat_message_list_view_cell, parent, false);
                holder = new TextMessageViewHolder(v1);
                break;

            case 2:
                //Image

                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_chat_message_list_view_cell, parent, false);
                holder = new ImageMessageViewHolder(v2);
                break;


            case 3:
                //Giphy

                View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.giphy_chat_message_list_view_cell, parent, false);
                holder = new GiphyMessageViewHolder(v3);
                break;

            case 4:
                //Randomiser

                View v4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.randomiser_layout_item, parent, false);
                holder = new RadomiserViewHolder(v4);
                break;


            case 5:
                //Screenshot

                View v5 = LayoutInflater.from(parent.getContext()).inflate(R.layout.screenshot_taken_chat_message_list_view_cell, parent, false);
                holder = new ScreenshotTakenMessageViewHolder(v5);
                break;

            // Joins, forfeits and created polls reuse the screenshot cell and holder. The bind
            // then puts a bordered circular avatar for joins and forfeits, or the poll icon for
            // polls, into the icon view instead of the screenshot icon.
            case 6:
                //Chat Join

                View v6 = LayoutInflater.from(parent.getContext()).inflate(R.layout.screenshot_taken_chat_message_list_view_cell, parent, false);
                holder = new ScreenshotTakenMessageViewHolder(v6);
                break;

            case 7:
                //Chat Forfeit

                View v7 = LayoutInflater.from(parent.getContext()).inflate(R.layout.screenshot_taken_chat_message_list_view_cell, parent, false);
                holder = new ScreenshotTakenMessageViewHolder(v7);
                break;

            // Rejoins get a plain text cell, but the bind has no code for them, so the row keeps
            // whatever the layout, or an earlier bind of a recycled holder, left in it.
            case 8:
                //Chat Rejoin

                View v8 = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_chat_message_list_view_cell, parent, false);
                holder = new TextMessageViewHolder(v8);
                break;


            case 9:
                //Poll Created

                View v9 = LayoutInflater.from(parent.getContext()).inflate(R.layout.screenshot_taken_chat_message_list_view_cell, parent, false);
                holder = new ScreenshotTakenMessageViewHolder(v9);
                break;


            case 10:
                //Poll Decided

                View v10 = LayoutInflater.from(parent.getContext()).inflate(R.layout.vote_chat_message_list_view_cell, parent, false);
                holder = new VoteMessageViewHolder(v10);
                break;


            case 11:
                //Event Created

                View v11 = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_chat_message_list_view_cell, parent, false);
                holder = new EventMessageViewHolder(v11);
                break;


            // Updated events use the text cell and deleted events the event cell; the bind sets
            // nothing for either, so both show layout or recycled content.
            case 12:
                //Event Updated

                View v12 = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_chat_message_list_view_cell, parent, false);
                holder = new TextMessageViewHolder(v12);
                break;


            case 13:
                //Event Deleted

                View v13 = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_chat_message_list_view_cell, parent, false);
                holder = new EventMessageViewHolder(v13);
                break;

            // Event responses share the created-event cell, and the bind hides both answer buttons
            // for them with GONE.
            case 14:
                //Event Responded

                View v14 = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_chat_message_list_view_cell, parent, false);
                holder = new EventMessageViewHolder(v14);
                break;

            case 15:
                //User Nickname Changed

                View v15 = LayoutInflater.from(parent.getContext()).inflate(R.layout.admin_text_change_notification_chat_message_list_view_cell, parent, false);
                holder = new AdminTextChangeNotificationMessageViewHolder(v15);
                break;

            case 16:
                //User Image Changed

                View v16 = LayoutInflater.from(parent.getContext()).inflate(R.layout.admin_image_change_notification_chat_message_list_view_cell, parent, false);
                holder = new AdminImageChangeNotificationMessageViewHolder(v16);
                break;

            case 17:
                //Group Name Changed

                View v17 = LayoutInflater.from(parent.getContext()).inflate(R.layout.admin_text_change_notification_chat_message_list_view_cell, parent, false);
                holder = new AdminTextChangeNotificationMessageViewHolder(v17);
                break;

            case 18:
                //Group Image Changed

                View v18 = LayoutInflater.from(parent.getContext()).inflate(R.layout.admin_image_change_notification_chat_message_list_view_cell, parent, false);
                holder = new AdminImageChangeNotificationMessageViewHolder(v18);
                break;

            // Admin changes reuse the text holder; the bind fills only its name label with the new
            // admin's name.
            case 19:
                //Group Admin Changed

                View v19 = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_chat_message_list_view_cell, parent, false);
                holder = new TextMessageViewHolder(v19);
                break;

            case 20:
                //Group Message Vote

                View v20 = LayoutInflater.from(parent.getContext()).inflate(R.layout.vote_chat_message_list_view_cell, parent, false);
                holder = new VoteMessageViewHolder(v20);
                break;

            // Code 44 is a randomiser whose spin has finished, shown as seven fixed faces. Code 4
            // above is the carousel used while the message is still marked animated.
            case 44:
                //Randomiser Not Animated

                View v44 = LayoutInflater.from(parent.getContext()).inflate(R.layout.randomiser_chat_message_list_view_cell, parent, false);
                holder = new RandomiserMessageViewHolder(v44);
                break;


            // Codes in the hundreds are messages from the current user and codes in the thousands
            // text from others; 111, 121 and 131 and their 1001, 2001 and 3001 counterparts select
            // top, bottom and middle cells for runs of text from one sender.
            case 101:
                //Text Message From Current User

                View v101 = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_chat_message_current_user_list_view_cell, parent, false);
                holder = new TextMessageViewHolder(v101);
                break;

            case 102:
                //Image Message From Current User

                View v102 = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_chat_message_current_user_list_view_cell, parent, false);
                holder = new ImageMessageViewHolder(v102);
                break;

            case 103:
                //Giphy Message From Current User

                View v103 = LayoutInflater.from(parent.getContext()).inflate(R.layout.giphy_chat_message_current_user_list_view_cell, parent, false);
                holder = new GiphyMessageViewHolder(v103);
                break;

            case 111:
                //Message From Current User Top

                View v111 = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_chat_message_current_user_top_list_view_cell, parent, false);
                holder = new TextMessageViewHolder(v111);
                break;

            case 121:
                //Message From Current User Bottom

                View v121 = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_chat_message_current_user_bottom_list_view_cell, parent, false);
                holder = new TextMessageViewHolder(v121);
                break;

            case 131:
                //Message From Current User Middle

                View v131 = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_chat_message_current_user_middle_list_view_cell, parent, false);
                holder = new TextMessageViewHolder(v131);
                break;

            case 1001:
                //Text Message Top

                View v1001 = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_chat_message_top_list_view_cell, parent, false);
                holder = new TextMessageViewHolder(v1001);
                break;

            case 2001:
                //Text Message Bottom

                View v2001 = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_chat_message_bottom_list_view_cell, parent, false);
                holder = new TextMessageViewHolder(v2001);
                break;

            case 3001:
                //Text Message Middle

                View v3001 = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_chat_message_middle_list_view_cell, parent, false);
                holder = new TextMessageViewHolder(v3001);
                break;

            case 2101:
                //Video Message From Current User

                View v2101 = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_chat_message_current_user_list_view_cell, parent, false);
                holder = new VideoMessageViewHolder(v2101);
                break;

            case 2102:
                //Video Message

                View v2102 = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_chat_message_list_view_cell, parent, false);
                holder = new VideoMessageViewHolder(v2102);
                break;

            case 2103:
                //Timestamp

                View v2103 = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_timestamp, parent, false);
                holder = new TimeStampMessageViewHolder(v2103);
                break;


        }

        // A code without a case returns null here; every code that getItemViewType can return has
        // a case above.
        return holder;
    }

    /**
     * Fills the holder for one row. The cast in each branch must match the class
     * onCreateViewHolder built for the same position's code, so a change to either method needs
     * the other. Listeners are set again on each bind and capture this bind's message object and
     * position.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder groupViewHolder, int position) {

        MyLog.e("Binding View", "View = " + position);

        // The typed locals each branch reads from the same list index are this same object, so
        // reaction handlers that edit tempChatMessage also change the typed message the row was
        // drawn from.
        final ChatMessage tempChatMessage = groupMessagesArrayList.get(position);
        // Branches test the type in turn: timestamp rows show the text TimeStampMessageType
        // formats from the created date, and any type not named falls to the notification branch
        // at the end.
        MessageType messageType = tempChatMessage.getMessageType();

        MyLog.e("CRASH FOR ID = ", "ID = " + tempChatMessage.getMessageId());
        MyLog.e("Setting Up Type", "OK OK = " + messageType.toString());

        //Case for specific type of message.

        if(messageType == MessageType.TimestampMessage){

            //Timestamp

            TimeStampMessageType timeStampMessageType = new TimeStampMessageType(tempChatMessage.getCreatedDate());

            ((TimeStampMessageViewHolder)groupViewHolder).tvTimeStamp.setText(timeStampMessageType.getFormattedTime());

        } else if(messageType == MessageType.TextMessage){

            //Text Message

            final TextMessageType tempTextMessage = (TextMessageType) groupMessagesArrayList.get(position);

            // A non-empty colour is parsed with a "#" put in front, so a stored "FF8800" becomes
            // "#FF8800"; an empty one leaves the name label's colour as it was.
            if(!(GroupHelper.getInstance().getGroupUserForId(tempTextMessage.getCreatedUserId()).getUserColor()).equals("")){
                ((TextMessageViewHolder)groupViewHolder).nameLabel.setTextColor(Color.parseColor("#" + GroupHelper.getInstance().getGroupUserForId(tempTextMessage.getCreatedUserId()).getUserColor()));
            }

            // Text rows treat status 0 as unsent and every other value as sent, whereas image and
            // giphy rows show the tick only for status 1.
            if(tempTextMessage.getMessageStatus() == 0){
                //Message isn't sent.

                ((TextMessageViewHolder)groupViewHolder).ivStatus.setImageResource(R.drawable.unsent_file);

            } else {
                //Message sent.

                ((TextMessageViewHolder)groupViewHolder).ivStatus.setImageResource(R.drawable.tick_circle);
            }


            ((TextMessageViewHolder)groupViewHolder).nameLabel.setText(GroupHelper.getInstance().getGroupUserForId(tempTextMessage.getCreatedUserId()).getName());
            ((TextMessageViewHolder)groupViewHolder).descriptionLabel.setText(tempTextMessage.getFinalMessage());

            ((TextMessageViewHolder)groupViewHolder).reactButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // The handler acts on ACTION_DOWN only and returns false, so the press is not
                    // consumed and the button's own touch handling still runs.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {

                        MyLog.e("ACTION UP!" , "ACTION UP UP!" + motionEvent.getAction());

                        // A tap on one's own message does nothing; the sender is compared with the
                        // id captured when the adapter was built.
                        if(!tempTextMessage.getCreatedUserId().equals(currentUserId)){

                            //User is blocked

                            if(databaseManager.getUserStatusInAGroup(tempTextMessage.getGroupId(), currentUserId).equals("blocked")){

                                //DO NOTHING

                            } else {

                                // Scans the voter ids for the current user. Each entry is cast to
                                // String, so a voter list holding other objects throws
                                // ClassCastException.
                                boolean removingVote = false;
                                for (Object vote : tempChatMessage.getUsersVoted()) {
                                    if(((String) vote).equals(CustomPreferences.getInstance().preferences.getString("userId",""))){
                                        removingVote = true;
                                    }
                                }

                                // The tap toggles the reaction: a count of "2" with the user
                                // already listed becomes "1" and the id is removed, otherwise it
                                // becomes "3" and the id is added. The count is kept as a string,
                                // so a non-numeric value makes parseInt throw
                                // NumberFormatException.
                                if(removingVote){
                                    //User is removing his/her vote since already voted

                                    tempChatMessage.setUpVotes(""+(Integer.parseInt(tempChatMessage.getUpVotes()) - 1));
                                    // remove(Object) drops only the first equal id, so an id
                                    // listed twice leaves one entry behind.
                                    tempChatMessage.getUsersVoted().remove(CustomPreferences.getInstance().preferences.getString("userId",""));


                                } else {
                                    //User is adding a new vote

                                    tempChatMessage.setUpVotes(""+(Integer.parseInt(tempChatMessage.getUpVotes()) + 1));
                                    tempChatMessage.getUsersVoted().add(CustomPreferences.getInstance().preferences.getString("userId",""));


                                }

                                // The outer check already excluded the user's own messages, so
                                // with an unchanged stored id it is the else branch that runs;
                                // this redraw repeats the rules used at bind time.
                                if(tempChatMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                                    //Current User

                                    if(tempChatMessage.getUpVotes().equals("0")){
                                        ((TextMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                                        ((TextMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.GONE);
                                        ((TextMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                                    } else {
                                        ((TextMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                                        ((TextMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                                        ((TextMessageViewHolder)groupViewHolder).reactionCountLabel.setText(tempChatMessage.getUpVotes());
                                        ((TextMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                                    }
                                } else {
                                    // On someone else's message the button stays visible even at
                                    // zero, so the user can still react; the count label appears
                                    // only once there is at least one vote.
                                    if(tempChatMessage.getUpVotes().equals("0")){
                                        ((TextMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                                        ((TextMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                                        ((TextMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                                    } else {
                                        ((TextMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                                        ((TextMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                                        ((TextMessageViewHolder)groupViewHolder).reactionCountLabel.setText(tempChatMessage.getUpVotes());

                                        // The filled icon shows that the current user is among the
                                        // voters after the toggle; otherwise the plain icon is
                                        // drawn.
                                        if(tempChatMessage.getUsersVoted().contains(CustomPreferences.getInstance().preferences.getString("userId",""))){

                                            ((TextMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_recorded_icon));

                                        } else {

                                            ((TextMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));

                                        }
                                    }
                                }
                                // The row is already redrawn locally before the request. The vote
                                // goes out for the bind-time position, and the button stays
                                // disabled until the server round trip ends.
                                reactButtonPressedForMessageNumber(position, ((TextMessageViewHolder)groupViewHolder).reactButton);
                            }
                        }
                    }

                    return false;
                }
            });

            ((TextMessageViewHolder)groupViewHolder).reactionCountLabel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // A press on the count opens the dialog of people who reacted, built from the
                    // message's voter list.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {

                        MyLog.e("ACTION UP!" , "ACTION UP UP!" + motionEvent.getAction());

                        // showReactedUsers removes an "up" entry from the list it is given before
                        // building the dialog.
                        showReactedUsers(tempChatMessage.getUsersVoted());

                    }

                    return false;
                }
            });

            // Reaction state at bind time. On one's own message both the count and the button hide
            // at zero votes, and the plain icon is always used because taps on one's own message
            // are ignored.
            if(tempTextMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                //Current User

                if(tempTextMessage.getUpVotes().equals("0")){
                    ((TextMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                    ((TextMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.GONE);
                    ((TextMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                } else {
                    ((TextMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                    ((TextMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                    ((TextMessageViewHolder)groupViewHolder).reactionCountLabel.setText(tempTextMessage.getUpVotes());
                    ((TextMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                }
            } else {
                // On others' messages the button always shows, the count only when non-zero, and
                // the filled icon only when the current user's id is among the voters.
                if(tempTextMessage.getUpVotes().equals("0")){
                    ((TextMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                    ((TextMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                    ((TextMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                } else {
                    ((TextMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                    ((TextMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                    ((TextMessageViewHolder)groupViewHolder).reactionCountLabel.setText(tempTextMessage.getUpVotes());
                    if(tempChatMessage.getUsersVoted().contains(CustomPreferences.getInstance().preferences.getString("userId",""))){
                        ((TextMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_recorded_icon));
                    } else {
                        ((TextMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                    }
                }
            }

        } else if(messageType == MessageType.ImageMessage){

            //Image Message

            final ImageMessageType imageMessage = (ImageMessageType) groupMessagesArrayList.get(position);

            ((ImageMessageViewHolder)groupViewHolder).nameLabel.setText(GroupHelper.getInstance().getGroupUserForId(imageMessage.getCreatedUserId()).getName());
            ((ImageMessageViewHolder)groupViewHolder).nameLabel.setTextColor(Color.parseColor("#" + GroupHelper.getInstance().getGroupUserForId(imageMessage.getCreatedUserId()).getUserColor()));


            // Only status 1 shows the tick; every other status shows the unsent icon.
            if(imageMessage.getMessageStatus() == 1){
                //Message Sent

                ((ImageMessageViewHolder)groupViewHolder).ivStatus.setImageResource(R.drawable.tick_circle);
            } else {
               //Message Unsent

                ((ImageMessageViewHolder)groupViewHolder).ivStatus.setImageResource(R.drawable.unsent_file);
            }

            // The picture is center-cropped without a fade. Both listener callbacks return false,
            // so Glide still puts the image, or its own error handling, into the view.
            Glide.with(context)
                    .load(imageMessage.getImageUrl())
                    .dontAnimate()
                    .centerCrop()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override

                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return  false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Tells the host which row finished loading, using the position
                            // captured when this row was bound.
                            groupChatInterface.onImageLoaded(position);
                            return false;
                        }
                    }).into(((ImageMessageViewHolder)groupViewHolder).imageView);

            ((ImageMessageViewHolder)groupViewHolder).backgroundView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press on the picture's background sends true to the host's touch switch;
                    // the download and reaction handlers below send false.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        disableTouchEvent.disableTouchEvent(true);
                    }
                    return false;
                }
            });

            ((ImageMessageViewHolder)groupViewHolder).btnDownload.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                       // The file goes to the shared DCIM directory under a name built from the
                       // current time in milliseconds, so two saves in the same millisecond would
                       // share one name.
                       final String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
                       final String fileName = "BANTA_IMG_"+new Date().getTime()+".jpg";

                        MyLog.e("ImageDownloadProgress", "STARTED");

                        // When Utilities.hasPermissions reports false, no download starts and
                        // nothing is requested here, but the host's touch switch is still reset
                        // below.
                        if(Utilities.hasPermissions(context,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            // AndroidNetworking writes the image URL straight to that directory
                            // and name, tagged with the file name and at medium priority.
                            AndroidNetworking.download(imageMessage.getImageUrl(),
                                    filePath,
                                    fileName)
                                    .setTag(fileName)
                                    .setPriority(Priority.MEDIUM)
                                    .build()
                                    .setDownloadProgressListener(new DownloadProgressListener() {
                                        @Override
                                        public void onProgress(long bytesDownloaded, long totalBytes) {
                                            // Every progress callback asks the media scanner to
                                            // index the target path, so the scan is requested
                                            // repeatedly while bytes arrive.
                                            addPicToGallery(filePath + File.separator + fileName, context);
                                            MyLog.e("ImageDownloadProgress", bytesDownloaded + "/" + totalBytes);
                                        }
                                    })
                                    .startDownload(new DownloadListener() {
                                        @Override
                                        public void onDownloadComplete() {
                                             // Success shows a short toast; a download error is
                                             // only logged.
                                             Toast.makeText(context, "Image Saved", Toast.LENGTH_SHORT).show();
                                            MyLog.e("ImageDownloadProgress", "DONE");
                                        }

                                        @Override
                                        public void onError(ANError error) {
                                            MyLog.e("ImageDownloadProgress", error.getMessage());
                                        }
                                    });
                        }
                    // Runs as soon as the download has been started, not when it ends, and also
                    // when the permission check failed.
                    disableTouchEvent.disableTouchEvent(false);

                    }

                    return false;

                }
            });


            ((ImageMessageViewHolder)groupViewHolder).reactButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // Same toggle and redraw as for text rows; in addition the host's touch switch
                    // is reset to false after every press, whether or not a vote was made.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {

                        MyLog.e("ACTION UP!" , "ACTION UP UP!" + motionEvent.getAction());

                        if(!imageMessage.getCreatedUserId().equals(currentUserId)){

                            //User is blocked

                            if(databaseManager.getUserStatusInAGroup(imageMessage.getGroupId(), currentUserId).equals("blocked")){

                                //DO NOTHING

                            } else {

                                boolean removingVote = false;
                                for (Object vote : tempChatMessage.getUsersVoted()) {
                                    if(((String) vote).equals(CustomPreferences.getInstance().preferences.getString("userId",""))){
                                        removingVote = true;
                                    }
                                }

                                if(removingVote){
                                    //User is removing his/her vote since already voted

                                    tempChatMessage.setUpVotes(""+(Integer.parseInt(tempChatMessage.getUpVotes()) - 1));
                                    tempChatMessage.getUsersVoted().remove(CustomPreferences.getInstance().preferences.getString("userId",""));


                                } else {
                                    //User is adding a new vote

                                    tempChatMessage.setUpVotes(""+(Integer.parseInt(tempChatMessage.getUpVotes()) + 1));
                                    tempChatMessage.getUsersVoted().add(CustomPreferences.getInstance().preferences.getString("userId",""));


                                }

                                if(tempChatMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                                    //Current User

                                    if(tempChatMessage.getUpVotes().equals("0")){
                                        ((ImageMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                                        ((ImageMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.GONE);
                                        ((ImageMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                                    } else {
                                        ((ImageMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                                        ((ImageMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                                        ((ImageMessageViewHolder)groupViewHolder).reactionCountLabel.setText(tempChatMessage.getUpVotes());
                                        ((ImageMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                                    }
                                } else {
                                    if(tempChatMessage.getUpVotes().equals("0")){
                                        ((ImageMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                                        ((ImageMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                                        ((ImageMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                                    } else {
                                        ((ImageMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                                        ((ImageMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                                        ((ImageMessageViewHolder)groupViewHolder).reactionCountLabel.setText(tempChatMessage.getUpVotes());

                                        if(tempChatMessage.getUsersVoted().contains(CustomPreferences.getInstance().preferences.getString("userId",""))){

                                            ((ImageMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_recorded_icon));

                                        } else {

                                            ((ImageMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));

                                        }
                                    }
                                }
                                // The view passed is the reaction button itself, which is disabled
                                // until the vote request returns.
                                reactButtonPressedForMessageNumber(position, view);
                            }
                        }
                        disableTouchEvent.disableTouchEvent(false);

                    }

                    return false;
                }
            });

            ((ImageMessageViewHolder)groupViewHolder).reactionCountLabel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {

                        MyLog.e("ACTION UP!" , "ACTION UP UP!" + motionEvent.getAction());

                        // Opens the voters dialog and then resets the host's touch switch.
                        showReactedUsers(tempChatMessage.getUsersVoted());
                        disableTouchEvent.disableTouchEvent(false);

                    }

                    return false;
                }
            });

            // Same bind-time reaction rules as for text rows, read from the image message.
            if(imageMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                //Current User

                if(imageMessage.getUpVotes().equals("0")){
                    ((ImageMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                    ((ImageMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.GONE);
                    ((ImageMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                } else {
                    ((ImageMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                    ((ImageMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                    ((ImageMessageViewHolder)groupViewHolder).reactionCountLabel.setText(imageMessage.getUpVotes());
                    ((ImageMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                }
            } else {
                if(imageMessage.getUpVotes().equals("0")){
                    ((ImageMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                    ((ImageMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                    ((ImageMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                } else {
                    ((ImageMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                    ((ImageMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                    ((ImageMessageViewHolder)groupViewHolder).reactionCountLabel.setText(imageMessage.getUpVotes());

                    if(tempChatMessage.getUsersVoted().contains(CustomPreferences.getInstance().preferences.getString("userId",""))){
                        ((ImageMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_recorded_icon));
                    } else {
                        ((ImageMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                    }
                }
            }

        } else if(messageType == MessageType.VideoMessage){

            //Video Message

            final VideoMessageType videoMessage = (VideoMessageType) groupMessagesArrayList.get(position);

            ((VideoMessageViewHolder)groupViewHolder).nameLabel.setText(GroupHelper.getInstance().getGroupUserForId(videoMessage.getCreatedUserId()).getName());
            // The colour is applied only when it has characters left after trimming, so a blank or
            // whitespace-only colour keeps the layout's name colour.
            if(GroupHelper.getInstance().getGroupUserForId(videoMessage.getCreatedUserId()).getUserColor().trim().length() > 0){
                ((VideoMessageViewHolder)groupViewHolder).nameLabel.setTextColor(Color.parseColor("#" + GroupHelper.getInstance().getGroupUserForId(videoMessage.getCreatedUserId()).getUserColor()));
            }
            // Final alias so the delayed runnable and the Glide listener can reach the holder
            // after the bind returns.
            final  VideoMessageViewHolder vholder = (VideoMessageViewHolder)groupViewHolder;
            // Status 0 means the video is still local: its video URL is read as a file path to
            // make a thumbnail, and refreshItem later swaps in the uploaded URL.
            if(videoMessage.getMessageStatus() == 0){
                //Message Unsent

                vholder.ivStatus.setImageResource(R.drawable.unsent_file);
                //Load thumbnail if created
                new Handler().postDelayed(new Runnable() {
                    // The Handler belongs to the binding thread's looper, so this runs about 100
                    // ms later on that same thread, including the frame extraction.
                    @Override
                    public void run() {
                        // If no file exists at that path, or no frame can be read from it, nothing
                        // is drawn, but onImageLoaded still fires.
                        File fileTest = new File(videoMessage.getVideoUrl());
                        // MINI_KIND asks the platform for a reduced-size frame;
                        // createVideoThumbnail returns null when no frame can be read.
                        Bitmap bMap = fileTest.exists() ? ThumbnailUtils.createVideoThumbnail(videoMessage.getVideoUrl(), MediaStore.Video.Thumbnails.MINI_KIND) : null;
                        if(bMap != null){
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // The frame is encoded as PNG, which ignores the quality value, and
                            // Glide then decodes those bytes into the image view as a bitmap.
                            bMap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            Glide.with(context)
                                    .load(byteArray)
                                    .asBitmap()
                                    .into(vholder.imageView);
                            // The progress bar is shown only when a local thumbnail was drawn.
                            vholder.progressBar.setVisibility(View.VISIBLE);
                        }

                        groupChatInterface.onImageLoaded(position);

                    }
                },100);
            } else {
                //Message Sent

                vholder.ivStatus.setImageResource(R.drawable.tick_circle);
                //Load thumbnail from image url

                Glide.with(context)
                        .load(videoMessage.getImageUrl())
                        .centerCrop()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            // A failed load falls back to the in-memory thumbnail only when the
                            // image URL is empty and a thumbnail exists; with a non-empty URL a
                            // failure draws nothing and onImageLoaded is not called.
                            @Override

                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                                if(videoMessage.getImageUrl().isEmpty()){
                                    //Thumbnail not loaded
                                    //Show local thumbnail
                                    MyLog.e("thumbnail","empty");
                                    if(videoMessage.getThumbnail() != null){

                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        // The same PNG round trip as for unsent videos turns the
                                        // stored thumbnail into bytes Glide can decode.
                                        videoMessage.getThumbnail().compress(Bitmap.CompressFormat.PNG, 100, stream);
                                        byte[] byteArray = stream.toByteArray();

                                        Glide.with(context)
                                                .load(byteArray)
                                                .asBitmap()
                                                .into(vholder.imageView);
                                        // While only the local thumbnail shows, the play icon is
                                        // hidden and the progress bar shown.
                                        vholder.playIcon.setVisibility(View.GONE);
                                        vholder.progressBar.setVisibility(View.VISIBLE);
                                        groupChatInterface.onImageLoaded(position);

                                    }
                                }
                                return  false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                    // On success the host is told first, then the play icon is
                                    // shown and the progress bar hidden.
                                    groupChatInterface.onImageLoaded(position);
                                    // The null checks let a layout that lacks either view bind
                                    // without failing.
                                    if(vholder != null){
                                        if(vholder.playIcon != null ) {
                                            vholder.playIcon.setVisibility(View.VISIBLE);
                                        }
                                        if(vholder.progressBar != null ){
                                            vholder.progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                return  false;
                            }
                        }).into(((VideoMessageViewHolder)groupViewHolder).imageView);
            }

            ((VideoMessageViewHolder)groupViewHolder).reactButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // Same toggle and redraw as for text rows; unlike image and giphy rows, this
                    // reaction handler does not reset the host's touch switch.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {

                        MyLog.e("ACTION UP!" , "ACTION UP UP!" + motionEvent.getAction());

                        if(!videoMessage.getCreatedUserId().equals(currentUserId)){

                            //User is blocked

                            if(databaseManager.getUserStatusInAGroup(videoMessage.getGroupId(), currentUserId).equals("blocked")){

                                //DO NOTHING

                            } else {

                                boolean removingVote = false;
                                for (Object vote : tempChatMessage.getUsersVoted()) {
                                    if(((String) vote).equals(CustomPreferences.getInstance().preferences.getString("userId",""))){
                                        removingVote = true;
                                    }
                                }

                                if(removingVote){
                                    //User is removing his/her vote since already voted

                                    tempChatMessage.setUpVotes(""+(Integer.parseInt(tempChatMessage.getUpVotes()) - 1));
                                    tempChatMessage.getUsersVoted().remove(CustomPreferences.getInstance().preferences.getString("userId",""));


                                } else {
                                    //User is adding a new vote

                                    tempChatMessage.setUpVotes(""+(Integer.parseInt(tempChatMessage.getUpVotes()) + 1));
                                    tempChatMessage.getUsersVoted().add(CustomPreferences.getInstance().preferences.getString("userId",""));


                                }

                                if(tempChatMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                                    //Current User

                                    if(tempChatMessage.getUpVotes().equals("0")){
                                        ((VideoMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                                        ((VideoMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.GONE);
                                        ((VideoMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                                    } else {
                                        ((VideoMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                                        ((VideoMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                                        ((VideoMessageViewHolder)groupViewHolder).reactionCountLabel.setText(tempChatMessage.getUpVotes());
                                        ((VideoMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                                    }
                                } else {
                                    if(tempChatMessage.getUpVotes().equals("0")){
                                        ((VideoMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                                        ((VideoMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                                        ((VideoMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                                    } else {
                                        ((VideoMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                                        ((VideoMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                                        ((VideoMessageViewHolder)groupViewHolder).reactionCountLabel.setText(tempChatMessage.getUpVotes());

                                        if(tempChatMessage.getUsersVoted().contains(CustomPreferences.getInstance().preferences.getString("userId",""))){

                                            ((VideoMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_recorded_icon));

                                        } else {

                                            ((VideoMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));

                                        }
                                    }
                                }
                                reactButtonPressedForMessageNumber(position, view);
                            }
                        }
                    }

                    return false;
                }
            });

            ((VideoMessageViewHolder)groupViewHolder).reactionCountLabel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {

                        MyLog.e("ACTION UP!" , "ACTION UP UP!" + motionEvent.getAction());

                        showReactedUsers(tempChatMessage.getUsersVoted());
                        // The count press does reset the switch, as for image rows.
                        disableTouchEvent.disableTouchEvent(false);
                    }

                    return false;
                }
            });
            ((VideoMessageViewHolder)groupViewHolder).backgroundView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // A press on the video background sends true, as for image rows.
                        disableTouchEvent.disableTouchEvent(true);
                    }
                    return false;
                }
            });

            // Same bind-time reaction rules as for text rows, read from the video message.
            if(videoMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                //Current User

                if(videoMessage.getUpVotes().equals("0")){
                    ((VideoMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                    ((VideoMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.GONE);
                    ((VideoMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                } else {
                    ((VideoMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                    ((VideoMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                    ((VideoMessageViewHolder)groupViewHolder).reactionCountLabel.setText(videoMessage.getUpVotes());
                    ((VideoMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                }
            } else {
                if(videoMessage.getUpVotes().equals("0")){
                    ((VideoMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                    ((VideoMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                    ((VideoMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                } else {
                    ((VideoMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                    ((VideoMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                    ((VideoMessageViewHolder)groupViewHolder).reactionCountLabel.setText(videoMessage.getUpVotes());

                    if(tempChatMessage.getUsersVoted().contains(CustomPreferences.getInstance().preferences.getString("userId",""))){
                        ((VideoMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_recorded_icon));
                    } else {
                        ((VideoMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                    }
                }
            }

        } else if(messageType == MessageType.GiphyMessage){

                //Giphy Message

            final GiphyMessageType giphyMessage = (GiphyMessageType) groupMessagesArrayList.get(position);

            ((GiphyMessageViewHolder)groupViewHolder).nameLabel.setText(GroupHelper.getInstance().getGroupUserForId(giphyMessage.getCreatedUserId()).getName());

            // Giphy rows set the sender's name but not its colour; status 1 shows the tick and
            // every other status the unsent icon.
            if(giphyMessage.getMessageStatus() == 1){
                //Message Sent

                ((GiphyMessageViewHolder)groupViewHolder).ivStatus.setImageResource(R.drawable.tick_circle);
            } else {
                //Message Unsent

                ((GiphyMessageViewHolder)groupViewHolder).ivStatus.setImageResource(R.drawable.unsent_file);
            }

            ((GiphyMessageViewHolder)groupViewHolder).backgroundView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        disableTouchEvent.disableTouchEvent(true);
                    }
                    return false;
                }
            });

            // The animated image is fitted inside the view rather than cropped, and has no
            // listener, so onImageLoaded is never called for giphy rows.
            Glide.with(context)
                    .load(giphyMessage.getImageUrl())
                    .dontAnimate()
                    .fitCenter()
                    .into(((GiphyMessageViewHolder)groupViewHolder).imageView);

            ((GiphyMessageViewHolder)groupViewHolder).reactButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {

                        // Same toggle and redraw as for text rows, and the host's touch switch is
                        // reset after each press.
                        if(!giphyMessage.getCreatedUserId().equals(currentUserId)){

                            //User is blocked

                            if(databaseManager.getUserStatusInAGroup(giphyMessage.getGroupId(), currentUserId).equals("blocked")){

                                //DO NOTHING

                            } else {

                                boolean removingVote = false;
                                for (Object vote : tempChatMessage.getUsersVoted()) {
                                    if(((String) vote).equals(CustomPreferences.getInstance().preferences.getString("userId",""))){
                                        removingVote = true;
                                    }
                                }

                                if(removingVote){
                                    //User is removing his/her vote since already voted

                                    tempChatMessage.setUpVotes(""+(Integer.parseInt(tempChatMessage.getUpVotes()) - 1));
                                    tempChatMessage.getUsersVoted().remove(CustomPreferences.getInstance().preferences.getString("userId",""));


                                } else {
                                    //User is adding a new vote

                                    tempChatMessage.setUpVotes(""+(Integer.parseInt(tempChatMessage.getUpVotes()) + 1));
                                    tempChatMessage.getUsersVoted().add(CustomPreferences.getInstance().preferences.getString("userId",""));


                                }

                                if(tempChatMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                                    //Current User

                                    if(tempChatMessage.getUpVotes().equals("0")){
                                        ((GiphyMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                                        ((GiphyMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.GONE);
                                        ((GiphyMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                                    } else {
                                        ((GiphyMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                                        ((GiphyMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                                        ((GiphyMessageViewHolder)groupViewHolder).reactionCountLabel.setText(tempChatMessage.getUpVotes());
                                        ((GiphyMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                                    }
                                } else {
                                    if(tempChatMessage.getUpVotes().equals("0")){
                                        ((GiphyMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                                        ((GiphyMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                                        ((GiphyMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                                    } else {
                                        ((GiphyMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                                        ((GiphyMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                                        ((GiphyMessageViewHolder)groupViewHolder).reactionCountLabel.setText(tempChatMessage.getUpVotes());

                                        if(tempChatMessage.getUsersVoted().contains(CustomPreferences.getInstance().preferences.getString("userId",""))){

                                            ((GiphyMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_recorded_icon));

                                        } else {

                                            ((GiphyMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));

                                        }
                                    }
                                }
                                reactButtonPressedForMessageNumber(position, view);
                            }
                        }
                        disableTouchEvent.disableTouchEvent(false);
                    }
                    return false;
                }
            });

            ((GiphyMessageViewHolder)groupViewHolder).reactionCountLabel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {

                        showReactedUsers(tempChatMessage.getUsersVoted());
                        disableTouchEvent.disableTouchEvent(false);
                    }

                    return false;
                }
            });

            // Same bind-time reaction rules as for text rows, read from the giphy message.
            if(giphyMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                //Current User

                if(giphyMessage.getUpVotes().equals("0")){
                    ((GiphyMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                    ((GiphyMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.GONE);
                    ((GiphyMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                } else {
                    ((GiphyMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                    ((GiphyMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                    ((GiphyMessageViewHolder)groupViewHolder).reactionCountLabel.setText(giphyMessage.getUpVotes());
                    ((GiphyMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                }
            } else {
                if(giphyMessage.getUpVotes().equals("0")){
                    ((GiphyMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.GONE);
                    ((GiphyMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                    ((GiphyMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                } else {
                    ((GiphyMessageViewHolder)groupViewHolder).reactionCountLabel.setVisibility(View.VISIBLE);
                    ((GiphyMessageViewHolder)groupViewHolder).reactButton.setVisibility(View.VISIBLE);
                    ((GiphyMessageViewHolder)groupViewHolder).reactionCountLabel.setText(giphyMessage.getUpVotes());
                    if(tempChatMessage.getUsersVoted().contains(CustomPreferences.getInstance().preferences.getString("userId",""))){
                        ((GiphyMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_recorded_icon));
                    } else {
                        ((GiphyMessageViewHolder)groupViewHolder).reactButton.setImageDrawable(context.getResources().getDrawable(R.drawable.reaction_icon));
                    }
                }
            }

        } else if(messageType == MessageType.RandomiserCreatedMessage){

                //Randomiser Created

            final RandomiserMessageType randomiserMessageType = (RandomiserMessageType) groupMessagesArrayList.get(position);
                MyLog.e("calledRandomiser","call"+randomiserMessageType.getUsersArray());
                MyLog.e("users_adapter_inside", ""+users.size()+users.toString());
            MyLog.e("userColor","color"+GroupHelper.getInstance().getGroupUserForId(randomiserMessageType.getCreatedUserId()).getUserColor());

            // Animated randomisers were given a RadomiserViewHolder for code 4; the others reach
            // the else branch with a RandomiserMessageViewHolder for code 44.
            if (randomiserMessageType.isAnimated()){
                //If Message is animated

                final RadomiserViewHolder holder = (RadomiserViewHolder) groupViewHolder;

                // The creator's colour is parsed with a "#" in front, and the heading is the
                // creator's name followed by " has started a Randomiser".
                holder.nameLabel.setTextColor(Color.parseColor("#" + GroupHelper.getInstance().getGroupUserForId(randomiserMessageType.getCreatedUserId()).getUserColor()));
                holder.nameLabel.setText(GroupHelper.getInstance().getGroupUserNameWithId(randomiserMessageType.getCreatedUserId()) + " has started a Randomiser");
                holder.descriptionLabel.setText(randomiserMessageType.getNamestring());

                // gu gets one GroupUser per id in the message's users array, in array order; a
                // JSONException ends the loop and keeps the users read so far.
                final ArrayList<GroupUser> gu = new ArrayList<GroupUser>();
                final JSONArray usersIds = randomiserMessageType.getUsersArray();

                try {
                    for(int i = 0  ; i < usersIds.length(); i ++){
                        String id = usersIds.getString(i);
                        final GroupUser groupUser = GroupHelper.getInstance().getGroupUserForId(id);
                        gu.add(groupUser);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                // Horizontal carousel whose post-layout listener zooms the items; a centring
                // scroll listener is added below.
                final CarouselLayoutManager layoutManager = new CarouselLayoutManager(LinearLayoutManager.HORIZONTAL, false);
                layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());

                // The adapter is given gu before gu is extended below, so any later read of gu
                // sees the repeated rounds.
                final RandomiserAdapter adapter = new RandomiserAdapter(context,layoutManager,gu);
                holder.rvRandomiser.setLayoutManager(layoutManager);
                // Tells the RecyclerView that adapter changes do not alter its own size, so it
                // need not remeasure itself for them.
                holder.rvRandomiser.setHasFixedSize(true);
                holder.rvRandomiser.setAdapter(adapter);
                holder.rvRandomiser.addOnScrollListener(new CenterScrollListener());

                // The user count before repetition; it drives both the repeat loop and the width
                // of the winner search.
                final int size = gu.size();
                // Appends ten more rounds of the same users, cycling with i % size, so gu[j]
                // always holds the user at usersIds[j % size]. With 4 users gu grows from 4 to 44
                // entries; with no users the loop does not run.
                for(int i = 0  ; i < size*10; i ++){
                    try {
                        MyLog.e("modulus",""+i%size);
                        // Each repeat is looked up by id again rather than reusing the objects
                        // added above.
                        final GroupUser groupUser = GroupHelper.getInstance().getGroupUserForId(usersIds.getString(i%size));
                        gu.add(groupUser);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                // After 300 ms the carousel is made visible and scrolled toward the winner's copy
                // near the end of gu.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int selected = 0;
                        // Searches the last size+3 entries, which span at least one full round, so
                        // a listed winner is found. With 4 users and 44 entries the window is 37
                        // to 43; a winner at usersIds index 2 sits at 38 and 42, and 38 is chosen.
                        // An unlisted winner leaves selected at 0.
                        for(int i = gu.size()-(size+3)  ; i < gu.size(); i ++){
                            if(gu.get(i).getUserId().equals(randomiserMessageType.getWinnerString())){
                                selected = i;
                                MyLog.e("selected_pos",selected+" id:"+gu.get(selected).getName());
                                break;
                            }
                        }
                        // The carousel becomes visible only now, when the scroll starts.
                        holder.rvRandomiser.setVisibility(View.VISIBLE);
                        // smoothScrollToPosition animates through every entry between the start
                        // and the winner's copy, which is what shows as the spin.
                        holder.rvRandomiser.smoothScrollToPosition(selected);
                        holder.rvRandomiser.addOnScrollListener(new RecyclerView.OnScrollListener() {

                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);
                                // Once the scroll settles the message is marked not animated, so
                                // getItemViewType returns 44 for it from then on. The spin
                                // therefore plays once per message object, and later binds use
                                // the static layout.
                                if(newState==RecyclerView.SCROLL_STATE_IDLE){
                                    randomiserMessageType.setAnimated(false);
                                }
                            }


                        });


                    }
                },300);

            } else {

                //Randomiser Message is not animated.

                ((RandomiserMessageViewHolder) groupViewHolder).nameLabel.setTextColor(Color.parseColor("#" + GroupHelper.getInstance().getGroupUserForId(randomiserMessageType.getCreatedUserId()).getUserColor()));
                ((RandomiserMessageViewHolder) groupViewHolder).nameLabel.setText(GroupHelper.getInstance().getGroupUserNameWithId(randomiserMessageType.getCreatedUserId()) + " has started a Randomiser!");
                ((RandomiserMessageViewHolder) groupViewHolder).descriptionLabel.setText(randomiserMessageType.getNamestring());

                //Users placed around the winner.

                String user1Id = getIndexForRandomiserUser(1, randomiserMessageType.getUsersArray(), randomiserMessageType.getWinnerString());
                // The fixed strip puts the winner in slot 4 and the users three places either side
                // of it in slots 1-3 and 5-7, wrapping around the users array as
                // getIndexForRandomiserUser computes.
                String user2Id = getIndexForRandomiserUser(2, randomiserMessageType.getUsersArray(), randomiserMessageType.getWinnerString());
                String user3Id = getIndexForRandomiserUser(3, randomiserMessageType.getUsersArray(), randomiserMessageType.getWinnerString());

                String user5Id = getIndexForRandomiserUser(5, randomiserMessageType.getUsersArray(), randomiserMessageType.getWinnerString());
                String user6Id = getIndexForRandomiserUser(6, randomiserMessageType.getUsersArray(), randomiserMessageType.getWinnerString());
                String user7Id = getIndexForRandomiserUser(7, randomiserMessageType.getUsersArray(), randomiserMessageType.getWinnerString());

                ((RandomiserMessageViewHolder) groupViewHolder).profileNameLabel1.setText(GroupHelper.getInstance().getGroupUserNameWithId(user1Id));
                ((RandomiserMessageViewHolder) groupViewHolder).profileNameLabel2.setText(GroupHelper.getInstance().getGroupUserNameWithId(user2Id));
                ((RandomiserMessageViewHolder) groupViewHolder).profileNameLabel3.setText(GroupHelper.getInstance().getGroupUserNameWithId(user3Id));

                ((RandomiserMessageViewHolder) groupViewHolder).profileNameLabel4.setText(GroupHelper.getInstance().getGroupUserNameWithId(randomiserMessageType.getWinnerString().toString()));

                ((RandomiserMessageViewHolder) groupViewHolder).profileNameLabel5.setText(GroupHelper.getInstance().getGroupUserNameWithId(user5Id));
                ((RandomiserMessageViewHolder) groupViewHolder).profileNameLabel6.setText(GroupHelper.getInstance().getGroupUserNameWithId(user6Id));
                ((RandomiserMessageViewHolder) groupViewHolder).profileNameLabel7.setText(GroupHelper.getInstance().getGroupUserNameWithId(user7Id));

                // Each slot loads the user's thumbnail center-cropped into a circular view, with a
                // placeholder until it arrives and no fade.
                Glide.with(context)
                        .load(GroupHelper.getInstance().getGroupUserForId(user1Id).getImageThumbnail())
                        .centerCrop()
                        .placeholder(R.drawable.profile_image_placeholder)
                        .dontAnimate()
                        .into(((RandomiserMessageViewHolder) groupViewHolder).profileImageView1);

                Glide.with(context)
                        .load(GroupHelper.getInstance().getGroupUserForId(user2Id).getImageThumbnail())
                        .centerCrop()
                        .placeholder(R.drawable.profile_image_placeholder)
                        .dontAnimate()
                        .into(((RandomiserMessageViewHolder) groupViewHolder).profileImageView2);

                Glide.with(context)
                        .load(GroupHelper.getInstance().getGroupUserForId(user3Id).getImageThumbnail())
                        .centerCrop()
                        .placeholder(R.drawable.profile_image_placeholder)
                        .dontAnimate()
                        .into(((RandomiserMessageViewHolder) groupViewHolder).profileImageView3);

                // Slot 4 loads straight from the winner id instead of a computed neighbour.
                Glide.with(context)
                        .load(GroupHelper.getInstance().getGroupUserForId(randomiserMessageType.getWinnerString()).getImageThumbnail())
                        .centerCrop()
                        .placeholder(R.drawable.profile_image_placeholder)
                        .dontAnimate()
                        .into(((RandomiserMessageViewHolder) groupViewHolder).profileImageView4);

                Glide.with(context)
                        .load(GroupHelper.getInstance().getGroupUserForId(user5Id).getImageThumbnail())
                        .centerCrop()
                        .placeholder(R.drawable.profile_image_placeholder)
                        .dontAnimate()
                        .into(((RandomiserMessageViewHolder) groupViewHolder).profileImageView5);

                Glide.with(context)
                        .load(GroupHelper.getInstance().getGroupUserForId(user6Id).getImageThumbnail())
                        .centerCrop()
                        .placeholder(R.drawable.profile_image_placeholder)
                        .dontAnimate()
                        .into(((RandomiserMessageViewHolder) groupViewHolder).profileImageView6);

                Glide.with(context)
                        .load(GroupHelper.getInstance().getGroupUserForId(user7Id).getImageThumbnail())
                        .centerCrop()
                        .placeholder(R.drawable.profile_image_placeholder)
                        .dontAnimate()
                        .into(((RandomiserMessageViewHolder) groupViewHolder).profileImageView7);
            }

        } else if(messageType == MessageType.ScreenshotAlertMessage){

            //Screenshot Alert

            final ScreenShotTakenMessageType screenShotTakenMessageType = (ScreenShotTakenMessageType) groupMessagesArrayList.get(position);
            ((ScreenshotTakenMessageViewHolder)groupViewHolder).nameLabel.setText(screenShotTakenMessageType.getFinalMessage());
            ((ScreenshotTakenMessageViewHolder)groupViewHolder).descriptionLabel.setText("");
            ((ScreenshotTakenMessageViewHolder)groupViewHolder).imageView.setImageResource(R.drawable.screen_shot_taken_icon);

        } else if(messageType == MessageType.ChatJoinMessage){

            //Chat Join

            final ScreenShotTakenMessageType screenShotTakenMessageType = (ScreenShotTakenMessageType) groupMessagesArrayList.get(position);
            ((ScreenshotTakenMessageViewHolder)groupViewHolder).nameLabel.setText(screenShotTakenMessageType.getFinalMessage());
            ((ScreenshotTakenMessageViewHolder)groupViewHolder).descriptionLabel.setText("");
            MyLog.e("Displayfinal","for chat join = "+screenShotTakenMessageType.getFinalMessage());
            // Join and forfeit rows show the message text, an empty description and the sender's
            // thumbnail as a circle ringed in the sender's colour.
            circleImage(((ScreenshotTakenMessageViewHolder)groupViewHolder).imageView,GroupHelper.getInstance().getGroupUserForId(screenShotTakenMessageType.getCreatedUserId()).getImageThumbnail(),true,GroupHelper.getInstance().getGroupUserForId(screenShotTakenMessageType.getCreatedUserId()).getUserColor());

        } else if(messageType == MessageType.ChatForfeitMessage){

            //Chat Forfeit

            final ScreenShotTakenMessageType screenShotTakenMessageType = (ScreenShotTakenMessageType) groupMessagesArrayList.get(position);
            ((ScreenshotTakenMessageViewHolder)groupViewHolder).nameLabel.setText(screenShotTakenMessageType.getFinalMessage());
            ((ScreenshotTakenMessageViewHolder)groupViewHolder).descriptionLabel.setText("");
            circleImage(((ScreenshotTakenMessageViewHolder)groupViewHolder).imageView,GroupHelper.getInstance().getGroupUserForId(screenShotTakenMessageType.getCreatedUserId()).getImageThumbnail(),true,GroupHelper.getInstance().getGroupUserForId(screenShotTakenMessageType.getCreatedUserId()).getUserColor());

        }  else if(messageType == MessageType.ChatRejoinMessage){

            //Chat Rejoin: nothing to bind

        }  else if(messageType == MessageType.PollCreatedMessage){

            //Poll Created

            final ScreenShotTakenMessageType tempMessage = (ScreenShotTakenMessageType) groupMessagesArrayList.get(position);
            ((ScreenshotTakenMessageViewHolder)groupViewHolder).nameLabel.setText(tempMessage.getFinalMessage());
            // For polls of type "group-block" the description is not set, so their poll name is
            // never shown.
            if(!tempMessage.getPollType().equals("group-block")){
                ((ScreenshotTakenMessageViewHolder)groupViewHolder).descriptionLabel.setText(tempMessage.getPollName());
            }
            ((ScreenshotTakenMessageViewHolder)groupViewHolder).imageView.setImageResource(R.drawable.poll_results_icon);


        } else if(messageType == MessageType.PollDecidedMessage){

            //Poll Decided

            MyLog.e("CLASS = ", groupMessagesArrayList.get(position).getClass().toString());

            // The entry must be a VoteMessageType for this type; its class is logged just before
            // the cast.
            final VoteMessageType tempMessage = (VoteMessageType) groupMessagesArrayList.get(position);

            MyLog.e("messagessss = ", tempMessage.toString());

            ((VoteMessageViewHolder)groupViewHolder).nameLabel.setText(tempMessage.getFinalMessage());

            // The creator's thumbnail is drawn as a circle ringed in the creator's colour.
            circleImage(((VoteMessageViewHolder)groupViewHolder).profileImageView, GroupHelper.getInstance().getGroupUserForId(tempMessage.getCreatedUserId()).getImageThumbnail(), true, GroupHelper.getInstance().getGroupUserForId(tempMessage.getCreatedUserId()).getUserColor());

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            ((VoteMessageViewHolder)groupViewHolder).answersRecyclerView.setLayoutManager(linearLayoutManager);

            // A decided poll lists a single line: an object mapping "<result> wins!" to "result",
            // so a result "Pizza" gives the key "Pizza wins!".
            ArrayList<JSONObject> optionsArray = new ArrayList<>();
            JSONObject tempObject = new JSONObject();

            try {
                tempObject.put(tempMessage.getResult()+" wins!", "result");

                optionsArray.add(tempObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The adapter is given 1 as the total. The vote count text is then made INVISIBLE,
            // which keeps its space, and the divider shown.
            VoteResultListViewAdapter adapter = new VoteResultListViewAdapter(optionsArray, context,1);
            ((VoteMessageViewHolder)groupViewHolder).answersRecyclerView.setAdapter(adapter);

            ((VoteMessageViewHolder)groupViewHolder).tvVoteResult.setVisibility(View.INVISIBLE);
            ((VoteMessageViewHolder)groupViewHolder).divider.setVisibility(View.VISIBLE);

        }  else if(messageType == MessageType.EventCreatedMessage){

            //Event Created

            final EventMessageType tempMessage = (EventMessageType) groupMessagesArrayList.get(position);

            ((EventMessageViewHolder)groupViewHolder).nameLabel.setText(tempMessage.getFinalMessage());

            // The start time is stored as a string of seconds; multiplying by 1000L gives
            // milliseconds in long arithmetic, so "90" becomes 90000. A non-numeric value makes
            // parseLong throw NumberFormatException.
            Date dateObject = new Date(Long.parseLong(tempMessage.getStartTime()) * 1000L);
            DateFormat outputFormat = new DateFormat();

            // Builds "<time> on <date> at <location>", where "h:mmaa" gives hour, minutes and the
            // AM/PM marker and "d MMM yyyy" gives day, short month and year, in the device's time
            // zone.
            String convertedTime = outputFormat.format("h:mmaa",dateObject).toString() + " on " +outputFormat.format("d MMM yyyy",dateObject).toString() + " at " + tempMessage.getLocation();

            ((EventMessageViewHolder)groupViewHolder).descriptionLabel.setText(convertedTime);

            // A row reused for another event starts unanswered, as the layout draws it, until
            // this event's responses load; a row rebound for the event it shows keeps its answer.
            if (!tempMessage.getEventId().equals(((EventMessageViewHolder)groupViewHolder).eventId)) {
                ((EventMessageViewHolder)groupViewHolder).eventId = tempMessage.getEventId();
                ((EventMessageViewHolder)groupViewHolder).goingButton.setTag(null);
                ((EventMessageViewHolder)groupViewHolder).notGoingButton.setTag(null);
                ((EventMessageViewHolder)groupViewHolder).goingButton.setBackground(context.getResources().getDrawable(R.drawable.border_box_red));
                ((EventMessageViewHolder)groupViewHolder).notGoingButton.setBackground(context.getResources().getDrawable(R.drawable.border_box_red));
                ((EventMessageViewHolder)groupViewHolder).goingButton.setTextColor(context.getResources().getColor(R.color.bantaRed));
                ((EventMessageViewHolder)groupViewHolder).notGoingButton.setTextColor(context.getResources().getColor(R.color.bantaRed));
            }

            // The saved responses are loaded asynchronously, and only the entry whose user_id
            // matches the current user changes the buttons. "accept" highlights Going, and any
            // other response highlights Not going. A reply that comes after the row was reused
            // for another event is dropped.
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            // Runs when getEvent finishes, possibly after the row has been rebound.
            databaseHelper.setCompletionHandler(new CompletionHandler() {
                @Override
                public void hande(Object data) {

                    if (!tempMessage.getEventId().equals(((EventMessageViewHolder)groupViewHolder).eventId)) return;
                    MyLog.e("User Data", data.toString());
                    try {
                        // The reply text is parsed as an object whose "user_responses" field holds
                        // the array of answers, itself reparsed from its string form, as is each
                        // entry.
                        final JSONObject jsonObject = new JSONObject(data.toString());

                        JSONArray jsonArray = new JSONArray (jsonObject.get("user_responses").toString());

                        MyLog.e("RESPONSE ARRAY = ", jsonArray.toString());

                        for(int i = 0; i < jsonArray.length() ; i ++){

                            JSONObject userResponse = new JSONObject(jsonArray.get(i).toString());

                            // get returns each value as parsed, so only a string user_id can equal
                            // the stored id, and only the string "accept" counts as going.
                            if(userResponse.get("user_id").equals(CustomPreferences.getInstance().preferences.getString("userId",""))){
                                // The chosen button gets tag 1, a solid red background and white
                                // text; the other gets tag 0, the red border and red text.
                                if(userResponse.get("response").equals("accept")){

                                    ((EventMessageViewHolder)groupViewHolder).goingButton.setTag(1);
                                    ((EventMessageViewHolder)groupViewHolder).notGoingButton.setTag(0);

                                    MyLog.e("USER IS GOING!","THANKS!");

                                    ((EventMessageViewHolder)groupViewHolder).notGoingButton.setBackground(context.getResources().getDrawable(R.drawable.border_box_red));
                                    ((EventMessageViewHolder)groupViewHolder).goingButton.setBackgroundColor(context.getResources().getColor(R.color.bantaRed));

                                    ((EventMessageViewHolder)groupViewHolder).goingButton.setTextColor(Color.WHITE);
                                    ((EventMessageViewHolder)groupViewHolder).notGoingButton.setTextColor(context.getResources().getColor(R.color.bantaRed));

                                } else {

                                    ((EventMessageViewHolder)groupViewHolder).goingButton.setTag(0);
                                    ((EventMessageViewHolder)groupViewHolder).notGoingButton.setTag(1);

                                    MyLog.e("USER ISN'T GOING!","THANKS!");

                                    ((EventMessageViewHolder)groupViewHolder).goingButton.setBackground(context.getResources().getDrawable(R.drawable.border_box_red));
                                    ((EventMessageViewHolder)groupViewHolder).notGoingButton.setBackgroundColor(context.getResources().getColor(R.color.bantaRed));
                                    ((EventMessageViewHolder)groupViewHolder).notGoingButton.setTextColor(Color.WHITE);
                                    ((EventMessageViewHolder)groupViewHolder).goingButton.setTextColor(context.getResources().getColor(R.color.bantaRed));

                                }
                            }
                        }

                    } catch (JSONException e) {
                        MyLog.e("EXCEPTION = ",e.getLocalizedMessage());
                    }
                }
            });

            // Starts the lookup for this event and group; the answer arrives through the handler
            // set above.
            databaseHelper.getEvent(tempMessage.getEventId(),tempMessage.getGroupId());

            ((EventMessageViewHolder)groupViewHolder).notGoingButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {

                        // Blocked users' taps change nothing.
                        if(!databaseManager.getUserStatusInAGroup(tempMessage.getGroupId(), currentUserId).equals("blocked")){

                        // setTag(1) boxes through Integer.valueOf, which returns the cached
                        // instance for small values, so this reference comparison holds exactly
                        // when the tag is not 1; a tap on the answer already chosen sends nothing.
                        if(((EventMessageViewHolder)groupViewHolder).notGoingButton.getTag() != Integer.valueOf(1)){
                            ((EventMessageViewHolder)groupViewHolder).goingButton.setTag(0);
                            ((EventMessageViewHolder)groupViewHolder).notGoingButton.setTag(1);

                            MyLog.e("tempChataa", tempMessage.getEndTime().toString());

                            ((EventMessageViewHolder)groupViewHolder).notGoingButton.setEnabled(false);
                            ((EventMessageViewHolder)groupViewHolder).goingButton.setEnabled(false);

                            ((EventMessageViewHolder)groupViewHolder).goingButton.setBackground(context.getResources().getDrawable(R.drawable.border_box_red));
                            ((EventMessageViewHolder)groupViewHolder).notGoingButton.setBackgroundColor(context.getResources().getColor(R.color.bantaRed));
                            ((EventMessageViewHolder)groupViewHolder).notGoingButton.setTextColor(Color.WHITE);
                            ((EventMessageViewHolder)groupViewHolder).goingButton.setTextColor(context.getResources().getColor(R.color.bantaRed));

                            // Both buttons were disabled and the new choice drawn before the
                            // request. This handler enables them again whatever the reply holds.
                            DatabaseHelper databaseHelper = new DatabaseHelper(context);
                            databaseHelper.setCompletionHandler(new CompletionHandler() {
                                @Override
                                public void hande(Object data) {

                                   ((EventMessageViewHolder)groupViewHolder).notGoingButton.setEnabled(true);
                                    ((EventMessageViewHolder)groupViewHolder).goingButton.setEnabled(true);

                                    MyLog.e("returnDataaaa",data.toString());
                                }
                            });


                            // The group for the request is the currently open group from
                            // GroupHelper, not the message's own group id.
                            String groupId = GroupHelper.getCurrentGroup().getGroupId();

                            JSONObject jsonObject = new JSONObject();

                            try {
                                // Body: type "event-response", response "decline", the current
                                // user's id and the event id.
                                jsonObject.put("type", "event-response");
                                jsonObject.put("response", "decline");
                                jsonObject.put("user_id", CustomPreferences.getInstance().preferences.getString("userId",""));
                                jsonObject.put("event_id", tempMessage.getEventId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Sends the answer; the highlight already shows it before any reply.
                            databaseHelper.eventUpdatedApi(groupId,"event-response",jsonObject);
                        }
                        }
                    }

                    return false;
                }
            });

            ((EventMessageViewHolder)groupViewHolder).goingButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {

                        MyLog.e("tempChataa", tempMessage.getEndTime().toString());

                        if(!databaseManager.getUserStatusInAGroup(tempMessage.getGroupId(), currentUserId).equals("blocked")){

                            // Same tag test as for not going, so a second press on Going sends
                            // nothing.
                            if(((EventMessageViewHolder)groupViewHolder).goingButton.getTag() != Integer.valueOf(1)){
                                ((EventMessageViewHolder)groupViewHolder).goingButton.setTag(1);
                                ((EventMessageViewHolder)groupViewHolder).notGoingButton.setTag(0);

                                ((EventMessageViewHolder)groupViewHolder).notGoingButton.setEnabled(false);
                                ((EventMessageViewHolder)groupViewHolder).goingButton.setEnabled(false);


                                ((EventMessageViewHolder)groupViewHolder).notGoingButton.setBackground(context.getResources().getDrawable(R.drawable.border_box_red));
                                ((EventMessageViewHolder)groupViewHolder).goingButton.setBackgroundColor(context.getResources().getColor(R.color.bantaRed));

                                ((EventMessageViewHolder)groupViewHolder).goingButton.setTextColor(Color.WHITE);
                                ((EventMessageViewHolder)groupViewHolder).notGoingButton.setTextColor(context.getResources().getColor(R.color.bantaRed));

                                // Re-enables both buttons once the request has finished, whatever
                                // it returned.
                                DatabaseHelper databaseHelper = new DatabaseHelper(context);
                                databaseHelper.setCompletionHandler(new CompletionHandler() {
                                    @Override
                                    public void hande(Object data) {

                                        ((EventMessageViewHolder)groupViewHolder).notGoingButton.setEnabled(true);
                                        ((EventMessageViewHolder)groupViewHolder).goingButton.setEnabled(true);
                                        MyLog.e("returnDataaaa",data.toString());
                                    }
                                });

                                String groupId = GroupHelper.getCurrentGroup().getGroupId();

                                JSONObject jsonObject = new JSONObject();

                                try {
                                    // Same body as for not going, with response "accept".
                                    jsonObject.put("response", "accept");
                                    jsonObject.put("type", "event-response");
                                    jsonObject.put("user_id", CustomPreferences.getInstance().preferences.getString("userId",""));
                                    jsonObject.put("event_id", tempMessage.getEventId());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                databaseHelper.eventUpdatedApi(groupId,"event-response",jsonObject);

                            }

                        }

                    }

                    return false;
                }
            });

        }  else if(messageType == MessageType.EventUpdatedMessage){
            //Event Updated

        }  else if(messageType == MessageType.EventDeletedMessage){

            //Event Deleted
        }  else if(messageType == MessageType.EventResponseMessage){

            //Event Responded

            final EventMessageType tempMessage = (EventMessageType) groupMessagesArrayList.get(position);

            ((EventMessageViewHolder)groupViewHolder).nameLabel.setText(tempMessage.getFinalMessage());

            // Same time text as for created events; the two answer buttons are then hidden with
            // GONE, taking no space.
            Date dateObject = new Date(Long.parseLong(tempMessage.getStartTime()) * 1000L);
            DateFormat outputFormat = new DateFormat();

            String convertedTime = outputFormat.format("h:mmaa",dateObject).toString() + " on " +outputFormat.format("d MMM yyyy",dateObject).toString() + " at " + tempMessage.getLocation();

            ((EventMessageViewHolder)groupViewHolder).descriptionLabel.setText(convertedTime);

            ((EventMessageViewHolder)groupViewHolder).goingButton.setVisibility(View.GONE);
            ((EventMessageViewHolder)groupViewHolder).notGoingButton.setVisibility(View.GONE);

        } else if(messageType == MessageType.UserNicknameChangedMessage){

            //User Nickname Changed

            final AdminTextChangeMessageType tempMessage = (AdminTextChangeMessageType) groupMessagesArrayList.get(position);

            ((AdminTextChangeNotificationMessageViewHolder)groupViewHolder).nameLabel.setText(GroupHelper.getInstance().getGroupUserNameWithId(tempMessage.getCreatedUserId()) + " has spoken...");
            ((AdminTextChangeNotificationMessageViewHolder)groupViewHolder).descriptionLabel.setText(tempMessage.getFinalMessage());

        } else if(messageType == MessageType.UserImageChangedMessage){

            //User Image Changed

            final AdminImageChangeMessageType tempMessage = (AdminImageChangeMessageType) groupMessagesArrayList.get(position);

                    ((AdminImageChangeNotificationMessageViewHolder)groupViewHolder).nameLabel.setText(GroupHelper.getInstance().getGroupUserNameWithId(tempMessage.getCreatedUserId()) + " has spoken...");
                    ((AdminImageChangeNotificationMessageViewHolder)groupViewHolder).descriptionLabel.setText(tempMessage.getFinalMessage());

                // The new image from the message, not the user's thumbnail, is drawn as a circle
                // ringed in the sender's colour; the heading is the sender's name followed by "
                // has spoken...".
                circleImage(((AdminImageChangeNotificationMessageViewHolder)groupViewHolder).imageView, tempMessage.getImageUrl(), true,GroupHelper.getInstance().getGroupUserForId(tempMessage.getCreatedUserId()).getUserColor());

        } else if(messageType == MessageType.GroupNameChangedMessage){

            //Group Name Changed

            final AdminTextChangeMessageType tempMessage = (AdminTextChangeMessageType) groupMessagesArrayList.get(position);

            ((AdminTextChangeNotificationMessageViewHolder)groupViewHolder).nameLabel.setText(GroupHelper.getInstance().getGroupUserNameWithId(tempMessage.getCreatedUserId()) + " has spoken...");
            ((AdminTextChangeNotificationMessageViewHolder)groupViewHolder).descriptionLabel.setText(tempMessage.getFinalMessage());

        } else if(messageType == MessageType.GroupImageChangedMessage){

            //Group Image Changed

            final AdminImageChangeMessageType tempMessage = (AdminImageChangeMessageType) groupMessagesArrayList.get(position);

                ((AdminImageChangeNotificationMessageViewHolder)groupViewHolder).nameLabel.setText(GroupHelper.getInstance().getGroupUserNameWithId(tempMessage.getCreatedUserId()) + " has spoken...");
                ((AdminImageChangeNotificationMessageViewHolder)groupViewHolder).descriptionLabel.setText(tempMessage.getFinalMessage());
                // The group image is loaded as it is, center-cropped with a placeholder and not
                // made circular; load failures are only logged.
                Glide.with(context)
                        .load(tempMessage.getImageUrl())
                        .placeholder(R.drawable.ellipse_template_2)
                        .centerCrop()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override

                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                MyLog.d("GlideException", "" + e + "model: " + model);
                                return  false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {


                                return false;
                            }
                        })
                .dontAnimate()
                .into(((AdminImageChangeNotificationMessageViewHolder)groupViewHolder).imageView);

        } else if(messageType == MessageType.GroupAdminChangedMessage){

            //Group Admin Changed

            final AdminImageChangeMessageType tempMessage = (AdminImageChangeMessageType) groupMessagesArrayList.get(position);

                ((TextMessageViewHolder)groupViewHolder).nameLabel.setText( GroupHelper.getInstance().getGroupUserNameWithId(tempMessage.getCreatedUserId()) + " is now Admin");

        }
        else if(messageType == MessageType.MessageVoteMessage){

            //Message Vote

            MyLog.e("CLASS = ", groupMessagesArrayList.get(position).getClass().toString());

            final VoteMessageType tempMessage = (VoteMessageType) groupMessagesArrayList.get(position);

            MyLog.e("CLASS = ", tempMessage.toString());

            MyLog.e("userssss", tempMessage.getUsersVoted().toString());

            ((VoteMessageViewHolder)groupViewHolder).nameLabel.setText(tempMessage.getFinalMessage());

            // A signature made from the current time gives each bind a new cache key, so the
            // creator's thumbnail is fetched again instead of reused from Glide's cache.
            Glide.with(context)
                    .load(GroupHelper.getInstance().getGroupUserForId(tempMessage.getCreatedUserId()).getImageThumbnail())
                    .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                    .centerCrop()
                    .placeholder(R.drawable.profile_image_placeholder)
                    .dontAnimate()
                    .into(((VoteMessageViewHolder)groupViewHolder).profileImageView);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            ((VoteMessageViewHolder)groupViewHolder).answersRecyclerView.setLayoutManager(linearLayoutManager);

            // Sum of every option's count, passed to the result adapter and shown in the vote
            // text.
            int total = 0;

            ArrayList<JSONObject> optionsArray = new ArrayList<>();

            // Each option key becomes its own object holding that key's count plus the whole votes
            // dictionary as a string under "voted_user_ids". With options {"Yes":2,"No":1} the
            // adapter gets two objects and total 3.
            Iterator<String> iter = tempMessage.getOptionsDictionary().keys();
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject tempObject = new JSONObject();

                try {
                    // A value that is not an int makes getInt throw, so that option is left out of
                    // both the list and the total.
                    tempObject.put(key, tempMessage.getOptionsDictionary().getInt(key));
                    tempObject.put("voted_user_ids", tempMessage.getVotesDictionary().toString());

                    total = total + tempMessage.getOptionsDictionary().getInt(key);

                    optionsArray.add(tempObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The vote text then reads "<total> out of <users.size()+1> have voted"; with a total
            // of 3 and four users given to setUsers it is "3 out of 5 have voted".
            VoteResultListViewAdapter adapter = new VoteResultListViewAdapter(optionsArray, context,total);
            ((VoteMessageViewHolder)groupViewHolder).answersRecyclerView.setAdapter(adapter);

            ((VoteMessageViewHolder)groupViewHolder).tvVoteResult.setText(total+" out of "+(users.size()+1) +" have voted");

        } else {

            // Any type not named above, code 0 in getItemViewType, is bound as a notification
            // showing its notification text.
            final NotificationMessageType tempTextMessage = (NotificationMessageType) groupMessagesArrayList.get(position);

            ((NotificationMessageViewHolder)groupViewHolder).nameLabel.setText(tempTextMessage.getNotificationMessage());


        }


    }

    /**
     * Returns the user id for one slot of the seven-face strip. It finds the winner's index, moves
     * by -3, -2, -1, +1, +2 or +3 for slots 1, 2, 3, 5, 6 and 7, and wraps into the array. With 5
     * users and the winner at index 1, slots 1-7 get indices 3, 4, 0, winner, 2, 3, 4, so faces
     * repeat when there are fewer than seven users.
     */
    private String getIndexForRandomiserUser(int currentIndex, JSONArray usersArray, String winner) {

        // Stays 0 when the winner id is not in the array.
        int winnerIndex = 0;

        for(int i = 0; i < usersArray.length() ; i ++){
            try {
                // Compares each element's string form, so an id stored as a number matches its
                // text.
                if(usersArray.get(i).toString().equals(winner)){
                    winnerIndex = i;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Any slot number other than 1-3 and 5-7 keeps index 0, the first user.
        int indexForCurrentIndex = 0;

        if(currentIndex == 1){
            indexForCurrentIndex = winnerIndex - 3;
        }
        else if(currentIndex == 2){
            indexForCurrentIndex = winnerIndex - 2;
        }
        else if(currentIndex == 3){
            indexForCurrentIndex = winnerIndex - 1;
        }
        else if(currentIndex == 5){
            indexForCurrentIndex = winnerIndex + 1;
        }
        else if(currentIndex == 6){
            indexForCurrentIndex = winnerIndex + 2;
        }
        else if(currentIndex == 7){
            indexForCurrentIndex = winnerIndex + 3;
        }

        // Each step adds the length once, and three steps cover an offset of -3 even with one
        // user: with one user and slot 1, -3 becomes -2, then -1, then 0; with two users, -3
        // becomes -1 and then 1.
        if(indexForCurrentIndex < 0){
            indexForCurrentIndex = usersArray.length() - Math.abs(indexForCurrentIndex);
        }
        if(indexForCurrentIndex < 0){
            indexForCurrentIndex = usersArray.length() - Math.abs(indexForCurrentIndex);
        }
        if(indexForCurrentIndex < 0){
            indexForCurrentIndex = usersArray.length() - Math.abs(indexForCurrentIndex);
        }
        // The same wrap upward: with 2 users, the winner at index 1 and slot 7, index 4 becomes 2
        // and then 0.
        if(indexForCurrentIndex >= usersArray.length()){
            indexForCurrentIndex = indexForCurrentIndex - usersArray.length();
        }
        if(indexForCurrentIndex >= usersArray.length()){
            indexForCurrentIndex = indexForCurrentIndex - usersArray.length();
        }
        if(indexForCurrentIndex >= usersArray.length()){
            indexForCurrentIndex = indexForCurrentIndex - usersArray.length();
        }

        // Falls back to the winner id when the array cannot serve the index, such as an empty
        // array, where get throws JSONException.
        String userForIndex = winner;

        try {
            userForIndex = usersArray.get(indexForCurrentIndex).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

                return userForIndex;
    }

    @Override
    public int getItemCount() {

        return groupMessagesArrayList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    /**
     * Chooses a row code for the message at position. onCreateViewHolder and the bind casts rely
     * on receiving the same code for the same message, so all three must change together.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage tempChatMessage = groupMessagesArrayList.get(position);

        MessageType messageType = tempChatMessage.getMessageType();

        // Stays 0 for any type not named below, which selects the notification cell.
        int messageTypeInt = 0;

        if(messageType == MessageType.TimestampMessage){

            //Timestamp

            messageTypeInt = 2103;

        } else if(messageType == MessageType.TextMessage){

            //Text Message

            boolean siblingMessageAbove = false;
            // For text, each neighbour counts only when it is a TextMessageType from the same
            // sender: position-1 sets siblingMessageBelow and position+1 sets siblingMessageAbove.
            boolean siblingMessageBelow = false;

            // The upper bound always holds here; the lower bound stops position 0 from reading
            // index -1.
            if(position-1 < groupMessagesArrayList.size() && position-1>=0){
                // instanceof, not the neighbour's MessageType, decides whether it is text.
                if(groupMessagesArrayList.get(position-1) instanceof TextMessageType){

                     final TextMessageType belowTextMessage = (TextMessageType) groupMessagesArrayList.get(position-1);

                    if(tempChatMessage.getCreatedUserId().equals(belowTextMessage.getCreatedUserId())){

                        siblingMessageBelow = true;
                    }
                }
            }

            // Inserting or removing a text message changes the codes of its neighbours, but those
            // rows get their new cell only when they are notified and bound again.
            if(position+1 < groupMessagesArrayList.size() && position+1>=0){
                if(groupMessagesArrayList.get(position+1) instanceof TextMessageType){

                    final TextMessageType aboveTextMessage = (TextMessageType) groupMessagesArrayList.get(position+1);

                    if(tempChatMessage.getCreatedUserId().equals(aboveTextMessage.getCreatedUserId())){

                        siblingMessageAbove = true;
                    }
                }
            }

            // With text from one sender at positions 4, 5 and 6, position 5 has both neighbours
            // and gets 131 or 3001, 4 has only position+1 and gets 121 or 2001, and 6 has only
            // position-1 and gets 111 or 1001.
            if(siblingMessageAbove && siblingMessageBelow){
                if(tempChatMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){
                    messageTypeInt = 131;
                } else {
                    messageTypeInt = 3001;
                }

            } else if(siblingMessageAbove){

                if(tempChatMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                    messageTypeInt = 121;
                } else {

                    messageTypeInt = 2001;
                }

            } else if(siblingMessageBelow){

                if(tempChatMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                    messageTypeInt = 111;
                } else {

                    messageTypeInt = 1001;
                }

            } else {

                if(tempChatMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                    messageTypeInt = 101;
                } else {

                    messageTypeInt = 1;
                }

            }

        } else if(messageType == MessageType.ImageMessage){

            //Image Message
            if(tempChatMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                messageTypeInt = 102;
            } else {

                messageTypeInt = 2;
            }

        } else if(messageType == MessageType.VideoMessage){

            //Video Message

            if(tempChatMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                messageTypeInt = 2101;
            } else {

                messageTypeInt = 2102;
            }

        }else if(messageType == MessageType.GiphyMessage){

            //Giphy Message
            if(tempChatMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                messageTypeInt = 103;
            } else {

                messageTypeInt = 3;
            }

        } else if(messageType == MessageType.RandomiserCreatedMessage){

            //Randomiser Created

            RandomiserMessageType randomiserMessageType = (RandomiserMessageType) groupMessagesArrayList.get(position);

            // Animated randomisers get code 4, the carousel, and the others 44. The flag is
            // cleared once the spin settles, so the next bind of that row switches it to the fixed
            // strip.
            if(randomiserMessageType.isAnimated()){

                //Animated


                messageTypeInt = 4;
                MyLog.e("Randomiser Animated", "WOOO!");

            } else {

                //Not Animated

                messageTypeInt = 44;

                MyLog.e("Randomiser Animated NOT", "WOOO!");
            }


        } else if(messageType == MessageType.ScreenshotAlertMessage){

            //Screenshot Alert

            messageTypeInt = 5;

        } else if(messageType == MessageType.ChatJoinMessage){

            //Chat Join

            messageTypeInt = 6;

        } else if(messageType == MessageType.ChatForfeitMessage){

            //Chat Forfeit

            messageTypeInt = 7;

        }  else if(messageType == MessageType.ChatRejoinMessage){

            //Chat Rejoin

            messageTypeInt = 8;

        }  else if(messageType == MessageType.PollCreatedMessage){

            //Poll Created

            messageTypeInt = 9;

        }  else if(messageType == MessageType.PollDecidedMessage){

            //Poll Decided

            messageTypeInt = 10;

        }  else if(messageType == MessageType.EventCreatedMessage){

            //Event Created

            messageTypeInt = 11;

        }  else if(messageType == MessageType.EventUpdatedMessage){

            //Event Updated

            messageTypeInt = 12;

        }  else if(messageType == MessageType.EventDeletedMessage){

            //Event Deleted

            messageTypeInt = 13;

        }  else if(messageType == MessageType.EventResponseMessage){

            //Event Responded

            messageTypeInt = 14;

        } else if(messageType == MessageType.UserNicknameChangedMessage){

            //User Nickname Changed

            messageTypeInt = 15;

        } else if(messageType == MessageType.UserImageChangedMessage){

            //User Image Changed

            messageTypeInt = 16;

        } else if(messageType == MessageType.GroupNameChangedMessage){

            //Group Name Changed

            messageTypeInt = 17;

        } else if(messageType == MessageType.GroupImageChangedMessage){

            //Group Image Changed

            messageTypeInt = 18;

        } else if(messageType == MessageType.GroupAdminChangedMessage){

            //Group Admin Changed

            messageTypeInt = 19;

        } else if(messageType == MessageType.MessageVoteMessage){

            //Group Message Vote Message

            messageTypeInt = 20;

        }


        return messageTypeInt;
    }

    /**
     * Replaces the contents rather than the list object. Nothing is notified, so vote rows show
     * the new count only on their next bind.
     */
    public void setUsers(ArrayList<GroupUser> groupUsers){
        users.clear();
        users.addAll(groupUsers);
        MyLog.e("users_adapter", ""+groupUsers.size());
    }

    /**
     * Opens the full-screen voters dialog for a message. An empty list does nothing, and a list
     * holding only "up" is empty once that entry is removed, so no dialog appears.
     */
    private void showReactedUsers(ArrayList usersVoted) {

        if(usersVoted.size() != 0){

            String name = "";
            for (int i = 0; i < usersVoted.size(); i ++) {
                // Entries equal to "up" in any letter case are left out of the joined names.
                if(!(usersVoted.get(i).toString().toLowerCase()).equals("up")){

                    name = name + GroupHelper.getInstance().getGroupUserForId(usersVoted.get(i).toString()).getName() + " ";
                }
            }

                // The count's "up" key is not a voter, wherever it stands.
                usersVoted.remove("up");



            // The dialog is built in every non-empty case but shown only when voters remain after
            // the removal.
            ViewLikedMessagesDialog dialog = new ViewLikedMessagesDialog(context, R.style.FullScreenDialogStyle,usersVoted);

                if(usersVoted.size() > 0){
                    dialog.show();
                }


        }
    }

    /**
     * Sends a message vote for the entry at messageNumber and, when the server answers, refreshes
     * that message's counts from the local store. When GroupHelper reports the current user as
     * blocked, nothing happens and the button stays enabled.
     */
    private void reactButtonPressedForMessageNumber(int messageNumber, final View v){

        if(!GroupHelper.getInstance().isCurrentUserBlocked()){

            //User is not blocked.

            v.setEnabled(false);
            // The button stays disabled until the DataManager reply or failure arrives. The
            // callers here only reach this for others' messages, so with an unchanged stored id
            // the check below passes.
            v.setClickable(false);

            // Looked up by the position captured when the row was bound.
            final ChatMessage chatMessage =  groupMessagesArrayList.get(messageNumber);

            if(!chatMessage.getCreatedUserId().equals(CustomPreferences.getInstance().preferences.getString("userId",""))){

                MyLog.e("reacted",chatMessage.getUsersVoted().toString());

                final DatabaseManager databaseManager = new DatabaseManager(context);

                // Vote body: type "message-vote", vote type "message", option "yes", the message
                // id as the entity and the current user as both current and creating user. The
                // same option is sent whether the tap added or removed the reaction.
                VoteMessageType voteMessageType = new VoteMessageType();

                voteMessageType.setTypeString("message-vote");
                voteMessageType.setVoteTypeString("message");
                voteMessageType.setVoteOption("yes");
                voteMessageType.setVoteEntityId(chatMessage.getMessageId());
                voteMessageType.setCurrentUser(CustomPreferences.getInstance().preferences.getString("userId",""));
                voteMessageType.setCreatedUserId(CustomPreferences.getInstance().preferences.getString("userId",""));

                DatabaseHelper databaseHelper = new DatabaseHelper(context);
                // Runs after createMessageForGroupId finishes, or at once when onFailure is called
                // directly below.
                databaseHelper.setCompletionHandler(new CompletionHandler() {
                    @Override
                    public void hande(Object data) {

                        Log.e("RETURNDATA",data.toString());
                        DataManager dataManager = new DataManager();
                        // Fetches the message by id from the server; a failure is routed to
                        // onResponse(null), so both paths re-enable the button.
                        dataManager.getMessageByMessageId(chatMessage.getMessageId(), new DataManager.ResponseListener() {
                            @Override
                            public void onResponse(Response response) {

                                v.setEnabled(true);
                                v.setClickable(true);

                                // After a reply the stored copy has the server's counts; with none,
                                // the counts from before the tap, right when the vote was not sent
                                // either (else the row keeps the tap's counts).
                                if(response != null || DatabaseHelper.NETWORK_ERROR.equals(data)){
                                    //New message got from server

                                    final String message = databaseManager.getMessageByMessageId(chatMessage.getMessageId());
                                    // Null means the local store has no copy, and the list keeps
                                    // the counts from the tap.
                                    if(message != null){

                                        try {
                                            final ChatMessage cm = new ChatMessage(new JSONObject(message));

                                            // Matched by message id, not the tapped position,
                                            // because rows may have moved during the request; only
                                            // the first match is updated.
                                            for(int i = 0 ; i < groupMessagesArrayList.size() ; i ++){

                                                ChatMessage cmi = groupMessagesArrayList.get(i);

                                                if(cmi.getMessageId().equals(chatMessage.getMessageId())){

                                                    cmi.setUpVotes(cm.getUpVotes());
                                                    cmi.setUsersVoted(cm.getUsersVoted());

                                                    // The same object is stored back; the change the row
                                                    // shows comes from the copied counts and the
                                                    // notifyItemChanged that rebinds it.
                                                    groupMessagesArrayList.set(i, cmi);
                                                    GroupChatMessageListViewAdapter.this.notifyItemChanged(i);
                                                    break;
                                                }

                                            }

                                            } catch (JSONException e) {
                                            e.printStackTrace();
                                        }


                                    }

                                }



                            }

                            @Override
                            public void onFailure(Throwable t) {
                                onResponse(null);
                            }
                        });
                    }
                });

                // Without a connection nothing is sent; the handler is told so as for a request
                // that got no reply, which gives the button back and undoes the tap.
                if(Utilities.isNetworkConnected(context)){
                    databaseHelper.createMessageForGroupId(chatMessage.getGroupId(), voteMessageType);
                } else {
                    databaseHelper.onFailure(null, null);
                }

            }
        }
    }

    /**
     * Holder for every text-style cell: plain and grouped text, rejoin, event-updated and
     * admin-change rows. A view missing from a layout comes back null from findViewById.
     */
    public static class TextMessageViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;
        TextView descriptionLabel;
        TextView reactionCountLabel;
        ImageButton reactButton;
        ImageView ivStatus;

        TextMessageViewHolder(View v) {
            super(v);

            MyLog.e("TEXT MEXXAGE", "GO!");

            nameLabel = (TextView) v.findViewById(R.id.nameLabel);
            descriptionLabel = (TextView) v.findViewById(R.id.descriptionLabel);
            reactionCountLabel = (TextView) v.findViewById(R.id.reactionCountLabel);
            reactButton = (ImageButton) v.findViewById(R.id.reactButton);
            ivStatus = (ImageView)v.findViewById(R.id.ivStatus);

        }
    }

    /**
     * Holder for image cells; the picture view is a PorterShapeImageView, and the download button
     * comes from the id imageButton9.
     */
    public static class ImageMessageViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;
        PorterShapeImageView imageView;
        TextView reactionCountLabel;
        ImageButton reactButton;
        ImageButton btnDownload;
        ImageView ivStatus;

        ConstraintLayout backgroundView;
        ImageMessageViewHolder(View v) {
            super(v);

            MyLog.e("IMAGE MEXXAGE", "GO!");

            nameLabel = (TextView) v.findViewById(R.id.nameLabel);
            imageView = (PorterShapeImageView) v.findViewById(R.id.imageView);
            reactionCountLabel = (TextView) v.findViewById(R.id.reactionCountLabel);
            reactButton = (ImageButton) v.findViewById(R.id.reactButton);
            btnDownload = v.findViewById(R.id.imageButton9);
            ivStatus = (ImageView) v.findViewById(R.id.ivStatus);
            backgroundView = (ConstraintLayout) v.findViewById(R.id.backgroundView);
        }
    }


    /**
     * Holder for video cells; the progress bar and play icon trade places as the thumbnail goes
     * from local to uploaded, and backgroundView takes the press that turns the host's touch
     * switch on.
     */
    public static class VideoMessageViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;
        PorterShapeImageView imageView;
        TextView reactionCountLabel;
        ImageButton reactButton;
        ProgressBar progressBar;
        ImageView playIcon;
        ImageView ivStatus;
        public ConstraintLayout backgroundView;

        VideoMessageViewHolder(View v) {
            super(v);

            MyLog.e("IMAGE MEXXAGE", "GO!");

            nameLabel = (TextView) v.findViewById(R.id.nameLabel);
            imageView = (PorterShapeImageView) v.findViewById(R.id.imageView);

            reactionCountLabel = (TextView) v.findViewById(R.id.reactionCountLabel);
            reactButton = (ImageButton) v.findViewById(R.id.reactButton);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            playIcon = (ImageView) v.findViewById(R.id.playIconImageview);
            ivStatus = (ImageView) v.findViewById(R.id.ivStatus);
            backgroundView = (ConstraintLayout) v.findViewById(R.id.backgroundView);

        }
    }

    /**
     * Holder for giphy cells; the picture view is a plain ImageView with no shape mask.
     */
    public static class GiphyMessageViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;
        ImageView imageView;
        TextView reactionCountLabel;
        ImageButton reactButton;
        ImageView ivStatus;
        ConstraintLayout backgroundView;
        GiphyMessageViewHolder(View v) {
            super(v);

            MyLog.e("GIPHY MEXXAGE", "GO!");

            nameLabel = (TextView) v.findViewById(R.id.nameLabel);
            imageView = (ImageView) v.findViewById(R.id.imageView);
            reactionCountLabel = (TextView) v.findViewById(R.id.reactionCountLabel);
            reactButton = (ImageButton) v.findViewById(R.id.reactButton);
            ivStatus = (ImageView) v.findViewById(R.id.ivStatus);
            backgroundView = (ConstraintLayout) v.findViewById(R.id.backgroundView);
        }
    }

    /**
     * Holder for the fixed randomiser strip: slot 4 shows the winner and slots 1-3 and 5-7 the
     * users around it.
     */
    public static class RandomiserMessageViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;
        TextView descriptionLabel;

        TextView profileNameLabel1;
        TextView profileNameLabel2;
        TextView profileNameLabel3;
        TextView profileNameLabel4;
        TextView profileNameLabel5;
        TextView profileNameLabel6;
        TextView profileNameLabel7;

        CircleImageView profileImageView1;
        CircleImageView profileImageView2;
        CircleImageView profileImageView3;
        CircleImageView profileImageView4;
        CircleImageView profileImageView5;
        CircleImageView profileImageView6;
        CircleImageView profileImageView7;

        RandomiserMessageViewHolder(View v) {
            super(v);

            MyLog.e("RANDOMISER MEXXAGE", "GO!");

            nameLabel = (TextView) v.findViewById(R.id.nameLabel);
            descriptionLabel = (TextView) v.findViewById(R.id.descriptionLabel);

            profileNameLabel1 = (TextView) v.findViewById(R.id.profileNameLabel1);
            profileNameLabel2 = (TextView) v.findViewById(R.id.profileNameLabel2);
            profileNameLabel3 = (TextView) v.findViewById(R.id.profileNameLabel3);
            profileNameLabel4 = (TextView) v.findViewById(R.id.profileNameLabel4);
            profileNameLabel5 = (TextView) v.findViewById(R.id.profileNameLabel5);
            profileNameLabel6 = (TextView) v.findViewById(R.id.profileNameLabel6);
            profileNameLabel7 = (TextView) v.findViewById(R.id.profileNameLabel7);

            profileImageView1 = (CircleImageView) v.findViewById(R.id.profileImageView1);
            profileImageView2 = (CircleImageView) v.findViewById(R.id.profileImageView2);
            profileImageView3 = (CircleImageView) v.findViewById(R.id.profileImageView3);
            profileImageView4 = (CircleImageView) v.findViewById(R.id.profileImageView4);
            profileImageView5 = (CircleImageView) v.findViewById(R.id.profileImageView5);
            profileImageView6 = (CircleImageView) v.findViewById(R.id.profileImageView6);
            profileImageView7 = (CircleImageView) v.findViewById(R.id.profileImageView7);

        }
    }

    /**
     * Carousel randomiser holder. It is an inner class rather than static, so each instance keeps
     * a reference to this adapter.
     */
    class RadomiserViewHolder extends RecyclerView.ViewHolder {

        RecyclerViewTouchDisable rvRandomiser;
        TextView nameLabel;
        TextView descriptionLabel;

        public RadomiserViewHolder(View itemView) {
            super(itemView);
            rvRandomiser = (RecyclerViewTouchDisable) itemView.findViewById(R.id.rvRandomiser);
            nameLabel = (TextView) itemView.findViewById(R.id.nameLabel);
            descriptionLabel = (TextView) itemView.findViewById(R.id.descriptionLabel);

        }
    }

    /**
     * Holder shared by screenshot, join, forfeit and poll-created rows; its icon comes from the id
     * iconImageView.
     */
    public static class ScreenshotTakenMessageViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;
        TextView descriptionLabel;
        ImageView imageView;

        ScreenshotTakenMessageViewHolder(View v) {
            super(v);

            MyLog.e("SCREENSHOT MEXXAGE", "GO!");

            nameLabel = (TextView) v.findViewById(R.id.nameLabel);
            descriptionLabel = (TextView) v.findViewById(R.id.descriptionLabel);
            imageView = (ImageView) v.findViewById(R.id.iconImageView);

        }
    }

    /**
     * Holder for created-event, deleted-event and event-response rows.
     */
    public static class EventMessageViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;
        TextView descriptionLabel;
        Button goingButton;
        Button notGoingButton;
        /**
         * Id of the event this row last showed; null in a new holder, so the first bind always
         * resets the buttons. The button tags hold 1 for the chosen answer, 0 for the other and
         * null when no answer is known.
         */
        String eventId;

        EventMessageViewHolder(View v) {
            super(v);

            MyLog.e("EVENT MEXXAGE", "GO!");

            nameLabel = (TextView) v.findViewById(R.id.nameLabel);
            descriptionLabel = (TextView) v.findViewById(R.id.descriptionLabel);
            goingButton = (Button) v.findViewById(R.id.goingButton);
            notGoingButton = (Button) v.findViewById(R.id.notGoingButton);
        }
    }

    /**
     * Holder for decided polls and message votes; tvVoteResult comes from the id tvNumberOfVotes.
     */
    public static class VoteMessageViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;
        RecyclerView answersRecyclerView;
        ImageView profileImageView;
        TextView tvVoteResult;
        View divider;

        VoteMessageViewHolder(View v) {
            super(v);

            MyLog.e("VOTE MEXXAGE", "GO!");

            nameLabel = (TextView) v.findViewById(R.id.nameLabel);
            answersRecyclerView = (RecyclerView) v.findViewById(R.id.answersRecyclerView);
            profileImageView = (ImageView) v.findViewById(R.id.profileImageView);
            tvVoteResult = v.findViewById(R.id.tvNumberOfVotes);
            divider = v.findViewById(R.id.divider);

        }
    }

    /**
     * The description comes from the id answerField4.
     */
    public static class AdminImageChangeNotificationMessageViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;
        TextView descriptionLabel;
        ImageView imageView;

        AdminImageChangeNotificationMessageViewHolder(View v) {
            super(v);

            MyLog.e("ADMIN IMAGE MEXXAGE", "GO!");

            nameLabel = (TextView) v.findViewById(R.id.nameLabel);
            descriptionLabel = (TextView) v.findViewById(R.id.answerField4);
            imageView = (ImageView) v.findViewById(R.id.imageView);
        }
    }

    /**
     * The description comes from the id answerField2.
     */
    public static class AdminTextChangeNotificationMessageViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;
        TextView descriptionLabel;

        AdminTextChangeNotificationMessageViewHolder(View v) {
            super(v);

            MyLog.e("ADMIN TEXT MEXXAGE", "GO!");

            nameLabel = (TextView) v.findViewById(R.id.nameLabel);
            descriptionLabel = (TextView) v.findViewById(R.id.answerField2);
        }
    }

    /**
     * Fallback holder with a single label for notification text.
     */
    public static class NotificationMessageViewHolder extends RecyclerView.ViewHolder {

        TextView nameLabel;

        NotificationMessageViewHolder(View v) {
            super(v);

            MyLog.e("NOTIFICATION MESSAGE", "GO!");

            nameLabel = (TextView) v.findViewById(R.id.nameLabel);
        }
    }

    /**
     * Holder for the timestamp row.
     */
    public static class TimeStampMessageViewHolder extends RecyclerView.ViewHolder {

        TextView tvTimeStamp;

        public TimeStampMessageViewHolder(View itemView) {
            super(itemView);
            tvTimeStamp = itemView.findViewById(R.id.tvTimeStamp);

        }
    }

    /**
     * Implemented by the host context, which the constructor casts to it; called with a row's
     * bind-time position after its picture or thumbnail is ready.
     */
    public interface GroupChatInterface {
        void onImageLoaded(int position);
    }

    /**
     * Implemented by GroupChatViewController hosts: true on a media background press, false after
     * the download, reaction and count presses that send it.
     */
    public interface GroupChatInterfaceForDisableTouchEvent {
        void disableTouchEvent(boolean state);
    }

    /**
     * Loads any Glide model as a center-cropped bitmap and shows it as a circle. With border true,
     * a ring in color is drawn first; color is hex without "#", since the "#" is added here.
     */
    public static <T> void circleImage(ImageView imageView, final T uri, final boolean border, final String color) {
        Glide.with(imageView.getContext())
                .load(uri)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), border ? addBorder(resource, imageView.getContext(), "#" + color) : resource);
                        // setCircular clips the drawable to a circle whose diameter is the
                        // bitmap's smaller side.
                        circularBitmapDrawable.setCircular(true);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    /**
     * Returns a new bitmap 8 pixels wider and taller, with the image clipped to a circle and
     * ringed in color. For a 100×80 bitmap the output is 108×88, the radius is 40 and the centre
     * is at (54, 44).
     */
    private static Bitmap addBorder(Bitmap resource, Context context, String color) {

        int w = resource.getWidth();
        int h = resource.getHeight();
        // Half the smaller side, so the circle fits the shorter dimension.
        int radius = Math.min(h / 2, w / 2);
        Bitmap output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);

        Paint p = new Paint();
        p.setAntiAlias(true);
        Canvas c = new Canvas(output);
        // Clears the new bitmap to transparent so everything outside the disc stays empty.
        c.drawARGB(0, 0, 0, 0);
        p.setStyle(Paint.Style.FILL);

        // An opaque disc is drawn first as the mask for the next step.
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);

        // SRC_IN keeps the bitmap only where the disc was drawn, so the corners stay transparent.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        c.drawBitmap(resource, 4, 4, p);
        // The transfer mode is cleared so the ring draws normally over the result.
        p.setXfermode(null);

        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.parseColor(color));
        // A 3-pixel stroke centred on the radius, so with radius 40 it covers 38.5 to 41.5 pixels
        // from the centre.
        p.setStrokeWidth(3);
        c.drawCircle((w / 2) + 4, (h / 2) + 4, radius, p);

        return output;
    }

    /**
     * Called when a send completes: finds the row whose id equals the temporary id, copies the
     * server's data by type, sets status 1 and rebinds that row. Only the first match is changed,
     * and with no match nothing happens.
     */
    void refreshItem(OnMessageSendCompleted onMessageSendCompleted) {

        MyLog.e("REFRESH_ADAPTER", "" + onMessageSendCompleted.getTempMessageId());
        for (int index = 0; index < groupMessagesArrayList.size(); index++) {
            ChatMessage message = groupMessagesArrayList.get(index);
            MyLog.e("matching_ids", "" + message.getMessageId() + " Old"+onMessageSendCompleted.getTempMessageId()+" Result:"+ message.getMessageId().equals(onMessageSendCompleted.getTempMessageId()));
            if (message.getMessageId().equals(onMessageSendCompleted.getTempMessageId())) {
                MyLog.e("MYAPP_MATCHED", onMessageSendCompleted.getTempMessageId());
                switch (message.getMessageType()) {

                    // The completed message must be the same subclass as the list entry, or the
                    // cast throws ClassCastException.
                    case TextMessage:
                        TextMessageType textMessageType = (TextMessageType) onMessageSendCompleted.getMessage();
                        TextMessageType textMsgOld = (TextMessageType) groupMessagesArrayList.get(index);
                        textMsgOld.setMessageStatus(1);
                        textMsgOld.setMessageId(textMessageType.getMessageId());
                        groupMessagesArrayList.set(index, textMsgOld);
                        break;
                    case ImageMessage:
                        ImageMessageType imageMessageType = (ImageMessageType) onMessageSendCompleted.getMessage();
                        ImageMessageType oldImage = (ImageMessageType) groupMessagesArrayList.get(index);
                        oldImage.setMessageId(imageMessageType.getMessageId());
                        oldImage.setImageUrl(imageMessageType.getImageUrl());
                        oldImage.setMessageStatus(1);
                        groupMessagesArrayList.set(index, oldImage);
                        break;
                    // For videos the video and image URLs and the status change, but the message
                    // id is left as it was.
                    case VideoMessage:
                        VideoMessageType videoMessageType = (VideoMessageType) onMessageSendCompleted.getMessage();
                        VideoMessageType oldVideoMsg = (VideoMessageType) groupMessagesArrayList.get(index);
                        oldVideoMsg.setVideoUrl(videoMessageType.getVideoUrl());
                        oldVideoMsg.setImageUrl(videoMessageType.getImageUrl());
                        oldVideoMsg.setMessageStatus(1);
                        groupMessagesArrayList.set(index, oldVideoMsg);
                        break;
                    case GiphyMessage:
                        GiphyMessageType giphyMessageType = (GiphyMessageType) onMessageSendCompleted.getMessage();
                        GiphyMessageType giphyOld = (GiphyMessageType) groupMessagesArrayList.get(index);
                        giphyOld.setMessageStatus(1);
                        giphyOld.setMessageId(giphyMessageType.getMessageId());
                        groupMessagesArrayList.set(index, giphyOld);
                        break;
                }
                // Types without a case arrive here unchanged and are still rebound.
                notifyItemChanged(index);
                break;
            }
        }
    }

    /**
     * Returns the live entry; positions outside 0 to getItemCount() - 1 throw
     * IndexOutOfBoundsException.
     */
    public ChatMessage getMessage(int position){
        return groupMessagesArrayList.get(position);
    }

    /**
     * Asks the media scanner to index one file by broadcasting its file URI.
     */
    private void addPicToGallery(String mCurrentPhotoPath, Context mContext) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);
    }

}
