/*
 * Holds one group id, null until set, behind a getter and setter.
 */
package com.fendavel.banta.model.forfeit;

public class Forfeit {
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    String groupId;

}
