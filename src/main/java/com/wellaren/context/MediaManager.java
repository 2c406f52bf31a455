package com.wellaren.context;

import android.net.Uri;

/** What the player plays: the screens hand it media links, the player listens. */
public class MediaManager {
    public interface Listener {
        void onPlay(Uri uri);
    }

    public Listener listener;

    public void playMedia(Uri uri) {
        // With no listener attached, the request is dropped rather than queued.
        if (listener != null) {
            listener.onPlay(uri);
        }
    }
}
