/*
 * Holds one chat message as a serializable model, built either empty with placeholder defaults or
 * from a server JSONObject. The JSON constructor copies the id, user, date and group keys,
 * collects voter ids from the keys of vote_totals, reads the up count from votes, and records the
 * signed-in user id from CustomPreferences. getChatMessageTypeName turns the messageType enum into
 * a lowercase hyphenated name. Most other members are plain accessors.
 */
package com.fendavel.banta.classes;

import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.utilities.MyLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements Serializable {

    private String messageId;
    private String createdUserId;
    private String createdDate;
    private String updatedUserId;
    private String updatedDate;
    private String currentUser;
    private String groupId;
    /**
     * Starts at 0 in the default constructor but becomes 1 in the JSON constructor when
     * message_status is absent, so the two ways of building a message disagree on the default.
     */
    private Integer messageStatus;

    public Integer getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(Integer messageStatus) {
        this.messageStatus = messageStatus;
    }

    private com.fendavel.banta.classes.MessageType messageType;

    public com.fendavel.banta.classes.MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(com.fendavel.banta.classes.MessageType messageType) {
        this.messageType = messageType;
    }

    private String savedForUser;

    /**
     * Kept as a string: "0" by default, or the text form of votes.up when that key is present.
     */
    private String upVotes;

    /**
     * Raw list of voter ids taken from the key names of vote_totals, in the order
     * JSONObject.names() returns them.
     */
    private ArrayList usersVoted;

    /**
     * Every string starts empty except upVotes ("0"), the type is text and the status is 0, so
     * getters never return null on an instance built this way.
     */
    public ChatMessage() {
        messageId = "";
        createdUserId = "";
        createdDate = "";
        updatedUserId = "";
        updatedDate = "";
        groupId = "";
        messageType = com.fendavel.banta.classes.MessageType.TextMessage;
        savedForUser = "";
        upVotes = "0";
        currentUser = "";
        usersVoted = new ArrayList();
        messageStatus = 0;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getCreatedUserId() {
        return createdUserId;
    }

    public void setCreatedUserId(String createdUserId) {
        this.createdUserId = createdUserId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getUpdatedUserId() {
        return updatedUserId;
    }

    public void setUpdatedUserId(String updatedUserId) {
        this.updatedUserId = updatedUserId;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getSavedForUser() {
        return savedForUser;
    }

    public void setSavedForUser(String savedForUser) {
        this.savedForUser = savedForUser;
    }

    /**
     * super() runs only the Object constructor, not the no-arg constructor above, so any field not
     * reached before a JSONException stays null. The catch prints the trace and returns a partly
     * filled object instead of throwing.
     */
    public ChatMessage(JSONObject json) {
        super();
        try{
            // When message_id is present it overrides _id. When neither key exists, messageId
            // stays null, because getMessageId() is still unset at this point.
            this.messageId = json.optString("_id".toString(), this.getMessageId());
            this.messageId = json.optString("message_id".toString(), this.messageId);
            this.createdUserId = "-1";
            MyLog.e("Setting up id", "created id = "+json.opt("inserted_user_id"));
            // A missing inserted_user_id gives "-1" rather than an empty string.
            this.createdUserId = json.optString("inserted_user_id", "-1");
            // get() throws JSONException when the key is missing, so inserted, updated_user_id,
            // updated and group_id are all required for the later fields to be set.
            this.createdDate = json.get("inserted").toString();
            this.updatedUserId = json.get("updated_user_id").toString();
            this.updatedDate = json.get("updated").toString();
            this.groupId = json.get("group_id").toString();
            this.messageType = MessageType.TextMessage;
            this.savedForUser = "NO";
            this.upVotes = "0";
            String votesArrayString = "";
            this.usersVoted = new ArrayList();
            if (json.has("vote_totals")) {
                // The value is reparsed from its string form, so it must be a JSON object. For
                // example {"u1":2,"u2":1} gives usersVoted ["u1","u2"], and the counts are
                // discarded.
                JSONObject votesObject = new JSONObject(json.get("vote_totals").toString());
                if (votesObject.names()!=null&&votesObject.names().length()>0) {
                    for (int i=0; i<votesObject.names().length(); i++) {
                        usersVoted.add(votesObject.names().getString(i));
                    }
                }
            }
            if (json.has("votes")) {
                JSONObject votesJsonObject = new JSONObject(json.get("votes").toString());
                if (votesJsonObject.has("up")) {
                    // For example votes {"up":3,"down":1} sets upVotes to "3". The down count is
                    // ignored.
                    this.upVotes = votesJsonObject.get("up").toString();
                }
            }
            MyLog.e("Votes String =", votesArrayString);
            if (json.has("message_status")) {
                // getInt throws JSONException when the value is not numeric, which skips the
                // currentUser lookup below.
                this.messageStatus = json.getInt("message_status");
            } else {
                // A message without a message_status key counts as status 1.
                messageStatus = 1;
            }
            // Reads the stored "userId" preference, which is empty when it was never saved.
            // CustomPreferences must already be set up before any message is parsed.
            this.currentUser = CustomPreferences.getInstance().preferences.getString("userId", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new empty JSONObject on every call.
     */
    public JSONObject getMessageBody() {
        return new JSONObject();

    }

    /**
     * The default branch leaves "text" in place, so NotificationMessage and TimestampMessage are
     * both reported as "text", the same as TextMessage.
     */
    public String getChatMessageTypeName() {
        String messageTypeNameString = "text";
        switch (this.messageType) {
            case TextMessage:
                messageTypeNameString = "text";
                break;
            case ImageMessage:
                messageTypeNameString = "image";
                break;
            case VideoMessage:
                messageTypeNameString = "video";
                break;
            case GiphyMessage:
                messageTypeNameString = "giphy";
                break;
            case RandomiserCreatedMessage:
                messageTypeNameString = "randomiser-created";
                break;
            case ScreenshotAlertMessage:
                messageTypeNameString = "screenshot-alert";
                break;
            case ChatJoinMessage:
                messageTypeNameString = "chat-join";
                break;
            case ChatForfeitMessage:
                messageTypeNameString = "chat-forfeit";
                break;
            case ChatRejoinMessage:
                messageTypeNameString = "chat-rejoin";
                break;
            case PollCreatedMessage:
                messageTypeNameString = "poll-created";
                break;
            case PollDecidedMessage:
                messageTypeNameString = "poll-decided";
                break;
            case EventCreatedMessage:
                messageTypeNameString = "event-created";
                break;
            case EventUpdatedMessage:
                messageTypeNameString = "event-updated";
                break;
            case EventDeletedMessage:
                messageTypeNameString = "event-deleted";
                break;
            case EventResponseMessage:
                messageTypeNameString = "event-response";
                break;
            case UserNicknameChangedMessage:
                messageTypeNameString = "user-nickname-changed";
                break;
            case UserImageChangedMessage:
                messageTypeNameString = "user-image-changed";
                break;
            case GroupImageChangedMessage:
                messageTypeNameString = "group-image-changed";
                break;
            case GroupNameChangedMessage:
                messageTypeNameString = "group-name-changed";
                break;
            case GroupAdminChangedMessage:
                messageTypeNameString = "group-admin-changed";
                break;
            case MessageVoteMessage:
                messageTypeNameString = "message-vote";
                break;
            default:
                break;
        }
        return messageTypeNameString;
    }

    public String getUpVotes() {
        return upVotes;
    }

    public void setUpVotes(String upVotes) {
        this.upVotes = upVotes;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * Returns the live list, so callers that add to it change this message's voters directly.
     */
    public ArrayList getUsersVoted() {
        return usersVoted;
    }

    public void setUsersVoted(ArrayList usersVoted) {
        this.usersVoted = usersVoted;
    }
}
