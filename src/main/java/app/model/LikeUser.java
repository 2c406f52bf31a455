package app.model;

/** A user in a post's likes list. */
public class LikeUser {
    public String userId;
    public String userName;
}
