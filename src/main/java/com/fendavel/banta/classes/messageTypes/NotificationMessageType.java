/*
 * Holds a single notification text. It is built only from a string, never from JSON, and is typed
 * as NotificationMessage from the moment it is constructed.
 */
package com.fendavel.banta.classes.messageTypes;

import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.MessageType;

public class NotificationMessageType extends ChatMessage {
    private String notificationMessage;

    public NotificationMessageType(String message) {
         this.notificationMessage = message;
         this.setMessageType(MessageType.NotificationMessage);
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }
}
