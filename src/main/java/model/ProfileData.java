package model;

import java.util.Date;
import java.util.List;

import app.emoji.Smiley;

/** A user's profile; each field is null when the forum does not give it. */
public class ProfileData {
    /**
     * Boxed types, so null can mean unknown rather than false or zero.
     */
    public Boolean online;
    public Date lastActivity;
    public Date registerDate;
    public Integer postCount;
    public Integer followingCount;
    public Integer followerCount;
    public List<Smiley> extraStats;
    public String infoTitle;
    public String avatarUrl;
}
