package com.wellaren.context;

import org.json.JSONObject;

/** Feature flags of the app (the "MetadataSetting" entry of the data file). */
public class MetadataSetting {
    public boolean IsAllowPodcastDownload;
    public boolean IsAllowExploreFeed;
    public boolean IsAllowExploreTab;

    /**
     * Each flag missing from the entry reads as false, so that feature stays off.
     */
    public MetadataSetting(JSONObject json) {
        IsAllowPodcastDownload = json.optBoolean("IsAllowPodcastDownload");
        IsAllowExploreFeed = json.optBoolean("IsAllowExploreFeed");
        IsAllowExploreTab = json.optBoolean("IsAllowExploreTab");
    }
}
