package admodel;

import android.view.View;

import java.util.Date;

/** An ad view kept for reuse, with its provider and the time it was added. */
public class CachedAdView {
    /**
     * The SDK that made the view.
     */
    public enum AdProvider {
        Admob,
        Facebook
    }

    public String id;
    public AdProvider provider;
    public View view;
    public Date addedAt;
}
