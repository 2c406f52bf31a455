// Plain stand-in for Facebook Audience Network's Ad (com.facebook.ads).
package com.facebook.ads;

public interface Ad {
}
