package com.wellaren.context;

import app.model.ForumConfig;
import model.ConversationItem;

/** What is open in the forum: the topic and the conversation. */
public class ForumState {
    /**
     * These are plain public fields, and nothing checks what is assigned to them.
     */
    public ForumConfig config;
    public ConversationItem currentConversation;
}
