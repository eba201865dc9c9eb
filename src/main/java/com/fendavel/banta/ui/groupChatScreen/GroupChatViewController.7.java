package com.fendavel.banta.ui.groupChatScreen;

import android.content.ContentValues;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import com.fendavel.banta.BlockVoteViewController;
import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.DatabaseHelper;
import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.PollViewController;
import com.fendavel.banta.R;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.messageTypes.AdminImageChangeMessageType;
import com.fendavel.banta.classes.messageTypes.AdminTextChangeMessageType;
import com.fendavel.banta.classes.messageTypes.EventMessageType;
import com.fendavel.banta.classes.messageTypes.GiphyMessageType;
import com.fendavel.banta.classes.messageTypes.ImageMessageType;
import com.fendavel.banta.classes.messageTypes.RandomiserMessageType;
import com.fendavel.banta.classes.messageTypes.ScreenShotTakenMessageType;
import com.fendavel.banta.classes.messageTypes.TextMessageType;
import com.fendavel.banta.classes.messageTypes.TimeStampMessageType;
import com.fendavel.banta.classes.messageTypes.VideoMessageType;
import com.fendavel.banta.classes.messageTypes.VoteMessageType;
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.utilities.MyLog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Group chat screen. messagesArrayList backs the adapter and mixes chat entries with day-header
 * entries.
 */
public class GroupChatViewController extends AppCompatActivity implements GroupChatMessageListViewAdapter.GroupChatInterface, DatabaseHelper.InternetError, GroupChatMessageListViewAdapter.GroupChatInterfaceForDisableTouchEvent {

    ImageButton imageButtonAdd;
    TextView tvBlockMesssage;
    ConstraintLayout footerView;

    /**
     * Raw list; every element must be a ChatMessage.
     */
    private ArrayList messagesArrayList = new ArrayList<>();
    /**
     * Raw join events whose user name could not be found yet.
     */
    private ArrayList pendingJoinChat = new ArrayList<>();

    GroupChatMessageListViewAdapter adapter;

    String currentGroupId;
    DatabaseManager databaseManager;
    GroupChat currentGroup;
    String userStatus = "";

    ChatMessage oldPNMessage = null;

    /**
     * Headers already placed, at most one per calendar day.
     */
    ArrayList<TimeStampMessageType> alTimeStamps = new ArrayList<>();
    /**
     * State held by addTimeToChat between calls: the last day without a header, and the header
     * waiting to be added for it.
     */
    String tempDate = null;
    TimeStampMessageType tempTimeStamp = null;


    /**
     * Applies a live group event to this screen and to the local database. Events whose message_id
     * is already in the list are ignored so they are not applied twice.
     */
    private void processNewMessageForGroupChanges(JSONObject jsonObject) {
        String typeString = null;
        try {
            typeString = jsonObject.get("type").toString();
            MyLog.e("typeString = ", "" + typeString + " message" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject.has("message_id")) {
            String msgId = jsonObject.optString("message_id");
            for (int i = 0; i < messagesArrayList.size(); i++) {
                // Every element of messagesArrayList is cast to ChatMessage here and in
                // processMessageData, so only ChatMessage subtypes may ever be added.
                ChatMessage mcm = (ChatMessage) messagesArrayList.get(i);
                if (mcm.getMessageId().equals(msgId)) {
                    return;
                }
            }
        }
        if (typeString.equals("user-nickname-changed")) {
            AdminTextChangeMessageType textChangeMessage = new AdminTextChangeMessageType(jsonObject);
            try {
                MyLog.e("message_name_change", databaseManager.getGroupDataByGroupId(textChangeMessage.getGroupId(), "group_users").toString());
                // Only the nickname is passed; the image argument is empty.
                refreshUserData(textChangeMessage.getUsersId(), textChangeMessage.getMessageBody().getString("name_new").toString(), "");
                databaseManager.updateSingleMemberDetailInGroup(textChangeMessage.getGroupId(), typeString, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (typeString.equals("typing")) {
            try {
                displayTypingForUser(jsonObject.get("user_id").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (typeString.equals("randomiser-created")) {
            RandomiserMessageType randomiserMessageType = new RandomiserMessageType(jsonObject);
            messagesArrayList.add(randomiserMessageType);
        } else if (typeString.equals("user-image-changed")) {
            AdminImageChangeMessageType imageChangeMessageType = new AdminImageChangeMessageType(jsonObject);
            try {
                // Only the image url is passed; the name argument is empty.
                refreshUserData(imageChangeMessageType.getUsersId(), "", imageChangeMessageType.getMessageBody().getString("url").toString());
                databaseManager.updateSingleMemberDetailInGroup(imageChangeMessageType.getGroupId(), typeString, jsonObject.toString());
                imageChangeMessageType.getMessageBody().get("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (typeString.equals("group-name-changed")) {

            AdminTextChangeMessageType adminTextChangeMessageType = new AdminTextChangeMessageType(jsonObject);
            try {
                ((TextView) findViewById(R.id.dateLabel)).setText(adminTextChangeMessageType.getMessageBody().get("name_new").toString());
                ContentValues values = new ContentValues();
                values.put("name", adminTextChangeMessageType.getMessageBody().get("name_new").toString());
                databaseManager.updateGroupsTable(values, adminTextChangeMessageType.getGroupId());
                currentGroup.setName(adminTextChangeMessageType.getMessageBody().get("name_new").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (typeString.equals("group-image-changed")) {
            AdminImageChangeMessageType adminImageChangeMessageType = new AdminImageChangeMessageType(jsonObject);
            ContentValues values = new ContentValues();
            values.put("image_thumbnail", adminImageChangeMessageType.getImageUrl().toString());
            databaseManager.updateGroupsTable(values, adminImageChangeMessageType.getGroupId());
            currentGroup.setImageThumbnail(adminImageChangeMessageType.getImageUrl());

        } else if (typeString.equals("poll-created")) {
            ScreenShotTakenMessageType screenShotTakenMessageType = new ScreenShotTakenMessageType(jsonObject);
            // Group-block polls open the block-vote screen; every other poll type opens the
            // general poll screen.
            if (screenShotTakenMessageType.getPollType().equals("group-block")) {
                Intent intent = new Intent(this, BlockVoteViewController.class);
                intent.putExtra("currentPoll", screenShotTakenMessageType);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, PollViewController.class);
                intent.putExtra("currentPoll", screenShotTakenMessageType);
                startActivity(intent);
            }
        } else if (typeString.equals("message-vote")) {
            MyLog.e("message_vote", jsonObject.toString());
            VoteMessageType voteMessageType = new VoteMessageType(jsonObject);
            String createdUserId = voteMessageType.getCreatedUserId();
            CustomPreferences.getInstance();
            // Votes cast by the current user are ignored here.
            if (!createdUserId.equals(CustomPreferences.preferences.getString("userId", ""))) {
                if (voteMessageType.getTypeString().equals("message-vote")) {
                    if (voteMessageType.getVoteTypeString().equals("message")) {
                        try {
                            final ChatMessage tempChatMessage = new ChatMessage(new JSONObject(databaseManager.getMessageByMessageId(voteMessageType.getVoteEntityId())));
                            DataManager manager = new DataManager();
                            // After the request returns, the stored copy is read again and its
                            // vote count and voters are copied onto the matching row. Only that
                            // row is redrawn.
                            manager.getMessageByMessageId(tempChatMessage.getMessageId(), new DataManager.ResponseListener() {
                                @Override
                                public void onResponse(Response res) {
                                    if (res != null) {
                                        String message = databaseManager.getMessageByMessageId(tempChatMessage.getMessageId());
                                        if (message != null) {
                                            try {
                                                ChatMessage cm = new ChatMessage(new JSONObject(message));
                                                for (int i = 0; i < messagesArrayList.size(); i++) {
                                                    ChatMessage cmi = (ChatMessage) messagesArrayList.get(i);
                                                    if (cmi.getMessageId().equals(tempChatMessage.getMessageId())) {
                                                        cmi.setUpVotes(cm.getUpVotes());
                                                        cmi.setUsersVoted(cm.getUsersVoted());
                                                        messagesArrayList.set(i, cmi);
                                                        adapter.notifyItemChanged(i);
                                                        return;
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Throwable res) {

                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (typeString.equals("chat-join")) {
            ScreenShotTakenMessageType joinMessageDataType = new ScreenShotTakenMessageType(jsonObject);
            // The join of an unblocked user leaves the stored member list as is; any other join
            // empties it and then reloads members.
            if (!joinMessageDataType.isUserUnblocked()) {
                ContentValues cv = new ContentValues();
                cv.put("group_users", "");
                try {
                    databaseManager.updateGroupsTable(cv, jsonObject.getString("group_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadGroupUsers();
            }
        } else if (typeString.equals("chat-forfeit")) {
            // A forfeit always empties the stored member list before members are reloaded.
            ContentValues cv = new ContentValues();
            cv.put("group_users", "");
            try {
                databaseManager.updateGroupsTable(cv, jsonObject.getString("group_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            loadGroupUsers();
        } else if (typeString.equals("group-admin-changed")) {
            // Admin changes need no handling here.
        } else if (typeString.equals("poll-decided")) {
            VoteMessageType voteMessageType = new VoteMessageType(jsonObject);
            // Only a decided group-block poll with result "yes" (case-insensitive) that names the
            // current user blocks this screen. The block is saved to the database, input is
            // disabled, the footer is dimmed to 0.4 alpha and the block notice is shown.
            if (voteMessageType.getVoteTypeString().equals("group-block")) {
                if (voteMessageType.getResult().toLowerCase().equals("yes")) {
                    CustomPreferences.getInstance();
                    if (CustomPreferences.preferences.getString("userId", "").equals(voteMessageType.getEffectedUser())) {
                        databaseManager.updateUserStatusInAGroup(currentGroupId, voteMessageType.getEffectedUser(), "blocked");
                        imageButtonAdd.setEnabled(false);
                        footerView.setAlpha(0.4f);
                        findViewById(R.id.editText).setEnabled(false);
                        findViewById(R.id.imageButton7).setEnabled(false);
                        findViewById(R.id.imageButton8).setEnabled(false);
                        tvBlockMesssage.setVisibility(View.VISIBLE);
                        userStatus = "blocked";
                        loadGroupUsers();
                    }
                }
            }
        }
    }

    /**
     * Inserts day headers while messages are appended in order. A header is held back in
     * tempTimeStamp and only added once a later call falls on a different day, so it lands after
     * the messages of the day it names. Example: times on day A, A, then B. The first call records
     * day A, the second replaces the held header, and the third appends the A header carrying the
     * second time, then holds B.
     */
    void addTimeToChat(String insertedTime) {
        boolean isAdded = false;
        // A null time means now, in whole seconds.
        if (insertedTime == null) {
            long tsLong = new Date().getTime() / 1000;
            insertedTime = "" + tsLong;
        }
        TimeStampMessageType timeStampMessageType = new TimeStampMessageType(insertedTime);
        // Times are in seconds since the epoch and are scaled to milliseconds here. Days are
        // compared as dd-MM-yyyy strings in the device's default time zone.
        Date d = new Date(Long.parseLong(insertedTime) * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String date = sdf.format(d);
        Log.e("DateTime", date);
        // A day already listed in alTimeStamps never gets a second header.
        for (int i = 0; i < alTimeStamps.size(); i++) {
            TimeStampMessageType tm = alTimeStamps.get(i);
            Date d2 = new Date(Long.parseLong(tm.getCreatedDate()) * 1000L);
            String date2 = sdf.format(d2);
            if (date.equals(date2)) {
                isAdded = true;
                break;
            }
        }
        if (!isAdded) {
            // The first call of a run only records the day; no header is added yet.
            if (tempDate == null) {
                // tempDate is not moved when the day already has a header, so a later day is
                // compared with the last day that got none.
                tempDate = date;
            } else {
                if (!tempDate.equals(date)) {
                    // tempTimeStamp still holds the previous call's header here, which belongs to
                    // tempDate, not to the new day.
                    alTimeStamps.add(tempTimeStamp);
                    messagesArrayList.add(tempTimeStamp);
                    tempDate = date;
                }
            }
        }
        // This is updated on every call, even when the day already has a header, so the held
        // header always carries the latest time seen.
        tempTimeStamp = timeStampMessageType;
    }


    /**
     * Inserts a header at index 0 straight away if its day has none yet. Unlike addTimeToChat,
     * nothing is held back.
     */
    void addTimeToChatDirect(String insertedTime) {
        boolean isAdded = false;
        if (insertedTime == null) {
            long tsLong = new Date().getTime() / 1000;
            insertedTime = "" + tsLong;
        }
        TimeStampMessageType timeStampMessageType = new TimeStampMessageType(insertedTime);
        Date d = new Date(Long.parseLong(insertedTime) * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String date = sdf.format(d);
        Log.e("DateTime", date);
        for (int i = 0; i < alTimeStamps.size(); i++) {
            TimeStampMessageType tm = alTimeStamps.get(i);
            Date d2 = new Date(Long.parseLong(tm.getCreatedDate()) * 1000L);
            String date2 = sdf.format(d2);
            if (date.equals(date2)) {
                isAdded = true;
                break;
            }
        }
        if (!isAdded) {
            alTimeStamps.add(timeStampMessageType);
            messagesArrayList.add(0, timeStampMessageType);
        }
    }

    /**
     * Returns 1 when the entry was handled and 0 when it was skipped as a duplicate, as the user's
     * own new message, as an ignored type, or on a parse error. Two cases return 1 without adding
     * a row: a new screenshot alert from the current user, and a join whose user is not known yet.
     */
    private int processMessageData(JSONObject jsonObject, boolean addToTop, boolean newMessage) {
        try {
            String typeString = jsonObject.get("type").toString();
            MyLog.e("TYPE", typeString + " Body message: " + jsonObject.toString());
            String msgId = "";
            if (jsonObject.has("message_id")) {
                msgId = jsonObject.optString("message_id");
            } else if (jsonObject.has("_id")) {
                msgId = jsonObject.optString("_id");
            }


            // Duplicates are detected by message_id, falling back to _id. If neither is present,
            // msgId stays empty and matches only entries with an empty id.
            for (int j = 0; j < messagesArrayList.size(); j++) {
                ChatMessage mcm = (ChatMessage) messagesArrayList.get(j);
                if (mcm.getMessageId().equals(msgId)) {
                    return 0;
                }
            }
            if (typeString.equals("text")) {
                TextMessageType textMessageType = new TextMessageType(jsonObject);
                String createdUserId = textMessageType.getCreatedUserId();
                CustomPreferences.getInstance();
                // The current user's own text, image, video and giphy messages are skipped only
                // when they arrive as new messages; loaded history still shows them.
                if (createdUserId.equals(CustomPreferences.preferences.getString("userId", ""))) {
                    if (newMessage) {
                        return 0;
                    }
                }
                // addToTop appends at the end of the list; otherwise the entry is inserted at
                // index 0.
                if (addToTop) {
                    messagesArrayList.add(textMessageType);
                } else {
                    messagesArrayList.add(0, textMessageType);
                }
                return 1;
            } else if (typeString.equals("image")) {
                ImageMessageType imageMessageType = new ImageMessageType(jsonObject);
                String createdUserId = imageMessageType.getCreatedUserId();
                CustomPreferences.getInstance();
                if (createdUserId.equals(CustomPreferences.preferences.getString("userId", ""))) {
                    if (newMessage) {
                        return 0;
                    }
                }
                if (addToTop) {
                    messagesArrayList.add(imageMessageType);
                } else {
                    messagesArrayList.add(0, imageMessageType);
                }
                return 1;
            } else if (typeString.equals("video")) {
                VideoMessageType videoMessageType = new VideoMessageType(jsonObject);
                String createdUserId = videoMessageType.getCreatedUserId();
                CustomPreferences.getInstance();
                if (createdUserId.equals(CustomPreferences.preferences.getString("userId", ""))) {
                    if (newMessage) {
                        return 0;
                    }
                }
                if (addToTop) {
                    messagesArrayList.add(videoMessageType);
                } else {
                    messagesArrayList.add(0, videoMessageType);
                }
                return 1;
            } else if (typeString.equals("giphy")) {
                GiphyMessageType giphyMessageType = new GiphyMessageType(jsonObject);
                String createdUserId = giphyMessageType.getCreatedUserId();
                CustomPreferences.getInstance();
                if (createdUserId.equals(CustomPreferences.preferences.getString("userId", ""))) {
                    if (newMessage) {
                        return 0;
                    }
                }
                if (addToTop) {
                    messagesArrayList.add(giphyMessageType);
                } else {
                    messagesArrayList.add(0, giphyMessageType);
                }
                return 1;
            } else if (typeString.equals("randomiser-created")) {
                RandomiserMessageType randomiserMessageType = new RandomiserMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(randomiserMessageType);
                } else {
                    // Animation is set only for entries inserted at index 0; appended randomisers
                    // keep whatever the constructor set.
                    if (newMessage) {
                        randomiserMessageType.setAnimated(true);
                    } else {
                        randomiserMessageType.setAnimated(false);
                    }

                    messagesArrayList.add(0, randomiserMessageType);
                }
                return 1;

            } else if (typeString.equals("screenshot-alert")) {
                ScreenShotTakenMessageType screenShotTakenMessageType = new ScreenShotTakenMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(screenShotTakenMessageType);
                } else {
                    // A new screenshot alert from the current user is reported as handled (1) but
                    // never added.
                    if (newMessage) {
                        String createdUserId = screenShotTakenMessageType.getCreatedUserId();
                        CustomPreferences.getInstance();
                        if (createdUserId.equals(CustomPreferences.preferences.getString("userId", ""))) {
                            return 1;
                        }
                    }
                    messagesArrayList.add(0, screenShotTakenMessageType);
                }
                return 1;
            } else if (typeString.equals("chat-join")) {
                MyLog.e("chatjoin:", "" + jsonObject.toString());
                try {
                    JSONObject bodyData = new JSONObject(jsonObject.get("body").toString());
                    ScreenShotTakenMessageType joinMessageDataType1 = new ScreenShotTakenMessageType(jsonObject);
                    MyLog.e("name_user", "" + GroupHelper.getInstance().getGroupUserNameWithId(bodyData.getString("user_id")));
                    // The helper's result is compared with the string "null". When it matches, the
                    // raw JSON is parked in pendingJoinChat and no row is added, yet 1 is still
                    // returned.
                    if (GroupHelper.getInstance().getGroupUserNameWithId(bodyData.getString("user_id")).equals("null")) {
                        pendingJoinChat.add(jsonObject);
                    } else {
                        if (addToTop) {
                            messagesArrayList.add(joinMessageDataType1);
                        } else {
                            messagesArrayList.add(0, joinMessageDataType1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 1;
            } else if (typeString.equals("chat-forfeit")) {
                ScreenShotTakenMessageType joinMessageDataType1 = new ScreenShotTakenMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(joinMessageDataType1);
                } else {
                    messagesArrayList.add(0, joinMessageDataType1);
                }
                return 1;
            } else if (typeString.equals("chat-rejoin")) {
                return 0;
            } else if (typeString.equals("poll-created")) {
                ScreenShotTakenMessageType pollMessageDataType = new ScreenShotTakenMessageType(jsonObject);
                MyLog.e("polllll", "" + addToTop + "" + pollMessageDataType.getPollName());
                if (addToTop) {
                    messagesArrayList.add(pollMessageDataType);
                } else {
                    messagesArrayList.add(0, pollMessageDataType);
                }
                return 1;
            } else if (typeString.equals("poll-decided")) {
                MyLog.e("poll_decided", "" + jsonObject.toString());
                VoteMessageType voteMessageType = new VoteMessageType(jsonObject);
                MyLog.e("pollslslsl", "" + jsonObject.toString());
                if (addToTop) {
                    messagesArrayList.add(voteMessageType);
                } else {
                    messagesArrayList.add(0, voteMessageType);
                }
                return 1;
            } else if (typeString.equals("event-created")) {
                EventMessageType eventMessageType = new EventMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(eventMessageType);
                } else {
                    messagesArrayList.add(0, eventMessageType);
                }
                return 1;
            } else if (typeString.equals("event-updated")) {
                return 0;
            } else if (typeString.equals("event-deleted")) {
                EventMessageType eventMessageType = new EventMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(eventMessageType);
                } else {
                    messagesArrayList.add(0, eventMessageType);
                }
                return 1;
            } else if (typeString.equals("event-response")) {
                EventMessageType eventMessageType = new EventMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(eventMessageType);
                } else {
                    messagesArrayList.add(0, eventMessageType);
                }
                return 1;
            } else if (typeString.equals("user-nickname-changed")) {
                AdminTextChangeMessageType adminTextChangeMessageType = new AdminTextChangeMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(adminTextChangeMessageType);
                } else {
                    messagesArrayList.add(0, adminTextChangeMessageType);
                }
                return 1;
            } else if (typeString.equals("user-image-changed")) {
                AdminImageChangeMessageType adminImageChangeMessageType = new AdminImageChangeMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(adminImageChangeMessageType);
                } else {
                    messagesArrayList.add(0, adminImageChangeMessageType);
                }
                return 1;
            } else if (typeString.equals("group-name-changed")) {
                AdminTextChangeMessageType adminTextChangeMessageType = new AdminTextChangeMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(adminTextChangeMessageType);
                } else {
                    messagesArrayList.add(0, adminTextChangeMessageType);
                }
                return 1;
            } else if (typeString.equals("group-image-changed")) {
                AdminImageChangeMessageType adminImageChangeMessageType = new AdminImageChangeMessageType(jsonObject);
                if (addToTop) {
                    messagesArrayList.add(adminImageChangeMessageType);
                } else {
                    messagesArrayList.add(0, adminImageChangeMessageType);
                }
                return 1;
            } else if (typeString.equals("group-admin-changed")) {
                return 0;
            } else if (typeString.equals("message-vote")) {
                VoteMessageType voteMessageType = new VoteMessageType(jsonObject);
                // Only poll votes become rows; any other vote type falls through to return 0.
                if (voteMessageType.getVoteTypeString().equals("poll")) {
                    boolean isSame = false;
                    // A poll vote matching oldPNMessage's id is dropped once, and oldPNMessage is
                    // cleared so the next one is shown.
                    if (oldPNMessage != null) {
                        for (int j = 0; j < messagesArrayList.size(); j++) {
                            ChatMessage cm = (ChatMessage) messagesArrayList.get(j);
                            // A null id on either side stops the scan and drops the vote.
                            if (cm.getMessageId() == null || oldPNMessage.getMessageId() == null) {
                                return 0;
                            }
                            if (oldPNMessage.getMessageId().equals(cm.getMessageId())) {
                                isSame = true;
                                oldPNMessage = null;
                                break;
                            }
                        }
                    }
                    if (isSame) {
                        return 0;
                    }
                    if (addToTop) {
                        messagesArrayList.add(voteMessageType);
                    } else {
                        messagesArrayList.add(0, voteMessageType);
                    }
                    return 1;
                }
            } else {
                // Unknown types are only logged and return 0.
                MyLog.e("type_unused_in_view", typeString);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

}
