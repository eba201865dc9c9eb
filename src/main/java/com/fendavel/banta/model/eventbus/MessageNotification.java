/*
 * Mutable event-bus payload filled by its setters, so any field not set reads as null. message and
 * notification are JSON kept as text, and receivers parse it themselves. groupId names the group
 * the message belongs to.
 */
package com.fendavel.banta.model.eventbus;

/**
 * A pushed chat message: message is the message JSON text and notification the push's
 * notification JSON text with the group's "badge" count.
 */
public class MessageNotification {
    String message;
    String groupId;
    String notification;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }
}
