package com.fendavel.banta.ui.groupChatScreen;

import android.content.ContentValues;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.fendavel.banta.CompletionHandler;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.GroupUsersListViewAdapter;
import com.fendavel.banta.MyApplication;
import com.fendavel.banta.PubnubHelper;
import com.fendavel.banta.R;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.GroupUser;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.classes.messageTypes.ScreenShotTakenMessageType;
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.utilities.MyLog;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group chat screen. It receives live messages over PubNub, keeps the local database in step with
 * them, and enables or disables input based on group membership.
 */
public class GroupChatViewController extends AppCompatActivity implements GroupChatMessageListViewAdapter.GroupChatInterface,DatabaseHelper.InternetError,GroupChatMessageListViewAdapter.GroupChatInterfaceForDisableTouchEvent {

    RecyclerView recyclerView;
    ImageButton imageButtonAdd;
    ConstraintLayout footerView;
    RecyclerView groupUserRecyclerView;
    GroupChatMessageListViewAdapter adapter;
    ConstraintLayout groupUsersConstraintView;
    GroupChat currentGroup;
    LinearLayoutManager linearLayoutManager;
    TextView tvBlockMesssage;
    private ArrayList messagesArrayList = new ArrayList<>();
    DatabaseManager databaseManager;
    private ArrayList pendingJoinChat = new ArrayList<>();
    private int currentPage = 0;
    String currentGroupId;
    private ArrayList usersArray = new ArrayList<>();
    private ArrayList allUsersArray = new ArrayList<>();
    private ArrayList pollsArray = new ArrayList<>();
    String userStatus = "";
    int activeGroupUserSize = 0;
    SubscribeCallback subscribeCallback;
    ChatMessage oldPNMessage = null;
    TextView tvPeopleNeeded;
    DataManager dataManager;

    // Subscribes to the group's PubNub channel and handles incoming messages
    private void setupPubNub() {
        // The channel name is the configured prefix plus the group id. The same name is used for
        // the subscription and the push registration.
        final String pubnubChannelName = getString(R.string.pub_nub_prefix) + currentGroup.getGroupId();
        subscribeCallback = new SubscribeCallback() {
            @Override
            public void status(PubNub pubnub, PNStatus status) {
            }

            @Override
            public void message(PubNub pubnub, final PNMessageResult message) {
                // The payload is converted to a string once, so the delayed work below parses the
                // same text.
                final String messageString = message.getMessage().toString();
                if (message.getChannel() != null) {
                    // Message has been received on channel group stored in
                    // message.getChannel()
                } else {
                    // Message has been received on channel stored in
                    // message.getSubscription()
                }
                MyLog.e("GOT MESSAGE", "CHANNEL LISTENER in channel " + message.getChannel() + " for Message = " + message.getMessage().toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Handler handler = new Handler();
                        // The handler is created on the main thread, so the processing below runs
                        // there, 250 ms after the message arrives.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Every received message is written to the database and marked as
                                // its group's latest before the duplicate and group checks.
                                // Messages for other groups, or ones already on screen, are still
                                // stored here.
                                JSONObject objMessage = new JSONObject();
                                try {
                                    JSONArray jA = new JSONArray();
                                    JSONObject jOb = new JSONObject(message.getMessage().toString());
                                    jA.put(jOb);
                                    // The group's last message is stored in the same {"models":
                                    // [message]} shape as the message list, holding just this one
                                    // message.
                                    objMessage.put("models", jA);
                                    MyLog.e("DATAINSERTED", objMessage.toString());

                                    JSONObject objMsg = new JSONObject(message.getMessage().toString());
                                    ChatMessage mChatMsg = new ChatMessage(objMsg);
                                    databaseManager.insertMessage(objMsg, 1);
                                    ContentValues val = new ContentValues();
                                    // Both columns take the message's "updated" value. If that key
                                    // is missing, a JSONException skips the rest of this block,
                                    // but the display steps below still run.
                                    val.put("updated", objMsg.getString("updated"));
                                    val.put("last_message", objMsg.getString("updated"));
                                    databaseManager.updateGroupsTable(val, mChatMsg.getGroupId());
                                    databaseManager.updateGroupData(mChatMsg.getGroupId(), objMessage.toString(), "group_last_msg");
                                    JSONObject objGroupIds = MyApplication.getGroupDataByTimeStamp();
                                    // The group's local timestamp is the device's current time,
                                    // not the message's own time.
                                    objGroupIds.put(mChatMsg.getGroupId(), System.currentTimeMillis());
                                    MyApplication.setGroupDataByTimeStamp(objGroupIds);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                JSONObject jsonData = null;
                                try {
                                    jsonData = new JSONObject(messageString);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String messageId = "noMessageId";
                                try {
                                    messageId = jsonData.get("message_id").toString();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Messages already in the list are matched by message_id and
                                    // ignored. A message without an id is checked as
                                    // "noMessageId".
                                    if (!checkMessagsForMessageId(messageId)) {
                                        // Only messages whose group_id matches the open group are
                                        // added to the screen.
                                        if (currentGroup.getGroupId().equals(jsonData.get("group_id").toString())) {

                                            // The first message received while the list is empty
                                            // is kept in oldPNMessage.
                                            if (messagesArrayList.size() == 0) {
                                                oldPNMessage = new ChatMessage(jsonData);
                                            }
                                            // The item count is taken before the message is added,
                                            // so the UI step below can tell whether the list
                                            // changed.
                                            int chatSizeOld = 0;
                                            if (recyclerView.getAdapter() != null) {
                                                chatSizeOld = recyclerView.getAdapter().getItemCount();
                                            }

                                            // A message is shown only while GroupHelper holds a
                                            // current group with a non-null notification group id.
                                            // Otherwise the method returns, skipping group-change
                                            // processing and the list refresh.
                                            if (GroupHelper.getInstance().getCurrentGroup() != null  && GroupHelper.getInstance().getCurrentGroup().getGroupIdForNotif()!=null) {
                                                    ChatMessage cm= new ChatMessage(jsonData);
                                                    // Admin-change messages get no time entry. All other
                                                    // messages add one for their creation date before
                                                    // the message itself is processed.
                                                    if(cm.getMessageType()!=MessageType.GroupAdminChangedMessage) {
                                                        addTimeToChatDirect(cm.getCreatedDate());
                                                    }
                                                processMessageData(jsonData,false,true);
                                            } else {
                                                    return;
                                                }

                                                // Group changes carried by the message are applied
                                                // only after the message has been added to the list.
                                                processNewMessageForGroupChanges(jsonData);
                                            final int finalChatSizeOld = chatSizeOld;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The first displayed message attaches the adapter.
                                                    // The stack-from-end choice and scroll listener are
                                                    // posted, so they run after the adapter has been
                                                    // set.
                                                    if (recyclerView.getAdapter() == null) {
                                                        recyclerView.setAdapter(adapter);
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (linearLayoutManager.findLastVisibleItemPosition() + 1 == linearLayoutManager.getItemCount()) {    // stack from the end only if the list is scrolled to the bottom
                                                                    linearLayoutManager.setStackFromEnd(true);
                                                                } else {
                                                                    linearLayoutManager.setStackFromEnd(false);
                                                                }
                                                                setRecyclerViewScrollListener();
                                                            }
                                                        }, 0);
                                                    }else{
                                                        // The adapter is refreshed only when the item count
                                                        // differs from the one taken before processing.
                                                        if (finalChatSizeOld != recyclerView.getAdapter().getItemCount()) {
                                                            recyclerView.getAdapter().notifyDataSetChanged();
                                                        }
                                                    }
                                                    // The badge count passed on is the stored total
                                                    // minus this group's unread count. For example, a
                                                    // badge of 7 and 3 unread gives 4. Both strings must
                                                    // parse as integers or parseInt throws
                                                    // NumberFormatException.
                                                    markGroupChatAsSeen(Integer.parseInt(CustomPreferences.getInstance().preferences.getString("badgeCount","").toString())-Integer.parseInt(currentGroup.getUnreadMessages()));
                                                }
                                            });
                                        } else {
                                            //if msg received is not for this group chat screen
                                            MyLog.e("MESSAGE RECIEVED", "For a differend group");
                                        }
                                    }else{
                                        //messages already exists in message array
                                        MyLog.e("MESSAGE RECIEVED", "Message already exists");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 250);
                    }
                });

            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            }
        };

        // All listeners are removed before this screen's callback is added, so only the current
        // group's callback handles incoming messages.
        PubnubHelper.getInstance(this).removeAllListeners();

        PubnubHelper.getInstance(this).removeAllListeners();
        PubnubHelper.getInstance(this).currentListeners.add(subscribeCallback);
        PubnubHelper.getInstance(this);
        // The same callback object is added to the client, so it both receives messages and is
        // tracked in currentListeners.
        PubnubHelper.getClient().addListener(subscribeCallback);
        PubnubHelper.getInstance(this);
        PubnubHelper.getClient().subscribe()
                .channels(Arrays.asList(pubnubChannelName))
                .execute();
        PubnubHelper.getInstance(this);
        // Registers the group channel for GCM push. The result is only logged.
        PubnubHelper.getClient().addPushNotificationsOnChannels()
                .pushType(PNPushType.GCM)
                .channels(Arrays.asList(pubnubChannelName))
                .deviceId("")
                .async(new PNCallback<PNPushAddChannelResult>() {
                    @Override
                    public void onResponse(PNPushAddChannelResult result, PNStatus status) {
                        MyLog.e("RECIEVE", " PUSH NOTIFICATION!! " + result);
                    }
                });
        // the publish request is built but never executed
        PubnubHelper.getInstance(this);
        PubnubHelper.getClient().publish().channel(pubnubChannelName).message("HELLO");
    }




    /**
     * Hides the group users panel and scrolls to adapter position 0. Does nothing when there is no
     * adapter or the list is empty.
     */
    void scrollChatToBotom() {
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() != 0) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    groupUsersConstraintView.setVisibility(View.GONE);
                    recyclerView.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Linear scan of the message list. Returns true when any ChatMessage in the list has a
     * matching id.
     */
    private boolean checkMessagsForMessageId(String msgId ){
        boolean messageIdExists=false;
        for(Object msg: messagesArrayList){
            MyLog.e("Comparing! = ",msgId+ " with "+((ChatMessage) msg).getMessageId());
            if(msg instanceof ChatMessage){
                if( ((ChatMessage) msg).getMessageId().equals(msgId)){
                    messageIdExists=true;
                    break;
                }
            }
        }
        return messageIdExists;
    }




    /**
     * Fetches the group's users and rebuilds the member lists, the admin panel and the input state
     * from the response.
     */
    private void loadGroupUsers() {
        activeGroupUserSize = 0;
        userStatus = "";
        if (currentPage == 0) {
        }

        dataManager.getUsersForGroupId(currentGroupId, "true", new DataManager.ResponseListenerString() {
            @Override
            public void onResponse(String response) {
                try {
                    // The lists and counter are cleared on each response, so repeated loads do not
                    // add duplicate entries.
                    usersArray.clear();
                    allUsersArray.clear();
                    activeGroupUserSize = 0;
                    MyLog.e("GROUP_USERS", response.toString());
                    JSONObject jsonData = new JSONObject(response.toString());
                    JSONArray tempUsersArray = new JSONArray(jsonData.get("group_users").toString());
                    JSONArray tempExpandedUsersArray = new JSONArray(jsonData.get("users").toString());

                    GroupUser adminUser = new GroupUser();
                    MyLog.e("group users", tempUsersArray.toString());
                    // Parsing stops at the first element that is not a JSON object, or is null.
                    // Later entries are ignored.
                    for (int i = 0; i < tempUsersArray.length(); i++) {
                        JSONObject objUser;
                        try {
                            objUser = (JSONObject) tempUsersArray.get(i);
                        } catch (Exception e) {
                            Log.e("EXCEP_LOADING", "ERROR");
                            break;
                        }
                        if (objUser == null) {
                            break;
                        }
                        MyLog.e("USER_PER", objUser.toString());
                        GroupUser groupUser = new GroupUser(objUser);
                        // Both active and blocked members count toward the size that enables
                        // sending.
                        if (groupUser.getStatus().equals("active") || groupUser.getStatus().equals("blocked")) {
                            activeGroupUserSize += 1;
                        }


                        // Non-admin members who are invited or have left are kept out of
                        // usersArray but still reach allUsersArray.
                        if (!groupUser.getUserId().equals(currentGroup.getAdminUserId())) {
                            if (!groupUser.getStatus().equals("invited") && !groupUser.getStatus().equals("left")) {

                                // The display name comes from the expanded "users" list, matched
                                // on _id. If several entries match, the last one wins.
                                for (int j = 0; j < tempExpandedUsersArray.length(); j++) {
                                    JSONObject expandedUser = tempExpandedUsersArray.getJSONObject(j);

                                    if (groupUser.getUserId().equals(expandedUser.getString("_id"))) {
                                        groupUser.setRealName(expandedUser.getString("name"));
                                        MyLog.e("Found User", "Name = " + groupUser.getRealName());
                                    }
                                }
                                if (!groupUser.getStatus().equals("left")) {
                                    usersArray.add(groupUser);
                                }
                                if (groupUser.getStatus().equals("left")) {
                                    Toast.makeText(GroupChatViewController.this, "user has left", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            for (int j = 0; j < tempExpandedUsersArray.length(); j++) {
                                JSONObject expandedUser = tempExpandedUsersArray.getJSONObject(j);

                                if (groupUser.getUserId().equals(expandedUser.getString("_id"))) {
                                    groupUser.setRealName(expandedUser.getString("name"));
                                    MyLog.e("Found User", "Name = " + groupUser.getRealName());
                                }
                            }
                            // If no admin entry is found, adminUser stays an empty GroupUser.
                            adminUser = groupUser;

                            if (groupUser.getUserId().equals(CustomPreferences.getInstance().preferences.getString("userId", ""))) {
                                findViewById(R.id.adminOnlyConstraintView).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.adminOnlyConstraintView).setVisibility(View.VISIBLE);
                            }
                        }
                        // userStatus is set only from the signed-in user's own entry. If that user
                        // is absent, it stays "".
                        if (groupUser.getUserId().equals(CustomPreferences.getInstance().preferences.getString("userId", ""))) {
                            userStatus = groupUser.getStatus();
                        }
                        // allUsersArray holds every parsed member, including the admin and invited
                        // or departed users, and is handed to GroupHelper.
                        allUsersArray.add(groupUser);

                    }
                    adapter.setUsers(usersArray);

                    GroupHelper.getInstance().setupGroupUsersArray(allUsersArray);
                    GroupHelper.getInstance().setAdminUser(adminUser);
                    findViewById(R.id.imageButton3).setEnabled(true);

                    circleImage((ImageView) findViewById(R.id.adminImageView), (adminUser.getImageThumbnail()), true, adminUser.getUserColor());
                    ((TextView) findViewById(R.id.adminNameLabel)).setText(adminUser.getRealName());
                    if (GroupHelper.getInstance().getGroupUserForId(CustomPreferences.getInstance().preferences.getString("userId", "").toString()).getMutedUsersArray().contains(adminUser.getUserId())) {
                        ((ImageView) findViewById(R.id.adminOverlayImageView)).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.adminOverlayImageView)).setImageResource(R.drawable.muted_user_icon);
                    }
                    if (GroupHelper.getInstance().getGroupUserForId(CustomPreferences.getInstance().preferences.getString("userId", "").toString()).equals(adminUser.getUserId())) {
                        (((ConstraintLayout) findViewById(R.id.adminOnlyConstraintView))).setVisibility(View.GONE);
                    }
                    setupGroupUsersRecyclerView();
                    // With fewer than 3 active or blocked members, input is disabled and the
                    // people-needed label is shown. For example, 2 members disables sending, 3
                    // enables it.
                    if (activeGroupUserSize < 3) {
                        imageButtonAdd.setEnabled(false);
                        footerView.setAlpha(0.4f);
                        findViewById(R.id.editText).setEnabled(false);
                        findViewById(R.id.imageButton7).setEnabled(false);
                        findViewById(R.id.imageButton8).setEnabled(false);
                        tvPeopleNeeded.setVisibility(View.VISIBLE);
                        GroupUsersListViewAdapter adapter = new GroupUsersListViewAdapter(usersArray, GroupChatViewController.this);
                        groupUserRecyclerView.setAdapter(adapter);
                    } else {
                        tvPeopleNeeded.setVisibility(View.GONE);
                        imageButtonAdd.setEnabled(true);
                        footerView.setAlpha(1f);
                        findViewById(R.id.editText).setEnabled(true);
                        findViewById(R.id.imageButton7).setEnabled(true);
                        findViewById(R.id.imageButton8).setEnabled(true);
                    }


                    // The block message is hidden first and shown again only for a blocked or
                    // departed user. This check runs after the member-count check, so it can
                    // disable input even in a large group.
                    tvBlockMesssage.setVisibility(View.GONE);

                    if (userStatus.equals("left") || userStatus.equals("leaving") || userStatus.equals("blocked")) {
                        imageButtonAdd.setEnabled(false);
                        footerView.setAlpha(0.4f);
                        findViewById(R.id.editText).setEnabled(false);
                        findViewById(R.id.imageButton7).setEnabled(false);
                        findViewById(R.id.imageButton8).setEnabled(false);
                        tvBlockMesssage.setVisibility(View.VISIBLE);
                        // Blocked or departed users get only admin messages. Everyone else goes
                        // through the polls load, which also fetches admin messages.
                        getAdminMessages();
                    } else {
                        getAppPollsForUser();
                    }
                    // The pending list is copied before the loop, so removals from pendingJoinChat
                    // do not shift the entries being iterated.
                    ArrayList alPendings = new ArrayList<>();
                    if (pendingJoinChat != null) {
                        alPendings.addAll(pendingJoinChat);
                        adapter.notifyDataSetChanged();
                    }


                    // add pending join messages for users already known to the group
                    for (int u = 0; u < alPendings.size(); u++) {
                        JSONObject obj = (JSONObject) alPendings.get(u);
                        JSONObject body = new JSONObject(obj.get("body").toString());
                        MyLog.e("data_pending", body.getString("user_id") + ": body: " + obj.getString("body"));
                        MyLog.e("pending", alPendings.get(u).toString());
                        // A pending join entry is shown only when its user_id resolves to a known
                        // member name. It is inserted at the front of the message list.
                        if (!GroupHelper.getInstance().getGroupUserNameWithId(body.getString("user_id")).equals("null")) {
                            ScreenShotTakenMessageType screenShotTakenMessageType = new ScreenShotTakenMessageType((JSONObject) alPendings.get(u));
                            messagesArrayList.add(0, screenShotTakenMessageType);
                            if (pendingJoinChat.size() < u && pendingJoinChat.size() > 0) {
                                pendingJoinChat.remove(u);
                            }
                            if (recyclerView.getAdapter() != null) {
                                adapter.notifyDataSetChanged();
                            }

                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable res) {

            }
        });


    }


    /**
     * Loads admin messages, then this group's pending polls. Polls are turned into message items
     * and the next one is shown.
     */
    private void getAppPollsForUser(){
        getAdminMessages();
        final DatabaseHelper databaseHelper=new DatabaseHelper(GroupChatViewController.this);
        databaseHelper.setCompletionHandler(new CompletionHandler() {
            @Override
            public void hande(Object returnData) {
                try {
                    MyLog.e("Polldata", returnData.toString());
                    JSONObject jsonData = new JSONObject(returnData.toString());
                    JSONArray tempPollsArray = new JSONArray(jsonData.get("polls").toString());
                    // An empty polls array leaves the earlier pollsArray unchanged, and
                    // loadNextPoll is not called.
                    if(tempPollsArray.length()>0){
                        pollsArray=new ArrayList<>();
                        for(int i=0;i<tempPollsArray.length();i++){
                            JSONObject pollObject= (JSONObject) tempPollsArray.get(i);
                            ScreenShotTakenMessageType tempMessageType=new ScreenShotTakenMessageType(pollObject,"YES");
                            pollsArray.add(tempMessageType);
                            MyLog.e("We're UP","TO HERE!");

                        }
                        loadNextPoll();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        databaseHelper.getPendingPollsForGroup(currentGroup.getGroupId());
    }

}
