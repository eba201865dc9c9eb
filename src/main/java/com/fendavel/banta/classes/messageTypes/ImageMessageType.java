/*
 * Represents a plain image message holding only a url, with its own messageStatus that starts at
 * 1. An instance is parsed from chat JSON or built empty. getMessageBody always rebuilds a body of
 * type "image" with the url, whatever typeString holds.
 */
package com.fendavel.banta.classes.messageTypes;

import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMessageType extends ChatMessage {
    private Integer messageStatus  = 1;
    private String typeString;
    private String imageUrl;

    public ImageMessageType() {
         this.typeString      = "image";
         this.imageUrl        = "";
         this.setMessageType(MessageType.ImageMessage);
    }

    @Override
    public Integer getMessageStatus() {
        return messageStatus;
    }

    @Override
    public void setMessageStatus(Integer messageStatus) {
        this.messageStatus = messageStatus;
    }

    @Override
    public JSONObject getMessageBody(){
        JSONObject response = new JSONObject();
        try {
            response.put("type", "image");
            response.put("url", this.imageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    public ImageMessageType(JSONObject dataJSON){
        super(dataJSON);
        try {
            JSONObject bodyObj = new JSONObject(dataJSON.get("body").toString());

            this.typeString             = dataJSON.get("type").toString();
            // A missing body, type or url throws JSONException, which is caught below. The message
            // type and status read are then skipped, unread fields stay null and messageStatus
            // keeps its initial 1.
            this.imageUrl               = bodyObj.get("url").toString();

            this.setMessageType(MessageType.ImageMessage);

            // An absent message_status means 1, and a non-integer one makes getInt throw, leaving
            // the initial 1 in place.
            if (dataJSON.has("message_status")) {
                this.messageStatus   =  dataJSON.getInt("message_status");
            } else {
                this.messageStatus   = 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
