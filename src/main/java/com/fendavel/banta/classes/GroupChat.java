/*
 * Models one group chat, either empty with defaults or parsed from server JSON. The JSON
 * constructor reads every field with optString, so missing keys become empty strings. It sets the
 * unread count to "0" and turns the last_message seconds into a short day-month label through
 * Android's DateFormat, using the current time when the value is missing. adminThumbnail and
 * lastTextMessage are set by neither constructor and stay null until their setters are called.
 */
package com.fendavel.banta.classes;

import android.text.format.DateFormat;

import com.fendavel.banta.utilities.MyLog;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * This Model class is used when processing GroupChat information. Each instance represents a GroupChat that the user is part of.
 */

public class GroupChat implements Serializable {

    private String groupId; // _id
    private String name; // name
    private String insertedUserId; // inserted_user_id
    private String inserted; // inserted
    private String modifiedUserId; // updated_user_id
    private String modified; // updated
    private String status; // status
    private String adminUserId; // admin_user_id
    /**
     * Count held as a string; both constructors set it to "0", and only setUnreadMessages changes
     * it.
     */
    private String unreadMessages;
    private String imageThumbnail; // image_thumbnail
    private String lastTextMessage;
    private String lastMessage; // formatted date of last_message
    private String adminThumbnail;
    private ArrayList usersArray;
    /**
     * Receives the same _id as groupId in the JSON constructor but is a separate field, so
     * setGroupId does not change it.
     */
    private String groupIdForNotif = "";

    public String getGroupIdForNotif() {
        return groupIdForNotif;
    }

    public void setGroupIdForNotif(String groupIdForNotif) {
        this.groupIdForNotif = groupIdForNotif;
    }

    /**
     * Default Constructor
     */
    public GroupChat() {
        // adminThumbnail and lastTextMessage are not assigned here and stay null.
        groupId = "";
        name = "";
        insertedUserId = "";
        inserted = "";
        modifiedUserId = "";
        modified = "";
        status = "";
        adminUserId = "";
        unreadMessages = "0";
        imageThumbnail = "";
        usersArray = new ArrayList();
        lastMessage = "";
        groupIdForNotif = "";
    }

    /**
     * This Object Mapper will parse the raw json data object that is returned from the server into the Model class. This uses a JSONObject to retrieve the required values.
     */
    public GroupChat(JSONObject json) {
        // optString returns "" for a missing key, so no key is required by this constructor.
        this.groupId = json.optString("_id");
        this.groupIdForNotif = json.optString("_id");
        this.name = json.optString("name");
        this.insertedUserId = json.optString("inserted_user_id");
        this.inserted = json.optString("inserted");
        this.modifiedUserId = json.optString("updated_user_id");
        this.modified = json.optString("updated");
        this.status = json.optString("status");
        this.adminUserId = json.optString("admin_user_id");
        this.imageThumbnail = json.optString("image_thumbnail");
        this.usersArray = new ArrayList();
        this.unreadMessages = "0";
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateObject;
        // last_message is a unix timestamp in seconds; fall back to now when absent
        if(json.optString("last_message") != null && !json.optString("last_message").isEmpty() && !json.optString("last_message").equals("null")) {
            // Multiplying by 1000 turns seconds into the milliseconds Date expects, for example
            // 1700000000 into 1700000000000. A non-numeric value throws NumberFormatException out
            // of the constructor. The "null" check above catches a JSON null that optString
            // returns as text.
            dateObject = new Date(Long.parseLong(json.optString("last_message"))*1000);
        } else {
            dateObject = new Date();
        }
        // Date.getYear() returns the year minus 1900. The value is only logged.
        MyLog.e("DATE YEAR = ", ""+dateObject.getYear());
        DateFormat df = new DateFormat();
        // "d MMM" gives an unpadded day and an abbreviated month name in the device's default time
        // zone and locale, so the same timestamp can show a different day on different devices.
        this.lastMessage = df.format("d MMM", dateObject).toString();
        MyLog.e("LAST MESSAGE = ", "First = "+ json.optString("last_message")+ " Second = "+df.format("d MMM", dateObject).toString());
    }

    /**
     * This is the default Getter
     *
     * @return Group's id
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * This is the default Setter
     *
     * @param groupId The group's new id
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInsertedUserId() {
        return insertedUserId;
    }

    public void setInsertedUserId(String insertedUserId) {
        this.insertedUserId = insertedUserId;
    }

    public String getInserted() {
        return inserted;
    }

    public void setInserted(String inserted) {
        this.inserted = inserted;
    }

    public String getModifiedUserId() {
        return modifiedUserId;
    }

    public void setModifiedUserId(String modifiedUserId) {
        this.modifiedUserId = modifiedUserId;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAdminUserId() {
        return adminUserId;
    }

    public void setAdminUserId(String adminUserId) {
        this.adminUserId = adminUserId;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public ArrayList getUsersArray() {
        return usersArray;
    }

    public void setUsersArray(ArrayList usersArray) {
        this.usersArray = usersArray;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(String unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public String getAdminThumbnail() {
        return adminThumbnail;
    }

    public void setAdminThumbnail(String adminThumbnail) {
        this.adminThumbnail = adminThumbnail;
    }

    public String getLastTextMessage() {
        return lastTextMessage;
    }

    public void setLastTextMessage(String lastTextMessage) {
        this.lastTextMessage = lastTextMessage;
    }
}
