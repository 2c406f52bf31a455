package model;

/** One member in the people list. */
public class PersonItem {
    /**
     * Plain fields with no defaults; each stays null unless filled in.
     */
    public String userId;
    public String userName;
    public String displayName;
    public String avatarUrl;
    public String bio;
}
