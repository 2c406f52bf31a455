/*
 * Plain data holder for one entry of a topic list: ids, title, author names and avatar, reply and
 * post times, counts, status flags and the moderation actions the user may take on it, every field
 * public so a reader assigns it directly.
 */
package model;

import java.util.Date;

/** One topic of a topic list, as the forum sends it. */
public class TopicData {
    public String forumId;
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
    /**
     * Counts and flags are primitives, so any left unset read as 0 or false, never null.
     */
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean hasNewPost;
    public boolean isSubscribed;
    public boolean isApproved;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
}
