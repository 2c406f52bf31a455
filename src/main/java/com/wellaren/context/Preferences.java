package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

import model.ForumSession;

/** The user's settings and the stored forum sign-in, kept in shared preferences. */
public class Preferences {
    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * The key holds the session's URL, so each forum keeps its own user name and password. Null
     * when nothing is stored.
     */
    public String getForumUserName(ForumSession session) {
        return prefs.getString("forum_user_" + session.url, null);
    }

    public void setForumUserName(ForumSession session, String userName) {
        // apply writes to disk in the background, but this prefs object returns the new value at
        // once.
        prefs.edit().putString("forum_user_" + session.url, userName).apply();
    }

    public String getForumPassword(ForumSession session) {
        return prefs.getString("forum_password_" + session.url, null);
    }

    public void setForumPassword(ForumSession session, String password) {
        prefs.edit().putString("forum_password_" + session.url, password).apply();
    }

    /** 1 = search icon in the menu, 2 = search text in the app bar. */
    public int getSearchMode() {
        // Defaults to 1, the icon in the menu.
        return prefs.getInt("search_mode", 1);
    }

    /** 0 (extra small) to 4 (extra large). */
    public int getArticleFontSize() {
        // Defaults to 2, the middle size.
        return prefs.getInt("article_font_size", 2);
    }

    public boolean isDownloadOverWifiOnly() {
        return prefs.getBoolean("download_wifi_only", false);
    }

    /**
     * Defaults to 10 when never set.
     */
    public int getForumPageSize() {
        return prefs.getInt("forum_page_size", 10);
    }
}
