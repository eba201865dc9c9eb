/*
 * The home screen receives this event sticky, removes it and reloads from the database, so it
 * never reads the count or the group id.
 */
package com.fendavel.banta.model.eventbus;

/**
 * The number of open invites after the invite to groupId was answered.
 */
public class UpdateInvitesCount {
    int count;
    String groupId;

    public UpdateInvitesCount(int count, String groupId) {
        this.count = count;
        this.groupId = groupId;
    }

    public int getCount() {
        return count;
    }

    public String getGroupId() {
        return groupId;
    }
}
