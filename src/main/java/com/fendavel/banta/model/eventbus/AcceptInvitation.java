/*
 * Holds one group id, which stays null until setGroupId is called.
 */
package com.fendavel.banta.model.eventbus;

public class AcceptInvitation {
    String groupId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
