package app.model;

/** A user in a post's thanks list. */
public class ThankUser {
    public String userId;
    public String userName;
}
