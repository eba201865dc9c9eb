/*
 * Represents a video chat message whose body carries a video URL and a thumbnail image URL. The
 * JSON constructor lets the superclass read the shared fields. It then reads "type" from the top
 * level, "url" and "thumbnail" from "body", and message_status, which defaults to 1.
 * getMessageBody writes those URLs back under type "video" with an empty metadata array. The
 * thumbnail Bitmap is separate state, set only through its setter and never serialized.
 */
package com.fendavel.banta.classes.messageTypes;

import android.graphics.Bitmap;

import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.MessageType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoMessageType extends ChatMessage {

	private Bitmap thumbnail;
	private Integer messageStatus = 1;

	private String typeString, imageUrl, videoUrl;

	public VideoMessageType() {
		this.typeString = "video";
		this.imageUrl = "";
		this.videoUrl = "";
		setMessageType(MessageType.VideoMessage);
	}

	public VideoMessageType(JSONObject jsonObject) {
		super(jsonObject);
		try {
			// Parsing "body" from its text handles it as a nested object or a JSON string. A
			// JSONException from any read leaves the later fields unset.
			JSONObject bodyData = new JSONObject(jsonObject.get("body")
					.toString());
			typeString = jsonObject.get("type").toString();
			videoUrl = bodyData.get("url").toString();
			imageUrl = bodyData.get("thumbnail").toString();
			setMessageType(MessageType.VideoMessage);
			if (jsonObject.has("message_status")) {
				messageStatus = jsonObject.getInt("message_status");
			} else {
				messageStatus = 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
	public JSONObject getMessageBody() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", "video");
			jsonObject.put("url", videoUrl);
			jsonObject.put("thumbnail", imageUrl);
			jsonObject.put("metadata", new JSONArray());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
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

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

}
