// Plain stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads): the callers read nothing from it.
package com.google.android.gms.ads;

public final class LoadAdError {
}
