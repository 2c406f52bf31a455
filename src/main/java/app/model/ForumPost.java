package app.model;

import java.util.Date;
import java.util.List;

/** One post of a topic, or one message of a conversation or PM box. */
public class ForumPost {
    public String id;
    public String title;
    public String content;
    public String authorId;
    public String authorName;
    public String avatarUrl;
    public boolean isOnline;
    public Date postTime;
    public boolean canEdit;
    public boolean canLike;
    public boolean isLiked;
    public int likeCount;
    public List<LikeUser> likes;
    public boolean canThank;
    public boolean isThanked;
    public int thankCount;
    public List<ThankUser> thanks;
    public boolean canMove;
    public boolean canApprove;
    public boolean canEditAsModerator;
    public boolean canDelete;
    public boolean isDeleted;
    public List<PostAttachment> attachments;
}
