// Plain stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), called members only: no ad service
// is rebuilt, so loadAd answers "no fill" through the listener; only a test's own setFill(true) makes it fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static boolean fill;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /** Test hook: whether the next loads fill. */
    public static void setFill(boolean fill) {
        AdView.fill = fill;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Sends nothing and, unlike the library, needs no size or unit id first.
     */
    public void loadAd(AdRequest adRequest) {
        final boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (filled) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(new LoadAdError());
                }
            }
        });
    }
}
