/*
 * Builds the display line for an event message from the server's JSON and keeps the fields that
 * screens read. The constructor fixes the message type from the "type" string, reads the body, and
 * for a response looks up the responder's name through GroupHelper at parse time. Sending works
 * the other way: getMessageBody builds a response object from typeString, eventId, response and
 * the current user. The no-argument constructor plus the setters prepare such a response.
 */
package com.fendavel.banta.classes.messageTypes;

import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat message about an event: event-created, event-deleted or a member's event-response. Times
 * are whole seconds since the epoch as text; startTime is "0" until set, because screens parse it.
 */
public class EventMessageType extends ChatMessage {
    /**
     * These defaults hold for the no-argument constructor and for any field that parsing did not
     * reach before an exception.
     */
    private Integer messageStatus = 1;
    private String typeString   = "event-created";
    private String finalMessage = "";
    private String eventId      = "";
    private String eventName    = "";
    private String startTime    = "0";
    private String endTime      = "0";
    private String location     = "";
    private String response     = "";

    /**
     * Starts as a created-event message with typeString "event-created"; a response to send needs
     * setTypeString, setEventId and setResponse.
     */
    public EventMessageType() {
        this.setMessageType(MessageType.EventCreatedMessage);
    }

    /**
     * Body keys: event_id, name, start_time, end_time, location, and for a response also user_id
     * and response. The server copies the event's fields into a response's body.
     */
    public EventMessageType(JSONObject dataJSON) {
        super(dataJSON);
        try {
            // The body is re-parsed from its string form, so it may be a nested object or a
            // JSON-encoded string.
            JSONObject bodyObj = new JSONObject(dataJSON.get("body").toString());
            // A missing "body" or "type" throws before anything below runs, leaving every field at
            // its default.
            this.typeString = dataJSON.get("type").toString();

            // Any type other than the two named here is treated as a created event.
            if (this.typeString.equals("event-deleted")) {
                this.setMessageType(MessageType.EventDeletedMessage);
            } else if (this.typeString.equals("event-response")) {
                this.setMessageType(MessageType.EventResponseMessage);
            } else {
                this.setMessageType(MessageType.EventCreatedMessage);
            }

            this.eventId   = bodyObj.optString("event_id", "");
            this.eventName = bodyObj.optString("name", "");
            this.startTime = bodyObj.optString("start_time", "0");
            // A missing end time falls back to the start, e.g. {"start_time":"100"} gives endTime
            // "100".
            this.endTime   = bodyObj.optString("end_time", this.startTime);
            this.location  = bodyObj.optString("location", "");
            this.response  = bodyObj.optString("response", "");

            if (this.getMessageType() == MessageType.EventResponseMessage) {
                // A missing user_id asks GroupHelper for the name of "".
                String userName = GroupHelper.getInstance().getGroupUserNameWithId(bodyObj.optString("user_id", ""));
                // Anything but "accept" reads as not going, e.g. "decline" with name "Picnic"
                // gives "<name> is not going to Picnic".
                this.finalMessage = userName + (this.response.equals("accept") ? " is going to " : " is not going to ") + this.eventName;
            } else {
                this.finalMessage = this.eventName;
            }

            // A missing status defaults to 1.
            if (dataJSON.has("message_status")) {
                // A non-numeric status throws, is caught below, and leaves the status at 1; the
                // fields above are already set by then.
                this.messageStatus = dataJSON.getInt("message_status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The app only sends responses: {type, event_id, response, user_id}, the same keys the chat
     * row sends through eventUpdatedApi.
     */
    @Override
    public JSONObject getMessageBody() {
        JSONObject response = new JSONObject();
        try {
            // Whatever typeString holds, so it must be "event-response" before a response is sent.
            response.put("type", this.typeString);
            response.put("event_id", this.eventId);
            response.put("response", this.response);
            // Always the current user, whatever user the parsed message named.
            response.put("user_id", this.getCurrentUser());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public Integer getMessageStatus() {
        return messageStatus;
    }

    @Override
    public void setMessageStatus(Integer messageStatus) {
        this.messageStatus = messageStatus;
    }

    /**
     * Needed before getMessageBody when sending a response, because the default is
     * "event-created".
     */
    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getFinalMessage() {
        return finalMessage;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getLocation() {
        return location;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
