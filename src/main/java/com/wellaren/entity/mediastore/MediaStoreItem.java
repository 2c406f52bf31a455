package com.wellaren.entity.mediastore;

/** One row of a local media list: a header (itemType 0) or a file (itemType 1). */
public class MediaStoreItem {
    /**
     * Defaults to 0, a header, so a file row has to set 1 explicitly.
     */
    public int itemType;
    public String title;
    public long duration;
    public String path;
    public String thumbnailUri;
    public String mediaType;
}
