package model;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.model.ForumPost;

/** One private conversation; {@code posts} holds the messages of the loaded page. */
public class ConversationItem {
    /**
     * Plain counts from the forum; nothing in this class keeps them in step with the posts list.
     */
    public String id;
    public String title;
    /** User id of the starter. */
    public String author;
    public Date date;
    public int replyCount;
    public int postCount;
    public int participantCount;
    public boolean canInvite;
    public boolean canEdit;
    public boolean isClosed;
    /** User id to a map with "icon_url" (String) and "username" (byte[]). */
    public HashMap<String, Object> users;
    public List<ForumPost> posts;
}
