/*
 * Reads three colour strings from a theme JSON object; a missing key becomes an empty string, not
 * null.
 */
package com.wellaren.context;

import org.json.JSONObject;

/** Colours of a theme, as "#RRGGBB". */
public class ThemeConfig {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public String PrimaryBgColor;

    public ThemeConfig(JSONObject json) {
        ActionBarBgColor = json.optString("ActionBarBgColor");
        FloatActionButtonBgColor = json.optString("FloatActionButtonBgColor");
        PrimaryBgColor = json.optString("PrimaryBgColor");
    }
}
