/*
 * Represents an image message whose body carries a url plus a height and a width. An instance is
 * parsed from chat JSON or built empty, and getMessageBody serialises it with type "image"
 * whatever typeString holds. The JSON constructor also reads an optional message_status. After a
 * successful parse it replaces a blank or zero dimension with 200, so neither stored size is "" or
 * "0".
 */
package com.fendavel.banta.classes.messageTypes;

import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.utilities.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GiphyMessageType extends ChatMessage {
    private Integer messageStatus  = 1;
    private String typeString;
    private String imageUrl;
    private String imageHeight;
    private String imageWidth;

    public GiphyMessageType() {
        this.typeString      = "image";
        this.imageUrl        = "";
        this.imageHeight     = "";
        this.imageWidth      = "";
        this.setMessageType(MessageType.GiphyMessage);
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
            // The type is fixed to "image", and the dimensions are sent as the strings they are
            // stored as.
            response.put("type", "image");
            response.put("url", this.imageUrl);
            response.put("height", this.imageHeight);
            response.put("width", this.imageWidth);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    public GiphyMessageType(JSONObject dataJSON){
        super(dataJSON);
        try {
            JSONObject bodyObj = new JSONObject(dataJSON.get("body").toString());

            this.typeString             = dataJSON.get("type").toString();
            this.imageUrl               = bodyObj.get("url").toString();

            this.setMessageType(MessageType.GiphyMessage);

            // height and width are required. If either is missing, the JSONException skips the
            // status read and the 200 defaults, leaving the missing dimension null and
            // messageStatus at its initial 1.
            this.imageHeight = bodyObj.get("height").toString();
            this.imageWidth  = bodyObj.get("width").toString();

            // A missing message_status means 1. A present but non-integer value makes getInt
            // throw, and the status then keeps the 1 set by the field initializer.
            if (dataJSON.has("message_status")) {
                this.messageStatus   =  dataJSON.getInt("message_status");
            } else {
                this.messageStatus   = 1;
            }

            // Example: height "0" and width "320" become "200" and "320". Only the exact strings
            // "" and "0" are replaced, so "0.0" passes through unchanged.
            if (this.imageHeight.equals("") || this.imageHeight.equals("0")) {
                this.imageHeight = "200";
            }

            if (this.imageWidth.equals("") || this.imageWidth.equals("0")) {
                this.imageWidth = "200";
            }

            MyLog.e("messageeee", dataJSON.toString());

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

    public String getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(String imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(String imageWidth) {
        this.imageWidth = imageWidth;
    }
}
