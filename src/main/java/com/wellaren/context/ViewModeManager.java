package com.wellaren.context;

/** Remembers the kind of screen in front. */
public class ViewModeManager {
    public ViewModes.FeedViewMode currentView;

    public void setCurrentView(ViewModes.FeedViewMode view) {
        currentView = view;
    }
}
