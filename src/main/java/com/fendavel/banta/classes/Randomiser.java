/*
 * Holds a randomiser's name, owner id, group id and a raw user list. The name is stored in
 * Java-escaped form and returned unescaped.
 */
package com.fendavel.banta.classes;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

public class Randomiser {

    private String name = "";
    private String ownderId = "";
    private String groupId = "";
    private ArrayList usersArray = new ArrayList();

    public Randomiser() {
    }

    public String getName() {
        // Reverses the escaping done in setName. The empty starting value comes back unchanged.
        return StringEscapeUtils.unescapeJava(name);
    }

    public void setName(String name) {
        // Stores the Java-escaped text; for example, a line break is kept as a backslash followed
        // by n. Only setName writes this field, so getName always receives escaped text.
        this.name = StringEscapeUtils.escapeJava(name);
    }

    public String getOwnderId() {
        return ownderId;
    }

    public void setOwnderId(String ownderId) {
        this.ownderId = ownderId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public ArrayList getUsersArray() {
        return usersArray;
    }

    public void setUsersArray(ArrayList usersArray) {
        this.usersArray = usersArray;
    }
}
