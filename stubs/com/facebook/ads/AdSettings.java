// Plain stand-in for Facebook Audience Network's AdSettings (com.facebook.ads), called members only.
package com.facebook.ads;

public class AdSettings {
    public static void setDebugBuild(boolean debugBuild) {
    }
}
