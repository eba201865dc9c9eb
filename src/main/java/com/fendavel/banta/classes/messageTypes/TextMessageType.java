/*
 * Represents a text chat message as fields read from JSON and written back to it. The JSON
 * constructor lets the superclass read the shared fields. It then takes "type" from the top level,
 * message_raw and message_final from "body", and message_status, which defaults to 1 when absent.
 * getMessageBody rebuilds a body of type "text". The setters store text Java-escaped and the
 * getters unescape it, so the fields hold the escaped form, the same form expected in incoming
 * bodies.
 */
package com.fendavel.banta.classes.messageTypes;

import android.util.Log;

import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.utilities.MyLog;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextMessageType extends ChatMessage {

	private String typeString, rawMessage, finalMessage;
	private JSONArray usersArray;
	private Integer messageStatus;

	@Override
	public Integer getMessageStatus() {
		return messageStatus;
	}

	@Override
	public void setMessageStatus(Integer messageStatus) {
		this.messageStatus = messageStatus;
	}

	public JSONArray getUsersArray() {
		return usersArray;
	}

	public void setUsersArray(JSONArray usersArray) {
		this.usersArray = usersArray;
	}

	@Override
	public JSONObject getMessageBody() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", "text");
			jsonObject.putOpt("message_raw", rawMessage);
			jsonObject.put("message_final", finalMessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MyLog.e("bodytext",rawMessage +" after converting" + jsonObject.toString());
		return jsonObject;
	}

	/**
	 * This constructor sets neither the message type nor messageStatus, so the status stays null
	 * until setMessageStatus is called.
	 */
	public TextMessageType() {
		this.typeString = "";
		this.rawMessage = "";
		this.finalMessage = "";
		this.usersArray = new JSONArray();
	}

	public TextMessageType(JSONObject jsonObject) {
		super(jsonObject);
		try {
			// Re-parsing the text of "body" accepts it either as a nested object or as a string
			// holding JSON.
			JSONObject bodyData = new JSONObject(jsonObject.get("body").toString());
			typeString = jsonObject.get("type").toString();
			// getMessageBody leaves message_raw out when it is null, so it may be missing.
			rawMessage = bodyData.optString("message_raw", null);
			finalMessage = bodyData.get("message_final").toString();
			if (jsonObject.has("message_status")) {
				messageStatus = jsonObject.getInt("message_status");
			} else {
				messageStatus = 1;
			}
			setMessageType(MessageType.TextMessage);
		} catch (JSONException e) {
			// A JSONException at any step leaves the later fields unset and skips setMessageType.
			e.printStackTrace();
		}
	}

	public String getTypeString() {
		return typeString;
	}

	public void setTypeString(String typeString) {
		this.typeString = typeString;
	}

	public String getRawMessage() {

		return StringEscapeUtils.unescapeJava(rawMessage);
	}

	public void setRawMessage(String rawMessage) {

		String escapedMessage = StringEscapeUtils.escapeJava(rawMessage);
		Log.e("rawmessage", escapedMessage.toString());
		this.rawMessage = escapedMessage;

	}

	public String getFinalMessage() {
		Log.e("rawmessageget", StringEscapeUtils.unescapeJava(finalMessage));
		return StringEscapeUtils.unescapeJava(finalMessage);
	}

	public void setFinalMessage(String finalMessage) {
		this.finalMessage = StringEscapeUtils.escapeJava(finalMessage);
	}

}
