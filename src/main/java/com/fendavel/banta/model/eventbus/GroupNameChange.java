/*
 * Immutable event-bus message that pairs a group id with the new name; both are fixed in the
 * constructor.
 */
package com.fendavel.banta.model.eventbus;

/**
 * A group was renamed to name.
 */
public class GroupNameChange {
    String groupId;
    String name;

    public GroupNameChange(String groupId, String name) {
        this.groupId = groupId;
        this.name = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }
}
