package com.wellaren.context;

/** Modes of the app's lists. */
public class ViewModes {
    /** What a topic list shows. */
    public enum DisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }

    /** The kind of screen in front. */
    public enum FeedViewMode { FeedArticleView }
}
