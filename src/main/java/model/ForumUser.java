package model;

/** The signed-in user of a forum. */
public class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
    /**
     * canModerate reads this only when a user is signed in.
     */
    public boolean isModerator;
}
