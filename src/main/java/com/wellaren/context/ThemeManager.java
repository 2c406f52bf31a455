package com.wellaren.context;

import android.graphics.Color;

import org.json.JSONObject;

/** The current theme, from the "theme" entry of the app's data file. */
public class ThemeManager {
    private final ThemeConfig theme;
    private final boolean dark;

    /**
     * The colours and the "dark" flag come from the same object, and a missing "dark" reads as
     * false.
     */
    public ThemeManager(JSONObject json) {
        theme = new ThemeConfig(json);
        dark = json.optBoolean("dark");
    }

    public boolean isDarkTheme() {
        return dark;
    }

    public ThemeConfig getCurrentTheme() {
        return theme;
    }

    public int getPrimaryColor() {
        // Throws IllegalArgumentException for an empty or malformed value; a "#RRGGBB" value
        // parses as fully opaque.
        return Color.parseColor(getCurrentTheme().PrimaryBgColor);
    }
}
