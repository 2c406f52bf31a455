// Plain stand-in for Facebook Audience Network's AudienceNetworkAds (com.facebook.ads), called members only.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    private static boolean initialized;

    public static boolean isInitialized(Context context) {
        return initialized;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static class InitSettingsBuilder {
        /**
         * Only sets the flag, without the library's setup.
         */
        public void initialize() {
            initialized = true;
        }
    }
}
