/*
 * Represents an admin renaming either a user's nickname or the group. An instance is parsed from
 * chat JSON or built empty and filled through setters. The JSON constructor reads the admin id and
 * the old and new names from the body, chooses the user or group variant from the top-level type
 * and builds a display line in finalMessage. getMessageBody branches on the same message type to
 * rebuild a body. The class keeps its own messageStatus, starting at 1, behind the overridden
 * status accessors.
 */
package com.fendavel.banta.classes.messageTypes;

import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.utilities.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminTextChangeMessageType extends ChatMessage {
    /**
     * Starts at 1 on both construction paths, because field initializers run even when the JSON
     * constructor skips the no-argument one; no status is read from JSON in this class.
     */
    private Integer messageStatus  = 1;
    private String typeString;
    private String finalMessage;
    private String adminUserId;
    private String nameOld;
    private String nameNew;
    private String usersId;

    public AdminTextChangeMessageType() {
         this.typeString      = "";
         this.finalMessage    = "";
         this.adminUserId     = "";
         this.nameOld         = "";
         this.nameNew         = "";
         this.usersId         = "";
         // A blank instance defaults to the user-nickname variant for getMessageBody.
         this.setMessageType(MessageType.UserNicknameChangedMessage);
    }

    public AdminTextChangeMessageType(JSONObject dataJSON){
        super(dataJSON);
        try {
            // admin_user_id, name_new and name_old are read for both variants, in that order. If
            // one is missing, the JSONException is caught below and every field after it,
            // including usersId and finalMessage, stays null; typeString is already set by then.
            JSONObject bodyObj = new JSONObject(dataJSON.get("body").toString());

            this.typeString             = dataJSON.get("type").toString();
            this.adminUserId            = bodyObj.get("admin_user_id").toString();
            this.nameNew                = bodyObj.get("name_new").toString();
            this.nameOld                = bodyObj.get("name_old").toString();

            MyLog.e("text change?! = ", this.typeString.toString());

            // Past-tense and short spellings are both accepted. Only the user variant reads
            // user_id, and an unknown type sets neither the message type nor finalMessage here.
            if (this.typeString.equals("user-nickname-changed") || this.typeString.equals("user-nickname-change")) {
                this.usersId             = bodyObj.get("user_id").toString();

                this.setMessageType(MessageType.UserNicknameChangedMessage);
                // Example: name_old "Red" and name_new "Blue" give "Red's name has been changed to
                // Blue".
                this.finalMessage        = this.nameOld + "'s name has been changed to " + this.nameNew;

            } else if (this.typeString.equals("group-name-changed") || this.typeString.equals("group-name-change")) {
                MyLog.e("In here!", "Here okay");

                this.setMessageType(MessageType.GroupNameChangedMessage);
                // Only the new name appears in the group line; name_old is still kept so that
                // getMessageBody can echo it.
                this.finalMessage        = "This group wil now be referred too as " + this.nameNew;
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

    @Override
    public JSONObject getMessageBody(){
        // Any other message type yields an empty object. Both variants echo name_old and name_new,
        // and only the user variant adds user_id.
        JSONObject response = new JSONObject();
        try {
            if (this.getMessageType() == MessageType.UserNicknameChangedMessage) {
                response.put("type", "user-nickname-changed");
                response.put("admin_user_id", this.adminUserId);
                response.put("user_id", this.usersId);
                response.put("name_old", this.nameOld);
                response.put("name_new", this.nameNew);
            } else if (this.getMessageType() == MessageType.GroupNameChangedMessage) {
                response.put("type", "group-name-changed");
                response.put("admin_user_id", this.adminUserId);
                response.put("name_old", this.nameOld);
                response.put("name_new", this.nameNew);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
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

    public String getAdminUserId() {
        return adminUserId;
    }

    public void setAdminUserId(String adminUserId) {
        this.adminUserId = adminUserId;
    }

    public String getNameOld() {
        return nameOld;
    }

    public void setNameOld(String nameOld) {
        this.nameOld = nameOld;
    }

    public String getNameNew() {
        return nameNew;
    }

    public void setNameNew(String nameNew) {
        this.nameNew = nameNew;
    }

    public String getUsersId() {
        return usersId;
    }

    public void setUsersId(String usersId) {
        this.usersId = usersId;
    }
}
