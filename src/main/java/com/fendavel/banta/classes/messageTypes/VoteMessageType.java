/*
 * Models two vote-related chat messages, chosen by the top-level "type": "poll-decided" announces
 * a finished poll, and "message-vote" records one user's vote on an entity. The JSON constructor
 * fills only the fields of the matching branch. For votes it also tallies poll options from the
 * message's metadata and reads the up-vote count. getMessageBody picks what to write from the
 * MessageType set by either constructor, so that type must be set before serializing. The default
 * constructor prepares an empty message-vote.
 */
package com.fendavel.banta.classes.messageTypes;

import com.fendavel.banta.GroupHelper;
import com.fendavel.banta.classes.ChatMessage;
import com.fendavel.banta.classes.MessageType;
import com.fendavel.banta.utilities.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteMessageType extends ChatMessage {
    /**
     * Which of these are filled depends on the branch: poll-decided sets result, finalMessage,
     * voteTypeString, duration and effectedUser, while message-vote sets voteTypeString,
     * voteEntityId, voteOption and finalMessage. Parsing never sets rawMessage.
     */
    private String typeString, rawMessage, finalMessage, voteTypeString, voteEntityId, voteOption, result, duration, effectedUser;
    /**
     * votesDictionary maps each key of the poll's votes object to the option chosen;
     * optionsDictionary maps each poll option to its tally.
     */
    private JSONObject votesDictionary, optionsDictionary;
    /**
     * Status starts at 1, and the JSON constructor does not read message_status, so parsed votes
     * keep 1.
     */
    private Integer messageStatus = 1;

    private int upVotesCount;

    public VoteMessageType() {
        this.typeString = "";
        this.rawMessage = "";
        this.finalMessage = "";
        this.voteTypeString = "";
        this.voteEntityId = "";
        this.voteOption = "";
        this.result = "";
        this.duration = "";
        this.effectedUser = "";
        this.votesDictionary = new JSONObject();
        this.optionsDictionary = new JSONObject();
        // A freshly built vote defaults to the message-vote kind, which is the branch
        // getMessageBody serializes with content.
        setMessageType(MessageType.MessageVoteMessage);
        upVotesCount = 0;
    }

    public VoteMessageType(JSONObject jsonObject) {
        super(jsonObject);
        try {
            JSONObject bodyData = new JSONObject(jsonObject.get("body").toString());
            typeString = jsonObject.get("type").toString();
            // Starts at 0, so a message without metadata.message.votes reports no up votes.
            upVotesCount = 0;
            // Types other than these two set no message type here and leave all branch fields
            // null.
            if (typeString.equals("poll-decided")) {
                setMessageType(MessageType.PollDecidedMessage);
                result = bodyData.get("result").toString();
                // The display text is a fixed lead-in followed by the poll name on a new line.
                finalMessage = "Final votes are in...\n" + bodyData.get("name").toString();
                voteTypeString = bodyData.get("poll_type").toString();
                // Only group-block polls carry a duration, taken from metadata.hours and
                // lowercased; for other poll types duration stays null.
                if (voteTypeString.equals("group-block")) {
                    JSONObject metadataObject = new JSONObject(bodyData.get("metadata").toString());
                    if (metadataObject.has("hours") && metadataObject.get("hours")!=null)
                        duration = metadataObject.getString("hours").toLowerCase();

                }
                effectedUser = bodyData.get("user_id").toString();
            } else if (typeString.equals("message-vote")) {
                setMessageType(MessageType.MessageVoteMessage);
                optionsDictionary = new JSONObject();
                voteTypeString = bodyData.get("vote_entity_type").toString();
                voteEntityId = bodyData.get("vote_entity_id").toString();
                voteOption = bodyData.getString("vote_option");

                // The display text names the voter through the group's user lookup on the creator
                // id, giving for example "<name> has voted on yes".
                finalMessage = GroupHelper.getInstance().getGroupUserNameWithId(getCreatedUserId()) + " has voted on " + voteOption;

                MyLog.e("MESSAGE ID = ", "" + getMessageId());
                MyLog.e("1", "1 = " + jsonObject.toString());
                // Poll data lives in the message's top-level metadata, not in body: metadata.poll
                // holds options and votes, and metadata.message holds the up-vote count.
                if (jsonObject.has("metadata") && jsonObject.get("metadata")!=null) {
                    JSONObject metadataObject = new JSONObject(jsonObject.get("metadata").toString());
                    MyLog.e("2", "1 = " + metadataObject.toString());

                    if (metadataObject.has("poll") && metadataObject.get("poll")!=null) {
                        JSONObject pollObject = new JSONObject(metadataObject.get("poll").toString());
                        if (pollObject.has("options") && pollObject.get("options")!=null) {
                            JSONArray optionsArray = new JSONArray(pollObject.get("options").toString());
                            MyLog.e("3", "1 = " + optionsArray.toString());
                            // Each option starts as the string "0"; getInt later reads that string
                            // as 0, and the tally is stored back as an integer.
                            optionsDictionary = new JSONObject();
                            for (int i = 0; i < optionsArray.length(); i++) {
                                optionsDictionary.put(optionsArray.get(i).toString(), "0");
                            }
                        }
                        MyLog.e("POLL OBJECT = ", pollObject.toString());
                        if (pollObject.has("votes") && pollObject.get("votes")!=null) {
                            // Each value in votes is the option a voter chose.
                            votesDictionary = new JSONObject(pollObject.get("votes").toString());
                            // Tally each voter's chosen option; names() is null when there are no votes
                            if (votesDictionary.names() != null) {
                                for (int i = 0; i < votesDictionary.names().length(); i++) {
                                    String voteOption = votesDictionary.get(votesDictionary.names().get(i).toString()).toString();
                                    // Worked example: options ["yes","no"] and votes
                                    // {"a":"yes","b":"yes","c":"no"} yield {"yes":2,"no":1}. A
                                    // vote for an option that is not listed throws here, which
                                    // ends parsing and leaves upVotesCount at 0.
                                    optionsDictionary.put(voteOption, optionsDictionary.getInt(voteOption) + 1);
                                }
                            }
                        }
                    }

                    if (metadataObject.has("message")) {
                        JSONObject objMessage = new JSONObject(metadataObject.getString("message"));
                        if (objMessage.has("votes")) {
                            // votes is parsed from its string form, and only its "up" count is
                            // kept.
                            upVotesCount = new JSONObject(objMessage.getString("votes")).getInt("up");
                        }
                    }
                }

            }


        } catch (JSONException e) {
            // Parsing stops at the first JSONException; fields set before it keep their values,
            // and the rest stay as initialised.
            e.printStackTrace();
        }
    }

    public int getUpVotesCount() {
        return upVotesCount;
    }

    public void setUpVotesCount(int upVotesCount) {
        this.upVotesCount = upVotesCount;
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
    public String toString() {
        // The summary leaves out messageStatus and upVotesCount.
        return "VoteMessageType{" +
                "typeString='" + typeString + '\'' +
                ", rawMessage='" + rawMessage + '\'' +
                ", finalMessage='" + finalMessage + '\'' +
                ", voteTypeString='" + voteTypeString + '\'' +
                ", voteEntityId='" + voteEntityId + '\'' +
                ", voteOption='" + voteOption + '\'' +
                ", result='" + result + '\'' +
                ", duration='" + duration + '\'' +
                ", effectedUser='" + effectedUser + '\'' +
                ", votesDictionary=" + votesDictionary +
                ", optionsDictionary=" + optionsDictionary +
                '}';
    }

    @Override
    public JSONObject getMessageBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A poll-decided body is sent with type plus name, owner_user_id, group_id, options,
            // poll_type and poll_id, all as empty strings. The parsed result and name are not
            // included.
            if (getMessageType() == MessageType.PollDecidedMessage) {
                jsonObject.put("type", "poll-decided");
                jsonObject.put("name", "");
                jsonObject.put("owner_user_id", "");
                jsonObject.put("group_id", "");
                jsonObject.put("options", "");
                jsonObject.put("poll_type", "");
                jsonObject.put("poll_id", "");
            } else if (getMessageType() == MessageType.MessageVoteMessage) {
                jsonObject.put("type", "message-vote");
                // user_id is the current user from the superclass, not the parsed creator, so the
                // body names whoever sends it.
                jsonObject.put("user_id", getCurrentUser());
                jsonObject.put("vote_entity_type", voteTypeString);
                jsonObject.put("vote_entity_id", voteEntityId);
                jsonObject.put("vote_option", voteOption);


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any other message type yields an empty object.
        return jsonObject;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public void setRawMessage(String rawMessage) {
        this.rawMessage = rawMessage;
    }

    public String getFinalMessage() {
        return finalMessage;
    }

    public void setFinalMessage(String finalMessage) {
        this.finalMessage = finalMessage;
    }

    public String getVoteTypeString() {
        return voteTypeString;
    }

    public void setVoteTypeString(String voteTypeString) {
        this.voteTypeString = voteTypeString;
    }

    public String getVoteEntityId() {
        return voteEntityId;
    }

    public void setVoteEntityId(String voteEntityId) {
        this.voteEntityId = voteEntityId;
    }

    public String getVoteOption() {
        return voteOption;
    }

    public void setVoteOption(String voteOption) {
        this.voteOption = voteOption;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getEffectedUser() {
        return effectedUser;
    }

    public void setEffectedUser(String effectedUser) {
        this.effectedUser = effectedUser;
    }

    public JSONObject getVotesDictionary() {
        return votesDictionary;
    }

    public void setVotesDictionary(JSONObject votesDictionary) {
        this.votesDictionary = votesDictionary;
    }

    public JSONObject getOptionsDictionary() {
        return optionsDictionary;
    }

    public void setOptionsDictionary(JSONObject optionsDictionary) {
        this.optionsDictionary = optionsDictionary;
    }
}
