/*
 * Builds a chat-list entry that marks a point in time rather than carrying content. The String
 * constructor takes epoch seconds, defaulting to now, and records them as the created date. It
 * also gives the entry an id of "timestamp" plus the current milliseconds and precomputes
 * formattedTime for display.
 */
package com.fendavel.banta.classes.messageTypes;

import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.MessageType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeStampMessageType extends ChatMessage {

    private String typeString = "timestamp";
    private String timestamp;
    private String formattedTime;

    public String getFormattedTime() {
        return formattedTime;
    }

    public void setFormattedTime(String formattedTime) {
        this.formattedTime = formattedTime;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public TimeStampMessageType()
    {
        setMessageType(MessageType.TimestampMessage);
        setMessageId("timestamp" + new Date().getTime());
    }
    public TimeStampMessageType(String time)
    {
        // A null time falls back to the current epoch seconds; for example, 90500 ms divided by
        // 1000 gives "90".
        if(time == null)
            time = "" + new Date().getTime()/(long)1000;
        timestamp = time;
        setCreatedDate(time);
        setMessageType(MessageType.TimestampMessage);
        setMessageId("timestamp" + new Date().getTime());
        setUpdatedDate("" + new Date().getTime()/(long)1000);



        SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm a EEE dd MMM");
        Date d = new Date();
        // The stored value is in seconds, so it is multiplied by 1000 for Date. A non-numeric
        // string makes the constructor throw NumberFormatException.
        d.setTime(Long.parseLong(time)*1000l);
        formattedTime = sdf2.format(d);
    }
}
