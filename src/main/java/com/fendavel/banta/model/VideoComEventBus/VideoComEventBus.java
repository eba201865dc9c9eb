/*
 * Holds the data for one video-related event in five mutable fields: a type, a response, an item
 * count, a VideoMessageType and a temporary message id. The single constructor fills all five, and
 * each field has a getter and setter. No value is checked, so any reference field may hold null.
 */
package com.fendavel.banta.model.VideoComEventBus;

import com.fendavel.banta.classes.messageTypes.VideoMessageType;

public class VideoComEventBus {
    String type;
    String response;
    int itemSize;

    public String getTemMessageId() {
        return temMessageId;
    }

    public void setTemMessageId(String temMessageId) {
        this.temMessageId = temMessageId;
    }

    VideoMessageType videoMessageType;
    /**
     * The constructor stores its tempMessageId argument here, and the getter and setter use the
     * temMessageId spelling.
     */
    String temMessageId;

    public VideoMessageType getVideoMessageType() {
        return videoMessageType;
    }

    public void setVideoMessageType(VideoMessageType videoMessageType) {
        this.videoMessageType = videoMessageType;
    }

    public int getItemSize() {
        return itemSize;
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    /**
     * Arguments come in the order type, response, itemSize, videoMessageType, tempMessageId.
     * Swapping the two leading Strings still compiles, so check the order at call sites.
     */
    public VideoComEventBus(String type, String response, int itemSize, VideoMessageType videoMessageType, String tempMessageId) {
        this.type = type;
        this.response = response;
        this.itemSize = itemSize;
        this.videoMessageType = videoMessageType;
        this.temMessageId = tempMessageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

}
