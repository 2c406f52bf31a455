package com.wellaren.context;

/** Counts page changes in the home pagers. */
public class PageTracker {
    public int pageChanges;

    public void onPageChanged() {
        pageChanges++;
    }
}
