/*
 * An event that carries only the id of a group whose members changed; on it, the home screen
 * reloads its whole list.
 */
package com.fendavel.banta.model.eventbus;

/**
 * The members of a group changed, so its member list should be loaded again.
 */
public class UpdateGroupMember {
    String groupId;

    public UpdateGroupMember(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }
}
