package com.wellaren.context;

/** Told of page changes in the home pagers; nothing in the app reads them. */
public class PageTracker {
    /**
     * The body is empty, so calling it changes no state.
     */
    public void onPageChanged() {
    }
}
