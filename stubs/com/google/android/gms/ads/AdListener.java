// Plain stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), called members only.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
