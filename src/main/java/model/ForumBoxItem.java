package model;

/** A private-message box (inbox, sent). */
public class ForumBoxItem {
    /**
     * Id the forum uses in requests, such as "inbox" or "sent".
     */
    public String boxId;
    public String title;
}
