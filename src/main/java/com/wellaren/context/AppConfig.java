package com.wellaren.context;

import org.json.JSONObject;

/** The app settings of the data file. */
public class AppConfig {
    public MetadataSetting MetadataSetting;

    public AppConfig(JSONObject json) {
        MetadataSetting = new MetadataSetting(json.optJSONObject("MetadataSetting"));
    }
}
