/*
 * Holder for a poll being created. The type is kept as a PollType and turned into the server's
 * string only by getPollTypeString. groupId, pollType and effectedUser have setters only.
 */
package com.fendavel.banta.classes;

import org.json.JSONArray;

/**
 * A poll being created: a user poll, or a block poll about effectedUser.
 */
public class Poll {

    private String name;
    private String groupId;
    private String ownerId;
    private PollType pollType;
    private GroupUser effectedUser;
    /**
     * Returned exactly as stored; the caller's later changes to the array show up in the poll.
     */
    private JSONArray options;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setPollType(PollType pollType) {
        this.pollType = pollType;
    }

    /**
     * The server's spelling of the type, sent as "poll_type"; the app compares it with
     * "group-block".
     */
    public String getPollTypeString() {
        // A null pollType makes this switch throw NullPointerException, so setPollType must come
        // first.
        switch (pollType) {
            case GroupBlock:
                return "group-block";
            case GroupRejoin:
                return "group-rejoin";
            // Every other PollType, the user poll included, maps to "user".
            default:
                return "user";
        }
    }

    public void setEffectedUser(GroupUser effectedUser) {
        this.effectedUser = effectedUser;
    }

    public JSONArray getOptions() {
        return options;
    }

    public void setOptions(JSONArray options) {
        this.options = options;
    }
}
