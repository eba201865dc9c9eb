/*
 * Represents an admin's change of a user's image or the group's image. An instance is either
 * parsed from incoming chat JSON or built empty and filled through setters, and getMessageBody
 * turns it back into a JSON body. The JSON constructor picks the user or group variant from the
 * top-level type string, sets the matching message type and builds a display line in finalMessage.
 * getMessageBody branches on that same message type, so the body's shape follows whatever
 * setMessageType last stored.
 */
package com.fendavel.banta.classes.messageTypes;

import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminImageChangeMessageType extends ChatMessage {
    private String typeString;
    private String finalMessage;
    private String adminUserId;
    private String imageUrl;
    private String usersId;

    public AdminImageChangeMessageType() {
         this.typeString      = "";
         this.finalMessage    = "";
         this.adminUserId     = "";
         this.imageUrl        = "";
         this.usersId         = "";
         // A blank instance defaults to the user-image variant, so getMessageBody emits the
         // user-image-changed shape until the message type is changed.
         this.setMessageType(MessageType.UserImageChangedMessage);
    }

    @Override
    public JSONObject getMessageBody(){
        // If the message type is neither image variant, no key is put and an empty object is
        // returned. A JSONException is only printed, and any keys already added are kept.
        JSONObject response = new JSONObject();
        try {
            if (this.getMessageType() == MessageType.UserImageChangedMessage) {
                response.put("type", "user-image-changed");
                response.put("admin_user_id", this.adminUserId);
                response.put("user_id", this.usersId);
                response.put("url", this.imageUrl);
            } else if (this.getMessageType() == MessageType.GroupImageChangedMessage) {
                response.put("type", "group-image-changed");
                response.put("admin_user_id", this.adminUserId);
                response.put("url", this.imageUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    public AdminImageChangeMessageType(JSONObject dataJSON){
        super(dataJSON);
        try {
            // The body is re-parsed from its text, so it may arrive either as a nested object or
            // as a JSON string. A missing body, type or url throws JSONException, which is caught
            // below; this constructor does not run the no-argument one, so every field not yet
            // assigned stays null.
            JSONObject bodyObj = new JSONObject(dataJSON.get("body").toString());

            this.typeString             = dataJSON.get("type").toString();
            // admin_user_id is not read from the body here; it stays empty unless setAdminUserId
            // is called.
            this.adminUserId            = "";
            this.imageUrl               = bodyObj.get("url").toString();

            // Both the past-tense and the short spelling of each type are accepted. Any other type
            // sets no message type here and leaves finalMessage and usersId null.
            if (this.typeString.equals("user-image-changed") || this.typeString.equals("user-image-change")) {
                this.usersId             = bodyObj.get("user_id").toString();

                this.setMessageType(MessageType.UserImageChangedMessage);
                // The display name comes from GroupHelper by user id; for example, a user whose
                // group name is X gives "X's image has been changed".
                this.finalMessage        =
                        GroupHelper.getInstance().getGroupUserNameWithId(usersId) + "'s image has been changed";
            } else if (this.typeString.equals("group-image-changed") || this.typeString.equals("group-image-change")) {

                this.setMessageType(MessageType.GroupImageChangedMessage);
                this.finalMessage        = "Group image has been changed";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUsersId() {
        return usersId;
    }

    public void setUsersId(String usersId) {
        this.usersId = usersId;
    }
}
