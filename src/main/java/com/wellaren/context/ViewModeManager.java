package com.wellaren.context;

/** Told of the kind of screen in front; nothing in the app reads it. */
public class ViewModeManager {
    /**
     * The body is empty, and the value passed is never stored.
     */
    public void setCurrentView(ViewModes.FeedViewMode view) {
    }
}
