// Plain stand-in for Facebook Audience Network's AdError (com.facebook.ads): the callers read nothing from it.
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError();
}
