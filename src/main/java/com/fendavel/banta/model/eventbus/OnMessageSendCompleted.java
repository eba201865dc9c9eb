/*
 * Pairs a temporary id with a message of any type. Both are set by the constructor and can be
 * replaced later.
 */
package com.fendavel.banta.model.eventbus;

import java.io.Serializable;

/**
 * Serializable only helps if the Object stored in message is itself serializable, or serialization
 * fails at runtime.
 */
public class OnMessageSendCompleted implements Serializable {
    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    /**
     * Typed as Object, so readers must cast it back to the type the sender stored.
     */
    Object message;

    public OnMessageSendCompleted(String tempMessageId, Object message) {
        this.tempMessageId = tempMessageId;
        this.message = message;
    }

    String tempMessageId;

    public String getTempMessageId() {
        return tempMessageId;
    }

    public void setTempMessageId(String tempMessageId) {
        this.tempMessageId = tempMessageId;
    }
}
