package com.wellaren.data;

import org.json.JSONObject;

/** One module of the app's data file: a forum, Downloads or Explore. */
public class Module {
    public static final String TYPE_FORUM = "Forum";
    public static final String TYPE_DOWNLOAD = "Download";

    public long id;
    public String name;
    public String type;
    /** The forum's address (forum modules); ForumApi lets the system property forum.url override it. */
    public String url;
    public JSONObject options;

    public Module(JSONObject json) {
        // Defaults for missing keys: id 0, name and type "", url and options null.
        id = json.optLong("id");
        name = json.optString("name");
        type = json.optString("type");
        url = json.optString("url", null);
        options = json.optJSONObject("options");
    }

    public String getName() {
        return name;
    }
}
