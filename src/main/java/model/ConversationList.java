package model;

import java.util.List;

/** One page of the conversation list. */
public class ConversationList {
    /**
     * Only the conversations of one page, not of the whole list.
     */
    public List<ConversationItem> conversations;
}
