/*
 * Represents a randomiser result message. The JSON constructor reads the draw's name, its result
 * and the participating users from the body, and it records the body's owner as the creating user
 * through the superclass. finalMessage is the name alone and the result is kept in winnerString.
 * animated starts false on both construction paths, and no getMessageBody override is shown here.
 */
package com.fendavel.banta.classes.messageTypes;

import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.MessageType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RandomiserMessageType extends ChatMessage {
    private Integer messageStatus   = 1;
    private String typeString;
    private String rawMessage;
    private String finalMessage;
    private String winnerString;
    private JSONArray usersArray;
    private String namestring;
    private boolean animated;

    public RandomiserMessageType() {
        this.typeString       = "";
        this.rawMessage       = "";
        this.finalMessage     = "";
        this.winnerString     = "";
        this.usersArray       = new JSONArray();
        this.namestring       = "";
        this.animated         = false;
    }

    @Override
    public Integer getMessageStatus() {
        return messageStatus;
    }

    @Override
    public void setMessageStatus(Integer messageStatus) {
        this.messageStatus = messageStatus;
    }

    public RandomiserMessageType(JSONObject dataJSON){
        super(dataJSON);

        try {
            // A missing body, type, result, name, users or owner_user_id throws JSONException,
            // which is caught below. Every field after the failing read keeps its default: null
            // for strings and the array, false for animated and 1 for messageStatus.
            JSONObject bodyObj = new JSONObject(dataJSON.get("body").toString());
            this.typeString             = dataJSON.get("type").toString();

            this.setMessageType(MessageType.EventCreatedMessage);
            this.setMessageType(MessageType.RandomiserCreatedMessage);
            this.winnerString = bodyObj.get("result").toString();
            this.namestring =  bodyObj.get("name").toString();
            // users is re-parsed from its text, so it may arrive as an array or as a JSON array
            // string; a value that is not an array throws JSONException.
            this.usersArray = new JSONArray(bodyObj.get("users").toString());
            this.finalMessage = this.namestring;
            this.setUsersArray(usersArray);
            // owner_user_id is passed to setCreatedUserId after super(dataJSON) has run, so it is
            // stored over any created user the superclass set from dataJSON.
            this.setCreatedUserId(bodyObj.get("owner_user_id").toString());

            // Parsed results start unanimated; setAnimated is the only way the flag changes in
            // this class.
            this.animated =  false;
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

    public String getRawMessage() {
        return rawMessage;
    }

    public void setRawMessage(String rawMessage) {
        this.rawMessage = rawMessage;
    }

    public String getFinalMessage() {
        return finalMessage;
    }

    public void setFinalMessage(String finalMessage) {
        this.finalMessage = finalMessage;
    }

    public String getWinnerString() {
        return winnerString;
    }

    public void setWinnerString(String winnerString) {
        this.winnerString = winnerString;
    }

    public JSONArray getUsersArray() {
        return usersArray;
    }

    public void setUsersArray(JSONArray usersArray) {
        this.usersArray = usersArray;
    }

    public String getNamestring() {
        return namestring;
    }

    public void setNamestring(String namestring) {
        this.namestring = namestring;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }
}
