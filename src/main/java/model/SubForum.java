package model;

/** One forum or sub-forum of a site. */
public class SubForum {
    public String id;
    public String name;
    public String description;
    /**
     * Id of the enclosing forum, which lets a flat list form a tree.
     */
    public String parentId;
    public String iconUrl;
    public boolean hasNewPost;
    /** A category with no topics of its own. */
    public boolean isSubOnly;
}
