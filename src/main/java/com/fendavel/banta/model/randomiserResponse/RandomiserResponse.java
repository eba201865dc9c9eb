/*
 * Pairs a message type string with an org.json JSONObject. No constructor takes them, so both stay
 * null until their setters run.
 */
package com.fendavel.banta.model.randomiserResponse;

import org.json.JSONObject;

public class RandomiserResponse {
    String messageType;
    JSONObject response;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public JSONObject getResponse() {
        return response;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }
}
