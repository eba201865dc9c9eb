/*
 * Models one user's membership in a group, built empty or from server JSON. The JSON constructor
 * copies each listed key as text, reads unread_count only when present, and parses the muted_users
 * string into a list of ids. The selected flag is never read from JSON and starts false.
 * getUserColor fills in white when no colour was stored.
 */
package com.fendavel.banta.classes;

import android.util.Log;

import com.fendavel.banta.utilities.MyLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupUser implements Serializable {

    private String groupId; // group_id
    private String userId; // user_id
    private String mutedUsers; // muted_users
    private String joinTime; // join_time
    private String lastSeen; // last_seen
    private String status; // status
    private String blockExpiry; // block_expiry
    private String imageThumbnail; // image_thumbnail
    private String name; // name
    private String unreadCount;
    /**
     * Hex colour text with no leading '#'. An empty value is replaced by "ffffff" the first time
     * it is read.
     */
    private String userColor;
    private String realName;
    private boolean selected;
    /**
     * Ids parsed from muted_users. The raw string is also kept in mutedUsers.
     */
    private ArrayList mutedUsersArray;

    public GroupUser() {
        groupId = "";
        unreadCount = "";
        userId = "";
        mutedUsers = "";
        joinTime = "";
        lastSeen = "";
        status = "";
        blockExpiry = "";
        imageThumbnail = "";
        name = "";
        selected = false;
        userColor = "";
        mutedUsersArray = new ArrayList();
        realName = "";
    }

    /**
     * opt() returns null for a missing key, so .toString() throws NullPointerException. Because of
     * this, group_id, user_id, muted_users, join_time, last_seen, status, block_expiry,
     * image_thumbnail, name and color must all be present. unreadCount and realName stay null when
     * they are not set.
     */
    public GroupUser(JSONObject json) {
        this.groupId = json.opt("group_id").toString();
        this.userId = json.opt("user_id").toString();
        this.mutedUsers = json.opt("muted_users").toString();
        this.joinTime = json.opt("join_time").toString();
        this.lastSeen = json.opt("last_seen").toString();
        this.status = json.opt("status").toString();
        this.blockExpiry = json.opt("block_expiry").toString();
        this.imageThumbnail = json.opt("image_thumbnail").toString();
        this.name = json.opt("name").toString();
        this.selected = false;
        this.userColor = json.opt("color").toString();
        this.mutedUsersArray = new ArrayList();
        if(json.has("unread_count")) {
            this.unreadCount = json.opt("unread_count").toString();
        }
        // Runs only when muted_users has non-empty text. For example ["a","b"] gives
        // mutedUsersArray ["a","b"]. Text that is not a JSON array throws JSONException, which is
        // printed, and the list stays empty.
        if(json.has("muted_users")&&json.opt("muted_users").toString().length()>0) {
            MyLog.e("LALA =", json.optString("muted_users").toString());
            try {
                String mutedUserString = json.opt("muted_users").toString();
                // Starting from an empty array means the text "null" leads to zero loop iterations
                // instead of a parse error.
                JSONArray jsonArray = new JSONArray();
                if(!mutedUserString.equals("null")) {
                    Log.e("LALA2", mutedUserString);
                    jsonArray = new JSONArray(mutedUserString);
                }
                for(int i = 0; i< jsonArray.length(); i++) {
                    mutedUsersArray.add(jsonArray.get(i).toString());
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMutedUsers() {
        return mutedUsers;
    }

    public void setMutedUsers(String mutedUsers) {
        this.mutedUsers = mutedUsers;
    }

    public String getJoinTime() {
        return joinTime;
    }

    public void setJoinTime(String joinTime) {
        this.joinTime = joinTime;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBlockExpiry() {
        return blockExpiry;
    }

    public void setBlockExpiry(String blockExpiry) {
        this.blockExpiry = blockExpiry;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getUserColor() {
        // Writes the default back into the field, so later reads and serialization also see
        // "ffffff".
        if(userColor.isEmpty()) {
            userColor = "ffffff";
        }
        return userColor;
    }

    public void setUserColor(String userColor) {
        this.userColor = userColor;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public ArrayList getMutedUsersArray() {
        return mutedUsersArray;
    }

    public void setMutedUsersArray(ArrayList mutedUsersArray) {
        this.mutedUsersArray = mutedUsersArray;
    }

    public String getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(String unreadCount) {
        this.unreadCount = unreadCount;
    }
}
