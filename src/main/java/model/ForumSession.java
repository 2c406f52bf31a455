package model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The session of one forum module; ForumApi fills it in place. */
public class ForumSession {
    /** Base URL of the forum. */
    public String url;
    /** The forum's settings; null until loadConfig has run. */
    public JSONObject config;
    /** Extra page header of the forum; this forum sends none. */
    public ForumInfo forumInfo;
    public ForumUser user;
    public List<SubForum> forums;
    public List<SubForum> subscribedForums;
    /** Cookies the forum set (the sign-in session); sent on every request. */
    public Map<String, String> cookies = new HashMap<String, String>();

    /**
     * Null is normal here, since this forum sends no header.
     */
    public static class ForumInfo {
        public String ExtraHTMLHeader;
    }

    /**
     * False while config is null, so every feature reads as off before loadConfig; a missing key
     * also reads false.
     */
    boolean flag(String name) {
        return config != null && config.optBoolean(name);
    }

    /**
     * Signed in means only that a user object is set; cookies are not looked at.
     */
    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isGuestSearchAllowed() {
        return flag("guest_search");
    }

    public boolean hasReadTracking() {
        // The forum's flag alone is not enough; the feature also needs a signed-in user.
        return flag("read_tracking") && isSignedIn();
    }

    public boolean canLike() {
        return flag("like") && isSignedIn();
    }

    public boolean canThank() {
        return flag("thank") && isSignedIn();
    }

    public boolean canReport() {
        return flag("report") && isSignedIn();
    }

    public boolean canModerate() {
        // isSignedIn is checked first, so user is never dereferenced while null.
        return isSignedIn() && user.isModerator;
    }

    public boolean isTimelineEnabled() {
        return flag("timeline");
    }

    public boolean isParticipatedEnabled() {
        return flag("participated");
    }

    public boolean isUnreadEnabled() {
        return flag("unread");
    }

    public boolean isSignUpEnabled() {
        return flag("sign_up");
    }

    public boolean isPeopleEnabled() {
        return flag("people");
    }

    public boolean isStatisticsEnabled() {
        return flag("statistics");
    }

    public boolean isMessageEnabled() {
        return flag("messages");
    }

    public boolean supportsConversations() {
        return flag("conversations");
    }
}
