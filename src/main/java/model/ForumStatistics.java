package model;

/** Counts of a forum; null when unknown. */
public class ForumStatistics {
    /**
     * Integer, not int, so a count the forum leaves out stays null rather than zero.
     */
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
