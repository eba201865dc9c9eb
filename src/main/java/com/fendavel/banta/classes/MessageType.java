/*
 * Lists the chat message kinds as a serializable enum. ChatMessage.getChatMessageTypeName maps
 * each kind to a name, and NotificationMessage and TimestampMessage fall back to "text".
 */
package com.fendavel.banta.classes;

import java.io.Serializable;

public enum MessageType implements Serializable{
    TextMessage,
    ImageMessage,
    GiphyMessage,
    RandomiserCreatedMessage,
    ScreenshotAlertMessage,
    ChatJoinMessage,
    ChatForfeitMessage,
    ChatRejoinMessage,
    PollCreatedMessage,
    PollDecidedMessage,
    EventCreatedMessage,
    EventUpdatedMessage,
    EventDeletedMessage,
    EventResponseMessage,
    UserNicknameChangedMessage,
    UserImageChangedMessage,
    GroupImageChangedMessage,
    GroupNameChangedMessage,
    GroupAdminChangedMessage,
    MessageVoteMessage,
    NotificationMessage,
    VideoMessage,
    TimestampMessage
}
