/*
 * A one-field event that carries the id of a single pending message; the id is set in the
 * constructor and afterwards only read.
 */
package com.fendavel.banta.model.eventbus;

import java.io.Serializable;

/**
 * Asks the chat screen to drop a pending message that can't be sent. Serializable because the
 * sender service passes it in a result Bundle.
 */
public class RemoveMessage implements Serializable {
    /**
     * Package-private and set only by the constructor; a null id is stored as given.
     */
    String messageId;

    public RemoveMessage(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }
}
