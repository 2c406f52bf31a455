package app.model;

import java.util.Date;

/** A topic-list row (a forum or a topic); also the topic that is open. */
public class ForumConfig {
    public enum ItemType { Forum, Topic }

    public ItemType itemType;
    public String forumId;
    public String forumName;
    public String forumDescription;
    public String forumIconUrl;
    public boolean hasNewPost;
    public String topicId;
    public String title;
    public String prefix;
    public String authorId;
    public String authorName;
    public String authorUserName;
    public String avatarUrl;
    public String lastReplyAuthor;
    public String shortContent;
    public Date lastReplyTime;
    public Date postTime;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isSubscribed;
    public boolean isApproved;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    /** Set when the topic's posts are loaded. */
    public boolean isReadOnly;
    public int postCount;
    public int lastPostIndex;
    public boolean needsReload;
}
