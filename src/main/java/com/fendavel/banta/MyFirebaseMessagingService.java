package com.fendavel.banta;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.GroupChat;
import com.fendavel.banta.classes.messageTypes.AdminImageChangeMessageType;
import com.fendavel.banta.classes.messageTypes.AdminTextChangeMessageType;
import com.fendavel.banta.classes.messageTypes.VoteMessageType;
import com.fendavel.banta.model.eventbus.GroupNameChange;
import com.fendavel.banta.model.eventbus.InvitedToAGroup;
import com.fendavel.banta.model.eventbus.MessageNotification;
import com.fendavel.banta.model.eventbus.UpdateGroupMember;
import com.fendavel.banta.network.DataManager;
import com.fendavel.banta.service.DatabaseManager;
import com.fendavel.banta.ui.groupChatScreen.GroupChatViewController;
import com.fendavel.banta.ui.homeScreen.HomeViewController;
import com.fendavel.banta.utilities.MyLog;
import com.fendavel.banta.utilities.SharePref;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Handles each incoming Firebase message: it may show a system notification, stores chat messages
 * in the local database, applies group changes, and posts EventBus events for open screens.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
{

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Set at the start of every onMessageReceived; sendNotification builds its own instance if
     * this is still null.
     */
    DatabaseManager dbManager;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        MyLog.d(TAG, "From: " + remoteMessage.getFrom());
        dbManager = DatabaseManager.getInstance(this);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            MyLog.d(TAG, "Message data payload: " + remoteMessage.getData());

            try
            {
                JSONObject payload;
                boolean isGroupOpen = false;
                // The notification branch runs only when the data map carries a non-empty
                // "notification" entry, which is a JSON string holding "body" and "title".
                if (remoteMessage.getData().containsKey("notification") && !remoteMessage.getData().get("notification").equals("") && remoteMessage.getData().get("notification") != null)
                {
                    if (GroupHelper.getInstance().getCurrentGroup() != null && remoteMessage.getData().get("group_id") != null)
                    {
                        // When the incoming group is the one on screen and notifications are
                        // switched off for it, no system notification is shown. isGroupOpen then
                        // makes the badge "0" and skips unread counting and vote updates further
                        // down.
                        if (remoteMessage.getData().get("group_id").toString().equals(GroupHelper.getInstance().getCurrentGroup().getGroupId()) && !GroupHelper.getInstance().isShowNotification())
                        {
                            isGroupOpen = true;
                        }
                        else
                        {
                            payload = new JSONObject(remoteMessage.getData().get("notification"));
                            String msgBody = payload.get("body").toString();
                            String title = payload.get("title").toString();
                            ArrayList mutedUserIds = dbManager.getMutedUsersIngroup(remoteMessage.getData().get("group_id").toString(), CustomPreferences.getInstance().preferences.getString("userId", "").toString());
                            // The notification is suppressed when the message's creator is muted
                            // in this group for the stored userId.
                            if (remoteMessage.getData().get("message") != null && !mutedUserIds.contains(new ChatMessage(new JSONObject(remoteMessage.getData().get("message"))).getCreatedUserId()))
                            {
                                sendNotification(msgBody, title, remoteMessage.getData().get("group_id").toString());
                            }
                            handleNow();
                            // Records which group the latest notification belongs to, so the
                            // open-group check can compare against it.
                            GroupHelper.getInstance().setCurrentGroupIdForNotification(remoteMessage.getData().get("group_id").toString());
                        }
                    }
                    else
                    {
                        payload = new JSONObject(remoteMessage.getData().get("notification"));
                        String msgBody = payload.get("body").toString();
                        String title = payload.get("title").toString();
                        // With no group id, the target screen comes from the payload's
                        // "click_action", or ".HomeViewController" if that is missing.
                        if (remoteMessage.getData().get("group_id") == null)
                        {
                            // Without a group the notification opens the screen named by its click action
                            String clickAction = payload.has("click_action") ? payload.get("click_action").toString() : ".HomeViewController";
                            Intent resultIntent = new Intent(clickAction);
                            // Limiting the implicit intent to this package keeps another app from
                            // handling the action.
                            resultIntent.setPackage(getPackageName());
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                            stackBuilder.addNextIntentWithParentStack(resultIntent);
                            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                // FLAG_IMMUTABLE only exists from API 23 (M), so it is added only
                                // there.
                                pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
                            }
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
                            // each new notification replaces the extras of the previous one.
                            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, pendingFlags);
                            sendNotification(msgBody, title, resultPendingIntent);
                        }
                        else
                        {
                            ArrayList mutedUserIds = dbManager.getMutedUsersIngroup(remoteMessage.getData().get("group_id").toString(), CustomPreferences.getInstance().preferences.getString("userId", "").toString());
                            if (remoteMessage.getData() != null && remoteMessage.getData().get("message") != null && !mutedUserIds.contains(new ChatMessage(new JSONObject(remoteMessage.getData().get("message"))).getCreatedUserId()))
                            {
                                sendNotification(msgBody, title, remoteMessage.getData().get("group_id").toString());
                            }
                        }
                        handleNow();
                    }

                }
                // Any data message with a "message" entry is stored, whether or not a notification
                // was shown.
                if (remoteMessage.getData().containsKey("message"))
                {
                    payload = new JSONObject(remoteMessage.getData().get("message"));
                    // Checks if the coming message is valid or not
                    if (payload.has("_id"))
                    {
                        // The returned status decides below whether the unread count grows.
                        int status = dbManager.insertMessage(payload, 1);
                        if (remoteMessage.getData().get("group_id") != null)
                        {
                            // Group and member side effects are applied before the last-message
                            // columns are written.
                            updateDb(remoteMessage.getData().get("group_id").toString(), payload, dbManager);
                            JSONArray jA = new JSONArray();
                            jA.put(payload);
                            // The last message is stored wrapped as {"models":[payload]}, and the
                            // same string is sent to listeners.
                            JSONObject obj = new JSONObject();
                            obj.put("models", jA);
                            MyLog.e("last_message", obj.toString());
                            ContentValues val = new ContentValues();
                            val.put("updated", payload.getString("updated"));
                            // The "last_message" column holds the message's "updated" value, not
                            // its text.
                            val.put("last_message", payload.getString("updated"));
                            val.put("group_last_msg", obj.toString());
                            dbManager.updateGroupsTable(val, remoteMessage.getData().get("group_id").toString());

                            // Record when this group's data last changed
                            JSONObject objGroupIds = MyApplication.getGroupDataByTimeStamp();
                            // Stored in milliseconds under the group id; a later message for the
                            // same group overwrites the value.
                            objGroupIds.put(remoteMessage.getData().get("group_id").toString(), System.currentTimeMillis());
                            MyApplication.setGroupDataByTimeStamp(objGroupIds);

                            if (GroupHelper.getInstance().getCurrentGroup() != null)
                            {
                                // This is the second way a group counts as open: the current
                                // group's notification id matches the incoming group id.
                                if (GroupHelper.getInstance().getCurrentGroup().getGroupIdForNotif().equals(remoteMessage.getData().get("group_id").toString()))
                                {
                                    isGroupOpen = true;
                                }
                            }
                            MessageNotification msg = new MessageNotification();
                            // A data message may come without a notification entry; the badge then
                            // goes into an empty object.
                            String notification = TextUtils.isEmpty(remoteMessage.getData().get("notification")) ? "{}" : remoteMessage.getData().get("notification");
                            msg.setMessage(obj.toString());
                            msg.setGroupId(remoteMessage.getData().get("group_id").toString());
                            String groupUnreadCount = "0";
                            if (!isGroupOpen)
                            {
                                // With status -1 the stored unread count is used unchanged.
                                // Otherwise one is added, so a stored count of 3 gives a badge of
                                // "4".
                                if (status == -1)
                                {
                                    groupUnreadCount = dbManager.getUnreadCount(msg.getGroupId()) + "";
                                }
                                else
                                {
                                    groupUnreadCount = (dbManager.getUnreadCount(msg.getGroupId()) + 1) + "";
                                }
                            }
                            if (isGroupOpen)
                            {
                                // The badge is written into a copy of the "notification" JSON.
                                // Listeners read it from there, not from the system notification.
                                msg.setNotification(new JSONObject(notification).put("badge", "0").toString());
                            }
                            else
                            {
                                msg.setNotification(new JSONObject(notification).put("badge", groupUnreadCount).toString());
                                // Vote changes are only applied here when the group is not on
                                // screen.
                                updateVote(payload, dbManager);
                            }

                            // Written even when the group is open, so opening a group resets the
                            // stored count to "0".
                            dbManager.updateUnreadCount(groupUnreadCount, payload.getString("updated"), remoteMessage.getData().get("group_id").toString());

                            // Notify listeners of the new message
                            EventBus.getDefault().post(msg);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                // Any JSON error ends the handling of the data payload. The logging below still
                // runs.
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null)
        {
            MyLog.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            MyLog.d(TAG, "Message Notification: " + remoteMessage.getNotification());
        }
        if (remoteMessage.getData() != null)
        {
            MyLog.e(TAG, remoteMessage.getData().toString());
        }
    }

    /**
     * Acts only on "message-vote" payloads whose vote targets a message. The voted users are taken
     * from the locally stored copy of that message.
     */
    void updateVote(JSONObject payload, DatabaseManager dbManager)
    {
        if (payload.optString("type").equals("message-vote"))
        {
            VoteMessageType voteMessageType = new VoteMessageType(payload);
            if (voteMessageType.getTypeString().equals("message-vote") && voteMessageType.getVoteTypeString().equals("message"))
            {
                try
                {
                    ChatMessage votedMessage = new ChatMessage(new JSONObject(dbManager.getMessageByMessageId(voteMessageType.getVoteEntityId())));
                    Log.e("voted_users", votedMessage.getUsersVoted().toString() + "");
                    DataManager dataManager = new DataManager(this);
                    dataManager.getMessageByMessageId(votedMessage.getMessageId(), new DataManager.ResponseListener()
                    {
                        @Override
                        public void onResponse(Response res)
                        {
                        }

                        @Override
                        public void onFailure(Throwable res)
                        {

                        }
                    });
                    // Votes are written from the locally stored message, together with the vote's
                    // own updated date.
                    dbManager.updateVotes(votedMessage.getMessageId(), votedMessage.getUsersVoted(), voteMessageType.getUpdatedDate());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only logs; no work is deferred here.
     */
    private void handleNow()
    {
        MyLog.d(TAG, "Short lived task is done.");
    }

    /**
     * Applies group and member side effects by message "type". Types not listed here are ignored.
     * The strings must match exactly, including "group_admin_changed", which uses underscores.
     */
    private void updateDb(String groupId, JSONObject payload, DatabaseManager dbManager)
    {
        try
        {
            String type = payload.getString("type");
            switch (type)
            {
                case "user-image-changed":
                {
                    dbManager.updateSingleMemberDetailInGroup(groupId, type, payload.toString());
                    break;
                }
                case "user-nickname-changed":
                {
                    dbManager.updateSingleMemberDetailInGroup(groupId, type, payload.toString());
                    break;
                }
                case "group-name-changed":
                {
                    // The group id for this update is read from the message itself, not from the
                    // groupId argument.
                    AdminTextChangeMessageType adminTextChangeMessageType = new AdminTextChangeMessageType(payload);
                    ContentValues cv = new ContentValues();
                    cv.put("name", adminTextChangeMessageType.getMessageBody().get("name_new").toString());
                    dbManager.updateGroupsTable(cv, adminTextChangeMessageType.getGroupId());
                    GroupNameChange gnc = new GroupNameChange(adminTextChangeMessageType.getGroupId().toString(), adminTextChangeMessageType.getMessageBody().get("name_new").toString());
                    EventBus.getDefault().post(gnc);
                    break;
                }
                case "group-image-changed":
                {
                    AdminImageChangeMessageType adminImageChangeMessageType = new AdminImageChangeMessageType(payload);
                    ContentValues cv1 = new ContentValues();
                    cv1.put("image_thumbnail", adminImageChangeMessageType.getImageUrl().toString());
                    dbManager.updateGroupsTable(cv1, adminImageChangeMessageType.getGroupId());
                    // Sticky posts keep the latest event of each class, so a screen that registers
                    // later still receives it.
                    EventBus.getDefault().postSticky(adminImageChangeMessageType);
                    break;
                }
                case "group_admin_changed":
                {
                    dbManager.updateSingleMemberDetailInGroup(groupId, type, payload.toString());
                    break;
                }
                case "invite":
                {
                    // The invite flag is persisted as well as posted, so it survives after this
                    // service stops.
                    SharePref.updateBooleanPref(MyFirebaseMessagingService.this, "is_invited", true);
                    InvitedToAGroup iv = new InvitedToAGroup();
                    iv.setInvited(true);
                    EventBus.getDefault().postSticky(iv);
                    break;
                }
                case "chat-forfeit":
                {
                    ContentValues cv = new ContentValues();
                    // group_users is cleared to an empty string, not given a new member list.
                    cv.put("group_users", "");
                    dbManager.updateGroupsTable(cv, groupId);
                    // send message through bus if the user join group is already open
                    EventBus.getDefault().postSticky(new UpdateGroupMember(groupId));
                    break;
                }
                case "chat-rejoin":
                {
                    ContentValues cv = new ContentValues();
                    cv.put("group_users", "");
                    dbManager.updateGroupsTable(cv, groupId);
                    break;
                }
                case "poll-created":
                {
                    // pending_polls is a JSON object keyed by group id, starting from "{}" when
                    // missing. Each new poll sets its group's entry to true.
                    JSONObject jsonObject = new JSONObject(SharePref.getStringPref(this, "pending_polls", "{}"));
                    jsonObject.put(groupId, true);
                    SharePref.updateStringPref(this, "pending_polls", jsonObject.toString());
                    break;
                }
                case "chat-join":
                {
                    ContentValues cv = new ContentValues();
                    cv.put("group_users", "");
                    cv.put("group_last_msg", "");
                    dbManager.updateGroupsTable(cv, groupId);
                    EventBus.getDefault().postSticky(new UpdateGroupMember(groupId));
                    break;
                }
                case "poll-decided":
                {
                    VoteMessageType voteMessageType = new VoteMessageType(payload);
                    // A member is marked blocked only when a group-block vote ends in "yes" (any
                    // case) and the affected user is the stored current user.
                    if (voteMessageType.getVoteTypeString().equals("group-block") && voteMessageType.getResult().toLowerCase().equals("yes"))
                        if (CustomPreferences.getInstance().preferences.getString("userId", "").equals(voteMessageType.getEffectedUser()))
                            dbManager.updateUserStatusInAGroup(voteMessageType.getGroupId(), voteMessageType.getEffectedUser(), "blocked");

                    break;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Create and show a notification that opens the given group's chat.
     */
    private void sendNotification(String messageBody, String messageTitle, String groupId)
    {
        // This can be reached before onMessageReceived has assigned dbManager.
        if (dbManager == null)
        {
            dbManager = new DatabaseManager(this);
        }
        // Nothing is shown for a group that is not stored locally, or when no userId is saved.
        if (dbManager.isGroupExist(groupId) && !CustomPreferences.getInstance().preferences.getString("userId", "").isEmpty())
        {
            JSONObject object = dbManager.getGroupByGroupId(groupId);
            if (object != null)
            {
                GroupChat groupChat = new GroupChat(object);
                // Undoes Java escapes sent in the text, so a literal backslash followed by n
                // becomes a line break.
                messageBody = StringEscapeUtils.unescapeJava(messageBody);
                messageTitle = StringEscapeUtils.unescapeJava(messageTitle);
                Intent resultIntent = new Intent(this, GroupChatViewController.class);
                resultIntent.putExtra("currentGroup", groupChat);
                // Create the TaskStackBuilder and add the intent, which inflates the back stack
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // The parent stack means Back from the chat returns to its declared parent, not to
                // the launcher.
                stackBuilder.addNextIntentWithParentStack(resultIntent);
                // Get the PendingIntent containing the entire back stack
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


                // The PendingIntent uses request code 0 like the other path. A newer group
                // notification replaces the group carried by an older one.
                sendNotification(messageBody, messageTitle, resultPendingIntent);
            }
        }
    }

    private void sendNotification(String messageBody, String messageTitle, PendingIntent pendingIntent)
    {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;

        // An empty body, or the literal text "null", gives a title-only notification.
        if (messageBody != null && !messageBody.equals("") && !messageBody.equals("null"))
        {
            notificationBuilder =
                    new NotificationCompat.Builder(this,"Banta Messenger Notification Channel")
                            .setContentTitle(messageTitle)
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            // Color and the notification_icon asset are used from Lollipop on; older versions get
            // notif_icon.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                notificationBuilder.setColor(ContextCompat.getColor(MyFirebaseMessagingService.this, R.color.bantaRed));
                notificationBuilder.setSmallIcon(R.mipmap.notification_icon);
            }
            else
            {
                notificationBuilder.setSmallIcon(R.mipmap.notif_icon);
            }

        }
        else
        {
            notificationBuilder =
                    new NotificationCompat.Builder(this,"Banta Messenger Notification Channel")
                            .setContentTitle(messageTitle)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                notificationBuilder.setColor(ContextCompat.getColor(MyFirebaseMessagingService.this, R.color.bantaRed));
                notificationBuilder.setSmallIcon(R.mipmap.notification_icon);
            }
            else
            {
                notificationBuilder.setSmallIcon(R.mipmap.notif_icon);
            }

        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id must equal the one passed to the builders. Creating an existing
            // channel again leaves its settings as the user changed them.
            NotificationChannel notificationChannel = new NotificationChannel("Banta Messenger Notification Channel", "BantaMessenger", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed id 0 means each notification replaces the one shown before it.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        // With no task of this app (a push started it) the list is empty; the name is only logged.
        ComponentName componentName = activityManager.getRunningTasks(1).isEmpty() ? new ComponentName(this, getClass()) : activityManager.getRunningTasks(1).get(0).topActivity;

        if (componentName.getClassName().getClass().equals(HomeViewController.class))
        {
            MyLog.e("ON HOME SCREEN", "THANKS!");
        }

        MyLog.e("Ok ok", getApplicationContext().getClass().toString());
        MyLog.e("Component Name = Name", "okook = " + HomeViewController.class.toString());
        MyLog.e("Component Name = Class", "okook = " + componentName.getClassName());

        if (NotificationHelper.getInstance().getCurrentHomeViewController() != null)
            NotificationHelper.getInstance().getCurrentHomeViewController().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });
    }
}
