package com.lanbevio.triple.presentation.offline;

import com.lanbevio.triple.ChatMessage;

/**
 * A chat partner: an offline contact, or the partner of a page of the main screen.
 */
public class OfflineUser {
    public int userId;
    public String name;
    public int age;
    public int gender;
    public ChatMessage lastMessage;
    public String avatarPath;
    public int unreadCount;
    /** block state of the partner; 3 marks a page waiting for a search result, 4 a partner who left */
    public int blockStatus;
    public int oldMessagesDownloaded;

    public OfflineUser(int blockStatus) {
        this.blockStatus = blockStatus;
    }

    public OfflineUser(int userId, String name, int age, int gender, ChatMessage lastMessage, String avatarPath,
                       int unreadCount, int blockStatus, int oldMessagesDownloaded) {
        this.userId = userId;
        this.name = name;
        this.age = age;
        this.gender = gender;
        this.lastMessage = lastMessage;
        this.avatarPath = avatarPath;
        this.unreadCount = unreadCount;
        this.blockStatus = blockStatus;
        this.oldMessagesDownloaded = oldMessagesDownloaded;
    }
}
