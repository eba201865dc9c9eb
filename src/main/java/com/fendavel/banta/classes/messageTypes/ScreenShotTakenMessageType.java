/*
 * Represents several system events in one class: screenshot alerts, chat joins or unblocks, chat
 * forfeits and created polls. The first JSON constructor chooses the event from the top-level type
 * string, while the second always builds a poll. Each path sets a message type and a ready-to-show
 * finalMessage built from member names looked up through GroupHelper. The poll paths also fill the
 * poll's name, options, type, length in hours, the affected user and the message id.
 * getMessageBody maps the message type back to a type string and always adds the current user's id
 * from the stored preferences.
 */
package com.fendavel.banta.classes.messageTypes;

import com.fendavel.banta.CustomPreferences;
import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.utilities.MyLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenShotTakenMessageType extends ChatMessage implements Serializable {
    private Integer messageStatus  = 1;
    private String typeString;
    private String finalMessage;
    private String pollName;
    /**
     * A raw list; every parse path fills it with the string form of each option.
     */
    private ArrayList pollOptions;
    private String pollType;
    private String pollLength;
    /**
     * The user targeted by a group-block poll, taken from the poll's user_id.
     */
    private String effectedUser;
    /**
     * True only for a chat-join whose block_expiry has the text "1".
     */
    private boolean userUnblocked;

    public ScreenShotTakenMessageType() {
         this.typeString      = "screenshot-alert";
         this.finalMessage    = "";
         this.pollName        = "";
         this.pollOptions     = new ArrayList<>();
         this.pollType        = "";
         this.pollLength      = "";
         this.effectedUser    = "";
         this.userUnblocked   = false;
         // A blank instance is a screenshot alert, which matches the fallback in getMessageBody.
         this.setMessageType(MessageType.ScreenshotAlertMessage);
    }

    @Override
    public JSONObject getMessageBody(){
        JSONObject response = new JSONObject();
        try {
            // ChatJoinMessage, ChatForfeitMessage and PollCreatedMessage each get their own type
            // string. Every other message type is sent as screenshot-alert, including an unblock,
            // which was parsed as ScreenshotAlertMessage.
            if (this.getMessageType() == MessageType.ScreenshotAlertMessage) {
                response.put("type", "screenshot-alert");
            } else if (this.getMessageType() == MessageType.ChatJoinMessage) {
                response.put("type", "chat-join");
            } else if (this.getMessageType() == MessageType.ChatForfeitMessage) {
                response.put("type", "chat-forfeit");
            } else if (this.getMessageType() == MessageType.PollCreatedMessage) {
                response.put("type", "poll-created");
                response.put("name", "Poll Name");
                response.put("owner_user_id", "Poll Owner Id");
                response.put("group_id", "Poll Group Id");
                response.put("options", "Poll Options");
                response.put("poll_type", "Poll Type");
                response.put("poll_id", "Poll Id");
            } else {
                response.put("type", "screenshot-alert");
            }

            MyLog.e("CURRENT USER = ", "Thanks = " + this.getCurrentUser());

            CustomPreferences.getInstance();
            // user_id is the stored "userId" preference, or an empty string when none is saved,
            // not an id held by this message.
            response.put("user_id", CustomPreferences.preferences.getString("userId",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    public ScreenShotTakenMessageType(JSONObject dataJSON){
        super(dataJSON);
        try {
            MyLog.e("GOT IT! = ", "ID = " + this.getCreatedUserId());
            // A missing body or type throws JSONException, which is caught at the end and leaves
            // the message type and finalMessage unset here. An unknown type string is passed over
            // the same way.
            JSONObject bodyObj = new JSONObject(dataJSON.get("body").toString());

            this.typeString             = dataJSON.get("type").toString();

            if (this.typeString.equals("screenshot-alert")) {

                this.setMessageType(MessageType.ScreenshotAlertMessage);
                this.finalMessage        = GroupHelper.getInstance().getGroupUserNameWithId(bodyObj.get("user_id").toString()) + " has taken a screenshot.";

            } else if (this.typeString.equals("chat-join")) {

                // A join is first marked as a screenshot alert and is switched to ChatJoinMessage
                // only when it is not an unblock, so an unblock keeps the alert type.
                this.setMessageType(MessageType.ScreenshotAlertMessage);
                this.userUnblocked = false;

                // Example: block_expiry "1", or the number 1 whose text is "1", marks an unblock;
                // "0", any other value or an absent key means an ordinary join.
                if (bodyObj.has("block_expiry")) {
                    if (bodyObj.get("block_expiry") != null) {
                        if (bodyObj.get("block_expiry").toString().equals("1")) {
                            this.userUnblocked = true;
                        }
                    }

                }

                if (this.userUnblocked) {
                    this.finalMessage        = GroupHelper.getInstance().getGroupUserNameWithId(bodyObj.get("user_id").toString()) + " is no longer blocked.";

                } else {
                    this.setMessageType(MessageType.ChatJoinMessage);
                    this.finalMessage        = GroupHelper.getInstance().getGroupUserNameWithId(bodyObj.get("user_id").toString()) + " has joined the chat.";
                }

            } else if (this.typeString.equals("chat-forfeit")) {

                this.setMessageType(MessageType.ChatForfeitMessage);
                this.finalMessage        = GroupHelper.getInstance().getGroupUserNameWithId(bodyObj.get("user_id").toString()) + " has forfeited the chat.";

            } else if (this.typeString.equals("poll-created")) {

                // The generic line uses owner_user_id from the body, while the group-block line
                // below uses the created user from the superclass.
                this.setMessageType(MessageType.PollCreatedMessage);
                this.finalMessage        = GroupHelper.getInstance().getGroupUserNameWithId(bodyObj.get("owner_user_id").toString()) + " created a poll";
                this.pollType            = bodyObj.get("poll_type").toString();
                this.pollName            = bodyObj.get("name").toString();

                // Starts at "1" so that the hour wording has a value when metadata or its hours
                // key is absent.
                this.pollLength       = "1";

                JSONArray optionsArray = new JSONArray(bodyObj.get("options").toString());
                this.pollOptions = new ArrayList<>();
                if (optionsArray != null) {
                    // Each option is stored as its text; for example, options ["Yes","No"] gives a
                    // list holding "Yes" and "No".
                    for (int i=0;i<optionsArray.length();i++){
                        pollOptions.add(optionsArray.get(i).toString());
                    }
                }

                // As in the constructor below: a block's hours come from metadata, else "1".
                if (bodyObj.has("metadata")) {
                    if (bodyObj.get("metadata") != null) {
                        JSONObject optionsObject = new JSONObject(bodyObj.get("metadata").toString());
                        if (optionsObject.has("hours")) {
                            this.pollLength = optionsObject.get("hours").toString();
                        }
                    }
                }

                // user_id and poll_id are read with getString only after the options. A poll body
                // missing either of them keeps its name and options but gets no affected user or
                // poll id, and it keeps the generic finalMessage.
                this.effectedUser     = bodyObj.getString("user_id");
                this.setMessageId(bodyObj.getString("poll_id"));

                // Only group-block polls get the detailed two-line text. Example: hours "1" gives
                // "... for 1 hour" and hours "6" gives "... for 6 hours", with a line break after
                // "block".
                if (this.pollType.equals("group-block")) {
                    String timeString = "hours";
                    if (pollLength.equals("1")) {
                        timeString = "hour";
                    }

                    this.finalMessage   = GroupHelper.getInstance().getGroupUserNameWithId(this.getCreatedUserId()) + " created a poll to block\n" + GroupHelper.getInstance().getGroupUserNameWithId(this.getEffectedUser()) + " for " + this.pollLength + " " + timeString;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Builds a poll-created message directly from a poll object rather than a chat message.
    public ScreenShotTakenMessageType(JSONObject dataJSON, String jsData){
        // Fields are read from the top level of dataJSON, with no body, and the message id comes
        // from "_id" instead of poll_id.
        super(dataJSON);
        try {

            MyLog.e("GOT IT! = ", "ID = " + this.getCreatedUserId());

            this.typeString             = "poll-created";
            this.setMessageType(MessageType.PollCreatedMessage);

            // The generic line names the created user that the superclass read from dataJSON.
            this.finalMessage        = GroupHelper.getInstance().getGroupUserNameWithId(this.getCreatedUserId()) + " created a poll";

            this.pollType            = dataJSON.get("poll_type").toString();
            this.pollName            = dataJSON.get("name").toString();

            // Polls that are not group-block keep "1", because metadata is read here only for
            // group-block polls.
            this.pollLength       = "1";

            this.setMessageId(dataJSON.get("_id").toString());

            JSONArray optionsArray = new JSONArray(dataJSON.get("options").toString());
            this.pollOptions = new ArrayList<>();
            if (optionsArray != null) {
                for (int i = 0; i < optionsArray.length(); i++) {
                    pollOptions.add(optionsArray.get(i).toString());
                }
            }

            // A missing poll_type, name, _id or options throws before this point, and the poll
            // fields after the failing read stay null.
            if (this.pollType.equals("group-block")) {
                if (dataJSON.has("metadata")) {
                    if (dataJSON.get("metadata") != null) {
                        JSONObject optionsObject = new JSONObject(dataJSON.get("metadata").toString());
                        if (optionsObject.has("hours")) {
                            if (optionsObject.get("hours") != null) {
                                this.pollLength = optionsObject.get("hours").toString();
                            }
                        }
                    }
                }
                // effectedUser is set only for group-block polls; other polls leave it null. A
                // missing user_id throws here, leaving the generic finalMessage in place.
                this.effectedUser = dataJSON.getString("user_id");

                String timeString = "hours";

                // Only the exact text "1" gives the singular "hour"; "01" or "1.0" read "hours".
                if (this.pollLength.equals("1")) {
                    timeString = "hour";
                }

                this.finalMessage = GroupHelper.getInstance().getGroupUserNameWithId(this.getCreatedUserId()) + " created a poll to block\n" + GroupHelper.getInstance().getGroupUserNameWithId(this.getEffectedUser()) + " for " + this.pollLength + " " + timeString;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public Integer getMessageStatus() {
        return messageStatus;
    }

    @Override
    public void setMessageStatus(Integer messageStatus) {
        this.messageStatus = messageStatus;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getFinalMessage() {
        return finalMessage;
    }

    public void setFinalMessage(String finalMessage) {
        this.finalMessage = finalMessage;
    }

    public String getPollName() {
        return pollName;
    }

    public void setPollName(String pollName) {
        this.pollName = pollName;
    }

    public String getPollType() {
        return pollType;
    }

    public void setPollType(String pollType) {
        this.pollType = pollType;
    }

    public String getPollLength() {
        return pollLength;
    }

    public void setPollLength(String pollLength) {
        this.pollLength = pollLength;
    }

    public String getEffectedUser() {
        return effectedUser;
    }

    public void setEffectedUser(String effectedUser) {
        this.effectedUser = effectedUser;
    }

    public boolean isUserUnblocked() {
        return userUnblocked;
    }

    public void setUserUnblocked(boolean userUnblocked) {
        this.userUnblocked = userUnblocked;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change this message.
     */
    public ArrayList getPollOptions() {
        return pollOptions;
    }

    public void setPollOptions(ArrayList pollOptions) {
        this.pollOptions = pollOptions;
    }
}
