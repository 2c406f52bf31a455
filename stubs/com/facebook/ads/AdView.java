// Plain stand-in for Facebook Audience Network's AdView (com.facebook.ads), called members only: no ad service
// is rebuilt, so loadAd answers "no fill" through the listener; only a test's own setFill(true) makes it fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private static boolean fill;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    /** Test hook: whether the next loads fill. */
    public static void setFill(boolean fill) {
        AdView.fill = fill;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    /**
     * Unlike the library, nothing is requested: the listener is answered on the main looper.
     */
    public void loadAd(final AdViewLoadConfig config) {
        final boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (config.adListener == null) {
                    return;
                }
                if (filled) {
                    config.adListener.onAdLoaded(AdView.this);
                } else {
                    config.adListener.onError(AdView.this, AdError.NO_FILL);
                }
            }
        });
    }

    public static class AdViewLoadConfigBuilder {
        private final AdViewLoadConfig config = new AdViewLoadConfig();

        public AdViewLoadConfigBuilder withAdListener(AdListener adListener) {
            config.adListener = adListener;
            return this;
        }

        public AdViewLoadConfig build() {
            return config;
        }
    }

    public static class AdViewLoadConfig {
        AdListener adListener;
    }
}
