package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;

/** The player's settings, kept in shared preferences. */
public class AppSettings {
    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /** Minutes of the sleep timer; -1 = off. */
    public void setSleepTimer(long minutes) {
        prefs.edit().putLong("sleep_timer", minutes).apply();
    }

    public long getSleepTimer() {
        return prefs.getLong("sleep_timer", -1L);
    }

    public void setPlaybackSpeed(float speed) {
        prefs.edit().putFloat("playback_speed", speed).apply();
    }

    public void setSkipSilence(boolean skip) {
        prefs.edit().putBoolean("skip_silence", skip).apply();
    }
}
